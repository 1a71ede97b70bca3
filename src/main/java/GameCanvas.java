/*
 * Acts as the main game screen, routing each key press, per-frame update and paint call on a
 * numeric state read from the base class. When loadPending is set, update runs one
 * resource-loading step for the current state instead of the game logic, and render draws nothing.
 * While suspended, only the common and suspended updates run and nothing is painted. It also works
 * out quest progress from PlayerState: updateQuestMarkers turns inventory counts into per-location
 * markers, and checkQuests picks a quest to finish or offer here and switches to the quest scene.
 * Most of its state is static and shared with other classes, which read and write fields such as
 * loadPending, loadStep, offsetX and resultCode directly.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most fields are reached only through methods of this screen not shown here. The statics outlive
 * any single instance and hold values between states.
 */
public final class GameCanvas extends GameUtil {
    public static int saveSlot;
    public static boolean hasSave;
    public static String playerName;
    public static GameCanvas instance;
    public static int viewWidth;
    public static int viewHeight;
    public static int currentStage;
    public static int menuState;
    public int[] questMarkers;
    public boolean mainQuest;
    public int questDialogStep;
    public int questDialogMode = 0;
    public int focusIndex = 0;
    public int hoverIndex = 0;
    public int subState = 0;
    public int pageIndex = 0;
    public int cursorX = 0;
    public int cursorY = 0;
    public int barTop = 0;
    public int stateSelect;
    private String[] labels;
    private static Image[] iconImages = new Image[6];
    private Image backgroundImage;
    public static int clickX;
    public static int clickY;
    /**
     * Starts at -2 instead of 0, so it differs from any real selection index the first time it is
     * compared.
     */
    private static int lastSelection = -2;
    private static int selectionTimer;
    private MenuWidget leftMenu;
    private MenuWidget resultInfo;
    private MenuWidget dialogSprite;
    private MenuWidget gaugeItem;
    private MenuWidget buyMenu;
    private MenuWidget backButton;
    private MenuWidget resultList;
    private MenuWidget helpMenu;
    private MenuWidget aboutMenu;
    private MenuWidget confirmYesMenu;
    private MenuWidget confirmNoMenu;
    private MenuWidget confirmPanel;
    private MenuWidget confirmTitle;
    private MenuWidget hintMenu;
    public static String introText;
    public static int introFrames;
    public static int blinkCounter;
    public static boolean isSoundOn = true;
    private Image[] menuImages;
    private boolean menuOpen;
    private boolean listOpen;
    private boolean listScrolled;
    private boolean dialogOpen;
    private boolean hintOpen;
    private static Image[] arrowImages;
    private String[] menuLabels;
    private int menuIndex;
    private int menuTop;
    private int menuCount;
    private Item selectedItem;
    private Vector itemList;
    private Image itemIconImage;
    private Vector filteredItems;
    private Item[] displayedItems;
    private Vector sortedItems;
    private int listIndex;
    private int listTop;
    private int listCount;
    private boolean listChanged;
    private Image listBackground;
    private String[] itemDescriptions;
    private int panX;
    private int panY;
    private int itemIconX;
    private int itemIconY;
    private int itemIconW;
    private int itemIconH;
    private int iconSize;
    private boolean suspended = false;
    public static Image shadowImage;
    private static Image[] fishImages;
    private static Image rodImage;
    private static Image[] lineImages;
    private String[] fishNames;
    private static int waterStage;
    private static int waterIndex;
    /**
     * Four rows of ten coordinates each. The rows are indexed in parallel, so all four must keep
     * the same length.
     */
    public static short[][] buttonCoords = {{156, 148, 76, 80, 160, 22, 65, 59, 170, 172},
            {7, 44, 105, 174, 190, 82, 47, 24, 33, 135}, {40, 187, 191, 191, 39, 87, 82, 59, 37, 37},
            {22, 62, 116, 144, 190, 173, 117, 86, 126, 196}};
    private int tapCount;
    private boolean tapped;
    private MenuWidget backMenu;
    public MenuWidget commandMenu;
    private String[] dayLabels;
    private String[] labelNames;
    private int[][] dailyRolls;
    private static int[] actionWeights;
    private int[] dayRolls;
    public boolean busy;
    /**
     * Five rows of three rising thresholds. Row 0 is all zeros, so the first rank needs nothing.
     */
    private static int[][] rankThresholds = {{0, 0, 0}, {20, 400, 2000}, {100, 800, 5000}, {140, 1500, 10000}, {240, 2000, 15000}};
    private boolean rankChanged;
    private static Image gaugeImage;
    private static Image gaugeFrameImage;
    private static int gaugeX;
    private static int gaugeY;
    public static boolean gaugeActive;
    private static Image[] splashImages;
    private int splashFrame;
    private boolean splashing;
    private int hookX;
    private int hookY;
    private int hookDepth;
    private int hookSpeed;
    private int lineLength;
    private int tension;
    private boolean hooked;
    private int reelCount;
    private int reelTimer;
    private Item hookedItem;
    private int[][] fishTable;
    public int damageDealt;
    public int damageTaken;
    public int healDealt;
    public int itemDropCount;
    public int experienceGain;
    public int goldGain;
    public int dropRate;
    public int firstLine;
    public int catchCount;
    public int missCount;
    public int bonusCount;
    public int totalScore;
    /**
     * Each row rises and ends at 100, and the rows have different lengths (4, 5 and 6). Code that
     * reads them must use the row's own length, not a fixed count.
     */
    public static final int[][] dropChances = {{70, 90, 99, 100}, {20, 90, 98, 99, 100}, {10, 25, 95, 96, 97, 100}};
    public int locationId;
    private int[][][] spawnTable;
    private static Image[] effectImages;
    private static Image cursorImage;
    private int effectFrame;
    private int[][] effectPositions;
    private int[][] effectVelocities;
    private static boolean effectsOn;
    private static int effectX;
    private static int effectY;
    private static Image popupImage;
    private static Image popupFrameImage;
    private static int[] popupValues = new int[6];
    private static boolean[] popupFlags = new boolean[3];
    private static int popupX;
    private static int popupY;
    private static int popupTimer;
    private static boolean popupVisible;
    private static Image[] bubbleImages;
    private static int bubbleX;
    private static int bubbleY;
    private static int bubbleFrame;
    private static boolean bubblesOn;
    private Image waterImage;
    private static int[][] bubblePositions = new int[6][2];
    private static boolean[] bubbleActive = new boolean[6];
    private static int[] bubbleTimers = new int[6];
    private int[] slotCosts;
    private int slotCount;
    private Item[] shopItems;
    private Item[] bagItems;
    private static Item[] catchItems = new Item[10];
    private static Image[] shopImages;
    private static int shopX;
    private static int shopY;
    private static boolean shopOpen;
    private static int shopIndex;
    private static boolean shopChanged;
    private static Image[] priceImages;
    private int tileCols;
    private int tileRows;
    private Image endingImage;
    private Image cellImage;
    public int fishingPhase;
    private int phaseTimer;
    private int castPower;
    private int castDistance;
    private int castAngle;
    private int castFrame;
    public int floatX;
    public int floatY;
    private int floatFrame;
    public static int[][] rodStats;
    private int fishX;
    private int fishY;
    private int fishTargetX;
    private int fishTargetY;
    private int fishSpeed;
    private int fishDirection;
    private int fishFrame;
    private int fishSize;
    private int fishKind;
    private int fishStamina;
    private boolean fishBiting;
    private int biteTimer;
    private int biteCount;
    private static boolean soundLoaded;
    private static int soundIndex;
    private static int soundVolume;
    private static byte[] soundData;
    private static int musicIndex;
    private static byte[] musicData;
    private static int musicLength;
    private boolean reeling;
    private int reelSpeed;
    private int reelPosition;
    private int reelTarget;
    private boolean lineBroken;
    private int breakTimer;
    private int escapeTimer;
    public Item caughtItem;
    private static int[][] levelTable;
    private int[][] catchRecords;
    private int recordIndex;
    private int recordTop;
    private int recordCount;
    private boolean recordsChanged;
    public static int resultCode;
    private int waveOffset;
    private int wavePhase;
    private int waveSpeed;
    private int waveHeight;
    private int cloudX;
    private int cloudSpeed;
    private int sunY;
    private int skyColor;
    private int waterColor;
    private int horizonY;
    private int shoreX;
    private int boatX;
    private int boatY;
    private int boatFrame;
    private int playerX;
    private int playerY;
    private int playerFrame;
    private static int weatherIndex;
    private static int weatherTimer;
    private static int rainCount;
    private static int rainSpeed;
    private static int windX;
    private static int windY;
    private static int fogLevel;
    private static int lightning;
    private static int lightningTimer;
    private static int skyFrame;
    private static int tideLevel;
    private static int tideTimer;
    // RGB colours per stage
    private static final int[][][] stageColors;
    /**
     * Five stages of fourteen four-value rows. Stage 0 is all zeros. In the other stages row 1 is
     * zeros, and from row 2 on the values grow step by step.
     */
    private static final int[][][] rodBendOffsets;
    public static int canvasWidth;
    public static int canvasHeight;
    private static Image backgroundTile;
    public MenuWidget activePanel;
    public MenuWidget infoPanel;
    public int panelIndex;
    public boolean panelShown;
    private int panelX;
    private int panelY;
    private int panelScroll;
    private int panelTimer;
    public static int offsetX;
    public static int offsetY;
    public static boolean overlayShown;
    private int overlayTimer;
    public MenuWidget infoMenu;
    public MenuWidget headerPanel;
    public MenuWidget statusPanel;
    public MenuWidget scorePanel;
    public MenuWidget levelPanel;
    public MenuWidget timePanel;
    public MenuWidget moneyPanel;
    private MenuWidget messagePanel;
    private String[] messages;
    private MenuWidget shopMenu;
    private MenuWidget sellMenu;
    private MenuWidget buyPanel;
    private MenuWidget pricePanel;
    private MenuWidget itemPanel;
    private MenuWidget detailPanel;
    private MenuWidget countPanel;
    private MenuWidget totalPanel;
    private MenuWidget yesButton;
    private MenuWidget noButton;
    private int shopCursor;
    private int[] shopPrices;
    private MenuWidget rankPanel;
    private MenuWidget recordPanel;
    private MenuWidget titlePanel;
    public static String versionText;
    private static String[] helpTexts;
    public MenuWidget leftSoftKey;
    public MenuWidget rightSoftKey;
    public MenuWidget[] menuItems;
    public static DataInputStream resourceStream;
    public static byte[] resourceData;
    public static int resourceOffset;
    public static boolean questCheckPending;
    public static int resourceLength;
    public static boolean resourcesLoaded;
    public static int resourceIndex;
    public static Image[] sharedImages;
    public static Image sharedImage;
    public static boolean sharedLoaded;

