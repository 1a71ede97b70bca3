import static org.junit.Assert.*;

import org.junit.Test;

/** The house: its list (talk, rest, aquarium, fish book, leave), rest and the aquarium. */
public class HouseTest {

    static MenuWidget list() throws Exception {
        return (MenuWidget) NewGameTest.get("activePanel");
    }

    /** Moves the house list to a row and selects it. */
    static void choose(int row) throws Exception {
        Phone.pressUntil(Phone.DOWN, "row " + row, () -> list().selectedIndex == row);
        Phone.key(Phone.SELECT);
    }

    @Test
    public void restFillsEnergyBookAndAquariumOpen() throws Exception {
        NewGameTest.toHouse();
        Object houseMenu = NewGameTest.get("backMenu");
        assertEquals(5, list().itemCount);
        assertEquals("Rest", list().itemLabels[1]);

        // Rest fills energy to 100 with a notice over the house, then the list comes back.
        PlayerState.setEnergy(20);
        choose(1);
        assertEquals(100, PlayerState.getEnergy());
        Phone.until("the rest notice", () -> GameUtil.currentScreen != houseMenu);
        Phone.until("the house list", () -> GameUtil.currentScreen == houseMenu);
        assertEquals(256, Phone.game.placeCode);

        // Row 3 opens the fish book over the house; back returns to the list.
        assertEquals("Fish book", list().itemLabels[3]);
        choose(3);
        Phone.until("the fish book", () -> GameUtil.currentScreen == NewGameTest.get("fishBookPanel"));
        Phone.key(GameState.keyOk);
        Phone.until("the house list", () -> GameUtil.currentScreen == houseMenu);

        // The aquarium opens as its own state and loads.
        choose(2);
        Phone.until("the aquarium", () -> Phone.game.placeCode == 6 && !GameCanvas.loadRequested);
        Phone.until("the aquarium screen", () -> GameUtil.currentScreen == Phone.game);
    }
}
