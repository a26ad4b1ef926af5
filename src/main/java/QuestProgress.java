/**
 * Tracks quest objectives for five groups of up to three quests each. Their data lives in the
 * shared questRows table, which resetAll fills from five data tables and loadSave overlays with
 * saved state. beginRow picks a group and slot, resets the GameState counters that the slot's
 * objective types read, and arms runRows. start and tick call runRows, which copies each
 * objective's current value into its progress field and marks it done or failed against its
 * target. updateFlags and finishIfDone turn statuses into completed flags or close the quest and
 * clear the counters, and saveProgress writes the mutable fields back in the order loadSave reads
 * them.
 */
public final class QuestProgress {
   /**
    * Slot index 0..2 within currentGroup, or -1 when no quest is selected. beginRow and resetAll
    * set it, and -1 makes tick skip its pass.
    */
   public static int       currentSlot;
   /**
    * Group index 0..4, the first index into questRows and into the per-group GameState arrays. -1
    * means none.
    */
   public static int       currentGroup;
   /**
    * Gate read by several objective checks: type 5/0, type 3/2 and type 1 subtypes 0, 1, 2, 4, 6
    * and 7. While it is false, none of those can complete. beginRow and finishIfDone set it back
    * to false.
    */
   public static boolean   inProgress    = false;
   /**
    * Read only by type 5/1 objectives, where true gives progress 1 and false gives 0. beginRow
    * clears it at its start.
    */
   public static boolean   flagB         = false;
   /**
    * Latch for type 1/3 objectives. Once the table cell matches, it stays true across passes until
    * beginRow meets a type 1 objective or finishIfDone closes the quest.
    */
   private static boolean  questDone     = false;
   /**
    * Six looked-up table rows, one per entry of GameState.slotIds, filled by type 8 and type 3/2
    * checks. resetAll and beginRow replace it with zero-filled 6-by-42 arrays.
    */
   private static int[][]  scratchRows;
   // per group and quest slot: [0] id, [1] state, [2..4] objective status (2 done, 3 failed),
   // [5..7] progress, [8..10] start stamp, [11] objective count, [12..14] type,
   // [15..17] target, [18..20] subtype, [21..23] parameter, [30..32] completed flags
   public static int[][][] questRows;
   /**
    * Slot that runRows evaluates within currentGroup, or -1 to make runRows return at once.
    * beginRow sets it to the chosen slot, and finishIfDone sets it back to -1.
    */
   private static int      activeRow;
   /**
    * Elapsed time compared with the limits of type 2 objectives whose parameter is -1 and of type
    * 1/2 objectives. beginRow and finishIfDone zero it.
    */
   public static long      questMillis;
   /**
    * Elapsed time compared with type 2 limits when a count column is chosen, and with type 5/2
    * limits. It is zeroed together with questMillis.
    */
   public static long      engagedMillis;
   /**
    * Last limit computed in runRows, in milliseconds. Each timed objective overwrites it right
    * before its own comparison, so after a pass it holds the limit of the last timed objective
    * evaluated.
    */
   public static long      timerMillis;
   /**
    * Set to true by start after its first evaluation pass.
    */
   public static boolean   started       = false;
   
