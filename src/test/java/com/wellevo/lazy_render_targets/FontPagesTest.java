/*
 * Records ImmediatelyFast's font_atlas_resizing flag as each glyph is stitched. It checks that
 * FontPages holds the flag off across the first two atlas pages and counts them in
 * FontPages.small. It also checks that the flag is left as found when already off, when
 * smallFontPages is false, or when there is no runtimeConfig.
 */
package com.wellevo.lazy_render_targets;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.font.FontSet;
import net.raphimc.immediatelyfast.ImmediatelyFast;

import org.junit.jupiter.api.Test;

class FontPagesTest {
    /** ImmediatelyFast's flag as each glyph saw it while stitched. */
    private final List<Boolean> seen = new ArrayList<>();

    private List<Boolean> stitch(int glyphs) {
        seen.clear();
        var font = new FontSet();
        for (int i = 0; i < glyphs; i++) {
            // A null runtimeConfig is recorded as true.
            font.stitch((x, y) -> seen.add(ImmediatelyFast.runtimeConfig == null
                || ImmediatelyFast.runtimeConfig.font_atlas_resizing));
        }
        return seen;
    }

    @Test
    void firstTwoPagesAreSmallUnlessTheFlagIsOffOrTheConfigSaysNo() throws Exception {
        Client.start();
        int small = FontPages.small;
        // Of 1026 glyphs, indices 0 to 1023 fill page one and index 1024 opens page two, so the
        // first true at 1025 is the glyph after page two opened.
        assertEquals(32 * 32 + 1, stitch(32 * 32 + 2).indexOf(true), "off until the second page is open");
        assertEquals(small + 2, FontPages.small);
        var config = ImmediatelyFast.runtimeConfig;
        config.font_atlas_resizing = false;
        assertEquals(List.of(false), stitch(1), "already off");
        config.font_atlas_resizing = true;
        Client.load("smallFontPages = false");
        assertEquals(List.of(true), stitch(1));
        ImmediatelyFast.runtimeConfig = null;
        Client.load(null);
        assertEquals(List.of(true), stitch(1), "no runtimeConfig");
        ImmediatelyFast.runtimeConfig = config;
        assertTrue(config.font_atlas_resizing && FontPages.small == small + 2);
    }
}
