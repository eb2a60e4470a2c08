package me.c356.weraisedamonster.story;

import java.util.Locale;

/**
 * Чистые правила уроков, без зависимостей от Minecraft.
 */
public final class LessonRules {

    private LessonRules() {
    }

    /**
     * Сколько тиков нужно просидеть присев и незамеченным, чтобы считаться спрятавшимся.
     */
    public static final int HIDE_TICKS = 100;

    /**
     * Declaration order is teaching order, since next() indexes values().
     */
    public enum Lesson {
        DOOR("s3_teach_door"),
        HIDE("s3_teach_hide");

        private final String line;

        Lesson(String line) {
            this.line = line;
        }

        /**
         * Ключ реплики учителя.
         */
        public String line() {
            return line;
        }

        /**
         * Стабильный идентификатор по имени, а не по {@code ordinal()}.
         */
        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** Спрятался ли игрок: достаточно долго присев и незамеченным. */
    public static boolean hidden(int crouchedUnseenTicks) {
        return crouchedUnseenTicks >= HIDE_TICKS;
    }

    /**
     * Следующий урок по числу пройденных — или {@code null}, когда уроки кончились.
     */
    public static Lesson next(int lessonsDone) {
        // A negative count or one past the last lesson gives null.
        return lessonsDone >= 0 && lessonsDone < Lesson.values().length
                ? Lesson.values()[lessonsDone] : null;
    }

    /**
     * Задержка повтора по стадии: прошло {@code sinceStartTicks}, стадия длится {@code stepTicks}.
     * Возвращает 20 → 10 → 0.
     */
    public static int mirrorDelay(long sinceStartTicks, long stepTicks) {
        // A step of zero or less jumps straight to phase 2 (delay 0). For example, step 40 and
        // elapsed 50 give phase 1, so 10; a negative elapsed time gives 20.
        long phase = stepTicks <= 0 ? 2 : sinceStartTicks / stepTicks;
        return phase <= 0 ? 20 : phase == 1 ? 10 : 0;
    }

    /** Границы интервала ритма в тиках. */
    static final long MIN_RHYTHM = 12L;
    static final long MAX_RHYTHM = 100L;

    /**
     * Предсказанный тик за {@code lead} до следующего замера по трём последним —
     * или {@code -1}, если замеров мало или ритм нерегулярен (паузы вне границ
     * или различаются больше чем в 1.5 раза).
     */
    public static long predictBefore(long[] lastTicks, long lead) {
        if (lastTicks == null || lastTicks.length < 3) {
            return -1;
        }
        // Only the last three entries count. For example, ticks 100, 130 and 160 give gaps of 30
        // and 30.
        long g1 = lastTicks[lastTicks.length - 2] - lastTicks[lastTicks.length - 3];
        long g2 = lastTicks[lastTicks.length - 1] - lastTicks[lastTicks.length - 2];
        // Gaps of 20 and 31 are rejected, since 31 is more than 1.5 × 20.
        if (g1 < MIN_RHYTHM || g2 < MIN_RHYTHM || g1 > MAX_RHYTHM || g2 > MAX_RHYTHM
                || Math.max(g1, g2) > 1.5 * Math.min(g1, g2)) {
            return -1;
        }
        // Half rounds up: gaps of 30 and 31 give 31. With 100, 130 and 160 and lead 5, the result
        // is 185.
        long interval = Math.round((g1 + g2) / 2.0);
        return lastTicks[lastTicks.length - 1] + interval - lead;
    }

    /**
     * Дома — в радиусе от дома и без открытого неба над головой.
     *
     * @param distanceToHome расстояние до дома
     * @param seesSky        видно ли небо
     * @param radius         радиус дома
     */
    public static boolean home(double distanceToHome, boolean seesSky, double radius) {
        // A distance equal to the radius still counts as home.
        return distanceToHome <= radius && !seesSky;
    }

}
