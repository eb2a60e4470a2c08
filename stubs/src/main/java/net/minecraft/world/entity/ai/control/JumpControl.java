// Stand-in for Minecraft's JumpControl: a mob's wish to jump this tick. Movement here has no gravity,
// so a jump leaves the mob where it is; the wish is cleared every tick.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class JumpControl {
    protected final Mob mob;
    protected boolean jump;

    public JumpControl(Mob mob) {
        this.mob = mob;
    }

    public void jump() {
        this.jump = true;
    }

    public void tick() {
        this.jump = false;
    }
}
