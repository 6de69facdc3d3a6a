/*
 * Brackets each FontSet.stitch call with calls to FontPages, so that glyph stitching can be
 * checked for new font texture pages. At the start of the call it records how many pages exist. On
 * return it passes that count and the new count to FontPages.end. It keeps the count only when
 * FontPages.begin returns true, and -1 means no end call is owed.
 */
package com.wellevo.lazy_render_targets.mixin;

import com.wellevo.lazy_render_targets.FontPages;
import com.mojang.blaze3d.font.SheetGlyphInfo;

import java.util.List;

import net.minecraft.client.gui.font.FontSet;
import net.minecraft.client.gui.font.FontTexture;
import net.minecraft.client.gui.font.glyphs.BakedGlyph;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = FontSet.class, remap = false)
public abstract class FontSetMixin {

    @Shadow @Final private List<FontTexture> textures;

    @Unique private int lrt$pagesBefore = -1;

    @Inject(method = "stitch", at = @At("HEAD"))
    private void lrt$beforeStitch(SheetGlyphInfo info, CallbackInfoReturnable<BakedGlyph> cir) {
        int pages = this.textures.size();
        this.lrt$pagesBefore = FontPages.begin(pages) ? pages : -1;
    }

    @Inject(method = "stitch", at = @At("RETURN"))
    private void lrt$afterStitch(SheetGlyphInfo info, CallbackInfoReturnable<BakedGlyph> cir) {
        int before = this.lrt$pagesBefore;
        if (before >= 0) {
            FontPages.end(before, this.textures.size());
            // Reset so that a later return whose start was not tracked does not call end again
            // with a stale count.
            this.lrt$pagesBefore = -1;
        }
    }
}
