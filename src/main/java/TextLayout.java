import javax.microedition.lcdui.Graphics;

public final class TextLayout {
    public static int[] scratchPixelsA;
    private static int[] scratchPixelsB;

    private int glyphCount;
    private byte[] glyphOffsetX8;
    private byte[] glyphOffsetY8;
    private short[] glyphOffsetX16;
    private short[] glyphOffsetY16;
    private short[] glyphWidths;
    private short[] glyphHeights;
    private short[] shapeParams;
    private short[] shapeMap;
    private byte[] cellGroups;
    private short[] glyphAdvances;
    private byte[] glyphBoundsBytes;
    private short[] glyphBoundsShorts;
    private byte[] glyphBoundsAlt;
    private short[] glyphBoundsAltShorts;
    private short[] glyphIndexStarts;
    private byte[] glyphCodesByte;
    private short[] glyphCodesShort;
    private byte[] glyphFlags;
    private short[] glyphPosX;
    private short[] glyphPosY;
    private byte[] glyphLayerIds;
    private byte[] cellIds;
    private short[] cellOffsets;
    private byte[] cellCodesByte;
    private short[] cellCodesShort;
    private byte[] cellFlagBytes;
    private short[] cellXShort;
    private short[] cellYShort;
    private byte[] cellXByte;
    private byte[] cellYByte;
    private byte[] cellNibbles;
    private short[][] frameGlyphShorts;
    private short[][] frameGlyphShortsHi;
    private byte[][] frameGlyphBytes;
    private int activeFrame;
    private byte[] pixelData;
    private int[] pixelOffsets;
    private byte[][] pixelDataPerLayer;
    private int headerFlags;
    private int headerFlags2;
    private short[] layerExtras;
    private int[][][] paletteTable;
    private int paletteCount;
    private int[] palettesPerLayer;
    private int[] colorsPerLayer;
    private int[] currentPalettes;
    private boolean hasAlphaPixels;
    private boolean hasSemiAlpha;
    private int renderFlags;
    private short pixelFormat;
    private int[] decodeMasks;
    private int[] decodeShifts;
    public static int screenHeight = 240;
    private int[][][] cachedColorPixels;
    public ImageWrapper[][] cachedImages;
    private int drawDepth = 0;
    private static int[] rotationTable = {0, 2, 1, 3, 5, 7, 4, 6};
    private static final int[] mirrorXTable = {1, 0, 3, 2, 6, 7, 4, 5};
    private static final int[] mirrorYTable = {2, 3, 0, 1, 5, 4, 7, 6};
    private static final int[] rotateTable = {4, 5, 6, 7, 3, 2, 1, 0};
    private byte[] cellFlags;
    private byte[] cellGroupIndex;
    private int[] cellColors;
    private byte layerCount = 1;
    private static int boundsMinX;
    private static int boundsMinY;
    private static int boundsMaxX;
    private static int boundsMaxY;
    private static int[] tempBounds = new int[4];
    private static boolean gcEnabled = true;
    private int lastFrame = -1;
    private ImageWrapper[][] imageCache;
    private int[][] imageCacheKeys;
    private int renderLayer = -1;
    public static int[][] layerKeys;
    private static int[] layerCursors;
    private static int[] layerSizes;
    public static TextLayout[][] layerOwners;
    private static int savedPalette;
    public static int maxLineWidth;
    public static int textBlockHeight;
    public int lineHeight;
    public int lineGap;
    private int spaceWidth;
    private int ascentOffset;
    private boolean underline = false;
    private boolean bold = false;
    private short[][] charMap;
    private short charMapBuckets;
    private int scale = -1;
    private static short[] wrapBuffer;
    private static int wrapStart = -1;
    private static int wrapEnd = -1;
    private static int wrapLimit = -1;
    private static int drawFlagState = 0;
    private boolean releaseAfterLoad = true;

    public final void release() {
        glyphOffsetY16 = null;
        glyphOffsetX16 = null;
        glyphWidths = null;
        glyphHeights = null;
        glyphCodesShort = null;
        glyphCodesByte = null;
        cellGroups = null;
        cellCodesShort = null;
        cellCodesByte = null;
        cellIds = null;
        glyphAdvances = null;
        glyphBoundsBytes = null;
        glyphBoundsShorts = null;
        glyphBoundsAlt = null;
        glyphBoundsAltShorts = null;
        glyphIndexStarts = null;
        cellOffsets = null;
        if (frameGlyphShorts != null) {
            for (int set = 0; set < frameGlyphShorts.length; set++) {
                frameGlyphShorts[set] = null;
            }
            frameGlyphShorts = null;
        }
        if (frameGlyphBytes != null) {
            for (int set = 0; set < frameGlyphBytes.length; set++) {
                frameGlyphBytes[set] = null;
            }
            frameGlyphBytes = null;
        }
        if (frameGlyphShortsHi != null) {
            for (int set = 0; set < frameGlyphShortsHi.length; set++) {
                frameGlyphShortsHi[set] = null;
            }
            frameGlyphShortsHi = null;
        }
        if (paletteTable != null) {
            for (int layer = 0; layer < paletteTable.length; layer++) {
                paletteTable[layer] = null;
            }
            paletteTable = null;
        }
        if ((renderFlags & 1) != 0) {
            if (cachedColorPixels != null) {
                for (int palette = 0; palette < cachedColorPixels.length; palette++) {
                    if (cachedColorPixels[palette] != null) {
                        for (int module = 0; module < cachedColorPixels[palette].length; module++) {
                            cachedColorPixels[palette][module] = null;
                        }
                        cachedColorPixels[palette] = null;
                    }
                }
                cachedColorPixels = null;
                return;
            }
        } else if (cachedImages != null) {
            for (int palette = 0; palette < cachedImages.length; palette++) {
                cachedImages[palette] = null;
            }
            cachedImages = null;
        }
    }

    public final void load(byte[] data, int ignored) {
        int offset;
        if (data == null) {
            return;
        }
        try {
            if (gcEnabled) {
                System.gc();
            }
            // the first two bytes are skipped
            offset = 2;
            headerFlags = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8) + ((data[offset++] & 0xff) << 16)
                    + ((data[offset++] & 0xff) << 24);
            if ((headerFlags & 0x400000) != 0) {
                headerFlags2 = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8)
                        + ((data[offset++] & 0xff) << 16) + ((data[offset++] & 0xff) << 24);
            }

