import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The full-screen canvas and the game's shared state. The game's view is 400x240; the device
 * screen is that view turned by 90 degrees (see DataReader).
 */
public class GameState extends Canvas implements Runnable {
	static MIDlet midlet;
	static Display display;
	private static Thread loop, ticker;
	static boolean soundOn = true;
	/** Whether the pointer is down; presses and releases wait for pollInput. */
	static boolean pointerDown;
	private static boolean pressPending, releasePending;
	/** The hit id of the button that each action (pendingAction, isButtonHeld) is pressed on. */
	private static final int[] actionButtons = { -1, -1, -1, -1, 1, 10, 11 };
	/** The level's spawn points of the records that were taken or defeated: they must not come back. */
	static int[] goneX = new int[26], goneY = new int[26];
	/**
	 * With 26 entries of 4 bytes from offset 13, the gone list ends at offset 117, inside the
	 * 119-byte save header.
	 */
	static int goneCount;
	/** Item tables from /16: consumables by index, gear by id. */
	static int[][] consumables, gear;
	/** items column 1 of the inventory's six categories (11 also stands for 12 and 13). */
	static final int[] categoryTypes = { 0, 1, 2, 3, 11, 20 };

	// input
	static boolean actionPressed, secondaryPressed;
	static int pointerX, pointerY, touchX, touchY;
	static int offsetX, offsetY, cursorX, cursorY;
	static boolean button1Held, clickLocked;
	static int clickStamp = -1;
	static boolean questButtonTapped, questButtonReleased;
	static int inputMode;
	static boolean dragActive;
	static int pendingAction;
	static boolean[] actionFlags = new boolean[8];
	static boolean pauseRequested, pauseHeld;

	// buttons and the sizes of their hit boxes
	static Sprite[] buttons = new Sprite[26];
	static int size9, size10, size11, size23;
	static int width1, height1, width2, height2, width12, height12;
	static int width14, height14, width15, height15, width16, height16, width17, height17;
	static int[] slotX = new int[9], slotY = new int[9];
	static int slotW, slotH;
	static int button10HomeX, button10HomeY, button11HomeX, button11HomeY, button11OffsetY;
	static boolean showSideButtons, showBusyIcon;
	static int tileSize = 20, tileSizeY = 20;
	static TextLayout[] sprites;
	static TextLayout font;

	// screens and flow
	static int frameCounter;
	static int currentMode, startMode;
	static boolean inGame;
	static int flashIn, flashOut;
	static int fadeStep = -1, fadeAlpha = -1;
	static int letterboxTarget, letterboxSize, letterboxHold;
	static boolean updatesSuspended;
	static int pendingScreenId, pendingEventId = -1;
	static boolean flushDialogs;
	static boolean[] stateFlags = new boolean[2], enabledFlags = new boolean[2];
	static int previousScreen;
	static boolean returnToPrevious;
	static int menuCursor, menuPage;
	static boolean[][] menuPageFlags = new boolean[3][1];
	static boolean subMenuOpen;

	// map, level and save
	static int levelId;
	static int blockCols, blockRows, mapCols, mapRows;
	static byte[] tileData;
	static byte[] levelBytes;
	static int saveCursor;
	static int selectedTarget;
	static int slotMode, currentSave, primarySave, secondarySave;
	static boolean settingsSaved;

	// inventory and items
	static int[][] items;
	static int itemCount, itemTableSize, itemTableLimit, ownedItemCount;
	static int[] listItems;
	static int listSelection, listRow, listCount, listScroll, listLength, selectedListIndex;
	static int[] equipped = new int[4], equippedExtra = new int[2];
	static int equipCategory, extraSlot, categoryIndex, categoryPage, chosenItem, detailIndex, selectState;
	static int selectedCategory, selectedOffset;
	static int markedItem0, markedItem1, markedItem2, markedItem3;
	static int quickItem0 = -1, quickItem1 = -1, quickItem2 = -1;
	static int[] pendingSlots = new int[6], partySlots = new int[6];
	static int[][] keyItemTemplates;
	static int currentOwner, transferItem;
	static boolean transferAll, listDirty;

	// quest counters
	static int[][] counts;
	static boolean[] doneFlags, activeFlags;
	static int bestCombo, valueB, valueC;
	static int[] attackCounts;
	static int[][] coinHits, killHits, deathHits, itemHits;
	static int[][] slotIds = { { -1, 0 }, { -1, 0 }, { -1, 0 }, { -1, 0 }, { -1, 0 }, { -1, 0 } };
	static int[][] table;
	static int[] tableIds = new int[4];
	static int totalHp, usedHp, coins;
	static boolean locked, blocked;

