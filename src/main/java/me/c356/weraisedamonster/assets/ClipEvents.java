package me.c356.weraisedamonster.assets;

/**
 * Contact times and offsets authored in animation clips, shared by server
 * gameplay and client visuals.
 */
public final class ClipEvents {

    private ClipEvents() {}

    /** push_out: contact, then an air arc, then the fall to the ground. */
    public static final float PUSH_OUT_RELEASE = 1.2f;
    public static final float PUSH_OUT_LIFT_FROM = 0.9f;
    public static final double PUSH_OUT_BACK = 0.255;
    public static final float PUSH_OUT_ARC_END = 2.2f;
    public static final double PUSH_OUT_FALL_G = 25;
    public static final double PUSH_OUT_GROUND = -0.045;

    /** snatch: the moment the bill contacts the item. */
    public static final float SNATCH_GRAB = 0.34f;
    /** pick_up: the moment the item is grabbed. */
    public static final float PICK_UP_GRAB = 0.456f;
    /** put_down: the moment the item is released. */
    public static final float PUT_DOWN_RELEASE = 0.78f;
    /** drag_walk: distance advanced per clip. */
    public static final double DRAG_WALK_ADVANCE = 0.366667;
    /** carry_walk: distance advanced per clip. */
    public static final double CARRY_WALK_ADVANCE = 0.400;
    /** rummage: height of the chest's top lip. */
    public static final double RUMMAGE_CHEST_TOP = 0.875;
    /** Socket node names for carried items and the right hand. */
    public static final String SOCKET_CARRY = "socket_carry";
    public static final String SOCKET_HAND_R = "socket_hand_r";

    /**
     * Egg position during push_out at clip time {@code t}, as {x, up, -back}:
     * held while the release approaches, then a parabolic arc, then a fall
     * onto the ground.
     */
    public static float[] pushOutEgg(double t) {
        double back;
        double up;
        if (t < PUSH_OUT_RELEASE) { // held, rising slightly before release
            // r goes from 0 to 1 between 0.9 s and 1.2 s, raising up from 0.560 to 0.580. That is
            // where the arc starts at u = 0.
            double r = smoothstep(PUSH_OUT_LIFT_FROM, PUSH_OUT_RELEASE, t);
            back = PUSH_OUT_BACK;
            up = 0.560 + 0.020 * r;
        } else if (t <= PUSH_OUT_ARC_END) { // parabolic arc
            // u reaches 1 exactly at PUSH_OUT_ARC_END (1.2 + 1.0 = 2.2). There back = 0.755 and up
            // = 0.58 + 0.9 - 0.98 = 0.5, the values the fall branch starts from.
            double u = Math.max(0, Math.min(1, (t - PUSH_OUT_RELEASE) / 1.0));
            back = PUSH_OUT_BACK + 0.5 * u;
            up = 0.580 + 0.900 * u - 0.980 * u * u;
        } else { // falling, then resting on the ground
            double f = t - PUSH_OUT_ARC_END;
            back = 0.755 + 0.25 * Math.min(f, 0.2);
            // Contact comes when 0.5 - 12.5 f² = -0.045, at f ≈ 0.21 s. Back slides 0.25 over the
            // first 0.2 s and then rests at 1.005.
            up = Math.max(PUSH_OUT_GROUND, 0.500 - 0.5 * PUSH_OUT_FALL_G * f * f);
        }
        return new float[] {0, (float) up, (float) -back};
    }

    static double smoothstep(double a, double b, double x) {
        // Requires a < b; callers pass 0.9 and 1.2.
        double t = Math.max(0, Math.min(1, (x - a) / (b - a)));
        return t * t * (3 - 2 * t);
    }
}
