import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The splash logos, the language choice (first start, no settings yet), the sound prompt,
 * then the title with its music and the main menu.
 */
public class StartTest {

    static int splashPhase() throws Exception {
        Field f = GameCanvas.class.getDeclaredField("splashStep");
        f.setAccessible(true);
        return f.getInt(null);
    }

    @Test
    public void logosSoundPromptTitleAndMenuComeInOrder() throws Exception {
        Phone.start();
        assertEquals(7, Phone.game.placeCode);
        assertEquals(-2, splashPhase());
        // The three logos pass on their 2.5 s timers, then the language choice waits for a key.
        Phone.until("the second logo", () -> splashPhase() == -1);
        Phone.until("the language choice", () -> splashPhase() == 1);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.LEFT);
        Phone.key(Phone.LEFT);
        assertEquals(5, GameState.language);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.SELECT);
        Phone.until("the sound prompt", () -> splashPhase() == 2);
        assertEquals(0, GameState.settings[2]);

        Phone.key(Phone.SELECT);
        Phone.until("the title", () -> Phone.game.placeCode == 1 && GameCanvas.titlePhase == 3);
        assertEquals(1, GameState.settings[0]);
        byte[] setting = GameUtil.loadRecord("fishSetting", 0);
        assertNotNull(setting);
        assertEquals(1, setting[0]);
        Phone.until("the title music", () -> GameState.sceneIndex == 16);

        Phone.key(Phone.SELECT);
        Phone.until("the main menu", () -> GameCanvas.titlePhase == 4 && !GameCanvas.loadRequested);
        assertEquals(0, GameCanvas.menuRow);
        Phone.key(Phone.DOWN);
        assertEquals(1, GameCanvas.menuRow);
        Phone.key(Phone.UP);
        Phone.key(Phone.UP);
        // Up from the first row wraps to the last: seven rows with More-Menu ON.
        assertEquals(6, GameCanvas.menuRow);
    }
}
