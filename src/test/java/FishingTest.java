import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** Fishing at a spot, bought at the quay, from the cast to the kept fish in the book. */
public class FishingTest {

    static int goldBeforeSpot;
    static int goldAtSpot;

    // --- small reflection helpers: the fishing fields are private to GameCanvas ---

    static Field field(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String name) throws Exception {
        return field(name).get(Phone.game);
    }

    static int i(String name) throws Exception {
        return (Integer) get(name);
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(Phone.game, value);
    }

    static MenuWidget popup() {
        return GameUtil.currentScreen instanceof MenuWidget ? (MenuWidget) GameUtil.currentScreen : null;
    }

    /** The text of the popup on screen, without line breaks and spaces. */
    static String shown() {
        MenuWidget m = popup();
        return m == null || m.itemLabels == null ? "" : String.join("", m.itemLabels).replace(" ", "");
    }

    static String text(int id) {
        return GameUtil.readString(id).replace("\\", "").replace(" ", "");
    }

    /** Runs a timed message's clock out (its own timer closes it) and waits for the spot. */
    static void skipMessage() throws Exception {
        MenuWidget m = popup();
        if (m != null && m.animationTimer > 0) {
            m.animationTimer = 1;
        }
        Phone.until("the spot", () -> GameUtil.currentScreen == Phone.game);
    }

    /** Reads a type-2 popup to its end (down) and closes it with select. */
    static void dismiss() throws Exception {
        for (int n = 0; n < 20 && popup() != null && popup().menuType == 2; n++) {
            MenuWidget m = popup();
            int first = m.firstVisibleIndex;
            tap(first + m.visibleCount < m.itemLabels.length ? Phone.DOWN : Phone.SELECT);
            Phone.until("the popup to scroll or close", () -> GameUtil.currentScreen != m || m.firstVisibleIndex != first);
        }
    }

    // --- reaching the game ---

    static void newGameInTown() throws Exception {
        Phone.start();
        Phone.pressUntil('#', "the language or sound prompt", () -> i("splashStep") > 0);
        if (i("splashStep") == 1) {
            Phone.key(Phone.SELECT);
        }
        Phone.until("the sound prompt", () -> i("splashStep") == 2);
        Phone.key(Phone.SELECT);
        Phone.until("the title", () -> Phone.game.placeCode == 1 && GameCanvas.titlePhase == 3);
        Phone.key(Phone.SELECT);
        Phone.until("the main menu", () -> GameCanvas.titlePhase == 4 && !GameCanvas.loadRequested);
        Phone.key(Phone.SELECT);
        Phone.until("the prologue", () -> Phone.game.placeCode == 2);
        Phone.pressUntil(Phone.BACK, "the house", () -> Phone.game.placeCode == 256 && popup() != null);
        Phone.pressUntil(Phone.BACK, "the town", () -> Phone.game.placeCode == 3 && !GameCanvas.loadRequested);
    }

    /** Starts the program once, buys spot 0 at the quay and waits for the loaded spot. */
    static void atSpot() throws Exception {
        if (Phone.game != null) {
            return;
        }
        newGameInTown();
        Phone.pressUntil(Phone.RIGHT, "the quay on the map", () -> i("townCursor") == 3);
        Phone.key(Phone.SELECT);
        Phone.until("the quay", () -> Phone.game.placeCode == 2048 && !GameCanvas.loadRequested);
        Object quayMenu = get("backMenu");
        Phone.pressUntil(Phone.SELECT, "the quay menu after its intro", () -> PlayerState.quayIntroStep == 99 && GameUtil.currentScreen == quayMenu);
        HouseTest.choose(1);
        Phone.until("the spot list", () -> i("portraitIndex") == -1);
        goldBeforeSpot = PlayerState.getGold();
        Phone.key(Phone.SELECT);
        Phone.until("the loaded spot", () -> Phone.game.placeCode == 4 && !GameCanvas.loadRequested);
        goldAtSpot = PlayerState.getGold();
        Phone.until("the tutorial question", () -> popup() != null && popup().menuType == 5);
        Phone.frames(2); // the frame that asked goes on to read keys
    }

