// Stand-in for Minecraft's ProblemReporter: where loading and saving report problems; DISCARDING drops them.
package net.minecraft.util;

public interface ProblemReporter {
    ProblemReporter DISCARDING = new ProblemReporter() {};
}
