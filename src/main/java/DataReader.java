import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The engine layer: lifecycle flags, the little-endian byte codec, packed resources, record-store
 * files, strings, and the drawing helpers. The game's view is 400x240 and the device screen is
 * that view turned by 90 degrees: a game point (x, y) lands on the device at
 * (TextLayout.screenHeight - y, x). Every helper below that takes game coordinates maps them so;
 * their trailing boolean is true at every call site and always means that mapping.
 */
final class DataReader {
	/**
	 * The static block sets matrix[18][1], [3] and [4] to 100, so the scale effect starts at 100
	 * percent on both axes.
	 */
	static int state;
	static boolean running;
	static boolean suspended;

	static Graphics screen;
	static Graphics screenGraphics;
	static Graphics currentFont;
	static Graphics target;
	static int displayHeight = 240;

	static int entryType;

	static int extFlags;
	static boolean accelerated;
	static int[][] matrix = new int[20][10];
	static int[][] effectParams = new int[20][10];
	static int rotationSteps = 360;
	static int rightAngle = 90;
	static boolean outFlag;
	static int outX, outY, outWidth, outHeight;

	private static final long startTime = System.currentTimeMillis();
	private static String packName;
	private static byte[][] packData;
	private static int[] packTypes;
	private static Hashtable strings;
	private static int alphaColor;
	private static int[] scratch;

	static {
		matrix[18][1] = 100;
		matrix[18][3] = 100;
		matrix[18][4] = 100;
	}

	/**
	 * Setting suspended ends the frame loop (run checks it) and stops tick from counting until
	 * resume clears it.
	 */
	static void pause() {
		suspended = true;
		Sprite.stopAll();
	}

	/**
	 * Once a second, from the Ticker: the clocks of the chosen quest's timed objectives run while
	 * the game is played. engagedMillis runs only while Engine.targetInFocus is set as well.
	 */
	static void tick() {
		if (suspended || !GameState.inGame || GameState.currentMode != 14 || QuestProgress.currentGroup < 0 || QuestProgress.currentSlot < 0
				|| !QuestProgress.anyTriggered())
			return;
		QuestProgress.questMillis += 1000;
		if (Engine.targetInFocus)
			QuestProgress.engagedMillis += 1000;
	}

	static int nowMillis() {
		// The elapsed time is cut to int, which holds up to 2^31 - 1 ms, about 24.8 days.
		return (int) (System.currentTimeMillis() - startTime);
	}

	static void logError(String message) {
		System.out.println(message);
	}

	// ---- byte codec (little-endian) ----

	static byte readByte(byte[] data, int offset) {
		return data[offset];
	}

	static short readShort(byte[] data, int offset) {
		// Only the low byte is masked. The high byte's sign carries into the short, so 0xFF 0xFF
		// reads as -1. Mask with 0xFFFF for 0 to 65535.
		return (short) (data[offset] & 0xFF | data[offset + 1] << 8);
	}

	static int readInt(byte[] data, int offset) {
		// The top byte needs no mask: shifting by 24 drops everything its sign extension would
		// set.
		return data[offset] & 0xFF | (data[offset + 1] & 0xFF) << 8 | (data[offset + 2] & 0xFF) << 16 | data[offset + 3] << 24;
	}

	static int writeByte(byte[] data, int offset, byte value) {
		data[offset] = value;
		return offset + 1;
	}

	static int writeShort(byte[] data, int offset, int value) {
		data[offset] = (byte) value;
		data[offset + 1] = (byte) (value >> 8);
		return offset + 2;
	}

	static int writeInt(byte[] data, int offset, int value) {
		// Low half first, then high half, so 0x12345678 is written as 78 56 34 12. The result is
		// offset + 4.
		return writeShort(data, writeShort(data, offset, value), value >> 16);
	}

	// ---- packs: u16 entry count, then per entry u8 type, u32 length and the bytes ----

	static void open(String name) {
		openArchive(name);
	}

	static byte[] readBlock(int index) {
		return readEntry(index);
	}

	static void close() {
		packName = null;
		packData = null;
		packTypes = null;
	}

