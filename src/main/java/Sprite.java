/*
 * Bundles three services in one class: per-instance frame animation, a static two-channel sound
 * queue, and a static tile-map layer renderer. A sprite steps through the frames of a sequence
 * held by a TextLayout, timed by the deltas passed to advance, and draws onto
 * DataReader.screenGraphics. Playing and stopping a sound only enqueue five-int commands; a thread
 * started by init drains them every 83 ms into MIDP Player objects, so init must run first. Layers
 * need initLayers first; a buffered layer keeps an off-screen image that is refilled only where
 * scrolling exposed new tiles, then copied to the screen in up to four pieces.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class Sprite implements Runnable {

	public int x, y;

	/**
	 * Passed unchanged to drawGlyphAt together with x and y.
	 */
	int alignment;
	/**
	 * Index of the running animation in animations; -1 means none, and then draw and advance do
	 * nothing, isFinished reports true and frame queries return -1.
	 */
	public int sequence;
	public int frameIndex;
	/**
	 * Time gathered in the current frame; advance steps the frame once it reaches the frame's cell
	 * value times speed, keeping the excess.
	 */
	int frameTick;
	private int speed;
	/**
	 * Passes still to play after the current one; 0 ends on the last frame, and a negative value
	 * loops forever and is never counted down.
	 */
	private int repeatsLeft;
	/**
	 * Set once the last pass reaches its final frame; it also lets setSequence restart the same
	 * id.
	 */
	private boolean finished;
	public TextLayout animations;
	private static int defaultSpeed = 62;
	/**
	 * Palette applied only while this sprite draws; -1 keeps the animations' current palette.
	 */
	public int palette;

	public Sprite()
	{
		reset();
	}

	/**
	 * With animations given, setSequence(-1, -1) still runs because reset left finished true;
	 * sequence stays -1, so nothing draws until a real sequence is set.
	 */
	public Sprite(TextLayout animations, int x, int y)
	{
		reset();
		
		this.x = x;
		this.y = y;

		this.animations = animations;
		if (animations != null)
			setSequence(-1, -1);
		else
			sequence = -1;
	}

	final void reset()
	{
		x = 0;
		y = 0;
		sequence = -1;
		frameIndex = 0;
		animations = null;
		alignment = 0;

		frameTick = 0;

		repeatsLeft = 1;
		palette = -1;
		finished = true;
	}

	/**
	 * Restarts only when the id differs or the previous run finished, so calling it every frame
	 * with the same id does not rewind it. repeats counts passes: 1 gives repeatsLeft 0 and one
	 * pass, 3 gives three passes, and 0 gives -1, which loops until another sequence is set.
	 */
	final void setSequence(int sequence, int repeats)
	{
		if (finished || sequence != this.sequence) {
			this.sequence = sequence;
			speed = defaultSpeed;
			wrapFrame(0);
			repeatsLeft = repeats - 1;
			finished = false;
		}
	}

	/**
	 * Takes index modulo the frame count and restarts the frame timer; with 4 frames, 6 gives 2.
	 * Java's remainder keeps the sign, so a negative index stays negative.
	 */
	final int wrapFrame(int index)
	{
		if (sequence < 0)
			return -1;

		index %= frameCount();
		frameIndex = index;
		frameTick = 0;

		return frameIndex;
	}

	/**
	 * The frame count is whatever getGlyphFlags returns for the sequence.
	 */
	final int frameCount()
	{
		if (sequence >= 0)
			return animations.getGlyphFlags(sequence);
		else
			return -1;
	}

	/**
	 * A looping sprite (repeatsLeft below 0) never reports finished; a counted one reports the
	 * flag that advance sets.
	 */
	final boolean isFinished()
	{
		if (sequence < 0)
			return true;
		else if (repeatsLeft < 0)
			return false;

		return finished;
	}

	final void draw()
	{
		if (sequence < 0)
			return;

		// A sprite with its own palette switches the shared animations' palette for this draw only
		// and restores the previous one.
		if (palette != -1) {
			int activePalette = animations.getPalette();

			animations.setPalette(palette);
			animations.drawGlyphAt(DataReader.screenGraphics, sequence, frameIndex, x, y, alignment);
			animations.setPalette(activePalette);
		} else
			animations.drawGlyphAt(DataReader.screenGraphics, sequence, frameIndex, x, y, alignment);
	}

	/**
	 * Each call first checks whether the time already gathered covers the current frame, then adds
	 * delta, so at most one frame is stepped per call. Example: cell 2 and speed 62 give 124; with
	 * frameTick 130 the frame advances, frameTick drops to 6, then delta is added.
	 */
	final void advance(int delta)
	{
		if (!finished && sequence >= 0) {
			int ticks;

			// A zero duration returns before delta is added, so that frame is held until the
			// sequence changes.
			if ((ticks = sequence >= 0 ? animations.getCell(sequence, frameIndex) * speed : 0) == 0)
				return;

			if (frameTick >= ticks) {
				frameTick -= ticks;
				// On the last frame, no passes left ends the run with the last frame still
				// showing; otherwise play restarts at frame 0, counting down only a positive
				// repeatsLeft.
				if (frameIndex < animations.getGlyphFlags(sequence) - 1)
					frameIndex++;
				else if (repeatsLeft == 0)
					finished = true;
				else {
					if (repeatsLeft > 0)
						repeatsLeft--;
					frameIndex = 0;
				}
			}

			frameTick += delta;

		}
	}

	/**
	 * Reduces any int to queue slot 0 or 1; 3 gives 1 and -1 gives 1.
	 */
	private static final int wrapIndex(int index)
	{
		while (index >= 2)
			index -= 2;
		while (index < 0)
			index += 2;

		return index;
	}

	// Each channel keeps a two-slot ring buffer of five-int commands; a third command drops the
	// oldest.
	private static synchronized void enqueue(int player, int type, int sound, int priority, int volume, int loops)
	{
		if (!initialized)
			return;

		// Channel c owns queue ints c*10 to c*10+9: two slots of five ints holding type, sound,
		// priority, volume and loops. The free slot is head plus count, wrapped.
		int head = queueHead[player];
		int size = queueCount[player];
		int tail = wrapIndex(head + size);

		// Scans pending commands newest first and blanks any of the same type by setting it to 0,
		// which processQueue's switch ignores. Prepare (1) and play (3) are blanked only when the
		// pending priority is at least the new one; other types are always replaced.
		for (int i = 0; i < size; i++) {
			int index = (player << 1) * 5 + wrapIndex(tail - i - 1) * 5;

			if (queue[index] == type && (type != 3 && type != 1 || queue[index + 2] >= priority))
				queue[index] = 0;
		}

		// With both slots full the oldest entry is dropped by moving head on; tail was head plus
		// 2, which wraps to that same slot, so the new command overwrites it.
		if (size == 2) {
			queueHead[player] = wrapIndex(head + 1);
			queueCount[player]--;
		}
		int index = (player << 1) * 5 + tail * 5;

		queue[index] = type;
		queue[index + 1] = sound;
		queue[index + 2] = priority;
		queue[index + 3] = volume;
		queue[index + 4] = loops;

		queueCount[player]++;
	}

	/**
	 * buffer[5] gets the count before removal, so callers read buffer[5] > 0 as holding a command;
	 * when the queue is empty buffer[0..4] keep their old values.
	 */
	private static synchronized void dequeue(int player, int[] buffer)
	{
		buffer[5] = queueCount[player];
		if (queueCount[player] > 0) {
			int index = (player << 1) * 5 + queueHead[player] * 5;

			System.arraycopy(queue, index, buffer, 0, 5);
			queueHead[player] = wrapIndex(queueHead[player] + 1);
			queueCount[player]--;
		}
	}

	/**
	 * Allocates per-channel player state and the two-slot queues, then starts the polling thread;
	 * most other sound calls return early until this has run.
	 */
	static void init(int queueSize) {
		players = new Player[channelCount];
		playingSound = new int[channelCount];
		playerPriority = new int[channelCount];
		playerState = new int[channelCount];
		playerVolume = new int[channelCount];
		playerLoops = new int[channelCount];

		queue = new int[(channelCount << 1) * 5];
		queueHead = new int[channelCount];
		queueCount = new int[channelCount];
		// The five command fields plus the pending count written by dequeue.
		command = new int[6];

		for (int i = 0; i < channelCount; i++) {
			playingSound[i] = -1;
			queueHead[i] = 0;
			queueCount[i] = 0;
		}
		// Sound ids index soundData and soundTypes, so valid ids run from 0 to 36.
		soundCount = 37;
		soundData = new byte[soundCount][];
		soundTypes = new int[soundCount];
		volume = 100;
		initialized = true;
		instance = new Sprite();

		(soundThread = new Thread(instance)).start();
	}

	/**
	 * Reads entry id from archive slot and keeps its bytes together with DataReader.entryType,
	 * which startPlayer turns into a content type; null or empty data leaves an earlier load of
	 * that id in place.
	 */
	static void loadSound(String slot, int id, boolean compressed) {
		if (!initialized)
			return;
		if (id < 0)
			return;
		DataReader.openArchive(slot);

		byte[] data = DataReader.readEntry(id);
		if (initialized) {
			if (data == null || data.length <= 0)
				return;

			soundData[id] = data;
			soundTypes[id] = DataReader.entryType;
		}
	}

	/**
	 * True only when bytes for id are loaded; ids at or past the table size answer false.
	 */
	static boolean hasSound(int id)
	{
		if (soundData == null || id >= soundData.length || soundData[id] == null)
			return false;

		return true;
	}

	/**
	 * Drops the bytes so startPlayer can no longer build a player for this id; players and
	 * playerState are untouched.
	 */
	static void unloadSound(int id) {
		if (!initialized)
			return;
		if (id < 0)
			return;

		soundData[id] = null;
		System.gc();
	}

	/**
	 * Always channel 0 at volume 100 with loops 1 for a single play, since loops 0 means endless
	 * looping in processQueue.
	 */
	static void playSound(int id, int priority) {
		if (id < 0)
			return;

		enqueue(0, 3, id, priority, 100, 1);
	}

	/**
	 * Stop commands carry -1 in every other field; enqueue blanks any earlier pending stop on the
	 * channel.
	 */
	static final void stopChannel(int channel) {
		enqueue(channel, 4, -1, -1, -1, -1);
	}

	/**
	 * playerState holds 0 closed, 1 prefetched and idle, 2 playing, 3 paused. A request is refused
	 * while a sound with a lower priority value plays, so lower values win and equal ones replace.
	 * A sound that already has an open player keeps it, letting processQueue restart it without
	 * rebuilding.
	 */
	private static void startPlayer(int channel, int sound, int priority) throws IOException, MediaException {

		if (playerState[channel] == 2 && playerPriority[channel] < priority)
			return;

		if (playingSound[channel] == sound && playerState[channel] != 0)
			return;

		// After closing, players[channel] is null, so a new player is built from the stored bytes;
		// missing bytes leave the channel closed.
		closePlayer(channel);

		if (players[channel] == null) {
			if (soundData[sound] != null)
				players[channel] = Manager.createPlayer(new ByteArrayInputStream(soundData[sound]), DataReader.getContentType(soundTypes[sound]));
			else
				return;
		}

		if (players[channel] == null)
			return;

		players[channel].realize();
		players[channel].prefetch();
		// State 1 is what case 3 in processQueue needs before it starts playback.
		playerState[channel] = 1;
		playingSound[channel] = sound;
	}

	/**
	 * Resets the master volume to 100 and reapplies each channel's stored level as
	 * vol*volume*100/10000, which is vol at volume 100: 80 gives 80. A failure on one channel is
	 * ignored.
	 */
	static void applyVolume(int id) {
		if (!initialized)
			return;

		volume = 100;
		int channel = 0;

		try {
			for (; channel < channelCount; channel++) {
				int level = playerVolume[channel];

				if (initialized && players[channel] != null) {
					try {
						if (players[channel] != null)
							((VolumeControl)players[channel].getControl("VolumeControl")).setLevel(level * volume * 100 / 10000);
					} catch (Exception exception) {
					}
				}
			}

		} catch (Exception exception) {
		}
	}

	static void resumeThread()
	{
		if (soundThread != null && !soundThread.isAlive())
			soundThread.start();
	}

	/**
	 * The processing flag, claimed under the class lock, stops the polling thread and a direct
	 * call from stopAll from draining at once; the caller that loses simply returns.
	 */
	private static void processQueue()
	{
		if (!initialized)
			return;
		synchronized (Sprite.class) {
			if (processing)
				return;
			processing = true;
		}

		for (int channel = 0; channel < channelCount; channel++) {
			dequeue(channel, command);

			if (command[5] > 0) {
				// A channel marked playing whose player is no longer STARTED goes back to 1, so a
				// finished sound stops blocking new plays by priority.
				if (playerState[channel] == 2) {
					boolean playing;
					try {
						if (!initialized) {
							playing = false;
						} else if (channel < channelCount && players[channel] != null) {

							if (players[channel].getState() == Player.STARTED)
								playing = true;
							else
								playing = false;
						} else
							playing = false;
					} catch (Exception exception) {
						playing = false;
					}
					if (!playing)
						playerState[channel] = 1;
				}
				// Keeps dequeuing until the channel is empty, so commands added during the pass
				// run in the same pass.
				while (command[5] > 0) {

					// Commands: 1 prepare, 2 close, 3 play, 4 stop, 5 pause, 6 resume
					try {
						// A failing command's exception is swallowed so the rest of the queue
						// still runs.
						switch (command[0]) {
						case 1:
							startPlayer(channel, command[1], command[2]);
							break;

						case 2:
							closePlayer(channel);
							break;

						case 3:
							int sound = command[1];
							int priority = command[2];
							int loops = command[4];
							int vol = command[3];

							// While DataReader.suspended is set, a play command is consumed
							// without playing and is not retried.
							if (DataReader.suspended) {
								break;
							}

							startPlayer(channel, sound, priority);

							if (DataReader.suspended) {
								break;
							}

							// Only a player left ready by startPlayer starts; a refused or missing
							// sound leaves the state at 2 or 0.
							if (playerState[channel] == 1 && players[channel] != null) {
								// Loops 0 becomes -1, which MMAPI treats as endless looping.
								if (loops == 0)
									players[channel].setLoopCount(-1);
								else {
									players[channel].setLoopCount(loops);
								}

								((VolumeControl)players[channel].getControl("VolumeControl")).setLevel(vol * volume * 100 / 10000);

								// Rewinds so a reused player plays from the start.
								players[channel].setMediaTime(0L);
								players[channel].start();
								playerState[channel] = 2;
								// The stored volume feeds applyVolume, and the stored priority
								// feeds the check in startPlayer.
								playerVolume[channel] = vol;
								playerLoops[channel] = loops;
								playerPriority[channel] = priority;
								playingSound[channel] = sound;
							}
							break;

						case 4:
							// Stop also closes the player, so the next play rebuilds it from the
							// bytes.
							if (players[channel] != null) {
								players[channel].stop();
								playerState[channel] = 1;
								closePlayer(channel);
							}
							break;

						case 5:
							// Pause and resume move only between states 2 and 3; in other states
							// they do nothing.
							if (playerState[channel] == 2 && players[channel] != null) {
								players[channel].stop();
								playerState[channel] = 3;
							}
							break;

						case 6:
							if (playerState[channel] == 3 && players[channel] != null) {
								players[channel].start();
								playerState[channel] = 2;
							}
							break;

						default: break;
						}
					}	catch (Exception exception)
					{ }

					dequeue(channel, command);
				}
			}
		}
		processing = false;
	}

	public void run() {
		// Drains the queue, then sleeps 83 ms, for as long as soundThread is non-null.
		while (soundThread != null) {
			processQueue();

			try {
				Thread.sleep(83);
			} catch (Exception exception) {}
		}
	}

	/**
	 * Stops, deallocates and closes in that order, then marks the channel closed; the state resets
	 * even when no player exists.
	 */
	private static void closePlayer(int channel) throws MediaException
	{
		if (!initialized)
			return;

		if (players[channel] != null) {
			players[channel].stop();
			players[channel].deallocate();
			players[channel].close();
			players[channel] = null;
		}
		playerState[channel] = 0;
		playingSound[channel] = -1;
	}

	/**
	 * Reports channel 0, the one playSound uses; -1 when nothing is open there.
	 */
	static int currentSound()
	{
		if (!initialized)
			return -1;

		if (playingSound != null)
			return playingSound[0];
		else
			return -1;
	}

	/**
	 * Queues a stop on each channel; while DataReader.suspended is set it also drains the queue
	 * directly, and that call returns at once if the thread is mid-pass.
	 */
	static void stopAll()
	{
		try {
			for (int i = 0; i < channelCount; i++)
				stopChannel(i);

			if (DataReader.suspended)
				processQueue();
			if (DataReader.suspended)
				processQueue();
		}
		 catch (Exception exception) {}
	}

	/**
	 * layerMetrics holds view width and height in [0] and [1] (400 by 240) and tile width and
	 * height in [2] and [5] (20 each).
	 */
	static void initLayers()
	{
		layerMetrics = new int[8];

		layerState = new int[layerCount][layerSlots];
		layerImages = new ImageWrapper[layerCount][1];
		layerGraphics = new Graphics[layerCount][1];
		layerData = new byte[layerCount][2][];
		layerRenderers = new TextLayout[layerCount];
		layerMetrics[2] = 20;
		layerMetrics[4] = 0;
		layerMetrics[5] = 20;
		layerMetrics[7] = 0;
		layerRegions = new int[layerCount][regionCount][4];
		layerMetrics[0] = 400;
		layerMetrics[1] = 240;
		graphicsReady = true;
	}

	/**
	 * True when any bit of flag is set, so a mask such as 273 tests bits 1, 16 and 256 together.
	 */
	private static boolean hasFlag(int index, int flag)
	{
		if ((layerState[index][15] & flag) != 0)
			return true;

		return false;
	}

	private static void setFlag(int flag, boolean state) {
		if (state)
			layerState[3][15] |= flag;
		else
			layerState[3][15] &= ~flag;
	}

	/**
	 * Sets up layer 3 only: tile values in layerData[3][0], per-tile flags in [1], map size in
	 * tiles from the shorts at offsets 0 and 2 of metadata, and map size in pixels in slots 5 and
	 * 6, so 50 by 30 tiles gives 1000 by 600.
	 */
	static void loadLayer(int id, byte[] metadata, byte[] tiles, byte[] events, TextLayout layer) {
		if (!graphicsReady)
			return;
		// defer false keeps the existing buffer image, which is reused below if its size still
		// matches.
		allocLayer(3, false);
		layerState[3][18] = layerState[3][19] = 0;
		layerState[3][18] = layerMetrics[0];
		layerState[3][19] = layerMetrics[1];
		layerData[3][0] = tiles;
		layerData[3][1] = events;
		layerState[3][2] = DataReader.readShort(metadata, 0);
		layerState[3][3] = DataReader.readShort(metadata, 2);
		layerState[3][5] = layerState[3][2] * layerMetrics[2];
		layerState[3][6] = layerState[3][3] * layerMetrics[5];

		layerRenderers[3] = layer;
		int layerWidth = layerState[3][18];
		int layerHeight = layerState[3][19];

		int xMod = layerWidth % layerMetrics[2];
		int yMod = layerHeight % layerMetrics[5];

		// Buffer size is the view rounded down to whole tiles plus one tile, or two when the view
		// is not a tile multiple: 400 gives 420, 410 gives 440.
		layerState[3][7] = layerWidth - xMod + (1 + (xMod != 0 ? 1 : 0)) * layerMetrics[2];
		layerState[3][8] = layerHeight - yMod + (1 + (yMod != 0 ? 1 : 0)) * layerMetrics[5];

		// The image is created with slot 8 as width and slot 7 as height, and the size check uses
		// the same pairing; a failed allocation is ignored.
		if (layerImages[3][0] == null || layerImages[3][0].image.getWidth() != layerState[3][8] || layerImages[3][0].image.getHeight() != layerState[3][7])
		{
			try {
				layerImages[3][0] = new ImageWrapper(Image.createImage(layerState[3][8], layerState[3][7]));
				layerGraphics[3][0] = layerImages[3][0].image.getGraphics();
			} catch (Exception exception) { }
		}

		// Bit 128 is always set here because 64 was just set; the layer ends with bits 4, 16, 32,
		// 64 and 128 set and 1, 2 and 8 clear.
		setFlag(64, true);
 		setFlag(4, true);
		if(hasFlag(3, 64)) setFlag(128, true);
		
		// A buffered tile range of -1 makes the first buffered draw treat the visible rows as new.
		layerState[3][9] = layerState[3][10] = layerState[3][11] = layerState[3][12] = -1;

		// Slots 0 and 1 must both be 1 for drawLayer to draw; 16 and 17 are an offset added to the
		// scroll in 13 and 14.
		layerState[3][0] = 1;
		layerState[3][1] = 1;
		layerState[3][13] = 0;
		layerState[3][14] = 0;

		layerState[3][16] = 0;
		layerState[3][17] = 0;

		setFlag(1, false);
		setFlag(16, true);
		setFlag(2, false);
		setFlag(32, true);

		setFlag(8, false);
	}

	static void enableLayer(int index)
	{
		// The fresh state is all zeros, so drawLayer skips this layer until slots 0 and 1 are set
		// to 1.
		allocLayer(index, true);
	}

	private static void allocLayer(int layer, boolean defer)
	{
		if (!graphicsReady)
			return;

		layerState[layer] = new int[layerSlots];
		if (defer) {
			layerImages[layer] = new ImageWrapper[1];
			layerGraphics[layer] = new Graphics[1];
		}

		layerData[layer] = new byte[2][];

		layerRenderers[layer] = null;
	}

	/**
	 * Layer -1 draws layers 0 to 3 in order, so higher indexes paint over lower ones. The view
	 * size is divided by scalePercent: at 200 a 400-pixel view covers 200 map pixels.
	 */
	static void drawLayer(Graphics graphics, int x, int y, int layer) {

		if (!graphicsReady)
			return;

		if (layer == -1) {
			for (int index = 0; index < layerCount; index++) {
				drawLayer(graphics, x, y, index);
			}
			return;
		}

		int layerWidth = layerState[layer][18] * 100 / scalePercent;
		int layerHeight = layerState[layer][19] * 100 / scalePercent;

		if (layerWidth == 0) {
			layerState[layer][18] = layerMetrics[0];
			layerWidth = layerState[layer][18];
		}
		if (layerHeight == 0) {
			layerState[layer][19] = layerMetrics[1];
			layerHeight = layerState[layer][19];
		}

		if (layerState[layer][0] == 1 && layerState[layer][1] == 1) {

			int posX = layerState[layer][13] + layerState[layer][16];
			int posY = layerState[layer][14] + layerState[layer][17];

			if (hasFlag(layer, 4)) {

				boolean hasClip = false;
				int clipX = 0; int clipY = 0;
				int clipWidth = 0; int clipHeight = 0;

				hasClip = graphics != null;
				if (hasClip) {
					clipX = DataReader.getClipX(graphics, true);
					clipY = DataReader.getClipY(graphics, true);
					clipWidth = DataReader.getClipWidth(graphics, true);
					clipHeight = DataReader.getClipHeight(graphics, true);
				}

				if (hasFlag(layer, 128))
					regionIndex = 0;

				int adjustedX = posX;
				int adjustedY = posY;

				// Shifting a negative value by one tile makes the division round down: posX -5
				// gives tile -1, not 0.
				if (adjustedX < 0)
					adjustedX -= layerMetrics[2];

				if (adjustedY < 0)
					adjustedY -= layerMetrics[5];

				int startX = adjustedX / layerMetrics[2];
				int startY = adjustedY / layerMetrics[5];
				// The range spans as many tiles as the buffer holds: 420 / 20 is 21, so endX is
				// startX + 20.
				int endX = startX + layerState[layer][7] / layerMetrics[2] - 1;
				int endY = startY + layerState[layer][8] / layerMetrics[5] - 1;

				int newStartYValue = 0; int newEndYValue = 0;

				int newStartX; int newEndX;

				// Work out which tile rows became visible since the last draw.
				if (layerState[layer][10] != startY || layerState[layer][12] != endY)
				{
					// When the range moved to higher rows, only rows after the old end are new, or
					// every row if the ranges do not overlap; moving to lower rows works the same
					// from the old start. Old 0..13 and new 2..15 draw rows 14..15.
					if (layerState[layer][10] < startY || layerState[layer][12] < endY) {

						if (layerState[layer][12] < startY) {
							newStartYValue = startY; newEndYValue = endY;
						} else {
							newStartYValue = (layerState[layer][12] + 1);
							newEndYValue = endY;
						}
					} else if (layerState[layer][10] > endY) {
						newStartYValue = startY; newEndYValue = endY;
					} else {
						newStartYValue = startY;
						newEndYValue = layerState[layer][10] - 1;
					}
				}

				// New columns are found the same way but drawn only over rows already buffered;
				// rows that just appeared are drawn full width below, so the corner is painted
				// once.
				if (layerState[layer][9] != startX || layerState[layer][11] != endX)
				{
					if (layerState[layer][9] < startX || layerState[layer][11] < endX) {

						if (layerState[layer][11] < startX) {
							newStartX = startX; newEndX = endX;
						} else {
							newStartX = (layerState[layer][11] + 1);
							newEndX = endX;
						}
					} else if (layerState[layer][9] > endX) {
						newStartX = startX; newEndX = endX;
					} else {
						newStartX = startX; newEndX = layerState[layer][9] - 1;
					}

					int extraHeight = endY - startY;
					int heightOffset = startY;

					// New rows at the top are skipped by moving the start past them; new rows at
					// the bottom are cut from the end.
					if (layerState[layer][10] != startY || layerState[layer][12] != endY)
					{
						if (layerState[layer][10] >= startY && layerState[layer][12] >= endY) {

							extraHeight -= newEndYValue - newStartYValue + 1;
							heightOffset += newEndYValue - newStartYValue + 1;
						} else {
							extraHeight -= newEndYValue - newStartYValue + 1;
						}
					}

					// drawTiles takes width and height one less than the tile counts, so 0 still
					// draws one row.
					if (extraHeight >= 0)
						drawTiles(layerGraphics[layer][0], layer, newStartX, heightOffset, newEndX - newStartX, extraHeight, 0, 0);

					layerState[layer][9] = startX;
					layerState[layer][11] = endX;
				}

				if (layerState[layer][10] != startY || layerState[layer][12] != endY)
				{
					drawTiles(layerGraphics[layer][0], layer, startX, newStartYValue, endX - startX, newEndYValue - newStartYValue, 0, 0);

					layerState[layer][10] = startY;
					layerState[layer][12] = endY;
				}

				if (hasClip) {

					// With none of bits 1, 16 and 256 set, the position is held inside the map and
					// the screen origin moves instead; otherwise posX is raised by buffer widths
					// until it is non-negative.
					if (!(hasFlag(layer, 273))) {

						if (posX < 0) {

							x -= posX;
							posX = 0;

						} else if (posX > layerState[layer][5] - layerWidth) {

							x -= posX - (layerState[layer][5] - layerWidth);
							posX = layerState[layer][5] - layerWidth;
						}

					} else {

						for (; posX < 0; posX += layerState[layer][7]);
					}

					if (!(hasFlag(layer, 290))) {

						if (posY < 0) {

							y -= posY;
							posY = 0;

						} else if (posY > layerState[layer][6] - layerHeight) {

							y -= posY - (layerState[layer][6] - layerHeight);
							posY = layerState[layer][6] - layerHeight;
						}

					} else {

						for (; posY < 0; posY += layerState[layer][8]);
					}

					// dX and srcWidth are where the view's left and right edges fall in the ring
					// buffer. With a 420 buffer, 400 view and posX 400: dX 400, srcWidth 380, so
					// two pieces are drawn, 20 pixels from 400 and 380 from 0.
					int dX = posX % layerState[layer][7];
					int dY = posY % layerState[layer][8];

					int srcWidth = (posX + layerWidth) % layerState[layer][7];
					int srcHeight = (posY + layerHeight) % layerState[layer][8];

					// The clip is restored before each piece because drawRegion narrows it.
					DataReader.setClip(graphics, clipX, clipY, clipWidth, clipHeight, true);

					// The buffer wraps around, so the view may need up to four pieces.
					if (srcWidth > dX) {

						if (srcHeight > dY) {

							drawRegion(graphics, layer, dX, dY, layerWidth, layerHeight, x, y, clipX, clipY, clipWidth, clipHeight);

						} else {

							drawRegion(graphics, layer, dX, dY, layerWidth, layerHeight - srcHeight, x, y, clipX, clipY, clipWidth, clipHeight);

							DataReader.setClip(graphics, clipX, clipY, clipWidth, clipHeight, true);

							drawRegion(graphics, layer, dX, 0, layerWidth, srcHeight, x, layerHeight - srcHeight + y, clipX, clipY, clipWidth, clipHeight);
						}

					} else if (srcHeight > dY) {

						drawRegion(graphics, layer, dX, dY, layerWidth - srcWidth, layerHeight, x, y, clipX, clipY, clipWidth, clipHeight);

						DataReader.setClip(graphics, clipX, clipY, clipWidth, clipHeight, true);

						drawRegion(graphics, layer, 0, dY, srcWidth, layerHeight, layerWidth - srcWidth + x, y, clipX, clipY, clipWidth, clipHeight);

					} else {

						drawRegion(graphics, layer, dX, dY, layerWidth - srcWidth, layerHeight - srcHeight, x, y, clipX, clipY, clipWidth, clipHeight);

						DataReader.setClip(graphics, clipX, clipY, clipWidth, clipHeight, true);

						drawRegion(graphics, layer, dX, 0, layerWidth - srcWidth, srcHeight, x, layerHeight - srcHeight + y, clipX, clipY, clipWidth, clipHeight);

						DataReader.setClip(graphics, clipX, clipY, clipWidth, clipHeight, true);

						drawRegion(graphics, layer, 0, dY, srcWidth, layerHeight - srcHeight, layerWidth - srcWidth + x, y, clipX, clipY, clipWidth, clipHeight);

						DataReader.setClip(graphics, clipX, clipY, clipWidth, clipHeight, true);

						drawRegion(graphics, layer, 0, 0, srcWidth, srcHeight, layerWidth - srcWidth + x, layerHeight - srcHeight + y, clipX, clipY, clipWidth, clipHeight);
					}

					DataReader.setClip(graphics, clipX, clipY, clipWidth, clipHeight, true);
				}
			} else if (graphics != null) {

				// Unbuffered layers redraw every visible tile straight to graphics on each call.
				int adjustedX = posX;
				int adjustedY = posY;

				if (adjustedX < 0)
					adjustedX -= layerMetrics[2];
				if (adjustedY < 0)
					adjustedY -= layerMetrics[5];

				int tileX = adjustedX / layerMetrics[2];
				int tileY = adjustedY / layerMetrics[5];
				int tileWidth = layerWidth / layerMetrics[2];
				int tileHeight = layerHeight / layerMetrics[5];

				// Counts round up, and drawTiles draws one more than it is given: a 400-pixel view
				// passes 20 and gets 21 tiles, covering a partly visible tile.
				if (tileWidth * layerMetrics[2] < layerWidth) tileWidth++;
				if (tileHeight * layerMetrics[5] < layerHeight) tileHeight++;

				// The destination is offset by how far posX lies into its first tile: posX 30
				// gives tile 1 drawn at x - 10.
				drawTiles(graphics, layer, tileX, tileY, tileWidth, tileHeight, tileX * layerMetrics[2] - posX + x, tileY * layerMetrics[5] - posY + y);
			}
		}
	}

	private static void drawRegion(Graphics graphics, int layer, int startX, int startY, int width, int height, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight)
	{
		// Pieces wholly outside the clip are skipped; the rest narrow the clip to the piece before
		// the buffer image is drawn.
		if (x <= clipX + clipWidth && y <= clipY + clipHeight && x + width >= clipX && y + height >= clipY)
		{
			DataReader.clipRect(graphics, x, y, width, height, true);
			DataReader.drawImage(graphics, layerImages[layer][0], startY - y + TextLayout.screenHeight - layerState[layer][8], x - startX);
		}
	}

	/**
	 * Paints width+1 columns by height+1 rows of tiles from (startX, startY) at pixel x, y; for a
	 * buffered layer the position wraps inside the buffer image.
	 */
	private static void drawTiles(Graphics graphics, int layer, int startX, int startY, int width, int height, int x, int y) {

		boolean buffered = hasFlag(layer, 4);
		boolean wrapsColumns = hasFlag(layer, 1);

		boolean wrapsRows = hasFlag(layer, 2);

		int layerWidth = layerState[layer][2];
		int layerHeight = layerState[layer][3];

		int tileWidth = layerMetrics[2];
		int tileHeight = layerMetrics[5];

		int tilesCount = layerWidth * layerHeight;

		// TextLayout.screenHeight holds the buffer height while drawing into the buffer; every
		// return below restores DataReader.displayHeight.
		if (buffered) TextLayout.screenHeight = layerState[layer][8];
 		
		if (buffered) {

			// Example: startX 22 with 20-pixel tiles and a 420 buffer gives 440 % 420 = 20.
			x += startX * layerMetrics[2] % layerState[layer][7];
			y += startY * layerMetrics[5] % layerState[layer][8];

			if (x < 0) x += layerState[layer][7];
			if (y < 0) y += layerState[layer][8];
		}

		// Wrapping maps the start column into the map; otherwise, unless bit 16 is set, a negative
		// start moves the destination right and shortens the row, and width is cut so the last
		// column is the map's last.
		if (wrapsColumns) {

			for (; startX < 0; startX += layerWidth);
			for (; startX >= layerWidth; startX -= layerWidth);

		} else if (!hasFlag(layer, 16)) {

			if (startX < 0) {
				x -= startX * tileWidth;
				width += startX;
				startX = 0;
				if (buffered && x >= layerState[layer][7]) x = 0;
			}

			if (startX + width >= layerWidth)
				width = layerWidth - startX - 1;

			if (width < 0) {
				TextLayout.screenHeight = DataReader.displayHeight;
				return;
			}
		}

		if (wrapsRows) {

			for (; startY < 0; startY += layerHeight);

			for (; startY >= layerHeight; startY -= layerHeight);

		} else if (!(hasFlag(layer, 32))) {

			if (startY < 0) {
				y -= startY * tileHeight;
				height += startY;
				startY = 0;
				if (buffered && y >= layerState[layer][8]) y = 0;
			}

			if (startY + height >= layerHeight)
				height = layerHeight - startY - 1;

			if (height < 0) {
				TextLayout.screenHeight = DataReader.displayHeight;
				return;
			}
		}

		int destX = x; int destY = y;

		while (height-- >= 0) {

			destX = x;
			int lengthX = width;
			int gridIndex = startX;

			while (lengthX-- >= 0) {

				int tileIndex; int tileValue;

				// Tiles are row-major 16-bit values in set 0; an index past the map or the value
				// 65535 is skipped. Set 1, when present, gives one flag byte per tile.
				if ((tileIndex = gridIndex + startY * layerWidth) < tilesCount && (tileValue = tileAt(layer, 0, tileIndex, true)) != 65535) {

					int tileFlags = 0;

					if (layerData[layer][1] != null) tileFlags = tileAt(layer, 1, tileIndex, false);

					// A scale other than 100 turns DataReader's scale effect on around each tile
					// and off after it.
					if (scalePercent != 100) {

						DataReader.enableEffect(13, false);
						DataReader.effectParams[13][1] = scalePercent;

						DataReader.PFX_Scale_SetScalePosition(true);
					}

					// A renderer without cells draws the raw glyph at tile size; otherwise bit 1
					// adds a tile width to x, bit 2 a tile height to y, and bit 4 then moves x by
					// a tile height, backward when bit 1 is set.
					if (layerRenderers[layer].getCellCount() == 0) {
						layerRenderers[layer].drawGlyphRaw(graphics, tileValue, destX, destY, tileFlags, tileWidth, tileHeight);
						
					} else {

						int offsetX = destX; int offsetY = destY;

						if ((tileFlags & 0x1) != 0) offsetX += tileWidth;
 						if ((tileFlags & 0x2) != 0) offsetY += tileHeight;
						
						if((tileFlags & 0x4) != 0)
						{
							if ((tileFlags & 0x1) != 0)
								offsetX -= tileHeight;
				    			else
				    				offsetX += tileHeight;			
						}
						
						layerRenderers[layer].drawGlyphCell(graphics, tileValue, offsetX, offsetY, tileFlags);
					}

					if (scalePercent != 100) {
						DataReader.PFX_Scale_SetScalePosition(false);
						DataReader.disableEffect(13, false);
					}
				}

				destX += tileWidth;

				// Rows stop at the map edge unless columns wrap; inside the buffer the destination
				// wraps back to 0.
				if (++gridIndex >= layerWidth) {
					if (!wrapsColumns) break;
					gridIndex = 0;
				}

				if (buffered && destX >= layerState[layer][7]) destX = 0;
			}

			destY += tileHeight;

			if (++startY >= layerHeight) {
				if (!wrapsRows) break;
				startY = 0;
			}

			if (buffered && destY >= layerState[layer][8]) destY = 0;
		}

		// Bit 128 records where this call wrote in the buffer as up to four rectangles, split at
		// the buffer edges and appended at regionIndex. If destX ended past x the row did not wrap
		// and one span x..destX is kept; otherwise x to the buffer width plus 0..destX.
		if (hasFlag(layer, 128)) {

			int boundX1; int boundX2; int boundY1; int boundY2;

			if (destX > x) {
				boundX1 = destX;
				boundX2 = 0;
			} else {
				boundX1 = layerState[layer][7];
				boundX2 = destX;
			}

			if (destY > y) {
				boundY1 = destY;
				boundY2 = 0;
			} else {
				boundY1 = layerState[layer][8];
				boundY2 = destY;
			}

			for (int boundIndex = 0; boundIndex < 4; boundIndex++) {

				// Pieces 1 and 3 exist only when columns wrapped, pieces 2 and 3 only when rows
				// wrapped.
				if ((boundIndex == 1 || boundIndex == 3) && boundX2 == 0) continue;

				if ((boundIndex == 2 || boundIndex == 3) && boundY2 == 0) continue;

				int rectX = boundIndex == 0 || boundIndex == 2 ? x : 0;

				int rectY = boundIndex == 0 || boundIndex == 1 ? y : 0;

				int rectWidth = boundIndex == 0 || boundIndex == 2 ? boundX1 - x : boundX2;

				int rectHeight = boundIndex == 0 || boundIndex == 1 ? boundY1 - y : boundY2;

				layerRegions[layer][regionIndex][0] = rectX;
				layerRegions[layer][regionIndex][1] = rectY;
				layerRegions[layer][regionIndex][2] = rectWidth;
				layerRegions[layer][regionIndex][3] = rectHeight;

				regionIndex++;
			}
		}

		TextLayout.screenHeight = DataReader.displayHeight;
	}

	/**
	 * Bit 8 measures y from the map bottom: with a 600-pixel map and 240 view, y 0 stores 360.
	 * Bits 16 and 32 keep the view inside the map, e.g. x at most 599 for a 1000-pixel map and 400
	 * view.
	 */
	static final void setScroll(int layer, int x, int y) {
		layerState[layer][13] = x;
		layerState[layer][14] = hasFlag(layer, 8) ? layerState[layer][6] - layerMetrics[1] - y : y;

		if (hasFlag(layer, 16))
			if (layerState[layer][13] < 0)
				layerState[layer][13] = 0;
			else if (layerState[layer][13] + layerMetrics[0] >= layerState[layer][5])
				layerState[layer][13] = layerState[layer][5] - layerMetrics[0] - 1;

		if (hasFlag(layer, 32))
			if (layerState[layer][14] < 0)
				layerState[layer][14] = 0;
			else if (layerState[layer][14] + layerMetrics[1] >= layerState[layer][6])
				layerState[layer][14] = layerState[layer][6] - layerMetrics[1] - 1;
	}

	/**
	 * Reads layer 2 and undoes the bit 8 inversion, returning the y given to setScroll when no
	 * clamping applied.
	 */
	static final int getScroll()
	{
		if (hasFlag(2, 8))
			return layerState[2][6] - layerMetrics[1] - layerState[2][14];

		return layerState[2][14];
	}

	/**
	 * Wide entries are 16-bit at byte offset index*2, narrow ones a single byte; both come back
	 * unsigned.
	 */
	private static int tileAt(int layer, int set, int index, boolean wide)
	{
		if (wide)
			return DataReader.readShort(layerData[layer][set], index << 1) & 0xFFFF;

		return layerData[layer][set][index] & 0xFF;
	}

	/**
	 * Per layer, 20 ints: 0-1 enable, 2-3 map tiles, 5-6 map pixels, 7-8 buffer size, 9-12
	 * buffered tile range, 13-14 scroll, 15 flag bits, 16-17 scroll offset, 18-19 view size.
	 */
	public static int[][] layerState;
	private static byte[][][] layerData;
	private static ImageWrapper[][] layerImages;
	private static Graphics[][] layerGraphics;
	private static TextLayout[] layerRenderers;
	/**
	 * Per layer, six x, y, width, height rectangles filled by drawTiles under bit 128.
	 */
	private static int[][][] layerRegions;
	private static int[] layerMetrics;

	private static Player[] players;
	private static int[] playingSound;
	private static int[] playerPriority;
	private static int[] playerState;
	private static int[] playerVolume;
	private static int[] playerLoops;

	private static int[] queue;
	private static int[] queueHead;
	private static int[] queueCount;

	private static int[] command;

	private static final int channelCount = 2;
	private static boolean initialized;
	/**
	 * Set while processQueue drains, so two drains never overlap.
	 */
	private static boolean processing;
	private static byte[][] soundData; private static int[] soundTypes;
	private static int soundCount; private static Thread soundThread;
	private static Sprite instance;

	private static boolean graphicsReady = false;
	private static int layerCount = 4; private static final int layerSlots = 20;
	private static int regionIndex; private static final int regionCount = 6;
	/**
	 * volume is the master percentage in the level formula; scalePercent divides the view size,
	 * with 100 meaning unscaled.
	 */
	private static int volume; public static int scalePercent = 100;
}
