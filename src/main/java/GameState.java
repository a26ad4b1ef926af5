import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The full-screen canvas and the game's shared state. The game's view is 400x240; the device
 * screen is that view turned by 90 degrees (see DataReader).
 */
public class GameState extends Canvas {
	static MIDlet midlet;
	static Display display;

	// input
	static boolean actionPressed, secondaryPressed;
	static int pointerX, pointerY, touchX, touchY;
	static int offsetX, offsetY, cursorX, cursorY;
	static boolean button1Held, clickLocked;
	static int clickStamp = -1;
	static boolean clickedA, clickedB;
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
	static TextLayout layout;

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
	static boolean[][] menuPageFlags;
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
	static int valueA, valueB, valueC;
	static int[] hits;
	static int[][] hitsA, hitsB, hitsC, hitsD;
	static int[][] slotIds = new int[6][2];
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
	static int[] infoTitleIds, infoTextIds;

	GameState() {
	}

	GameState(MIDlet midlet, Display display) {
		GameState.midlet = midlet;
		GameState.display = display;
		setFullScreenMode(true);
		display.setCurrent(this);
	}

	void init() {
	}

	void resume() {
	}

	static void shutdown() {
	}

	protected void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
	}

	static void pollInput() {
	}

	static boolean isButtonHeld(int action) {
		return false;
	}

	static boolean pointInRect(int px, int py, int x, int y, int w, int h) {
		return false;
	}

	static boolean touchInRect(int pointerId, int x, int y, int w, int h) {
		return false;
	}

	static void clickSound(int id) {
	}

	static void skipDialog() {
	}

	static void triggerEvent(int id) {
	}

	static void refreshUi() {
	}

	static void drawHud() {
	}

	static void drawMenus() {
	}

	static void drawPanels() {
	}

	static void drawOverlay() {
	}

	static void drawExtra() {
	}

	static void drawStatus() {
	}

	static boolean isSpecialActive() {
		return false;
	}

	static void showMessage(String text) {
	}

	static void showNotice(int kind, String text) {
	}

	static void prepareStatusScreen() {
	}

	static void resetHud() {
	}

	static int[] readHeader(byte[] data) {
		return new int[] { levelId };
	}

	static boolean isSpecial(int type, int level, int x, int y) {
		return false;
	}

	static void startFresh() {
	}

	static void saveSettings() {
	}

	static void addStarterItem(int id, int category, int level) {
	}

	static int[] createConsumable(int index) {
		return null;
	}

	static int[] createGearItem(int id) {
		return null;
	}

	static void sortInventory() {
	}

	static void sortItems() {
	}

	static void buildItemList() {
	}

	static void showItemDetail(boolean show) {
	}

	static void showEquipDetail(boolean show) {
	}

	static boolean canModifyItems() {
		return false;
	}

	static int[] lookupRow(int id) {
		return null;
	}

	static int[] lookupRowAlt(int id) {
		return null;
	}

	static void resetQuests() {
	}
}
