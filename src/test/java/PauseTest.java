/*
 * Drives the pause overlay through the canvas's hideNotify and showNotify and the MIDlet's
 * pauseApp and startApp. It then checks the saved place, the frozen title state and the music that
 * returns once the overlay ends. All tests share one game started at the title. Name order runs
 * aPause first, then aSecondPause, pauseDuring, theHosts and theQuest. Every test after the first
 * calls MainMenuTest.toMenu before it begins.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Pause and resume. The phone calls hideNotify (or pauseApp) and showNotify; the game
 * then shows the -8888 overlay until '5' is pressed.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {

    @BeforeClass
    public static void start() throws Exception {
        MainMenuTest.startToTitle(Phone.SELECT);
    }

    static boolean playing(int track) {
        // A track counts as playing only when it is a type 0 scene at that index and Engine has
        // taken it.
        return GameState.sceneType == 0 && GameState.sceneIndex == track && Engine.trackHandedOver;
    }

    @Test
    public void aPauseFreezesTheTitleAndFiveResumesItWithItsMusic() throws Exception {
        Phone.until("the title music", () -> playing(16));

        Phone.canvas.hideNotify();
        // Pausing on the title saves place 1 and stops updating.
        assertEquals(-8888, Phone.game.placeCode);
        assertEquals(1, GameState.savedPlaceCode);
        assertFalse(GameState.updating);
        assertFalse(playing(16));
        Object player = GameState.musicPlayer.player;
        // The blink counter is saved here to prove below that paused frames do not advance the
        // title.
        int blink = GameCanvas.blinkCounter;
        Phone.frames(4);
        assertSame("nothing restarts the music while paused", player, GameState.musicPlayer.player);
        assertEquals("the title's prompt stops blinking", blink, GameCanvas.blinkCounter);

        Phone.canvas.showNotify();
        Phone.frames(3);
        // Resuming alone keeps the overlay; a key must end it.
        assertEquals(-8888, Phone.game.placeCode);
        Phone.key(Phone.UP);
        Phone.key(GameState.keyOk);
        assertEquals("only 5 or the left soft key ends the overlay", -8888, Phone.game.placeCode);

        Phone.key(Phone.SELECT);
        // The place restored is the one saved at pause, with the title still at phase 3.
        assertEquals(1, Phone.game.placeCode);
        assertEquals(3, GameCanvas.titlePhase);
        Phone.until("the title music again", () -> playing(16));
        // The '5' that ended the overlay did not also leave the title; the next one does.
        Phone.key(Phone.SELECT);
        Phone.until("the main menu", MainMenuTest::atMenu);
    }

    @Test
    public void theHostsMinimiseAndRestoreComeBackToTheTownWithItsMusic() throws Exception {
        MainMenuTest.toMenu();
        MainMenuTest.choose(2);
        // OK is pressed repeatedly to skip the prologue texts until the house is reached.
        Phone.pressUntil(GameState.keyOk, "the house", () -> Phone.game.placeCode == 256 && !GameCanvas.loadRequested);
        TownTest.leave();
        Phone.until("the village music", () -> playing(6));
        GameState.midlet.pauseApp();
        GameState.midlet.startApp(); // as MicroEmulator restores the window: showNotify, then hideNotify
        Phone.frames(3);
        assertEquals(-8888, Phone.game.placeCode);
        assertFalse(playing(6));
        Phone.key(Phone.SELECT);
        assertEquals(3, Phone.game.placeCode);
        Phone.until("the village music again", () -> playing(6));
    }

    @Test
    public void aSecondPauseBeforeTheResumeKeepsTheFirstState() throws Exception {
        MainMenuTest.toMenu();
        // The second pause arrives while the first is still unresolved. One select still reaches
        // the menu, so the state saved at the first pause is the one restored.
        Phone.canvas.hideNotify();
        GameState.midlet.pauseApp();
        Phone.canvas.showNotify();
        Phone.key(Phone.SELECT);
        Phone.until("the main menu", MainMenuTest::atMenu);
    }

    @Test
    public void pauseDuringAMoreGamesRequestComesBackToTheMenu() throws Exception {
        MainMenuTest.toMenu();
        MainMenuTest.choose(6);
        // Choosing row 6 puts the game in place -7777, the state that the pause here interrupts.
        assertEquals(-7777, Phone.game.placeCode);
        Phone.canvas.hideNotify();
        Phone.canvas.showNotify();
        assertEquals(-8888, Phone.game.placeCode);
        Phone.key(Phone.SELECT);
        Phone.until("the main menu", MainMenuTest::atMenu);
    }

    @Test
    public void theQuestTrackQueuedAtPauseLoopsAgainAfterTheOverlay() throws Exception {
        MainMenuTest.toMenu();
        // The true argument is checked below as loopMusic after the resume.
        GameState.playScene(7, true);
        Phone.until("the quest track", () -> playing(7));
        Phone.canvas.hideNotify();
        Phone.canvas.showNotify();
        // The queue is empty while the overlay is up, yet the same track plays and loops again
        // after the key, so the paused track is kept apart from sceneIndex.
        assertEquals(-1, GameState.sceneIndex);
        Phone.key(Phone.SELECT);
        Phone.until("the quest track again", () -> playing(7) && GameState.loopMusic);
        // Stops the track so it does not carry into later tests.
        GameState.stopMusic();
    }
}