	// skill cooldowns and the target marker
	static boolean cooldown1Active, cooldown2Active, cooldownPaused;
	static int cooldown1Angle = 360, cooldown2Angle = 360;
	static int cooldown1X, cooldown1Y, cooldown2X, cooldown2Y;
	static int targetProgress, targetX, targetY, targetTimer;

	// the story text box
	static String[] textKeys;
	static int[] textKinds, textIds;
	static int currentTextIndex;
	static int[] scrollLine = new int[1], scrollPos = new int[1];
	static int[] infoTitleIds = { 370, 371, 372 }, infoTextIds = { 380, 381, 382 };

	GameState() {
	}

	GameState(MIDlet midlet, Display display) {
		GameState.midlet = midlet;
		GameState.display = display;
		// Full-screen mode is set before the canvas is shown.
		setFullScreenMode(true);
		display.setCurrent(this);
	}

	/** Loads everything, makes the buttons and the player, then opens the main menu. */
	void init() {
		DataReader.running = true;
		DataReader.open("/1");
		sprites = new TextLayout[ElementCounts.elementCount];
		for (int i = 0; i < sprites.length; i++) {
			sprites[i] = new TextLayout();
			sprites[i].load(DataReader.readBlock(ResourceData.entries[i]), 0);
		}
		font = new TextLayout();
		font.load(DataReader.readBlock(14), 0);
		font.loadCharMap(new short[] { 1, 32, 2 });
		// The sprite pack is closed before the next pack opens. Only one pack is held at a time.
		DataReader.close();
		Sprite.initLayers();
		Sprite.init(2);
		DataReader.openArchive("/3");
		// The sound archive has no count of its own: the loop runs until readEntry returns null.
		for (int i = 0; DataReader.readEntry(i) != null; i++)
			Sprite.loadSound("/3", i, false);
		consumables = new TableLoader().load("/16", 1).cells;
		gear = new TableLoader().load("/16", 2).cells;
		keyItemTemplates = new TableLoader().load("/16", 5).cells;
		table = gear;
		// loadSave starts with QuestProgress.resetAll, which reads the quest tables
		QuestProgress.loadSave();
		byte[] settings = DataReader.readFile("settings");
		// With no settings file, sound is on. A stored 0 turns it off.
		soundOn = settings == null || settings[0] != 0;
		settingsSaved = true;

		// anim i of the HUD sprite plays buttons[i]; the hit boxes take their frames' sizes
		for (int i = 0; i < buttons.length; i++) {
			buttons[i] = new Sprite(sprites[4], 0, 0);
			buttons[i].setSequence(i, 0);
		}
		placeButton(1, 355, 192);
		placeButton(2, 330, 24);
		placeButton(3, 290, 20);
		placeButton(10, 372, 24);
		placeButton(11, 240, 205);
		placeButton(14, 296, 205);
		placeButton(15, 352, 135);
		// Button 12 takes button 14's row, so button 14 must be placed first.
		placeButton(12, 340, buttons[14].y);
		size9 = frameWidth(9);
		size10 = frameWidth(10);
		size11 = frameWidth(11);
		size23 = frameWidth(23);
		width1 = frameWidth(1);
		height1 = frameHeight(1);
		width2 = frameWidth(2);
		height2 = frameHeight(2);
		width12 = frameWidth(12);
		height12 = frameHeight(12);
		width14 = frameWidth(14);
		height14 = frameHeight(14);
		width15 = frameWidth(15);
		height15 = frameHeight(15);
		width16 = frameWidth(16);
		height16 = frameHeight(16);
		width17 = frameWidth(17);
		height17 = frameHeight(17);
		button10HomeX = buttons[10].x;
		button10HomeY = buttons[10].y;
		button11HomeX = buttons[11].x;
		button11HomeY = buttons[11].y;
		slotW = 56;
		slotH = 46;
		for (int i = 0; i < 9; i++) {
			// This is a 3x3 grid at a pitch of 60x50 with 56x46 cells. For example, slot 4 is at
			// (170, 100).
			slotX[i] = 110 + i % 3 * 60;
			slotY[i] = 50 + i / 3 * 50;
		}

		Actor.player = new Actor();
		// Type 12 marks the player: saveGame skips it.
		Actor.player.typeId = 12;
		Actor.player.animation = new Sprite(sprites[0], 0, 0);
		Engine.player = Actor.player;
		Engine.baseStats[0] = Actor.typeParam(12, 0);
		BattleMenu.openScreen(6);
	}

