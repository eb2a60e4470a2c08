// Stand-in for Minecraft's PlayerModel: the parts of a player (pivots in pixels), with the head and hat
// turned by the head angles.
package net.minecraft.client.model.player;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

public class PlayerModel extends EntityModel<AvatarRenderState> {
    public final ModelPart head;
    public final ModelPart hat;
    public final ModelPart rightArm;

    public PlayerModel(ModelPart root, boolean slim) {
        super(root);
        this.head = root.getChild("head");
        this.hat = root.getChild("hat");
        this.rightArm = root.getChild("right_arm");
    }

    /** The part tree of the player layer: head and hat at the neck, the right arm at the shoulder. */
    public static ModelPart createMesh() {
        ModelPart root = new ModelPart(0, 0, 0);
        root.addChild("head", new ModelPart(0, 0, 0));
        root.addChild("hat", new ModelPart(0, 0, 0));
        root.addChild("right_arm", new ModelPart(-5, 2, 0));
        return root;
    }

    @Override
    public void setupAnim(AvatarRenderState state) {
        super.setupAnim(state);
        head.yRot = state.yRot * (float) (Math.PI / 180);
        head.xRot = state.xRot * (float) (Math.PI / 180);
        // Crouching lowers the head by 4.2 pixels.
        if (state.isCrouching) head.y = 4.2F;
        hat.x = head.x;
        hat.y = head.y;
        hat.z = head.z;
        hat.xRot = head.xRot;
        hat.yRot = head.yRot;
        hat.zRot = head.zRot;
    }
}
