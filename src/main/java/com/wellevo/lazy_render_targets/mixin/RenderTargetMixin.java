/*
 * Defers the GL allocation of render targets that LazyTargets classifies as LAZY. Their
 * createBuffers call records the size, clear-error flag and filter, marks the target virtual and
 * registers it with LazyTargets instead of creating buffers. The first bind, texture-id read,
 * depth copy or opaque blit on the render thread passes the target to LazyTargets.allocate.
 * lrt$allocate and lrt$release then re-enter createBuffers and destroyBuffers with guard flags
 * set, so the hooks here step aside. Each use stamps lrt$lastUse from LazyTargets.clock, and
 * lrt$bytes gives a size estimate.
 */
package com.wellevo.lazy_render_targets.mixin;

import com.wellevo.lazy_render_targets.LazyTargets;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlConst;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = RenderTarget.class, remap = false, priority = 2000)
public abstract class RenderTargetMixin implements LazyTargets.Target {

    @Shadow public int width;
    @Shadow public int height;
    @Shadow public int viewWidth;
    @Shadow public int viewHeight;
    @Shadow @Final public boolean useDepth;
    @Shadow public int frameBufferId;
    @Shadow @Final private float[] clearChannels;
    @Shadow public int filterMode;
    @Shadow protected int colorTextureId;

    @Shadow public abstract void createBuffers(int width, int height, boolean clearError);

    @Shadow public abstract void destroyBuffers();

    @Shadow public abstract void setFilterMode(int mode);

    /**
     * 0 means not yet classified. Once set, the kind is never reclassified, so a target created
     * while LazyTargets is disabled stays EAGER for good.
     */
    @Unique private byte lrt$kind;
    /**
     * True while the target has a recorded size but no GL framebuffer or textures.
     */
    @Unique private boolean lrt$virtual;
    /**
     * Set only around createBuffers inside lrt$allocate, so the createBuffers hook lets the real
     * allocation run.
     */
    @Unique private boolean lrt$forcing;
    @Unique private boolean lrt$releasing;
    /**
     * The clearError argument of the skipped createBuffers call, replayed when the target is
     * allocated.
     */
    @Unique private boolean lrt$clearError;
    /**
     * True from the start to the return of a _blitToScreen that swapped in the shared empty
     * texture.
     */
    @Unique private boolean lrt$borrowed;
    /**
     * Filter to reapply after allocation; lrt$allocate skips the call when it is GL_NEAREST.
     */
    @Unique private int lrt$filter = GlConst.GL_NEAREST;
    @Unique private long lrt$lastUse;

    @Override
    public boolean lrt$virtual() {
        return this.lrt$virtual;
    }

    @Override
    public boolean lrt$allocated() {
        return this.lrt$kind == LazyTargets.LAZY && !this.lrt$virtual && this.frameBufferId >= 0;
    }

    @Override
    public long lrt$lastUse() {
        return this.lrt$lastUse;
    }

    @Override
    public long lrt$bytes() {
        // Estimate of 4 bytes per pixel for colour, or 12 with depth, e.g. 1920x1080 with depth
        // gives 2,073,600 * 12 = 24,883,200.
        return (long) this.width * this.height * (this.useDepth ? 12L : 4L);
    }

    @Override
    public void lrt$allocate() {
        // Cleared here because the createBuffers hook returns early while forcing, before it would
        // reset the flag itself.
        this.lrt$virtual = false;
        this.lrt$forcing = true;
        try {
            this.createBuffers(this.width, this.height, this.lrt$clearError);
            if (this.lrt$filter != GlConst.GL_NEAREST) {
                this.setFilterMode(this.lrt$filter);
            }
        } finally {
            // The finally block keeps forcing from sticking if createBuffers throws, since that
            // would let every later createBuffers bypass lazy handling.
            this.lrt$forcing = false;
        }
        this.lrt$lastUse = LazyTargets.clock;
    }

    @Override
    public void lrt$release() {
        // Save the current filter so that a later lrt$allocate restores it on the new texture.
        this.lrt$filter = this.filterMode;
        this.lrt$releasing = true;
        try {
            this.destroyBuffers();
        } finally {
            this.lrt$releasing = false;
        }
        this.lrt$virtual = true;
    }

    @Override
    public void lrt$touch() {
        this.lrt$use();
    }

    @Unique
    private void lrt$use() {
        if (this.lrt$kind == LazyTargets.LAZY) {
            // Only the render thread may allocate; on other threads a virtual target just gets its
            // use time stamped. EAGER targets are ignored entirely.
            if (this.lrt$virtual && RenderSystem.isOnRenderThread()) {
                LazyTargets.allocate(this);
            }
            this.lrt$lastUse = LazyTargets.clock;
        }
    }

