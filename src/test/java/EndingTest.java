import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

/** The last main quest's reward (type 12) starts the ending, which returns to the main menu. */
public class EndingTest {
    /** The story text on screen (the wrapped lines of the current part). */
    static String storyText() throws Exception {
        Field f = GameCanvas.class.getDeclaredField("lines");
        f.setAccessible(true);
        return String.join(" ", (String[]) f.get(Phone.game));
    }

    @Test
    public void lastMainQuestEndsTheGame() throws Exception {
        QuestTest.toHouse();
        GameCanvas g = Phone.game;

        // Main quests 0-8 done, 9 (a tuna for the town-1 building 8) taken, the tuna caught.
        for (int q = 0; q < 9; q++) {
            PlayerState.questFlags[q] = 3;
        }
        PlayerState.questFlags[9] = 1;
        PlayerState.questSlots[0] = 9;
        PlayerState.getBag().addElement(Item.create(1, 9, 28, true));

        QuestTest.showMap();
        Phone.pressUntil('8', "the way to town 1", () -> QuestTest.cursor() == 2);
        Phone.key('5');
        Phone.until("town 1", () -> g.placeCode == 3 && g.loadedTown == 1 && !GameCanvas.loadRequested);
        assertEquals(2, g.questMarkers[8]);
        Phone.pressUntil('2', "building 8", () -> QuestTest.cursor() == 3);
        Phone.key('5');
        Phone.until("building 8", () -> QuestTest.building(1032));

        // Handing in the tuna: reward type 12 starts the ending, part 2 (text 850) then part 3 (851).
        Phone.key('5'); // Talk
        Phone.until("the ending", () -> g.placeCode == 5 && !GameCanvas.loadRequested && GameCanvas.pendingAction == 2);
        assertEquals("The end. Thank you for playing!", storyText());
        Phone.key(-7);
        Phone.until("ending part 3", () -> g.placeCode == 5 && !GameCanvas.loadRequested && GameCanvas.pendingAction == 3);
        assertEquals("The end.", storyText());
        Phone.key(-7);
        Phone.until("main menu", () -> g.placeCode == 1 && GameCanvas.titlePhase == 4 && !GameCanvas.loadRequested);

        // The menu starts a new game again, whose first quest is offered with its dialog.
        Phone.key('5');
        Phone.until("prologue", () -> g.placeCode == 2);
        Phone.pressUntil(-7, "house", () -> g.placeCode == 256 && !GameCanvas.loadRequested);
        Phone.until("house menu", () -> GameUtil.currentScreen != g);
        assertEquals(0, PlayerState.questFlags[9]);
        assertTrue(PlayerState.getBag().isEmpty());
        QuestTest.talk();
        assertTrue(QuestTest.box(), QuestTest.box().contains("catch 1 Carp"));
    }
}
