// Stand-in for the ImmediatelyFast mod: only its runtime config's font_atlas_resizing flag, on by default.
package net.raphimc.immediatelyfast;

public final class ImmediatelyFast {
    private ImmediatelyFast() {
    }

    public static Config runtimeConfig = new Config();

    public static final class Config {
        public boolean font_atlas_resizing = true;
    }
}
