// Stand-in for the loader's class, not the real one.
package net.neoforged.fml.config;

public class ModConfig {
    public enum Type {
        SERVER
    }
}