	static void openArchive(String name) {
		// A second open of the same pack keeps the parsed entries. close clears packName, so the
		// next open reads the resource again.
		if (name.equals(packName))
			return;
		byte[] data = readResource(name);
		// The entry count is read unsigned, from 0 to 65535. The first entry header is at offset
		// 2.
		int count = readShort(data, 0) & 0xFFFF;
		packData = new byte[count][];
		packTypes = new int[count];
		int offset = 2;
		for (int i = 0; i < count; i++) {
			packTypes[i] = data[offset] & 0xFF;
			int length = readInt(data, offset + 1);
			// Past the 1-byte type and the 4-byte length. With count 1 and a 3-byte entry, the
			// data sits at 7..9.
			offset += 5;
			packData[i] = new byte[length];
			System.arraycopy(data, offset, packData[i], 0, length);
			offset += length;
		}
		packName = name;
	}

	/** The entry's bytes, or null past the last entry; entryType is the entry's type. */
	static byte[] readEntry(int index) {
		// An archive must be open first, because packData is null after close.
		if (index >= packData.length) {
			entryType = -1;
			return null;
		}
		entryType = packTypes[index];
		return packData[index];
	}

	/** Entry types of the sound archive: 1 MIDI, 2 WAV, 3 AMR, 4 MP3. */
	static String getContentType(int type) {
		switch (type) {
		case 2:
			return "audio/x-wav";
		case 3:
			return "audio/amr";
		case 4:
			return "audio/mpeg";
		// Type 1 and any unknown type are played as MIDI.
		default:
			return "audio/midi";
		}
	}

