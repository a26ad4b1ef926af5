/*
 * Scrolls multi-line text through a fixed window using a small ring of slots, each holding the
 * index of one source line to draw. setup splits the text on newlines, measures each line's
 * wrapped height with TextLayout to get its pixel offset, and sizes the ring. scrollBy moves the
 * offset and updates the slot for the line now reached. paint draws each occupied slot, shifted by
 * the offset.
 */
import javax.microedition.lcdui.Graphics;

public final class TextScroller
{
	private static TextLayout font = null;
	private int maxLines = 0;
	private int[] slotLines;
	private short[] lineOffsets;
	private int firstEmptyLine = -1;
	private int totalHeight = 0;
	private int top;
	private int left;
	private int lineHeight;
	private int viewHeight;
	private int viewWidth;
	private int visibleLineCount;
	private int slotCount;
	private String[] lines;
	private int currentSlot;
	private boolean enabled;
	private boolean buffered;
	private int lastSlotLine;
	private int scrollOffset;
	/**
	 * The text must contain fewer than 430 newlines. A line between two newlines becomes "", and
	 * lines after the last character stay null, so the first null entry marks the end of the text.
	 */
	public final void setup(String text, int x, int y, int lineH, int h, int defWidth, TextLayout layout)
	{
		top = x;
		left = y;
		lineHeight = lineH;
		viewHeight = h;
		viewWidth = defWidth;
		font = layout;
		enabled = true;
		buffered = true;
		maxLines = 430;
		String[] tempLines = new String[maxLines];
		int lineIdx = 0;
		char[] chars = text.toCharArray();
		for(int i = 0; i < chars.length;i++)
		{
			if(tempLines[lineIdx] == null)
				tempLines[lineIdx] = "";
			if(chars[i] == '\n') {
				lineIdx++;
			} else tempLines[lineIdx]+= chars[i];
		}
		lines = tempLines;
		// Divides viewWidth by lineHeight, rounding to the nearest whole line, and adds one spare.
		// For example, width 100 and line height 20 give (100+10)/20+1 = 6 slots.
		visibleLineCount = (viewWidth + lineHeight / 2) / lineHeight + 1;
		slotCount = visibleLineCount;

		reset();
		if (buffered) {
			slotLines = new int[slotCount];
			lineOffsets = new short[lines.length];
			int curHeight = 0;
			for (int i = 0; i < lineOffsets.length; i++) {
				if (lines[i] != null) {
					// The first value returned by layoutText is used as the wrapped row count. A
					// line of 3 rows at lineHeight 20 advances the next line's offset by 60.
					short qty = (short) font.layoutText(lines[i], viewHeight, false)[0];
					lineOffsets[i] = (short) curHeight;
					curHeight += (lineHeight + (qty - 1) * lineHeight);
				} else if (firstEmptyLine == -1 && lines[i] == null)
					firstEmptyLine = i;
			}
			totalHeight = curHeight;
			for (int i = 0; i < slotCount; i++)
				releaseSlot(i);
		}
	}
	// Slots form a ring buffer of visible lines; scrolling past either end wraps around.
	public final void scrollBy(int amount) {
		// Going below zero jumps the offset to totalHeight + viewWidth and clears every slot.
		// Going past that end calls reset, which returns the offset to zero.
		scrollOffset += amount;
		if (scrollOffset < 0) {
			if (enabled) {
				if (buffered)
					for (int i = 0; i < slotCount; i++)
						releaseSlot(i);
				scrollOffset = totalHeight + viewWidth;
			} else {
				scrollOffset = 0;
			}
		} else if (scrollOffset > totalHeight + viewWidth) {
			if (enabled) {
				reset();
			} else {
				scrollOffset = (maxLines + visibleLineCount) * lineHeight;
			}
		}
		// Picks the first line whose successor starts after scrollOffset. If there is none, it
		// falls back to the last non-null line.
		int slotLineIdx = firstEmptyLine - 1;
		for (int i = 0; i < firstEmptyLine - 1; i++)
			if (scrollOffset < lineOffsets[i + 1]) {
				slotLineIdx = i;
				break;
			}
		currentSlot = slotLineIdx % slotCount;
		if (slotLineIdx > lastSlotLine) {
			if (slotLineIdx < maxLines && slotLineIdx >= 0)
				assignSlot(slotLineIdx, currentSlot);
			else
				releaseSlot(currentSlot);
		} else if (slotLineIdx < lastSlotLine)
			if (slotLineIdx < slotCount - 1 || slotLineIdx > maxLines + slotCount)
				releaseSlot((currentSlot + 1) % slotCount);
			else {
				assignSlot(slotLineIdx - slotCount + 1, (currentSlot + 1) % slotCount);
			}
		lastSlotLine = slotLineIdx;
	}
	/**
	 * Every occupied slot's line is wrapped again on each call. It is placed at left + viewWidth +
	 * its offset - scrollOffset, so a larger scroll offset moves the text toward lower
	 * coordinates.
	 */
	public final void paint(Graphics g)
	{
		
		g.setClip(left - 30, top, viewWidth, viewHeight);
		if (buffered) {
			for (int i = 0; i < slotCount; i++)
				if (slotLines[i] > -1 && lines[slotLines[i]] != null) {
					short wrapped[] = font.layoutText(lines[slotLines[i]], viewHeight, false);
					font.drawLines(DataReader.currentFont, lines[slotLines[i]], wrapped, 200, left + viewWidth + lineOffsets[slotLines[i]] - scrollOffset, 0, -1, 1,-1);
				}
		}
	}
	/**
	 * Clears the slot and then stores the new line. Both writes are skipped when the scroller is
	 * not buffered.
	 */
	private void assignSlot(int lineToAssign, int slot) {
		releaseSlot(slot);
		if (buffered)
			slotLines[slot] = lineToAssign;
	}
	private void releaseSlot(int slot) {
		if (buffered)
			slotLines[slot] = -1;
	}
	/**
	 * lastSlotLine -1 makes the next scrollBy treat any line from 0 up as a forward move, so it
	 * fills the current slot.
	 */
	private void reset() {
		currentSlot = 0;
		lastSlotLine = -1;
		scrollOffset = 0;
	}
}
