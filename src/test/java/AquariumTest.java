/*
 * Drives one shared running game through the house's aquarium with simulated key presses, then
 * checks the player's state and the canvas's private fields. A one-time setup plays from the
 * splash screens to a new game's house; each test first calls reset, then enters the aquarium and
 * leaves it again at the house, so the next test can start from there. Private GameCanvas fields
 * are read by reflection through get. aquariumPage, read as fade, tells which sub-screen is open:
 * 0 the bag's fish list, 1 the tank's fish list, 2 decorations, 3 the top menu.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The aquarium (state 6) reached from the house menu. */
public class AquariumTest {
    /**
     * The single game under test, shared by every test; only newGame assigns it.
     */
    static GameCanvas g;

    /**
     * Runs once for the whole class, so all tests share one game, and its bag, tank and slots
     * carry over between tests.
     */
    @BeforeClass
    public static void newGame() throws Exception {
        Phone.start();
        g = Phone.game;
        newGameToHouse();
    }

    /** Plays from the splash to the house of a new game (the menu and book tests use it too). */
    static void newGameToHouse() throws Exception {
        // splash() reads the private splashStep. Select is pressed until the logos are past, which
        // is step 1 or beyond.
        while (splash() < 1) { // any key skips a logo
            key(Phone.SELECT);
        }
        Phone.frames(4); // lets a last press land before looking
        // Step 1 is the sound prompt; if the presses above already went past it, no extra press is
        // needed.
        if (splash() == 1) {
            once(Phone.SELECT, "sound prompt", () -> splash() == 2);
        }
        once(Phone.SELECT, "title", () -> Phone.game.placeCode == 1 && GameCanvas.titlePhase >= 3 && !GameCanvas.loadRequested);
        newGameFromTitle();
    }

    static void newGameFromTitle() throws Exception {
        GameCanvas g = Phone.game;
        // Phase 4 is the main menu. A press is sent only when the title has not reached it yet,
        // since a spare select would pick a row.
        if (GameCanvas.titlePhase != 4) {
            once(Phone.SELECT, "main menu", () -> GameCanvas.titlePhase == 4 && !GameCanvas.loadRequested && GameState.hudMode == 1);
        }
        // Row 0 of the main menu starts a new game.
        Phone.pressUntil(Phone.UP, "new game row", () -> GameCanvas.menuRow == 0);
        once(Phone.SELECT, "prologue", () -> g.placeCode == 2 && !GameCanvas.loadRequested);
        // Back skips the prologue. Place 256 with a screen other than the canvas current is the
        // house with its menu open.
        once(Phone.BACK, "house", () -> g.placeCode == 256 && !GameCanvas.loadRequested && GameUtil.currentScreen != g);
    }

    /**
     * The field is static, so getInt takes null as the instance.
     */
    static int splash() throws Exception {
        java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("splashStep");
        f.setAccessible(true);
        return f.getInt(null);
    }

