// Stand-in for Minecraft's BakedGlyph: a glyph baked into an atlas page.
package net.minecraft.client.gui.font.glyphs;

public class BakedGlyph {
}
