/*
 * Starts the emulated phone once, then checks that the main menu is shown and painted, that a new
 * game reaches the in-game mode, and that pausing stops the frame counter while resuming restarts
 * it in the same mode.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.junit.Test;

public class StartTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	@Test
	public void theGameStartsOnTheMainMenuAndPaintsIt() throws Exception {
		Phone.paused(() -> {
			BattleMenu.reset();
			BattleMenu.openScreen(6);
		});
		assertTrue(Display.getDisplay(Phone.midlet).getCurrent() instanceof GameState);
		assertEquals(6, GameState.currentMode);
		assertNotNull(Actor.player);
		BufferedImage shot = Phone.shot();
		// the New game button, turned: game (200, 63) is device (240 - 63, 200)
		assertEquals(0x404080, shot.getRGB(240 - 63 - 8, 200) & 0xFFFFFF);
	}

	@Test
	public void aTapReachesTheEntryThroughTheTurnedScreen() throws Exception {
		Phone.newGame();
		assertEquals(14, GameState.currentMode);
		assertTrue(GameState.inGame);
	}

	@Test
	public void pauseThenResumeKeepsTheStateAndTheLoop() throws Exception {
		Phone.newGame();
		MIDletBridge.getMIDletAccess(Phone.midlet).pauseApp();
		assertTrue(DataReader.suspended);
		// The frame count is read only after a short wait, and another 200 ms while suspended must
		// add no frames.
		Thread.sleep(150);
		int frame = GameState.frameCounter;
		Thread.sleep(200);
		assertEquals(frame, GameState.frameCounter);
		MIDletBridge.getMIDletAccess(Phone.midlet).startApp();
		Phone.frames(3);
		assertTrue(GameState.frameCounter > frame);
		assertEquals(14, GameState.currentMode);
	}
}
