/*
 * Maps boolean facts about a space to a single role label and confidence using a fixed priority
 * order, and ranks roles for display. Only bedroom, chest_room and crafting_room count as
 * functional.
 */
package com.quararen.removed.memory.place;

public final class RoomClassification {
	private RoomClassification() {}

	public record Label(String role, double confidence) {}

	public record Facts(boolean indoor, boolean bed, boolean storage, boolean workshop, boolean basement,
			boolean farm, boolean mine, boolean balcony, boolean door, boolean framedDoor,
			boolean usedDoor, boolean stairs, boolean garden, boolean river) {}

	public static boolean isFunctional(String role) {
		return !feature(role).isEmpty();
	}

	/**
	 * Functional roles rank 3; "room" ranks 1 above the unknown and familiar fallbacks; every
	 * other named role ranks 2.
	 */
	public static int overlayPriority(String role) {
		if (isFunctional(role)) return 3;
		return switch (role) {
			case "unknown", "familiar_place" -> 0;
			case "room" -> 1;
			default -> 2;
		};
	}

	public static String feature(String role) {
		return switch (role) {
			case "bedroom" -> "bed";
			case "chest_room" -> "storage";
			case "crafting_room" -> "workshop";
			default -> "";
		};
	}

	/**
	 * The first matching rule wins. Example: an indoor space with both a bed and storage becomes
	 * bedroom at 0.9. A door is rated 0.95 when framed and used, 0.85 when only framed, and 0.7
	 * otherwise.
	 */
	public static Label choose(Facts f) {
		if (f.indoor() && f.bed()) return new Label("bedroom", 0.9D);
		if (f.indoor() && f.storage()) return new Label("chest_room", 0.85D);
		if (f.indoor() && f.workshop()) return new Label("crafting_room", 0.85D);
		if (f.farm()) return new Label("farm", 0.85D);
		if (f.balcony()) return new Label("balcony", 0.8D);
		if (f.door()) return new Label("entrance", f.framedDoor() ? (f.usedDoor() ? 0.95D : 0.85D) : 0.7D);
		if (f.stairs()) return new Label("stairs", 0.8D);
		if (f.indoor() && f.basement()) return new Label("basement", 0.8D);
		if (f.mine()) return new Label("mine", 0.9D);
		if (f.indoor()) return new Label("room", 0.7D);
		if (f.garden()) return new Label("garden", 0.75D);
		if (f.river()) return new Label("riverside", 0.8D);
		return new Label("familiar_place", 0.4D);
	}
}