    static {
        int[] offsets = {0, 80, 0, 140, 80};
        // Rows have uneven lengths: rows 0–9 hold three values, rows 10–13 hold four, and row 14
        // holds one. Readers must index each row by its own shape.
        levelTable = new int[][]{{3, 60, 0}, {19, 60, 1}, {19, 65, 1}, {15, 65, 2}, {15, 70, 2}, {15, 70, 2}, {31, 75, 3},
                {31, 75, 3}, {31, 80, 3}, {31, 85, 4}, {30, 40, 50, 50}, {40, 55, 70, 70}, {55, 75, 85, 85},
                {75, 85, 95, 95}, {100}};
        // -1 means no weather index has been chosen yet.
        weatherIndex = -1;
        stageColors = new int[][][]{{{144, 196, 242}, {45, 135, 205}, {60, 146, 216}, {27, 125, 198}, {99, 164, 232},
                {75, 154, 218}, {60, 146, 216}},
                {{140, 161, 241}, {57, 95, 226}, {78, 110, 233}, {44, 85, 220}, {94, 124, 232}, {71, 106, 225},
                {75, 109, 222}},
                {{248, 198, 142}, {113, 68, 32}, {142, 88, 44}, {176, 114, 62}, {212, 159, 116}, {113, 68, 32},
                {113, 68, 32}},
                {{146, 177, 231}, {77, 127, 175}, {77, 127, 175}, {37, 104, 158}, {126, 160, 217}, {126, 160, 217},
                {126, 160, 217}},
                {{148, 138, 123}, {145, 134, 119}, {132, 118, 100}, {119, 103, 82}, {148, 138, 123}, {148, 138, 123},
                {132, 118, 100}}};
        rodBendOffsets = new int[][][]{{{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0},
                {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0},
                {0, 0, 0, 0}},
                {{-47, -33, -24, -22}, {0, 0, 0, 0}, {6, -4, 3, -2}, {14, -8, 6, -4}, {22, -11, 10, -5},
                {30, -13, 15, -6}, {38, -14, 19, -7}, {46, -14, 23, -7}, {54, -14, 27, -7}, {62, -13, 31, -6},
                {70, -11, 36, -5}, {78, -8, 40, -4}, {86, -4, 43, -2}, {92, 0, 46, 0}},
                {{-47, -36, -24, -25}, {0, 0, 0, 0}, {6, -4, 3, -2}, {14, -8, 6, -4}, {22, -11, 10, -5},
                {30, -13, 15, -6}, {38, -14, 19, -7}, {46, -14, 23, -7}, {54, -14, 27, -7}, {62, -13, 31, -6},
                {70, -11, 36, -5}, {78, -8, 40, -4}, {86, -4, 43, -2}, {92, 0, 46, 0}},
                {{-47, -36, -24, -25}, {0, 0, 0, 0}, {6, -4, 3, -2}, {14, -8, 6, -4}, {22, -11, 10, -5},
                {30, -13, 15, -6}, {38, -14, 19, -7}, {46, -14, 23, -7}, {54, -14, 27, -7}, {62, -13, 31, -6},
                {70, -11, 36, -5}, {78, -8, 40, -4}, {86, -4, 43, -2}, {92, 0, 46, 0}},
                {{-47, -33, -24, -22}, {0, 0, 0, 0}, {6, -4, 3, -2}, {14, -8, 6, -4}, {22, -11, 10, -5},
                {30, -13, 15, -6}, {38, -14, 19, -7}, {46, -14, 23, -7}, {54, -14, 27, -7}, {62, -13, 31, -6},
                {70, -11, 36, -5}, {78, -8, 40, -4}, {86, -4, 43, -2}, {92, 0, 46, 0}}};
        overlayShown = false;
    }

