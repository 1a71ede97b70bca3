/*
 * Checks the fish book, opened from the house menu on a new game that the class setup starts once.
 * The test marks two species as caught, then reads the book's browser and text panels from private
 * GameCanvas fields. A known entry shows string 168 plus its index as its name, and an unknown
 * entry has no name but still a picture. LEFT wraps below the first entry, and BACK clears the
 * panel.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The fish encyclopedia, the house's fourth command. */
public class EncyclopediaTest {
    static GameCanvas g;

    @BeforeClass
    public static void newGame() throws Exception {
        Phone.start();
        g = Phone.game;
        AquariumTest.newGameToHouse();
    }

    static MenuWidget get(String name) throws Exception {
        java.lang.reflect.Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return (MenuWidget) f.get(g);
    }

    @Test
    public void browsesDiscoveredAndUnknownFish() throws Exception {
        // Species are marked before the book opens, so entries 0 and 38 read as known.
        PlayerState.caughtSpecies[0] = true; // a carp was caught
        PlayerState.caughtSpecies[38] = true; // and the last aquarium fish
        Phone.pressUntil(Phone.DOWN, "book row", () -> g.activePanel.selectedIndex == 3);
        Phone.key(Phone.SELECT);
        Phone.until("the book", () -> get("fishBookPanel") != null && GameUtil.currentScreen == get("fishBookPanel"));
        MenuWidget page = get("fishBookBrowser"), text = get("fishBookText");
        assertEquals(28, page.menuType);
        assertEquals(GameUtil.readString(168), page.itemLabels[0]);
        assertNotNull(page.previewImage);
        assertEquals(GameUtil.readString(207), String.join(" ", text.itemLabels).trim());

        Phone.key(Phone.RIGHT);
        Phone.until("entry 2", () -> page.selectedIndex == 1);
        assertNull("an unknown fish has no name", page.itemLabels);
        assertNotNull("but a placeholder picture", page.previewImage);
        assertEquals(GameUtil.readString(889), String.join(" ", text.itemLabels).trim());

        Phone.key(Phone.LEFT);
        Phone.key(Phone.LEFT);
        // From entry 1, two LEFT presses go to 0 and then wrap to 38, the last entry.
        Phone.until("wraps to the last entry", () -> page.selectedIndex == 38);
        assertEquals(GameUtil.readString(168 + 38), page.itemLabels[0]);

        Phone.key(Phone.BACK);
        Phone.until("house menu", () -> GameUtil.currentScreen == get("backMenu"));
        assertNull(get("fishBookPanel"));
    }
}
