package me.c356.weraisedamonster.entity;

/**
 * Who holds a scene, and until when. {@link #NONE} means nobody holds it.
 */
public record SceneOwner(String owner, long until) {

    public static final SceneOwner NONE = new SceneOwner(null, 0L);

    /** A hold by the given owner until the deadline; a null owner means no hold. */
    public static SceneOwner hold(String via, long deadline) {
        // A null owner always gives the shared NONE.
        return via == null ? NONE : new SceneOwner(via, deadline);
    }

    public static SceneOwner unowned() {
        return NONE;
    }

    public boolean held() {
        return owner != null;
    }

    /** Only the owner that holds the scene may let go of it. */
    public boolean mayRelease(String via) {
        // Null never matches, so NONE cannot be released.
        return via != null && via.equals(owner);
    }

    /**
     * Should the hold be cleared? Never outside holding mode. A held scene goes
     * stale once its deadline passes; an unheld one once it has stayed unheld
     * longer than the fallback limit.
     */
    public boolean stale(boolean high, long now, long unheldSince, long unownedFallback) {
        // For example, with unheldSince 100 and a fallback of 40, an unheld scene goes stale at
        // 141; with until 500, a held one goes stale at 501.
        if (!high) return false;
        if (!held()) return now - unheldSince > unownedFallback;
        return now > until;
    }
}
