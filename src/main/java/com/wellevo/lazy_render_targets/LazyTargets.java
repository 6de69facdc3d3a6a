/*
 * Tracks render targets that can give up their GPU memory and take it back on demand. classify
 * chooses EAGER or LAZY from the creating call stack, and track keeps a weak reference to each
 * target. allocate and release wrap the target's own calls, save and restore GL bindings around
 * them, and count them. sweep, driven from the client tick through the shared clock, releases
 * targets idle longer than idleNanos and drops collected ones. status sums up the tracked list.
 * TRACKED is guarded by synchronizing on itself.
 */
package com.wellevo.lazy_render_targets;

import static com.wellevo.lazy_render_targets.LazyRenderTargets.LOGGER;
import static com.mojang.blaze3d.platform.GlStateManager._bindTexture;
import static com.mojang.blaze3d.platform.GlStateManager._clearColor;
import static com.mojang.blaze3d.platform.GlStateManager._glBindFramebuffer;
import static com.mojang.blaze3d.platform.GlStateManager._viewport;
import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import static java.lang.Boolean.getBoolean;
import static org.lwjgl.opengl.GL11.GL_COLOR_CLEAR_VALUE;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_BINDING_2D;
import static org.lwjgl.opengl.GL11.glGetFloatv;
import static org.lwjgl.opengl.GL11.glGetInteger;
import static org.lwjgl.opengl.GL30.GL_DRAW_FRAMEBUFFER;
import static org.lwjgl.opengl.GL30.GL_DRAW_FRAMEBUFFER_BINDING;
import static org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER;
import static org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER_BINDING;

import com.mojang.blaze3d.pipeline.MainTarget;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.texture.DynamicTexture;

public final class LazyTargets {
    /**
     * EAGER and LAZY are the two results of classify.
     */
    public static final byte EAGER = 1;
    public static final byte LAZY = 2;

    public static volatile boolean enabled = true;
    static final boolean FORCE_LOG = getBoolean("lazy_render_targets.log");
    public static volatile boolean log = FORCE_LOG;
    /**
     * The default is 20 seconds in nanoseconds, matching the config default, and is used until
     * Config.apply runs.
     */
    public static volatile long idleNanos = 20_000_000_000L;
    public static volatile String[] owners = Config.DEFAULT_OWNERS;
    public static volatile String[] skip = new String[0];

    /** System.nanoTime() of the last client tick. */
    public static long clock = System.nanoTime();

    /**
     * created and freed count completed allocate and release calls. createNanos sums the time
     * spent allocating, and status divides it by created for the average.
     */
    public static int created;
    public static int freed;
    public static long createNanos;

    /** Every buffer that can give up its memory; collected ones are dropped by sweep. */
    private static final List<WeakReference<Target>> TRACKED = new ArrayList<>();

    /**
     * A scratch array reused by every allocate call to read the current clear color.
     */
    private static final float[] CLEAR = new float[4];

    /**
     * Without options the walker gives class names but not Class objects, which is all classify
     * compares.
     */
    private static final StackWalker WALKER = StackWalker.getInstance();

    private LazyTargets() {
    }

    /**
     * sweep and allocateAll use lrt$virtual as "holds no memory" and lrt$allocated as "holds
     * memory". lrt$lastUse is a nanoTime value that sweep compares with clock.
     */
    public interface Target {
        boolean lrt$virtual();

        boolean lrt$allocated();

        long lrt$lastUse();

        long lrt$bytes();

        void lrt$allocate();

        void lrt$release();

        void lrt$touch();
    }

    private static DynamicTexture empty;

    /**
     * A 1x1 texture, created once and kept. The texture bound before creating it is bound again.
     */
    public static int emptyTexture() {
        // Created lazily on the first call. Making the texture binds it, which is why the previous
        // 2D binding is read first and bound again afterwards.
        if (empty == null) {
            var previous = glGetInteger(GL_TEXTURE_BINDING_2D);
            empty = new DynamicTexture(new NativeImage(1, 1, true));
            _bindTexture(previous);
        }
        return empty.getId();
    }

    /**
     * The main target is always EAGER. Any other target is LAZY when a class among the first 40 frames
     * of the creating stack starts with an entry of owners and none starts with an entry of skip.
     */
    public static byte classify(RenderTarget target) {
        if (target instanceof MainTarget) {
            return EAGER;
        }
        var wanted = owners;
        var unwanted = skip;
        // For example, frames [A, PostChain, B] with the default owners and an empty skip list
        // give TRUE. If skip holds a prefix of B, the result is FALSE even though PostChain
        // matched earlier.
        var lazy = WALKER.walk(stack -> {
            Boolean verdict = null;
            var walked = stack.limit(40).iterator();
            while (walked.hasNext()) {
                var cls = walked.next().getClassName();
                for (var s : unwanted) {
                    if (cls.startsWith(s)) {
                        // A skipped class anywhere in the stack wins over any owner.
                        return FALSE;
                    }
                }
                // The first owner match is kept, and the walk goes on only to look for skipped
                // classes further down.
                if (verdict == null) {
                    for (var s : wanted) {
                        if (cls.startsWith(s)) {
                            verdict = TRUE;
                            break;
                        }
                    }
                }
            }
            // The result is null when no owner prefix appeared in the first 40 frames.
            return verdict;
        });
        // A null result and FALSE both give EAGER.
        return lazy != null && lazy ? LAZY : EAGER;
    }

