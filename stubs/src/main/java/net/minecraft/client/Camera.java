// Stand-in for Minecraft's Camera: placed each frame at the viewing entity's eyes with its look angles
// (alignWithEntity), pulled back four blocks in third person; move() shifts it along its own axes.
package net.minecraft.client;

import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    static final float FOV_DEGREES = 70.0F;
    static final float DEG_TO_RAD = (float) (Math.PI / 180.0);

    private Entity entity;
    private boolean detached;
    private Vec3 position = Vec3.ZERO;
    private float xRot;
    private float yRot;
    private final Quaternionf rotation = new Quaternionf();

    /** Follows the entity for this frame. */
    public void setup(Entity entity, boolean detached, float partialTicks) {
        this.entity = entity;
        this.detached = detached;
        alignWithEntity(partialTicks);
    }

    public void alignWithEntity(float partialTicks) {
        setRotation(Mth.rotLerp(partialTicks, entity.yRotO, entity.getYRot()), Mth.lerp(partialTicks, entity.xRotO, entity.getXRot()));
        setPosition(new Vec3(Mth.lerp(partialTicks, entity.xOld, entity.getX()),
                Mth.lerp(partialTicks, entity.yOld, entity.getY()) + entity.getEyeHeight(),
                Mth.lerp(partialTicks, entity.zOld, entity.getZ())));
        if (detached) move(-4.0F, 0.0F, 0.0F);
    }

    protected void setRotation(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
        rotation.rotationYXZ((float) Math.PI - yRot * DEG_TO_RAD, -xRot * DEG_TO_RAD, 0.0F);
    }

    protected void setPosition(Vec3 position) {
        this.position = position;
    }

    /** Moves the camera along its forward, up and right axes. */
    protected void move(float forward, float up, float right) {
        Vector3f d = new Vector3f(right, up, -forward).rotate(rotation);
        setPosition(position.add(d.x, d.y, d.z));
    }

    public Vec3 position() {
        return position;
    }

    public float xRot() {
        return xRot;
    }

    public float yRot() {
        return yRot;
    }

    public Quaternionf rotation() {
        return rotation;
    }

    public Entity entity() {
        return entity;
    }

    /** Fills the frame's camera state: position, angles, orientation, view rotation and projection. */
    public void extractRenderState(CameraRenderState state, float aspectRatio) {
        state.pos = position;
        state.xRot = xRot;
        state.yRot = yRot;
        state.orientation = new Quaternionf(rotation);
        state.viewRotationMatrix = new Matrix4f().rotation(new Quaternionf(rotation).conjugate());
        state.projectionMatrix = new Matrix4f().perspective(FOV_DEGREES * DEG_TO_RAD, aspectRatio, 0.05F, 256.0F);
    }
}