	private static void placeButton(int i, int x, int y) {
		buttons[i].x = x;
		buttons[i].y = y;
	}

	private static int frameWidth(int anim) {
		return sprites[4].getOffsetX(sprites[4].getCellGlyph(anim, 0));
	}

	private static int frameHeight(int anim) {
		return sprites[4].getOffsetY(sprites[4].getCellGlyph(anim, 0));
	}

	/** Starts or restarts the frame loop, the one-second ticker and the sound thread. */
	void resume() {
		// suspended is cleared before the thread starts, because a loop that finds it set would
		// end at once.
		DataReader.suspended = false;
		display.setCurrent(this);
		if (loop == null || !loop.isAlive()) {
			loop = new Thread(this);
			loop.start();
		}
		if (ticker == null || !ticker.isAlive()) {
			ticker = new Thread(new Ticker());
			ticker.start();
		}
		Sprite.resumeThread();
	}

	/** Saves the game, the quests and the settings, stops the sounds and ends the loop and the ticker. */
	static void shutdown() {
		if (inGame)
			saveGame();
		QuestProgress.saveProgress();
		saveSettings();
		Sprite.stopAll();
		DataReader.running = false;
	}

	/** The frame loop: an update and a painted frame about 25 times a second. */
	public void run() {
		while (DataReader.running && !DataReader.suspended) {
			long start = System.currentTimeMillis();
			try {
				GameFlow.update();
				repaint();
				serviceRepaints();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			frameCounter++;
			// A 40 ms frame gives 25 frames a second. The sleep is at least 1 ms, even after a
			// long frame.
			long rest = 40 - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(rest > 1 ? rest : 1);
			} catch (InterruptedException e) {
			}
		}
	}

	protected void paint(Graphics g) {
		if (currentMode == 0) {
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
			return;
		}
		// All four graphics targets are set to this paint's Graphics before anything draws.
		DataReader.screen = g;
		DataReader.screenGraphics = g;
		DataReader.currentFont = g;
		DataReader.target = g;
		GameFlow.render();
		BattleMenu.drawScreen();
	}

	// ---- touch input: the device point (x, y) is the game point (y, 240 - x) ----

	protected void pointerPressed(int x, int y) {
		setPointer(x, y);
		pointerDown = true;
		pressPending = true;
	}

	protected void pointerDragged(int x, int y) {
		setPointer(x, y);
	}

	protected void pointerReleased(int x, int y) {
		setPointer(x, y);
		pointerDown = false;
		releasePending = true;
	}

	private static void setPointer(int x, int y) {
		pointerX = touchX = y;
		// The device point (100, 30) becomes the game point (30, 140) when displayHeight is 240.
		pointerY = touchY = DataReader.displayHeight - x;
	}

	/** Hands the presses and releases that came since the last frame to this frame. */
	static void pollInput() {
		// Several presses between two frames count as one. The pending flags are cleared for the
		// next frame.
		actionPressed = pressPending;
		secondaryPressed = releasePending;
		pressPending = releasePending = false;
		int w = frameWidth(3);
		int h = frameHeight(3);
		// The quest button's hit box is centred on its position.
		boolean onQuestButton = pointInRect(pointerX, pointerY, buttons[3].x - w / 2, buttons[3].y - h / 2, w, h);
		questButtonTapped = actionPressed && onQuestButton;
		questButtonReleased = secondaryPressed && onQuestButton;
	}

	/** The pointer is down on the button of the action (4 guard, 5 and 6 the skills). */
	static boolean isButtonHeld(int action) {
		// Actions 0 to 3 have no button, and ids past the table count as not held.
		return pointerDown && action < actionButtons.length && actionButtons[action] >= 0 && GameFlow.hitTestButton(actionButtons[action]);
	}

	static boolean pointInRect(int px, int py, int x, int y, int w, int h) {
		return px >= x && py >= y && px < x + w && py < y + h;
	}

	/** The pointer-id form of pointInRect: the device has one pointer, down at touchX, touchY. */
	static boolean touchInRect(int pointerId, int x, int y, int w, int h) {
		return pointerDown && pointInRect(touchX, touchY, x, y, w, h);
	}

