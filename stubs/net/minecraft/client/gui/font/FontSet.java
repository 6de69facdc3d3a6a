// Stand-in for Minecraft's FontSet: bakes glyphs into its atlas pages, opening a new page when all are full.
package net.minecraft.client.gui.font;

import com.mojang.blaze3d.font.SheetGlyphInfo;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.font.glyphs.BakedGlyph;

public class FontSet {
    private final List<FontTexture> textures = new ArrayList<>();

    public BakedGlyph stitch(SheetGlyphInfo info) {
        for (var texture : textures) {
            var glyph = texture.add(info);
            if (glyph != null) {
                return glyph;
            }
        }
        var texture = new FontTexture();
        textures.add(texture);
        return texture.add(info);
    }
}
