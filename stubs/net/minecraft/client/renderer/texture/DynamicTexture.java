// Stand-in for Minecraft's DynamicTexture: a GL texture uploaded from a NativeImage, left bound.
package net.minecraft.client.renderer.texture;

import static org.lwjgl.opengl.GL30.*;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture {
    private final int id = glGenTextures();

    public DynamicTexture(NativeImage image) {
        glBindTexture(GL_TEXTURE_2D, id);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
        glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA8, image.width, image.height, 0, GL_RGBA, GL_UNSIGNED_BYTE, image.pixels);
    }

    public int getId() {
        return id;
    }
}
