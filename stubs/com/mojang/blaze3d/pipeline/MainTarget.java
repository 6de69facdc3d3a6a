// Stand-in for Minecraft's MainTarget: the target the game draws its frame into before the screen.
package com.mojang.blaze3d.pipeline;

public class MainTarget extends RenderTarget {
    public MainTarget(int width, int height) {
        super(true);
        this.createBuffers(width, height, false);
    }
}
