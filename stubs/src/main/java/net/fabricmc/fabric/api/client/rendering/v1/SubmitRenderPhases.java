// Stand-in for Fabric API's SubmitRenderPhases: the phases of a frame a custom submit node can be queued in.
package net.fabricmc.fabric.api.client.rendering.v1;

public enum SubmitRenderPhases {
    /** With the opaque level geometry. */
    SOLID
}
