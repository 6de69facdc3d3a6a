// Stand-in for Minecraft's RenderSystem: the render thread, the texture size limit, and a shader that copies a texture.
package com.mojang.blaze3d.systems;

import static org.lwjgl.opengl.GL30.*;

public final class RenderSystem {
    private RenderSystem() {
    }

    private static Thread renderThread;
    private static int program;
    private static int vertexArray;

    /** The calling thread, which holds the GL context, becomes the render thread. */
    public static void initRenderThread() {
        renderThread = Thread.currentThread();
    }

    public static boolean isOnRenderThread() {
        return Thread.currentThread() == renderThread;
    }

    public static int maxSupportedTextureSize() {
        return glGetInteger(GL_MAX_TEXTURE_SIZE);
    }

    /** Draws the texture over the viewport of the bound framebuffer, with the current blending. */
    public static void drawTexture(int texture) {
        if (program == 0) {
            program = glCreateProgram();
            shader(GL_VERTEX_SHADER, "out vec2 uv; void main() { uv = vec2(gl_VertexID & 1, gl_VertexID >> 1) * 2.0;"
                + " gl_Position = vec4(uv * 2.0 - 1.0, 0.0, 1.0); }");
            shader(GL_FRAGMENT_SHADER, "uniform sampler2D image; in vec2 uv; out vec4 color;"
                + " void main() { color = texture(image, uv); }");
            glLinkProgram(program);
            vertexArray = glGenVertexArrays();
        }
        glUseProgram(program);
        glBindVertexArray(vertexArray);
        glBindTexture(GL_TEXTURE_2D, texture);
        glDrawArrays(GL_TRIANGLES, 0, 3);
    }

    private static void shader(int type, String source) {
        int shader = glCreateShader(type);
        glShaderSource(shader, "#version 150\n" + source);
        glCompileShader(shader);
        glAttachShader(program, shader);
    }
}
