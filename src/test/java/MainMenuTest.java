/*
 * Drives the title screen and main menu of the emulated phone game with key presses, and checks
 * each row's screens and the settings, saves and flags they change. Class setup walks once from
 * the logos to the menu. Each test first calls toMenu, which calls the game's private
 * returnToMainMenu by reflection, with updates paused, when an earlier test left the menu. Rows
 * are picked by their label text, found in the private labels array, and the waits compare the
 * current screen with private GameCanvas fields read by reflection. Tests run in name order so
 * that the exit test, which stops the game loop, comes last.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The main menu rows (new game, continue, options, help, about, more games, exit).
 * Each test starts at the main menu; the exit that ends the program runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {

    /**
     * Reads a private GameCanvas field from Phone.game. A name that is not declared there throws
     * and fails the test.
     */
    static Object get(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(Phone.game);
    }

    /** Walks the start: logos (any key skips one), language, the sound prompt ('5' = on), title, menu. */
    static void startToMenu() throws Exception {
        startToTitle(Phone.SELECT);
        Phone.key(Phone.SELECT);
        Phone.until("the main menu", MainMenuTest::atMenu);
    }

    /** As far as the title; soundKey answers the sound prompt ('5' on, OK key off). */
    static void startToTitle(int soundKey) throws Exception {
        Phone.start();
        // '#' is pressed until splashStep leaves 0. Step 1 gets a SELECT only when it is reached;
        // when the run goes straight to step 2, nothing is pressed.
        Phone.pressUntil('#', "a start prompt", () -> (Integer) get("splashStep") > 0);
        if ((Integer) get("splashStep") == 1) {
            Phone.key(Phone.SELECT);
        }
        Phone.until("the sound prompt", () -> (Integer) get("splashStep") == 2);
        Phone.key(soundKey);
        // titlePhase 3 is the title, and atMenu needs phase 4, which the SELECT in startToMenu
        // leads to.
        Phone.until("the title", () -> Phone.game.placeCode == 1 && GameCanvas.titlePhase == 3);
    }

    static boolean atMenu() {
        return Phone.game.placeCode == 1 && GameCanvas.titlePhase == 4 && !GameCanvas.loadRequested
                && GameUtil.currentScreen == Phone.game;
    }

    /** Back to the main menu the way the system page's "back to title" does (returnToMainMenu). */
    static void toMenu() throws Exception {
        if (!atMenu()) {
            // Clearing updating pauses the game's updates, and three frames let any running frame
            // finish before the reset runs outside the loop.
            GameState.updating = false;
            Phone.frames(3);
            Method m = GameCanvas.class.getDeclaredMethod("returnToMainMenu");
            m.setAccessible(true);
            m.invoke(Phone.game);
            // atMenu needs the game itself as the current screen, so it is set here before updates
            // start again.
            GameUtil.setScreen(Phone.game);
            GameState.updating = true;
            Phone.until("the main menu", MainMenuTest::atMenu);
        }
    }

    static String text(int id) {
        return GameUtil.readString(id);
    }

    static String plain(String s) {
        return s.replace("\\", "").replace(" ", "");
    }

    /** The text a widget shows, without line breaks and spaces. */
    static String shown(MenuWidget w) {
        return plain(String.join("", w.itemLabels));
    }

    /** Moves the highlight to the row with this label and selects it. */
    static void choose(int textId) throws Exception {
        // The private labels array holds the menu rows in order, so the text's index is the row
        // number, and GameCanvas.menuRow is the highlight being moved to it.
        String[] labels = (String[]) get("labels");
        int row = java.util.Arrays.asList(labels).indexOf(text(textId));
        assertTrue("no row " + text(textId), row >= 0);
        Phone.pressUntil(Phone.DOWN, "row " + row, () -> GameCanvas.menuRow == row);
        Phone.key(Phone.SELECT);
    }

    @BeforeClass
    public static void start() throws Exception {
        startToMenu();
    }

    @Test
    public void optionsChangeSoundSpeedAndLanguageAndKeepThemInFishSetting() throws Exception {
        toMenu();
        // Fixed starting values of sound 1, speed 1 and language 0, so the expected results after
        // the key presses below are known.
        GameState.settings[0] = 1;
        GameState.settings[1] = 1;
        GameState.settings[2] = 0;
        choose(4);
        Phone.until("the options", () -> GameUtil.currentScreen == get("optionsMenu"));
        MenuWidget list = (MenuWidget) get("optionsList");
        Phone.key(Phone.SELECT);               // sound: on -> off
        Phone.key(Phone.DOWN);
        Phone.key(Phone.RIGHT);                // speed: 1 -> 0
        Phone.key(Phone.RIGHT);                // 0 wraps to 2
        Phone.key(Phone.DOWN);
        Phone.key(Phone.RIGHT);                // language: EN -> DE
        assertArrayEquals(new int[] {0, 2, 1}, list.settingValues);
        // The speed label is string 19 plus the value, so value 2 reads string 21.
        assertEquals("the slowest delay shows the slow label", "Slow", GameUtil.readString(19 + list.settingValues[1]));
        assertEquals(0, GameState.settings[0]);
        Phone.key(Phone.BACK);
        Phone.until("the main menu", MainMenuTest::atMenu);
        // The fishSetting record keeps the three values as bytes in the same order as
        // GameState.settings.
        byte[] kept = GameUtil.loadRecord("fishSetting", 0);
        assertEquals(0, kept[0]);
        assertEquals(2, kept[1]);
        assertEquals(1, kept[2]);
        Phone.frames(2);
        // After two frames, frameDelay is 50 + 30 × speed, which is 110 for speed 2.
        assertEquals(50 + 30 * 2, GameState.frameDelay);
    }

    @Test
    public void optionsLanguageRowIsFixedWhenTheJadForcesALanguage() throws Exception {
        toMenu();
        String forced = GameState.forcedLanguage;
        GameState.forcedLanguage = "FR";           // what loadSettings keeps from Force-Language: FR
        try {
            choose(4);
            Phone.until("the options", () -> GameUtil.currentScreen == get("optionsMenu"));
            MenuWidget list = (MenuWidget) get("optionsList");
            // The language value is noted before RIGHT and SELECT, and both presses must leave it
            // unchanged.
            int language = list.settingValues[2];
            Phone.key(Phone.UP);                   // row 0 wraps up to the language row
            assertEquals(2, list.selectedIndex);
            Phone.key(Phone.RIGHT);
            Phone.key(Phone.SELECT);
            assertEquals(language, list.settingValues[2]);
            Phone.key(Phone.BACK);
            Phone.until("the main menu", MainMenuTest::atMenu);
        } finally {
            // Restored in finally, so a failed assert does not leave the forced language set for
            // later tests.
            GameState.forcedLanguage = forced;
        }
    }

    @Test
    public void helpHasThreeTopicsWithTheirPages() throws Exception {
        toMenu();
        choose(3);
        Phone.until("the help topics", () -> GameUtil.currentScreen == get("helpTopicPanel"));
        MenuWidget topics = (MenuWidget) get("helpTopicList");
        assertArrayEquals(new String[] {text(34), text(35), text(36)}, topics.itemLabels);
        // The page count for each topic and the string id of its first page. The second page's
        // body is the next id.
        int[] pages = {1, 7, 12};
        int[] bodies = {43, 51, 70};
        for (int topic = 0; topic < 3; topic++) {
            Phone.key(Phone.SELECT);
            Phone.until("topic " + topic, () -> GameUtil.currentScreen == get("helpPagePanel"));
            MenuWidget pageList = (MenuWidget) get("helpPageTabs");
            MenuWidget body = (MenuWidget) get("helpBodyText");
            assertEquals(pages[topic], pageList.itemCount);
            assertEquals(plain(text(bodies[topic])), shown(body));
            if (pages[topic] > 1) {
                Phone.key(Phone.RIGHT);
                assertEquals(1, pageList.selectedIndex);
                assertTrue(pageList.itemLabels[1].endsWith("(2/" + pages[topic] + ")"));
                // After RIGHT, page 2 shows, and its tab label ends with (2/n), where n is the
                // topic's page count.
                assertEquals(plain(text(bodies[topic] + 1)), shown(body));
            }
            Phone.key(Phone.BACK);
            Phone.until("the topics", () -> GameUtil.currentScreen == get("helpTopicPanel"));
            // DOWN moves to the next topic before the loop selects it.
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.BACK);
        Phone.until("the main menu", MainMenuTest::atMenu);
    }

    @Test
    public void aboutShowsTheMidletVersion() throws Exception {
        toMenu();
        choose(5);
        Phone.until("the about page", () -> GameUtil.currentScreen == get("aboutMenu"));
        MenuWidget about = (MenuWidget) get("aboutText");
        assertTrue(about.itemLabels[1], about.itemLabels[1].endsWith(" 1.0.0"));
        Phone.key(Phone.BACK);
        Phone.until("the main menu", MainMenuTest::atMenu);
        // Leaving the about page clears its field.
        assertNull(get("aboutMenu"));
    }

    @Test
    public void newGameStartsThePrologueWithAFreshPlayer() throws Exception {
        toMenu();
        choose(2);
        Phone.until("the prologue", () -> Phone.game.placeCode == 2 && !GameCanvas.loadRequested);
        assertEquals(5000, PlayerState.getGold());
    }

    @Test
    public void continueListsTheSlotsAndLoadsTheChosenOne() throws Exception {
        toMenu();
        // A town save in slot 1, written by the program's own serializer (first int = state 3).
        PlayerState.initGame();
        // Sets the gold before serializeSave, so the value 1234 is stored in the record.
        PlayerState.gold = 1234;
        byte[] save = Phone.game.serializeSave();
        save[3] = 3;
        GameUtil.saveRecord("fishsave", 1, save);
        ((String[]) get("saveSlots"))[1] = "saved";
        // Zeroed so that getting 1234 after the load proves it came from the record.
        PlayerState.gold = 0;

        choose(10);
        Phone.until("the slot list", () -> GameUtil.currentScreen == Phone.game.slotListPanel);
        // Three slot buttons, with the first one labelled string 29.
        assertEquals(3, Phone.game.slotButtons.length);
        assertEquals(text(29), Phone.game.slotButtons[0].itemLabels[0]);
        // An empty slot loads nothing.
        Phone.key(Phone.SELECT);
        assertSame(Phone.game.slotListPanel, GameUtil.currentScreen);
        // Selecting an empty slot leaves the slot list showing and does not set loadingSave.
        assertFalse(GameCanvas.loadingSave);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        Phone.until("the saved town", () -> Phone.game.placeCode == 3 && !GameCanvas.loadRequested);
        assertSame(Phone.game, GameUtil.currentScreen);
        assertEquals(1234, PlayerState.getGold());
    }

    @Test
    public void moreGamesRequestsTheUrlThenFiveReturnsToTheMenu() throws Exception {
        toMenu();
        choose(6);
        // MicroEmulator's platformRequest answers false: the game shows the -7777 overlay.
        assertTrue(GameState.moreRequested);
        // DOWN leaves the overlay as it is, and SELECT returns to the menu and clears
        // moreRequested.
        assertEquals(-7777, Phone.game.placeCode);
        assertFalse(GameState.exitRequested);
        Phone.key(Phone.DOWN);
        assertEquals(-7777, Phone.game.placeCode);
        Phone.key(Phone.SELECT);
        Phone.until("the main menu", MainMenuTest::atMenu);
        assertFalse(GameState.moreRequested);
        // The highlight stays on row 5, the more-games row.
        assertEquals(5, GameCanvas.menuRow);
    }

    @Test
    public void zExitAsksFirstNoKeepsTheMenuYesEndsTheLoop() throws Exception {
        toMenu();
        choose(7);
        MenuWidget ask = (MenuWidget) get("exitDialog");
        assertSame(ask, GameUtil.currentScreen);
        assertEquals(5, ask.menuType);
        Phone.key(GameState.keyOk);                 // No
        Phone.until("the main menu", MainMenuTest::atMenu);
        // Answering No keeps the highlight on the exit row, so the next SELECT asks again.
        assertTrue(GameCanvas.mainMenuVisible);
        Phone.key(Phone.SELECT);
        Phone.until("the question again", () -> get("exitDialog") != null);
        Phone.key(GameState.keyRightSoft);          // Yes
        Field running = GameState.class.getDeclaredField("running");
        running.setAccessible(true);
        // Yes clears the private static running flag.
        assertFalse(running.getBoolean(null));
        int frame = GameState.frameCount;
        Phone.frames(4);
        // frameCount stays the same over four frames, which shows the loop has stopped.
        assertEquals(frame, GameState.frameCount);
    }
}
