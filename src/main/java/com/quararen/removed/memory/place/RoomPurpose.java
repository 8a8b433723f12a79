/*
 * Scores candidate room roles and picks one. actionWeights maps a single action and item id to
 * role weights. evaluate builds scores from capped structural feature counts, adds activity-site
 * support for functional roles only, and passes the scores to decide. decide keeps the previous
 * role unless a challenger clearly beats it, and turns the score gap into a confidence.
 */
package com.quararen.removed.memory.place;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** Pure room-purpose evaluation from remembered features and activities. */
public final class RoomPurpose {
	private RoomPurpose() {
	}

	public record Label(String role, double confidence, Map<String, Double> scores) {}

	/**
	 * Only these roles take activity-site support in evaluate.
	 */
	public static boolean functional(String role) {
		return Set.of("bedroom", "chest_room", "crafting_room", "farm", "garden", "mine").contains(role);
	}

	public static Map<String, Double> actionWeights(String action, String item) {
		return switch (action) {
			case "sleep" -> Map.of("bedroom", 8.0);
			case "craft", "furnace_input", "furnace_fuel", "smelt_collect" -> Map.of("crafting_room", 5.0);
			// Crop item ids add a small farm weight on top of storage.
			case "deposit", "withdraw" -> item.endsWith("_seeds") || item.endsWith(":wheat")
				|| item.endsWith(":carrot") || item.endsWith(":potato")
				? Map.of("chest_room", 3.0, "farm", 0.5) : Map.of("chest_room", 3.0);
			case "farming", "plant", "till" -> Map.of("farm", 4.0);
			case "garden_plant" -> Map.of("garden", 4.0);
			case "mining" -> Map.of("mine", 2.0);
			case "door_open", "door_close" -> Map.of("entrance", 1.0);
			case "trapdoor_open", "trapdoor_close" -> Map.of("access", 1.0);
			case "building" -> item.endsWith("_bed") ? Map.of("bedroom", 3.0)
				: item.endsWith(":chest") || item.endsWith(":barrel") ? Map.of("chest_room", 2.0)
				: item.endsWith(":crafting_table") || item.endsWith("furnace") || item.endsWith(":smoker")
				? Map.of("crafting_room", 3.0) : Map.of();
			default -> Map.of();
		};
	}

	/** Evaluate structural features plus already-learned activity support.
	 * The previous role is kept unless a new one clearly outscores it.
	 */
	public static Label evaluate(MappedRoom room, Collection<ActivitySite> sites) {
		var scores = new TreeMap<String, Double>();
		var f = room.features();
		if (room.indoor()) {
			add(scores, "room", 4);
			// Counts are capped, so two beds give the most: 2 × 18 = 36.
			add(scores, "bedroom", Math.min(2, f.getOrDefault("bed", 0)) * 18);
			add(scores, "chest_room", Math.min(5, f.getOrDefault("storage", 0)) * 7);
			add(scores, "crafting_room", Math.min(4, f.getOrDefault("workshop", 0)) * 10);
		} else {
			// Three or more player-placed boundary blocks make an outdoor room a yard worth 8
			// rather than an outdoor area worth 3.
			add(scores, room.placedBoundary() >= 3 ? "yard" : "outdoor_area",
				room.placedBoundary() >= 3 ? 8 : 3);
			// Flowers outdoors point to a garden.
			add(scores, "garden", Math.min(10, f.getOrDefault("flowers", 0)) * 2);
		}
		add(scores, "farm", Math.min(8, f.getOrDefault("farm", 0)) * 4);
		add(scores, "basement", f.getOrDefault("basement", 0) * 8);
		add(scores, "balcony", f.getOrDefault("balcony", 0) * 8);
		if (f.getOrDefault("stairs", 0) >= 2) add(scores, "stairs", 6);
		for (var site : sites) site.support().forEach((role, score) -> {
			if (functional(role)) add(scores, role, score);
		});
		return decide(room.role(), scores);
	}

	public static Label decide(String previous, Map<String, Double> scores) {
		// Ties go to the alphabetically later role. An empty map throws here, but evaluate always
		// adds a room, yard or outdoor_area score.
		var best = scores.entrySet().stream().max(Map.Entry.<String, Double>comparingByValue()
			.thenComparing(Map.Entry::getKey)).orElseThrow().getKey();
		double incumbent = scores.getOrDefault(previous, 0.0);
		double challenger = scores.get(best);
		// The incumbent stays unless the challenger reaches incumbent × SWITCH_RATIO +
		// SWITCH_MARGIN; a previous role with no score does not resist.
		if (!best.equals(previous) && incumbent > 0 && challenger < incumbent * RoomDefaults.SWITCH_RATIO + RoomDefaults.SWITCH_MARGIN) best = previous;
		double own = scores.getOrDefault(best, 0.0);
		double other = 0;
		for (var e : scores.entrySet()) if (!e.getKey().equals(best)) other = Math.max(other, e.getValue());
		// Confidence compares the winner with the strongest rival; for example, own 36 and other 4
		// gives 36 / (36 + 1.4 + 2) ≈ 0.91, clamped to 0.35–0.98.
		return new Label(best, Math.max(0.35, Math.min(0.98, own / (own + other * 0.35 + 2.0))), Map.copyOf(scores));
	}

	private static void add(Map<String, Double> scores, String role, double score) {
		// Non-positive scores are skipped, so zero counts add no map entry.
		if (score > 0) scores.merge(role, score, Double::sum);
	}
}
