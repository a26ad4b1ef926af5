import javax.microedition.lcdui.Graphics;

/**
 * Screens (GameState.currentMode), their menu layouts, the dialogs and the HUD. A layout is a
 * window (a ConfigTables size, centred) with entries; a tap on a shown entry hands its id to the
 * screen's handler. Entries of group -1 always show; the others while the layout's group is
 * theirs (the in-game menu's prompt and options, the detail panels).
 */
final class BattleMenu implements ConfigTables {
	/**
	 * Column indices of an entry. ANCHOR is a ninth column that define adds.
	 */
	private static final int ID = 0, X = 1, Y = 2, W = 3, H = 4, LABEL = 5, GROUP = 6, STYLE = 7, ANCHOR = 8;
	/** Styles: 0 text, 1 button, 2 panel, 3 selected button; setLayout's 10 draws as a button, 12 as a panel. */
	private static final int TEXT = 0, BUTTON = 1, PANEL = 2, SELECTED = 3;
	private static int[][][] entries = new int[42][][];
	private static String[][] texts = new String[42][];
	private static boolean[][] hidden = new boolean[42][];
	private static int[] groups = new int[42];
	private static int[] windows = new int[42];
	private static int hudFlags;
	static String message;
	static int messageKind;
	private static boolean storyOpen;
	private static int questPage;
	private static TextScroller credits;