	/** Marks this frame's tap as used, so that nothing else acts on it. */
	static void lockClick() {
		clickLocked = true;
		// The stamp records which frame's tap was used up.
		clickStamp = frameCounter;
	}

	// ---- main menu, sound and settings ----

	static void handleMainMenu(int id) {
		switch (id) {
		case 1:
			clickSound(9);
			// A new game clears the gone list, so every record comes back.
			goneCount = 0;
			GameFlow.resetGame();
			break;
		case 2:
			clickSound(9);
			continueGame();
			break;
		case 3:
			clickSound(9);
			QuestProgress.start();
			break;
		case 4:
			clickSound(9);
			BattleMenu.openScreen(41);
			break;
		case 5:
			clickSound(10);
			// shutdown saves before the MIDlet ends.
			shutdown();
			midlet.notifyDestroyed();
			break;
		}
	}

	static void clickSound(int id) {
		if (soundOn)
			Sprite.playSound(id, 1);
	}

	static void saveSettings() {
		try {
			DataReader.writeFile("settings", new byte[] { (byte) (soundOn ? 1 : 0) });
			// If the write fails, the error is swallowed and settingsSaved keeps its previous
			// value.
			settingsSaved = true;
		} catch (Exception e) {
		}
	}

	// ---- a run: state 4 loads the level and the starting inventory ----

	static void startRun() {
		items = new int[250][15];
		for (int i = 0; i < items.length; i++)
			items[i][0] = -1;
		currentOwner = 1;
		Actor.player.itemCounts[0] = Actor.player.itemCounts[1] = 0;
		GameFlow.initInventory();
		// This runs after initInventory, because it reads the rows that equipped points to.
		updateTableIds();
		Actor.equippedPower = Actor.weaponPower(equipped[3]);
		loadLevel();
		inGame = true;
		// Mode 14 is the one in which tick runs the quest clocks.
		BattleMenu.openScreen(14);
	}

	/** Reads the level pack: its tile layer and its entity records. */
	static void loadLevel() {
		DataReader.open("/2");
		byte[] size = DataReader.readBlock(0);
		byte[] cells = DataReader.readBlock(1);
		byte[] records = DataReader.readBlock(2);
		DataReader.close();
		tileData = cells;
		// The size block holds the column count as a u16 at 0 and the row count at 2.
		mapCols = DataReader.readShort(size, 0);
		mapRows = DataReader.readShort(size, 2);
		tileSize = tileSizeY = 20;
		// Sizes in pixels at 20 per tile, so 50 columns make 1000.
		blockCols = mapCols * tileSize;
		blockRows = mapRows * tileSizeY;
		// The actor list is emptied before the level's records are read into it.
		Actor.actorHeads[1] = null;
		GameFlow.loadLevelData(records);
		Sprite.loadLayer(0, size, cells, null, sprites[3]);
	}

	/** The level's own values: its id, then its size in tiles. */
	static int[] readHeader(byte[] data) {
		// data is not read, and the id is always 1.
		return new int[] { 1, mapCols, mapRows };
	}

	static boolean isSpecial(int type, int level, int x, int y) {
		// type and level do not matter here: only the spawn point is compared.
		for (int i = 0; i < goneCount; i++)
			if (goneX[i] == x && goneY[i] == y)
				return true;
		return false;
	}

	/** The actor's record must not come back when the level is loaded again. */
	static void markGone(Actor actor) {
		goneX[goneCount] = actor.spawnData[1];
		goneY[goneCount] = actor.spawnData[2];
		goneCount++;
	}

	static void startFresh() {
		goneCount = 0;
		BattleMenu.openScreen(4);
	}