   /**
    * Discards all quest state and rebuilds questRows from five quest tables of the same source:
    * table 13 feeds group 0, 14 feeds group 2, 15 group 3, 16 group 4 and 17 group 1. Each group
    * gets a 3-by-34 array whatever its table yields, so unused slots stay all zero, with id 0 and
    * objective count 0.
    */
   public static void resetAll() {
      // With -1 everywhere no quest is selected, so tick and runRows do nothing until beginRow
      // runs.
      activeRow = -1;
      currentSlot = -1;
      currentGroup = -1;
      questRows = new int[5][][];
      // Only the outer array is made here. Each group's row stays null until beginRow allocates it
      // for a type 0 or type 2 objective, and the sum helpers need it non-null.
      GameState.counts = new int[5][];
      GameState.doneFlags = new boolean[5];
      GameState.activeFlags = new boolean[5];
      scratchRows = new int[6][42];
      // bestCombo, valueB and valueC start at -1 here but at 0 in beginRow and finishIfDone, so a
      // type 3/1 target of 0 is already met after a plain reset.
      GameState.bestCombo = -1;
      GameState.valueB = -1;
      GameState.valueC = -1;
      // Counts the quests stored so far for this group. Loading stops at three even if the table
      // has more rows.
      int slot = 0;
      questRows[0] = new int[3][34];
      TableLoader loader = new TableLoader().load("/16", 13);
      // Rows whose first cell is 0 are skipped and take no slot.
      for (int row = 0; row < loader.height && slot < 3; ++row) {
         final int id;
         if ((id = loader.cells[row][0]) == 0) {
            continue;
         }
         questRows[0][slot][0] = id;
         // The quest state and the objective statuses start at -1. beginRow later turns a state of
         // -1 into 1, and markDone and markFailed act only once the state is 1 or more.
         questRows[0][slot][1] = -1;
         questRows[0][slot][2] = -1;
         questRows[0][slot][3] = -1;
         questRows[0][slot][4] = -1;
         // Progress counters start at 0, and the first objective's start stamp at -1.
         questRows[0][slot][5] = 0;
         questRows[0][slot][6] = 0;
         questRows[0][slot][7] = 0;
         questRows[0][slot][8] = -1;
         // Cell 1 holds the objective count, and cells 2..5 hold the first objective's type,
         // target, subtype and parameter. Cells 6 and 7 go to [24] and [27], and cell 8 goes to
         // [33], which saveProgress also stores.
         questRows[0][slot][11] = loader.cells[row][1];
         questRows[0][slot][12] = loader.cells[row][2];
         questRows[0][slot][15] = loader.cells[row][3];
         questRows[0][slot][18] = loader.cells[row][4];
         questRows[0][slot][21] = loader.cells[row][5];
         questRows[0][slot][24] = loader.cells[row][6];
         questRows[0][slot][27] = loader.cells[row][7];
         questRows[0][slot][30] = 0;
         questRows[0][slot][33] = loader.cells[row][8];
         final int parts;
         if ((parts = loader.cells[row][1]) > 1) {
            // further objectives of the same quest follow on the next rows
            for (int part = 1; part < parts; ++part) {
               // Objective number part takes its fields from the row that many places below. A
               // quest with count 3 starting at row 4 reads rows 5 and 6, and these continuation
               // rows are not checked for an id of 0. An access past the table's last row throws
               // ArrayIndexOutOfBoundsException.
               questRows[0][slot][part + 8] = -1;
               questRows[0][slot][part + 12] = loader.cells[row + part][2];
               questRows[0][slot][part + 15] = loader.cells[row + part][3];
               questRows[0][slot][part + 18] = loader.cells[row + part][4];
               questRows[0][slot][part + 21] = loader.cells[row + part][5];
               questRows[0][slot][part + 24] = loader.cells[row + part][6];
               questRows[0][slot][part + 27] = loader.cells[row + part][7];
               questRows[0][slot][part + 30] = 0;
            }
            // Skips the continuation rows. With parts 3 at row 4, row becomes 6 and the loop's
            // increment moves on to row 7.
            row += parts - 1;
         }
         // The slot advances only for stored quests, so skipped blank rows leave no gaps between
         // slots.
         ++slot;
      }
      slot = 0;
      // Group 2 uses the same record layout as group 0, read from table 14.
      questRows[2] = new int[3][34];
      loader = new TableLoader().load("/16", 14);
      for (int row = 0; row < loader.height && slot < 3; ++row) {
         final int id;
         if ((id = loader.cells[row][0]) == 0) {
            continue;
         }
         questRows[2][slot][0] = id;
         questRows[2][slot][1] = -1;
         questRows[2][slot][2] = -1;
         questRows[2][slot][3] = -1;
         questRows[2][slot][4] = -1;
         questRows[2][slot][5] = 0;
         questRows[2][slot][6] = 0;
         questRows[2][slot][7] = 0;
         questRows[2][slot][8] = -1;
         questRows[2][slot][11] = loader.cells[row][1];
         questRows[2][slot][12] = loader.cells[row][2];
         questRows[2][slot][15] = loader.cells[row][3];
         questRows[2][slot][18] = loader.cells[row][4];
         questRows[2][slot][21] = loader.cells[row][5];
         questRows[2][slot][24] = loader.cells[row][6];
         questRows[2][slot][27] = loader.cells[row][7];
         questRows[2][slot][30] = 0;
         questRows[2][slot][33] = loader.cells[row][8];
         final int parts;
         if ((parts = loader.cells[row][1]) > 1) {
            for (int part = 1; part < parts; ++part) {
               questRows[2][slot][part + 8] = -1;
               questRows[2][slot][part + 12] = loader.cells[row + part][2];
               questRows[2][slot][part + 15] = loader.cells[row + part][3];
               questRows[2][slot][part + 18] = loader.cells[row + part][4];
               questRows[2][slot][part + 21] = loader.cells[row + part][5];
               questRows[2][slot][part + 24] = loader.cells[row + part][6];
               questRows[2][slot][part + 27] = loader.cells[row + part][7];
               questRows[2][slot][part + 30] = 0;
            }
            row += parts - 1;
         }
         ++slot;
      }
      slot = 0;
      // Group 3 uses the same record layout, read from table 15.
      questRows[3] = new int[3][34];
      loader = new TableLoader().load("/16", 15);
      for (int row = 0; row < loader.height && slot < 3; ++row) {
         final int id;
         if ((id = loader.cells[row][0]) == 0) {
            continue;
         }
         questRows[3][slot][0] = id;
         questRows[3][slot][1] = -1;
         questRows[3][slot][2] = -1;
         questRows[3][slot][3] = -1;
         questRows[3][slot][4] = -1;
         questRows[3][slot][5] = 0;
         questRows[3][slot][6] = 0;
         questRows[3][slot][7] = 0;
         questRows[3][slot][8] = -1;
         questRows[3][slot][11] = loader.cells[row][1];
         questRows[3][slot][12] = loader.cells[row][2];
         questRows[3][slot][15] = loader.cells[row][3];
         questRows[3][slot][18] = loader.cells[row][4];
         questRows[3][slot][21] = loader.cells[row][5];
         questRows[3][slot][24] = loader.cells[row][6];
         questRows[3][slot][27] = loader.cells[row][7];
         questRows[3][slot][30] = 0;
         questRows[3][slot][33] = loader.cells[row][8];
         final int parts;
         if ((parts = loader.cells[row][1]) > 1) {
            for (int part = 1; part < parts; ++part) {
               questRows[3][slot][part + 8] = -1;
               questRows[3][slot][part + 12] = loader.cells[row + part][2];
               questRows[3][slot][part + 15] = loader.cells[row + part][3];
               questRows[3][slot][part + 18] = loader.cells[row + part][4];
               questRows[3][slot][part + 21] = loader.cells[row + part][5];
               questRows[3][slot][part + 24] = loader.cells[row + part][6];
               questRows[3][slot][part + 27] = loader.cells[row + part][7];
               questRows[3][slot][part + 30] = 0;
            }
            row += parts - 1;
         }
         ++slot;
      }
      slot = 0;
      // Group 4 uses the same record layout, read from table 16.
      questRows[4] = new int[3][34];
      loader = new TableLoader().load("/16", 16);
      for (int row = 0; row < loader.height && slot < 3; ++row) {
         final int id;
         if ((id = loader.cells[row][0]) == 0) {
            continue;
         }
         questRows[4][slot][0] = id;
         questRows[4][slot][1] = -1;
         questRows[4][slot][2] = -1;
         questRows[4][slot][3] = -1;
         questRows[4][slot][4] = -1;
         questRows[4][slot][5] = 0;
         questRows[4][slot][6] = 0;
         questRows[4][slot][7] = 0;
         questRows[4][slot][8] = -1;
         questRows[4][slot][11] = loader.cells[row][1];
         questRows[4][slot][12] = loader.cells[row][2];
         questRows[4][slot][15] = loader.cells[row][3];
         questRows[4][slot][18] = loader.cells[row][4];
         questRows[4][slot][21] = loader.cells[row][5];
         questRows[4][slot][24] = loader.cells[row][6];
         questRows[4][slot][27] = loader.cells[row][7];
         questRows[4][slot][30] = 0;
         questRows[4][slot][33] = loader.cells[row][8];
         final int parts;
         if ((parts = loader.cells[row][1]) > 1) {
            for (int part = 1; part < parts; ++part) {
               questRows[4][slot][part + 8] = -1;
               questRows[4][slot][part + 12] = loader.cells[row + part][2];
               questRows[4][slot][part + 15] = loader.cells[row + part][3];
               questRows[4][slot][part + 18] = loader.cells[row + part][4];
               questRows[4][slot][part + 21] = loader.cells[row + part][5];
               questRows[4][slot][part + 24] = loader.cells[row + part][6];
               questRows[4][slot][part + 27] = loader.cells[row + part][7];
               questRows[4][slot][part + 30] = 0;
            }
            row += parts - 1;
         }
         ++slot;
      }
      slot = 0;
      // Group 1 is loaded last, from table 17, with the same record layout. The loading order only
      // decides which table feeds which group.
      questRows[1] = new int[3][34];
      loader = new TableLoader().load("/16", 17);
      for (int row = 0; row < loader.height && slot < 3; ++row) {
         final int id;
         if ((id = loader.cells[row][0]) == 0) {
            continue;
         }
         questRows[1][slot][0] = id;
         questRows[1][slot][1] = -1;
         questRows[1][slot][2] = -1;
         questRows[1][slot][3] = -1;
         questRows[1][slot][4] = -1;
         questRows[1][slot][5] = 0;
         questRows[1][slot][6] = 0;
         questRows[1][slot][7] = 0;
         questRows[1][slot][8] = -1;
         questRows[1][slot][11] = loader.cells[row][1];
         questRows[1][slot][12] = loader.cells[row][2];
         questRows[1][slot][15] = loader.cells[row][3];
         questRows[1][slot][18] = loader.cells[row][4];
         questRows[1][slot][21] = loader.cells[row][5];
         questRows[1][slot][24] = loader.cells[row][6];
         questRows[1][slot][27] = loader.cells[row][7];
         questRows[1][slot][30] = 0;
         questRows[1][slot][33] = loader.cells[row][8];
         final int parts;
         if ((parts = loader.cells[row][1]) > 1) {
            for (int part = 1; part < parts; ++part) {
               questRows[1][slot][part + 8] = -1;
               questRows[1][slot][part + 12] = loader.cells[row + part][2];
               questRows[1][slot][part + 15] = loader.cells[row + part][3];
               questRows[1][slot][part + 18] = loader.cells[row + part][4];
               questRows[1][slot][part + 21] = loader.cells[row + part][5];
               questRows[1][slot][part + 24] = loader.cells[row + part][6];
               questRows[1][slot][part + 27] = loader.cells[row + part][7];
               questRows[1][slot][part + 30] = 0;
            }
            row += parts - 1;
         }
         ++slot;
      }
   }
   
   /**
    * Runs one evaluation pass and then switches BattleMenu to scene 38. Unlike tick it does not
    * check currentGroup and currentSlot, but runRows still returns at once while activeRow is -1.
    */
   public static void start() {
      runRows();
      BattleMenu.setScene(38);
      started = true;
   }
   
   /**
    * Per-call entry point. It skips the pass while either index is -1, the values that resetAll
    * and beginRow with a -1 argument leave behind.
    */
   public static void tick() {
      if (currentGroup == -1 || currentSlot == -1) {
         return;
      }
      runRows();
   }
   
