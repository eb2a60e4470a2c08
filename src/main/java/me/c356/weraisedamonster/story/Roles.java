package me.c356.weraisedamonster.story;

import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Who counts as what in the story. Pure decisions.
 */
public final class Roles {
    private Roles() {}

    public enum Join {
        /** new participant, admitted while there is room */
        PARTICIPANT,
        /** known participant coming back */
        RETURNING,
        /** watches only */
        OBSERVER,
        /** story inactive */
        NONE
    }

    /** How a joining player takes part: known players return, new ones join
     *  up to the nest stage while there is room, everyone else observes. */
    public static Join onJoin(StoryState state, boolean knownParticipant,
                              int participants, int parentMax) {
        // COMPLETED still admits joiners, but line 287 requires active, so after completion only
        // known players return and everyone else observes.
        if (!state.active() && state != StoryState.COMPLETED) return Join.NONE;
        if (knownParticipant) return Join.RETURNING;
        // This relies on the enum's declaration order: every state declared up to NEST counts.
        if (state.active() && state.ordinal() <= StoryState.NEST.ordinal()
                && participants < parentMax) return Join.PARTICIPANT;
        return Join.OBSERVER;
    }

    /** May this player become a bonded parent right now? Only someone without
     *  a role yet, and only while parent roles are left. */
    public static boolean mayBond(StoryState state, boolean participant, int role,
                                  int parents, int nextParentRole, int parentMax) {
        if (state != StoryState.NEST && state != StoryState.S1
                && state != StoryState.S2) return false;
        // A role of 0 or more means a role is already held; role indices stop at 4.
        if (role >= 0 || nextParentRole >= 4) return false;
        // Non-participants may bond only during NEST, and only while parents are below the
        // maximum.
        return participant || (state == StoryState.NEST && parents < parentMax);
    }

    /** Only participants with a role who were not eaten can be hunted. */
    public static boolean huntable(Participant p) {
        return p != null && p.role >= 0 && !p.eaten;
    }

    /** Follow target: the favorite if online, else any online parent with a
     *  role, else nobody. */
    public static UUID followTarget(List<Participant> parents,
                                    UUID favorite,
                                    Set<UUID> onlineUuids) {
        if (favorite != null && onlineUuids.contains(favorite)) return favorite;
        for (Participant p : parents) {
            // When the favorite is offline, the first parent in list order wins.
            if (p.role >= 0 && onlineUuids.contains(p.uuid)) return p.uuid;
        }
        return null;
    }

    /** The Podkidysh only appears while someone is there: a parent once
     *  bonded, any participant before that. */
    public static boolean present(StoryState state, int participantOnline, int parentsOnline) {
        if (!state.active()) return false;
        return state.bonded() ? parentsOnline > 0 : participantOnline > 0;
    }
}