	static {
		// the main menu
		define(6, 1, new int[] { 1, 45, 30, 180, 26, 300, -1, BUTTON, 2, 45, 64, 180, 26, 301, -1, BUTTON, 3, 45, 98, 180, 26, 302, -1, BUTTON,
				4, 45, 132, 180, 26, 303, -1, BUTTON, 5, 45, 166, 180, 26, 304, -1, BUTTON });
		// the in-game menu: group 1 is the quit prompt, group 2 the options
		define(20, 1, new int[] { 9, 10, 6, 250, 16, 347, -1, TEXT,
				2, 10, 28, 120, 22, 313, 0, BUTTON, 5, 10, 54, 120, 22, 314, 0, BUTTON, 4, 10, 80, 120, 22, 315, 0, BUTTON,
				33, 10, 106, 120, 22, 316, 0, BUTTON, 35, 10, 132, 120, 22, 317, 0, BUTTON, 6, 10, 158, 120, 22, 318, 0, BUTTON,
				8, 140, 28, 120, 22, 320, 0, BUTTON, 7, 140, 54, 120, 22, 319, 0, BUTTON, 20, 140, 80, 120, 22, 312, 0, BUTTON,
				48, 140, 106, 120, 22, 323, 0, BUTTON, 3, 140, 132, 120, 22, 321, 0, BUTTON, 47, 140, 158, 120, 22, 322, 0, BUTTON,
				49, 40, 80, 80, 26, 308, 1, BUTTON, 47, 150, 80, 80, 26, 309, 1, BUTTON,
				32, 60, 60, 150, 26, 310, 2, BUTTON, 31, 60, 100, 150, 26, 307, 2, BUTTON });
		// the inventory: category tabs and pages, a row of three items, then the actions; group 1 the item's detail
		define(23, 2, new int[] { 7, 10, 6, 80, 20, 0, 0, BUTTON, 8, 95, 6, 80, 20, 0, 0, BUTTON, 9, 180, 6, 80, 20, 0, 0, BUTTON,
				13, 10, 30, 40, 20, 327, 0, BUTTON, 14, 220, 30, 40, 20, 328, 0, BUTTON,
				29, 10, 56, 80, 40, 0, 0, BUTTON, 30, 95, 56, 80, 40, 0, 0, BUTTON, 31, 180, 56, 80, 40, 0, 0, BUTTON,
				46, 10, 100, 80, 18, 338, 0, BUTTON, 47, 95, 100, 80, 18, 338, 0, BUTTON, 48, 180, 100, 80, 18, 338, 0, BUTTON,
				15, 10, 124, 80, 20, 336, 0, BUTTON, 16, 95, 124, 80, 20, 337, 0, BUTTON, 52, 180, 124, 80, 20, 329, 0, BUTTON,
				6, 10, 150, 120, 22, 330, 0, BUTTON, 1, 140, 150, 120, 22, 307, 0, BUTTON,
				71, 10, 10, 250, 140, 0, 1, PANEL, 70, 85, 160, 100, 22, 339, 1, BUTTON });
		// equipment: the row of three that can be chosen, two more rows shown, then the actions; group 1 the detail
		define(25, 8, new int[] { 0, 10, 4, 250, 14, 0, -1, TEXT,
				12, 10, 20, 80, 28, 0, 0, BUTTON, 13, 95, 20, 80, 28, 0, 0, BUTTON, 14, 180, 20, 80, 28, 0, 0, BUTTON,
				27, 10, 50, 80, 14, 338, 0, BUTTON, 28, 95, 50, 80, 14, 338, 0, BUTTON, 29, 180, 50, 80, 14, 338, 0, BUTTON,
				-1, 10, 68, 80, 22, 0, 0, PANEL, -2, 95, 68, 80, 22, 0, 0, PANEL, -3, 180, 68, 80, 22, 0, 0, PANEL,
				-4, 10, 92, 80, 22, 0, 0, PANEL, -5, 95, 92, 80, 22, 0, 0, PANEL, -6, 180, 92, 80, 22, 0, 0, PANEL,
				33, 10, 118, 80, 20, 336, 0, BUTTON, 34, 95, 118, 80, 20, 337, 0, BUTTON, 36, 180, 118, 80, 20, 335, 0, BUTTON,
				38, 10, 144, 80, 20, 331, 0, BUTTON, 39, 95, 144, 80, 20, 332, 0, BUTTON, 40, 180, 144, 80, 20, 333, 0, BUTTON,
				41, 10, 170, 120, 22, 334, 0, BUTTON, 35, 140, 170, 120, 22, 307, 0, BUTTON,
				56, 10, 10, 250, 140, 0, 1, PANEL, 55, 85, 160, 100, 22, 339, 1, BUTTON });
		// help pages: drawInfo fills 3 and 5 and styles the page buttons 1 and 2
		define(28, 6, new int[] { 3, 10, 6, 293, 16, 0, -1, TEXT, 5, 10, 26, 293, 96, 0, -1, PANEL,
				1, 10, 128, 90, 22, 327, -1, BUTTON, 2, 110, 128, 90, 22, 328, -1, BUTTON, 6, 210, 128, 90, 22, 307, -1, BUTTON });
		// the story box: entry 2 shows two lines of the text at a time
		define(33, 5, new int[] { 2, 6, 8, 200, 28, 0, -1, TEXT });
		// take, drop and transfer: the question, yes and back
		define(35, 5, new int[] { 2, 6, 6, 200, 30, 0, -1, TEXT, 49, 20, 44, 80, 24, 308, -1, BUTTON, 50, 112, 44, 80, 24, 307, -1, BUTTON });
		// quests: one group a page, its three slots
		define(38, 1, new int[] { 0, 10, 6, 250, 16, 0, -1, TEXT, 1, 10, 28, 250, 40, 0, -1, BUTTON, 2, 10, 72, 250, 40, 0, -1, BUTTON,
				3, 10, 116, 250, 40, 0, -1, BUTTON, 4, 10, 166, 80, 24, 327, -1, BUTTON, 5, 95, 166, 80, 24, 328, -1, BUTTON,
				6, 180, 166, 80, 24, 307, -1, BUTTON });
		// status and the type-20 items
		define(39, 1, new int[] { 0, 10, 6, 250, 16, 319, -1, TEXT, 2, 10, 26, 250, 130, 0, -1, PANEL, 1, 85, 166, 100, 24, 307, -1, BUTTON });
		define(40, 1, new int[] { 0, 10, 6, 250, 16, 318, -1, TEXT, 2, 10, 26, 250, 130, 0, -1, PANEL, 1, 85, 166, 100, 24, 307, -1, BUTTON });
	}