   /**
    * Evaluates every objective of activeRow in currentGroup once. For each objective it picks a
    * source by type at [index+12], subtype at [index+18] and parameter at [index+21]. Usually it
    * copies that value into progress at [index+5] and calls markDone when the target at [index+15]
    * is at most that value. Every branch ends in continue, so no case falls into the next despite
    * the missing breaks. Unknown type, subtype or parameter combinations are skipped and leave
    * progress untouched.
    */
   static void runRows() {
      if (activeRow == -1) {
         return;
      }
      final int row = activeRow;
      // The loop runs count times. With count 3, index takes the values 0, 1 and 2, which select
      // the three columns of each three-wide field.
      final int length = questRows[currentGroup][row][11];
      for (int index = 0; index < length; ++index) {
         switch (questRows[currentGroup][row][index + 12]) {
            default: {
               continue;
            }
            // Type 0 reads the group's counts row (subtype 0), the group's hit tables (subtype 1)
            // or attackCounts (subtype 2). These arrays are allocated by beginRow for type 0
            // objectives and set to null by finishIfDone.
            case 0: {
               final int group = currentGroup;
               switch (questRows[group][row][index + 18]) {
                  default: {
                     continue;
                  }
                  case 0: {
                     // A parameter of 20..27 reads the single column parameter - 20, so 23 reads
                     // column 3. Any other parameter sums the whole counts row.
                     switch (questRows[group][row][index + 21]) {
                        default: {
                           questRows[group][row][index + 5] = sumPages(group);
                           // Because the check is target <= value, a target of 0 completes on the
                           // first pass.
                           if (questRows[group][row][index + 15] <= sumPages(group)) {
                              markDone(group, row, index);
                              continue;
                           }
                           continue;
                        }
                        case 20: {
                           questRows[group][row][index + 5] = GameState.counts[group][0];
                           if (questRows[group][row][index + 15] <= GameState.counts[group][0]) {
                              markDone(group, row, index);
                              continue;
                           }
                           continue;
                        }
                        case 21: {
                           questRows[group][row][index + 5] = GameState.counts[group][1];
                           if (questRows[group][row][index + 15] <= GameState.counts[group][1]) {
                              markDone(group, row, index);
                              continue;
                           }
                           continue;
                        }
                        case 22: {
                           questRows[group][row][index + 5] = GameState.counts[group][2];
                           if (questRows[group][row][index + 15] <= GameState.counts[group][2]) {
                              markDone(group, row, index);
                              continue;
                           }
                           continue;
                        }
                        case 23: {
                           questRows[group][row][index + 5] = GameState.counts[group][3];
                           if (questRows[group][row][index + 15] <= GameState.counts[group][3]) {
                              markDone(group, row, index);
                              continue;
                           }
                           continue;
                        }
                        case 24: {
                           questRows[group][row][index + 5] = GameState.counts[group][4];
                           if (questRows[group][row][index + 15] <= GameState.counts[group][4]) {
                              markDone(group, row, index);
                              continue;
                           }
                           continue;
                        }
                        case 25: {
                           questRows[group][row][index + 5] = GameState.counts[group][5];
                           if (questRows[group][row][index + 15] <= GameState.counts[group][5]) {
                              markDone(group, row, index);
                              continue;
                           }
                           continue;
                        }
                        case 26: {
                           questRows[group][row][index + 5] = GameState.counts[group][6];
                           if (questRows[group][row][index + 15] <= GameState.counts[group][6]) {
                              markDone(group, row, index);
                              continue;
                           }
                           continue;
                        }
                        case 27: {
                           questRows[group][row][index + 5] = GameState.counts[group][7];
                           if (questRows[group][row][index + 15] <= GameState.counts[group][7]) {
                              markDone(group, row, index);
                              continue;
                           }
                           continue;
                        }
                     }
                  }
                  case 1: {
                     // Parameters 4..7 sum every column, column 0 included, of coinHits, killHits,
                     // deathHits or itemHits for this group. Any other parameter is skipped.
                     switch (questRows[group][row][index + 21]) {
                        default: {
                           continue;
                        }
                        case 4: {
                           questRows[group][row][index + 5] = sumCoins(group);
                           if (questRows[group][row][index + 15] <= sumCoins(group)) {
                              markDone(group, row, index);
                              continue;
                           }
                           continue;
                        }
                        case 5: {
                           questRows[group][row][index + 5] = sumKills(group);
                           if (questRows[group][row][index + 15] <= sumKills(group)) {
                              markDone(group, row, index);
                              continue;
                           }
                           continue;
                        }
                        case 6: {
                           questRows[group][row][index + 5] = sumDeaths(group);
                           if (questRows[group][row][index + 15] <= sumDeaths(group)) {
                              markDone(group, row, index);
                              continue;
                           }
                           continue;
                        }
                        case 7: {
                           questRows[group][row][index + 5] = sumItems(group);
                           if (questRows[group][row][index + 15] <= sumItems(group)) {
                              markDone(group, row, index);
                              continue;
                           }
                           continue;
                        }
                     }
                  }
                  // Subtype 2 needs parameter 2 and sums GameState.attackCounts over all groups.
                  case 2: {
                     if (questRows[group][row][index + 21] == 2) {
                        questRows[group][row][index + 5] = sumHits();
                        if (questRows[group][row][index + 15] <= sumHits()) {
                           markDone(group, row, index);
                           continue;
                        }
                        continue;
                     }
                     continue;
                  }
               }
            }
            // The parameter indexes GameState.attackCounts directly, so it must be 0..4.
            case 7: {
               final int group = currentGroup;
               final int hitIndex = questRows[group][row][index + 21];
               questRows[group][row][index + 5] = GameState.attackCounts[hitIndex];
               if (questRows[group][row][index + 15] <= GameState.attackCounts[hitIndex]) {
                  markDone(group, row, index);
                  continue;
               }
               continue;
            }
            case 2: {
               final int group = currentGroup;
               // The subtype holds the limit in minutes. The product is computed in int before
               // widening to long, so 3 minutes gives 180000 ms and it stays exact only up to
               // 35791 minutes.
               final int minutes = questRows[group][row][index + 18];
               final int param = questRows[group][row][index + 21];
               timerMillis = minutes * 60 * 1000;
               // A parameter other than -1 picks count column parameter % 10, so 23 reads column
               // 3, and the time is checked against engagedMillis. A parameter of -1 sums all columns
               // and checks against questMillis.
               if (param != -1) {
                  // A negative parameter other than -1 gives a negative remainder in Java, and the
                  // array access then throws. Valid columns are 0..7 of the eight-column row that
                  // beginRow allocates.
                  final int column = param % 10;
                  questRows[group][row][index + 5] = GameState.counts[group][column];
                  // Done needs the count to be reached while still within the limit. Failure needs
                  // the limit passed with the count short and no completed flag at [index+30]. The
                  // two conditions exclude each other, so one pass never marks both.
                  if (engagedMillis <= timerMillis && questRows[group][row][index + 15] <= GameState.counts[group][column]) {
                     markDone(group, row, index);
                  }
                  if (engagedMillis > timerMillis && questRows[group][row][index + 15] > GameState.counts[group][column] && questRows[group][row][index + 30] != 1) {
                     markFailed(group, row, index);
                     continue;
                  }
                  continue;
               }
               else {
                  // With parameter -1 the whole counts row is summed, the same way as type 0/0
                  // with a parameter outside 20..27.
                  questRows[group][row][index + 5] = sumPages(group);
                  if (questMillis <= timerMillis && questRows[group][row][index + 15] <= sumPages(group)) {
                     markDone(group, row, index);
                  }
                  if (questMillis > timerMillis && questRows[group][row][index + 15] > sumPages(group) && questRows[group][row][index + 30] != 1) {
                     markFailed(group, row, index);
                     continue;
                  }
                  continue;
               }
            }
            // Type 8 counts the slot rows whose column 12 equals the parameter and whose column 11
            // equals the subtype, and it is done once that count reaches the target. This type
            // never writes progress at [index+5].
            case 8: {
               final int group = currentGroup;
               final int subtype = questRows[group][row][index + 18];
               final int param = questRows[group][row][index + 21];
               final int needed = questRows[group][row][index + 15];
               int found = 0;
               for (int j = 0; j < 6; ++j) {
                  // A slot id of -1 skips the lookup. slotIds[j][1] of 0 selects lookupRow, and
                  // any other value selects lookupRowAlt.
                  if (GameState.slotIds[j][0] != -1) {
                     if (GameState.slotIds[j][1] == 0) {
                        scratchRows[j] = GameState.lookupRow(GameState.slotIds[j][0]);
                     }
                     else {
                        scratchRows[j] = GameState.lookupRowAlt(GameState.slotIds[j][0]);
                     }
                  }
               }
               // scratchRows always has six rows here, one for each slot scanned above. A target
               // of 2 with matches in slots 0 and 4 gives found 2, which completes the objective.
               for (int k = 0; k < scratchRows.length; ++k) {
                  if (scratchRows[k][12] == param && scratchRows[k][11] == subtype) {
                     ++found;
                  }
               }
               if (needed <= found) {
                  markDone(group, row, index);
                  continue;
               }
               continue;
            }
            // Type 3 objectives read per-group flags, engine scores or the bestCombo, valueB and
            // valueC counters, depending on subtype and parameter.
            case 3: {
               final int group = currentGroup;
               switch (questRows[group][row][index + 18]) {
                  default: {
                     continue;
                  }
                  case 0: {
                     switch (questRows[group][row][index + 21]) {
                        default: {
                           continue;
                        }
                        // Progress is 1 when doneFlags[group] is set and 0 otherwise. A target of
                        // 0 is met either way, while a target of 1 needs the flag.
                        case 0: {
                           boolean set = false;
                           if (GameState.doneFlags[group]) {
                              questRows[group][row][index + 5] = 1;
                              set = true;
                           }
                           else {
                              questRows[group][row][index + 5] = 0;
                           }
                           if (questRows[group][row][index + 15] <= (set ? 1 : 0)) {
                              markDone(group, row, index);
                              continue;
                           }
                           continue;
                        }
                        case 1: {
                           // Parameters 1 and 2 compare Engine.runPoints and Engine.questPoints
                           // with the target. beginRow zeroes questPoints for type 3 objectives,
                           // and this class never resets runPoints.
                           questRows[group][row][index + 5] = Engine.runPoints;
                           if (questRows[group][row][index + 15] <= Engine.runPoints) {
                              markDone(group, row, index);
                              continue;
                           }
                           continue;
                        }
                        case 2: {
                           questRows[group][row][index + 5] = Engine.questPoints;
                           if (questRows[group][row][index + 15] <= Engine.questPoints) {
                              markDone(group, row, index);
                              continue;
                           }
                           continue;
                        }
                     }
                  }
                  // Slot rows are counted only while inProgress is true. A kind of -1 counts rows
                  // whose column 1 is 3, and any other kind counts rows whose column 11 equals it.
                  // Progress is not written for this subtype.
                  case 2: {
                     final int kind = questRows[group][row][index + 21];
                     if (inProgress) {
                        final int needed = questRows[group][row][index + 15];
                        int found = 0;
                        for (int l = 0; l < 6; ++l) {
                           if (GameState.slotIds[l][0] != -1) {
                              if (GameState.slotIds[l][1] == 0) {
                                 scratchRows[l] = GameState.lookupRow(GameState.slotIds[l][0]);
                              }
                              else {
                                 scratchRows[l] = GameState.lookupRowAlt(GameState.slotIds[l][0]);
                              }
                           }
                        }
                        for (int m = 0; m < scratchRows.length; ++m) {
                           if (kind == -1) {
                              if (scratchRows[m][1] == 3) {
                                 ++found;
                              }
                           }
                           else if (scratchRows[m][11] == kind) {
                              ++found;
                           }
                        }
                        if (needed <= found) {
                           markDone(group, row, index);
                           continue;
                        }
                        continue;
                     }
                     continue;
                  }
                  case 1: {
                     switch (questRows[group][row][index + 21]) {
                        default: {
                           continue;
                        }
                        // Parameters 1..3 select bestCombo, valueB and valueC. beginRow zeroes all
                        // three for type 3 objectives, so only values gathered since then count.
                        case 1: {
                           questRows[group][row][index + 5] = GameState.bestCombo;
                           if (questRows[group][row][index + 15] <= GameState.bestCombo) {
                              markDone(group, row, index);
                              continue;
                           }
                           continue;
                        }
                        case 2: {
                           questRows[group][row][index + 5] = GameState.valueB;
                           if (questRows[group][row][index + 15] <= GameState.valueB) {
                              markDone(group, row, index);
                              continue;
                           }
                           continue;
                        }
                        case 3: {
                           questRows[group][row][index + 5] = GameState.valueC;
                           if (questRows[group][row][index + 15] <= GameState.valueC) {
                              markDone(group, row, index);
                              continue;
                           }
                           continue;
                        }
                     }
                  }
                  // Subtype 3 ignores the target. It completes exactly when activeFlags[group] is
                  // true, which also sets progress to 1.
                  case 3: {
                     if (GameState.activeFlags[group]) {
                        questRows[group][row][index + 5] = 1;
                     }
                     else {
                        questRows[group][row][index + 5] = 0;
                     }
                     if (GameState.activeFlags[group] && questRows[group][row][index + 5] == 1) {
                        markDone(group, row, index);
                        continue;
                     }
                     continue;
                  }
               }
            }
            // Subtypes 4..7 pick coinHits, killHits, deathHits and itemHits, and parameters 1..6
            // pick the column. Column 0 is never checked here.
            case 6: {
               final int group = currentGroup;
               final int subtype = questRows[group][row][index + 18];
               final int param = questRows[group][row][index + 21];
               // The hit tables are allocated by beginRow for type 0, 2 or 6 objectives and are 5
               // by 7, so every group 0..4 and parameter column 1..6 stays in range.
               switch (subtype) {
                  default: {
                     continue;
                  }
                  case 4: {
                     switch (param) {
                        default: {
                           continue;
                        }
                        case 1: {
                           questRows[group][row][index + 5] = GameState.coinHits[group][1];
                           if (questRows[group][row][index + 15] <= GameState.coinHits[group][1]) {
                              markDone(group, row, index);
                              continue;
                           }
                           continue;
                        }
                        case 2: {
                           questRows[group][row][index + 5] = GameState.coinHits[group][2];
                           if (questRows[group][row][index + 15] <= GameState.coinHits[group][2]) {
                              markDone(group, row, index);
                              continue;
                           }
                           continue;
                        }
                        case 3: {
                           questRows[group][row][index + 5] = GameState.coinHits[group][3];
                           if (questRows[group][row][index + 15] <= GameState.coinHits[group][3]) {
                              markDone(group, row, index);
                              continue;
                           }
                           continue;
                        }
                        case 4: {
                           questRows[group][row][index + 5] = GameState.coinHits[group][4];
                           if (questRows[group][row][index + 15] <= GameState.coinHits[group][4]) {
                              markDone(group, row, index);
                              continue;
                           }
                           continue;
                        }
                        case 5: {
                           questRows[group][row][index + 5] = GameState.coinHits[group][5];
                           if (questRows[group][row][index + 15] <= GameState.coinHits[group][5]) {
                              markDone(group, row, index);
                              continue;
                           }
                           continue;
                        }
                        case 6: {
                           questRows[group][row][index + 5] = GameState.coinHits[group][6];
                           if (questRows[group][row][index + 15] <= GameState.coinHits[group][6]) {
                              markDone(group, row, index);
                              continue;
                           }
                           continue;
                        }
                     }
                  }
                  // killHits follows the same rule: the parameter is the column index.
                  case 5: {
                     switch (param) {
                        default: {
                           continue;
                        }
                        case 1: {
                           questRows[group][row][index + 5] = GameState.killHits[group][1];
                           if (questRows[group][row][index + 15] <= GameState.killHits[group][1]) {
                              markDone(group, row, index);
                              continue;
                           }
                           continue;
                        }
                        case 2: {
                           questRows[group][row][index + 5] = GameState.killHits[group][2];
                           if (questRows[group][row][index + 15] <= GameState.killHits[group][2]) {
                              markDone(group, row, index);
                              continue;
                           }
                           continue;
                        }
                        case 3: {
                           questRows[group][row][index + 5] = GameState.killHits[group][3];
                           if (questRows[group][row][index + 15] <= GameState.killHits[group][3]) {
                              markDone(group, row, index);
                              continue;
                           }
                           continue;
                        }
                        case 4: {
                           questRows[group][row][index + 5] = GameState.killHits[group][4];
                           if (questRows[group][row][index + 15] <= GameState.killHits[group][4]) {
                              markDone(group, row, index);
                              continue;
                           }
                           continue;
                        }
                        case 5: {
                           questRows[group][row][index + 5] = GameState.killHits[group][5];
                           if (questRows[group][row][index + 15] <= GameState.killHits[group][5]) {
                              markDone(group, row, index);
                              continue;
                           }
                           continue;
                        }
                        case 6: {
                           questRows[group][row][index + 5] = GameState.killHits[group][6];
                           if (questRows[group][row][index + 15] <= GameState.killHits[group][6]) {
                              markDone(group, row, index);
                              continue;
                           }
                           continue;
                        }
                     }
                  }
                  // deathHits follows the same rule: the parameter is the column index.
                  case 6: {
                     switch (param) {
                        default: {
                           continue;
                        }
                        case 1: {
                           questRows[group][row][index + 5] = GameState.deathHits[group][1];
                           if (questRows[group][row][index + 15] <= GameState.deathHits[group][1]) {
                              markDone(group, row, index);
                              continue;
                           }
                           continue;
                        }
                        case 2: {
                           questRows[group][row][index + 5] = GameState.deathHits[group][2];
                           if (questRows[group][row][index + 15] <= GameState.deathHits[group][2]) {
                              markDone(group, row, index);
                              continue;
                           }
                           continue;
                        }
                        case 3: {
                           questRows[group][row][index + 5] = GameState.deathHits[group][3];
                           if (questRows[group][row][index + 15] <= GameState.deathHits[group][3]) {
                              markDone(group, row, index);
                              continue;
                           }
                           continue;
                        }
                        case 4: {
                           questRows[group][row][index + 5] = GameState.deathHits[group][4];
                           if (questRows[group][row][index + 15] <= GameState.deathHits[group][4]) {
                              markDone(group, row, index);
                              continue;
                           }
                           continue;
                        }
                        case 5: {
                           questRows[group][row][index + 5] = GameState.deathHits[group][5];
                           if (questRows[group][row][index + 15] <= GameState.deathHits[group][5]) {
                              markDone(group, row, index);
                              continue;
                           }
                           continue;
                        }
                        case 6: {
                           questRows[group][row][index + 5] = GameState.deathHits[group][6];
                           if (questRows[group][row][index + 15] <= GameState.deathHits[group][6]) {
                              markDone(group, row, index);
                              continue;
                           }
                           continue;
                        }
                     }
                  }
                  // itemHits follows the same rule: the parameter is the column index.
                  case 7: {
                     switch (param) {
                        default: {
                           continue;
                        }
                        case 1: {
                           questRows[group][row][index + 5] = GameState.itemHits[group][1];
                           if (questRows[group][row][index + 15] <= GameState.itemHits[group][1]) {
                              markDone(group, row, index);
                              continue;
                           }
                           continue;
                        }
                        case 2: {
                           questRows[group][row][index + 5] = GameState.itemHits[group][2];
                           if (questRows[group][row][index + 15] <= GameState.itemHits[group][2]) {
                              markDone(group, row, index);
                              continue;
                           }
                           continue;
                        }
                        case 3: {
                           questRows[group][row][index + 5] = GameState.itemHits[group][3];
                           if (questRows[group][row][index + 15] <= GameState.itemHits[group][3]) {
                              markDone(group, row, index);
                              continue;
                           }
                           continue;
                        }
                        case 4: {
                           questRows[group][row][index + 5] = GameState.itemHits[group][4];
                           if (questRows[group][row][index + 15] <= GameState.itemHits[group][4]) {
                              markDone(group, row, index);
                              continue;
                           }
                           continue;
                        }
                        case 5: {
                           questRows[group][row][index + 5] = GameState.itemHits[group][5];
                           if (questRows[group][row][index + 15] <= GameState.itemHits[group][5]) {
                              markDone(group, row, index);
                              continue;
                           }
                           continue;
                        }
                        case 6: {
                           questRows[group][row][index + 5] = GameState.itemHits[group][6];
                           if (questRows[group][row][index + 15] <= GameState.itemHits[group][6]) {
                              markDone(group, row, index);
                              continue;
                           }
                           continue;
                        }
                     }
                  }
               }
            }
            case 5: {
               final int group = currentGroup;
               switch (questRows[group][row][index + 18]) {
                  default: {
                     continue;
                  }
                  // Progress is set to 1 while itemCounts[1] is positive and inProgress is true.
                  // Nothing here sets it back to 0, so it stays 1 until clearRow resets an
                  // unfinished objective or a reload replaces it.
                  case 0: {
                     if (Engine.player.itemCounts[1] > 0 && inProgress) {
                        questRows[group][row][index + 5] = 1;
                     }
                     if (questRows[group][row][index + 15] <= questRows[group][row][index + 5]) {
                        markDone(group, row, index);
                        continue;
                     }
                     continue;
                  }
                  case 1: {
                     // Progress mirrors flagB each pass. A target of 0 completes at once, and a
                     // target of 1 waits for the flag.
                     if (flagB) {
                        questRows[group][row][index + 5] = 1;
                     }
                     else {
                        questRows[group][row][index + 5] = 0;
                     }
                     if (questRows[group][row][index + 15] <= questRows[group][row][index + 5]) {
                        markDone(group, row, index);
                        continue;
                     }
                     continue;
                  }
                  // Done once engagedMillis reaches the parameter in minutes, unless the completed flag
                  // is already set. Unlike type 2, this type has no fail path.
                  case 2: {
                     // Uses the same int minute arithmetic as type 2, so a parameter of 5 gives
                     // 300000 ms.
                     timerMillis = questRows[group][row][index + 21] * 60 * 1000;
                     if (engagedMillis >= timerMillis) {
                        questRows[group][row][index + 5] = 1;
                     }
                     else {
                        questRows[group][row][index + 5] = 0;
                     }
                     // Once updateFlags has written 1 to the completed flag, this objective is no
                     // longer marked, even while the time stays past the limit.
                     if (questRows[group][row][index + 15] <= questRows[group][row][index + 5] && questRows[group][row][index + 30] != 1) {
                        markDone(group, row, index);
                        continue;
                     }
                     continue;
                  }
               }
            }
            case 4: {
               final int group = currentGroup;
               switch (questRows[group][row][index + 18]) {
                  default: {
                     continue;
                  }
                  case 0: {
                     // Subtype 0 compares GameState.coins with the target. beginRow zeroes the
                     // coins for type 4 objectives, so only coins gained since then count.
                     questRows[group][row][index + 5] = GameState.coins;
                     if (questRows[group][row][index + 15] <= GameState.coins) {
                        markDone(group, row, index);
                        continue;
                     }
                     continue;
                  }
               }
            }
            case 1: {
               final int group = currentGroup;
               switch (questRows[group][row][index + 18]) {
                  default: {
                     continue;
                  }
                  // Progress mirrors !blocked. Completion also needs inProgress and ignores the
                  // target.
                  case 0: {
                     if (!GameState.blocked) {
                        questRows[group][row][index + 5] = 1;
                     }
                     else {
                        questRows[group][row][index + 5] = 0;
                     }
                     if (questRows[group][row][index + 5] == 1 && inProgress) {
                        markDone(group, row, index);
                        continue;
                     }
                     continue;
                  }
                  // Progress 1 needs both !locked and inProgress. A target of 0 is still met while
                  // either of them is false.
                  case 1: {
                     if (!GameState.locked && inProgress) {
                        questRows[group][row][index + 5] = 1;
                     }
                     else {
                        questRows[group][row][index + 5] = 0;
                     }
                     if (questRows[group][row][index + 15] <= questRows[group][row][index + 5]) {
                        markDone(group, row, index);
                        continue;
                     }
                     continue;
                  }
                  case 2: {
                     // The parameter is the limit in minutes. Progress is 1 while questMillis
                     // stays at or under it and inProgress is true, so a parameter of 2 allows up
                     // to 120000 ms.
                     timerMillis = questRows[group][row][index + 21] * 60 * 1000;
                     if (questMillis <= timerMillis && inProgress) {
                        questRows[group][row][index + 5] = 1;
                     }
                     else {
                        questRows[group][row][index + 5] = 0;
                     }
                     if (questRows[group][row][index + 15] <= questRows[group][row][index + 5]) {
                        markDone(group, row, index);
                     }
                     // The two halves together cover every progress value, so once questMillis passes
                     // the limit the objective always fails. This holds even if markDone above set
                     // it to done in the same pass.
                     if (questMillis > timerMillis && questRows[group][row][index + 15] <= questRows[group][row][index + 5] || questMillis > timerMillis && questRows[group][row][index + 15] >= questRows[group][row][index + 5]) {
                        markFailed(group, row, index);
                        continue;
                     }
                     continue;
                  }
                  case 3: {
                     final int wanted = questRows[group][row][index + 21];
                     // Compares column 11 of the table row chosen by tableIds[3] with the
                     // parameter. A match latches questDone, so progress stays 1 after the cell
                     // changes.
                     if (GameState.table[GameState.tableIds[3]][11] == wanted) {
                        questDone = true;
                     }
                     if (questDone) {
                        questRows[group][row][index + 5] = 1;
                     }
                     else {
                        questRows[group][row][index + 5] = 0;
                     }
                     if (questRows[group][row][index + 15] <= questRows[group][row][index + 5]) {
                        markDone(group, row, index);
                        continue;
                     }
                     continue;
                  }
                  case 4: {
                     // Computes a percentage of player.totalValue() against baseStats[0] raised by
                     // the percentage in column 2 of the tableIds[0] row. Base 200 with a bonus of
                     // 50 gives 200 + 100 = 300, so a total of 150 yields 50 and meets any
                     // parameter up to 50. Integer division truncates, and a zero denominator
                     // throws ArithmeticException.
                     final int percent = Engine.player.totalValue() * 100 / (Engine.baseStats[0] + Engine.baseStats[0] * GameState.table[GameState.tableIds[0]][2] / 100);
                     if (questRows[group][row][index + 21] <= percent && inProgress) {
                        questRows[group][row][index + 5] = 1;
                     }
                     else {
                        questRows[group][row][index + 5] = 0;
                     }
                     if (questRows[group][row][index + 15] <= questRows[group][row][index + 5]) {
                        markDone(group, row, index);
                        continue;
                     }
                     continue;
                  }
                  case 5: {
                     // The difference totalHp - usedHp is both the progress and the value compared
                     // with the target.
                     questRows[group][row][index + 5] = GameState.totalHp - GameState.usedHp;
                     if (questRows[group][row][index + 15] <= GameState.totalHp - GameState.usedHp) {
                        markDone(group, row, index);
                        continue;
                     }
                     continue;
                  }
                  case 6: {
                     // Column 12 of the tableIds[3] row must equal the parameter while inProgress
                     // is true. Progress is not written and the target is ignored.
                     final int wanted = questRows[group][row][index + 21];
                     if (GameState.table[GameState.tableIds[3]][12] == wanted && inProgress) {
                        markDone(group, row, index);
                        continue;
                     }
                     continue;
                  }
                  case 7: {
                     final int wanted = questRows[group][row][index + 21];
                     // subtype is read inside case 7, so it is always 7 here. Column 11 of the row
                     // must therefore equal 7, and column 12 must match the parameter.
                     final int subtype = questRows[group][row][index + 18];
                     if (GameState.table[GameState.tableIds[3]][12] == wanted && GameState.table[GameState.tableIds[3]][11] == subtype && inProgress) {
                        markDone(group, row, index);
                        continue;
                     }
                     continue;
                  }
               }
            }
         }
      }
   }
   
