// Stand-in for Minecraft's FontTexture: one 256x256 font atlas page of 8x8 glyph cells.
package net.minecraft.client.gui.font;

import static org.lwjgl.opengl.GL30.*;

import com.mojang.blaze3d.font.SheetGlyphInfo;

import net.minecraft.client.gui.font.glyphs.BakedGlyph;

public class FontTexture {
    private final int id = glGenTextures();
    private int glyphs;

    public FontTexture() {
        glBindTexture(GL_TEXTURE_2D, id);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
        glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA8, 256, 256, 0, GL_RGBA, GL_UNSIGNED_BYTE, 0L);
    }

    /** Returns null when the page is full. */
    public BakedGlyph add(SheetGlyphInfo info) {
        if (glyphs == 32 * 32) {
            return null;
        }
        glBindTexture(GL_TEXTURE_2D, id);
        info.upload(glyphs % 32 * 8, glyphs / 32 * 8);
        glyphs++;
        return new BakedGlyph();
    }
}
