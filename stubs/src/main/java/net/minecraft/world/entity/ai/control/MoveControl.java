// Stand-in for Minecraft's MoveControl: turns a mob toward a wanted position and sets its walking
// speed (from MOVEMENT_SPEED times the wanted speed); the mob then steps that far per tick.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class MoveControl {
    protected final Mob mob;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;
    protected double speedModifier;
    protected MoveControl.Operation operation = MoveControl.Operation.WAIT;

    public MoveControl(Mob mob) {
        this.mob = mob;
    }

    public void setWantedPosition(double x, double y, double z, double speed) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.speedModifier = speed;
        this.operation = MoveControl.Operation.MOVE_TO;
    }

    /** A MOVE_TO is used up by one tick: face the spot and walk toward it, never past it. */
    public void tick() {
        if (operation != MoveControl.Operation.MOVE_TO) {
            mob.setSpeed(0.0f);
            mob.setYya(0.0f);
            return;
        }
        operation = MoveControl.Operation.WAIT;
        double dx = wantedX - mob.getX();
        double dy = wantedY - mob.getY();
        double dz = wantedZ - mob.getZ();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        if (horizontal < 1.0e-4 && Math.abs(dy) < 1.0e-4) {
            mob.setSpeed(0.0f);
            mob.setYya(0.0f);
            return;
        }
        float speed = (float) (speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED));
        if (horizontal > 1.0e-4) {
            float yaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0f;
            mob.setYRot(rotlerp(mob.getYRot(), yaw, 90.0f));
        }
        mob.setSpeed((float) Math.min(speed, horizontal));
        mob.setYya((float) Mth.clamp(dy, -speed, speed));
    }

    protected float rotlerp(float from, float to, float maxStep) {
        float delta = Mth.wrapDegrees(to - from);
        return from + Mth.clamp(delta, -maxStep, maxStep);
    }

    public enum Operation {
        WAIT,
        MOVE_TO
    }
}
