public final class TableLoader {
    public int[][] pixels;
    public int width;
    public int height;
    private int bytesPerPixel;

    /**
     * Record layout: two skipped shorts, width, height, one type code per column, a marker byte,
     * then rows of cells.
     */
    public final TableLoader load(String fname, int recId) {
        DataReader.open(fname);
        int off = 0;
        byte[] data = DataReader.readBlock(recId);
        off += 2;
        off += 2;
        width = DataReader.readShort(data, off);
        off += 2;
        height = DataReader.readShort(data, off);
        off += 2;
        // The table is allocated before the height check, so an empty record still yields a
        // zero-row array.
        pixels = new int[height][width];
        if (height <= 0) {
            DataReader.close();
            return this;
        }
        byte[] dataT = new byte[width];
        for (char t = 0; t < width; t++)
            dataT[t] = data[off++];
        byte ty = data[off++];
        // Cell data is read only when the marker is 'H'; otherwise every cell stays zero.
        if (ty == 'H') {
            for (int i = 0; i < height; i++)
                for (int j = 0; j < width; j++) {
                    byte bytePixel = dataT[j];
                    // column type codes: 1/8 byte, 2/16 short, 4/32 int; unknown codes keep the previous width
                    int value;
                    switch (bytePixel) {
                        case 1:
                            bytesPerPixel = 1;
                            value = data[off];
                            break;
                        case 2:
                            bytesPerPixel = 2;
                            value = DataReader.readShort(data, off);
                            break;
                        case 4:
                            bytesPerPixel = 4;
                            value = DataReader.readInt(data, off);
                            break;
                        case 8:
                            bytesPerPixel = 1;
                            value = data[off] & 0xFF;
                            break;
                        case 16:
                            bytesPerPixel = 2;
                            value = DataReader.readShort(data, off);
                            break;
                        case 32:
                            bytesPerPixel = 4;
                            value = DataReader.readInt(data, off);
                            break;
                        default:
                            value = -1;
                            break;
                    }
                    pixels[i][j] = value;
                    // With an unknown type code the offset still advances by the previous column's
                    // size, or by 0 if no known code came earlier.
                    off += bytesPerPixel;
                }
        }
        DataReader.close();
        return this;
    }
}