    /** At the spot with the tutorial declined (or done), all gear on and full energy. */
    static void readyToFish() throws Exception {
        atSpot();
        if (popup() != null && popup().menuType == 5 && PlayerState.tutorialIndex == 0) {
            Phone.key(Phone.BACK);
        }
        equipStarterKit();
        PlayerState.setEnergy(100);
        skipMessage();
        Phone.until("the idle spot", () -> i("state") == 0);
    }

    /** Puts the new game's rod, reel, line, hook and worms on (the status menu's job). */
    static void equipStarterKit() {
        for (Object o : PlayerState.getItemList().toArray()) {
            Item it = (Item) o;
            if (it.type >= 1 && it.type <= 5 && PlayerState.equipSlots[it.type - 1] == null) {
                PlayerState.replaceSlotItem(it);
                PlayerState.removeFromItemList(it);
            }
        }
    }

    /** Waits for the tutorial's next tip and reads it away. */
    static void tip() throws Exception {
        Phone.until("a tutorial tip", () -> popup() != null);
        dismiss();
    }

    /** Column, power, cast: three selects, then the cast flies and the float waits (state 4). */
    static void cast() throws Exception {
        tap(Phone.SELECT);
        Phone.until("the aim", () -> i("state") == 1);
        tap(Phone.SELECT);
        Phone.until("the power", () -> i("state") == 2);
        tap(Phone.SELECT);
        Phone.until("the float in the water", () -> i("state") == 4);
    }

    /** A quick press: the game reads it on its next frame. */
    static void tap(int code) {
        Phone.canvas.keyPressed(code);
        Phone.canvas.keyReleased(code);
    }

    /** Forces the bite, as cheat mode does (the chance itself is played in bites()). */
    static void bite() throws Exception {
        field("biteStarted").set(null, true);
        Phone.until("the bite", () -> i("state") == 5);
    }

    /** Zero frames left in the dial from now on (0 while no window is open). */
    static int windowLeft() throws Exception {
        byte[] frames = (byte[]) field("animFrames").get(null);
        int n = 0;
        for (int k = (Integer) field("animIndex").get(null); k < frames.length && frames[k] == 0; k++) {
            n++;
        }
        return n;
    }

    static void strike() throws Exception {
        Phone.until("an open strike window", () -> windowLeft() >= 4);
        tap(Phone.SELECT);
        Phone.until("the fight", () -> i("state") == 7);
    }

    /** Right (1 = swims left), left (2), down (4 = swims up), up (8), or '5' for 16. */
    static int answerKey() throws Exception {
        int d = i("direction");
        return d == 1 ? Phone.RIGHT : d == 2 ? Phone.LEFT : d == 4 ? Phone.DOWN : d == 8 ? Phone.UP : Phone.SELECT;
    }

    /** Direction game: each round, the key opposite to the way the fish swims. */
    static void answerDirections() throws Exception {
        while (GameCanvas.fightState == 0) {
            dismiss();
            if (i("tutorialStep") >= 16 && i("successCount") < i("hitsNeeded") - 2) {
                set("successCount", i("hitsNeeded") - 2); // the scripted part is played: skip ahead
            }
            Phone.until("a round open for a key", () -> i("phase") == 1 || GameCanvas.fightState != 0 || popup() != null);
            if (i("phase") == 1 && popup() == null) {
                Phone.key(answerKey());
            }
        }
    }

    /** Zone game: '5' lifts the marker whenever it has sunk below the zone. */
    static void holdInZone() throws Exception {
        field("zoneHoldCount").set(Phone.game, 2); // two of the three holds are taken as done
        long end = System.currentTimeMillis() + 25000;
        while (GameCanvas.fightState == 1 && System.currentTimeMillis() < end) {
            dismiss();
            if (i("markerOffsetY") > i("zoneOffsetY")) {
                tap(Phone.SELECT);
            }
            Thread.sleep(60);
        }
    }

