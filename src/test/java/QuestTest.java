import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Quests are offered, accepted or refused, delivered and rewarded in the buildings. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuestTest {
    static GameCanvas g;

    @BeforeClass
    public static void newGame() throws Exception {
        toHouse();
    }

    /** From the program's start to the house of a new game. */
    static void toHouse() throws Exception {
        Phone.start();
        g = Phone.game;
        Phone.pressUntil('5', "title", () -> g.placeCode == 1);
        Phone.pressUntil('5', "main menu", () -> GameCanvas.titlePhase == 4 && !GameCanvas.loadRequested);
        Phone.key('5');
        Phone.until("prologue", () -> g.placeCode == 2);
        Phone.pressUntil(-7, "house", () -> g.placeCode == 256 && !GameCanvas.loadRequested);
        Phone.until("house menu", () -> GameUtil.currentScreen != g);
    }

    static int cursor() throws Exception {
        Field f = GameCanvas.class.getDeclaredField("townCursor");
        f.setAccessible(true);
        return f.getInt(null);
    }

    /** In the building whose state is code, its menu shown. */
    static boolean building(int code) {
        return g.placeCode == code && !GameCanvas.loadRequested && GameUtil.currentScreen != g;
    }

    /** The text shown in the current dialog box (type 2) or yes/no prompt (type 5). */
    static String box() {
        Object s = GameUtil.currentScreen;
        return s instanceof MenuWidget && ((MenuWidget) s).itemLabels != null ? String.join(" ", ((MenuWidget) s).itemLabels) : "no box: " + s;
    }

    static boolean boxShown() {
        return GameUtil.currentScreen instanceof MenuWidget && ((MenuWidget) GameUtil.currentScreen).menuType == 2;
    }

    /** Chooses Talk in a building's menu and waits for a box, or the menu again. */
    static void talk() throws Exception {
        Phone.pressUntil('2', "Talk", () -> g.activePanel.selectedIndex == 0);
        Phone.key('5');
        Phone.until("leaveSpotDialog", () -> GameUtil.currentScreen != g);
    }

    /** Closes dialog boxes until the building menu is back. */
    static void closeBoxes() throws Exception {
        Phone.pressUntil('5', "building menu", () -> GameUtil.currentScreen instanceof MenuWidget
                && ((MenuWidget) GameUtil.currentScreen).menuType == 0 && !PlayerState.offeringQuest && !PlayerState.deliveringQuest);
    }

    /** Leaves the building (its last row) and walks the town-0 map to a place, then enters it. */
    static void goTo(int place) throws Exception {
        Phone.pressUntil('2', "Leave", () -> g.activePanel.selectedIndex == g.activePanel.itemCount - 1);
        Phone.key('5');
        Phone.until("town", () -> g.placeCode == 3 && !GameCanvas.loadRequested);
        Phone.pressUntil('8', "place " + place, () -> cursor() == place);
        Phone.key('5');
        Phone.until("building", () -> building(256 << place));
    }

    /** Leaves the building for the town map, which counts the quests again. */
    static void showMap() throws Exception {
        Phone.pressUntil('2', "Leave", () -> g.activePanel.selectedIndex == g.activePanel.itemCount - 1);
        Phone.key('5');
        Phone.until("town", () -> g.placeCode == 3 && !GameCanvas.loadRequested);
    }

    /** New game: main quest 0 (house, a carp) and side quest 10 (go to the quay), played through. */
    @Test
    public void a_questsAreOfferedAcceptedDeliveredAndRewarded() throws Exception {
        // The mayor offers main quest 0: two lines, then it is taken without a question.
        talk();
        assertEquals("A first catch", ((MenuWidget) GameUtil.currentScreen).wrappedLines[0]);
        assertTrue(box(), box().contains("catch 1 Carp"));
        closeBoxes();
        assertEquals(1, PlayerState.questFlags[0]);
        assertEquals(0, PlayerState.questSlots[0]);

        // Side quest 10 ends with a yes/no (-7 skips the lines to it): No (-7) leaves it open.
        talk();
        Phone.key(-7);
        assertEquals(5, ((MenuWidget) GameUtil.currentScreen).menuType);
        assertTrue(box(), box().contains("Accept this quest?"));
        Phone.key(-7);
        assertTrue(box(), boxShown() && box().contains("Come back when you can."));
        closeBoxes();
        assertEquals(0, PlayerState.questFlags[10]);
        assertEquals(-1, PlayerState.questSlots[1]);

        // Yes (-6): it takes the first side slot; with nothing to deliver it is ready at once.
        talk();
        Phone.pressUntil('5', "yes/no", () -> ((MenuWidget) GameUtil.currentScreen).menuType == 5);
        Phone.key(-6);
        closeBoxes();
        assertEquals(2, PlayerState.questFlags[10]);
        assertEquals(10, PlayerState.questSlots[1]);

        // A carp in the bag: the map marks the house and the quay as ready to hand in.
        PlayerState.getBag().addElement(Item.create(1, 1, 0, true));
        showMap();
        assertEquals(2, PlayerState.questFlags[0]);
        assertEquals(2, g.questMarkers[0]);
        assertEquals(2, g.questMarkers[3]);
        Phone.key('5');
        Phone.until("house", () -> building(256));

        // Delivering quest 0: 100 gold and 30 points, the carp is taken, the slot freed.
        int gold = PlayerState.gold, score = PlayerState.score;
        talk();
        closeBoxes();
        assertEquals(3, PlayerState.questFlags[0]);
        assertEquals(gold + 100, PlayerState.gold);
        assertEquals(score + 30, PlayerState.score);
        assertEquals(0, PlayerState.getBag().size());
        assertEquals(-1, PlayerState.questSlots[0]);

        // Quest 10 is handed in at the quay, where its thank-you text is shown first.
        goTo(3);
        closeBoxes(); // the harbour master's introduction, first visit only
        talk();
        assertTrue(box(), box().contains("Thank you"));
        closeBoxes();
        assertEquals(3, PlayerState.questFlags[10]);
        assertEquals(gold + 150, PlayerState.gold);
        assertEquals(-1, PlayerState.questSlots[1]);
    }

    /** Side quest 12 at the quay: it needs total level 5 and a free side slot. */
    @Test
    public void b_anOfferNeedsItsPrerequisiteLevelAndAFreeSlot() throws Exception {
        // Level 0: main quest 2 waits for quest 1 and quest 12 for level 5, so the quay only chats.
        talk();
        assertEquals(3, ((MenuWidget) GameUtil.currentScreen).menuType);
        assertFalse(PlayerState.offeringQuest);
        Phone.pressUntil(-7, "quay menu", () -> ((MenuWidget) GameUtil.currentScreen).menuType == 0);

        // Level 5 puts an open marker on the quay and the mayor offers quest 12.
        PlayerState.level = 5;
        showMap();
        assertEquals(1, g.questMarkers[3]);
        Phone.key('5');
        Phone.until("quay", () -> building(2048));

        // All four side slots taken: Yes says the list is full and the quest stays new.
        int[] slots = PlayerState.questSlots.clone();
        Arrays.fill(PlayerState.questSlots, 1, 5, 29);
        talk();
        assertEquals("A large catfish", ((MenuWidget) GameUtil.currentScreen).wrappedLines[0]);
        Phone.pressUntil('5', "yes/no", () -> ((MenuWidget) GameUtil.currentScreen).menuType == 5);
        Phone.key(-6);
        assertTrue(box(), box().contains("Quest list is full."));
        Phone.until("quay menu", () -> ((MenuWidget) GameUtil.currentScreen).menuType == 0);
        assertEquals(0, PlayerState.questFlags[12]);

        System.arraycopy(slots, 0, PlayerState.questSlots, 0, 5);
        talk();
        Phone.pressUntil('5', "yes/no", () -> ((MenuWidget) GameUtil.currentScreen).menuType == 5);
        Phone.key(-6);
        closeBoxes();
        assertEquals(1, PlayerState.questFlags[12]);
        assertEquals(12, PlayerState.questSlots[1]);
    }

    /** Quest 12 wants a large catfish (size class 2) and pays a Lure, given as a stack of 2. */
    @Test
    public void c_deliveryNeedsTheSizeClassAndRoomForTheReward() throws Exception {
        Item small = Item.create(1, 1, 4, true), large = Item.create(1, 1, 4, true);
        small.quality = 0;
        large.quality = 2;
        PlayerState.getBag().addElement(small);
        showMap();
        assertEquals(1, PlayerState.questFlags[12]);
        assertEquals(0, g.questMarkers[3]);

        // The map counts again each time it is loaded.
        PlayerState.getBag().addElement(large);
        Phone.key('5');
        Phone.until("quay", () -> building(2048));
        showMap();
        assertEquals(2, PlayerState.questFlags[12]);
        assertEquals(2, g.questMarkers[3]);

        // A full item list refuses the Lure: nothing is paid or taken, the quest stays ready.
        java.util.Vector list = PlayerState.getItemList();
        int size = list.size(), score = PlayerState.score;
        while (list.size() < 18) {
            list.addElement(Item.create(3, 1, 0, true));
        }
        Phone.key('5');
        Phone.until("quay", () -> building(2048));
        talk();
        assertTrue(box(), box().contains("Thank you"));
        Phone.key('5');
        assertTrue(box(), box().contains("No room for the reward."));
        Phone.until("quay menu", () -> ((MenuWidget) GameUtil.currentScreen).menuType == 0);
        assertEquals(2, PlayerState.questFlags[12]);
        assertEquals(score, PlayerState.score);
        assertEquals(2, PlayerState.getBag().size());

        list.setSize(size);
        talk();
        closeBoxes();
        assertEquals(3, PlayerState.questFlags[12]);
        assertEquals(score + 30, PlayerState.score);
        Item lure = (Item) list.lastElement();
        assertEquals(5, lure.type);
        assertEquals(3, lure.id);
        assertEquals(2, lure.count);
        assertEquals(Arrays.asList(small), PlayerState.getBag());
        assertEquals(-1, PlayerState.questSlots[1]);
    }

    /** Town 1: accepting main quest 8 takes the old letter; quest 14 counts a stack in the item list. */
    @Test
    public void d_mainQuest8TakesTheLetterAndCookedStacksAreCounted() throws Exception {
        Arrays.fill(PlayerState.questFlags, 0, 8, 3);
        PlayerState.questFlags[13] = 3;
        PlayerState.level = 15;
        Item letter = Item.create(3, 10, 0, true), grilled = Item.create(3, 9, 0, true);
        grilled.count = 3;
        PlayerState.getItemList().addElement(letter);
        PlayerState.getItemList().addElement(grilled);

        showMap();
        Phone.pressUntil('8', "the way to town 1", () -> cursor() == 2);
        Phone.key('5');
        Phone.until("town 1", () -> g.placeCode == 3 && g.loadedTown == 1 && !GameCanvas.loadRequested);
        assertEquals(1, g.questMarkers[5]);
        assertEquals(1, g.questMarkers[8]);
        Phone.key('5');
        Phone.until("building 1", () -> building(1025));
        talk();
        assertTrue(box(), box().contains("old letter"));
        closeBoxes();
        assertEquals(1, PlayerState.questFlags[8]);
        assertEquals(8, PlayerState.questSlots[0]);
        assertFalse(PlayerState.getItemList().contains(letter));

        showMap();
        Phone.pressUntil('2', "building 8", () -> cursor() == 3);
        Phone.key('5');
        Phone.until("building 8", () -> building(1032));
        talk();
        Phone.pressUntil('5', "yes/no", () -> ((MenuWidget) GameUtil.currentScreen).menuType == 5);
        Phone.key(-6);
        closeBoxes();
        assertEquals(1, PlayerState.questFlags[14]);

        showMap();
        assertEquals(2, PlayerState.questFlags[14]);
        assertEquals(2, g.questMarkers[8]);
        Phone.key('5');
        Phone.until("building 8", () -> building(1032));
        int gold = PlayerState.gold;
        talk();
        closeBoxes();
        assertEquals(3, PlayerState.questFlags[14]);
        assertEquals(gold + 400, PlayerState.gold);
        assertEquals(2, grilled.count);
        assertTrue(PlayerState.getItemList().contains(grilled));
    }
}
