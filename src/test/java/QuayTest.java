import static org.junit.Assert.*;

import org.junit.Test;

/** The quay: its introduction once, then buying a fishing spot against level, score and gold. */
public class QuayTest {

    static int phase() throws Exception {
        return (Integer) NewGameTest.get("chosenSpot");
    }

    /** Sets the player so that the total level, score and gold are exactly these. */
    static void player(int level, int score, int gold) {
        PlayerState.level = 0;
        PlayerState.level = level - PlayerState.getTotalLevel();
        PlayerState.score = score;
        PlayerState.gold = gold;
    }

    /** Presses 5 on the spot list and expects the notice, nothing bought, still at the quay. */
    static void refused() throws Exception {
        int gold = PlayerState.getGold();
        Phone.key(Phone.SELECT);
        Phone.until("the notice", () -> GameUtil.currentScreen != Phone.game);
        assertTrue(String.join(" ", ((MenuWidget) GameUtil.currentScreen).itemLabels).contains("not for you yet"));
        assertEquals(2048, Phone.game.placeCode);
        assertEquals(gold, PlayerState.getGold());
        Phone.until("the spot list", () -> GameUtil.currentScreen == Phone.game);
    }

    @Test
    public void introThenBuyASpotOnlyWhenLevelScoreAndGoldSuffice() throws Exception {
        NewGameTest.toHouse();
        TownTest.leave();
        TownTest.enter(3, 2048);
        // The first visit tells the introduction, box by box, then shows the quay's list.
        assertNotEquals(99, PlayerState.quayIntroStep);
        Object quayMenu = NewGameTest.get("backMenu");
        Phone.pressUntil(Phone.SELECT, "the end of the introduction", () -> PlayerState.quayIntroStep == 99 && GameUtil.currentScreen == quayMenu);

        HouseTest.choose(1);
        Phone.until("the spot list", () -> GameUtil.currentScreen == Phone.game);
        assertEquals(0, phase());
        // '8' steps back and wraps to the open sea, '2' forward to the river bank.
        Phone.key(Phone.DOWN);
        assertEquals(4, phase());
        Phone.key(Phone.UP);
        Phone.key(Phone.UP);
        assertEquals(1, phase());

        // The river bank asks total level 20, score 400 and 2000 gold: one short of any refuses.
        player(19, 400, 2000);
        refused();
        player(20, 399, 2000);
        refused();
        player(20, 400, 1999);
        refused();
        player(20, 400, 2500);
        Phone.key(Phone.SELECT);
        assertEquals(500, PlayerState.getGold());
        assertEquals(4, Phone.game.placeCode);
        assertEquals(1, phase());
        assertEquals(1, GameCanvas.pendingAction);
    }
}