	static byte[] readResource(String name) {
		try {
			InputStream in = DataReader.class.getResourceAsStream(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			// Reads until the stream reports no more bytes.
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			// Any failure becomes an unchecked error naming the resource, including a missing one,
			// which gives a null stream.
			throw new RuntimeException("missing resource " + name);
		}
	}

	// ---- files: record 1 of the record store of that name ----

	static byte[] readFile(String name) {
		try {
			// With create false, a store that does not exist throws, and readFile returns null for
			// it.
			RecordStore store = RecordStore.openRecordStore(name, false);
			byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
			store.closeRecordStore();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	static void writeFile(String name, byte[] data) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, true);
		// The first record added to a new store gets id 1, which readFile reads. Later writes
		// replace that record.
		if (store.getNumRecords() == 0)
			store.addRecord(data, 0, data.length);
		else
			store.setRecord(1, data, 0, data.length);
		store.closeRecordStore();
	}

	// ---- strings: lines "id<TAB>text" of /text, UTF-8; a "\n" in a text is a line break ----

	static String text(int id) {
		// The whole /text file is parsed once, on the first lookup, and then kept.
		if (strings == null) {
			strings = new Hashtable();
			String all;
			try {
				all = new String(readResource("/text"), "UTF-8");
			} catch (java.io.UnsupportedEncodingException e) {
				throw new RuntimeException(e.toString());
			}
			int start = 0;
			while (start < all.length()) {
				int end = all.indexOf('\n', start);
				if (end < 0)
					end = all.length();
				int tab = all.indexOf('\t', start);
				// A line needs a non-empty id before a tab on that same line; other lines are
				// skipped.
				if (tab > start && tab < end) {
					StringBuffer text = new StringBuffer();
					for (int i = tab + 1; i < end; i++) {
						char c = all.charAt(i);
						if (c == '\\' && i + 1 < end && all.charAt(i + 1) == 'n') {
							text.append('\n');
							i++;
						} else if (c != '\r')
							text.append(c);
					}
					// If an id repeats, the later line replaces the earlier one in the table.
					strings.put(new Integer(Integer.parseInt(all.substring(start, tab))), text.toString());
				}
				start = end + 1;
			}
		}
		String text = (String) strings.get(new Integer(id));
		// An unknown id gives "" and never null.
		return text != null ? text : "";
	}

	static String getString(int id) {
		return text(id);
	}

	/** Puts args[i] where the text holds {i}. */
	static String format(String text, String[] args) {
		for (int i = 0; i < args.length; i++) {
			String marker = "{" + i + "}";
			int at;
			// Every occurrence is replaced. Args go in order, so a "{1}" inside args[0] is filled
			// in too. For example, "{0}/{1}" with 5 and 9 gives "5/9".
			while ((at = text.indexOf(marker)) >= 0)
				text = text.substring(0, at) + args[i] + text.substring(at + marker.length());
		}
		return text;
	}

	// ---- clip, in game coordinates ----

	static void setClip(Graphics g, int x, int y, int w, int h, boolean turned) {
		// The game rect (10, 20, 100, 8) becomes the device rect (screenHeight - 28, 10, 8, 100).
		g.setClip(TextLayout.screenHeight - y - h, x, h, w);
	}

	static void clipRect(Graphics g, int x, int y, int w, int h, boolean turned) {
		g.clipRect(TextLayout.screenHeight - y - h, x, h, w);
	}

	static int getClipX(Graphics g, boolean turned) {
		return g.getClipY();
	}

	static int getClipY(Graphics g, boolean turned) {
		// The device clip covers x from getClipX to getClipX + width - 1. Its right edge is the
		// game clip's top.
		return TextLayout.screenHeight - g.getClipX() - g.getClipWidth();
	}

	static int getClipWidth(Graphics g, boolean turned) {
		return g.getClipHeight();
	}

	static int getClipHeight(Graphics g, boolean turned) {
		return g.getClipWidth();
	}

	static int clipTop(Graphics g, boolean turned) {
		return getClipY(g, turned);
	}

	static int clipBottom(Graphics g, boolean turned) {
		return getClipHeight(g, turned);
	}

	// ---- primitives, in game coordinates ----

	static void fillRect(Graphics g, int x, int y, int w, int h, boolean turned) {
		g.fillRect(TextLayout.screenHeight - y - h, x, h, w);
	}

	static void drawRect(Graphics g, int x, int y, int w, int h, boolean turned) {
		// drawRect covers h + 1 device columns. The extra -1 keeps the outline on the columns
		// fillRect would cover, plus one.
		g.drawRect(TextLayout.screenHeight - 1 - y - h, x, h, w);
	}

	static void drawLine(Graphics g, int x1, int y1, int x2, int y2, boolean turned) {
		// A game y maps to screenHeight - 1 - y, so y = 0 lands on the last device column.
		g.drawLine(TextLayout.screenHeight - 1 - y1, x1, TextLayout.screenHeight - 1 - y2, x2);
	}

	/** Game angles turn with the view: 0 degrees (right) points down on the device. */
	static void drawArc(Graphics g, int x, int y, int w, int h, int start, int arc, boolean turned) {
		// MIDP measures angles counterclockwise from 3 o'clock. Taking off 90 makes game angle 0
		// point down on the device.
		g.drawArc(TextLayout.screenHeight - y - h, x, h, w, start - 90, arc);
	}

	static void fillArc(Graphics g, int x, int y, int w, int h, int start, int arc, boolean turned) {
		g.fillArc(TextLayout.screenHeight - y - h, x, h, w, start - 90, arc);
	}

	static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, boolean turned) {
		int top = TextLayout.screenHeight - 1;
		g.fillTriangle(top - y1, x1, top - y2, x2, top - y3, x3);
	}

	/** Sets the alpha (top byte) of a black translucent fill. */
	static void setAlpha(int alpha) {
		// Only the alpha byte is kept, with RGB 0, which gives a black fill.
		alphaColor = alpha & 0xFF000000;
	}

	static void setAlphaColor(int argb) {
		alphaColor = argb;
	}

	static void fillAlphaRect(Graphics g, int x, int y, int w, int h) {
		if (w <= 0 || h <= 0)
			return;
		// A new buffer is made on every call. It is already in device shape, so its scan is h.
		int[] pixels = new int[w * h];
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = alphaColor;
		drawRgb(g, pixels, 0, h, TextLayout.screenHeight - y - h, x, h, w, true);
	}

	// ---- images: these take device coordinates, already turned by TextLayout ----

	static void drawImage(Graphics g, ImageWrapper image, int x, int y) {
		g.drawImage(image.image, x, y, Graphics.TOP | Graphics.LEFT);
	}

