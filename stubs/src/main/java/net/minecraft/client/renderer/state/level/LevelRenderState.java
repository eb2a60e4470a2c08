// Stand-in for Minecraft's LevelRenderState: what was extracted from the level for one frame.
package net.minecraft.client.renderer.state.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

import org.joml.Vector4f;

public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
    public final List<EntityRenderState> entityRenderStates = new ArrayList<>();
    public final Vector4f fogColor = new Vector4f();
}