    @Test
    public void tutorialCatchGoesIntoTheBagAndTheFishBook() throws Exception {
        atSpot();
        if (PlayerState.tutorialIndex == 99) {
            // Another test declined the tutorial first: ask again.
            for (int k = 0; k < 5; k++) {
                if (PlayerState.equipSlots[k] != null) {
                    PlayerState.addToItemList(PlayerState.equipSlots[k]);
                    PlayerState.equipSlots[k] = null;
                }
            }
            PlayerState.tutorialIndex = 0;
            set("tutorialStep", 0);
            Phone.until("the tutorial question", () -> popup() != null && popup().menuType == 5);
        Phone.frames(2); // the frame that asked goes on to read keys
        }
        assertEquals("spot 0 is free", goldBeforeSpot, goldAtSpot);
        // Loading split the UTC clock: from minute 40 on it is dusk (the dusk catch rows).
        int minute = (int) (System.currentTimeMillis() / 60000 % 60);
        assertTrue(Math.abs(minute - PlayerState.minuteOfHour) <= 1 || Math.abs(minute - PlayerState.minuteOfHour) == 59);
        assertEquals(PlayerState.minuteOfHour >= 40 ? 1 : 0, i("duskFlag"));
        assertEquals(65536, PlayerState.getSpotFlag());

        Phone.key(Phone.RIGHT_SOFT); // yes, the tutorial
        tip();
        assertEquals(1, PlayerState.tutorialIndex);
        Phone.key(Phone.SELECT);
        assertEquals("no cast before the gear is on", 0, i("state"));
        equipStarterKit();
        tip();
        PlayerState.setEnergy(100);
        int worms = PlayerState.equipSlots[4].count;
        int progress = PlayerState.levelProgress;

        // Aim: the column sweeps until select, then the power swings until select.
        Phone.key(Phone.SELECT);
        Phone.until("the aim", () -> i("state") == 1);
        tip();
        int column = i("aimColumn");
        Phone.until("the sweep", () -> i("aimColumn") != column);
        Phone.key(Phone.SELECT);
        Phone.until("the power", () -> i("state") == 2);
        tip();
        // Wind blowing left (type 2) at strength 10 pushes the landing point left of the column.
        set("windType", 2);
        set("windStrength", 10);
        Phone.until("some power", () -> (Boolean) field("powerClimbing").get(null) && (Integer) field("swingPower").get(null) > 2
                && (Integer) field("swingPower").get(null) < 7);
        Phone.key(Phone.SELECT);
        Phone.until("the cast", () -> i("cooldown") >= 0);
        int columnX = i("areaLeft") + (i("gridCellWidth") * i("aimColumn") + (i("gridCellWidth") >> 1)) / 100;
        assertTrue("wind pushed the landing point left", i("castX") < columnX);
        Phone.until("the cast flies", () -> i("state") >= 3);
        tip();
        Phone.until("the float in the water", () -> i("state") == 4);
        assertEquals("a cast costs 2 energy", 98, PlayerState.getEnergy());

        assertFalse(PlayerState.caughtSpecies[1]);
        // One bite in twenty at this spot finds an item (zone 17); the tutorial's fish is played here.
        int[][] rows = (int[][]) get("dropTable");
        set("dropTable", java.util.Collections.nCopies(rows.length, new int[] {0, 0, 10000}).toArray(new int[0][]));
        bite();
        set("dropTable", rows);
        tip();
        assertEquals("the bite uses one worm", worms - 1, PlayerState.equipSlots[4].count);
        Item fish = (Item) get("target");
        assertNotNull(fish);
        assertEquals(1, fish.category);
        assertEquals("the tutorial always hooks id 1", 1, fish.id);
        assertEquals("in its best quality", 2, fish.quality);

        strike();
        answerDirections();
        assertEquals("a quality-2 fish goes on to the zone game", 1, GameCanvas.fightState);
        holdInZone();
        assertEquals("caught", 2, GameCanvas.fightState);
        Phone.until("the result card", () -> {
            dismiss();
            return i("state") == 8 && popup() == null;
        });
        assertEquals("quality 2 costs 6 energy", 92, PlayerState.getEnergy());
        assertTrue("experience", PlayerState.levelProgress > progress || PlayerState.level > 0);
        assertTrue("the fish book", PlayerState.caughtSpecies[1]);
        assertEquals("the tutorial is over", 99, PlayerState.tutorialIndex);

        int bag = PlayerState.getBag().size();
        Phone.key('1'); // keep
        assertEquals(bag + 1, PlayerState.getBag().size());
        assertTrue(PlayerState.getBag().contains(fish));
        assertEquals(0, i("state"));
    }

