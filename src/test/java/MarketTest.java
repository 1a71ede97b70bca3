import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** The town-1 buildings: the fish market buys bag fish by size, the cook house crafts. */
public class MarketTest {

    static MenuWidget panel(String name) throws Exception {
        return (MenuWidget) NewGameTest.get(name);
    }

    static Item fish(int type, int id, int size) {
        Item fish = Item.create(1, type, id, true);
        fish.quality = size;
        PlayerState.getBag().addElement(fish);
        return fish;
    }

    static int count(Vector list, int id, int size) {
        int n = 0;
        for (int i = 0; i < list.size(); i++) {
            Item item = (Item) list.elementAt(i);
            n += item.category == 1 && item.id == id && item.quality == size ? 1 : 0;
        }
        return n;
    }

    /** From town 1, opens a building's place list and its "Shop" row. */
    static void open(int place, String panel) throws Exception {
        TownTest.enter(place, 1024 + (1 << place));
        HouseTest.choose(1);
        Phone.until("the " + panel, () -> GameUtil.currentScreen == panel(panel));
    }

    @Test
    public void marketBuysFishBySizeAndCookHouseCrafts() throws Exception {
        NewGameTest.toHouse();
        TownTest.leave();
        TownTest.enter(2, 3);
        Phone.until("town 1", () -> TownTest.town() == 1 && GameUtil.currentScreen == Phone.game);
        Vector bag = PlayerState.getBag();
        fish(1, 0, 0);
        fish(1, 0, 0);
        fish(1, 0, 0);
        fish(1, 0, 2);

        // Place 0's market merges the bag's carp into one entry with a count per size.
        open(0, "marketPanel");
        MenuWidget market = panel("marketTable");
        assertEquals(1, market.entries.size());
        Item carp = (Item) market.entries.elementAt(0);
        assertArrayEquals(new int[] {3, 0, 1}, carp.sizeCounts);
        // Prices come from the day's column of the first market: small 72/80/88, large 144/160/176.
        int roll = ((int[]) NewGameTest.get("dayRolls"))[0];
        assertEquals(72 + 8 * roll, carp.sizePrices[0]);
        assertEquals(144 + 16 * roll, carp.sizePrices[2]);

        // Sell two small carp: 5 opens the amount picker, 2 counts up, 5 sells.
        int gold = PlayerState.getGold(), score = PlayerState.getScore();
        Phone.key(Phone.SELECT);
        Phone.until("the amount picker", () -> GameUtil.currentScreen == panel("quantityPicker"));
        Phone.key(Phone.UP);
        Phone.key(Phone.UP);
        Phone.key(Phone.SELECT);
        assertEquals(gold + 2 * carp.sizePrices[0], PlayerState.getGold());
        assertEquals(score + 4, PlayerState.getScore());
        assertEquals(1, count(bag, 0, 0));
        assertEquals(1, count(bag, 0, 2));
        // The sale notice stays until back.
        Phone.key(GameState.keyOk);
        Phone.until("the market", () -> GameUtil.currentScreen == panel("marketPanel"));
        Phone.key(GameState.keyOk);
        Phone.until("the place list", () -> GameUtil.currentScreen == panel("backMenu"));
        TownTest.leave();

        // The cook house (place 1, open after quest 13): grilled catfish takes two large catfish.
        PlayerState.questFlags[13] = 3;
        open(1, "recipePanel");
        MenuWidget recipes = panel("recipeList");
        assertEquals(6, recipes.entries.size());
        Item grilled = (Item) recipes.entries.elementAt(0);
        assertEquals("Grilled catfish", grilled.name);
        // Without the fish it is refused with a notice, nothing taken.
        gold = PlayerState.getGold();
        Phone.key(Phone.SELECT);
        Phone.until("the notice", () -> GameUtil.currentScreen instanceof MenuWidget && ((MenuWidget) GameUtil.currentScreen).menuType != 5 && GameUtil.currentScreen != panel("recipePanel"));
        Phone.until("the cook house", () -> GameUtil.currentScreen == panel("recipePanel"));
        assertEquals(gold, PlayerState.getGold());
        fish(1, 4, 2);
        fish(1, 4, 2);
        fish(1, 4, 1);
        int items = PlayerState.getItemList().size();
        ShopTest.selectAndConfirm("recipePanel");
        assertEquals(gold - grilled.cost, PlayerState.getGold());
        assertEquals(items + 1, PlayerState.getItemList().size());
        assertEquals("Grilled catfish", ((Item) PlayerState.getItemList().lastElement()).name);
        assertEquals(0, count(bag, 4, 2));
        assertEquals(1, count(bag, 4, 1));

        // The last three recipes (the decorations) appear once quest 16 is done.
        Phone.key(GameState.keyOk);
        Phone.until("the place list", () -> GameUtil.currentScreen == panel("backMenu"));
        PlayerState.questFlags[16] = 3;
        HouseTest.choose(1);
        Phone.until("the cook house", () -> GameUtil.currentScreen == panel("recipePanel"));
        assertEquals(9, panel("recipeList").entries.size());
    }
}
