// Stand-in for Minecraft's ItemStack: an item, a count, a damage value and data components.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.serialization.Codec;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.TooltipDisplay;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);
    /** Saved as {id, count, damage, components} through the NBT form. */
    public static final Codec<ItemStack> CODEC = CompoundTag.CODEC.xmap(ItemStack::fromTag, ItemStack::toTag);

    private final Item item;
    private int count;
    /**
     * Wear lives in this field, not in a damage data component as in the game, so get and has do
     * not report it.
     */
    private int damage;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean isEmpty() {
        return item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void grow(int n) {
        count += n;
    }

    public void shrink(int n) {
        count -= n;
    }

    public int getMaxStackSize() {
        // Taken from the item alone; the game's reads the stack's max-stack-size component, so a
        // per-stack limit does not exist here.
        return getItem().getDefaultMaxStackSize();
    }

    /** Uses up n items unless the player builds with infinite materials. */
    public void consume(int n, LivingEntity user) {
        if (!(user instanceof Player p && p.hasInfiniteMaterials())) shrink(n);
    }

    /** Wears the item down; at its maximum damage one item of the stack breaks. */
    public void hurtAndBreak(int amount, LivingEntity user, InteractionHand hand) {
        int max = getItem().getMaxDamage();
        if (max <= 0 || user instanceof Player p && p.hasInfiniteMaterials()) return;
        damage += amount;
        if (damage >= max) {
            shrink(1);
            damage = 0;
        }
    }

    /** No enchantments exist in this host, so no stack is enchanted. */
    public boolean isEnchanted() {
        return false;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        // Gives only components set on this stack; the game's falls back to the item's default
        // components when the stack has none of its own.
        return (T) components.get(type);
    }

    public boolean has(DataComponentType<?> type) {
        return components.containsKey(type);
    }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, T value) {
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    /** The custom name when set, else the item's translated name. */
    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        return custom != null ? custom : getItem().getName();
    }

    /** The lines of the stack's tooltip: its name, then what its item adds. */
    public List<Component> getTooltipLines(Item.TooltipContext context, Player player, TooltipFlag flag) {
        List<Component> lines = new ArrayList<>();
        lines.add(getHoverName());
        getItem().appendHoverText(this, context, new TooltipDisplay(false), lines::add, flag);
        return lines;
    }

    public ItemStack copy() {
        return copyWithCount(getCount());
    }

    public ItemStack copyWithCount(int n) {
        if (isEmpty()) return EMPTY;
        ItemStack c = new ItemStack(item, n);
        c.damage = damage;
        c.components.putAll(components);
        return c;
    }

    /** Same item and same components, so the two may share a slot. */
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem() && a.damage == b.damage && a.components.equals(b.components);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static CompoundTag toTag(ItemStack stack) {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
        tag.putInt("count", stack.getCount());
        // Wear is saved under its own "damage" key; the game keeps it inside the components map as
        // a damage component.
        if (stack.damage > 0) tag.putInt("damage", stack.damage);
        CompoundTag comps = new CompoundTag();
        for (Map.Entry<DataComponentType<?>, Object> e : stack.components.entrySet()) {
            Codec codec = e.getKey().codec();
            if (codec == null) continue;
            Identifier key = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(e.getKey());
            codec.encodeStart(NbtOps.INSTANCE, e.getValue()).result()
                    .ifPresent(t -> comps.put(key.toString(), (Tag) t));
        }
        if (!comps.isEmpty()) tag.put("components", comps);
        return tag;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static ItemStack fromTag(CompoundTag tag) {
        Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(tag.getStringOr("id", "minecraft:air")));
        ItemStack stack = new ItemStack(item, tag.getIntOr("count", 1));
        stack.damage = tag.getIntOr("damage", 0);
        CompoundTag comps = tag.getCompoundOrEmpty("components");
        for (String k : comps.keySet()) {
            DataComponentType type = BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(Identifier.parse(k));
            if (type == null || type.codec() == null) continue;
            type.codec().parse(NbtOps.INSTANCE, comps.get(k)).result()
                    .ifPresent(v -> stack.components.put(type, v));
        }
        return stack;
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
