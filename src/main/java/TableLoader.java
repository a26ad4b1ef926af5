/**
 * Loads an integer grid from one block of a named resource. It reads the width and height from a
 * fixed header, then one type code per column. If an 'H' marker follows, it decodes the cells row
 * by row, sizing each cell by its column's code. Each load opens and closes DataReader around the
 * read and returns this, so a call can be chained.
 */
public final class TableLoader {
    public int[][] cells;
    public int width;
    public int height;
    private int bytesPerCell;

    public final TableLoader load(String name, int recordId) {
        DataReader.open(name);
        int off = 0;
        byte[] data = DataReader.readBlock(recordId);
        // The first four header bytes are skipped unread. Width is read at offset 4 and height at
        // offset 6.
        off += 2;
        off += 2;
        width = DataReader.readShort(data, off);
        off += 2;
        height = DataReader.readShort(data, off);
        off += 2;
        cells = new int[height][width];
        // This branch is reached only when height is zero, because a negative height already makes
        // the allocation above throw. The empty grid is returned without reading the column types.
        if (height <= 0) {
            DataReader.close();
            return this;
        }
        byte[] columnTypes = new byte[width];
        for (int column = 0; column < width; column++)
            columnTypes[column] = data[off++];
        byte marker = data[off++];
        // With any other marker byte, the cells keep their default value of zero.
        if (marker == 'H') {
            for (int i = 0; i < height; i++)
                for (int j = 0; j < width; j++) {
                    byte typeCode = columnTypes[j];
                    // column type codes: 1/8 byte, 2/16 short, 4/32 int; unknown codes keep the previous width
                    int value;
                    switch (typeCode) {
                        case 1:
                            bytesPerCell = 1;
                            value = data[off];
                            break;
                        case 2:
                            bytesPerCell = 2;
                            value = DataReader.readShort(data, off);
                            break;
                        case 4:
                            bytesPerCell = 4;
                            value = DataReader.readInt(data, off);
                            break;
                        // Code 8 reads the byte unsigned, so a byte 0xFF becomes 255, while code 1
                        // gives -1.
                        case 8:
                            bytesPerCell = 1;
                            value = data[off] & 0xFF;
                            break;
                        case 16:
                            bytesPerCell = 2;
                            value = DataReader.readShort(data, off);
                            break;
                        case 32:
                            bytesPerCell = 4;
                            value = DataReader.readInt(data, off);
                            break;
                        default:
                            // The cell is set to -1. On a fresh loader bytesPerCell is still 0, so
                            // the offset does not advance past this cell.
                            value = -1;
                            break;
                    }
                    cells[i][j] = value;
                    off += bytesPerCell;
                }
        }
        DataReader.close();
        return this;
    }
}
