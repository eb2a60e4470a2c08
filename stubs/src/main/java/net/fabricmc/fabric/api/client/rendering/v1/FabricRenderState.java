// Stand-in for Fabric API's FabricRenderState: extra data a mod keeps on a render state under its own keys
// (the stand-in EntityRenderState implements it, as Fabric adds it there).
package net.fabricmc.fabric.api.client.rendering.v1;

public interface FabricRenderState {
    /** The value set under the key, or null. */
    <T> T getData(RenderStateDataKey<T> key);

    <T> void setData(RenderStateDataKey<T> key, T value);
}
