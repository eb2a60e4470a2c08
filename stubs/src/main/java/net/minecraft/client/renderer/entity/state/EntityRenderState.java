// Stand-in for Minecraft's EntityRenderState: what a renderer extracted from an entity for one frame.
// It carries Fabric's extra render-state data (FabricRenderState) as Fabric adds it to this class.
package net.minecraft.client.renderer.entity.state;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.FabricRenderState;
import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.minecraft.world.entity.EntityType;

public class EntityRenderState implements FabricRenderState {
    public EntityType<?> entityType;
    public double x;
    public double y;
    public double z;
    public float ageInTicks;
    public float boundingBoxWidth;
    public float boundingBoxHeight;
    public float eyeHeight;
    public double distanceToCameraSq;
    public boolean isInvisible;
    public int lightCoords = 0xF000F0;
    private final Map<RenderStateDataKey<?>, Object> data = new HashMap<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getData(RenderStateDataKey<T> key) {
        return (T) data.get(key);
    }

    @Override
    public <T> void setData(RenderStateDataKey<T> key, T value) {
        data.put(key, value);
    }
}
