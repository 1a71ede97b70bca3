/*
 * Drives the in-game menus with simulated key presses on the emulated phone and checks the player
 * state they change. Class setup starts the phone, plays a new game as far as the house and walks
 * out to town. Each test then calls town(), which starts another new game if an earlier test ended
 * at the title, so the tests do not depend on each other's order. The helpers send a press and a
 * release followed by two frames, wait on conditions with Phone.until, and read private GameCanvas
 * fields by reflection. The static game and PlayerState are shared by all tests, so some tests put
 * back what they changed, such as the quest slots and the extra meal.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** The in-game menu ('*' status pages, right soft key system page). */
public class GameMenuTest {
    /**
     * The started game, set once in start(). Every helper and wait reads the game through this
     * field.
     */
    static GameCanvas g;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        // This is read only after Phone.start has run, so it holds the started game.
        g = Phone.game;
        AquariumTest.newGameToHouse();
        leaveHouse();
    }

    static void leaveHouse() throws Exception {
        // Row 4 of the house list is the leave row that the wait names. UP is pressed until the
        // highlight reaches it.
        Phone.pressUntil(Phone.UP, "leave row", () -> g.activePanel.selectedIndex == 4);
        key(Phone.SELECT);
        inTown();
    }

    /** A quicker key than Phone.key: the game keeps a press until a frame reads it. */
    static void key(int code) {
        Phone.canvas.keyPressed(code);
        // The key is released straight away, so only the frames that follow can see the press.
        // Callers that need the result still wait for it with Phone.until.
        Phone.canvas.keyReleased(code);
        Phone.frames(2);
    }

    static void inTown() throws Exception {
        // placeCode 3 is the town. The wait also needs no pending load and the game itself as the
        // current screen, so it keeps waiting while a loader or a menu is still showing.
        Phone.until("town", () -> g.placeCode == 3 && !GameCanvas.loadRequested && GameUtil.currentScreen == g);
        Phone.frames(2); // the loader's last step clears the keys
    }

    static Object get(String name) throws Exception {
        // getDeclaredField finds private fields too, but only those declared on GameCanvas itself.
        // A wrong name throws NoSuchFieldException and fails the test.
        java.lang.reflect.Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(g);
    }

    static MenuWidget shown() {
        // Returns null when a screen other than a menu widget is current, so the waits check
        // shown() != null before they read its fields.
        return GameUtil.currentScreen instanceof MenuWidget ? (MenuWidget) GameUtil.currentScreen : null;
    }

    /** Waits for a timed notice whose text contains string id, then for it to close. */
    static void notice(int id) throws Exception {
        // The string is trimmed so that spaces around the stored text cannot stop the contains
        // check from matching the joined labels.
        String text = GameUtil.readString(id).trim();
        Phone.until("notice " + id, () -> shown() != null && shown().itemLabels != null
                && String.join(" ", shown().itemLabels).contains(text));
        // menuType 3 is what these waits treat as the timed notice. Waiting until it is gone keeps
        // the next key from landing on the notice.
        Phone.until("notice closed", () -> shown() == null || shown().menuType != 3);
    }

    /** Picks a row of the system page (right soft key) by its label. */
    static void system(int label) throws Exception {
        key(Phone.RIGHT_SOFT);
        // The wait compares the current menu with the private systemMenu field by identity, so it
        // stops only on that exact widget.
        Phone.until("system page", () -> shown() != null && shown() == get("systemMenu"));
        // The row is found by its label because the page's rows vary: the leave-the-spot row shows
        // only while fishing. If the label is missing, indexOf gives -1 and the assert names the
        // label id.
        int row = Arrays.asList(shown().itemLabels).indexOf(GameUtil.readString(label));
        assertTrue("row " + label, row >= 0);
        Phone.pressUntil(Phone.DOWN, "row " + label, () -> shown().selectedIndex == row);
        key(Phone.SELECT);
    }

    /** Every test starts in town; a test that went back to the title starts a new game. */
    static void town() throws Exception {
        // placeCode 1 is the title and main menu. This is reached after the system-page test
        // answers Yes to going back to the title.
        if (g.placeCode == 1) {
            AquariumTest.newGameFromTitle();
            leaveHouse();
        }
        inTown();
    }

    @Test
    public void statusPageEquipsUsesAndUnequips() throws Exception {
        town();
        // Whatever item sits first in the item list is the one expected to move into equipSlots[0]
        // when the grid's first cell is selected.
        Item rod = PlayerState.getItemAt(0);
        Item meal = Item.create(3, 9, 0, true);
        // A stack of two, so eating one must leave the meal in the list with a count of 1.
        meal.count = 2;
        PlayerState.addToItemList(meal);
        PlayerState.setEnergy(50);
        // The bag is emptied before two fish are added, so the bag page later shows exactly 2 out
        // of the capacity.
        PlayerState.getBag().removeAllElements();
        PlayerState.addToBag(Item.create(2, 8, 0, true));
        PlayerState.addToBag(Item.create(2, 9, 1, true));
        key(Phone.STAR);
        Phone.until("status page", () -> shown() != null && shown() == g.gameMenuPanel);

        key(Phone.DOWN);
        // DOWN moves the focus from child 5, the equipment row, to child 6, the item grid.
        Phone.until("item grid", () -> g.gameMenuPanel.activeChildIndex == 6);
        key(Phone.SELECT);
        Phone.until("rod equipped", () -> PlayerState.equipSlots[0] == rod);
        assertFalse(PlayerState.getItemList().contains(rod));

        // Equipping the rod took it out of the list and shifted the later indices, so the meal's
        // index is looked up again on every check.
        Phone.pressUntil(Phone.RIGHT, "meal", () -> g.itemSlotMenu.selectedIndex == PlayerState.getItemList().indexOf(meal));
        key(Phone.SELECT);
        Phone.until("meal eaten", () -> meal.count == 1);
        // Energy was set to 50, and one meal brings it to 80.
        assertEquals(80, PlayerState.getEnergy());
        assertTrue("one meal left stays in the bag", PlayerState.getItemList().contains(meal));

        key(Phone.UP);
        Phone.until("equipment row", () -> g.gameMenuPanel.activeChildIndex == 5);
        // Equipment cell 1 is the cell that empties equipSlots[0] when selected.
        Phone.pressUntil(Phone.RIGHT, "rod slot", () -> g.equipSlotPanel.selectedIndex == 1);
        key(Phone.SELECT);
        Phone.until("rod taken off", () -> PlayerState.equipSlots[0] == null);
        assertTrue(PlayerState.getItemList().contains(rod));

        // '3' turns the status page. The first press shows the bag page, where child 1 has
        // menuType 24, and the second press below shows the quest page.
        key('3');
        Phone.until("bag page", () -> shown() == g.gameMenuPanel && ((MenuWidget) g.gameMenuPanel.childMenus.elementAt(1)).menuType == 24);
        MenuWidget bag = (MenuWidget) g.gameMenuPanel.childMenus.elementAt(1);
        assertTrue(bag.itemLabels[3], bag.itemLabels[3].endsWith("(2/" + PlayerState.getBagCapacity() + ")"));
        key(Phone.RIGHT);
        Phone.until("second bag fish", () -> bag.selectedIndex == 1);
        assertEquals(GameUtil.readString(197 + 1), bag.itemLabels[0]);
        // Label 2 gives the highlighted fish's place out of the two in the bag.
        assertEquals("(2/2)", bag.itemLabels[2]);
        key('3');
        Phone.until("quest page", () -> shown() == g.gameMenuPanel && g.gameMenuPanel.childMenus.contains(g.questListMenu));
        key(Phone.BACK);
        inTown();
        // Closing the status page sets gameMenuPanel to null.
        assertNull(g.gameMenuPanel);
        // Removes the added meal so that later tests start without it.
        PlayerState.removeFromItemList(meal);
    }

    @Test
    public void questPageListsTheAcceptedQuestsWithTheirProgress() throws Exception {
        town();
        // A copy is kept and written back at the end. -1 marks an empty slot, so only slot 0 holds
        // a quest.
        int[] slots = PlayerState.questSlots.clone();
        Arrays.fill(PlayerState.questSlots, -1);
        PlayerState.questSlots[0] = 0; // quest 0: catch 1 Carp
        key(Phone.STAR);
        Phone.until("status page", () -> shown() != null && shown() == g.gameMenuPanel);
        key('1');
        Phone.until("quest page", () -> shown() == g.gameMenuPanel && g.gameMenuPanel.childMenus.contains(g.questListMenu));
        assertEquals(GameUtil.readString(347), g.questListMenu.itemLabels[0]);
        assertEquals("an empty slot", GameUtil.readString(346), g.questListMenu.itemLabels[1]);
        key(Phone.SELECT);
        Phone.until("quest details", () -> shown() != null && shown().menuType == 3);
        String text = String.join(" ", shown().itemLabels);
        // The details must hold the quest text and its progress, shown as label 168 followed by
        // 0/1.
        assertTrue(text, text.contains(GameUtil.readString(378).trim()) && text.contains(GameUtil.readString(168) + " 0/1"));
        Phone.pressUntil(Phone.BACK, "town", () -> GameUtil.currentScreen == g);
        System.arraycopy(slots, 0, PlayerState.questSlots, 0, slots.length);
    }

    @Test
    public void systemPageResumesSavesLoadsAndGoesBackToTheTitle() throws Exception {
        town();
        system(8); // resume
        inTown();
        // Resume closes the page and clears the systemMenu field.
        assertNull(get("systemMenu"));

        system(4); // options, then back to the system page and the town
        Phone.until("options", () -> shown() == get("optionsMenu"));
        Phone.pressUntil(Phone.BACK, "system page", () -> shown() != null && shown() == get("systemMenu"));
        key(Phone.BACK);
        inTown();
        system(3); // help
        Phone.until("help", () -> shown() == get("helpTopicPanel"));
        Phone.pressUntil(Phone.BACK, "system page", () -> shown() != null && shown() == get("systemMenu"));
        key(Phone.BACK);
        inTown();

        int gold = PlayerState.getGold();
        system(9); // save into the empty slot 0
        // The save list shows two slot buttons here and the load list three, and the waits use
        // this to tell the two lists apart.
        Phone.until("save slots", () -> shown() == g.slotListPanel && g.slotButtons.length == 2);
        key(Phone.SELECT);
        // A record longer than 20 bytes in slot 0 is taken as proof that the save was written.
        Phone.until("saved", () -> GameUtil.loadRecord("fishsave", 0) != null && GameUtil.loadRecord("fishsave", 0).length > 20);
        Phone.pressUntil(Phone.BACK, "town", () -> GameUtil.currentScreen == g);
        // Gold is added after saving, so the load must bring back the earlier amount.
        PlayerState.addGold(123);
        system(10); // load it back
        Phone.until("load slots", () -> shown() == g.slotListPanel && g.slotButtons.length == 3);
        key(Phone.SELECT);
        Phone.until("the saved gold is back", () -> PlayerState.getGold() == gold);
        inTown();

        system(12); // back to the title: No returns to the system page
        // menuType 5 is the yes/no question. BACK answers No and RIGHT_SOFT answers Yes.
        Phone.until("question", () -> shown() != null && shown().menuType == 5);
        key(Phone.BACK);
        Phone.until("system page", () -> shown() != null && shown() == get("systemMenu"));
        key(Phone.BACK);
        inTown();
        system(12); // Yes goes to the main menu
        Phone.until("question", () -> shown() != null && shown().menuType == 5);
        key(Phone.RIGHT_SOFT);
        Phone.until("main menu", () -> g.placeCode == 1 && !GameCanvas.loadRequested && GameUtil.currentScreen == g);
    }

    @Test
    public void leavingTheSpotIsOfferedOnlyWhileFishing() throws Exception {
        town();
        key(Phone.RIGHT_SOFT);
        Phone.until("system page", () -> shown() != null && shown() == get("systemMenu"));
        // In town, the system page must not offer string 11, the leave-the-spot row.
        assertFalse(Arrays.asList(shown().itemLabels).contains(GameUtil.readString(11)));
        key(Phone.BACK);
        inTown();

        PlayerState.quayIntroStep = 99; // quay intro seen
        PlayerState.tutorialIndex = 99; // fishing tutorial done
        // townCursor 3 is the quay, and placeCode 2048 is its menu.
        Phone.pressUntil(Phone.RIGHT, "quay", () -> (Integer) get("townCursor") == 3);
        key(Phone.SELECT);
        Phone.until("quay menu", () -> g.placeCode == 2048 && !GameCanvas.loadRequested && g.activePanel != null && shown() != null);
        Phone.pressUntil(Phone.DOWN, "buy a spot", () -> g.activePanel.selectedIndex == 1);
        key(Phone.SELECT);
        Phone.until("spot list", () -> GameUtil.currentScreen == g);
        key(Phone.SELECT); // spot 0 asks for nothing
        // placeCode 4 is fishing. It stays 4 after answering No, as checked below.
        Phone.until("fishing", () -> g.placeCode == 4 && !GameCanvas.loadRequested && GameUtil.currentScreen == g);

        system(11); // leave the spot: No returns to the system page
        Phone.until("question", () -> shown() != null && shown().menuType == 5);
        key(Phone.BACK);
        Phone.until("system page", () -> shown() != null && shown() == get("systemMenu"));
        assertEquals(4, g.placeCode);
        key(Phone.BACK);
        Phone.until("fishing", () -> GameUtil.currentScreen == g);
        system(11); // Yes goes back to town 0 at the quay
        Phone.until("question", () -> shown() != null && shown().menuType == 5);
        key(Phone.RIGHT_SOFT);
        inTown();
        // Leaving the spot brings the town cursor back to the quay, 3.
        assertEquals(3, get("townCursor"));
    }

    @Test
    public void equipmentSwapsAndRefusals() throws Exception {
        town();
        // The list is rebuilt with rod, stone and rod2 at indices 0, 1 and 2.
        PlayerState.getItemList().removeAllElements();
        Item rod = Item.create(3, 1, 0, true), rod2 = Item.create(3, 1, 1, true), stone = Item.create(3, 8, 0, true);
        PlayerState.addToItemList(rod);
        PlayerState.addToItemList(stone);
        PlayerState.addToItemList(rod2);
        key(Phone.STAR);
        Phone.until("status page", () -> shown() != null && shown() == g.gameMenuPanel);
        key(Phone.DOWN);
        Phone.until("item grid", () -> g.gameMenuPanel.activeChildIndex == 6);
        key(Phone.SELECT);
        Phone.until("rod equipped", () -> PlayerState.equipSlots[0] == rod);
        // Once the rod moves into its slot, the stone slides to index 0 under the highlight, so
        // this press tries to use the stone and gets notice 98.
        key(Phone.SELECT); // the decoration cannot be used here
        notice(98);
        // After the stone moved up, rod2 sits at index 1.
        Phone.pressUntil(Phone.RIGHT, "second rod", () -> g.itemSlotMenu.selectedIndex == 1);
        key(Phone.SELECT);
        Phone.until("second rod equipped", () -> PlayerState.equipSlots[0] == rod2);
        assertSame("the rod taken off goes where the new one was", rod, PlayerState.getItemAt(1));

        // Adds stones until addToItemList returns false, which leaves the list full.
        while (PlayerState.addToItemList(Item.create(3, 8, 1, true))) {
        }
        key(Phone.UP);
        Phone.until("equipment row", () -> g.gameMenuPanel.activeChildIndex == 5);
        Phone.pressUntil(Phone.RIGHT, "rod slot", () -> g.equipSlotPanel.selectedIndex == 1);
        key(Phone.SELECT);
        // Taking off rod2 needs a free place in the item list, so it is refused and rod2 stays
        // equipped.
        notice(85); // the item list is full
        assertSame(rod2, PlayerState.equipSlots[0]);
        Phone.pressUntil(Phone.BACK, "town", () -> GameUtil.currentScreen == g);
    }
}
