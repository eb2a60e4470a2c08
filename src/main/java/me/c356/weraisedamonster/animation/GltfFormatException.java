package me.c356.weraisedamonster.animation;

/**
 * A GLB that breaks the glTF 2.0 format or uses a feature the loaders do not
 * support. Unchecked, so the loaders need no throws clauses.
 */
public final class GltfFormatException extends RuntimeException {

    /**
     * @param assetId the asset being read; not repeated in the message, because the model cache
     *     and the rig loader put it in front of the message themselves
     * @param field where in the file, e.g. "meshes[0].primitives[1].indices" or "header.magic"
     * @param message what is wrong there
     */
    public GltfFormatException(String assetId, String field, String message) {
        super(field + ": " + message);
    }
}
