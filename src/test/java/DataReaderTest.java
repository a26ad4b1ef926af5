/*
 * Checks DataReader's little-endian byte codec, its pack-entry and record-store file access,
 * TableLoader, text lookup and placeholder formatting, and drawing onto the turned 240x400 device
 * image. Phone.start runs the game once before the tests, so resources and record stores are
 * ready.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class DataReaderTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	@Test
	public void byteCodecIsLittleEndianAndSigned() {
		byte[] data = new byte[9];
		// writeByte returns the next offset, 1, which writeInt takes and advances by four to 5.
		// The int's lowest byte, 0x03, lands at data[1] and its top byte, 0x80, at data[4].
		int next = DataReader.writeInt(data, DataReader.writeByte(data, 0, (byte) -1), 0x80010203);
		assertEquals(5, next);
		assertEquals(-1, DataReader.readByte(data, 0));
		assertEquals(0x03, data[1]);
		assertEquals((byte) 0x80, data[4]);
		assertEquals(0x80010203, DataReader.readInt(data, 1));
		assertEquals(0x0203, DataReader.readShort(data, 1));
		// Bytes 0x01 then 0x80 at offset 3 form 0x8001, which as a signed short is -32767.
		assertEquals(-32767, DataReader.readShort(data, 3));
	}

	@Test
	public void packEntriesAndRecordStoreFilesReadBack() throws Exception {
		DataReader.openArchive("/3");
		// Entry 9 of the archive opened just above has type 1, which maps to the MIDI content
		// type.
		byte[] midi = DataReader.readEntry(9);
		assertEquals(1, DataReader.entryType);
		assertEquals("audio/midi", DataReader.getContentType(DataReader.entryType));
		assertEquals('M', midi[0]);
		assertNull(DataReader.readEntry(99));

		assertNull(DataReader.readFile("nofile"));
		DataReader.writeFile("testfile", new byte[] { 1, 2 });
		// The second write replaces the stored bytes rather than appending to them.
		DataReader.writeFile("testfile", new byte[] { 3, 4, 5 });
		assertArrayEquals(new byte[] { 3, 4, 5 }, DataReader.readFile("testfile"));
	}

	@Test
	public void tableLoaderReadsAQuestTable() {
		TableLoader table = new TableLoader().load("/16", 13);
		assertEquals(9, table.width);
		assertTrue(table.height >= 3);
		assertEquals(1, table.cells[0][0]);
		assertEquals(-1, table.cells[2][5]);
	}

	@Test
	public void stringsAndFormat() {
		assertEquals("a 7 b 8", DataReader.format("a {0} b {1}", new String[] { "7", "8" }));
		assertTrue(DataReader.text(409).length() > 0);
		// A negative text index gives the empty string.
		assertEquals("", DataReader.text(-5));
	}

	@Test
	public void drawingLandsWhereTheTurnedScreenShowsIt() {
		Image image = Image.createImage(240, 400);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 240, 400);
		g.setColor(0xFF0000);
		// With the last argument true, the game point (10,20) lands at device x 240-20-1=219 and y
		// 10, while the untransformed spot (20,10) stays black.
		DataReader.fillRect(g, 10, 20, 1, 1, true);
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, 240 - 20 - 1, 10, 1, 1);
		assertEquals(0xFF0000, pixel[0] & 0xFFFFFF);
		image.getRGB(pixel, 0, 1, 20, 10, 1, 1);
		assertEquals(0, pixel[0] & 0xFFFFFF);

		// a 2x1 pixel row mirrored in x keeps its place and swaps its pixels
		DataReader.drawPixelsSimple(g, new int[] { 0xFF00FF00, 0xFF0000FF }, 2, 100, 50, 2, 1, false, false, 1);
		// Device row 100 shows the second colour and row 101 the first.
		image.getRGB(pixel, 0, 1, 240 - 50 - 1, 100, 1, 1);
		assertEquals(0x0000FF, pixel[0] & 0xFFFFFF);
		image.getRGB(pixel, 0, 1, 240 - 50 - 1, 101, 1, 1);
		assertEquals(0x00FF00, pixel[0] & 0xFFFFFF);
	}
}