	/**
	 * Writes the save that GameFlow.loadSavedState reads: the 119-byte header (version, player
	 * x and y, score, active flag, then the spawn points of the records gone), and from offset
	 * 119 each actor's fields in list order, skipping the actors that the reader skips.
	 */
	static void saveGame() {
		byte[] header = Actor.saveData;
		for (int i = 0; i < header.length; i++)
			header[i] = 0;
		DataReader.writeShort(header, 0, 1);
		DataReader.writeShort(header, 2, Actor.player.posX);
		DataReader.writeShort(header, 4, Actor.player.posY);
		// The header is: 0 version 1, 2 x, 4 y, 6 score (int), 10 active, 12 gone count (byte),
		// then x, y pairs from 13.
		DataReader.writeInt(header, 6, Actor.score);
		DataReader.writeShort(header, 10, Actor.player.active ? 1 : 0);
		header[12] = (byte) goneCount;
		for (int i = 0; i < goneCount; i++)
			DataReader.writeShort(header, DataReader.writeShort(header, 13 + i * 4, goneX[i]), goneY[i]);
		int at = 119;
		for (Actor a = Actor.actorHeads[1]; a != null; a = a.next) {
			// This skip test and the field order below must match what loadSavedState reads, or
			// every later actor is read at the wrong offset.
			if (a.hasState(0x1000000) || a.hasState(0x20000000) || a.hitPoints <= 0 || a == Actor.focusActor || a.typeId < 0 || a.typeId == 12)
				continue;
			int flags = Actor.typeFlags[a.typeId];
			if ((flags & 0x2) != 0)
				at = DataReader.writeShort(levelBytes, DataReader.writeShort(levelBytes, at, a.posX), a.posY);
			if ((flags & 0x10) != 0)
				at = DataReader.writeInt(levelBytes, DataReader.writeInt(levelBytes, at, a.attributes), a.attributes2);
			if ((flags & 0x4) != 0) {
				// The >> 8 keeps only the whole part of the velocities and accelerations, because
				// their low 8 bits are dropped.
				at = DataReader.writeShort(levelBytes, DataReader.writeShort(levelBytes, at, a.velocityX >> 8), a.velocityY >> 8);
				at = DataReader.writeShort(levelBytes, DataReader.writeShort(levelBytes, at, a.accelX >> 8), a.accelY >> 8);
			}
			if ((flags & 0x8) != 0 && a.vars != null)
				for (int i = 0; i < a.vars.length; i++)
					at = DataReader.writeInt(levelBytes, at, a.vars[i]);
			if ((flags & 0x40) != 0)
				at = DataReader.writeInt(levelBytes, DataReader.writeShort(levelBytes, DataReader.writeShort(levelBytes, at, a.animation.sequence),
						a.animation.frameIndex), a.animState);
			if ((flags & 0x20) != 0)
				at = DataReader.writeInt(levelBytes, DataReader.writeInt(levelBytes, DataReader.writeShort(levelBytes, DataReader.writeShort(levelBytes, at,
						a.actionState >> 16), a.move), a.moveTime), a.moveDistance);
			if ((flags & 0x80) != 0)
				levelBytes[at++] = (byte) (a.hasState(0x8000000) ? 1 : 0);
			if ((flags & 0x100) != 0)
				levelBytes[at++] = (byte) (a.visible ? 1 : 0);
		}
		// The header is copied in last, over the first 119 bytes of levelBytes.
		System.arraycopy(header, 0, levelBytes, 0, header.length);
		try {
			DataReader.writeFile("save" + currentSave, levelBytes);
		} catch (Exception e) {
		}
		QuestProgress.saveProgress();
	}

	/** Continue: the level comes back without the records gone, then the saved actors' state. */
	static void continueGame() {
		byte[] save = DataReader.readFile("save" + currentSave);
		if (save == null) {
			showMessage(DataReader.text(305));
			return;
		}
		// The header goes in before startRun, so the level loads without the gone records.
		System.arraycopy(save, 0, Actor.saveData, 0, Actor.saveData.length);
		goneCount = Actor.saveData[12];
		for (int i = 0; i < goneCount; i++) {
			goneX[i] = DataReader.readShort(Actor.saveData, 13 + i * 4);
			goneY[i] = DataReader.readShort(Actor.saveData, 15 + i * 4);
		}
		startRun();
		Actor.score = DataReader.readInt(Actor.saveData, 6);
		// The whole save is kept: loadSavedState reads the actors from offset 119.
		levelBytes = save;
		// The tap that chose Continue is used up here and not handed to the run.
		actionPressed = false;
		GameFlow.loadSavedState();
	}

	// ---- the story text box and the events that open it ----

	/** Closes the open dialogs at once (GameFlow.update runs them out). */
	static void skipDialog() {
		flushDialogs = true;
	}

