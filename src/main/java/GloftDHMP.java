/*
 * MIDlet entry point that forwards the lifecycle calls to GameState and DataReader.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftDHMP extends MIDlet {
	private static GameState gameScreen;
	
	public final void startApp() {
		// gameScreen is static, so construction and init happen only on the first start. Every
		// later start only resumes the existing instance.
		if (gameScreen == null) {
			gameScreen = new GameState(this, Display.getDisplay(this));
			gameScreen.init();
		}
		gameScreen.resume();
	}

	 
	public final void pauseApp() {
		DataReader.pause();
	}
	
	public final void destroyApp(boolean unconditional) {
		if (gameScreen != null) {
			GameState.shutdown();
			DataReader.state = -1;
		}
	}
}
