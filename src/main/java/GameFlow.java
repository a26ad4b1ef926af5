/**
 * Runs the per-frame game flow on the shared static state from GameState. update polls input,
 * steps menus, quests and actors, then clears the one-frame input flags; render draws actors, then
 * flash, letterbox and fade overlays, then the in-game controls and HUD layers. loadLevelData
 * parses packed entity records, spawns actors and sizes levelBytes with getEntrySize;
 * loadSavedState reads that buffer back from the same offset 119, letting the same per-type flags
 * decide which fields each actor consumes. Hit tests map button ids to screen rectangles, and the
 * menu handlers turn entry ids into state changes, sounds and screen switches.
 */
public final class GameFlow extends GameState {
    /**
     * Only indexes 0 and 1 are written; any other flag value falls through the switch and changes
     * nothing, so this method never indexes stateFlags past its first two slots.
     */
    static void setFlag(int flag, boolean value) {
        switch(flag) {
            case 0:
                stateFlags[flag] = value;
                break;
        
            case 1:
                stateFlags[flag] = value;
                break;
        }
    }
    
    static void enableAllFlags() {
        // Sets exactly the first two entries; the bound 2 is fixed here and not taken from the
        // array length.
        for (int i = 0; i < 2; i++) {
            enabledFlags[i] = true;
        }
    }
    
    static void loadLevelData(byte[] data) {
        int off = 0;
        // Starts at 119, the size reserved ahead of the per-entity save blocks; loadSavedState
        // begins reading levelBytes at the same offset, so the two numbers must change together.
        int maxEntitySize = 119;
        // The level id is the first value readHeader returns and is passed to isSpecial for every
        // record.
        levelId = readHeader(data)[0];
        // Replaced on every load, with room for 20 records of type 8, stored in the order they
        // appear in data.
        Actor.records = new int[20][];
        int recordIndex = 0;
        // each record: type byte, id, x, y, parameter count, parameters
        while (off < data.length) {
            // Each record header is 8 bytes: a 1-byte type, a 2-byte id, 2-byte x, 2-byte y and a
            // 1-byte parameter count, and off advances past each field as it is read. Type and
            // count are masked to unsigned 0..255.
            int mapType = DataReader.readByte(data, off) & 0xFF;
            off++;
            // The id is masked to 0..65535, while posX and posY stay signed shorts, so coordinates
            // can be negative.
            int opNum = DataReader.readShort(data, off) & 0xFFFF;
            off += 2;
            short posX = DataReader.readShort(data, off);
            off += 2;
            short posY = DataReader.readShort(data, off);
            off += 2;
            int opLen = DataReader.readByte(data, off) & 0xFF;
            off++;
            // objData holds id, x and y at indexes 0 to 2, then the parameters, and is padded to
            // at least 6 ints so indexes 3 to 5 always exist; with opLen 1 it has length 6 and
            // slots 4 and 5 stay 0, with opLen 4 it has length 7.
            int opsLen = opLen + 3;
            if (opsLen < 6) {
                opsLen = 6;
            }
            int[] objData = new int[opsLen];
            objData[0] = opNum;
            objData[1] = posX;
            objData[2] = posY;
            // Parameters are signed 16-bit values of 2 bytes each, so a record with opLen 2 takes
            // 8 + 4 = 12 bytes in total.
            for (int pIdx = 3; pIdx < opLen + 3; pIdx++) {
                objData[pIdx] = DataReader.readShort(data, off);
                off += 2;
            }
            // Type-8 records are copied into a new array of their own; recordIndex counts only
            // these records.
            if (mapType == 8) {
                Actor.records[recordIndex] = new int[objData.length];
                for (int o = 0; o < objData.length; o++) {
                    Actor.records[recordIndex][o] = objData[o];
                }
                recordIndex++;
            }
            // Records that isSpecial rejects for this level and position are not spawned, but they
            // are still stored when of type 8 and still add their save size below.
            if (!isSpecial(mapType, levelId, posX, posY)) {
                Actor.spawnEntity(mapType, objData);
            }
            // Every record adds the save size of its type, so the buffer needs 119 bytes plus the
            // sum of getEntrySize over all records; two records whose types have flags 0x2 and
            // 0x2|0x4 give 119 + 4 + 12 = 135.
            maxEntitySize += getEntrySize(mapType);
        }
        // Runs once, after the whole stream has been spawned.
        Actor.finishLoad(1);
        // The buffer is allocated again only when a level needs a larger one.
        if (levelBytes == null || levelBytes.length < maxEntitySize) {
            levelBytes = new byte[maxEntitySize];
        }
    }
    
    /**
     * Tolerates a null player: the player's bit 64 is cleared only when a player exists, while
     * both pause input flags are always reset.
     */
    public static void clearPauseState() {
        if (Actor.player != null && Actor.player.hasBit(64)) {
            Actor.player.clearBit(64);
        }
        pauseRequested = false;
        pauseHeld = false;
    }
    
    /**
     * Takes coordinates in units 20 times finer than tiles, checked against blockCols and
     * blockRows, and divides each by 20 to find the tile; out-of-range input returns 0xFFFF, the
     * same value getTile uses. For x 45 and y 30 it reads tile (2, 1), index 2 + mapCols.
     */
    public static int getBlockTile(int x, int y) {
        if (x < 0 || y < 0 || x >= blockCols || y >= blockRows) {
            return 0xFFFF;
        }
        int index = x / 20 + (y / 20) * mapCols;
        // tileData stores one 2-byte entry per tile, so the tile index is doubled to a byte
        // offset, and the mask returns the entry as unsigned.
        return DataReader.readShort(tileData, index << 1) & 0xFFFF;
    }
    
    /**
     * Same lookup as getBlockTile but with tile coordinates; with mapCols 10, tile (3, 2) is index
     * 23 at byte offset 46, and anything outside mapCols by mapRows gives 0xFFFF.
     */
    public static int getTile(int x, int y) {
        if (x < 0 || y < 0 || x >= mapCols || y >= mapRows) {
            return 0xFFFF;
        }
        int index = x + y * mapCols;
        return DataReader.readShort(tileData, index << 1) & 0xFFFF;
    }
    
    static void setCursor(int x, int y) {
        cursorX = x;
        cursorY = y;
    }
    
    /**
     * update also zeroes both offsets at the end of every frame.
     */
    static void resetOffsets() {
        offsetX = 0;
        offsetY = 0;
    }
    
