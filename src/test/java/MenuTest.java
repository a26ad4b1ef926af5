import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	/** Taps the in-game menu's entry, checks the state it opens, then taps that state's back. */
	private static void entry(int x, int y, int state, int backX, int backY) throws Exception {
		Phone.tap(x, y);
		assertEquals(state, GameState.currentMode);
		Phone.tap(backX, backY);
		// State 27 is the in-game menu that back returns to.
		assertEquals(27, GameState.currentMode);
	}

	@Test
	public void everyInGameMenuEntryOpensWhatItNames() throws Exception {
		Phone.newGame();
		Phone.tap(372, 24);
		assertEquals(27, GameState.currentMode);
		// weapon, armour, shield, the two charms: the equipment list of their category and slot
		int[][] equipment = { { 59, 0, 0 }, { 85, 1, 0 }, { 111, 2, 0 }, { 137, 3, 0 }, { 163, 3, 1 } };
		for (int i = 0; i < equipment.length; i++) {
			Phone.tap(135, equipment[i][0]);
			assertEquals(32, GameState.currentMode);
			assertEquals(equipment[i][1], GameState.equipCategory);
			if (i >= 3)
				assertEquals(equipment[i][2], GameState.extraSlot);
			Phone.tap(265, 201);
			assertEquals(27, GameState.currentMode);
		}
		entry(135, 189, 40, 200, 198);
		entry(265, 85, 39, 200, 198);
		entry(265, 59, 30, 265, 181);
		entry(265, 137, 28, 298, 180);

		// options: the sound switch, then back
		Phone.tap(265, 111);
		Phone.tap(200, 93);
		assertFalse(GameState.soundOn);
		Phone.tap(200, 133);
		// quit asks first; no keeps the game
		Phone.tap(265, 163);
		assertTrue(GameState.subMenuOpen);
		// Text 409 is the quit question.
		assertEquals(DataReader.text(409), "Quit the game?");
		Phone.tap(255, 113);
		assertFalse(GameState.subMenuOpen);
		assertEquals(27, GameState.currentMode);
		// the menu button closes the menu again
		Phone.tap(372, 24);
		// In play the loop is in state 14.
		assertEquals(14, GameState.currentMode);
		// main menu leaves play and keeps the options
		Phone.tap(372, 24);
		Phone.tap(265, 189);
		assertEquals(6, GameState.currentMode);
		assertFalse(GameState.inGame);
		// The settings file stores one byte, 0 while sound is off.
		assertArrayEquals(new byte[] { 0 }, DataReader.readFile("settings"));
		// The MIDlet is shared by every test, so sound is switched back on for the tests that
		// follow.
		Phone.paused(() -> GameState.soundOn = true);
	}

	@Test
	public void quittingKeepsTheSoundSetting() throws Exception {
		Phone.newGame();
		// The file first holds sound on, so the 0 read later can only come from shutdown.
		Phone.paused(() -> GameState.saveSettings());
		Phone.tap(372, 24);
		Phone.tap(265, 111);
		Phone.tap(200, 93);
		assertFalse(GameState.soundOn);
		// what Quit's Yes runs before the MIDlet ends; then the loop may run again
		Phone.paused(() -> {
			GameState.shutdown();
			// shutdown stops the loop. Setting running again keeps the shared MIDlet usable.
			DataReader.running = true;
			GameState.soundOn = true;
		});
		assertArrayEquals(new byte[] { 0 }, DataReader.readFile("settings"));
	}

	@Test
	public void helpPagesTurn() throws Exception {
		Phone.newGame();
		Phone.tap(372, 24);
		Phone.tap(265, 137);
		assertEquals(0, GameState.menuPage);
		Phone.tap(198, 180);
		assertEquals(1, GameState.menuPage);
		// A visited page is flagged.
		assertTrue(GameState.menuPageFlags[1][0]);
		Phone.tap(198, 180);
		// Page 2 is the last, so a further tap stays there.
		Phone.tap(198, 180);
		assertEquals(2, GameState.menuPage);
		Phone.tap(98, 180);
		assertEquals(1, GameState.menuPage);
	}

	@Test
	public void aMessageBlocksPlayUntilATapClosesIt() throws Exception {
		Phone.newGame();
		// This tap starts the player walking. The message must halt that walk, and the walk
		// resumes once the message closes.
		Phone.tap(150, 170);
		Phone.paused(() -> GameState.showMessage("hello"));
		assertTrue(BattleMenu.anyEntryActive());
		int x = Actor.player.posX, y = Actor.player.posY;
		Phone.frames(10);
		assertEquals(x, Actor.player.posX);
		assertEquals(y, Actor.player.posY);
		Phone.tap(50, 50);
		assertFalse(BattleMenu.anyEntryActive());
		Phone.frames(5);
		assertTrue(Actor.player.posX != x || Actor.player.posY != y);
	}

	@Test
	public void theStoryBoxPagesThroughItsTextsAndSkips() throws Exception {
		Phone.newGame();
		// the event's sign stands next to the start: walking there opens the story
		Phone.tap(130, 110);
		// Walking to the sign takes several frames; the wait is capped at 40.
		for (int i = 0; i < 40 && !BattleMenu.anyEntryActive(); i++)
			Phone.frames(1);
		assertTrue(BattleMenu.anyEntryActive());
		assertTrue(GameState.updatesSuspended);
		assertEquals(0, GameState.currentTextIndex);
		// More than one tap may be needed before the text moves on, so at most 8 are sent.
		for (int i = 0; i < 8 && GameState.currentTextIndex == 0; i++)
			Phone.tap(200, 100);
		assertEquals(1, GameState.currentTextIndex);
		assertTrue(BattleMenu.anyEntryActive());
		// the skip button closes it at once
		Phone.tap(360, 215);
		assertFalse(BattleMenu.anyEntryActive());
		assertFalse(GameState.updatesSuspended);
	}

	@Test
	public void theCreditsScroll() throws Exception {
		Phone.paused(() -> {
			BattleMenu.reset();
			BattleMenu.openScreen(6);
		});
		Phone.tap(200, 165);
		assertEquals(41, GameState.currentMode);
		Phone.frames(40);
		int[] first = Phone.shot().getRGB(0, 0, 240, 400, null, 0, 240);
		Phone.frames(10);
		int[] later = Phone.shot().getRGB(0, 0, 240, 400, null, 0, 240);
		// Frames ten apart differ only if the credits moved.
		assertFalse(java.util.Arrays.equals(first, later));
		Phone.tap(200, 120);
		assertEquals(6, GameState.currentMode);
	}
}