	/** Entries as runs of id, x, y, w, h, label string, group and style, placed in the window. */
	private static void define(int layout, int window, int[] flat) {
		windows[layout] = window;
		// Eight values per entry; a trailing partial run is dropped.
		int count = flat.length / 8;
		entries[layout] = new int[count][];
		texts[layout] = new String[count];
		hidden[layout] = new boolean[count];
		for (int k = 0; k < count; k++) {
			int[] e = new int[9];
			System.arraycopy(flat, k * 8, e, 0, 8);
			// Entry positions are given inside the window, which is centred on the 400x240 screen.
			// A window 270 wide shifts x by 65.
			e[X] += (400 - widths[window]) / 2;
			// The story box (layout 33) sits 6 pixels above the bottom edge instead of in the
			// middle. drawWindow places it the same way, so both must change together.
			e[Y] += window == 5 && layout == 33 ? 240 - heights[window] - 6 : (240 - heights[window]) / 2;
			e[ANCHOR] = 1;
			entries[layout][k] = e;
		}
	}

	/**
	 * Screens that share a layout, such as the in-game menu state 27, which uses layout 20.
	 */
	private static int layoutOf(int state) {
		switch (state) {
		case 27:
			return 20;
		case 30:
			return 23;
		case 32:
			return 25;
		case 36:
		case 37:
			return 35;
		default:
			return state;
		}
	}

	private static int find(int layout, int id) {
		for (int k = 0; entries[layout] != null && k < entries[layout].length; k++)
			if (entries[layout][k][ID] == id)
				return k;
		return -1;
	}

	// ---- screens ----

	/** Switches to the state and shows its layout; the state's own start runs here. */
	static void openScreen(int state) {
		// Only a real change is recorded, so reopening a screen keeps the screen it came from.
		if (GameState.currentMode != state)
			GameState.previousScreen = GameState.currentMode;
		GameState.currentMode = state;
		// Every opening starts at group 0, closing any prompt, options or detail panel.
		groups[layoutOf(state)] = 0;
		switch (state) {
		case 4:
			GameState.startRun();
			// Returns before the menu button is updated below.
			return;
		case 6:
			// Going back to the main menu from a game saves it once and leaves play.
			if (GameState.inGame) {
				GameState.saveGame();
				GameState.inGame = false;
			}
			break;
		case 14:
			QuestProgress.inProgress = QuestProgress.currentGroup >= 0 && QuestProgress.currentSlot >= 0;
			break;
		case 27:
			GameState.subMenuOpen = false;
			setText(20, 9, DataReader.text(347));
			break;
		case 30:
			GameState.categoryIndex = GameState.categoryPage * 3;
			GameState.buildItemList();
			break;
		case 32:
			setText(25, 0, GameState.categoryName(GameState.equipCategory));
			GameState.buildEquipList();
			break;
		case 35:
		case 36:
		case 37:
			// State 35 asks text 340, 36 asks 341 and 37 asks 342, or 343 when the transfer takes
			// everything.
			setText(35, 2, DataReader.text(state == 37 && GameState.transferAll ? 343 : 305 + state));
			break;
		case 38:
			questPage = 0;
			showQuests();
			break;
		case 40:
			GameState.prepareKeyItems();
			break;
		case 41:
			credits = new TextScroller();
			credits.setup(DataReader.text(306), 0, 30, 14, 400, 240, GameState.font);
			break;
		}
		// Sequence -1 for the menu button outside a game.
		GameState.buttons[10].setSequence(GameState.inGame ? 10 : -1, 0);
	}

	/** The state that GameFlow.update asks for, unless it is shown already. */
	static void showScreen(int state) {
		if (GameState.currentMode != state)
			openScreen(state);
	}

	static void setScene(int state) {
		openScreen(state);
	}

	/** Closes the dialogs and puts every layout back to its first group. */
	static void reset() {
		message = null;
		closeStory();
		for (int i = 0; i < groups.length; i++)
			groups[i] = 0;
	}

	static void resetInventoryMenu() {
		GameState.categoryPage = GameState.categoryIndex = 0;
		GameState.listRow = GameState.listSelection = GameState.listScroll = 0;
		GameState.selectState = 2;
		groups[23] = groups[25] = 0;
	}

	static void setConfirmMode(boolean on) {
		GameState.subMenuOpen = on;
		groups[20] = on ? 1 : 0;
	}