   /**
    * Returns one label per objective of a quest, or null when the count is not 1, 2 or 3. All
    * labels come from one DataReader string with id base + slot, and each group's base leaves room
    * for three slots, so group 2 slot 1 reads 6148. With two or three objectives, the string is
    * split on '#'.
    */
   public static String[] buildLabels(final int group, final int slot) {
      String[] labels = null;
      int base = -1;
      // A group outside 0..4 throws here, because questRows has exactly five entries. That is why
      // the default base of -1 is never used for a lookup.
      final int count = questRows[group][slot][11];
      switch (group) {
         case 0: {
            base = 6144;
            break;
         }
         case 1: {
            base = 6156;
            break;
         }
         case 2: {
            base = 6147;
            break;
         }
         case 3: {
            base = 6150;
            break;
         }
         case 4: {
            base = 6153;
            break;
         }
      }
      switch (count) {
         case 1: {
            labels = new String[1];
            labels[0] = DataReader.getString(base + slot);
            break;
         }
         case 2: {
            labels = new String[2];
            final String s = DataReader.getString(base + slot);
            labels[0] = splitHash(s, 0);
            labels[1] = splitHash(s, 1);
            break;
         }
         case 3: {
            labels = new String[3];
            final String s2 = DataReader.getString(base + slot);
            labels[0] = splitHash(s2, 0);
            labels[1] = splitHash(s2, 1);
            labels[2] = splitHash(s2, 2);
            break;
         }
      }
      return labels;
   }
   
