// Stand-in for Minecraft's GlConst: the GL constants the mod uses.
package com.mojang.blaze3d.platform;

import org.lwjgl.opengl.GL30;

public final class GlConst {
    private GlConst() {
    }

    public static final int GL_NEAREST = GL30.GL_NEAREST;
    public static final int GL_FRAMEBUFFER = GL30.GL_FRAMEBUFFER;
}
