// Stand-in for Minecraft's NativeImage: RGBA pixels in native memory.
package com.mojang.blaze3d.platform;

import java.nio.ByteBuffer;

import org.lwjgl.BufferUtils;

public class NativeImage {
    public final int width;
    public final int height;
    public final ByteBuffer pixels;

    /** The pixels start zeroed, so transparent, either way. */
    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.height = height;
        this.pixels = BufferUtils.createByteBuffer(width * height * 4);
    }
}
