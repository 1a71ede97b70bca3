import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Test;

/** A new game from the main menu scrolls the prologue, then the day text, then the house. */
public class NewGameTest {

    /** Reads a GameCanvas field, private or not, of the running game. */
    static Object get(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(Modifier.isStatic(f.getModifiers()) ? null : Phone.game);
    }

    /** Starts the program and walks the splash, sound prompt and title to the main menu. */
    static void toMainMenu() throws Exception {
        Phone.start();
        Phone.pressUntil(Phone.SELECT, "the title", () -> Phone.game.placeCode == 1 && GameCanvas.titlePhase == 3);
        Phone.pressUntil(Phone.SELECT, "the main menu", () -> GameCanvas.titlePhase == 4 && !GameCanvas.loadRequested);
    }

    /** Starts a new game and skips both texts with OK, into the house. */
    static void toHouse() throws Exception {
        toMainMenu();
        Phone.key(Phone.SELECT);
        Phone.until("the prologue", () -> Phone.game.placeCode == 2 && !GameCanvas.loadRequested);
        Phone.frames(3);
        Phone.key(GameState.keyOk);
        Phone.until("the day text", () -> GameCanvas.pendingAction == 1 && !GameCanvas.loadRequested);
        Phone.frames(3);
        Phone.key(GameState.keyOk);
        Phone.until("the house", () -> Phone.game.placeCode == 256 && !GameCanvas.loadRequested);
    }

    @Test
    public void prologueScrollsThenDayTextThenHouse() throws Exception {
        toMainMenu();
        PlayerState.addGold(-1);
        Phone.key(Phone.SELECT);
        Phone.until("the prologue", () -> Phone.game.placeCode == 2 && !GameCanvas.loadRequested);
        assertEquals(0, GameCanvas.pendingAction);
        Phone.until("the prologue music", () -> GameState.sceneIndex == 10);
        // The text climbs by itself and drops its lines off the top one by one.
        int y = (Integer) get("firstLineY");
        Phone.until("the text to climb", () -> (Integer) get("firstLineY") < y - 10);
        Phone.until("the first line to leave", () -> Phone.game.firstLine >= 1);
        // When every line has gone, the day text follows with the village music.
        Phone.until("the day text", () -> GameCanvas.pendingAction == 1 && !GameCanvas.loadRequested);
        assertEquals(2, Phone.game.placeCode);
        Phone.until("the village music", () -> GameState.sceneIndex == 6);
        // OK cuts it short and the game opens in the house, place 0 of town 0, with a fresh player.
        Phone.key(GameState.keyOk);
        Phone.until("the house", () -> Phone.game.placeCode == 256 && !GameCanvas.loadRequested);
        assertEquals(256, Phone.game.placeBit);
        assertEquals(0, get("townCursor"));
        assertEquals(0, get("currentTown"));
        assertSame(get("backMenu"), GameUtil.currentScreen);
        assertEquals(5000, PlayerState.getGold());
        assertEquals(100, PlayerState.getEnergy());
        Phone.until("the house music", () -> GameState.sceneIndex == 0);
    }
}
