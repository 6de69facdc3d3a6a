// Stand-in for Minecraft's RenderTarget: a framebuffer with colour and depth textures, made with real GL calls.
package com.mojang.blaze3d.pipeline;

import static org.lwjgl.opengl.GL30.*;

import com.mojang.blaze3d.platform.GlConst;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

public abstract class RenderTarget {
    public int width;
    public int height;
    public int viewWidth;
    public int viewHeight;
    public final boolean useDepth;
    public int frameBufferId = -1;
    protected int colorTextureId = -1;
    protected int depthBufferId = -1;
    private final float[] clearChannels = {1.0f, 1.0f, 1.0f, 0.0f};
    public int filterMode;

    public RenderTarget(boolean useDepth) {
        this.useDepth = useDepth;
    }

    /**
     * Always resizes on the calling thread, unlike the game's RenderTarget, which queues the
     * resize with RenderSystem.recordRenderCall when called off the render thread.
     */
    public void resize(int width, int height, boolean clearError) {
        if (this.frameBufferId >= 0) {
            this.destroyBuffers();
        }
        this.createBuffers(width, height, clearError);
    }

    /**
     * No size check, unlike the game's, which throws IllegalArgumentException when a side is not
     * positive or exceeds RenderSystem.maxSupportedTextureSize().
     */
    public void createBuffers(int width, int height, boolean clearError) {
        this.viewWidth = this.width = width;
        this.viewHeight = this.height = height;
        this.frameBufferId = glGenFramebuffers();
        this.colorTextureId = texture(GL_RGBA8, GL_RGBA, GL_UNSIGNED_BYTE);
        this.setFilterMode(GlConst.GL_NEAREST);
        GlStateManager._glBindFramebuffer(GL_FRAMEBUFFER, this.frameBufferId);
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, this.colorTextureId, 0);
        if (this.useDepth) {
            this.depthBufferId = texture(GL_DEPTH_COMPONENT24, GL_DEPTH_COMPONENT, GL_FLOAT);
            glFramebufferTexture2D(GL_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, GL_TEXTURE_2D, this.depthBufferId, 0);
        }
        this.clear(clearError);
    }

    private int texture(int internalFormat, int format, int type) {
        int texture = glGenTextures();
        GlStateManager._bindTexture(texture);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
        glTexImage2D(GL_TEXTURE_2D, 0, internalFormat, this.width, this.height, 0, format, type, 0L);
        return texture;
    }

    /**
     * Deletes all three ids even when they are -1, unlike the game's, which releases only ids
     * above -1.
     */
    public void destroyBuffers() {
        GlStateManager._glBindFramebuffer(GL_FRAMEBUFFER, 0);
        glDeleteTextures(this.colorTextureId);
        glDeleteTextures(this.depthBufferId);
        glDeleteFramebuffers(this.frameBufferId);
        this.frameBufferId = this.colorTextureId = this.depthBufferId = -1;
    }

    public void setFilterMode(int mode) {
        this.filterMode = mode;
        GlStateManager._bindTexture(this.colorTextureId);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, mode);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, mode);
        GlStateManager._bindTexture(0);
    }

    public void copyDepthFrom(RenderTarget source) {
        GlStateManager._glBindFramebuffer(GL_READ_FRAMEBUFFER, source.frameBufferId);
        GlStateManager._glBindFramebuffer(GL_DRAW_FRAMEBUFFER, this.frameBufferId);
        glBlitFramebuffer(0, 0, source.width, source.height, 0, 0, this.width, this.height,
            GL_DEPTH_BUFFER_BIT, GL_NEAREST);
        GlStateManager._glBindFramebuffer(GL_FRAMEBUFFER, 0);
    }

    public void bindRead() {
        GlStateManager._bindTexture(this.colorTextureId);
    }

    public void _bindWrite(boolean setViewport) {
        GlStateManager._glBindFramebuffer(GL_FRAMEBUFFER, this.frameBufferId);
        if (setViewport) {
            GlStateManager._viewport(0, 0, this.viewWidth, this.viewHeight);
        }
    }

    public int getColorTextureId() {
        return this.colorTextureId;
    }

    public int getDepthTextureId() {
        return this.depthBufferId;
    }

    public void _blitToScreen(int width, int height, boolean disableBlend) {
        GlStateManager._viewport(0, 0, width, height);
        if (disableBlend) {
            glDisable(GL_BLEND);
        } else {
            glEnable(GL_BLEND);
            glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
        }
        RenderSystem.drawTexture(this.colorTextureId);
    }

    public void clear(boolean clearError) {
        this._bindWrite(true);
        GlStateManager._clearColor(this.clearChannels[0], this.clearChannels[1], this.clearChannels[2],
            this.clearChannels[3]);
        glClear(GL_COLOR_BUFFER_BIT | (this.useDepth ? GL_DEPTH_BUFFER_BIT : 0));
        GlStateManager._glBindFramebuffer(GL_FRAMEBUFFER, 0);
    }
}
