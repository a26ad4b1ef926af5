/**
 * Constant table of 26 small integer flags, read by type index.
 */
interface TypeTables {
	int[] typeFlags = {
			0, 0, 1, 2, 2, 0, 2, 0, 0, 1, 
			0, 1, 0, 1, 1, 0, 0, 1, 4, 0, 
			1, 0, 4, 0, 2, 0
	};
}
