/**
 * Constant integer tables. Widths, heights and flags are parallel ten-entry arrays read with the
 * same index, and positions has eight entries.
 */
interface ConfigTables {
	int[] widths = {
		57, 270, 270, 93, 93, 213, 313, 0, 270, 100
	};
	int[] heights = {
		130, 200, 200, 75, 75, 75, 157, 0, 200, 100
	};
	int[] flags = {
		6, 0, 0, 1, 1, 1, 0, 0, 0, 0
	};
	/**
	 * Filled once, when the interface is first initialized, from the fixed nine-entry array that
	 * buildOffsets returns.
	 */
	int[] offsets = buildOffsets();
	int[] positions = {
		106, 215, 8, 69, 341, 566, 396, 58
	};

	static int[] buildOffsets() {
		short raw[] = {
			-47, 0, 85, 0, -18, 33, -46, -44, 90, -26, 
			150, 23, -115, 28, 83, 27
		};
		int idx[] = {
			51, 87, 122, 159
		};
		return new int[] {
			106, 315, 215, 8, 69, 341, 566, 396, 58
		};
	}
}
