package com.wellevo.lazy_render_targets;

import static java.lang.Boolean.getBoolean;

import java.lang.reflect.Field;

/**
 * Keeps the first two font atlas pages small under ImmediatelyFast by switching its
 * font_atlas_resizing flag off while such a page is created and back on afterwards.
 */
public final class FontPages {
    private FontPages() {
    }

    public static volatile boolean enabled = !getBoolean("lazy_render_targets.bigFontPages");
    public static int small;

    private static Field flag;
    private static Field config;
    private static boolean missing;

    /**
     * Returns true only when it switched the flag off, and only then does the caller have anything
     * to restore. After any failure, missing stays true, so no further lookups are tried.
     */
    public static boolean begin(int pagesBefore) {
        // Only the first two pages of a font are kept small; later pages use ImmediatelyFast's big size.
        if (pagesBefore >= 2 || !enabled || missing) {
            return false;
        }
        try {
            // Only the Field objects are cached. The config object is read again on every call.
            if (flag == null) {
                var cls = Class.forName("net.raphimc.immediatelyfast.ImmediatelyFast");
                config = cls.getField("runtimeConfig");
                flag = config.getType().getField("font_atlas_resizing");
            }
            var cfg = config.get(null);
            // If resizing is already off, there is nothing to restore, so this reports false.
            if (cfg == null || !flag.getBoolean(cfg)) {
                return false;
            }
            flag.setBoolean(cfg, false);
            return true;
        } catch (Throwable t) {
            // ImmediatelyFast or its flag is not there; leave fonts alone from now on.
            missing = true;
            return false;
        }
    }

    public static void end(int pagesBefore, int pagesAfter) {
        try {
            // Sets the flag back to true, the value begin found before switching it off.
            flag.setBoolean(config.get(null), true);
        } catch (Throwable t) {
            missing = true;
        }
        // Counts pages created while small; status reports this total.
        small += pagesAfter - pagesBefore;
    }
}