    @Inject(method = "createBuffers", at = @At("HEAD"), cancellable = true)
    private void lrt$create(int width, int height, boolean clearError, CallbackInfo ci) {
        if (this.lrt$forcing) {
            return;
        }
        // The kind is decided only on the first createBuffers call, and later resizes reuse it.
        if (this.lrt$kind == 0) {
            this.lrt$kind = LazyTargets.enabled
                    ? LazyTargets.classify((RenderTarget) (Object) this)
                    : LazyTargets.EAGER;
        }
        // A call that reaches here either allocates for real or sets the flag again below, so a
        // stale virtual state is dropped.
        this.lrt$virtual = false;
        // Disabling LazyTargets after classification makes even a LAZY target allocate normally.
        if (this.lrt$kind != LazyTargets.LAZY || !LazyTargets.enabled) {
            return;
        }
        int max = RenderSystem.maxSupportedTextureSize();
        // Sizes that are zero, negative or above the texture limit fall through to the normal
        // createBuffers.
        if (width <= 0 || width > max || height <= 0 || height > max) {
            return;
        }
        // Record the requested size but skip the GL allocation until the target is first used.
        this.viewWidth = width;
        this.viewHeight = height;
        this.width = width;
        this.height = height;
        this.lrt$clearError = clearError;
        this.lrt$filter = GlConst.GL_NEAREST;
        this.filterMode = GlConst.GL_NEAREST;
        this.lrt$virtual = true;
        LazyTargets.track(this);
        // Cancelling skips the normal createBuffers, so no GL objects exist until lrt$allocate.
        ci.cancel();
    }

    @Inject(method = "destroyBuffers", at = @At("HEAD"))
    private void lrt$destroy(CallbackInfo ci) {
        // A destroyBuffers call from outside lrt$release leaves the target with no recorded
        // virtual state.
        if (!this.lrt$releasing) {
            this.lrt$virtual = false;
        }
    }

    @Inject(method = "_bindWrite", at = @At("HEAD"))
    private void lrt$bindWrite(boolean force, CallbackInfo ci) {
        // Binds, texture-id reads and depth copies all allocate a virtual lazy target first, so GL
        // receives real ids.
        this.lrt$use();
    }

    @Inject(method = "bindRead", at = @At("HEAD"))
    private void lrt$bindRead(CallbackInfo ci) {
        this.lrt$use();
    }

    @Inject(method = "getColorTextureId", at = @At("HEAD"))
    private void lrt$color(CallbackInfoReturnable<Integer> cir) {
        this.lrt$use();
    }

    @Inject(method = "getDepthTextureId", at = @At("HEAD"))
    private void lrt$depth(CallbackInfoReturnable<Integer> cir) {
        this.lrt$use();
    }

    @Inject(method = "_blitToScreen", at = @At("HEAD"))
    private void lrt$blit(int width, int height, boolean disableBlend, CallbackInfo ci) {
        // A never-drawn target with a transparent clear colour blits a shared empty texture instead of allocating.
        if (this.lrt$virtual && !disableBlend && this.clearChannels[3] == 0.0f && RenderSystem.isOnRenderThread()) {
            this.colorTextureId = LazyTargets.emptyTexture();
            this.lrt$borrowed = true;
        } else {
            this.lrt$use();
        }
    }

    @Inject(method = "_blitToScreen", at = @At("RETURN"))
    private void lrt$blitDone(int width, int height, boolean disableBlend, CallbackInfo ci) {
        if (this.lrt$borrowed) {
            this.lrt$borrowed = false;
            // If the target was allocated during the blit, colorTextureId now holds its own
            // texture and is kept.
            if (this.lrt$virtual) {
                this.colorTextureId = -1;
            }
        }
    }

    @Inject(method = "copyDepthFrom", at = @At("HEAD"))
    private void lrt$copyDepth(RenderTarget source, CallbackInfo ci) {
        this.lrt$use();
        ((LazyTargets.Target) source).lrt$touch();
    }

    @Inject(method = "setFilterMode(I)V", at = @At("HEAD"), cancellable = true)
    private void lrt$filter(int filter, CallbackInfo ci) {
        // While virtual, the filter is only recorded and the GL call is cancelled; lrt$allocate
        // applies it later.
        if (this.lrt$virtual) {
            this.lrt$filter = filter;
            this.filterMode = filter;
            ci.cancel();
        }
    }

    @Inject(method = "clear", at = @At("HEAD"), cancellable = true)
    private void lrt$clear(boolean onMac, CallbackInfo ci) {
        // Clearing an unallocated target only needs the GL state the real clear would leave behind.
        if (this.lrt$virtual && RenderSystem.isOnRenderThread()) {
            GlStateManager._viewport(0, 0, this.viewWidth, this.viewHeight);
            GlStateManager._clearColor(this.clearChannels[0], this.clearChannels[1], this.clearChannels[2], this.clearChannels[3]);
            GlStateManager._glBindFramebuffer(GlConst.GL_FRAMEBUFFER, 0);
            ci.cancel();
        }
    }
}
