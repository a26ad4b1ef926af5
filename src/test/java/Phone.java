import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/** Test helper: the game started once per JVM inside MicroEmulator, with taps in game coordinates. */
final class Phone {
	static GloftDHMP midlet;
	static NoUiDisplayComponent screen;

	/**
	 * Synchronized and run once: every test class shares one MIDlet and its game state.
	 */
	static synchronized void start() throws Exception {
		if (midlet != null)
			return;
		screen = new NoUiDisplayComponent();
		final InputMethod input = new J2SEInputMethod();
		final FontManager fonts = new J2SEFontManager();
		EmulatorContext context = new EmulatorContext() {
			DeviceDisplay display = new J2SEDeviceDisplay(this);

			public DisplayComponent getDisplayComponent() {
				return screen;
			}

			public InputMethod getDeviceInputMethod() {
				return input;
			}

			public DeviceDisplay getDeviceDisplay() {
				return display;
			}

			public FontManager getDeviceFontManager() {
				return fonts;
			}

			public InputStream getResourceAsStream(String name) {
				return Phone.class.getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				return false;
			}
		};
		Common common = new Common(context);
		List params = new ArrayList();
		// Record stores live in memory, so saved files last only as long as the JVM.
		params.add("--rms");
		params.add("memory");
		params.add("--resizableDevice");
		params.add("240");
		params.add("400");
		common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
		// The record store and the MIDlet are set up under a fresh MIDlet context on this thread,
		// which is unset once the MIDlet exists.
		MIDletBridge.setThreadMIDletContext(new MIDletContext());
		MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
		midlet = new GloftDHMP();
		MIDletBridge.setThreadMIDletContext(null);
		MIDletBridge.getMIDletAccess(midlet).startApp();
		sync();
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/** Waits until the events sent so far have been handled. */
	static void sync() throws Exception {
		final Object done = new Object();
		// The lock is taken before callSerially, so notifyAll cannot run before wait releases it.
		// After 5 s the wait returns with no error.
		synchronized (done) {
			Display.getDisplay(midlet).callSerially(new Runnable() {
				public void run() {
					synchronized (done) {
						done.notifyAll();
					}
				}
			});
			done.wait(5000);
		}
	}

	/** Waits for n more frames of the game loop. */
	static void frames(int n) throws Exception {
		// The wait gives up without failing after 10 s plus 100 ms per frame: 40 frames allow 14
		// s.
		int end = GameState.frameCounter + n;
		long limit = System.currentTimeMillis() + 10000 + n * 100L;
		while (GameState.frameCounter < end && System.currentTimeMillis() < limit)
			Thread.sleep(5);
	}

	/** A tap at a point of the 400x240 game view, turned to the device as the screen is. */
	static void tap(int x, int y) throws Exception {
		press(x, y);
		release(x, y);
	}

	static void press(int x, int y) throws Exception {
		// The 400x240 game view is turned onto the 240x400 device: (372, 24) becomes (216, 372).
		display().pointerPressed(240 - y, x);
		sync();
		// Two frames after each event let the loop see the press before the release.
		frames(2);
	}

	static void release(int x, int y) throws Exception {
		display().pointerReleased(240 - y, x);
		sync();
		frames(2);
	}

	/** Runs the code while the game loop stands, as between pauseApp and startApp. */
	static void paused(Runnable code) throws Exception {
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		// The pause lets the frame in progress finish before the code touches game state.
		Thread.sleep(150);
		code.run();
		MIDletBridge.getMIDletAccess(midlet).startApp();
		frames(2);
	}

	/** Back to the main menu with no dialog open, then a new game started by its button. */
	static void newGame() throws Exception {
		paused(() -> {
			BattleMenu.reset();
			BattleMenu.openScreen(6);
		});
		// Reset closes any dialog, screen 6 is the main menu, and (200, 63) is its new-game
		// button.
		tap(200, 63);
	}

	/** The last painted frame, as the device shows it (240 x 400). */
	static BufferedImage shot() {
		return (BufferedImage) ((J2SEMutableImage) screen.getDisplayImage()).getImage();
	}
}
