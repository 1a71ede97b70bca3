/*
 * Runs a two-town map screen and the scenes reached from it: picking a town spot, an entry list
 * that checks level, experience and money against a requirement table, a numbered intro dialogue,
 * and a timing mini-game driven by a moving bar. enterTown loads the town strips, labels and quest
 * marks. handleInput moves townCursor and, on confirm, calls reloadTown to set exitRequested and
 * nextScene and picks currentScreen. loadBackground later rebuilds currentScreen and gameMode from
 * currentTown and townCursor and starts initBoss, initEntries or initBaitGame. resetState,
 * clearEntries and clearBaitGame drop what those loaded. Many fields are static, so their values
 * are shared by every instance.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiUtil extends MenuBase {

    /**
     * Cleared on each handleInput call; in loadBackground it only matters for gameMode 256, where
     * a true value stops the music from starting.
     */
    public static boolean skipIntro;
    public static String infoText;
    public static int cursorIndex;
    /**
     * exitRequested and nextScene are written together by reloadTown and resetState; nextScene
     * changes only when exit is true.
     */
    public static boolean exitRequested;
    /**
     * When true, enterTown skips writing the save on entering the first town.
     */
    public static boolean dirty;
    public static int nextScene;
    /**
     * Indexed as spot + currentTown * 5, so entries 0-4 belong to the first town and 5-9 to the
     * second; 1 or 2 selects quest mark image value - 1, and below 1 draws no mark.
     */
    public int[] itemFlags;
    public int dialogTextId = 0;
    /**
     * Highest questIntroStep that updateEnd still shows as a message; copied from messagePrefix
     * after loadBackground decodes the first intro message.
     */
    public int dialogEnd = 0;
    public int portraitId = 0;
    /**
     * angle2, boxY and ammo hold the dialog frame's width, height and top y, derived from the
     * header image; e.g. width 176, height 208 and a 60 px header give 172, 144 and 62.
     */
    public int angle2 = 0;
    public int boxY = 0;
    public int ammo = 0;
    public int messagePrefix;
    private MenuPanel headerPanel;
    private MenuPanel bottomButton;
    private MenuPanel backButton4;
    private MenuPanel ballSprite;
    private MenuPanel barrelSprite;
    private MenuPanel extraPanel;
    private MenuPanel sidePanel;
    private MenuPanel footerPanel;
    /**
     * When 1, loadBackground resets it to -1 and calls findTarget instead of showing any intro or
     * header menu.
     */
    private int pendingAction;
    public static Image backgroundImage;
    private static Image[] townImages;
    private static Image gameOverImage;
    private static Image[] digitImages;
    private String[] locationLabels;
    /**
     * Kept in 0..4 by the % 5 after each step in handleInput.
     */
    private static int townCursor;
    private static int currentTown;
    /**
     * Each row holds five x values followed by the five matching y values; rows 0 and 1 place the
     * spots of the two towns, row 2 places the icon in drawNamesPanel.
     */
    public static short[][] levelMaps = {{88, 85, 46, 54, 101, 7, 37, 25, 94, 111}, {8, 38, 63, 86, 104, 55, 14, 2, 22, 79},
            {15, 100, 96, 96, 22, 34, 31, 18, 6, 5}};
    /**
     * -1 means no portrait and lets updateEnd take list input; values 0 and up select the portrait
     * drawBackground shows. It is lowered by 90 while the intro runs and raised back after.
     */
    private int backgroundState;
    private boolean hasBackground;
    private Image backgroundImage2;
    private MenuPanel gameScreen;
    private MenuPanel boss;
    public MenuPanel activePanel;
    private String[] entryNames;
    private String[] entryDescriptions;
    /**
     * One row per spot, columns level, experience and money, matching the order of playerStats.
     */
    private int[][] entryRequirements;
    private static int[] playerStats;
    /**
     * Holds colours, not offsets: 0x00FF0000 where the player is below a requirement, 0 where it
     * is met; all three zero allows the purchase in updateEnd.
     */
    private int[] colOffsets;
    private int selectedSpot;
    public boolean finished;
    /**
     * Row 0 is all zero, so the first spot has no requirement; e.g. spot 2 needs level 100,
     * experience 800 and money 5000.
     */
    private static int[][] requirementTable = {{0, 0, 0}, {20, 400, 2000}, {100, 800, 5000}, {140, 1500, 10000}, {240, 2000, 15000}};
    private boolean dirty2;
    private static Image backdropImage;
    private static Image arrowImage;
    private Image[] catchImages;
    private static int barTargetX;
    public static boolean baitGameActive;
    private static Image[] baitImages;
    private int bonusX;
    private int bonusY;
    private int bonusCount;
    private boolean tapLocked;
    private int barSegment;
    private int barLimit;
    private int barBottom;
    private int baitX;
    private int baitY;
    private int attemptsLeft;
    private int fightOutcome;
    private int barCursor;
    private Item activeItem;
    /**
     * Built by rollLoot; row 0 is a 100 px span around centerX, row 1 the arrow image span used as
     * the hit window base, row 2 starts at 128 and is 21 px wide, row 3 stays zero.
     */
    private int[][] barPositions;
    public int panelHeight;
    public int bottomOffset;
    public int hitZoneX;
    public int deathCount;
    public int coinsTotal;
    public int iconSize;
    public int gemsTotal;
    public int textOffset;
    public int bestScore;
    public int bestLevel;
    public int bestTime;
    public int bestCombo;
    /**
     * Cumulative thresholds per bestCombo row; rollLoot takes the first index whose value is at
     * least the roll. Example row 0: a roll of 85 exceeds 70 but not 90, giving rank 1.
     */
    public static final int[][] dropChances = {{70, 90, 99, 100}, {20, 90, 98, 99, 100}, {10, 25, 95, 96, 97, 100}};
    public int gameMode;
    /**
     * Ten slots; handlePress fills the first null one with {score, 0}, and a result is dropped
     * when all are in use.
     */
    private int[][] effectSlots;
    public MenuPanel backScreen;
    private MenuPanel bossIcon;
    private int[] townRolls;
    private static String[] buttonLabels;

    /**
     * Index -1 also drops the quest marks, portrait image and boss icon, so enterTown reloads
     * them; any other index only drops the town strips and labels. The gc call frees the images
     * before the next scene loads its own.
     */
    private void reloadTown(int index, boolean exit, int scene) {
        GameCore.stopMusic();

        if (index == -1) {
            digitImages = null;
            townImages = null;
            gameOverImage = null;
            locationLabels = null;
            bossIcon = null;
        } else {
            townImages = null;
            locationLabels = null;
        }
        exitRequested = exit;
        if (exit) {
            nextScene = scene;
        }
        System.gc();
    }

    private void enterTown(int index) {
        GameCore.stopMusic();

        // Quest marks and the portrait image load once, guarded by digitImages, which only
        // reloadTown(-1, ...) clears.
        if (digitImages == null) {
            PlayerData.prepare();
            char[] prefix = new char[]{'\n', '0', '\r'};
            digitImages = new Image[2];
            loadImages("/i/quest_mark_", digitImages);
            try {
                gameOverImage = Image.createImage("/i/vil_p.png");
            } catch (Exception ignored) {
            }
        }

        currentScreen = 3;
        currentTown = index;
        lastTown = index;
        // itemFlags must be rebuilt before drawLevel reads it for the quest marks and handleInput
        // for unlocking.
        buildItemFlags();
        townImages = null;
        // Town strips are numbered index * 6 + i, so the first town uses 0-3 and the second 6-9.
        townImages = new Image[4];
        for (int i11 = 0; i11 < townImages.length; i11++) {
            townImages[i11] = loadImage("/i/town", index * 6 + i11);
        }

        if (index == 0) {
            // Five fresh values in 0..3 per visit to the first town.
            townRolls = new int[5];
            for (int i11 = 0; i11 < 5; i11++) {
                townRolls[i11] = randomInt(0, 3);
            }
            // save game here
            if (!dirty) {
                writeSave("fishsave", 2, toSaveBytes());
            }
            buttonLabels[2] = formatStatus(2, PlayerData.getLevel(), PlayerData.getExperience(), currentScreen, currentTown, PlayerData.currentArea);
            // The first town's labels use text ids 158-162, the second's 163-167; the locked-spot
            // popup reuses 163 + townCursor.
            locationLabels = new String[]{getText(158), getText(159), getText(160), getText(161), getText(162)};
        } else {
            locationLabels = new String[]{getText(163), getText(164), getText(165), getText(166), getText(167)};
        }

        exitRequested = false;
        System.gc();
    }

    private void handleInput() {
        skipIntro = false;
        // screenState and looping music are reapplied on every call, so each town keeps its own
        // track.
        if (currentTown == 0) {
            GameCore.screenState = 2;
            if (!Config.soundOff) {
                GameCore.playMusic(6, true);
            }
        } else if (currentTown == 1) {
            GameCore.screenState = 8;
            if (!Config.soundOff) {
                GameCore.playMusic(2, true);
            }
        }
        // Keys 2 and 8 step forward in the first town and back in the second, since adding 4
        // modulo 5 subtracts one; keys 1 and 4 do the reverse. Example: cursor 0 in the first town
        // with key 1 becomes 4.
        if (canvas.wasPressed(2) || canvas.wasPressed(8)) {
            if (currentTown == 0) {
                townCursor++;
            } else if (currentTown == 1) {
                townCursor += 4;
            }
            townCursor %= 5;
        } else if (canvas.wasPressed(1) || canvas.wasPressed(4)) {
            if (currentTown == 0) {
                townCursor += 4;
            } else if (currentTown == 1) {
                townCursor++;
            }
            townCursor %= 5;
        } else if (canvas.wasPressed(16)) {
            int sublevel = 0;
            if (currentTown == 0) {
                // In the first town the selection code is 256 << townCursor, giving 256, 512, 1024,
                // 2048 or 4096. In the second town it is 1024 | (1 << townCursor), so its high byte is
                // always 1024. Masking with 0xFF00 therefore sends every second-town location to
                // the 1024 case. Example: townCursor 3 there gives 1032, masked to 1024.
                sublevel = 256 << townCursor;
            } else if (currentTown == 1) {
                sublevel = 1024 | 1 << townCursor;
            }
            switch (sublevel & 0xFF00) {
                case 256:
                case 512:
                case 2048:
                case 4096:
                    // These first-town spots leave with nextScene equal to the cursor and
                    // currentScreen 256 << townCursor, e.g. spot 3 gives 2048.
                    reloadTown(-1, true, townCursor);
                    currentScreen = sublevel;
                    GameCore.screenState = 3;
                    break;
                case 1024:
                    if (currentTown == 0) {
                        // Spot 2 of the first town is the way into the second town, so it reloads
                        // into scene 1 and starts there at spot 0.
                        reloadTown(0, true, 1);
                        townCursor = 0;
                    } else if (currentTown == 1) {
                        GameCore.screenState = 3;
                        boolean unlocked = false;
                        // A flag of 1 or 2 on the second-town spot unlocks it; otherwise spots 1,
                        // 2 and 4 need levelProgress entries 13, 15 and 20 to equal 3, and spots 0
                        // and 3 fall to the default and are always open.
                        if (itemFlags[townCursor + 5] == 1 || itemFlags[townCursor + 5] == 2) {
                            unlocked = true;
                        }
                        if (!unlocked) {
                            switch (1 << townCursor) {
                                case 2:
                                    unlocked = PlayerData.levelProgress[13] == 3;
                                    break;
                                case 4:
                                    unlocked = PlayerData.levelProgress[15] == 3;
                                    break;
                                case 16:
                                    unlocked = PlayerData.levelProgress[20] == 3;
                                    break;
                                default:
                                    unlocked = true;
                                    break;
                            }
                        }
                        if (unlocked) {
                            reloadTown(-1, true, townCursor);
                            // This value must match the one loadBackground sets for the second
                            // town, 1024 + (1 << townCursor).
                            currentScreen = 1024 + (1 << townCursor);
                        } else {
                            // A locked spot stays on the map and shows its label joined to text 93
                            // with a backslash.
                            createTextItem(null, getText(163 + townCursor) + "\\" + getText(93), popupY, this, 2000, true);
                        }
                    }
                    break;
            }
        } else if (canvas.wasKeyPressed(GameCore.menuKey)) {
            buildMenu(3);
        } else if (canvas.wasKeyPressed(GameCore.backKey)) {
            if (currentTown == 1) {
                // Back in the second town returns to the first with the cursor on spot 2, the spot
                // that led here.
                reloadTown(1, true, 0);
                townCursor = 2;
                System.gc();
            }
        }
        // Checked apart from the chain above, so key 128 can open menu 0 in the same frame as
        // another key.
        if (canvas.wasPressed(128)) {
            buildMenu(0);
            backScreen.focusIndex = 5;
        }
        // Keys are cleared so the same presses are not handled again on the next call.
        canvas.clearKeys();
    }

    private void drawLevel(Graphics g) {
        int yOffset = 0;
        // Short displays shift the whole map up: under 143 px by 10, under 150 px by 5.
        if (GameCore.displayHeight < 143) {
            yOffset = -10;
        } else if (GameCore.displayHeight < 150) {
            yOffset = -5;
        }
        for (int i11 = 0; i11 < townImages.length; i11++) {
            // Each of the four strips is 40 px tall and drawn top-left aligned, one under the
            // other.
            g.drawImage(townImages[i11], 0, i11 * 40 + yOffset, 20);
        }
        // quest marks bob up and down with the frame counter
        int by = GameCore.frameCounter % 4;
        // frameCounter % 4 yields 0,1,2,3, mapped here to offsets 0,1,0,2.
        if (by % 2 == 0) {
            by = 0;
        } else if (by == 3) {
            by = 2;
        }
        short[] coords = levelMaps[currentTown];
        if (currentTown == 1) {
            // In the second town the portrait image marks the cursor spot, its bottom edge 60 px
            // below the spot's y.
            g.drawImage(gameOverImage, coords[townCursor], coords[townCursor + 5] + 60 + yOffset, 33);
        }
        for (int i11 = 0; i11 < 5; i11++) {
            if (itemFlags[i11 + currentTown * 5] < 1) {
                continue;
            }
            int b = coords[i11 + 5] + yOffset;
            // Clamped so marks near the top stay on screen.
            if (b < 0) {
                b = 0;
            }
            g.drawImage(digitImages[itemFlags[i11 + currentTown * 5] - 1], coords[i11], b + by, 17);
        }
        if (MenuBase.activeMenu == this) {
            int x = 0;
            x = coords[townCursor];
            int w, h = 0;
            // Labels longer than 20 characters get a fixed 126 px box 10 px taller; others get
            // text width plus 6, as h is still 0.
            if (locationLabels[townCursor].length() > 20) {
                h = 10;
                w = 126;
            } else {
                w = h + textWidth(locationLabels[townCursor], 0) + 6;
            }
            // The box is centred on the spot, then pushed inside the screen; e.g. x 100, w 50,
            // width 176 gives x 75. The else branch shifts x to the left edge as it tests.
            if (x - (w >> 1) + w >= width) {
                x = width - w;
            } else if ((x -= w >> 1) < 0) {
                x = 0;
            }
            // The box is raised by half the extra height and clamped to the top edge.
            int y = coords[townCursor + 5] - h / 2 + yOffset + 3;
            if (y < 0) {
                y = 0;
            }
            if (h == 10) {
                drawBox(g, x, y, 126, 15 + h);
            } else {
                drawBox(g, x, y, w, 15 + h);
            }
            FontUtil.drawWrapped(g, locationLabels[townCursor], x + (w >> 1) + 1, y + 2, 124, 17, 0, 0);
        }
        drawStatusBar(g, height - 10);
        drawFrame(g, true);
    }

    /**
     * The bar starts at x 20 and its width is the progress percentage of width - 22; e.g. width
     * 176 and 50% give 77 px.
     */
    private void drawFrame(Graphics g, boolean statsOnLevel) {
        int m = 10;
        int y = height - m;
        int sbw = width - 22;
        if (statsOnLevel) {
            drawStatusBar(g, y);
            MenuPanel.drawBorderedRect(g,
                    20,
                    y + 3,
                    PlayerData.getProgressPercent() * sbw / 100,
                    4,
                    2224963,
                    7536521,
                    47646, 1);
        }
    }

    /**
     * Clears every scene resource and both sub-game states, and ends any quest or dialogue flag,
     * before leaving the scene.
     */
    private void resetState(boolean exit, int nextLevel) {
        GameCore.stopMusic();
        backgroundState = -1;
        activePanel = null;
        boss = null;
        gameScreen = null;
        backgroundImage2 = null;
        hasBackground = false;
        PlayerData.questActive = false;
        PlayerData.dialogActive = false;
        clearEntries();
        clearBaitGame();
        exitRequested = exit;
        if (exit) {
            nextScene = nextLevel;
        }
        System.gc();
    }

    private void loadBackground(int levelType) {
        backgroundState = -1;
        hasBackground = true;
        int subLevel = 0;
        try {
            // currentScreen is rebuilt the same way handleInput set it, so both agree for each
            // town.
            if (currentTown == 0) {
                subLevel = 256;
                currentScreen = 256 << townCursor;
                backgroundImage2 = Image.createImage("/i/bg_" + levelType + ".png");
            } else if (currentTown == 1) {
                subLevel = 1;
                currentScreen = 1024 + (1 << townCursor);
                backgroundImage2 = Image.createImage("/i/center_bg_" + levelType + ".png");
            }
        } catch (Exception ignored) {
        }

        ammo = backgroundImage2.getHeight() + 2;
        angle2 = width - 4;
        boxY = height - backgroundImage2.getHeight() - 4;

        // The first town gives 256..4096 and the second 1..16, so one switch covers both; e.g.
        // first town, spot 3 gives 2048 (entry list), spot 4 gives 4096 (bait game without the
        // dialog frame). 1024 has no case.
        gameMode = (subLevel << townCursor);

        switch (gameMode) {
            case 1:
            case 2:
            case 4:
            case 8:
            case 16:
                initBoss();
                GameCore.musicIndex = 5;
                break;
            case 256:
                initBoss();
                backgroundState = 1;
                GameCore.musicIndex = 0;
                break;
            case 512:
                initBoss();
                backgroundState = 2;
                GameCore.musicIndex = 1;
                break;
            case 2048:
                initEntries();
                backgroundState = 3;
                GameCore.musicIndex = 3;
                break;
            case 4096:
                hasBackground = false;
                initBaitGame();
                GameCore.musicIndex = 4;
                break;
        }
        GameCore.musicChanged = true;
        // After setup only one of these runs: pendingAction, the one-time bait hint, the one-time
        // quest intro, or the header menu.
        if (pendingAction == 1) {
            pendingAction = -1;
            findTarget();
        } else if (gameMode == 4096
                && PlayerData.baitHintStep != 99) {
            // The hint panel is four text lines tall and sits against the bottom edge.
            int menuHeight = (FontUtil.lineHeight + GameCore.lineSpacing) * 4;
            int topMargin = height - menuHeight;
            // Setting 99 before creating the panel means the hint appears only once.
            PlayerData.baitHintStep = 99;
            createMenuItem(828, null, getText(828), null, topMargin, width, menuHeight);
            GameCore.screenState = 7;
        } else if (gameScreen != null) {
            if (gameMode == 2048
                    && PlayerData.questIntroStep != 99) {
                ammo = backgroundImage2.getHeight() + 2;
                angle2 = width - 4;
                boxY = height - backgroundImage2.getHeight() - 4;

                // Subtracting 90 keeps the portrait hidden during the intro, since drawBackground
                // draws it only at 0 or above; updateEnd adds 90 back, e.g. 3 to -87 to 3.
                backgroundState -= 90;
                decodeMessage(811 + (PlayerData.questIntroStep++));
                GameCore.screenState = 7;
                finished = true;
                dialogEnd = messagePrefix;
            } else {
                showHeaderMenu((MenuBase) gameScreen);
            }
        }
        // Music starts unless sound is off; in gameMode 256 skipIntro also holds it back.
        if (!Config.soundOff
                && (gameMode != 256 || !skipIntro)) {
            GameCore.playMusic(GameCore.musicIndex, true);
        }
        exitRequested = false;
        System.gc();
    }

    private void drawBackground(Graphics g, int color) {
        if (hasBackground) {
            g.setColor(color);
            // Fills the area under the header with the given colour, then frames the dialog box
            // from the ammo, angle2 and boxY geometry.
            g.fillRect(0, backgroundImage2.getHeight(), width, height - backgroundImage2.getHeight());
            // Frame
            MenuPanel.drawBorderedRect(g,
                    centerX - ((angle2) >> 1),
                    ammo,
                    angle2,
                    boxY,
                    4741542,
                    16777215,
                    0, 1);
            // Clearing it makes the check below fetch the portrait for the current backgroundState
            // on this frame.
            backgroundImage = null;
        }
        g.drawImage(backgroundImage2, centerX, 0, 17);
        if (backgroundImage == null) {
            backgroundImage = loadPortrait(backgroundState);
        }
        if (backgroundState >= 0) {
            // The portrait is centred at a quarter of the width, its bottom edge at the header's
            // bottom.
            g.drawImage(backgroundImage, (centerX) >> 1, backgroundImage2.getHeight(), 33);
        }
    }

    private void drawBackdrop(Graphics g) {
        drawBackground(g, 1056864);
    }

    private void initEntries() {
        // The first five names belong to the spots; entries 5-7 are the row labels drawNamesPanel
        // uses for level, experience and money.
        String[] names = {getText(128), getText(129), getText(130), getText(131), getText(132), getText(127), getText(125), getText(133)};
        String[] descriptions = {getText(140), getText(141), getText(142), getText(143), getText(144)};
        selectedSpot = 0;
        entryRequirements = requirementTable;
        entryNames = names;
        entryDescriptions = descriptions;

        colOffsets = new int[3];

        if (PlayerData.getLevel() < entryRequirements[selectedSpot][0]) {
            colOffsets[0] = 0x00FF0000;
        }
        if (PlayerData.getExperience() < entryRequirements[selectedSpot][1]) {
            colOffsets[1] = 0x00FF0000;
        }
        if (PlayerData.getMoney() < entryRequirements[selectedSpot][2]) {
            colOffsets[2] = 0x00FF0000;
        }

        // Snapshot in the same column order as requirementTable; drawNamesPanel compares against
        // it, while updateEnd reads live values.
        playerStats = new int[]{PlayerData.getLevel(), PlayerData.getExperience(), PlayerData.getMoney()};

        if (gameOverImage == null) {
            try {
                gameOverImage = Image.createImage("/i/vil_p.png");
            } catch (Exception ignored) {
            }
        }

        initBoss();
    }

    private void clearEntries() {
        entryRequirements = null;
        colOffsets = null;
        playerStats = null;
        entryNames = null;
        entryDescriptions = null;
        gameOverImage = null;
    }

    /**
     * Intro messages run while questIntroStep is at most dialogEnd, one message per call. Once
     * the step passes dialogEnd the intro ends and questIntroStep is pinned to 99, which every
     * branch treats as "done". The item list is handled only after that, and only while
     * backgroundState is -1.
     */
    private void updateEnd() {
        if (PlayerData.questIntroStep != 99
                && PlayerData.questIntroStep <= dialogEnd) {
            Object pending = null;
            Image portrait = null;
            // The step advances before the panel is made, so the panel id is one past the decoded
            // message id.
            String message = decodeMessage(811 + (PlayerData.questIntroStep++));
            portraitId = messagePrefix;
            if (portraitId != -1) {
                portrait = loadPortrait(portraitId);
            }
            MenuPanel panel = createMenuItem(811 + PlayerData.questIntroStep,
                    null,
                    message,
                    portrait,
                    this.ammo,
                    angle2,
                    boxY);
            if (portraitId != -1) {
                // Portrait 0 sits in the right half, others in the left, both moved left by width
                // / 20; e.g. width 176 gives x 124 or 36.
                if (portraitId == 0) {
                    panel.imageX = centerX + (centerX >> 1) - width / 20;
                } else {
                    panel.imageX = centerX - (centerX >> 1) - width / 20;
                }
                // Raises the portrait by a twentieth of the area below the header.
                panel.imageY -= (height - backgroundImage2.getHeight()) / 20;
            }
        } else if (PlayerData.questIntroStep != 99
                && PlayerData.questIntroStep > dialogEnd) {
            GameCore.stopMusic();
            backgroundState += 90;
            finished = false;
            PlayerData.questIntroStep = 99;
            GameCore.screenState = 3;
            showHeaderMenu((MenuBase) gameScreen);
        } else if (backgroundState == -1) {
            // Keys 1 and 2 cycle through the five spots with wraparound; its length bounds
            // selectedSpot.
            if (canvas.wasPressed(1)) {
                if (selectedSpot >= entryDescriptions.length - 1) {
                    selectedSpot = 0;
                } else {
                    selectedSpot++;
                }
            } else if (canvas.wasPressed(2)) {
                if (selectedSpot <= 0) {
                    selectedSpot = entryDescriptions.length - 1;
                } else {
                    selectedSpot--;
                }
            }
            // Colours are recomputed every call so they follow the newly selected spot.
            if (PlayerData.getLevel() < entryRequirements[selectedSpot][0]) {
                colOffsets[0] = 0x00FF0000;
            } else {
                colOffsets[0] = 0;
            }
            if (PlayerData.getExperience() < entryRequirements[selectedSpot][1]) {
                colOffsets[1] = 0x00FF0000;
            } else {
                colOffsets[1] = 0;
            }
            if (PlayerData.getMoney() < entryRequirements[selectedSpot][2]) {
                colOffsets[2] = 0x00FF0000;
            } else {
                colOffsets[2] = 0;
            }

            if (canvas.wasPressed(16)) {
                if (colOffsets[0] == 0
                        && colOffsets[1] == 0
                        && colOffsets[2] == 0) {
                    // Only the money requirement is deducted; level and experience are only
                    // checked. The scene then exits with nextScene equal to the spot.
                    PlayerData.addMoney(entryRequirements[selectedSpot][2] * -1);
                    resetState(true, selectedSpot);
                    currentScreen = 4;
                } else {
                    createTextItem(null, getText(830), popupY, this, 2000, true);
                }
            } else if (canvas.wasPressed(64)) {
                // Restoring 3 brings the portrait back and stops the list from taking input until
                // backgroundState is -1 again.
                backgroundState = 3;
                showHeaderMenu((MenuBase) gameScreen);
            }
        }
    }

    private void drawNamesPanel(Graphics g) {
        short iconXleft, iconYtop;

        drawBackground(g, 1056864);
        // On displays up to 220 px the area below the header is refilled with a different blue
        // over drawBackground's fill.
        if (height <= 220) {
            g.setColor(66, 85, 173);
            g.fillRect(0, backgroundImage2.getHeight(), width, height - backgroundImage2.getHeight());
        }

        short[] coords = levelMaps[2];

        if (backgroundState == -1) {
            // item icon
            iconXleft = coords[selectedSpot];
            iconYtop = coords[selectedSpot + 5];
            g.setColor(16777215);
            // A 23 px outline around a 22 px cell; the clip keeps the portrait image inside the
            // cell, then a clip twice the screen size in each direction lifts it.
            g.drawRect(iconXleft - 1, iconYtop - 1, 23, 23);
            g.setClip(iconXleft, iconYtop, 22, 22);
            g.setColor(17, 34, 102);
            g.fillRect(iconXleft, iconYtop, 22, 22);
            g.drawImage(gameOverImage, iconXleft + 2, iconYtop, 20);
            g.setClip(-width, -height, width << 1, height << 1);
            int y = 0;
            int nameOffset = 0;
            int rectX = 0;
            // Five rows below 155 px display height, six up to 309; e.g. height 208, header 60,
            // six rows put panelY at 60 + 74 - 38 + 1 = 97.
            int rows = 5 + GameCore.displayHeight / 155;
            int panelX = V_CENTER_OFFSET();
            int panelY = backgroundImage2.getHeight() + (height - backgroundImage2.getHeight()) / 2 - (13 * rows - 1) / 2 + 1;
            int iconX = 0;
            g.setColor(16, 32, 99);
            MenuPanel.fillBeveledRect(g, panelX, panelY, 128, 12);
            FontUtil.drawText(g, entryDescriptions[selectedSpot], centerX, panelY + 1, 17, 1);
            int rowOffset = 13;
            // The name line appears only when the extra row exists, and pushes the requirement
            // rows down by 13.
            if (GameCore.displayHeight > 155) {
                MenuPanel.fillBeveledRect(g, panelX, panelY + 13, 128, 12);
                FontUtil.drawText(g, entryNames[selectedSpot], centerX, panelY + 13 + 1, 17, 1);
                rowOffset = 26;
            }
            // Row 0 shows text 11 as a heading; rows 1-3 show a label and the requirement, with
            // the value cell red when the snapshot is below it.
            for (int count = 0; count < 4; count++) {
                int rowY = panelY + rowOffset;
                g.setColor(16, 32, 99);
                MenuPanel.fillBeveledRect(g, panelX + 84, rowY, 43, 12);
                if (count == 0) {
                    FontUtil.drawText(g, GameCore.texts[11], panelX + 87 + 18, rowY + 1, 17, 1);
                } else {
                    if (playerStats[count - 1] < entryRequirements[selectedSpot][count - 1]) {
                        g.setColor(16711680);
                        MenuPanel.fillBeveledRect(g, panelX + 84, rowY, 43, 12);
                    }
                    g.setColor(16, 32, 99);
                    MenuPanel.fillBeveledRect(g, panelX + 1, rowY, 82, 12);
                    FontUtil.drawText(g, entryNames[5 + count - 1], panelX + 41, rowY + 1, 17, 1);
                    FontUtil.drawText(g, Integer.toString(entryRequirements[selectedSpot][count - 1]), panelX + 87 + 36 - 2, rowY + 1, 24, 1);
                }
                rowOffset += 13;
            }
        }
    }

    /**
     * Left x of the 128 px panel centred on the screen.
     */
    private int V_CENTER_OFFSET() {
        return centerX - 64;
    }

    private void initBaitGame() {
        barSegment = 25;
        // Three segments of 25 give a limit of 75, the base that handlePress lowers by 1000 /
        // frameRate.
        barLimit = barSegment * 3;
        effectSlots = new int[10][];
        backdropImage = backgroundImage2;
        try {
            arrowImage = Image.createImage("/i/bait_bar.png");
        } catch (Exception ignored) {
        }
        catchImages = new Image[3];
        loadImages("/i/bait_worm_", catchImages);
        baitImages = new Image[4];
        loadImages("/i/bait_p", baitImages);
        bonusCount = 0;
        bonusX = 0;
        tapLocked = false;
        // handlePress ignores presses while bonusY is negative, and it starts at -1.
        bonusY = -1;
        barBottom = height - 17;
        barCursor = 0;
        panelHeight = 83;
        bottomOffset = 28;
        hitZoneX = 83;
        iconSize = 36;
        gemsTotal = 4;
        textOffset = 21;
        bestScore = 8;
        bestLevel = 9;
        bestTime = 14;
        baitX = centerX;
        baitY = height - panelHeight;
        deathCount = 0;
        coinsTotal = height - panelHeight;
    }

    private void clearBaitGame() {
        effectSlots = null;
        backdropImage = null;
        arrowImage = null;
        catchImages = null;
        baitImages = null;
        baitGameActive = false;
        barPositions = null;
    }

    private void handlePress(int x, int y) {
        // Acts only on key 16 while the bait game is active; x is not read.
        if (y == 16 && baitGameActive) {
            canvas.clearKeys();
            int type = this.barPositions[1][0] + 7;
            int hits = 0;
            int score = -1;
            // A hit needs barTargetX inside the 15 px window starting 7 px right of the arrow's
            // left edge. Only one result is taken per round: tapLocked and a negative bonusY
            // both block further presses.
            if (type <= barTargetX
                    && type + 15 >= barTargetX
                    && !this.tapLocked
                    && this.bonusY >= 0) // victory
            {
                this.tapLocked = true;
                score = 0;
                this.bonusX++;
                // e.g. at 20 frames per second bonusY becomes 75 - 50 = 25.
                this.bonusY = this.barLimit - 1000 / GameCore.frameRate;
                this.dirty2 = true;
                // The first two hits play sound 4; the third and later play sound 6.
                if (this.bonusX < 3) {
                    GameCore.playSound(4);
                } else {
                    GameCore.playSound(6);
                }
                // Repaints at once so the hit shows before the next frame.
                canvas.redraw();
                canvas.serviceRepaints();
            } else if ((type > barTargetX
                    || type + 15 < barTargetX)
                    && !this.tapLocked
                    && this.bonusY >= 0) // lose
            {
                this.dirty2 = false;
                // Only the first two misses are recorded; after that a miss leaves score at -1 and
                // changes no state.
                if (this.bonusCount < 2) {
                    score = 1;
                    this.tapLocked = true;
                    this.bonusCount++;
                    this.bonusY = this.barLimit - 1000 / GameCore.frameRate;

                    GameCore.playSound(5);
                }
            }

            if (score != -1) {
                for (int i11 = 0; i11 < this.effectSlots.length; i11++) {
                    if (this.effectSlots[i11] == null) {
                        this.effectSlots[i11] = new int[2];
                        this.effectSlots[i11][0] = score;
                        this.effectSlots[i11][1] = 0;
                        return;
                    }
                }
            }
        }
    }

    private void rollLoot() {
        int ranks = 0;
        // Example with bestCombo 1: a roll of 95 passes 20 and 90 but not 98, giving rank 2.
        int randTier = randomInt(0, 100) + 1;
        for (int i11 = 0; i11 < dropChances[bestCombo].length; i11++) {
            if (randTier <= dropChances[bestCombo][i11]) {
                ranks = i11;
                break;
            }
        }
        activeItem = Item.create(3, 5, ranks, true);

        // Ranks below 3 get randomInt(0, 3) + 1 attempts; higher ranks get one.
        if (ranks < 3) {
            attemptsLeft = randomInt(0, 3) + 1;
        } else {
            attemptsLeft = 1;
        }
        fightOutcome = activeItem.grade;
        barPositions = new int[4][4];
        this.barPositions[0][0] = this.centerX - 50;
        this.barPositions[0][1] = this.centerX + 49;
        this.barPositions[0][2] = 0;
        this.barPositions[0][3] = 0;
        // The arrow span is centred on the screen; handlePress measures its hit window from this
        // left edge plus 7.
        this.barPositions[1][0] = this.centerX - (arrowImage.getWidth() >> 1);
        this.barPositions[1][1] = this.centerX + (arrowImage.getWidth() >> 1);
        this.barPositions[1][2] = 0;
        this.barPositions[1][3] = 0;
        this.barPositions[2][0] = 128;
        this.barPositions[2][1] = this.barPositions[2][0] + 21;
        this.barPositions[2][2] = 0;
        this.barPositions[2][3] = 0;
    }
}