	static void showOptions(boolean show) {
		groups[20] = show ? 2 : 0;
		setText(20, 32, DataReader.text(GameState.soundOn ? 310 : 311));
	}

	static void showDetail(int layout, boolean show) {
		groups[layout] = show ? 1 : 0;
	}

	static void setText(int layout, int entry, String text) {
		int k = find(layout, entry);
		if (k >= 0)
			texts[layout][k] = text;
	}

	/** background: the entry's style; anchor: its text's (1 centred, 8 right, other left). */
	static void setLayout(int layout, int entry, int background, int anchor) {
		int k = find(layout, entry);
		if (k >= 0) {
			entries[layout][k][STYLE] = background;
			entries[layout][k][ANCHOR] = anchor;
		}
	}

	static void enableEntry(int layout, int entry, boolean enabled) {
		int k = find(layout, entry);
		if (k >= 0)
			hidden[layout][k] = !enabled;
	}

	/** The item cells of the inventory (state 30) or the equipment list (32) as the list and its place are now. */
	static void showList() {
		if (GameState.currentMode == 30) {
			for (int k = 0; k < 3; k++) {
				int i = GameState.listRow * 3 + k;
				boolean filled = i < GameState.listCount;
				setText(23, 29 + k, filled ? GameState.itemName(GameState.listItems[i]) : "");
				enableEntry(23, 29 + k, filled);
				enableEntry(23, 46 + k, filled);
				entries[23][find(23, 29 + k)][STYLE] = i == GameState.listSelection ? SELECTED : BUTTON;
				setText(23, 7 + k, GameState.categoryName(GameState.categoryPage * 3 + k));
				entries[23][find(23, 7 + k)][STYLE] = GameState.categoryPage * 3 + k == GameState.categoryIndex ? SELECTED : BUTTON;
			}
			enableEntry(23, 15, GameState.listRow > 0);
		} else {
			for (int k = 0; k < 9; k++) {
				// Nine cells: three rows from listScroll, with k / 3 the row and k % 3 the column.
				// Only the first row (ids 12 to 14) can be chosen. The others have ids -1 to -6. k
				// 4 with listScroll 2 shows item 10 in entry -2.
				int i = (GameState.listScroll + k / 3) * 3 + k % 3;
				boolean filled = i >= 0 && i < GameState.listCount;
				int entry = k < 3 ? 12 + k : -(k - 2);
				String name = filled ? GameState.itemName(GameState.listItems[i]) : "";
				if (filled && GameState.isEquipped(GameState.listItems[i]))
					name = "\\1" + name;
				// Items whose column 10 differs from currentOwner are shown in parentheses.
				setText(25, entry, filled && GameState.items[GameState.listItems[i]][10] != GameState.currentOwner ? "(" + name + ")" : name);
				enableEntry(25, entry, filled);
				if (k < 3) {
					enableEntry(25, 27 + k, filled);
					entries[25][find(25, entry)][STYLE] = GameState.selectState == 1 && i == GameState.selectedListIndex ? SELECTED : BUTTON;
				}
			}
			enableEntry(25, 33, GameState.listScroll != 0);
		}
	}

	private static void showQuests() {
		setText(38, 0, DataReader.text(361 + questPage));
		for (int slot = 0; slot < 3; slot++) {
			int[] row = QuestProgress.questRows[questPage][slot];
			String[] labels = QuestProgress.buildLabels(questPage, slot);
			StringBuffer text = objectives(questPage, slot, ", ");
			if (labels != null) {
				boolean failed = false;
				// row[11] objectives, each with its status at row[2 + i]. Status 3 in any of them
				// marks the quest failed, which outranks the other labels.
				for (int i = 0; i < row[11]; i++)
					failed |= row[2 + i] == 3;
				boolean chosen = questPage == QuestProgress.currentGroup && slot == QuestProgress.currentSlot;
				text.append('\n').append(DataReader.text(failed ? 369 : row[1] == 2 ? 368 : chosen ? 367 : row[1] == 1 ? 373 : 366));
			}
			setText(38, slot + 1, text.toString());
			enableEntry(38, slot + 1, labels != null);
		}
	}

