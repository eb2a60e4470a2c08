// Stand-in for Minecraft's PlayerModel: the parts of a player (pivots in pixels), with the head and hat
// turned by the head angles.
package net.minecraft.client.model.player;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

public class PlayerModel extends EntityModel<AvatarRenderState> {
    public final ModelPart head;
    public final ModelPart hat;
    public final ModelPart body;
    public final ModelPart rightArm;
    public final ModelPart leftArm;
    public final ModelPart rightLeg;
    public final ModelPart leftLeg;
    private final boolean slim;

    public PlayerModel(ModelPart root, boolean slim) {
        super(root);
        this.slim = slim;
        this.head = root.getChild("head");
        this.hat = root.getChild("hat");
        this.body = root.getChild("body");
        this.rightArm = root.getChild("right_arm");
        this.leftArm = root.getChild("left_arm");
        this.rightLeg = root.getChild("right_leg");
        this.leftLeg = root.getChild("left_leg");
    }

    /** The part tree of the player layer: head and hat at the neck, arms at the shoulders, legs at the hips. */
    public static ModelPart createMesh() {
        ModelPart root = new ModelPart(0, 0, 0);
        root.addChild("head", new ModelPart(0, 0, 0));
        root.addChild("hat", new ModelPart(0, 0, 0));
        root.addChild("body", new ModelPart(0, 0, 0));
        root.addChild("right_arm", new ModelPart(-5, 2, 0));
        root.addChild("left_arm", new ModelPart(5, 2, 0));
        root.addChild("right_leg", new ModelPart(-1.9F, 12, 0));
        root.addChild("left_leg", new ModelPart(1.9F, 12, 0));
        return root;
    }

    public boolean slim() {
        return slim;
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
