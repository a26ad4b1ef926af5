import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class QuestTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	/** Chooses the quest on the quest screen, reached from the main menu, then starts a new game. */
	private static void choose(int group, int slot) throws Exception {
		Phone.paused(() -> {
			BattleMenu.reset();
			BattleMenu.openScreen(6);
		});
		// Each tap at (200, 198) steps one group on. Slot rows are 44 apart from y 68, so slot 2
		// is at y 156.
		Phone.tap(200, 131);
		assertEquals(38, GameState.currentMode);
		for (int i = 0; i < group; i++)
			Phone.tap(200, 198);
		Phone.tap(200, 68 + slot * 44);
		assertEquals(group, QuestProgress.currentGroup);
		assertEquals(slot, QuestProgress.currentSlot);
		Phone.tap(200, 120);
		Phone.tap(285, 198);
		Phone.tap(200, 63);
		assertEquals(14, GameState.currentMode);
	}

	/** Puts n actors of the type on the player, who takes them up. */
	private static void bring(final int type, final int n) throws Exception {
		Phone.paused(() -> {
			// Fewer than n actors are brought if the list holds fewer of that type.
			int left = n;
			for (Actor a = Actor.actorHeads[1]; a != null && left > 0; a = a.next)
				if (a.typeId == type) {
					a.setX(Actor.player.posX);
					a.setY(Actor.player.posY);
					left--;
				}
		});
		Phone.frames(3);
	}

	/** Brings an enemy next to the player, taps it, then the button until it is defeated. */
	private static void defeat(int buttonX, int buttonY) throws Exception {
		final Actor[] enemy = new Actor[1];
		Phone.paused(() -> {
			// The last enemy in the list is taken. There must be at least one, or enemy[0] stays
			// null.
			for (Actor a = Actor.actorHeads[1]; a != null; a = a.next)
				if (a.typeId == 3)
					enemy[0] = a;
			enemy[0].setX(Actor.player.posX + 20);
			enemy[0].setY(Actor.player.posY);
			Actor.player.targets[0] = enemy[0];
		});
		// The loop stops when the enemy falls, when a message appears, or after 200 taps.
		for (int i = 0; i < 200 && enemy[0].hitPoints > 0 && BattleMenu.message == null; i++)
			Phone.tap(buttonX, buttonY);
	}

	private static void assertComplete(int group, int slot) throws Exception {
		Phone.frames(2);
		// Column 1 is expected to read 2 once the quest is complete. The tap then dismisses the
		// message.
		assertEquals(2, QuestProgress.questRows[group][slot][1]);
		assertEquals(DataReader.text(324), BattleMenu.message);
		Phone.tap(200, 120);
	}

	@Before
	public void freshQuests() throws Exception {
		Phone.paused(() -> QuestProgress.resetAll());
	}

	@Test
	public void eachKindOfObjectiveIsDoneByPlay() throws Exception {
		// counts: enemies defeated; coins; a timed count with hits landed
		choose(0, 0);
		for (int i = 0; i < 3; i++)
			defeat(355, 192);
		assertComplete(0, 0);
		choose(0, 1);
		bring(4, 5);
		assertComplete(0, 1);
		choose(0, 2);
		bring(4, 4);
		assertEquals(2, QuestProgress.questRows[0][2][2]);
		for (int i = 0; i < 5; i++)
			defeat(355, 192);
		assertComplete(0, 2);
		// kills summed over the kill counters; hits of the first skill
		choose(1, 0);
		defeat(355, 192);
		defeat(355, 192);
		assertComplete(1, 0);
		choose(1, 1);
		for (int i = 0; i < 3; i++)
			defeat(296, 205);
		assertComplete(1, 1);
		// score; a combo
		choose(2, 0);
		for (int i = 0; i < 3; i++)
			defeat(355, 192);
		assertComplete(2, 0);
		choose(2, 1);
		defeat(355, 192);
		defeat(355, 192);
		assertComplete(2, 1);
		// an item held; the coin counter of the hit arrays
		choose(3, 0);
		bring(6, 1);
		assertComplete(3, 0);
		choose(3, 1);
		bring(4, 3);
		assertComplete(3, 1);
		// coins within the fight's minute; an item picked up
		choose(4, 0);
		bring(4, 2);
		assertComplete(4, 0);
		choose(4, 1);
		bring(6, 1);
		assertComplete(4, 1);
	}

	@Test
	public void aHitObjectiveCanReadTheLastColumn() throws Exception {
		// Column 21 is pointed at index 6 before choosing, and coinHits[3][6] is then filled.
		Phone.paused(() -> QuestProgress.questRows[3][1][21] = 6);
		choose(3, 1);
		Phone.paused(() -> GameState.coinHits[3][6] = 3);
		assertComplete(3, 1);
	}

	@Test
	public void aTimedObjectiveFailsWhenItsTimeRunsOut() throws Exception {
		choose(0, 2);
		// the clock runs while the game is played, the fight's clock only in a fight
		Thread.sleep(2500);
		assertTrue(QuestProgress.questMillis >= 2000);
		assertEquals(0, QuestProgress.engagedMillis);
		// 2 * 60 * 1000 + 1000 = 121000 ms.
		Phone.paused(() -> QuestProgress.questMillis = 2 * 60 * 1000 + 1000);
		Phone.frames(3);
		assertEquals(3, QuestProgress.questRows[0][2][2]);
		assertEquals(DataReader.text(325), BattleMenu.message);
		assertEquals(-1, QuestProgress.currentGroup);
		Phone.tap(200, 120);
		// the quest screen still opens from the main menu, with the quest failed
		Phone.paused(() -> BattleMenu.openScreen(6));
		Phone.tap(200, 131);
		assertEquals(38, GameState.currentMode);
		assertEquals(3, QuestProgress.questRows[0][2][2]);
	}

	@Test
	public void progressIsSavedAndLoadedBack() throws Exception {
		choose(0, 1);
		bring(4, 2);
		assertEquals(2, QuestProgress.questRows[0][1][5]);
		Phone.tap(372, 24);
		Phone.tap(265, 189);
		assertEquals(6, GameState.currentMode);
		Phone.paused(() -> {
			QuestProgress.loadSave();
		});
		assertEquals(2, QuestProgress.questRows[0][1][5]);
		assertEquals(1, QuestProgress.questRows[0][1][2]);
	}
}
