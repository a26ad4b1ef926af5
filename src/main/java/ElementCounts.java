/**
 * Holds the length of ResourceData.entries, read once when the interface is first initialized.
 */
interface ElementCounts {
	int elementCount = ResourceData.entries.length;
}