   // returns the part-th '#'-separated piece of s
   private static String splitHash(final String s, final int part) {
      // Part 0 is the text before the first '#', or all of s when it has no '#'.
      if (part == 0) {
         final int index;
         if ((index = s.indexOf('#')) < 0) {
            return s;
         }
         return s.substring(0, index);
      }
      else {
         // Part 1 is the text between the first and last '#': "a#b#c" gives "b" and "a#b#c#d"
         // gives "b#c". With a single '#', as in "a#b", it is everything after it, "b".
         if (part == 1) {
            final int index2 = s.indexOf('#');
            final int lastIndex = s.lastIndexOf('#');
            if (index2 < 0) {
               return null;
            }
            if (lastIndex >= 0 && index2 != lastIndex) {
               return s.substring(index2 + 1, lastIndex);
            }
            return s.substring(index2 + 1);
         }
         else {
            // Part 2 is the text after the last '#', so "a#b" yields "b" for both part 1 and part
            // 2 when three labels are requested. Any other part, or a string without '#', gives
            // null.
            if (part == 2) {
               final int lastIndex2;
               if ((lastIndex2 = s.lastIndexOf('#')) < 0) {
                  return null;
               }
               return s.substring(lastIndex2 + 1);
            }
            return null;
         }
      }
   }
   
