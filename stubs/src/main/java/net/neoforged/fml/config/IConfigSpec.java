// Stand-in for the loader's class, not the real one: a config read from "key = value" lines.
package net.neoforged.fml.config;

import java.io.IOException;
import java.nio.file.Path;

public interface IConfigSpec {
    void load(Path file) throws IOException;
}
