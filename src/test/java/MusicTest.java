/*
 * Checks which music track each scene queues and whether the game loop passes it to Engine, by
 * reading game state directly or through reflection while keys drive the game. queued() turns
 * GameState's scene index and type into a track name. hears() waits until that name matches,
 * Engine.trackHandedOver is set and the music player holds a player. The tests run in name order
 * on one game started once, so b leaves the game in town 1, and c and d begin from that state.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Each scene queues its track (GameState.sceneIndex/sceneType) and the loop hands it to
 * Engine (Engine.trackHandedOver) only while the sound option settings[0] is on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MusicTest {

    /**
     * Field.get ignores its object argument for static fields, so this reads static and instance
     * fields of the running GameCanvas alike.
     */
    static Object get(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(Phone.game);
    }

    static String queued() {
        int i = GameState.sceneIndex;
        // A negative index means nothing is queued and reads as the empty track.
        if (i < 0) {
            return "";
        }
        // Type 0 names a track from sceneNames and type 1 from sceneSounds; any other type also
        // reads as "". A silent scene and an unknown type therefore look the same to the tests.
        return GameState.sceneType == 0 ? GameState.sceneNames[i] : GameState.sceneType == 1 ? GameState.sceneSounds[i] : "";
    }

    /** Waits until this track is queued and the loop has handed it to Engine, which loaded it. */
    static void hears(String track) throws Exception {
        // Phone.until polls once a frame and fails after about 15 seconds.
        Phone.until(track, () -> queued().equals(track) && Engine.trackHandedOver && GameState.musicPlayer.player != null);
    }

    static boolean inTown() {
        // A town is only counted once its load has finished and the game canvas, not an overlay
        // menu, is on screen.
        return Phone.game.placeCode == 3 && !GameCanvas.loadRequested && GameUtil.currentScreen == Phone.game;
    }

    static void enterPlace(int cursor, int state) throws Exception {
        // Steps the town cursor right, up to 40 presses, then waits for the given cursor. The
        // select then waits for the place's code with no load pending.
        Phone.pressUntil(Phone.RIGHT, "cursor " + cursor, () -> (Integer) get("townCursor") == cursor);
        Phone.key(Phone.SELECT);
        Phone.until("place " + state, () -> Phone.game.placeCode == state && !GameCanvas.loadRequested);
    }

    @BeforeClass
    public static void startWithoutSound() throws Exception {
        // Test a relies on this start leaving settings[0] at 0.
        MainMenuTest.startToTitle(GameState.keyOk);
    }

    @Test
    public void aTheTitleStaysSilentWhenTheSoundPromptWasAnsweredNo() throws Exception {
        assertEquals(0, GameState.settings[0]);
        // The frames after the track is queued give the loop time to hand it over if it were going
        // to.
        Phone.until("the title track queued", () -> queued().equals("intro"));
        Phone.frames(5);
        assertFalse("the loop hands nothing over", Engine.trackHandedOver);
        assertNull(GameState.musicPlayer.player);
    }

    @Test
    public void bEachSceneHasItsTrackOnceSoundIsOn() throws Exception {
        MainMenuTest.toMenu();
        MainMenuTest.choose(4);
        // Assumes row 4 of the main menu opens the options with the sound row selected.
        Phone.key(Phone.SELECT);                     // sound: off -> on
        Phone.key(Phone.BACK);
        Phone.until("the main menu", MainMenuTest::atMenu);
        assertEquals(1, GameState.settings[0]);

        // Choosing row 2 starts a new game, whose prologue and house tracks follow each OK.
        MainMenuTest.choose(2);
        hears("battle1");                            // prologue, first part
        Phone.key(GameState.keyOk);
        hears("village");                            // prologue, second part
        Phone.key(GameState.keyOk);
        hears("house");
        Phone.pressUntil(Phone.BACK, "the town", MusicTest::inTown);
        hears("village");
        enterPlace(1, 512);
        hears("shop");
        Phone.pressUntil(Phone.BACK, "the town", MusicTest::inTown);
        enterPlace(4, 4096);
        Phone.frames(3);
        // The bait spot queues an empty name, so hears() cannot be used; the test instead checks
        // the queue after a few frames.
        assertEquals("the bait spot's track is empty: silence", "", queued());
        Phone.pressUntil(Phone.BACK, "the town", MusicTest::inTown);
        enterPlace(2, 3);
        hears("seafood_center");                     // town 1
        Phone.key(Phone.SELECT);                     // its first building
        Phone.until("the building", () -> Phone.game.placeCode == 1025 && !GameCanvas.loadRequested);
        hears("food_center_shop");
    }

    @Test
    public void cTurningTheSoundOffInTheGameMenuSilencesTheTown() throws Exception {
        // Follows b: in town 1.
        Phone.pressUntil(Phone.BACK, "the town", MusicTest::inTown);
        hears("seafood_center");
        setSoundFromTheSystemMenu(0);
        Phone.until("the town track queued", () -> queued().equals("seafood_center"));
        // The player is kept so that the check after the frames can show no new track was loaded.
        Object player = GameState.musicPlayer.player;
        Phone.frames(5);
        assertFalse(Engine.trackHandedOver);
        assertSame(player, GameState.musicPlayer.player);
    }

    /** Town -> right soft key -> system menu -> Options -> sound row -> back twice. */
    static void setSoundFromTheSystemMenu(int value) throws Exception {
        Phone.key(GameState.keyRightSoft);
        Phone.until("the system menu", () -> GameUtil.currentScreen == get("systemMenu"));
        MenuWidget system = (MenuWidget) get("systemMenu");
        // Looks up the row whose label is string 4. If no label matches, indexOf gives -1 and the
        // wait below times out.
        int row = java.util.Arrays.asList(system.itemLabels).indexOf(GameUtil.readString(4));
        Phone.pressUntil(Phone.DOWN, "the options row", () -> system.selectedIndex == row);
        Phone.key(Phone.SELECT);
        Phone.until("the options", () -> GameUtil.currentScreen == get("optionsMenu"));
        // Each select toggles the selected row, so this stops on the first press that reaches the
        // wanted value.
        Phone.pressUntil(Phone.SELECT, "sound " + value, () -> GameState.settings[0] == value);
        Phone.key(Phone.BACK);
        Phone.pressUntil(Phone.BACK, "the town", MusicTest::inTown);
    }

    @Test
    public void dTheQuayAndFishingHaveTheirTracksAndSounds() throws Exception {
        // Follows c: in town 1; the sound back on (as c's options would set it).
        GameState.settings[0] = 1;
        Phone.key(GameState.keyOk);
        Phone.until("town 0", () -> inTown() && (Integer) get("currentTown") == 0);
        // The listener thread writes this list while the test thread reads it, which is why it is
        // a copy-on-write list.
        java.util.List<String> heard = new java.util.concurrent.CopyOnWriteArrayList<>();
        Thread listen = new Thread(() -> {
            while (!Thread.interrupted()) {
                // Polls every 10 ms and records a track only while it is handed over. A repeat of
                // the last entry is skipped, so each track appears once per run of frames.
                String now = Engine.trackHandedOver ? queued() : "";
                if (!now.isEmpty() && (heard.isEmpty() || !heard.get(heard.size() - 1).equals(now))) {
                    heard.add(now);
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        listen.start();
        CheatTest.toTheFight();
        // Up to 30 rounds of dismissing popups, stopping as soon as battle1 has been heard.
        for (int k = 0; k < 30 && !heard.contains("battle1"); k++) {
            CheatTest.dismissPopups();
            Phone.frames(1);
        }
        listen.interrupt();
        int quay = heard.indexOf("quay"), wave = heard.indexOf("fishing_spot_wave");
        int radar = heard.indexOf("fishing_spot_rader");
        // indexOf returns -1 for a track never heard, so any missing track breaks the chain of
        // comparisons and the assertion fails.
        assertTrue(heard.toString(), quay >= 0 && wave > quay && radar > wave && heard.indexOf("battle1") > radar);
    }
}