	static void drawImage(Graphics g, ImageWrapper image, int w, int h, int transform, int x, int y) {
		g.drawRegion(image.image, 0, 0, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	static void drawImageAt(Graphics g, ImageWrapper image, int x, int y) {
		g.drawImage(image.image, x, y, Graphics.TOP | Graphics.LEFT);
	}

	static void readImagePixels(ImageWrapper image, int[] buffer, int scan, int w, int h) {
		image.image.getRGB(buffer, 0, scan, 0, 0, w, h);
	}

	// ---- ARGB pixels ----

	/** Pixels w x h at the game point (x, y); transform: 1 mirror x, 2 mirror y, then 4 turn 90 degrees clockwise. */
	static void drawPixelsSimple(Graphics g, int[] argb, int scan, int x, int y, int w, int h, boolean alpha, boolean alpha2, int transform) {
		drawPixels(g, argb, 0, scan, x, y, w, h, alpha, alpha2, transform, -1, true);
	}

	/**
	 * With turn set, as drawPixelsSimple from offset; otherwise the pixels are already turned
	 * and (x, y) is a device point.
	 */
	static void drawPixels(Graphics g, int[] argb, int offset, int scan, int x, int y, int w, int h, boolean alpha, boolean alpha2, int transform, int key,
			boolean turn) {
		if (!turn) {
			drawRgb(g, argb, offset, scan, x, y, w, h, alpha);
			return;
		}
		// Effect 13 is bit 18, as enableEffect(13) sets it.
		if ((extFlags & 1 << 18) != 0) {
			// the scale effect: the pixels and, with matrix[18][5] set, their place
			argb = processPixels(g, argb, x, y, w, h, transform, alpha, alpha2, true);
			// processPixels has already applied the transform, so its output is drawn plain, with
			// scan equal to its width.
			offset = transform = 0;
			scan = w = outWidth;
			h = outHeight;
			if (matrix[18][5] != 0) {
				// A percent of exactly 100 falls back to the per-axis values matrix[18][3] and
				// [4].
				x = x * (matrix[18][1] != 100 ? matrix[18][1] : matrix[18][3]) / 100;
				y = y * (matrix[18][1] != 100 ? matrix[18][1] : matrix[18][4]) / 100;
			}
		}
		// the device shows the transformed pixels turned once more, clockwise
		int deviceTransform = (transform & 4) != 0 ? (transform & 3) ^ 3 : transform | 4;
		int deviceW = (transform & 4) != 0 ? w : h;
		int deviceH = (transform & 4) != 0 ? h : w;
		// A 30x10 image with transform 0 at game (50, 100) becomes 10x30 on the device, at
		// (screenHeight - 110, 50).
		drawRgb(g, transform(argb, offset, scan, w, h, deviceTransform), 0, deviceW, TextLayout.screenHeight - y - deviceW, x, deviceW, deviceH, alpha);
	}

	/**
	 * Graphics.drawRGB, kept inside the clip, since the host's drawRGB neither clips nor blends:
	 * pixels with alpha go through an image, which the host draws blended.
	 */
	private static void drawRgb(Graphics g, int[] argb, int offset, int scan, int x, int y, int w, int h, boolean alpha) {
		if (alpha) {
			int[] pixels = argb;
			// createRGBImage reads the array as tightly packed w x h pixels, so an offset or scan
			// that differs needs a packed copy.
			if (offset != 0 || scan != w || argb.length != w * h) {
				pixels = new int[w * h];
				for (int row = 0; row < h; row++)
					System.arraycopy(argb, offset + row * scan, pixels, row * w, w);
			}
			g.drawImage(Image.createRGBImage(pixels, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
			return;
		}
		int left = Math.max(x, g.getClipX());
		int top = Math.max(y, g.getClipY());
		int right = Math.min(x + w, g.getClipX() + g.getClipWidth());
		int bottom = Math.min(y + h, g.getClipY() + g.getClipHeight());
		// With no overlap, nothing is drawn. The source start moves down (top - y) rows and right
		// (left - x) columns.
		if (left < right && top < bottom)
			g.drawRGB(argb, offset + (top - y) * scan + left - x, scan, left, top, right - left, bottom - top, false);
	}

	/** w x h pixels mirrored by bits 1 (x) and 2 (y), then turned 90 degrees clockwise by bit 4. */
	private static int[] transform(int[] argb, int offset, int scan, int w, int h, int transform) {
		boolean turn = (transform & 4) != 0;
		int outW = turn ? h : w;
		int outH = turn ? w : h;
		int[] out = new int[outW * outH];
		for (int oy = 0; oy < outH; oy++) {
			for (int ox = 0; ox < outW; ox++) {
				// a clockwise turn takes (mx, my) to (h - 1 - my, mx)
				int mx = turn ? oy : ox;
				int my = turn ? h - 1 - ox : oy;
				if ((transform & 1) != 0)
					mx = w - 1 - mx;
				if ((transform & 2) != 0)
					my = h - 1 - my;
				out[oy * outW + ox] = argb[offset + my * scan + mx];
			}
		}
		return out;
	}

	static int[] scratchArray(int size) {
		// The one buffer only grows and is never cleared. Each call can return the same array, so
		// callers share it.
		if (scratch == null || scratch.length < size)
			scratch = new int[size];
		return scratch;
	}

	static int scratchSize() {
		return scratch == null ? 0 : scratch.length;
	}

	static int hashInts(int[] values, int offset, int length, int seed) {
		int hash = seed;
		for (int i = offset; i < offset + length; i++)
			hash = hash * 31 + values[i];
		return hash;
	}

	// ---- effects: bit (id + 5) of extFlags is effect id; effect 13, bit 18, scales by matrix[18] ----

	static void enableEffect(int id, boolean unused) {
		// Effect 13 sets bit 18. Java takes shift counts mod 32, so id 27 would set bit 0.
		extFlags |= 1 << (id + 5);
	}

	static void disableEffect(int id, boolean unused) {
		extFlags &= ~(1 << (id + 5));
	}

	/** Scales by effectParams[13][1] percent, positions included, while on. */
	static void PFX_Scale_SetScalePosition(boolean on) {
		// While the effect is off, the percent is 100, so the axes fall back to matrix[18][3] and
		// [4].
		matrix[18][1] = on ? effectParams[13][1] : 100;
		matrix[18][5] = on ? 1 : 0;
	}

	/** Sine of an angle in rotationSteps per turn, times 1024. */
	static int trigFixed(int angle) {
		// The cast truncates toward zero. With 360 steps, 90 gives 1024 and 270 gives -1024.
		return (int) (Math.sin(angle * 2 * Math.PI / rotationSteps) * 1024);
	}

	/** The size of a w x h box turned by the angle whose cosine and sine (x1024) are given. */
	static void rotatePoint(int cos, int sin, int w, int h, int[] out) {
		// This is the bounding box. At 90 degrees (cos 0, sin 1024), a 30x10 box gives 10x30.
		out[0] = (Math.abs(w * cos) + Math.abs(h * sin)) >> 10;
		out[1] = (Math.abs(w * sin) + Math.abs(h * cos)) >> 10;
	}

	static void rotateVector(int cos, int sin, int x, int y, int[] out) {
		// The >> 10 rounds toward negative infinity, so -1.5 becomes -2.
		out[0] = (x * cos - y * sin) >> 10;
		out[1] = (x * sin + y * cos) >> 10;
	}

	/**
	 * Applies the transform and the scale of matrix[18] to w x h pixels drawn at (x, y); the
	 * result's size and place are left in outWidth, outHeight, outX, outY, and outFlag tells
	 * whether it has alpha.
	 */
	static int[] processPixels(Graphics g, int[] argb, int x, int y, int w, int h, int transform, boolean alpha, boolean semi, boolean draw) {
		// argb must be a packed w x h array from offset 0, because the scan passed here is w.
		int[] turned = transform(argb, 0, w, w, h, transform);
		if ((transform & 4) != 0) {
			int swap = w;
			w = h;
			h = swap;
		}
		int percent = matrix[18][1];
		// Sizes never drop below 1 pixel. For example, 10 wide at 50 percent gives 5.
		int scaledW = Math.max(1, w * (percent != 100 ? percent : matrix[18][3]) / 100);
		int scaledH = Math.max(1, h * (percent != 100 ? percent : matrix[18][4]) / 100);
		int[] out = new int[scaledW * scaledH];
		for (int row = 0; row < scaledH; row++)
			for (int column = 0; column < scaledW; column++)
				out[row * scaledW + column] = turned[(row * h / scaledH) * w + column * w / scaledW];
		outWidth = scaledW;
		outHeight = scaledH;
		outX = x;
		outY = y;
		outFlag = alpha || semi;
		return out;
	}
}
