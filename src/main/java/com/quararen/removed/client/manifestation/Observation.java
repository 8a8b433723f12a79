package com.quararen.removed.client.manifestation;

/**
 * Видимость воплощения для игрока: на экране ли оно и есть ли прямая
 * линия видимости.
 */
public record Observation(
        boolean onScreen,
        boolean lineOfSight
) {
    /** Замечено: на экране и в прямой видимости одновременно. */
    public boolean seen() {
        // Both must hold; on screen but behind a block does not count.
        return this.onScreen && this.lineOfSight;
    }
}
