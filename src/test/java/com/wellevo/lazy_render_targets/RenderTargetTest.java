/*
 * Tests, on a real GL context, RenderTarget seen through Client.lazy as LazyTargets.Target. It
 * covers which targets become virtual, which calls allocate them, and how sweep releases idle
 * ones. It also covers use off the render thread and collection, and that allocation, release,
 * clear and blit leave bindings, viewport and clear colour as found.
 */
package com.wellevo.lazy_render_targets;

import static com.wellevo.lazy_render_targets.Client.chainTarget;
import static com.wellevo.lazy_render_targets.Client.lazy;
import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.opengl.GL30.*;

import com.mojang.blaze3d.pipeline.MainTarget;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.renderer.PostChain;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RenderTargetTest {
    /**
     * Made directly, not by a post chain, so it stays allocated under the default owners.
     */
    private RenderTarget eager;

    @BeforeEach
    void start() throws Exception {
        Client.start();
        eager = new TextureTarget(16, 16, true, false);
    }

    /**
     * Recurses frames times before building the target, putting that many extra stack frames of
     * deep between the caller and the constructor.
     */
    private static RenderTarget deep(int frames) {
        return frames == 0 ? new TextureTarget(16, 16, true, false) : deep(frames - 1);
    }

    @Test
    void onlyTargetsOfOwnersAreLazy() throws Exception {
        assertTrue(lazy(chainTarget()).lrt$virtual());
        assertFalse(lazy(eager).lrt$virtual());
        // A prefix matching JUnit's own frames makes a target lazy while those frames are near
        // enough; deep(40) puts 41 deep frames in between.
        LazyTargets.owners = new String[] {"org.junit."};
        assertTrue(lazy(deep(0)).lrt$virtual());
        assertFalse(lazy(deep(40)).lrt$virtual(), "an owner past 40 frames");
        assertFalse(lazy(new MainTarget(16, 16)).lrt$virtual());
        LazyTargets.skip = new String[] {getClass().getName()};
        assertFalse(lazy(deep(0)).lrt$virtual(), "skip wins over owners");
        // Reloads the default owners and skip so chainTarget is an owner again.
        Client.load(null);
        LazyTargets.enabled = false;
        var target = chainTarget();
        LazyTargets.enabled = true;
        target.resize(8, 8, false);
        assertFalse(lazy(target).lrt$virtual(), "made while disabled, eager for good");
    }

    @Test
    void lazyCreationRecordsAndAllocatesNothing() {
        var target = chainTarget();
        // A virtual target keeps its recorded width and view height but has no framebuffer id.
        assertEquals(List.of(16, 16, -1), List.of(target.width, target.viewHeight, target.frameBufferId));
        assertTrue(LazyTargets.status().matches("[1-9]\\d* idle targets .*"));
        int max = RenderSystem.maxSupportedTextureSize();
        // A width above the GL texture limit is allocated at once rather than made virtual.
        assertTrue(new PostChain(max + 1, 1, "t").getTempTarget("t").frameBufferId >= 0);
    }

    @Test
    void firstUseAllocates() throws Exception {
        // Each of the seven uses, including a depth copy in either direction and a blit, must
        // allocate exactly once, raising created by one.
        List<Consumer<RenderTarget>> uses = List.of(t -> t._bindWrite(true), RenderTarget::bindRead,
            RenderTarget::getColorTextureId, RenderTarget::getDepthTextureId, t -> t.copyDepthFrom(eager),
            eager::copyDepthFrom, t -> t._blitToScreen(16, 16, true));
        for (var use : uses) {
            var target = chainTarget();
            int created = LazyTargets.created;
            use.accept(target);
            assertTrue(lazy(target).lrt$allocated() && target.frameBufferId >= 0);
            assertEquals(created + 1, LazyTargets.created);
        }
    }

    @Test
    void allocateAndReleasePutBackStateAndKeepFilter() throws Exception {
        var target = chainTarget();
        target.setFilterMode(GL_LINEAR);
        // Non-default bindings, viewport and clear colour are set first so that putting state back
        // is observable.
        eager._bindWrite(false);
        eager.bindRead();
        GlStateManager._viewport(1, 2, 3, 4);
        GlStateManager._clearColor(0.1f, 0.2f, 0.3f, 0.4f);
        var state = state();
        target.getColorTextureId();
        assertEquals(state, state());
        assertEquals(GL_LINEAR, filter(target));
        eager.bindRead();
        // At exactly lastUse + idleNanos the target is kept, and one nanosecond later it is
        // released, so idle means strictly longer.
        LazyTargets.clock = lazy(target).lrt$lastUse() + LazyTargets.idleNanos;
        LazyTargets.sweep();
        assertTrue(lazy(target).lrt$allocated(), "not idle for longer than idleSeconds yet");
        LazyTargets.clock++;
        LazyTargets.enabled = false;
        LazyTargets.sweep();
        assertTrue(lazy(target).lrt$allocated(), "nothing released while disabled");
        LazyTargets.enabled = true;
        int freed = LazyTargets.freed;
        LazyTargets.sweep();
        assertEquals(state, state());
        assertTrue(lazy(target).lrt$virtual() && target.frameBufferId == -1 && LazyTargets.freed > freed);
        // Reallocation after release brings back the filter that was set while the target was
        // still virtual.
        target.bindRead();
        assertEquals(GL_LINEAR, filter(target));
    }

    @Test
    void offTheRenderThreadOnlyTheUseTimeMoves() throws Exception {
        var target = chainTarget();
        // Use off the render thread only stamps the clock value 42 as lastUse; the target stays
        // virtual.
        LazyTargets.clock = 42;
        var thread = new Thread(target::getColorTextureId);
        thread.start();
        thread.join();
        assertTrue(lazy(target).lrt$virtual() && lazy(target).lrt$lastUse() == 42);
    }

    @Test
    void collectedTargetsAreDropped() throws Exception {
        var field = LazyTargets.class.getDeclaredField("TRACKED");
        field.setAccessible(true);
        var ref = new WeakReference<>(chainTarget());
        // Up to 50 collections to clear the reference; the sweep must then drop every cleared
        // entry.
        for (int i = 0; i < 50 && ref.get() != null; i++) {
            System.gc();
        }
        LazyTargets.sweep();
        assertTrue(((List<?>) field.get(null)).stream().allMatch(r -> ((WeakReference<?>) r).get() != null));
    }

    @Test
    void clearOfALazyTargetLeavesTheStateOfARealClear() {
        // A real clear of an eager target gives the reference state, which the lazy target's clear
        // must match from different starting state without allocating.
        eager.clear(false);
        var state = state();
        eager._bindWrite(false);
        GlStateManager._viewport(1, 2, 3, 4);
        GlStateManager._clearColor(0.5f, 0.5f, 0.5f, 0.5f);
        var target = chainTarget();
        target.clear(false);
        assertEquals(state, state());
        assertTrue(lazy(target).lrt$virtual());
    }

    @Test
    void blitOfANeverDrawnTargetDrawsTheEmptyTexture() throws Exception {
        var target = chainTarget();
        // Blit of a never-drawn target binds LazyTargets.emptyTexture() and leaves colorTextureId
        // at -1.
        target._blitToScreen(16, 16, false);
        assertEquals(LazyTargets.emptyTexture(), glGetInteger(GL_TEXTURE_BINDING_2D));
        var color = RenderTarget.class.getDeclaredField("colorTextureId");
        color.setAccessible(true);
        assertTrue(lazy(target).lrt$virtual() && color.getInt(target) == -1, "texture handed back");
    }

    @Test
    void gameResizeAndDestroy() {
        var target = chainTarget();
        // Resize of a virtual target only records the size; after destroyBuffers, binding for
        // write neither allocates nor makes it virtual.
        target.resize(32, 8, false);
        assertTrue(lazy(target).lrt$virtual() && target.width == 32 && target.height == 8);
        target.destroyBuffers();
        target._bindWrite(true);
        assertFalse(lazy(target).lrt$virtual() || target.frameBufferId >= 0, "laziness ended");
    }

    /** The GL state that a target must put back: bindings, viewport and clear colour. */
    private static String state() {
        int[] viewport = new int[4];
        glGetIntegerv(GL_VIEWPORT, viewport);
        float[] clear = new float[4];
        glGetFloatv(GL_COLOR_CLEAR_VALUE, clear);
        return Arrays.toString(viewport) + Arrays.toString(clear) + glGetInteger(GL_DRAW_FRAMEBUFFER_BINDING)
            + " " + glGetInteger(GL_READ_FRAMEBUFFER_BINDING) + " " + glGetInteger(GL_TEXTURE_BINDING_2D);
    }

    private static int filter(RenderTarget target) {
        // Calling getColorTextureId here is itself a use, so on a virtual target it allocates;
        // only the min filter is read.
        glBindTexture(GL_TEXTURE_2D, target.getColorTextureId());
        return glGetTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER);
    }
}
