// Stand-in for the loader's class, not the real one: the stand-in game is a singleplayer client.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    public static final Dist dist = Dist.CLIENT;
}
