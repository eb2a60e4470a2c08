package me.c356.weraisedamonster.story;

/** Top-level persisted story checkpoint.  Story states map to a creature
  * stage; recorded adults are separate participants. */
public enum StoryState {
   NONE,
   PROLOGUE,
   NEST,
   S1,
   MOLT_1,
   S2,
   MOLT_2,
   S3,
   MOLT_3,
   S4,
   TRANSFORM,
   HUNT,
   RITUAL,
   ENDING_GOOD,
   ENDING_BAD,
   COMPLETED;

   /** Runtime stage(0..5).  States outside the bonded stages map to 0. */
   public int creatureStage() {
      // Stage follows the creature rather than the state name. NEST already counts as stage 1,
      // TRANSFORM stays at 4, and 5 covers HUNT and RITUAL.
      return switch (this) {
         case NEST, S1, MOLT_1 -> 1;
         case S2, MOLT_2 -> 2;
         case S3, MOLT_3 -> 3;
         case S4, TRANSFORM -> 4;
         case HUNT, RITUAL -> 5;
         default -> 0;
      };
   }

   public boolean active() {
      return this != NONE && this != COMPLETED;
   }

   public boolean bonded() {
      // This range depends on declaration order, from S1 through RITUAL inclusive. NEST has stage
      // 1 but is not bonded.
      return this.ordinal() >= S1.ordinal() && this.ordinal() <= RITUAL.ordinal();
   }

   public boolean molting() {
      return this == MOLT_1 || this == MOLT_2 || this == MOLT_3;
   }
}
