// Stand-in for Minecraft's SheetGlyphInfo: an 8x8 glyph's upload into an atlas page.
package com.mojang.blaze3d.font;

public interface SheetGlyphInfo {
    /** Uploads the glyph's pixels at x, y of the bound atlas texture. */
    void upload(int x, int y);
}
