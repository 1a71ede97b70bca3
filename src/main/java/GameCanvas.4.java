/*
 * Runs a two-town map screen and the building screens it opens, including a requirement shop and a
 * timing-bar fishing minigame. loadMode loads a town's images and labels, updateTown reads keys
 * each frame and, on OK, turns the cursor into a bit-coded place value in pendingValue.
 * releaseImages2 and resetState free resources and set exitRequested and pendingAction for the
 * outer loop. enterBuilding then loads a background and picks an init routine from buildingType.
 * Static fields such as townCursor, lastSelectedRow and the image arrays keep their values between
 * these screens.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Reads and writes fields and helpers it does not declare, such as viewX, viewY, clipWidth,
 * clipHeight, pendingValue, spareValue and mainCanvas, which come from Assets.
 */
public final class GameCanvas extends GameUtil {
    public static boolean hasMessage;
    public static String message;
    public static int screenMode;
    /**
     * Static, though it is often written through this; true after releaseImages2 or resetState is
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
     * Ten entries, five per town, read at i + lastSelectedRow * 5; 0 draws nothing, while 1 or 2
     * picks buttonImages[value - 1] and, in town 1, also opens that building without its quest
     * check.
     */
    public int[] questMarks;
    public int viewOffset = 0;
    /**
     * barTop, cursorX and cursorY hold the top, width and height of the framed panel below the
     * building background, computed in enterBuilding.
     */
    /**
     * Copied into hoverIndex when the shop intro starts and into pageIndex for each intro box; its
     * value picks the icon side.
     */
    private MenuWidget tradePanel;
    private MenuWidget helpPanel;
    /**
     * A value of 1 makes enterBuilding call findTargetEntry once and then sets it to -1.
     */
    private int pendingEntry;
    public static Image portraitImage;
    private static Image[] buttonImages;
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
    private MenuWidget popupPanel;
    private String[] columnLabels;
    private String[] longNames;
    /**
     * One row per shop phase with the required total level, score and gold, in that order.
     */
    private int[][] thresholds;
    /**
     * Not costs but colors: 0xff0000 where the player falls short of the matching threshold, 0
     * where it is met; the shop buys only when all three are 0.
     */
    private MenuWidget exitMenu;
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
    private int atkBonus;
    private int defBonus;
    private int bottomY;
    private int bonusRoll;
    private int hitCount2;
    private int fishRow;
    private Item attacker;
    private int[][] actionTable;
    public int hpCurrent;
    public int hpMax;
    public int levelCurrent;
    public int expCurrent;
    public int attackPower;
    public int defensePower;
    public int agilityPower;
    public int luckStat;
    public int activeFlags;
    public int markerGap;
    public int markerOffset;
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
    private static int[] damageTable;
    /**
     * Slot 2 receives the save summary string built in loadMode for town 0.
     */
    private static String[] buttonCaptions;

    /**
     * Clears the current building with resetState, which sets exitRequested false, and only then
     * calls releaseImages2, which sets it true with pendingAction equal to mode; swapping the two
     * would leave no exit pending.
     */
    private void setMode(int mode) {
        releaseResources();

        resetState(false, -1);

        this.releaseImages2(-1, true, mode); // Release the town screen's resources

        this.pendingValue = 3;
        this.lastSelectedRow = mode;
    }

    /**
     * A slot of -1 frees everything, including buttonImages, the marker image and exitMenu; any
     * other slot frees only the town images and labels, so buttonImages survives and the next
     * loadMode skips PlayerState.initGame.
     */
    private void releaseImages2(int slot, boolean exiting, int action) {
        GameState.stopMusic();

        if (slot == -1) {
            // Release shared navigation images
            buttonImages = null;

            // Release the town images
            townImages = null;
            debugOverlay = null;

            // Release the town label strings
            helpTexts = null;

            this.exitMenu = null;
        } else {
            // Release the images for the current view
            townImages = null;

            // Release the current screen's label strings
            helpTexts = null;
        }

        // Static field written through this; pendingAction changes only when exiting, so a
        // non-exiting call keeps the previous action.
        this.exitRequested = exiting;

        if (exiting) {
            this.pendingAction = action;
        }

        // Runs after the references are dropped so the freed images can be collected before the
        // next screen loads its own.
        System.gc();
    }

