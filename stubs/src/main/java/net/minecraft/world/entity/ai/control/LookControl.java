// Stand-in for Minecraft's LookControl: turns a mob's head (and pitch) toward a wanted point each tick.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class LookControl {
    protected final Mob mob;
    private float yMaxRotSpeed;
    private float xMaxRotAngle;
    private Vec3 wanted;

    public LookControl(Mob mob) {
        this.mob = mob;
    }

    public void setLookAt(Vec3 pos) {
        setLookAt(pos.x, pos.y, pos.z);
    }

    public void setLookAt(Entity entity) {
        setLookAt(entity.getX(), entity.getEyeY(), entity.getZ());
    }

    public void setLookAt(Entity entity, float yMaxRotSpeed, float xMaxRotAngle) {
        setLookAt(entity.getX(), entity.getEyeY(), entity.getZ(), yMaxRotSpeed, xMaxRotAngle);
    }

    public void setLookAt(double x, double y, double z) {
        setLookAt(x, y, z, 10.0f, 40.0f);
    }

    public void setLookAt(double x, double y, double z, float yMaxRotSpeed, float xMaxRotAngle) {
        this.wanted = new Vec3(x, y, z);
        this.yMaxRotSpeed = yMaxRotSpeed;
        this.xMaxRotAngle = xMaxRotAngle;
    }

    public void tick() {
        if (wanted == null) return;
        double dx = wanted.x - mob.getX();
        double dy = wanted.y - mob.getEyeY();
        double dz = wanted.z - mob.getZ();
        // The wish lasts one tick here, whereas Minecraft keeps it for a short cooldown and, when
        // none is left, turns the head back toward the body.
        wanted = null;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        if (horizontal < 1.0e-5) return;
        float yaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0f;
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, horizontal));
        // Unlike Minecraft, the head's yaw is not kept within a limit of the body's yaw.
        mob.setYHeadRot(mob.getYHeadRot() + Mth.clamp(Mth.wrapDegrees(yaw - mob.getYHeadRot()), -yMaxRotSpeed, yMaxRotSpeed));
        mob.setXRot(mob.getXRot() + Mth.clamp(Mth.wrapDegrees(pitch - mob.getXRot()), -xMaxRotAngle, xMaxRotAngle));
    }
}
