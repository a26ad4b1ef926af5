/**
 * Calls DataReader.tick about once a second for as long as DataReader.running stays true.
 */
final class Ticker implements Runnable {
	public Ticker() {}

	public final void run() {
		while (DataReader.running) {
			DataReader.tick();
			try {
				Thread.sleep(1000L);
			} catch (Exception e) {}
		}
	}
}
