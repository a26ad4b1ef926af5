/*
 * Drives the game through Phone's helpers and checks play on the first level: new-game actors
 * match the level's spawn records, a tap walks the player, attacks defeat a targeted enemy and
 * update score and counters, the target marker follows its target after scrolling, and continuing
 * after a save restores positions. Every test counts or finds actors by walking the list from
 * Actor.actorHeads[1] through next links.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	/**
	 * A negative type counts every actor in the list; otherwise only actors whose typeId matches
	 * are counted.
	 */
	static int countActors(int type) {
		int n = 0;
		for (Actor a = Actor.actorHeads[1]; a != null; a = a.next)
			if (type < 0 || a.typeId == type)
				n++;
		return n;
	}

	static Actor firstEnemy() {
		for (Actor a = Actor.actorHeads[1]; a != null; a = a.next)
			if (a.typeId == 3)
				return a;
		return null;
	}

	@Test
	public void newGameSpawnsAnActorPerRecordAndDrawsTheLevel() throws Exception {
		Phone.newGame();
		DataReader.open("/2");
		byte[] records = DataReader.readBlock(2);
		DataReader.close();
		int count = 0;
		// Each record is 8 bytes plus 2 bytes per entry, with the entry count in byte 7: a byte 7
		// of 3 gives a 14-byte record, so the loop counts records by skipping over their lengths.
		for (int at = 0; at < records.length; count++)
			at += 8 + 2 * (records[at + 7] & 0xFF);
		assertEquals(count, countActors(-1));
		assertSame(Actor.player, Engine.player);
		BufferedImage shot = Phone.shot();
		// the wall along the top of the map (tile 1, grey) and grass below it (tile 0, green)
		assertEquals(0x777777, shot.getRGB(240 - 1 - 10, 310) & 0xFFFFFF);
		assertEquals(0x228833, shot.getRGB(240 - 1 - 30, 310) & 0xFFFFFF);
	}

	@Test
	public void thePlayerWalksToATappedPoint() throws Exception {
		Phone.newGame();
		// the view starts at the map's corner, so the tapped point is the map's point
		assertEquals(0, Actor.scrollY);
		Phone.tap(150, 170);
		assertEquals(1, GameState.inputMode);
		for (int i = 0; i < 100 && GameState.inputMode == 1; i++)
			Phone.frames(1);
		// The player's position plus 10 must end within 2 pixels of the tapped point on each axis.
		assertEquals(150, Actor.player.posX + 10, 2);
		assertEquals(170, Actor.player.posY + 10, 2);
	}

	@Test
	public void anEnemyIsDefeatedByAttacksAndCounted() throws Exception {
		Phone.paused(() -> QuestProgress.beginRow(0, 0));
		Phone.newGame();
		int enemies = countActors(3);
		int score = Actor.score;
		Actor enemy = firstEnemy();
		// Subtracting the scroll turns the enemy's map position into the screen point to tap.
		Phone.tap(enemy.posX + 10 - Actor.scrollX, enemy.posY + 10 - Actor.scrollY);
		assertSame(enemy, Actor.player.targets[0]);
		for (int i = 0; i < 40 && enemy.hitPoints > 0; i++) {
			Phone.tap(355, 192);
			Phone.frames(10);
		}
		assertTrue(enemy.hitPoints <= 0);
		assertEquals(enemies - 1, countActors(3));
		assertTrue(Actor.score > score);
		assertEquals(1, GameState.counts[0][0]);
		assertNull(Actor.player.targets[0]);
	}

	@Test
	public void theTargetMarkerStaysOnATargetInLineWithThePlayer() throws Exception {
		Phone.newGame();
		Phone.paused(() -> {
			BattleMenu.reset();
			Actor.player.setX(500);
			firstEnemy().setX(500);
			firstEnemy().setY(Actor.player.posY + 40);
			firstEnemy().actionState = 0;
			firstEnemy().resetVelocity();
			Actor.player.targets[0] = firstEnemy();
		});
		assertTrue(Actor.scrollX > 0);
		// Moving both actors to x 500 scrolls the view, so the marker button's x must equal the
		// target's map x minus the scroll.
		assertEquals(firstEnemy().posX - Actor.scrollX, GameState.buttons[9].x);
	}

	@Test
	public void continueRestoresTheSavedGame() throws Exception {
		Phone.newGame();
		Phone.tap(150, 170);
		Phone.frames(60);
		final int[] before = new int[4];
		final int[] actors = new int[1];
		Phone.paused(() -> {
			before[0] = Actor.player.posX;
			before[1] = Actor.player.posY;
			before[2] = firstEnemy().posX;
			before[3] = firstEnemy().posY;
			actors[0] = countActors(-1);
			// a coin taken before the save does not come back
			for (Actor a = Actor.actorHeads[1]; a != null; a = a.next)
				if (a.typeId == 4) {
					a.setX(Actor.player.posX);
					a.setY(Actor.player.posY);
					break;
				}
		});
		Phone.frames(2);
		assertEquals(actors[0] - 1, countActors(-1));
		assertTrue(before[2] != firstEnemy().spawnData[1]);
		Phone.tap(372, 24);
		assertEquals(27, GameState.currentMode);
		Phone.tap(265, 189);
		assertEquals(6, GameState.currentMode);
		Phone.paused(() -> {
			Actor.player.posX = 0;
			firstEnemy().posX = 0;
		});
		// Both positions were zeroed just before this tap, so matching the earlier values shows
		// they came from the save; the enemy's x may differ by up to 8.
		Phone.tap(200, 97);
		assertEquals(14, GameState.currentMode);
		assertEquals(before[0], Actor.player.posX);
		assertEquals(before[1], Actor.player.posY);
		assertEquals(before[2], firstEnemy().posX, 8);
		assertEquals(before[3], firstEnemy().posY);
		assertEquals(actors[0] - 1, countActors(-1));
	}
}
