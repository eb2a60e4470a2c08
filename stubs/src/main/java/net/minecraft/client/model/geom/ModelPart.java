// Stand-in for Minecraft's ModelPart: a posed part of a model (offset and rotation in model units and
// radians) with its children; resetPose returns it and its children to their initial pose.
package net.minecraft.client.model.geom;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    private final float[] initial;
    private final Map<String, ModelPart> children = new LinkedHashMap<>();

    public ModelPart(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.initial = new float[] {x, y, z};
    }

    public ModelPart addChild(String name, ModelPart child) {
        children.put(name, child);
        return child;
    }

    public ModelPart getChild(String name) {
        return children.get(name);
    }

    public void resetPose() {
        x = initial[0];
        y = initial[1];
        z = initial[2];
        xRot = 0;
        yRot = 0;
        zRot = 0;
        children.values().forEach(ModelPart::resetPose);
    }
}
