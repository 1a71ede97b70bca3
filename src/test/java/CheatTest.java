/*
 * Checks the cheat keys on a game started with a settings file that turns cheats on. The class
 * setup walks once from the splash prompts through the title, main menu, prologue and house to the
 * town. The tests then share that one game and run in name order: the town keys first, then the
 * flag check, and last the fight, which leaves the town. Reflection helpers read and write private
 * GameCanvas fields on Phone.game, and dismissPopups scrolls text popups away so that keys reach
 * the game.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The cheat keys with Default-Cheat ON (src/test/resources/cheat.jad): in town '0'
 * toggles them, '1' +10 level, '3' +100 score, '9' +100000 gold; in the fight '*' forces a catch.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheatTest {

    /**
     * Looks the field up on GameCanvas by name, so a wrong name throws NoSuchFieldException and
     * callers must cast the result to its real type.
     */
    static Object get(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(Phone.game);
    }

    static void set(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(Phone.game, value);
    }

    /**
     * Town means place 3 with no load pending and the canvas itself on screen, so any open menu or
     * popup fails the check.
     */
    static boolean inTown() {
        return Phone.game.placeCode == 3 && !GameCanvas.loadRequested && GameUtil.currentScreen == Phone.game;
    }

    @BeforeClass
    public static void toTown() throws Exception {
        Phone.start("src/test/resources/cheat.jad");
        Phone.pressUntil('#', "a start prompt", () -> (Integer) get("splashStep") > 0);
        // Step 1 is a prompt before the sound prompt and needs a select; when '#' lands straight
        // on step 2 there is nothing to confirm.
        if ((Integer) get("splashStep") == 1) {
            Phone.key(Phone.SELECT);
        }
        Phone.until("the sound prompt", () -> (Integer) get("splashStep") == 2);
        Phone.key(Phone.SELECT);
        Phone.until("the title", () -> Phone.game.placeCode == 1 && GameCanvas.titlePhase == 3);
        Phone.key(Phone.SELECT);
        Phone.until("the main menu", MainMenuTest::atMenu);
        Phone.key(Phone.SELECT);
        Phone.until("the prologue", () -> Phone.game.placeCode == 2);
        // BACK skips the prologue up to the house, which is place 256 with a menu over the canvas,
        // and then on to the town.
        Phone.pressUntil(Phone.BACK, "the house", () -> Phone.game.placeCode == 256 && GameUtil.currentScreen != Phone.game);
        Phone.pressUntil(Phone.BACK, "the town", CheatTest::inTown);
    }

    @Test
    public void aTownKeysAddLevelScoreAndGoldAndZeroTogglesThem() throws Exception {
        assertTrue("Default-Cheat ON starts with cheats on", GameState.cheatMode);
        // The starting values are kept so the checks test differences: a start of 500 gold must
        // read 100500 after '9'.
        int level = PlayerState.level, score = PlayerState.getScore(), gold = PlayerState.getGold();
        Phone.key('1');
        Phone.key('3');
        Phone.key('9');
        assertEquals(level + 10, PlayerState.level);
        assertEquals(score + 100, PlayerState.getScore());
        assertEquals(gold + 100000, PlayerState.getGold());
        assertTrue("no cursor move or menu from the cheat keys", inTown());

        // With cheatMode off, '9' must leave the gold as it was; the second '0' turns cheats on
        // again.
        Phone.key('0');
        assertFalse(GameState.cheatMode);
        Phone.key('9');
        assertEquals(gold + 100000, PlayerState.getGold());
        Phone.key('0');
        assertTrue(GameState.cheatMode);
        // Ten presses add 1000000 on top of at least 100000 gold, so the total passes the cap
        // whatever the start.
        for (int i = 0; i < 10; i++) {
            Phone.key('9');
        }
        assertEquals("gold stops at 999999", 999999, PlayerState.getGold());
    }

    @Test
    public void bWithoutDefaultCheatZeroDoesNothing() throws Exception {
        // With cheatEnabled false, '0' cannot switch cheatMode on, so '9' adds nothing.
        GameState.cheatEnabled = false;   // as loadSettings leaves them for Default-Cheat OFF
        GameState.cheatMode = false;
        int gold = PlayerState.getGold();
        Phone.key('0');
        Phone.key('9');
        assertFalse(GameState.cheatMode);
        assertEquals(gold, PlayerState.getGold());
        // Both flags are restored because the fight test needs '*' with cheats on.
        GameState.cheatEnabled = true;
        GameState.cheatMode = true;
    }

    /** Reads each type-2 popup to its end and closes it. */
    static void dismissPopups() {
        // The cap of 20 ends the loop if a popup never closes. DOWN scrolls while lines remain
        // below the window: 6 labels with 4 visible scroll from 0 to 2, then SELECT closes.
        for (int i = 0; i < 20 && GameUtil.currentScreen instanceof MenuWidget
                && ((MenuWidget) GameUtil.currentScreen).menuType == 2; i++) {
            MenuWidget m = (MenuWidget) GameUtil.currentScreen;
            Phone.key(m.firstVisibleIndex + m.visibleCount < m.itemLabels.length ? Phone.DOWN : Phone.SELECT);
        }
    }

    /** From town 0 to the free spot at the quay, starter gear on, then cast until the fight. */
    static void toTheFight() throws Exception {
        // To the free spot at the quay, with the starter gear on.
        Phone.pressUntil(Phone.RIGHT, "the quay", () -> (Integer) get("townCursor") == 3);
        Phone.key(Phone.SELECT);
        Phone.until("the quay", () -> Phone.game.placeCode == 2048 && !GameCanvas.loadRequested);
        Phone.pressUntil(Phone.SELECT, "the quay menu", () -> PlayerState.quayIntroStep == 99 && (Integer) get("portraitIndex") == 3);
        // DOWN and SELECT pick the quay menu's second command, and the next SELECT takes the first
        // spot in the list.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        Phone.key(Phone.SELECT);
        Phone.until("fishing", () -> Phone.game.placeCode == 4 && !GameCanvas.loadRequested);
        Phone.until("the tutorial question", () -> GameUtil.currentScreen instanceof MenuWidget);
        Phone.frames(2); // the frame that asked goes on to read keys
        // RIGHT_SOFT accepts the tutorial, whose tips the fishing loop reads away.
        Phone.key(Phone.RIGHT_SOFT);
        // Iterating over a copy from toArray lets items leave the list inside the loop, and types
        // 1 to 5 fill the five gear slots.
        for (Object o : PlayerState.getItemList().toArray()) {
            Item it = (Item) o;
            if (it.type >= 1 && it.type <= 5) {
                PlayerState.replaceSlotItem(it);
                PlayerState.removeFromItemList(it);
            }
        }
        // Cast, let the fish bite at once (biteStarted), strike in the window.
        for (int k = 0; k < 80 && Phone.game.state != 7; k++) {
            dismissPopups();
            // States 0 to 2 each need a select; state 4 gets a forced bite; state 5 needs a strike
            // while alertVisible is set. The loop stops at state 7.
            if (Phone.game.state <= 2) {
                Phone.frames(2); // the phase runs (and queues its sound) before the key
                Phone.key(Phone.SELECT);
            } else if (Phone.game.state == 4) {
                set("biteStarted", true);
                Phone.frames(2);
            } else if (Phone.game.state == 5) {
                Phone.until("the strike window", () -> (Boolean) get("alertVisible"));
                Phone.key(Phone.SELECT);
            }
            Phone.frames(2);
        }
    }

    @Test
    public void cStarInTheFightForcesTheCatch() throws Exception {
        toTheFight();
        Phone.until("the fight (state " + Phone.game.state + ", screen " + GameUtil.currentScreen + ")", () -> Phone.game.state == 7);
        // Fight state 0 means the fight is running, and '*' must jump it to 2.
        assertEquals(0, GameCanvas.fightState);
        // '*' counts only while the fight itself shows (not its tutorial popups).
        for (int k = 0; k < 30 && GameCanvas.fightState == 0; k++) {
            dismissPopups();
            if (GameUtil.currentScreen == Phone.game) {
                Phone.key('*');
            }
        }
        assertEquals("caught", 2, GameCanvas.fightState);
        assertEquals(13, GameState.sceneIndex);
        // Frames run, with popups dismissed, until state 8 shows the catch result.
        for (int k = 0; k < 30 && Phone.game.state != 8; k++) {
            dismissPopups();
            Phone.frames(1);
        }
        assertEquals("the catch result", 8, Phone.game.state);
    }
}
