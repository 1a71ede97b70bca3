/*
 * Acts as the main game screen, routing each key press, per-frame update and paint call on a
 * numeric state read from the base class. When loadRequested is set, update runs one
 * resource-loading step for the current state instead of the game logic, and render draws nothing.
 * While endingPending is set, only the quest dialog runs before the ending and nothing is
 * painted. It also works out quest progress from PlayerState: updateQuestMarkers turns inventory
 * counts into per-location markers, and checkQuests picks a quest to finish or offer here and
 * switches to the quest scene.
 * Most of its state is static and shared with other classes, which read and write fields such as
 * loadRequested, pendingAction, offsetX and resultCode directly.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import java.io.InputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * Most fields are reached only through methods of this screen not shown here. The statics outlive
 * any single instance and hold values between states.
 */
public final class GameCanvas extends GameUtil {
    public static int saveSlot;
    public static boolean loadingSave;
    public static String playerName;
    public static GameCanvas instance;
    public static int viewWidth;
    public static int viewHeight;
    public static int dialogPrefix;
    public static int questOfferState;
    public int[] questMarkers;
    public boolean mainQuest;
    public int questDialogStep;
    public int questDialogMode = 0;
    public int focusIndex = 0;
    public int quayIntroEnd = 0;
    public int questDialogPhase = 0;
    public int speakerIndex = 0;
    public int panelBoxWidth = 0;
    public int panelBoxHeight = 0;
    public int panelBoxTop = 0;
    public int stateSelect;
    private String[] labels;
    private static Image[] iconImages = new Image[6];
    private Image backgroundImage;
    public static int gridCellWidth;
    public static int gridCellHeight;
    /**
     * Starts at -2 instead of 0, so it differs from any real selection index the first time it is
     * compared.
     */
    private static int lastSelection = -2;
    private static int selectionTimer;
    private MenuWidget exitDialog;
    private MenuWidget recipeInfo;
    private MenuWidget dialogSprite;
    private MenuWidget gaugeItem;
    private MenuWidget buyMenu;
    private MenuWidget pageTabs;
    private MenuWidget recipeList;
    private MenuWidget backToTitleDialog;
    private MenuWidget aboutMenu;
    private MenuWidget confirmYesMenu;
    private MenuWidget confirmNoMenu;
    private MenuWidget confirmPanel;
    private MenuWidget confirmTitle;
    private MenuWidget helpPageTabs;
    public static String introText;
    public static int introFrames;
    public static int blinkCounter;
    public static boolean mainMenuVisible = true;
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
    private boolean endingPending = false;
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
    public int decorSlotCursor;
    public int decorGridCursor;
    public int healDealt;
    public int textTop;
    public int firstLineY;
    public int rowsShown;
    public int scrollTime;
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
    private static Image[] logoImages;
    private static Image focusFishImage;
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
    private int[] shortfallColors;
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
    private int tutorialPresses;
    private boolean lineBroken;
    private int breakTimer;
    private int zoneHoldCount;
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
    public MenuWidget overwriteDialog;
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
    private static String[] placeNames;
    public MenuWidget leftSoftKey;
    public MenuWidget rightSoftKey;
    public MenuWidget[] slotButtons;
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
        fightTable = new int[][]{{3, 60, 0}, {19, 60, 1}, {19, 65, 1}, {15, 65, 2}, {15, 70, 2}, {15, 70, 2}, {31, 75, 3},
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
        switch (placeCode) {
            case 4096:
                handleFishingTap(keyCode, gameAction);
                break;
            default:
                break;
        }
        // Debug keys, active only while cheats are enabled
        if (GameState.cheatMode) {
            if (currentScreen == this && placeCode == 3) {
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
            } else if (currentScreen == this && placeCode == 4 && state == 7 && canvas.isPressed(128)) {
                fightState = 2;
                endTurn();
                canvas.clearKeys();
            }
        }
        // The toggle is checked after the debug block. A press that turns cheats on does not also
        // fire a cheat, and the new setting takes effect from the next key.
        if (GameState.cheatEnabled && currentScreen == this && placeCode == 3 && keyCode == 48) {
            GameState.cheatMode = !GameState.cheatMode;
        }
    }

    public final void update() {
        // A pending state change loads the resources of the new state first
        if (loadRequested) {
            // The running scene is stopped and input cleared before loading, so no scene or stale
            // key press carries into the new state.
            GameState.stopMusic();
            canvas.clearKeys();
            // The overlay load returns early, skipping the reset of endingPending and the second input
            // clear below.
            if (loadingSave) {
                stepSaveLoad(pendingAction);
                return;
            }
            switch (placeCode) {
                case 1:
                    enterScreen(pendingAction);
                    break;
                case 2:
                case 5:
                    loadStory(pendingAction);
                    break;
                case 3:
                    loadMode(pendingAction);
                    break;
                case 4:
                    // Fishing loads by chosenSpot rather than pendingAction. After that load, the
                    // quest markers are recomputed once if a check was requested.
                    loadStage(chosenSpot);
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
            endingPending = false;
            canvas.clearKeys();
            return;
        }
        // updateQuestDialog runs every non-loading frame, also while endingPending is set.
        updateQuestDialog();
        if (endingPending) {
            startEnding();
            return;
        }
        switch (placeCode) {
            case 1:
                handleInput();
                return;
            case 2:
            case 5:
                updateStory();
                return;
            case 3:
                updateTown();
                return;
            case 4:
                updateGame();
                break;
            case 6:
                updateAquarium();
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
     * Paints only when no load is pending and no ending is pending. Each state maps to one
     * paint method, matching the update dispatch.
     */
    public final void paint(Graphics graphics) {
        if (loadRequested) {
            // Input is also cleared while painting during a load, so no key press survives a
            // loading frame.
            canvas.clearKeys();
            return;
        }
        if (endingPending) {
            return;
        }
        switch (placeCode) {
            case 1:
                paintMenu(graphics);
                return;
            case 2:
            case 5:
                paintStory(graphics);
                return;
            case 3:
                drawTown(graphics);
                return;
            case 4:
                drawGame(graphics);
                break;
            case 6:
                drawAquarium(graphics);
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
            } else if (PlayerState.questFlags[quest] == 0 && placeCode == 3 && (PlayerState.questData[quest][1] == -1 || PlayerState.questFlags[PlayerState.questData[quest][1]] == 3)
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
                            if (PlayerState.questSlots[0] == 9 && slot == 3 || PlayerState.questSlots[0] == 5 && slot == 1) {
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
            if (PlayerState.questFlags[quest] == 2 && placeCode != 4) {
                if (PlayerState.questData[quest][0] == 0) {
                    isMainQuest = true;
                } else if (PlayerState.questData[quest][0] == 1) {
                    isMainQuest = false;
                }
                // Finishing requires standing at the end location, questData[4]. Dialog mode 1 is
                // chosen only for a type 0 quest whose questData[2] is 0.
                if (PlayerState.questData[quest][4] == placeBit) {
                    questDialogPhase = 0;
                    PlayerState.dialogQuest = quest;
                    PlayerState.deliveringQuest = true;
                    if (PlayerState.questData[quest][2] == 0 && isMainQuest) {
                        questDialogPhase = 1;
                    }
                    break;
                }
                // On a location mismatch both flags are reset, so a value left over from an
                // earlier quest in the loop does not leak into the result.
                isMainQuest = false;
                PlayerState.deliveringQuest = false;
            } else if (PlayerState.questFlags[quest] == 0 && placeCode != 4) {
                if (PlayerState.questData[quest][0] == 0) {
                    // A main quest is offered at its start location once its prerequisite is -1 or
                    // has flag 3. Unlike side quests, no level is required.
                    if ((PlayerState.questData[quest][1] == -1 || PlayerState.questFlags[PlayerState.questData[quest][1]] == 3) && PlayerState.questData[quest][3] == placeBit) {
                        questDialogPhase = 0;
                        isMainQuest = true;
                        questOfferState = 0;
                        PlayerState.dialogQuest = quest;
                        PlayerState.offeringQuest = true;
                        break;
                    }
                } else if (PlayerState.questData[quest][0] == 1 && (PlayerState.questData[quest][1] == -1 || PlayerState.questFlags[PlayerState.questData[quest][1]] == 3)
                        && PlayerState.getTotalLevel() >= PlayerState.questData[quest][2] && PlayerState.questData[quest][3] == placeBit) {
                    questDialogPhase = 0;
                    isMainQuest = false;
                    questOfferState = 0;
                    PlayerState.dialogQuest = quest;
                    PlayerState.offeringQuest = true;
                    break;
                }
            }
        }
        // Remember the current scene and switch to the quest scene
        if ((PlayerState.offeringQuest || PlayerState.deliveringQuest) && GameState.savedScene == -1) {
            GameState.savedScene = GameState.sceneIndex;
            GameState.playScene(7, true);
        }
    }

/*
 * Runs the quest dialogs that offer and complete quests, the startup splash sequence, the intro
 * and main menu screens, and the loading and freeing of menu and shop images. updateQuestDialog
 * is called repeatedly and steps through questDialogPhase, building one dialog widget per call and
 * finally changing the PlayerState quest slots, flags, inventory and gold. The splash and menus
 * are also phase machines: splashStep walks the splash phases, then enterScreen and titlePhase
 * select the intro or main menu that handleInput and paintMenu serve. The release methods null
 * out cached images and labels and request a load with a pending action, so each screen's
 * loading and freeing must be paired.
 */
// Quest dialog flow, splash screens,
// main menu and shop resource handling.

	public static int selectedSlot;
	public static boolean stateFlag;
	public static int curState;
	public static boolean loadRequested;
	public static int pendingAction;
	public int[] itemIds;
	public boolean isMainQuest;
	/**
	 * Step of the quest dialog in updateQuestDialog; reset to 0 when a quest is accepted, refused or
	 * completed.
	 */
	public int questTitleId = 0;
	/**
	 * Text id of the next offer line; dialogEndId is one past the last line to show.
	 */
	public int dialogLineId = 0;
	public int dialogEndId = 0;
	public int questBoxWidth = 0;
	public int questBoxHeight = 0;
	public int questBoxTop = 0;
	/**
	 * Two-digit prefix parsed by getLabel, or -1 when the text has none; it is read right after
	 * each getLabel call.
	 */
	private static Image background;
	/**
	 * Six strips drawn 35 pixels apart behind the intro and main menu.
	 */
	private static Image[] cachedImages = new Image[6];
	private Image overlayImage;
	/**
	 * Screen phase: 1 to 3 mean the intro screen, which paintMenu collapses to 3, and 4 the main
	 * menu.
	 */
	public static int titlePhase;
	/**
	 * Highlighted main menu row, wrapped at both ends.
	 */
	public static int menuRow;
	/**
	 * Splash phase: -2, -1 and 0 show logo images, 1 the language choice and 2 the sound prompt,
	 * after which enterScreen(1) ends the splash.
	 */
	private static int splashStep = -2;
	/**
	 * Time accumulated in the current logo phase; the phase advances at 2500.
	 */
	private static int splashTimer;

	private MenuWidget helpBodyText;


	private Image[] aquaImages;
	private boolean hasDecorType3;
	private boolean hasDecorType1;
	private boolean hasDecorType0;
	private boolean hasDecorType2;
	private boolean shweFlage;
	private Image[] enableImages;
	private String[] cachedTexts;
	private int aquariumPage;
	private Item focusItem;
	private Vector tankFish;
	private Item[] decorItems;
	private Vector carried;
	private int gridCols;
	private boolean inSlots;
	/**
	 * Left alone when -1; otherwise raised by 90 each time the quest dialog returns to backMenu.
	 */
	private int portraitIndex;
	private Image buildingImage;
	public int screenCode;

	public final void updateQuestDialog() {
		// Completion (deliveringQuest) is tested before acceptance (offeringQuest), so when both are set the
		// completion flow runs first.
		if (PlayerState.offeringQuest || PlayerState.deliveringQuest) {
			if (PlayerState.deliveringQuest) {
				{

					switch (questDialogPhase) {
					case 0: {
						Image image = null;
						// The dialog starts a twentieth of the free height below the title image;
						// e.g. canvH 320 and a title 80 high give questBoxTop 80 + 12 = 92 and
						// questBoxHeight 320 - 80 - 24 = 216.
						questBoxTop = buildingImage.getHeight()
								+ (clipHeight - buildingImage.getHeight()) / 20;
						questBoxWidth = clipWidth - clipWidth / 10;
						questBoxHeight = clipHeight
								- buildingImage.getHeight()
								- (clipHeight - buildingImage.getHeight()) / 10;
						// Completion texts start at id 408 and dialog titles at 347, both indexed
						// by the quest number held in dialogQuest.
						dialogLineId = 408 + PlayerState.dialogQuest;
						questTitleId = 347 + PlayerState.dialogQuest;
						String s = getLabel(dialogLineId);
						speakerIndex = dialogPrefix;
						// dialogPrefix from getLabel picks the speaker icon; -1 means the text had
						// no prefix and no icon is drawn.
						if (speakerIndex != -1) {
							image = loadIcon(speakerIndex);
						}
						MenuWidget menuWidget = createMessageBox(questTitleId,
								readString(questTitleId), s, image, questBoxTop,
								questBoxWidth, questBoxHeight);
						if (speakerIndex != -1) {
							// Icon 0 sits right of centre and every other icon left of it; with
							// viewX 120 and canvW 240 that is 120 + 60 - 12 = 168 against 120 - 60
							// - 12 = 48.
							if (speakerIndex == 0) {
								menuWidget.iconOffsetX = viewX + (viewX >> 1)
										- clipWidth / 20;
							} else {
								menuWidget.iconOffsetX = viewX - (viewX >> 1)
										- clipWidth / 20;
							}
							menuWidget.iconOffsetY -= (clipHeight - buildingImage
									.getHeight()) / 20;
						}

						++questDialogPhase;
						break;
					}

					case 1: {
						// Quest columns 14, 15 and 16 hold the score, the reward type and the
						// reward value.
						int score = PlayerState.questData[PlayerState.dialogQuest][14];
						int rewardType = PlayerState.questData[PlayerState.dialogQuest][15];
						int rewardValue = PlayerState.questData[PlayerState.dialogQuest][16];
						boolean rewardAdded = true;
						if (rewardType == 11 || rewardType == 0) {
							PlayerState.addGold(rewardValue);
						} else if (rewardType == 12) {
							// Type 12 returns with questDialogPhase and deliveringQuest unchanged, so every later
							// call reaches this branch again.
							endingPending = true;
							return;
						} else {
							final Item reward = Item.create(3, rewardType, rewardValue, true);
							if (reward.type == 5) {
								reward.count = 2;
							}
							// If the inventory refuses the item, nothing below runs: score, flags
							// and required items stay as they were.
							rewardAdded = PlayerState.addToItemList(reward);
						}
						if (rewardAdded) {
							PlayerState.addScore(score);
							PlayerState.questFlags[PlayerState.dialogQuest] = 3;
							// Columns 6 to 10 and 12 give the consumed items' kind, variant,
							// level, count, alternative variant and alternative count; column 5
							// picks the list searched.
							int itemKind = PlayerState.questData[PlayerState.dialogQuest][6];
							int itemVariant = PlayerState.questData[PlayerState.dialogQuest][7];
							int itemLevel = PlayerState.questData[PlayerState.dialogQuest][8];
							int altVariant = PlayerState.questData[PlayerState.dialogQuest][10];
							int altFlag = (altVariant == -1) ? -1 : 0;
							// Category 3 requirements are taken from the item list, all others
							// from the bag.
							if (PlayerState.questData[PlayerState.dialogQuest][5] == 3) {
								int removedCount = 0;
								int altRemoved = 0;
								final Vector itemList = PlayerState
										.getItemList();
								for (int i = 0; i < itemList.size(); ++i) {
									final Item item = PlayerState
											.getItemAt(i);
									if (item.type == itemKind
											&& item.id == itemVariant
											&& removedCount < PlayerState.questData[PlayerState.dialogQuest][9]) {
										// Kinds 9 and 5 are stacks: the required count is
										// subtracted and the item is removed only when its amount
										// reaches zero or less.
										if (item.type != 9
												&& item.type != 5) {
											itemList.removeElement(item);
											// removeElement shifts later elements down, so the
											// index steps back to examine the element that moved
											// into this position.
											--i;
											++removedCount;
										} else {
											item.count -= PlayerState.questData[PlayerState.dialogQuest][9];
											if (item.count <= 0) {
												itemList.removeElement(item);
												--i;
											}
										}
									}
									// altFlag is -1 when column 10 is -1, which turns the
									// alternative match off.
									if (item.type == itemKind
											&& item.id == altVariant
											&& altFlag != -1
											&& altRemoved < PlayerState.questData[PlayerState.dialogQuest][12]) {
										itemList.removeElement(item);
										--i;
										++altRemoved;
									}
								}
							} else {
								int removedCount = 0;
								final Vector bag = PlayerState.getBag();
								for (int j = 0; j < bag.size(); ++j) {
									final Item item = (Item) bag.elementAt(j);
									// An item matches on category, variant and, unless column 8 is
									// -1, level.
									if (item.category == PlayerState.questData[PlayerState.dialogQuest][5]
											&& item.id == itemVariant
											&& removedCount < PlayerState.questData[PlayerState.dialogQuest][9]
											&& (itemLevel == -1 || item.quality == itemLevel)) {
										// Category 2 variant 5 items count toward the requirement
										// but stay in the bag.
										if (item.category != 2
												|| item.id != 5) {
											bag.removeElement(item);
											--j;
										}
										++removedCount;
									}
								}
							}
							// Quests taken in the isMainQuest flow live in slot 0; others free the
							// first slot holding this quest number.
							if (!isMainQuest) {
								for (int k = 0; k < PlayerState.questSlots.length; ++k) {
									if (PlayerState.questSlots[k] == PlayerState.dialogQuest) {
										PlayerState.questSlots[k] = -1;
										break;
									}
								}
							} else {
								PlayerState.questSlots[0] = -1;
							}
							questDialogPhase = 0;
							PlayerState.deliveringQuest = false;
							if (isMainQuest) {
								checkQuests();
							}
							// The dialog returns to backMenu only when no acceptance flow is
							// pending.
							if (backMenu != null && !PlayerState.offeringQuest) {
								if (portraitIndex != -1) {
									portraitIndex += 90;
								}
								if (GameState.savedScene != -1) {
									GameState.savedScene = -1;
								}
								setScreen(backMenu);
							}
						} else {
							// With the item refused, a timed message appears while deliveringQuest and
							// questDialogPhase 1 stay set, so the reward is tried again on the next call.
							createOptionItem(null, readString(107), viewY,
									backMenu, 2000, true);
							if (GameState.savedScene != -1) {
								GameState.savedScene = -1;
							}
						}
						break;
					}

					}

				}
			} else if (PlayerState.offeringQuest) {

				switch (questDialogPhase) {
				case 0: {
					questBoxTop = buildingImage.getHeight()
							+ (clipHeight - buildingImage.getHeight()) / 20;
					questBoxWidth = clipWidth - clipWidth / 10;
					questBoxHeight = clipHeight - buildingImage.getHeight()
							- (clipHeight - buildingImage.getHeight()) / 10;
					questTitleId = 347 + PlayerState.dialogQuest;
					dialogLineId = 0;

					// Start id of each quest's offer dialog; a quest number outside 0 to 29 leaves
					// dialogLineId at 0.
					switch (PlayerState.dialogQuest) {
					case 0:
						dialogLineId = 455;
						break;

					case 1:
						dialogLineId = 479;
						break;

					case 2:
						dialogLineId = 507;
						break;

					case 3:
						dialogLineId = 521;
						break;

					case 4:
						dialogLineId = 531;
						break;

					case 5:
						dialogLineId = 545;
						break;

					case 6:
						dialogLineId = 556;
						break;

					case 7:
						dialogLineId = 567;
						break;

					case 8:
						dialogLineId = 581;
						break;

					case 9:
						dialogLineId = 595;
						break;

					case 10:
						dialogLineId = 603;
						break;

					case 11:
						dialogLineId = 617;
						break;

					case 12:
						dialogLineId = 628;
						break;

					case 13:
						dialogLineId = 634;
						break;

					case 14:
						dialogLineId = 640;
						break;

					case 15:
						dialogLineId = 647;
						break;

					case 16:
						dialogLineId = 655;
						break;

					case 17:
						dialogLineId = 662;
						break;

					case 18:
						dialogLineId = 668;
						break;

					case 19:
						dialogLineId = 673;
						break;

					case 20:
						dialogLineId = 679;
						break;

					case 21:
						dialogLineId = 688;
						break;

					case 22:
						dialogLineId = 693;
						break;

					case 23:
						dialogLineId = 701;
						break;

					case 24:
						dialogLineId = 707;
						break;

					case 25:
						dialogLineId = 712;
						break;

					case 26:
						dialogLineId = 717;
						break;

					case 27:
						dialogLineId = 721;
						break;

					case 28:
						dialogLineId = 727;
						break;

					case 29:
						dialogLineId = 731;
						break;
					}
					// The first entry's prefix number gives the count of dialog lines.
					selectedSlot = 0;
					getLabel(dialogLineId++);
					selectedSlot = dialogPrefix;
					// Example: a first entry prefixed 03 at id 455 gives dialogPrefix 3, so ids
					// 456 to 458 are shown and dialogEndId becomes 459.
					dialogEndId = dialogLineId + dialogPrefix;
					Image iconImage = null;
					String text = getLabel(dialogLineId++);

					speakerIndex = dialogPrefix;

					// Offer dialogs draw speaker icons only in the isMainQuest flow.
					if (speakerIndex != -1 && isMainQuest) {
						iconImage = loadIcon(speakerIndex);
					}

					MenuWidget firstLineBox = createMessageBox(questTitleId,
							readString(questTitleId), text, iconImage, questBoxTop,
							questBoxWidth, questBoxHeight);

					firstLineBox.confirmEnabled = true;

					if (speakerIndex != -1 && isMainQuest) {
						if (speakerIndex == 0) {
							firstLineBox.iconOffsetX = viewX + (viewX >> 1)
									- clipWidth / 20;
						} else {
							firstLineBox.iconOffsetX = viewX - (viewX >> 1)
									- clipWidth / 20;
						}
						firstLineBox.iconOffsetY -= (clipHeight - buildingImage
								.getHeight()) / 20;
					}
					questDialogPhase++;
					break;
				}

				case 1:
					// Each call adds one line widget; once the last is added, questOfferState becomes 3.
					if (dialogLineId < dialogEndId) {
						Image iconImage = null;
						String text = getLabel(dialogLineId++);

						speakerIndex = dialogPrefix;

						if (speakerIndex != -1 && isMainQuest) {
							iconImage = loadIcon(speakerIndex);
						}

						MenuWidget nextLineBox = createMessageBox(questTitleId,
								readString(questTitleId), text, iconImage,
								questBoxTop, questBoxWidth, questBoxHeight);
						nextLineBox.confirmEnabled = true;
						if (speakerIndex != -1 && isMainQuest) {
							if (speakerIndex == 0) {
								nextLineBox.iconOffsetX = viewX
										+ (viewX >> 1) - clipWidth / 20;
							} else {
								nextLineBox.iconOffsetX = viewX
										- (viewX >> 1) - clipWidth / 20;
							}
							nextLineBox.iconOffsetY -= (clipHeight - buildingImage
									.getHeight()) / 20;
						}
						if (dialogLineId >= dialogEndId) {
							questOfferState = 3;
						}
					} else if (dialogLineId >= dialogEndId) {

						// The isMainQuest flow forces questOfferState to 1; elsewhere questOfferState keeps
						// its value, and case 2 assigns a slot only when it is 1.
						GameState.stopMusic();

						if (isMainQuest) {
							questOfferState = 1;
						}
						questDialogPhase += 1;
						GameState.hudMode = 3;
					}
					break;

				case 2: {
					boolean isShow = true;
					if (isMainQuest == false) {

						// Slot 0 is skipped; the first empty slot from 1 gets the quest. Column 5
						// of -1 means nothing must be delivered, giving flag 2 instead of 1.
						for (int i = 1; i < PlayerState.questSlots.length; i++) {
							if (PlayerState.questSlots[i] == -1
									&& questOfferState == 1) {

								PlayerState.questSlots[i] = PlayerState.dialogQuest;
								if (PlayerState.questData[PlayerState.dialogQuest][5] == -1) {
									PlayerState.questFlags[PlayerState.dialogQuest] = 2;
								} else {
									PlayerState.questFlags[PlayerState.dialogQuest] = 1;
								}
								isShow = false;
								break;
							}
						}
					} else {
						PlayerState.questSlots[0] = PlayerState.dialogQuest;
						if (PlayerState.questData[PlayerState.dialogQuest][5] == -1) {
							PlayerState.questFlags[PlayerState.dialogQuest] = 2;
						} else {
							PlayerState.questFlags[PlayerState.dialogQuest] = 1;
						}
						// Accepting quest 8 also removes the first item of category 3, kind 10,
						// variant 0.
						if (PlayerState.dialogQuest == 8) {
							int len = PlayerState.getItemList().size();

							for (int i = 0; i < len; i++) {
								Item item = PlayerState.getItemAt(i);
								if (item.category == 3 && item.type == 10
										&& item.id == 0) {
									PlayerState.getItemList()
											.removeElement(item);
									break;
								}

							}
						}
						isShow = false;
					}
					// isShow stays true only when questOfferState is 1, isMainQuest is off and no slot
					// from 1 was free; that case shows text 101 instead of returning directly.
					if (questOfferState == 1) {
					} else {
						isShow = false;
					}
					questDialogPhase = 0;
					isMainQuest = false;
					questOfferState = 0;
					// offeringQuest is cleared before the test below, so only backMenu and deliveringQuest
					// decide whether the dialog closes.
					PlayerState.offeringQuest = false;
					PlayerState.dialogQuest = -1;

					if (backMenu != null && !PlayerState.offeringQuest
							&& !PlayerState.deliveringQuest) {
						if (portraitIndex != -1) {
							portraitIndex += 90;
						}
						if (GameState.savedScene != -1) {
							GameState.savedScene = -1;
						}
						if (isShow) {

							createOptionItem(null, readString(101), viewY,
									backMenu,
									2000, true);
						} else
							setScreen(backMenu);
					}
					break;
				}
				}
			}
		}
	}

	/**
	 * Reads a text; when it starts with a two-digit number, that number is
	 * stored in dialogPrefix and replaced by the matching prefix text.
	 */
	public final String getLabel(int messageId) {
		// Example: "05Hello" sets dialogPrefix 5 and returns text 341 followed by "Hello"; a
		// prefix such as "-3" parses as -3 and, like an unparsable one, yields -1 and the whole
		// text. The text needs at least two bytes.
		final byte[] bytes = readString(messageId).getBytes();
		String substring = new String(bytes, 0, 2);
		String sret = null;
		try {
			dialogPrefix = Integer.parseInt(substring);
		} catch (Exception e) {
			dialogPrefix = -1;
		}
		if (dialogPrefix < 0) {
			dialogPrefix = -1;
			sret = new String(bytes, 0, bytes.length);
		} else {
			substring = readString(336 + dialogPrefix);
			sret = new StringBuffer().append(substring).append(
					new String(bytes, 2, bytes.length - 2)).toString();
		}
		return sret;
	}

	/**
	 * Frees menu resources from memory.
	 * 
	 * @param fromMenu
	 *            Menu Id whose resources are freed, -1 for all.
	 * @param toMenu
	 *            Whether an exit is requested.
	 * @param flag
	 *            Action stored when an exit is requested.
	 */
	private void releaseImages(int fromMenu, boolean toMenu, int flag) {
		// Ids -1 and 4 drop the menu labels, strips, background and widgets; id 1 drops only the
		// background; other ids free nothing but still update the exit state.
		switch (fromMenu) {
		case -1:
		case 4:
			labels = null;
			background = null;
			releaseImages();
			gaugeItem = null;
			buyMenu = null;
			dialogSprite = null;
			break;
		case 1:
			background = null;
			break;
		}
		if (toMenu) {
			pendingAction = flag;
		}
		// loadRequested is overwritten on every call, while pendingAction changes only when an
		// exit is requested.
		loadRequested = toMenu;
		System.gc();
	}

	private void enterScreen(int menuID) {
		if (menuID == 1) {
			// A failed load of intro.png is ignored, leaving background with its previous value.
			loadImageSet("/i/intB", cachedImages);
			try {
				background = Image.createImage("/i/intro.png");
			} catch (Exception e) {

			}
			System.gc();
			introText = readString(108);

			// Phase 1 makes paintMenu draw the intro screen.
			titlePhase = 1;
			canvas.clearKeys();
		} else if (menuID == 4) {
			loadImageSet("/i/intB", cachedImages);
			// The labels order must match the row index passed to selectMenuItem; without text 6,
			// text 7 moves from row 6 to row 5.
			if (GameState.moreMenuEnabled) {
				labels = new String[] { 
						readString(2), readString(10),
						readString(4), readString(3), 
						readString(5), readString(6), 
						readString(7) };
			} else {
				labels = new String[] { 
						readString(2), readString(10),
						readString(4), readString(3), 
						readString(5), readString(7) };
			}
		}
		System.gc();
		loadRequested = false;
	}

	/**
	 * Leaves the intro for the main menu: music and images are released, releaseTown is called
	 * with exit true and action 4, and titlePhase 4 switches handleInput and paintMenu to the menu.
	 */
	private void returnToMainMenu() {
		GameState.stopMusic();
		releaseResources();
		resetState(false, -1);
		releaseImages(-1, false, -1);
		releaseTown(-1, true, 4);
		PlayerState.initStage = 1;
		placeCode = 1;
		titlePhase = 4;
	}

	// Branding Code
	private void updateSplash() {
		// Phases 1 and 2 wait for keys; phase 0 and the negative phases advance on the timer.
		if (splashStep > 0) {
			boolean isAccepted = false;
			if (splashStep == 1) {
				if (canvas.isPressed(4)) {
					// Adding 5 modulo 6 steps back one of six languages, so 0 becomes 5; adding 1
					// steps forward, 5 wrapping to 0.
					GameState.language += 5;
					GameState.language %= 6;
					return;
				}
				if (canvas.isPressed(8)) {
					GameState.language += 1;
					GameState.language %= 6;
					return;
				}
				if (canvas.isPressed(OK)
						|| canvas.isKeyCodePressed(GameState.keyRightSoft)) {
					// The language goes to settings[2] and settings[4] becomes 1 before writeSettings;
					// the prompt text is wrapped to canvW - 20 pixels.
					GameState.settings[2] = GameState.language;
					GameState.settings[4] = 1;
					writeSettings();
					labels = wrapText(readString(853), clipWidth - 20, 0);
					splashStep = 2;
				}
			} else if (splashStep == 2) {
				if (canvas.isPressed(OK)
						|| canvas.isKeyCodePressed(GameState.keyRightSoft)) {
					// Confirm stores 1 and the OK key 0 in settings[0]; either one ends the
					// splash, frees its images and opens the intro.
					GameState.settings[0] = 1;
					writeSettings();
					isAccepted = true;
				} else if (canvas.isKeyCodePressed(GameState.keyOk)) {
					GameState.settings[0] = 0;
					writeSettings();
					isAccepted = true;
				}
				if (isAccepted) {
					labels = null;
					releaseImages(-1, false, 0);
					enterScreen(1);
					placeCode = 1;
				}
			}
		} else {
			// isHeld(-1) sets the timer past 2500, ending the current phase on this frame.
			if (canvas.isPressed(-1)) {
				splashTimer = 3000;
			} else {
				splashTimer += GameState.frameDelay;
			}
			if (splashTimer >= 2500) {
				splashTimer = 0;
				if (splashStep < 0) {
					// Without sfcEnabled the phase -1 logo is skipped by going straight from -2 to
					// 0.
					if (splashStep == -2 && GameState.sfcEnabled == false) {
						splashStep = 0;
						return;
					}
					++splashStep;

				} else {
					// Remove the unnecessary images
					logoImages[0] = null;
					logoImages[1] = null;
					logoImages[2] = null;
					logoImages = null;
					// The language choice comes only when noSavedSettings is set and forcedLanguage has
					// at least three characters; otherwise the sound prompt comes next.
					if (GameState.noSavedSettings
							&& GameState.forcedLanguage.length() >= 3) {
						splashStep = 1;
					} else {
						labels = wrapText(readString(853), clipWidth - 20, 0);
						splashStep = 2;
					}
					System.gc();
				}
			}
		}
	}

	private void paintSplash(Graphics g) {

		// Phases -2, -1 and 0 draw logoImages[2], [1] and [0] centred on white; phase -1 is
		// shifted 10 pixels right.
		if (splashStep == -2) {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, clipWidth, GameState.screenHeight);
			g.drawImage(logoImages[2], viewX, viewY,
					Graphics.HCENTER | Graphics.VCENTER);
		} else if (splashStep == -1) {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, clipWidth, GameState.screenHeight);
			g.drawImage(logoImages[1], viewX + 10, viewY, Graphics.HCENTER
					| Graphics.VCENTER);
		} else if (splashStep == 0) {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, clipWidth, GameState.screenHeight);
			g.drawImage(logoImages[0], viewX, viewY, Graphics.HCENTER
					| Graphics.VCENTER);
		} else if (splashStep == 1) {
			g.setColor(0x000000);
			g.fillRect(0, 0, clipWidth, GameState.screenHeight);
			// Language phase: the bracketed heading 20 pixels above centre, then the current code
			// between arrows.
			TextLayout.drawText(g,
					new StringBuffer().append("[").append(
							readString(15)).append("]")
							.toString(), viewX, viewY - 20,
					Graphics.HCENTER | Graphics.TOP, 0);
			TextLayout.drawText(g, new StringBuffer().append("<< ").append(
					GameState.languageCodes[GameState.language]).append(" >>")
					.toString(), viewX, viewY, Graphics.HCENTER
					| Graphics.TOP, 0);
			canvas.drawBar(g, 0, 0, true);
		} else if (splashStep == 2) {
			g.setColor(0x000000);
			g.fillRect(0, 0, clipWidth, GameState.screenHeight);
			// Prompt lines are drawn 15 pixels apart, starting 10 pixels above centre.
			for (int index = 0; index < labels.length; ++index) {
				TextLayout.drawText(g, labels[index], viewX, viewY
						- 10 + (index * 15), Graphics.HCENTER
						| Graphics.TOP, 0);
			}
			canvas.drawBar(g, 3, 0, true);
			canvas.drawBar(g, 4, 2, false);
		}
	}

	private void handleInput() {
		// Phase 3 is the intro screen and phase 4 the main menu; other phases take no input here.
		switch (titlePhase) {
		case 3:
			if (!Engine.trackHandedOver) {
				GameState.playScene(16, true);
			}
			if (canvas.isPressed(OK)) {
				returnToMainMenu();
			}
			break;
		case 4:
			GameState.hudMode = 1;
			if (canvas.isPressed(1)) {
				menuRow -= 1;
				// Up from the first row wraps to the last and down from the last to the first;
				// with six labels, row 0 goes up to row 5.
				if (menuRow < 0) {
					menuRow = labels.length - 1;
				}
				GameState.playSound(0);
			} else if (canvas.isPressed(2)) {
				menuRow += 1;
				if (menuRow >= labels.length) {
					menuRow = 0;
				}
				GameState.playSound(0);
			} else if (canvas.isPressed(OK)) {
				GameState.playSound(1);
				// The row index and its label go to selectMenuItem, so the labels order from
				// enterScreen fixes which action each row runs.
				notifyMenu(null, menuRow, labels[menuRow], 0);
			}
			break;
		}
		canvas.clearKeys();
	}

	private void paintMenu(Graphics graphics) {
		switch (titlePhase) {
		case 1:
		case 2:
		case 3: {
			// Phases 1 and 2 become 3 on the first paint, so the checks below always see 3.
			titlePhase = 3;
			if (introFrames < 6) {
				introFrames += 1;
			}
			if (titlePhase == 3)
				graphics.drawImage(background, viewX, 0,
						Graphics.HCENTER | Graphics.TOP);

			if (titlePhase == 3) {
				// blinkCounter cycles 1, 2, 0 and the prompt is hidden on 0, so it shows two
				// frames in three.
				blinkCounter = (blinkCounter + 1) % 3;
				if (blinkCounter != 0) {
					TextLayout.drawText(graphics, introText, viewX, clipHeight
							- (viewY / 3), Graphics.HCENTER
							| Graphics.TOP, 0);
				}
			}
			return;
		}
		case 4: {

			// The six strips tile 35 pixels apart from the top, covering 210 pixels.
			for (int index = 0; index < cachedImages.length; index++)
				graphics.drawImage(cachedImages[index], 0, index * 35,
						Graphics.TOP | Graphics.LEFT);

			int y2 = viewY;
			// The highlight is a 120 by 15 box centred on viewX with a white frame one pixel
			// outside it; row 2 starts at viewY - 60 + 40 - 1.
			if (mainMenuVisible) {
				for (int index = 0; index < labels.length; ++index) {
					if (index == menuRow) {
						graphics.setColor(33, 56, 140);
						graphics.fillRect(viewX - 60, y2 - 60 + (index * 20)
								- 1, 120, 15);
						graphics.setColor(0xFFFFFF);
						graphics.drawRect(viewX - 60 - 1, y2 - 60
								+ (index * 20) - 1 - 1, 121, 16);
					}
					TextLayout.drawText(graphics, labels[index], viewX, y2 - 60
							+ (index * 20), Graphics.HCENTER
							| Graphics.TOP, 0);
				}
			}
			break;
		}
		}
	}

	/**
	 * Frees shop resources from memory.
	 * 
	 * @param stateout
	 *            Sub state whose resources are freed, -1 for all.
	 * @param ichose
	 *            Whether an exit is requested.
	 * @param state
	 *            Action stored when an exit is requested.
	 */
	private void releaseAquarium(int stateout, boolean ichose, int state) {
		// Modes -1 and 3 clear every shop field and set aquariumPage to -1; 0 and 1 drop only the
		// focused item, list and cursor; 2 drops the aqua images and shop units.
		switch (stateout) {
		case -1:
		case 3: {
			aquaImages = null;
			enableImages = null;
			hasDecorType3 = false;
			hasDecorType1 = false;
			hasDecorType0 = false;
			hasDecorType2 = false;
			shweFlage = false;
			cachedTexts = null;
			focusItem = null;
			itemList = null;
			focusFishImage = null;
			tankFish = null;
			decorItems = null;
			carried = null;
			inSlots = false;
			aquariumPage = -1;
			break;
		}
		case 0:
		case 1: {
			focusItem = null;
			itemList = null;
			focusFishImage = null;
			break;
		}
		case 2: {
			aquaImages = null;
			decorItems = null;
			break;
		}
		}
		loadRequested = ichose;
		if (loadRequested)
			pendingAction = state;
		System.gc();
	}

	/**
	 * Loads the shop images; in mode 4 also sets up the shop items and
	 * collects the carried items of kind 8.
	 */
	private void loadAquariumImages(int mode) {
		// The nine images are loaded anew on every call, replacing any earlier array.
		aquaImages = new Image[9];

		this.loadImageRange(aquaImages, "/i/aqua.dat",
				Renderable.aquaFrameOffsets, 11, 19);

		if (mode == 4) {
			decorSlotCursor = 0;
			decorGridCursor = 0;
			inSlots = false;
			gridCols = 6;
			decorItems = new Item[5];
			// The loop below gives each of the first five created items one of five loaded images,
			// so Item.create must return at least five.
			decorItems = Item.findMatching(3, 8, -1, -1, false);
			Image[] images;
			this.loadImageRange(images = new Image[5], Renderable.dataPaths[1],
					Renderable.itemFrameOffsets, 4, 8);
			for (int i = 0; i < images.length; i++) {
				decorItems[i].image = images[i];
			}
			// carried is rebuilt on each mode 4 call from the kind 8 entries of the item list.
			carried = new Vector(12, 0);
			for (int i = 0; i < PlayerState.getItemList().size(); i++) {
				Item item = PlayerState.getItemAt(i);
				if (item.type == 8) {
					carried.addElement(item);
				}
			}
		}
	}


/*
 * Runs an item-placement screen and a scrolling text sequence on one canvas. setupMode builds the
 * state for a mode: the type flags, two counters, the cached texts and a list of drifting item
 * sprites. After that, updateAquarium is polled each frame to move the sprites and act on keys, and
 * drawAquarium paints the same state. aquariumPage picks the sub-screen: 3 is the top menu, 0 and 1 browse
 * an item list, and 2 is a slot grid. The five type flags mirror PlayerState.decorSlots, so
 * every slot change updates both. initStory, updateStory and paintStory form a second loop that
 * scrolls wrapped text up over a picture, then chains to the next kind or sets placeCode.
 */
    /**
     * Layout width for the two-row grid on the slot screen; each grid cell is spaced a seventh of
     * it apart.
     */
    public static int panelWidth;
    public static int screenHeight;
    public static int difficulty2;
    /**
     * Written only by setLoading when loading is true; updateStory reads it to pick the scene it
     * plays.
     */
    /**
     * One flag per item type held in a quest slot: hasDecorType0 for type 0, hasDecorType1 for 1,
     * hasDecorType2 for 2, hasDecorType3 for 3 and hasDecorType4 for 4. drawAquarium draws an overlay for each
     * flag except hasDecorType0... and also for hasDecorType0; placing from the grid is refused while
     * the type's flag is already set.
     */
    private boolean hasDecorType4;
    private Image[] tankFishFrames;
    /**
     * Five strings built in setupMode: three menu labels, then two count/total lines at indices 3
     * and 4. Those two are rebuilt whenever their counts change.
     */
    /**
     * Selected top-menu row; the wrap limit is cachedTexts.length - 3, which keeps it within 0 to
     * 2.
     */
    /**
     * Sub-screen selector shared by input and drawing: 3 is the top menu, 0 and 1 browse itemList,
     * and 2 is the slot grid.
     */
    /**
     * Entries browsed on sub-screens 0 and 1; listIndex and focusItem point into it.
     */
    /**
     * Items drawn drifting over the header image. updateAquarium moves them each frame unless
     * aquariumPage is 2, and clampTankFish bounds them.
     */
    /**
     * Indexed by the value stored in a quest slot, so a slot holding type t is drawn with, and
     * gives back, decorItems[t].
     */
    /**
     * Items taken out of slots. They are shown in the grid and can be placed back into an empty
     * slot.
     */
    /**
     * Slot cursor; it wraps within 0 to decorSlotCount - 1.
     */
    /**
     * Grid cursor; it wraps within 0 to gridCols * 2 - 1.
     */
    /**
     * True while the cursor is on the slot row, false while it is on the grid; keys 1 and 2 toggle
     * it.
     */
    private String[] lines;
    /**
     * Holds the kind passed to initStory, not a frame count; updateStory uses it to choose what
     * follows the text.
     */
    private int storyPart;
    /**
     * Height of one text row: fontHeight plus textScale.
     */
    private int rowHeight;
    /**
     * Y of the first visible line. It moves up 2 pixels per step and moves down a row each time a
     * line scrolls off.
     */
    /**
     * Number of rows that fit between the text area's top and the bottom of the screen.
     */
    /**
     * Index of the line drawn first; the sequence ends once it passes the last line.
     */
    /**
     * Top Y of the text area, set to 100 by initStory.
     */
    /**
     * Time accumulator: each 150 units of GameState.frameDelay gives one 2-pixel scroll step.
     */
    private static Image[] townImages;
    private static int fishCount;
    private static int currentTown;
    public int thirdZoneX;
    public static boolean firstRun;

    /**
     * Mode -1 is the full entry. It rebuilds the type flags and both counters from PlayerState,
     * loads images and scatters every active item as a drifting sprite. The later branches fill
     * itemList for mode 0 (bag entries with listKind 2) or mode 1 (non-null active items). If no
     * list was filled, aquariumPage stays 3 and mode 0 also shows a message.
     */
    private void setupMode(int mode) {
        int listFilled = 0;
        if (mode == -1) {
            // decorCount is used here as the count of occupied quest slots; any negative slot value
            // counts as empty.
            PlayerState.decorCount = 0;
            PlayerState.aquariumFishCount = 0;
            for (int slot = 0; slot < PlayerState.decorSlotCount; slot++) {
                if (PlayerState.decorSlots[slot] >= 0) {
                    PlayerState.decorCount++;
                }
                if (PlayerState.decorSlots[slot] == 1) {
                    this.hasDecorType1 = true;
                } else if (PlayerState.decorSlots[slot] == 0) {
                    this.hasDecorType0 = true;
                } else if (PlayerState.decorSlots[slot] == 2) {
                    this.hasDecorType2 = true;
                } else if (PlayerState.decorSlots[slot] == 3) {
                    this.hasDecorType3 = true;
                } else if (PlayerState.decorSlots[slot] == 4) {
                    this.hasDecorType4 = true;
                }
            }
            for (int slot = 0; slot < PlayerState.aquariumCapacity; slot++) {
                if (PlayerState.aquariumFish[slot] != null) {
                    PlayerState.aquariumFishCount++;
                }
            }
            this.menuIndex = 0;
            this.tankFishFrames = new Image[11];
            loadImageRange(this.tankFishFrames, "/i/aqua.dat", Renderable.aquaFrameOffsets, 0, 10);
            loadAquariumImages(0);
            // Entries 3 and 4 read as count/total; for example, 2 of 5 active items gives the
            // label followed by "2/5".
            this.cachedTexts = new String[]{readString(31), readString(32), readString(33),
                    new StringBuffer().append(readString(82)).append(PlayerState.aquariumFishCount).append("/").append(PlayerState.aquariumCapacity).toString(),
                    new StringBuffer().append(readString(83)).append(PlayerState.decorCount).append("/").append(PlayerState.decorSlotCount).toString()};
            this.tankFish = new Vector(1, 1);
            for (int slot = 0; slot < PlayerState.aquariumCapacity; slot++) {
                this.focusItem = PlayerState.aquariumFish[slot];
                if (this.focusItem != null) {
                    // Each item starts at a random x at least 4 pixels in from either side and a
                    // random y inside the header image. Type 0 is placed 16 plus randomRange(0, 8)
                    // pixels above the header's bottom instead. clampTankFish then clamps it and
                    // rolls its first drift.
                    int randX = randomRange(4, clipWidth - 4);
                    int randY = randomRange(16, this.aquaImages[0].getHeight() - 16);
                    if (this.focusItem.id == 0) {
                        randY = this.aquaImages[0].getHeight() - (16 + randomRange(0, 8));
                    }
                    this.focusItem.posX = randX;
                    this.focusItem.posY = randY;
                    this.focusItem.placed = false;
                    this.tankFish.addElement(this.focusItem);
                    clampTankFish(this.focusItem);
                }
            }
            // Cleared so the last scattered item is not left as the list focus.
            this.focusItem = null;
        }
        if (mode == 3) {
            loadAquariumImages(0);
        } else if (mode == 0) {
            this.itemList = new Vector();
            Vector bag = PlayerState.getBag();
            for (int idx = 0; idx < bag.size(); idx++) {
                Item entry;
                // Only bag entries whose listKind is 2 are offered on list screen 0.
                if ((entry = (Item) bag.elementAt(idx)).category == 2) {
                    this.itemList.addElement(entry);
                }
            }
            if (this.itemList.size() > 0) {
                this.listIndex = 0;
                this.focusItem = (Item) this.itemList.elementAt(this.listIndex);
                this.focusFishImage = loadImage(this.focusItem.id);
                listFilled = 1;
            }
        } else if (mode == 1) {
            this.itemList = new Vector(PlayerState.aquariumFish.length);
            for (int idx = 0; idx < PlayerState.aquariumFish.length; idx++) {
                if (PlayerState.aquariumFish[idx] != null) {
                    this.itemList.addElement(PlayerState.aquariumFish[idx]);
                }
            }
            if (this.itemList.size() > 0) {
                this.listIndex = 0;
                this.focusItem = (Item) this.itemList.elementAt(this.listIndex);
                this.focusFishImage = loadImage(this.focusItem.id);
                listFilled = 1;
            }
        } else if (mode == 2) {
            loadAquariumImages(4);
            listFilled = 1;
        }
        // aquariumPage takes menuIndex only when there is something to show, so the menu row that was
        // picked decides the sub-screen.
        this.aquariumPage = 3;
        if (listFilled != 0) {
            this.aquariumPage = this.menuIndex;
        } else if (mode == 0) {
            createOptionItem(null, readString(104), this.aquaImages[0].getHeight() / 2, this, 2000, true);
        }
        loadRequested = false;
        System.gc();
    }

    /**
     * Leaves the screen: returns aquariumPage to the menu value, sets placeCode to 6 and resets
     * shared state before releaseAquarium.
     */
    private void openAquarium() {
        this.aquariumPage = 3;
        placeCode = 6;
        resetState(false, -1);
        releaseAquarium(-1, true, -1);
    }

    /**
     * Per-frame step. It animates the drifting sprites, then dispatches keys by aquariumPage; the
     * keys are cleared at the end so one press acts only once.
     */
    private void updateAquarium() {
        GameState.hudMode = 3;
        if (this.aquariumPage != 2) {
            for (int index = 0; index < this.tankFish.size(); index++) {
                Item entry;
                // A timer already at 0 clears placed, so clampTankFish rolls a fresh drift and
                // timer. Each sprite therefore moves in straight runs whose length comes from
                // randomRange(20, 45).
                if ((entry = (Item) this.tankFish.elementAt(index)).timer == 0) {
                    entry.placed = false;
                }
                entry.posX += entry.moveX;
                entry.posY += entry.moveY;
                entry.timer--;
                clampTankFish(entry);
            }
        }
        if (this.aquariumPage == 3) {
            if (canvas.isPressed(2)) {
                this.menuIndex++;
                // With five cached texts the limit is 2, so keys 2 and 1 cycle the rows 0, 1, 2 in
                // either direction.
                if (this.menuIndex > this.cachedTexts.length - 3) {
                    this.menuIndex = 0;
                }
                GameState.playSound(0);
            } else if (canvas.isPressed(1)) {
                this.menuIndex--;
                if (this.menuIndex < 0) {
                    this.menuIndex = this.cachedTexts.length - 3;
                }
                GameState.playSound(0);
            } else if (canvas.isPressed(OK)) {
                // Each row opens only when it has content; for rows 1 and 2, an empty count shows
                // a message instead.
                if (this.menuIndex == 0 && PlayerState.aquariumCapacity > 0) {
                    releaseAquarium(0, true, 0);
                } else if (this.menuIndex == 1) {
                    if (PlayerState.aquariumFishCount > 0) {
                        releaseAquarium(1, true, 1);
                    } else {
                        createOptionItem(null, readString(105), this.aquaImages[0].getHeight() / 2, this, 2000, true);
                    }
                } else if (this.menuIndex == 2) {
                    if (PlayerState.decorSlotCount > 0) {
                        releaseAquarium(2, true, 2);
                    } else {
                        createOptionItem(null, readString(110), this.aquaImages[0].getHeight() / 2, this, 2000, true);
                    }
                }
                GameState.playSound(1);
            } else if (canvas.isPressed(64)) {
                // Key 64 leaves the menu: it passes fishCount to releaseAquarium and sets
                // placeCode to 256.
                releaseAquarium(-1, true, fishCount);
                placeCode = 256;
            }
        } else if (this.aquariumPage != 0 && this.aquariumPage != 1) {
            if (this.aquariumPage == 2) {
                if (canvas.isPressed(8)) {
                    if (this.inSlots) {
                        this.decorSlotCursor++;
                        if (this.decorSlotCursor >= PlayerState.decorSlotCount) {
                            this.decorSlotCursor = 0;
                        }
                    } else {
                        this.decorGridCursor++;
                        if (this.decorGridCursor >= this.gridCols * 2) {
                            this.decorGridCursor = 0;
                        }
                    }
                } else if (canvas.isPressed(4)) {
                    if (this.inSlots) {
                        this.decorSlotCursor--;
                        if (this.decorSlotCursor < 0) {
                            this.decorSlotCursor = PlayerState.decorSlotCount - 1;
                        }
                    } else {
                        this.decorGridCursor--;
                        if (this.decorGridCursor < 0) {
                            this.decorGridCursor = this.gridCols * 2 - 1;
                        }
                    }
                } else if (canvas.isPressed(1) || canvas.isPressed(2)) {
                    this.inSlots = !this.inSlots;
                } else if (canvas.isPressed(OK)) {
                    // Taking from a slot: the slot's type selects the unit in decorItems. That
                    // unit moves into carried and the player's item list, its type flag is cleared
                    // and the slot is set to -1, so decorCount and counter text 4 drop by one.
                    if (this.inSlots && PlayerState.decorSlots[this.decorSlotCursor] != -1) {
                        this.carried.addElement(this.decorItems[PlayerState.decorSlots[this.decorSlotCursor]]);
                        PlayerState.addToItemList(this.decorItems[PlayerState.decorSlots[this.decorSlotCursor]]);
                        PlayerState.decorCount--;
                        if (PlayerState.decorSlots[this.decorSlotCursor] == 1) {
                            this.hasDecorType1 = false;
                        } else if (PlayerState.decorSlots[this.decorSlotCursor] == 0) {
                            this.hasDecorType0 = false;
                        } else if (PlayerState.decorSlots[this.decorSlotCursor] == 2) {
                            this.hasDecorType2 = false;
                        } else if (PlayerState.decorSlots[this.decorSlotCursor] == 3) {
                            this.hasDecorType3 = false;
                        } else if (PlayerState.decorSlots[this.decorSlotCursor] == 4) {
                            this.hasDecorType4 = false;
                        }
                        PlayerState.decorSlots[this.decorSlotCursor] = -1;
                        this.cachedTexts[4] = new StringBuffer().append(readString(83)).append(PlayerState.decorCount).append("/").append(PlayerState.decorSlotCount).toString();
                    }
                    // Placing from the grid only tries the first empty slot. If the item's type
                    // flag is already set, a message naming the type is shown and nothing moves;
                    // if no slot is empty, nothing happens.
                    if (!this.inSlots && this.decorGridCursor < this.carried.size()) {
                        for (int slot = 0; slot < PlayerState.decorSlotCount; slot++) {
                            if (PlayerState.decorSlots[slot] == -1) {
                                int canPlace = 1;
                                Item entry;
                                if ((entry = (Item) this.carried.elementAt(this.decorGridCursor)).id == 1 && !this.hasDecorType1) {
                                    this.hasDecorType1 = true;
                                } else if (entry.id == 0 && !this.hasDecorType0) {
                                    this.hasDecorType0 = true;
                                } else if (entry.id == 2 && !this.hasDecorType2) {
                                    this.hasDecorType2 = true;
                                } else if (entry.id == 3 && !this.hasDecorType3) {
                                    this.hasDecorType3 = true;
                                } else if (entry.id == 4 && !this.hasDecorType4) {
                                    this.hasDecorType4 = true;
                                } else {
                                    canPlace = 0;
                                }
                                if (canPlace != 0) {
                                    PlayerState.decorCount++;
                                    // Storing the type links the slot to decorItems[type] for
                                    // later drawing and removal, and decorCount goes up by one.
                                    PlayerState.decorSlots[slot] = entry.id;
                                    this.carried.removeElementAt(this.decorGridCursor);
                                    PlayerState.getItemList().removeElement(entry);
                                    this.cachedTexts[4] = new StringBuffer().append(readString(83)).append(PlayerState.decorCount).append("/").append(PlayerState.decorSlotCount)
                                            .toString();
                                    break;
                                }
                                createOptionItem(null, new StringBuffer().append(readString(307 + entry.id)).append(readString(106)).toString(),
                                        this.aquaImages[0].getHeight() / 2, this, 2000, true);
                                break;
                            }
                        }
                    }
                } else if (canvas.isPressed(64)) {
                    // Key 64 closes the slot screen and returns to the top menu.
                    releaseAquarium(2, true, 3);
                    this.aquariumPage = 3;
                }
            }
        } else if (canvas.isPressed(8)) {
            GameState.playSound(0);
            this.listIndex++;
            if (this.listIndex > this.itemList.size() - 1) {
                this.listIndex = 0;
            }
            this.focusItem = (Item) this.itemList.elementAt(this.listIndex);
            this.focusFishImage = loadImage(this.focusItem.id);
        } else if (canvas.isPressed(4)) {
            GameState.playSound(0);
            this.listIndex--;
            if (this.listIndex < 0) {
                this.listIndex = this.itemList.size() - 1;
            }
            this.focusItem = (Item) this.itemList.elementAt(this.listIndex);
            this.focusFishImage = loadImage(this.focusItem.id);
        } else if (canvas.isPressed(OK)) {
            GameState.playSound(1);
            if (this.aquariumPage == 0) {
                // An addToAquarium result of 1 means success. The item leaves the list, listIndex
                // moves back if it now points past the end, and the item joins the drifting
                // sprites. An emptied list closes the sub-screen. Result 0 and other results show
                // different messages.
                if (PlayerState.addToAquarium(this.focusItem) == 1) {
                    this.itemList.removeElement(this.focusItem);
                    if (this.listIndex > this.itemList.size() - 1) {
                        this.listIndex = this.itemList.size() - 1;
                    }
                    int randX = randomRange(4, clipWidth - 4);
                    int randY = randomRange(16, this.aquaImages[0].getHeight() - 16);
                    if (this.focusItem.id == 0) {
                        randY = this.aquaImages[0].getHeight() - (16 + randomRange(0, 8));
                    }
                    this.focusItem.posX = randX;
                    this.focusItem.posY = randY;
                    this.focusItem.placed = false;
                    this.tankFish.addElement(this.focusItem);
                    clampTankFish(this.focusItem);
                    if (this.itemList.size() > 0) {
                        this.focusItem = (Item) this.itemList.elementAt(this.listIndex);
                        this.focusFishImage = loadImage(this.focusItem.id);
                    } else {
                        releaseAquarium(this.aquariumPage, false, -1);
                        this.aquariumPage = 3;
                    }
                    this.cachedTexts[3] = new StringBuffer().append(readString(82)).append(PlayerState.aquariumFishCount).append("/").append(PlayerState.aquariumCapacity).toString();
                } else if (PlayerState.addToAquarium(this.focusItem) == 0) {
                    createOptionItem(null, readString(103), this.aquaImages[0].getHeight() / 2, this, 2000, true);
                } else {
                    createOptionItem(null, readString(102), this.aquaImages[0].getHeight() / 2, this, 2000, true);
                }
            } else if (this.aquariumPage == 1 && PlayerState.removeFromAquarium(this.focusItem)) {
                if (PlayerState.addToBag(this.focusItem)) {
                    this.itemList.removeElement(this.focusItem);
                    if (this.listIndex > this.itemList.size() - 1) {
                        this.listIndex = this.itemList.size() - 1;
                    }
                    // Drifting sprites are matched by type rather than by the item itself.
                    for (int index = 0; index < this.tankFish.size(); index++) {
                        Item entry;
                        if ((entry = (Item) this.tankFish.elementAt(index)).id == this.focusItem.id) {
                            this.tankFish.removeElement(entry);
                        }
                    }
                    if (this.itemList.size() > 0) {
                        this.focusItem = (Item) this.itemList.elementAt(this.listIndex);
                        this.focusFishImage = loadImage(this.focusItem.id);
                    } else {
                        releaseAquarium(this.aquariumPage, false, -1);
                        this.aquariumPage = 3;
                    }
                } else {
                    PlayerState.addToAquarium(this.focusItem);
                    createOptionItem(null, readString(95), this.aquaImages[0].getHeight() / 2, this, 2000, true);
                }
                this.cachedTexts[3] = new StringBuffer().append(readString(82)).append(PlayerState.aquariumFishCount).append("/").append(PlayerState.aquariumCapacity).toString();
            }
        } else if (canvas.isPressed(64)) {
            releaseAquarium(this.aquariumPage, false, -1);
            this.aquariumPage = 3;
        }
        // Clearing keys here stops a single press from acting again on the next frame.
        canvas.clearKeys();
    }

    /**
     * Paints the header and panel for every sub-screen, then the parts chosen by aquariumPage. On the
     * slot screen it also sets GameState.hudMode.
     */
    private void drawAquarium(Graphics graphics) {
        int height = this.aquaImages[0].getHeight();
        // hudTop is passed as a height, so the panel covers from the header's bottom to one pixel
        // above the clip bottom.
        int hudTop = clipHeight - this.aquaImages[0].getHeight() - 1;
        graphics.setColor(4741542);
        graphics.fillRect(0, height, clipWidth, hudTop);
        graphics.setColor(1319526);
        graphics.drawRect(0, height, clipWidth, hudTop);
        if (PlayerState.aquariumCapacity > 0) {
            graphics.drawImage(this.aquaImages[0], 0, 0, 20);
            drawWithFlip(graphics, clipWidth - this.aquaImages[0].getWidth(), 0, this.aquaImages[0], 1, this.aquaImages[0].getWidth(), 0);
            // Overlays are drawn at negated aquaImageOffsets pairs, one pair per flag. Drawing order sets
            // stacking: the drifting sprites go above these overlays, and the hasDecorType3 overlay
            // goes on top.
            if (this.hasDecorType1) {
                graphics.drawImage(this.aquaImages[1], -Renderable.aquaImageOffsets[2], -Renderable.aquaImageOffsets[3], 20);
            }
            if (this.hasDecorType2) {
                graphics.drawImage(this.aquaImages[3], -Renderable.aquaImageOffsets[6], -Renderable.aquaImageOffsets[7], 20);
            }
            if (this.hasDecorType4) {
                graphics.drawImage(this.aquaImages[8], -Renderable.aquaImageOffsets[16], -Renderable.aquaImageOffsets[17], 20);
            }
            if (this.hasDecorType0) {
                graphics.drawImage(this.aquaImages[2], -Renderable.aquaImageOffsets[4], -Renderable.aquaImageOffsets[5], 20);
            }
            if (this.aquariumPage != 2) {
                for (int index = 0; index < this.tankFish.size(); index++) {
                    Item entry;
                    // Type 0 uses banner image 10 * GameState.frameToggle instead of its own
                    // index.
                    int colorIndex = (entry = (Item) this.tankFish.elementAt(index)).id;
                    if (entry.id == 0) {
                        colorIndex = 10 * GameState.frameToggle;
                    }
                    drawWithFlip(graphics, entry.posX, entry.posY, this.tankFishFrames[colorIndex], entry.flipped ? 1 : 0,
                            this.tankFishFrames[colorIndex].getWidth() >> 1, this.tankFishFrames[colorIndex].getHeight());
                }
            }
            if (this.hasDecorType3) {
                graphics.drawImage(this.aquaImages[4], -Renderable.aquaImageOffsets[8], -Renderable.aquaImageOffsets[9], 20);
                graphics.setClip(-Renderable.aquaImageOffsets[10], -Renderable.aquaImageOffsets[11], 20, 60);
                // The frame index is 5 + (frameCount % 6) / 2, so frames 5, 6 and 7 each show for
                // two ticks, clipped to a 20 by 60 box. The clip is reset to the full screen
                // afterwards so later drawing is not cut off.
                graphics.drawImage(this.aquaImages[5 + (GameState.frameCount % 6 >> 1)], -Renderable.aquaImageOffsets[10], -Renderable.aquaImageOffsets[11], 20);
                graphics.setClip(0, 0, clipWidth, GameState.screenHeight);
            }
        }
        if (this.aquariumPage == 3) {
            // Menu rows start 25 pixels below the header and are 16 apart. The selected row gets
            // three nested rectangles, with the middle one in a lighter colour.
            int textY = this.aquaImages[0].getHeight() + 25;
            for (int row = 0; row < 3; row++) {
                TextLayout.drawText(graphics, this.cachedTexts[row], viewX, textY - (TextLayout.lineHeight >> 1), 17, 1);
                if (row == this.menuIndex) {
                    graphics.setColor(140, 154, 206);
                    graphics.drawRect(viewX - 65, textY - 9, 129, 18);
                    graphics.drawRect(viewX - 63, textY - 7, 125, 14);
                    graphics.setColor(214, 219, 247);
                    graphics.drawRect(viewX - 64, textY - 8, 127, 16);
                }
                textY += 16;
            }
            // The two counter lines sit three and two rows (fontHeight + textScale each) above the
            // bottom, with half a textScale of padding.
            int nameY = clipHeight - (TextLayout.lineHeight + GameState.rowSpacing) * 3 + (GameState.rowSpacing >> 1);
            TextLayout.drawText(graphics, this.cachedTexts[3], viewX, nameY, 17, 1);
            int hintY = nameY + (TextLayout.lineHeight + GameState.rowSpacing);
            TextLayout.drawText(graphics, this.cachedTexts[4], viewX, hintY, 17, 1);
            return;
        }
        if (this.aquariumPage != 0 && this.aquariumPage != 1) {
            if (this.aquariumPage == 2) {
                // Slots split the width evenly into decorSlotCount + 1 gaps. With clipWidth 176 and
                // 3 slots, slotWidth is 42 and the centres fall at 46, 88 and 130.
                int slotWidth = (clipWidth - 8) / (PlayerState.decorSlotCount + 1);
                int slotX = 4 + slotWidth;
                int slotY = this.aquaImages[0].getHeight() / 2;
                int baseColor;
                int shadeColor = MenuWidget.blendColor(baseColor = MenuWidget.blendColor(3158144, false, 16777215, 25), true, 0, 50);
                int highlightColor = MenuWidget.blendColor(baseColor, true, 16777215, 50);
                for (int slot = 0; slot < PlayerState.decorSlotCount; slot++) {
                    if (slot == this.decorSlotCursor && this.inSlots) {
                        MenuWidget.drawFramedBox(graphics, slotX - 12, slotY - 12, 24, 24, 7373008, highlightColor, highlightColor, 1);
                    } else {
                        MenuWidget.drawFramedBox(graphics, slotX - 12, slotY - 12, 24, 24, baseColor, shadeColor, highlightColor, 1);
                    }
                    if (PlayerState.decorSlots[slot] != -1) {
                        graphics.drawImage(this.decorItems[PlayerState.decorSlots[slot]].image, slotX, slotY, 3);
                    }
                    slotX += slotWidth;
                }
                int panelHeight = clipHeight - this.aquaImages[0].getHeight();
                // Grid cells are a seventh of panelWidth apart, six per row; the second row is one
                // cell width plus 6 pixels lower, so 12 cells are drawn.
                int cellWidth = panelWidth / 7;
                int cellY = this.aquaImages[0].getHeight() + (clipHeight - this.aquaImages[0].getHeight()) / 2 - 30;
                MenuWidget.drawFramedBox(graphics, frameLeft + 4, this.aquaImages[0].getHeight() + panelHeight / 10, panelWidth - 8,
                        panelHeight - panelHeight / 5, 4741542, 3158144, 3158144, 1);
                for (int row = 0; row < 2; row++) {
                    int cellX = frameLeft + cellWidth;
                    for (int col = 0; col < 6; col++) {
                        int cellIndex;
                        if ((cellIndex = row * 6 + col) == this.decorGridCursor && !this.inSlots) {
                            MenuWidget.drawFramedBox(graphics, cellX - 12, cellY, 24, 24, 7373008, highlightColor, highlightColor, 1);
                        } else {
                            MenuWidget.drawFramedBox(graphics, cellX - 12, cellY, 24, 24, baseColor, shadeColor, highlightColor, 1);
                        }
                        if (cellIndex < this.carried.size()) {
                            graphics.drawImage(((Item) this.carried.elementAt(cellIndex)).image, cellX, cellY + 12, 3);
                        }
                        cellX += cellWidth;
                    }
                    cellY += cellWidth + 6;
                }
                // hudMode becomes 3 only when the cursor rests on something key 16 can act on,
                // meaning an occupied slot or a carried item; otherwise it is 5.
                GameState.hudMode = 5;
                if (this.inSlots && PlayerState.decorSlots[this.decorSlotCursor] != -1) {
                    GameState.hudMode = 3;
                    return;
                }
                if (!this.inSlots && this.decorGridCursor < this.carried.size()) {
                    GameState.hudMode = 3;
                }
            }
            return;
        }
        // List screens show the focused item's sprite and label in a card, with arrow marks 50
        // pixels to either side and counter text 3 at the foot.
        int centerX = viewX;
        drawCardFrame(graphics, centerX, 128, 0);
        TextLayout.drawText(graphics, "<", centerX - 50, 111, 17, 1);
        TextLayout.drawText(graphics, ">", centerX + 50, 111, 17, 1);
        graphics.drawImage(this.focusFishImage, centerX, 117, 3);
        TextLayout.drawText(graphics, this.focusItem.label, centerX, 159 - (TextLayout.lineHeight >> 1), 17, 1);
        int footerY = clipHeight - 15;
        TextLayout.drawText(graphics, this.cachedTexts[3], centerX, footerY, 17, 1);
    }

    // Clamps the item to the play area; on hitting an edge or when idle it picks a new random drift.
    private void clampTankFish(Item item) {
        // X is held between 4 + half the sprite width and the same distance in from the right. Y
        // is held between 16 + sprite height and 16 above the header's bottom, and the lower limit
        // is checked first.
        int newX = item.posX;
        int newY = item.posY;
        int halfWidth = this.tankFishFrames[item.id].getWidth() >> 1;
        int height = this.tankFishFrames[item.id].getHeight();
        if (item.posX <= 4 + halfWidth) {
            newX = 4 + halfWidth;
        } else if (item.posX >= clipWidth - (4 + halfWidth)) {
            newX = clipWidth - (4 + halfWidth);
        }
        if (item.posY >= this.aquaImages[0].getHeight() - 16) {
            newY = this.aquaImages[0].getHeight() - 16;
        } else if (item.posY <= 16 + height) {
            newY = 16 + height;
        }
        // A new drift is rolled only when clamping moved the sprite or placed is false, so a
        // sprite inside the bounds keeps its velocity until its timer runs out.
        if (newX != item.posX || newY != item.posY || !item.placed) {
            item.moveX = randomRange(-4, 6);
            item.moveY = randomRange(-2, 3);
            // A zero horizontal speed forces moveY to 2, but type 0 then has moveY forced to 0, so
            // a type 0 item with moveX 0 stays still for the whole timer.
            if (item.moveX == 0) {
                item.moveY = 2;
            }
            item.timer = randomRange(20, 45);
            if (item.id == 0) {
                item.moveY = 0;
            }
            // Facing follows the sign of moveX; when moveX is zero, the previous facing is kept.
            if (item.moveX > 0) {
                item.flipped = true;
            } else if (item.moveX < 0) {
                item.flipped = false;
            }
            item.posX = newX;
            item.posY = newY;
            item.placed = true;
        }
    }

    /**
     * Releases images and starts loading with action 0, then sets placeCode to 2.
     */
    private void closeMenus() {
        releaseImages(-1, false, -1);
        setLoading(true, 0);
        placeCode = 2;
    }

    /**
     * Stops input and music and releases resources and images before setting placeCode to 5.
     */
    private void startEnding() {
        canvas.clearKeys();
        GameState.stopMusic();
        releaseResources();
        resetState(false, -1);
        releaseImages(-1, false, -1);
        releaseTown(-1, true, 2);
        placeCode = 5;
    }

    /**
     * Drops the ending's image and text lines and resets currentTown. pendingAction changes
     * only when loading is true, so setLoading(false, x) ignores x.
     */
    private void setLoading(boolean loading, int action) {
        currentTown = 0;
        this.endingImage = null;
        this.lines = null;
        loadRequested = loading;
        if (loading) {
            pendingAction = action;
        }
        System.gc();
    }

    /**
     * Modes 0 and 1 reinitialise the game before their text, and only mode 0 sets firstRun. Every
     * mode reads its text at id 848 + mode, so mode 2 uses 850.
     */
    private void loadStory(int mode) {
        System.gc();
        if (mode == 0) {
            firstRun = true;
        }
        if (mode <= 1) {
            PlayerState.initGame();
            initStory(mode, 848 + mode);
        } else if (mode >= 2) {
            initStory(mode, 848 + mode);
        }
        loadRequested = false;
        setLoadProgress(100);
    }

    /**
     * Kinds 0 and 1 load three town images; later kinds load a single ending image. The text is
     * wrapped to clipWidth minus a tenth of it.
     */
    private void initStory(int kind, int textId) {
        if (kind <= 1) {
            townImages = new Image[4];
            for (int index = 0; index < 3; index++) {
                townImages[index] = loadNumberedImage("/i/town", index);
            }
        } else {
            this.endingImage = loadNumberedImage("/i/prolog_ending_", 3);
        }
        this.lines = wrapText(readString(textId), clipWidth - clipWidth / 10, 0);
        this.storyPart = kind;
        this.scrollTime = 0;
        this.rowHeight = TextLayout.lineHeight + GameState.rowSpacing;
        this.rowsShown = 0;
        this.textTop = 100;
        // Example: clipHeight 208 with rowHeight 14 gives (208 - 100) / 14 = 7 visible rows.
        this.rowsShown += (clipHeight - this.textTop) / this.rowHeight;
        this.firstLine = 0;
        // The first line starts one row above the bottom edge and scrolls up from there.
        this.firstLineY = clipHeight - this.rowHeight;
    }

    /**
     * Per-frame step of the text sequence: it scrolls, drops lines that leave the top, and decides
     * what follows once the text is finished or skipped.
     */
    private void updateStory() {
        if (!Engine.trackHandedOver) {
            // While Engine.trackHandedOver is false, playScene is called with a scene chosen by
            // pendingAction: 10 for 0, 6 for 1, and 17 for 2 and above.
            if (pendingAction <= 1) {
                if (pendingAction == 0) {
                    GameState.playScene(10, true);
                } else {
                    GameState.playScene(6, true);
                }
            } else if (pendingAction >= 2) {
                GameState.playScene(17, true);
            }
        }
        int top = this.textTop;
        // Each 150 units of accumulated frameDelay moves the text up 2 pixels; the remainder
        // carries over to the next frame.
        this.scrollTime += GameState.frameDelay;
        if (this.scrollTime > 150) {
            this.scrollTime -= 150;
            this.firstLineY -= 2;
            if (this.textTop < 0) {
                top += this.textTop;
            }
        }
        // Once the top line passes the text area's top, firstLine advances and the position moves
        // down one row, so the next line stays where it was. With top 100 and rowHeight 14, a
        // position of 98 becomes 112.
        if (this.firstLineY < top) {
            this.firstLineY = this.textTop + this.rowHeight - (this.textTop - this.firstLineY);
            this.firstLine++;
        }
        // Holding the left soft key adds 10 pixels of scroll per frame while lines remain.
        if (this.firstLine < this.lines.length && canvas.isKeyCodePressed(GameState.keyLeftSoft)) {
            this.firstLineY -= 10;
        }
        // The text ends when every line has scrolled off or OK is held. Kind 1 sets placeCode
        // to 256 and resets fishCount and loadedTown to 0. Kind 3 calls returnToMainMenu. Any other kind
        // calls setLoading with kind + 1, so pendingAction names the next part.
        if (this.firstLine >= this.lines.length || canvas.isKeyCodePressed(GameState.keyOk)) {
            GameState.stopMusic();
            if (this.storyPart == 1) {
                setLoading(false, fishCount);
                townCursor = 0;
                loadedTown = currentTown;
                placeCode = 256;
                GameState.hudMode = 7;
                enterBuilding(townCursor);
                if (this.portraitIndex != -1) {
                    this.portraitIndex -= 90;
                    return;
                }
            } else {
                if (this.storyPart == 3) {
                    returnToMainMenu();
                    return;
                }
                setLoading(true, this.storyPart + 1);
            }
        }
    }

    /**
     * Draws the picture, then fills and clips the text area from textTop down. It draws up
     * to rowsShown lines starting at firstLine and firstLineY, stopping early at the end of the
     * lines or one row above the bottom.
     */
    private void paintStory(Graphics graphics) {
        GameState.hudMode = 7;
        int scrollY = this.firstLineY;
        int bottom = clipHeight - this.rowHeight;
        if (this.storyPart <= 1) {
            for (int index = 0; index < 3; index++) {
                // Town images are stacked 50 pixels apart starting at y -20, each centred
                // horizontally on viewX.
                graphics.drawImage(townImages[index], viewX, -20 + 50 * index, 17);
            }
        } else {
            graphics.drawImage(this.endingImage, viewX, 0, 17);
        }
        graphics.setColor(1056864);
        graphics.fillRect(0, this.textTop, clipWidth, clipHeight - this.textTop);
        // The clip stops lines that are partly above the text area from drawing over the picture.
        graphics.setClip(0, this.textTop, clipWidth, clipHeight - this.textTop);
        for (int lineIndex = this.firstLine; lineIndex < this.firstLine + this.rowsShown; lineIndex++) {
            if (lineIndex >= this.lines.length) {
                return;
            }
            if (scrollY >= bottom) {
                break;
            }
            TextLayout.drawText(graphics, this.lines[lineIndex], viewX, scrollY + 3, 17, 0);
            scrollY += this.rowHeight;
        }
    }

/*
 * Runs a two-town map screen and the building screens it opens, including a requirement shop and a
 * timing-bar fishing minigame. loadMode loads a town's images and labels, updateTown reads keys
 * each frame and, on OK, turns the cursor into a bit-coded place value in placeCode.
 * releaseTown and resetState free resources and set loadRequested and pendingAction for the
 * outer loop. enterBuilding then loads a background and picks an init routine from buildingType.
 * Static fields such as townCursor, currentTown and the image arrays keep their values between
 * these screens.
 */
/**
 * Reads and writes fields and helpers it does not declare, such as viewX, viewY, clipWidth,
 * clipHeight, placeCode, loadedTown and mainCanvas, which come from Assets.
 */
    public static boolean hasMessage;
    public static String message;
    public static int screenMode;
    /**
     * Static, though it is often written through this; true after releaseTown or resetState is
     * called with exiting set, false again after loadMode or enterBuilding finishes.
     */
    /**
     * When false, loadMode writes the "fishsave" record on entering town 0.
     */
    /**
     * Holds the action argument from the last exiting release, e.g. the shop phase that was bought
     * or the cursor of the chosen place.
     */
    /**
     * Ten entries, five per town, read at i + currentTown * 5; 0 draws nothing, while 1 or 2
     * picks questMarkImages[value - 1] and, in town 1, also opens that building without its quest
     * check.
     */
    public int[] questMarks;
    public int viewOffset = 0;
    /**
     * panelBoxTop, panelBoxWidth and panelBoxHeight hold the top, width and height of the framed panel below the
     * building background, computed in enterBuilding.
     */
    /**
     * Copied into quayIntroEnd when the shop intro starts and into speakerIndex for each intro box; its
     * value picks the icon side.
     */
    private MenuWidget tradePanel;
    private MenuWidget helpPanel;
    /**
     * A value of 1 makes enterBuilding call findTargetEntry once and then sets it to -1.
     */
    private int pendingEntry;
    public static Image portraitImage;
    private static Image[] questMarkImages;
    /**
     * Selected place on the town map, kept in 0..4 by the modulo in updateTown.
     */
    private static int townCursor;
    /**
     * Current town row, 0 or 1; it indexes markerPositions and questMarks and picks the base value
     * in enterBuilding.
     */
    /**
     * Each row holds five x values followed by their five y values, read as [i] and [i + 5]; rows
     * 0 and 1 place the quest marks of each town, row 2 places the shop marker and row 3 the
     * cursor marker in town 1.
     */
    public static short[][] markerPositions = {{156, 148, 76, 80, 160, 22, 65, 59, 170, 172},
            {7, 44, 105, 174, 190, 82, 47, 24, 33, 135}, {40, 187, 191, 191, 39, 87, 82, 59, 37, 37},
            {22, 62, 116, 144, 190, 173, 117, 86, 126, 196}};
    private MenuWidget fishBookPanel;
    private String[] columnLabels;
    private String[] spotNames;
    /**
     * One row per shop phase with the required total level, score and gold, in that order.
     */
    private int[][] thresholds;
    /**
     * Not costs but colors: 0xff0000 where the player falls short of the matching threshold, 0
     * where it is met; the shop buys only when all three are 0.
     */
    private MenuWidget systemMenu;
    /**
     * Five values from randomRange(0, 3), rolled each time town 0 is loaded.
     */
    /**
     * Stays -1 after initFishing and is set to barCycle - BAIT_COOLDOWN / frameDelay after each
     * counted tap; a tap counts only while it is 0 or more.
     */
    private int nextTickTime;
    private int hitCount;
    private boolean tapLocked;
    /**
     * barTravel is 25 and barCycle three times that, 75.
     */
    private int barTravel;
    private int barCycle;
    private int barBaseY;
    private int aimX;
    private int aimY;
    private int baitQuantity;
    private int baitType;
    private int wormSpeedTimer;
    private Item baitItem;
    private int[][] actionTable;
    public int waterHeight;
    public int levelOneMinX;
    public int waterTop;
    public int firstZoneX;
    public int firstZoneDepth;
    public int secondZoneX;
    public int secondZoneDepth;
    public int luckStat;
    public int activeFlags;
    public int markerGap;
    public int thirdZoneDepth;
    public int fishingLevel;
    /**
     * Cumulative percent limits, one row per fishing level; rollCatch picks the first index whose
     * limit is at least the roll. With level 0 and a roll of 85, 70 fails and 90 matches, so the
     * type is 1.
     */
    public static final int[][] roundWeights = {{70, 90, 99, 100}, {20, 90, 98, 99, 100}, {10, 25, 95, 96, 97, 100}};
    public int buildingType;
    private int[][] actionLog;
    /**
     * Only this many misses are counted; later misses add no log entry.
     */
    private static final int TAP_MISS = 2;
    private boolean hasBackground;
    /**
     * Key bit tested for the confirm key.
     */
    private static final int OK = 16;
    /**
     * Despite the name, holds the player's total level, score and gold as read in initShop,
     * compared against the thresholds while drawing.
     */
    private static int[] playerTotals;
    /**
     * Slot 2 receives the save summary string built in loadMode for town 0.
     */
    private static String[] buttonCaptions;

    /**
     * Clears the current building with resetState, which sets loadRequested false, and only then
     * calls releaseTown, which sets it true with pendingAction equal to mode; swapping the two
     * would leave no load pending.
     */
    private void setMode(int mode) {
        releaseResources();

        resetState(false, -1);

        this.releaseTown(-1, true, mode); // Release the town screen's resources

        this.placeCode = 3;
        this.currentTown = mode;
    }

    /**
     * A slot of -1 frees everything, including questMarkImages, the marker image and systemMenu; any
     * other slot frees only the town images and labels, so questMarkImages survives and the next
     * loadMode skips PlayerState.initGame.
     */
    private void releaseTown(int slot, boolean exiting, int action) {
        GameState.stopMusic();

        if (slot == -1) {
            // Release shared navigation images
            questMarkImages = null;

            // Release the town images
            townImages = null;
            markerImage = null;

            // Release the town label strings
            placeNames = null;

            this.systemMenu = null;
        } else {
            // Release the images for the current view
            townImages = null;

            // Release the current screen's label strings
            placeNames = null;
        }

        // Static field written through this; pendingAction changes only when exiting, so a
        // non-exiting call keeps the previous action.
        this.loadRequested = exiting;

        if (exiting) {
            this.pendingAction = action;
        }

        // Runs after the references are dropped so the freed images can be collected before the
        // next screen loads its own.
        System.gc();
    }

    private void loadMode(int mode) {
        GameState.stopMusic(); // Stop music before loading new resources

        // questMarkImages doubles as the first-load flag: it is null at start and after a slot -1
        // release, and only then is the game state set up again.
        if (questMarkImages == null) {
            PlayerState.initGame();

            char[] lang = {'\n', '0', '\r'};

            // lang has three elements, so this allocates two quest mark images, matching
            // questMarks values 1 and 2.
            questMarkImages = new Image[lang.length - 1];

            loadImageSet("/i/quest_mark_", questMarkImages);

            // A load failure is ignored and leaves the marker image null.
            try {
                markerImage = Image.createImage("/i/vil_p.png");
            } catch (Exception ex) {}
        }

        this.placeCode = 3;
        this.currentTown = mode;
        this.loadedTown = mode;

        updateQuestMarkers();

        // Discard the previous town images
        townImages = null;

        // Load the 4 images of the current town
        townImages = new Image[4];
        for (int i = 0; i < 4; i++) {
            // Town images are numbered by mode * 4 + i, so town 1 loads images 4 to 7; drawTown
            // stacks them 50 pixels apart.
            townImages[i] = loadNumberedImage("/i/town", (mode * 4) + i);
        }

        if (mode == 0) {
            this.dayRolls = new int[5];

            for (int i = 0; i < 5; i++) {
                this.dayRolls[i] = randomRange(0, 3);
            }

            if (!loadingSave) {
                saveRecord("fishsave", 2, serializeSave());
            }

            // Rebuilt on every load of town 0, after the optional save, from the current level,
            // score, placeCode, town and spot.
            saveSlots[2] = buildSlotLabel(2, PlayerState.getTotalLevel(), PlayerState.getScore(), this.placeCode, this.currentTown, PlayerState.currentSpot);

            // Town 0 labels come from strings 158 to 162 and town 1 from 163 to 167; updateTown
            // reuses 163 + townCursor for its locked-building message.
            placeNames = new String[] { readString(158), readString(159), readString(160), readString(161), readString(162) };
        } else {
            placeNames = new String[] { readString(163), readString(164), readString(165), readString(166), readString(167) };
        }

        this.loadRequested = false;
        System.gc();
    }

    /** Handles key input on the town screen. */
    private void updateTown() {
        // Sets the HUD mode and restarts the town track for the current row on every call, unless
        // music is off.
        if (currentTown == 0) {
            GameState.hudMode = 2;
            if (!Engine.trackHandedOver) {
                GameState.playScene(6, true);
            }
        } else if (currentTown == 1) {
            GameState.hudMode = 8;
            if (!Engine.trackHandedOver) {
                GameState.playScene(2, true);
            }
        }
        // Keys 2 or 8 move one way and keys 1 or 4 the other, and both take priority over OK in
        // the same frame; the two rows map them in opposite directions.
        if (!canvas.isPressed(2) && !canvas.isPressed(8)) {
            if (!canvas.isPressed(1) && !canvas.isPressed(4)) {
                if (canvas.isPressed(OK)) {
                    int target = 0;
                    if (currentTown == 0) {
                        // Town 0 uses one bit per place above 0xff: cursor 0 to 4 gives 256, 512,
                        // 1024, 2048 and 4096. Town 1 sets 0x400 plus a low bit, e.g. cursor 3
                        // gives 0x408, so the mask below always yields 1024 there.
                        target = 256 << townCursor;
                    } else if (currentTown == 1) {
                        target = 0x400 | 1 << townCursor;
                    }
                    switch (target & 0xff00) {
                        case 256:
                        case 512:
                        case 2048:
                        case 4096:
                            // Frees all town resources and leaves with the cursor as
                            // pendingAction; placeCode keeps the place bits for enterBuilding.
                            releaseTown(-1, true, townCursor);
                            placeCode = target;
                            GameState.hudMode = 3;
                            break;
                        case 1024:
                            if (currentTown == 0) {
                                // In town 0 the 1024 place (cursor 2) leaves with pendingAction 1,
                                // keeping questMarkImages, and the cursor starts at 0.
                                releaseTown(0, true, 1);
                                townCursor = 0;
                                break;
                            }
                            if (currentTown == 1) {
                                GameState.hudMode = 3;
                                int open = 0;
                                // questMarks[townCursor + 5] is town 1's mark for this place; a
                                // mark of 1 or 2 opens it before any quest check.
                                if (questMarkers[townCursor + 5] == 1 || questMarkers[townCursor + 5] == 2) {
                                    open = 1;
                                }
                                if (open == 0) {
                                    // Some buildings open only once their quest has reached state 3
                                    switch (1 << townCursor) {
                                        case 2:
                                            if (PlayerState.questFlags[13] == 3) {
                                                open = 1;
                                            }
                                            break;
                                        case 4:
                                            if (PlayerState.questFlags[15] == 3) {
                                                open = 1;
                                            }
                                            break;
                                        case 16:
                                            if (PlayerState.questFlags[20] == 3) {
                                                open = 1;
                                            }
                                            break;
                                        default:
                                            open = 1;
                                            break;
                                    }
                                }
                                // An open place leaves with placeCode 1024 plus its bit, e.g.
                                // 1032 for cursor 3; a closed one instead shows its name and
                                // string 93 in a popup and stays in town.
                                if (open != 0) {
                                    releaseTown(-1, true, townCursor);
                                    placeCode = 1024 + (1 << townCursor);
                                    break;
                                }
                                createOptionItem(null, new StringBuffer().append(readString(163 + townCursor)).append("\\").append(readString(93)).toString(), viewY,
                                        this, 2000, true);
                            }
                            break;
                        default:
                            break;
                    }
                } else if (canvas.isKeyCodePressed(GameState.keyRightSoft)) {
                    openGameMenu(3);
                } else if (canvas.isKeyCodePressed(GameState.keyOk) && currentTown == 1) {
                    // Back works only in town 1; the cursor is set to 2 because in town 0 that is
                    // the place whose value is 1024, the one that leads to town 1.
                    releaseTown(1, true, 0);
                    townCursor = 2;
                    System.gc();
                }
            } else {
                if (currentTown == 0) {
                    // Adding 4 then taking the result mod 5 steps back one, e.g. 0 + 4 = 4 and 3 +
                    // 4 = 7, which becomes 2.
                    townCursor += 4;
                } else if (currentTown == 1) {
                    townCursor++;
                }
                townCursor %= 5;
            }
        } else {
            if (currentTown == 0) {
                // Stepping forward wraps from 4 to 0 by the modulo below.
                townCursor++;
            } else if (currentTown == 1) {
                townCursor += 4;
            }
            townCursor %= 5;
        }
        if (canvas.isPressed(128)) {
            openGameMenu(0);
        }
        // Clears the key state so each press is handled in one frame only.
        canvas.clearKeys();
    }

    /** Draws the town screen with its quest marks and the label of the selected place. */
    private void drawTown(Graphics canvas) {
        short[] marks = markerPositions[currentTown];
        // Anchor 17 is HCENTER | TOP, so each town image is centered on viewX at y 0, 50, 100 and
        // 150.
        for (int i = 0; i < townImages.length; i++) {
            canvas.drawImage(townImages[i], viewX, i * 50, 17);
        }
        if (currentTown == 1) {
            // In town 1 the cursor is shown by the marker image at the row 3 position, anchored by
            // its bottom center (33).
            canvas.drawImage(markerImage, markerPositions[3][townCursor], markerPositions[3][townCursor + 5], 33);
        }
        for (int i = 0; i < 5; i++) {
            if (questMarkers[i + currentTown * 5] >= 1) {
                // The offset frameCount % 4 >> 1 << 1 gives 0, 0, 2, 2 over four frames, so marks
                // bob by two pixels.
                canvas.drawImage(questMarkImages[questMarkers[i + currentTown * 5] - 1], marks[i], marks[i + 5] - (GameState.frameCount % 4 >> 1 << 1), 33);
            }
        }
        int labelWidth = measureText(placeNames[townCursor], 0);
        short markX;
        if (currentTown == 0) {
            markX = marks[townCursor];
        } else {
            markX = markerPositions[3][townCursor];
        }
        int boxX;
        // The label box is labelWidth + 10 wide and centered on the place's x; it is clamped to
        // the left edge here and, when this screen is active, to the right edge.
        if ((boxX = markX - ((labelWidth >> 1) + 5)) < 0) {
            boxX = 0;
        }
        // The label is drawn only while this canvas is the active screen, not while a popup covers
        // it.
        if (GameUtil.currentScreen == this) {
            if (boxX + labelWidth + 10 >= clipWidth) {
                boxX = clipWidth - (labelWidth + 10);
            } else if (boxX < 0) {
                boxX = 0;
            }
            int boxY;
            if (currentTown == 0) {
                // In town 0 the box sits two pixels below the mark but never lower than clipHeight
                // - 29; in town 1 it sits 50 pixels above the cursor marker.
                if ((boxY = marks[townCursor + 5] + 2) > clipHeight - 29) {
                    boxY = clipHeight - 29;
                }
            } else {
                boxY = markerPositions[3][townCursor + 5] - 50;
            }
            drawTiledFrame(canvas, boxX, boxY, labelWidth + 10, 20);
            TextLayout.drawText(canvas, placeNames[townCursor], boxX + ((labelWidth >> 1) + 5), boxY - (TextLayout.lineHeight >> 1) + 8, 17, 0);
        }
        drawStatusBar(canvas, clipHeight - 10);
        drawStatusBar(canvas, true);
    }

    /** Draws the header strip and the progress bar at the bottom of the screen. */
    private void drawStatusBar(Graphics canvas, boolean visible) {
        int y = clipHeight;
        if (visible) {
            y -= 10;
            drawStatusBar(canvas, y);
            // The bar starts at x 20 and its length is progress * 198 / 100, e.g. progress 50
            // draws 99 pixels; with visible false nothing is drawn.
            MenuWidget.drawFramedBox(canvas, 20, y + 3, PlayerState.getProgress() * 198 / 100, 4, 2224963, 7536521, 47646, 1);
        }
    }

    /** Clears the state of the current building screen. */
    private void resetState(boolean exiting, int action) {
        // Drops every building screen reference, then clearShop and clearFishing, so either kind
        // of building can be entered next.
        GameState.stopMusic();
        this.portraitIndex = -1;
        this.activePanel = null;
        this.fishBookPanel = null;
        this.backMenu = null;
        this.buildingImage = null;
        this.hasBackground = false;
        PlayerState.offeringQuest = false;
        PlayerState.deliveringQuest = false;
        clearShop();
        clearFishing();
        loadRequested = exiting;
        // As in releaseTown, pendingAction is set only when exiting.
        if (exiting) {
            pendingAction = action;
        }
        System.gc();
    }

    /** Loads the background of the selected building and sets up its screen. */
    private void enterBuilding(int background) {
        // portraitIndex picks the portrait and -1 hides it; it is set per building type below.
        this.portraitIndex = -1;
        this.hasBackground = true;
        int base = 0;
        try {
            // Town 0 backgrounds are /i/bg_N with base 256, town 1 backgrounds are /i/center_bg_N
            // with base 1; placeCode is rebuilt with the same bits updateTown used.
            if (currentTown == 0) {
                base = 256;
                placeCode = 256 << townCursor;
                buildingImage = Image.createImage(new StringBuffer().append("/i/bg_").append(background).append(".png").toString());
            } else if (currentTown == 1) {
                base = 1;
                placeCode = 1024 + (1 << townCursor);
                buildingImage = Image.createImage(new StringBuffer().append("/i/center_bg_").append(background).append(".png").toString());
            }
        } catch (Exception ex) {}
        // The panel starts 1/20 of the space below the background down, is 9/10 of the width wide
        // and fills that space minus 1/10. With clipWidth 240, clipHeight 320 and a 120 pixel
        // background: panelBoxTop 130, panelBoxWidth 216, panelBoxHeight 180.
        panelBoxTop = buildingImage.getHeight() + (clipHeight - buildingImage.getHeight()) / 20;
        panelBoxWidth = clipWidth - clipWidth / 10;
        panelBoxHeight = clipHeight - buildingImage.getHeight() - (clipHeight - buildingImage.getHeight()) / 10;
        // Town 1 gives 1, 2, 4, 8 or 16 and town 0 gives 256 to 4096; town 0 cursor 2 would give
        // 1024, which matches no case.
        placeBit = base << townCursor;
        switch (placeBit) {
            case 1:
            case 2:
            case 4:
            case 8:
            case 16:
                buildPlaceMenus();
                GameState.sceneIndex = 5;
                break;
            case 256:
                buildPlaceMenus();
                portraitIndex = 1;
                GameState.sceneIndex = 0;
                break;
            case 512:
                buildPlaceMenus();
                portraitIndex = 2;
                GameState.sceneIndex = 1;
                break;
            case 2048:
                initShop();
                portraitIndex = 3;
                GameState.sceneIndex = 3;
                break;
            case 4096:
                // The fishing spot draws no filled panel, so hasBackground is turned off before
                // initFishing.
                hasBackground = false;
                initFishing();
                GameState.sceneIndex = 4;
                break;
            default:
                break;
        }
        GameState.loopMusic = true;
        if (pendingEntry == 1) {
            pendingEntry = -1;
            checkQuests();
        } else if (placeBit == 4096 && PlayerState.spotIntroState != 99) {
            // First visit to the fishing spot shows an introduction box
            int boxHeight = (TextLayout.lineHeight + GameState.rowSpacing) * 4;
            int boxY = clipHeight - boxHeight;
            // Setting fishIntroStep to 99 makes this introduction box appear only once.
            PlayerState.spotIntroState = 99;
            createMessageBox(828, null, readString(828), null, boxY, clipWidth, boxHeight);
            GameState.hudMode = 7;
        } else if (backMenu != null) {
            // The shop intro runs while quayIntroStep is not 99; subtracting 90 makes portraitIndex
            // negative, which hides the portrait and blocks the shop list until updateShop adds
            // the 90 back. For the shop, 3 becomes -87.
            if (placeBit == 2048 && PlayerState.quayIntroStep != 99) {
                panelBoxTop = buildingImage.getHeight() + (clipHeight - buildingImage.getHeight()) / 20;
                panelBoxWidth = clipWidth - clipWidth / 10;
                panelBoxHeight = clipHeight - buildingImage.getHeight() - (clipHeight - buildingImage.getHeight()) / 10;
                portraitIndex -= 90;
                getLabel(811 + PlayerState.quayIntroStep++);
                GameState.hudMode = 7;
                inQuayIntro = true;
                quayIntroEnd = dialogPrefix;
            } else {
                setScreen(backMenu);
            }
        }
        GameState.playScene(GameState.sceneIndex, true);
        // Cleared last so the exit set by the release before entry does not carry into the
        // building.
        loadRequested = false;
        System.gc();
    }

    /** Draws the building background, its frame and the portrait. */
    private void drawBackground(Graphics canvas, int color) {
        if (hasBackground) {
            canvas.setColor(color);
            canvas.fillRect(0, buildingImage.getHeight(), clipWidth, clipHeight - buildingImage.getHeight());
            MenuWidget.drawFramedBox(canvas, viewX - (panelBoxWidth >> 1), panelBoxTop, panelBoxWidth, panelBoxHeight, 4741542, 16777215, 0, 1);
            // Clearing it here makes the load below run again on each frame that has a background.
            portraitImage = null;
        }
        canvas.drawImage(buildingImage, viewX, 0, 17);
        if (portraitImage == null) {
            portraitImage = loadIcon(portraitIndex);
        }
        if (portraitIndex >= 0) {
            // The portrait is bottom-anchored at the lower edge of the background and centered at
            // viewX >> 1.
            canvas.drawImage(portraitImage, viewX >> 1, buildingImage.getHeight(), 33);
        }
    }

    private void drawBuilding(Graphics canvas) {
        drawBackground(canvas, 1056864);
    }

    /**
     * Index of the shown shop phase, 0 to 4, used for thresholds, spotNames, columnLabels and the
     * marker.
     */
    private int chosenSpot;

    public boolean inQuayIntro;

    /**
     * One row per shop phase with the required total level, score and gold; phase 0 requires
     * nothing.
     */
    private static int[][] spotRequirements = {{0, 0, 0}, {20, 400, 2000}, {100, 800, 5000}, {140, 1500, 10000}, {240, 2000, 15000}};

    /**
     * Set true on a counted hit and false on a counted miss in handleFishingTap.
     */
    private boolean lastTapHit;
    private static Image frameImage;
    private static Image barImage;
    private Image[] wormFrames;

    /**
     * Position tested against the hit window in handleFishingTap.
     */
    private static int wormX;

    /**
     * Taps are handled only while this is true; clearFishing resets it to false.
     */
    public static boolean baitBarRunning;

    private static Image[] baitImages;

    /** Populates the various menu items for the Shop mode. */
    private void initShop() {

        String[] columnLabels = {
            readString(128), readString(129), readString(130), readString(131), readString(132),
            readString(127), readString(125), readString(133)
        };

        String[] longNames = {
            readString(140), readString(141), readString(142), readString(143), readString(144)
        };

        this.chosenSpot = 0;

        // Shares the static table rather than copying it, so it must not be written through this
        // field.
        this.thresholds = spotRequirements;

        this.columnLabels = columnLabels;
        this.spotNames = longNames;

        this.shortfallColors = new int[3];

        // Colors are marked here once so the first frame is right; updateShop recomputes them
        // every frame after that.
        if (PlayerState.getTotalLevel() < this.thresholds[this.chosenSpot][0]) {
            this.shortfallColors[0] = 0xff0000;
        }

        if (PlayerState.getScore() < this.thresholds[this.chosenSpot][1]) {
            this.shortfallColors[1] = 0xff0000;
        }

        if (PlayerState.getGold() < thresholds[this.chosenSpot][2]) {
            this.shortfallColors[2] = 0xff0000;
        }

        // Snapshot taken on entry; drawShop compares it with the thresholds of the shown phase.
        GameCanvas.playerTotals = new int[] {
            PlayerState.getTotalLevel(), PlayerState.getScore(), PlayerState.getGold()
        };

        // clearShop drops this image, so it is loaded again on each shop entry.
        if (GameCanvas.markerImage == null) {

            try {
                GameCanvas.markerImage = Image.createImage("/i/vil_p.png");
            } catch (Exception ex) {}

        }

        buildPlaceMenus();
    }

    /** Empties references and deallocates overhead for the Shop state. */
    private void clearShop() {
        this.thresholds = null;

        this.shortfallColors = null;

        GameCanvas.playerTotals = null;

        this.columnLabels = null;
        this.spotNames = null;

        GameCanvas.markerImage = null;
    }

    /** Handles menu interactions and transitions inside the Shop mode. */
    private void updateShop() {
        // Intro step: while quayIntroStep has not passed quayIntroEnd, each call shows the next message and
        // advances quayIntroStep. With quayIntroStep 0 the text is string 811 and the button id is 812, since
        // the increment happens between them.
        if (PlayerState.quayIntroStep != 99 && PlayerState.quayIntroStep <= this.quayIntroEnd) {
            Image icon = null; // Contextual display icon

            String optionText = getLabel(811 + (PlayerState.quayIntroStep++));

            this.speakerIndex = this.dialogPrefix; // Determines whether the box is aligned to the left or right

            if (this.speakerIndex != -1) {
                icon = loadIcon(this.speakerIndex);
            }

            MenuWidget option = createMessageBox(811 + PlayerState.quayIntroStep, null, optionText, icon, this.panelBoxTop, this.panelBoxWidth, this.panelBoxHeight);

            // speakerIndex 0 puts the icon right of center at viewX + viewX / 2, any other non -1
            // value to the left; with -1 the method returns before the vertical shift is applied.
            if (this.speakerIndex != -1) {
                if (this.speakerIndex == 0) {
                    option.iconOffsetX = viewX + (viewX >> 1) - clipWidth / 20;
                } else {
                    option.iconOffsetX = viewX - (viewX >> 1) - clipWidth / 20;
                }
            } else {
                return;
            }

            option.iconOffsetY -= (clipHeight - buildingImage.getHeight()) / 20;
        } else {
            // Once the intro is past quayIntroEnd, the 90 taken in enterBuilding is restored, and
            // quayIntroStep 99 stops the intro from running again.
            if (PlayerState.quayIntroStep != 99 && PlayerState.quayIntroStep > this.quayIntroEnd) {
                GameState.stopMusic();

                this.portraitIndex += 90;

                this.inQuayIntro = false;

                PlayerState.quayIntroStep = 99;

                GameState.hudMode = 3;
                setScreen(this.backMenu); // Go to previous screen

                return;
            }

            // The list takes input only when portraitIndex is -1, i.e. not during the intro and
            // not after leaving it.
            if (this.portraitIndex == -1) {
                if (canvas.isPressed(1)) {
                    // Key 1 steps to the next phase and key 2 to the previous, each wrapping over
                    // the five spotNames.
                    if (this.chosenSpot >= this.spotNames.length - 1) {
                        this.chosenSpot = 0;
                    } else {
                        this.chosenSpot += 1;
                    }
                } else if (canvas.isPressed(2)) {
                    if (this.chosenSpot <= 0) {
                        this.chosenSpot = this.spotNames.length - 1;
                    } else {
                        this.chosenSpot -= 1;
                    }
                }

                // Rechecked each frame so the colors follow the shown phase.
                if (PlayerState.getTotalLevel() < this.thresholds[this.chosenSpot][0]) {
                    this.shortfallColors[0] = 0xff0000;
                } else {
                    this.shortfallColors[0] = 0;
                }

                if (PlayerState.getScore() < this.thresholds[this.chosenSpot][1]) {
                    this.shortfallColors[1] = 0xff0000;
                } else {
                    this.shortfallColors[1] = 0;
                }

                if (PlayerState.getGold() < this.thresholds[this.chosenSpot][2]) {
                    this.shortfallColors[2] = 0xff0000;
                } else {
                    this.shortfallColors[2] = 0;
                }

                if (canvas.isPressed(OK)) {
                    // All three requirements met: the phase's gold is taken, the building is left
                    // with the phase as pendingAction and placeCode becomes 4; otherwise popup
                    // 830 is shown.
                    if (this.shortfallColors[0] == 0 && this.shortfallColors[1] == 0 && this.shortfallColors[2] == 0) {
                        PlayerState.addGold(this.thresholds[this.chosenSpot][2] * -1);

                        resetState(true, this.chosenSpot);

                        this.placeCode = 4;

                        return;
                    }

                    createOptionItem(null, readString(830), viewY, this, 2000, true);
                } else if (canvas.isPressed(64)) {
                    this.portraitIndex = 3;

                    setScreen(this.backMenu);
                }
            }
        }
    }

    // Marker image drawn on the town and shop screens
    private static Image markerImage;

    /** Renders the visuals for the Shop mode. */
    private void drawShop(Graphics canvas) {
        drawBackground(canvas, 1056864);

        // Screens 220 pixels tall or less get the panel area repainted in a second color and
        // tighter rows, 13 high with a 2 pixel gap.
        if (clipHeight <= 220) {
            canvas.setColor(66, 85, 173);
            canvas.fillRect(0, buildingImage.getHeight(), clipWidth, clipHeight - buildingImage.getHeight());
        }

        if (this.portraitIndex == -1) {
            short[] marks = markerPositions[2];
            canvas.drawImage(markerImage, marks[this.chosenSpot], marks[this.chosenSpot + 5], 33);

            int lineHeight = 14; // How tall each line of the list is
            int margin = 3;

            if (clipHeight <= 220) {
                lineHeight = 13;
                margin = 2;
            }
            int boxX = viewX - 85;
            // Six rows are centered in the space below the background: with rows of 14 and gaps of
            // 3 the block is 17 * 6 - 3 = 99 pixels high.
            int startY = buildingImage.getHeight() + (clipHeight - buildingImage.getHeight()) / 2 - (((lineHeight + margin) * 6) - margin) / 2;

            int drawY = 0;

            canvas.setColor(16, 32, 99);
            {
                MenuWidget.fillBox(canvas, boxX, startY, 170, lineHeight);
                // Row one is the phase name and row two the phase's entry from columnLabels 0 to
                // 4.
                TextLayout.drawText(canvas, this.spotNames[this.chosenSpot], viewX, startY + 2, 17, 1);

                drawY += lineHeight + margin;
            }

            MenuWidget.fillBox(canvas, boxX, startY + drawY, 170, lineHeight);
            TextLayout.drawText(canvas, this.columnLabels[this.chosenSpot], viewX, startY + drawY + 2, 17, 1);

            drawY += lineHeight + margin;

            // The first of these rows is the column header; the next three show level, score and
            // gold, with the label cell 76 wide, the current value cell 47 wide at x + 79 and the
            // required cell 41 wide at x + 129.
            for (int i = 0; i < 4; ++i) {
                int y = startY + drawY;

                canvas.setColor(16, 32, 99);
                MenuWidget.fillBox(canvas, boxX + 76 + 6 + 47, y, 41, lineHeight);

                if (i == 0) {
                    MenuWidget.fillBox(canvas, boxX + 76 + 3, y, 47, lineHeight);
                    canvas.setColor(16777215);
                    TextLayout.drawText(canvas, GameState.optionLabels[10], boxX + 79 + 23 + 1, y + 2, 17, 1);
                    TextLayout.drawText(canvas, GameState.optionLabels[11], boxX + 79 + 47 + 3 + 20 + 1, y + 2, 17, 1);
                } else {
                    // Values below the requirement are drawn in red
                    if (GameCanvas.playerTotals[i - 1] < this.thresholds[this.chosenSpot][i - 1]) {
                        // The red set here fills only the current value cell; the color is reset
                        // before the label cell.
                        canvas.setColor(0xff0000);
                    }

                    MenuWidget.fillBox(canvas, boxX + 76 + 3, y, 47, lineHeight);
                    canvas.setColor(16, 32, 99);

                    MenuWidget.fillBox(canvas, boxX, y, 76, lineHeight);
                    // Labels 5, 6 and 7 name the three values; anchor 24 is RIGHT | TOP, so
                    // numbers end at x + 121 and x + 170.
                    TextLayout.drawText(canvas, this.columnLabels[5 + i - 1], boxX + 76 / 2, y + 2, 17, 1);
                    TextLayout.drawText(canvas, Integer.toString(GameCanvas.playerTotals[i - 1]), boxX + 76 + 6 + 39, y + 2, 24, 1);
                    TextLayout.drawText(canvas, Integer.toString(this.thresholds[this.chosenSpot][i - 1]), boxX + 76 + 6 + 36 + 47, y + 2, 24, 1);
                }

                drawY += lineHeight + margin;
            }
        }
    }

    /**
     * Divided by frameDelay to get a frame count; with frameDelay 50 that is 20, so a counted tap
     * sets nextTickTime to 75 - 20 = 55.
     */
    private static final int BAIT_COOLDOWN = 1000;

    /** Initializes local state, images, and layout values for the Fishing minigame. */
    private void initFishing() {
        this.barTravel = 25;
        this.barCycle = this.barTravel * 3;

        // Room for ten tap results; later taps are dropped once all slots are filled.
        this.actionLog = new int[10][];

        // Shares the loaded background image rather than loading another.
        GameCanvas.frameImage = this.buildingImage;

        try {
            GameCanvas.barImage = Image.createImage("/i/bait_bar.png");
        } catch (Exception ex) {}

        this.wormFrames = new Image[3];
        loadImageSet("/i/bait_worm_", this.wormFrames);

        GameCanvas.baitImages = new Image[4];
        loadImageSet("/i/bait_p", GameCanvas.baitImages);

        this.missCount = 0;
        this.hitCount = 0;

        this.tapLocked = false;

        this.nextTickTime = -1;

        this.barBaseY = clipHeight - 17;

        this.wormSpeedTimer = 0;

        // These fields hold fixed layout numbers during fishing; with clipHeight 320, aimY and
        // waterTop both become 320 - 104 = 216.
        this.waterHeight = 104;
        this.levelOneMinX = 26;
        this.firstZoneX = 120;
        this.secondZoneX = 52;
        this.firstZoneDepth = 6;
        this.thirdZoneX = 33;
        this.secondZoneDepth = 12;
        this.thirdZoneDepth = 15;
        this.levelTwoBandHeight = 20;

        this.aimX = viewX;

        this.aimY = clipHeight - this.waterHeight;
        this.leftStopX = 0;
        this.waterTop = clipHeight - this.waterHeight;
    }

    /** Releases resources for the Fishing minigame. */
    private void clearFishing() {
        this.actionLog = null;
        GameCanvas.frameImage = null;
        GameCanvas.barImage = null;
        this.wormFrames = null;
        GameCanvas.baitImages = null;
        // Turning this off stops handleFishingTap from reacting until it is set again.
        GameCanvas.baitBarRunning = false;
        this.actionTable = null;
    }

    /** Handles user input during the fishing minigame. */
    private void handleFishingTap(int slot, int keyCode) {

        if (keyCode == OK && baitBarRunning) {

            canvas.clearKeys();

            // The hit window runs from the bar's left edge plus 7 to 15 pixels past that; with the
            // bar at 100 the window is 107 to 122, so wormX 110 hits.
            int hitWindowLeft = this.actionTable[1][0] + 7;

            int result = -1;

            // A tap counts only when not locked and nextTickTime is not negative; the lock stops a
            // second tap from scoring in the same cycle.
            if (hitWindowLeft <= wormX && hitWindowLeft + 15 >= wormX && !this.tapLocked && this.nextTickTime >= 0) {
                this.tapLocked = true;

                result = 0;

                this.hitCount += 1;
                this.nextTickTime = this.barCycle - (BAIT_COOLDOWN / GameState.frameDelay);

                this.lastTapHit = true;

                // The first two hits play sound 4 and the third and later ones sound 6.
                if (this.hitCount < 3) {
                    GameState.playSound(4);
                } else {
                    GameState.playSound(6);
                }

                // Forces an immediate repaint so the hit shows before the next regular frame.
                canvas.repaintScreen();
                canvas.serviceRepaints();
            }

            else if (hitWindowLeft > wormX || hitWindowLeft + 15 < wormX) {
                if (!this.tapLocked && this.nextTickTime >= 0) {
                    this.lastTapHit = false;

                    // Only the first two misses are logged and locked; from the third on, a miss
                    // changes nothing.
                    if (this.missCount < TAP_MISS) {
                        result = 1;
                        this.tapLocked = true;
                        this.missCount += 1;
                        this.nextTickTime = this.barCycle - (BAIT_COOLDOWN / GameState.frameDelay);

                        GameState.playSound(5);
                    }
                }
            }

            if (result != -1) {
                // Each result is stored as [result, 0] in the first empty slot, 0 for a hit and 1
                // for a miss.
                for (int i = 0; i < this.actionLog.length; ++i) {
                    if (this.actionLog[i] == null) {
                        this.actionLog[i] = new int[2];
                        this.actionLog[i][0] = result;
                        this.actionLog[i][1] = 0;
                        break;
                    }
                }
            }
        }
    }

    /** Picks the kind of catch from the weights of the current fishing level and sets up the bars. */
    private void rollCatch() {

        int type = 0;
        // The last limit of every roundWeights row is 100, so any roll from 1 to 100 matches;
        // fishingLevel must be 0, 1 or 2 to index a row.
        int roll = randomRange(0, 100) + 1;

        for (int i = 0; i < GameCanvas.roundWeights[this.fishingLevel].length; ++i) {
            if (roll <= GameCanvas.roundWeights[this.fishingLevel][i]) {
                type = i;
                break;
            }
        }

        this.baitItem = Item.create(3, 5, type, true);

        // Types 0 to 2 get randomRange(0, 3) + 1 and all higher types 1.
        if (type < 3) {
            this.baitQuantity = randomRange(0, 3) + 1;
        } else {
            this.baitQuantity = 1;
        }

        this.baitType = this.baitItem.id;

        // Row 0 spans 100 pixels around viewX, row 1 is the bar image centered on viewX and row 2
        // runs from 128 to 149; row 3 stays zero. Reading barImage requires initFishing to have
        // run first.
        this.actionTable = new int[4][4];
        this.actionTable[0][0] = viewX - 50;
        this.actionTable[0][1] = viewX + 49;

        this.actionTable[0][2] = 0;
        this.actionTable[0][3] = 0;

        this.actionTable[1][0] = viewX - (GameCanvas.barImage.getWidth() >> 1);
        this.actionTable[1][1] = viewX + (GameCanvas.barImage.getWidth() >> 1);

        this.actionTable[1][2] = 0;
        this.actionTable[1][3] = 0;

        this.actionTable[2][0] = 128;
        this.actionTable[2][1] = this.actionTable[2][0] + 21;

        this.actionTable[2][2] = 0;
        this.actionTable[2][3] = 0;
    }

/*
 * Runs a fishing mini-game screen. updateInput steers a cursor over the water and, once a cast is
 * accepted, drives a catch bar whose edges, marker and bouncing sprite move each tick.
 * drawFishingScene paints whichever phase is active from the same fields. The static flag
 * baitBarRunning selects the phase for both methods, and actionTable holds the moving bar geometry
 * they share. buildMenus builds the menu panels and a price grid read from a data file. loadStage
 * performs one loading step per call, so callers repeat it until saveStage returns to 0.
 */
    /**
     * Palettes indexed by stage; entry 1 and the entry for the current stageId are passed together
     * to createPalettedImage for the wave images.
     */
    /**
     * One table per displayMode; loadStage copies the selected one into aimLineOffsets.
     */

    private static int rewardExp;
    private static int rewardItem;
    private static boolean isVictory;
    public static int[][] aimLineOffsets;
    /**
     * Filled by buildMenus with one chosen column of each record in the sell data file, indexed by
     * the file's three dimensions.
     */
    private int[][][] marketPrices;
    private static Image buttonImage;
    private static Image highlightImage;
    private static int flashTimer;
    private static int flashDuration;
    private static boolean flashActive;
    private static Image coinImage;
    /**
     * Six x,y pairs that loadStage step 7 parks at -50,-50 and marks inactive.
     */
    private static int[][] meterPos = new int[6][2];
    private static boolean[] meterActive = new boolean[6];
    /**
     * Ten slots filled by loadStage step 4; slots 3 to 8 are filled only while slot 3 is empty,
     * and being static they keep their values across later loads.
     */
    private static Item[] spotItemTemplates = new Item[10];
    private static boolean biteStarted;
    private static Image[] gaugeImages;
    private static int beamX;
    private static int beamY;
    private static Image[] hudImages;
    /**
     * X of the sprite that bounces between the catch bar edges; wormY holds its baseline.
     */
    private static int wormY;
    /**
     * Selects the phase: false while aiming the cast, true while the catch bar runs; updateInput
     * and drawFishingScene both branch on it.
     */
    private static Image[] frameImages;
    public static int duskShade;
    public static int waveDuskShade;
    /**
     * Current loadStage step, 0 to 9; 0 also means no load is in progress.
     */
    public static int saveStage;
    /**
     * Loading progress set after each step, rising from 10 to 100.
     */
    public static int loadPercent;
    public static int fightState;


    public int difficulty;
    /**
     * Top of the water area, clipHeight minus waterHeight; updateInput adds firstZoneDepth,
     * secondZoneDepth or thirdZoneDepth to it to form depth band boundaries and restores it afterwards.
     */
    /**
     * Used by updateInput as a scratch left-edge limit and reset to 0 after each move.
     */
    public int leftStopX;
    public int levelTwoBandHeight;
    private MenuWidget confirmMenu;
    private Item[] spotFishTemplates;
    private Item[] giantFishTemplates;
    private int pathLength;
    private Image bannerImage;
    private int[] meterDelay;
    private Image frameOverlay;
    private Image arrowImage;
    private int castX;
    private int castY;
    private int blinkTimer;
    private int windType;
    private int blinkLimit;
    private int windStrength;
    private int maxGauge;
    private int areaLeft;
    private int areaTop;
    /**
     * Cleared on every catch tick; while set, drawFishingScene uses panel frame 2 for the bouncing
     * sprite.
     */
    /**
     * While set, the catch bar stops moving; if it is still clear when a cycle ends, the catch
     * ends.
     */
    private boolean isEquipping;
    private boolean baitAdded;
    /**
     * Ticks counted in the catch phase; compared with barCycle, set negative for a pause, and -1
     * once the catch ends.
     */
    /**
     * Misses within one catch; two end it, as do three hits in hitCount.
     */
    /**
     * Above 0 the bar edges widen and narrow; at 2 the sprite speed also turns random once wormSpeedTimer
     * passes 5000.
     */
    /**
     * Milliseconds of frameDelay gathered while baitType is 2.
     */
    /**
     * Catch bar state: row 0 holds left edge, right edge, widening direction and a skip toggle;
     * row 1 the marker x, its right end and its direction; row 2 the sprite speed and, in column
     * 2, its direction.
     */
    /**
     * Up to ten floating values as {value, rise}; drawFishingScene advances and expires them.
     */
    private int minHitChance;
    /**
     * Rows read in loadStage step 8; in each row every third entry is a raw byte and the others
     * are scaled by 100 or -1.
     */
    private int[][] dropTable;
    private int[][] zoneCatchTable;
    /**
     * Catch cycle length in ticks, three times barTravel: 75, 60 or 45 for the three spot tiers.
     */
    /**
     * Baseline y of the catch bar; the bar box spans the 17 pixels above it.
     */
    /**
     * Cursor x while aiming; aimY is its y.
     */
    /**
     * Set to 1 in loadStage step 0 when the clock minute is 40 or more.
     */
    private int timeBonus;
    private int marketColumn;

    /**
     * Moves the cursor over the fishing spot; once a cast is made, runs the catch bar mini-game.
     */
    private void updateInput() {

        // Aiming phase: direction keys move the cursor (aimX, aimY) in 6-pixel steps, and
        // key 16 casts.
        if (!baitBarRunning) {
            // When checkSystemMenuKey reports true, nothing else runs this call.
            if (checkSystemMenuKey()) {
                return;
            }
            GameState.hudMode = 8;
            if (canvas.isPressed(8) || canvas.isHeld(8)) {
                // Refuses the step when the moved x plus 7 would reach clipWidth.
                if (aimX + 6 + 7 >= clipWidth) {
                    return;
                }
                aimX += 6;
                return;
            }
            if (canvas.isPressed(4) || canvas.isHeld(4)) {
                // Picks the left limit for the cursor's depth band: the shallowest band (aimY
                // below waterTop+firstZoneDepth) uses firstZoneX, then secondZoneX, then
                // thirdZoneX, and the deepest band 0; e.g. with waterTop 100 and firstZoneDepth
                // 20, aimY 110 uses firstZoneX.
                if (aimY < waterTop + firstZoneDepth) {
                    leftStopX = firstZoneX;
                } else if (aimY >= (waterTop + firstZoneDepth) && aimY < (waterTop + secondZoneDepth)) {
                    leftStopX = secondZoneX;
                } else if (aimY >= (waterTop + secondZoneDepth) && aimY < (waterTop + thirdZoneDepth)) {
                    leftStopX = thirdZoneX;
                } else if (aimY >= (waterTop + thirdZoneDepth)) {
                    leftStopX = 0;
                }
                // The cursor moves left only while x minus 13 stays beyond the band limit.
                if (aimX - 13 > leftStopX) {
                    aimX -= 6;
                }
                // leftStopX carries the limit for this call only.
                leftStopX = 0;
                return;
            }
            if (canvas.isPressed(2) || canvas.isHeld(2)) {
                // The cursor bottom stops 14 pixels above clipHeight.
                if (aimY >= clipHeight - 14) {
                    return;
                }
                aimY += 6;
                return;
            }
            if (canvas.isPressed(1) || canvas.isHeld(1)) {
                // The rise limit starts at the water top; when the cursor is in a band and x minus
                // 13 lies inside that band's span, the limit becomes the band's lower boundary, so
                // the cursor cannot climb further there.
                waterTop = clipHeight - waterHeight;
                if (aimY < (waterTop + firstZoneDepth) && aimX - 13 < firstZoneX && aimX - 13 > secondZoneX) {
                    waterTop += firstZoneDepth;
                } else if (aimY >= (waterTop + firstZoneDepth) && aimY < (waterTop + secondZoneDepth) && aimX - 13 <= secondZoneX && aimX - 13 > thirdZoneX) {
                    waterTop += secondZoneDepth;
                } else if (aimY >= (waterTop + secondZoneDepth) && aimY < (waterTop + thirdZoneDepth) && aimX - 13 <= thirdZoneX && aimX - 13 >= -10) {
                    waterTop += thirdZoneDepth;
                }
                if (aimY > waterTop) {
                    aimY -= 6;
                }
                // Restores waterTop because it also serves as the base for the band tests.
                waterTop = clipHeight - waterHeight;
                return;
            }
            // Casting: the spot tier depends on where the cursor is, and deeper tiers need a
            // higher total level.
            if (canvas.isPressed(OK)) {
                GameState.hudMode = 1;
                boolean levelMet = true;
                fishingLevel = 0;
                barTravel = 25;
                // Tier 1 (x at least levelOneMinX, above clipHeight minus levelTwoBandHeight) gives barTravel 20
                // and needs total level 100; tier 2 (x non-negative, at or below that line) gives
                // 15 and needs 200; otherwise tier 0 keeps 25 with no requirement.
                if (aimX >= levelOneMinX && aimY < clipHeight - levelTwoBandHeight) {
                    barTravel = 20;
                    levelMet = PlayerState.getTotalLevel() >= 100;
                    fishingLevel = 1;
                } else if (aimX >= 0 && aimY >= clipHeight - levelTwoBandHeight) {
                    barTravel = 15;
                    levelMet = PlayerState.getTotalLevel() >= 200;
                    fishingLevel = 2;
                }
                // E.g. tier 1 gives 20 * 3 = 60 ticks per catch cycle.
                barCycle = barTravel * 3;
                if (levelMet) {
                    rollCatch();
                    tapLocked = false;
                    missCount = 0;
                    hitCount = 0;
                    nextTickTime = 0;
                    // The sprite starts at speed 6 moving opposite to the randomly chosen marker
                    // direction; wormX is offset from viewX only when the sprite direction is 1.
                    actionTable[2][0] = 6;
                    actionTable[1][2] = randomBelow(2);
                    actionTable[2][2] = (actionTable[1][2] == 0) ? 1 : 0;
                    // Switches both updateInput and drawFishingScene to the catch phase.
                    baitBarRunning = true;
                    wormX = viewX + randomBelow(15) * actionTable[2][2];
                    wormY = barBaseY;
                    return;
                } else {
                    // Total level too low for this tier: shows text 94 for 2000 and stays in the
                    // aiming phase.
                    createOptionItem(null, readString(94), viewY, this, 2000, true);
                }
                return;
            }
            if (canvas.isPressed(128)) {
                openGameMenu(0);
                return;
            }
            if (canvas.isPressed(64)) {
                setMode(0);
                return;
            }
            // The right soft key stops music before openGameMenu(3).
            if (canvas.isKeyCodePressed(GameState.keyRightSoft)) {
                GameState.stopMusic();
                openGameMenu(3);
            }
            return;
        } else {
            // Bar motion runs only while tapLocked is clear; setting it freezes edges, marker
            // and sprite.
            if (!tapLocked) {
                if (baitType > 0) {
                    // Column 3 toggles each tick, so the edges move only every second tick, 2
                    // pixels per side: the left edge swings between viewX-70 and viewX-50 and the
                    // right edge mirrors it.
                    if (actionTable[0][3] == 0) {
                        if (actionTable[0][2] == 0) {
                            actionTable[0][0] -= 2;
                            actionTable[0][1] += 2;
                            if (actionTable[0][0] <= (viewX - 70)) {
                                actionTable[0][2] = 1;
                            }
                        } else {
                            actionTable[0][0] += 2;
                            actionTable[0][1] -= 2;
                            if (actionTable[0][0] >= (viewX - 50)) {
                                actionTable[0][2] = 0;
                            }
                        }
                        actionTable[0][3] = 1;
                    } else {
                        actionTable[0][3] = 0;
                    }
                }
                // The marker moves 3 pixels per tick and reverses at the left edge plus 2 or at
                // the right edge minus (bar width - 11), clamped on the turn.
                if (actionTable[1][2] == 1) {
                    actionTable[1][0] -= 3;
                    if (actionTable[1][0] <= actionTable[0][0] + 2) {
                        actionTable[1][0] = actionTable[0][0] + 2;
                        actionTable[1][2] = 0;
                    }
                } else {
                    actionTable[1][0] += 3;
                    if (actionTable[1][0] >= actionTable[0][1] - (barImage.getWidth() - 13 + 2)) {
                        actionTable[1][0] = actionTable[0][1] - (barImage.getWidth() - 13 + 2);
                        actionTable[1][2] = 1;
                    }
                }
                actionTable[1][1] = actionTable[1][0] + barImage.getWidth();
                lastTapHit = false;
                // The sprite bounces between the edges with an 11-pixel inset, moving
                // actionTable[2][0] pixels per tick.
                if (actionTable[2][2] == 0) {
                    wormX += actionTable[2][0];
                    if (wormX >= actionTable[0][1] - 11) {
                        actionTable[2][2] = 1;
                        wormX = actionTable[0][1] - 11;
                    }
                } else {
                    wormX -= actionTable[2][0];
                    if (wormX - 11 <= actionTable[0][0]) {
                        actionTable[2][2] = 0;
                        wormX = actionTable[0][0] + 11;
                    }
                }
                // Once wormSpeedTimer passes 5000 ms, the sprite speed is re-rolled as 6 plus
                // randomBelow(5) on every tick.
                if (baitType == 2) {
                    wormSpeedTimer += GameState.frameDelay;
                    if (wormSpeedTimer >= 5000) {
                        actionTable[2][0] = 6 + randomBelow(5);
                    }
                }
            }
            // The post-increment compares the old count, so with barCycle 60 and a start at 0 the
            // 61st call ends the cycle.
            if (nextTickTime++ >= barCycle && nextTickTime != -1) {
                // The catch ends if tapLocked was never set during the cycle, after 3 hits, or
                // after 2 misses; otherwise another cycle starts.
                if (!tapLocked || hitCount >= 3 || missCount >= TAP_MISS) {
                    nextTickTime = -1;
                    baitBarRunning = false;
                    if (hitCount >= 3) {
                        // Three hits add baitItem with quantity baitQuantity and show text 290 plus
                        // baitType with the amount, or text 85 when addToItemList returns false.
                        baitItem.count = baitQuantity;
                        baitAdded = PlayerState.addToItemList(baitItem);
                        if (baitAdded) {
                            createOptionItem(null, new StringBuffer().append(readString(290 + baitType)).append(':').append(baitQuantity).toString(), viewY, this, 2000, true);
                        } else {
                            createOptionItem(null, readString(85), viewY, this, 2000, true);
                        }
                    } else {
                        // Fewer than three hits show text 100.
                        createOptionItem(null, readString(100), viewY, this, 2000, true);
                    }
                    System.gc();

                    return;
                }
                tapLocked = false;
                // A negative start adds a pause: with frameDelay 50, 1000 / 50 / 2 = 10, so
                // counting from -10 the next cycle ends after barCycle + 11 calls.
                nextTickTime = (1000 / GameState.frameDelay / 2) * -1;
                actionTable[2][0] = 6;
            }
        }
    }

    /**
     * Paints the frame, then either the catch phase (bait, bar box, bouncing sprite, marker,
     * floating values) or the aiming phase (bait at the cursor plus the scene).
     */
    private void drawFishingScene(Graphics g) {
        // Anchor 33 is HCENTER|BOTTOM, so the frame is centered on viewX with its bottom at
        // clipHeight.
        g.drawImage(frameImage, viewX, clipHeight, 33);
        if (baitBarRunning) {
            // frameCount % 4 / 2 yields 0, 0, 1, 1, so each bait frame holds for two frames with
            // its own x adjustment.
            int frameIndex = GameState.frameCount % 4 / 2;
            byte[] adjustments = {17, 12};
            g.drawImage(baitImages[frameIndex], aimX - adjustments[frameIndex], aimY - 35, 20);
            g.setColor(220, 170, 99);
            // The bar box spans actionTable[0][0] to [0][1] and the 17 pixels above barBaseY, with
            // an inner and an outer outline.
            g.fillRoundRect(actionTable[0][0], barBaseY - 17, actionTable[0][1] - actionTable[0][0], 17, 5, 5);
            g.setColor(33, 158, 132);
            g.drawRoundRect(actionTable[0][0] + 1, barBaseY - 16, (actionTable[0][1] - actionTable[0][0]) - 3, 14, 5, 5);
            g.setColor(8, 85, 66);
            g.drawRoundRect(actionTable[0][0], barBaseY - 17, (actionTable[0][1] - actionTable[0][0]) - 1, 16, 5, 5);
            int panelIndex = GameState.frameToggle;
            if (lastTapHit) {
                panelIndex = 2;
            }
            // The panel frame follows frameToggle, or 2 while lastTapHit; the sprite direction and
            // 11 are passed to drawWithFlip.
            drawWithFlip(g, wormX, wormY - wormFrames[panelIndex].getHeight() - 2, wormFrames[panelIndex], actionTable[2][2], 11, 0);
            // Anchor 20 is TOP|LEFT; the marker sits 37 pixels above barBaseY.
            g.drawImage(barImage, actionTable[1][0], barBaseY - 17 - 20, 20);
            // Values rise above the bar and disappear after a few frames
            for (int i = 0; i < actionLog.length; i++) {
                if (actionLog[i] != null) {
                    // Each pass raises the value 10 pixels, so an entry added with rise 0 shows
                    // for 5 frames before it is cleared.
                    drawIcon(g, actionLog[i][0], actionTable[1][0] + 20, barBaseY - actionLog[i][1]);
                    actionLog[i][1] += 10;
                    if (actionLog[i][1] >= 50) {
                        actionLog[i] = null;
                    }
                }
            }
        } else {
            int frameIndex = GameState.frameCount % 4 / 2;
            // Pairs of x, y offsets per frame, {11, 41} and {14, 41}, used with bait images 2 and
            // 3.
            byte[] adjustments = new byte[]{11, 41, 14, 41};
            g.drawImage(baitImages[2 + frameIndex], aimX - adjustments[frameIndex << 1], aimY - adjustments[(frameIndex << 1) + 1], 20);
            drawStatusBar(g, false);
        }
    }

    /**
     * Builds the menu panels for the current activeFlags and, for flags other than 256, 2048 and
     * 512, loads one column of the sell data into marketPrices.
     */
    private void buildPlaceMenus() {
        String[] arr = null;
        // Flags 256 and 2048 choose five- and three-entry lists; any other value gets a third
        // three-entry list.
        if (placeBit == 256) {
            arr = new String[]{readString(22), readString(28), readString(25), readString(26), readString(27)};
        } else if (placeBit == 2048) {
            arr = new String[]{readString(22), readString(23), readString(27)};
        } else {
            arr = new String[]{readString(22), readString(24), readString(27)};
            if (placeBit != 512) {
                // Column kept from each sell record: 0 by default, 1 for flag 4, 2 for flag 16.
                marketColumn = 0;
                if (placeBit == 4) {
                    marketColumn = 1;
                } else if (placeBit == 16) {
                    marketColumn = 2;
                }
                InputStream in = null;
                // Any read failure is swallowed, leaving marketPrices with whatever was filled; the
                // menus below are still built.
                try {
                    in = openResource("/shop_sell_data.dat");
                    // After a 7-byte header, four ints give the record length and the three grid
                    // dimensions.
                    in.skip(7L);
                    int len1 = GameUtil.readInt(in);
                    int len2 = GameUtil.readInt(in);
                    int len3 = GameUtil.readInt(in);
                    int len4 = GameUtil.readInt(in);
                    marketPrices = new int[len2][len3][len4];
                    int[] buf = new int[len1];
                    for (int d1 = 0; d1 < len2; d1++) {
                        for (int d2 = 0; d2 < len3; d2++) {
                            for (int d3 = 0; d3 < len4; d3++) {
                                for (int d4 = 0; d4 < buf.length; d4++) {
                                    buf[d4] = GameUtil.readInt(in);
                                }
                                // Every record is read in full so the stream stays aligned, but
                                // only the marketColumn entry is kept; e.g. with 3-int records and
                                // flag 16, the third int of each lands in marketPrices.
                                marketPrices[d1][d2][d3] = buf[marketColumn];
                            }
                        }
                    }
                    if (in != null) {
                        in.close();
                        in = null;
                    }
                } catch (Exception ex) {
                }
                System.gc();
            }
        }
        activePanel = new MenuWidget(1, 0);
        activePanel.setListItems(arr, 0, 0, 80, -1, 0, 0);
        activePanel.setParentMenu(this);
        // startX is viewX plus a quarter of it, e.g. 120 + 30 = 150; startY centers the panel
        // within the title image height.
        int startX = viewX + (viewX >> 2);
        int startY = (buildingImage.getHeight() >> 1) - (activePanel.contentHeight >> 1);
        // aquariumPage -1 requests a one-time preselection of entry 2 and is then cleared to 0.
        if (aquariumPage == -1) {
            activePanel.selectedIndex = 2;
            aquariumPage = 0;
        }
        // With clipHeight 320 and title height 80, the remaining 240 give panelBoxTop 80 + 12 = 92 and
        // panelBoxHeight 240 - 24 = 216; panelBoxWidth is clipWidth less a tenth.
        panelBoxTop = buildingImage.getHeight() + (clipHeight - buildingImage.getHeight()) / 20;
        panelBoxWidth = clipWidth - (clipWidth / 10);
        panelBoxHeight = (clipHeight - buildingImage.getHeight()) - (clipHeight - buildingImage.getHeight()) / 10;
        commandMenu = new MenuWidget(3, 0);
        commandMenu.layoutWrappedText(" ", " ", panelBoxWidth, panelBoxHeight);
        // Anchor 17 is HCENTER|TOP, centering the command menu on viewX at panelBoxTop.
        commandMenu.setAnchoredPosition(viewX, panelBoxTop, 17);
        // backMenu holds the list panel and the command menu as children.
        backMenu = new MenuWidget(0, 15);
        backMenu.addChildMenu(activePanel, startX, startY, 1);
        backMenu.addChildMenu(commandMenu, viewX, panelBoxTop, 17);
        backMenu.setParentMenu(this);
        activePanel.setFlag(0, true);
        activePanel.setFlag(1, true);
        backMenu.setFlag(1, false);
        System.gc();

    }

    /**
     * Loads the fishing spot one step per call; saveStage holds the step and loadPercent the progress.
     */
    private void loadStage(int stageId) {
        // firstRun stays true on every call until step 9 clears it.
        firstRun = true;
        // An exception skips the saveStage update of the failing step, so the same step is retried
        // on the next call.
        try {
            if (saveStage == 0) {
                setLoadProgress(0);
                tutorialStep = 0;
                duskShade = 0;
                waveDuskShade = 0;
                // Splits epoch seconds into whole days, hour of the day and minute of the hour;
                // e.g. a remainder of 9000 s gives hour 2 and minute 30.
                long timestamp = System.currentTimeMillis() / 1000L;
                PlayerState.dayNumber = (int) (timestamp / 86400L);
                timestamp -= PlayerState.dayNumber * 3600 * 24;
                PlayerState.hourOfDay = (int) (timestamp / 3600L);
                timestamp -= PlayerState.hourOfDay * 3600;
                PlayerState.minuteOfHour = (int) (timestamp / 60L);
                duskFlag = 0;
                // 65536 << stageId is 0x100000 for stageId 4, which skips the bonus; other stages
                // get duskShade 140, waveDuskShade 100 and timeBonus 1 when the minute is 40 or more,
                // and these scores are the last argument of later createPalettedImage calls.
                if (65536 << stageId != 0x100000) {
                    if (PlayerState.minuteOfHour >= 40) {
                        duskShade = 140;
                        waveDuskShade = duskShade - 40;
                        duskFlag = 1;
                    }
                }
                aimLineOffsets = rodBendOffsets[displayType];
                actionLog = new int[10][];
                PlayerState.initScene(stageId);
                setLoadProgress(15);
                // bonusA keeps the value 99 and is reset to 0 otherwise.
                if (PlayerState.tutorialIndex != 99) {
                    PlayerState.tutorialIndex = 0;
                }
                saveStage = 1;
                loadPercent = 10;
            } else if (saveStage == 1) {
                frameImages = new Image[2];
                String base = new StringBuffer().append("/i/fishing_spot_bg_").append(stageId).append("_").toString();
                // Two lengths per stage at index (stageId << 1) + i, so stage 2 reads 1715 for
                // image 1; image 0 comes from /see_below.dat with a fixed length instead.
                short[] lengths1 = {1729, 1238, 1833, 2752, 1970, 1715, 1236, 2215, 1873, 3295};
                for (int i = 0; i < frameImages.length; i++) {
                    if (i == 0) {
                        readResource("/see_below.dat", 1856, buffer);
                        // Recolored from gradientColors[1] to the entry for this stageId.
                        frameImages[0] = loadImageWithPalette(buffer, bufferLength, Renderable.gradientColors[1], Renderable.gradientColors[stageId], 9, duskShade);
                    } else {
                        readResource(new StringBuffer().append(base).append(i).append(".png").toString(), lengths1[(stageId << 1) + i], buffer);
                        frameImages[i] = loadImageWithPalette(buffer, bufferLength, null, null, 1, duskShade);
                    }
                    System.gc();
                }
                saveStage = 2;
                loadPercent = 20;
            } else if (saveStage == 2) {
                readResource("/i/spot_wave.png", 804, buffer);
                schoolImage = loadImageWithPalette(buffer, bufferLength, stageColors[1], stageColors[stageId], 9, waveDuskShade);
                readResource("/i/trash.png", 399, buffer);
                schoolFishImage = loadImageWithPalette(buffer, bufferLength, null, null, 1, duskShade);
                saveStage = 3;
                loadPercent = 30;
            } else if (saveStage == 3) {
                jumpImages = new Image[4];
                int[] lengths1 = {175, 174, 170, 189};
                for (int i = 0; i < 4; i++) {
                    readResource(new StringBuffer().append("/i/object_fish_").append(i).append(".png").toString(), lengths1[i], buffer);
                    jumpImages[i] = loadImageWithPalette(buffer, bufferLength, null, null, 1, duskShade);
                }
                readResource("/i/object_wave.png", 227, buffer);
                rippleImage = loadImageWithPalette(buffer, bufferLength, stageColors[1], stageColors[stageId], 9, duskShade);
                // Loaded directly with createImage, without recoloring.
                windCourseImage = Image.createImage("/i/wind_course.png");
                saveStage = 4;
                loadPercent = 40;
            } else if (saveStage == 4) {
                // The enemy set depends on getSpotFlag; the five checked values are 65536 shifted by
                // 0 to 4, and 0x100000 leaves slot 9 holding its earlier value.
                spotFishTemplates = Item.listOf(1, PlayerState.getSpotFlag());
                giantFishTemplates = Item.listOf(2, PlayerState.getSpotFlag());
                if (PlayerState.getSpotFlag() == 65536) {
                    spotItemTemplates[0] = Item.create(3, 3, 1, false);
                    spotItemTemplates[1] = Item.create(3, 4, 1, false);
                    spotItemTemplates[2] = Item.create(3, 4, 2, false);
                    spotItemTemplates[9] = Item.create(3, 5, 7, false);
                } else if (PlayerState.getSpotFlag() == 131072) {
                    spotItemTemplates[0] = Item.create(3, 3, 2, false);
                    spotItemTemplates[1] = Item.create(3, 4, 3, false);
                    spotItemTemplates[2] = Item.create(3, 4, 4, false);
                    spotItemTemplates[9] = Item.create(3, 5, 8, false);
                } else if (PlayerState.getSpotFlag() == 262144) {
                    spotItemTemplates[0] = null;
                    spotItemTemplates[1] = Item.create(3, 3, 3, false);
                    spotItemTemplates[2] = Item.create(3, 4, 5, false);
                    spotItemTemplates[9] = Item.create(3, 5, 9, false);
                } else if (PlayerState.getSpotFlag() == 524288) {
                    spotItemTemplates[0] = null;
                    spotItemTemplates[1] = Item.create(3, 3, 4, false);
                    spotItemTemplates[2] = Item.create(3, 4, 6, false);
                    spotItemTemplates[9] = Item.create(3, 5, 10, false);
                } else if (PlayerState.getSpotFlag() == 0x100000) {
                    spotItemTemplates[0] = Item.create(3, 1, 1, false);
                    spotItemTemplates[1] = Item.create(3, 2, 1, false);
                    spotItemTemplates[2] = Item.create(3, 3, 5, false);
                }
                // Slots 3 to 8 are the same for every scale and are created only once.
                if (spotItemTemplates[3] == null) {
                    spotItemTemplates[3] = Item.create(3, 8, 0, false);
                    spotItemTemplates[4] = Item.create(3, 8, 1, false);
                    spotItemTemplates[5] = Item.create(3, 8, 2, false);
                    spotItemTemplates[6] = Item.create(3, 3, 6, false);
                    spotItemTemplates[7] = Item.create(3, 2, 2, false);
                    spotItemTemplates[8] = Item.create(3, 1, 2, false);
                }
                saveStage = 5;
                loadPercent = 60;
            } else if (saveStage == 5) {
                gaugeImages = new Image[11];
                // The two numbers span as many entries as the array holds: 6 to 16 is 11 and 26 to
                // 38 is 13.
                loadImageRange(gaugeImages, Renderable.dataPaths[3], Renderable.playFrameOffsets, 6, 16);
                dialImages = new Image[13];
                loadImageRange(dialImages, Renderable.dataPaths[3], Renderable.playFrameOffsets, 26, 38);
                splashImage = loadImageFrame(Renderable.dataPaths[3], Renderable.playFrameOffsets, 5);
                saveStage = 6;
                loadPercent = 70;
            } else if (saveStage == 6) {
                fightMeterImages = new Image[7];
                // 18 to 24 spans the 7 banner slots.
                loadImageRange(fightMeterImages, Renderable.dataPaths[3], Renderable.playFrameOffsets, 18, 24);
                reelImage = loadImageFrame(Renderable.dataPaths[3], Renderable.playFrameOffsets, 25);
                arrowImage = loadImageFrame(Renderable.dataPaths[3], Renderable.playFrameOffsets, 17);
                saveStage = 7;
                loadPercent = 80;
            } else if (saveStage == 7) {
                schoolTimer = 0;
                schoolDuration = 0;
                schoolActive = false;
                rippleTimers = new int[6];
                // Meters start off-screen at -50 with delays from randomBelow(10000).
                for (int i = 0; i < 6; i++) {
                    rippleTimers[i] = randomBelow(10000);
                    ripplePositions[i][0] = -50;
                    ripplePositions[i][1] = -50;
                    rippleActive[i] = false;
                }
                jumpTimer = randomBelow(10000);
                jumpX = -50;
                jumpY = -50;
                jumpActive = false;
                areaLeft = 0;
                areaTop = 60;
                // maxGauge is clipWidth times 100; e.g. clipWidth 240 gives 24000 and gridCellWidth 1846,
                // while gridCellHeight is 10000 / 10 = 1000.
                maxGauge = clipWidth * 100;
                areaHeight = 10000;
                gridCellWidth = maxGauge / 13;
                gridCellHeight = areaHeight / 10;
                beamX = viewX;
                // The beam starts at viewX, one text line above the bottom.
                beamY = clipHeight - TextLayout.lineHeight;
                progressIcon = GameUtil.loadItemImage(49);
                biteStarted = false;
                saveStage = 8;
                loadPercent = 90;
            } else if (saveStage == 8) {
                InputStream in = null;
                in = openResource(new StringBuffer().append("/fishing_spot_").append(stageId).append(".dat").toString());
                in.skip(7L);
                minHitChance = GameUtil.readInt(in);
                dropTable = new int[in.read()][];
                for (int i = 0; i < dropTable.length; i++) {
                    int rowLen = in.read();
                    dropTable[i] = new int[rowLen];
                    for (int j = 0; j < dropTable[i].length; j++) {
                        // Every third entry is kept as an unsigned byte; the others are signed,
                        // scaled by 100 when non-negative (25 becomes 2500) and stored as -1 when
                        // negative.
                        if (j % 3 == 0) {
                            dropTable[i][j] = in.read();
                        } else {
                            byte b = (byte) in.read();
                            if (b >= 0) {
                                dropTable[i][j] = b * 100;
                            } else {
                                dropTable[i][j] = -1;
                            }
                        }
                    }
                }
                // zoneCatchTable uses the same layout, but every entry is scaled or -1.
                zoneCatchTable = new int[in.read()][];
                for (int i = 0; i < zoneCatchTable.length; i++) {
                    int rowLen = in.read();
                    zoneCatchTable[i] = new int[rowLen];
                    for (int j = 0; j < zoneCatchTable[i].length; j++) {
                        byte b = (byte) in.read();
                        if (b >= 0) {
                            zoneCatchTable[i][j] = b * 100;
                        } else {
                            zoneCatchTable[i][j] = -1;
                        }
                    }
                }
                if (in != null) {
                    in.close();
                    in = null;
                }
                // Blink timing, type and count are drawn at random for this visit.
                windTimer = 0;
                windInterval = GameUtil.randomRange(10000, 15000);
                windType = GameUtil.randomRange(0, 5);
                windStrength = GameUtil.randomRange(1, 10);
                castX = -1;
                castY = -1;
                placeCode = 4;
                state = 0;
                fightState = 0;
                saveStage = 9;
                loadPercent = 100;
            } else if (saveStage == 9) {
                loadRequested = false;
                saveStage = 0;
                firstRun = false;
            }
        } catch (Exception ex) {
        }
    }

/*
 * Runs the fishing screen: each tick, updateGame advances the tutorial, the water effects
 * (ripples, a jumping fish, a fish school), the rod's fish-count icon and Scene, then passes
 * control to the handler for the current state, and drawGame paints that same state in layers from
 * background to HUD. The water effects keep their positions, timers and frames in shared static
 * fields. The update methods schedule and place them using millisecond countdowns fed by
 * Engine.deltaTime, while drawGame advances their animation frames and clears them when they
 * finish. The state field chooses both the update handler and the drawing branch, and
 * miniGamePhase, fishHooked and inputDirection further steer the mini-game meter and the tutorial.
 * releaseResources drops every image, table and window, so update and draw need these loaded again
 * before they run, and reset returns the session to the idle state.
 */
    public static int dialogWidth;
    public static int globalFlag;
    public int tickCount = 0;
    private Image progressIcon;
    private MenuWidget mainWindow;
    private MenuWidget subWindow;
    public int score;
    public int fishCaught;
    public int weightTotal;
    private static Image[] backgroundImages;
    private static Image windCourseImage;
    private int[][] spotTable;
    private static boolean schoolActive;
    private static int schoolX;
    private static int schoolY;
    private static Image schoolImage;
    private static Image schoolFishImage;
    /**
     * Holds x,y pairs for the three school fish: fish i uses entries 2i and 2i+1.
     */
    private static int[] schoolFishPositions = new int[6];
    private static boolean[] schoolFishVisible = new boolean[3];
    private static int schoolTimer;
    private static int schoolDuration;
    /**
     * updateSchool ends the school as soon as this reaches zero or below; drawGame sets it to -1
     * in mini-game phase 2.
     */
    private static int schoolCounter;
    private static boolean schoolHidden;
    private static Image[] jumpImages;
    private static int jumpFrame;
    private static int jumpX;
    private static int jumpY;
    private static boolean jumpActive;
    private Image rippleImage;
    /**
     * Each ripple slot stores an x,y pair. rippleFrames counts its 12 animation frames, and
     * rippleTimers holds the countdown before the slot fires again.
     */
    private static int[][] ripplePositions = new int[6][2];
    private static boolean[] rippleActive = new boolean[6];
    private static int[] rippleFrames = new int[6];
    /**
     * Zero means no delay is scheduled yet; a positive value is the milliseconds left before the
     * ripple appears.
     */
    private int[] rippleTimers;
    private int jumpTimer;
    private Item[] fishList;
    private Item[] catchList;
    private static Item[] actorSlots = new Item[10];
    private static Image[] rodImages;
    private static int rodX;
    private static int rodY;
    private static boolean rodAnimating;
    private static int rodFrame;
    private static Image[] extraImages;
    private Image splashImage;
    private Image[] meterImages;
    private int meterX;
    private int meterY;
    private Image reelImage;
    /**
     * Selects the per-tick handler in updateGame and the drawing branch in drawGame (0 idle
     * through 8 choice panel); it also gates several tutorial steps.
     */
    public int state;
    public int areaWidth;
    public int areaHeight;
    private int reelFrame;
    /**
     * Indexed by lineFrame + 1. Each row gives x,y offsets for the line start followed by x,y
     * offsets for the line end.
     */
    public static int[][] lineOffsets;
    private int lineFrame;
    private int lineStartX;
    private int lineStartY;
    private int lineEndX;
    private int lineEndY;
    private int bobOffset;
    private boolean lineVisible;
    private static boolean fishHooked;
    private boolean splashVisible;
    private int tutorialTimer;
    /**
     * When set, Scene.draw is centred on this actor rather than on playerX/playerY, and the
     * mini-game and choice panel read its position, image and texts.
     */
    public Item target;
    /**
     * Each non-null row is {value, rise in pixels}. drawGame raises the row 10 px per frame and
     * drops it at 50, so a number stays visible for five frames.
     */
    private int[][] floatingNumbers;
    public static int miniGamePhase;
    /**
     * Compared against the values 1, 2, 4, 8 and 16, which pick the arrow and its 17 px shift in
     * phase 0 and advance tutorial steps 13 to 15.
     */
    private int inputDirection;
    private int meterOffsetX;
    /**
     * meterMarkerY and meterTargetY are vertical offsets from the screen centre. drawGame hides
     * the tension value while the marker lies fully inside the target zone.
     */
    private int meterMarkerY;
    private int meterTargetY;
    /**
     * Displayed divided by 100, so 2350 appears as 23.
     */
    private static int rightBarX;
    private static int rightBarY;
    private static int rightBarWidth;
    private static int leftBarX;
    private static int leftBarY;
    private static int leftBarWidth;
    public static int lastCatchType;
    public static int lastCatchSize;
    private static Image tutorialImage;
    public MenuWidget tutorialWindow;
    public int tutorialStep;
    public boolean messageShown;
    /**
     * Column index into the 7 px wide icon strip. The value 4 draws no icon and shows a count of
     * 0.
     */
    private int fishIconType;
    private int fishIconCount;
    private int windInterval;
    private int windTimer;
    public static int splashX;
    public static int splashY;
    public MenuWidget resultWindow;
    private MenuWidget statusWindow;
    public MenuWidget optionsWindow;
    public MenuWidget confirmWindow;
    public MenuWidget helpWindow;
    public MenuWidget recordWindow;
    public MenuWidget quitWindow;
    private MenuWidget listWindow;
    private String[] listItems;
    private MenuWidget popupWindow;

    /**
     * Nulls every image, table, actor list and window, then calls Scene.clear and requests a
     * collection. updateGame and drawGame dereference rippleTimers, backgroundImages and the other
     * arrays directly, so they must not run again until these are rebuilt. The static fields are
     * cleared as well, so every instance of the screen loses them.
     */
    private void releaseResources() {
        lineOffsets = null;
        floatingNumbers = null;
        PlayerState.clearImages();
        backgroundImages = null;
        schoolImage = null;
        schoolFishImage = null;
        jumpImages = null;
        windCourseImage = null;
        fishList = null;
        catchList = null;
        spotItemTemplates[0] = null;
        spotItemTemplates[1] = null;
        spotItemTemplates[2] = null;
        spotItemTemplates[9] = null;
        rodImages = null;
        extraImages = null;
        splashImage = null;
        meterImages = null;
        reelImage = null;
        arrowImage = null;
        // Zeroing the school and jump timers means both schedules pick a fresh random delay the
        // next time they run.
        schoolTimer = 0;
        schoolDuration = 0;
        jumpImages = null;
        jumpActive = false;
        rippleImage = null;
        rippleTimers = null;
        jumpTimer = 0;
        splashVisible = false;
        fishTable = null;
        spotTable = null;
        listWindow = null;
        listItems = null;
        statusWindow = null;
        confirmWindow = null;
        optionsWindow = null;
        resultWindow = null;
        helpWindow = null;
        recordWindow = null;
        quitWindow = null;
        progressIcon = null;
        System.gc();
    }

    // Advances the tutorial messages as soon as each step's condition is met.
    private void updateTutorial() {
        // A tutorialIndex of 99 marks the tutorial as finished, so no further messages are
        // created.
        if (PlayerState.tutorialIndex == 99) {
            tutorialStep = 18;
            tutorialImage = null;
            return;
        }
        // Message windows span the screen width and sit at the bottom, three text lines tall plus
        // 15 px. For example, with a lineHeight of 12 and a lineSpacing of 2 the height is 3*14+15
        // = 57, and top is screenHeight - 57.
        int width = clipWidth;
        int height = (TextLayout.lineHeight + GameState.rowSpacing) * 3 + 15;
        int top = clipHeight - height;
        // Each step waits for its own condition, then shows text 797 + tutorialIndex and
        // increments both tutorialIndex and tutorialStep, so messages appear in sequence. A step
        // whose condition is not yet met is simply checked again on the next tick.
        switch (tutorialStep) {
            case 0:
                tutorialWindow = createYesNoDialog(null, readString(112), viewY, 16777215, this);
                tutorialWindow.selectedIndex = 1;
                break;
            case 5:
                // Step 5 shows its message right away, without waiting for a condition.
                tutorialWindow = createMessageBox(797 + PlayerState.tutorialIndex, null, readString(797 + PlayerState.tutorialIndex), tutorialImage, top, width, height);
                PlayerState.tutorialIndex++;
                tutorialStep++;
                break;
            case 6:
                {
                    // The step is ready when Scene.getFish returns null or when every slot in the
                    // returned array is filled. One empty slot keeps the step waiting.
                    boolean ready = true;
                    Item[] equippedGear;
                    if ((equippedGear = PlayerState.getEquipSlots()) != null) {
                        for (int i = 0; i < equippedGear.length; i++) {
                            if (equippedGear[i] == null) {
                                ready = false;
                            }
                        }
                    }
                    if (ready) {
                        tutorialStep++;
                    }
                    break;
                }
            case 7:
                tutorialWindow = createMessageBox(797 + PlayerState.tutorialIndex, null, readString(797 + PlayerState.tutorialIndex), tutorialImage, top, width, height);
                PlayerState.tutorialIndex++;
                tutorialStep++;
                break;
            case 8:
                // State 1 is also the state in which drawGame shows the rod and line. messageShown
                // is set so that the rod offset follows the popup's slideOffset.
                if (state == 1) {
                    messageShown = true;
                    tutorialWindow = createMessageBox(797 + PlayerState.tutorialIndex, null, readString(797 + PlayerState.tutorialIndex), tutorialImage, top, width, height);
                    PlayerState.tutorialIndex++;
                    tutorialStep++;
                }
                break;
            case 9:
                if (state == 2) {
                    messageShown = true;
                    tutorialWindow = createMessageBox(797 + PlayerState.tutorialIndex, null, readString(797 + PlayerState.tutorialIndex), tutorialImage, top, width, height);
                    PlayerState.tutorialIndex++;
                    tutorialStep++;
                }
                break;
            case 10:
                if (state == 3) {
                    tutorialWindow = createMessageBox(797 + PlayerState.tutorialIndex, null, readString(797 + PlayerState.tutorialIndex), tutorialImage, top, width, height);
                    PlayerState.tutorialIndex++;
                    tutorialStep++;
                }
                break;
            case 11:
                if (biteStarted) {
                    tutorialWindow = createMessageBox(797 + PlayerState.tutorialIndex, null, readString(797 + PlayerState.tutorialIndex), tutorialImage, top, width, height);
                    PlayerState.tutorialIndex++;
                    tutorialStep++;
                }
                break;
            case 12:
                if (!biteStarted && fightState == 0 && state == 7) {
                    tutorialWindow = createMessageBox(797 + PlayerState.tutorialIndex, null, readString(797 + PlayerState.tutorialIndex), tutorialImage, top, width, height);
                    PlayerState.tutorialIndex++;
                    tutorialStep++;
                }
                break;
            case 13:
                // The timer adds up across ticks, so the message needs right input (value 2) held
                // until at least 500 ms have passed in this step.
                tutorialTimer += GameState.frameDelay;
                if (direction == 2 && tutorialTimer >= 500) {
                    tutorialWindow = createMessageBox(797 + PlayerState.tutorialIndex, null, readString(797 + PlayerState.tutorialIndex), tutorialImage, top, width, height);
                    PlayerState.tutorialIndex++;
                    tutorialStep++;
                }
                break;
            case 14:
                if (direction == 1) {
                    tutorialWindow = createMessageBox(797 + PlayerState.tutorialIndex, null, readString(797 + PlayerState.tutorialIndex), tutorialImage, top, width, height);
                    PlayerState.tutorialIndex++;
                    tutorialStep++;
                }
                break;
            case 15:
                if (direction == 16) {
                    tutorialWindow = createMessageBox(797 + PlayerState.tutorialIndex, null, readString(797 + PlayerState.tutorialIndex), tutorialImage, top, width, height);
                    PlayerState.tutorialIndex++;
                    tutorialStep++;
                }
                break;
            case 16:
                // Eight progress units fill four-fifths of the 50 px progress bar, since each unit
                // is 5 px.
                if (PlayerState.lineTension >= 8) {
                    tutorialWindow = createMessageBox(797 + PlayerState.tutorialIndex, null, readString(797 + PlayerState.tutorialIndex), tutorialImage, top, width, height);
                    PlayerState.tutorialIndex++;
                    tutorialStep++;
                }
                // If phase 1 begins before progress reaches 8, the message is skipped.
                // tutorialIndex is still advanced, so the following steps keep their text numbers.
                if (fightState == 1 && PlayerState.lineTension < 8) {
                    PlayerState.tutorialIndex++;
                    tutorialStep++;
                }
                break;
            case 17:
                if (!biteStarted && fightState == 1 && state == 7) {
                    tutorialWindow = createMessageBox(797 + PlayerState.tutorialIndex, null, readString(797 + PlayerState.tutorialIndex), tutorialImage, top, width, height);
                    PlayerState.tutorialIndex++;
                    tutorialStep++;
                }
                break;
            case 18:
                if (!biteStarted && fightState == 2) {
                    tutorialWindow = createMessageBox(797 + PlayerState.tutorialIndex, null, readString(797 + PlayerState.tutorialIndex), tutorialImage, top, width, height);
                    PlayerState.tutorialIndex++;
                    tutorialStep++;
                }
                break;
            case 19:
                // Setting tutorialIndex to 99 before finishTutorial makes every later call leave
                // at the first check.
                PlayerState.tutorialIndex = 99;
                writeSettings();
                break;
            default:
                break;
        }
        // The phase-3 notice is independent of tutorialStep and appears once. messageShown blocks
        // repeats until reset clears it.
        if (!biteStarted && fightState == 3 && !messageShown) {
            messageShown = true;
            tutorialWindow = new MenuWidget(5, 0);
            tutorialWindow.layoutWrappedText(null, readString(810), panelWidth, -1);
            // Anchor 3 is Graphics.HCENTER|VCENTER, which centres the popup on the screen.
            tutorialWindow.setAnchoredPosition(viewX, viewY, 3);
            tutorialWindow.highlightColor = 16777215;
            tutorialWindow.boxFillColor = 5078174;
            tutorialWindow.boxLightColor = 13362422;
            tutorialWindow.shadowColor = 1391446;
            tutorialWindow.parentMenu = this;
            tutorialWindow.selectedIndex = 1;
            setScreen(tutorialWindow);
        }
    }

    /**
     * Works in a fixed order: tutorial first, then ripples, the jump, the school, the fish icon
     * and Scene.update, and only then the handler for the current state. The handlers therefore
     * see effect and scene data already updated for this tick.
     */
    private void updateGame() {
        updateTutorial();
        for (int i = 0; i < 6; i++) {
            if (!rippleActive[i]) {
                // A ripple slot cycles in three phases: when idle with a zero timer it picks a
                // delay, then counts that delay down, then becomes active. drawGame later clears
                // it after 12 frames, which starts the cycle again.
                if (rippleTimers[i] == 0) {
                    rippleTimers[i] = randomRange(500, 12500);
                } else {
                    rippleTimers[i] -= GameState.frameDelay;
                    if (rippleTimers[i] <= 0) {
                        rippleTimers[i] = 0;
                        int column = randomRange(1, 12);
                        int row = randomRange(1, 10);
                        // The position is (column + 0.5) percent of the area width and row percent
                        // of the height. For example, with an areaWidth of 240 and a column of 5
                        // this gives (1200+120)/100 = 13, and with an areaHeight of 320 and a row
                        // of 4, y = 12.
                        int x = (column * gridCellWidth + (gridCellWidth >> 1)) / 100;
                        int y = row * gridCellHeight / 100;
                        ripplePositions[i][0] = x;
                        ripplePositions[i][1] = y;
                        rippleActive[i] = true;
                        rippleFrames[i] = 0;
                    }
                }
            }
        }
        if (!jumpActive) {
            // The jump uses the same zero-means-unscheduled countdown as the ripples, with a
            // longer random delay of 5000 to 12500 ms.
            if (jumpTimer == 0) {
                jumpTimer = randomRange(5000, 12500);
            } else {
                jumpTimer -= GameState.frameDelay;
                if (jumpTimer <= 0) {
                    jumpTimer = 0;
                    int column = randomRange(1, 12);
                    int row = randomRange(1, 10);
                    jumpX = (column * gridCellWidth + (gridCellWidth >> 1)) / 100;
                    jumpY = row * gridCellHeight / 100;
                    jumpActive = true;
                }
            }
        }
        updateSchool();
        updateWind();
        PlayerState.updateMotion(state);
        // States 0 to 7 return right after their handler, state 8 falls through to the end, and
        // any other value does nothing.
        switch (state) {
            case 0:
                tickPhase0();
                return;
            case 1:
                tickPhase1();
                return;
            case 2:
                tickPhase2();
                return;
            case 3:
                tickPhase3();
                return;
            case 4:
                tickPhase4();
                return;
            case 5:
                tickPhase5();
                return;
            case 6:
                tickPhase6();
                return;
            case 7:
                tickPhase7();
                return;
            case 8:
                handleItemKeys();
                break;
            default:
                break;
        }
    }

    private void drawGame(Graphics graphics) {
        // Every clipped draw below resets the clip to the full screen afterwards. Later layers
        // assume nothing is clipped, and leaving a small clip in place would hide them.
        graphics.setClip(0, 0, clipWidth, clipHeight);
        // Anchor 17 is Graphics.TOP|HCENTER: the lower background image is centred at y 49 and the
        // upper one at the top. The later draw lies on top of the earlier one.
        graphics.drawImage(frameImages[0], viewX, 49, 17);
        graphics.drawImage(frameImages[1], viewX, 0, 17);
        if (schoolActive) {
            int x = schoolX + areaLeft - 35;
            int y = schoolY + areaTop - 11;
            graphics.setClip(x, y, 70, 22);
            // The school image is a vertical strip of six 70x22 frames. Shifting it up by
            // frameCount%6 rows shows one frame through the clip each tick.
            graphics.drawImage(schoolImage, x, y - GameState.frameCount % 6 * 22, 20);
            graphics.setClip(0, 0, clipWidth, clipHeight);
            for (int i = 0; i < schoolFishVisible.length; i++) {
                if (schoolFishVisible[i]) {
                    int fishX = schoolFishPositions[i << 1] + areaLeft - 12;
                    int fishY = schoolFishPositions[(i << 1) + 1] + areaTop - 7;
                    graphics.setClip(fishX, fishY, 25, 15);
                    // Each fish owns a 50 px block in the strip, made of two 25 px frames.
                    // (frameCount%4)>>1 gives 0,0,1,1, so the frame switches every two ticks. Fish
                    // 1 in its second frame is drawn at fishX-75.
                    graphics.drawImage(schoolFishImage, fishX - i * 50 - 25 * (GameState.frameCount % 4 >> 1), fishY, 20);
                }
            }
            graphics.setClip(0, 0, clipWidth, clipHeight);
        }
        for (int i = 0; i < 6; i++) {
            if (rippleActive[i]) {
                int x = ripplePositions[i][0] + areaLeft - 21;
                int y = ripplePositions[i][1] + areaTop - 3;
                graphics.setClip(x, y, 43, 6);
                // Ripple frames are stacked 6 px apart. The frame counter advances here, in the
                // draw pass, so the animation runs once per drawn frame regardless of deltaTime.
                graphics.drawImage(rippleImage, x, y - rippleFrames[i] * 6, 20);
                graphics.setClip(0, 0, clipWidth, clipHeight);
                rippleFrames[i]++;
                if (rippleFrames[i] >= 12) {
                    rippleFrames[i] = 0;
                    rippleActive[i] = false;
                }
            }
        }
        if (jumpActive) {
            byte[] jumpSequence = {0, 1, 2, 1, 2, 1, 2, 3, 3, 3};
            int rise;
            // the jump climbs for six frames and falls back afterwards
            if (jumpFrame < 6) {
                rise = jumpFrame * 6;
            } else {
                // Rise goes 0,6,...,30 for frames 0 to 5, then 24,18,12,6 for frames 6 to 9.
                // Meanwhile x drifts 3 px left each frame, and jumpSequence picks the image for
                // that frame.
                rise = 30 + (jumpFrame - 5) * -6;
            }
            graphics.drawImage(jumpImages[jumpSequence[jumpFrame]], jumpX + areaLeft - jumpFrame * 3, jumpY + areaTop - rise, 20);
            jumpFrame++;
            if (jumpFrame >= jumpSequence.length) {
                jumpFrame = 0;
                jumpActive = false;
            }
        }
        if (target == null) {
            PlayerState.drawScene(graphics, state, castX, castY);
        } else {
            PlayerState.drawScene(graphics, state, target.posX, target.posY);
        }
        switch (state) {
            case 1:
            case 2:
                {
                    // During casting and hooking, the rod and line are drawn from the line anchors
                    // plus the offsets for the current lineFrame. The 3 px lift applies to both
                    // ends.
                    int startX = boundLeft + aimLineOffsets[aimColumn + 1][0];
                    int startY = boundTop + aimLineOffsets[aimColumn + 1][1] - 3;
                    int endX = boundRight + aimLineOffsets[aimColumn + 1][2];
                    int endY = boundBottom + aimLineOffsets[aimColumn + 1][3] - 3;
                    if (aiming) {
                        int slide = 0;
                        // While the tutorial popup is shown, its slideOffset moves the rod, line
                        // and icon up together so they follow the popup.
                        if (messageShown && tutorialWindow != null) {
                            slide = tutorialWindow.headerOffset;
                        }
                        graphics.drawImage(gaugeImages[0], beamX - 50, beamY + bobOffset - slide - 53, 20);
                        graphics.setColor(70, 255, 80);
                        // Two lines one pixel apart give a line two pixels thick.
                        graphics.drawLine(startX, startY + bobOffset - slide, endX, endY + bobOffset - slide);
                        graphics.drawLine(startX + 1, startY + bobOffset - slide, endX + 1, endY + bobOffset - slide);
                        if (beamLocked) {
                            graphics.drawImage(gaugeImages[swingPower], beamX - Renderable.rodFrameOffsets[swingPower << 1], beamY + bobOffset - slide - Renderable.rodFrameOffsets[(swingPower << 1) + 1], 20);
                        }
                        int shift = 0;
                        if (windType != 4) {
                            // Counts of 10 or more have two digits, so the icon moves 4 px further
                            // left to leave room for them.
                            if (windStrength >= 10) {
                                shift = 4;
                            }
                            int iconX = beamX - 5 - shift;
                            int iconY = beamY + bobOffset - 19 - slide - 4;
                            graphics.setClip(iconX, iconY, 7, 7);
                            // Icons lie side by side 7 px apart, and the clip shows only the one
                            // for fishIconType.
                            graphics.drawImage(windCourseImage, iconX - windType * 7, iconY, 20);
                            graphics.setClip(0, 0, clipWidth, clipHeight);
                            GameState.drawNumber(graphics, beamX + 3, beamY + bobOffset - 20 - slide - 3, windStrength, 0, 4);
                            break;
                        }
                        GameState.drawNumber(graphics, beamX, beamY + bobOffset - 20 - slide - 3, 0, 0, 4);
                    }
                    break;
                }
            case 4:
                if (biteStarted) {
                    drawDial(graphics);
                }
                break;
            case 5:
                drawDial(graphics);
                if (alertVisible) {
                    graphics.setClip(alertX - 12, alertY + 15, 25, 15);
                    // The splash strip holds 25 px frames chosen by Engine.blinkFrame, placed 15
                    // px below the splash point.
                    graphics.drawImage(splashImage, alertX - 12 - 25 * GameState.frameToggle, alertY + 15, 20);
                }
                break;
            case 6:
                TextLayout.drawText(graphics, GameState.optionLabels[9], viewX - 1, viewY, 17, 0);
                break;
            case 7:
                {
                    graphics.drawImage(fightMeterImages[0], anchorX - Renderable.meterImageOffsets[0], anchorY - Renderable.meterImageOffsets[1], 20);
                    // The left and right bars grow outward from meterX, and their end caps are
                    // placed at meterX minus leftBarWidth and meterX plus rightBarWidth so they
                    // follow the bar lengths.
                    drawGradientBar(graphics, successBarX, successBarY, successBarWidth, 8, 5622811, 10548855, 7465526, 4433426, 2847240);
                    drawGradientBar(graphics, failBarX, failBarY, failBarWidth, 8, 14300448, 16682367, 16728617, 11086361, 9708051);
                    graphics.drawImage(fightMeterImages[1], anchorX - successBarWidth - Renderable.meterImageOffsets[2], anchorY - Renderable.meterImageOffsets[3], 20);
                    graphics.drawImage(fightMeterImages[2], anchorX + failBarWidth - Renderable.meterImageOffsets[4], anchorY - Renderable.meterImageOffsets[5], 20);
                    graphics.drawImage(fightMeterImages[3], anchorX - Renderable.meterImageOffsets[6], anchorY - Renderable.meterImageOffsets[7], 20);
                    graphics.setClip(viewX - 9, 12, 17, 16);
                    // The reel strip holds 17 px frames, and reelFrame selects the one shown
                    // through the 17x16 clip near the top centre.
                    graphics.drawImage(reelImage, viewX - 9 - reelFrame * 17, 12, 20);
                    graphics.setClip(0, 0, clipWidth, clipHeight);
                    if (fightState == 0) {
                        byte[] arrowOffsets = {10, 8, 7, 8, 8, 10, 8, 7, 9, 8};
                        int markerX = target.posX;
                        int markerY = target.posY;
                        int arrow = -1;
                        // Right (2) and left (1) shift the arrow 17 px horizontally, up (4) and
                        // down (8) shift it vertically, and 16 keeps it on the target with arrow
                        // 4. Any other value draws no arrow.
                        if (direction == 2) {
                            markerX += 17;
                            arrow = 1;
                        } else if (direction == 1) {
                            markerX -= 17;
                            arrow = 0;
                        } else if (direction == 4) {
                            markerY -= 17;
                            arrow = 2;
                        } else if (direction == 8) {
                            markerY += 17;
                            arrow = 3;
                        } else if (direction == 16) {
                            arrow = 4;
                        }
                        if (arrow >= 0) {
                            // arrowOffsets stores an x,y pair per arrow. For example, arrow 1 uses
                            // 7 and 8, and its frame starts 17 px into the strip.
                            int arrowX = markerX - arrowOffsets[arrow << 1];
                            int arrowY = markerY - arrowOffsets[(arrow << 1) + 1];
                            graphics.setClip(arrowX, arrowY, 17, 17);
                            graphics.drawImage(arrowImage, arrowX - 17 * arrow, arrowY, 20);
                            graphics.setClip(0, 0, clipWidth, clipHeight);
                        }
                    }
                    for (int i = 0; i < actionLog.length; i++) {
                        if (actionLog[i] != null) {
                            drawIcon(graphics, actionLog[i][0], target.posX, target.posY - actionLog[i][1]);
                            actionLog[i][1] += 10;
                            if (actionLog[i][1] >= 50) {
                                actionLog[i] = null;
                            }
                        }
                    }
                    graphics.setColor(125, 150, 250);
                    int barX = clipWidth - 40;
                    int barY = clipHeight - 10 - progressIcon.getHeight();
                    MenuWidget.fillBox(graphics, barX - 13, barY + 3, 50, 8);
                    // The fill is 5 px per progress unit inside a 50 px frame, so a progress of 10
                    // fills it completely.
                    MenuWidget.drawFramedBox(graphics, barX - 13, barY + 3, 5 * PlayerState.lineTension, 8, 15605337, 15255752, 11877693, 1);
                    graphics.drawImage(progressIcon, barX - 10 - progressIcon.getWidth(), barY - 2, 20);
                    if (fightState == 1) {
                        int meterTop = viewY + 3;
                        graphics.drawImage(fightMeterImages[4], anchorX + meterOffsetX - Renderable.meterImageOffsets[8], meterTop - Renderable.meterImageOffsets[9], 20);
                        graphics.drawImage(fightMeterImages[6], anchorX + meterOffsetX - Renderable.meterImageOffsets[12], meterTop + markerOffsetY - Renderable.meterImageOffsets[13], 20);
                        graphics.drawImage(fightMeterImages[5], anchorX + meterOffsetX - Renderable.meterImageOffsets[10], meterTop + zoneOffsetY - Renderable.meterImageOffsets[11], 20);
                        // Both zones are measured as centred on centerY plus their offset. The
                        // half-height subtraction turns each offset into a top edge for the
                        // containment test below.
                        int targetTop = viewY + zoneOffsetY - (fightMeterImages[5].getHeight() >> 1);
                        int height = fightMeterImages[5].getHeight();
                        int markerTop = viewY + markerOffsetY - (fightMeterImages[6].getHeight() >> 1);
                        int markerHeight = fightMeterImages[6].getHeight();
                        // the value is hidden while the marker lies fully inside the target zone
                        if (markerTop >= targetTop && markerTop <= targetTop + height && markerTop + markerHeight >= targetTop && markerTop + markerHeight <= targetTop + height) {
                            break;
                        }
                        GameState.drawNumber(graphics, anchorX + meterOffsetX + 5, markerTop - 10, escapeCountdown / 100, 0, 8);
                        break;
                    }
                    if (fightState == 2) {
                        // Setting the counter below one makes updateSchool dismiss any active
                        // school on its next tick in state 7.
                        schoolCounter = -1;
                        TextLayout.drawText(graphics, GameState.optionLabels[7], viewX - 1, viewY, 17, 0);
                        break;
                    }
                    if (fightState == 3) {
                        TextLayout.drawText(graphics, GameState.optionLabels[8], viewX - 1, viewY, 17, 0);
                    }
                    break;
                }
            case 8:
                {
                    drawCardFrame(graphics, viewX, viewY - 20, 2);
                    graphics.drawImage(target.image, viewX, viewY - 43, 3);
                    String first = "1.";
                    String second = "2.";
                    // Actors whose kind is neither 1 nor 2 show their name and two numbered
                    // options taken from labels 3 and 4.
                    if (target.category != 1 && target.category != 2) {
                        TextLayout.drawText(graphics, target.name, viewX, viewY - (TextLayout.lineHeight >> 1), 17, 1);
                        TextLayout.drawText(graphics, first + GameState.optionLabels[3], viewX, viewY - (TextLayout.lineHeight >> 1) + 22,
                                17, 1);
                        TextLayout.drawText(graphics, second + GameState.optionLabels[4], viewX, viewY - (TextLayout.lineHeight >> 1) + 34,
                                17, 1);
                        break;
                    }
                    int shiftY = 0;
                    // Kind 1 shows its name below the description. Kind 2 has no name, so its
                    // description moves 7 px down instead.
                    if (target.category == 1) {
                        TextLayout.drawText(graphics, target.name, viewX, viewY + 7, 17, 1);
                    } else {
                        shiftY = 7;
                    }
                    TextLayout.drawText(graphics, target.label, viewX, viewY - 5 + shiftY, 17, 1);
                    // Kind-1 actors of types 2, 9, 13 or 19 get three options with labels 0, 1 and
                    // 2. All others of kind 1 or 2 get two options with labels 0 and 2.
                    if (target.category == 1 && (target.id == 2 || target.id == 9 || target.id == 13 || target.id == 19)) {
                        TextLayout.drawText(graphics,
                                first + GameState.optionLabels[0] + " 2." + GameState.optionLabels[1],
                                viewX, viewY + 19, 17, 1);
                        TextLayout.drawText(graphics, "3." + GameState.optionLabels[2], viewX, viewY + 31, 17, 1);
                        break;
                    }
                    TextLayout.drawText(graphics, first + GameState.optionLabels[0], viewX, viewY + 19, 17, 1);
                    TextLayout.drawText(graphics, second + GameState.optionLabels[2], viewX, viewY + 31, 17, 1);
                    break;
                }
            default:
                break;
        }
        graphics.setClip(0, 0, clipWidth, clipHeight);
        // The HUD is drawn last with a full-screen clip, so it always covers the scene and the
        // overlays.
        drawStatusBar(graphics, true);
    }

    /**
     * Clears input, engine and scene state before resetRound, then returns to state 0 with no
     * hook, phase 0 and the phase-3 notice allowed again.
     */
    public final void resetGame() {
        canvas.clearKeys();
        GameState.stopMusic();
        target = null;
        PlayerState.resetAnimation();
        updateQuestMarkers();
        biteStarted = false;
        fightState = 0;
        state = 0;
        messageShown = false;
    }

    private void updateWind() {
        windTimer += GameState.frameDelay;
        // A new icon is rolled only outside states 1 and 2, so the icon never changes while the
        // rod is displayed. The timer keeps counting meanwhile, and the change happens on the
        // first tick after leaving those states.
        if (windTimer >= windInterval && state != 1 && state != 2) {
            windTimer = 0;
            windInterval = GameUtil.randomRange(15000, 25000);
            windType = GameUtil.randomRange(0, 5);
            windStrength = GameUtil.randomRange(1, 11);
        }
    }

    /**
     * While active, the school's lifetime counts only in states 0, 7 and 8, so casting and hooking
     * pause it. Once the school ends, it waits 5000 to 10000 ms before another appears.
     */
    private void updateSchool() {
        if (schoolActive) {
            if (state == 0 || state == 8 || state == 7) {
                schoolTimer += GameState.frameDelay;
                if (schoolTimer > schoolDuration || schoolCounter <= 0) {
                    schoolActive = false;
                    schoolFishVisible[0] = false;
                    schoolFishVisible[1] = false;
                    schoolFishVisible[2] = false;
                    schoolTimer = 0;
                    schoolCounter = 0;
                    schoolDuration = randomRange(5000, 10000);
                    return;
                }
            }
        } else {
            schoolTimer += GameState.frameDelay;
            if (schoolTimer > schoolDuration) {
                int column = randomRange(1, 12);
                int row = randomRange(1, 10);
                // The school uses the same percentage placement as the ripples and the jump.
                int x = (column * gridCellWidth + (gridCellWidth >> 1)) / 100;
                int y = row * gridCellHeight / 100;
                schoolTimer = 0;
                // An active school lasts at most 20000 ms of counted time.
                schoolDuration = 20000;
                schoolX = x;
                schoolY = y;
                schoolActive = true;
                int roll;
                // Visible fish appear only after the tutorial is finished, and only when the roll
                // lands in either tail, below 10 or at 90 and above. Otherwise the school spawns
                // with no fish shown.
                if (((roll = randomRange(0, 100)) < 10 || roll >= 90) && PlayerState.tutorialIndex == 99) {
                    // The first fish sits left and above the centre, the second right of it, and
                    // the third near the middle and below.
                    schoolFishPositions[0] = x - randomRange(0, 17);
                    schoolFishPositions[1] = y - randomRange(0, 5);
                    schoolFishPositions[2] = x + randomRange(0, 17);
                    schoolFishPositions[3] = y + randomRange(-2, 2);
                    schoolFishPositions[4] = x + randomRange(-8, 8);
                    schoolFishPositions[5] = y + randomRange(0, 5);
                    for (int i = 0; i < 3; i++) {
                        schoolFishVisible[i] = randomRange(0, 2) == 0;
                    }
                    schoolCounter = 2;
                    // at least one fish of the school is always shown
                    if (!schoolFishVisible[0] && !schoolFishVisible[1] && !schoolFishVisible[2]) {
                        schoolFishVisible[randomRange(0, 3)] = true;
                    }
                    schoolHidden = false;
                    return;
                }
                // A school with no fish shown gets a counter of 4 and is flagged with
                // schoolHidden.
                schoolFishVisible[0] = false;
                schoolFishVisible[1] = false;
                schoolFishVisible[2] = false;
                schoolCounter = 4;
                schoolHidden = true;
            }
        }
    }

/*
 * Runs one round of a catch game as a phase machine, with one tick method per phase. Phase 0
 * checks energy and equipment before starting. Phases 1 and 2 sweep two aim values and turn them
 * into a target point (castX, castY). tickPhase3 moves on to phase 4, which waits for
 * a start, and phase 5 is a timed strike window. Phase 7 plays a catch mini-game chosen by
 * fightState and books the result through endTurn. rollCaughtItem rolls the caught item from
 * dropTable and zoneCatchTable, and createCatch builds it and sets the mini-game stats that later
 * phases read, so most state lives in fields shared across ticks.
 */

    public static boolean leaveFromSystemMenu;
    public static int flags;
    /**
     * Total player level at or above this adds 3 to the drop-table row chosen in rollCaughtItem.
     */
    /**
     * Each row is a flat run of triples (zone index, lower bound, upper bound) matched against a
     * roll in 0..9999.
     */
    /**
     * Indexed by zone index; each row is a flat run of (lower, upper) pairs, and pair number j/2
     * picks the item template.
     */
    private static int buttonOffsetX;
    private static int buttonOffsetY;
    private static int flashPhase;
    private static boolean isGameOver;
    /**
     * One of the template pools for zones 17 and 18 in rollCaughtItem.
     */
    private static boolean beamLocked;
    private static int swingPower;      // 1..10, swings back and forth while aiming
    private static boolean powerClimbing; // true while swingPower counts up
    private Image[] fightMeterImages;
    private int anchorX;
    private int anchorY;
    /**
     * Current round phase; each tick method sets it to hand control to the next one.
     */
    private int duskFlag;
    private int dialogIndex;
    /**
     * Row 0 gives four offsets added to beamX and beamY to form the bounds, and its length sets
     * how far aimColumn sweeps in phase 1.
     */
    private int aimColumn;
    private int sweepStep;           // 1 = aimColumn counts up, -1 = counts down
    private int boundLeft;
    private int boundTop;
    private int boundRight;
    private int boundBottom;
    private int damageStreak;
    private int lockedPower;
    private int cooldown;              // -1 until the aim is locked
    private int lockDelayTimer;
    private boolean aiming;
    /**
     * With castY, the target point computed when the aim is fixed; castX is clamped to
     * 0..autoLimit, castY is not.
     */
    private static int posX;
    private static int loadSlot;
    private static byte[] animFrames;
    private static int animIndex;
    private static byte[] innerHandFrames;
    private static int innerHandStep;
    private boolean alertVisible;
    private int strikePauseTimer;
    private int fxLevel;
    private boolean castHitSchool;
    private int biteWaitTimer;
    private int biteCheckTimer;
    public Item focusTarget;
    /**
     * Column 0 is a bit mask of key bits, column 1 a percentage and column 2 an offset to a second
     * row; rows are addressed as typeId - 1.
     */
    private static int[][] fightTable;
    private int phase;
    private int attackStep;
    private int defenseBase;
    private boolean isRetreating;
    /**
     * Mini-game state in phase 7: 0 key control, 1 zone tracking, 2 caught, 3 escaped.
     */
    private int sortKey;
    private int hitInterval;
    private int fightTotal;
    private int hitsNeeded;
    private int missesAllowed;
    private int hitPercent;
    private int columnWidth;
    private int missCount2;
    private int inputKeys;
    private int markerOffsetY;
    private int zoneOffsetY;
    private int escapeCountdown;
    private int sinkTimer;
    private int zoneHoldTimer;
    private static int dropRow;
    private static int randomRoll;
    private static int failBarX;
    private static int failBarY;
    private static int failBarWidth;
    private static int rngStep;
    private static int rngSalt;
    private static int successBarX;
    private static int successBarY;
    private static int successBarWidth;
    private static int bobSeed;
    private static int bonusStep;
    public MenuWidget leaveSpotDialog;
    private int windPushX;
    private int windPushY;
    public static int alertX;
    public static int alertY;
    public static boolean stopAimMusic;
    /**
     * Missed strike windows still allowed in phase 5; the item escapes when it drops below zero.
     */
    private int strikeWindowsLeft;
    private MenuWidget fishBookBrowser;
    private MenuWidget footerSub;

    /**
     * Phase 0 starts the round on key 16 only once progress is at least 2, energy is above 2 and
     * all five equipment slots are filled. Otherwise key 128, the OK key or the right soft key
     * leave for another action or open a dialog.
     */
    private void tickPhase0() {
        GameState.hudMode = 9;
        if (!Engine.trackHandedOver) GameState.playSfx(7, true);

        // ── Pre-start ────────────────────────────────────────────────────
        if (canvas.isPressed(OK) && PlayerState.tutorialIndex + 797 >= 799) {
            // Each failed check shows its own message for 2000 ms and leaves the phase unchanged.
            boolean canLaunch;
            if (PlayerState.getEnergy() <= 2) {
                createOptionItem(null, readString(96), viewY, this, 2000, true);
                canLaunch = false;
            } else if (PlayerState.equipSlots[0] == null || PlayerState.equipSlots[1] == null
                    || PlayerState.equipSlots[3] == null || PlayerState.equipSlots[2] == null
                    || PlayerState.equipSlots[4] == null) {
                createOptionItem(null, readString(97), viewY, this, 2000, true);
                canLaunch = false;
            } else {
                canLaunch = true;
            }
            // cooldown -1 tells phase 2 that the aim is not locked yet, and sweepStep 1 makes
            // aimColumn start counting up from 0.
            if (canLaunch) {
                aiming = true;
                cooldown = -1;
                PlayerState.lineTension = 0;
                PlayerState.lineColor = 0xFFFFFF;
                bobOffset = 0;
                boundLeft = beamX + aimLineOffsets[0][0];
                boundTop = beamY + aimLineOffsets[0][1];
                boundRight = beamX + aimLineOffsets[0][2];
                boundBottom = beamY + aimLineOffsets[0][3];
                aimColumn = 0;
                sweepStep = 1;
                state = 1;
                GameState.stopMusic();
            }
        }
        else if (canvas.isPressed(128)) {
            // Each branch here only fires when the ones above it did not, so key 16 takes
            // priority.
            openGameMenu(0);
        }
        else if (canvas.isKeyCodePressed(GameState.keyOk)) {
            // selectedIndex 1 opens the dialog on its second entry.
            leaveFromSystemMenu = false;
            leaveSpotDialog = createYesNoDialog(null, readString(111), viewY, 0x00FFFFFF, this);
            leaveSpotDialog.selectedIndex = 1;
        }
        else if (canvas.isKeyCodePressed(GameState.keyRightSoft)) {
            openGameMenu(3);
        }
    }
    // =========================================================================
    //  Phase 1 — sweep the aim column, key 16 locks it
    // =========================================================================

    /** PHASE 1 — aimColumn swings across aimLineOffsets until key 16 is pressed */
    private void tickPhase1() {
        // If checkSystemMenuKey handles the tick, the sweep does not move this frame.
        if (checkSystemMenuKey()) return;

        GameState.hudMode = 2;

        if (!Engine.trackHandedOver) GameState.playSfx(12, true);

        // Count up to the last usable row, then turn around
        if (sweepStep == 1) {
            // With an aimLineOffsets table of 6 rows the sweep runs 0,1,2,3,4 and back, so the last row is
            // never reached.
            if (++aimColumn >= aimLineOffsets.length - 2) {
                aimColumn = aimLineOffsets.length - 2;
                sweepStep = -1;
            }
        }
        // Count down to row 0, then turn around
        else if (sweepStep == -1) {
            if (--aimColumn <= 0) {
                aimColumn = 0;
                sweepStep = 1;
            }
        }

        // Key 16 → lock column → phase 2
        if (canvas.isPressed(OK)) {
            // Keys are cleared so the same press of key 16 does not also fix the target in phase 2
            // on the next tick.
            canvas.clearKeys();
            beamLocked   = true;
            swingPower = 1;
            powerClimbing      = true;
            state        = 2;
        }
    }
    // =========================================================================
    //  Phase 2 — Aiming — swingPower swings until key 16 fixes the target
    // =========================================================================

    private void tickPhase2() {
        // Same checkSystemMenuKey guard as phase 1.
        if (checkSystemMenuKey()) return;

        GameState.hudMode = 2;

        // The loop sound is restarted only while castX and castY are both -1.
        if (castX == -1 && castY == -1 && !Engine.trackHandedOver)
            GameState.playSfx(12, true);

        // swingPower covers 1..10 one step per tick. From 1 with powerClimbing true it climbs to 10,
        // then falls back to 1.
        if (cooldown == -1) {
            // Not locked yet — swing swingPower between 1 and 10
            if (powerClimbing) {
                if (++swingPower == 10) powerClimbing = false;
            } else {
                if (--swingPower == 1) powerClimbing = true;
            }
        } else {
            // Locked — after 0.5 s the gauge fills, then phase 3 starts
            cooldown += GameState.frameDelay;
            // lockDelayTimer counts milliseconds since the lock. For the first 500 ms nothing else
            // happens.
            lockDelayTimer        += GameState.frameDelay;
            if (lockDelayTimer >= 500) {
                // Each tick adds the gauge height divided by the number of ticks in 500 ms. With
                // frameDelay 50 and a height of 40 that is 40/10 = 4 per tick, so the gauge passes
                // 40 on the eleventh tick after the first 500 ms.
                bobOffset += gaugeImages[0].getHeight()
                             / (500 / GameState.frameDelay);
                // Leaving for phase 3 releases the beam and holds the player animation.
                if (bobOffset > gaugeImages[0].getHeight()) {
                    canvas.clearKeys();
                    lockDelayTimer      = 0;
                    aiming = false;
                    beamLocked = false;
                    PlayerState.startCastAnimation();
                    state      = 3;
                }
            }
        }

        // Key 16 fixes the target point
        if (canvas.isPressed(OK) && cooldown == -1) {
            // Keys are cleared so this press does not also count in phase 3 or 4. stopAimMusic
            // tells tickPhase3 to stop the music.
            canvas.clearKeys();
            stopAimMusic      = true;
            // lockedPower is 0..9, the swing position at the moment of the press.
            lockedPower         = swingPower - 1;
            lockDelayTimer = 0;
            cooldown      = 0;
            // windType picks which axis gets a push: 3 adds to X, 2 subtracts from X, and any
            // other type gives 0 here. The division by 100 happens before the sign is applied.
            windPushX         = (gridCellWidth * 2 + (gridCellHeight >> 1))
                               * windStrength * lockedPower / 100
                               * (windType == 3 ? 1 : (windType == 2 ? -1 : 0));
            // The Y push uses windType 0 for plus and 1 for minus, so only one axis is pushed for
            // any windType.
            windPushY         = (gridCellHeight + (gridCellHeight >> 1))
                               * windStrength * lockedPower / 100
                               * (windType == 0 ? 1 : (windType == 1 ? -1 : 0));
            // The X target grows with the phase-1 sweep. For example, with gridCellWidth 200, aimColumn
            // 3, no push and areaLeft 10, the offset is (600 + 100) / 100 = 7, giving 17.
            castX      = areaLeft
                               + (gridCellWidth * aimColumn + (gridCellWidth >> 1) + windPushX) / 100;
            // The Y target is areaHeight minus a term that grows with the phase-2 swing, so a
            // higher swingPower gives a smaller castY.
            castY      = areaTop
                               + (areaHeight - (gridCellHeight * lockedPower + (gridCellHeight >> 1) + windPushY)) / 100;
            // Clamping to autoLimit returns straight away, and nothing follows it in this branch
            // anyway.
            if (castX >= clipWidth) {
                castX = clipWidth;
                return;
            }
            if (castX <= 0) castX = 0;
        }
    }
    // =========================================================================
    //  Phase 3 → 4 transition
    // =========================================================================

    private void tickPhase3() {
        // The music started during aiming is stopped only once, on the first call after the lock.
        if (stopAimMusic) { GameState.stopMusic(); stopAimMusic = false; }
        GameState.hudMode = -1;
        // Nothing happens until the player animation runs, so phase 3 keeps calling this method
        // until isCastFinished is true.
        if (PlayerState.isCastFinished()) {
            // The alert goes to the opposite quarter from the target. With maxGauge 2000 the
            // midpoint is 10, so castX 12 puts alertX at 5 and castX 8 puts it at 15.
            alertX = castX >= (maxGauge >> 1) / 100
                ? (maxGauge >> 2) / 100
                : (maxGauge - (maxGauge >> 2)) / 100;
            alertY            = areaTop;
            target         = null;
            biteCheckTimer         = 0;
            biteWaitTimer       = 0;
            castHitSchool        = false;
            dropRow = -1;
            randomRoll    = -1;
            // Every cast costs 2 energy, whatever happens next.
            PlayerState.addEnergy(-2);
            dialX   = alertX;
            dialY   = alertY;
            animIndex     = 0;
            animFrames  = Renderable.animSequences[0];
            biteStarted  = false;
            innerHandStep  = 0;
            innerHandFrames = Renderable.animSequences[1];
            // focusTarget is cleared here, so it stays null until rollCaughtItem finds a matching
            // drop row.
            state               = 4;
        }
    }

    // =========================================================================
    //  Phase 4 — waiting for a bite
    // =========================================================================

    /** PHASE 4 — waits until biteStarted is set, then rolls the item */
    private void tickPhase4() {
        // Same checkSystemMenuKey guard as the earlier phases.
        if (checkSystemMenuKey()) return;

        // cheatMode skips the wait entirely.
        if (GameState.cheatMode) biteStarted = true;

        GameState.hudMode = 11;

        if (biteStarted) {
            // rollCaughtItem must run before phase 5, because the escape and catch paths there call
            // endTurn, which reads focusTarget; a roll that found nothing ends the round.
            rollCaughtItem();
            if (target == null) {
                resetGame();
                return;
            }
            alertVisible        = false;
            PlayerState.lineTension      = 0;
            PlayerState.lineColor = 0xFFFFFF;

            // The same roll picks both sequences, so the frame pattern at 6 + roll and the one at
            // 2 + roll stay paired.
            int roll      = randomRange(0, 4);
            animIndex     = 0;
            animFrames  = Renderable.animSequences[6 + roll];
            innerHandStep  = 0;
            innerHandFrames = Renderable.animSequences[2 + roll];
            state          = 5;

        } else {
            // After 3 s, every 2 s a one-in-three chance to start (up to 60 s)
            biteWaitTimer += GameState.frameDelay;
            // biteWaitTimer counts total wait time. biteCheckTimer only starts counting after 3000 ms
            // and acts as a 2000 ms repeat timer.
            if (biteWaitTimer >= 3000 && biteCheckTimer < 60000) {
                biteCheckTimer += GameState.frameDelay;
                if (biteCheckTimer >= 2000) {
                    // A chance is offered only when slot 4 holds something and its bait id suits
                    // currentSpot: ids below 7 always, id 7 only at spot 2 or 3, ids 8 and up
                    // only at spot 4.
                    if (PlayerState.getBaitValue() != 0
                            && (   PlayerState.getBaitId() < 7
                                || (PlayerState.getBaitId() == 7  && (PlayerState.currentSpot == 2 || PlayerState.currentSpot == 3))
                                || (PlayerState.getBaitId() >= 8  && PlayerState.currentSpot == 4))) {
                        // biteCheckTimer is reset only when the slot check passes. Otherwise it stays
                        // at or above 2000 and the check repeats every tick.
                        biteCheckTimer = 0;
                        if (randomRange(0, 3) == 1) {
                            biteStarted = true;
                            // This sets the number of strike windows that may pass before the item
                            // escapes.
                            strikeWindowsLeft      = 6 + randomRange(0, 4);
                            GameState.playSound(14);
                        }
                    }
                }
            }
        }

        // A wait of 60000 ms with no start ends the round.
        if (biteWaitTimer >= 60000 && !biteStarted) resetGame();

        // Key 64 cancels the wait, but it is ignored once the start has fired. Keys are cleared
        // every tick so no press carries over.
        if (canvas.isPressed(64)) {
            canvas.clearKeys();
            if (biteStarted) return;
            resetGame();
        } else {
            canvas.clearKeys();
        }
    }

    // =========================================================================
    //  Phase 5 — strike window — alternating 0 / non-0 animation cycle
    // =========================================================================

    /** PHASE 5 — key 16 on a zero frame strikes, otherwise the item escapes */
    private void tickPhase5() {
        // Same checkSystemMenuKey guard as the earlier phases.
        if (checkSystemMenuKey()) return;

        // Pick a new sequence whenever the cycle restarts
        if (animIndex == 0) {
            // animIndex is 0 on entry from phase 4 and again after every wrap, so a fresh pair of
            // sequences is chosen each cycle.
            int roll      = randomRange(0, 4);
            animIndex     = 0;
            animFrames  = Renderable.animSequences[6 + roll];
            innerHandStep  = 0;
            innerHandFrames = Renderable.animSequences[2 + roll];
        }

        // Both sequences advance one step per tick and wrap on their own lengths.
        animIndex = (animIndex + 1) % animFrames.length;
        innerHandStep    = (innerHandStep + 1) % innerHandFrames.length;

        // A zero frame opens a strike window. Showing the alert switches the second sequence to
        // sequence 2 from its start.
        if (animFrames[animIndex] == 0 && !alertVisible) {
            alertVisible = true;
            innerHandStep      = 0;
            innerHandFrames   = Renderable.animSequences[2];
        } else if (animFrames[animIndex] != 0 && alertVisible) {
            // each missed window uses up one of strikeWindowsLeft chances
            if (--strikeWindowsLeft < 0) {
                // Running out of windows counts as an escape: fightState 3 and endTurn book
                // the loss, then phase 7 waits for a key.
                biteStarted = false;
                alertVisible   = false;
                state            = 7;
                fightState         = 3;
                endTurn();
            }
            // The alert is hidden when a window closes, whether or not the item escaped.
            alertVisible = false;
        }

        // gameState 8 marks an open window; 11 matches phase 4.
        if (alertVisible) GameState.hudMode =  8;
        else              GameState.hudMode = 11;

        // Key 64 abandons the round even during a window.
        if (canvas.isPressed(64)) { resetGame(); return; }

        if (canvas.isPressed(OK)) {
            canvas.clearKeys();
            // The hit is judged by the current frame, not by alertVisible. Pressing on a non-zero
            // frame counts as an immediate escape, with no retry.
            if (animFrames[animIndex] == 0) {
                state   = 6;
                strikePauseTimer = 0;
                GameState.stopMusic();
            } else {
                biteStarted = false;
                alertVisible   = false;
                state            = 7;
                fightState         = 3;
                endTurn();
            }
        } else {
            canvas.clearKeys();
        }
    }
    // =========================================================================
    //  Phase 6 — strike pause
    // =========================================================================

    /** PHASE 6 — waits 1 s before phase 7 */
    private void tickPhase6() {
        // strikePauseTimer was zeroed when the strike landed, so this waits 1000 ms of accumulated
        // frameDelay.
        strikePauseTimer += GameState.frameDelay;
        if (strikePauseTimer >= 1000) {
            biteStarted = false;
            alertVisible   = false;
            state            = 7;
            // Clearing offeringQuest makes phase 7 start scene 10 on its first tick.
            Engine.trackHandedOver       = false;
        }
    }
    // =========================================================================
    //  Phase 7 — catch mini-game, driven by fightState
    // =========================================================================

    private void tickPhase7() {
        // Scene 10 plays during the active mini-game states 0 and 1, but not after a catch or an
        // escape.
        if (!Engine.trackHandedOver
                && fightState != 2 && fightState != 3)
            GameState.playScene(10, true);

        dialogIndex = 0;

        // createCatch sets fightState to 0, so every catch starts here.
        if (fightState == 0) {
            if (checkSystemMenuKey()) return;

            GameState.hudMode = 10;
            updateRound();

            // Keys are checked in a fixed order (8, 4, 1, 2, 16), and only the first one pressed
            // or held is handled each tick.
            if (canvas.isPressed(8) || canvas.isHeld(8)) {
                PlayerState.animState = 7;
                handleKeyAction(8);
                return;
            }
            if (canvas.isPressed(4) || canvas.isHeld(4)) {
                PlayerState.animState = 6;
                handleKeyAction(4);
                return;
            }
            if (canvas.isPressed(1) || canvas.isHeld(1))   { PlayerState.animState = 8; handleKeyAction(1);  return; }
            if (canvas.isPressed(2) || canvas.isHeld(2))   { PlayerState.animState = 8; handleKeyAction(2);  return; }
            if (canvas.isPressed(16) || canvas.isHeld(16)) { PlayerState.animState = 8; handleKeyAction(16); return; }

            // No key: fade the colour back towards white
            PlayerState.animState = 5;
            // With no key, idleTime builds up; every tensionDecayDelay milliseconds outside battle
            // lineTension drops by one, not below 0.
            PlayerState.idleTime += GameState.frameDelay;
            if (PlayerState.idleTime >= PlayerState.tensionDecayDelay && !PlayerState.keyPressedInWindow) {
                PlayerState.idleTime = 0;
                if (--PlayerState.lineTension < 0) PlayerState.lineTension = 0;
                // The blend amount is lineTension * 10, so each step down moves it by 10 towards the
                // end where lineTension is 0.
                PlayerState.lineColor =
                    MenuWidget.blendColor(0xFFFFFF, true, 0xFF0000, PlayerState.lineTension * 10);
            }

        } else if (fightState == 1) {
            {
                // The zone (image 5) and the marker (image 6) are both centred vertically on viewY
                // plus their offsets.
                int s5y = viewY + zoneOffsetY    - (fightMeterImages[5].getHeight() >> 1);
                int s5h = fightMeterImages[5].getHeight();
                int s6y = viewY + markerOffsetY - (fightMeterImages[6].getHeight() >> 1);
                int s6h = fightMeterImages[6].getHeight();

                // Marker overlapping the target zone: 3 s in a row score a step
                if ((s6y >= s5y && s6y <= s5y + s5h)
                        || (s6y + s6h >= s5y && s6y + s6h <= s5y + s5h)) {
                    // The marker counts as inside when its top or its bottom edge falls within the
                    // zone.
                    zoneHoldTimer += GameState.frameDelay;
                    // While the marker is inside, escapeCountdown is refilled to a limit set by the
                    // item's scale, and a scale not listed keeps the old value. The refill comes
                    // before the drain below, so it cannot run out while the marker stays inside.
                    if (PlayerState.getSpotFlag() == 0x00010000) escapeCountdown = 7000;
                    else if (PlayerState.getSpotFlag() == 0x00020000) escapeCountdown = 6500;
                    else if (PlayerState.getSpotFlag() == 0x00040000) escapeCountdown = 6000;
                    else if (PlayerState.getSpotFlag() == 0x00080000) escapeCountdown = 5500;
                    else if (PlayerState.getSpotFlag() == 0x00100000) escapeCountdown = 5500;
                    // It takes 3000 ms inside without a break. The first success moves the zone to
                    // a random offset, the second moves it to -50, and the third catches the item.
                    if (zoneHoldTimer >= 3000) {
                        if (++zoneHoldCount == 3) { fightState = 2; endTurn(); }
                        else if (zoneHoldCount == 2) zoneOffsetY = -50;
                        else zoneOffsetY = randomRange(-40, 41);
                        zoneHoldTimer = 0;
                        sinkTimer   = 0;
                    }
                } else {
                    // Leaving the zone resets the 3000 ms count, so time inside has to be
                    // continuous.
                    zoneHoldTimer = 0;
                }

                // escapeCountdown drains every tick; running out outside the zone is an escape.
                if ((escapeCountdown -= GameState.frameDelay) <= 0) {
                    escapeCountdown = 0;
                    fightState     = 3;
                    endTurn();
                    return;
                }

                GameState.hudMode = 1;

                if (canvas.isPressed(16)) {
                    // Each tick with key 16 pressed lifts the marker by 5, down to -50.
                    PlayerState.animState = randomRange(5, 8) + 1;
                    sinkTimer = 0;
                    if ((markerOffsetY -= 5) <= -50) { markerOffsetY = -50; return; }
                } else {
                    PlayerState.animState = 5;
                    // Without the key the marker sinks by 3 every 100 ms, up to 50. The leftover
                    // time is kept, but at most one step happens per tick; for example, frameDelay
                    // 250 leaves sinkTimer at 150.
                    if ((sinkTimer += GameState.frameDelay) >= 100) {
                        sinkTimer -= 100;
                        if ((markerOffsetY += 3) >= 50) { markerOffsetY = 50; return; }
                    }
                }
            }

        } else if (fightState == 2) {
            // endTurn zeroed frameCount, so the catch result stays on screen for more than 20
            // frames before phase 8.
            if (GameState.frameCount > 20) {
                PlayerState.animHold  = true;
                PlayerState.animState = 0;
                state             = 8;
                canvas.clearKeys();
            }

        } else if (fightState == 3) {
            {
                GameState.hudMode = 1;
                // The same 20-frame delay keeps the press that caused the escape from closing the
                // result at once.
                if (GameState.frameCount > 20 && canvas.isPressed(OK))
                    resetGame();
            }
        }
    }

    /** Books the result of the mini-game and plays the closing scene */
    private void endTurn() {
        // Zeroing frameCount starts the 20-frame delays that phase 7 checks for states 2 and 3.
        if      (fightState == 2) GameState.frameCount = 0;
        else if (fightState == 3) GameState.frameCount = 0;

        // Expects focusTarget to be set by rollCaughtItem. Category 3 items always cost 5 energy,
        // whether caught or lost.
        if (target.category != 3) {
            // Losing any other item costs 3 energy.
            if (fightState == 3) {
                PlayerState.addEnergy(-3);
            } else {
                // A catch awards experience and marks a quest flag: category 2 uses slot 29 + id
                // and category 1 uses slot id.
                PlayerState.addExperience(target);
                if      (target.category == 2) PlayerState.caughtSpecies[29 + target.id] = true;
                else if (target.category == 1) PlayerState.caughtSpecies[target.id]       = true;

                // Energy cost follows quality: 4 for quality 0, 5 for quality 1, 6 for quality 2
                // or any category 2 item.
                if (target.quality == 2 || target.category == 2) PlayerState.addEnergy(-6);
                else if (target.quality == 0) PlayerState.addEnergy(-4);
                else if (target.quality == 1) PlayerState.addEnergy(-5);
            }
        } else {
            PlayerState.addEnergy(-5);
        }

        PlayerState.animState = 0;

        // offeringQuest is cleared so the closing scene can start: 13 for a catch, 15 for an escape.
        if (fightState == 2) {
            Engine.trackHandedOver = false;
            GameState.playScene(13, false);
        } else if (fightState == 3) {
            Engine.trackHandedOver = false;
            GameState.playScene(15, false);
        }

        canvas.clearKeys();
    }
    // =========================================================================
    //  Key handler for the caught item
    // =========================================================================

    /**
     * Handles the keys 1, 2 and 3 while the caught item (focusTarget) is shown.
     */
    private void handleItemKeys() {
        // gameState -1 while the caught item is on screen.
        GameState.hudMode = -1;

        // Key codes 49, 50 and 51 are the characters '1', '2' and '3'.
        if (canvas.isKeyCodePressed(49)) { // key 1
            // Categories 1 and 2 go to the bag and others go to the item list. On failure a
            // message is shown and the item stays on screen.
            if (target.category == 1 || target.category == 2) {
                if (!PlayerState.addToBag(target)) {
                    createOptionItem(null, readString(95), viewY, this, 2000, true);
                } else {
                    // The attachment is cleared only after the item is in the bag.
                    target.image = null;
                    resetGame();
                }
            } else {
                if (PlayerState.addToItemList(target)) {
                    resetGame();
                } else {
                    createOptionItem(null, readString(85), viewY, this, 2000, true);
                }
            }

        } else if (canvas.isKeyCodePressed(50)) { // key 2
            // Items 2, 9, 13 and 19 of category 1 can each be swapped for a category 3 item with
            // ids 7, 8, 9 and 10.
            if (target.category == 1
                    && (target.id == 2 || target.id == 9
                        || target.id == 13 || target.id == 19)) {
                Item drop = null;
                // These calls to createCatch also reset the mini-game fields as a side effect.
                if      (target.id == 2)  drop = createCatch(3, 5,  7, 0, 0, 0);
                else if (target.id == 9)  drop = createCatch(3, 5,  8, 0, 0, 0);
                else if (target.id == 13) drop = createCatch(3, 5,  9, 0, 0, 0);
                else if (target.id == 19) drop = createCatch(3, 5, 10, 0, 0, 0);
                // On failure message 85 is shown and the catch stays on screen.
                if (!PlayerState.addToItemList(drop)) {
                    createOptionItem(null, readString(85), viewY, this, 2000, true);
                    return;
                }
            } else if (target.category == 1 || target.category == 2) {
                // Other category 1 and 2 items give 2 score and show message 109 for 4000 ms.
                // Category 3 items are simply dropped.
                PlayerState.addScore(2);
                createMenuItem(null, readString(109), viewY, this, 4000);
            }
            resetGame();

        } else if (canvas.isKeyCodePressed(51)) { // key 3
            // Key 3 acts only for the four swappable ids; every other item ignores it.
            if (target.category == 1
                    && (target.id == 2 || target.id == 9
                        || target.id == 13 || target.id == 19)) {
                resetGame();
                PlayerState.addScore(2);
                createMenuItem(null, readString(109), viewY, this, 4000);
            }
        }
    }
    // =========================================================================
    //  Stage advance — which item is caught
    // =========================================================================

    /** Picks the drop table row and rolls the caught item into focusTarget */
    public final void rollCaughtItem() {
        // Any exception ends the roll early and leaves focusTarget unchanged.
        try {
            // If the target point lands in the 70 x 22 box centred on (areaLeft +
            // buttonOffsetX, areaTop + buttonOffsetY), castHitSchool is set and one flashPhase is used
            // up.
            if (schoolActive && !castHitSchool) {
                int left   = areaLeft + schoolX - 35;
                int top    = areaTop  + schoolY - 11;
                int right  = left + 70;
                int bottom = top  + 22;
                if (castX >= left && castX <= right
                        && castY >= top && castY <= bottom)
                {
                    castHitSchool = true; schoolCounter--;
                } else {
                    castHitSchool = false;
                }
            }

            // The row starts at 18 for duskFlag 1 and at 0 for duskFlag 0.
            if (duskFlag == 1)      dropRow = 18;
            else if (duskFlag == 0) dropRow =  0;

            // A miss of the box moves the row 9 further.
            if (!castHitSchool) dropRow += 9;

            // Type modifier offset
            if (PlayerState.getBaitValue() == 5) {
                // Slot value 5 adds 6 plus type - 7, and type 10 goes straight to row 40 +
                // duskFlag.
                dropRow += 6;
                if (PlayerState.getBaitId() == 10) {
                    dropRow = 40 + duskFlag;
                } else {
                    dropRow += PlayerState.getBaitId() - 7;
                }
            } else if (PlayerState.getTotalLevel() >= minHitChance) {
                // For example, duskFlag 0, no flash, slot value 2 and a level below minHitChance
                // give 0 + 9 + 1 = row 10. A level at or above minHitChance gives row 13.
                dropRow += 3;
            }

            // Rarity modifier
            switch (PlayerState.getBaitValue()) {
                case 1: case 2: case 3: dropRow += PlayerState.getBaitValue() - 1; break;
                // Slot value 4 overrides all the earlier offsets.
                case 4:                 dropRow  = 36 + duskFlag;                break;
                default:                                                                break;
            }

            // A box hit with slot value up to 3 uses row 38 + duskFlag, unless isGameOver is
            // set.
            if (!schoolHidden && castHitSchool && PlayerState.getBaitValue() <= 3)
                dropRow = 38 + duskFlag;

            // Every roll uses up one count of slot 4.
            PlayerState.addBaitCount(-1);

            dialogIndex = 0;
            anchorX     = viewX;
            anchorY     = 20;
            failBarX     = anchorX + 12; failBarY = anchorY-4;
            failAccum = 0;
            failBarWidth        = failAccum * 60 / 10000;
            successBarX     = anchorX - 12; successBarY = anchorY-4;
            successAccum = 0;
            successBarWidth        = successAccum * 60 / 10000;
            successBarX    -= successBarWidth;

            // Each row holds triples: zone index, lower bound, upper bound
            randomRoll = randomRange(0, 10000);
            // A triple matches when its lower bound is at most randomRoll and its upper bound is
            // above it. No loop breaks, so if several ranges match, the last one wins.
            for (int idx = 0; idx < dropTable[dropRow].length; idx += 3) {
                if (randomRoll < dropTable[dropRow][idx + 1]
                        || randomRoll >= dropTable[dropRow][idx + 2]) continue;

                // Sub-zone roll
                int roll     = randomRange(0, 10000);
                int zoneIdx  = dropTable[dropRow][idx + 0];
                int qualityTier      = 0;
                // Zone index sets the quality tier: 0..4 give 0, 5..9 give 1, 10..14 give 2, 19
                // and up give 2, and 15..18 give 0.
                if      (zoneIdx >= 19) qualityTier = 2;
                else if (zoneIdx <= 14) qualityTier = zoneIdx / 5;

                // A second roll in 0..9999 picks a pair in the zone's row, and j >> 1 turns the
                // pair offset into a template index, so j = 4 uses template 2.
                for (int j = 0; j < zoneCatchTable[zoneIdx].length; j += 2) {
                    if (roll < zoneCatchTable[zoneIdx][j]
                            || roll >= zoneCatchTable[zoneIdx][j + 1]) continue;

                    Item template = null;
                    // Zones 0..14 and 19..20 draw from spotFishTemplates, 15..16 from giantFishTemplates and
                    // 17..18 from spotItemTemplates.
                    if      (zoneIdx <= 14)           template = spotFishTemplates[j >> 1];
                    else if (zoneIdx == 15 || zoneIdx == 16) template = giantFishTemplates[j >> 1];
                    else if (zoneIdx == 17 || zoneIdx == 18) template = spotItemTemplates[j >> 1];
                    else if (zoneIdx == 19 || zoneIdx == 20) template = spotFishTemplates[j >> 1];

                    // progress other than 99 forces the best quality
                    if (PlayerState.tutorialIndex != 99) {
                        qualityTier      = 2;
                        // Here the template id is replaced by 1 and the spawn uses level 2.
                        target = createCatch(template.category, template.type, 1, 2, castX, castY);
                    } else {
                        target = createCatch(template.category, template.type, template.id, qualityTier, castX, castY);
                    }
                    // Quality is set again here, which overrides the one createCatch chose.
                    target.quality = qualityTier;
                }
            }
        } catch (Exception e) {
            // errors leave focusTarget as it is
        }
    }

    /**
     * Creates an item through Item.create, sets its quality, size and label,
     * and prepares the stats of the catch mini-game for it.
     *
     * @param category item category
     * @param cohort   item type id
     * @param id       item index
     * @param level    quality tier
     * @param aiX      spawn X
     * @param aiY      spawn Y
     */
    public final Item createCatch(int category, int catchType, int id, int catchQuality, int aiX, int aiY) {
        // Builds a new item, sets it up and returns it. It also resets all the phase-7 mini-game
        // fields for that item.
        Item     runItem     = null;
        int fightRow     = 0;

        // Category 3 takes its table row from the fourth boss sprite
        if ((runItem = Item.create(category, catchType, id, true)).category == 3) {
            runItem.count = runItem.baseCount;
            // Category 3 takes its stats row from the fourth spotFishTemplates entry instead of from its
            // own typeId.
            fightRow         = spotFishTemplates[3].type;
        } else {
            fightRow = runItem.type;
        }

        if (runItem.category == 1) {
            runItem.quality    = catchQuality;
            // Size is stored in hundredths of a centimetre, in the quality's range times 100.
            runItem.fishLength  = randomRange(
                                runItem.lengthRanges[catchQuality][0] * 100,
                                runItem.lengthRanges[catchQuality][1] * 100);
            // The size is printed with two decimals: 1205 becomes "12" + "." + "0" + "5", which is
            // 12.05cm.
            runItem.label =
                readString(145 + catchQuality) + "(" + Integer.toString(runItem.fishLength / 100)
                + "." + Integer.toString(runItem.fishLength / 10 % 10)
                + Integer.toString(runItem.fishLength % 10) + "cm)";
        } else if (runItem.category == 2) {
            runItem.quality    = 0;
            runItem.fishLength  = 0;
            runItem.label = runItem.name;
        } else {
            // Other categories get quality 2 for the two largest scale values and 1 otherwise.
            if (runItem.spotFlags == 0x00080000 || runItem.spotFlags == 0x00100000)
                runItem.quality   = 2;
            else
                runItem.quality   = 1;
            runItem.fishLength  = 0;
            runItem.label = runItem.name;
        }

        runItem.posX = aiX;
        runItem.posY = aiY;
        phase      = 0;
        answered         = false;
        phaseTimer      = 0;
        // fightState 0 puts phase 7 into key control.
        fightState           = 0;

        // Stats of the catch mini-game
        int totalRow = 10 + fightTable[fightRow - 1][2];
        int column;
        // column is 1 unless progress is 99. It picks the column of the second row and the
        // hitInterval below, which is 1200 for column 1 and 1600 for column 0.
        if (PlayerState.tutorialIndex != 99) column = 1;
        else                            column = 0;

        hitPercent     = fightTable[fightRow - 1][1];
        // The second row is 10 plus the offset in column 2 of the item's row.
        fightTotal       = fightTable[totalRow][column];
        // fightTotal is split by hitPercent: 200 at 30% gives hitsNeeded 60 and missesAllowed
        // 140.
        hitsNeeded = fightTotal * hitPercent / 100;
        missesAllowed    = fightTotal - hitsNeeded;
        successCount  = 0;
        failCount          = 0;
        // These give the step sizes on a 10000 scale: 10000 / 140 = 71 and 10000 / 60 = 166.
        failStep  = 10000 / missesAllowed;
        successStep    = 10000 / hitsNeeded;
        roundTimer      = 0;

        // Key profile: fixed for difficulties 12 to 15, else a random allowed bit
        if (tutorialStep == 12)      direction =  2;
        else if (tutorialStep == 13) direction =  2;
        else if (tutorialStep == 14) { if (fxLevel >= 1) direction =  1; }
        else if (tutorialStep == 15) { if (fxLevel >= 2) direction = 16; }
        else {
            // A random single bit among 1, 2, 4, 8 and 16 is drawn until it falls inside the row's
            // mask in column 0. Difficulties 14 and 15 keep the old inputKeys when fxLevel is too
            // low.
            do { direction = 1 << randomRange(0, 5); }
            while ((fightTable[fightRow - 1][0] & direction) != direction);
        }
        // allowedDirections is the row mask without the chosen bit: a mask of 19 with direction 1
        // leaves 18.
        allowedDirections = fightTable[fightRow - 1][0] & ~direction;

        if      (column == 3) hitInterval = 400;
        else if (column == 2) hitInterval = 800;
        else if (column == 1) hitInterval = 1200;
        else                  hitInterval = 1600;

        phaseDelay  = 150;

        return runItem;
    }


/*
 * Runs a timed direction-matching round against a target object and builds the status, records,
 * task, menu, shop, craft, map and popup screens as nested Panel trees pushed onto the UI stack.
 * updateRound is meant to run every frame: it advances the phase and round timers by
 * Core.frameTime, moves the target along the current direction inside the bounds, and at each
 * round end counts misses, sets outcome and picks the next direction. handleInput scores a key
 * only while phase is 1, nudging the target toward a slot position on a match and recording a hit
 * or miss in counters, bar accumulators and the effects array. Both methods share the round fields
 * and static bar values, and also use GameData's gauge fields. The screen builders share the panel
 * fields and lay children out top to bottom from the inherited top, centerX, panelWidth and
 * panelHeight values.
 */
    public static int panelHeight;
    public static int displayType;
    public int[] values;
    public int counter = 0;
    private Vector items;
    private static int selectedSpot;
    private Image headerImage;
    private MenuWidget ownerPanel;
    private int[][][] mapData;
    private Item[] objects;
    private int barLength;
    private int boundHeight;
    /**
     * Used as a scaled size: updateRound steps by targetWidth / 500 and keeps a margin of
     * targetWidth / 100, so 2000 gives a step of 4 and a margin of 20.
     */
    public int targetWidth;
    public int targetHeight;
    private int lastResult;
    /**
     * Indexed by row - 1 with column 0 holding a direction bitmask; when the target hits an edge,
     * updateRound reloads allowedDirections from it with that edge's bit cleared.
     */
    private static int[][] moveMasks;
    private int[][] effects;
    /**
     * 0 waits for phaseDelay, 1 accepts a key, and 2 or 3 mark a hit or miss only inside
     * handleInput, which always ends by setting 0 again.
     */
    private int phaseDelay;
    private boolean answered;
    /**
     * Static result of the round: 1 means a variant-2 target met the goal and its escape was set
     * up, 2 is success, 3 is failure.
     */
    public static int outcome;
    private int roundTimer;
    private int roundDuration;
    private int successGoal;
    private int failLimit;
    private int successCount;
    private int failCount;
    /**
     * Holds one bit: in updateRound 2 adds to posX, 1 subtracts from posX, 4 subtracts from posY,
     * 8 adds to posY, and 16 leaves the target in place.
     */
    private int direction;
    private int allowedDirections;
    private int escapeOffsetX;
    private int escapeVelocity;
    private int escapeDrift;
    private int escapeDuration;
    private int escapeStepX;
    private int escapeStepY;
    /**
     * The fail and success bars keep an accumulator plus a step; the drawn length is accumulator *
     * 60 / 10000, so an accumulator of 5000 gives 30.
     */
    private static int failBarLength;
    private static int failAccum;
    private static int failStep;
    private static int remainingBar;
    private static int successBarLength;
    private static int successAccum;
    private static int successStep;
    public int stageId;
    public MenuWidget mainPanel;
    public MenuWidget inventoryPanel;
    public MenuWidget listPanel;
    public MenuWidget topStatPanel;
    public MenuWidget middleStatPanel;
    public MenuWidget bottomStatPanel;
    public MenuWidget taskListPanel;
    private MenuWidget menuPanel;
    private String[] tabLabels;
    private MenuWidget shopPanel;
    private MenuWidget shopTabs;
    private MenuWidget shopGrid;
    private MenuWidget shopInfo;
    private MenuWidget craftPanel;
    private MenuWidget craftGrid;
    private MenuWidget craftInfo;
    private MenuWidget mapPanel;
    private MenuWidget mapView;
    private int mapColumns;
    private int[] spotOffsets;
    private MenuWidget popupHeader;
    private MenuWidget fishBookText;
    public static int screenId;

    /** Advances the current round: phase timing, round end checks and the target's movement. */
    private void updateRound() {
        int index = 0;
        int row;
        // Category-3 targets take their mask row from objects[3].group rather than their own
        // group.
        if (target.category == 3) {
            row = spotFishTemplates[3].type;
        } else {
            row = target.type;
        }
        // phaseTimer only opens input: once phaseDelay has passed in phase 0, phase becomes 1 and
        // the gauge is hidden.
        phaseTimer += GameState.frameDelay;
        if (phase == 0 && phaseTimer >= phaseDelay) {
            phase = 1;
            phaseTimer = 0;
            PlayerState.keyPressedInWindow = false;
        }
        // roundTimer runs on its own and is not reset by the phase change, so a round lasts
        // roundDuration no matter when input opened.
        roundTimer += GameState.frameDelay;
        if (roundTimer >= hitInterval) {
            // A round where input opened but no key came counts as a miss. Example: failAccum 1000
            // plus failStep 1000 gives a bar of 2000 * 60 / 10000 = 12.
            if (phase == 1 && !answered) {
                failCount++;
                failAccum += failStep;
                failBarWidth = failAccum * 60 / 10000;
            }
            // Success is checked before failure, so reaching successGoal wins even if failLimit
            // was also reached.
            if (successCount >= hitsNeeded) {
                // Variant-2 targets do not end the round on success; they start an escape with
                // outcome 1. Its duration starts at 6000, and a recognised gear flag value
                // replaces it.
                if (target.quality == 2) {
                    escapeCountdown = 6000;
                    if (PlayerState.getSpotFlag() == 65536) {
                        escapeCountdown = 7000;
                    } else if (PlayerState.getSpotFlag() == 131072) {
                        escapeCountdown = 6500;
                    } else if (PlayerState.getSpotFlag() == 262144) {
                        escapeCountdown = 6000;
                    } else if (PlayerState.getSpotFlag() == 524288) {
                        escapeCountdown = 5500;
                    } else if (PlayerState.getSpotFlag() == 1048576) {
                        escapeCountdown = 5500;
                    }
                    zoneHoldCount = 0;
                    zoneHoldTimer = 0;
                    sinkTimer = 0;
                    zoneOffsetY = GameUtil.randomRange(-40, 21);
                    // The escape offset points to the other half of the screen: a target at or
                    // past centerX gets -(centerX / 2), one left of it gets +centerX / 2.
                    meterOffsetX = target.posX >= viewX ? -(viewX >> 1) : viewX >> 1;
                    // The velocity is drawn from a range whose sign is opposite to the drift: a
                    // non-negative drift picks from randomRange(-50, -20), a negative one from
                    // randomRange(20, 51).
                    markerOffsetY = zoneOffsetY >= 0 ? GameUtil.randomRange(-50, -20) : GameUtil.randomRange(20, 51);
                    fightState = 1;
                } else {
                    fightState = 2;
                    endTurn();
                }
            } else if (failCount >= missesAllowed) {
                fightState = 3;
                endTurn();
            }
            // Whatever the outcome, the next round starts waiting again: answered cleared, phase
            // 0, and the gauge restarted with phaseDelay as its limit.
            answered = false;
            phaseTimer = 0;
            phase = 0;
            PlayerState.idleTime = 0;
            PlayerState.tensionDecayDelay = phaseDelay;
            PlayerState.keyPressedInWindow = false;
            // Stages 13 to 15 script the direction. Stage 13 is always 2, stage 14 switches to 1
            // once tutorialPresses reaches 1, and stage 15 switches to 16 once it reaches 2. Until then
            // those two stages keep the previous direction.
            if (tutorialStep == 13) {
                direction = 2;
            } else if (tutorialStep == 14) {
                if (tutorialPresses >= 1) {
                    direction = 1;
                }
            } else if (tutorialStep == 15) {
                if (tutorialPresses >= 2) {
                    direction = 16;
                }
            } else {
                // pick a random direction bit that is currently allowed
                do {
                    // allowedDirections must contain at least one bit this draw can produce,
                    // otherwise the loop does not finish.
                    direction = 1 << GameUtil.randomRange(0, 4);
                } while ((allowedDirections & direction) != direction);
            }
            // Returning here means the target does not move on the frame that ends a round.
            roundTimer = 0;
            return;
        }
        // Outside scene 99 the mask row is shifted by one. Group 2 reads moveMasks[1] in scene 99
        // and moveMasks[2] elsewhere.
        if (PlayerState.tutorialIndex != 99) {
            row++;
        }
        if (direction == 2) {
            // Example: targetWidth 2000 and boundRight 24000 give a step of 4 and a right limit of
            // 240 - 20 = 220. At the limit the target is clamped there, and bit 2 is removed from
            // the allowed set so the next random pick avoids this edge. direction itself stays the
            // same until the round ends.
            target.posX += gridCellWidth / 500;
            if (target.posX >= maxGauge / 100 - gridCellWidth / 100) {
                target.posX = maxGauge / 100 - gridCellWidth / 100;
                allowedDirections = fightTable[row - 1][0] & ~2;
                return;
            }
        } else if (direction == 1) {
            target.posX -= gridCellWidth / 500;
            // boundLeft is used unscaled, unlike boundRight, with the same targetWidth / 100
            // margin added.
            if (target.posX <= areaLeft + gridCellWidth / 100) {
                target.posX = areaLeft + gridCellWidth / 100;
                allowedDirections = fightTable[row - 1][0] & ~1;
                return;
            }
        } else if (direction == 4) {
            // Vertical moves use targetHeight / 400 per frame. The top limit is boundTop itself
            // and the bottom limit is boundTop + boundHeight / 100.
            target.posY -= gridCellHeight / 400;
            if (target.posY <= areaTop) {
                target.posY = areaTop;
                allowedDirections = fightTable[row - 1][0] & ~4;
                return;
            }
        } else if (direction == 8) {
            target.posY += gridCellHeight / 400;
            if (target.posY >= areaTop + areaHeight / 100) {
                target.posY = areaTop + areaHeight / 100;
                allowedDirections = fightTable[row - 1][0] & ~8;
                return;
            }
        } else if (direction == 16) {
            // Direction 16 never moves the target but reloads the mask without bit 16 on every
            // frame.
            allowedDirections = fightTable[row - 1][0] & ~0x10;
        }
    }

    /** Handles a direction key pressed while the target is waiting for an answer. */
    private void handleKeyAction(int key) {
        // The point a hit pulls toward is the base position plus the offset of slot slotIndex - 5
        // plus the shift, so slotIndex must be at least 5.
        int targetX = PlayerState.originX + PlayerState.lineTargets[PlayerState.animState - 5][0] + PlayerState.offsetX / 1000;
        int targetY = PlayerState.originY + PlayerState.lineTargets[PlayerState.animState - 5][1] + PlayerState.offsetY / 1000;
        int stepX = gridCellWidth / 500;
        int stepY = gridCellHeight / 500;
        // Keys outside phase 1 are ignored, including repeats after an answer, because the answer
        // resets phase to 0.
        if (phase != 1) {
            return;
        }
        PlayerState.keyPressedInWindow = true;
        PlayerState.idleTime = 0;
        // Each press raises gaugeLevel. At 10 the round fails with outcome 3 via endRound, but
        // this call still goes on to score the key.
        PlayerState.lineTension++;
        if (PlayerState.lineTension >= 10) {
            PlayerState.lineTension = 10;
            PlayerState.keyPressedInWindow = false;
            fightState = 3;
            endTurn();
        }
        // The gauge color is blended between 0xFFFFFF and 0xFF0000 by gaugeLevel * 10, for example
        // by 50 at level 5.
        PlayerState.lineColor = MenuWidget.blendColor(16777215, true, 16711680, PlayerState.lineTension * 10);
        // tutorialPresses feeds the scripted direction switches of stages 14 and 15 in updateRound.
        if (tutorialStep == 14 && key == 4 || tutorialStep == 15 && key == 8) {
            tutorialPresses++;
        }
        // A key matches when it pairs with the current direction: 8 with 1, 4 with 2, 1 with 8, 2
        // with 4, 16 with 16. A match steps the target toward targetX and targetY, using a full or
        // half step depending on the pair and axis.
        if (key == 8 && direction == 1) {
            if (target.posX < targetX) {
                target.posX += stepX;
            } else if (target.posX > targetX) {
                target.posX -= stepX >> 1;
            }
            if (target.posY < targetY) {
                target.posY += stepY;
            } else if (target.posY > targetY) {
                target.posY -= stepY;
            }
            phase = 2;
        } else if (key == 4 && direction == 2) {
            if (target.posX < targetX) {
                target.posX += stepX >> 1;
            } else if (target.posX > targetX) {
                target.posX -= stepX;
            }
            if (target.posY < targetY) {
                target.posY += stepY;
            } else if (target.posY > targetY) {
                target.posY -= stepY;
            }
            phase = 2;
        } else if (key == 1 && direction == 8) {
            if (target.posX < targetX) {
                target.posX += stepX >> 1;
            } else if (target.posX > targetX) {
                target.posX -= stepX >> 1;
            }
            if (target.posY < targetY) {
                target.posY += stepY;
            } else if (target.posY > targetY) {
                target.posY -= stepY;
            }
            phase = 2;
        } else if (key == 2 && direction == 4) {
            if (target.posX < targetX) {
                target.posX += stepX >> 1;
            } else if (target.posX > targetX) {
                target.posX -= stepX >> 1;
            }
            if (target.posY < targetY) {
                target.posY += stepY >> 1;
            } else if (target.posY > targetY) {
                target.posY -= stepY >> 1;
            }
            phase = 2;
        } else if (key == 16 && direction == 16) {
            phase = 2;
        } else {
            phase = 3;
        }
        // Both bars are recomputed from the accumulators before this press is added, so they show
        // the previous tally. remainingBar is what is left after a 12 margin: barLength 100 with a
        // success bar of 30 leaves 58.
        failBarWidth = failAccum * 60 / 10000;
        successBarWidth = successAccum * 60 / 10000;
        successBarX = anchorX - 12 - successBarWidth;
        if (phase == 2) {
            // The counters stop at successGoal and failLimit. lastResult records 1 for a hit and 2
            // for a miss.
            if (successCount < hitsNeeded) {
                successCount++;
                successAccum += successStep;
            }
            lastResult = 1;
        } else if (phase == 3) {
            if (failCount < missesAllowed) {
                failCount++;
                failAccum += failStep;
            }
            lastResult = 2;
        }
        // answered stops updateRound from also counting a timeout miss for this round.
        answered = true;
        phaseTimer = 0;
        // record the result in the first free effect slot
        for (int slot = 0; slot < actionLog.length; slot++) {
            if (actionLog[slot] == null) {
                actionLog[slot] = new int[2];
                actionLog[slot][0] = phase - 2;
                actionLog[slot][1] = 0;
                break;
            }
        }
        // Back in phase 0, input stays closed until phaseDelay has passed again.
        phase = 0;
    }

    /**
     * Page 0 builds the status screen, page 1 the records list, page 2 the task list, and page 3 a
     * centered option menu. Pages 1 and 2 reuse the titlePanel field that page 0 builds.
     */
    public final void openGameMenu(int page) {
        if (categoryNames == null) {
            categoryNames = new String[]{readString(121), readString(122), readString(123)};
        }
        gameMenuPanel = null;
        GameState.stopMusic();
        try {
            if (page != 3) {
                gameMenuPanel = new MenuWidget(0, 15);
            }
            if (page == 0) {
                pageTabs = new MenuWidget(4, 15);
                equipSlotPanel = new MenuWidget(21, 15);
                MenuWidget imagePanel = new MenuWidget(3, 15);
                levelIconPanel = new MenuWidget(22, 15);
                scoreIconPanel = new MenuWidget(22, 15);
                coinsMenu = new MenuWidget(22, 15);
                itemSlotMenu = new MenuWidget(23, 15);
                pageTabs.setItemLabels(categoryNames, panelWidth, -1, page, true);
                equipSlotPanel.setChoiceEntries(PlayerState.getEquipSlots(), 0);
                itemSlotMenu.setBoxEntries(PlayerState.getItemList());
                // Height left after the title, list and inventory panels is split among the three
                // stat rows. For example panelHeight 300 minus 30 + 120 + 60 leaves 90, so each
                // row gets 30.
                int rowHeight = (screenHeight - (pageTabs.contentHeight + equipSlotPanel.contentHeight + itemSlotMenu.contentHeight)) / 3;
                // Stat rows are three quarters of the width ((w >> 1) + (w >> 2), 180 for 240) and
                // start at left + w / 4. The image panel gets the remaining width and all three
                // rows' height.
                levelIconPanel.setIconPanel(PlayerState.getTotalLevel(), null, (panelWidth >> 1) + (panelWidth >> 2), rowHeight);
                scoreIconPanel.setIconPanel(PlayerState.getScore(), null, (panelWidth >> 1) + (panelWidth >> 2), rowHeight);
                coinsMenu.setIconPanel(PlayerState.getGold(), null, (panelWidth >> 1) + (panelWidth >> 2), rowHeight);
                imagePanel.contentWidth = panelWidth - levelIconPanel.contentWidth;
                imagePanel.contentHeight = rowHeight * 3;
                imagePanel.iconImage = loadIcon(0);
                imagePanel.iconOffsetX = 0;
                imagePanel.iconOffsetY = 0;
                imagePanel.iconAnchor = 0;
                // Each panel below the title is placed at the previous one's y plus its height, so
                // the order of these add calls sets the vertical stacking.
                int statsY = frameTop + pageTabs.contentHeight;
                gameMenuPanel.addChildMenu(pageTabs, viewX, frameTop, 1);
                gameMenuPanel.addChildMenu(imagePanel, frameLeft, statsY, 0);
                gameMenuPanel.addChildMenu(levelIconPanel, frameLeft + (panelWidth >> 2), statsY, 0);
                int middleY = statsY + levelIconPanel.contentHeight;
                gameMenuPanel.addChildMenu(scoreIconPanel, frameLeft + (panelWidth >> 2), middleY, 0);
                int bottomY = middleY + scoreIconPanel.contentHeight;
                gameMenuPanel.addChildMenu(coinsMenu, frameLeft + (panelWidth >> 2), bottomY, 0);
                int listY = bottomY + coinsMenu.contentHeight;
                gameMenuPanel.addChildMenu(equipSlotPanel, viewX, listY, 1);
                int inventoryY = listY + equipSlotPanel.contentHeight;
                gameMenuPanel.addChildMenu(itemSlotMenu, viewX, inventoryY, 1);
                equipSlotPanel.setFlag(0, true);
                itemSlotMenu.setFlag(0, true);
                gameMenuPanel.activeChildIndex = 5;
                gameMenuPanel.locked = false;
            } else if (page == 1) {
                gameMenuPanel = new MenuWidget(0, 15);
                MenuWidget recordPanel = new MenuWidget(24, 15);
                int listHeight = screenHeight - pageTabs.contentHeight;
                recordPanel.setSelectionEntries(PlayerState.getBag(), PlayerState.getBagCapacity(), listHeight);
                gameMenuPanel.addChildMenu(pageTabs, viewX, frameTop, 1);
                gameMenuPanel.addChildMenu(recordPanel, viewX, frameTop + pageTabs.contentHeight, 1);
            } else if (page == 2) {
                questListMenu = new MenuWidget(1, 0);
                int listHeight = screenHeight - pageTabs.contentHeight;
                // Task names come from text(347 + id) for each entry of GameData.taskIds.
                String[] taskNames = new String[PlayerState.questSlots.length];
                for (int t = 0; t < PlayerState.questSlots.length; t++) {
                    taskNames[t] = readString(347 + PlayerState.questSlots[t]);
                }
                questListMenu.setListItems(taskNames, 0, 0, panelWidth, listHeight, 0, 3);
                gameMenuPanel.addChildMenu(pageTabs, viewX, frameTop, 1);
                gameMenuPanel.addChildMenu(questListMenu, viewX, frameTop + pageTabs.contentHeight, 1);
            } else if (page == 3) {
                // Page 3 never builds mainPanel. In gameMode 4 an extra option is inserted second,
                // which moves every later option down one position.
                GameState.stopMusic();
                String[] options;
                if (placeCode == 4) {
                    options = new String[]{readString(8), readString(11), readString(9), readString(10), readString(4), readString(3), readString(12)};
                } else {
                    options = new String[]{readString(8), readString(9), readString(10), readString(4), readString(3), readString(12)};
                }
                TextLayout.setFontSize(1);
                systemMenu = new MenuWidget(1, 0);
                // The menu width is set to one and a half times the panel's width before setMenu
                // is called.
                systemMenu.setListItems(options, 0, 0, systemMenu.contentWidth + (systemMenu.contentWidth >> 1), -1, 0, 3);
                systemMenu.setAnchoredPosition(viewX, viewY, 3);
                systemMenu.setFlag(0, true);
                systemMenu.setParentMenu(this);
                setScreen(systemMenu);
            }
            // Pages 0 to 2 all end here with this as listener, focus on child 1, and the main
            // panel pushed.
            if (page != 3) {
                gameMenuPanel.setParentMenu(this);
                gameMenuPanel.setFlag(1, true);
                setScreen(gameMenuPanel);
            }
            return;
        } catch (Exception e1) {
            return;
        }
    }

    /** Builds the progress line for the task in the given slot, or "" when the slot is empty. */
    private String taskProgressText(int slot) {
        // A taskIds value of -1 marks an empty slot. Columns 5 to 10 and 12 of the task row give
        // kind, group, grade, variant, required amount, second grade and second required amount.
        if (PlayerState.questSlots[slot] != -1) {
            int kind = PlayerState.questData[PlayerState.questSlots[slot]][5];
            int group = PlayerState.questData[PlayerState.questSlots[slot]][6];
            int goalId = PlayerState.questData[PlayerState.questSlots[slot]][7];
            int goalSize = PlayerState.questData[PlayerState.questSlots[slot]][8];
            int required = PlayerState.questData[PlayerState.questSlots[slot]][9];
            int progress = 0;
            int secondGoalId = PlayerState.questData[PlayerState.questSlots[slot]][10];
            int secondRequired = PlayerState.questData[PlayerState.questSlots[slot]][12];
            int secondProgress = 0;
            if (secondGoalId == -1) {
                secondProgress = -1;
            }
            // Kinds 1 and 2 count caught objects with the task's category and grade; a variant of
            // -1 matches any variant. The count is capped at required, so 5 matches of 3 show
            // "3/3".
            if (kind == 1 || kind == 2) {
                Vector vector = PlayerState.getBag();
                for (int n = 0; n < vector.size(); n++) {
                    Item item = (Item) vector.elementAt(n);
                    if (kind == item.category && goalId == item.id && (goalSize == -1 || goalSize == item.quality)) {
                        progress++;
                    }
                }
                if (progress >= required) {
                    progress = required;
                }
                if (goalSize != -1) {
                    // The item name is text(grade + 168) for kind 1 and text(grade + 197) for kind
                    // 2. Backslash characters separate the segments of the returned line.
                    return new StringBuffer().append("\\").append(readString(867)).append(":\\").append(readString(151 + goalSize)).append(" ")
                            .append(readString(goalId + (kind == 1 ? 168 : 197))).append(" ").append(progress).append("/").append(required)
                            .toString();
                }
                return new StringBuffer().append("\\").append(readString(867)).append(":\\")
                        .append(readString(goalId + (kind == 1 ? 168 : 197))).append(" ").append(progress).append("/").append(required).toString();
            }
            // Kind 3 reads the inventory. Groups 9 and 5 take the matching item's count instead of
            // counting entries, and both totals are capped at their required amounts after each
            // item.
            if (kind == 3) {
                Vector vector = PlayerState.getItemList();
                for (int n = 0; n < vector.size(); n++) {
                    Item item = (Item) vector.elementAt(n);
                    if (group == item.type && goalId == item.id) {
                        if (item.type != 9 && item.type != 5) {
                            progress++;
                        } else {
                            progress = item.count;
                        }
                    }
                    if (group == item.type && secondGoalId == item.id) {
                        secondProgress++;
                    }
                    if (progress >= required) {
                        progress = required;
                    }
                    if (secondProgress >= secondRequired) {
                        secondProgress = secondRequired;
                    }
                }
                // first text index of the item names for this group
                int textBase = 0;
                // Groups 1 to 9 each map to the first text index of their item names. Any other
                // group leaves 0, so the name becomes text(grade).
                switch (group) {
                    case 1:
                        textBase = 247;
                        break;
                    case 2:
                        textBase = 258;
                        break;
                    case 3:
                        textBase = 270;
                        break;
                    case 4:
                        textBase = 280;
                        break;
                    case 5:
                        textBase = 290;
                        break;
                    case 6:
                        textBase = 332;
                        break;
                    case 7:
                        textBase = 302;
                        break;
                    case 8:
                        textBase = 307;
                        break;
                    case 9:
                        textBase = 312;
                        break;
                    default:
                        break;
                }
                // Without a second grade only the first goal is shown; otherwise the second goal
                // follows with its own name and count.
                if (secondGoalId == -1) {
                    return new StringBuffer().append("\\").append(readString(867)).append(":\\").append(readString(textBase + goalId)).append(" ")
                            .append(progress).append("/").append(required).toString();
                }
                return new StringBuffer().append("\\").append(readString(867)).append(":\\").append(readString(textBase + goalId)).append(" ")
                        .append(progress).append("/").append(required).append("\\").append(readString(textBase + secondGoalId)).append(" ").append(secondProgress)
                        .append(" / ").append(secondRequired).toString();
            }
        }
        // Empty slots and kinds other than 1, 2 and 3 give an empty string.
        return "";
    }

    public final void setItemInfo(MenuWidget panel, Vector list, int index) {
        Item item = null;
        if (list.size() > index) {
            item = (Item) list.elementAt(index);
        }
        if (item != null) {
            panel.itemLabels = new String[2];
            panel.itemLabels[0] = item.name;
            if (item.amount > 0) {
                if (item.subType == 3) {
                    panel.itemLabels[1] = new StringBuffer().append(GameState.statLabels[0]).append("(").append(item.amount).append(")").toString();
                    return;
                }
                if (item.subType == 4) {
                    panel.itemLabels[1] = new StringBuffer().append(GameState.powerLabel).append("(+").append(item.amount).append(")").toString();
                    return;
                }
                panel.itemLabels[1] = null;
                return;
            }
            panel.itemLabels[1] = null;
            return;
        }
        panel.itemLabels = null;
    }

    private void openShop() {
        // The shop tabs take their labels from texts(869, 875), replacing the menu's tab labels
        // held in the same field.
        categoryNames = readStringRange(869, 875);
        coinsMenu = null;
        itemSlotMenu = null;
        detailPanel = new MenuWidget(0, 15);
        headerPanel = new MenuWidget(4, 15);
        itemGridMenu = new MenuWidget(25, 15);
        infoPanel = new MenuWidget(3, 15);
        itemSlotMenu = new MenuWidget(23, 15);
        levelIconPanel = new MenuWidget(22, 15);
        coinsMenu = new MenuWidget(22, 15);
        // Six images are assigned to the first six shop items, so createRange(42, 47, false) must
        // return at least six objects.
        Item[] shopItems = Item.loadRange(42, 47, false);
        Image[] images;
        loadImageRange(images = new Image[6], Renderable.dataPaths[1], Renderable.itemFrameOffsets, 66, 71);
        for (int k = 0; k < images.length; k++) {
            shopItems[k].image = images[k];
        }
        headerPanel.setItemLabels(categoryNames, panelWidth, -1, 0, true);
        itemGridMenu.setInfoEntries(shopItems);
        itemSlotMenu.setBoxEntries(PlayerState.getItemList());
        levelIconPanel.setIconPanel(PlayerState.getTotalLevel(), null, panelWidth, TextLayout.lineHeight + GameState.rowSpacing * 2);
        coinsMenu.setIconPanel(PlayerState.getGold(), null, panelWidth, TextLayout.lineHeight + GameState.rowSpacing * 2);
        // infoHeight is what remains after the tabs, the inventory and two stat rows. The grid
        // sits at its top and the info panel takes the rest: 300 - (30 + 60 + 40) = 170, so a
        // 100-high grid leaves 70 for info.
        int infoHeight = screenHeight - (headerPanel.contentHeight + itemSlotMenu.contentHeight + levelIconPanel.contentHeight * 2);
        int gridY = frameTop + headerPanel.contentHeight;
        infoPanel.layoutLines(null, describeItem(shopItems[0]), panelWidth, infoHeight - itemGridMenu.contentHeight);
        detailPanel.addChildMenu(headerPanel, viewX, frameTop, 1);
        detailPanel.addChildMenu(itemGridMenu, viewX, gridY, 1);
        detailPanel.addChildMenu(infoPanel, viewX, gridY + itemGridMenu.contentHeight, 1);
        int inventoryY = gridY + infoHeight;
        detailPanel.addChildMenu(itemSlotMenu, viewX, inventoryY, 1);
        int topStatY = inventoryY + itemSlotMenu.contentHeight;
        detailPanel.addChildMenu(levelIconPanel, viewX, topStatY, 1);
        int bottomStatY = topStatY + levelIconPanel.contentHeight;
        detailPanel.addChildMenu(coinsMenu, viewX, bottomStatY, 1);
        // Shop events go to ownerPanel rather than to this canvas.
        detailPanel.setParentMenu(backMenu);
        detailPanel.setFlag(1, true);
        itemSlotMenu.setFlag(0, true);
        detailPanel.activeChildIndex = 1;
        detailPanel.locked = false;
        setScreen(detailPanel);
    }

    /**
     * Kinds 1, 4, 8 and 16 all open the same map screen, kind 2 opens the crafting screen, and any
     * other kind does nothing.
     */
    public final void openPanel(int kind) {
        switch (kind) {
            case 1:
            case 4:
            case 8:
            case 16:
                {
                    marketPanel = new MenuWidget(0, 15);
                    marketTable = new MenuWidget(26, 15);
                    coinsMenu = new MenuWidget(22, 15);
                    coinsMenu.setIconPanel(PlayerState.getGold(), null, panelWidth, TextLayout.lineHeight + GameState.rowSpacing * 2);
                    // The map view fills the panel height above the status bar and starts at
                    // spotOffsets[selectedSpot]. selectedSpot is static, so the last choice is
                    // kept across openings.
                    marketTable.setGridEntries(marketPrices, marketColumn, dayRolls[townCursor], PlayerState.getBag(), screenHeight - coinsMenu.contentHeight, 0, 0);
                    int statY = frameTop + (screenHeight - coinsMenu.contentHeight);
                    marketPanel.addChildMenu(marketTable, viewX, frameTop, 1);
                    marketPanel.addChildMenu(coinsMenu, viewX, statY, 1);
                    marketPanel.setParentMenu(backMenu);
                    marketTable.setFlag(0, true);
                    marketPanel.setFlag(1, true);
                    setScreen(marketPanel);
                    return;
                }
            case 2:
                {
                    coinsMenu = null;
                    itemSlotMenu = null;
                    recipePanel = new MenuWidget(0, 15);
                    recipeList = new MenuWidget(25, 15);
                    recipeInfo = new MenuWidget(3, 15);
                    itemSlotMenu = new MenuWidget(23, 15);
                    levelIconPanel = new MenuWidget(22, 15);
                    coinsMenu = new MenuWidget(22, 15);
                    // Nine craft items are created to match the nine images loaded for indices 33
                    // to 41.
                    Item[] craftItems = Item.loadRange(102, 110, false);
                    Image[] images;
                    loadImageRange(images = new Image[9], Renderable.dataPaths[1], Renderable.itemFrameOffsets, 33, 41);
                    for (int k = 0; k < images.length; k++) {
                        craftItems[k].image = images[k];
                    }
                    // the last three entries are only offered once progress flag 16 reaches 3
                    if (PlayerState.questFlags[16] != 3) {
                        // In the shortened list each kept entry also has count reset to baseCount;
                        // in the full list the counts are left as created.
                        Item[] available = new Item[craftItems.length - 3];
                        for (int k = 0; k < available.length; k++) {
                            available[k] = craftItems[k];
                            available[k].count = available[k].baseCount;
                        }
                        craftItems = available;
                    }
                    recipeList.setInfoEntries(craftItems);
                    itemSlotMenu.setBoxEntries(PlayerState.getItemList());
                    levelIconPanel.setIconPanel(PlayerState.getTotalLevel(), null, panelWidth, TextLayout.lineHeight + GameState.rowSpacing * 2);
                    coinsMenu.setIconPanel(PlayerState.getGold(), null, panelWidth, TextLayout.lineHeight + GameState.rowSpacing * 2);
                    // The crafting screen has no tab row, so its grid starts at top and infoHeight
                    // excludes only the inventory and the two stat rows.
                    int infoHeight = screenHeight - (itemSlotMenu.contentHeight + levelIconPanel.contentHeight * 2);
                    int baseY = frameTop;
                    // The info panel first shows the first craft item: name, grade text at 321 +
                    // grade, bonus and value.
                    String[] description = {craftItems[0].name, readString(321 + craftItems[0].id),
                            new StringBuffer().append("(").append(GameState.powerLabel).append("+").append(craftItems[0].amount).append(")")
                            .toString(), new StringBuffer().append(readString(852)).append(":").append(craftItems[0].cost).toString()};
                    recipeInfo.layoutLines(null, description, panelWidth, infoHeight - recipeList.contentHeight);
                    recipePanel.addChildMenu(recipeList, viewX, baseY, 1);
                    recipePanel.addChildMenu(recipeInfo, viewX, baseY + recipeList.contentHeight, 1);
                    int inventoryY = baseY + infoHeight;
                    recipePanel.addChildMenu(itemSlotMenu, viewX, inventoryY, 1);
                    int topStatY = inventoryY + itemSlotMenu.contentHeight;
                    recipePanel.addChildMenu(levelIconPanel, viewX, topStatY, 1);
                    int bottomStatY = topStatY + levelIconPanel.contentHeight;
                    recipePanel.addChildMenu(coinsMenu, viewX, bottomStatY, 1);
                    recipePanel.setParentMenu(backMenu);
                    recipePanel.setFlag(1, true);
                    itemSlotMenu.setFlag(0, true);
                    recipePanel.activeChildIndex = 0;
                    recipePanel.locked = false;
                    setScreen(recipePanel);
                    break;
                }
            default:
                break;
        }
    }

    /**
     * headerImage must already be loaded. The text area starts one twentieth of the space below
     * the header, takes nine tenths of the screen width, and is as tall as that space minus one
     * tenth. For screenHeight 320 and a header of 80 that gives textY 92 and height 216, and text
     * is wrapped 10 narrower than the area.
     */
    private void showFishBook(MenuWidget listener) {
        fishBookPanel = new MenuWidget(0, 15);
        fishBookBrowser = new MenuWidget(28, 15);
        fishBookText = new MenuWidget(3, 15);
        int textY = buildingImage.getHeight() + (canvasHeight - buildingImage.getHeight()) / 20;
        int textWidth = canvasWidth - canvasWidth / 10;
        int textHeight = canvasHeight - buildingImage.getHeight() - (canvasHeight - buildingImage.getHeight()) / 10;
        fishBookBrowser.setFishBookPage(PlayerState.caughtSpecies, 0, buildingImage.getHeight());
        fishBookText.layoutLines(null, wrapText(getEntryName(0), textWidth - 10, 1), textWidth, textHeight);
        fishBookPanel.addChildMenu(fishBookBrowser, viewX, buildingImage.getHeight() >> 1, 3);
        fishBookPanel.addChildMenu(fishBookText, viewX, textY, 17);
        fishBookPanel.setParentMenu(listener);
        setScreen(fishBookPanel);
    }

/*
 * Runs the game's menu screens and loads a saved game in stages. The create helpers all pass
 * through createItem, which lays out wrapped text, positions the widget and can make it the
 * current screen. handleCommand matches a selected label against strings fetched with readString
 * and opens the matching screen or runs a game action. stepSaveLoad is called again and again:
 * each call does one stage, keeps the record bytes and stream in static fields between calls, and
 * reports progress in loadPercent until the game starts. Many statics of PlayerState and GameState
 * are written here.
 */
  public static int auxValue;
  public static byte stateByte;
  public int extraState;
  public static int repaintMode;
  public static int dialogMode;        // MenuWidget: 0 stops the music when a type-2 message closes
  public static boolean resetLabel;    // MenuWidget: set to restore row 0 of the place list
  private MenuWidget aboutText;
  private MenuWidget aboutTitle;
  private MenuWidget optionsList;
  private MenuWidget optionsMenu;
  private MenuWidget optionsTitle;
  private MenuWidget helpTopicPanel;
  private MenuWidget helpHeader;
  private MenuWidget helpTopicList;
  private MenuWidget spareWidget;
  /**
   * Cleared when the prompt dialog for readString(7) is opened; starts true.
   */
  /**
   * In handleCommand, -1 means no countdown is running; otherwise the readString(22) branch takes
   * 90 from it.
   */
  /**
   * Set to PlayerState.currentSpot when stage 6 restarts the load, and to 0 by the readString(23)
   * branch.
   */
  /**
   * Chooses the popup text pool in getPopupText and the submenu rule in the readString(24) branch;
   * the values 1, 2, 4, 8, 16, 512 and 4096 are tested.
   */
  public int placeBit;
  public MenuWidget gameMenuPanel;
  public static String slotListTitle;
  /**
   * showSlotList reads the first two or three entries, so it must hold at least that many captions.
   */
  public MenuWidget slotListPanel;
  /**
   * Shared across stepSaveLoad stages 1 to 4, so those stages must run in order on this one
   * stream; stage 4 closes it and sets it to null.
   */
  public static DataInputStream saveInput;
  public static byte[] saveBytes;
  /**
   * Which stepSaveLoad stage the next call runs, 0 to 6; it goes back to 0 when loading finishes
   * or restarts.
   */
  public static boolean isLoadingSave;
  /**
   * Set by createMessageBox before anything else, so the hudMode check at the end of that method sees
   * the id just passed in.
   */
  public static int lastMenuId;
  /**
   * True from the first stepSaveLoad call until stage 6 completes normally.
   */
  /**
   * Load progress, set to 20, 30, 50, 70, 80 and then 100 as the stages of stepSaveLoad complete.
   */

  /**
   * Shows a title above a column of caption buttons that share the height left over. The title in
   * readString(9) gets two buttons and any other title gets three. For example, with screenHeight
   * 300 and a 60 pixel title, three buttons are 80 pixels each and start at frameCount + 60. The
   * title is child 0, so activeChildIndex 1 selects the first button. The parent is gameMenuPanel if
   * it is set, else systemMenu, else this canvas.
   */
  private void showSlotList(String title) {
    int count = 3;
    if (title.equals(this.readString(9))) {
      count = 2;
    }

    slotListTitle = title;
    slotListPanel = new MenuWidget(0, 15);

    MenuWidget menuTitle = new MenuWidget(3, 0);
    // The title may use at most screenHeight minus 165 pixels, which leaves room for the buttons
    // below it.
    menuTitle.layoutWrappedText(null, title, GameCanvas.panelWidth,
        GameCanvas.screenHeight - 150 - 15);

    slotButtons = new MenuWidget[count];
    int itemHeight = (GameCanvas.screenHeight - menuTitle.contentHeight) / count;

    slotListPanel.addChildMenu(menuTitle, this.viewX, this.frameTop, 1);

    int y = this.frameTop + menuTitle.contentHeight;
    for (int idx = 0; idx < count; ++idx) {
      this.slotButtons[idx] = new MenuWidget(3, 0);
      this.slotButtons[idx].layoutWrappedText(null, saveSlots[idx],
          GameCanvas.panelWidth, itemHeight);
      this.slotButtons[idx].selectable = true;
      this.slotListPanel.addChildMenu(this.slotButtons[idx], this.viewX, y, 1);
      this.slotButtons[idx].setFlag(0, true);
      y += itemHeight;
    }

    GameUtil parent = this;
    if (this.gameMenuPanel != null) {
      parent = this.gameMenuPanel;
    } else if (this.systemMenu != null) {
      parent = this.systemMenu;
    }

    slotListPanel.setParentMenu(parent);
    slotListPanel.activeChildIndex = 1;
    slotListPanel.locked = false;
    setScreen(slotListPanel);

  }

  /**
   * Builds the display string for a saved slot.
   *
   * @param mode 2 adds a prefix
   * @param count the first shown value
   * @param slot the second shown value
   * @param coins not used
   * @param bonus not used
   * @param th not used
   * @return the display string
   */
  private String buildSlotLabel(int mode, int totalLevel, int scoreValue, int coins,
      int bonus, int th) {
    // Gives "A:count / B:slot", where A and B are the strings at indexes 127 and 125. Mode 2 puts
    // readString(16) and one backslash in front. The remaining arguments never change the result.
    String out = this.readString(127) + ":" + totalLevel
        + " / " + this.readString(125) + ":" + scoreValue;

    if (mode == 2) {
      out = this.readString(16) + "\\" + out;
    }
    return out;
  }

  /**
   * Loads the saved game in stages, one stage per call, advancing
   * {@link #saveStage} and the progress value {@link #loadPercent}.
   *
   * @param limit the argument passed on to loadRecord
   */
  private void stepSaveLoad(int recordSlot) {
    // Set on every call; only a normal finish of stage 6 clears it.
    GameCanvas.firstRun = true;
    // Any exception ends the load on the main menu, and System.gc still runs afterwards.
    try {
      int i;
      int j;
      if (GameCanvas.saveStage == 0) {
        GameCanvas.saveBytes = null;
        // Stage 0 only fetches the raw record; parsing waits for the next call.
        GameCanvas.saveBytes = loadRecord("fishsave", recordSlot);
        GameCanvas.loadPercent = 0x14;
        GameCanvas.saveStage = 1;
      } else if (GameCanvas.saveStage == 1) {
        GameCanvas.saveInput = null;
        GameCanvas.saveInput = new DataInputStream(new ByteArrayInputStream(
                GameCanvas.saveBytes));
        // The read order from here on is the record layout: each field is one readInt, and the
        // order must match exactly what was written.
        this.placeCode = readInt(GameCanvas.saveInput);
        GameCanvas.currentTown = readInt(GameCanvas.saveInput);
        GameCanvas.townCursor = readInt(GameCanvas.saveInput);
        PlayerState.currentSpot = readInt(GameCanvas.saveInput);
        PlayerState.tutorialIndex = readInt(GameCanvas.saveInput);
        PlayerState.spotIntroState = readInt(GameCanvas.saveInput);
        PlayerState.quayIntroStep = readInt(GameCanvas.saveInput);
        PlayerState.level = readInt(GameCanvas.saveInput);
        PlayerState.score = readInt(GameCanvas.saveInput);
        PlayerState.gold = readInt(GameCanvas.saveInput);
        PlayerState.levelProgress = readInt(GameCanvas.saveInput);
        PlayerState.setEnergy(readInt(GameCanvas.saveInput));
        PlayerState.aquariumCapacity = readInt(GameCanvas.saveInput);
        PlayerState.decorSlotCount = readInt(GameCanvas.saveInput);
        // All ten slots start as null; stage 2 fills them.
        PlayerState.aquariumFish = new Item[10];

        PlayerState.decorSlots = new int[5];
        for (i = 0; i < PlayerState.decorSlots.length; ++i) {
          PlayerState.decorSlots[i] = readInt(GameCanvas.saveInput);
        }
        GameCanvas.loadPercent = 0x1e;
        GameCanvas.saveStage = 2;
      } else if (GameCanvas.saveStage == 2) {
        // Each active slot starts with a flag. 1 means four ints follow (id, item, amount, group).
        // 0 empties the slot. Any other value reads nothing more and leaves the slot as it was.
        for (i = 0; i < PlayerState.aquariumFish.length; ++i) {
          j = readInt(GameCanvas.saveInput);
          if (j == 1) {
            int k = readInt(GameCanvas.saveInput);
            int item = readInt(GameCanvas.saveInput);
            int amount = readInt(GameCanvas.saveInput);
            int group = readInt(GameCanvas.saveInput);
            Item it = Item.create(k, item, amount, false);
            it.quality = group;
            it.fishLength = 0;
            it.label = it.name;
            PlayerState.aquariumFish[i] = it;
          } else if (j == 0) {
            PlayerState.aquariumFish[i] = null;
          }
        }
        GameCanvas.loadPercent = 0x32;
        GameCanvas.saveStage = 3;
      } else if (GameCanvas.saveStage == 3) {
        // The inventory list has a count first, then five ints per entry: id, amount, category,
        // value, and a slotted flag where 1 means true.
        PlayerState.itemList = new Vector(18, 0);
        i = readInt(GameCanvas.saveInput);

        Item item;
        int k;
        int loadedType;
        int loadedId;
        boolean slotted;
        for (int m = 0; m < i; ++m) {
          k = readInt(GameCanvas.saveInput);
          loadedType = readInt(GameCanvas.saveInput);
          loadedId = readInt(GameCanvas.saveInput);
          int amount2 = readInt(GameCanvas.saveInput);
          slotted = readInt(GameCanvas.saveInput) == 1;
          item = Item.create(k, loadedType, loadedId, slotted);
          item.count = amount2;
          PlayerState.itemList.addElement(item);
        }
        PlayerState.equipSlots = new Item[6];
        PlayerState.slotValues = new int[6];
        // An id of -1 or less marks an empty equipment slot, and no more fields are read for that
        // slot. A filled slot has five more ints, the last being its slot value.
        for (i = 0; i < PlayerState.equipSlots.length; ++i) {
          k = readInt(GameCanvas.saveInput);
          if (k > -1) {
            loadedType = readInt(GameCanvas.saveInput);
            loadedId = readInt(GameCanvas.saveInput);
            int amount2 = readInt(GameCanvas.saveInput);
            slotted = readInt(GameCanvas.saveInput) == 1;
            PlayerState.slotValues[i] = readInt(GameCanvas.saveInput);
            item = Item.create(k, loadedType, loadedId, slotted);
            item.count = amount2;
            PlayerState.equipSlots[i] = item;
          }
        }
        // Takes the sum of the loaded slot values off the loaded level.
        PlayerState.level -= PlayerState.sumSlotValues();
        // Slot 5 must hold an item, because its capacity sets the starting size of the bag Vector.
        PlayerState.bagItems = new Vector(PlayerState.equipSlots[5].amount, 0);
        j = readInt(GameCanvas.saveInput);

        for (i = 0; i < j; ++i) {
          k = readInt(GameCanvas.saveInput);
          loadedType = readInt(GameCanvas.saveInput);
          loadedId = readInt(GameCanvas.saveInput);
          int amount2 = readInt(GameCanvas.saveInput);
          // Bag entries have five ints: id, amount, category, group and extra. The group picks the
          // label prefix at readString(145 + group).
          int tail = readInt(GameCanvas.saveInput);
          item = Item.create(k, loadedType, loadedId, false);
          item.quality = amount2;
          item.fishLength = tail;

          StringBuffer sb =
              (new StringBuffer()).append(this.readString(145 + amount2));
          // extra is in hundredths of a centimetre. For example, extra 1234 gives 1234/100 = 12,
          // 1234/10%10 = 3 and 1234%10 = 4, so the label ends "(12.34cm)". A value of 5 gives
          // "(0.05cm)".
          item.label =
              sb.append(item.name).append(" (")
                  .append(Integer.toString(item.fishLength / 100)).append(".")
                  .append(Integer.toString(item.fishLength / 10 % 10))
                  .append(Integer.toString(item.fishLength % 10))
                  .append("cm)").toString();
          PlayerState.bagItems.addElement(item);
        }
        GameCanvas.loadPercent = 70;
        GameCanvas.saveStage = 4;
      } else if (GameCanvas.saveStage == 4) {
        // Reads 39 progress flags (1 means true), then 5 slot item ids, then 30 quest flags.
        PlayerState.questSlots = new int[5];
        PlayerState.questFlags = new int[30];
        PlayerState.caughtSpecies = new boolean[39];
        for (i = 0; i < PlayerState.caughtSpecies.length; ++i) {
          PlayerState.caughtSpecies[i] = readInt(GameCanvas.saveInput) == 1;
        }
        for (i = 0; i < PlayerState.questSlots.length; ++i) {
          PlayerState.questSlots[i] = readInt(GameCanvas.saveInput);
        }
        for (i = 0; i < PlayerState.questFlags.length; ++i) {
          PlayerState.questFlags[i] = readInt(GameCanvas.saveInput);
        }
        PlayerState.offeringQuest = false;
        PlayerState.deliveringQuest = false;
        PlayerState.initStage = 2;
        // The record is now fully read, so the stream and bytes are released here, before the
        // quest table is loaded.
        if (GameCanvas.saveInput != null) {
          GameCanvas.saveInput.close();
          GameCanvas.saveInput = null;
        }
        GameCanvas.saveBytes = null;
        GameCanvas.loadPercent = 0x50;
        GameCanvas.saveStage = 5;
      } else if (GameCanvas.saveStage == 5) {
        // The quest table skips a 7 byte header, then holds a row count and a column count, then
        // that many ints in row order.
        InputStream inputstream = openResource("/quest.dat");
        inputstream.skip(7L);
        i = GameUtil.readInt(inputstream);
        j = GameUtil.readInt(inputstream);
        PlayerState.questData = new int[i][j];
        for (int k = 0; k < i; ++k) {
          for (int i1 = 0; i1 < j; ++i1){
            PlayerState.questData[k][i1] = GameUtil.readInt(inputstream);
          }
        }
        if (inputstream != null){
          inputstream.close();
        }
        GameCanvas.loadPercent = 100;
        GameCanvas.saveStage = 6;
      } else if (GameCanvas.saveStage == 6) {
        GameCanvas.isLoadingSave = false;
        GameCanvas.saveBytes = null;
        // placeCode 3 always loads mode 0. If the saved row was 1, it then loads mode 1 as
        // well.
        if (this.placeCode == 3) {
          boolean continueGame = false;
          if (GameCanvas.currentTown == 1) {
            continueGame = true;
          }
          this.loadMode(0);
          if (continueGame) {
            GameCanvas.currentTown = 1;
            this.loadMode(GameCanvas.currentTown);
          }
        } else if (this.placeCode == 4) {
          GameCanvas.isLoadingSave = true;
          GameCanvas.loadingSave = false;
          GameCanvas.saveStage = 0;
          this.chosenSpot = PlayerState.currentSpot;
          System.gc();
          return;
        }
        // Only placeCode 4096 loads a background, chosen by the loaded fishCount.
        if (this.placeCode == 4096) {
          this.enterBuilding(GameCanvas.townCursor);
        }
        this.updateQuestMarkers();
        GameCanvas.loadingSave = false;
        GameCanvas.loadRequested = false;
        GameCanvas.loadPercent = 100;
        GameCanvas.firstRun = false;
        // Going back to stage 0 means the next load begins by reading the record again.
        GameCanvas.saveStage = 0;
      }
    } catch (Exception ioexception) {
      GameCanvas.loadingSave = false;
      GameCanvas.saveStage = 0;
      this.returnToMainMenu();
    }
    System.gc();
  }

  /**
   * Checks whether enough matching items are held for the given item and,
   * when {@code deduct} is true, removes that many of them.
   *
   * @param it the item to check for
   * @param deduct whether to remove the items now
   * @return false when too few matching items are held
   */
  private boolean takeItems(Item it, boolean deduct) {
    // The item's kind gives four values: the kind to look for, how many are needed, which list to
    // search (category 1 means the bag, anything else the item list), and the group or variant to
    // match. A kind outside 0 to 8 keeps needed at -1 and matches nothing, so the count of 0
    // passes the check and nothing is removed.
    byte itemIndex = -1;
    byte needed = -1;
    int category = -1;
    byte typeIdx = -1;
    int have = 0;
    int taken = 0;

    switch (it.id) {
      case 0:
        itemIndex = 0x4;
        needed = 0x2;
        category = 1;
        typeIdx = 2;
        break;
      case 1:
        itemIndex = 0x2;
        needed = 0x4;
        category = 1;
        typeIdx = 0x0;
        break;
      case 2:
        itemIndex = 0x0b;
        needed = 0x2;
        category = 1;
        typeIdx = 2;
        break;
      case 3:
        itemIndex = 0x12;
        needed = 0x1;
        category = 1;
        typeIdx = 0x0;
        break;
      case 4:
        itemIndex = 0x13;
        needed = 0x1;
        category = 1;
        typeIdx = 0x0;
        break;
      case 5:
        itemIndex = 26;
        needed = 1;
        category = 1;
        typeIdx = 2;
        break;

      case 6:
        itemIndex = 0;
        needed = 1;
        category = 3;
        typeIdx = 0x8;
        break;
      case 7:
        itemIndex = 1;
        needed = 1;
        category = 3;
        typeIdx = 0x8;
        break;
      case 8:
        itemIndex = 2;
        needed = 1;
        category = 3;
        typeIdx = 0x8;
        break;
    }

    int count;
    int i;
    Item itm;
    // Bag items are matched on group, item-list entries on variant.
    if (category == 1) {
      Vector bag = PlayerState.getBag();
      count = bag.size();
      for (i = 0; i < count; ++i) {
        if ((itm = (Item) bag.elementAt(i)).id == itemIndex
            && itm.quality == typeIdx) {
          ++have;
        }
      }
    } else {
      Vector list = PlayerState.getItemList();
      count = list.size();
      for (i = 0; i < count; ++i) {
        if ((itm = (Item) list.elementAt(i)).id == itemIndex
            && itm.type == typeIdx) {
          ++have;
        }
      }
    }

    boolean canTake = false;
    // Nothing is removed unless enough matches are held, so a failed check never takes part of the
    // items.
    if (have >= needed) {
      canTake = true;
      if (deduct) {
        if (category == 1) {
          Vector bag = PlayerState.getBag();
          count = bag.size();
          // Removes the first needed matches in list order. Removing an element shifts later ones
          // left, so i and count are lowered to look at the same index again. For example, needing
          // 2 with 3 matches removes the first two and keeps the third.
          for (i = 0; i < count; ++i) {
            if ((itm = (Item) bag.elementAt(i)).id == itemIndex
                && itm.quality == typeIdx && taken < needed) {
              ++taken;
              bag.removeElement(itm);
              --i;
              --count;
            }
          }
        } else {
          Vector list = PlayerState.getItemList();
          count = list.size();
          for (i = 0; i < count; ++i) {
            if ((itm = (Item) list.elementAt(i)).id == itemIndex
                && itm.type == typeIdx && taken < needed) {
              ++taken;
              list.removeElement(itm);
              --i;
              --count;
            }
          }
        }
      }
    }
    return canTake;
  }

  /**
   * Creates a text widget with an icon, positions it and shows it.
   *
   * @param menu the menu id
   * @param label the label
   * @param sub the text
   * @param bg the icon image
   * @param y the vertical position
   * @param width the text width
   * @param height the text height
   * @return the menu widget
   */
  private MenuWidget createMessageBox(int menu, String label, String sub,
      Image bg, int y, int width, int height) {
    // Ids 812 to 827 and 828 turn on confirmEnabled. Id 118 sets hudMode 1; every other id sets 7.
    GameCanvas.lastMenuId = menu;

    MenuWidget widget = new MenuWidget(2, 0);
    if ((menu == 828)
        || (812 <= menu && menu <= 827)) {
      widget.confirmEnabled = true;
    }

    widget.setTextWithIcon(label, sub, width, height, bg);
    widget.setAnchoredPosition(this.viewX, y, 17);
    widget.setFlag(0, true);
    setScreen(widget);

    if (GameCanvas.lastMenuId == 118) {
      GameState.hudMode = 1;
    } else {
      GameState.hudMode = 7;
    }
    return widget;
  }

  /**
   * Creates a widget with wrapped text, positions it and, when asked, shows it.
   *
   * @param type the widget type
   * @param style the widget style
   * @param label the label
   * @param sub the text
   * @param y the vertical position
   * @param anchor the anchor
   * @param textColor the text color
   * @param accentColor not used
   * @param parent the parent
   * @param displayTime the display time
   * @param active whether flag 0 is set
   * @param visible whether flag 1 is set
   * @param show whether to show the widget now
   * @return the menu widget
   */
  private MenuWidget createItem(int type, int style, String label,
      String sub, int y, int anchor, int textColor, int accentColor,
      GameUtil parent, int displayTime, boolean active, boolean visible,
      boolean show) {
    // Text is laid out at panelWidth with a height of -1. accentColor is accepted but never used.
    // selectedIndex is always reset to 0. System.gc runs after every widget is built.
    MenuWidget widget = new MenuWidget(type, style);
    widget.layoutWrappedText(label, sub, GameCanvas.panelWidth, -1);
    widget.setAnchoredPosition(this.viewX, y, anchor);
    widget.setFlag(0, active);
    widget.setFlag(1, visible);
    widget.animationTimer = displayTime;
    widget.highlightColor = textColor;
    widget.parentMenu = parent;
    widget.selectedIndex = 0;
    if (show) {
      setScreen(widget);
    }

    System.gc();
    return widget;
  }

  /**
   * Creates and shows a highlighted widget.
   *
   * @param label the label
   * @param sub the text
   * @param y the vertical position
   * @param textColor the text color
   * @param parent the parent
   * @return the menu widget
   */
  private MenuWidget createYesNoDialog(String label, String sub, int y,
      int textColor, GameUtil parent) {
    // Widget type 5, anchor 3 and a display time of -1, shown at once. The fixed border,
    // background and shadow colors match createMenuItem.
    MenuWidget widget = this.createItem(5, 0, label, sub,
        y, 3, textColor, 0, parent, -1, false, true, true);
    widget.boxFillColor = 5078174;
    widget.boxLightColor = 13362422;
    widget.shadowColor = 1391446;
    GameState.hudMode = 4;
    return widget;
  }

  /**
   * Creates an option widget with its own border colors.
   *
   * @param label the label
   * @param sub the text
   * @param y the vertical position
   * @param parent the parent
   * @param displayTime the display time
   * @param willAdd whether to show the widget now
   * @return the menu widget
   */
  public final MenuWidget createOptionItem(String label, String sub,
      int y, GameUtil parent, int displayTime, boolean willAdd) {
    // Type 3 and white text, like createMenuItem, but with its own colors, and it is shown only
    // when willAdd is true.
    MenuWidget item = this.createItem(3, 0, label, sub, y,
        3, 16777215, 1002082, parent, displayTime, false,
        true, willAdd);

    // A widget with fewer than two labels gets one more line of height (lineHeight plus
    // textScale), so a one-line message is as tall as a two-line one.
    if (item.itemLabels.length < 2) {
      item.contentHeight += TextLayout.lineHeight + GameState.rowSpacing;
    }

    item.boxFillColor = 6596805;
    item.boxLightColor = 13297651;
    item.shadowColor = 1002082;
    GameState.hudMode = 5;

    return item;
  }

  /**
   * Creates and shows a standard menu widget.
   *
   * @param label the label
   * @param sub the text
   * @param y the vertical position
   * @param parent the parent
   * @param displayTime the display time
   * @return the menu widget
   */
  private MenuWidget createMenuItem(String label, String sub, int y,
      GameUtil parent, int displayTime) {
    // Always shown at once, with white text, and the same colors as createYesNoDialog.
    MenuWidget item = this.createItem(3, 0, label, sub, y,
        3, 16777215, -1, parent, displayTime, false,
        true, true);

    if (item.itemLabels.length < 2) {
      item.contentHeight += TextLayout.lineHeight + GameState.rowSpacing;
    }

    item.boxFillColor = 5078174;
    item.boxLightColor = 13362422;
    item.shadowColor = 1391446;
    GameState.hudMode = 5;
    return item;
  }

  /**
   * Handles a selected menu entry by its label.
   *
   * @param widget the widget the selection came from, may be null
   * @param index the selected index
   * @param label the selected label
   * @param action the action; labels are handled only when it is 0
   */
  public final void notifyMenu(MenuWidget widget, int index, String label,
      int action) {
    // The widget's own onSelect runs first. Labels are then tested in order and the first match
    // wins, so two commands with the same text would reach only the earlier branch.
    if (widget != null) {
      handleMenuEvent(widget, index, action);
    }
    if (label != null && action == 0) {
      if (label.equals(this.readString(2))) {
        closeMenus();
        setScreen(this);
        return;
      }
      if (label.equals(this.readString(9))) {
        showSlotList(label);
        return;
      }
      if (label.equals(this.readString(10))) {
        GameState.hudMode = 3;
        showSlotList(label);
        return;
      }
      if (label.equals(this.readString(3))) {
        GameState.hudMode = 3;
        // The list is centred vertically under its header. The shift binds after the subtraction:
        // with screenHeight 300, a 40 pixel header and a 100 pixel list, (300 - 140) >> 1 = 80, so
        // the list goes at frameCount + 120 and the header at frameCount + 80.
        String[] entries = new String[3];
        entries[0] = this.readString(34);
        entries[1] = this.readString(35);
        entries[2] = this.readString(36);
        helpTopicPanel = new MenuWidget(0, 15);
        // With a logo image, the header gets no text; its pivot is set to half of its current
        // content size.
        if (hitMissMarks != null) {
          helpHeader = new MenuWidget(3, 15);
          helpHeader.iconOffsetX = helpHeader.contentWidth >> 1;
          helpHeader.iconOffsetY = helpHeader.contentHeight >> 1;
          helpHeader.iconAnchor = 3;
        } else {
          helpHeader = new MenuWidget(3, 0);
          helpHeader.layoutWrappedText(null, label, GameCanvas.panelWidth, -1);
        }
        helpTopicList = new MenuWidget(1, 0);
        helpTopicList.setListItems(entries, this.viewX, this.panelBoxTop,
            GameCanvas.panelWidth, -1, 3, 0);
        int listY = this.frameTop
            + (GameCanvas.screenHeight - (helpHeader.contentHeight + helpTopicList.contentHeight) >> 1)
            + helpHeader.contentHeight;
        helpTopicPanel.addChildMenu(helpTopicList, this.viewX, listY, 17);
        int headerY = listY - helpHeader.contentHeight;
        helpTopicPanel.addChildMenu(helpHeader, this.viewX, headerY, 17);
        helpTopicPanel.locked = true;
        if (systemMenu != null) {
          helpTopicPanel.setParentMenu(systemMenu);
        } else {
          helpTopicPanel.setParentMenu(this);
        }
        helpTopicList.setFlag(0, true);
        setScreen(helpTopicPanel);
        return;
      }
      if (label.equals(this.readString(4))) {
        GameUtil parent = this;
        optionsMenu = new MenuWidget(0, 15);
        optionsTitle = new MenuWidget(3, 0);
        optionsTitle.layoutWrappedText(null, label, GameCanvas.panelWidth, -1);
        optionsList = new MenuWidget(6, 0);
        optionsList.setSpinnerView(GameCanvas.panelWidth, this);
        // Title and list are centred as one block around centerY, with the list directly below the
        // title.
        int top = this.viewY
            - (optionsList.contentHeight + optionsTitle.contentHeight) / 2;
        optionsMenu.addChildMenu(optionsList, this.viewX,
            top + optionsTitle.contentHeight, 17);
        optionsMenu.addChildMenu(optionsTitle, this.viewX, top, 17);
        if (gameMenuPanel != null) {
          parent = gameMenuPanel;
        } else if (systemMenu != null) {
          parent = systemMenu;
        }
        optionsList.setParentMenu(parent);
        setScreen(optionsMenu);
        return;
      }
      if (label.equals(this.readString(5))) {
        aboutMenu = new MenuWidget(0, 15);
        aboutTitle = new MenuWidget(3, 0);
        aboutTitle.layoutWrappedText(null, label, GameCanvas.panelWidth, -1);
        GameState.hudMode = 5;
        aboutText = new MenuWidget(3, 15);
        aboutText.layoutWrappedText(null, this.readString(39),
            GameCanvas.panelWidth,
            GameCanvas.screenHeight - aboutTitle.contentHeight);
        // Needs the about text to wrap into at least two labels. It appends the MIDlet-Version
        // attribute from the application descriptor.
        aboutText.itemLabels[1] = aboutText.itemLabels[1] + " "
            + GameState.midlet.getAppProperty("MIDlet-Version");
        int top = this.frameTop;
        aboutMenu.addChildMenu(aboutText, this.viewX,
            top + aboutTitle.contentHeight, 17);
        aboutMenu.addChildMenu(aboutTitle, this.viewX, top, 17);
        aboutMenu.setParentMenu(this);
        setScreen(aboutMenu);
        return;
      }
      if (label.equals(this.readString(6))) {
        GameState.stopMusic();
        return;
      }
      // Acts only when placeCode is 1. createYesNoDialog has already made the dialog the
      // current screen, so setScreen is not called again.
      if (label.equals(this.readString(7)) && this.placeCode == 1) {
        mainMenuVisible = false;
        exitDialog = createYesNoDialog(null, this.readString(116),
            this.viewY, 16777215, this);
        exitDialog.selectedIndex = 1;
        return;
      }
      if (label.equals(this.readString(12))) {
        backToTitleDialog = createYesNoDialog(null, this.readString(117),
            this.viewY, 16777215, systemMenu);
        backToTitleDialog.selectedIndex = 1;
        backToTitleDialog.setParentMenu(this);
        setScreen(backToTitleDialog);
        return;
      }
      // infoPopup must already exist. When the player state is neither loaded nor saving, the
      // popup is refilled with text for menuType. Otherwise the canvas comes back, and a running
      // countdown is cut by 90.
      if (label.equals(this.readString(22))) {
        checkQuests();
        if (!PlayerState.offeringQuest && !PlayerState.deliveringQuest) {
          String text = getPopupText();
          GameState.hudMode = 5;
          commandMenu.layoutWrappedText(captionText, text, panelBoxWidth, panelBoxHeight);
          commandMenu.setFlag(1, true);
          setScreen(commandMenu);
          return;
        }
        setScreen(this);
        if (portraitIndex != -1) {
          portraitIndex -= 90;
          return;
        }
      } else {
        // Needs a non-null widget, because the screen goes back to that widget's parent.
        if (label.equals(this.readString(27))) {
          setMode(this.currentTown);
          setScreen(widget.parentMenu);
          return;
        }
        if (label.equals(this.readString(23))) {
          setScreen(this);
          chosenSpot = 0;
          portraitIndex = -1;
          return;
        }
        if (label.equals(this.readString(25))) {
          openAquarium();
          setScreen(this);
          return;
        }
        if (label.equals(this.readString(28))) {
          // Fills energy to 100 and shows a message for 2000 under actionMenu, placed halfway down
          // panelImage.
          PlayerState.setEnergy(100);
          createMenuItem(null, this.readString(84),
              buildingImage.getHeight() >> 1, backMenu, 2000);
          return;
        }
        if (label.equals(this.readString(26))) {
          showFishBook(backMenu);
          return;
        }
        if (label.equals(this.readString(8))) {
          setScreen(this);
          systemMenu = null;
          GameCanvas.active = false;
          GameState.stopMusic();
          System.gc();
          return;
        }
        if (label.equals(this.readString(11))) {
          leaveFromSystemMenu = true;
          leaveSpotDialog = createYesNoDialog(null, this.readString(111),
              this.viewY, 16777215, this);
          leaveSpotDialog.selectedIndex = 1;
          leaveSpotDialog.parentMenu = this;
          setScreen(leaveSpotDialog);
          return;
        }
        if (label.equals(this.readString(24))) {
          // && binds tighter than ||. So types 1 and 8 always open their menu, while 2, 4 and 16
          // also need quest flag 13, 15 or 20 to equal 3. Any other case falls back to actionMenu.
          if (placeBit == 512) {
            openShop();
            return;
          }
          if (placeBit == 1 || placeBit == 8
              || placeBit == 2 && PlayerState.questFlags[13] == 3
              || placeBit == 4 && PlayerState.questFlags[15] == 3
              || placeBit == 16 && PlayerState.questFlags[20] == 3) {
            openPanel(placeBit);
            return;
          }
          setScreen(backMenu);
        }
      }
    }
  }

  /**
   * Picks a random text for the info popup according to the menu type.
   *
   * @return the text, or null for menu type 4096
   */
  public final String getPopupText() {
    String text = null;
    // Types of 256 or more, except 4096, pick from strings 841 to 848. Types below 256 pick from
    // 829 to 836. Type 4096 gets null.
    if (placeBit >= 256 && placeBit != 4096) {
      text = this.readString(randomRange(841, 848));
    } else if (placeBit < 256) {
      text = this.readString(randomRange(829, 836));
    }
    return text;
  }

/*
 * Routes events from the game's open menu panels and applies their effects to player data and to
 * what is on screen. handleMenuEvent gets the panel that fired, the chosen entry and an action
 * code. It matches the panel first by menuType and then by identity against the many panel fields,
 * and then changes Player state, fills panels again or switches the shown screen. The panel fields
 * are the shared state: branches create, fill or null them, and a panel that has been nulled no
 * longer matches any later event. Buying and selling take copies from Item.find, change Player's
 * item list and gold, and then refresh the level, score and coins icon panels. Teardown branches
 * drop panel references and call System.gc() to release them.
 */
   public static int globalValue;
   /**
    * Set to 1 when a type-5 confirmation is accepted and to 2 when it is declined while
    * Player.offeringQuest; a type-2 event opens a follow-up prompt only when it is 3.
    */
   private MenuWidget helpPagePanel;
   public static Image backgroundIcon;
   /**
    * Index into dayRolls when the bag grid is rebuilt after a sale; accepting the dialog
    * confirmation sets it to 3, so dayRolls then needs at least four entries.
    */
   /**
    * Passed to releaseTown when a saved game is being loaded.
    */
   public int extraIndex;
   public MenuWidget itemSlotMenu;
   public MenuWidget equipSlotPanel;
   public MenuWidget levelIconPanel;
   public MenuWidget scoreIconPanel;
   public MenuWidget coinsMenu;
   public MenuWidget questListMenu;
   private String[] categoryNames;
   private MenuWidget itemGridMenu;
   private MenuWidget recipePanel;
   private MenuWidget marketPanel;
   private MenuWidget marketTable;
   private MenuWidget quantityPicker;
   /**
    * Read only at fishCount when the selling grid is rebuilt.
    */
   /**
    * One panel per save slot, indexed by slotListPanel.activeChildIndex - 1.
    */
   public static boolean finishedFlag;

   // Reacts to an event reported by one of the open menus; action is the kind of event, index the chosen entry.
   private void handleMenuEvent(MenuWidget menu, int index, int action) {
      // Type-2 panels are dismissed here: either a follow-up highlight prompt opens, or control
      // returns to this canvas. The branch does not return, so the identity checks further down
      // still run for the same panel, and busy is always cleared.
      if (menu.menuType == 2) {
         if (PlayerState.offeringQuest && this.questOfferState == 3 && !this.isMainQuest) {
            // Used only while a game is loaded, questOfferState is 3 and isMainQuest is false; the
            // prompt text picks a string offset from id 347 by Player.dialogQuest, and the
            // prompt's selectedIndex is preset to 1.
            createYesNoDialog(null, new StringBuffer().append(readString(347 + PlayerState.dialogQuest)).append("\\").append(readString(115)).toString(), this.buildingImage.getHeight(), 16777215, menu).selectedIndex = 1;
         } else {
            setScreen(this);
            System.gc();
         }

         this.messageShown = false;
      } else if (menu.menuType == 5) {
         if (action == 3) {
            // Becomes 1 when a bought item cannot be added to the item list; parentMenu is then
            // replaced by a timed notice, so the notice is shown instead of the original parent.
            int failed = 0;
            // While a game is loaded this check comes before every identity check, so none of the
            // purchase or save branches below can run then.
            if (PlayerState.offeringQuest) {
               GameState.stopMusic();
               this.questOfferState = 1;
               menu.parentMenu = this;
            } else if (menu == this.exitDialog) {
               canvas.stopLoop();
            } else if (menu == this.backToTitleDialog) {
               menu.parentMenu = this;
               this.returnToMainMenu();
            } else if (menu == this.tutorialWindow) {
               // Accepting backButton2 changes difficulty only when bonusA is 0; otherwise nothing
               // changes.
               if (PlayerState.tutorialIndex == 0) {
                  this.tutorialStep = 5;
               }
            } else if (menu == this.leaveSpotDialog) {
               setMode(0);
               townCursor = 3;
            } else if (menu.parentMenu == this.recipePanel) {
               // The stored item is a fresh result of Item.find with the selected entry's
               // category, kind and id, with count reset to baseCount. Gold is charged only if
               // addToItemList succeeds: for example, a cost of 120 becomes addGold(-120).
               Item selected = (Item)this.recipeList.entries.elementAt(this.recipeList.selectedIndex);
               Item bought = Item.create(selected.category, selected.type, selected.id, true);
               bought.count = bought.baseCount;
               if (PlayerState.addToItemList(bought)) {
                  PlayerState.addGold(bought.cost * -1);
                  this.takeItems(bought, true);
               } else {
                  failed = 1;
               }

               // The coins panel is redrawn even after a failed purchase, where the total has not
               // changed.
               this.coinsMenu.setIconPanel(PlayerState.getGold(), this.coinsMenu.iconImage, panelWidth, this.coinsMenu.contentHeight);
            } else if (menu.parentMenu == this.detailPanel) {
               // The child at the reported index tells which case this is: confirming from the
               // goods grid is a purchase, and confirming from the player's item list is a sale.
               MenuWidget child = (MenuWidget)((MenuWidget)menu.parentMenu).childMenus.elementAt(index);
               if (child == this.itemGridMenu) {
                  Item selected = (Item)this.itemGridMenu.entries.elementAt(this.itemGridMenu.selectedIndex);
                  Item bought = Item.create(selected.category, selected.type, selected.id, true);
                  bought.count = bought.baseCount;
                  // Kind 6 replaces the equipped slot item instead of taking a list entry, so it
                  // never fails for lack of room. Kind 7 only sets aquariumCapacity and decorSlotCount
                  // from subType and level. Other kinds must fit in the item list.
                  if (bought.type == 6) {
                     PlayerState.replaceSlotItem(bought);
                     PlayerState.addGold(bought.cost * -1);
                     // levelIconPanel shows Player.getTotalLevel, not gold; the coins panel carries the
                     // gold total.
                     this.levelIconPanel.setIconPanel(PlayerState.getTotalLevel(), this.levelIconPanel.iconImage, panelWidth, this.levelIconPanel.contentHeight);
                     this.coinsMenu.setIconPanel(PlayerState.getGold(), this.coinsMenu.iconImage, panelWidth, this.coinsMenu.contentHeight);
                  } else if (bought.type == 7) {
                     PlayerState.aquariumCapacity = bought.subType;
                     PlayerState.decorSlotCount = bought.amount;
                     PlayerState.addGold(bought.cost * -1);
                     this.levelIconPanel.setIconPanel(PlayerState.getTotalLevel(), this.levelIconPanel.iconImage, panelWidth, this.levelIconPanel.contentHeight);
                     this.coinsMenu.setIconPanel(PlayerState.getGold(), this.coinsMenu.iconImage, panelWidth, this.coinsMenu.contentHeight);
                  } else if (PlayerState.addToItemList(bought)) {
                     PlayerState.addGold(bought.cost * -1);
                     this.levelIconPanel.setIconPanel(PlayerState.getTotalLevel(), this.levelIconPanel.iconImage, panelWidth, this.levelIconPanel.contentHeight);
                     this.coinsMenu.setIconPanel(PlayerState.getGold(), this.coinsMenu.iconImage, panelWidth, this.coinsMenu.contentHeight);
                  } else {
                     failed = 1;
                  }
               } else if (child == this.itemSlotMenu) {
                  // The sold entry is read at itemSlotMenu.selectedIndex from the live item list
                  // before removal.
                  Item sold = (Item)PlayerState.getItemList().elementAt(this.itemSlotMenu.selectedIndex);
                  PlayerState.removeFromItemList(sold);
                  // Kind 5 pays per unit: unitValue 10 with count 4 gives 40. Every other kind
                  // pays unitValue once, whatever its count.
                  if (sold.type == 5) {
                     PlayerState.addGold(sold.unitValue * sold.count);
                  } else {
                     PlayerState.addGold(sold.unitValue);
                  }

                  this.levelIconPanel.setIconPanel(PlayerState.getTotalLevel(), this.levelIconPanel.iconImage, panelWidth, this.levelIconPanel.contentHeight);
                  this.coinsMenu.setIconPanel(PlayerState.getGold(), this.coinsMenu.iconImage, panelWidth, this.coinsMenu.contentHeight);
               }

               // The item list view is rebuilt after both buying and selling, keeping the current
               // selection index.
               this.setItemInfo(this.itemSlotMenu, PlayerState.getItemList(), this.itemSlotMenu.selectedIndex);
            } else if (menu == this.overwriteDialog) {
               // Confirms an overwrite; the slot uses the same activeChildIndex - 1 mapping as
               // slotButtons.
               this.saveSlot(this.slotListPanel.activeChildIndex - 1);
            }

            if (failed != 0) {
               menu.parentMenu = createOptionItem(null, readString(85), viewY, menu.parentMenu, 2000, false);
            }
         } else if (action == 2) {
            // Declining while loaded sets questOfferState to 2 and finishedFlag. It builds a button from
            // the string at labelY and string 118, positioned by panelBoxTop, panelBoxWidth and panelBoxHeight, and
            // that button becomes the next screen.
            if (PlayerState.offeringQuest) {
               this.questOfferState = 2;
               finishedFlag = true;
               MenuWidget button = createMessageBox(118, readString(this.questTitleId), readString(118), null, this.panelBoxTop, this.panelBoxWidth, this.panelBoxHeight);
               GameState.hudMode = 1;
               menu.parentMenu = button;
            } else if (menu == this.tutorialWindow) {
               // Declining backButton2 toggles: bonusA 0 becomes 99 with difficulty 18, and any
               // other bonusA resets both to 0 and calls setMode(0).
               if (PlayerState.tutorialIndex == 0) {
                  PlayerState.tutorialIndex = 99;
                  this.tutorialStep = 18;
               } else {
                  PlayerState.tutorialIndex = 0;
                  this.tutorialStep = 0;
                  setMode(0);
               }
            } else if (menu == this.backToTitleDialog) {
               menu.parentMenu = this.systemMenu;
            } else if (menu == this.leaveSpotDialog) {
               // Declining the dialog leads to systemMenu only while leaveFromSystemMenu is set;
               // otherwise the original parent is shown.
               if (leaveFromSystemMenu) {
                  menu.parentMenu = this.systemMenu;
               }
            } else if (menu == this.exitDialog) {
               mainMenuVisible = true;
            }
         }

         // This runs after every type-5 action, including actions other than 2 and 3, and shows
         // whatever parentMenu ended up as.
         setScreen(menu.parentMenu);
         // All confirmation references are cleared whichever panel fired, so a leftover event from
         // any of them can no longer match.
         this.tutorialWindow = null;
         this.exitDialog = null;
         this.backToTitleDialog = null;
         this.leaveSpotDialog = null;
         this.aboutMenu = null;
         this.confirmYesMenu = this.confirmNoMenu = null;
         this.overwriteDialog = null;
         System.gc();
         return;
      } else if (this.slotButtons != null) {
         // Child 0 of slotListPanel is not a slot, so active child 3 maps to slot 2; this needs
         // activeChildIndex to be at least 1.
         int slot = this.slotListPanel.activeChildIndex - 1;
         if (menu == this.slotButtons[slot] && action == 0) {
            String label = this.slotButtons[slot].itemLabels[0];
            // The current title decides the mode. Under string 9, a slot whose first label equals
            // string 29 is saved at once, and any other slot first asks through overwriteDialog, whose
            // acceptance saves the same slot.
            if (slotListTitle.equals(readString(9))) {
               GameState.playSound(1);
               if (label.equals(readString(29))) {
                  this.saveSlot(slot);
               } else {
                  this.overwriteDialog = createYesNoDialog(null, readString(120), viewY, 16777215, this.slotListPanel);
               }
            } else if (slotListTitle.equals(readString(10)) && !label.equals(readString(29))) {
               // Images, caches and resources are released and every Player collection is nulled
               // before loadRequested, loadingSave and pendingAction are set. The chosen slot number
               // is left in pendingAction when this canvas is shown again.
               background = null;
               this.labels = null;
               releaseImages();
               releaseImages(-1, false, -1);
               setLoading(false, 0);
               releaseResources();
               resetState(false, -1);
               releaseTown(-1, false, currentTown);
               PlayerState.aquariumFish = null;
               PlayerState.decorSlots = null;
               PlayerState.itemList = null;
               PlayerState.equipSlots = null;
               PlayerState.slotValues = null;
               PlayerState.bagItems = null;
               PlayerState.questSlots = null;
               PlayerState.questFlags = null;
               PlayerState.caughtSpecies = null;
               PlayerState.questData = null;
               loadRequested = true;
               loadingSave = true;
               pendingAction = slot;
               setScreen(this);
               System.gc();
            }
         }
      }

      // Identity dispatch runs for panels that are neither type 5 nor save slots, and also for
      // type-2 panels after the branch above.
      if (menu == this.aboutMenu) {
         this.aboutMenu = this.confirmYesMenu = this.confirmNoMenu = null;
         GameState.hudMode = 1;
      } else if (menu == this.optionsMenu || menu == this.optionsList) {
         // On action 1 the gauge values are copied index by index into GameState.settings.
         // gaugeItem is read even when buyMenu fired, so it must still be set, and settings must
         // be at least as long.
         if (action == 1) {
            for (int i = 0; i < this.optionsList.settingValues.length; ++i) {
               GameState.settings[i] = this.optionsList.settingValues[i];
            }

            writeSettings();
            this.optionsList = this.optionsMenu = this.optionsTitle = null;
         }
      } else if (menu == this.helpTopicPanel) {
         // Closing the help panel drops every help-related panel together.
         this.helpTopicPanel = this.helpTopicList = this.helpHeader = this.helpPagePanel = this.helpPageTabs = this.helpBodyText = this.confirmMenu = null;
      } else if (menu == this.helpTopicList) {
         // Action 0 on the topic buttons builds a help page. Index 0 gives one page label and body
         // string 43. Index 1 gives seven labels, strings 44 to 50, each with an "(n/7)" suffix,
         // and body 51. Index 2 gives twelve labels from string 58 and body 70. For example, topic
         // 1 page 3 is string 46 followed by "(3/7)".
         if (action == 0) {
            GameState.playSound(1);
            GameState.hudMode = 5;
            this.helpPagePanel = this.helpPageTabs = this.helpBodyText = this.confirmMenu = null;
            String[] pages = null;
            int textId = 0;
            if (index == 0) {
               pages = new String[1];

               for (int i = 0; i < pages.length; ++i) {
                  pages[i] = readString(42);
               }

               textId = 43;
            } else if (index == 1) {
               pages = new String[7];

               for (int i = 0; i < pages.length; ++i) {
                  pages[i] = new StringBuffer().append(readString(44 + i)).append("(").append(i + 1).append("/").append(pages.length).append(")").toString();
               }

               textId = 51;
            } else if (index == 2) {
               pages = new String[12];

               for (int i = 0; i < pages.length; ++i) {
                  pages[i] = new StringBuffer().append(readString(58 + i)).append("(").append(i + 1).append("/").append(pages.length).append(")").toString();
               }

               textId = 70;
            }

            this.helpPagePanel = new MenuWidget(0, 15);
            this.helpPageTabs = new MenuWidget(4, 15);
            this.helpBodyText = new MenuWidget(3, 0);
            this.helpPageTabs.setItemLabels(pages, panelWidth, -1, 0, false);
            // The body height is the screen height minus the title and page-list heights, so the
            // three panels stack to fill the screen.
            this.helpBodyText.layoutWrappedText(null, readString(textId), panelWidth, screenHeight - this.helpHeader.contentHeight - this.helpPageTabs.contentHeight);
            // The body sits under the title and the list: with frameCount 0, a title of 20 and a
            // list of 30, it starts at y 50.
            int textY = frameTop + this.helpHeader.contentHeight + this.helpPageTabs.contentHeight;
            if (index < 4) {
               this.helpPagePanel.addChildMenu(this.helpBodyText, viewX, textY, 17);
            } else {
               this.helpPagePanel.addChildMenu(this.confirmMenu, viewX, textY, 17);
            }

            // The page list sits directly under the title, which sits at frameCount.
            int listY = frameTop + this.helpHeader.contentHeight;
            this.helpPagePanel.addChildMenu(this.helpPageTabs, viewX, listY, 17);
            this.helpPagePanel.addChildMenu(this.helpHeader, viewX, frameTop, 17);
            // The composed page becomes a screen whose parent is the help panel, so closing it
            // returns to the topic buttons.
            this.helpPagePanel.locked = true;
            this.helpPagePanel.setFlag(0, false);
            this.helpPagePanel.setParentMenu(this.helpTopicPanel);
            setScreen(this.helpPagePanel);
         }
      } else if (menu == this.helpPagePanel) {
         // Closing a help page centres the title and buttons vertically again: a screen of 320
         // with 40 + 120 content gives frameCount + 80.
         GameState.hudMode = 3;
         this.helpPagePanel = this.helpPageTabs = this.helpBodyText = null;
         int titleY = frameTop + (screenHeight - (this.helpHeader.contentHeight + this.helpTopicList.contentHeight) >> 1);
         this.helpHeader.setAnchoredPosition(viewX, titleY, 17);
      } else if (menu == this.helpPageTabs) {
         // Moving between pages picks the body string as index plus a base: 51 for topic 1, 70 for
         // topic 2 and 39 for topic 3. Topic 2 page index 4 shows string 74. Topic 0 keeps its
         // single body.
         if (action == 2 || action == 3) {
            int topic = this.helpTopicList.selectedIndex;
            int textId = index;
            if (topic == 1) {
               textId += 51;
            } else if (topic == 2) {
               textId += 70;
            } else if (topic == 3) {
               textId += 39;
            }

            if (topic < 4 && topic != 0) {
               this.helpBodyText.layoutWrappedText(null, readString(textId), panelWidth, screenHeight - this.helpHeader.contentHeight - this.helpPageTabs.contentHeight);
            }

            this.helpPagePanel.onShow();
         }
      } else if (menu == this.systemMenu) {
         // Closing the exit prompt returns to this canvas, stops the music and turns music off in
         // SoundManager.
         if (action == 1) {
            setScreen(this);
            this.systemMenu = null;
            GameState.stopMusic();
            Engine.trackHandedOver = false;
            System.gc();
         }
      } else if (menu == this.gameMenuPanel) {
         // Closing the inventory drops all of its panels and stops the music.
         if (action == 1) {
            this.categoryNames = null;
            this.pageTabs = this.itemSlotMenu = this.equipSlotPanel = this.gameMenuPanel = null;
            this.levelIconPanel = this.scoreIconPanel = this.coinsMenu = null;
            GameState.stopMusic();
            System.gc();
         }
      } else if (menu == this.pageTabs) {
         // Browsing in this list only changes the shown section through openGameMenu and redraws the
         // inventory.
         if (action == 2 || action == 3) {
            this.openGameMenu(index);
            this.gameMenuPanel.onShow();
         }
      } else if (menu == this.questListMenu) {
         if (action == 0) {
            String text;
            // The text is a string chosen by the slot's item id from 378 upward plus
            // buildItemLabel; text shorter than 10 characters gets a backslash added.
            if ((text = new StringBuffer().append(readString(378 + PlayerState.questSlots[index])).append(this.taskProgressText(index)).toString()).length() < 10) {
               text = new StringBuffer().append(text).append("\\").toString();
            }

            createMenuItem(this.questListMenu.itemLabels[index], text, viewY, this.gameMenuPanel, 2000000);
         }
      } else if (menu == this.equipSlotPanel) {
         // Browsing the equipment list refreshes the detail; action 0 takes the worn item off.
         if (action == 2 || action == 3) {
            this.setItemInfo(this.equipSlotPanel, this.equipSlotPanel.entries, index);
            this.gameMenuPanel.onShow();
         } else if (action == 0) {
            // maps the list row to the equipment slot it shows
            int[] slotOrder = new int[]{1, 0, 4, 2, 3};
            Item[] equipped = PlayerState.getEquipSlots();
            // For example, row 2 reads equipment slot 4; an empty slot does nothing.
            Item worn = equipped[slotOrder[index]];
            if (worn != null) {
               GameState.playSound(1);
               // An item is taken off only if it fits in the item list; then the slot and its slot
               // value are both cleared. Otherwise the same notice as a failed purchase, string
               // 85, is shown.
               if (PlayerState.addToItemList(worn)) {
                  equipped[slotOrder[index]] = null;
                  PlayerState.slotValues[slotOrder[index]] = 0;
                  this.equipSlotPanel.setChoiceEntries(PlayerState.getEquipSlots(), index);
                  this.levelIconPanel.setIconPanel(PlayerState.getTotalLevel(), null, this.levelIconPanel.contentWidth, this.levelIconPanel.contentHeight);
                  this.gameMenuPanel.onShow();
               } else {
                  createOptionItem(null, readString(85), viewY, this.gameMenuPanel, 2000, true);
               }
            }
         }
      } else if (menu == this.itemSlotMenu) {
         // Actions 2 and 3 are browsing, handled in the else part; action 0 uses the item at
         // index, which must be inside the list.
         if (action != 2 && action != 3) {
            if (action == 0 && PlayerState.getItemList().size() > index) {
               GameState.playSound(1);
               int failed = 0;
               Item item = (Item)PlayerState.getItemList().elementAt(index);
               // While the shop is open, using an item asks to sell it and shows the price, unit
               // value times count for kind 5. The sale itself happens when that prompt's
               // confirmation comes back as a type-5 event.
               if (this.detailPanel != null) {
                  String prefix = new StringBuffer().append(item.name).append("\\").append(GameState.priceText).append(":").toString();
                  String message;
                  if (item.type == 5) {
                     message = new StringBuffer().append(prefix).append(item.unitValue * item.count).append(readString(114)).toString();
                  } else {
                     message = new StringBuffer().append(prefix).append(item.unitValue).append(readString(114)).toString();
                  }

                  createYesNoDialog(null, message, viewY, 16777215, this.detailPanel).selectedIndex = this.detailPanel.activeChildIndex;
               } else if (this.gameMenuPanel != null) {
                  boolean consumed = true;
                  Item replaced = null;
                  // replaceSlotItem returns the item it takes off. Kind 5 keeps its count when
                  // equipped, and kinds 1 to 4 lose one.
                  if (item.type >= 1 && item.type <= 5) {
                     replaced = PlayerState.replaceSlotItem(item);
                     if (item.type != 5) {
                        --item.count;
                     }

                     this.equipSlotPanel.setChoiceEntries(PlayerState.getEquipSlots(), this.equipSlotPanel.selectedIndex);
                  } else if (item.type == 9) {
                     if (item.subType == 3) {
                        PlayerState.addLevel(item.amount);
                     } else if (item.subType == 4) {
                        PlayerState.addEnergy(item.amount);
                     }

                     // A consumable stays in the list while any count is left.
                     --item.count;
                     if (item.count > 0) {
                        consumed = false;
                     }
                  } else {
                     failed = 1;
                     consumed = false;
                  }

                  // Equipped items and used-up consumables leave the list at index.
                  if (consumed) {
                     PlayerState.getItemList().removeElementAt(index);
                  }

                  // The item taken off is put back at the same position the equipped item came
                  // from.
                  if (replaced != null) {
                     PlayerState.getItemList().insertElementAt(replaced, index);
                  }

                  this.setItemInfo(this.itemSlotMenu, PlayerState.getItemList(), index);
                  // All three icon panels are sized from levelIconPanel's dimensions; scoreIconPanel shows
                  // the score.
                  this.levelIconPanel.setIconPanel(PlayerState.getTotalLevel(), null, this.levelIconPanel.contentWidth, this.levelIconPanel.contentHeight);
                  this.scoreIconPanel.setIconPanel(PlayerState.getScore(), null, this.levelIconPanel.contentWidth, this.levelIconPanel.contentHeight);
                  this.coinsMenu.setIconPanel(PlayerState.getGold(), null, this.levelIconPanel.contentWidth, this.levelIconPanel.contentHeight);
               }

               if (failed != 0) {
                  createOptionItem(null, readString(98), viewY, this.gameMenuPanel, 2000, true);
               } else {
                  if (this.gameMenuPanel != null) {
                     this.gameMenuPanel.onShow();
                  }

                  if (this.detailPanel != null) {
                     this.detailPanel.onShow();
                  }
               }
            }
         } else {
            // Browsing refreshes the item detail and redraws whichever containers are open:
            // inventory, shop or result shop.
            this.setItemInfo(this.itemSlotMenu, PlayerState.getItemList(), index);
            if (this.gameMenuPanel != null) {
               this.gameMenuPanel.onShow();
            }

            if (this.detailPanel != null) {
               this.detailPanel.onShow();
            }

            if (this.recipePanel != null) {
               this.recipePanel.onShow();
            }
         }
      } else if (menu == this.detailPanel) {
         // Closing the shop drops its panels, including itemSlotMenu and the icon panels it shares
         // with the inventory.
         if (action == 1) {
            this.categoryNames = null;
            this.detailPanel = this.headerPanel = null;
            this.itemGridMenu = this.infoPanel = null;
            this.itemSlotMenu = this.levelIconPanel = this.coinsMenu = null;
            System.gc();
         }
      } else if (menu == this.headerPanel) {
         // Changing the shop category loads its goods. Index must be 0 to 6: index 2 reads ids 67
         // to 68, and index 4 and index 6 list their ids directly.
         if (action == 3 || action == 2) {
            // pairs of first and last item id for each shop category
            int[] itemRanges = new int[]{42, 47, 52, 57, 67, 68, 76, 77, 78, 80, 99, 101, 89, 92};
            Item[] goods;
            if (index == 4) {
               goods = new Item[4];
               goods[0] = Item.find(78, false);
               goods[1] = Item.find(79, false);
               goods[2] = Item.find(80, false);
               goods[3] = Item.find(84, false);
            } else if (index == 6) {
               goods = new Item[6];

               for (int i = 0; i < 4; ++i) {
                  goods[i] = Item.find(89 + i, false);
               }

               goods[4] = Item.find(96, false);
               goods[5] = Item.find(97, false);
            } else {
               // Item.find returns every item from the first id to the last id of the pair.
               goods = Item.loadRange(itemRanges[index * 2], itemRanges[index * 2 + 1], false);
            }

            // pairs of first and last image index for each shop category
            byte[] imageRanges = new byte[]{66, 71, 55, 60, 31, 32, 49, 50, 9, 11, 21, 23, 0, 3};
            // Category images come from the second data path, from firstImage to lastImage
            // inclusive. Index 2 loads images 31 to 32, which is two images, so goods must have at
            // least as many entries as images.
            byte firstImage = imageRanges[index << 1];
            byte lastImage = imageRanges[(index << 1) + 1];
            int loadedCount = 0;
            Image[] images = new Image[lastImage - firstImage + 1];
            loadImageRange(images, Renderable.dataPaths[1], Renderable.itemFrameOffsets, firstImage, lastImage);

            for (int i = 0; i < images.length; ++i) {
               goods[i].image = images[i];
            }

            // Index 4 has three loaded images for its first three goods, so the fourth gets a
            // sprite set. Index 6 has four images, so its last two get sprite sets 7 and 8.
            if (index == 4) {
               goods[3].image = loadItemImage(15);
            } else if (index == 6) {
               goods[4].image = loadItemImage(7);
               goods[5].image = loadItemImage(8);
            }

            // The grid gets the new goods, and the info panel describes the first one.
            this.itemGridMenu.setInfoEntries(goods);
            this.infoPanel.layoutLines(null, this.describeItem(goods[0]), panelWidth, this.infoPanel.contentHeight);
            this.detailPanel.onShow();
         }
      } else if (menu == this.itemGridMenu) {
         // Browsing the grid describes the item; action 0 checks whether it can be bought before
         // asking.
         if (action == 3 || action == 2) {
            Item item = (Item)this.itemGridMenu.entries.elementAt(index);
            this.infoPanel.layoutLines(null, this.describeItem(item), panelWidth, this.infoPanel.contentHeight);
            this.infoPanel.onShow();
         } else if (action == 0) {
            Item item = (Item)this.itemGridMenu.entries.elementAt(index);
            int alreadyOwned = 0;
            // Kind 6 counts as owned when equipment slot 5 is already at this level or higher;
            // kind 7 counts as owned when aquariumCapacity already reaches its subType.
            if (item.type == 6) {
               if (PlayerState.equipSlots[5].amount >= item.amount) {
                  alreadyOwned = 1;
               }
            } else if (item.type == 7 && PlayerState.aquariumCapacity >= item.subType) {
               alreadyOwned = 1;
            }

            if (alreadyOwned != 0) {
               createOptionItem(null, readString(890), viewY, this.detailPanel, 6000, true);
            } else if (PlayerState.getGold() >= item.cost) {
               createYesNoDialog(null, new StringBuffer().append(item.name).append("\\").append(GameState.priceText).append(":").append(item.cost).append(readString(113)).toString(), viewY, 16777215, this.detailPanel).selectedIndex = this.detailPanel.activeChildIndex;
            } else {
               createOptionItem(null, readString(86), viewY, this.detailPanel, 6000, true);
            }
         }
      } else if (menu == this.marketTable) {
         // Action 3 loads a preview by category, sprite B for 1 and sprite for 2, and fills label
         // triples 3 to 11. Triple i=1 fills labels 6, 7 and 8 with string 152, rate and stock. A
         // zero rate shows string 30 in both value cells, and label 12 holds the name.
         if (action == 3) {
            if (menu.entries.size() > 0) {
               Item item = (Item)menu.entries.elementAt(index);
               if (item.category == 1) {
                  menu.previewImage = this.loadIconImage(item.id);
               } else if (item.category == 2) {
                  menu.previewImage = this.loadImage(item.id);
               }

               for (int i = 0; i <= 2; ++i) {
                  menu.itemLabels[3 + i * 3] = readString(151 + i);
                  if (item.sizePrices[i] != 0) {
                     menu.itemLabels[4 + i * 3] = Integer.toString(item.sizePrices[i]);
                     menu.itemLabels[5 + i * 3] = Integer.toString(item.sizeCounts[i]);
                  } else {
                     menu.itemLabels[4 + i * 3] = readString(30);
                     menu.itemLabels[5 + i * 3] = readString(30);
                  }
               }

               menu.itemLabels[12] = item.name;
               System.gc();
               menu.onShow();
            }
         } else if (action == 0) {
            Item item = (Item)menu.entries.elementAt(menu.selectedIndex);
            // The quantity panel opens only when the current tab has stock for this item.
            if (item.sizeCounts[menu.tabIndex] > 0) {
               this.quantityPicker = new MenuWidget(27, 15);
               this.quantityPicker.setDetailView(item, menu.tabIndex, this.marketPanel);
               this.quantityPicker.setAnchoredPosition(viewX, frameTop + (screenHeight >> 1), 3);
               this.quantityPicker.setParentMenu(this.marketPanel);
               this.quantityPicker.boxFillColor = 5078174;
               this.quantityPicker.boxLightColor = 13362422;
               this.quantityPicker.shadowColor = 1391446;
               setScreen(this.quantityPicker);
            }
         }
      } else if (menu == this.quantityPicker) {
         // Index is the quantity chosen: earned is rate times quantity and score is twice the
         // quantity. A rate of 15 with 3 pieces gives 45 gold and 6 score, and the stock for the
         // tab drops by 3.
         if (action == 0) {
            Item sold = this.quantityPicker.detailItem;
            int earned = sold.sizePrices[menu.tabIndex] * index;
            int score = index * 2;
            sold.sizeCounts[menu.tabIndex] -= index;
            PlayerState.addGold(earned);
            PlayerState.addScore(score);
            MenuWidget notice = createMenuItem(null, new StringBuffer().append(sold.name).append(" ").append(index).append(readString(87)).append(score).append(readString(88)).append(earned).append(readString(89)).toString(), viewY, menu.parentMenu, -1);
            // Repainting and serviceRepaints draw the notice at once, before the bag update below
            // runs.
            canvas.repaint(frameLeft, viewY - notice.contentHeight / 2, panelWidth, notice.contentHeight);
            canvas.serviceRepaints();
            int removed = 0;
            Vector bag = PlayerState.getBag();

            // take the sold pieces out of the bag
            for (int i = 0; i < bag.size(); ++i) {
               Item piece = (Item)bag.elementAt(i);
               if (sold.category == piece.category && sold.id == piece.id && piece.quality == menu.tabIndex) {
                  bag.removeElementAt(i);
                  ++removed;
                  // Stepping back keeps the loop on the element that moved into the removed
                  // position; removal stops once the sold quantity is reached.
                  --i;
                  if (removed == index) {
                     break;
                  }
               }
            }

            this.coinsMenu.setIconPanel(PlayerState.getGold(), this.coinsMenu.iconImage, this.coinsMenu.contentWidth, this.coinsMenu.contentHeight);
            // The selling grid is rebuilt from the updated bag, keeping the selection and tab.
            this.marketTable.setGridEntries(this.marketPrices, this.marketColumn, this.dayRolls[townCursor], PlayerState.getBag(), this.marketTable.contentHeight, this.marketTable.selectedIndex, menu.tabIndex);
            this.quantityPicker = null;
         } else if (action == 1) {
            this.quantityPicker = null;
            setScreen(menu.parentMenu);
         }
      } else if (menu == this.recipeList) {
         if (action == 3 || action == 2) {
            Item item = (Item)this.recipeList.entries.elementAt(index);
            // Info lines are the name, a string from 321 plus the id, a bonus line and the cost;
            // entries before index 6 use powerLabel for the bonus, and later ones use
            // statLabels[0].
            String[] lines = new String[]{item.name, readString(321 + item.id), "", new StringBuffer().append(readString(852)).append(':').append(item.cost).toString()};
            if (index < 6) {
               lines[2] = new StringBuffer().append('(').append(GameState.powerLabel).append('+').append(item.amount).append(')').toString();
            } else {
               lines[2] = new StringBuffer().append('(').append(GameState.statLabels[0]).append('+').append(item.amount).append(')').toString();
            }

            this.recipeInfo.layoutLines(null, lines, panelWidth, this.recipeInfo.contentHeight);
            this.recipeInfo.onShow();
         } else if (action == 0) {
            Item item = (Item)this.recipeList.entries.elementAt(index);
            // takeItems with false only checks whether the needed items are there; with true,
            // after a confirmed purchase, it is called again with the bought item. Too little gold
            // shows string 86, and missing items show string 90.
            boolean available = this.takeItems(item, false);
            if (PlayerState.getGold() >= item.cost && available) {
               createYesNoDialog(null, new StringBuffer().append(item.name).append(readString(321 + item.id)).append("\\").append(readString(852)).append(item.cost).append(readString(113)).toString(), viewY, 16777215, this.recipePanel).selectedIndex = this.recipePanel.activeChildIndex;
            } else if (PlayerState.getGold() < item.cost || !available) {
               String message;
               if (available) {
                  message = readString(86);
               } else {
                  message = readString(90);
               }

               createOptionItem(null, message, viewY, this.recipePanel, 2000, true);
            }
         }
      } else if (menu == this.fishBookPanel) {
         if (action == 1) {
            GameState.hudMode = 3;
            // Closing the quest view drops its panels and restores hudMode 3.
            this.fishBookText = this.fishBookBrowser = this.fishBookPanel = null;
            System.gc();
         }
      } else if (menu == this.fishBookBrowser) {
         if (action == 3) {
            // Selecting a completed quest updates the marker and wraps its status text to the
            // panel width minus 10.
            this.fishBookBrowser.setFishBookPage(PlayerState.caughtSpecies, index, this.buildingImage.getHeight());
            this.fishBookText.layoutLines(null, wrapText(getEntryName(index), this.fishBookText.contentWidth - 10, 1), this.fishBookText.contentWidth, this.fishBookText.contentHeight);
            this.fishBookPanel.onShow();
         }
      } else if (menu == this.commandMenu && action == 1) {
         // Closing the command panel blanks its text, clears flag 1 and returns to backMenu.
         GameState.hudMode = 3;
         this.commandMenu.layoutWrappedText(" ", " ", this.panelBoxWidth, this.panelBoxHeight);
         this.commandMenu.setFlag(1, false);
         setScreen(this.backMenu);
      }

   }


/*
 * Sets up the game's main canvas and provides its layout, save, settings and drawing helpers. The
 * constructor reads the "fishSetting" record and writes it straight back, then reads just the
 * header of each of three "fishsave" records to build the menu labels, loads the logo and loading
 * images, and finally sets gameStage to 7. serializeSave writes the whole player state as a flat
 * run of ints, and the constructor's header reader relies on the order of the first nine of them.
 * The drawing helpers share static layout state (view size, frame origin, dial position and hand
 * frames), and updateLayout sets the frame and view values that the frame-based helpers read.
 */
//
// 主画布类 - 游戏的核心类
//
	public static boolean active;
	public static String captionText;
	public static int halfViewWidth;
	public static int halfViewHeight;
	public static int frameLeft;      // left edge of the view frame (updateLayout)
	public static int frameTop;      // top edge of the view frame (updateLayout)
	public static boolean needsRepaint;
	public boolean visible;
	public int scrollPos = 0;
	private static Image[] loadingImages;
	private Vector concurrentQuests;
	private static Image[] dialImages;
	private int cursor;
	private static int dialX;
	private static int dialY;
	private static String[] saveSlots;   // 各存档槽位的显示文字
	public static Image[] tileImages;
	public static Image hitMissMarks;

	/**
	 * 更新加载进度，达到 100 时结束加载并回收内存。
	 */
	public static final void setLoadProgress(int progress) {
		// Progress is ignored unless the loading flag is set. Reaching 100 or more clears the
		// flag, so the gc call happens once.
		if (firstRun) {
			loadPercent = progress;
			if (loadPercent >= 100) {
				System.gc();
				firstRun = false;
			}
		}
	}

	/**
	 * 绘制加载进度条。
	 */
	public static final void drawLoadingBar(Graphics g) {
		// The bar is 90% of the view width. With a 176 view it is 176 - 17 = 159 wide, and
		// progress 50 fills 50*159/100 = 79 pixels because the multiply comes before the integer
		// divide.
		int barWidth = panelWidth - panelWidth / 10;
		int y = canvasHeight - 7;
		MenuWidget.drawFramedBox(g, frameLeft, canvasHeight - 18, panelWidth, 36, 6596805, 13297651, 1002082, 1);
		MenuWidget.drawFramedBox(g, viewX - (barWidth >> 1) - 1, y, barWidth + 2, 12, 6596805, 1002082, 13297651, 1);
		g.setColor(0, 0, 132);
		MenuWidget.fillBox(g, viewX - (barWidth >> 1), y + 1, loadPercent * barWidth / 100, 10);
		TextLayout.drawText(g, readString(1), viewX, y + 12 - 1, 33, 1);
	}

	/**
	 * 用五种颜色绘制横向条纹。
	 */
	public static final void drawGradientBar(Graphics g, int x, int y, int w, int unused, int color1, int color2,
			int color3, int color4, int color5) {
		// Paints exactly eight rows from y: color1, color2, color3, two rows of color1, two rows
		// of color4, then color5.
		g.setColor(color1);
		g.fillRect(x, y, w, 1);
		g.fillRect(x, y + 3, w, 2);
		g.setColor(color2);
		g.fillRect(x, y + 1, w, 1);
		g.setColor(color3);
		g.fillRect(x, y + 2, w, 1);
		g.setColor(color4);
		g.fillRect(x, y + 5, w, 2);
		g.setColor(color5);
		g.fillRect(x, y + 7, w, 1);
	}

	/**
	 * 读取游戏设置，读取失败时标记为无设置。
	 */
	public static final void loadSettings() {
		try {
			// Any exception falls through to the catch and sets settingsMissing. That includes a
			// record longer than GameData.settings, in which case the bytes copied so far stay in
			// place.
			byte[] data = loadRecord("fishSetting", 0);
			for (int i = 0; i < data.length; i++) {
				GameState.settings[i] = data[i];
			}
			return;
		} catch (Exception e) {
			GameState.noSavedSettings = true;
			return;
		}
	}

	/**
	 * 保存游戏设置。
	 */
	public static final void writeSettings() {
		try {
			byte[] data = new byte[GameState.settings.length];
			for (int i = 0; i < data.length; i++) {
				data[i] = (byte) (GameState.settings[i] & 0xff);
			}
			// A failed write is dropped silently.
			saveRecord("fishSetting", 0, data);
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * 将当前游戏进度序列化为存档数据。
	 */
	public final byte[] serializeSave() {
		// Stays null if any write throws, so callers can receive null.
		byte[] data = null;
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream out;
			(out = new DataOutputStream(stream)).writeInt(placeCode);
			out.writeInt(currentTown);
			out.writeInt(townCursor);
			out.writeInt(PlayerState.currentSpot);
			out.writeInt(PlayerState.tutorialIndex);
			out.writeInt(PlayerState.spotIntroState);
			out.writeInt(PlayerState.quayIntroStep);
			out.writeInt(PlayerState.getTotalLevel());
			out.writeInt(PlayerState.getScore());
			out.writeInt(PlayerState.getGold());
			out.writeInt(PlayerState.levelProgress);
			out.writeInt(PlayerState.getEnergy());
			out.writeInt(PlayerState.aquariumCapacity);
			out.writeInt(PlayerState.decorSlotCount);
			for (int i = 0; i < PlayerState.decorSlots.length; i++) {
				out.writeInt(PlayerState.decorSlots[i]);
			}
			// 装备
			for (int i = 0; i < PlayerState.aquariumFish.length; i++) {
				Item item;
				if ((item = PlayerState.aquariumFish[i]) != null) {
					out.writeInt(1);
					out.writeInt(item.category);
					out.writeInt(item.type);
					out.writeInt(item.id);
					out.writeInt(item.quality);
				} else {
					out.writeInt(0);
				}
			}
			// 背包
			Vector inventory = PlayerState.getItemList();
			// Each non-null entry writes five ints. The last is 1 when an attachment is present
			// and -1 otherwise.
			out.writeInt(inventory.size());
			for (int i = 0; i < inventory.size(); i++) {
				Item item;
				if ((item = (Item) inventory.elementAt(i)) != null) {
					out.writeInt(item.category);
					out.writeInt(item.type);
					out.writeInt(item.id);
					out.writeInt(item.count);
					out.writeInt(item.image != null ? 1 : -1);
				}
			}
			// An occupied slot writes six ints, ending with its slotCounts value. An empty slot
			// writes a single -1.
			Item[] slots = PlayerState.getEquipSlots();
			for (int i = 0; i < slots.length; i++) {
				if (slots[i] != null) {
					out.writeInt(slots[i].category);
					out.writeInt(slots[i].type);
					out.writeInt(slots[i].id);
					out.writeInt(slots[i].count);
					out.writeInt(slots[i].image != null ? 1 : -1);
					out.writeInt(PlayerState.slotValues[i]);
				} else {
					out.writeInt(-1);
				}
			}
			Vector caught = PlayerState.getBag();
			out.writeInt(caught.size());
			for (int i = 0; i < caught.size(); i++) {
				Item item;
				if ((item = (Item) caught.elementAt(i)) != null) {
					out.writeInt(item.category);
					out.writeInt(item.type);
					out.writeInt(item.id);
					out.writeInt(item.quality);
					out.writeInt(item.fishLength);
				}
			}
			// Booleans are stored as 1 or -1, not 1 or 0.
			for (int i = 0; i < PlayerState.caughtSpecies.length; i++) {
				out.writeInt(PlayerState.caughtSpecies[i] ? 1 : -1);
			}
			for (int i = 0; i < PlayerState.questSlots.length; i++) {
				out.writeInt(PlayerState.questSlots[i]);
			}
			for (int i = 0; i < PlayerState.questFlags.length; i++) {
				out.writeInt(PlayerState.questFlags[i]);
			}
			data = stream.toByteArray();
			stream.close();
			out.close();
		} catch (Exception e) {}
		return data;
	}

	/**
	 * 初始化：读取设置、读取 3 个存档槽位的概要信息并载入图片。
	 */
	public GameCanvas() {
		// Settings are written back right after reading, so the record exists from the first
		// launch on.
		loadSettings();					// 读取游戏设置
		canvas.loadSettings();
		writeSettings();
		loadStrings();

		captionText = readString(840);

		instance = this;
		MenuWidget.screen = instance;
		displayType = 1;
		menuRow = 0;
		try {
			saveSlots = new String[3];
			for (int i = 0; i < 3; i++) {
				byte[] data = null;
				try {
					// A load failure is treated the same as an empty record.
					data = loadRecord("fishsave", i);
				} catch (Exception e) {
				}
				if (data != null && data.length != 0) {
					// 只读取载入菜单显示所需的字段
					DataInputStream dis;
					int stage = readInt(dis = new DataInputStream(new ByteArrayInputStream(data)));
					int days = readInt(dis);
					// Skips the 4 bytes of clockTime.
					dis.skip(4L);
					int rank = readInt(dis);
					// Skips 12 bytes: mapId, tileX and tileY.
					dis.skip(12L);
					int slotLevel = readInt(dis);
					int savedScore = readInt(dis);
					dis.close();
					saveSlots[i] = buildSlotLabel(i, slotLevel, savedScore, stage, days, rank);
					// Set as soon as any one slot holds data.
					menuRow = 1;
				} else {
					saveSlots[i] = readString(29);
				}
			}
			hitMissMarks = Image.createImage("/i/ox.png");
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		logoImages = new Image[3];
		loadImageSet("/f/lo", logoImages);
		System.gc();

		placeCode = 7;
	}

	/**
	 * 根据屏幕尺寸设置布局变量。
	 */
	public static final void updateLayout() {
		// Widths below 220 give type 1, 220 to 319 give type 3, and 320 or more give type 4.
		if (clipWidth < 220) {
			displayType = 1;
		} else if (clipWidth < 320) {
			displayType = 3;
		} else {
			displayType = 4;
		}

		canvasWidth = clipWidth;
		canvasHeight = clipHeight;
		viewX = canvasWidth >> 1;
		viewY = canvasHeight >> 1;

		panelWidth = canvasWidth;
		screenHeight = canvasHeight;

		// 最大宽度为 176 像素
		if (displayType >= 1) {
			panelWidth = 176;
			// 最大高度 200 像素
			if (displayType >= 3) {
				screenHeight = 200;
			}
		}

		halfViewWidth = panelWidth >> 1;
		halfViewHeight = screenHeight >> 1;

		// 视图框居中对齐
		frameLeft = viewX - halfViewWidth;
		frameTop = viewY - halfViewHeight;
	}

	public final void onShow() {}

	/**
	 * 绘制卡片，size 决定卡片下部的高度。
	 */
	public static final void drawCardFrame(Graphics g, int x, int y, int size) {
		int h;
		// The card is 150 wide and centred on x, with a total height of 96 + h. Size 2 gives a top
		// of y-57 and h 35. Otherwise size 1 gives y-57 and h 22, and size 3 gives y-75 and h 66.
		if (size == 2) {
			x = x - 75;
			y = y - 57;
			h = 35;
		} else {
			x = x - 75;
			y = y - (48 + size * 9);
			h = size * 22;
		}
		drawTiledArea(g, x + 1, y + 1, 148, 94 + h, 1);

		// 背景
		g.setColor(72, 89, 166);
		g.fillRect(x + 20, y + 4, 110, 63);
		g.setColor(41, 58, 140);
		g.fillRect(x, y + 71, 150, 15 + h);
		g.setColor(20, 34, 102);
		g.drawRect(x, y + 70, 149, 16 + h);
		g.drawRect(x + 1, y, 147, 95 + h);
		g.drawRect(x, y + 1, 149, 93 + h);
		g.drawRect(x + 20, y + 4, 109, 63);
	}

	/**
	 * 用指定贴图平铺填充区域。
	 */
	public static final void drawTiledArea(Graphics g, int x, int y, int w, int h, int index) {
		// Both tiles are loaded on the first call. If loading fails, the slots that did not load
		// stay null.
		if (tileImages == null) {
			try {
				tileImages = new Image[2];
				tileImages[0] = Image.createImage("/i/b0.png");
				tileImages[1] = Image.createImage("/i/b1.png");
			} catch (Exception e) {
			}
		}
		// Tiles are stepped every 10 pixels, and the clip trims any overhang past w and h.
		g.setClip(x, y, w, h);
		for (int j = 0; j < w; j += 10) {
			for (int k = 0; k < h; k += 10) {
				g.drawImage(tileImages[index], x + j, y + k, 20);
			}
		}
		// This replaces the caller's clip with one larger than the screen, rather than restoring
		// the previous clip.
		g.setClip(-100, -100, clipWidth + 100, clipHeight + 100);
	}

	public static final void drawPanelBox(Graphics g, int x, int y) {
		g.setColor(16, 32, 99);
		g.fillRect(x, y, 128, 40);
		g.setColor(16777215);
		g.drawRect(x, y, 127, 39);
	}

	public static final void drawTiledFrame(Graphics g, int x, int y, int w, int h) {
		drawTiledArea(g, x, y, w, h, 0);
		g.setColor(0);
		g.drawRect(x, y, w - 1, h - 1);
	}

	/**
	 * 绘制表盘：背景裁剪在表盘内，再绘制两根指针。
	 */
	public static final void drawDial(Graphics g) {
		// The background clip is image 12 inset by 3 pixels on each side, so the backdrop shows
		// only inside the rim.
		int x = dialX - dialImages[12].getWidth() / 2 + 3;
		int y = dialY - dialImages[12].getHeight() / 2 + 3;
		int w = dialImages[12].getWidth() - 6;
		int h = dialImages[12].getHeight() - 6;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		g.setClip(x, y, w, h);
		// Anchor 33 is HCENTER|BOTTOM, so the backdrop's bottom edge sits on the dial's lower
		// edge.
		g.drawImage(frameImages[0], dialX, dialY + (dialImages[12].getHeight() >> 1), 33);
		g.setClip(clipX, clipY, clipW, clipH);
		g.drawImage(dialImages[12], dialX, dialY, 3);
		// Each hand's frame byte indexes dialImages. SpriteInfo.anchorOffsets stores an x,y pair
		// at 2*frame, which is subtracted to place the frame's pivot on the dial centre.
		byte outer = animFrames[animIndex];
		g.drawImage(dialImages[outer], dialX - Renderable.anchorOffsets[outer << 1],
				dialY - Renderable.anchorOffsets[(outer << 1) + 1], 20);
		byte inner = innerHandFrames[innerHandStep];
		g.drawImage(dialImages[inner], dialX - Renderable.anchorOffsets[inner << 1],
				dialY - Renderable.anchorOffsets[(inner << 1) + 1], 20);
	}

	private static void drawStatusBar(Graphics g, int y) {
		g.setColor(83, 98, 108);
		g.fillRect(0, y, clipWidth, 10);
		g.setColor(20, 20, 20);
		g.drawRect(0, y, clipWidth - 1, 9);
		g.setColor(61, 70, 76);
		// The track has a fixed length of about 218 pixels starting at x 20 and does not scale
		// with clipWidth.
		g.drawRect(20, y + 2, 217, 5);
		g.drawRect(19, y + 3, 219, 3);
		g.setColor(0);
		g.fillRect(20, y + 3, 218, 4);
		TextLayout.drawText(g, GameState.statusText, 3, y - 2, 20, 0);
	}

	/**
	 * 处理取消键，按下时切换到状态 3。
	 */
	public final boolean checkSystemMenuKey() {
		boolean handled = false;
		if (canvas.isKeyCodePressed(GameState.keyRightSoft)) {
			// The state is set both in GameData and through setState. The keys are then cleared so
			// the same press is not handled again.
			GameState.hudMode = 3;
			openGameMenu(3);
			canvas.clearKeys();
			handled = true;
		}
		return handled;
	}

	/**
	 * 将当前进度写入指定槽位并刷新槽位显示。
	 */
	public final void saveSlot(int slot) {
		saveRecord("fishsave", slot, serializeSave());
		// The label is rebuilt from live player values, the same fields the constructor reads from
		// the record header.
		saveSlots[slot] = buildSlotLabel(slot, PlayerState.getTotalLevel(), PlayerState.getScore(), placeCode, currentTown, PlayerState.currentSpot);
		// The widget is set up again at its current position, so slotWidgets must already be
		// filled.
		slotButtons[slot].layoutWrappedText(null, saveSlots[slot], slotButtons[slot].contentWidth, slotButtons[slot].contentHeight);
		slotButtons[slot].onShow();
	}

	/**
	 * 绘制图标条中第 index 个 17 像素宽的图标。
	 */
	public final void drawIcon(Graphics g, int index, int x, int y) {
		// hitMissMarks is a strip of 17-pixel icons. The 17x16 clip shows one icon, and the image is
		// shifted left by index*17, which is 34 for index 2.
		g.setClip(x - 9, y - 15, 17, 16);
		g.drawImage(hitMissMarks, x - 9 - index * 17, y - 15, 20);
		// The clip is reset to the full width down to GameData.clipBottom, not to the clip the
		// caller had before.
		g.setClip(0, 0, clipWidth, GameState.barY);
	}

	public static final void releaseImages() {
		for (int i = 0; i < cachedImages.length; i++) {
			// Clearing the references lets the images be collected.
			cachedImages[i] = null;
		}
	}

	public static final Image loadIcon(int index) {
		Image image = null;
		try {
			// Builds a path such as "/i/portrait_3.png" and returns null if the image cannot be
			// created.
			image = Image.createImage(new StringBuffer().append("/i/portrait_").append(index).append(".png").toString());
		} catch (Exception e) {}
		return image;
	}

	/**
	 * 已发现的条目返回其名称，否则返回占位文字。
	 */
	public static final String getEntryName(int index) {
		String s;
		if (PlayerState.caughtSpecies[index]) {
			s = readString(207 + index);
		} else {
			s = readString(889);
		}
		return s;
	}

	public final String getTitle() {
		return readString(22);
	}

	/**
	 * 生成物品说明文字（名称、属性、价格）。
	 */
	public static final String[] describeItem(Item item) {
		String[] lines;
		(lines = new String[3])[0] = item.name;
		// Quality 3 on types up to 5 or from 9 adds a bonus line. Type 6 shows power as a count,
		// and type 7 shows quality/power, for example "(label:2/5)". Every other combination
		// returns just the name and price.
		if (item.subType == 3 && (item.type <= 5 || item.type >= 9)) {
			lines[1] = new StringBuffer().append('(').append(GameState.statLabels[0]).append('+').append(item.amount).append(')').toString();
		} else if (item.type == 6) {
			lines[1] = new StringBuffer().append('(').append(GameState.powerLabel).append(':').append(item.amount).append(')').toString();
		} else {
			if (item.type != 7) {
				// 无属性行时只返回名称和价格
				String[] shortLines;
				(shortLines = new String[2])[0] = lines[0];
				shortLines[1] = new StringBuffer().append(GameState.priceText).append(':').append(item.cost).toString();
				return shortLines;
			}
			lines[1] = new StringBuffer().append('(').append(GameState.powerLabel).append(':').append(item.subType).append("/").append(item.amount)
					.append(')').toString();
		}
		lines[2] = new StringBuffer().append(GameState.priceText).append(':').append(item.cost).toString();
		return lines;
	}
}