    /**
     * Gives the key to a state-specific handler first, then checks the debug and toggle keys.
     * Those checks use the same keyCode, so one press can reach both.
     */
    public final void handleKey(int keyCode, int gameAction) {
        // Only the 4096 state has its own key handler. Every other state reads input through the
        // shared input object during update.
        switch (pendingValue) {
            case 4096:
                handleFishingTap(keyCode, gameAction);
                break;
            default:
                break;
        }
        // Debug keys, active only while cheats are enabled
        if (GameState.cheatMode) {
            if (currentScreen == this && pendingValue == 3) {
                // Key codes 48–57 are the MIDP codes for the digit keys, so these are the 1, 3 and
                // 9 keys. Input is cleared first so the same press is not also handled as a normal
                // action later.
                if (keyCode == 49) {
                    canvas.clearKeys();
                    PlayerState.addLevel(10);
                } else if (keyCode == 51) {
                    canvas.clearKeys();
                    PlayerState.addScore(100);
                } else if (keyCode == 57) {
                    canvas.clearKeys();
                    PlayerState.addGold(100000);
                }
            } else if (currentScreen == this && pendingValue == 4 && state == 7 && canvas.isPressed(128)) {
                resultCode = 2;
                endTurn();
                canvas.clearKeys();
            }
        }
        // The toggle is checked after the debug block. A press that turns cheats on does not also
        // fire a cheat, and the new setting takes effect from the next key.
        if (GameState.cheatEnabled && currentScreen == this && pendingValue == 3 && keyCode == 48) {
            GameState.cheatMode = !GameState.cheatMode;
        }
    }