	// ---- input ----

	/** A tap on a shown entry of the screen's layout goes to the screen's handler. */
	static void updateInput() {
		// Taps go to the menus only when no message or story box is open.
		if (!GameState.actionPressed || GameState.clickLocked || anyEntryActive())
			return;
		int state = GameState.currentMode;
		// On the credits screen, any tap returns to the main menu.
		if (state == 41) {
			GameState.lockClick();
			GameState.clickSound(10);
			openScreen(6);
			return;
		}
		int layout = layoutOf(state);
		if (entries[layout] == null)
			return;
		for (int k = 0; k < entries[layout].length; k++) {
			int[] e = entries[layout][k];
			// Only button styles take taps, never text, panel or style 12. The first shown entry
			// under the pointer wins.
			if (shown(layout, k) && e[STYLE] != TEXT && e[STYLE] != PANEL && e[STYLE] != 12 && GameState.pointInRect(GameState.pointerX, GameState.pointerY, e[X], e[Y], e[W], e[H])) {
				GameState.lockClick();
				handle(state, e[ID]);
				return;
			}
		}
	}

	private static boolean shown(int layout, int k) {
		int group = entries[layout][k][GROUP];
		// Group -1 always shows; any other group shows only while it is the layout's current
		// group.
		return !hidden[layout][k] && (group < 0 || group == groups[layout]);
	}

	private static void handle(int state, int id) {
		switch (state) {
		case 6:
			GameState.handleMainMenu(id);
			break;
		case 27:
			if (id == 49) {
				GameState.clickSound(9);
				GameState.shutdown();
				GameState.midlet.notifyDestroyed();
			} else if (id == 32) {
				GameState.clickSound(9);
				GameState.soundOn = !GameState.soundOn;
				GameState.settingsSaved = false;
				showOptions(true);
			} else
				GameFlow.handleMenuAction(id);
			break;
		case 30:
			GameFlow.handleInventoryAction(id);
			// The handler may open another screen; the list is refreshed only while this one is
			// still open.
			if (GameState.currentMode == 30)
				showList();
			break;
		case 32:
			GameFlow.handleSelectAction(id);
			if (GameState.currentMode == 32)
				showList();
			break;
		case 28:
			GameState.clickSound(id == 6 ? 10 : 9);
			if (id == 6)
				openScreen(27);
			else if (id == 1 && GameState.menuPage > 0 || id == 2 && GameState.menuPage < GameState.infoTitleIds.length - 1)
				GameState.menuPageFlags[GameState.menuPage += id == 1 ? -1 : 1][0] = true;
			break;
		case 35:
		case 36:
		case 37:
			GameState.clickSound(id == 49 ? 9 : 10);
			if (id == 49)
				GameState.confirmTransfer();
			else {
				GameState.transferAll = false;
				openScreen(32);
			}
			break;
		case 38:
			GameState.clickSound(id == 6 ? 10 : 9);
			if (id <= 3) {
				// Slot buttons 1 to 3 are slots 0 to 2.
				QuestProgress.beginRow(questPage, id - 1);
				GameState.showMessage(DataReader.format(DataReader.text(348), new String[] { QuestProgress.buildLabels(questPage, id - 1)[0] }));
			} else if (id == 6)
				openScreen(6);
			else
				questPage = (questPage + (id == 4 ? 4 : 1)) % 5;
			showQuests();
			break;
		case 39:
		case 40:
			GameState.clickSound(10);
			openScreen(27);
			break;
		}
	}

	// ---- dialogs ----

	static boolean anyEntryActive() {
		return message != null || storyOpen;
	}

	static void openStory() {
		storyOpen = true;
		GameState.showBusyIcon = true;
	}

	private static void closeStory() {
		storyOpen = false;
		GameState.showBusyIcon = false;
		GameState.updatesSuspended = false;
		GameState.pendingScreenId = 0;
		GameState.letterboxTarget = 0;
	}