    public static int getTimer() {
        return DataReader.nowMillis();
    }

    
    /**
     * True only when the action press flag is set and the last pointer position lies over the
     * button; update clears actionPressed at the end of each frame, so this reports a press only
     * during the frame it arrived.
     */
    static boolean isActionPressed(int button) {
        if (actionPressed) {
            if (hitTestButton(button)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Same as isActionPressed but for the secondary press flag, which update also clears every
     * frame.
     */
    static boolean isSecondaryPressed(int button) {
        if (secondaryPressed) {
            if (hitTestButton(button)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Tests the last pointer position against the rectangle of a button id. Most rectangles are
     * centered on a buttons entry: left and top are the center minus half the size, so size10 40
     * at center (100, 200) spans x 80 to 120 and y 180 to 220. Ids not listed, such as 4 or
     * anything above 24, return false.
     */
    static boolean hitTestButton(int button) {
        boolean hit = false;
        switch(button) {
            case 0: {
                int bx = buttons[10].x - size10 / 2;
                int by = buttons[10].y - size10 / 2;
                hit |= pointInRect(pointerX, pointerY, bx, by, size10, size10);
                break;
            }
        
            case 1: {
                // Ids 1, 2, 3 and 6 hit only while the matching BattleMenu flag (16, 8, 64 and 4)
                // is set; otherwise the result stays false.
                if (BattleMenu.hasFlag(16)) {
                    int bx = buttons[11].x - size11 / 2;
                    int by = buttons[11].y - size11 / 2;
                    hit |= pointInRect(pointerX, pointerY, bx, by, size11, size11);
                }
                break;
            }
            case 2: {
                if (BattleMenu.hasFlag(8)) {
                    int bx = buttons[1].x - width1 / 2;
                    int by = buttons[1].y - height1 / 2;
                    hit |= pointInRect(pointerX, pointerY, bx, by, width1, height1);
                }
                break;
            }
            
            case 3: {
                if (BattleMenu.hasFlag(64)) {
                    int bx = buttons[2].x - width2 / 2;
                    // Button 3 is anchored two thirds of its height above the center instead of
                    // half; height2 30 puts its top 20 pixels above buttons[2].y.
                    int by = buttons[2].y - (height2 << 1) / 3;
                    hit |= pointInRect(pointerX, pointerY, bx, by, width2, height2);
                }
                break;
            }
            
            case 5: {
                int bx = buttons[9].x - size9 / 2;
                int by = buttons[9].y - size9 / 2;
                hit |= pointInRect(pointerX, pointerY, bx, by, size9, size9);
                break;
            }
            
            case 6: {
                if (BattleMenu.hasFlag(4)) {
                    int ox = 35;
                    int oy = 130;
                    hit |= pointInRect(pointerX, pointerY, ox, oy, 125, 75);
                }
                break;
            }
            
            case 7:
                // Id 7 covers the whole 400 by 240 screen.
                hit |= pointInRect(pointerX, pointerY, 0, 0, 400, 240);
                break;
                
            case 8: {
                hit |= pointInRect(pointerX, pointerY, 0, 175 + 75, 400, -10);
                break;
            }
            
            case 9: {
                hit |= pointInRect(pointerX, pointerY, 0, 175, 100, 100);
                break;
            }
            
            case 10: {
                int bx = buttons[14].x - width14 / 2;
                int by = buttons[14].y - height14 / 2;
                hit |= pointInRect(pointerX, pointerY, bx, by, width14, height14);
                break;
            }
            
            case 11: {
                int bx = buttons[15].x - width15 / 2;
                int by = buttons[15].y - height15 / 2;
                hit |= pointInRect(pointerX, pointerY, bx, by, width15, height15);
                break;
            }
            
            case 12: {
                int bx = buttons[16].x - width16 / 2;
                int by = buttons[16].y - height16 / 2;
                hit |= pointInRect(pointerX, pointerY, bx, by, width16, height16);
                break;
            }
            
            case 13: {
                int bx = buttons[17].x - width17 / 2;
                int by = buttons[17].y - height17 / 2;
                hit |= pointInRect(pointerX, pointerY, bx, by, width17, height17);
                break;
            }
            
            case 14: {
                int bx = buttons[12].x;
                int by = buttons[14].y;
                hit |= pointInRect(pointerX, pointerY, bx, by, width12, height12);
                break;
            }
            
            case 15:
                hit |= pointInRect(pointerX, pointerY, 200, 10, 80, 80);
                break;
                
            case 16:
                // Ids 16 to 24 map to slot indexes 0 to 8, all with the same slotW by slotH size.
                hit |= pointInRect(pointerX, pointerY, slotX[0], slotY[0], slotW, slotH);
                break;
                
            case 17:
                hit |= pointInRect(pointerX, pointerY, slotX[1], slotY[1], slotW, slotH);
                break;
                
            case 18:
                hit |= pointInRect(pointerX, pointerY, slotX[2], slotY[2], slotW, slotH);
                break;
                
            case 19:
                hit |= pointInRect(pointerX, pointerY, slotX[3], slotY[3], slotW, slotH);
                break;
                
            case 20:
                hit |= pointInRect(pointerX, pointerY, slotX[4], slotY[4], slotW, slotH);
                break;
                
            case 21:
                hit |= pointInRect(pointerX, pointerY, slotX[5], slotY[5], slotW, slotH);
                break;
                
            case 22:
                hit |= pointInRect(pointerX, pointerY, slotX[6], slotY[6], slotW, slotH);
                break;
                
            case 23:
                hit |= pointInRect(pointerX, pointerY, slotX[7], slotY[7], slotW, slotH);
                break;
                
            case 24:
                hit |= pointInRect(pointerX, pointerY, slotX[8], slotY[8], slotW, slotH);
                break;
            
        }
        
        return hit;
    }
    
    /**
     * Tests the touch identified by pointerId instead of the last pointer position, with the same
     * button ids as hitTestButton but without the BattleMenu flag checks. Ids 2 and 3 use a square
     * of size23, and ids 10 to 14 a fixed 20 by 20 box centered on the button, 10 pixels either
     * side. Ids 7, 8 and 9 have no case here and return false, as do unlisted ids.
     */
    static boolean hitTestAt(int pointerId, int button) {
        boolean hit = false;
        switch(button) {
            case 0: {
                int bx = buttons[10].x - size10 / 2;
                int by = buttons[10].y - size10 / 2;
                hit |= touchInRect(pointerId, bx, by, size10, size10);
                break;
            }
        
            case 1: {
                int bx = buttons[11].x - size11 / 2;
                int by = buttons[11].y - size11 / 2;
                hit |= touchInRect(pointerId, bx, by, size11, size11);
                break;
            }
            case 2: {
                int bx = buttons[1].x - size23 / 2;
                int by = buttons[1].y - size23 / 2;
                hit |= touchInRect(pointerId, bx, by, size23, size23);
                break;
            }
            
            case 3: {
                int bx = buttons[2].x - size23 / 2;
                int by = buttons[2].y - size23 / 2;
                hit |= touchInRect(pointerId, bx, by, size23, size23);
                break;
            }
            
            case 5: {
                int bx = buttons[9].x - size9 / 2;
                int by = buttons[9].y - size9 / 2;
                hit |= touchInRect(pointerId, bx, by, size9, size9);
                break;
            }
            
            case 6: {
                int ox = 35;
                int oy = 130;
                hit |= touchInRect(pointerId, ox, oy, 125, 75);
                break;
            }
            
            case 10: {
                int bx = buttons[14].x - 10;
                int by = buttons[14].y - 10;
                hit |= touchInRect(pointerId, bx, by, 20, 20);
                break;
            }
            
            case 11: {
                int bx = buttons[15].x - 10;
                int by = buttons[15].y - 10;
                hit |= touchInRect(pointerId, bx, by, 20, 20);
                break;
            }
            
            case 12: {
                int bx = buttons[16].x - 10;
                int by = buttons[16].y - 10;
                hit |= touchInRect(pointerId, bx, by, 20, 20);
                break;
            }
            
            case 13: {
                int bx = buttons[17].x - 10;
                int by = buttons[17].y - 10;
                hit |= touchInRect(pointerId, bx, by, 20, 20);
                break;
            }
            
            case 14: {
                int bx = buttons[12].x - 10;
                int by = buttons[12].y - 10;
                hit |= touchInRect(pointerId, bx, by, 20, 20);
                break;
            }
            
            case 15:
                hit |= touchInRect(pointerId, 200, 10, 80, 80);
                break;
                
            case 16:
                hit |= touchInRect(pointerId, slotX[0], slotY[0], slotW, slotH);
                break;
                
            case 17:
                hit |= touchInRect(pointerId, slotX[1], slotY[1], slotW, slotH);
                break;
                
            case 18:
                hit |= touchInRect(pointerId, slotX[2], slotY[2], slotW, slotH);
                break;
                
            case 19:
                hit |= touchInRect(pointerId, slotX[3], slotY[3], slotW, slotH);
                break;
                
            case 20:
                hit |= touchInRect(pointerId, slotX[4], slotY[4], slotW, slotH);
                break;
                
            case 21:
                hit |= touchInRect(pointerId, slotX[5], slotY[5], slotW, slotH);
                break;
                
            case 22:
                hit |= touchInRect(pointerId, slotX[6], slotY[6], slotW, slotH);
                break;
                
            case 23:
                hit |= touchInRect(pointerId, slotX[7], slotY[7], slotW, slotH);
                break;
                
            case 24:
                hit |= touchInRect(pointerId, slotX[8], slotY[8], slotW, slotH);
                break;
            
        }
        
        return hit;
    }
    
    /**
     * Advances the current text two wrapped lines at a time. scrollLine[0] is the first visible
     * line and scrollPos[0] the scroll reached for the current pair; a call first jumps
     * scrollPos[0] to the pair's height grad, and a later call moves to the next pair, or to the
     * next entry of textKeys once the last pair is shown.
     */
    public static void advanceTextScroll() {
        String text = textKeys[currentTextIndex];
        int part = textKinds[currentTextIndex];
        int width = 200;
        // Text kinds 4 and above wrap at 256 pixels, others at 200.
        if (part >= 4) {
            width = 256;
        }

        // dims[0] is the line count, followed by pairs per line
        short[] dims = font.wrap(text, width, false);
        int ld = dims[0];
        int grad = 0;
        if (ld > scrollLine[0] + 2) {
            int offset1 = dims[1+ (scrollLine[0] + 2 - 1 << 1)];
            int offset2 = scrollLine[0] < 2? 0: dims[1+ (scrollLine[0] - 1 << 1)];
            grad = offset1 - offset2;
        } else {
            // On the last pair grad spans the final two lines: the last line's value minus the
            // value of line ld - 3, or 0 when there are at most 2 lines; with ld 5 that is dims[9]
            // minus dims[5].
            grad = dims[1+ (ld - 1 << 1)] - (ld <= 2? 0 : dims[1+ (ld - 2 - 1 << 1)]);
        }

        // While more than two lines lie from scrollLine[0] to the end, the next pair follows; on
        // the last pair the next text entry starts with line and scroll reset to 0.
        if (scrollLine[0] < ld - 2) {
            if (scrollPos[0] >= grad) {
                scrollLine[0] += 2;
                scrollPos[0] = 0;
            } else {
                scrollPos[0] = grad;
            }
        } else {
            if (scrollPos[0] >= grad) {
                currentTextIndex++;
                scrollLine[0] = 0;
                scrollPos[0] = 0;
            } else {
                scrollPos[0] = grad;
            }
        }

        // Uses currentTextIndex after any advance above, so the label shows text id 470 plus
        // textIds of the entry that is now current.
        BattleMenu.setText(33, 2, DataReader.text(470 + textIds[currentTextIndex]));
    }
    
    /**
     * Draws one frame in layers: actors first, then full-screen flashes, letterbox bars and fade,
     * then, while inGame, the controls and HUD on top. It dereferences Actor.player even outside
     * the game, so a player must exist whenever it runs. Flash, letterbox hold and fade counters
     * each step once per call, so their durations are counted in frames.
     */
    static void render() {
        DataReader.setClip(DataReader.screen, 0, 0, 400, 240, true);
        Actor.drawAll();
        
        // flashIn and flashOut count frames of solid white and solid black, one consumed per call;
        // both can be drawn in the same frame, black last.
        if (flashIn > 0) {
            DataReader.setClip(DataReader.screen, 0, 0, 400, 240, true);
            DataReader.screen.setColor(0xFFFFFFFF);
            DataReader.fillRect(DataReader.screen, 0, 0, 400, 240, true);
            flashIn--;
        }
        
        if (GameState.flashOut > 0) {
            DataReader.setClip(DataReader.screen, 0, 0, 400, 240, true);
            DataReader.screen.setColor(0);
            DataReader.fillRect(DataReader.screen, 0, 0, 400, 240, true);
            flashOut--;
        }
        
        // The letterbox snaps to its target when no menu entry is active, and otherwise moves 10
        // pixels per frame, snapping once within 10; from 0 toward 35 it goes 10, 20, 30, 35.
        boolean inactive = !BattleMenu.anyEntryActive();
        if (letterboxTarget > 0 || letterboxSize > 0) {
            if (letterboxTarget != letterboxSize) {
                if (inactive) {
                    letterboxSize = letterboxTarget;
                } else {
                    int speed = letterboxTarget - letterboxSize;
                    if (speed > -10 && speed < 10) {
                        letterboxSize = letterboxTarget;
                    } else {
                        letterboxSize += speed > 0? 10: -10;
                    }
                }
            }
            
            DataReader.setClip(DataReader.screen, 0, 0, 400, 240, true);
            if (letterboxSize > 0) {
                DataReader.screen.setColor(0);
                // The bars are letterboxSize tall at the top and bottom of the 240-pixel screen.
                DataReader.fillRect(DataReader.screen, 0, 0, 400, letterboxSize, true);
                DataReader.fillRect(DataReader.screen, 0, 240 - letterboxSize, 400, letterboxSize, true);
            }
            
            // letterboxHold counts down only while a letterbox is targeted or shown; reaching 0
            // sets the target to 0, so the bars close on later frames.
            if (letterboxHold > 0) {
                letterboxHold--;   
                if (letterboxHold == 0) {
                    letterboxTarget = 0;
                }
            }
        }
        
        // While fadeAlpha is positive it is decremented and sets the alpha byte of a full-screen
        // overlay, growing toward 250 as fadeAlpha falls; fadeAlpha 14 gives 250 - 3500 / 15 = 17,
        // fadeAlpha 0 gives 250. After that each call paints solid black and decrements fadeStep,
        // which ends the fade once it drops below 0.
        if (fadeStep >= 0) {
            if (fadeAlpha > 0) {
                fadeAlpha--;
                int fadeLevel = (250 - fadeAlpha * 250 / 15) << 24;
                DataReader.setAlpha(fadeLevel);
                DataReader.fillAlphaRect(DataReader.screen, 0, 0, 400, 240);
            } else {
                fadeStep--;
                DataReader.setClip(DataReader.screen, 0, 0, 400, 240, true);
                DataReader.screen.setColor(0xFF000000);
                DataReader.fillRect(DataReader.screen, 0, 0, 400, 240, true);
            }
        }
        
        if (inGame) {
            refreshUi();
            
            // Control 1 and the later blocks guarded by this same test are hidden while the
            // player's action is 26 or its actionState is 196608.
            if (Actor.player.action != 26 && Actor.player.actionState != 196608) {
                BattleMenu.drawControl(1, 2);
            }
            BattleMenu.drawControl(2, 3);
            
            if (BattleMenu.hasFlag(32)) {
                // In mode 15 the button is hidden while the player has bit 64, the bit
                // clearPauseState clears.
                if (!(currentMode == 15 && Actor.player.hasBit(64))) {
                    buttons[3].draw();
                    if (questButtonTapped || questButtonReleased) {
                        BattleMenu.onButtonTapped();
                    }
                }
            }
            
            // The target marker is handled in input mode 0 when the focused target exists with
            // action 0, the player's action is not 8 and it lacks bit 2; in mode 4 when a focused
            // target exists; and always in modes 1 and 2, provided the player lacks bit 2048.
            boolean dragging = (inputMode == 0 && Actor.player.targets[Actor.focusIndex] != null && Actor.player.targets[Actor.focusIndex].action == 0 && Actor.player.action != 8 && !Actor.player.hasBit(2)) || inputMode == 2 || (inputMode == 4 && Actor.player.targets[Actor.focusIndex] != null) || inputMode == 1;
            if (dragging) {
                if (!Actor.player.hasBit(2048)) {
                    Actor target = Actor.player.targets[Actor.focusIndex];
                    // The marker goes over the focused target in the first branch and to the touch
                    // point in mode 1; in mode 2 neither branch runs, so dragActive and the marker
                    // position keep their previous values.
                    if (inputMode == 0 || inputMode == 3 || inputMode == 4) {
                        boolean within = Actor.player.posX >= target.posX && Actor.player.posX <= target.posX;
                        if (within) {
                            // Maps world coordinates to screen using scale as a percentage; the
                            // other branch adds half a tile.
                            buttons[9].x = (target.posX - Actor.scrollX) * Actor.scale / 100;
                            buttons[9].y = (target.posY - Actor.scrollY - tileSizeY) * Actor.scale / 100;
                        } else {
                            buttons[9].x = (target.posX - Actor.scrollX + tileSize / 2) * Actor.scale / 100;
                            buttons[9].y = (target.posY - Actor.scrollY - tileSizeY) * Actor.scale / 100;
                        }
                        dragActive = true;
                    } else if (inputMode == 1) {
                        dragActive = true;
                        buttons[9].x = touchX;
                        buttons[9].y = touchY;
                    }
                    if (dragActive) {
                        BattleMenu.drawControl(9, 5);
                    }
                }
            }
            
            if (showSideButtons) {
                buttons[4].draw();
                buttons[5].draw();
            }
            if (quickItem0 >= 0 && currentMode == 14 && !Actor.player.hasBit(2048)) {
                buttons[6].draw();
            }
            if (quickItem1 >= 0 && currentMode == 14 && !Actor.player.hasBit(2048)) {
                buttons[7].draw();
            }
            if (quickItem2 >= 0 && currentMode == 14 && !Actor.player.hasBit(2048)) {
                buttons[8].draw();
            }
            // The arc box is the offsets sprite sheet 4 reports for glyph 93 plus an 11-pixel
            // margin, centered on cooldown1X and cooldown1Y by subtracting half of each.
            int bw = sprites[4].getOffsetX(sprites[4].getCellGlyph(93, 0)) + 11;
            int bh = sprites[4].getOffsetY(sprites[4].getCellGlyph(93, 0)) + 11;
            
            if (Actor.player.action != 26 && Actor.player.actionState != 196608) {
                // In mode 14 and unpaused the arc shrinks 5 degrees per frame, so a full 360 takes
                // 72 frames; at 0 it ends, clears skill1Active and resets to 360. When paused or
                // in another mode the arc is drawn without shrinking, which freezes the cooldown.
                if (cooldown1Active && !cooldownPaused && currentMode == 14) {
                    DataReader.screen.setColor(255);
                    DataReader.drawArc(DataReader.screen, cooldown1X - (bw >> 1), cooldown1Y - (bh >> 1), bw, bh, 90, cooldown1Angle, true);
                    cooldown1Angle -= 5;
                    // The pressed image of button 14 shows while button 5 is held or action 5 is
                    // pending, in every branch.
                    if (isButtonHeld(5) || pendingAction == 5) {
                        buttons[14].draw();
                    }
                    if (cooldown1Angle <= 0) {
                        cooldown1Active = false;
                        Actor.skill1Active = false;
                        cooldown1Angle = 360;
                    }
                } else if (cooldown1Active && (cooldownPaused || currentMode != 14)) {
                    DataReader.screen.setColor(255);
                    DataReader.drawArc(DataReader.screen, cooldown1X - (bw >> 1), cooldown1Y - (bh >> 1), bw, bh, 90, cooldown1Angle, true);
                    if (isButtonHeld(5) || pendingAction == 5) {
                        buttons[14].draw();
                    }
                } else if (isButtonHeld(5) || pendingAction == 5) {
                    buttons[14].draw();
                }
            }
            
            {
                int bw2 = sprites[4].getOffsetX(sprites[4].getCellGlyph(94, 0)) + 11;
                int bh2 = sprites[4].getOffsetY(sprites[4].getCellGlyph(94, 0)) + 11;
                
                if (Actor.player.action != 26 && Actor.player.actionState != 196608) {
                    // The second cooldown mirrors the first but only draws and advances while
                    // Actor.skill2Active is set; with cooldown2Active but skill2Active clear,
                    // nothing is drawn, the angle stays put and button 15 is not shown either.
                    // Ending it also zeroes the skill-2 start and end times.
                    if (cooldown2Active && !cooldownPaused && currentMode == 14) {
                        
                        if (Actor.skill2Active) {
                            DataReader.screen.setColor(255);
                            DataReader.drawArc(DataReader.screen, cooldown2X - (bw2 >> 1), cooldown2Y - (bh2 >> 1), bw2, bh2, 90, cooldown2Angle, true);
                        
                            cooldown2Angle -= 5;
                            if (isButtonHeld(6) || pendingAction == 6) {
                                buttons[15].draw();
                            }
                            if (cooldown2Angle <= 0) {
                                cooldown2Active = false;
                                cooldown2Angle = 360;
                                Actor.skill2Active = false;
                                Actor.skill2StartTime = 0;
                                Actor.skill2EndTime = 0;
                            }
                        }
                    } else if (cooldown2Active && (cooldownPaused || currentMode != 14)) {
                        if (Actor.skill2Active) {
                            DataReader.screen.setColor(255);
                            DataReader.drawArc(DataReader.screen, cooldown2X - (bw2 >> 1), cooldown2Y - (bh2 >> 1), bw2, bh2, 90, cooldown2Angle, true);
                            if (isButtonHeld(6) || pendingAction == 6) {
                                buttons[15].draw();
                            }
                        }
                    } else if (isButtonHeld(6) || pendingAction == 6) {
                        buttons[15].draw();
                    }
                }
            }
            
            if (Actor.player.action != 26 && Actor.player.actionState != 196608) {
                buttons[25].draw();
                buttons[16].draw();
                drawHud();
            }
            
            // Button 11 shows while button 4 is held or action 4 is pending, except in modes 9,
            // 10, 12, 13, 16 and 18.
            if ((isButtonHeld(4) || pendingAction == 4) && currentMode != 9 && currentMode != 12 && currentMode != 13 && currentMode != 18 && currentMode != 16 && currentMode != 10) {
                buttons[11].draw();
            }
            
            // The remaining layers are drawn in this fixed order, each over the previous, with the
            // full-screen clip restored before buttons 19, 21 and 22.
            drawMenus();
            buttons[17].draw();
            drawPanels();
            buttons[20].draw();
            drawOverlay();
            DataReader.setClip(DataReader.screen, 0, 0, 400, 240, true);
            buttons[19].draw();
            buttons[21].draw();
            buttons[22].draw();
            // Button 23 and the extra layer appear only while isSpecialActive holds and no menu
            // entry is active.
            if (isSpecialActive() && !BattleMenu.anyEntryActive()) {
                buttons[23].draw();
                drawExtra();
            }
            
            drawStatus();
        }
        
        if (Actor.player.action != 101) {
            buttons[10].draw();
        }
        
        // In modes 14, 15 and 21 buttons 10 and 11 return to their home positions after being
        // drawn, so a moved position lasts only until the next such frame; button11OffsetY is
        // applied once and then cleared.
        if (currentMode == 14 || currentMode == 15 || currentMode == 21) {
            buttons[10].x = GameState.button10HomeX;
            buttons[10].y = GameState.button10HomeY;
        }
        
        if (currentMode == 14 || currentMode == 15 || currentMode == 21) {
            buttons[11].x = GameState.button11HomeX;
            buttons[11].y = GameState.button11HomeY + GameState.button11OffsetY;
            GameState.button11OffsetY = 0;
        }
        
        if (BattleMenu.anyEntryActive() && GameState.showBusyIcon) {
            // The busy icon cycles glyph 1 of sheet 13 by frameCounter modulo the value
            // getGlyphFlags(1) returns, at (50, 225).
            GameState.sprites[13].drawGlyphAt(DataReader.screen, 1, GameState.frameCounter % GameState.sprites[13].getGlyphFlags(1), 50, 225, 0);
        }
    }
    
    /**
     * Advances one frame in a fixed order: poll input, resolve the hold on button 1, update menu
     * input and counters, step the dialog or open a pending screen, update actors unless
     * suspended, optionally flush dialogs, then clear the one-frame input flags. Clearing those
     * flags last is what makes isActionPressed and isSecondaryPressed report a press for one frame
     * only.
     */
    static void update() {
        pollInput();
        // A secondary press always cancels the hold. Otherwise the hold starts on an action press
        // over button 1 or when touch pointer 4 is on it, and drops as soon as the pointer is not
        // over button 1, which is also the case whenever BattleMenu flag 16 is clear.
        if (secondaryPressed) {
            button1Held = false;
        } else {
            if (isActionPressed(1) || hitTestAt(4, 1)) {
                button1Held = true;
            }
            if (!hitTestButton(1)) {
                button1Held = false;
            }
        }
        
        // The hold state is mirrored into menu entry 11 every frame.
        if (button1Held) {
            BattleMenu.setButtonState(11, true, false);
        } else {
            BattleMenu.setButtonState(11, false, false);
        }
        
        BattleMenu.updateInput();
        Actor.tickCount++;
        
        QuestProgress.tick();
        
        if (BattleMenu.anyEntryActive()) {
            BattleMenu.updateDialog();
            
            // A secondary press on button 14 skips the dialog, unless a cutscene is active.
            if (isSecondaryPressed(14) && !Actor.cutsceneActive) {
                clickSound(9);
                skipDialog();
            }
        } else if (!updatesSuspended && pendingScreenId > 0) {
            updatesSuspended = true;
            BattleMenu.showScreen(pendingScreenId);
            if (pendingEventId >= 0) {
                triggerEvent(pendingEventId);
                pendingEventId = -1;
            }
        }
        
        if (!updatesSuspended) {
            Actor.updateAll();
            if (inGame) {
                BattleMenu.updateHud();
            }
        }
        
        // The loop rechecks flushDialogs on every pass, so it ends when no entry is active or when
        // a dialog update clears the flag. The fade is then cancelled, since render skips fading
        // while fadeStep is negative, and actors get one more update, which means two actor
        // updates this frame if updates are not suspended.
        if (flushDialogs) {
            while (BattleMenu.anyEntryActive() && flushDialogs) {
                BattleMenu.updateDialog();
            }
            fadeStep = -1;
            fadeAlpha = -1;
            flushDialogs = false;
            Actor.updateAll();
        }
        
        actionPressed = false;
        secondaryPressed = false;
        offsetX = 0;
        offsetY = 0;
        
        // clickLocked is released only once clickStamp is negative: when frameCounter is at least
        // one past the stamp, the stamp becomes -1, and the next call releases the lock. A stamp
        // of 100 is cleared at frameCounter 101 and the lock drops on the following call.
        if (clickStamp < 0) {
            clickLocked = false;
        } else {
            if (frameCounter - clickStamp >= 1) {
                clickStamp = -1;
            }
        }
    }
    
    /**
     * Returns how many bytes an entity of the given type occupies in levelBytes, summed from its
     * type flags; loadSavedState consumes the same amount per flag. Flags 0x2, 0x10 and 0x80 give
     * 4 + 8 + 1 = 13 bytes.
     */
    public static int getEntrySize(int config) {
        int size = 0;
        int flags = Actor.typeFlags[config];
        if ((flags & 0x2) != 0) {
            size += 4;
        }
        if ((flags & 0x10) != 0) {
            size += 8;
        }
        if ((flags & 0x20) != 0) {
            size += 12;
        }
        if ((flags & 0x4) != 0) {
            size += 8;
        }
        // Flag 0x8 adds 4 bytes per variable, the count coming from type parameter 13, and nothing
        // when that count is 0 or negative.
        if ((flags & 0x8) != 0 && Actor.typeParam(config, 13) > 0) {
            size += Actor.typeParam(config, 13) << 2;
        }
        if ((flags & 0x40) != 0) {
            size += 8;
        }
        if ((flags & 0x80) != 0) {
            size++;
        }
        if ((flags & 0x100) != 0) {
            size++;
        }
        return size;
    }

    /**
     * Rebuilds the world and, when a save exists, restores each actor from levelBytes. The first
     * short of saveData is a version, and 0 leads to startFresh. stateFlags[1] is held aside and
     * forced false during the rebuild, and is put back only on the restore path; after startFresh
     * it stays false.
     */
    public static void loadSavedState() {
        boolean savedPendingState = stateFlags[1];
        stateFlags[1] = false;
        selectedTarget = -1;
        Actor.clearActors();
        BattleMenu.reset();
        Actor.resetWorld();
        quickItem0 = -1;
        quickItem1 = -1;
        quickItem2 = -1;

        short version = DataReader.readShort(Actor.saveData, 0);
        clearPauseState();
        if (version != 0) {
            // The player's position comes from bytes 2 and 4 of saveData and its active flag from
            // the short at byte 10, where only the value 1 means active.
            Actor.player.posX = DataReader.readShort(Actor.saveData, 2);
            Actor.player.posY = DataReader.readShort(Actor.saveData, 4);
            Actor.player.setActive(DataReader.readShort(Actor.saveData, 10) == 1);

            // Walks the actor list from actorHeads[1], reading each restored actor's fields from
            // levelBytes in sequence. Skipped actors read no bytes, so which actors are restored
            // and in which order must match the layout of levelBytes, or every later actor reads
            // shifted fields.
            Actor actor = Actor.actorHeads[1];
            saveCursor = 119;
            while (actor != null) {
                // Actors with state 0x1000000 are detached from their container and take no bytes.
                if (actor.hasState(0x1000000)) {
                    actor.container.detach();
                    actor = actor.next;
                    continue;
                }
                
                // Actors with state 0x20000000 are left as they are, except that those of type -2
                // are destroyed. Other actors are restored only when alive or the focus actor, and
                // of those the focus actor, negative types and type 12 are still skipped.
                if (actor.hasState(0x20000000)) {
                    if (actor.typeId == -2) {
                        actor.destroy();
                        actor = actor.next;
                        continue;
                    }
                } else if (actor.hitPoints > 0 || actor == Actor.focusActor) {
                    if (!actor.hasState(0x20000000) && actor != Actor.focusActor && actor.typeId >= 0 && actor.typeId != 12) {
                        // the per-type flags decide which saved fields follow
                        int flags = Actor.typeFlags[actor.typeId];
                        // Fields are consumed in the order 0x2, 0x10, 0x4, 0x8, 0x40, 0x20, 0x80,
                        // 0x100, which differs from the order getEntrySize adds them; only the
                        // total per actor agrees. Without 0x2 the position falls back to the spawn
                        // x and y.
                        if ((flags & 0x2) != 0) {
                            actor.setX(DataReader.readShort(levelBytes, saveCursor));
                            saveCursor += 2;
                            actor.setY(DataReader.readShort(levelBytes, saveCursor));
                            saveCursor += 2;
                        } else {
                            actor.setX(actor.spawnData[1]);
                            actor.setY(actor.spawnData[2]);
                        }

                        if ((flags & 0x10) != 0) {
                            actor.attributes = DataReader.readInt(levelBytes, saveCursor);
                            saveCursor += 4;
                            actor.attributes2 = DataReader.readInt(levelBytes, saveCursor);
                            saveCursor += 4;
                        } else {
                            // Without 0x10, attributes revert to their spawn value but keep their
                            // current 0x60 bits; current 0x65 and spawn 0x100 give 0x160.
                            int keptBits = actor.attributes & 0x60;
                            actor.attributes = actor.spawnData[4];
                            actor.attributes |= keptBits;
                            actor.attributes2 = actor.spawnData[5];
                        }

                        if ((flags & 0x4) != 0) {
                            // Each stored short is shifted left 8 on load, so a stored 3 becomes
                            // 768. Without 0x4 the velocity is reset instead.
                            actor.velocityX = DataReader.readShort(levelBytes, saveCursor) << 8;
                            saveCursor += 2;
                            actor.velocityY = DataReader.readShort(levelBytes, saveCursor) << 8;
                            saveCursor += 2;
                            actor.accelX = DataReader.readShort(levelBytes, saveCursor) << 8;
                            saveCursor += 2;
                            actor.accelY = DataReader.readShort(levelBytes, saveCursor) << 8;
                            saveCursor += 2;
                        } else {
                            actor.resetVelocity();
                        }

                        // The number of ints read is vars.length, so with flag 0x8 and no vars
                        // nothing is read here.
                        if ((flags & 0x8) != 0 && actor.vars != null) {
                            for (int i = 0; i < actor.vars.length; i++) {
                                actor.vars[i] = DataReader.readInt(levelBytes, saveCursor);
                                saveCursor += 4;
                            }
                        }

                        if ((flags & 0x40) != 0) {
                            // This block is always consumed as 8 bytes, even for the player, whose
                            // animation is reset to playerAnimBase plus 1 instead. anim packs a
                            // state in its high 16 bits and an offset in its low 16: 0x00030005
                            // gives state 0x30000 and offset 5. The value -86065491 selects
                            // setAnimation with state 128 set instead of playAnimation.
                            short envIdx = DataReader.readShort(levelBytes, saveCursor);
                            saveCursor += 2;
                            short animIdx = DataReader.readShort(levelBytes, saveCursor);
                            saveCursor += 2;
                            int anim = DataReader.readInt(levelBytes, saveCursor);
                            saveCursor += 4;
                            int state = anim & ~0xFFFF;
                            int offset = anim & 0xFFFF;
                            if (actor == Actor.player) {
                                actor.setAnimation(1 + Actor.playerAnimBase());
                            } else if (anim != -86065491) {
                                actor.animState = anim;
                                actor.clearState(128);
                                actor.playAnimation(envIdx, state, offset);
                                actor.animation.wrapFrame(animIdx);
                            } else {
                                actor.animState = anim;
                                actor.setState(128);
                                actor.setAnimation(envIdx);
                                actor.animation.wrapFrame(animIdx);
                            }
                        } else {
                            // Without 0x40, an actor that has an animation is reset to its spawn
                            // animation, or the player's base one, and animState takes the same
                            // marker value that selects the setAnimation path above.
                            if (actor.animation != null) {
                                if (actor == Actor.player) {
                                    actor.setAnimation(1 + Actor.playerAnimBase());
                                } else {
                                    actor.setAnimation(actor.spawnData[3]);
                                }
                            }
                            actor.animState = -86065491;
                        }

                        // Action and move fields are zeroed and the start point taken after
                        // positioning, so it equals the restored position.
                        actor.actionState = 0;
                        actor.action = 0;
                        actor.actionTimer = 0;
                        actor.moveTime = 0;
                        actor.moveDistance = 0;
                        actor.startX = actor.posX;
                        actor.startY = actor.posY;

                        // The 12-byte movement block is read whether or not it is used. It applies
                        // only if the actor lacks state 0x8000000 and canMove allows; this check
                        // runs before the 0x80 marker below is read, so it sees the state from
                        // before that marker. The player restarts with a fixed move and
                        // frameCounter reset to 0 instead of the saved values.
                        if ((flags & 0x20) != 0) {
                            int state = DataReader.readShort(levelBytes, saveCursor) << 16;
                            saveCursor += 2;
                            short move = DataReader.readShort(levelBytes, saveCursor);
                            saveCursor += 2;
                            int moveTime = DataReader.readInt(levelBytes, saveCursor);
                            saveCursor += 4;
                            int moveDist = DataReader.readInt(levelBytes, saveCursor);
                            saveCursor += 4;

                            if (!actor.hasState(0x8000000) && actor.canMove()) {
                                if (actor == Actor.player) {
                                    GameState.frameCounter = 0;
                                    actor.startMove(0x20000, 0);
                                } else {
                                    actor.startMove(state, move);
                                    actor.moveTime = moveTime;
                                    actor.moveDistance = moveDist;
                                }
                            }
                        }
                        // A nonzero marker byte sets state 0x8000000, which then selects
                        // updateState(-3) instead of updateState(-2).
                        if ((flags & 0x80) != 0) {
                            byte marker = levelBytes[saveCursor++];
                            if (marker != 0) {
                                actor.setState(0x8000000);
                            }
                        }

                        if (!actor.hasState(0x8000000)) {
                            actor.updateState(-2, 0, 0);
                        } else {
                            actor.updateState(-3, 0, 0);
                        }
                        
                        // A shown byte of 0 hides the actor; nonzero leaves it as is.
                        if ((flags & 0x100) != 0) {
                            byte shown = levelBytes[saveCursor++];
                            if (shown == 0) {
                                actor.hide();
                            }
                        }
                    }
                }
                actor = actor.next;
            }
            // After the walk, the extra actor, if any, loses states 0x8000000 and 0x8.
            if (Actor.extraActor != null) {
                Actor.extraActor.clearState(0x8000000);
                Actor.extraActor.clearState(0x8);
            }

            // The player is refreshed, the held flag restored and screen 14 opened, and one update
            // runs immediately on the restored world.
            Actor.player.updateState(-2, -1, -1);
            stateFlags[1] = savedPendingState;
            BattleMenu.openScreen(14);
            update();
        } else {
            startFresh();
        }
    }
    

    public static void drawAt(int x, int y, int anchor) {
        // Animates glyph 37 of sheet 4 by frameCounter modulo the value getGlyphFlags(37) returns.
        sprites[4].drawGlyphAt(DataReader.screen, 37, frameCounter % sprites[4].getGlyphFlags(37), x, y, anchor);
    }
    
    /**
     * Starts a target at (x, y) with progress 0 and a timer of 1000, and marks the currently
     * pending action in actionFlags, so pendingAction must be a valid index there.
     */
    public static void setTarget(int x, int y) {
        targetProgress = 0;
        targetX = x;
        targetY = y;
        targetTimer = 1000;
        actionFlags[pendingAction] = true;
        targetTimer = 1000;
    }
    
    /**
     * Fills menu source with the title and body for mode from infoTitleIds and infoTextIds; a body
     * id of 0 means no body, and a single space is set instead so the entry still holds text.
     */
    public static void drawInfo(int mode, int source) {
        BattleMenu.setLayout(source, 2, 10, 1);
        BattleMenu.setLayout(source, 1, 10, 1);
        BattleMenu.setText(source, 3, DataReader.text(infoTitleIds[mode]));
        if (infoTextIds[mode] != 0) {
            BattleMenu.setText(source, 5, DataReader.text(infoTextIds[mode]));
            BattleMenu.setText(source, 5, DataReader.text(infoTextIds[mode]));
        } else {
            BattleMenu.setText(source, 5, " ");
        }
        BattleMenu.setLayout(source, 5, 12, 4);
    }
    
    /**
     * Maps main-menu entry ids to actions; sound 9 plays when an action goes ahead, and 10 for ids
     * 31 and 47 and for a refused id 6. Ids 2, 4 and 5 open screen 32 with equipCategory 0, 2 and
     * 1; ids 33 and 35 open it with category 3 and extraSlot 0 or 1. Unlisted ids do nothing.
     */
    public static void handleMenuAction(int id) {
        switch(id) {
            case 2: {
                GameState.clickSound(9);
                detailIndex = 0;
                equipCategory = 0;
                BattleMenu.openScreen(32);
                break;
            }
        
            case 3: {
                GameState.clickSound(9);
                detailIndex = 0;
                BattleMenu.setConfirmMode(true);
                BattleMenu.setText(20, 9, DataReader.text(409));
                break;
            }
        
            case 4: {
                GameState.clickSound(9);
                detailIndex = 0;
                equipCategory = 2;
                BattleMenu.openScreen(32);
                break;
            }
            
            case 5: {
                GameState.clickSound(9);
                detailIndex = 0;
                equipCategory = 1;
                BattleMenu.openScreen(32);
                break;
            }
            
            case 6: {
                // Counts defined items (field 0 not -1) of type 20 within itemTableSize; with
                // none, message 455 is shown instead of opening screen 40.
                int count = 0;
                for (int x = 0; x < itemTableSize; x++) {
                    if (items[x][0] != -1 && items[x][1] == 20) {
                        count++;
                    }
                }
                if (count == 0) {
                    GameState.clickSound(10);
                    GameState.showMessage(DataReader.text(455));
                } else {
                    GameState.clickSound(9);
                    BattleMenu.openScreen(40);
                    break;
                }
                break;
            }
            
            case 7: {
                GameState.prepareStatusScreen();
                GameState.clickSound(9);
                BattleMenu.openScreen(39);
                break;
            }
            
            case 8: {
                GameState.clickSound(9);
                BattleMenu.openScreen(30);
                break;
            }
            
            case 20: {
                GameState.clickSound(9);
                BattleMenu.showOptions(true);
                break;
            }
            
            case 31: {
                GameState.clickSound(10);
                BattleMenu.showOptions(false);
                break;
            }
            
            case 33: {
                GameState.clickSound(9);
                equipCategory = 3;
                extraSlot = 0;
                BattleMenu.openScreen(32);
                break;
            }
            
            case 35: {
                GameState.clickSound(9);
                equipCategory = 3;
                extraSlot = 1;
                BattleMenu.openScreen(32);
                break;
            }
            
            case 47: {
                GameState.clickSound(10);
                // With a sub-menu open, it is closed and entry 9 of menu 20 gets text 347 back,
                // where id 3 put 409; otherwise settings are saved if not yet saved and screen 6
                // opens. Either way equipCategory becomes -1.
                if (subMenuOpen) {
                    subMenuOpen = false;
                    BattleMenu.setConfirmMode(false);
                    BattleMenu.setText(20, 9, DataReader.text(347));
                } else {
                    if (!settingsSaved) {
                        saveSettings();
                    }
                    BattleMenu.openScreen(6);
                }
                equipCategory = -1;
                break;
            }
            
            case 48: {
                GameState.clickSound(9);
                BattleMenu.openScreen(28);
                menuPage = 0;
                // The first flag of page 0 is set on opening screen 28.
                menuPageFlags[menuPage][0] = true;
                break;
            }
        }
    }
    
    /**
     * Starts a new run in mode 14 using the save chosen by slotMode (0 picks primarySave, anything
     * else secondarySave), opens screen 4, and clears skills, cooldowns, combo, score, HUD and
     * quests.
     */
    public static void resetGame() {
        startMode = 14;

        if (slotMode == 0) {
            currentSave = primarySave;
        } else {
            currentSave = secondarySave;
        }

        BattleMenu.openScreen(4);
        Actor.skill1Active = false;
        Actor.dashActive = false;
        Actor.guardActive = false;
        cooldown1Active = false;
        cooldown2Active = false;
        Actor.comboCount = 0;
        Actor.comboTimer = 0;
        Actor.skill2StartTime = 0;
        Actor.score = 0;
        GameState.resetHud();
        GameState.resetQuests();
        menuCursor = 0;
    }
    
    /**
     * Maps inventory entry ids to actions. The list shows 3 items per row: rows scroll by listRow,
     * and columns 0 to 2 give index listRow * 3 + column, so row 2, column 1 is index 7.
     * Categories are picked three per page, with categoryPage 0 or 1.
     */
    public static void handleInventoryAction(int id) {
        switch(id) {
            case 1:
                GameState.clickSound(10);
                // All six pending slots are cleared to -1 before screen 27 opens.
                for (int x = 0; x < 6; x++) {
                    pendingSlots[x] = -1;
                }
                BattleMenu.openScreen(27);
                break;

            case 6: {
                int assignedTime = 0;

                // The shown time depends on the item type in field 1: types 0 to 3 use field 14,
                // types 11 to 13 use half of field 5 rounded down (7 gives 3), and any other type
                // gives 0.
                switch (items[listItems[listSelection]][1]) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        assignedTime = GameState.items[GameState.listItems[listSelection]][14];
                        break;
                    case 11:
                        assignedTime = GameState.items[GameState.listItems[listSelection]][5] / 2;
                        break;
                    case 12:
                    case 13:
                        assignedTime = GameState.items[GameState.listItems[listSelection]][5] / 2;
                        break;
                }

                boolean canAssign = true;

                // An item already in any of the four equipped slots or either extra slot cannot be
                // assigned; the category name is shown with message 444 instead.
                for (int x = 0; x < 4; x++) {
                    if (listItems[listSelection] == equipped[x] || listItems[listSelection] == equippedExtra[0] || listItems[listSelection] == equippedExtra[1]) {
                        canAssign = false;
                        break;
                    }
                }

                if (canAssign) {
                    GameState.showNotice(-1, DataReader.format(DataReader.text(392), new String[]{assignedTime + ""}));
                    GameState.clickSound(9);
                } else {
                    GameState.clickSound(10);
                    GameState.showMessage(DataReader.text(444) + " " + GameState.categoryName(categoryIndex));
                }

                break;
            }
            case 7:
                GameState.clickSound(9);
                listRow = 0;
                listSelection = 0;
                // The category index is page * 3 + column, so page 1, column 2 selects category 5;
                // list position resets before the list is rebuilt.
                categoryIndex = categoryPage * 3;
                GameState.buildItemList();
                break;

            case 8:
                GameState.clickSound(9);
                listRow = 0;
                listSelection = 0;
                categoryIndex = categoryPage * 3 + 1;
                GameState.buildItemList();
                break;

            case 9:
                GameState.clickSound(9);
                listRow = 0;
                listSelection = 0;
                categoryIndex = categoryPage * 3 + 2;
                GameState.buildItemList();
                break;

            case 13:
                GameState.clickSound(9);
                // Together with id 14 this keeps categoryPage at 0 or 1.
                if (categoryPage > 0) {
                    categoryPage--;
                }
                break;

            case 14:
                GameState.clickSound(9);
                if (categoryPage < 1) {
                    categoryPage++;
                }
                break;

            case 15:
                GameState.clickSound(9);
                listRow--;
                if (listRow < 0) {
                    listRow = 0;
                }
                break;

            case 16:
                GameState.clickSound(9);
                // Limits listRow to the last row that holds an item: 7 items allow rows 0 to 2, 6
                // items rows 0 to 1, and with 0 items the row stays where it is.
                if (listCount % 3 > 0) {
                    if (listRow < listCount / 3) {
                        listRow++;
                    }
                } else {
                    if (listRow < listCount / 3 - 1) {
                        listRow++;
                    }
                }
                BattleMenu.enableEntry(23, 15, true);
                break;

            case 29:
                GameState.clickSound(9);
                listSelection = listRow * 3;
                break;

            case 30:
                GameState.clickSound(9);
                listSelection = listRow * 3 + 1;
                break;

            case 31:
                GameState.clickSound(9);
                listSelection = listRow * 3 + 2;
                break;

            case 46:
                GameState.clickSound(9);
                chosenItem = listRow * 3;
                GameState.showItemDetail(true);
                break;

            case 47:
                GameState.clickSound(9);
                chosenItem = listRow * 3 + 1;
                GameState.showItemDetail(true);
                break;

            case 48:
                GameState.clickSound(9);
                chosenItem = listRow * 3 + 2;
                GameState.showItemDetail(true);
                break;

            case 52:
            case 53:
            case 54:
                GameState.clickSound(9);
                GameState.sortItems();
                break;

            case 70:
                GameState.clickSound(10);
                GameState.showItemDetail(false);
                break;
        }
    }
    
    /**
     * Builds the starting item table: starter gear with its equip slots, starter items, 90
     * consumables and 5 tiers of each gear base id, sets field 10 to 1 on every defined entry,
     * sorts, then appends key items after the sort. itemCount starts at 4, and each equip slot
     * takes itemCount - 1 right after an addStarterItem call, the entry just added when that call
     * appends one item.
     */
    public static void initInventory() {
        itemCount = 4;
        selectedCategory = 0;
        Actor.equipBonus0 = 0;
        Actor.equipBonus1 = 0;
        Actor.equipBonus2 = 0;
        Actor.equipBonus3 = 0;
        markedItem0 = -1;
        markedItem1 = -1;
        markedItem2 = -1;
        markedItem3 = -1;
        itemTableSize = 250;
        itemTableLimit = 250;
        
        BattleMenu.resetInventoryMenu();

        GameState.addStarterItem(72, 0, 3);
        equipped[0] = itemCount - 1;
        GameState.addStarterItem(78, 1, 2);
        equipped[1] = itemCount - 1;
        GameState.addStarterItem(84, 2, 4);
        equipped[2] = itemCount - 1;
        GameState.addStarterItem(102, 3, 3);
        equipped[3] = itemCount - 1;
        // The first extra slot shares the item of equipped slot 3, and the second takes the next
        // type-3 starter item.
        equippedExtra[0] = equipped[3];
        GameState.addStarterItem(114, 3, 3);
        equippedExtra[1] = itemCount - 1;
        selectedCategory = 0;
        selectedOffset = 0;
        markedItem3 = -1;
        markedItem2 = -1;
        markedItem1 = -1;
        markedItem0 = -1;
        Actor.equipBonus3 = 0;
        Actor.equipBonus2 = 0;
        Actor.equipBonus1 = 0;
        Actor.equipBonus0 = 0;
        GameState.addStarterItem(0, 11, -1);
        GameState.addStarterItem(1, 11, -1);
        GameState.addStarterItem(2, 11, -1);
        GameState.addStarterItem(3, 11, -1);

        // Consumables 0 to 89 fill consecutive entries starting at itemCount.
        for (int i = 0; i < 90; i++) {
            items[itemCount] = GameState.createConsumable(i);
            itemCount++;
        }

        // five tiers of each gear base id, 24 ids apart
        for (int i = 0; i < Actor.gearBaseIds.length; i++) {
            for (int tier = 0; tier < 5; tier++) {
                // For base id 3 the tiers are ids 3, 27, 51, 75 and 99.
                int id = tier * 24 + Actor.gearBaseIds[i];
                items[itemCount] = GameState.createGearItem(id);
                itemCount++;
            }
        }

        // Every entry among the first itemTableSize (250) with field 0 not -1 gets field 10 set to
        // 1, and ownedItemCount ends as the number of such entries. Field 10 is what the selection
        // handlers compare with currentOwner.
        int definedCount = 0;
        for (int i = 0; i < itemTableSize; i++) {
            if (items[i][0] != -1) {
                items[i][10] = 1;
                definedCount++;
                ownedItemCount = definedCount;
            }
        }

        // These four calls come after the count, so ownedItemCount above does not include what
        // they add.
        GameState.addStarterItem(0, 11, -1);
        GameState.addStarterItem(0, 11, -1);
        GameState.addStarterItem(0, 11, -1);
        GameState.addStarterItem(0, 11, -1);

        GameState.sortInventory();

        // Key items are appended after sorting so they stay at the end; each copies fields 0 to 2
        // from its template and gets field 10 set to 1. ownedItemCount is then itemCount minus 4,
        // e.g. 197 once itemCount reaches 201.
        for (int i = 0; i < keyItemTemplates.length; i++) {
            for (int field = 0; field < 3; field++) {
                items[itemCount][field] = keyItemTemplates[i][field];
            }
            items[itemCount][10] = 1;
            ownedItemCount = ++itemCount - 4;
        }
    }
    
    /**
     * Maps entry ids of the item selection screen to actions. Visible rows start at listScroll
     * with 3 items each, so columns 0 to 2 select listScroll * 3 + column. selectState 1 marks a
     * chosen item, and selectState 2 makes ids 36, 38, 39 and 40 return without acting.
     */
    public static void handleSelectAction(int id) {
        switch(id) {
            case 12:
                GameState.clickSound(9);
                selectedListIndex = listScroll * 3;
                selectState = 1;
                break;
            
            case 13:
                GameState.clickSound(9);
                selectedListIndex = listScroll * 3 + 1;
                selectState = 1;
                break;
            
            case 14:
                GameState.clickSound(9);
                selectedListIndex = listScroll * 3 + 2;
                selectState = 1;
                break;
            
            case 27:
                GameState.clickSound(9);
                detailIndex = listScroll * 3;
                GameState.showEquipDetail(true);
                break;
            
            case 28:
                GameState.clickSound(9);
                detailIndex = listScroll * 3 + 1;
                GameState.showEquipDetail(true);
                break;
            
            case 29:
                GameState.clickSound(9);
                detailIndex = listScroll * 3 + 2;
                GameState.showEquipDetail(true);
                break;
            
            case 33:
                GameState.clickSound(9);
                listScroll--;
                if (listScroll < 0) {
                    listScroll = 0;
                }
                break;
                
            // Together with id 33 this keeps listScroll between 0 and listLength - 3.
            case 34:
                GameState.clickSound(9);
                listScroll++;
                if (listScroll > listLength - 3) {
                    listScroll = listLength - 3;
                }
                BattleMenu.enableEntry(25, 33, true);
                break;
                
            case 35: {
                GameState.clickSound(10);
                // Back either returns to previousScreen or empties every party slot whose item
                // type equals the current equipCategory before screen 27 opens.
                if (returnToPrevious) {
                    BattleMenu.openScreen(previousScreen);
                } else {
                    for (int x = 0; x < 6; x++) {
                        if (partySlots[x] != -1 && items[partySlots[x]][1] == equipCategory) {
                            partySlots[x] = -1;
                        }
                    }
                    BattleMenu.openScreen(27);
                }
                break;
            }
            
            case 36: {
                if (selectState == 2) {
                    return;
                }
                
                // Type-3 items go to the extra slots, and one already in either extra slot is
                // refused with message 447. extraSlot 0 also sets equipped[equipCategory] and
                // recomputes equippedPower from it, while extraSlot 1 sets only the second extra
                // slot; any other extraSlot changes no slot but still plays sound 9 and shows
                // message 448.
                if (items[listItems[selectedListIndex]][1] == 3) {
                    if (equippedExtra[1] == listItems[selectedListIndex] || equippedExtra[0] == listItems[selectedListIndex]) {
                        GameState.clickSound(10);
                        
                        GameState.showMessage(DataReader.text(447));
                        return;
                    }
                    
                    if (extraSlot == 0) {
                        equipped[equipCategory] = listItems[selectedListIndex];
                        equippedExtra[0] = listItems[selectedListIndex];
                        Actor.equippedPower = Actor.weaponPower(equipped[equipCategory]);
                    } else if (extraSlot == 1) {
                        equippedExtra[1] = listItems[selectedListIndex];
                    }
                    GameState.clickSound(9);

                    GameState.showMessage(DataReader.text(448));
                } else if (equipped[equipCategory] != listItems[selectedListIndex]) {
                    equipped[equipCategory] = listItems[selectedListIndex];
                    GameState.clickSound(9);

                    GameState.showMessage(DataReader.text(450));
                } else {
                    GameState.clickSound(10);
                    GameState.showMessage(DataReader.text(449));
                }
                
                break;
            }
            case 38: {
                // listDirty is set before the selectState check, so it is set even when the action
                // returns early.
                listDirty = true;
                
                if (selectState == 2) {
                    return;
                }
                
                // Items whose field 10 already equals currentOwner are refused with message 451;
                // others open screen 35.
                if (items[listItems[selectedListIndex]][10] == currentOwner) {
                    GameState.clickSound(10);

                    GameState.showMessage(DataReader.text(451));
                } else {
                    GameState.clickSound(9);
                    BattleMenu.openScreen(35);
                }
                
                break;
            }
            
            case 39: {
                // Requires canModifyItems, or message 499 is shown. The item's field 10 must equal
                // currentOwner and its field 13 must not be 6; when both hold, the item is stored
                // in transferItem and screen 37 opens.
                if (canModifyItems()) {
                    listDirty = true;
                    
                    if (selectState == 2) {
                        return;
                    }
                    
                    if (items[listItems[selectedListIndex]][10] != currentOwner) {
                        GameState.clickSound(10);
                        GameState.showMessage(DataReader.text(452));
                        return;
                    }
                    
                    if (items[listItems[selectedListIndex]][13] == 6) {
                        GameState.clickSound(10);
                        GameState.showMessage(DataReader.text(453));
                    } else {
                        GameState.clickSound(9);
                        transferItem = listItems[selectedListIndex];
                        BattleMenu.openScreen(37);
                    }
                } else {
                    GameState.clickSound(10);
                    GameState.showMessage(DataReader.text(499));
                }
                
                break;
            }
            
            case 40: {
                // Same checks as id 39 with messages 452, 454 and 500, but it opens screen 36 and
                // leaves transferItem unchanged.
                if (canModifyItems()) {
                    listDirty = true;
                    
                    if (selectState == 2) {
                        return;
                    }
                    
                    if (items[listItems[selectedListIndex]][10] != currentOwner) {
                        GameState.clickSound(10);
                        
                        GameState.showMessage(DataReader.text(452));
                        return;
                    }
                    
                    if (items[listItems[selectedListIndex]][13] == 6) {
                        GameState.clickSound(10);

                        GameState.showMessage(DataReader.text(454));
                    } else {
                        GameState.clickSound(9);
                        BattleMenu.openScreen(36);
                    }
                } else {
                    GameState.clickSound(10);
                    GameState.showMessage(DataReader.text(500));
                }
                
                break;
            }
            
            case 41:
                GameState.clickSound(9);
                // Sets transferAll and opens the same screen 37 as id 39.
                transferAll = true;
                BattleMenu.openScreen(37);
                break;

            case 55:
                GameState.clickSound(10);
                GameState.showEquipDetail(false);
                break;
        }
    }
}