    /** Presses a key once and waits; presses again only if a slow load dropped the key. */
    static void once(int code, String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Tries at most five presses, each followed by up to three seconds of frames. If none of
        // them works, Phone.until makes a last wait on the same condition.
        for (int i = 0; i < 5 && !condition.call(); i++) {
            key(code);
            for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Phone.frames(1)) {
                if (condition.call()) {
                    return;
                }
            }
        }
        Phone.until(what, condition);
    }

    /** A quicker key than Phone.key: the game keeps a press until a frame reads it. */
    static void key(int code) {
        // Press and release are sent together, because the game holds the press until a frame
        // reads it; the two frames let that happen.
        Phone.canvas.keyPressed(code);
        Phone.canvas.keyReleased(code);
        Phone.frames(2);
    }

    /**
     * Unlike splash, this reads an instance field of g, so it works for non-static fields.
     */
    static Object get(String name) throws Exception {
        java.lang.reflect.Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(g);
    }

    static int fade() throws Exception {
        return (Integer) get("aquariumPage");
    }

    /**
     * Type flag 2 with any type, this id and any list picks the first matching fish, fully loaded
     * with its image. The label is copied from the name, which the lists are assumed to show; an
     * id with no record throws, because the result array is empty.
     */
    static Item fish(int id) {
        Item f = Item.findMatching(2, -1, id, -1, true)[0];
        f.label = f.name;
        return f;
    }

    /** Empties the bag, the tank and the decoration slots (tests share one running game). */
    static void reset() {
        // The four steps clear the state that the aquarium screens check, so each test sees only
        // what it adds itself.
        PlayerState.getBag().removeAllElements();
        java.util.Arrays.fill(PlayerState.aquariumFish, null);
        PlayerState.aquariumFishCount = 0;
        java.util.Arrays.fill(PlayerState.decorSlots, -1);
        // Goes backwards so that removeElementAt does not shift entries that have not been checked
        // yet; type 8 entries are the decorations.
        for (int i = PlayerState.getItemList().size() - 1; i >= 0; i--) {
            if (PlayerState.getItemAt(i).type == 8) {
                PlayerState.getItemList().removeElementAt(i);
            }
        }
        // With zero slots, the decoration row is refused with notice 110.
        PlayerState.decorSlotCount = 0;
    }

    /** From the house menu, picks "Aquarium" and waits for the tank's top menu. */
    static void enterAquarium() throws Exception {
        Phone.until("house menu", () -> g.placeCode == 256 && GameUtil.currentScreen != g && !GameCanvas.loadRequested);
        // Selected index 2 of the house menu is the aquarium row.
        Phone.pressUntil(Phone.DOWN, "aquarium row", () -> g.activePanel.selectedIndex == 2);
        key(Phone.SELECT);
        // Place 6 with page 3 means the tank's top menu is up and the load has ended.
        Phone.until("aquarium", () -> g.placeCode == 6 && !GameCanvas.loadRequested && fade() == 3);
        Phone.frames(2); // the loader's last step clears the keys
    }

    /** Picks a row of the tank's top menu (0 put in, 1 take out, 2 decorations). */
    static void row(int r) throws Exception {
        // menuIndex is the tank's top-menu cursor; it moves down until the wanted row is selected.
        Phone.pressUntil(Phone.DOWN, "row " + r, () -> (Integer) get("menuIndex") == r);
        key(Phone.SELECT);
        Phone.until("the row's screen", () -> !GameCanvas.loadRequested);
        Phone.frames(2); // the loader's last step clears the keys
    }

    static void leaveAquarium() throws Exception {
        // Back is pressed until the house menu reappears, so it works from the top menu and from
        // nested screens alike.
        Phone.pressUntil(Phone.BACK, "house", () -> g.placeCode == 256 && GameUtil.currentScreen != g && !GameCanvas.loadRequested);
    }

    /** Waits for a timed notice whose text contains string id, then for it to close. */
    static void notice(int id) throws Exception {
        // The labels are joined with spaces, so the match still holds when the notice text is
        // split across several labels; trim drops the string's edge spaces.
        String text = GameUtil.readString(id);
        Phone.until("notice " + id, () -> GameUtil.currentScreen instanceof MenuWidget
                && String.join(" ", ((MenuWidget) GameUtil.currentScreen).itemLabels).contains(text.trim()));
        Phone.until("notice closed", () -> GameUtil.currentScreen == g);
    }

    @Test
    public void fishGoInAndOutOfTheTank() throws Exception {
        // Two bag fish with ids 0 and 1. Select puts the focused fish into the next free tank slot
        // and takes it out of the bag.
        reset();
        Item a = fish(0), b = fish(1);
        PlayerState.getBag().addElement(a);
        PlayerState.getBag().addElement(b);
        enterAquarium();
        row(0);
        Phone.until("bag fish list", () -> fade() == 0);
        key(Phone.SELECT);
        Phone.until("first fish in", () -> PlayerState.aquariumFish[0] == a);
        assertFalse(PlayerState.getBag().contains(a));
        key(Phone.SELECT);
        // With two places, the second fish fills the tank and the list closes back to the top
        // menu.
        Phone.until("second fish in; list closes", () -> PlayerState.aquariumFish[1] == b && fade() == 3);
        assertEquals(0, PlayerState.getBag().size());
        assertEquals(2, PlayerState.aquariumFishCount);
        // cachedTexts[3] is the tank's count/capacity line, here 2/2; tankFish mirrors the fish in
        // the tank.
        assertTrue(((String[]) get("cachedTexts"))[3].endsWith("2/2"));
        assertEquals(2, ((Vector) get("tankFish")).size());

        row(1);
        Phone.until("tank fish list", () -> fade() == 1);
        // Taking out the first tank fish empties slot 0 instead of shifting slot 1 down, and the
        // count drops to 1.
        key(Phone.SELECT);
        Phone.until("fish back in the bag", () -> PlayerState.getBag().contains(a));
        assertNull(PlayerState.aquariumFish[0]);
        assertEquals(1, PlayerState.aquariumFishCount);
        assertEquals(1, ((Vector) get("tankFish")).size());
        Phone.pressUntil(Phone.BACK, "top menu", () -> fade() == 3);
        leaveAquarium();
    }

    @Test
    public void decorationsGoIntoTheSlotsAndBack() throws Exception {
        reset();
        // Shop-kind records of type 8 with ids 0 and 1. Three slots leave room for both.
        Item stone = Item.create(3, 8, 0, true), plant = Item.create(3, 8, 1, true);
        PlayerState.addToItemList(stone);
        PlayerState.addToItemList(plant);
        PlayerState.decorSlotCount = 3;
        enterAquarium();
        row(2);
        Phone.until("decoration screen", () -> fade() == 2);
        assertEquals(2, ((Vector) get("carried")).size());
        key(Phone.SELECT);
        // A placed decoration stores its id in the slot and leaves the item list.
        Phone.until("stone placed", () -> PlayerState.decorSlots[0] == 0);
        assertFalse(PlayerState.getItemList().contains(stone));
        key(Phone.SELECT);
        Phone.until("plant placed", () -> PlayerState.decorSlots[1] == 1);
        assertEquals(2, PlayerState.decorCount);
        // cachedTexts[4] shows placed/slots, here 2/3.
        assertTrue(((String[]) get("cachedTexts"))[4].endsWith("2/3"));

        // Up moves the cursor back to slot 0; select returns the stone to the end of the item list
        // and frees the slot.
        key(Phone.UP);
        key(Phone.SELECT);
        Phone.until("stone taken out", () -> PlayerState.decorSlots[0] == -1);
        Item back = PlayerState.getItemAt(PlayerState.getItemList().size() - 1);
        assertEquals(8, back.type);
        assertEquals(0, back.id);
        assertEquals(1, PlayerState.decorCount);
        Phone.pressUntil(Phone.BACK, "top menu", () -> fade() == 3 && !GameCanvas.loadRequested);
        leaveAquarium();
        // Re-entering recounts decorCount from the slots, so it stays at 1.
        enterAquarium();
        assertEquals("slot count is rebuilt from the slots", 1, PlayerState.decorCount);
        leaveAquarium();
    }

    @Test
    public void refusalsShowTheirNotices() throws Exception {
        reset();
        // After reset the bag, tank and slots are all empty, so each of the three rows gives its
        // own refusal notice and the page stays 3.
        enterAquarium();
        row(0);
        notice(104); // no aquarium fish in the bag
        assertEquals(3, fade());
        row(1);
        notice(105); // nothing in the tank
        row(2);
        notice(110); // no decoration slots
        assertEquals(3, fade());
        leaveAquarium();

        // twin has the same id as a, and a goes straight into the tank, so putting in twin is
        // refused.
        Item a = fish(0), twin = fish(0), c = fish(2), d = fish(3);
        PlayerState.addToAquarium(a);
        PlayerState.getBag().addElement(twin);
        PlayerState.getBag().addElement(c);
        PlayerState.getBag().addElement(d);
        enterAquarium();
        row(0);
        Phone.until("bag fish list", () -> fade() == 0);
        key(Phone.SELECT);
        notice(102); // the same species is in the tank already
        assertTrue(PlayerState.getBag().contains(twin));
        // Right moves the focus past twin to c.
        key(Phone.RIGHT);
        key(Phone.SELECT);
        Phone.until("second fish in", () -> PlayerState.aquariumFish[1] == c);
        Phone.until("list", () -> GameUtil.currentScreen == g);
        key(Phone.RIGHT);
        // After c goes in, focus is moved right until it reaches d.
        Phone.pressUntil(Phone.RIGHT, "third fish", () -> get("focusItem") == d);
        key(Phone.SELECT);
        // a and c fill both places, so d stays in the bag.
        notice(103); // the tank is full (2 places)
        assertTrue(PlayerState.getBag().contains(d));
        Phone.pressUntil(Phone.BACK, "top menu", () -> fade() == 3);

        // addToBag returns false once the bag is full; that loop leaves no room for a fish taken
        // out of the tank.
        while (PlayerState.addToBag(fish(4))) {
        }
        row(1);
        Phone.until("tank fish list", () -> fade() == 1);
        key(Phone.SELECT);
        notice(95); // the bag is full: the fish stays in the tank
        assertEquals(2, PlayerState.aquariumFishCount);
        assertNotNull(PlayerState.aquariumFish[0]);
        Phone.pressUntil(Phone.BACK, "top menu", () -> fade() == 3);

        Item stone = Item.create(3, 8, 0, true), stone2 = Item.create(3, 8, 0, true);
        PlayerState.addToItemList(stone);
        PlayerState.addToItemList(stone2);
        // Two slots, so the refusal below comes from the duplicate kind, not from lack of room.
        PlayerState.decorSlotCount = 2;
        row(2);
        Phone.until("decoration screen", () -> fade() == 2);
        key(Phone.SELECT);
        Phone.until("stone placed", () -> PlayerState.decorSlots[0] == 0);
        key(Phone.SELECT);
        notice(307); // a second stone: one decoration of each kind
        // Slot 1 stays empty and the second stone stays in the item list.
        assertEquals(-1, PlayerState.decorSlots[1]);
        assertTrue(PlayerState.getItemList().contains(stone2));
        Phone.pressUntil(Phone.BACK, "top menu", () -> fade() == 3 && !GameCanvas.loadRequested);
        leaveAquarium();
    }

    @Test
    public void aTankUpgradeFromTheShopAddsFishPlacesAndDecorationSlots() throws Exception {
        reset();
        // Starts at two places; the last line puts that value back, because the purchase raises it
        // for the shared game.
        PlayerState.aquariumCapacity = 2;
        int gold = PlayerState.getGold();
        Phone.until("house menu", () -> g.placeCode == 256 && GameUtil.currentScreen != g && !GameCanvas.loadRequested);
        // House row 4 leaves for the town (place 3); town cursor 1 is the shop (place 512), and
        // shop row 1 opens the goods.
        Phone.pressUntil(Phone.DOWN, "leave", () -> g.activePanel.selectedIndex == 4);
        key(Phone.SELECT);
        Phone.until("town", () -> g.placeCode == 3 && !GameCanvas.loadRequested && GameUtil.currentScreen == g);
        Phone.pressUntil(Phone.RIGHT, "shop", () -> (Integer) get("townCursor") == 1);
        key(Phone.SELECT);
        Phone.until("shop menu", () -> g.placeCode == 512 && !GameCanvas.loadRequested && g.activePanel != null && GameUtil.currentScreen != g);
        Phone.pressUntil(Phone.DOWN, "shop row", () -> g.activePanel.selectedIndex == 1);
        key(Phone.SELECT);
        Phone.until("shop", () -> get("detailPanel") != null && GameUtil.currentScreen == get("detailPanel"));
        key('1'); // the last tab holds the tank upgrades
        MenuWidget grid = (MenuWidget) get("itemGridMenu");
        // Entries of type 7 on the grid are the tank goods.
        Phone.until("tank goods", () -> ((Item) grid.entries.elementAt(0)).type == 7);
        key(Phone.SELECT);
        // Menu type 5 is the buy prompt, and the right soft key accepts it.
        Phone.until("buy it?", () -> GameUtil.currentScreen instanceof MenuWidget && ((MenuWidget) GameUtil.currentScreen).menuType == 5);
        key(Phone.RIGHT_SOFT);
        // The upgrade raises the tank from 2 to 3 places, adds one decoration slot and costs 500
        // gold.
        Phone.until("bought", () -> PlayerState.aquariumCapacity == 3);
        assertEquals(1, PlayerState.decorSlotCount);
        assertEquals(gold - 500, PlayerState.getGold());
        Phone.until("shop", () -> GameUtil.currentScreen == get("detailPanel"));

        Phone.pressUntil(Phone.BACK, "shop menu", () -> GameUtil.currentScreen == get("backMenu"));
        // Shop row 2 leaves; town cursor 0 is the house.
        Phone.pressUntil(Phone.DOWN, "leave", () -> g.activePanel.selectedIndex == 2);
        key(Phone.SELECT);
        Phone.until("town", () -> g.placeCode == 3 && !GameCanvas.loadRequested && GameUtil.currentScreen == g);
        Phone.pressUntil(Phone.LEFT, "house", () -> (Integer) get("townCursor") == 0);
        key(Phone.SELECT);
        enterAquarium();
        // The new limits show in both lines: 0/3 fish and 0/1 decorations.
        assertTrue(((String[]) get("cachedTexts"))[3].endsWith("0/3"));
        assertTrue(((String[]) get("cachedTexts"))[4].endsWith("0/1"));
        leaveAquarium();
        PlayerState.aquariumCapacity = 2;
    }
}