    public final void update() {
        // A pending state change loads the resources of the new state first
        if (exitRequested) {
            // The running scene is stopped and input cleared before loading, so no scene or stale
            // key press carries into the new state.
            GameState.stopMusic();
            canvas.clearKeys();
            // The overlay load returns early, skipping the reset of suspended and the second input
            // clear below.
            if (hasSave) {
                stepSaveLoad(pendingAction);
                return;
            }
            switch (pendingValue) {
                case 1:
                    enterScreen(pendingAction);
                    break;
                case 2:
                case 5:
                    enterScreen2(pendingAction);
                    break;
                case 3:
                    loadMode(pendingAction);
                    break;
                case 4:
                    // Fishing loads by fishingLevel rather than loadStep. After that load, the
                    // quest markers are recomputed once if a check was requested.
                    loadStage(lastPhase);
                    if (questCheckPending) {
                        updateQuestMarkers();
                        questCheckPending = false;
                    }
                    break;
                case 6:
                    setupMode(pendingAction);
                    break;
                case 256:
                case 512:
                case 1025:
                case 1026:
                case 1028:
                case 1032:
                case 1040:
                case 2048:
                case 4096:
                    // All the water states share one loader keyed by waterStage rather than by the
                    // state value.
                    enterBuilding(townCursor);
                    break;
                default:
                    break;
            }
            // Input is cleared again after the load, so keys pressed while resources were loading
            // are dropped.
            suspended = false;
            canvas.clearKeys();
            return;
        }
        // updateCommon runs every non-loading frame, including suspended ones.
        update2();
        if (suspended) {
            resetGame2();
            return;
        }
        switch (pendingValue) {
            case 1:
                handleInput();
                return;
            case 2:
            case 5:
                updateEnding();
                return;
            case 3:
                updateTown();
                return;
            case 4:
                updateGame();
                break;
            case 6:
                handleInput2();
                return;
            case 7:
                updateSplash();
                return;
            // These states have no per-frame logic here. They are only painted, and 4096's keys
            // arrive through handleKey.
            case 256:
                return;
            case 512:
            case 1025:
            case 1026:
            case 1028:
            case 1032:
            case 1040:
                return;
            case 2048:
                updateShop();
                return;
            case 4096:
                updateInput();
                return;
            default:
                break;
        }
    }

