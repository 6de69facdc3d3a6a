// Stand-in for Minecraft's Window: a hidden GLFW window with a GL 3.2 core context, current on this thread.
package com.mojang.blaze3d.platform;

import static org.lwjgl.glfw.GLFW.*;

import org.lwjgl.opengl.GL;

/**
 * Takes only a width and height, unlike Minecraft's Window, which is built from display settings,
 * a screen manager and an event handler.
 */
public class Window implements AutoCloseable {
    private final long handle;

    public Window(int width, int height) {
        if (!glfwInit()) {
            throw new IllegalStateException("no display");
        }
        glfwWindowHint(GLFW_VISIBLE, GLFW_FALSE);
        glfwWindowHint(GLFW_CONTEXT_VERSION_MAJOR, 3);
        glfwWindowHint(GLFW_CONTEXT_VERSION_MINOR, 2);
        glfwWindowHint(GLFW_OPENGL_PROFILE, GLFW_OPENGL_CORE_PROFILE);
        glfwWindowHint(GLFW_OPENGL_FORWARD_COMPAT, GLFW_TRUE);
        handle = glfwCreateWindow(width, height, "Minecraft", 0, 0);
        if (handle == 0) {
            throw new IllegalStateException("no GL 3.2");
        }
        glfwMakeContextCurrent(handle);
        GL.createCapabilities();
    }

    public void updateDisplay() {
        glfwSwapBuffers(handle);
        glfwPollEvents();
    }

    @Override
    public void close() {
        glfwDestroyWindow(handle);
        glfwTerminate();
    }
}
