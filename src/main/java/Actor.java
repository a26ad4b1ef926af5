import javax.microedition.lcdui.Graphics;

/**
 * A level entity, in lists linked by next: actorHeads[1] holds the level's actors in spawn order
 * (the player among them), actorHeads[0] the hit sparks. Positions are the top-left of a 20x20
 * cell in level pixels; velocities and accelerations are 8.8 fixed point. The static part is
 * the world the actors live in and the player's fighting.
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
	static int[] gearBaseIds = { 1, 2, 7, 8, 13, 14, 19, 20 };
	/** Rows of /16 table 0 by type: 0 hit points, 1 speed, 2 attack, 3 score, 4 patrol range, 13 saved vars. */
	private static int[][] typeTable;
	/** The actions a button asks for, as pendingAction holds them: attack, skill 1, skill 2. */
	private static final int[] actions = { 1, 5, 6 };

	int posX, posY, startX, startY;
	int action, actionState, actionTimer, moveTime, moveDistance;
	/** The speed of the started move, in pixels a frame; its sign is the direction. */
	int move;
	int typeId;
	int hitPoints;
	int attributes, attributes2;
	int velocityX, velocityY, accelX, accelY;
	private int fractionX, fractionY;
	int[] vars;
	int[] spawnData;
	int animState;
	Sprite animation;
	Actor next;
	Actor container;
	Actor[] targets = new Actor[1];
	/** Taken in this run: [0] coins, [1] items. */
	int[] itemCounts = new int[2];
	boolean active = true, visible = true;
	private int bits, states;
	/** Frames left of a hit flash (or of a spark's life), and until an enemy attacks again. */
	private int hitTimer, attackTimer;

	static int typeParam(int type, int param) {
		if (typeTable == null)
			typeTable = new TableLoader().load("/16", 0).cells;
		return typeTable[type][param];
	}

	static int playerAnimBase() {
		return 0;
	}

	static int weaponPower(int item) {
		return GameState.items[item][3];
	}

	static int attackPower() {
		return weaponPower(GameState.equipped[0]) + equippedPower + equipBonus0;
	}

	static int maxHitPoints() {
		return Engine.baseStats[0] + Engine.baseStats[0] * GameState.table[GameState.tableIds[0]][2] / 100;
	}

	/** One actor for a level record (type 12 is the player), added at the end of list 1. */
	static void spawnEntity(int type, int[] data) {
		Actor actor = type == 12 ? player : new Actor();
		actor.typeId = type;
		actor.spawnData = data;
		actor.setX(data[1]);
		actor.setY(data[2]);
		actor.startX = actor.posX;
		actor.startY = actor.posY;
		actor.attributes = data[4];
		actor.attributes2 = data[5];
		// At least 1, so a type whose table gives 0 hit points still spawns alive; canMove needs
		// hitPoints above 0.
		actor.hitPoints = type == 12 ? maxHitPoints() : Math.max(1, typeParam(type, 0));
		actor.states = actor.bits = 0;
		actor.active = actor.visible = true;
		actor.resetVelocity();
		actor.actionState = actor.action = 0;
		actor.targets[0] = null;
		if (actor.animation == null)
			actor.animation = new Sprite(GameState.sprites[type == 3 ? 1 : 2], 0, 0);
		actor.setAnimation(type == 12 ? 1 + playerAnimBase() : data[3]);
		// The player object is reused across levels, so its link is cleared before add puts it at
		// the end.
		actor.container = actor;
		actor.next = null;
		add(1, actor);
	}

	private static void add(int list, Actor actor) {
		if (actorHeads[list] == null) {
			actorHeads[list] = actor;
			return;
		}
		Actor last = actorHeads[list];
		while (last.next != null)
			last = last.next;
		last.next = actor;
	}

	/** The actors of the list start their behaviour, and the view goes to the player. */
	static void finishLoad(int list) {
		for (Actor a = actorHeads[list]; a != null; a = a.next)
			a.updateState(-2, 0, 0);
		follow();
	}

	/** The hit sparks go, and the player has no target. */
	static void clearActors() {
		actorHeads[0] = null;
		player.targets[focusIndex] = null;
	}

	static void resetWorld() {
		tickCount = 0;
		cutsceneActive = false;
		focusIndex = 0;
		comboCount = comboTimer = 0;
		follow();
	}

	/** The tile layer following the player, then the actors, the player last, then the sparks. */
	static void drawAll() {
		Graphics g = DataReader.screen;
		g.setColor(0);
		DataReader.fillRect(g, 0, 0, 400, 240, true);
		if (!GameState.inGame)
			return;
		Sprite.setScroll(3, scrollX, scrollY);
		Sprite.drawLayer(g, 0, 0, 3);
		for (Actor a = actorHeads[1]; a != null; a = a.next)
			if (a != player)
				a.draw();
		// Drawn after the other actors so it stays on top.
		player.draw();
		for (Actor a = actorHeads[0]; a != null; a = a.next)
			GameFlow.drawAt(a.posX - scrollX, a.posY - scrollY, 0);
	}

	private void draw() {
		if (!visible)
			return;
		// The cell's centre relative to the view, scaled by scale percent. For example, posX 210,
		// scrollX 100 and scale 100 give 120.
		animation.x = (posX + 10 - scrollX) * scale / 100;
		animation.y = (posY + 10 - scrollY) * scale / 100;
		animation.palette = hitTimer > 0 ? 1 : -1;
		animation.draw();
	}

	/** One frame of play: every actor moves and acts, sparks fade, and the view follows the player. */
	static void updateAll() {
		// Nothing moves outside play (mode 14) or while a message or the story box is open.
		if (GameState.currentMode != 14 || BattleMenu.anyEntryActive())
			return;
		for (Actor a = actorHeads[1]; a != null;) {
			// Taken before update, because update can detach this actor. Detach leaves this.next
			// as it was, so stepping on after it is still valid.
			Actor next = a.next;
			if (a.active)
				a.update();
			a = next;
		}
		for (Actor a = actorHeads[0]; a != null; a = a.next)
			if (--a.hitTimer <= 0)
				a.detach();
		if (comboTimer > 0)
			comboTimer--;
		Engine.targetInFocus = player.targets[focusIndex] != null;
		follow();
	}

	private static void follow() {
		// Puts the player's cell centre in the middle of the 400-pixel view, clamped to the map.
		// posX 50 gives 50 + 10 - 200 = -140, so 0. A map narrower than the view also gives 0.
		scrollX = Math.max(0, Math.min(player.posX + 10 - 200, GameState.blockCols - 400));
		scrollY = Math.max(0, Math.min(player.posY + 10 - 120, GameState.blockRows - 240));
	}

	private void update() {
		if (animation != null)
			animation.advance(40);
		if (hitTimer > 0)
			hitTimer--;
		int fromX = posX, fromY = posY;
		if (this == player)
			steer();
		else if (typeId == 3 && actionState != 0) {
			// Pixels a frame to 8.8.
			velocityX = move << 8;
			moveTime++;
			moveDistance += Math.abs(move);
			// An enemy turns back after typeParam 4 pixels of patrol, since startMove puts
			// moveDistance back to 0.
			if (moveDistance >= typeParam(typeId, 4))
				startMove(actionState, -move);
		}
		velocityX += accelX;
		velocityY += accelY;
		fractionX += velocityX;
		fractionY += velocityY;
		// The sub-pixel remainder carries over to the next frame. Velocity 0x180 (1.5 px) moves 1,
		// then 2 pixels. The arithmetic shift floors negatives, so the fractions stay within
		// 0..255.
		int stepX = fractionX >> 8, stepY = fractionY >> 8;
		fractionX -= stepX << 8;
		fractionY -= stepY << 8;
		// X and Y are tried apart, so a blocked axis still lets the actor slide along a wall.
		if (stepX != 0 && free(posX + stepX, posY))
			posX += stepX;
		else if (stepX != 0 && typeId == 3)
			startMove(actionState, -move);
		if (stepY != 0 && free(posX, posY + stepY))
			posY += stepY;
		if (this == player) {
			GameState.targetProgress += Math.abs(posX - fromX) + Math.abs(posY - fromY);
			// targetTimer drains 40 a frame only while the player stands still, and the walk ends
			// when it runs out.
			if (posX == fromX && posY == fromY && (GameState.targetTimer -= 40) <= 0)
				stop();
		} else if (typeId == 3) {
			if (attackTimer > 0)
				attackTimer--;
			else if (near(player, 26)) {
				player.hurt(typeParam(typeId, 2));
				attackTimer = 30;
			}
		} else if (near(player, 16))
			touched();
	}

	/** Walls (tile 1), water (3) and the outside of the map block a 16x16 box inside the cell. */
	private static boolean free(int x, int y) {
		for (int i = 0; i < 4; i++) {
			// Bit 0 of i picks x + 2 or x + 17, bit 1 picks y + 2 or y + 17: the four corners of
			// the box.
			int tile = GameFlow.getBlockTile(x + 2 + (i & 1) * 15, y + 2 + (i >> 1) * 15);
			if (tile == 1 || tile == 3 || tile == 0xFFFF)
				return false;
		}
		return true;
	}

	private boolean near(Actor other, int distance) {
		return Math.abs(posX - other.posX) < distance && Math.abs(posY - other.posY) < distance;
	}

	/** The player walks to targetX/targetY; near a target enemy, a pending attack or skill goes off. */
	private void steer() {
		Actor target = targets[focusIndex];
		if (target != null && target.hitPoints <= 0)
			targets[focusIndex] = target = null;
		if (GameState.pendingAction != 0 && target != null && near(target, 36)) {
			// Maps pendingAction back to the index into actions (5 gives 1, 6 gives 2, anything
			// else 0).
			int kind = GameState.pendingAction == 5 ? 1 : GameState.pendingAction == 6 ? 2 : 0;
			stop();
			attack(kind);
			return;
		}
		if (actionState == 0)
			return;
		// targetX/targetY is a cell centre, so 10 is taken off to compare with the top-left
		// position.
		int dx = GameState.targetX - 10 - posX, dy = GameState.targetY - 10 - posY;
		int distance = (int) Math.sqrt(dx * dx + dy * dy);
		int speed = typeParam(12, 1);
		// Arriving within one frame's step stops the walk. With a non-negative speed, this also
		// keeps distance 0 out of the division below.
		if (distance <= speed) {
			stop();
			return;
		}
		// Scales the direction to speed pixels a frame in 8.8. dx 30, dy 40, distance 50, speed 2
		// give 307 and 409, about 1.2 and 1.6 pixels.
		velocityX = (dx << 8) * speed / distance;
		velocityY = (dy << 8) * speed / distance;
	}

	private void stop() {
		resetVelocity();
		actionState = 0;
		GameState.actionFlags[GameState.pendingAction] = false;
		GameState.pendingAction = 0;
		GameState.inputMode = 0;
		GameState.dragActive = false;
		setAnimation(1 + playerAnimBase());
	}

	/** A tap on the map: an enemy there becomes the target, anywhere else the player walks to. */
	static void tapMap(int x, int y) {
		// The inverse of draw's mapping: undo the scale percent, then add the scroll.
		int worldX = x * 100 / scale + scrollX, worldY = y * 100 / scale + scrollY;
		for (Actor a = actorHeads[1]; a != null; a = a.next)
			if (a.typeId == 3 && Math.abs(a.posX + 10 - worldX) < 14 && Math.abs(a.posY + 10 - worldY) < 14) {
				player.targets[focusIndex] = a;
				GameState.inputMode = 0;
				return;
			}
		GameState.inputMode = 1;
		walkTo(worldX, worldY);
	}

	private static void walkTo(int x, int y) {
		GameFlow.setTarget(x, y);
		// A non-zero actionState keeps steer walking until stop clears it.
		player.startMove(0x20000, typeParam(12, 1));
		player.setAnimation(2 + playerAnimBase());
	}

	/**
	 * The attack button (kind 0) or a skill (1 and 2, twice and three times as hard, each with
	 * its cooldown) on the target; a target out of reach is walked to first.
	 */
	static void attack(int kind) {
		Actor target = player.targets[focusIndex];
		// && binds tighter than ||: each skill is blocked only by its own cooldown.
		if (target == null || kind == 1 && GameState.cooldown1Active || kind == 2 && GameState.cooldown2Active)
			return;
		if (!player.near(target, 36)) {
			GameState.pendingAction = actions[kind];
			GameState.inputMode = 0;
			walkTo(target.posX + 10, target.posY + 10);
			return;
		}
		if (kind == 1) {
			GameState.cooldown1Active = skill1Active = true;
			GameState.cooldown1Angle = 360;
			GameState.flashIn = 1;
		} else if (kind == 2) {
			GameState.cooldown2Active = skill2Active = true;
			GameState.cooldown2Angle = 360;
		}
		player.animation.setSequence(3 + playerAnimBase(), 1);
		GameState.clickSound(9);
		// A hit within 45 frames of the last one extends the combo; otherwise it starts again at
		// 1.
		comboCount = comboTimer > 0 ? comboCount + 1 : 1;
		comboTimer = 45;
		if (GameState.bestCombo < comboCount)
			GameState.bestCombo = comboCount;
		if (GameState.attackCounts != null)
			GameState.attackCounts[kind]++;
		Actor spark = new Actor();
		spark.typeId = -1;
		spark.setX(target.posX + 10);
		spark.setY(target.posY + 10);
		spark.hitTimer = 12;
		add(0, spark);
		target.hitTimer = 6;
		target.hitPoints -= attackPower() * (kind + 1);
		if (target.hitPoints <= 0) {
			int points = typeParam(target.typeId, 3);
			score += points;
			Engine.runPoints += points;
			Engine.questPoints += points;
			GameState.countEvent(0);
			GameState.markGone(target);
			target.destroy();
			player.targets[focusIndex] = null;
		}
	}

	/** The player takes a hit, half of it while guarding; at no hit points it is defeated and starts again. */
	private void hurt(int amount) {
		// Guard halves with integer division, so 7 becomes 3.
		hitPoints -= guardActive ? amount / 2 : amount;
		hitTimer = 6;
		if (hitPoints > 0)
			return;
		GameState.countEvent(3);
		if (QuestProgress.currentGroup >= 0 && QuestProgress.currentSlot >= 0)
			QuestProgress.clearRow();
		// Defeat puts the player back at its spawn cell with full hit points instead of ending the
		// run.
		setX(startX);
		setY(startY);
		hitPoints = maxHitPoints();
		targets[focusIndex] = null;
		stop();
		GameState.fadeStep = 4;
		GameState.fadeAlpha = 15;
		GameState.showMessage(DataReader.text(326));
	}

	/** The player reaches a coin (type 4), an item (6) or an event (8). */
	private void touched() {
		if (typeId == 4) {
			GameState.coins++;
			player.itemCounts[0]++;
			GameState.countEvent(1);
		} else if (typeId == 6) {
			player.itemCounts[1]++;
			GameState.countEvent(2);
		} else if (typeId == 8) {
			GameState.pendingScreenId = 14;
			GameState.pendingEventId = attributes;
		} else
			return;
		GameState.clickSound(10);
		GameState.markGone(this);
		destroy();
	}

	int totalValue() {
		return hitPoints;
	}

	boolean hasBit(int bit) {
		return (bits & bit) != 0;
	}

	void setBit(int bit) {
		bits |= bit;
	}

	void clearBit(int bit) {
		bits &= ~bit;
	}

	boolean hasState(int state) {
		return (states & state) != 0;
	}

	void setState(int state) {
		states |= state;
	}

	void clearState(int state) {
		states &= ~state;
	}

	/** An inactive actor is not updated. */
	void setActive(boolean active) {
		this.active = active;
	}

	void setX(int x) {
		posX = x;
	}

	void setY(int y) {
		posY = y;
	}

	void destroy() {
		hitPoints = 0;
		detach();
	}

	/** Takes the actor out of its list. */
	void detach() {
		for (int list = 0; list < actorHeads.length; list++) {
			if (actorHeads[list] == this) {
				// The link of the taken-out actor is left unchanged.
				actorHeads[list] = next;
				return;
			}
			for (Actor a = actorHeads[list]; a != null; a = a.next)
				if (a.next == this) {
					a.next = next;
					return;
				}
		}
	}

	void hide() {
		visible = false;
	}

	void resetVelocity() {
		velocityX = velocityY = accelX = accelY = fractionX = fractionY = 0;
	}

	boolean canMove() {
		return hitPoints > 0 && active;
	}

	/** Starts a move of the given state (the high 16 bits) and speed; its time and distance count from 0. */
	void startMove(int state, int move) {
		actionState = state;
		this.move = move;
		moveTime = 0;
		moveDistance = 0;
	}

	/** Event -2 starts the actor's behaviour again (an enemy patrols), -3 leaves it inactive. */
	void updateState(int event, int x, int y) {
		active = event != -3;
		if (event == -2 && typeId == 3 && canMove())
			startMove(0x10000, typeParam(typeId, 1));
	}

	/** Loops the animation; animState then holds no saved animation. */
	void setAnimation(int anim) {
		animation.setSequence(anim, 0);
		animState = -86065491;
	}

	/** Plays the animation (state >> 16) times, 0 for ever; animState keeps state and offset for the save. */
	void playAnimation(int anim, int state, int offset) {
		// >>> keeps the repeat count non-negative even with the top bit set.
		animation.setSequence(anim, state >>> 16);
		// & binds before |: state 0x20000 with offset 5 gives 0x20005, playing twice.
		animState = state | offset & 0xFFFF;
	}
}
