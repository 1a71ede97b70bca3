import static org.junit.Assert.*;

import org.junit.Test;

/** The two town maps, their places, quest marks, the progress bar and locked buildings. */
public class TownTest {

    static int cursor() throws Exception {
        return (Integer) NewGameTest.get("townCursor");
    }

    static int town() throws Exception {
        return (Integer) NewGameTest.get("currentTown");
    }

    static int[] marks() throws Exception {
        return (int[]) NewGameTest.get("questMarkers");
    }

    /** From the town screen, steps the cursor with '8' to a place and selects it. */
    static void enter(int place, int state) throws Exception {
        Phone.pressUntil(Phone.DOWN, "place " + place, () -> cursor() == place);
        Phone.key(Phone.SELECT);
        Phone.until("state " + state, () -> Phone.game.placeCode == state && !GameCanvas.loadRequested);
    }

    /** From a building's place list, selects the last row, Leave, back to the town screen. */
    static void leave() throws Exception {
        HouseTest.choose(HouseTest.list().itemCount - 1);
        Phone.until("the town", () -> Phone.game.placeCode == 3 && !GameCanvas.loadRequested && GameUtil.currentScreen == Phone.game);
    }

    @Test
    public void walkBothTownsAndTheirPlaces() throws Exception {
        NewGameTest.toHouse();
        leave();
        assertEquals(0, town());
        assertEquals(0, cursor());
        // Quests 0 and 10 start at the house, quest 11 at the shop: open marks there, none else.
        assertArrayEquals(new int[] {1, 1, 0, 0, 0, 0, 0, 0, 0, 0}, marks());
        // '2' steps back and wraps from the house to the fishing spot, '8' forward and wraps back.
        Phone.key(Phone.UP);
        assertEquals(4, cursor());
        Phone.key(Phone.DOWN);
        assertEquals(0, cursor());

        enter(1, 512);
        assertEquals(512, Phone.game.placeBit);
        leave();
        assertEquals(1, cursor());

        // Place 2 is the road to town 1, which opens with its cursor on place 0.
        enter(2, 3);
        Phone.until("town 1", () -> town() == 1 && GameUtil.currentScreen == Phone.game);
        assertEquals(0, cursor());
        // In town 1 '8' steps back: 0 wraps to 4.
        Phone.key(Phone.DOWN);
        assertEquals(4, cursor());
        Phone.key(Phone.UP);
        // Side quests mark their place only from their level on: quest 13 (level 5) at place 0.
        assertEquals(0, marks()[5]);
        enter(3, 1032);
        assertEquals(8, Phone.game.placeBit);
        QuayTest.player(5, 0, PlayerState.getGold());
        leave();
        assertEquals(1, town());
        assertEquals(1, marks()[5]);
        assertEquals(0, marks()[8]);
        // Places 1, 2 and 4 stay shut (a popup, still in town) until quest 13, 15 or 20 is done.
        int[][] locks = {{1, 13}, {2, 15}, {4, 20}};
        for (int[] lock : locks) {
            Phone.pressUntil(Phone.DOWN, "place " + lock[0], () -> cursor() == lock[0]);
            PlayerState.questFlags[lock[1]] = 2;
            Phone.key(Phone.SELECT);
            Phone.until("the closed popup", () -> GameUtil.currentScreen instanceof MenuWidget);
            assertEquals(3, Phone.game.placeCode);
            assertFalse(GameCanvas.loadRequested);
            Phone.until("the popup to close", () -> GameUtil.currentScreen == Phone.game);
            PlayerState.questFlags[lock[1]] = 3;
            enter(lock[0], 1024 + (1 << lock[0]));
            leave();
        }

        // Back leaves town 1 for town 0 with the cursor on the road.
        Phone.key(GameState.keyOk);
        Phone.until("town 0", () -> town() == 0 && Phone.game.placeCode == 3 && !GameCanvas.loadRequested);
        assertEquals(2, cursor());

        // The bar at the bottom is getProgress() * 198 / 100 px long: 13 of the 39 species is 33%.
        assertEquals(0, PlayerState.getProgress());
        for (int i = 0; i < 13; i++) {
            PlayerState.caughtSpecies[i * 3] = true;
        }
        assertEquals(33, PlayerState.getProgress());
        java.util.Arrays.fill(PlayerState.caughtSpecies, true);
        assertEquals(100, PlayerState.getProgress());
        java.util.Arrays.fill(PlayerState.caughtSpecies, false);
    }
}
