/**
 * A level entity, in lists linked by next; the static part is the world the actors live in.
 */
final class Actor implements TypeTables {
	static int[][] records;
	static Actor player, focusActor, extraActor;
	static Actor[] actorHeads = new Actor[2];
	static int focusIndex;
	static byte[] saveData = new byte[119];
	static int scrollX, scrollY;
	static int scale = 100;
	static int tickCount;
	static boolean cutsceneActive;
	static boolean skill1Active, skill2Active, dashActive, guardActive;
	static int skill2StartTime, skill2EndTime;
	static int comboCount, comboTimer, score;
	static int equipBonus0, equipBonus1, equipBonus2, equipBonus3;
	static int equippedPower;
	static int[] gearBaseIds = {};

	int posX, posY, startX, startY;
	int action, actionState, actionTimer, moveTime, moveDistance;
	int typeId;
	int hitPoints;
	int attributes, attributes2;
	int velocityX, velocityY, accelX, accelY;
	int[] vars;
	int[] spawnData;
	int animState;
	Sprite animation;
	Actor next;
	Actor container;
	Actor[] targets = new Actor[1];
	int[] itemCounts = new int[2];

	static void spawnEntity(int type, int[] data) {
	}

	static void finishLoad(int list) {
	}

	static void drawAll() {
	}

	static void updateAll() {
	}

	static void clearActors() {
	}

	static void resetWorld() {
	}

	static int typeParam(int type, int param) {
		return 0;
	}

	static int playerAnimBase() {
		return 0;
	}

	static int weaponPower(int item) {
		return 0;
	}

	int totalValue() {
		return hitPoints;
	}

	boolean hasBit(int bit) {
		return false;
	}

	void clearBit(int bit) {
	}

	boolean hasState(int state) {
		return false;
	}

	void setState(int state) {
	}

	void clearState(int state) {
	}

	void setActive(boolean active) {
	}

	void setX(int x) {
		posX = x;
	}

	void setY(int y) {
		posY = y;
	}

	void destroy() {
	}

	void detach() {
	}

	void hide() {
	}

	void resetVelocity() {
	}

	boolean canMove() {
		return false;
	}

	void startMove(int state, int move) {
	}

	void updateState(int event, int x, int y) {
	}

	void setAnimation(int anim) {
	}

	void playAnimation(int anim, int state, int offset) {
	}
}
