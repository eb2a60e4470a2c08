/*
 * Lists the story beats, each tagged with its stage, a tier that orders the required beats within
 * that stage, a size and a kind, which BeatRules reads to decide what may start and when a stage
 * is finished.
 */
package me.c356.weraisedamonster.story;

public enum Beat {
    /**
     * Within a stage, the lowest unfinished REQUIRED tier gates the rest: in stage 1, NEST is tier
     * 1 and DOG_DIG tier 2, so until NEST is done the current tier is 1, and the tier-2
     * conditional beats EGG_PUSH and AM cannot start.
     */
    NEST(1, 1, Size.BIG, Kind.REQUIRED),
    EGG_BEG(1, 1, Size.SMALL, Kind.CONDITIONAL),
    EGG_PUSH(1, 2, Size.SMALL, Kind.CONDITIONAL),
    AM(1, 2, Size.SMALL, Kind.CONDITIONAL),
    DOG_DIG(1, 2, Size.BIG, Kind.REQUIRED),
    NIGHT_DOG(2, 0, Size.BIG, Kind.REQUIRED),
    BED_OVER(2, 0, Size.BIG, Kind.CONDITIONAL),
    SEEK(2, 1, Size.BIG, Kind.REQUIRED),
    COLLAR(2, 1, Size.SMALL, Kind.REQUIRED),
    BREAD_GONE(2, 2, Size.SMALL, Kind.CONDITIONAL),
    HATCHLING(2, 2, Size.SMALL, Kind.CONDITIONAL),
    STASH(2, 2, Size.BIG, Kind.CONDITIONAL),
    HEAD_BACK(2, 2, Size.BIG, Kind.REQUIRED),
    PUPPET(2, 3, Size.BIG, Kind.CONDITIONAL),
    DINNER(2, 3, Size.BIG, Kind.REQUIRED),
    STATION(2, 4, Size.BIG, Kind.REQUIRED),
    LESSON_DOOR(3, 1, Size.BIG, Kind.REQUIRED),
    GROOM(3, 1, Size.BIG, Kind.REQUIRED),
    MASK(3, 2, Size.BIG, Kind.REQUIRED),
    FACE_CLOSE(3, 2, Size.BIG, Kind.CONDITIONAL),
    COW(3, 2, Size.BIG, Kind.REQUIRED),
    LESSON_HIDE(3, 2, Size.BIG, Kind.REQUIRED),
    HEAD_BACK_S3(3, 2, Size.BIG, Kind.REPEAT),
    NIGHT_TWO(3, 3, Size.BIG, Kind.REQUIRED),
    CARRY(4, 1, Size.BIG, Kind.REQUIRED),
    FAMILY(4, 1, Size.BIG, Kind.REQUIRED),
    CIRCLE(4, 2, Size.BIG, Kind.REQUIRED),
    PET_LOSS(4, 2, Size.SMALL, Kind.CONDITIONAL),
    GRAVE(4, 2, Size.BIG, Kind.REQUIRED),
    MEASURE(4, 2, Size.BIG, Kind.REQUIRED),
    SMELL(4, 2, Size.SMALL, Kind.REPEAT),
    FACE_CLOSE_S4(4, 2, Size.BIG, Kind.REPEAT),
    HEAD_BACK_S4(4, 2, Size.BIG, Kind.REPEAT),
    SLEEP(4, 2, Size.BIG, Kind.REQUIRED),
    /**
     * Stage 0 marks beats tied to no stage, so BeatRules lets them start in any stage.
     */
    HUNGER(0, 0, Size.SMALL, Kind.FREE),
    WINDOW(0, 0, Size.BIG, Kind.CONDITIONAL);

    public final int stage, tier;
    public final Size size;
    public final Kind kind;

    public enum Size { BIG, SMALL }
    /**
     * REPEAT and FREE beats may start again after being done; the other two kinds run once.
     */
    public enum Kind { REQUIRED, CONDITIONAL, REPEAT, FREE }

    public boolean night() { return this == NIGHT_DOG || this == BED_OVER || this == NIGHT_TWO; }
    public boolean anyTime() { return this == HUNGER || this == WINDOW; }

    Beat(int stage, int tier, Size size, Kind kind) {
        this.stage = stage; this.tier = tier; this.size = size; this.kind = kind;
    }
}
