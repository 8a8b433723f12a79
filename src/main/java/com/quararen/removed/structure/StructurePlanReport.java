package com.quararen.removed.structure;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * An inspectable account of one planning pass: why a site was or was not chosen, so a refusal names its main
 * blocker instead of a generic "not found". Plain and side-effect free.
 */
public final class StructurePlanReport {
    /**
     * A reason that was never rejected has no entry and reads as 0.
     */
    private final Map<StructureRejection, Integer> rejections = new EnumMap<>(StructureRejection.class);
    /**
     * Stays null until a site is chosen. Once set, describe reports success and leaves out all
     * rejection detail.
     */
    private StructureCandidate candidate;
    // Regions known to the dimension, whether or not any of them was reachable.
    private int regionsAvailable;
    private int regionsConsidered;
    private int chunksSampled;
    // Subset of chunksSampled that were actually loaded and readable.
    private int chunksInspected;
    private int sitesProbed;
    private boolean budgetExhausted;
    private boolean surfaceFallback;

    public Optional<StructureCandidate> candidate() {
        return Optional.ofNullable(candidate);
    }

    public int regionsAvailable() { return regionsAvailable; }
    public int regionsConsidered() { return regionsConsidered; }
    public int chunksSampled() { return chunksSampled; }
    public int chunksInspected() { return chunksInspected; }
    public int sitesProbed() { return sitesProbed; }
    public boolean budgetExhausted() { return budgetExhausted; }
    public boolean surfaceFallback() { return surfaceFallback; }

    public int rejectionCount(StructureRejection reason) {
        return rejections.getOrDefault(reason, 0);
    }

    /** Plain-language lines for an operator; always at least one. */
    public List<String> describe() {
        // Capacity 2 matches the most lines any branch adds.
        List<String> lines = new ArrayList<>(2);
        if (candidate != null) {
            lines.add(String.format("planned %s site at %s facing %s len=%d%s score=%.2f reason=%s",
                    candidate.underground() ? "underground" : "near-surface",
                    candidate.origin().toShortString(),
                    candidate.facing(),
                    candidate.length(),
                    candidate.hasBranch() ? " +spur" : "",
                    candidate.score(),
                    candidate.reason()));
            // The fallback note is written only alongside a chosen candidate.
            if (surfaceFallback) {
                lines.add("note: fell back to a near-surface site — nothing underground was workable in the loaded chunks around this player's regions");
            }
            return lines;
        }

        // The target player is not in this dimension — say so instead of describing a phantom search.
        if (rejectionCount(StructureRejection.WRONG_DIMENSION) > 0) {
            lines.add("no candidate site: the target player is not in the dimension being planned");
            // Returning here hides every other rejection count and the probe totals.
            // WRONG_DIMENSION wins even when NO_PLANNABLE_REGION was also recorded.
            return lines;
        }

        // No plannable region is not a terrain failure.
        if (rejectionCount(StructureRejection.NO_PLANNABLE_REGION) > 0) {
            lines.add(String.format(
                    "no candidate site: no plannable activity region in this dimension (%d region(s) known, none of a kind the planner builds next to)"
                            + " — walk/build somewhere long enough for a HOME/MINE/FARM/base or exploration region to form, then retry", regionsAvailable));
            return lines;
        }

        StringBuilder breakdown = new StringBuilder();
        // Reasons are listed in enum declaration order, not by count, so the text keeps the same
        // order between passes. Zero counts are left out.
        for (StructureRejection reason : StructureRejection.values()) {
            int count = rejectionCount(reason);
            if (count <= 0) continue;
            if (breakdown.length() > 0) breakdown.append(", ");
            breakdown.append(count).append(' ').append(reason.label());
        }
        // This text is used only when no rejection was recorded at all.
        if (breakdown.length() == 0) breakdown.append("nothing was reachable to probe");
        lines.add(String.format(
                "no candidate site: %d probe(s) across %d/%d sampled chunks near %d region(s) — %s%s",
                sitesProbed,
                chunksInspected,
                chunksSampled,
                regionsConsidered,
                breakdown,
                budgetExhausted ? " (probe budget exhausted)" : ""));

        // Tell the operator if the planner had no data to read at all, rather than letting "everything failed" imply bad terrain.
        if (chunksInspected == 0 && rejectionCount(StructureRejection.CHUNK_NOT_LOADED) > 0) {
            lines.add("hint: no ring chunk around your regions is loaded — the planner only reads loaded chunks, so move back within render distance of a region and retry");
        }
        return lines;
    }

    /**
     * These setters are package-private, so only code in this package fills the report. Counters
     * only grow and flags never clear, so use one report per pass.
     */
    void setCandidate(StructureCandidate candidate) { this.candidate = candidate; }
    void setRegionsAvailable(int count) { this.regionsAvailable = count; }
    void setRegionsConsidered(int count) { this.regionsConsidered = count; }
    /**
     * Adds instead of setting, so batches sampled around several regions accumulate.
     */
    void addChunksSampled(int count) { this.chunksSampled += count; }
    void noteChunkInspected() { this.chunksInspected++; }
    void noteProbe() { this.sitesProbed++; }
    void noteBudgetExhausted() { this.budgetExhausted = true; }
    void noteSurfaceFallback() { this.surfaceFallback = true; }
    /**
     * The first rejection of a reason stores 1, and each repeat adds 1.
     */
    void reject(StructureRejection reason) { rejections.merge(reason, 1, Integer::sum); }
}
