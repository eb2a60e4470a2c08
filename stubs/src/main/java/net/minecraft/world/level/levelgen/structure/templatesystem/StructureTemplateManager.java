// Stand-in for Minecraft's StructureTemplateManager: loads structures shipped on the class path at
// data/<namespace>/structure/<path>.nbt and keeps each once loaded; none is found unless one is shipped.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class StructureTemplateManager {
    private final ResourceManager resources = ResourceManager.classPath(PackType.SERVER_DATA);
    private final Map<Identifier, Optional<StructureTemplate>> loaded = new HashMap<>();

    public Optional<StructureTemplate> get(Identifier id) {
        return loaded.computeIfAbsent(id, this::load);
    }

    private Optional<StructureTemplate> load(Identifier id) {
        Optional<Resource> res = resources.getResource(id.withPath("structure/" + id.getPath() + ".nbt"));
        if (res.isEmpty()) return Optional.empty();
        try (InputStream in = res.get().open()) {
            return Optional.of(new StructureTemplate(NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap())));
        } catch (IOException e) {
            // A read failure throws here, where Minecraft logs it and gives an empty result.
            throw new UncheckedIOException("Cannot read structure " + id, e);
        }
    }
}
