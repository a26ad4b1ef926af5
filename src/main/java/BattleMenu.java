/**
 * Screens, their menu layouts, dialogs and the HUD.
 */
final class BattleMenu {
	static boolean anyEntryActive() {
		return false;
	}

	static boolean hasFlag(int flag) {
		return false;
	}

	static void drawControl(int button, int hitId) {
	}

	static void enableEntry(int layout, int entry, boolean enabled) {
	}

	static void onButtonTapped() {
	}

	static void openScreen(int state) {
		GameState.currentMode = state;
	}

	static void showScreen(int state) {
	}

	static void setScene(int state) {
	}

	static void reset() {
	}

	static void resetInventoryMenu() {
	}

	static void setButtonState(int button, boolean pressed, boolean dimmed) {
	}

	static void setConfirmMode(boolean on) {
	}

	static void setLayout(int layout, int entry, int background, int anchor) {
	}

	static void setText(int layout, int entry, String text) {
	}

	static void showOptions(boolean show) {
	}

	static void updateDialog() {
	}

	static void updateHud() {
	}

	static void updateInput() {
	}
}
