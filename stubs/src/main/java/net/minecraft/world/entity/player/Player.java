// Stand-in for Minecraft's Player: a living entity with a game profile, an inventory (its main hand is
// the selected hotbar slot, saved with the player), an ender chest, experience, the open menu, attacking and
// dropping items, opening and closing menus, falling when nothing holds it up, and its hurt sound.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Player extends LivingEntity {
    private static final EntityDimensions CROUCHING = EntityDimensions.scalable(0.6f, 1.5f).withEyeHeight(1.27f);
    /** A bare hand's hit. */
    private static final float ATTACK_DAMAGE = 1.0f;
    /** Downward speed gained each tick in the air; 2% of the speed is lost to the air. */
    private static final double GRAVITY = 0.08;

    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final PlayerEnderChestContainer enderChestInventory = new PlayerEnderChestContainer();
    public final InventoryMenu inventoryMenu = new InventoryMenu();
    public AbstractContainerMenu containerMenu = inventoryMenu;
    public int experienceLevel;
    public float experienceProgress;
    public int totalExperience;
    /** Stood on a block at the end of the last tick. */
    private boolean standing = true;

    protected Player(Level level, GameProfile gameProfile) {
        super(EntityTypes.PLAYER, level);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.id();
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.name());
    }

    public Inventory getInventory() {
        return inventory;
    }

    public PlayerEnderChestContainer getEnderChestInventory() {
        return enderChestInventory;
    }

    public abstract boolean isCreative();

    /** Creative players build without using anything up. */
    public boolean hasInfiniteMaterials() {
        return isCreative();
    }

    // ---- hands: the main hand is the selected hotbar slot ----

    @Override
    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelectedItem() : inventory.getItem(Inventory.SLOT_OFFHAND);
    }

    @Override
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        inventory.setItem(hand == InteractionHand.MAIN_HAND ? inventory.getSelectedSlot() : Inventory.SLOT_OFFHAND, stack);
    }

    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        return pose == Pose.CROUCHING ? CROUCHING : super.getDefaultDimensions(pose);
    }

    // ---- messages ----

    /** Text shown to this player: in chat, or above the hotbar when overlay is set. */
    public void displayClientMessage(Component message, boolean overlay) {
    }

    public void sendOverlayMessage(Component message) {
        displayClientMessage(message, true);
    }

    /** Creative and spectating players take only damage that bypasses invulnerability. */
    @Override
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        return super.isInvulnerableTo(level, source)
                || (isCreative() || isSpectator()) && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    // ---- actions ----

    /** A bare-hand hit on the target, unless the target ignores attacks. */
    public void attack(Entity target) {
        if (target.skipAttackInteraction(this) || !(level() instanceof ServerLevel sl)) return;
        target.hurtServer(sl, damageSources().playerAttack(this), ATTACK_DAMAGE);
    }

    /** Throws the stack out in front of the player; it can be picked up again after two seconds. */
    public ItemEntity drop(ItemStack stack, boolean throwRandomly) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        Vec3 look = getLookAngle();
        item.setDeltaMovement(throwRandomly ? new Vec3(random.nextFloat() * 0.5 - 0.25, 0.2, random.nextFloat() * 0.5 - 0.25)
                : new Vec3(look.x * 0.3, 0.1, look.z * 0.3));
        level().addFreshEntity(item);
        return item;
    }

    // ---- falling ----

    /**
     * Walks or is pushed as any living entity, then moves up or down by its vertical speed, which gravity
     * lowers each tick: a block above stops the rise, and the first block below stops the fall on its top.
     * Nothing pulls a sleeping or spectating player, nor one without gravity.
     */
    @Override
    protected void travel() {
        if (isNoGravity() || isSleeping() || isSpectator() || isPassenger()) {
            super.travel();
            return;
        }
        double vy = getDeltaMovement().y - GRAVITY;
        setDeltaMovement(getDeltaMovement().x, 0.0, getDeltaMovement().z);
        super.travel();
        AABB moved = getBoundingBox().move(0.0, vy, 0.0);
        standing = false;
        if (level().noCollision(this, moved)) {
            setPos(getX(), getY() + vy, getZ());
        } else {
            if (vy < 0) {
                standing = true;
                double top = topBelowFeet(moved);
                if (!Double.isNaN(top)) setPos(getX(), top, getZ());
            }
            vy = 0.0;
        }
        setDeltaMovement(getDeltaMovement().x, vy * 0.98, getDeltaMovement().z);
    }

    /** The highest top, not above the feet, of the block shapes the box overlaps; NaN when none. */
    private double topBelowFeet(AABB box) {
        double top = Double.NaN;
        for (int x = (int) Math.floor(box.minX); x <= (int) Math.floor(box.maxX); x++) {
            for (int y = (int) Math.floor(box.minY); y <= (int) Math.floor(getY()); y++) {
                for (int z = (int) Math.floor(box.minZ); z <= (int) Math.floor(box.maxZ); z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    for (AABB b : level().getBlockState(p).getCollisionShape(level(), p).toAabbs()) {
                        AABB at = b.move(p);
                        if (at.intersects(box) && at.maxY <= getY() + 1.0e-7 && (Double.isNaN(top) || at.maxY > top)) {
                            top = at.maxY;
                        }
                    }
                }
            }
        }
        return top;
    }

    @Override
    public boolean onGround() {
        return super.onGround() && standing;
    }

    /** The sound a hurt player makes. */
    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace("entity.player.hurt"));
    }

    // ---- menus ----

    /** Opens the menu's screen, closing the one open before. */
    public void openMenu(AbstractContainerMenu menu) {
        if (containerMenu != inventoryMenu) closeContainer();
        containerMenu = menu;
    }

    /** Closes the open screen: back to the player's own inventory. */
    public void closeContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    // ---- death ----

    /** A dead player stays until it respawns as a new player. */
    @Override
    protected void tickDeath() {
        deathTime++;
    }

    /** Everything in the inventory falls where the player died. */
    @Override
    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack st = inventory.getItem(i);
            if (st.isEmpty()) continue;
            inventory.setItem(i, ItemStack.EMPTY);
            drop(st, true);
        }
    }

    // ---- save and load: the inventory too ----

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < inventory.getContainerSize(); i++) items.add(inventory.getItem(i));
        output.store("Inventory", ItemStack.CODEC.listOf(), items);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        input.read("Inventory", ItemStack.CODEC.listOf()).ifPresent(items -> {
            for (int i = 0; i < items.size(); i++) inventory.setItem(i, items.get(i));
        });
    }

    public record BedSleepingProblem(Component message) {
    }
}
