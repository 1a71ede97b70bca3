/*
 * Runs a fishing mini-game screen. updateInput steers a cursor over the water and, once a cast is
 * accepted, drives a catch bar whose edges, marker and bouncing sprite move each tick.
 * drawFishingScene paints whichever phase is active from the same fields. The static flag
 * isSoundMuted selects the phase for both methods, and actionTable holds the moving bar geometry
 * they share. buildMenus builds the menu panels and a price grid read from a data file. loadStage
 * performs one loading step per call, so callers repeat it until saveStage returns to 0.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends GameUtil {
    /**
     * Palettes indexed by stage; entry 1 and the entry for the current stageId are passed together
     * to createPalettedImage for the wave images.
     */
    /**
     * One table per displayMode; loadStage copies the selected one into expTable.
     */

    private static int rewardExp;
    private static int rewardItem;
    private static boolean isVictory;
    public static int[][] expTable;
    /**
     * Filled by buildMenus with one chosen column of each record in the sell data file, indexed by
     * the file's three dimensions.
     */
    private int[][][] cellGrid;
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
    private static Item[] activeEnemies = new Item[10];
    private static boolean chargeStarted;
    private static Image[] gaugeImages;
    private static int beamX;
    private static int beamY;
    private static Image[] hudImages;
    /**
     * X of the sprite that bounces between the catch bar edges; cameraY holds its baseline.
     */
    private static int cameraY;
    /**
     * Selects the phase: false while aiming the cast, true while the catch bar runs; updateInput
     * and drawFishingScene both branch on it.
     */
    private static Image[] frameImages;
    public static int highScore;
    public static int lowScore;
    /**
     * Current loadStage step, 0 to 9; 0 also means no load is in progress.
     */
    public static int saveStage;
    /**
     * Loading progress set after each step, rising from 10 to 100.
     */
    public static int maxLevel;
    public static int difficultyLevel;


    public int difficulty;
    /**
     * Top of the water area, clipHeight minus hpCurrent; updateInput adds attackPower,
     * agilityPower or markerOffset to it to form depth band boundaries and restores it afterwards.
     */
    /**
     * Used by updateInput as a scratch left-edge limit and reset to 0 after each move.
     */
    public int mpMax;
    public int mpCurrent;
    private MenuWidget confirmMenu;
    private Item[] bossSprites;
    private Item[] hitTargets;
    private int pathLength;
    private Image bannerImage;
    private int[] meterDelay;
    private Image frameOverlay;
    private Image arrowImage;
    private int autoTimer;
    private int autoCount;
    private int blinkTimer;
    private int blinkType;
    private int blinkLimit;
    private int blinkCount;
    private int maxGauge;
    private int bankBalance;
    private int baseY;
    /**
     * Cleared on every catch tick; while set, drawFishingScene uses panel frame 2 for the bouncing
     * sprite.
     */
    /**
     * While set, the catch bar stops moving; if it is still clear when a cycle ends, the catch
     * ends.
     */
    private boolean isEquipping;
    private boolean isCritical;
    /**
     * Ticks counted in the catch phase; compared with barCycle, set negative for a pause, and -1
     * once the catch ends.
     */
    /**
     * Misses within one catch; two end it, as do three hits in hitCount.
     */
    /**
     * Above 0 the bar edges widen and narrow; at 2 the sprite speed also turns random once fishRow
     * passes 5000.
     */
    /**
     * Milliseconds of frameDelay gathered while hitCount2 is 2.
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
    private int[][] cellTable;
    private int[][] cellTableAlt;
    /**
     * Catch cycle length in ticks, three times barTravel: 75, 60 or 45 for the three spot tiers.
     */
    /**
     * Baseline y of the catch bar; the bar box spans the 17 pixels above it.
     */
    /**
     * Cursor x while aiming; bottomY is its y.
     */
    /**
     * Set to 1 in loadStage step 0 when the clock minute is 40 or more.
     */
    private int timeBonus;
    private int cursorRow;

    /**
     * Moves the cursor over the fishing spot; once a cast is made, runs the catch bar mini-game.
     */
    private void updateInput() {

        // Aiming phase: direction keys move the cursor (defBonus, bottomY) in 6-pixel steps, and
        // key 16 casts.
        if (!isSoundMuted) {
            // When tryUnlock reports true, nothing else runs this call.
            if (tryUnlock()) {
                return;
            }
            GameState.hudMode = 8;
            if (canvas.isPressed(8) || canvas.isHeld(8)) {
                // Refuses the step when the moved x plus 7 would reach clipWidth.
                if (defBonus + 6 + 7 >= clipWidth) {
                    return;
                }
                defBonus += 6;
                return;
            }
            if (canvas.isPressed(4) || canvas.isHeld(4)) {
                // Picks the left limit for the cursor's depth band: the shallowest band (bottomY
                // below levelCurrent+attackPower) uses expCurrent, then defensePower, then
                // extraCount, and the deepest band 0; e.g. with levelCurrent 100 and attackPower
                // 20, bottomY 110 uses expCurrent.
                if (bottomY < levelCurrent + attackPower) {
                    mpMax = expCurrent;
                } else if (bottomY >= (levelCurrent + attackPower) && bottomY < (levelCurrent + agilityPower)) {
                    mpMax = defensePower;
                } else if (bottomY >= (levelCurrent + agilityPower) && bottomY < (levelCurrent + markerOffset)) {
                    mpMax = extraCount;
                } else if (bottomY >= (levelCurrent + markerOffset)) {
                    mpMax = 0;
                }
                // The cursor moves left only while x minus 13 stays beyond the band limit.
                if (defBonus - 13 > mpMax) {
                    defBonus -= 6;
                }
                // mpMax carries the limit for this call only.
                mpMax = 0;
                return;
            }
            if (canvas.isPressed(2) || canvas.isHeld(2)) {
                // The cursor bottom stops 14 pixels above clipHeight.
                if (bottomY >= clipHeight - 14) {
                    return;
                }
                bottomY += 6;
                return;
            }
            if (canvas.isPressed(1) || canvas.isHeld(1)) {
                // The rise limit starts at the water top; when the cursor is in a band and x minus
                // 13 lies inside that band's span, the limit becomes the band's lower boundary, so
                // the cursor cannot climb further there.
                levelCurrent = clipHeight - hpCurrent;
                if (bottomY < (levelCurrent + attackPower) && defBonus - 13 < expCurrent && defBonus - 13 > defensePower) {
                    levelCurrent += attackPower;
                } else if (bottomY >= (levelCurrent + attackPower) && bottomY < (levelCurrent + agilityPower) && defBonus - 13 <= defensePower && defBonus - 13 > extraCount) {
                    levelCurrent += agilityPower;
                } else if (bottomY >= (levelCurrent + agilityPower) && bottomY < (levelCurrent + markerOffset) && defBonus - 13 <= extraCount && defBonus - 13 >= -10) {
                    levelCurrent += markerOffset;
                }
                if (bottomY > levelCurrent) {
                    bottomY -= 6;
                }
                // Restores levelCurrent because it also serves as the base for the band tests.
                levelCurrent = clipHeight - hpCurrent;
                return;
            }
            // Casting: the spot tier depends on where the cursor is, and deeper tiers need a
            // higher total level.
            if (canvas.isPressed(16)) {
                GameState.hudMode = 1;
                boolean rageQuit = true;
                fishingLevel = 0;
                barTravel = 25;
                // Tier 1 (x at least hpMax, above clipHeight minus mpCurrent) gives barTravel 20
                // and needs total level 100; tier 2 (x non-negative, at or below that line) gives
                // 15 and needs 200; otherwise tier 0 keeps 25 with no requirement.
                if (defBonus >= hpMax && bottomY < clipHeight - mpCurrent) {
                    barTravel = 20;
                    rageQuit = PlayerState.getTotalLevel() >= 100;
                    fishingLevel = 1;
                } else if (defBonus >= 0 && bottomY >= clipHeight - mpCurrent) {
                    barTravel = 15;
                    rageQuit = PlayerState.getTotalLevel() >= 200;
                    fishingLevel = 2;
                }
                // E.g. tier 1 gives 20 * 3 = 60 ticks per catch cycle.
                barCycle = barTravel * 3;
                if (rageQuit) {
                    rollCatch();
                    isEquipping = false;
                    missCount = 0;
                    hitCount = 0;
                    nextTickTime = 0;
                    // The sprite starts at speed 6 moving opposite to the randomly chosen marker
                    // direction; cameraX is offset from viewX only when the sprite direction is 1.
                    actionTable[2][0] = 6;
                    actionTable[1][2] = randomBelow(2);
                    actionTable[2][2] = (actionTable[1][2] == 0) ? 1 : 0;
                    // Switches both updateInput and drawFishingScene to the catch phase.
                    isSoundMuted = true;
                    cameraX = viewX + randomBelow(15) * actionTable[2][2];
                    cameraY = atkBonus;
                    return;
                } else {
                    // Total level too low for this tier: shows text 94 for 2000 and stays in the
                    // aiming phase.
                    createOptionItem(null, readString(94), viewY, this, 2000, true);
                }
                return;
            }
            if (canvas.isPressed(128)) {
                setAction(0);
                return;
            }
            if (canvas.isPressed(64)) {
                setMode(0);
                return;
            }
            // The right soft key stops music before setAction(3).
            if (canvas.isKeyCodePressed(GameState.keyRightSoft)) {
                GameState.stopMusic();
                setAction(3);
            }
            return;
        } else {
            // Bar motion runs only while isEquipping is clear; setting it freezes edges, marker
            // and sprite.
            if (!isEquipping) {
                if (hitCount2 > 0) {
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
                isSaving = false;
                // The sprite bounces between the edges with an 11-pixel inset, moving
                // actionTable[2][0] pixels per tick.
                if (actionTable[2][2] == 0) {
                    cameraX += actionTable[2][0];
                    if (cameraX >= actionTable[0][1] - 11) {
                        actionTable[2][2] = 1;
                        cameraX = actionTable[0][1] - 11;
                    }
                } else {
                    cameraX -= actionTable[2][0];
                    if (cameraX - 11 <= actionTable[0][0]) {
                        actionTable[2][2] = 0;
                        cameraX = actionTable[0][0] + 11;
                    }
                }
                // Once fishRow passes 5000 ms, the sprite speed is re-rolled as 6 plus
                // randomBelow(5) on every tick.
                if (hitCount2 == 2) {
                    fishRow += GameState.frameDelay;
                    if (fishRow >= 5000) {
                        actionTable[2][0] = 6 + randomBelow(5);
                    }
                }
            }
            // The post-increment compares the old count, so with barCycle 60 and a start at 0 the
            // 61st call ends the cycle.
            if (nextTickTime++ >= barCycle && nextTickTime != -1) {
                // The catch ends if isEquipping was never set during the cycle, after 3 hits, or
                // after 2 misses; otherwise another cycle starts.
                if (!isEquipping || hitCount >= 3 || missCount >= 2) {
                    nextTickTime = -1;
                    isSoundMuted = false;
                    if (hitCount >= 3) {
                        // Three hits add attacker with quantity bonusRoll and show text 290 plus
                        // hitCount2 with the amount, or text 85 when addToItemList returns false.
                        attacker.count = bonusRoll;
                        isCritical = PlayerState.addToItemList(attacker);
                        if (isCritical) {
                            createOptionItem(null, new StringBuffer().append(readString(290 + hitCount2)).append(':').append(bonusRoll).toString(), viewY, this, 2000, true);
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
                isEquipping = false;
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
        if (isSoundMuted) {
            // frameCount % 4 / 2 yields 0, 0, 1, 1, so each bait frame holds for two frames with
            // its own x adjustment.
            int frameIndex = GameState.frameCount % 4 / 2;
            byte[] adjustments = {17, 12};
            g.drawImage(baitImages[frameIndex], defBonus - adjustments[frameIndex], bottomY - 35, 20);
            g.setColor(220, 170, 99);
            // The bar box spans actionTable[0][0] to [0][1] and the 17 pixels above atkBonus, with
            // an inner and an outer outline.
            g.fillRoundRect(actionTable[0][0], atkBonus - 17, actionTable[0][1] - actionTable[0][0], 17, 5, 5);
            g.setColor(33, 158, 132);
            g.drawRoundRect(actionTable[0][0] + 1, atkBonus - 16, (actionTable[0][1] - actionTable[0][0]) - 3, 14, 5, 5);
            g.setColor(8, 85, 66);
            g.drawRoundRect(actionTable[0][0], atkBonus - 17, (actionTable[0][1] - actionTable[0][0]) - 1, 16, 5, 5);
            int panelIndex = GameState.frameToggle;
            if (isSaving) {
                panelIndex = 2;
            }
            // The panel frame follows frameToggle, or 2 while isSaving; the sprite direction and
            // 11 are passed to drawTiled.
            drawTiled(g, cameraX, cameraY - panelFrames[panelIndex].getHeight() - 2, panelFrames[panelIndex], actionTable[2][2], 11, 0);
            // Anchor 20 is TOP|LEFT; the marker sits 37 pixels above atkBonus.
            g.drawImage(barImage, actionTable[1][0], atkBonus - 17 - 20, 20);
            // Values rise above the bar and disappear after a few frames
            for (int i = 0; i < actionLog.length; i++) {
                if (actionLog[i] != null) {
                    // Each pass raises the value 10 pixels, so an entry added with rise 0 shows
                    // for 5 frames before it is cleared.
                    drawIcon(g, actionLog[i][0], actionTable[1][0] + 20, atkBonus - actionLog[i][1]);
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
            g.drawImage(baitImages[2 + frameIndex], defBonus - adjustments[frameIndex << 1], bottomY - adjustments[(frameIndex << 1) + 1], 20);
            drawStatusBar(g, false);
        }
    }

    /**
     * Builds the menu panels for the current activeFlags and, for flags other than 256, 2048 and
     * 512, loads one column of the sell data into cellGrid.
     */
    private void initRound() {
        String[] arr = null;
        // Flags 256 and 2048 choose five- and three-entry lists; any other value gets a third
        // three-entry list.
        if (menuType == 256) {
            arr = new String[]{readString(22), readString(28), readString(25), readString(26), readString(27)};
        } else if (menuType == 2048) {
            arr = new String[]{readString(22), readString(23), readString(27)};
        } else {
            arr = new String[]{readString(22), readString(24), readString(27)};
            if (menuType != 512) {
                // Column kept from each sell record: 0 by default, 1 for flag 4, 2 for flag 16.
                cursorRow = 0;
                if (menuType == 4) {
                    cursorRow = 1;
                } else if (menuType == 16) {
                    cursorRow = 2;
                }
                InputStream in = null;
                // Any read failure is swallowed, leaving cellGrid with whatever was filled; the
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
                    cellGrid = new int[len2][len3][len4];
                    int[] buf = new int[len1];
                    for (int d1 = 0; d1 < len2; d1++) {
                        for (int d2 = 0; d2 < len3; d2++) {
                            for (int d3 = 0; d3 < len4; d3++) {
                                for (int d4 = 0; d4 < buf.length; d4++) {
                                    buf[d4] = GameUtil.readInt(in);
                                }
                                // Every record is read in full so the stream stays aligned, but
                                // only the cursorRow entry is kept; e.g. with 3-int records and
                                // flag 16, the third int of each lands in cellGrid.
                                cellGrid[d1][d2][d3] = buf[cursorRow];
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
        int startY = (titleImage.getHeight() >> 1) - (activePanel.contentHeight >> 1);
        // fadeLevel -1 requests a one-time preselection of entry 2 and is then cleared to 0.
        if (fadeLevel == -1) {
            activePanel.selectedIndex = 2;
            fadeLevel = 0;
        }
        // With clipHeight 320 and title height 80, the remaining 240 give barTop 80 + 12 = 92 and
        // cursorY 240 - 24 = 216; cursorX is clipWidth less a tenth.
        barTop = titleImage.getHeight() + (clipHeight - titleImage.getHeight()) / 20;
        cursorX = clipWidth - (clipWidth / 10);
        cursorY = (clipHeight - titleImage.getHeight()) - (clipHeight - titleImage.getHeight()) / 10;
        commandMenu = new MenuWidget(3, 0);
        commandMenu.layoutWrappedText(" ", " ", cursorX, cursorY);
        // Anchor 17 is HCENTER|TOP, centering the command menu on viewX at barTop.
        commandMenu.setAnchoredPosition(viewX, barTop, 17);
        // backMenu holds the list panel and the command menu as children.
        backMenu = new MenuWidget(0, 15);
        backMenu.addChildMenu(activePanel, startX, startY, 1);
        backMenu.addChildMenu(commandMenu, viewX, barTop, 17);
        backMenu.setParentMenu(this);
        activePanel.setFlag(0, true);
        activePanel.setFlag(1, true);
        backMenu.setFlag(1, false);
        System.gc();

    }

    /**
     * Loads the fishing spot one step per call; saveStage holds the step and maxLevel the progress.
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
                highScore = 0;
                lowScore = 0;
                // Splits epoch seconds into whole days, hour of the day and minute of the hour;
                // e.g. a remainder of 9000 s gives hour 2 and minute 30.
                long timestamp = System.currentTimeMillis() / 1000L;
                PlayerState.savedLevel = (int) (timestamp / 86400L);
                timestamp -= PlayerState.savedLevel * 3600 * 24;
                PlayerState.sessionCount = (int) (timestamp / 3600L);
                timestamp -= PlayerState.sessionCount * 3600;
                PlayerState.stepCount = (int) (timestamp / 60L);
                buttonMode = 0;
                // 65536 << stageId is 0x100000 for stageId 4, which skips the bonus; other stages
                // get highScore 140, lowScore 100 and timeBonus 1 when the minute is 40 or more,
                // and these scores are the last argument of later createPalettedImage calls.
                if (65536 << stageId != 0x100000) {
                    if (PlayerState.stepCount >= 40) {
                        highScore = 140;
                        lowScore = highScore - 40;
                        buttonMode = 1;
                    }
                }
                expTable = rodBendOffsets[displayType];
                actionLog = new int[10][];
                PlayerState.initScene(stageId);
                setLoadProgress(15);
                // bonusA keeps the value 99 and is reset to 0 otherwise.
                if (PlayerState.tutorialIndex != 99) {
                    PlayerState.tutorialIndex = 0;
                }
                saveStage = 1;
                maxLevel = 10;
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
                        frameImages[0] = loadImageWithPalette(buffer, bufferLength, Renderable.gradientColors[1], Renderable.gradientColors[stageId], 9, highScore);
                    } else {
                        readResource(new StringBuffer().append(base).append(i).append(".png").toString(), lengths1[(stageId << 1) + i], buffer);
                        frameImages[i] = loadImageWithPalette(buffer, bufferLength, (int[][]) null, (int[][]) null, 1, highScore);
                    }
                    System.gc();
                }
                saveStage = 2;
                maxLevel = 20;
            } else if (saveStage == 2) {
                readResource("/i/spot_wave.png", 804, buffer);
                schoolImage = loadImageWithPalette(buffer, bufferLength, stageColors[1], stageColors[stageId], 9, lowScore);
                readResource("/i/trash.png", 399, buffer);
                schoolFishImage = loadImageWithPalette(buffer, bufferLength, (int[][]) null, (int[][]) null, 1, highScore);
                saveStage = 3;
                maxLevel = 30;
            } else if (saveStage == 3) {
                jumpImages = new Image[4];
                int[] lengths1 = {175, 174, 170, 189};
                for (int i = 0; i < 4; i++) {
                    readResource(new StringBuffer().append("/i/object_fish_").append(i).append(".png").toString(), lengths1[i], buffer);
                    jumpImages[i] = loadImageWithPalette(buffer, bufferLength, (int[][]) null, (int[][]) null, 1, highScore);
                }
                readResource("/i/object_wave.png", 227, buffer);
                rippleImage = loadImageWithPalette(buffer, bufferLength, stageColors[1], stageColors[stageId], 9, highScore);
                // Loaded directly with createImage, without recoloring.
                fishIconImage = Image.createImage("/i/wind_course.png");
                saveStage = 4;
                maxLevel = 40;
            } else if (saveStage == 4) {
                // The enemy set depends on getScale; the five checked values are 65536 shifted by
                // 0 to 4, and 0x100000 leaves slot 9 holding its earlier value.
                bossSprites = Item.listOf(1, PlayerState.getScale());
                hitTargets = Item.listOf(2, PlayerState.getScale());
                if (PlayerState.getScale() == 65536) {
                    activeEnemies[0] = Item.create(3, 3, 1, false);
                    activeEnemies[1] = Item.create(3, 4, 1, false);
                    activeEnemies[2] = Item.create(3, 4, 2, false);
                    activeEnemies[9] = Item.create(3, 5, 7, false);
                } else if (PlayerState.getScale() == 131072) {
                    activeEnemies[0] = Item.create(3, 3, 2, false);
                    activeEnemies[1] = Item.create(3, 4, 3, false);
                    activeEnemies[2] = Item.create(3, 4, 4, false);
                    activeEnemies[9] = Item.create(3, 5, 8, false);
                } else if (PlayerState.getScale() == 262144) {
                    activeEnemies[0] = null;
                    activeEnemies[1] = Item.create(3, 3, 3, false);
                    activeEnemies[2] = Item.create(3, 4, 5, false);
                    activeEnemies[9] = Item.create(3, 5, 9, false);
                } else if (PlayerState.getScale() == 524288) {
                    activeEnemies[0] = null;
                    activeEnemies[1] = Item.create(3, 3, 4, false);
                    activeEnemies[2] = Item.create(3, 4, 6, false);
                    activeEnemies[9] = Item.create(3, 5, 10, false);
                } else if (PlayerState.getScale() == 0x100000) {
                    activeEnemies[0] = Item.create(3, 1, 1, false);
                    activeEnemies[1] = Item.create(3, 2, 1, false);
                    activeEnemies[2] = Item.create(3, 3, 5, false);
                }
                // Slots 3 to 8 are the same for every scale and are created only once.
                if (activeEnemies[3] == null) {
                    activeEnemies[3] = Item.create(3, 8, 0, false);
                    activeEnemies[4] = Item.create(3, 8, 1, false);
                    activeEnemies[5] = Item.create(3, 8, 2, false);
                    activeEnemies[6] = Item.create(3, 3, 6, false);
                    activeEnemies[7] = Item.create(3, 2, 2, false);
                    activeEnemies[8] = Item.create(3, 1, 2, false);
                }
                saveStage = 5;
                maxLevel = 60;
            } else if (saveStage == 5) {
                gaugeImages = new Image[11];
                // The two numbers span as many entries as the array holds: 6 to 16 is 11 and 26 to
                // 38 is 13.
                loadImageRange(gaugeImages, Renderable.dataPaths[3], Renderable.distTable, 6, 16);
                dialImages = new Image[13];
                loadImageRange(dialImages, Renderable.dataPaths[3], Renderable.distTable, 26, 38);
                splashImage = loadImageFrame(Renderable.dataPaths[3], Renderable.distTable, 5);
                saveStage = 6;
                maxLevel = 70;
            } else if (saveStage == 6) {
                bannerImages2 = new Image[7];
                // 18 to 24 spans the 7 banner slots.
                loadImageRange(bannerImages2, Renderable.dataPaths[3], Renderable.distTable, 18, 24);
                reelImage = loadImageFrame(Renderable.dataPaths[3], Renderable.distTable, 25);
                arrowImage = loadImageFrame(Renderable.dataPaths[3], Renderable.distTable, 17);
                saveStage = 7;
                maxLevel = 80;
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
                bankBalance = 0;
                baseY = 60;
                // maxGauge is clipWidth times 100; e.g. clipWidth 240 gives 24000 and clickX 1846,
                // while clickY is 10000 / 10 = 1000.
                maxGauge = clipWidth * 100;
                areaHeight = 10000;
                clickX = maxGauge / 13;
                clickY = areaHeight / 10;
                beamX = viewX;
                // The beam starts at viewX, one text line above the bottom.
                beamY = clipHeight - TextLayout.lineHeight;
                progressIcon = GameUtil.loadEffectImage(49);
                chargeStarted = false;
                saveStage = 8;
                maxLevel = 90;
            } else if (saveStage == 8) {
                InputStream in = null;
                in = openResource(new StringBuffer().append("/fishing_spot_").append(stageId).append(".dat").toString());
                in.skip(7L);
                int rowIndex = 0;
                int colIndex = 0;
                int val = 0;
                minHitChance = GameUtil.readInt(in);
                cellTable = new int[in.read()][];
                for (int i = 0; i < cellTable.length; i++) {
                    int rowLen = in.read();
                    cellTable[i] = new int[rowLen];
                    for (int j = 0; j < cellTable[i].length; j++) {
                        // Every third entry is kept as an unsigned byte; the others are signed,
                        // scaled by 100 when non-negative (25 becomes 2500) and stored as -1 when
                        // negative.
                        if (j % 3 == 0) {
                            cellTable[i][j] = in.read();
                        } else {
                            byte b = (byte) in.read();
                            if (b >= 0) {
                                cellTable[i][j] = b * 100;
                            } else {
                                cellTable[i][j] = -1;
                            }
                        }
                    }
                }
                // cellTableAlt uses the same layout, but every entry is scaled or -1.
                cellTableAlt = new int[in.read()][];
                for (int i = 0; i < cellTableAlt.length; i++) {
                    int rowLen = in.read();
                    cellTableAlt[i] = new int[rowLen];
                    for (int j = 0; j < cellTableAlt[i].length; j++) {
                        byte b = (byte) in.read();
                        if (b >= 0) {
                            cellTableAlt[i][j] = b * 100;
                        } else {
                            cellTableAlt[i][j] = -1;
                        }
                    }
                }
                if (in != null) {
                    in.close();
                    in = null;
                }
                // Blink timing, type and count are drawn at random for this visit.
                fishIconTimer = 0;
                fishIconInterval = GameUtil.randomRange(10000, 15000);
                blinkType = GameUtil.randomRange(0, 5);
                blinkCount = GameUtil.randomRange(1, 10);
                autoTimer = -1;
                autoCount = -1;
                pendingValue = 4;
                state = 0;
                difficultyLevel = 0;
                saveStage = 9;
                maxLevel = 100;
            } else if (saveStage == 9) {
                exitRequested = false;
                saveStage = 0;
                firstRun = false;
            }
        } catch (Exception ex) {
        }
    }
}
