// Stand-in for Fabric API's LevelRenderContext: what a level render event sees of the frame.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.minecraft.client.renderer.state.level.LevelRenderState;

public interface LevelRenderContext {
    /** The extracted state of the level being drawn (camera included). */
    LevelRenderState levelState();
}
