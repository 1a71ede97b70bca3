/*
 * Plays the bait mini-game at the bait spot: the bait is aimed with arrow keys, select starts the
 * catch bar, and taps are timed against the bar's marker. Tests check the hit and miss counts, the
 * bait added to the item list and the message shown. The game is started only by the first test
 * that runs and is then shared, so each test starts from whatever point the earlier ones left.
 * Where the bait is aimed sets the tier: the shore at the left is tier 0, open water tier 1 (level
 * 100) and the bottom strip tier 2 (level 200).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The bait mini-game at the bait spot (town 0, place 4096). Helpers are FishingTest's. */
public class BaitTest {

    static int i(String name) throws Exception {
        return FishingTest.i(name);
    }

    static boolean barRunning() throws Exception {
        return (Boolean) FishingTest.get("baitBarRunning");
    }

    /** Starts the program once and walks from the town map to the bait spot, past its intro. */
    static void atBaitSpot() throws Exception {
        // Only the first test walks from a new game in town; later tests are already at the spot
        // and just clear the last message.
        if (Phone.game == null) {
            FishingTest.newGameInTown();
            // Town cursor 4 is the bait spot; the first visit shows intro text 828.
            Phone.pressUntil(Phone.LEFT, "the bait spot on the map", () -> i("townCursor") == 4);
            Phone.key(Phone.SELECT);
            Phone.until("the bait spot", () -> Phone.game.placeCode == 4096 && !GameCanvas.loadRequested);
            assertEquals("the first visit's intro", FishingTest.text(828), FishingTest.shown());
            FishingTest.dismiss();
        }
        FishingTest.skipMessage();
        assertFalse(barRunning());
    }

    /** Down into the deep band, then left to the shore: the free tier 0. */
    static void aimAtTheFreeTier() throws Exception {
        // Leaves the bottom strip first, then goes down below the surface, then left past x 26, so
        // the aim ends in tier 0 and not tier 2.
        while (i("aimY") >= Phone.game.clipHeight - 20) {
            step(Phone.UP);
        }
        while (i("aimY") < i("waterTop") + 15) {
            step(Phone.DOWN);
        }
        while (i("aimX") >= 26) {
            step(Phone.LEFT);
        }
    }

    /** One 6-pixel step of the bait (a short press, so it does not repeat). */
    static void step(int key) throws Exception {
        // Waits for a coordinate to change, so each tap is counted as exactly one move before the
        // next.
        int x = i("aimX");
        int y = i("aimY");
        FishingTest.tap(key);
        Phone.until("the bait to move", () -> i("aimX") != x || i("aimY") != y);
    }

    /** Plays the catch bar out: taps while the worm is in the marker's window, or outside it. */
    static void playBar(boolean hit) throws Exception {
        // A twenty-second cap keeps a stuck bar from hanging the test.
        long end = System.currentTimeMillis() + 20000;
        while (barRunning() && System.currentTimeMillis() < end) {
            int[][] bar = (int[][]) FishingTest.get("actionTable");
            int worm = i("wormX");
            // Both zones are measured from the marker at bar[1][0]. With the marker at 40, hits
            // tap at 49 to 60 and misses below 43 or above 66; the 43 to 48 and 61 to 66 bands are
            // never tapped.
            boolean inWindow = worm >= bar[1][0] + 9 && worm <= bar[1][0] + 20;
            boolean outside = worm < bar[1][0] + 3 || worm > bar[1][0] + 26;
            // Taps only while nextTickTime is non-negative and the tap is not locked, so no tap is
            // lost.
            if (i("nextTickTime") >= 0 && !(Boolean) FishingTest.get("tapLocked") && (hit ? inWindow : outside)) {
                FishingTest.tap(Phone.SELECT);
            }
            Thread.sleep(10);
        }
        assertFalse("the catch bar ended", barRunning());
        // The bar stops before the same frame books the catch and shows its message.
        Phone.until("the catch message", () -> FishingTest.popup() != null);
    }

    /**
     * Sums every type 5 entry with this id, since the same bait may be held in more than one
     * entry.
     */
    static int baitCount(int id) {
        int n = 0;
        for (Object o : PlayerState.getItemList()) {
            Item it = (Item) o;
            n += it.type == 5 && it.id == id ? it.count : 0;
        }
        return n;
    }