	/** Event id tells two story texts, 470 + 2 * id and the one after it. */
	static void triggerEvent(int id) {
		// For example, id 3 gives texts 476 and 477. The third entry is empty.
		textIds = new int[] { id * 2, id * 2 + 1, id * 2 + 1 };
		textKeys = new String[] { DataReader.text(470 + textIds[0]), DataReader.text(470 + textIds[1]), "" };
		textKinds = new int[3];
		currentTextIndex = 0;
		scrollLine[0] = 0;
		scrollPos[0] = 0;
		BattleMenu.setText(33, 2, textKeys[0]);
		BattleMenu.openStory();
		letterboxTarget = 25;
	}

	// ---- the HUD, as GameFlow.render draws it in play ----

	/** Puts the HUD in place for this frame: the cooldown rings sit on the skill buttons and stop while a dialog is open. */
	static void refreshUi() {
		cooldownPaused = BattleMenu.anyEntryActive();
		cooldown1X = buttons[14].x;
		cooldown1Y = buttons[14].y;
		cooldown2X = buttons[15].x;
		cooldown2Y = buttons[15].y;
	}

	/** The player's hit points: a bar and the numbers. */
	static void drawHud() {
		Graphics g = DataReader.screen;
		int max = Actor.maxHitPoints();
		g.setColor(0x400000);
		DataReader.fillRect(g, 10, 10, 100, 8, true);
		g.setColor(0xE02020);
		// With hp 30 of max 120, the bar is 25 pixels wide. Negative hp shows an empty bar.
		DataReader.fillRect(g, 10, 10, 100 * Math.max(0, Actor.player.hitPoints) / max, 8, true);
		g.setColor(0xFFFFFF);
		DataReader.drawRect(g, 10, 10, 100, 8, true);
		font.drawString(g, DataReader.format(DataReader.text(344), new String[] { "" + Actor.player.hitPoints, "" + max }), 10, 22, 0);
	}

	/** The action icons: the two skills and the guard. */
	static void drawMenus() {
		sprites[4].drawGlyphAt(DataReader.screen, 93, 0, cooldown1X, cooldown1Y, 0);
		sprites[4].drawGlyphAt(DataReader.screen, 94, 0, cooldown2X, cooldown2Y, 0);
		sprites[4].drawGlyphAt(DataReader.screen, 91, 0, button11HomeX, button11HomeY, 0);
	}

	/** The score and the coins taken in this run. */
	static void drawPanels() {
		font.drawString(DataReader.screen, DataReader.format(DataReader.text(345), new String[] { "" + Actor.score, "" + Actor.player.itemCounts[0] }), 200, 6, 1);
	}

	/** The first objective of the chosen quest and its progress. */
	static void drawOverlay() {
		int group = QuestProgress.currentGroup;
		int slot = QuestProgress.currentSlot;
		// Column 11 is the number of objectives. Columns 5 and 15 are shown as done/needed.
		if (group < 0 || slot < 0 || QuestProgress.questRows[group][slot][11] < 1)
			return;
		int[] row = QuestProgress.questRows[group][slot];
		font.drawString(DataReader.screen, QuestProgress.buildLabels(group, slot)[0] + " " + row[5] + "/" + row[15], 10, 36, 0);
	}

	/** Skill 2's power while it lasts. */
	static void drawExtra() {
		font.drawString(DataReader.screen, DataReader.text(350), 200, 60, 1);
	}

	/** The paused notice. */
	static void drawStatus() {
		if (currentMode == 15)
			font.drawString(DataReader.screen, DataReader.text(346), 200, 110, 1);
	}

	static boolean isSpecialActive() {
		return Actor.skill2Active;
	}

	static void resetHud() {
		cooldown1Angle = cooldown2Angle = 360;
		pendingAction = 0;
		inputMode = 0;
		dragActive = false;
		flashIn = flashOut = 0;
		fadeStep = fadeAlpha = -1;
		letterboxTarget = letterboxSize = letterboxHold = 0;
		buttons[10].x = button10HomeX;
		buttons[10].y = button10HomeY;
	}

	static void showMessage(String text) {
		showNotice(0, text);
	}

	/** A box over any state; kind -1 marks a notice. A tap closes it. */
	static void showNotice(int kind, String text) {
		BattleMenu.message = text;
		BattleMenu.messageKind = kind;
	}

	// ---- items ----

	/** The item row from the gear table (categories 0 to 3) or the consumables, with category and level set. */
	static void addStarterItem(int id, int category, int level) {
		int[] row = category <= 3 ? createGearItem(id) : createConsumable(id);
		row[1] = category;
		row[2] = level;
		// itemCount moves past the new row.
		items[itemCount++] = row;
	}