   /**
    * True if any unfinished objective of the current slot is timed or waits on targetInFocus. These are
    * type 2, type 1/2 and type 5/2. Needs currentGroup and currentSlot set.
    */
   public static boolean anyTriggered() {
      boolean triggered = false;
      final int count = questRows[currentGroup][currentSlot][11];
      for (int i = 0; i < count; ++i) {
         final int type = questRows[currentGroup][currentSlot][i + 12];
         final int subtype = questRows[currentGroup][currentSlot][i + 18];
         final int param = questRows[currentGroup][currentSlot][i + 21];
         final int status = questRows[currentGroup][currentSlot][i + 2];
         // Type 2 with parameter -1 and type 1/2 count whether or not targetInFocus is set, and
         // the other two count only while it is. Only status 2 excludes an objective, so failed
         // (3) and pending objectives still count.
         if (((type == 2 && param == -1) || (type == 2 && param != -1 && Engine.targetInFocus) || (type == 1 && subtype == 2) || (type == 5 && subtype == 2 && Engine.targetInFocus)) && status != 2) {
            triggered = true;
         }
      }
      return triggered;
   }
   
   /**
    * Selects a quest and prepares it for runRows. If either index is -1, it stores the indices and
    * returns early, leaving activeRow and all counters as they were. Otherwise each objective's
    * type resets the GameState sources that type reads, the quest state moves from -1 to 1,
    * unfinished objectives get a fresh status and start stamp, and both elapsed times are zeroed.
    */
   public static void beginRow(final int currentGroup, final int currentSlot) {
      QuestProgress.currentGroup = currentGroup;
      QuestProgress.currentSlot = currentSlot;
      if (QuestProgress.currentGroup == -1 || QuestProgress.currentSlot == -1) {
         return;
      }
      inProgress = false;
      flagB = false;
      // A fresh zero-filled scratch table, so lookups from an earlier quest are not counted by
      // type 8 or type 3/2 checks.
      scratchRows = new int[6][42];
      final int count = questRows[currentGroup][currentSlot][11];
      for (int i = 0; i < count; ++i) {
         // Types 0 and 2 reset the group's eight count columns, attackCounts and every hit table,
         // since type 0 subtypes read all of them. A second objective of the same type simply
         // reallocates them again.
         if (questRows[currentGroup][currentSlot][i + 12] == 0 || questRows[currentGroup][currentSlot][i + 12] == 2) {
            GameState.counts[currentGroup] = new int[8];
            GameState.attackCounts = new int[5];
            GameState.coinHits = new int[5][7];
            GameState.killHits = new int[5][7];
            GameState.deathHits = new int[5][7];
            GameState.itemHits = new int[5][7];
            timerMillis = 0L;
            Engine.targetInFocus = false;
         }
         // Type 1 clears the gates and latches its subtypes read: locked, blocked, questDone and
         // the timer.
         if (questRows[currentGroup][currentSlot][i + 12] == 1) {
            inProgress = false;
            flagB = false;
            GameState.locked = false;
            GameState.blocked = false;
            timerMillis = 0L;
            questDone = false;
         }
         // Type 3 gives fresh per-group flag arrays and zeroes bestCombo, valueB, valueC and
         // questPoints. This is the reset that makes a target of 0 need a real value, unlike the
         // -1 left by resetAll.
         if (questRows[currentGroup][currentSlot][i + 12] == 3) {
            GameState.doneFlags = new boolean[5];
            GameState.activeFlags = new boolean[5];
            GameState.bestCombo = 0;
            GameState.valueB = 0;
            GameState.valueC = 0;
            Engine.questPoints = 0;
         }
         if (questRows[currentGroup][currentSlot][i + 12] == 4) {
            GameState.coins = 0;
         }
         // Type 5 also clears targetInFocus, which anyTriggered reads for type 5/2.
         if (questRows[currentGroup][currentSlot][i + 12] == 5) {
            inProgress = false;
            flagB = false;
            Engine.targetInFocus = false;
         }
         if (questRows[currentGroup][currentSlot][i + 12] == 6) {
            GameState.coinHits = new int[5][7];
            GameState.killHits = new int[5][7];
            GameState.deathHits = new int[5][7];
            GameState.itemHits = new int[5][7];
         }
         if (questRows[currentGroup][currentSlot][i + 12] == 7) {
            GameState.attackCounts = new int[5];
         }
      }
      // Only a quest that has not begun (-1) becomes active (1). A finished quest (2) keeps its
      // state when it is begun again, and markDone still acts on it.
      if (questRows[currentGroup][currentSlot][1] == -1) {
         questRows[currentGroup][currentSlot][1] = 1;
      }
      final int count2 = questRows[currentGroup][currentSlot][11];
      for (int j = 0; j < count2; ++j) {
         final int type = questRows[currentGroup][currentSlot][j + 12];
         // Objectives whose completed flag is set keep their status. The others become 1, or -1
         // for type 5, and get the low 24 bits of the current time as their start stamp, which
         // wraps every 16777216 ms, about 4.7 hours.
         if (questRows[currentGroup][currentSlot][j + 30] == 0) {
            if (type == 5) {
               questRows[currentGroup][currentSlot][j + 2] = -1;
               questRows[currentGroup][currentSlot][j + 8] = (int)(System.currentTimeMillis() & 0xFFFFFFL);
            }
            else {
               questRows[currentGroup][currentSlot][j + 2] = 1;
               questRows[currentGroup][currentSlot][j + 8] = (int)(System.currentTimeMillis() & 0xFFFFFFL);
            }
         }
      }
      // Setting activeRow here makes runRows evaluate this slot from the next start or tick.
      activeRow = currentSlot;
      QuestProgress.questMillis = 0L;
      QuestProgress.engagedMillis = 0L;
   }
   
