package me.c356.weraisedamonster.structure;

import com.mojang.serialization.MapCodec;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import me.c356.weraisedamonster.WeRaisedAMonsterMod;
import me.c356.weraisedamonster.story.Lore;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * The keeper's station built from a structure template,
 * {@code data/weraisedamonster/structure/station.nbt}. {@link #validate}
 * lists what is wrong with it; when it is invalid or missing, placing
 * returns {@code null} and the caller builds the code hut instead.
 *
 * <h2>Marks (structure blocks in Data mode, metadata = name)</h2>
 * {@code entrance} (the main door is the nearest wooden door within 2.5 of
 * it) · {@code cage} (bars within 2 blocks of it) · {@code cage_front}
 * (within 3 blocks of {@code cage}).
 *
 * <h2>Content</h2>
 * one lectern without a book · one empty chest · four {@code #weekN} signs
 * on front text · no forbidden blocks or entities · a walkable path from
 * the entrance through the main door to {@code cage_front} · roofs over the
 * lectern, the chest and {@code cage_front}.
 *
 * <p>The parsing and the checks are pure; only {@link #info} and
 * {@link #place} touch a live level.
 */
public final class StationTemplate {

    public static final Identifier ID =
            Identifier.fromNamespaceAndPath("weraisedamonster", "station");

    static final Identifier RESOURCE =
            Identifier.fromNamespaceAndPath("weraisedamonster", "structure/station.nbt");

    /** Largest allowed template width and depth. */
    public static final int MAX_FOOTPRINT = 17;

    /** Largest allowed template height. */
    public static final int MAX_HEIGHT = 16;

    /** Site size used when the template can't be used. */
    public static final int CODE_PAD = 11;

    public static final List<String> MARKERS = List.of("entrance", "cage", "cage_front");

    /**
     * The order matters: a tag's index selects its WEEK_KEYS entry at placement.
     */
    public static final List<String> WEEKS = List.of("#week1", "#week2", "#week3", "#week4");

    /** Translation keys written on each week sign. */
    static final String[][] WEEK_KEYS = {
            {"weraisedamonster.lore.week.1"},
            {"weraisedamonster.lore.week.2"},
            {"weraisedamonster.lore.week.3"},
            {"weraisedamonster.lore.week.4", "weraisedamonster.lore.week.4_note"},
    };

    /** Blocks the template must not contain, by short name. */
    static final Set<String> FORBIDDEN = Set.of(
            "water", "lava", "fire", "soul_fire", "campfire", "soul_campfire",
            "sand", "red_sand", "gravel", "suspicious_sand", "suspicious_gravel", "anvil",
            "chipped_anvil", "damaged_anvil", "dragon_egg", "pointed_dripstone",
            "command_block", "chain_command_block", "repeating_command_block", "spawner",
            "trial_spawner", "vault", "tnt", "redstone_block", "redstone_torch",
            "redstone_wall_torch", "repeater", "comparator", "observer", "piston",
            "sticky_piston", "lever", "tripwire", "tripwire_hook", "daylight_detector",
            "target", "sculk_sensor", "calibrated_sculk_sensor", "redstone_lamp",
            "dispenser", "dropper", "crafter", "bubble_column", "kelp", "kelp_plant",
            "seagrass", "tall_seagrass", "nether_portal", "end_portal", "end_gateway",
            "magma_block", "trapped_chest", "detector_rail", "powered_rail",
            "activator_rail", "creaking_heart", "scaffolding", "ice");

    /** Entity ids allowed in the template. */
    static final Set<String> ENTITIES_OK = Set.of(
            "minecraft:item_frame", "minecraft:glow_item_frame", "minecraft:painting",
            "minecraft:armor_stand", "minecraft:leash_knot", "minecraft:block_display",
            "minecraft:item_display");

    /** Blocks a player can stand in, by short name. */
    static final Set<String> PASSABLE = Set.of(
            "air", "cave_air", "void_air", "structure_void", "structure_block", "cobweb",
            "short_grass", "tall_grass", "fern", "large_fern", "dead_bush", "bush",
            "short_dry_grass", "tall_dry_grass", "leaf_litter", "wildflowers",
            "pink_petals", "moss_carpet", "snow", "torch", "wall_torch", "soul_torch",
            "soul_wall_torch", "redstone_wire", "lantern", "soul_lantern", "rail",
            "vine", "glow_lichen", "hanging_roots", "pale_hanging_moss", "firefly_bush",
            "sugar_cane", "dandelion", "poppy", "blue_orchid", "allium", "azure_bluet",
            "oxeye_daisy", "cornflower", "lily_of_the_valley", "wither_rose",
            "sunflower", "lilac", "rose_bush", "peony");

    /** Site height used when the template can't be used. */
    public static final int CODE_HEIGHT = 6;

    /** One block of the template; {@code name} is its registry id. */
    public record Cell(int x, int y, int z, String name,
                       Map<String, String> props, CompoundTag nbt) {
        public BlockPos pos() {
            return new BlockPos(x, y, z);
        }

        String shortName() {
            // 10 is the length of "minecraft:".
            return name.startsWith("minecraft:") ? name.substring(10) : name;
        }
    }

    /** A parsed template: its size, blocks and entity ids. */
    public static final class Template {
        public final int sx;
        public final int sy;
        public final int sz;
        public final List<Cell> cells;
        public final List<String> entities;
        /** Palettes in the file; more than one is a problem. */
        public final int palettes;
        private final Map<Long, Cell> index = new HashMap<>();

        public Template(int sx, int sy, int sz, List<Cell> cells, List<String> entities) {
            this(sx, sy, sz, cells, entities, 1);
        }

        public Template(int sx, int sy, int sz, List<Cell> cells, List<String> entities, int palettes) {
            this.palettes = palettes;
            this.sx = sx;
            this.sy = sy;
            this.sz = sz;
            this.cells = cells;
            this.entities = entities;
            for (Cell c : cells) {
                // Keyed by packed position. If two cells share a position, the later one is what
                // name() returns.
                index.put(BlockPos.asLong(c.x, c.y, c.z), c);
            }
        }

        /** The block name at a position, or structure_void where the
         * template has no block. */
        public String name(int x, int y, int z) {
            Cell c = index.get(BlockPos.asLong(x, y, z));
            // Positions with no cell read as structure_void, which is in PASSABLE. Gaps in the
            // template therefore count as open space for paths and roofs.
            return c == null ? "minecraft:structure_void" : c.name;
        }

        List<Cell> named(String name) {
            List<Cell> out = new ArrayList<>();
            for (Cell c : cells) {
                if (c.name.equals(name)) {
                    out.add(c);
                }
            }
            return out;
        }
    }

    /** A template and the problems found with it. */
    public record Info(Template template, List<String> problems) {
        /**
         * A template with no problems is still invalid when it could not be read.
         */
        public boolean valid() {
            return template != null && problems.isEmpty();
        }

        public static Info missing(String why) {
            return new Info(null, List.of(why));
        }
    }

    private StationTemplate() {
    }

    /** Parses a structure compound. Palette 0 only — validate checks
     * there's one. */
    public static Template parse(CompoundTag root) {
        ListTag size = root.getListOrEmpty("size");
        // The older single "palette" form is read when present. Otherwise the first entry of
        // "palettes" is used, and an empty list yields no states.
        ListTag palette = root.contains("palette")
                ? root.getListOrEmpty("palette")
                : root.getListOrEmpty("palettes").getListOrEmpty(0);
        List<Cell> cells = new ArrayList<>();
        ListTag blocks = root.getListOrEmpty("blocks");
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag b = blocks.getCompoundOrEmpty(i);
            ListTag pos = b.getListOrEmpty("pos");
            // A state index beyond the palette gives an empty compound, so the cell reads as
            // minecraft:air with no properties.
            CompoundTag st = palette.getCompoundOrEmpty(b.getIntOr("state", 0));
            CompoundTag p = st.getCompoundOrEmpty("Properties");
            Map<String, String> props = new TreeMap<>();
            for (String k : p.keySet()) {
                props.put(k, p.getStringOr(k, ""));
            }
            cells.add(new Cell(pos.getIntOr(0, 0), pos.getIntOr(1, 0), pos.getIntOr(2, 0),
                    st.getStringOr("Name", "minecraft:air"), props,
                    b.getCompound("nbt").orElse(null)));
        }
        List<String> entities = new ArrayList<>();
        ListTag ents = root.getListOrEmpty("entities");
        for (int i = 0; i < ents.size(); i++) {
            entities.add(ents.getCompoundOrEmpty(i).getCompoundOrEmpty("nbt").getStringOr("id", "?"));
        }
        // This is 0 when the file has neither key, and validate only rejects counts above 1.
        int palettes = root.contains("palette") ? 1 : root.getListOrEmpty("palettes").size();
        return new Template(size.getIntOr(0, 0), size.getIntOr(1, 0), size.getIntOr(2, 0), cells, entities, palettes);
    }

    public static Template read(InputStream in) throws IOException {
        return parse(NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap()));
    }

    /** Everything wrong with the template, as messages for the builder;
     * empty when it is usable. */
    public static List<String> validate(Template t) {
        List<String> out = new ArrayList<>();
        if (t.sx > MAX_FOOTPRINT || t.sz > MAX_FOOTPRINT || t.sy > MAX_HEIGHT) {
            out.add(String.format(Locale.ROOT, "размер %d×%d×%d больше %d×%d×%d",
                    t.sx, t.sy, t.sz, MAX_FOOTPRINT, MAX_HEIGHT, MAX_FOOTPRINT));
        }
        if (t.palettes > 1) {
            out.add("палитр " + t.palettes + " — игра ставит случайную; нужна одна "
                    + "(сохраните структуру заново)");
        }

        // Marks, each found exactly once.
        Map<String, List<Cell>> markers = new LinkedHashMap<>();
        for (Cell c : t.named("minecraft:structure_block")) {
            // A structure block without nbt or metadata is grouped under "" and so reported as an
            // extra block.
            String meta = c.nbt == null ? "" : c.nbt.getStringOr("metadata", "");
            markers.computeIfAbsent(meta, k -> new ArrayList<>()).add(c);
        }
        for (String m : MARKERS) {
            List<Cell> lst = markers.getOrDefault(m, List.of());
            if (lst.isEmpty()) {
                out.add("нет метки " + m);
            } else if (lst.size() > 1) {
                out.add("меток " + m + " несколько: " + where(lst));
            } else if (!"DATA".equalsIgnoreCase(lst.getFirst().nbt.getStringOr("mode",
                    lst.getFirst().props.getOrDefault("mode", "")))) {
                out.add("метка " + m + " не в режиме «Данные» в " + where(lst));
            }
        }
        for (Map.Entry<String, List<Cell>> e : markers.entrySet()) {
            if (!MARKERS.contains(e.getKey())) {
                out.add("лишний структурный блок «" + e.getKey() + "» в " + where(e.getValue()));
            }
        }

        // The fixtures, each there exactly once, each empty.
        List<Cell> lecterns = t.named("minecraft:lectern");
        List<Cell> chests = t.named("minecraft:chest");
        // Exactly one adds nothing, none and two get their own messages, and three or more get a
        // count.
        one(out, lecterns, "пюпитра", "два пюпитра", "пюпитров");
        one(out, chests, "сундука", "два сундука", "сундуков");
        for (Cell c : lecterns) {
            if ("true".equals(c.props.get("has_book")) || (c.nbt != null && c.nbt.contains("Book"))) {
                out.add("на пюпитре уже лежит книга в " + at(c));
            }
        }
        for (Cell c : chests) {
            // A loot table counts as not empty even with no items.
            if (c.nbt != null && (c.nbt.getListOrEmpty("Items").size() > 0 || c.nbt.contains("LootTable"))) {
                out.add("сундук не пустой в " + at(c));
            }
        }

        // The four week signs, on the front, each once.
        Map<String, List<Cell>> weeks = new HashMap<>();
        for (Cell c : t.cells) {
            if (!c.name.endsWith("_sign")) {
                continue;
            }
            // Front lines come first in the combined list, so an index at or past front.size() is
            // a back-side line.
            List<String> front = signLines(c.nbt, "front_text");
            List<String> lines = new ArrayList<>(front);
            lines.addAll(signLines(c.nbt, "back_text"));
            boolean week = false;
            for (int i = 0; i < lines.size(); i++) {
                String s = lines.get(i).strip();
                if (WEEKS.contains(s) && i >= front.size()) {
                    out.add("табличка " + s + " на задней стороне в " + at(c)
                            + " — нужна на лицевой");
                } else if (WEEKS.contains(s)) {
                    weeks.computeIfAbsent(s, k -> new ArrayList<>()).add(c);
                    week = true;
                } else if (!s.isEmpty()) {
                    out.add("табличка с другим текстом в " + at(c) + ": «" + s + "»");
                }
            }
            if (!week && lines.stream().allMatch(String::isBlank)) {
            }
        }
        for (String w : WEEKS) {
            List<Cell> lst = weeks.getOrDefault(w, List.of());
            if (lst.isEmpty()) {
                out.add("нет таблички " + w);
            } else if (lst.size() > 1) {
                out.add("табличек " + w + " несколько: " + where(lst));
            }
        }

        // The entrance: a wooden door next to it.
        Cell entrance = single(markers.get("entrance"));
        if (entrance != null && mainDoor(t, entrance) == null) {
            out.add("нет деревянной двери рядом с entrance (" + at(entrance) + ")");
        }

        // Foreign, forbidden and waterlogged blocks and books: one line per
        // kind, with the first place and a count of the rest.
        Map<String, List<Cell>> bad = new TreeMap<>();
        // The checks are exclusive in this order. A non-vanilla block is never also reported as
        // forbidden, and waterlogged is reported only for otherwise allowed blocks. The book check
        // below runs for every block with nbt.
        for (Cell c : t.cells) {
            String n = c.shortName();
            if (!c.name.startsWith("minecraft:")) {
                bad.computeIfAbsent("не ванильный блок " + c.name, k -> new ArrayList<>()).add(c);
            } else if (FORBIDDEN.contains(n) || n.endsWith("concrete_powder") || n.endsWith("_button")
                    || n.endsWith("_pressure_plate") || n.endsWith("copper_bulb") || n.endsWith("lightning_rod")) {
                bad.computeIfAbsent("запрещённый блок " + c.name, k -> new ArrayList<>()).add(c);
            } else if ("true".equals(c.props.get("waterlogged"))) {
                bad.computeIfAbsent("блок в воде (waterlogged) " + c.name, k -> new ArrayList<>()).add(c);
            }
            if (c.nbt != null) {
                ListTag items = c.nbt.getListOrEmpty("Items");
                for (int i = 0; i < items.size(); i++) {
                    String id = items.getCompoundOrEmpty(i).getStringOr("id", "");
                    if (id.equals("minecraft:written_book") || id.equals("minecraft:writable_book")) {
                        // One entry is added per book item, so "и ещё N" counts books, not blocks.
                        bad.computeIfAbsent("книга в " + c.name, k -> new ArrayList<>()).add(c);
                    }
                }
            }
        }
        for (Map.Entry<String, List<Cell>> e : bad.entrySet()) {
            List<Cell> lst = e.getValue();
            out.add(e.getKey() + " в " + at(lst.getFirst())
                    + (lst.size() > 1 ? " (и ещё " + (lst.size() - 1) + ")" : ""));
        }
        for (String id : t.entities) {
            if (!ENTITIES_OK.contains(id)) {
                out.add("сущность " + id + " — можно только рамки, картины и стойки");
            }
        }

        // The cage, the way to it, the roofs.
        Cell cage = single(markers.get("cage"));
        Cell front = single(markers.get("cage_front"));
        if (cage != null) {
            boolean bars = false;
            // Only the marker's own Y level is searched, in a 5×5 square centred on it.
            for (int dx = -2; dx <= 2 && !bars; dx++) {
                for (int dz = -2; dz <= 2 && !bars; dz++) {
                    bars = t.name(cage.x + dx, cage.y, cage.z + dz).endsWith("_bars");
                }
            }
            if (!bars) {
                out.add("нет прутьев в 2 блоках вокруг метки cage (" + at(cage) + ")");
            }
        }
        // The distance is straight-line. An offset of (2,0,2) is 2.83 and passes, while (3,0,1) is
        // 3.16 and fails.
        if (cage != null && front != null && dist(cage, front) > 3) {
            out.add(String.format(Locale.ROOT, "cage_front дальше 3 блоков от cage (%.1f)", dist(cage, front)));
        }
        // A walkable path from the entrance through the main door to the
        // cage front.
        Cell door = entrance != null ? mainDoor(t, entrance) : null;
        // The path is checked in two legs so it must pass the main door, not just reach cage_front
        // some other way.
        if (entrance != null && front != null && door != null
                && (!path(t, entrance.pos(), door.pos()) || !path(t, door.pos(), front.pos()))) {
            out.add("нет прохода высотой 2 от entrance через главную дверь до cage_front");
        }
        // The roof check runs only where exactly one of each exists. Missing or repeated ones are
        // already reported.
        for (Object[] r : new Object[][]{
                {"cage_front", front}, {"пюпитром", single(lecterns)}, {"сундуком", single(chests)}}) {
            Cell c = (Cell) r[1];
            if (c != null && !roofed(t, c.pos())) {
                out.add("над " + r[0] + " нет крыши (" + at(c) + ")");
            }
        }
        return out;
    }

    // --- tiny helpers ---

    static void one(List<String> out, List<Cell> lst, String none, String two, String many) {
        if (lst.isEmpty()) {
            out.add("нет " + none);
        } else if (lst.size() == 2) {
            out.add(two + ": " + at(lst.get(0)) + " и " + at(lst.get(1)));
        } else if (lst.size() > 2) {
            out.add(many + " " + lst.size() + ": " + where(lst));
        }
    }

    static Cell single(List<Cell> lst) {
        return lst != null && lst.size() == 1 ? lst.getFirst() : null;
    }

    static String at(Cell c) {
        return c.x + " " + c.y + " " + c.z;
    }

    static String where(List<Cell> lst) {
        List<String> out = new ArrayList<>();
        for (Cell c : lst) {
            out.add(at(c));
        }
        return String.join(", ", out);
    }

    static double dist(Cell a, Cell b) {
        return Math.sqrt(Math.pow(a.x - b.x, 2) + Math.pow(a.y - b.y, 2) + Math.pow(a.z - b.z, 2));
    }

    /** Plain text of each line on one side of a sign: a compound's text
     * plus its extras, or a string with surrounding quotes stripped. */
    static List<String> signLines(CompoundTag nbt, String side) {
        List<String> out = new ArrayList<>();
        if (nbt == null) {
            return out;
        }
        ListTag msgs = nbt.getCompoundOrEmpty(side).getListOrEmpty("messages");
        for (int i = 0; i < msgs.size(); i++) {
            Tag m = msgs.get(i);
            if (m instanceof CompoundTag ct) {
                StringBuilder sb = new StringBuilder(ct.getStringOr("text", ""));
                ListTag extra = ct.getListOrEmpty("extra");
                for (int k = 0; k < extra.size(); k++) {
                    sb.append(extra.getCompoundOrEmpty(k).getStringOr("text", ""));
                }
                out.add(sb.toString());
            } else {
                // A non-compound line is taken as a string, and surrounding quotes are removed:
                // "\"#week1\"" becomes "#week1".
                String s = m.asString().orElse("");
                if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
                    s = s.substring(1, s.length() - 1);
                }
                out.add(s);
            }
        }
        return out;
    }

    /** The lower half of the wooden door (not iron, not copper) nearest the
     * entrance, or {@code null} when none is within 2.5 blocks. */
    static Cell mainDoor(Template t, Cell entrance) {
        Cell best = null;
        double bd = Double.MAX_VALUE;
        for (Cell c : t.cells) {
            String n = c.shortName();
            // "copper" excludes every copper door variant, weathered or waxed.
            if (n.endsWith("_door") && !n.equals("iron_door") && !n.contains("copper")
                    && "lower".equals(c.props.get("half"))) {
                double d = dist(c, entrance);
                if (d < bd) {
                    bd = d;
                    best = c;
                }
            }
        }
        // With an offset of (2,1,1) the distance is 2.45, which is accepted; (2,0,2) is 2.83,
        // which is rejected. On a tie in distance the first door in cell order is kept.
        return bd <= 2.5 ? best : null;
    }

    static boolean passable(String name) {
        String n = name.startsWith("minecraft:") ? name.substring(10) : name;
        // Door, sign and banner blocks count as passable, so a closed door does not block a path.
        return PASSABLE.contains(n) || n.endsWith("_carpet") || n.endsWith("_door")
                || n.endsWith("_trapdoor") || n.endsWith("_pressure_plate")
                || n.endsWith("_button") || n.endsWith("_sign") || n.endsWith("_banner")
                || n.endsWith("_sapling") || n.endsWith("_tulip") || n.endsWith("flower");
    }

    static boolean passable(Template t, int x, int y, int z) {
        return passable(t.name(x, y, z));
    }

    /** A standing place: feet and head fit, and the block below is solid or
     * this is the bottom row. */
    static boolean standable(Template t, int x, int y, int z) {
        // Row 0 has nothing below it in the template, so it counts as standing on the ground under
        // the station.
        return passable(t, x, y, z) && passable(t, x, y + 1, z)
                && (y == 0 || !passable(t, x, y - 1, z));
    }

    /** Whether one can walk from {@code from} to {@code to} inside the
     * template: steps of at most one block up or down, two blocks tall. */
    static boolean path(Template t, BlockPos from, BlockPos to) {
        Set<Long> seen = new HashSet<>();
        ArrayDeque<BlockPos> q = new ArrayDeque<>();
        q.add(from);
        seen.add(from.asLong());
        int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        while (!q.isEmpty()) {
            BlockPos c = q.poll();
            // The start is never tested for being standable; only the positions reached from it
            // are.
            if (c.equals(to)) {
                return true;
            }
            for (int[] d : dirs) {
                for (int dy : new int[]{0, 1, -1}) {
                    BlockPos n = c.offset(d[0], dy, d[1]);
                    // The upper bound sy-1 keeps the head block (y+1) inside the template.
                    if (n.getX() < 0 || n.getX() >= t.sx || n.getY() < 0 || n.getY() >= t.sy - 1
                            || n.getZ() < 0 || n.getZ() >= t.sz) {
                        continue;
                    }
                    if (seen.contains(n.asLong()) || !standable(t, n.getX(), n.getY(), n.getZ())) {
                        continue;
                    }
                    // A one-block step up needs headroom above the head.
                    if (dy == 1 && !passable(t, c.getX(), c.getY() + 2, c.getZ())) {
                        continue;
                    }
                    seen.add(n.asLong());
                    q.add(n);
                }
            }
        }
        return false;
    }

    /** Whether any non-passable block stands above head height over the
     * position. */
    static boolean roofed(Template t, BlockPos p) {
        // The search starts above head height and stops at the template's top, so a position in
        // the top two rows is never roofed. Passable blocks such as carpets or torches do not
        // count as a roof.
        for (int y = p.getY() + 2; y < t.sy; y++) {
            if (!passable(t, p.getX(), y, p.getZ())) {
                return true;
            }
        }
        return false;
    }

    /** The way the station's front faces: from the main door to the entrance
     * marker, snapped to N/S/E/W; south when there is no main door. */
    public static Direction outward(Template t) {
        Cell entrance = null;
        for (Cell c : t.named("minecraft:structure_block")) {
            // The last entrance mark found is used. Validation requires exactly one.
            if (c.nbt != null && "entrance".equals(c.nbt.getStringOr("metadata", ""))) {
                entrance = c;
            }
        }
        Cell door = entrance != null ? mainDoor(t, entrance) : null;
        if (door == null) {
            return Direction.SOUTH;
        }
        int dx = entrance.x - door.x;
        int dz = entrance.z - door.z;
        return Direction.getApproximateNearest(dx, 0, dz);
    }

    /** The rotation that carries the template's front onto {@code facing}. */
    public static Rotation rotationFor(Direction out, Direction facing) {
        // get2DDataValue counts clockwise from south (S=0, W=1, N=2, E=3), and Rotation.values()
        // is NONE, CW90, CW180, CCW90. For example, out=EAST (3) and facing=SOUTH (0) gives
        // floorMod(-3, 4) = 1, which is CLOCKWISE_90.
        int steps = Math.floorMod(facing.get2DDataValue() - out.get2DDataValue(), 4);
        return Rotation.values()[steps];
    }

    /** The pad the station needs under it. For an invalid template it is the
     * size the code hut is built for. */
    public static int siteSize(Info info) {
        // The +2 is the one-block margin on each side that clear also removes. For example, a
        // 15×13 template needs a 17 pad.
        return info == null || !info.valid()
                ? CODE_PAD
                : Math.max(info.template().sx, info.template().sz) + 2;
    }

    /** How tall the site has to be for this station. For an invalid
     * template that is {@link #CODE_HEIGHT}. */
    public static int siteHeight(Info info) {
        // An invalid template gives the code hut's height, matching the CODE_PAD fallback above.
        return info == null || !info.valid() ? CODE_HEIGHT : info.template().sy;
    }

    // --- the live level ---

    private static Info cached;
    private static Object cachedFor;

    /**
     * The template resolved against what the server has loaded, or the
     * reason it can't be used. Cached per loaded {@link StructureTemplate}
     * instance.
     */
    public static Info info(MinecraftServer server) {
        if (disabledForTest) {
            return Info.missing("шаблон отключён для теста");
        }
        Optional<StructureTemplate> tpl;
        try {
            tpl = server.getStructureManager().get(ID);
        } catch (RuntimeException e) {
            tpl = Optional.empty();
        }
        // Cached results are matched by object identity, so a reload that yields a new
        // StructureTemplate instance is checked again. When no template is loaded, the server
        // itself is the key, so the "missing" verdict is cached and logged only once per server.
        Object key = tpl.isPresent() ? tpl.get() : server;
        if (cachedFor == key && cached != null) {
            return cached;
        }
        Info info;
        if (tpl.isEmpty()) {
            info = Info.missing("нет шаблона " + ID
                    + " (data/" + RESOURCE.getNamespace() + "/" + RESOURCE.getPath() + ")");
        } else {
            try {
                // Saving the loaded template back to NBT lets the same parse and validate path
                // handle both the file and the live object.
                Template t = parse(tpl.get().save(new CompoundTag()));
                info = new Info(t, validate(t));
            } catch (RuntimeException e) {
                info = Info.missing("шаблон не читается: " + e);
            }
        }
        if (info.valid()) {
            WeRaisedAMonsterMod.LOGGER.info("Station template {}: {}×{}×{}, OK",
                    ID, info.template().sx, info.template().sy, info.template().sz);
        } else {
            for (String p : info.problems()) {
                WeRaisedAMonsterMod.LOGGER.warn("Station template {}: {}", ID, p);
            }
        }
        cached = info;
        cachedFor = key;
        return info;
    }

    /** Clears the cached result so the next {@link #info} checks again. */
    public static void forget() {
        cached = null;
        cachedFor = null;
    }

    // --- placement ---

    /**
     * Places the station centred on {@code site} with its front towards
     * {@code facing} and returns world positions keyed {@code station},
     * {@code station_door}, {@code station_cage}, {@code station_cage_front},
     * {@code station_lectern}, {@code station_chest}, {@code station_entrance},
     * {@code station_box_a} / {@code station_box_b} (bounding box corners) and
     * {@code station_origin} — or {@code null} when the template can't be
     * used or placing fails.
     */
    public static Map<String, BlockPos> place(
            ServerLevel level, BlockPos site, Direction facing, RandomSource rnd, int pad) {
        // The box being placed, for cleanup if placing throws.
        BoundingBox[] placing = {null};
        // The one-slot array lets placeChecked hand back the box even when it throws partway.
        try {
            return placeChecked(level, site, facing, rnd, placing, pad);
        } catch (RuntimeException e) {
            WeRaisedAMonsterMod.LOGGER.error(
                    "Station template {} failed to place at {}; falling back to the code hut",
                    ID, site.toShortString(), e);
            // Clear a half-applied paste; before the box is known nothing was
            // placed.
            if (placing[0] != null) {
                // This clears again down to the site's Y, removing any partly pasted blocks.
                clear(level, placing[0], site.getY());
            }
            return null;
        }
    }

    static Map<String, BlockPos> placeChecked(
            ServerLevel level, BlockPos site, Direction facing, RandomSource rnd,
            BoundingBox[] placing, int pad) {
        Info info = info(level.getServer());
        // This is an early exit on the cached verdict before the template is read again.
        if (!info.valid()) {
            return null;
        }
        Optional<StructureTemplate> tpl = level.getServer().getStructureManager().get(ID);
        if (tpl.isEmpty()) {
            WeRaisedAMonsterMod.LOGGER.warn("Station template {} is not loaded by the structure manager", ID);
            return null;
        }
        // Re-read and re-check what the structure manager holds now.
        Template t = parse(tpl.get().save(new CompoundTag()));
        List<String> problems = validate(t);
        // Cache the verdict for the template about to be placed.
        Info fresh = new Info(t, problems);
        cached = fresh;
        cachedFor = tpl.get();
        if (!problems.isEmpty()) {
            for (String p : problems) {
                WeRaisedAMonsterMod.LOGGER.warn("Station template {} (as placed): {}", ID, p);
            }
            return null;
        }
        // A template larger than the levelled pad is not placed.
        if (siteSize(fresh) > pad) {
            WeRaisedAMonsterMod.LOGGER.warn(
                    "Station template {} is now {}x{}: it needs a {} pad, the site was levelled for {}; the code hut instead",
                    ID, t.sx, t.sz, siteSize(fresh), pad);
            return null;
        }

        Rotation rot = rotationFor(outward(t), facing);
        BlockPos origin = origin(t, rot, site);
        StructurePlaceSettings settings = settings(rot, rnd);
        BoundingBox box = tpl.get().getBoundingBox(settings, origin);
        // The box is recorded before clearing and pasting, so that a throw from either step lets
        // place clear what was changed.
        placing[0] = box;

        // Clear the box, then paste.
        clear(level, box, site.getY());
        // UPDATE_CLIENTS sends the blocks to clients without neighbour updates.
        tpl.get().placeInWorld(level, origin, origin, settings, rnd,
                net.minecraft.world.level.block.Block.UPDATE_CLIENTS);

        // World positions of the marks.
        Map<String, BlockPos> marks = new HashMap<>();
        for (Cell c : t.named("minecraft:structure_block")) {
            // A structure block without nbt is grouped under the empty metadata key and reported
            // as an extra block. So in a template that passed validation every structure block has
            // nbt, and this dereference holds.
            marks.put(c.nbt.getStringOr("metadata", ""), toWorld(origin, rot, c.pos()));
        }
        // Open the main door.
        Cell entranceCell = null;
        for (Cell c : t.named("minecraft:structure_block")) {
            if ("entrance".equals(c.nbt.getStringOr("metadata", ""))) {
                entranceCell = c;
            }
        }
        // mainDoor cannot be null here, because validate already reported a missing door next to
        // entrance.
        BlockPos door = toWorld(origin, rot, mainDoor(t, entranceCell).pos());
        BlockState doorState = level.getBlockState(door);
        if (doorState.getBlock() instanceof DoorBlock d) {
            d.setOpen(null, level, doorState, door, true);
        }
        // Fixtures: the diary on the lectern, supplies in the chest.
        BlockPos lectern = toWorld(origin, rot, t.named("minecraft:lectern").getFirst().pos());
        BlockState ls = level.getBlockState(lectern);
        Lore.lectern(level, lectern,
                ls.hasProperty(LecternBlock.FACING) ? ls.getValue(LecternBlock.FACING) : facing,
                Lore.diary());

        BlockPos chestPos = toWorld(origin, rot, t.named("minecraft:chest").getFirst().pos());
        if (level.getBlockEntity(chestPos) instanceof ChestBlockEntity chest) {
            // There are 27 slots in three rows of 9, and one item goes at a random slot in each
            // row.
            chest.setItem(rnd.nextInt(9), new ItemStack(Items.HAY_BLOCK));
            chest.setItem(9 + rnd.nextInt(9), new ItemStack(Items.FLINT_AND_STEEL));
            chest.setItem(18 + rnd.nextInt(9), new ItemStack(Items.CAMPFIRE, 2));
        }

        // Week texts on the front of each #weekN sign; signs that didn't get
        // their text are counted and logged.
        int signs = 0;
        for (Cell c : t.cells) {
            if (!c.name.endsWith("_sign")) {
                continue;
            }
            for (String line : signLines(c.nbt, "front_text")) {
                int w = WEEKS.indexOf(line.strip());
                // Each front line naming a week counts when its text was written.
                if (w >= 0 && Lore.signText(level, toWorld(origin, rot, c.pos()), WEEK_KEYS[w])) {
                    signs++;
                }
            }
        }
        // A shortfall is only logged, and placement still returns the positions.
        if (signs != WEEKS.size()) {
            WeRaisedAMonsterMod.LOGGER.warn("Station template {}: {} of {} growth-mark signs got their text",
                    ID, signs, WEEKS.size());
        }

        Map<String, BlockPos> out = new LinkedHashMap<>();
        out.put("station", site.immutable());
        out.put("station_door", door);
        out.put("station_cage", marks.get("cage"));
        out.put("station_cage_front", marks.get("cage_front"));
        out.put("station_lectern", lectern);
        out.put("station_chest", chestPos);
        out.put("station_entrance", marks.get("entrance"));
        // Both corners are inclusive.
        out.put("station_box_a", new BlockPos(box.minX(), box.minY(), box.minZ()));
        out.put("station_box_b", new BlockPos(box.maxX(), box.maxY(), box.maxZ()));
        out.put("station_origin", origin);

        WeRaisedAMonsterMod.LOGGER.info(
                "Story: keeper's station placed from template {} at {} facing {} (rotation {}, {} signs)",
                ID, site.toShortString(), facing, rot, signs);
        return out;
    }

    /**
     * The paste settings: rotation about the origin, no mirror, entities
     * kept, structure blocks left out, and the template's bottom-row grass
     * and dirt left out.
     */
    static StructurePlaceSettings settings(Rotation rot, RandomSource rnd) {
        return new StructurePlaceSettings()
                .setRotation(rot)
                .setMirror(Mirror.NONE)
                // ZERO = about the origin itself.
                .setRotationPivot(BlockPos.ZERO)
                .setIgnoreEntities(false)
                .setKnownShape(false)
                .setRandom(rnd)
                .addProcessor(BlockIgnoreProcessor.STRUCTURE_BLOCK)
                .addProcessor(GroundProcessor.INSTANCE);
    }

    /**
     * Clears the box plus a one-block margin, from {@code groundTop} up to
     * two blocks above the box (bedrock and the lowest world row stay), then
     * fills with dirt up to five air or replaceable blocks under
     * {@code groundTop} in each column, stopping at the first solid one.
     */
    static void clear(ServerLevel level, BoundingBox box, int groundTop) {
        for (int x = box.minX() - 1; x <= box.maxX() + 1; x++) {
            for (int z = box.minZ() - 1; z <= box.maxZ() + 1; z++) {
                for (int y = groundTop; y <= box.maxY() + 2; y++) {
                    BlockPos p = new BlockPos(x, y, z);
                    BlockState s = level.getBlockState(p);
                    // Bedrock and the world's lowest row are left in place.
                    if (!s.isAir() && !s.is(Blocks.BEDROCK) && p.getY() > level.getMinY()) {
                        level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                    }
                }
                // Fill soft gaps under the ground with dirt.
                for (int y = groundTop - 1; y >= groundTop - 5; y--) {
                    BlockPos p = new BlockPos(x, y, z);
                    if (p.getY() < level.getMinY()) {
                        break;
                    }
                    BlockState s = level.getBlockState(p);
                    if (!s.isAir() && !s.canBeReplaced()) {
                        break;
                    }
                    level.setBlock(p, Blocks.DIRT.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                }
            }
        }
    }

    /**
     * Leaves out grass and dirt in the template's bottom row, so the
     * levelled ground under the station stays as it is.
     */
    public static final class GroundProcessor implements StructureProcessor {
        public static final GroundProcessor INSTANCE = new GroundProcessor();
        public static final MapCodec<GroundProcessor> CODEC = MapCodec.unit(INSTANCE);

        private GroundProcessor() {
        }

        @Override
        public StructureTemplate.StructureBlockInfo processBlock(
                LevelReader level, BlockPos offset, BlockPos pivot,
                BlockPos original,
                StructureTemplate.StructureBlockInfo current, StructurePlaceSettings settings) {
            // original is the template-local position. Rotation is about the vertical axis, so Y 0
            // is the bottom row in every rotation.
            if (original.getY() == 0
                    && (current.state().is(Blocks.GRASS_BLOCK) || current.state().is(Blocks.DIRT))) {
                return null;
            }
            return current;
        }

        @Override
        public MapCodec<? extends StructureProcessor> codec() {
            return CODEC;
        }
    }

    public static void register() {
        Registry.register(BuiltInRegistries.STRUCTURE_PROCESSOR,
                Identifier.fromNamespaceAndPath("weraisedamonster", "station_ground"),
                GroundProcessor.CODEC);
    }

    /** When set, {@link #info} reports the template as unavailable. */
    public static volatile boolean disabledForTest;

    /**
     * Where {@code local} lands in the world for a template placed at
     * {@code origin} and turned by {@code rot} about its origin.
     */
    public static BlockPos toWorld(BlockPos origin, Rotation rot, BlockPos local) {
        // This uses a ZERO pivot, matching settings, so marks land where the pasted blocks do.
        return origin.offset(StructureTemplate.calculateRelativePosition(
                new StructurePlaceSettings().setRotation(rot).setRotationPivot(BlockPos.ZERO),
                local));
    }

    /** The template origin that centres the rotated footprint on
     * {@code site}, with the template's bottom row one block below it. */
    public static BlockPos origin(Template t, Rotation rot, BlockPos site) {
        // These are the rotated corners of the footprint. With sx=9, sz=7 and no rotation, the
        // corners are (0,0) and (8,6), so cx=4, cz=3 and the origin is site minus (4, 1, 3).
        // floorDiv rounds down, so when a rotated span is negative, an even width puts its extra
        // block on the other side.
        BlockPos a = toWorld(BlockPos.ZERO, rot, BlockPos.ZERO);
        BlockPos b = toWorld(BlockPos.ZERO, rot, new BlockPos(t.sx - 1, 0, t.sz - 1));
        int cx = Math.floorDiv(Math.min(a.getX(), b.getX()) + Math.max(a.getX(), b.getX()), 2);
        int cz = Math.floorDiv(Math.min(a.getZ(), b.getZ()) + Math.max(a.getZ(), b.getZ()), 2);
        // The template's bottom row goes one block below site, in the ground layer, where
        // GroundProcessor skips grass and dirt.
        return new BlockPos(site.getX() - cx, site.getY() - 1, site.getZ() - cz);
    }
}