	static int[] createConsumable(int index) {
		return copyRow(consumables[index]);
	}

	static int[] createGearItem(int id) {
		return copyRow(gear[id]);
	}

	private static int[] copyRow(int[] source) {
		int[] row = new int[15];
		// The 15 columns are copied into a fresh row, so a change to an item leaves the tables as
		// loaded.
		System.arraycopy(source, 0, row, 0, 15);
		return row;
	}

	/** Orders the owned rows by category, then id; the equipped slots follow their items. */
	static void sortInventory() {
		for (int i = 5; i < itemCount; i++) {
			// This is an insertion sort from row 5 with j > 4, so rows 0 to 4 keep their places.
			for (int j = i; j > 4 && compareItems(items[j - 1], items[j]) > 0; j--) {
				int[] swap = items[j];
				items[j] = items[j - 1];
				items[j - 1] = swap;
				for (int k = 0; k < 4; k++)
					equipped[k] = equipped[k] == j ? j - 1 : equipped[k] == j - 1 ? j : equipped[k];
				for (int k = 0; k < 2; k++)
					equippedExtra[k] = equippedExtra[k] == j ? j - 1 : equippedExtra[k] == j - 1 ? j : equippedExtra[k];
			}
		}
	}

	private static int compareItems(int[] a, int[] b) {
		return a[1] != b[1] ? a[1] - b[1] : a[0] - b[0];
	}

	/** The shown list, most valuable first. */
	static void sortItems() {
		for (int i = 1; i < listCount; i++)
			for (int j = i; j > 0 && items[listItems[j - 1]][5] < items[listItems[j]][5]; j--) {
				int swap = listItems[j];
				listItems[j] = listItems[j - 1];
				listItems[j - 1] = swap;
			}
	}

	/** The carried items of the inventory's category (categoryIndex) for state 30. */
	static void buildItemList() {
		int type = categoryTypes[categoryIndex];
		listItems = new int[itemTableSize];
		listCount = 0;
		for (int i = 0; i < itemTableSize; i++) {
			int t = items[i][1];
			// Column 10 is the owner. Category 11 also takes types 12 and 13.
			if (items[i][0] != -1 && items[i][10] == currentOwner && (t == type || type == 11 && (t == 12 || t == 13)))
				listItems[listCount++] = i;
		}
		BattleMenu.showList();
	}

	/** The items of equipCategory, carried or stored, for state 32, three in a row. */
	static void buildEquipList() {
		listItems = new int[itemTableSize];
		listCount = 0;
		for (int i = 0; i < itemTableSize; i++)
			if (items[i][0] != -1 && items[i][1] == equipCategory && items[i][10] != 0)
				listItems[listCount++] = i;
		// Three items to a row, so 7 items need 3 rows.
		listLength = (listCount + 2) / 3;
		listScroll = 0;
		selectState = 2;
		BattleMenu.showList();
	}

	static String itemName(int item) {
		return DataReader.format(DataReader.text(355), new String[] { categoryName(categoryOf(items[item][1])), "" + items[item][0] });
	}

	/** The name of an item category, 0 weapon to 5 key item. */
	static String categoryName(int category) {
		return DataReader.text(420 + category);
	}

	static int categoryOf(int type) {
		for (int i = 0; i < categoryTypes.length; i++)
			if (categoryTypes[i] == type)
				return i;
		// Types not in the table, 12 and 13 among them, count as category 4, the one that type 11
		// maps to.
		return 4;
	}

	static String itemDetail(int item) {
		int[] row = items[item];
		return DataReader.format(DataReader.text(354), new String[] { itemName(item), "" + row[3], "" + row[2], "" + row[5], DataReader.text(row[10] == currentOwner ? 356 : 357) });
	}

	static void showItemDetail(boolean show) {
		if (show)
			BattleMenu.setText(23, 71, itemDetail(listItems[chosenItem]));
		BattleMenu.showDetail(23, show);
	}

	static void showEquipDetail(boolean show) {
		if (show)
			BattleMenu.setText(25, 56, itemDetail(listItems[detailIndex]));
		BattleMenu.showDetail(25, show);
	}

	/** Items change hands only when no fight is going on. */
	static boolean canModifyItems() {
		// Checks whether the player has a target in the focus slot.
		return Actor.player.targets[Actor.focusIndex] == null;
	}