    /**
     * Paints only when no load is pending and the screen is not suspended. Each state maps to one
     * paint method, matching the update dispatch.
     */
    public final void paint(Graphics graphics) {
        if (exitRequested) {
            // Input is also cleared while painting during a load, so no key press survives a
            // loading frame.
            canvas.clearKeys();
            return;
        }
        if (suspended) {
            return;
        }
        switch (pendingValue) {
            case 1:
                paintMenu(graphics);
                return;
            case 2:
            case 5:
                paintEnding(graphics);
                return;
            case 3:
                drawTown(graphics);
                return;
            case 4:
                drawGame(graphics);
                break;
            case 6:
                drawHud(graphics);
                return;
            case 7:
                paintSplash(graphics);
                return;
            case 256:
                drawBuilding(graphics);
                return;
            case 512:
            case 1025:
            case 1026:
            case 1028:
            case 1032:
            case 1040:
                // All six menu states share one painter and pass it the same fixed value.
                drawBackground(graphics, 1056864);
                return;
            case 2048:
                drawShop(graphics);
                return;
            case 4096:
                drawFishingScene(graphics);
                return;
            default:
                break;
        }
    }

    // Recomputes quest progress and the marker (0 none, 1 open, 2 done) shown for each of the ten locations
    public final void updateQuestMarkers() {
        questMarkers = null;
        questMarkers = new int[10];
        for (int quest = 0; quest < PlayerState.questFlags.length; quest++) {
            // A quest whose questData[5] is not -1 drops back from 2 to 1, so its requirements are
            // counted again on every call. A quest that no longer meets them loses its completed
            // status.
            if (PlayerState.questFlags[quest] == 2 && PlayerState.questData[quest][5] != -1) {
                PlayerState.questFlags[quest] = 1;
            }
            if (PlayerState.questFlags[quest] == 1) {
                int targetType = PlayerState.questData[quest][6];
                int targetId = PlayerState.questData[quest][7];
                int targetGrade = PlayerState.questData[quest][8];
                int requiredCount = PlayerState.questData[quest][9];
                int secondaryId = PlayerState.questData[quest][10];
                int requiredSecondary = PlayerState.questData[quest][12];
                int count = 0;
                // With no secondary target the count stays -1. In that case the test below passes
                // only if requiredSecondary is -1 or lower.
                int secondaryCount = secondaryId == -1 ? -1 : 0;
                // Category 3 quests count matching entries in the collection. Any other category
                // counts inventory items whose category equals questData[5].
                if (PlayerState.questData[quest][5] == 3) {
                    int size = PlayerState.getItemList().size();
                    for (int i = 0; i < size; i++) {
                        Item item;
                        if ((item = PlayerState.getItemAt(i)).type == targetType && item.id == targetId) {
                            // Types 9 and 5 are stacked, so the count is replaced by that item's
                            // amount rather than added. If several such entries match, the last
                            // one wins.
                            if (item.type != 9 && item.type != 5) {
                                count++;
                            } else {
                                count = item.count;
                            }
                        }
                        if (item.type == targetType && item.id == secondaryId && secondaryCount != -1) {
                            secondaryCount++;
                        }
                    }
                } else {
                    Vector inventory = PlayerState.getBag();
                    for (int i = 0; i < inventory.size(); i++) {
                        Item item;
                        if ((item = (Item) inventory.elementAt(i)).category == PlayerState.questData[quest][5] && item.id == targetId
                                && (targetGrade == -1 || item.quality == targetGrade)) {
                            count++;
                        }
                    }
                }
                if (count >= requiredCount && secondaryCount >= requiredSecondary) {
                    PlayerState.questFlags[quest] = 2;
                }
            } else if (PlayerState.questFlags[quest] == 0 && pendingValue == 3 && (PlayerState.questData[quest][1] == -1 || PlayerState.questFlags[PlayerState.questData[quest][1]] == 3)
                    && (PlayerState.questData[quest][0] == 0 || PlayerState.questData[quest][0] == 1 && PlayerState.getTotalLevel() >= PlayerState.questData[quest][2])) {
                int startLocation;
                // A location is a single bit. Values from 256 up map to slots 0–4, and lower
                // values map to slots 5–9. For example, 1024 >> 2 == 256 gives slot 2, and 4 >> 2
                // == 1 gives slot 7. A value with more than one bit set matches no slot.
                if ((startLocation = PlayerState.questData[quest][3]) >= 256) {
                    for (int slot = 0; slot < 5; slot++) {
                        // An open marker never replaces a done marker already set for that slot.
                        if (startLocation >> slot == 256 && questMarkers[slot] != 2) {
                            questMarkers[slot] = 1;
                        }
                    }
                } else if (startLocation < 256) {
                    for (int slot = 0; slot < 5; slot++) {
                        if (startLocation >> slot == 1 && questMarkers[slot + 5] != 2) {
                            questMarkers[slot + 5] = 1;
                        }
                    }
                }
            }
            // This also runs for a quest that reached flag 2 earlier in this same pass. Its end
            // location then shows done, overriding any open marker.
            if (PlayerState.questFlags[quest] == 2) {
                int endLocation;
                if ((endLocation = PlayerState.questData[quest][4]) >= 256) {
                    for (int slot = 0; slot < 5; slot++) {
                        if (endLocation >> slot == 256) {
                            // For these two pairs of playerInfo[0] value and slot, the marker is
                            // cleared to 0 instead of being set to done.
                            if (PlayerState.slotItemIds[0] == 9 && slot == 3 || PlayerState.slotItemIds[0] == 5 && slot == 1) {
                                questMarkers[slot] = 0;
                            } else {
                                questMarkers[slot] = 2;
                            }
                        }
                    }
                } else if (endLocation < 256) {
                    for (int slot = 0; slot < 5; slot++) {
                        if (endLocation >> slot == 1) {
                            questMarkers[slot + 5] = 2;
                        }
                    }
                }
            }
        }
    }