    @Test
    public void aNormalFightsRoundCanEndBeforeTheFishTouchesAnEdge() throws Exception {
        readyToFish();
        cast();
        bite();
        strike();
        // The fish in the middle of the water and the shortest round the game plays: the first
        // round ends before the fish reaches an edge. Rounds left unanswered let it escape.
        Item fish = (Item) get("target");
        fish.posX = (i("areaLeft") + i("maxGauge") / 100) / 2;
        fish.posY = i("areaTop") + i("areaHeight") / 200;
        set("hitInterval", 400);
        Phone.until("the first round's end", () -> i("failCount") == 1);
        Phone.until("the escape", () -> GameCanvas.fightState == 3);
        Phone.pressUntil(Phone.SELECT, "the spot again", () -> i("state") == 0); // no press left over to start a cast
    }

    @Test
    public void aCastNeedsEnergyAndAllTheGear() throws Exception {
        readyToFish();
        PlayerState.setEnergy(2);
        Phone.key(Phone.SELECT);
        assertEquals(text(96), shown());
        assertEquals(0, i("state"));

        skipMessage();
        PlayerState.setEnergy(100);
        Item rod = PlayerState.equipSlots[0];
        PlayerState.equipSlots[0] = null;
        Phone.key(Phone.SELECT);
        assertEquals(text(97), shown());
        assertEquals(0, i("state"));
        PlayerState.equipSlots[0] = rod;
        skipMessage();
    }

    /** Lets the wait for a bite run to its next 2-second chance, n times; true on a bite. */
    static boolean bites(int chances) throws Exception {
        for (int k = 0; k < chances && i("state") == 4; k++) {
            set("biteWaitTimer", 3000);
            set("biteCheckTimer", 1999);
            Phone.until("the next frame", () -> i("biteCheckTimer") != 1999 || i("state") != 4);
        }
        Phone.frames(2);
        return i("state") == 5;
    }

