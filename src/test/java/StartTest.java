import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	@Test
	public void startAppMakesTheGameCanvasCurrent() throws Exception {
		assertTrue(Display.getDisplay(Phone.midlet).getCurrent() instanceof GameState);
	}
}