    private void loadMode(int mode) {
        GameState.stopMusic(); // Stop music before loading new resources

        // buttonImages doubles as the first-load flag: it is null at start and after a slot -1
        // release, and only then is the game state set up again.
        if (buttonImages == null) {
            PlayerState.initGame();

            char[] lang = {'\n', '0', '\r'};

            // lang has three elements, so this allocates two quest mark images, matching
            // questMarks values 1 and 2.
            buttonImages = new Image[lang.length - 1];

            loadImageSet("/i/quest_mark_", buttonImages);

            // A load failure is ignored and leaves the marker image null.
            try {
                debugOverlay = Image.createImage("/i/vil_p.png");
            } catch (Exception ex) {}
        }

        this.pendingValue = 3;
        this.lastSelectedRow = mode;
        this.spareValue = mode;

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

            if (!hasSave) {
                saveRecord("fishsave", 2, serializeSave());
            }

            // Rebuilt on every load of town 0, after the optional save, from the current level,
            // score, pendingValue, row and zoom.
            saveSlots[2] = buildSaveString(2, PlayerState.getTotalLevel(), PlayerState.getScore(), this.pendingValue, this.lastSelectedRow, PlayerState.zoomLevel);

            // Town 0 labels come from strings 158 to 162 and town 1 from 163 to 167; updateTown
            // reuses 163 + townCursor for its locked-building message.
            helpTexts = new String[] { readString(158), readString(159), readString(160), readString(161), readString(162) };
        } else {
            helpTexts = new String[] { readString(163), readString(164), readString(165), readString(166), readString(167) };
        }

