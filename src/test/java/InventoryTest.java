/*
 * Drives the in-game equipment and inventory screens by tapping the emulated phone, then checks
 * GameState and Actor fields. Each test starts a new game; most go through menu, which opens the
 * in-game menu and one of its entries. The tests cover the starting inventory layout, equipping
 * and its refusal messages, category tabs, row moves and sorting, a short list scrolled to empty
 * rows, and the owner change made by a transfer, which a fight blocks.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class InventoryTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	/** A new game, its in-game menu open on the given entry. */
	private static void menu(int x, int y) throws Exception {
		Phone.newGame();
		Phone.tap(372, 24);
		Phone.tap(x, y);
	}

	@Test
	public void theStartingInventory() throws Exception {
		Phone.newGame();
		int[] ids = { 72, 78, 84, 102 };
		for (int k = 0; k < 4; k++) {
			// Column 1 of each worn row equals its slot index.
			assertEquals(ids[k], GameState.items[GameState.equipped[k]][0]);
			assertEquals(k, GameState.items[GameState.equipped[k]][1]);
		}
		assertEquals(GameState.equipped[3], GameState.equippedExtra[0]);
		assertEquals(114, GameState.items[GameState.equippedExtra[1]][0]);
		// 4 reserved rows, 5 worn, 4 + 90 consumables, 5 tiers of each gear base, 4 more consumables, the key items
		int keys = GameState.keyItemTemplates.length;
		// The fixed rows come to 4+5+4+90+4=107, plus five rows per gear base and one per key
		// item.
		assertEquals(4 + 5 + 4 + 90 + 5 * Actor.gearBaseIds.length + 4 + keys, GameState.itemCount);
		// Only the four reserved rows are excluded from the owned count.
		assertEquals(GameState.itemCount - 4, GameState.ownedItemCount);
		// Rows between the reserved block and the last 4 plus key-item rows are non-decreasing in
		// column 1.
		for (int i = 5; i < GameState.itemCount - 4 - keys; i++)
			assertTrue(GameState.items[i - 1][1] <= GameState.items[i][1]);
		assertEquals(Actor.weaponPower(GameState.equipped[0]) + Actor.equippedPower, Actor.attackPower());
	}

	@Test
	public void equippingFromTheListAndItsRefusals() throws Exception {
		// The entry at (135,59) opens the weapon list in mode 32.
		menu(135, 59);
		assertEquals(32, GameState.currentMode);
		int first = GameState.listItems[0];
		assertFalse(first == GameState.equipped[0]);
		Phone.tap(115, 54);
		assertEquals(1, GameState.selectState);
		Phone.tap(285, 148);
		assertEquals(first, GameState.equipped[0]);
		assertEquals(DataReader.text(450), BattleMenu.message);
		Phone.tap(200, 120);
		// Equipping the same row again gives text 449 instead of 450.
		Phone.tap(285, 148);
		assertEquals(DataReader.text(449), BattleMenu.message);
		Phone.tap(200, 120);
		// a charm worn in one slot is refused in the other
		Phone.tap(265, 201);
		// Back to the menu, then the first charm slot.
		Phone.tap(135, 137);
		int charm = GameState.listItems[0];
		Phone.tap(115, 54);
		Phone.tap(285, 148);
		assertEquals(charm, GameState.equipped[3]);
		assertEquals(charm, GameState.equippedExtra[0]);
		// With the charm worn, equippedPower is that charm's weaponPower.
		assertEquals(Actor.weaponPower(charm), Actor.equippedPower);
		Phone.tap(200, 120);
		Phone.tap(265, 201);
		Phone.tap(135, 163);
		Phone.tap(115, 54);
		// Choosing the same charm for the second slot is refused with text 447, and extra slot 1
		// keeps its item.
		Phone.tap(285, 148);
		assertEquals(DataReader.text(447), BattleMenu.message);
		assertFalse(charm == GameState.equippedExtra[1]);
	}

	@Test
	public void inventoryCategoriesRowsSortAndAssign() throws Exception {
		menu(265, 59);
		assertEquals(30, GameState.currentMode);
		assertEquals(0, GameState.categoryIndex);
		int weapons = GameState.listCount;
		assertTrue(weapons > 3);
		Phone.tap(200, 154);
		assertEquals(1, GameState.listRow);
		Phone.tap(115, 154);
		assertEquals(0, GameState.listRow);
		// After this tap, column 5 of the listed rows is non-increasing.
		Phone.tap(285, 154);
		for (int i = 1; i < GameState.listCount; i++)
			assertTrue(GameState.items[GameState.listItems[i - 1]][5] >= GameState.items[GameState.listItems[i]][5]);
		// the chosen item's detail, then close
		Phone.tap(115, 129);
		assertEquals(GameState.listItems[0], GameState.listItems[GameState.chosenItem]);
		Phone.tap(200, 191);
		// assign: a notice for an item not worn, a message for one that is
		int worn = -1;
		for (int i = 0; i < 3; i++)
			if (GameState.listItems[i] == GameState.equipped[0])
				worn = i;
		// Of the first rows, the test picks one that is not the worn weapon.
		Phone.tap(worn == 0 ? 200 : 115, 76);
		Phone.tap(135, 181);
		// An unworn item gives a notice, messageKind -1, rather than a message.
		assertEquals(-1, BattleMenu.messageKind);
		Phone.tap(200, 120);
		// the second tab, then the second page's first tab
		Phone.tap(200, 36);
		assertEquals(1, GameState.categoryIndex);
		Phone.tap(305, 60);
		assertEquals(1, GameState.categoryPage);
		// The first tab of the second page is category 3, and every listed row has 3 in column 1.
		Phone.tap(115, 36);
		assertEquals(3, GameState.categoryIndex);
		for (int i = 0; i < GameState.listCount; i++)
			assertEquals(3, GameState.items[GameState.listItems[i]][1]);
		assertFalse(GameState.itemName(GameState.listItems[0]).contains(DataReader.text(409)));
		Phone.tap(200, 36);
		assertEquals(4, GameState.categoryIndex);
		assertTrue(GameState.listCount > weapons);
		// the key items carried from the start
		Phone.tap(285, 36);
		assertEquals(GameState.keyItemTemplates.length, GameState.listCount);
	}

	@Test
	public void aShortEquipmentListScrollsDownToEmptyRows() throws Exception {
		menu(135, 111);
		// Each round discards the first row and closes the message, until three rows remain; the
		// cap of 20 rounds stops the loop if the list never shrinks.
		for (int i = 0; i < 20 && GameState.listCount > 3; i++) {
			Phone.tap(115, 54);
			Phone.tap(285, 174);
			Phone.tap(153, 138);
			Phone.tap(200, 120);
		}
		assertEquals(3, GameState.listCount);
		// Down: the row that can be chosen is empty; Up brings the list back
		Phone.tap(200, 148);
		Phone.tap(115, 54);
		// With the list moved down, selection lands on an empty row, state 2.
		assertEquals(2, GameState.selectState);
		Phone.tap(115, 148);
		Phone.tap(115, 54);
		assertEquals(1, GameState.selectState);
		assertEquals(0, GameState.selectedListIndex);
	}

	@Test
	public void aTransferChangesTheOwner() throws Exception {
		menu(135, 59);
		int item = GameState.listItems[0];
		Phone.tap(115, 54);
		Phone.tap(200, 174);
		assertEquals(37, GameState.currentMode);
		Phone.tap(153, 138);
		assertEquals(32, GameState.currentMode);
		// The transfer sets column 10, the owner, to 2; the reverse transfer through mode 35 sets
		// it back to 1.
		assertEquals(2, GameState.items[item][10]);
		// take it back
		Phone.tap(115, 54);
		Phone.tap(115, 174);
		assertEquals(35, GameState.currentMode);
		Phone.tap(153, 138);
		assertEquals(1, GameState.items[item][10]);
		// a fight stops items from changing hands
		Phone.paused(() -> {
			for (Actor a = Actor.actorHeads[1]; a != null; a = a.next)
				if (a.typeId == 3)
					Actor.player.targets[0] = a;
		});
		Phone.tap(115, 54);
		Phone.tap(200, 174);
		assertEquals(DataReader.text(499), BattleMenu.message);
		assertEquals(1, GameState.items[item][10]);
	}
}
