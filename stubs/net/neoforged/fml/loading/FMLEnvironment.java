// Stand-in for the NeoForge loader's FMLEnvironment: the side, set by the start.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    private FMLEnvironment() {
    }

    public static Dist dist;
}
