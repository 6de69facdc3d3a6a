// Stand-in for Minecraft's GlStateManager: GL state calls, and the last viewport set.
package com.mojang.blaze3d.platform;

import static org.lwjgl.opengl.GL30.*;

public final class GlStateManager {
    private GlStateManager() {
    }

    /**
     * Calls GL every time, unlike the game's, which skips the call when its cached binding already
     * matches.
     */
    public static void _bindTexture(int texture) {
        glBindTexture(GL_TEXTURE_2D, texture);
    }

    public static void _clearColor(float red, float green, float blue, float alpha) {
        glClearColor(red, green, blue, alpha);
    }

    public static void _glBindFramebuffer(int target, int framebuffer) {
        glBindFramebuffer(target, framebuffer);
    }

    public static void _viewport(int x, int y, int width, int height) {
        Viewport.last = new int[] {x, y, width, height};
        glViewport(x, y, width, height);
    }

    public static final class Viewport {
        private static int[] last = new int[4];

        private Viewport() {
        }

        public static int x() {
            return last[0];
        }

        public static int y() {
            return last[1];
        }

        public static int width() {
            return last[2];
        }

        public static int height() {
            return last[3];
        }
    }
}