   /**
    * Sets objective status 2 only while the quest state is 1 or more, so objectives of a quest
    * that has not begun are never marked. With a single objective index is always 0, so both
    * branches write [2]. An earlier status, including failed (3), is overwritten.
    */
   private static void markDone(final int group, final int slot, final int index) {
      final int count = questRows[group][slot][11];
      if (questRows[group][slot][1] >= 1) {
         if (count == 1) {
            questRows[group][slot][2] = 2;
         }
         else {
            questRows[group][slot][index + 2] = 2;
         }
      }
   }
   
   /**
    * For an active (1) or finished (2) quest, writes 1 to each objective's completed flag at
    * [30+i] when its status is 2 and 0 otherwise. Type 2 and type 5/2 read this flag to skip
    * marking, clearRow keeps flagged objectives, and saveProgress stores the flags.
    */
   static void updateFlags() {
      final int count = questRows[currentGroup][currentSlot][11];
      if (questRows[currentGroup][currentSlot][1] != 2 && questRows[currentGroup][currentSlot][1] != 1) {
         return;
      }
      for (int i = 0; i < count; ++i) {
         if (questRows[currentGroup][currentSlot][i + 2] == 2) {
            questRows[currentGroup][currentSlot][i + 30] = 1;
         }
         else {
            questRows[currentGroup][currentSlot][i + 30] = 0;
         }
      }
   }
   
   /**
    * Works like markDone but writes status 3, again only once the quest state is 1 or more. It
    * overwrites a status of 2 as well.
    */
   private static void markFailed(final int group, final int slot, final int index) {
      final int count = questRows[group][slot][11];
      if (questRows[group][slot][1] >= 1) {
         if (count == 1) {
            questRows[group][slot][2] = 3;
         }
         else {
            questRows[group][slot][index + 2] = 3;
         }
      }
   }
   
   /**
    * Closes the current quest when every objective has status 2. It sets state 2 and activeRow -1,
    * so runRows stops, and clears or nulls every shared counter, flag and timer. A quest with
    * count 0 has nothing to check and closes on the first call. If any objective is not done,
    * nothing changes.
    */
   public static void finishIfDone() {
      final int count = questRows[currentGroup][currentSlot][11];
      boolean complete = true;
      for (int i = 0; i < count; ++i) {
         if (questRows[currentGroup][currentSlot][i + 2] != 2) {
            complete = false;
            break;
         }
      }
      if (complete) {
         activeRow = -1;
         questRows[currentGroup][currentSlot][1] = 2;
         // These arrays stay null until beginRow reallocates them for the next quest's types. In
         // the meantime activeRow being -1 keeps runRows from reading them.
         GameState.counts[currentGroup] = null;
         GameState.coinHits = null;
         GameState.killHits = null;
         GameState.deathHits = null;
         GameState.itemHits = null;
         GameState.attackCounts = null;
         GameState.locked = false;
         GameState.blocked = false;
         GameState.doneFlags = null;
         GameState.activeFlags = null;
         GameState.bestCombo = 0;
         GameState.valueB = 0;
         GameState.valueC = 0;
         GameState.coins = 0;
         QuestProgress.inProgress = false;
         timerMillis = 0L;
         Engine.questPoints = 0;
         Engine.targetInFocus = false;
         QuestProgress.engagedMillis = 0L;
         QuestProgress.questMillis = 0L;
         QuestProgress.questDone = false;
      }
   }
   
   /**
    * Resets the unfinished objectives of the current quest to status -1 and progress 0, keeping
    * those whose completed flag is 1. The quest state and the start stamps are left as they are.
    */
   public static void clearRow() {
      final int count = questRows[currentGroup][currentSlot][11];
      for (int i = 0; i < count; ++i) {
         if (questRows[currentGroup][currentSlot][i + 30] != 1) {
            questRows[currentGroup][currentSlot][i + 2] = -1;
            questRows[currentGroup][currentSlot][i + 5] = 0;
            questRows[currentGroup][currentSlot][i + 30] = 0;
         }
      }
   }
   
   /**
    * Totals the group's count columns, eight after beginRow. counts[group] must be non-null, as
    * after beginRow, or the loop throws NullPointerException.
    */
   private static int sumPages(final int group) {
      int total = 0;
      for (int i = 0; i < GameState.counts[group].length; ++i) {
         total += GameState.counts[group][i];
      }
      return total;
   }
   
   /**
    * Totals all five attackCounts entries, which every group shares.
    */
   private static int sumHits() {
      int total = 0;
      for (int i = 0; i < GameState.attackCounts.length; ++i) {
         total += GameState.attackCounts[i];
      }
      return total;
   }
   
   /**
    * Sums all seven columns, column 0 included. sumKills, sumDeaths and sumItems do the same for
    * killHits, deathHits and itemHits.
    */
   private static int sumCoins(final int group) {
      int total = 0;
      for (int i = 0; i < GameState.coinHits[group].length; ++i) {
         total += GameState.coinHits[group][i];
      }
      return total;
   }
   
   private static int sumKills(final int group) {
      int total = 0;
      for (int i = 0; i < GameState.killHits[group].length; ++i) {
         total += GameState.killHits[group][i];
      }
      return total;
   }
   
   private static int sumDeaths(final int group) {
      int total = 0;
      for (int i = 0; i < GameState.deathHits[group].length; ++i) {
         total += GameState.deathHits[group][i];
      }
      return total;
   }
   
   private static int sumItems(final int group) {
      int total = 0;
      for (int i = 0; i < GameState.itemHits[group].length; ++i) {
         total += GameState.itemHits[group][i];
      }
      return total;
   }
   
