package me.c356.weraisedamonster.story;

import static org.junit.jupiter.api.Assertions.assertEquals;

import me.c356.weraisedamonster.story.FoodRules.Taste;
import org.junit.jupiter.api.Test;

class FoodRulesTest {

    @Test
    void tasteByStage() {
        // Raw meat is loved at every stage.
        assertEquals(Taste.LOVES, FoodRules.taste(1, "minecraft:beef"));
        // Cooked meat is eaten at every stage.
        assertEquals(Taste.EATS, FoodRules.taste(1, "minecraft:cooked_beef"));
        // The chick takes plain food; from stage 2 on it turns its head away.
        assertEquals(Taste.EATS, FoodRules.taste(1, "minecraft:bread"));
        assertEquals(Taste.REFUSES, FoodRules.taste(2, "minecraft:bread"));
        // Anything else is not food at any stage.
        assertEquals(Taste.NO, FoodRules.taste(1, "minecraft:feather"));
    }

    @Test
    void nextHungerIsUniformInTheRangeInTicksScaledByThePace() {
        // 300..420 s: the roll picks the point, 20 ticks a second.
        assertEquals(7200, FoodRules.nextHunger(300, 420, 0.5, 1f));
        // The pace scales it: a twentieth gives 15..21 s.
        assertEquals(420, FoodRules.nextHunger(300, 420, 1.0, 0.05f));
        // Never below one tick.
        assertEquals(1, FoodRules.nextHunger(0, 0, 0.5, 1f));
    }
}