    /**
     * Compares by identity in a linear scan, so a target tracked twice is kept once.
     */
    public static void track(Target target) {
        synchronized (TRACKED) {
            for (var ref : TRACKED) {
                if (ref.get() == target) {
                    return;
                }
            }
            TRACKED.add(new WeakReference<>(target));
        }
    }

    /**
     * If lrt$allocate throws, the GL state is still restored, but the exception propagates before
     * the counters and the log are updated.
     */
    public static void allocate(Target target) {
        long start = System.nanoTime();
        // Save the GL state that allocating may change.
        int drawFramebuffer = glGetInteger(GL_DRAW_FRAMEBUFFER_BINDING);
        int readFramebuffer = glGetInteger(GL_READ_FRAMEBUFFER_BINDING);
        int texture = glGetInteger(GL_TEXTURE_BINDING_2D);
        int viewportX = GlStateManager.Viewport.x();
        int viewportY = GlStateManager.Viewport.y();
        int viewportWidth = GlStateManager.Viewport.width();
        int viewportHeight = GlStateManager.Viewport.height();
        glGetFloatv(GL_COLOR_CLEAR_VALUE, CLEAR);
        float clearRed = CLEAR[0];
        float clearGreen = CLEAR[1];
        float clearBlue = CLEAR[2];
        float clearAlpha = CLEAR[3];

        try {
            target.lrt$allocate();
        } finally {
            // Restore the saved state even if allocating failed.
            _glBindFramebuffer(GL_DRAW_FRAMEBUFFER, drawFramebuffer);
            _glBindFramebuffer(GL_READ_FRAMEBUFFER, readFramebuffer);
            _bindTexture(texture);
            _viewport(viewportX, viewportY, viewportWidth, viewportHeight);
            _clearColor(clearRed, clearGreen, clearBlue, clearAlpha);
        }
        long spent = System.nanoTime() - start;
        created++;
        createNanos += spent;
        if (log) {
            // The >> 20 shift rounds down to whole megabytes, so 8,294,400 bytes shows as 7.
            // Nanoseconds divided by 1,000 give microseconds.
            LOGGER.info("Allocated a {} MB render target in {} us ({} allocated so far, {} released)",
                target.lrt$bytes() >> 20, spent / 1_000, created, freed);
        }
    }

    /**
     * Only the framebuffer and texture bindings are saved here. Unlike allocate, viewport and
     * clear color are left as they are.
     */
    private static void release(Target target) {
        int drawFramebuffer = glGetInteger(GL_DRAW_FRAMEBUFFER_BINDING);
        int readFramebuffer = glGetInteger(GL_READ_FRAMEBUFFER_BINDING);
        int texture = glGetInteger(GL_TEXTURE_BINDING_2D);
        try {
            target.lrt$release();
        } finally {
            _glBindFramebuffer(GL_DRAW_FRAMEBUFFER, drawFramebuffer);
            _glBindFramebuffer(GL_READ_FRAMEBUFFER, readFramebuffer);
            _bindTexture(texture);
        }
        freed++;
        if (log) {
            LOGGER.info("Released an idle {} MB render target ({} allocated so far, {} released)",
                target.lrt$bytes() >> 20, created, freed);
        }
    }

    /**
     * On the render thread only: drops collected targets and, when enabled, releases allocated ones
     * that have been unused for longer than the idle time.
     */
    public static void sweep() {
        if (!RenderSystem.isOnRenderThread()) {
            return;
        }
        // clock is read once so every target is compared against the same tick time. With a 20 s
        // idle time, a target last used 25 s before clock is released.
        long now = clock;
        long idle = idleNanos;
        synchronized (TRACKED) {
            // The loop walks backwards so that remove(i) does not shift entries that have not been
            // visited yet.
            for (int i = TRACKED.size() - 1; i >= 0; i--) {
                var target = TRACKED.get(i).get();
                if (target == null) {
                    TRACKED.remove(i);
                } else if (enabled && target.lrt$allocated() && now - target.lrt$lastUse() > idle) {
                    release(target);
                }
            }
        }
    }

    /** Touches every target that holds no memory, so it gets allocated, and returns how many there were. */
    public static int allocateAll() {
        if (!RenderSystem.isOnRenderThread()) {
            return 0;
        }
        // The lock is held only while collecting the targets. The touches run after it is
        // released.
        var pending = new ArrayList<Target>();
        synchronized (TRACKED) {
            for (var ref : TRACKED) {
                var target = ref.get();
                if (target != null && target.lrt$virtual()) {
                    pending.add(target);
                }
            }
        }
        for (var target : pending) {
            target.lrt$touch();
        }
        return pending.size();
    }

    /**
     * A live target that is neither virtual nor allocated is counted in neither group.
     */
    public static String status() {
        long held = 0;
        long saved = 0;
        int live = 0;
        int sleeping = 0;
        synchronized (TRACKED) {
            for (var ref : TRACKED) {
                var target = ref.get();
                if (target == null) {
                    continue;
                } else if (target.lrt$virtual()) {
                    sleeping++;
                    saved += target.lrt$bytes();
                } else if (target.lrt$allocated()) {
                    live++;
                    held += target.lrt$bytes();
                }
            }
        }
        // The average is total nanoseconds divided by count, then converted to microseconds: 3
        // allocations taking 4,500,000 ns in total give 1500 us. A zero count prints 0 instead of
        // dividing.
        return sleeping + " idle targets hold no memory (" + (saved >> 20) + " MB saved), "
            + live + " in use (" + (held >> 20) + " MB), allocated " + created + " times, "
            + (created == 0 ? 0 : createNanos / created / 1_000) + " us each, "
            + FontPages.small + " small font pages";
    }
}