   // each saved quest: bytes for [1..4], then ints for [5..7] and [30..33]
   public static boolean loadSave() {
      // Always rebuilds questRows from the tables first, so a missing file leaves a fresh state
      // and returns false. Ids, counts and objective definitions always come from the tables. The
      // file supplies only the state, the statuses, the progress, the completed flags and [33].
      resetAll();
      final byte[] file;
      if ((file = DataReader.readFile("questsave")) == null) {
         return false;
      }
      // Each slot takes 4 bytes and 7 ints, 32 bytes, in group order 0..4 and slot order 0..2.
      // Group 2 slot 1 therefore starts at (2 * 3 + 1) * 32 = 224.
      int offset = 0;
      for (int group = 0; group < 5; ++group) {
         if (group == 0) {
            for (int slot = 0; slot < 3; ++slot) {
               questRows[group][slot][1] = DataReader.readByte(file, offset);
               ++offset;
               questRows[group][slot][2] = DataReader.readByte(file, offset);
               ++offset;
               questRows[group][slot][3] = DataReader.readByte(file, offset);
               ++offset;
               questRows[group][slot][4] = DataReader.readByte(file, offset);
               ++offset;
               questRows[group][slot][5] = DataReader.readInt(file, offset);
               offset += 4;
               questRows[group][slot][6] = DataReader.readInt(file, offset);
               offset += 4;
               questRows[group][slot][7] = DataReader.readInt(file, offset);
               offset += 4;
               questRows[group][slot][30] = DataReader.readInt(file, offset);
               offset += 4;
               questRows[group][slot][31] = DataReader.readInt(file, offset);
               offset += 4;
               questRows[group][slot][32] = DataReader.readInt(file, offset);
               offset += 4;
               questRows[group][slot][33] = DataReader.readInt(file, offset);
               offset += 4;
            }
         }
         // Group 2 uses the same 32-byte record.
         if (group == 2) {
            for (int slot = 0; slot < 3; ++slot) {
               questRows[group][slot][1] = DataReader.readByte(file, offset);
               ++offset;
               questRows[group][slot][2] = DataReader.readByte(file, offset);
               ++offset;
               questRows[group][slot][3] = DataReader.readByte(file, offset);
               ++offset;
               questRows[group][slot][4] = DataReader.readByte(file, offset);
               ++offset;
               questRows[group][slot][5] = DataReader.readInt(file, offset);
               offset += 4;
               questRows[group][slot][6] = DataReader.readInt(file, offset);
               offset += 4;
               questRows[group][slot][7] = DataReader.readInt(file, offset);
               offset += 4;
               questRows[group][slot][30] = DataReader.readInt(file, offset);
               offset += 4;
               questRows[group][slot][31] = DataReader.readInt(file, offset);
               offset += 4;
               questRows[group][slot][32] = DataReader.readInt(file, offset);
               offset += 4;
               questRows[group][slot][33] = DataReader.readInt(file, offset);
               offset += 4;
            }
         }
         // Group 3 uses the same 32-byte record.
         if (group == 3) {
            for (int slot = 0; slot < 3; ++slot) {
               questRows[group][slot][1] = DataReader.readByte(file, offset);
               ++offset;
               questRows[group][slot][2] = DataReader.readByte(file, offset);
               ++offset;
               questRows[group][slot][3] = DataReader.readByte(file, offset);
               ++offset;
               questRows[group][slot][4] = DataReader.readByte(file, offset);
               ++offset;
               questRows[group][slot][5] = DataReader.readInt(file, offset);
               offset += 4;
               questRows[group][slot][6] = DataReader.readInt(file, offset);
               offset += 4;
               questRows[group][slot][7] = DataReader.readInt(file, offset);
               offset += 4;
               questRows[group][slot][30] = DataReader.readInt(file, offset);
               offset += 4;
               questRows[group][slot][31] = DataReader.readInt(file, offset);
               offset += 4;
               questRows[group][slot][32] = DataReader.readInt(file, offset);
               offset += 4;
               questRows[group][slot][33] = DataReader.readInt(file, offset);
               offset += 4;
            }
         }
         // Group 4 uses the same 32-byte record.
         if (group == 4) {
            for (int slot = 0; slot < 3; ++slot) {
               questRows[group][slot][1] = DataReader.readByte(file, offset);
               ++offset;
               questRows[group][slot][2] = DataReader.readByte(file, offset);
               ++offset;
               questRows[group][slot][3] = DataReader.readByte(file, offset);
               ++offset;
               questRows[group][slot][4] = DataReader.readByte(file, offset);
               ++offset;
               questRows[group][slot][5] = DataReader.readInt(file, offset);
               offset += 4;
               questRows[group][slot][6] = DataReader.readInt(file, offset);
               offset += 4;
               questRows[group][slot][7] = DataReader.readInt(file, offset);
               offset += 4;
               questRows[group][slot][30] = DataReader.readInt(file, offset);
               offset += 4;
               questRows[group][slot][31] = DataReader.readInt(file, offset);
               offset += 4;
               questRows[group][slot][32] = DataReader.readInt(file, offset);
               offset += 4;
               questRows[group][slot][33] = DataReader.readInt(file, offset);
               offset += 4;
            }
         }
         // Group 1 uses the same 32-byte record, read here last within its loop pass.
         if (group == 1) {
            for (int slot = 0; slot < 3; ++slot) {
               questRows[group][slot][1] = DataReader.readByte(file, offset);
               ++offset;
               questRows[group][slot][2] = DataReader.readByte(file, offset);
               ++offset;
               questRows[group][slot][3] = DataReader.readByte(file, offset);
               ++offset;
               questRows[group][slot][4] = DataReader.readByte(file, offset);
               ++offset;
               questRows[group][slot][5] = DataReader.readInt(file, offset);
               offset += 4;
               questRows[group][slot][6] = DataReader.readInt(file, offset);
               offset += 4;
               questRows[group][slot][7] = DataReader.readInt(file, offset);
               offset += 4;
               questRows[group][slot][30] = DataReader.readInt(file, offset);
               offset += 4;
               questRows[group][slot][31] = DataReader.readInt(file, offset);
               offset += 4;
               questRows[group][slot][32] = DataReader.readInt(file, offset);
               offset += 4;
               questRows[group][slot][33] = DataReader.readInt(file, offset);
               offset += 4;
            }
         }
      }
      return true;
   }
   
   /**
    * Writes the same 32-byte records that loadSave reads, in the same order. The 15 records fill
    * 480 bytes of the 660-byte buffer, so the tail stays zero. Any exception, from the writes or
    * from writeFile, is dropped without a trace.
    */
   public static void saveProgress() {
      int offset = 0;
      final byte[] data = new byte[660];
      try {
         for (int group = 0; group < 5; ++group) {
            if (group == 0) {
               for (int slot = 0; slot < 3; ++slot) {
                  // The calls nest innermost first: each write returns the offset after its value
                  // and passes it to the next, so [1] is written first and [33] last. The byte
                  // casts keep only the low eight bits of the state and statuses.
                  offset = DataReader.writeInt(data, DataReader.writeInt(data, DataReader.writeInt(data, DataReader.writeInt(data, DataReader.writeInt(data, DataReader.writeInt(data, DataReader.writeInt(data, DataReader.writeByte(data, DataReader.writeByte(data, DataReader.writeByte(data, DataReader.writeByte(data, offset, (byte)questRows[group][slot][1]), (byte)questRows[group][slot][2]), (byte)questRows[group][slot][3]), (byte)questRows[group][slot][4]), questRows[group][slot][5]), questRows[group][slot][6]), questRows[group][slot][7]), questRows[group][slot][30]), questRows[group][slot][31]), questRows[group][slot][32]), questRows[group][slot][33]);
               }
            }
            if (group == 2) {
               for (int slot = 0; slot < 3; ++slot) {
                  offset = DataReader.writeInt(data, DataReader.writeInt(data, DataReader.writeInt(data, DataReader.writeInt(data, DataReader.writeInt(data, DataReader.writeInt(data, DataReader.writeInt(data, DataReader.writeByte(data, DataReader.writeByte(data, DataReader.writeByte(data, DataReader.writeByte(data, offset, (byte)questRows[group][slot][1]), (byte)questRows[group][slot][2]), (byte)questRows[group][slot][3]), (byte)questRows[group][slot][4]), questRows[group][slot][5]), questRows[group][slot][6]), questRows[group][slot][7]), questRows[group][slot][30]), questRows[group][slot][31]), questRows[group][slot][32]), questRows[group][slot][33]);
               }
            }
            if (group == 3) {
               for (int slot = 0; slot < 3; ++slot) {
                  offset = DataReader.writeInt(data, DataReader.writeInt(data, DataReader.writeInt(data, DataReader.writeInt(data, DataReader.writeInt(data, DataReader.writeInt(data, DataReader.writeInt(data, DataReader.writeByte(data, DataReader.writeByte(data, DataReader.writeByte(data, DataReader.writeByte(data, offset, (byte)questRows[group][slot][1]), (byte)questRows[group][slot][2]), (byte)questRows[group][slot][3]), (byte)questRows[group][slot][4]), questRows[group][slot][5]), questRows[group][slot][6]), questRows[group][slot][7]), questRows[group][slot][30]), questRows[group][slot][31]), questRows[group][slot][32]), questRows[group][slot][33]);
               }
            }
            if (group == 4) {
               for (int slot = 0; slot < 3; ++slot) {
                  offset = DataReader.writeInt(data, DataReader.writeInt(data, DataReader.writeInt(data, DataReader.writeInt(data, DataReader.writeInt(data, DataReader.writeInt(data, DataReader.writeInt(data, DataReader.writeByte(data, DataReader.writeByte(data, DataReader.writeByte(data, DataReader.writeByte(data, offset, (byte)questRows[group][slot][1]), (byte)questRows[group][slot][2]), (byte)questRows[group][slot][3]), (byte)questRows[group][slot][4]), questRows[group][slot][5]), questRows[group][slot][6]), questRows[group][slot][7]), questRows[group][slot][30]), questRows[group][slot][31]), questRows[group][slot][32]), questRows[group][slot][33]);
               }
            }
            if (group == 1) {
               for (int slot = 0; slot < 3; ++slot) {
                  offset = DataReader.writeInt(data, DataReader.writeInt(data, DataReader.writeInt(data, DataReader.writeInt(data, DataReader.writeInt(data, DataReader.writeInt(data, DataReader.writeInt(data, DataReader.writeByte(data, DataReader.writeByte(data, DataReader.writeByte(data, DataReader.writeByte(data, offset, (byte)questRows[group][slot][1]), (byte)questRows[group][slot][2]), (byte)questRows[group][slot][3]), (byte)questRows[group][slot][4]), questRows[group][slot][5]), questRows[group][slot][6]), questRows[group][slot][7]), questRows[group][slot][30]), questRows[group][slot][31]), questRows[group][slot][32]), questRows[group][slot][33]);
               }
            }
         }
         // Called once, after all 15 records are in the buffer.
         DataReader.writeFile("questsave", data);
      }
      catch (Exception ex) {}
   }
}
