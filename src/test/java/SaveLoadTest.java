import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Saving to two slots (and the autosave slot written when town 0 loads), loading from
 * three, through the record store "fishsave" (slot s = record s + 1), from the in-game system
 * page and from the main menu's "continue".
 */
public class SaveLoadTest {
    static GameCanvas g;

    static int field(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(g);
    }

    /** The record of a slot read back as big-endian ints: [0] screen state, [9] gold. */
    static int[] record(int slot) throws Exception {
        byte[] b = GameUtil.loadRecord("fishsave", slot);
        if (b == null) {
            return null;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
        int[] r = new int[b.length / 4];
        for (int k = 0; k < r.length; k++) {
            r[k] = in.readInt();
        }
        return r;
    }

    static MenuWidget screen() {
        return GameUtil.currentScreen instanceof MenuWidget ? (MenuWidget) GameUtil.currentScreen : null;
    }

    /** The captions of the slot buttons of the shown save/load list (child 0 is its title). */
    static String[] slotCaptions() {
        MenuWidget list = screen();
        String[] c = new String[list.childMenus.size() - 1];
        for (int k = 0; k < c.length; k++) {
            String[] lines = ((MenuWidget) list.childMenus.elementAt(k + 1)).itemLabels;
            c[k] = String.join("\\", lines);
        }
        return c;
    }

    static String caption(int level, int score) {
        return GameUtil.readString(127) + ":" + level + " / " + GameUtil.readString(125) + ":" + score;
    }

    /** Right soft key opens the system page; moves to the row and selects it. */
    static void system(int row) throws Exception {
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(1, screen().menuType);
        for (int k = 0; k < row; k++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.SELECT);
    }

    /** From the save or load list, picks a slot (the list opens on slot 0). */
    static void pick(int slot) {
        for (int k = 0; k < slot; k++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.SELECT);
    }

    static void closeToGame() throws Exception {
        Phone.pressUntil(Phone.BACK, "the game screen", () -> GameUtil.currentScreen == g);
    }

    static void loaded(int state) throws Exception {
        Phone.until("the save loaded", () -> g.placeCode == state && !GameCanvas.loadRequested && !GameCanvas.loadingSave
                && GameUtil.currentScreen == g);
        Phone.frames(3);
    }

    static void newGameToTown() throws Exception {
        Phone.start();
        g = Phone.game;
        Phone.pressUntil(Phone.SELECT, "the title", () -> g.placeCode == 1);
        Phone.pressUntil(Phone.SELECT, "the main menu", () -> GameCanvas.titlePhase == 4 && !GameCanvas.loadRequested);
        Phone.key(Phone.SELECT);
        Phone.until("the prologue", () -> g.placeCode == 2);
        Phone.pressUntil(Phone.BACK, "the house", () -> g.placeCode == 256 && GameUtil.currentScreen != g);
        Phone.pressUntil(Phone.BACK, "the town", () -> g.placeCode == 3 && !GameCanvas.loadRequested);
    }

    @Test
    public void savesToTwoSlotsAndLoadsTownBuildingAndFishingSaves() throws Exception {
        newGameToTown();
        // Entering town 0 wrote the autosave slot 2 (record 3) with the town state.
        int[] auto = record(2);
        assertNotNull(auto);
        assertEquals(3, auto[0]);
        assertNull(record(0));
        byte[] autoBytes = GameUtil.loadRecord("fishsave", 2);
        RecordStore store = RecordStore.openRecordStore("fishsave", false);
        assertEquals(3, store.getNumRecords());
        assertArrayEquals(autoBytes, store.getRecord(3));
        store.closeRecordStore();

        // Town 1 (place 2 of town 0), with some player data to carry through the record.
        Phone.pressUntil(Phone.RIGHT, "place 2", () -> field("townCursor") == 2);
        Phone.key(Phone.SELECT);
        Phone.until("town 1", () -> g.placeCode == 3 && field("currentTown") == 1 && !GameCanvas.loadRequested);
        PlayerState.gold = 1111;
        PlayerState.score = 77;
        PlayerState.level = 5;
        PlayerState.getEquipSlots()[0] = Item.create(3, 1, 0, true);
        PlayerState.slotValues[0] = 3;
        Item fish = Item.create(1, 1, 0, true);
        fish.quality = 2;
        fish.fishLength = 1234;
        PlayerState.getBag().addElement(fish);
        PlayerState.aquariumFish[1] = Item.findMatching(2, -1, 0, -1, true)[0];
        PlayerState.questFlags[3] = 3;
        PlayerState.caughtSpecies[5] = true;
        PlayerState.questSlots[0] = 4;

        // Load lists three slots; an empty one does nothing.
        system(2);
        assertArrayEquals(new String[] {GameUtil.readString(29), GameUtil.readString(29),
                GameUtil.readString(16) + "\\" + caption(auto[7], auto[8])}, slotCaptions());
        pick(1);
        assertFalse(GameCanvas.loadRequested);
        closeToGame();

        // Save lists two slots; an empty slot saves at once and its caption follows.
        system(1);
        assertEquals(2, slotCaptions().length);
        pick(0);
        assertEquals(caption(8, 77), slotCaptions()[0]);
        byte[] townSave = GameUtil.loadRecord("fishsave", 0);
        assertArrayEquals(townSave, g.serializeSave());
        closeToGame();

        // Back in town 0 the autosave is written again, now with the new data.
        Phone.key(Phone.BACK);
        Phone.until("town 0", () -> g.placeCode == 3 && field("currentTown") == 0 && !GameCanvas.loadRequested);
        assertEquals(1111, record(2)[9]);

        // The bait spot (town 0, place 4): save to slot 1.
        Phone.pressUntil(Phone.RIGHT, "place 4", () -> field("townCursor") == 4);
        Phone.key(Phone.SELECT);
        Phone.until("the bait spot", () -> g.placeCode == 4096 && !GameCanvas.loadRequested);
        closeToGame();
        PlayerState.gold = 2222;
        system(1);
        pick(1);
        assertEquals(4096, record(1)[0]);
        closeToGame();

        // Load the town-1 save there: town 1 and the saved data come back, the caught fish with
        // its size label; this load does not rewrite the autosave.
        PlayerState.gold = 5;
        byte[] autoBefore = GameUtil.loadRecord("fishsave", 2);
        system(2);
        pick(0);
        loaded(3);
        assertEquals(1, field("currentTown"));
        assertEquals(1111, PlayerState.gold);
        assertEquals(8, PlayerState.getTotalLevel());
        assertEquals(GameUtil.readString(147) + fish.name + " (12.34cm)", ((Item) PlayerState.getBag().lastElement()).label);
        assertArrayEquals(townSave, g.serializeSave());
        assertArrayEquals(autoBefore, GameUtil.loadRecord("fishsave", 2));

        // Town 0, the quay, a spot, and fishing (state 4).
        Phone.key(Phone.BACK);
        Phone.until("town 0", () -> g.placeCode == 3 && field("currentTown") == 0 && !GameCanvas.loadRequested);
        Phone.pressUntil(Phone.RIGHT, "place 3", () -> field("townCursor") == 3);
        Phone.key(Phone.SELECT);
        Phone.until("the quay", () -> g.placeCode == 2048 && !GameCanvas.loadRequested);
        Phone.pressUntil(Phone.SELECT, "the quay menu", () -> PlayerState.quayIntroStep == 99 && field("portraitIndex") == 3);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        Phone.key(Phone.SELECT);
        Phone.until("fishing", () -> g.placeCode == 4 && !GameCanvas.loadRequested);
        Phone.until("the tutorial question", () -> GameUtil.currentScreen instanceof MenuWidget);
        Phone.frames(2); // the frame that asked goes on to read keys
        Phone.key(Phone.BACK); // no tutorial
        Phone.until("the spot", () -> GameUtil.currentScreen == g);
        PlayerState.gold = 3333;
        // Saving over a used slot asks first: No keeps the old save, Yes writes over it.
        system(2);
        pick(0);
        assertEquals(5, screen().menuType);
        Phone.key(Phone.BACK);
        assertArrayEquals(townSave, GameUtil.loadRecord("fishsave", 0));
        pick(0);
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(4, record(0)[0]);
        assertEquals(3333, record(0)[9]);
        byte[] fishingSave = g.serializeSave();
        assertArrayEquals(fishingSave, GameUtil.loadRecord("fishsave", 0));
        closeToGame();

        // Load the bait-spot save while fishing (the system page has seven rows there).
        system(3);
        pick(1);
        loaded(4096);
        assertEquals(2222, PlayerState.gold);
        assertEquals(4096, field("placeBit"));

        // Back to the title; "continue" lists the three slots and loads the fishing save.
        PlayerState.gold = 9;
        system(5);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.until("the main menu", () -> g.placeCode == 1 && !GameCanvas.loadRequested);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        assertEquals(caption(8, 77), slotCaptions()[0]);
        assertEquals(3, slotCaptions().length);
        pick(0);
        loaded(4);
        assertEquals(3333, PlayerState.gold);
        assertEquals(PlayerState.currentSpot, field("chosenSpot"));
        assertArrayEquals(fishingSave, g.serializeSave());

        // The third slot loads the autosave: town 0.
        byte[] autoSave = GameUtil.loadRecord("fishsave", 2);
        system(3);
        pick(2);
        loaded(3);
        assertEquals(0, field("currentTown"));
        assertArrayEquals(autoSave, g.serializeSave());

        // A record cut short after its header ends its load on the main menu.
        GameUtil.saveRecord("fishsave", 1, java.util.Arrays.copyOf(GameUtil.loadRecord("fishsave", 1), 40));
        system(2);
        pick(1);
        Phone.until("the main menu", () -> g.placeCode == 1 && GameCanvas.titlePhase == 4 && !GameCanvas.loadRequested
                && !GameCanvas.loadingSave && GameUtil.currentScreen == g);

        // On the next start the captions come from the records' headers, the menu opens on
        // "continue", and the settings come back from "fishSetting".
        GameCanvas.menuRow = 0;
        byte[] setting = GameUtil.loadRecord("fishSetting", 0);
        GameState.settings[1] = (setting[1] + 1) % 3;
        new GameCanvas();
        assertEquals(setting[1], GameState.settings[1]);
        Field slots = GameCanvas.class.getDeclaredField("saveSlots");
        slots.setAccessible(true);
        assertArrayEquals(new String[] {caption(8, 77), caption(8, 77), GameUtil.readString(16) + "\\" + caption(8, 77)},
                (String[]) slots.get(null));
        assertEquals(1, GameCanvas.menuRow);
    }
}