        this.exitRequested = false;
        System.gc();
    }

    /** Handles key input on the town screen. */
    private void updateTown() {
        // Sets the HUD mode and restarts the town track for the current row on every call, unless
        // music is off.
        if (lastSelectedRow == 0) {
            GameState.hudMode = 2;
            if (!Engine.musicEnabled) {
                GameState.playScene(6, true);
            }
        } else if (lastSelectedRow == 1) {
            GameState.hudMode = 8;
            if (!Engine.musicEnabled) {
                GameState.playScene(2, true);
            }
        }
        // Keys 2 or 8 move one way and keys 1 or 4 the other, and both take priority over OK in
        // the same frame; the two rows map them in opposite directions.
        if (!canvas.isPressed(2) && !canvas.isPressed(8)) {
            if (!canvas.isPressed(1) && !canvas.isPressed(4)) {
                if (canvas.isPressed(OK)) {
                    int target = 0;
                    if (lastSelectedRow == 0) {
                        // Town 0 uses one bit per place above 0xff: cursor 0 to 4 gives 256, 512,
                        // 1024, 2048 and 4096. Town 1 sets 0x400 plus a low bit, e.g. cursor 3
                        // gives 0x408, so the mask below always yields 1024 there.
                        target = 256 << townCursor;
                    } else if (lastSelectedRow == 1) {
                        target = 0x400 | 1 << townCursor;
                    }
                    switch (target & 0xff00) {
                        case 256:
                        case 512:
                        case 2048:
                        case 4096:
                            // Frees all town resources and leaves with the cursor as
                            // pendingAction; pendingValue keeps the place bits for enterBuilding.
                            releaseImages2(-1, true, townCursor);
                            pendingValue = target;
                            GameState.hudMode = 3;
                            break;
                        case 1024:
                            if (lastSelectedRow == 0) {
                                // In town 0 the 1024 place (cursor 2) leaves with pendingAction 1,
                                // keeping buttonImages, and the cursor starts at 0.
                                releaseImages2(0, true, 1);
                                townCursor = 0;
                                break;
                            }
                            if (lastSelectedRow == 1) {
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
                                // An open place leaves with pendingValue 1024 plus its bit, e.g.
                                // 1032 for cursor 3; a closed one instead shows its name and
                                // string 93 in a popup and stays in town.
                                if (open != 0) {
                                    releaseImages2(-1, true, townCursor);
                                    pendingValue = 1024 + (1 << townCursor);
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
                    setAction(3);
                } else if (canvas.isKeyCodePressed(GameState.keyOk) && lastSelectedRow == 1) {
                    // Back works only in town 1; the cursor is set to 2 because in town 0 that is
                    // the place whose value is 1024, the one that leads to town 1.
                    releaseImages2(1, true, 0);
                    townCursor = 2;
                    System.gc();
                }
            } else {
                if (lastSelectedRow == 0) {
                    // Adding 4 then taking the result mod 5 steps back one, e.g. 0 + 4 = 4 and 3 +
                    // 4 = 7, which becomes 2.
                    townCursor += 4;
                } else if (lastSelectedRow == 1) {
                    townCursor++;
                }
                townCursor %= 5;
            }
        } else {
            if (lastSelectedRow == 0) {
                // Stepping forward wraps from 4 to 0 by the modulo below.
                townCursor++;
            } else if (lastSelectedRow == 1) {
                townCursor += 4;
            }
            townCursor %= 5;
        }
        if (canvas.isPressed(128)) {
            setAction(0);
        }
        // Clears the key state so each press is handled in one frame only.
        canvas.clearKeys();
    }

    /** Draws the town screen with its quest marks and the label of the selected place. */
    private void drawTown(Graphics canvas) {
        short[] marks = markerPositions[lastSelectedRow];
        // Anchor 17 is HCENTER | TOP, so each town image is centered on viewX at y 0, 50, 100 and
        // 150.
        for (int i = 0; i < townImages.length; i++) {
            canvas.drawImage(townImages[i], viewX, i * 50, 17);
        }
        if (lastSelectedRow == 1) {
            // In town 1 the cursor is shown by the marker image at the row 3 position, anchored by
            // its bottom center (33).
            canvas.drawImage(debugOverlay, markerPositions[3][townCursor], markerPositions[3][townCursor + 5], 33);
        }
        for (int i = 0; i < 5; i++) {
            if (questMarkers[i + lastSelectedRow * 5] >= 1) {
                // The offset frameCount % 4 >> 1 << 1 gives 0, 0, 2, 2 over four frames, so marks
                // bob by two pixels.
                canvas.drawImage(buttonImages[questMarkers[i + lastSelectedRow * 5] - 1], marks[i], marks[i + 5] - (GameState.frameCount % 4 >> 1 << 1), 33);
            }
        }
        int labelWidth = measureText(helpTexts[townCursor], 0);
        int unusedIndex = 0;
        short markX;
        if (lastSelectedRow == 0) {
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
            int unusedOffset = 0;
            int boxY;
            if (lastSelectedRow == 0) {
                // In town 0 the box sits two pixels below the mark but never lower than clipHeight
                // - 29; in town 1 it sits 50 pixels above the cursor marker.
                if ((boxY = marks[townCursor + 5] + 2) > clipHeight - 29) {
                    boxY = clipHeight - 29;
                }
            } else {
                boxY = markerPositions[3][townCursor + 5] - 50;
            }
            drawTiledFrame(canvas, boxX, boxY, labelWidth + 10, 20);
            TextLayout.drawText(canvas, helpTexts[townCursor], boxX + ((labelWidth >> 1) + 5), boxY - (TextLayout.lineHeight >> 1) + 8, 17, 0);
        }
        drawStatusBar(canvas, clipHeight - 10);
        drawStatusBar(canvas, true);
    }

    /** Draws the header strip and the progress bar at the bottom of the screen. */
    private void drawStatusBar(Graphics canvas, boolean visible) {
        int y = clipHeight;
        int unusedX = 0;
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
        this.backgroundKind = -1;
        this.activePanel = null;
        this.popupPanel = null;
        this.backMenu = null;
        this.titleImage = null;
        this.hasBackground = false;
        PlayerState.isLoaded = false;
        PlayerState.isSaving = false;
        clearShop();
        clearFishing();
        exitRequested = exiting;
        // As in releaseImages2, pendingAction is set only when exiting.
        if (exiting) {
            pendingAction = action;
        }
        System.gc();
    }

    /** Loads the background of the selected building and sets up its screen. */
    private void enterBuilding(int background) {
        // backgroundKind picks the portrait and -1 hides it; it is set per building type below.
        this.backgroundKind = -1;
        this.hasBackground = true;
        int base = 0;
        try {
            // Town 0 backgrounds are /i/bg_N with base 256, town 1 backgrounds are /i/center_bg_N
            // with base 1; pendingValue is rebuilt with the same bits updateTown used.
            if (lastSelectedRow == 0) {
                base = 256;
                pendingValue = 256 << townCursor;
                titleImage = Image.createImage(new StringBuffer().append("/i/bg_").append(background).append(".png").toString());
            } else if (lastSelectedRow == 1) {
                base = 1;
                pendingValue = 1024 + (1 << townCursor);
                titleImage = Image.createImage(new StringBuffer().append("/i/center_bg_").append(background).append(".png").toString());
            }
        } catch (Exception ex) {}
        // The panel starts 1/20 of the space below the background down, is 9/10 of the width wide
        // and fills that space minus 1/10. With clipWidth 240, clipHeight 320 and a 120 pixel
        // background: barTop 130, cursorX 216, cursorY 180.
        barTop = titleImage.getHeight() + (clipHeight - titleImage.getHeight()) / 20;
        cursorX = clipWidth - clipWidth / 10;
        cursorY = clipHeight - titleImage.getHeight() - (clipHeight - titleImage.getHeight()) / 10;
        // Town 1 gives 1, 2, 4, 8 or 16 and town 0 gives 256 to 4096; town 0 cursor 2 would give
        // 1024, which matches no case.
        menuType = base << townCursor;
        switch (menuType) {
            case 1:
            case 2:
            case 4:
            case 8:
            case 16:
                initRound();
                GameState.sceneIndex = 5;
                break;
            case 256:
                initRound();
                backgroundKind = 1;
                GameState.sceneIndex = 0;
                break;
            case 512:
                initRound();
                backgroundKind = 2;
                GameState.sceneIndex = 1;
                break;
            case 2048:
                initShop();
                backgroundKind = 3;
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
        } else if (menuType == 4096 && PlayerState.bonusB != 99) {
            // First visit to the fishing spot shows an introduction box
            int boxHeight = (TextLayout.lineHeight + GameState.rowSpacing) * 4;
            int boxY = clipHeight - boxHeight;
            // Setting fishIntroStep to 99 makes this introduction box appear only once.
            PlayerState.bonusB = 99;
            createButton(828, null, readString(828), null, boxY, clipWidth, boxHeight);
            GameState.hudMode = 7;
        } else if (backMenu != null) {
            // The shop intro runs while bonusC is not 99; subtracting 90 makes backgroundKind
            // negative, which hides the portrait and blocks the shop list until updateShop adds
            // the 90 back. For the shop, 3 becomes -87.
            if (menuType == 2048 && PlayerState.bonusC != 99) {
                barTop = titleImage.getHeight() + (clipHeight - titleImage.getHeight()) / 20;
                cursorX = clipWidth - clipWidth / 10;
                cursorY = clipHeight - titleImage.getHeight() - (clipHeight - titleImage.getHeight()) / 10;
                backgroundKind -= 90;
                getLabel(811 + PlayerState.bonusC++);
                GameState.hudMode = 7;
                advancing = true;
                hoverIndex = currentStage;
            } else {
                setScreen((GameUtil) backMenu);
            }
        }
        GameState.playScene(GameState.sceneIndex, true);
        // Cleared last so the exit set by the release before entry does not carry into the
        // building.
        exitRequested = false;
        System.gc();
    }

    /** Draws the building background, its frame and the portrait. */
    private void drawBackground(Graphics canvas, int color) {
        if (hasBackground) {
            canvas.setColor(color);
            canvas.fillRect(0, titleImage.getHeight(), clipWidth, clipHeight - titleImage.getHeight());
            MenuWidget.drawFramedBox(canvas, viewX - (cursorX >> 1), barTop, cursorX, cursorY, 4741542, 16777215, 0, 1);
            // Clearing it here makes the load below run again on each frame that has a background.
            portraitImage = null;
        }
        canvas.drawImage(titleImage, viewX, 0, 17);
        if (portraitImage == null) {
            portraitImage = loadIcon(backgroundKind);
        }
        if (backgroundKind >= 0) {
            // The portrait is bottom-anchored at the lower edge of the background and centered at
            // viewX >> 1.
            canvas.drawImage(portraitImage, viewX >> 1, titleImage.getHeight(), 33);
        }
    }

    private void drawBuilding(Graphics canvas) {
        drawBackground(canvas, 1056864);
    }

    /**
     * Index of the shown shop phase, 0 to 4, used for thresholds, longNames, columnLabels and the
     * marker.
     */
    private int lastPhase;

    public boolean advancing;

    /**
     * One row per shop phase with the required total level, score and gold; phase 0 requires
     * nothing.
     */
    private static int[][] levelExperience = {{0, 0, 0}, {20, 400, 2000}, {100, 800, 5000}, {140, 1500, 10000}, {240, 2000, 15000}};

    /**
     * Set true on a counted hit and false on a counted miss in handleFishingTap.
     */
    private boolean isSaving;
    private static Image frameImage;
    private static Image barImage;
    private Image[] panelFrames;

    /**
     * Position tested against the hit window in handleFishingTap.
     */
    private static int cameraX;

    /**
     * Taps are handled only while this is true; clearFishing resets it to false.
     */
    public static boolean isSoundMuted;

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

        this.lastPhase = 0;

        // Shares the static table rather than copying it, so it must not be written through this
        // field.
        this.thresholds = levelExperience;

        this.columnLabels = columnLabels;
        this.longNames = longNames;

        this.slotCosts = new int[3];

        // Colors are marked here once so the first frame is right; updateShop recomputes them
        // every frame after that.
        if (PlayerState.getTotalLevel() < this.thresholds[this.lastPhase][0]) {
            this.slotCosts[0] = 0xff0000;
        }

        if (PlayerState.getScore() < this.thresholds[this.lastPhase][1]) {
            this.slotCosts[1] = 0xff0000;
        }

        if (PlayerState.getGold() < thresholds[this.lastPhase][2]) {
            this.slotCosts[2] = 0xff0000;
        }

        // Snapshot taken on entry; drawShop compares it with the thresholds of the shown phase.
        GameCanvas.damageTable = new int[] {
            PlayerState.getTotalLevel(), PlayerState.getScore(), PlayerState.getGold()
        };

        // clearShop drops this image, so it is loaded again on each shop entry.
        if (GameCanvas.debugOverlay == null) {

            try {
                GameCanvas.debugOverlay = Image.createImage("/i/vil_p.png");
            } catch (Exception ex) {}

        }

        initRound();
    }

    /** Empties references and deallocates overhead for the Shop state. */
    private void clearShop() {
        this.thresholds = null;

        this.slotCosts = null;

        GameCanvas.damageTable = null;

        this.columnLabels = null;
        this.longNames = null;

        GameCanvas.debugOverlay = null;
    }

    /** Handles menu interactions and transitions inside the Shop mode. */
    private void updateShop() {
        // Intro step: while bonusC has not passed hoverIndex, each call shows the next message and
        // advances bonusC. With bonusC 0 the text is string 811 and the button id is 812, since
        // the increment happens between them.
        if (PlayerState.bonusC != 99 && PlayerState.bonusC <= this.hoverIndex) {
            Image icon = null; // Contextual display icon

            String optionText = getLabel(811 + (PlayerState.bonusC++));

            this.pageIndex = this.currentStage; // Determines whether the box is aligned to the left or right

            if (this.pageIndex != -1) {
                icon = loadIcon(this.pageIndex);
            }

            MenuWidget option = createButton(811 + PlayerState.bonusC, null, optionText, icon, this.barTop, this.cursorX, this.cursorY);

            // pageIndex 0 puts the icon right of center at viewX + viewX / 2, any other non -1
            // value to the left; with -1 the method returns before the vertical shift is applied.
            if (this.pageIndex != -1) {
                if (this.pageIndex == 0) {
                    option.iconOffsetX = viewX + (viewX >> 1) - clipWidth / 20;
                } else {
                    option.iconOffsetX = viewX - (viewX >> 1) - clipWidth / 20;
                }
            } else {
                return;
            }

            option.iconOffsetY -= (clipHeight - titleImage.getHeight()) / 20;
        } else {
            // Once the intro is past hoverIndex, the 90 taken in enterBuilding is restored, and
            // bonusC 99 stops the intro from running again.
            if (PlayerState.bonusC != 99 && PlayerState.bonusC > this.hoverIndex) {
                GameState.stopMusic();

                this.backgroundKind += 90;

                this.advancing = false;

                PlayerState.bonusC = 99;

                GameState.hudMode = 3;
                setScreen((GameUtil) this.backMenu); // Go to previous screen

                return;
            }

            // The list takes input only when backgroundKind is -1, i.e. not during the intro and
            // not after leaving it.
            if (this.backgroundKind == -1) {
                if (canvas.isPressed(1)) {
                    // Key 1 steps to the next phase and key 2 to the previous, each wrapping over
                    // the five longNames.
                    if (this.lastPhase >= this.longNames.length - 1) {
                        this.lastPhase = 0;
                    } else {
                        this.lastPhase += 1;
                    }
                } else if (canvas.isPressed(2)) {
                    if (this.lastPhase <= 0) {
                        this.lastPhase = this.longNames.length - 1;
                    } else {
                        this.lastPhase -= 1;
                    }
                }

                // Rechecked each frame so the colors follow the shown phase.
                if (PlayerState.getTotalLevel() < this.thresholds[this.lastPhase][0]) {
                    this.slotCosts[0] = 0xff0000;
                } else {
                    this.slotCosts[0] = 0;
                }

                if (PlayerState.getScore() < this.thresholds[this.lastPhase][1]) {
                    this.slotCosts[1] = 0xff0000;
                } else {
                    this.slotCosts[1] = 0;
                }

                if (PlayerState.getGold() < this.thresholds[this.lastPhase][2]) {
                    this.slotCosts[2] = 0xff0000;
                } else {
                    this.slotCosts[2] = 0;
                }

                if (canvas.isPressed(OK)) {
                    // All three requirements met: the phase's gold is taken, the building is left
                    // with the phase as pendingAction and pendingValue becomes 4; otherwise popup
                    // 830 is shown.
                    if (this.slotCosts[0] == 0 && this.slotCosts[1] == 0 && this.slotCosts[2] == 0) {
                        PlayerState.addGold(this.thresholds[this.lastPhase][2] * -1);

                        resetState(true, this.lastPhase);

                        this.pendingValue = 4;

                        return;
                    }

                    createOptionItem(null, readString(830), viewY, this, 2000, true);
                } else if (canvas.isPressed(64)) {
                    this.backgroundKind = 3;

                    setScreen((GameUtil) this.backMenu);
                }
            }
        }
    }

    // Marker image drawn on the town and shop screens
    private static Image debugOverlay;

    /** Renders the visuals for the Shop mode. */
    private void drawShop(Graphics canvas) {
        drawBackground(canvas, 1056864);

        // Screens 220 pixels tall or less get the panel area repainted in a second color and
        // tighter rows, 13 high with a 2 pixel gap.
        if (clipHeight <= 220) {
            canvas.setColor(66, 85, 173);
            canvas.fillRect(0, titleImage.getHeight(), clipWidth, clipHeight - titleImage.getHeight());
        }

        if (this.backgroundKind == -1) {
            short[] marks = markerPositions[2];
            canvas.drawImage(debugOverlay, marks[this.lastPhase], marks[this.lastPhase + 5], 33);

            int verticalCenter = 0;
            int lineHeight = 14; // How tall each line of the list is
            int margin = 3;

            int achievementH = 0;

            if (clipHeight <= 220) {
                lineHeight = 13;
                margin = 2;
            }
            int boxX = viewX - 85;
            // Six rows are centered in the space below the background: with rows of 14 and gaps of
            // 3 the block is 17 * 6 - 3 = 99 pixels high.
            int startY = titleImage.getHeight() + (clipHeight - titleImage.getHeight()) / 2 - (((lineHeight + margin) * 6) - margin) / 2;

            int drawY = 0;

            canvas.setColor(16, 32, 99);
            {
                MenuWidget.fillBox(canvas, boxX, startY, 170, lineHeight);
                // Row one is the phase name and row two the phase's entry from columnLabels 0 to
                // 4.
                TextLayout.drawText(canvas, this.longNames[this.lastPhase], viewX, startY + 2, 17, 1);

                drawY += lineHeight + margin;
            }

            MenuWidget.fillBox(canvas, boxX, startY + drawY, 170, lineHeight);
            TextLayout.drawText(canvas, this.columnLabels[this.lastPhase], viewX, startY + drawY + 2, 17, 1);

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
                    if (GameCanvas.damageTable[i - 1] < this.thresholds[this.lastPhase][i - 1]) {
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
                    TextLayout.drawText(canvas, Integer.toString(GameCanvas.damageTable[i - 1]), boxX + 76 + 6 + 39, y + 2, 24, 1);
                    TextLayout.drawText(canvas, Integer.toString(this.thresholds[this.lastPhase][i - 1]), boxX + 76 + 6 + 36 + 47, y + 2, 24, 1);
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
        GameCanvas.frameImage = this.titleImage;

        try {
            GameCanvas.barImage = Image.createImage("/i/bait_bar.png");
        } catch (Exception ex) {}

        this.panelFrames = new Image[3];
        loadImageSet("/i/bait_worm_", this.panelFrames);

        GameCanvas.baitImages = new Image[4];
        loadImageSet("/i/bait_p", GameCanvas.baitImages);

        this.missCount = 0;
        this.hitCount = 0;

        this.tapLocked = false;

        this.nextTickTime = -1;

        this.atkBonus = clipHeight - 17;

        this.fishRow = 0;

        // These fields hold fixed layout numbers during fishing; with clipHeight 320, bottomY and
        // levelCurrent both become 320 - 104 = 216.
        this.hpCurrent = 104;
        this.hpMax = 26;
        this.expCurrent = 120;
        this.defensePower = 52;
        this.attackPower = 6;
        this.extraCount = 33;
        this.agilityPower = 12;
        this.markerOffset = 15;
        this.mpCurrent = 20;

        this.defBonus = viewX;

        this.bottomY = clipHeight - this.hpCurrent;
        this.mpMax = 0;
        this.levelCurrent = clipHeight - this.hpCurrent;
    }

    /** Releases resources for the Fishing minigame. */
    private void clearFishing() {
        this.actionLog = null;
        GameCanvas.frameImage = null;
        GameCanvas.barImage = null;
        this.panelFrames = null;
        GameCanvas.baitImages = null;
        // Turning this off stops handleFishingTap from reacting until it is set again.
        GameCanvas.isSoundMuted = false;
        this.actionTable = null;
    }

    /** Handles user input during the fishing minigame. */
    private void handleFishingTap(int slot, int keyCode) {

        if (keyCode == OK && isSoundMuted) {

            canvas.clearKeys();

            // The hit window runs from the bar's left edge plus 7 to 15 pixels past that; with the
            // bar at 100 the window is 107 to 122, so cameraX 110 hits.
            int dir = this.actionTable[1][0] + 7;

            int unusedCount = 0;
            int result = -1;

            // A tap counts only when not locked and nextTickTime is not negative; the lock stops a
            // second tap from scoring in the same cycle.
            if (dir <= cameraX && dir + 15 >= cameraX && !this.tapLocked && this.nextTickTime >= 0) {
                this.tapLocked = true;

                result = 0;

                this.hitCount += 1;
                this.nextTickTime = this.barCycle - (BAIT_COOLDOWN / GameState.frameDelay);

                this.isSaving = true;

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

            else if (dir > cameraX || dir + 15 < cameraX) {
                if (!this.tapLocked && this.nextTickTime >= 0) {
                    this.isSaving = false;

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

        this.attacker = Item.create(3, 5, type, true);

        // Types 0 to 2 get randomRange(0, 3) + 1 and all higher types 1.
        if (type < 3) {
            this.bonusRoll = randomRange(0, 3) + 1;
        } else {
            this.bonusRoll = 1;
        }

        this.hitCount2 = this.attacker.id;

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
}