	/** A tap closes a message, or pages the story box, which closes after its last text; flushDialogs closes both. */
	static void updateDialog() {
		if (GameState.flushDialogs) {
			message = null;
			closeStory();
			return;
		}
		// A tap on button 14 while the story box is open does not page it.
		if (!GameState.actionPressed || GameState.clickLocked || storyOpen && GameFlow.hitTestButton(14))
			return;
		GameState.lockClick();
		if (message != null)
			message = null;
		else {
			GameFlow.advanceTextScroll();
			// Closes once the last text key is reached.
			if (GameState.currentTextIndex >= GameState.textKeys.length - 1)
				closeStory();
		}
	}

	// ---- the HUD ----

	/** Flags of what shows in play: 8 attack, 16 guard, 64 pause, 32 the chosen quest's button. */
	static boolean hasFlag(int flag) {
		return (hudFlags & flag) != 0;
	}

	/** Draws the button, lit while the pointer is down on its hit box. */
	static void drawControl(int button, int hitId) {
		Sprite sprite = GameState.buttons[button];
		int palette = sprite.palette;
		if (GameState.pointerDown && GameFlow.hitTestButton(hitId))
			sprite.palette = 1;
		sprite.draw();
		// The palette is put back, so the button is lit only for this draw.
		sprite.palette = palette;
	}

	/** Palette 1 for a pressed button, 2 for a dimmed one. */
	static void setButtonState(int button, boolean pressed, boolean dimmed) {
		// Dimming outranks pressing.
		GameState.buttons[button].palette = dimmed ? 2 : pressed ? 1 : -1;
	}

	/** Each objective's label with its progress and target, the objectives apart by the separator. */
	private static StringBuffer objectives(int group, int slot, String separator) {
		String[] labels = QuestProgress.buildLabels(group, slot);
		int[] row = QuestProgress.questRows[group][slot];
		StringBuffer text = new StringBuffer();
		for (int i = 0; labels != null && i < labels.length; i++)
			text.append(i > 0 ? separator : "").append(labels[i]).append(' ').append(row[5 + i]).append('/').append(row[15 + i]);
		return text;
	}

	/** The chosen quest's button: its objectives and their progress. */
	static void onButtonTapped() {
		GameState.showMessage(objectives(QuestProgress.currentGroup, QuestProgress.currentSlot, "\n").toString());
	}

	/** Play's taps: the menu button, pause, attack, the skills, and the map; also the guard and the quest's end. */
	static void updateHud() {
		int state = GameState.currentMode;
		boolean questChosen = QuestProgress.currentGroup >= 0 && QuestProgress.currentSlot >= 0;
		// Set fresh on every call, whatever the screen.
		hudFlags = 8 | 16 | 64 | (questChosen ? 32 : 0);
		// Guard lasts only while button 1 is held in play, and is worked out again each frame.
		Actor.guardActive = GameState.button1Held && state == 14;
		if (state == 14)
			GameState.checkQuest();
		if (!GameState.actionPressed || GameState.clickLocked || anyEntryActive() || state != 14 && state != 15 && state != 27)
			return;
		// Button 0 toggles between play and the in-game menu, but not from pause.
		if (state != 15 && GameFlow.isActionPressed(0)) {
			GameState.lockClick();
			GameState.clickSound(9);
			openScreen(state == 27 ? 14 : 27);
		} else if (state == 27) {
			return;
		} else if (GameFlow.isActionPressed(3)) {
			GameState.lockClick();
			GameState.clickSound(9);
			if (state == 15) {
				GameFlow.clearPauseState();
				openScreen(14);
			} else {
				GameState.pauseRequested = GameState.pauseHeld = true;
				Actor.player.setBit(64);
				openScreen(15);
			}
		} else if (state == 15 || GameFlow.isActionPressed(1) || GameState.questButtonTapped) {
			return;
		} else {
			GameState.lockClick();
			if (GameFlow.isActionPressed(2))
				Actor.attack(0);
			else if (GameFlow.isActionPressed(10))
				Actor.attack(1);
			else if (GameFlow.isActionPressed(11))
				Actor.attack(2);
			else
				Actor.tapMap(GameState.pointerX, GameState.pointerY);
		}
	}

	// ---- drawing ----

