// Stand-in for Fabric Loader's ModContainer: one loaded mod and the files it ships.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Optional;

public interface ModContainer {
    /** The file at this path inside the mod (e.g. "assets/<id>/..."), if the mod has it. */
    Optional<Path> findPath(String file);
}