    @Test
    public void threeHitsOnTheBarCatchBait() throws Exception {
        atBaitSpot();
        aimAtTheFreeTier();
        // Tier 0 needs no level, so select starts the bar at once.
        Phone.key(Phone.SELECT);
        assertTrue(barRunning());
        assertEquals(0, i("fishingLevel"));
        int type = i("baitType");
        int qty = i("baitQuantity");
        assertTrue(qty >= 1 && qty <= 4);
        int before = baitCount(type);

        playBar(true);
        assertEquals(3, i("hitCount"));
        assertEquals(before + qty, baitCount(type));
        // 290 plus the type is the name string that Item.parseFish uses for type 5 entries; the
        // message appends the quantity.
        assertEquals(FishingTest.text(290 + type) + ":" + qty, FishingTest.shown());

        // Back leaves for the town map.
        FishingTest.skipMessage();
        // The town cursor is still on the bait spot, so select goes straight back in.
        Phone.key(Phone.BACK);
        Phone.until("the town", () -> Phone.game.placeCode == 3 && !GameCanvas.loadRequested);
        Phone.key(Phone.SELECT);
        Phone.until("the bait spot again", () -> Phone.game.placeCode == 4096 && !GameCanvas.loadRequested);
        Phone.frames(3);
        assertEquals("no intro the second time", Phone.game, GameUtil.currentScreen);
    }

    @Test
    public void theDeeperTiersNeedLevel100And200() throws Exception {
        atBaitSpot();
        // Level 0 makes both deeper tiers refuse with text 94.
        PlayerState.level = 0;
        // Open water is tier 1.
        while (i("aimX") < 88) {
            step(Phone.RIGHT);
        }
        Phone.key(Phone.SELECT);
        assertFalse(barRunning());
        assertEquals(1, i("fishingLevel"));
        assertEquals(FishingTest.text(94), FishingTest.shown());
        FishingTest.skipMessage();
        PlayerState.level = 100;
        Phone.key(Phone.SELECT);
        assertTrue(barRunning());
        // The bar's cycle shortens with the tier: 60 at tier 1, 45 at tier 2.
        assertEquals(60, i("barCycle"));
        playBar(false);

        // The bottom strip is tier 2.
        FishingTest.skipMessage();
        while (i("aimY") < Phone.game.clipHeight - 20) {
            step(Phone.DOWN);
        }
        Phone.key(Phone.SELECT);
        assertFalse(barRunning());
        assertEquals(2, i("fishingLevel"));
        assertEquals(FishingTest.text(94), FishingTest.shown());
        FishingTest.skipMessage();
        PlayerState.level = 200;
        Phone.key(Phone.SELECT);
        assertTrue(barRunning());
        assertEquals(45, i("barCycle"));
        playBar(false);
        PlayerState.level = 0;
    }

    @Test
    public void twoMissesOrAFullItemListCatchNothing() throws Exception {
        atBaitSpot();
        aimAtTheFreeTier();
        int items = PlayerState.getItemList().size();
        Phone.key(Phone.SELECT);
        playBar(false);
        // Two misses end the bar with text 100 and nothing added.
        assertEquals(2, i("missCount"));
        assertEquals(FishingTest.text(100), FishingTest.shown());
        assertEquals(items, PlayerState.getItemList().size());

        // 18 entries and none of them bait: three hits find no room.
        FishingTest.skipMessage();
        // The player's items are saved here and restored at the end, since the game is shared.
        Object[] kept = PlayerState.getItemList().toArray();
        PlayerState.getItemList().removeAllElements();
        for (int k = 0; k < 18; k++) {
            // Eighteen type 1 entries with ids 0 to 9, none of them bait, so three hits find no
            // room and text 85 is shown.
            PlayerState.addToItemList(Item.create(3, 1, k % 10, false));
        }
        Phone.key(Phone.SELECT);
        playBar(true);
        assertEquals(3, i("hitCount"));
        assertEquals(FishingTest.text(85), FishingTest.shown());
        assertEquals(0, baitCount(i("baitType")));
        PlayerState.getItemList().removeAllElements();
        for (Object o : kept) {
            PlayerState.getItemList().addElement(o);
        }
    }
}