            // modules
            glyphCount = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
            if (glyphCount > 0) {
                if ((headerFlags & 0x20) != 0) {
                    glyphOffsetX16 = new short[glyphCount];
                    glyphOffsetY16 = new short[glyphCount];
                } else if ((headerFlags & 2) != 0) {
                    glyphOffsetX8 = new byte[glyphCount];
                    glyphOffsetY8 = new byte[glyphCount];
                }
                glyphWidths = new short[glyphCount];
                glyphHeights = new short[glyphCount];
                int shapeCount = 0;
                int shapeValueCount = 0;
                short[][] shapeValues = null;
                if ((headerFlags & 4) != 0) {
                    cellGroupIndex = new byte[glyphCount];
                }
                boolean readColor = false;
                boolean readOffset = false;
                boolean readSize = false;
                for (int module = 0; module < glyphCount; module++) {
                    boolean readArc = false;
                    boolean readTriangle = false;
                    boolean readTriple = false;
                    int kind = data[offset] & 0xff;
                    if (kind == 0) {
                        offset++;
                        readColor = false;
                        readOffset = true;
                        readSize = true;
                        if ((headerFlags & 4) != 0) {
                            cellGroupIndex[module] = data[offset++];
                        }
                    } else if (kind == 255) {
                        offset++;
                        ensureCellFlags(glyphCount);
                        setGlyphType(1, module);
                        offset = readColorRef(offset, data, module);
                        readColor = true;
                        readOffset = false;
                        readSize = true;
                    } else if (kind == 254) {
                        offset++;
                        ensureCellFlags(glyphCount);
                        setGlyphType(2, module);
                        offset = readColorRef(offset, data, module);
                        readColor = true;
                        readOffset = false;
                        readSize = true;
                    } else if (kind == 253) {
                        offset++;
                        ensureCellFlags(glyphCount);
                        cellFlags[module] = 5;
                        readColor = false;
                        readOffset = false;
                        readSize = true;
                    } else if (kind == 252) {
                        offset++;
                        ensureCellFlags(glyphCount);
                        setGlyphType(3, module);
                        offset = readColorRef(offset, data, module);
                        readColor = true;
                        readOffset = false;
                        readSize = true;
                        readArc = true;
                    } else if (kind == 251) {
                        offset++;
                        ensureCellFlags(glyphCount);
                        setGlyphType(4, module);
                        offset = readColorRef(offset, data, module);
                        readColor = true;
                        readOffset = false;
                        readSize = true;
                        readArc = true;
                    } else if (kind == 250) {
                        offset++;
                        ensureCellFlags(glyphCount);
                        setGlyphType(6, module);
                        offset = readColorRef(offset, data, module);
                        readColor = true;
                        readOffset = false;
                        readSize = false;
                        readTriangle = true;
                    } else if (kind == 249) {
                        offset++;
                        ensureCellFlags(glyphCount);
                        setGlyphType(7, module);
                        offset = readColorRef(offset, data, module);
                        readColor = true;
                        readOffset = false;
                        readSize = false;
                        readTriangle = true;
                    } else if (kind == 248) {
                        offset++;
                        ensureCellFlags(glyphCount);
                        setGlyphType(8, module);
                        offset = readColorRef(offset, data, module);
                        readColor = true;
                        readOffset = false;
                        readSize = true;
                        readTriangle = false;
                    } else if (kind == 247) {
                        offset++;
                        ensureCellFlags(glyphCount);
                        cellFlags[module] = 9;
                        readColor = true;
                        readTriple = true;
                        readOffset = false;
                        readSize = true;
                        readTriangle = false;
                    }
                    if (isGlyphFlagSet(module)) {
                        readColor = false;
                    }
                    if (readColor) {
                        cellColors[module] = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8)
                                + ((data[offset++] & 0xff) << 16) + ((data[offset++] & 0xff) << 24);
                    }
                    if (readTriple) {
                        if (shapeValues == null) {
                            shapeValues = new short[glyphCount][];
                        }
                        short[] values = new short[3];
                        int packed = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8)
                                + ((data[offset++] & 0xff) << 16) + ((data[offset++] & 0xff) << 24);
                        values[0] = (short) packed;
                        values[1] = (short) (packed >> 16);
                        values[2] = (short) data[offset++];
                        shapeValues[module] = values;
                        shapeCount++;
                        shapeValueCount += 3;
                    }
                    if (readOffset) {
                        if ((headerFlags & 0x20) != 0) {
                            glyphOffsetX16[module] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                            glyphOffsetY16[module] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                        } else if ((headerFlags & 2) != 0) {
                            glyphOffsetX8[module] = data[offset++];
                            glyphOffsetY8[module] = data[offset++];
                        }
                    }
                    if (readSize) {
                        if ((headerFlags & 0x10) == 0) {
                            glyphWidths[module] = (short) (data[offset++] & 0xff);
                            glyphHeights[module] = (short) (data[offset++] & 0xff);
                        } else {
                            glyphWidths[module] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                            glyphHeights[module] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                        }
                    }
                    if (readArc) {
                        if (shapeValues == null) {
                            shapeValues = new short[glyphCount][];
                        }
                        short[] values = new short[2];
                        values[0] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                        values[1] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                        shapeValues[module] = values;
                        shapeCount++;
                        shapeValueCount += 2;
                    }
                    if (readTriangle) {
                        if (shapeValues == null) {
                            shapeValues = new short[glyphCount][];
                        }
                        short[] values = new short[4];
                        values[0] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                        values[1] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                        values[2] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                        values[3] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                        shapeValues[module] = values;
                        shapeCount++;
                        shapeValueCount += 4;
                    }
                }
                if (shapeCount > 0) {
                    shapeParams = new short[shapeValueCount];
                    shapeMap = new short[shapeCount << 1];
                    int entry = 0;
                    short writePos = 0;
                    for (short module = 0; module < glyphCount; module++) {
                        int valueCount;
                        if ((cellFlags != null ? cellFlags[module] & 0x7f : 0) != 3
                                && (cellFlags != null ? cellFlags[module] & 0x7f : 0) != 4) {
                            if ((cellFlags != null ? cellFlags[module] & 0x7f : 0) != 6
                                    && (cellFlags != null ? cellFlags[module] & 0x7f : 0) != 7) {
                                if (cellFlags[module] == 9) {
                                    valueCount = 3;
                                } else {
                                    valueCount = -1;
                                }
                            } else {
                                valueCount = 4;
                            }
                        } else {
                            valueCount = 2;
                        }
                        if (valueCount > 0) {
                            shapeMap[entry << 1] = module;
                            shapeMap[(entry << 1) + 1] = writePos;
                            for (int value = 0; value < valueCount; value++) {
                                shapeParams[writePos] = shapeValues[module][value];
                                writePos++;
                            }
                            shapeValues[module] = null;
                            entry++;
                        }
                    }
                }
            }

            // frame modules
            int frameModuleCount;
            if ((frameModuleCount = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8)) > 0) {
                if ((headerFlags & 0x100000) != 0) {
                    glyphCodesShort = new short[frameModuleCount];
                } else {
                    glyphCodesByte = new byte[frameModuleCount];
                }
                glyphPosX = new short[frameModuleCount];
                glyphPosY = new short[frameModuleCount];
                glyphFlags = new byte[frameModuleCount];
                if ((headerFlags & 0x4000) != 0) {
                    glyphLayerIds = new byte[frameModuleCount];
                }
                for (int index = 0; index < frameModuleCount; index++) {
                    if ((headerFlags & 0x100000) != 0) {
                        glyphCodesShort[index] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                    } else {
                        glyphCodesByte[index] = data[offset++];
                    }
                    if ((headerFlags & 0x400) != 0) {
                        glyphPosX[index] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                        glyphPosY[index] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                    } else {
                        glyphPosX[index] = (short) data[offset++];
                        glyphPosY[index] = (short) data[offset++];
                    }
                    if ((headerFlags & 0x4000) != 0) {
                        glyphLayerIds[index] = data[offset++];
                    }
                    glyphFlags[index] = data[offset++];
                }
            }

            // frame rectangles
            if ((headerFlags & 0x8000) != 0) {
                int rectCount = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
                if ((headerFlags & 0x400) == 0) {
                    glyphBoundsAlt = new byte[rectCount << 2];
                    System.arraycopy(data, offset, glyphBoundsAlt, 0, rectCount << 2);
                    offset += rectCount << 2;
                } else {
                    glyphBoundsAltShorts = new short[rectCount << 2];
                    int valueCount = rectCount << 2;
                    for (int value = 0; value < valueCount; value++) {
                        glyphBoundsAltShorts[value] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                    }
                }
            }

            // frames
            int frameCount;
            if ((frameCount = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8)) > 0) {
                cellGroups = new byte[frameCount];
                glyphAdvances = new short[frameCount];
                if ((headerFlags & 0x8000) != 0) {
                    glyphIndexStarts = new short[frameCount + 1];
                }
                short rectStart = 0;
                for (int frame = 0; frame < frameCount; frame++) {
                    cellGroups[frame] = data[offset++];
                    glyphAdvances[frame] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                    if ((headerFlags & 0x8000) != 0) {
                        glyphIndexStarts[frame] = rectStart;
                        rectStart += data[offset++];
                    }
                }
                if ((headerFlags & 0x8000) != 0) {
                    glyphIndexStarts[glyphIndexStarts.length - 1] = rectStart;
                }
                if ((headerFlags & 0x1000) == 0) {
                    int valueCount = frameCount << 2;
                    if ((headerFlags & 0x400) == 0) {
                        glyphBoundsBytes = new byte[valueCount];
                        for (int value = 0; value < valueCount; value++) {
                            glyphBoundsBytes[value] = data[offset++];
                        }
                    } else {
                        glyphBoundsShorts = new short[valueCount];
                        for (int value = 0; value < valueCount; value++) {
                            glyphBoundsShorts[value] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                        }
                    }
                }
            }

            // animation frames
            int cellCount;
            if ((cellCount = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8)) > 0) {
                if ((headerFlags & 0x200000) != 0) {
                    cellCodesShort = new short[cellCount];
                } else {
                    cellCodesByte = new byte[cellCount];
                }
                cellFlagBytes = new byte[cellCount];
                if ((headerFlags & 0x40000) != 0) {
                    cellXShort = new short[cellCount];
                    cellYShort = new short[cellCount];
                } else {
                    cellXByte = new byte[cellCount];
                    cellYByte = new byte[cellCount];
                }
                cellNibbles = new byte[cellCount];
                for (int cell = 0; cell < cellCount; cell++) {
                    if ((headerFlags & 0x200000) != 0) {
                        cellCodesShort[cell] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                    } else {
                        cellCodesByte[cell] = data[offset++];
                    }
                    cellFlagBytes[cell] = data[offset++];
                    if ((headerFlags & 0x40000) != 0) {
                        cellXShort[cell] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                        cellYShort[cell] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                    } else {
                        cellXByte[cell] = data[offset++];
                        cellYByte[cell] = data[offset++];
                    }
                    cellNibbles[cell] = data[offset++];
                }
            }

            // animations
            int animCount;
            if ((animCount = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8)) > 0) {
                cellIds = new byte[animCount];
                cellOffsets = new short[animCount];
                for (int anim = 0; anim < animCount; anim++) {
                    cellIds[anim] = data[offset++];
                    cellOffsets[anim] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                }
            }

            if (glyphCount <= 0) {
                if (gcEnabled) {
                    System.gc();
                }
                return;
            }

            // palettes and pixel data
            if ((headerFlags & 0x1000000) != 0) {
                if (offset < data.length) {
                    short paletteFormat = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                    byte layers = 1;
                    if ((headerFlags & 0x40000000) != 0) {
                        layers = (byte) data[offset++];
                        layerCount = layers;
                    }
                    palettesPerLayer = new int[layers];
                    if (colorsPerLayer == null) {
                        colorsPerLayer = new int[layers];
                    }
                    for (int layer = 0; layer < layers; layer++) {
                        int palettes = data[offset++] & 0xff;
                        palettesPerLayer[layer] = palettes;
                        if (paletteCount < palettes) {
                            paletteCount = palettes;
                        }
                        int colors;
                        if ((colors = data[offset++] & 0xff) == 0) {
                            colors = 256;
                        }
                        colorsPerLayer[layer] = colors;
                        ensurePaletteTable(layers);
                        offset = readPalettes(offset, data, paletteFormat, colors, layer);
                    }
                    pixelFormat = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                    if (pixelFormat == 25840 || pixelFormat == -22976) {
                        if (decodeMasks == null) {
                            decodeMasks = new int[layers];
                            decodeShifts = new int[layers];
                        }
                        for (int layer = 0; layer < layers; layer++) {
                            int bits = colorsPerLayer[layer] - 1;
                            decodeMasks[layer] = 1;
                            decodeShifts[layer] = 0;
                            while (bits != 0) {
                                bits >>= 1;
                                decodeMasks[layer] <<= 1;
                                decodeShifts[layer]++;
                            }
                            decodeMasks[layer]--;
                        }
                    }
                    if (glyphCount > 0) {
                        pixelOffsets = new int[glyphCount];
                        int total = 0;
                        int dataStart = offset;
                        for (int module = 0; module < glyphCount; module++) {
                            int length;
                            if ((headerFlags & 0x80) != 0) {
                                length = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8)
                                        + ((data[offset++] & 0xff) << 16) + ((data[offset++] & 0xff) << 24);
                            } else {
                                length = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
                            }
                            pixelOffsets[module] = total;
                            total += length;
                            offset += length;
                        }
                        offset = dataStart;
                        pixelData = new byte[total];
                        for (int module = 0; module < glyphCount; module++) {
                            int length;
                            if ((headerFlags & 0x80) != 0) {
                                length = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8)
                                        + ((data[offset++] & 0xff) << 16) + ((data[offset++] & 0xff) << 24);
                            } else {
                                length = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
                            }
                            System.arraycopy(data, offset, pixelData, getPixelOffset(module), length);
                            offset += length;
                        }
                    }
                }
            }

            // per layer images decoded at load time
            if ((headerFlags & 0x400000) != 0 && (headerFlags2 & 0x100000) != 0) {
                short paletteFormat = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                pixelFormat = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                layerCount = (byte) data[offset++];
                palettesPerLayer = new int[layerCount];
                if (colorsPerLayer == null) {
                    colorsPerLayer = new int[layerCount];
                }
                if (layerExtras == null) {
                    layerExtras = new short[layerCount << 1];
                }
                currentPalettes = new int[layerCount];
                for (int layer = 0; layer < layerCount; layer++) {
                    int palettes = data[offset++] & 0xff;
                    palettesPerLayer[layer] = palettes;
                    if (paletteCount < palettes) {
                        paletteCount = palettes;
                    }
                    int colors;
                    if ((colors = data[offset++] & 0xff) == 0) {
                        colors = 256;
                    }
                    colorsPerLayer[layer] = colors;
                    ensurePaletteTable(layerCount);
                    offset = readPalettes(offset, data, paletteFormat, colors, layer);
                }
                if (pixelFormat == 25840 || pixelFormat == -22976) {
                    if (decodeMasks == null) {
                        decodeMasks = new int[layerCount];
                        decodeShifts = new int[layerCount];
                    }
                    for (int layer = 0; layer < layerCount; layer++) {
                        int bits = colorsPerLayer[layer] - 1;
                        decodeMasks[layer] = 1;
                        decodeShifts[layer] = 0;
                        while (bits != 0) {
                            bits >>= 1;
                            decodeMasks[layer] <<= 1;
                            decodeShifts[layer]++;
                        }
                        decodeMasks[layer]--;
                    }
                }
                for (int layer = 0; layer < layerCount; layer++) {
                    short width = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                    short height = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                    layerExtras[layer << 1] = (short) width;
                    layerExtras[(layer << 1) + 1] = (short) height;
                    int length = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8)
                            + ((data[offset++] & 0xff) << 16) + ((data[offset++] & 0xff) << 24);
                    int palettes = (headerFlags & 0x40000000) != 0 ? palettesPerLayer[layer] : paletteCount;
                    if (cachedImages == null) {
                        cachedImages = new ImageWrapper[paletteCount][];
                    }
                    if ((headerFlags & 0x40000000) != 0) {
                        if (pixelDataPerLayer == null) {
                            pixelDataPerLayer = new byte[layerCount][];
                        }
                        pixelDataPerLayer[layer] = new byte[length];
                        System.arraycopy(data, offset, pixelDataPerLayer[layer], 0, length);
                        offset += length;
                    } else {
                        pixelData = new byte[length];
                        System.arraycopy(data, offset, pixelData, 0, length);
                        offset += length;
                    }
                    for (int palette = 0; palette < palettes; palette++) {
                        setPalette(palette);
                        if (cachedImages[palette] == null) {
                            cachedImages[palette] = new ImageWrapper[glyphCount];
                        }
                        if ((headerFlags2 & 0x100000) != 0) {
                            int previousPalette = currentPalettes[layer];
                            short layerWidth = layerExtras == null ? (short) 0 : layerExtras[layer << 1];
                            short layerHeight = layerExtras == null ? (short) 0 : layerExtras[(layer << 1) + 1];
                            setLayerPalette(layer, palette);
                            byte[] source;
                            if (pixelDataPerLayer != null) {
                                source = pixelDataPerLayer[layer];
                            } else {
                                source = pixelData;
                            }
                            if (source != null && decodePixels(layer, source, 0, layerWidth, layerHeight)) {
                                cachedImages[palette][layer] = ImageWrapper.fromRgb(scratchPixelsA, layerWidth, layerHeight, true);
                            }
                            setLayerPalette(layer, previousPalette);
                        }
                    }
                }
                if (releaseAfterLoad) {
                    freeDecodeData();
                }
                setPalette(0);
                headerFlags |= 0x20000000;
            }
            if (currentPalettes == null) {
                currentPalettes = new int[palettesPerLayer == null ? 1 : palettesPerLayer.length];
            }
            activeFrame = -1;

            // module remapping sets
            if ((headerFlags2 & 0x20000) != 0) {
                short setCount = DataReader.readShort(data, offset);
                offset += 2;
                frameGlyphShorts = new short[setCount][];
                if ((headerFlags2 & 0x40000) != 0) {
                    if ((headerFlags2 & 0x80000) != 0) {
                        frameGlyphShortsHi = new short[setCount][];
                    } else {
                        frameGlyphBytes = new byte[setCount][];
                    }
                }
                for (int set = 0; set < setCount; set++) {
                    if (frameGlyphShorts[set] == null) {
                        frameGlyphShorts[set] = new short[glyphCount];
                        for (int module = 0; module < glyphCount; module++) {
                            frameGlyphShorts[set][module & 0xffff] = (short) module;
                        }
                    }
                    if ((headerFlags2 & 0x40000) != 0) {
                        if ((headerFlags2 & 0x80000) != 0) {
                            frameGlyphShortsHi[set] = new short[glyphCount << 1];
                        } else {
                            frameGlyphBytes[set] = new byte[glyphCount << 1];
                        }
                    }
                    short entryCount = DataReader.readShort(data, offset);
                    offset += 2;
                    for (int entry = 0; entry < entryCount; entry++) {
                        short from = DataReader.readShort(data, offset);
                        offset += 2;
                        short to = DataReader.readShort(data, offset);
                        offset += 2;
                        frameGlyphShorts[set][from & 0xffff] = (short) to;
                        if ((headerFlags2 & 0x40000) != 0) {
                            if ((headerFlags2 & 0x80000) != 0) {
                                short shiftX = DataReader.readShort(data, offset);
                                offset += 2;
                                short shiftY = DataReader.readShort(data, offset);
                                offset += 2;
                                frameGlyphShortsHi[set][from << 1] = (short) shiftX;
                                frameGlyphShortsHi[set][(from << 1) + 1] = (short) shiftY;
                            } else {
                                frameGlyphBytes[set][from << 1] = data[offset++];
                                frameGlyphBytes[set][(from << 1) + 1] = data[offset++];
                            }
                        }
                    }
                }
            } else {
                frameGlyphShorts = new short[16][];
            }

            // frame bounds computed from the modules
            if ((headerFlags & 0x1000) != 0) {
                int count;
                if ((count = getCellCount()) > 0) {
                    int pos = 0;
                    if ((headerFlags & 0x400) == 0 && (renderFlags & 4) == 0) {
                        glyphBoundsBytes = new byte[count << 2];
                        for (int frame = 0; frame < count; frame++) {
                            fillCellBounds(tempBounds, frame);
                            glyphBoundsBytes[pos++] = (byte) tempBounds[0];
                            glyphBoundsBytes[pos++] = (byte) tempBounds[1];
                            glyphBoundsBytes[pos++] = (byte) (tempBounds[2] - tempBounds[0]);
                            glyphBoundsBytes[pos++] = (byte) (tempBounds[3] - tempBounds[1]);
                        }
                    } else {
                        glyphBoundsShorts = new short[count << 2];
                        for (int frame = 0; frame < count; frame++) {
                            fillCellBounds(tempBounds, frame);
                            glyphBoundsShorts[pos++] = (short) tempBounds[0];
                            glyphBoundsShorts[pos++] = (short) tempBounds[1];
                            glyphBoundsShorts[pos++] = (short) (tempBounds[2] - tempBounds[0]);
                            glyphBoundsShorts[pos++] = (short) (tempBounds[3] - tempBounds[1]);
                        }
                    }
                }
            } else if ((renderFlags & 4) != 0) {
                renderFlags &= ~4;
            }
            if (gcEnabled) {
                System.gc();
            }
            return;
        } catch (Exception exception) {
            return;
        }
    }

    private void ensureCellFlags(int count) {
        if (cellFlags == null) {
            cellFlags = new byte[count];
            for (int module = 0; module < count; module++) {
                cellFlags[module] = 0;
            }
        }
        if (cellColors == null) {
            cellColors = new int[count];
        }
    }

    // reads an optional palette reference: layer in the low byte, color index in the next byte
    private int readColorRef(int offset, byte[] data, int module) {
        if (hasHeaderFlag2(4194304)) {
            boolean indexed = data[offset++] == 1;
            cellFlags[module] &= 0x7f;
            cellFlags[module] += (indexed ? 1 : 0) << 7;
            if (indexed) {
                byte layer = data[offset++];
                cellColors[module] &= 0xff00;
                cellColors[module] += layer & 0xff;
                byte index = data[offset++];
                cellColors[module] &= 0xff;
                cellColors[module] += (index & 0xff) << 8;
            }
        }
        return offset;
    }

    public final void freeDecodeData() {
        if (!hasHeaderFlag2(4194304)) {
            paletteTable = null;
        }
        decodeMasks = null;
        decodeShifts = null;
        pixelData = null;
        pixelOffsets = null;
        if (gcEnabled) {
            System.gc();
        }
    }

    private boolean hasHeaderFlag2(int flag) {
        if ((headerFlags2 & flag) != 0) {
            return true;
        }
        return false;
    }

    public static int[] getTempBounds() {
        return tempBounds;
    }

    public final int getCell(int anim, int cell) {
        return cellFlagBytes[cellOffsets[anim] + cell] & 0xff;
    }

    public final int getNibble(int anim, int cell) {
        return cellNibbles[cellOffsets[anim] + cell] & 0xf;
    }

    public final int getGlyphFlags(int anim) {
        return cellIds[anim] & 0xff;
    }

    private int getGlyphType(int frame) {
        return cellGroups[frame] & 0xff;
    }

    private int getPrimaryAttribute(int cell) {
        if ((headerFlags & 0x40000) != 0) {
            return cellXShort[cell];
        }
        return cellXByte[cell];
    }

    public final int getAttribute(int anim, int cell) {
        return getPrimaryAttribute(cellOffsets[anim] + cell);
    }

    private int getSecondaryAttribute(int cell) {
        if ((headerFlags & 0x40000) != 0) {
            return cellYShort[cell];
        }
        return cellYByte[cell];
    }

    public final int getSecondaryAttributeAt(int anim, int cell) {
        return getSecondaryAttribute(cellOffsets[anim] + cell);
    }

    public final int getOffsetX(int frame) {
        if ((headerFlags & 0x400) == 0 && (renderFlags & 4) == 0) {
            return glyphBoundsBytes[(frame << 2) + 2] & 0xff;
        }
        return glyphBoundsShorts[(frame << 2) + 2] & 0xffff;
    }

    public final int getOffsetY(int frame) {
        if ((headerFlags & 0x400) == 0 && (renderFlags & 4) == 0) {
            return glyphBoundsBytes[(frame << 2) + 3] & 0xff;
        }
        return glyphBoundsShorts[(frame << 2) + 3] & 0xffff;
    }

    private int readGlyphIndex(int index) {
        int module;
        if ((headerFlags & 0x100000) != 0) {
            module = glyphCodesShort[index] & 0xffff;
        } else {
            module = glyphCodesByte[index] & 0xff;
        }
        return module;
    }

    private int resolveGlyph(int frame, int module) {
        return readGlyphIndex(getGlyphOffset(frame, module));
    }

    private int getGlyphByte(int index) {
        return glyphFlags[index] & 0xff;
    }

    private int getGlyphByteAt(int frame, int module) {
        return getGlyphByte(getGlyphOffset(frame, module));
    }

    private int getGlyphOffset(int frame, int module) {
        return glyphAdvances[frame] + module & 0xffff;
    }

    private int getGlyphCodeAt(int frame, int module) {
        int index = glyphAdvances[frame] + module;
        return glyphPosX[index];
    }

    private int getGlyphWordAt(int frame, int module) {
        int index = glyphAdvances[frame] + module;
        return glyphPosY[index];
    }

    public final int getCellGlyph(int anim, int cell) {
        int index = cellOffsets[anim] + cell;
        int frame;
        if ((headerFlags & 0x200000) != 0) {
            frame = cellCodesShort[index];
        } else {
            frame = cellCodesByte[index] & 0xff;
        }
        return frame;
    }

    public final void getCellBounds(int[] out, int anim, int cell, int transform) {
        boundsMinX = Integer.MAX_VALUE;
        boundsMinY = Integer.MAX_VALUE;
        boundsMaxX = Integer.MIN_VALUE;
        boundsMaxY = Integer.MIN_VALUE;
        drawFlagState = 1;
        drawGlyphAt(null, anim, cell, 0, 0, transform);
        drawFlagState = 0;
        out[0] = boundsMinX;
        out[1] = boundsMinY;
        out[2] = boundsMaxX;
        out[3] = boundsMaxY;
    }

    private void fillCellBounds(int[] out, int frame) {
        computeBounds(out, frame, 0, 0, 0, false, true);
    }

    public final void computeBounds(int[] out, int frame, int x, int y, int transform, boolean ignored, boolean fromModules) {
        if (!fromModules && getGlyphType(frame) > 0) {
            int left = (headerFlags & 0x400) == 0 && (renderFlags & 4) == 0 ? (int) glyphBoundsBytes[frame << 2]
                    : (int) glyphBoundsShorts[frame << 2];
            int top = (headerFlags & 0x400) == 0 && (renderFlags & 4) == 0 ? (int) glyphBoundsBytes[(frame << 2) + 1]
                    : (int) glyphBoundsShorts[(frame << 2) + 1];
            int width = getOffsetX(frame);
            int height = getOffsetY(frame);
            if ((DataReader.extFlags & 1 << 18) != 0) {
                int percent = DataReader.matrix[18][1];
                int scaleX = percent != 100 ? percent : DataReader.matrix[18][3];
                int scaleY = percent != 100 ? percent : DataReader.matrix[18][4];
                if (DataReader.matrix[18][5] != 0) {
                    x = x * scaleX / 100;
                    y = y * scaleY / 100;
                }
                left = left * scaleX / 100;
                top = top * scaleY / 100;
                width = width * scaleX / 100;
                height = height * scaleY / 100;
            }
            boundsMinX = x + left;
            boundsMinY = y + top;
            boundsMaxX = boundsMinX + width;
            boundsMaxY = boundsMinY + height;
        } else {
            boundsMinX = Integer.MAX_VALUE;
            boundsMinY = Integer.MAX_VALUE;
            boundsMaxX = Integer.MIN_VALUE;
            boundsMaxY = Integer.MIN_VALUE;
            drawFlagState = 1;
            drawGlyphCell(null, frame, x, y, 0);
            drawFlagState = 0;
        }
        out[0] = boundsMinX;
        out[1] = boundsMinY;
        out[2] = boundsMaxX;
        out[3] = boundsMaxY;
    }

    private int getCellGroup(int module) {
        if (cellGroupIndex == null) {
            return 0;
        }
        return cellGroupIndex[module];
    }

    private int[] getPaletteColors(int layer, int palette) {
        if (palette >= 0) {
            if (palette < ((headerFlags & 0x40000000) != 0 ? palettesPerLayer[layer] : paletteCount) && paletteTable != null
                    && palette < paletteTable[layer].length) {
                return paletteTable[layer][palette];
            }
        }
        return null;
    }

    public final int getCellCount() {
        if (cellGroups == null) {
            return 0;
        }
        return cellGroups.length;
    }

    private int getPixelOffset(int module) {
        if (pixelOffsets != null) {
            return pixelOffsets[module];
        }
        return -1;
    }

    private int countCellShapes(int frame, int ignored) {
        int count = getGlyphType(frame);
        int shapes = 0;
        for (int index = 0; index < count; index++) {
            int module = resolveGlyph(frame, index);
            if ((getGlyphByteAt(frame, index) & 0x10) == 0 && (cellFlags != null ? cellFlags[module] & 0x7f : 0) == 5) {
                shapes++;
            }
        }
        return shapes;
    }

    public final int[] getCellShapes(int anim, int cell, int[] ignored, int ignoredX, int ignoredY) {
        int frame = getCellGlyph(anim, cell);
        int count;
        int[] points;
        if ((count = countCellShapes(frame, -1)) > 0) {
            int pos = 0;
            int[] result = new int[count << 1];
            int modules = getGlyphType(frame);
            for (int index = 0; index < modules; index++) {
                int module = resolveGlyph(frame, index);
                if ((getGlyphByteAt(frame, index) & 0x10) == 0 && (cellFlags != null ? cellFlags[module] & 0x7f : 0) == 5) {
                    result[pos] = getGlyphCodeAt(frame, index);
                    result[pos + 1] = getGlyphWordAt(frame, index);
                    pos += 2;
                }
            }
            points = result;
        } else {
            points = null;
        }
        if (points != null) {
            int shapes = countCellShapes(frame, -1);
            int flags = getNibble(anim, cell);
            int offsetX = getAttribute(anim, cell);
            int offsetY = getSecondaryAttributeAt(anim, cell);
            int pos = 0;
            for (int shape = 0; shape < shapes; shape++) {
                points[pos] += offsetX;
                points[pos + 1] += offsetY;
                if ((flags & 1) != 0) {
                    points[pos] = -points[pos];
                    points[pos] += offsetX << 1;
                }
                if ((flags & 2) != 0) {
                    points[pos + 1] = -points[pos + 1];
                    points[pos + 1] += offsetY << 1;
                }
                pos += 2;
            }
        }
        return points;
    }

    public final int getFrameCount(int frame) {
        if (glyphIndexStarts != null) {
            return glyphIndexStarts[frame + 1] - glyphIndexStarts[frame];
        }
        return 0;
    }

    public final void getFrameBounds(int frame, int index, int[] out, int transform) {
        if (glyphIndexStarts != null && out != null) {
            short start = glyphIndexStarts[frame];
            int count;
            if ((count = glyphIndexStarts[frame + 1] - start) > 0 && index < count) {
                int pos = start + index << 2;
                if ((headerFlags & 0x400) != 0) {
                    if (glyphBoundsAltShorts != null) {
                        out[0] = glyphBoundsAltShorts[pos];
                        out[1] = glyphBoundsAltShorts[pos + 1];
                        out[2] = glyphBoundsAltShorts[pos + 2] & 0xffff;
                        out[3] = glyphBoundsAltShorts[pos + 3] & 0xffff;
                    }
                } else if (glyphBoundsAlt != null) {
                    out[0] = glyphBoundsAlt[pos];
                    out[1] = glyphBoundsAlt[pos + 1];
                    out[2] = glyphBoundsAlt[pos + 2] & 0xff;
                    out[3] = glyphBoundsAlt[pos + 3] & 0xff;
                }
                if ((transform & 1) != 0) {
                    out[0] = -out[0] - out[2];
                }
                if ((transform & 2) != 0) {
                    out[1] = -out[1] - out[3];
                }
            } else {
                out[0] = 0;
                out[1] = 0;
                out[2] = 0;
                out[3] = 0;
            }
        }
    }

    public final void getCellBoundsAt(int anim, int cell, int index, int[] out, int transform) {
        int pos = cellOffsets[anim] + cell;
        int frame;
        if ((headerFlags & 0x200000) != 0) {
            frame = cellCodesShort[pos];
        } else {
            frame = cellCodesByte[pos] & 0xff;
        }
        getFrameBounds(frame, index, out, transform ^ cellNibbles[pos] & 0xf);
    }

    // hands out one of two shared pixel buffers, never the one passed in
    public static int[] getSharedBuffer(int[] inUse) {
        if (inUse != null && inUse == scratchPixelsA) {
            if (inUse != null && inUse == scratchPixelsB) {
                return null;
            }
            if (scratchPixelsB == null) {
                scratchPixelsB = new int[6400];
            }
            return scratchPixelsB;
        }
        if (scratchPixelsA == null) {
            scratchPixelsA = new int[6400];
        }
        return scratchPixelsA;
    }

    public final int getPaletteCount() {
        if ((headerFlags & 0x40000000) != 0) {
            return palettesPerLayer[0];
        }
        return paletteCount;
    }

    private boolean isGlyphFlagSet(int module) {
        if (cellFlags == null) {
            return false;
        }
        if ((cellFlags[module] & 0xfe) >> 7 == 1) {
            return true;
        }
        return false;
    }

    public final void enableCacheMode() {
        renderFlags |= 1;
    }

    private void setGlyphType(int type, int module) {
        cellFlags[module] &= 0x80;
        cellFlags[module] += type & 0x7f;
    }

    private int readPalettes(int offset, byte[] data, int format, int colors, int layer) {
        for (int index = 0; index < ((headerFlags & 0x40000000) != 0 ? palettesPerLayer[layer] : paletteCount); index++) {
            paletteTable[layer][index] = new int[colors];
            int[] palette = paletteTable[layer][index];
            if (format == 17476) {
                // ARGB 4444
                for (int color = 0; color < colors; color++) {
                    short value;
                    if (((value = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8))) & 0xf000) != 61440) {
                        hasAlphaPixels = true;
                        if ((value & 0xf000) != 0) {
                            hasSemiAlpha = true;
                        }
                    }
                    palette[color] = (value & 0xf000) << 16 | (value & 0xf000) << 12 | (value & 0xf00) << 12
                            | (value & 0xf00) << 8 | (value & 0xf0) << 8 | (value & 0xf0) << 4 | (value & 0xf) << 4
                            | value & 0xf;
                }
            } else if (format == 21781) {
                // ARGB 1555
                for (int color = 0; color < colors; color++) {
                    short value = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                    int alpha = -16777216;
                    if ((value & 0x8000) != 32768) {
                        alpha = 0;
                        hasAlphaPixels = true;
                    }
                    int argb;
                    if ((argb = alpha | (value & 0x7c00) << 9 | (value & 0x3e0) << 6 | (value & 0x1f) << 3) == 16253176) {
                        argb = 16711935;
                    }
                    palette[color] = argb;
                }
            }
        }
        return offset;
    }

    public final void allocateCache() {
        imageCache = new ImageWrapper[getPaletteCount()][glyphCount];
        imageCacheKeys = new int[getPaletteCount()][glyphCount];
    }

    private boolean hasCache() {
        if (imageCache != null) {
            return true;
        }
        return false;
    }

    public final void clearCache() {
        for (int palette = 0; palette < getPaletteCount(); palette++) {
            for (int module = 0; module < glyphCount; module++) {
                imageCache[palette][module] = null;
            }
            imageCacheKeys[palette] = null;
            imageCache[palette] = null;
        }
        imageCache = null;
        imageCacheKeys = null;
    }

    public final void resetCache() {
        for (int palette = 0; palette < getPaletteCount(); palette++) {
            for (int module = 0; module < glyphCount; module++) {
                imageCache[palette][module] = null;
                imageCacheKeys[palette][module] = 0;
            }
        }
    }

    private static int hashColorIndex(int[] values, int seed) {
        return DataReader.hashInts(values, 0, values.length, seed);
    }

    private boolean drawCachedGlyph(Graphics graphics, int module, int x, int y, int transform) {
        if (hasCache()) {
            int paletteSize;
            int[] palette = DataReader.scratchArray(paletteSize = DataReader.scratchSize());
            if (imageCache != null && imageCache[currentPalettes[0]][module] != null
                    && hashColorIndex(palette, paletteSize) == imageCacheKeys[currentPalettes[0]][module]) {
                ImageWrapper image = imageCache[currentPalettes[0]][module];
                DataReader.drawImage(graphics, image, image.image.getWidth(), image.image.getHeight(), rotationTable[transform], x, y);
                return true;
            }
        }
        return false;
    }

    private boolean cacheGlyphPixels(int module, int x, int y, int[] pixels, int transform) {
        if (hasCache() && pixels != null) {
            int paletteSize;
            int[] palette = DataReader.scratchArray(paletteSize = DataReader.scratchSize());
            ImageWrapper image = ImageWrapper.fromRgb(pixels, DataReader.outWidth, DataReader.outHeight, true);
            imageCache[currentPalettes[0]][module] = image;
            imageCacheKeys[currentPalettes[0]][module] = hashColorIndex(palette, paletteSize);
            int width = image.image.getWidth();
            int height = image.image.getHeight();
            int rotation = rotationTable[transform];
            DataReader.drawImage(DataReader.target, image, width, height, rotation, x, y);
            return true;
        }
        return false;
    }

    public static void initTables() {
        layerKeys = new int[3][];
        layerOwners = new TextLayout[3][];
        layerCursors = new int[3];
        layerSizes = new int[3];
    }

    public static void allocateLayer(int layer, int size) {
        layerSizes[layer] = size;
        layerKeys[layer] = new int[size];
        layerOwners[layer] = new TextLayout[size];
        for (int slot = 0; slot < layerKeys[layer].length; slot++) {
            layerKeys[layer][slot] = -1;
        }
    }

    public static void releaseLayer(int layer) {
        layerKeys[layer] = null;
        layerOwners[layer] = null;
        layerCursors[layer] = 0;
        layerSizes[layer] = 0;
    }

    public final void setRenderTarget(int renderLayer) {
        this.renderLayer = renderLayer;
        if ((renderFlags & 1) != 0) {
            if (cachedColorPixels == null) {
                cachedColorPixels = new int[paletteCount][][];
                for (int palette = 0; palette < paletteCount; palette++) {
                    cachedColorPixels[palette] = new int[glyphCount][];
                }
            }
        } else if (cachedImages == null) {
            cachedImages = new ImageWrapper[paletteCount][];
            for (int palette = 0; palette < paletteCount; palette++) {
                cachedImages[palette] = new ImageWrapper[glyphCount];
            }
        }
    }

    // stores an entry in a ring of shared cache slots, evicting the oldest owner's entry
    private final void storeCachedPixels(int module, Object entry) {
        if (renderLayer >= 0) {
            if ((renderFlags & 1) != 0) {
                if (cachedColorPixels[currentPalettes[0]][module] != null) {
                    return;
                }
            } else if (cachedImages[currentPalettes[0]][module] != null) {
                return;
            }
            int slot = layerCursors[renderLayer];
            int key;
            int oldPalette = (key = layerKeys[renderLayer][slot]) >> 24;
            int oldModule = key & 0xffffff;
            TextLayout owner;
            if (key >= 0 && (owner = layerOwners[renderLayer][slot]) != null) {
                if ((renderFlags & 1) != 0) {
                    owner.cachedColorPixels[oldPalette][oldModule] = null;
                } else {
                    owner.cachedImages[oldPalette][oldModule] = null;
                }
            }
            int newKey = (module & 0xffffff) + (currentPalettes[0] << 24);
            layerKeys[renderLayer][slot] = newKey;
            layerOwners[renderLayer][slot] = this;
            layerCursors[renderLayer] = (layerCursors[renderLayer] + 1) % layerSizes[renderLayer];
            if ((renderFlags & 1) != 0) {
                if (cachedColorPixels[currentPalettes[0]][module] == null || cachedColorPixels[currentPalettes[0]][module].length != 0) {
                    cachedColorPixels[currentPalettes[0]][module] = new int[0];
                }
                System.arraycopy((int[]) entry, 0, cachedColorPixels[currentPalettes[0]][module], 0, 0);
                return;
            }
            cachedImages[currentPalettes[0]][module] = (ImageWrapper) entry;
        }
    }

    private int[] getGlyphPixels(int module) {
        if (pixelOffsets != null && pixelData != null
                && decodePixels(getCellGroup(module), pixelData, getPixelOffset(module), glyphWidths[module] & 0xffff, glyphHeights[module] & 0xffff)) {
            return scratchPixelsA;
        }
        return null;
    }

    private boolean decodePixels(int layer, byte[] source, int offset, int width, int height) {
        int pos = 0;
        int total = width * height;
        if (scratchPixelsA == null) {
            scratchPixelsA = new int[6400];
        }
        int[] palette = null;
        if ((headerFlags & 0x4000) != 0 && (renderFlags & 0x10) == 0) {
            palette = getPaletteColors(layer, currentPalettes[0]);
        }
        if (palette == null) {
            palette = getPaletteColors(layer, currentPalettes[layer]);
        }
        if (palette == null) {
            return false;
        }
        if (pixelFormat == 25840) {
            // run length encoded
            while (pos < total) {
                int packed = source[offset++] & 0xff;
                int color = palette[packed & decodeMasks[layer]];
                int run = packed >> decodeShifts[layer];
                while (run-- >= 0) {
                    scratchPixelsA[pos++] = color;
                }
            }
        } else if (pixelFormat == 5632) {
            int count = total + ((total & 1) == 0 ? 0 : 2) >> 1;
            while (--count >= 0) {
                byte packed = source[offset++];
                scratchPixelsA[pos++] = palette[packed >> 4 & 0xf];
                scratchPixelsA[pos++] = palette[packed & 0xf];
            }
        } else if (pixelFormat == 1024) {
            int count = total + ((total & 3) == 0 ? 0 : 4) >> 2;
            while (--count >= 0) {
                byte packed = source[offset++];
                scratchPixelsA[pos++] = palette[packed >> 6 & 3];
                scratchPixelsA[pos++] = palette[packed >> 4 & 3];
                scratchPixelsA[pos++] = palette[packed >> 2 & 3];
                scratchPixelsA[pos++] = palette[packed & 3];
            }
        } else if (pixelFormat == 512) {
            int count = total + ((total & 7) == 0 ? 0 : 8) >> 3;
            while (--count >= 0) {
                byte packed = source[offset++];
                scratchPixelsA[pos++] = palette[packed >> 7 & 1];
                scratchPixelsA[pos++] = palette[packed >> 6 & 1];
                scratchPixelsA[pos++] = palette[packed >> 5 & 1];
                scratchPixelsA[pos++] = palette[packed >> 4 & 1];
                scratchPixelsA[pos++] = palette[packed >> 3 & 1];
                scratchPixelsA[pos++] = palette[packed >> 2 & 1];
                scratchPixelsA[pos++] = palette[packed >> 1 & 1];
                scratchPixelsA[pos++] = palette[packed & 1];
            }
        } else if (pixelFormat == 22018) {
            while (--total >= 0) {
                scratchPixelsA[pos++] = palette[source[offset++] & 0xff];
            }
        }
        return true;
    }

    public final void loadCharMap(short[] map) {
        charMapBuckets = map[0];
        charMap = new short[charMapBuckets][];
        int pos = 1;
        for (int bucket = 0; bucket < charMapBuckets; bucket++) {
            charMap[bucket] = new short[2];
            charMap[bucket][0] = map[pos++];
            charMap[bucket][1] = map[pos++];
        }
        int index = pos;
        // remaining entries are collision lists appended to their buckets
        while (index < map.length) {
            short bucket = map[index++];
            short extra;
            short[] entries = new short[((extra = map[index++]) << 1) + 2];
            entries[0] = charMap[bucket][0];
            entries[1] = charMap[bucket][1];
            for (int k = 0; k < extra; k++) {
                entries[(k << 1) + 2] = map[index++];
                entries[(k << 1) + 3] = map[index++];
            }
            charMap[bucket] = entries;
        }
        ascentOffset = -getGlyphWordAt(0, 0);
        int firstY = getGlyphWordAt(0, 1);
        lineHeight = ascentOffset + firstY;
        lineGap = getGlyphWordAt(0, 2) - getGlyphWordAt(0, 1);
        spaceWidth = getGlyphCodeAt(getCharIndex(' '), 0);
    }

    public final int getCharIndex(int ch) {
        if (charMap == null) {
            DataReader.logError("ERROR: _pMapCharInt and _pMapCharShort are null!!! Did you set the Char Map?");
            return 0;
        }
        int bucket = ch % charMapBuckets;
        if (charMap[bucket][0] == ch) {
            return charMap[bucket][1];
        }
        int pos = 2;
        int length = charMap[bucket].length;
        for (; pos < length && charMap[bucket][pos] != ch; pos += 2) {
        }
        if (pos >= length) {
            return 1;
        }
        return charMap[bucket][pos + 1];
    }

    public final int getLineSpacing() {
        if (scale >= 0) {
            return lineGap * scale >> 8;
        }
        return lineGap;
    }

    public final int getTextWidth() {
        if (scale >= 0) {
            return lineHeight * scale >> 8;
        }
        return lineHeight;
    }

    public final int getSpaceWidth() {
        if (scale >= 0) {
            return spaceWidth * scale >> 8;
        }
        return spaceWidth;
    }

    private int getLetterSpacing() {
        if (scale >= 0) {
            return 0 * scale >> 8;
        }
        return 0;
    }

    public final int getLineHeight() {
        if (scale >= 0) {
            return lineHeight * scale >> 8;
        }
        return lineHeight;
    }

    // result: [lineCount, then per line: start, length, width, height]
    public final short[] layoutText(String text, int maxWidth, boolean ignored) {
        if (wrapBuffer == null) {
            wrapBuffer = new short[2048];
        }
        int length = text.length();
        short lineWidth = 0;
        short lineStart = 0;
        short writePos = 1;
        int lineHeight = this.lineHeight;
        short lastSpace = 0;
        boolean savedBold = this.bold;
        boolean sawSpace = false;
        short wordWidth = 0;
        boolean bold = this.bold;
        for (int i = 0; i < length; i++) {
            char ch = text.charAt(i);
            int advance = getGlyphAdvance(getCharIndex(ch));
            int glyphHeight = getLineHeight();
            if (lineHeight < glyphHeight) {
                lineHeight = glyphHeight;
            }
            if (ch == ' ') {
                lineWidth += (short) getSpaceWidth();
                lastSpace = (short) i;
                savedBold = bold;
                sawSpace = true;
                wordWidth = 0;
                if (lineWidth > maxWidth) {
                    sawSpace = false;
                    short width = (short) (lineWidth - (short) getSpaceWidth());
                    bold = savedBold;
                    wrapBuffer[writePos++] = lineStart;
                    wrapBuffer[writePos++] = (short) (lastSpace - lineStart);
                    wrapBuffer[writePos++] = width;
                    wrapBuffer[writePos++] = (short) lineHeight;
                    lineWidth = 0;
                    lineStart += (short) (lastSpace - lineStart + 1);
                    lineHeight = this.lineHeight;
                }
            } else if (ch == '\\') {
                i++;
                if (text.charAt(i) == '^') {
                    bold = !bold;
                }
            } else if (ch == '\n') {
                wrapBuffer[writePos++] = lineStart;
                wrapBuffer[writePos++] = (short) (i - lineStart);
                wrapBuffer[writePos++] = lineWidth;
                wrapBuffer[writePos++] = (short) lineHeight;
                lineStart = (short) (i + 1);
                lineWidth = 0;
                lineHeight = this.lineHeight;
                sawSpace = false;
            } else {
                if (ch < ' ') {
                    if (ch == '\u0001' || ch != '\u0002') {
                        if (ch == '\u0001')
                            i++;
                        continue;
                    }
                    ch = text.charAt(++i);
                    advance = getGlyphAdvance(ch);
                }
                int charWidth = ch == ' ' ? getSpaceWidth() : advance + getLetterSpacing();
                if (bold) {
                    charWidth++;
                }
                wordWidth += (short) charWidth;
                if ((lineWidth += (short) charWidth) > maxWidth) {
                    boolean breakInWord = !sawSpace;
                    int extra = 0;
                    short width;
                    if (breakInWord) {
                        width = (short) (lineWidth - (short) charWidth);
                        lastSpace = 0;
                        i--;
                        wordWidth = 0;
                        extra = 1;
                    } else {
                        i = lastSpace;
                        width = (short) (lineWidth - (short) getSpaceWidth());
                    }
                    sawSpace = false;
                    wrapBuffer[writePos++] = lineStart;
                    wrapBuffer[writePos++] = (short) (i - lineStart + extra);
                    wrapBuffer[writePos++] = (short) (width - wordWidth);
                    wrapBuffer[writePos++] = (short) lineHeight;
                    if (breakInWord) {
                        savedBold = bold;
                        wordWidth = 0;
                    }
                    lineWidth = 0;
                    lineStart = (short) (i + 1);
                    lineHeight = this.lineHeight;
                    bold = savedBold;
                }
            }
        }
        wrapBuffer[writePos++] = lineStart;
        wrapBuffer[writePos++] = (short) (text.length() - lineStart);
        wrapBuffer[writePos++] = lineWidth;
        wrapBuffer[writePos++] = (short) lineHeight;
        wrapBuffer[0] = (short) (writePos / 4);
        return wrapBuffer;
    }

    // result: [lineCount, then per line: bottom y from the top of the text, height]
    public final short[] wrap(String text, int maxWidth, boolean ignored) {
        short[] lines = layoutText(text, maxWidth, ignored);
        short[] dims = new short[1 + (lines[0] << 1)];
        dims[0] = lines[0];
        int bottom = 0;
        for (int line = 0; line < lines[0]; line++) {
            bottom += lines[(line << 2) + 4] + (line > 0 ? getLineSpacing() : 0);
            dims[1 + (line << 1)] = (short) bottom;
            dims[2 + (line << 1)] = lines[(line << 2) + 4];
        }
        return dims;
    }

    public final void drawLines(Graphics graphics, String text, short[] lines, int x, int y, int firstLine, int lineCount, int anchor, int charLimit) {
        short totalLines = lines[0];
        if (lineCount == -1) {
            lineCount = totalLines;
        }
        if (firstLine + lineCount > totalLines) {
            lineCount = totalLines - firstLine;
        }
        int blockHeight = lines[4];
        for (int line = 1; line < lineCount; line++) {
            blockHeight += lines[(line << 2) + 4] + getLineSpacing();
        }
        if ((anchor & 0x20) != 0) {
            y -= blockHeight;
        } else if ((anchor & 2) != 0) {
            y -= blockHeight >> 1;
        }
        savedPalette = currentPalettes[0];
        if (charLimit >= 0) {
            int start;
            if (firstLine > 0) {
                int previous = firstLine - 1;
                start = lines[(previous << 2) + 1] + lines[(previous << 2) + 2];
            } else {
                start = 0;
            }
            wrapLimit = start + charLimit;
        }
        int clipY;
        int clipEnd = (clipY = DataReader.clipTop(graphics, true)) + DataReader.clipBottom(graphics, true);
        int minY = clipY - blockHeight;
        int maxY = clipEnd + blockHeight;
        for (int line = firstLine; line < firstLine + lineCount; line++) {
            wrapEnd = (wrapStart = lines[(line << 2) + 1]) + lines[(line << 2) + 2];
            if (wrapStart < text.length() && text.charAt(wrapStart) == '\n') {
                wrapStart++;
            }
            y += line == firstLine ? lines[(line << 2) + 4] - lineHeight : getLineSpacing() + lines[(line << 2) + 4];
            int lineX = x;
            int lineY = y;
            if (y >= minY) {
                if (lineY > maxY) {
                    break;
                }
                if ((anchor & 0x2b) != 0) {
                    if (scale >= 0) {
                        if ((anchor & 8) != 0) {
                            lineX = x - (lines[(line << 2) + 3] * scale >> 8);
                        } else if ((anchor & 1) != 0) {
                            lineX = x - (lines[(line << 2) + 3] * scale >> 9);
                        }
                    } else if ((anchor & 8) != 0) {
                        lineX = x - lines[(line << 2) + 3];
                    } else if ((anchor & 1) != 0) {
                        lineX = x - (lines[(line << 2) + 3] >> 1);
                    }
                }
                drawStringInternal(graphics, text, lineX, lineY, 0, false);
            }
        }
        wrapStart = -1;
        wrapEnd = -1;
        wrapLimit = -1;
        currentPalettes[0] = savedPalette;
    }

    public final void measureString(String text, char[] chars) {
        if (text == null) {
            return;
        }
        maxLineWidth = 0;
        textBlockHeight = getLineHeight();
        int width = 0;
        int pos = wrapStart >= 0 ? wrapStart : 0;
        int end = wrapEnd >= 0 ? wrapEnd : text.length();
        boolean bold = this.bold;
        for (; pos < end; pos++) {
            int ch;
            if ((ch = text.charAt(pos)) == '\\') {
                pos++;
                char next;
                if ((next = text.charAt(pos)) == '^') {
                    bold = !bold;
                }
                if (next != '\\') {
                    continue;
                }
                ch = getCharIndex(ch);
            } else {
                int glyph;
                if (ch > ' ') {
                    glyph = getCharIndex(ch);
                } else {
                    if (ch == ' ') {
                        width += getSpaceWidth();
                        continue;
                    }
                    if (ch == '\n') {
                        if (width > maxLineWidth) {
                            maxLineWidth = width;
                        }
                        width = 0;
                        textBlockHeight += getLineSpacing() + getLineHeight();
                        continue;
                    }
                    if (ch == 1) {
                        pos++;
                        continue;
                    }
                    if (ch != 2) {
                        continue;
                    }
                    pos++;
                    glyph = text.charAt(pos);
                }
                ch = glyph;
            }
            width += getGlyphAdvance(ch) + getLetterSpacing();
            if (bold) {
                width++;
            }
        }
        if (width > maxLineWidth) {
            maxLineWidth = width;
        }
        if (maxLineWidth > 0) {
            maxLineWidth -= getLetterSpacing();
        }
    }

    public final void drawString(Graphics graphics, String text, int x, int y, int anchor) {
        drawStringInternal(graphics, text, x, y, anchor, true);
    }

    private void drawStringInternal(Graphics graphics, String text, int x, int y, int anchor, boolean restoreFrame) {
        int startX = x;
        if (text != null) {
            int drawY;
            if (scale >= 0) {
                drawY = y + (ascentOffset * scale >> 8);
            } else {
                drawY = y + ascentOffset;
            }
            measureString(text, null);
            if ((anchor & 0x2b) != 0) {
                if ((anchor & 8) != 0) {
                    startX = x - maxLineWidth;
                } else if ((anchor & 1) != 0) {
                    startX = x - (maxLineWidth >> 1);
                }
                if ((anchor & 0x20) != 0) {
                    drawY -= textBlockHeight;
                } else if ((anchor & 2) != 0) {
                    drawY -= textBlockHeight >> 1;
                }
            }
            int penX = startX;
            int penY = drawY;
            if (restoreFrame) {
                savedPalette = currentPalettes[0];
            }
            int pos = wrapStart >= 0 ? wrapStart : 0;
            int end = wrapEnd >= 0 ? wrapEnd : text.length();
            if (wrapLimit >= 0 && end > wrapLimit) {
                end = wrapLimit;
            }
            if (end > pos) {
                for (; pos < end; pos++) {
                    char ch;
                    int glyph;
                    if ((ch = text.charAt(pos)) == '\\') {
                        // escapes: \_ underline, \^ bold, \digit palette
                        pos++;
                        char next;
                        if ((next = text.charAt(pos)) == '_') {
                            underline = !underline;
                        } else if (next == '^') {
                            bold = !bold;
                        } else {
                            setPalette((next & 0xff) - 48);
                        }
                        if (next != '\\') {
                            continue;
                        }
                        glyph = getCharIndex(next);
                    } else if (ch > ' ') {
                        glyph = getCharIndex(ch);
                    } else {
                        if (ch == ' ') {
                            if (underline) {
                                int underscore = getCharIndex('_');
                                drawGlyphCell(graphics, underscore, penX + (getSpaceWidth() - getGlyphAdvance(underscore) >> 1), penY, 0);
                            }
                            penX += getSpaceWidth();
                            continue;
                        }
                        if (ch == '\n') {
                            penX = startX;
                            penY += getLineSpacing() + getLineHeight();
                            continue;
                        }
                        if (ch == '\u0001') {
                            pos++;
                            char next;
                            if ((next = text.charAt(pos)) < paletteCount) {
                                setPalette(next);
                            }
                            if (next == '\u00ff') {
                                currentPalettes[0] = savedPalette;
                            }
                            continue;
                        }
                        if (ch != '\u0002') {
                            continue;
                        }
                        pos++;
                        glyph = text.charAt(pos);
                    }
                    drawGlyphCell(graphics, glyph, penX, penY, 0);
                    if (underline) {
                        int underscore = getCharIndex('_');
                        drawGlyphCell(graphics, underscore, penX + (getGlyphAdvance(glyph) - getGlyphAdvance(underscore) >> 1), penY, 0);
                    }
                    if (bold) {
                        penX++;
                        drawGlyphCell(graphics, glyph, penX, penY, 0);
                    }
                    penX += getGlyphAdvance(glyph) + getLetterSpacing();
                }
                if (restoreFrame) {
                    currentPalettes[0] = savedPalette;
                }
            }
        }
    }

    private final int getGlyphAdvance(int frame) {
        if (scale >= 0) {
            return getGlyphCodeAt(frame, 0) * scale >> 8;
        }
        return getGlyphCodeAt(frame, 0);
    }

    public final void setPalette(int palette) {
        for (int layer = 0; layer < layerCount; layer++) {
            setLayerPalette(layer, palette);
        }
    }

    private void setLayerPalette(int layer, int palette) {
        if (palette < palettesPerLayer[layer] && palette >= 0) {
            currentPalettes[layer] = palette;
        }
    }

    private void ensurePaletteTable(int layers) {
        if (paletteTable == null) {
            paletteTable = new int[layers][7][];
        }
    }

    public final int getPalette() {
        return currentPalettes[0];
    }

    public final void cachePaletteImages(int palette, int ignored, int lastModule, int ignoredFlags) {
        if ((renderFlags & 1) != 0) {
            if (cachedColorPixels == null) {
                cachedColorPixels = new int[paletteCount][][];
            }
            if (cachedColorPixels[palette] == null) {
                cachedColorPixels[palette] = new int[glyphCount][];
            }
        } else {
            if (cachedImages == null) {
                cachedImages = new ImageWrapper[paletteCount][];
            }
            if (cachedImages[palette] == null) {
                cachedImages[palette] = new ImageWrapper[glyphCount];
            }
        }
        if (glyphCount == 0) {
            return;
        }
        if (lastModule == -1) {
            lastModule = glyphCount - 1;
        }
        if ((headerFlags & 0x1000008) != 0) {
            if (gcEnabled) {
                System.gc();
            }
            for (int module = 0; module <= lastModule; module++) {
                int group = getCellGroup(module);
                if (palette < ((headerFlags & 0x40000000) != 0 ? palettesPerLayer[group] : paletteCount)) {
                    int previousPalette = currentPalettes[group];
                    currentPalettes[group] = palette;
                    if ((cellFlags != null ? cellFlags[module] & 0x7f : 0) == 0) {
                        int width = glyphWidths[module] & 0xffff;
                        int height = glyphHeights[module] & 0xffff;
                        int[] pixels;
                        if (width > 0 && height > 0 && (pixels = getGlyphPixels(module)) != null) {
                            if (DataReader.accelerated && (DataReader.extFlags & 0xff7e0) != 0) {
                                pixels = DataReader.processPixels(null, pixels, 0, 0, width, height, 0, hasAlphaPixels, hasSemiAlpha, false);
                                width = DataReader.outWidth;
                                height = DataReader.outHeight;
                            }
                            int size = width * height;
                            if ((renderFlags & 1) == 0) {
                                boolean translucent = false;
                                for (int p = 0; p < size; p++) {
                                    if ((pixels[p] & ~0xffffff) != -16777216) {
                                        translucent = true;
                                        break;
                                    }
                                }
                                cachedImages[palette][module] = ImageWrapper.fromRgb(transformPixels(pixels, height, width, 4, null), height, width, translucent);
                            } else {
                                if (cachedColorPixels[palette][module] == null || cachedColorPixels[palette][module].length != size) {
                                    cachedColorPixels[palette][module] = new int[size];
                                }
                                System.arraycopy(transformPixels(pixels, height, width, 4, null), 0, cachedColorPixels[palette][module], 0, size);
                            }
                        }
                    }
                    currentPalettes[group] = previousPalette;
                }
            }
            if (gcEnabled) {
                System.gc();
            }
        }
        if (gcEnabled) {
            System.gc();
        }
    }

    public final void dropPaletteImages(int palette, int module) {
        if ((renderFlags & 1) != 0) {
            if (cachedColorPixels != null && palette < cachedColorPixels.length) {
                if (module == -1) {
                    cachedColorPixels[palette] = null;
                    return;
                }
                if (cachedColorPixels[palette] != null) {
                    cachedColorPixels[palette][module] = null;
                    return;
                }
            }
        } else if (cachedImages != null && palette < cachedImages.length) {
            if (module == -1) {
                cachedImages[palette] = null;
                return;
            }
            if (cachedImages[palette] != null) {
                cachedImages[palette][module] = null;
            }
        }
    }

    public final void drawGlyphAt(Graphics graphics, int anim, int cell, int x, int y, int transform) {
        int index = cellOffsets[anim] + cell;
        int frame;
        if ((headerFlags & 0x200000) != 0) {
            frame = cellCodesShort[index];
        } else {
            frame = cellCodesByte[index] & 0xff;
        }
        int offsetX = getPrimaryAttribute(index);
        int offsetY = getSecondaryAttribute(index);
        int flags = cellNibbles[index] & 0xf;
        if ((transform & 1) != 0) {
            flags = mirrorXTable[flags & 7] | flags & ~7;
            offsetX = -offsetX;
        }
        if ((transform & 2) != 0) {
            flags = mirrorYTable[flags & 7] | flags & ~7;
            offsetY = -offsetY;
        }
        if ((transform & 4) != 0) {
            flags = rotateTable[flags & 7] | flags & ~7;
            if ((DataReader.extFlags & 1 << 18) == 0 || DataReader.matrix[18][6] % DataReader.rotationSteps == 0) {
                int swap = offsetX;
                offsetX = -offsetY;
                offsetY = swap;
            }
        }
        if ((DataReader.extFlags & 1 << 18) != 0 && DataReader.matrix[18][5] == 0) {
            int percent = DataReader.matrix[18][1];
            int scaleX = percent != 100 ? percent : DataReader.matrix[18][3];
            int scaleY = percent != 100 ? percent : DataReader.matrix[18][4];
            offsetX = scaleX * offsetX / 100;
            offsetY = scaleY * offsetY / 100;
        }
        drawGlyphCell(graphics, frame, x + offsetX, y + offsetY, flags);
    }

    public final void drawGlyph(Graphics graphics, int frame, int x, int y) {
        if ((headerFlags & 0x400) == 0 && (renderFlags & 4) == 0) {
            tempBounds[0] = glyphBoundsBytes[frame << 2];
            tempBounds[1] = glyphBoundsBytes[(frame << 2) + 1];
            tempBounds[2] = (glyphBoundsBytes[(frame << 2) + 2] & 0xff) + tempBounds[0];
            tempBounds[3] = (glyphBoundsBytes[(frame << 2) + 3] & 0xff) + tempBounds[1];
        } else {
            tempBounds[0] = glyphBoundsShorts[frame << 2];
            tempBounds[1] = glyphBoundsShorts[(frame << 2) + 1];
            tempBounds[2] = (glyphBoundsShorts[(frame << 2) + 2] & 0xffff) + tempBounds[0];
            tempBounds[3] = (glyphBoundsShorts[(frame << 2) + 3] & 0xffff) + tempBounds[1];
        }
        drawGlyphCell(graphics, frame, x, y, 0);
    }

    public final void drawGlyphCell(Graphics graphics, int frame, int x, int y, int transform) {
        drawDepth++;
        int count;
        if ((count = getGlyphType(frame)) > 0) {
            for (int part = 0; part < count; part++) {
                int index = getGlyphOffset(frame, part);
                int flags = getGlyphByte(index);
                int module = readGlyphIndex(index);
                if ((headerFlags & 0x4000) != 0 && (renderFlags & 0x10) == 0) {
                    currentPalettes[0] = glyphLayerIds[index] & 0xff;
                }
                int sourceModule = module;
                short shiftX = 0;
                short shiftY = 0;
                if (activeFrame >= 0) {
                    if ((headerFlags2 & 0x40000) != 0) {
                        if ((headerFlags2 & 0x80000) != 0) {
                            shiftX = frameGlyphShortsHi[activeFrame][module << 1];
                            shiftY = frameGlyphShortsHi[activeFrame][(module << 1) + 1];
                        } else {
                            shiftX = frameGlyphBytes[activeFrame][module << 1];
                            shiftY = frameGlyphBytes[activeFrame][(module << 1) + 1];
                        }
                    }
                    module = frameGlyphShorts[activeFrame][module] & 0xffff;
                }
                int width = glyphWidths[module] & 0xffff;
                int height = glyphHeights[module] & 0xffff;
                int rawWidth = width;
                int rawHeight = height;
                int offsetX = shiftX + glyphPosX[index];
                int offsetY = shiftY + glyphPosY[index];
                if ((flags & 4) != 0) {
                    int swap = width;
                    width = height;
                    height = swap;
                }
                if ((transform & 1) != 0) {
                    flags = mirrorXTable[flags & 7] | flags & ~7;
                    offsetX = -offsetX - width;
                }
                if ((transform & 2) != 0) {
                    flags = mirrorYTable[flags & 7] | flags & ~7;
                    offsetY = -offsetY - height;
                }
                if ((transform & 4) != 0) {
                    flags = rotateTable[flags & 7] | flags & ~7;
                    if ((DataReader.extFlags & 1 << 18) == 0 || DataReader.matrix[18][6] % DataReader.rotationSteps == 0) {
                        int swap = offsetX;
                        offsetX = -offsetY - height;
                        offsetY = swap;
                    }
                }
                if ((DataReader.extFlags & 1 << 18) != 0 && drawFlagState != 1) {
                    if (DataReader.matrix[18][6] % DataReader.rotationSteps != 0) {
                        DataReader.matrix[18][7] = -offsetX;
                        DataReader.matrix[18][8] = -offsetY;
                    }
                    if (DataReader.matrix[18][5] == 0) {
                        int percent = DataReader.matrix[18][1];
                        int scaleX = percent != 100 ? percent : DataReader.matrix[18][3];
                        int scaleY = percent != 100 ? percent : DataReader.matrix[18][4];
                        offsetX = scaleX * offsetX / 100;
                        offsetY = scaleY * offsetY / 100;
                    }
                }
                drawGlyphRaw(graphics, sourceModule, x + offsetX, y + offsetY, flags & 0xf, rawWidth, rawHeight);
            }
        }
        drawDepth--;
    }

    private int findShapeIndex(int module) {
        if (shapeMap != null) {
            for (int pos = 0; pos < shapeMap.length; pos += 2) {
                if (shapeMap[pos] == module) {
                    return shapeMap[pos + 1];
                }
            }
        }
        return -1;
    }

    private int getCellWidth(int module, int transform) {
        int size = glyphHeights[module];
        if ((transform & 4) != 0) {
            size = glyphWidths[module];
        }
        if (size < 0) {
            size += 255;
        }
        if ((DataReader.extFlags & 1 << 18) != 0) {
            int percent = DataReader.matrix[18][1];
            size = size * (percent != 100 ? percent : DataReader.matrix[18][4]) / 100;
        }
        return size;
    }

    public final void drawGlyphRaw(Graphics graphics, int module, int x, int y, int transform, int width, int height) {
        tempBounds[0] = width;
        tempBounds[1] = height;
        int[] size = tempBounds;
        int origX = x;
        int origY = y;
        int origTransform = transform;
        if (activeFrame >= 0) {
            module = frameGlyphShorts[activeFrame][module] & 0xffff;
        }
        if ((DataReader.extFlags & 1 << 18) != 0 && DataReader.matrix[18][5] != 0) {
            int percent = DataReader.matrix[18][1];
            int scaleX = percent != 100 ? percent : DataReader.matrix[18][3];
            int scaleY = percent != 100 ? percent : DataReader.matrix[18][4];
            x = x * scaleX / 100;
            y = y * scaleY / 100;
        }
        if ((cellFlags != null ? cellFlags[module] & 0x7f : 0) == 0) {
            // image modules are drawn on a screen rotated by 90 degrees
            if ((transform & 1) == 0 || (transform & 2) == 0) {
                if ((transform & 1) != 0) {
                    transform = transform & ~1 | 2;
                } else if ((transform & 2) != 0) {
                    transform = transform & ~2 | 1;
                }
            }
            int oldX = x;
            if ((DataReader.extFlags & 1 << 18) != 0 && DataReader.matrix[18][6] % DataReader.rotationSteps != 0) {
                x = screenHeight - y - getCellWidth(module, 0);
            } else {
                x = screenHeight - y - getCellWidth(module, transform);
            }
            y = oldX;
        }
        int boundWidth = size[0];
        int boundHeight;
        int spanHeight = boundHeight = size[1];
        int spanWidth = boundWidth;
        int rawHeight = spanHeight;
        int rawWidth = spanWidth;
        if ((transform & 4) != 0) {
            int swap = spanHeight;
            spanHeight = spanWidth;
            spanWidth = swap;
        }
        if ((cellFlags != null ? cellFlags[module] & 0x7f : 0) != 0 && graphics != null) {
            if ((DataReader.extFlags & 1 << 18) != 0) {
                int percent = DataReader.matrix[18][1];
                int scaleX = percent != 100 ? percent : DataReader.matrix[18][3];
                int scaleY = percent != 100 ? percent : DataReader.matrix[18][4];
                spanHeight = spanHeight * scaleX / 100;
                spanWidth = spanWidth * scaleY / 100;
            }
            int shapeY = y;
            int shapeX = x;
            int shapeH = spanHeight;
            int shapeW = spanWidth;
            int color;
            if ((cellFlags != null ? cellFlags[module] & 0x7f : 0) != 0 && cellColors != null) {
                if (hasHeaderFlag2(4194304) && isGlyphFlagSet(module)) {
                    int layer = cellColors[module] & 0xff;
                    int colorIndex = cellColors[module] >> 8 & 0xff;
                    color = getPaletteColors(layer, currentPalettes[layer])[colorIndex];
                } else {
                    color = cellColors[module];
                }
            } else {
                color = 0;
            }
            graphics.setColor(color);
            switch (cellFlags != null ? cellFlags[module] & 0x7f : 0) {
                case 1:
                    shapeW--;
                    shapeH--;
                    DataReader.drawRect(graphics, shapeX, shapeY, shapeW, shapeH, true);
                    return;
                case 2:
                    if ((color & ~0xffffff) != -16777216 && (color & ~0xffffff) != 0) {
                        DataReader.setAlphaColor(color);
                        DataReader.fillAlphaRect(graphics, shapeX, shapeY, shapeW, shapeH);
                        return;
                    }
                    DataReader.fillRect(graphics, shapeX, shapeY, shapeW, shapeH, true);
                    return;
                case 3:
                case 4: {
                    int shape;
                    if ((shape = findShapeIndex(module)) != -1) {
                        int startAngle = shapeParams[shape];
                        int arcAngle = shapeParams[shape + 1];
                        if ((origTransform & 1) != 0) {
                            startAngle = 90 - startAngle;
                        }
                        if ((origTransform & 2) != 0) {
                            startAngle = -startAngle;
                            arcAngle = -arcAngle;
                        }
                        if ((origTransform & 4) != 0) {
                            startAngle -= 90;
                        }
                        if ((cellFlags != null ? cellFlags[module] & 0x7f : 0) == 3) {
                            DataReader.fillArc(graphics, shapeX, shapeY, shapeW, shapeH, startAngle, arcAngle, true);
                            return;
                        }
                        DataReader.drawArc(graphics, shapeX, shapeY, shapeW, shapeH, startAngle, arcAngle, true);
                    }
                    return;
                }
                case 6:
                case 7: {
                    int shape;
                    if ((shape = findShapeIndex(module)) != -1) {
                        int x1 = shapeParams[shape];
                        int y1 = shapeParams[shape + 1];
                        int x2 = shapeParams[shape + 2];
                        int y2 = shapeParams[shape + 3];
                        if ((DataReader.extFlags & 1 << 18) != 0) {
                            int percent = DataReader.matrix[18][1];
                            int scaleX = percent != 100 ? percent : DataReader.matrix[18][3];
                            int scaleY = percent != 100 ? percent : DataReader.matrix[18][4];
                            x1 = x1 * scaleX / 100;
                            y1 = y1 * scaleY / 100;
                            x2 = x2 * scaleX / 100;
                            y2 = y2 * scaleY / 100;
                        }
                        int startX = shapeX;
                        int startY = shapeY;
                        if ((origTransform & 1) != 0) {
                            x1 = -x1;
                            x2 = -x2;
                            shapeX += Math.abs(x1) > Math.abs(x2) ? Math.abs(x1) : Math.abs(x2);
                        }
                        if ((origTransform & 2) != 0) {
                            y1 = -y1;
                            y2 = -y2;
                            shapeY += Math.abs(y1) > Math.abs(y2) ? Math.abs(y1) : Math.abs(y2);
                        }
                        if ((origTransform & 4) != 0) {
                            int maxY = Math.abs(y1) > Math.abs(y2) ? Math.abs(y1) : Math.abs(y2);
                            int deltaY = shapeY - startY;
                            shapeY = startY + (shapeX - startX);
                            shapeX = startX - deltaY + maxY;
                            int swap = x1;
                            x1 = -y1;
                            y1 = swap;
                            swap = x2;
                            x2 = -y2;
                            y2 = swap;
                        }
                        if ((cellFlags != null ? cellFlags[module] & 0x7f : 0) == 6) {
                            DataReader.drawLine(graphics, shapeX, shapeY, shapeX + x1, shapeY + y1, true);
                            DataReader.drawLine(graphics, shapeX + x1, shapeY + y1, shapeX + x2, shapeY + y2, true);
                            DataReader.drawLine(graphics, shapeX, shapeY, shapeX + x2, shapeY + y2, true);
                            return;
                        }
                        DataReader.fillTriangle(graphics, shapeX, shapeY, shapeX + x1, shapeY + y1, shapeX + x2, shapeY + y2, true);
                    }
                    return;
                }
                case 8: {
                    int fromX = shapeX;
                    int toX = shapeX + shapeW;
                    int fromY = shapeY;
                    int toY = shapeY + shapeH;
                    if ((origTransform & 1) != 0) {
                        fromX = toX;
                        toX = shapeX;
                    }
                    if ((origTransform & 2) != 0) {
                        fromY = toY;
                        toY = shapeY;
                    }
                    if ((origTransform & 4) != 0) {
                        int swap = fromX;
                        fromX = toX;
                        toX = swap;
                    }
                    DataReader.drawLine(graphics, fromX, fromY, toX, toY, true);
                    break;
                }
                default:
                    break;
            }
            return;
        }
        if ((DataReader.extFlags & 1 << 18) != 0 && DataReader.matrix[18][6] % DataReader.rotationSteps != 0) {
            // free rotation around the stored pivot
            int angle = DataReader.matrix[18][6];
            if ((transform & 4) != 0) {
                transform &= ~4;
                angle += 90 * DataReader.rotationSteps / 360;
            }
            DataReader.rotatePoint(DataReader.trigFixed(DataReader.rightAngle - angle), DataReader.trigFixed(angle), spanHeight, spanWidth, tempBounds);
            int rotatedWidth = tempBounds[0];
            int rotatedHeight = tempBounds[1];
            int pivotX = spanHeight - DataReader.matrix[18][8];
            int pivotY = DataReader.matrix[18][7];
            int percent = DataReader.matrix[18][1];
            int scaleX = percent != 100 ? percent : DataReader.matrix[18][3];
            int scaleY = percent != 100 ? percent : DataReader.matrix[18][4];
            int scaledPivotX = pivotX * scaleX / 100;
            int scaledPivotY = pivotY * scaleY / 100;
            spanHeight = spanHeight * scaleX / 100;
            spanWidth = spanWidth * scaleY / 100;
            int scaledWidth = rotatedWidth * scaleX / 100;
            int scaledHeight = rotatedHeight * scaleX / 100;
            DataReader.rotateVector(DataReader.trigFixed(DataReader.rightAngle - angle), DataReader.trigFixed(angle),
                    (spanHeight >> 1) - scaledPivotX, (spanWidth >> 1) - scaledPivotY, tempBounds);
            x += tempBounds[0] - scaledWidth / 2 + scaledPivotX;
            y += tempBounds[1] - scaledHeight / 2 + scaledPivotY;
        }
        if (drawFlagState == 1) {
            // bounds measuring pass
            int left = origX;
            int top = origY;
            int boxWidth = boundWidth;
            int boxHeight = boundHeight;
            if ((transform & 4) != 0) {
                int swap = boxWidth;
                boxWidth = boxHeight;
                boxHeight = swap;
            }
            if ((DataReader.extFlags & 1 << 18) != 0) {
                int percent = DataReader.matrix[18][1];
                int scaleX = percent != 100 ? percent : DataReader.matrix[18][3];
                int scaleY = percent != 100 ? percent : DataReader.matrix[18][4];
                boxWidth = boxWidth * scaleX / 100;
                boxHeight = boxHeight * scaleY / 100;
            }
            if ((cellFlags != null ? cellFlags[module] & 0x7f : 0) == 5) {
                left -= boxWidth >> 1;
                top -= boxHeight >> 1;
            }
            if (left < boundsMinX) {
                boundsMinX = left;
            }
            if (top < boundsMinY) {
                boundsMinY = top;
            }
            if (left + boxWidth > boundsMaxX) {
                boundsMaxX = left + boxWidth;
            }
            if (top + boxHeight > boundsMaxY) {
                boundsMaxY = top + boxHeight;
            }
            return;
        }
        if (spanHeight > 0 && spanWidth > 0) {
            int[] pixels = null;
            ImageWrapper image = null;
            if ((headerFlags & 0x1000008) != 0) {
                if ((headerFlags & 0x40000000) != 0 && cachedImages != null && cachedImages[currentPalettes[1]] != null) {
                    image = cachedImages[currentPalettes[1]][module];
                }
                if (cachedImages != null && cachedImages[currentPalettes[0]] != null && image == null) {
                    image = cachedImages[currentPalettes[0]][module];
                }
                if (cachedColorPixels != null && cachedColorPixels[currentPalettes[0]] != null) {
                    pixels = cachedColorPixels[currentPalettes[0]][module];
                }
                boolean alpha = hasAlphaPixels;
                if ((renderFlags & 1) != 0) {
                    boolean cached = true;
                    if (pixels == null) {
                        cached = false;
                        pixels = getGlyphPixels(module);
                    }
                    if (DataReader.accelerated && (DataReader.extFlags & 0xff7e0) != 0) {
                        if (!cached) {
                            transform = rotateTable[origTransform & 7] | origTransform & ~7;
                            int swap = rawHeight;
                            rawHeight = rawWidth;
                            rawWidth = swap;
                        }
                        if (drawCachedGlyph(graphics, module, x, y, transform)) {
                            return;
                        }
                        boolean useImageCache = hasCache();
                        pixels = DataReader.processPixels(graphics, pixels, x, y, rawHeight, rawWidth, useImageCache ? 0 : transform, alpha, hasSemiAlpha, !useImageCache);
                        if (cacheGlyphPixels(module, x, y, pixels, transform) || pixels == null) {
                            return;
                        }
                        alpha = DataReader.outFlag;
                        transform = 0;
                        x = DataReader.outX;
                        y = DataReader.outY;
                        int outWidth = DataReader.outWidth;
                        int outHeight = DataReader.outHeight;
                        rawHeight = outWidth;
                        rawWidth = outHeight;
                        cached = true;
                    }
                    if (pixels != null) {
                        boolean swapAxes;
                        if (swapAxes = !cached) {
                            transform = origTransform;
                            x = origX;
                            y = origY;
                            int swap = rawHeight;
                            rawHeight = rawWidth;
                            rawWidth = swap;
                        }
                        DataReader.drawPixels(graphics, pixels, 0, rawHeight, x, y, rawHeight, rawWidth, alpha, alpha, transform, lastFrame, swapAxes);
                    }
                    return;
                }
                if (image == null) {
                    int[] source = pixels;
                    if (pixels == null) {
                        if (DataReader.accelerated && (DataReader.extFlags & 0xff7e0) != 0 && hasCache()
                                && drawCachedGlyph(graphics, module, x, y, transform)) {
                            return;
                        }
                        source = getGlyphPixels(module);
                    }
                    if (source != null) {
                        boolean processed = false;
                        if (DataReader.accelerated && (DataReader.extFlags & 0xff7e0) != 0) {
                            if (drawCachedGlyph(graphics, module, x, y, transform)) {
                                return;
                            }
                            boolean useImageCache;
                            if (!(useImageCache = hasCache())) {
                                transform = rotateTable[origTransform & 7] | origTransform & ~7;
                            }
                            source = DataReader.processPixels(graphics, source, x, y, rawWidth, rawHeight, useImageCache ? 4 : transform, alpha, hasSemiAlpha, !useImageCache);
                            if (cacheGlyphPixels(module, x, y, source, transform) || source == null) {
                                return;
                            }
                            alpha = DataReader.outFlag;
                            transform = 0;
                            x = DataReader.outX;
                            y = DataReader.outY;
                            spanHeight = DataReader.outWidth;
                            spanWidth = DataReader.outHeight;
                            rawHeight = spanHeight;
                            rawWidth = spanWidth;
                            DataReader.drawPixels(graphics, source, 0, rawHeight, x, y, rawHeight, rawWidth, alpha, alpha, 0, -1, false);
                            processed = true;
                        }
                        if (renderLayer >= 0) {
                            if (cachedImages == null) {
                                cachedImages = new ImageWrapper[paletteCount][];
                                for (int palette = 0; palette < paletteCount; palette++) {
                                    cachedImages[palette] = new ImageWrapper[glyphCount];
                                }
                            }
                            ImageWrapper created;
                            if (!processed) {
                                // rotate the decoded pixels by 90 degrees
                                int[] rotated = new int[spanHeight * spanWidth];
                                int rows = spanWidth;
                                int columns = spanHeight;
                                if ((transform & 4) != 0) {
                                    rows = spanHeight;
                                    columns = spanWidth;
                                }
                                for (int row = 0; row < rows; row++) {
                                    for (int column = 0; column < columns; column++) {
                                        rotated[columns - column - 1 + row * columns] = source[row + rows * column];
                                    }
                                }
                                if ((transform & 4) != 0) {
                                    created = ImageWrapper.fromRgb(rotated, spanWidth, spanHeight, hasAlphaPixels);
                                } else {
                                    created = ImageWrapper.fromRgb(rotated, spanHeight, spanWidth, hasAlphaPixels);
                                }
                            } else if ((transform & 4) != 0) {
                                created = ImageWrapper.fromRgb(source, spanWidth, spanHeight, hasAlphaPixels);
                            } else {
                                created = ImageWrapper.fromRgb(source, spanHeight, spanWidth, hasAlphaPixels);
                            }
                            storeCachedPixels(module, created);
                            if (!processed) {
                                if (created != null) {
                                    if (rotationTable[transform & 7] == 0) {
                                        DataReader.drawImageAt(graphics, created, x, y);
                                        return;
                                    }
                                    if ((transform & 4) != 0) {
                                        DataReader.drawImage(graphics, created, spanWidth, spanHeight, rotationTable[transform & 7], x, y);
                                        return;
                                    }
                                    DataReader.drawImage(graphics, created, spanHeight, spanWidth, rotationTable[transform & 7], x, y);
                                }
                                return;
                            }
                        } else if (!processed) {
                            DataReader.drawPixelsSimple(graphics, source, rawWidth, origX, origY, rawWidth, rawHeight, alpha, alpha, origTransform);
                            return;
                        }
                    }
                } else if (DataReader.accelerated && (DataReader.extFlags & 0xff7e0) != 0) {
                    if (!drawCachedGlyph(graphics, module, x, y, transform)) {
                        boolean useImageCache = hasCache();
                        int[] buffer = getSharedBuffer((int[]) null);
                        DataReader.readImagePixels(image, buffer, rawHeight, rawHeight, rawWidth);
                        int[] processedPixels = DataReader.processPixels(graphics, buffer, x, y, rawHeight, rawWidth, useImageCache ? 0 : transform, alpha, hasSemiAlpha, !useImageCache);
                        if (!cacheGlyphPixels(module, x, y, processedPixels, transform) && processedPixels != null) {
                            boolean outAlpha = DataReader.outFlag;
                            int outX = DataReader.outX;
                            int outY = DataReader.outY;
                            int outWidth = DataReader.outWidth;
                            int outHeight = DataReader.outHeight;
                            DataReader.drawPixels(graphics, processedPixels, 0, outWidth, outX, outY, outWidth, outHeight, outAlpha, true, 0, -1, false);
                            return;
                        }
                    }
                } else {
                    storeCachedPixels(module, image);
                    if (image != null) {
                        if (rotationTable[transform & 7] == 0) {
                            DataReader.drawImageAt(graphics, image, x, y);
                            return;
                        }
                        DataReader.drawImage(graphics, image, boundHeight, boundWidth, rotationTable[transform & 7], x, y);
                    }
                }
            }
            return;
        }
    }

    public static final int[] transformPixels(int[] source, int width, int height, int transform, int[] ignored) {
        if ((transform & 7) == 0) {
            return source;
        }
        int[] target = getSharedBuffer(source);
        int writePos = 0;
        int readPos = 0;
        switch (transform & 7) {
            case 1: {
                int out = width * height;
                int from = width * (height - 1);
                int rows = height;
                while (--rows >= 0) {
                    int columns = width;
                    while (--columns >= 0) {
                        out--;
                        target[out] = source[from++];
                    }
                    from -= width << 1;
                }
                break;
            }
            case 2: {
                int out = (height - 1) * width;
                int rows = height;
                while (--rows >= 0) {
                    System.arraycopy(source, readPos, target, out, width);
                    out -= width;
                    readPos += width;
                }
                break;
            }
            case 3: {
                int from = width * height - 1;
                while (from >= 0) {
                    target[writePos++] = source[from--];
                }
                break;
            }
            case 4: {
                int out = width * height;
                int column = height;
                while (--column >= 0) {
                    int from = column;
                    int count = width;
                    while (--count >= 0) {
                        out--;
                        target[out] = source[from];
                        from += height;
                    }
                }
                break;
            }
            case 5: {
                int out = width * height;
                int column = height;
                while (--column >= 0) {
                    int from = height - 1 - column;
                    int count = width;
                    while (--count >= 0) {
                        out--;
                        target[out] = source[from];
                        from += height;
                    }
                }
                break;
            }
            case 6: {
                int out;
                int start = (out = width * height) - 1;
                int column = height;
                while (--column >= 0) {
                    int from = start--;
                    int count = width;
                    while (--count >= 0) {
                        out--;
                        target[out] = source[from];
                        from -= height;
                    }
                }
                break;
            }
            case 7: {
                int out;
                int start = (out = width * height) - height;
                int column = height;
                while (--column >= 0) {
                    int from = start++;
                    int count = width;
                    while (--count >= 0) {
                        out--;
                        target[out] = source[from];
                        from -= height;
                    }
                }
                break;
            }
            default:
                break;
        }
        return target;
    }

    public static final int[] getScratchBuffer(int[] inUse) {
        return getSharedBuffer(inUse);
    }
}
