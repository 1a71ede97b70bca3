import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** The village shop: goods by category, buying for gold, selling from the item grid. */
public class ShopTest {

    static MenuWidget panel(String name) throws Exception {
        return (MenuWidget) NewGameTest.get(name);
    }

    static MenuWidget grid() throws Exception {
        return panel("itemGridMenu");
    }

    /** Starts the program once, then (re)opens the shop list from wherever the last test left it. */
    static void openShop() throws Exception {
        if (Phone.game == null) {
            NewGameTest.toHouse();
            TownTest.leave();
            TownTest.enter(1, 512);
        }
        if (GameUtil.currentScreen != panel("detailPanel")) {
            Phone.until("the shop's place list", () -> GameUtil.currentScreen == panel("backMenu"));
            Phone.key(Phone.DOWN);
            Phone.key(Phone.SELECT);
        }
        Phone.until("the shop", () -> GameUtil.currentScreen == panel("detailPanel"));
        // Focus on the goods grid, first tab, first item.
        Phone.pressUntil(Phone.UP, "the goods grid", () -> panel("detailPanel").activeChildIndex == 1);
        Phone.pressUntil('1', "the first tab", () -> panel("headerPanel").selectedIndex == 0);
        Phone.pressUntil(Phone.LEFT, "the first item", () -> grid().selectedIndex == 0);
    }

    static Item goods(int i) throws Exception {
        return (Item) grid().entries.elementAt(i);
    }

    /** Selects the focused entry and answers the question that follows with Yes (right soft). */
    static void selectAndConfirm() throws Exception {
        selectAndConfirm("detailPanel");
    }

    static void selectAndConfirm(String shop) throws Exception {
        Phone.key(Phone.SELECT);
        Phone.until("the question", () -> GameUtil.currentScreen instanceof MenuWidget && ((MenuWidget) GameUtil.currentScreen).menuType == 5);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.until("the " + shop, () -> GameUtil.currentScreen == panel(shop));
    }

    @Test
    public void buyByCategoryThenSell() throws Exception {
        openShop();
        Vector items = PlayerState.getItemList();
        int count = items.size();
        PlayerState.gold = 5000;
        // Tab 0 sells rods 4-9 (records 42-47); the first is Rod 4 for 300 G.
        assertEquals(6, grid().entries.size());
        assertEquals(1, goods(0).type);
        selectAndConfirm();
        assertEquals(4700, PlayerState.getGold());
        assertEquals(count + 1, items.size());
        Item rod = (Item) items.lastElement();
        assertEquals("Rod 4", rod.name);

        // '3' turns to the next tab: reels 4-9.
        Phone.key('3');
        assertEquals(1, panel("headerPanel").selectedIndex);
        assertEquals(2, goods(0).type);
        assertEquals(3, goods(0).id);
        // Tab 4 is bait: worm, shrimp, clam and jig, sold in stacks.
        Phone.pressUntil('3', "the bait tab", () -> panel("headerPanel").selectedIndex == 4);
        assertEquals(4, grid().entries.size());
        Phone.pressUntil(Phone.RIGHT, "the jig", () -> grid().selectedIndex == 3);
        assertEquals("Jig", goods(3).name);
        selectAndConfirm();
        assertEquals(4400, PlayerState.getGold());
        Item jig = (Item) items.lastElement();
        assertEquals(10, jig.count);

        // Selling from the item grid below pays half the buy price: per unit for bait.
        Phone.pressUntil(Phone.DOWN, "the item grid", () -> panel("detailPanel").activeChildIndex == 3);
        Phone.pressUntil(Phone.RIGHT, "the rod", () -> items.elementAt(panel("itemSlotMenu").selectedIndex) == rod);
        selectAndConfirm();
        assertEquals(4400 + 150, PlayerState.getGold());
        assertFalse(items.contains(rod));
        jig.count = 4;
        Phone.pressUntil(Phone.RIGHT, "the jig", () -> items.elementAt(panel("itemSlotMenu").selectedIndex) == jig);
        selectAndConfirm();
        assertEquals(4550 + 4 * 15, PlayerState.getGold());
        assertEquals(count, items.size());
    }

    /** Selects the focused goods and expects a notice with the given text instead of a question. */
    static void refused(String text) throws Exception {
        Phone.key(Phone.SELECT);
        Phone.until("the notice", () -> GameUtil.currentScreen instanceof MenuWidget && GameUtil.currentScreen != panel("detailPanel"));
        MenuWidget notice = (MenuWidget) GameUtil.currentScreen;
        assertNotEquals(5, notice.menuType);
        assertTrue(String.join("|", notice.itemLabels), String.join(" ", notice.itemLabels).contains(text));
        Phone.until("the notice to close", () -> GameUtil.currentScreen == panel("detailPanel"));
    }

    @Test
    public void refusesWithoutGoldOwnedOrFullAndMergesBait() throws Exception {
        openShop();
        Vector items = PlayerState.getItemList();
        int count = items.size();
        // Rod 4 costs 300.
        PlayerState.gold = 299;
        refused("Not enough gold.");
        assertEquals(299, PlayerState.getGold());
        assertEquals(count, items.size());

        // Tab 5 is bags: a bag no bigger than the one carried counts as owned.
        PlayerState.gold = 5000;
        Phone.pressUntil('3', "the bag tab", () -> panel("headerPanel").selectedIndex == 5);
        assertEquals(6, goods(0).type);
        int carried = PlayerState.equipSlots[5].amount;
        PlayerState.equipSlots[5].amount = goods(0).amount;
        refused("You already own it.");
        PlayerState.equipSlots[5].amount = carried;
        assertEquals(5000, PlayerState.getGold());

        // With 18 entries the list takes no new rod, but a bait stack still merges into its own.
        Item worm = null;
        for (int i = 0; i < items.size(); i++) {
            if (((Item) items.elementAt(i)).type == 5 && ((Item) items.elementAt(i)).id == 0) {
                worm = (Item) items.elementAt(i);
            }
        }
        while (items.size() < 18) {
            items.addElement(Item.find(61, true));
        }
        Phone.pressUntil('1', "the rod tab", () -> panel("headerPanel").selectedIndex == 0);
        selectAndConfirm();
        Phone.until("the full-list notice to close", () -> GameUtil.currentScreen == panel("detailPanel"));
        assertEquals(5000, PlayerState.getGold());
        assertEquals(18, items.size());
        int worms = worm.count;
        Phone.pressUntil('3', "the bait tab", () -> panel("headerPanel").selectedIndex == 4);
        assertEquals("Worm", goods(0).name);
        selectAndConfirm();
        assertEquals(18, items.size());
        assertEquals(worms + goods(0).baseCount, worm.count);
        while (items.size() > count) {
            items.removeElementAt(items.size() - 1);
        }
    }
}