    // Looks for a quest to finish or to offer at the current location
    public final void checkQuests() {
        for (int quest = 0; quest < PlayerState.questData.length; quest++) {
            // Before the location is checked, mainQuest is set from the quest type: 0 gives true
            // and 1 gives false.
            if (PlayerState.questFlags[quest] == 2 && pendingValue != 4) {
                if (PlayerState.questData[quest][0] == 0) {
                    facingRight = true;
                } else if (PlayerState.questData[quest][0] == 1) {
                    facingRight = false;
                }
                // Finishing requires standing at the end location, questData[4]. Dialog mode 1 is
                // chosen only for a type 0 quest whose questData[2] is 0.
                if (PlayerState.questData[quest][4] == menuType) {
                    subState = 0;
                    PlayerState.bonusPoints = quest;
                    PlayerState.isSaving = true;
                    if (PlayerState.questData[quest][2] == 0 && facingRight) {
                        subState = 1;
                    }
                    break;
                }
                // On a location mismatch both flags are reset, so a value left over from an
                // earlier quest in the loop does not leak into the result.
                facingRight = false;
                PlayerState.isSaving = false;
            } else if (PlayerState.questFlags[quest] == 0 && pendingValue != 4) {
                if (PlayerState.questData[quest][0] == 0) {
                    // A main quest is offered at its start location once its prerequisite is -1 or
                    // has flag 3. Unlike side quests, no level is required.
                    if ((PlayerState.questData[quest][1] == -1 || PlayerState.questFlags[PlayerState.questData[quest][1]] == 3) && PlayerState.questData[quest][3] == menuType) {
                        questDialogMode = 0;
                        facingRight = true;
                        questDialogStep = 0;
                        PlayerState.bonusPoints = quest;
                        PlayerState.isLoaded = true;
                        break;
                    }
                } else if (PlayerState.questData[quest][0] == 1 && (PlayerState.questData[quest][1] == -1 || PlayerState.questFlags[PlayerState.questData[quest][1]] == 3)
                        && PlayerState.getTotalLevel() >= PlayerState.questData[quest][2] && PlayerState.questData[quest][3] == menuType) {
                    questDialogMode = 0;
                    facingRight = false;
                    questDialogStep = 0;
                    PlayerState.bonusPoints = quest;
                    PlayerState.isLoaded = true;
                    break;
                }
            }
        }
        // Remember the current scene and switch to the quest scene
        if ((PlayerState.isLoaded || PlayerState.isSaving) && GameState.savedScene == -1) {
            GameState.savedScene = GameState.sceneIndex;
            GameState.playScene(7, true);
        }
    }
}
