// Stand-in for Minecraft's PostChain: each pass draws one of its targets into the next, the last into the first.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class PostChain implements AutoCloseable {
    private final Map<String, RenderTarget> targets = new LinkedHashMap<>();

    /**
     * One TextureTarget per name, unlike the game's, which reads its targets and passes from a
     * JSON resource.
     */
    public PostChain(int width, int height, String... names) {
        for (var name : names) {
            targets.put(name, new TextureTarget(width, height, true, false));
        }
    }

    public RenderTarget getTempTarget(String name) {
        return targets.get(name);
    }

    public void process() {
        var list = new ArrayList<>(targets.values());
        for (int i = 0; i < list.size(); i++) {
            var in = list.get(i);
            var out = list.get((i + 1) % list.size());
            out.clear(false);
            out._bindWrite(true);
            RenderSystem.drawTexture(in.getColorTextureId());
        }
    }

    @Override
    public void close() {
        targets.values().forEach(RenderTarget::destroyBuffers);
    }
}