    @Test
    public void onlySuitableBaitBitesAndALostFishCostsThreeEnergy() throws Exception {
        readyToFish();
        int bag = PlayerState.getBag().size();
        // One bite in twenty at this spot finds an item (zone 17), which costs 5 energy; fish are played here.
        int[][] rows = (int[][]) get("dropTable");
        set("dropTable", java.util.Collections.nCopies(rows.length, new int[] {0, 0, 10000}).toArray(new int[0][]));

        // No bite without bait, nor on squid strip (bait for spots 2 and 3) at spot 0.
        cast();
        Item worms = PlayerState.equipSlots[4];
        PlayerState.equipSlots[4] = null;
        assertFalse(bites(8));
        PlayerState.equipSlots[4] = Item.create(3, 5, 7, true);
        PlayerState.equipSlots[4].count = 5;
        assertFalse(bites(8));
        PlayerState.equipSlots[4] = worms;
        assertTrue(bites(40));
        assertNotNull("the spot's drop tables gave a catch", get("target"));

        // A strike while no window is open loses the fish.
        Phone.until("a closed window for two more frames", () -> {
            byte[] frames = (byte[]) field("animFrames").get(null);
            int k = (Integer) field("animIndex").get(null);
            return k + 2 < frames.length && frames[k] != 0 && frames[k + 1] != 0 && frames[k + 2] != 0;
        });
        Phone.key(Phone.SELECT);
        Phone.until("the escape", () -> i("state") == 7 && GameCanvas.fightState == 3);
        assertEquals(100 - 2 - 3, PlayerState.getEnergy());
        Phone.pressUntil(Phone.SELECT, "the spot again", () -> i("state") == 0);

        // Tension 10 breaks the line.
        PlayerState.setEnergy(100);
        cast();
        bite();
        strike();
        Phone.until("a round open for a key", () -> i("phase") == 1);
        PlayerState.lineTension = 10; // idle rounds let it sink by one at most before the key
        Phone.key(answerKey());
        assertEquals(3, GameCanvas.fightState);
        assertEquals(100 - 2 - 3, PlayerState.getEnergy());
        assertEquals(bag, PlayerState.getBag().size());
        Phone.pressUntil(Phone.SELECT, "the spot again", () -> i("state") == 0);
        set("dropTable", rows);
    }

    /** Shows a catch (category 1 fish of spot 0, or an item) on the result card, as a fight's end does. */
    static Item onCard(int category, int type, int id) throws Exception {
        skipMessage();
        Phone.until("the idle spot", () -> i("state") == 0);
        Item caught = Phone.game.createCatch(category, type, id, 0, 50, 100);
        set("target", caught);
        set("state", 8);
        return caught;
    }

    @Test
    public void theResultCardKeepsTurnsIntoBaitOrReleases() throws Exception {
        readyToFish();
        int score = PlayerState.getScore();

        // '2' turns a Bluegill (id 2) into squid-strip bait (item 7).
        onCard(1, 1, 2);
        Phone.key('2');
        assertEquals(0, i("state"));
        boolean bait = false;
        for (Object o : PlayerState.getItemList()) {
            bait |= ((Item) o).type == 5 && ((Item) o).id == 7;
        }
        assertTrue(bait);

        // With the item list full, '2' on a Loach (id 9) says so and keeps it on the card.
        int items = PlayerState.getItemList().size();
        while (PlayerState.getItemList().size() < 18) {
            PlayerState.getItemList().addElement(Item.create(3, 8, 0, false));
        }
        onCard(1, 4, 9);
        Phone.key('2');
        assertEquals(text(85), shown());
        assertEquals(8, i("state"));
        PlayerState.getItemList().setSize(items);
        skipMessage();
        Phone.key('2');
        assertEquals(0, i("state"));
        assertEquals(items + 1, PlayerState.getItemList().size());

        // '1' keeps a fish only while the bag has room.
        while (PlayerState.getBag().size() < PlayerState.getBagCapacity()) {
            PlayerState.addToBag(Item.create(1, 1, 0, false));
        }
        onCard(1, 1, 0);
        Phone.key('1');
        assertEquals(text(95), shown());
        assertEquals(8, i("state"));
        PlayerState.getBag().removeAllElements();
        skipMessage();
        Phone.key('1');
        assertEquals(1, PlayerState.getBag().size());
        assertEquals(0, i("state"));

        // A found item (a stone) goes to the item list instead.
        Item stone = onCard(3, 8, 0);
        Phone.key('1');
        assertTrue(PlayerState.getItemList().contains(stone));
        assertEquals(0, i("state"));

        // Other fish ignore '3', and '2' releases them for 2 score; bait fish are released by '3'.
        onCard(1, 1, 0);
        Phone.key('3');
        assertEquals(8, i("state"));
        Phone.key('2');
        assertEquals(0, i("state"));
        assertEquals(score + 2, PlayerState.getScore());
        onCard(1, 1, 2);
        Phone.key('3');
        assertEquals(0, i("state"));
        assertEquals(score + 4, PlayerState.getScore());
    }
}