	/** The open screen's layout, the credits, then the story box and a message over everything. */
	static void drawScreen() {
		Graphics g = DataReader.screen;
		int state = GameState.currentMode;
		if (state == 28)
			GameFlow.drawInfo(GameState.menuPage, 28);
		if (state == 41) {
			credits.scrollBy(1);
			credits.paint(g);
		}
		drawLayout(g, layoutOf(state));
		if (storyOpen) {
			drawWindow(g, 33);
			int[] e = entries[33][0];
			// Texts of kind 4 or above wrap wider.
			int width = GameState.textKinds[GameState.currentTextIndex] >= 4 ? 256 : 200;
			String text = texts[33][0];
			DataReader.setClip(g, e[X], e[Y], e[W], e[H], true);
			// The text is moved up by the scroll position and clipped to the entry.
			GameState.font.drawLines(g, text, GameState.font.layoutText(text, width, false), e[X], e[Y] - GameState.scrollPos[0],
					GameState.scrollLine[0], 4, 0, -1);
			DataReader.setClip(g, 0, 0, 400, 240, true);
			GameState.buttons[12].draw();
		}
		if (message != null) {
			int w = widths[5], h = heights[5], x = (400 - w) / 2, y = (240 - h) / 2;
			fillBox(g, x, y, w, h, messageKind < 0 ? 0x403010 : 0x202040, 0xA0A0FF);
			drawText(g, message, x + 6, y + 6, w - 12, h - 12, 1, true);
		}
	}

	private static void drawWindow(Graphics g, int layout) {
		int w = widths[windows[layout]], h = heights[windows[layout]];
		fillBox(g, (400 - w) / 2, layout == 33 ? 240 - h - 6 : (240 - h) / 2, w, h, 0x202040, 0xA0A0FF);
	}

	private static void drawLayout(Graphics g, int layout) {
		if (entries[layout] == null)
			return;
		drawWindow(g, layout);
		for (int k = 0; k < entries[layout].length; k++) {
			if (!shown(layout, k))
				continue;
			int[] e = entries[layout][k];
			int style = e[STYLE];
			if (style == PANEL || style == 12)
				fillBox(g, e[X], e[Y], e[W], e[H], 0x101020, 0x606090);
			else if (style != TEXT)
				fillBox(g, e[X], e[Y], e[W], e[H], style == SELECTED ? 0x806020 : 0x404080, 0xC0C0FF);
			String text = texts[layout][k] != null ? texts[layout][k] : e[LABEL] > 0 ? DataReader.text(e[LABEL]) : "";
			drawText(g, text, e[X] + 2, e[Y] + 2, e[W] - 4, e[H] - 4, e[ANCHOR], style != PANEL && style != 12);
		}
		DataReader.setClip(g, 0, 0, 400, 240, true);
	}

	private static void fillBox(Graphics g, int x, int y, int w, int h, int fill, int border) {
		// The clip is widened first so a clip left by drawText does not cut the box.
		DataReader.setClip(g, 0, 0, 400, 240, true);
		g.setColor(fill);
		DataReader.fillRect(g, x, y, w, h, true);
		g.setColor(border);
		DataReader.drawRect(g, x, y, w - 1, h - 1, true);
	}

	/** Wrapped text in the box: centred on x (anchor 1), at its right (8) or left; middle sets it in the box's middle. */
	private static void drawText(Graphics g, String text, int x, int y, int w, int h, int anchor, boolean middle) {
		if (text.length() == 0)
			return;
		TextLayout font = GameState.font;
		short[] lines = font.layoutText(text, w, false);
		// lines[0] is taken as the line count. Three lines of height 12 with spacing 2 give 3 * 14
		// - 2 = 40.
		int height = lines[0] * (font.getLineHeight() + font.getLineSpacing()) - font.getLineSpacing();
		DataReader.setClip(g, x, y, w, h, true);
		// anchor & 9 keeps only the centre and right bits. Text taller than the box starts at the
		// top.
		font.drawLines(g, text, lines, (anchor & 1) != 0 ? x + w / 2 : (anchor & 8) != 0 ? x + w : x, middle && height < h ? y + (h - height) / 2 : y, 0, -1,
				anchor & 9, -1);
	}
}
