/**
 * Scores and stats that the quests read; the player's stats are the player actor's.
 */
final class Engine {
	static int runPoints, questPoints;
	static boolean targetInFocus;
	/**
	 * GameState.init sets baseStats[0] from the player type's parameter 0.
	 */
	static int[] baseStats = new int[1];
	static Actor player;
}