	/** States 35, 36 and 37 confirmed: take, drop or transfer between the player (owner 1) and storage (owner 2). */
	static void confirmTransfer() {
		int item = listItems[selectedListIndex];
		if (currentMode == 35)
			items[item][10] = currentOwner;
		else if (currentMode == 36)
			items[item][10] = 0;
		else if (transferAll) {
			for (int i = 0; i < listCount; i++)
				if (items[listItems[i]][10] == currentOwner && !isEquipped(listItems[i]))
					items[listItems[i]][10] = 2;
		} else
			items[transferItem][10] = 2;
		transferAll = false;
		BattleMenu.openScreen(32);
	}

	static boolean isEquipped(int item) {
		for (int i = 0; i < 4; i++)
			if (equipped[i] == item)
				return true;
		return item == equippedExtra[0] || item == equippedExtra[1];
	}

	/** The gear rows of the equipped items, as the quests read them through table. */
	static void updateTableIds() {
		for (int i = 0; i < 4; i++)
			tableIds[i] = items[equipped[i]][0];
	}

	/** State 39: the player's stats and what is equipped. */
	static void prepareStatusScreen() {
		updateTableIds();
		BattleMenu.setText(39, 2, DataReader.format(DataReader.text(349), new String[] { "" + Actor.player.hitPoints, "" + Actor.maxHitPoints(),
				"" + Actor.attackPower(), "" + Actor.score, itemName(equipped[0]), itemName(equipped[1]), itemName(equipped[2]), itemName(equipped[3]) }));
	}

	/** State 40: the names of the type-20 items. */
	static void prepareKeyItems() {
		StringBuffer names = new StringBuffer();
		for (int i = 0; i < itemTableSize; i++)
			if (items[i][0] != -1 && items[i][1] == 20)
				names.append(itemName(i)).append('\n');
		BattleMenu.setText(40, 2, names.toString());
	}

	// ---- quests ----

	static int[] lookupRow(int id) {
		return gear[id];
	}

	static int[] lookupRowAlt(int id) {
		return consumables[id];
	}

	/** A new run starts the chosen quest's counters again, and the quest is in progress. */
	static void resetQuests() {
		Engine.runPoints = 0;
		coins = 0;
		if (QuestProgress.currentGroup >= 0 && QuestProgress.currentSlot >= 0) {
			QuestProgress.beginRow(QuestProgress.currentGroup, QuestProgress.currentSlot);
			QuestProgress.inProgress = true;
		}
	}

	/**
	 * Counts an event of play for the chosen quest: 0 an enemy defeated, 1 a coin, 2 an item
	 * picked up, 3 the player's defeat. Each goes to the counts column of its number and to the
	 * hit array that QuestProgress sums for it (coins, kills, deaths, items), column 1.
	 */
	static void countEvent(int event) {
		int group = QuestProgress.currentGroup;
		if (group < 0 || QuestProgress.currentSlot < 0)
			return;
		if (counts != null && counts[group] != null)
			counts[group][event]++;
		// Event 0 goes to killHits, 1 to coinHits, 2 to itemHits, and 3 to deathHits.
		int[][] sums = event == 0 ? killHits : event == 1 ? coinHits : event == 2 ? itemHits : deathHits;
		if (sums != null)
			sums[group][1]++;
	}

	/** The chosen quest finishes when all its objectives are done, and is dropped when one fails. */
	static void checkQuest() {
		int group = QuestProgress.currentGroup;
		int slot = QuestProgress.currentSlot;
		// Column 1 set to 1 marks the quest as running.
		if (group < 0 || slot < 0 || QuestProgress.questRows[group][slot][1] != 1)
			return;
		int[] row = QuestProgress.questRows[group][slot];
		boolean done = true;
		for (int i = 0; i < row[11]; i++) {
			// Objective states sit from column 2 on, one per objective: 3 failed and 2 done.
			if (row[i + 2] == 3) {
				showMessage(DataReader.text(325));
				// On a failure, progress is saved and then loaded again before returning.
				QuestProgress.saveProgress();
				QuestProgress.loadSave();
				return;
			}
			done &= row[i + 2] == 2;
		}
		if (done) {
			// The flags are updated before finishIfDone runs.
			QuestProgress.updateFlags();
			QuestProgress.finishIfDone();
			showMessage(DataReader.text(324));
			QuestProgress.saveProgress();
		}
	}
}
