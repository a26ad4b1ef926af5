/**
 * The sprites the game loads: entries[i] is the block of the sprite pack that GameState.sprites[i]
 * is read from.
 */
final class ResourceData {
	/**
	 * Fourteen sprites, each read from the pack block of its own index.
	 */
	static int[] entries = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13 };
}
