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
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends GameUtil {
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
    private static Image fishIconImage;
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
    private int fishIconInterval;
    private int fishIconTimer;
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
        fishIconImage = null;
        fishList = null;
        catchList = null;
        activeEnemies[0] = null;
        activeEnemies[1] = null;
        activeEnemies[2] = null;
        activeEnemies[9] = null;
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
                tutorialWindow = createHighlightItem(null, readString(112), viewY, 16777215, this);
                tutorialWindow.selectedIndex = 1;
                break;
            case 5:
                // Step 5 shows its message right away, without waiting for a condition.
                tutorialWindow = createButton(797 + PlayerState.tutorialIndex, null, readString(797 + PlayerState.tutorialIndex), tutorialImage, top, width, height);
                PlayerState.tutorialIndex++;
                tutorialStep++;
                break;
            case 6:
                {
                    // The step is ready when Scene.getFish returns null or when every slot in the
                    // returned array is filled. One empty slot keeps the step waiting.
                    boolean ready = true;
                    Item[] fish;
                    if ((fish = PlayerState.getEquipSlots()) != null) {
                        for (int i = 0; i < fish.length; i++) {
                            if (fish[i] == null) {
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
                tutorialWindow = createButton(797 + PlayerState.tutorialIndex, null, readString(797 + PlayerState.tutorialIndex), tutorialImage, top, width, height);
                PlayerState.tutorialIndex++;
                tutorialStep++;
                break;
            case 8:
                // State 1 is also the state in which drawGame shows the rod and line. messageShown
                // is set so that the rod offset follows the popup's slideOffset.
                if (state == 1) {
                    messageShown = true;
                    tutorialWindow = createButton(797 + PlayerState.tutorialIndex, null, readString(797 + PlayerState.tutorialIndex), tutorialImage, top, width, height);
                    PlayerState.tutorialIndex++;
                    tutorialStep++;
                }
                break;
            case 9:
                if (state == 2) {
                    messageShown = true;
                    tutorialWindow = createButton(797 + PlayerState.tutorialIndex, null, readString(797 + PlayerState.tutorialIndex), tutorialImage, top, width, height);
                    PlayerState.tutorialIndex++;
                    tutorialStep++;
                }
                break;
            case 10:
                if (state == 3) {
                    tutorialWindow = createButton(797 + PlayerState.tutorialIndex, null, readString(797 + PlayerState.tutorialIndex), tutorialImage, top, width, height);
                    PlayerState.tutorialIndex++;
                    tutorialStep++;
                }
                break;
            case 11:
                if (chargeStarted) {
                    tutorialWindow = createButton(797 + PlayerState.tutorialIndex, null, readString(797 + PlayerState.tutorialIndex), tutorialImage, top, width, height);
                    PlayerState.tutorialIndex++;
                    tutorialStep++;
                }
                break;
            case 12:
                if (!chargeStarted && difficultyLevel == 0 && state == 7) {
                    tutorialWindow = createButton(797 + PlayerState.tutorialIndex, null, readString(797 + PlayerState.tutorialIndex), tutorialImage, top, width, height);
                    PlayerState.tutorialIndex++;
                    tutorialStep++;
                }
                break;
            case 13:
                // The timer adds up across ticks, so the message needs right input (value 2) held
                // until at least 500 ms have passed in this step.
                tutorialTimer += GameState.frameDelay;
                if (direction == 2 && tutorialTimer >= 500) {
                    tutorialWindow = createButton(797 + PlayerState.tutorialIndex, null, readString(797 + PlayerState.tutorialIndex), tutorialImage, top, width, height);
                    PlayerState.tutorialIndex++;
                    tutorialStep++;
                }
                break;
            case 14:
                if (direction == 1) {
                    tutorialWindow = createButton(797 + PlayerState.tutorialIndex, null, readString(797 + PlayerState.tutorialIndex), tutorialImage, top, width, height);
                    PlayerState.tutorialIndex++;
                    tutorialStep++;
                }
                break;
            case 15:
                if (direction == 16) {
                    tutorialWindow = createButton(797 + PlayerState.tutorialIndex, null, readString(797 + PlayerState.tutorialIndex), tutorialImage, top, width, height);
                    PlayerState.tutorialIndex++;
                    tutorialStep++;
                }
                break;
            case 16:
                // Eight progress units fill four-fifths of the 50 px progress bar, since each unit
                // is 5 px.
                if (PlayerState.hitTimer >= 8) {
                    tutorialWindow = createButton(797 + PlayerState.tutorialIndex, null, readString(797 + PlayerState.tutorialIndex), tutorialImage, top, width, height);
                    PlayerState.tutorialIndex++;
                    tutorialStep++;
                }
                // If phase 1 begins before progress reaches 8, the message is skipped.
                // tutorialIndex is still advanced, so the following steps keep their text numbers.
                if (difficultyLevel == 1 && PlayerState.hitTimer < 8) {
                    PlayerState.tutorialIndex++;
                    tutorialStep++;
                }
                break;
            case 17:
                if (!chargeStarted && difficultyLevel == 1 && state == 7) {
                    tutorialWindow = createButton(797 + PlayerState.tutorialIndex, null, readString(797 + PlayerState.tutorialIndex), tutorialImage, top, width, height);
                    PlayerState.tutorialIndex++;
                    tutorialStep++;
                }
                break;
            case 18:
                if (!chargeStarted && difficultyLevel == 2) {
                    tutorialWindow = createButton(797 + PlayerState.tutorialIndex, null, readString(797 + PlayerState.tutorialIndex), tutorialImage, top, width, height);
                    PlayerState.tutorialIndex++;
                    tutorialStep++;
                }
                break;
            case 19:
                // Setting tutorialIndex to 99 before finishTutorial makes every later call leave
                // at the first check.
                PlayerState.tutorialIndex = 99;
                endGame();
                break;
            default:
                break;
        }
        // The phase-3 notice is independent of tutorialStep and appears once. messageShown blocks
        // repeats until reset clears it.
        if (!chargeStarted && difficultyLevel == 3 && !messageShown) {
            messageShown = true;
            tutorialWindow = new MenuWidget(5, 0);
            tutorialWindow.layoutWrappedText(null, readString(810), panelWidth, -1);
            // Anchor 3 is Graphics.HCENTER|VCENTER, which centres the popup on the screen.
            tutorialWindow.setAnchoredPosition(viewX, viewY, 3);
            tutorialWindow.highlightColor = 16777215;
            tutorialWindow.borderColor = 5078174;
            tutorialWindow.backgroundColor = 13362422;
            tutorialWindow.shadowColor = 1391446;
            tutorialWindow.parentMenu = this;
            tutorialWindow.selectedIndex = 1;
            setScreen((GameUtil) tutorialWindow);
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
                        int x = (column * clickX + (clickX >> 1)) / 100;
                        int y = row * clickY / 100;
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
                    jumpX = (column * clickX + (clickX >> 1)) / 100;
                    jumpY = row * clickY / 100;
                    jumpActive = true;
                }
            }
        }
        updateSchool();
        updateFishIcon();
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
                enterTargeting();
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
            int x = schoolX + bankBalance - 35;
            int y = schoolY + baseY - 11;
            graphics.setClip(x, y, 70, 22);
            // The school image is a vertical strip of six 70x22 frames. Shifting it up by
            // frameCount%6 rows shows one frame through the clip each tick.
            graphics.drawImage(schoolImage, x, y - GameState.frameCount % 6 * 22, 20);
            graphics.setClip(0, 0, clipWidth, clipHeight);
            for (int i = 0; i < schoolFishVisible.length; i++) {
                if (schoolFishVisible[i]) {
                    int fishX = schoolFishPositions[i << 1] + bankBalance - 12;
                    int fishY = schoolFishPositions[(i << 1) + 1] + baseY - 7;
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
                int x = ripplePositions[i][0] + bankBalance - 21;
                int y = ripplePositions[i][1] + baseY - 3;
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
            graphics.drawImage(jumpImages[jumpSequence[jumpFrame]], jumpX + bankBalance - jumpFrame * 3, jumpY + baseY - rise, 20);
            jumpFrame++;
            if (jumpFrame >= jumpSequence.length) {
                jumpFrame = 0;
                jumpActive = false;
            }
        }
        if (target == null) {
            PlayerState.drawScene(graphics, state, autoTimer, autoCount);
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
                    int startX = boundLeft + expTable[pathIndex + 1][0];
                    int startY = boundTop + expTable[pathIndex + 1][1] - 3;
                    int endX = boundRight + expTable[pathIndex + 1][2];
                    int endY = boundBottom + expTable[pathIndex + 1][3] - 3;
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
                            graphics.drawImage(gaugeImages[beamIndex], beamX - Renderable.rodFrameOffsets[beamIndex << 1], beamY + bobOffset - slide - Renderable.rodFrameOffsets[(beamIndex << 1) + 1], 20);
                        }
                        int shift = 0;
                        if (blinkType != 4) {
                            // Counts of 10 or more have two digits, so the icon moves 4 px further
                            // left to leave room for them.
                            if (blinkCount >= 10) {
                                shift = 4;
                            }
                            int iconX = beamX - 5 - shift;
                            int iconY = beamY + bobOffset - 19 - slide - 4;
                            graphics.setClip(iconX, iconY, 7, 7);
                            // Icons lie side by side 7 px apart, and the clip shows only the one
                            // for fishIconType.
                            graphics.drawImage(fishIconImage, iconX - blinkType * 7, iconY, 20);
                            graphics.setClip(0, 0, clipWidth, clipHeight);
                            GameState.drawNumber(graphics, beamX + 3, beamY + bobOffset - 20 - slide - 3, blinkCount, 0, 4);
                            break;
                        }
                        GameState.drawNumber(graphics, beamX, beamY + bobOffset - 20 - slide - 3, 0, 0, 4);
                    }
                    break;
                }
            case 4:
                if (chargeStarted) {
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
                    graphics.drawImage(bannerImages2[0], anchorX - Renderable.meterImageOffsets[0], anchorY - Renderable.meterImageOffsets[1], 20);
                    // The left and right bars grow outward from meterX, and their end caps are
                    // placed at meterX minus leftBarWidth and meterX plus rightBarWidth so they
                    // follow the bar lengths.
                    drawGradientBar(graphics, barLevelA, barLevelB, barLevelC, 8, 5622811, 10548855, 7465526, 4433426, 2847240);
                    drawGradientBar(graphics, barValueA, barValueB, barValueC, 8, 14300448, 16682367, 16728617, 11086361, 9708051);
                    graphics.drawImage(bannerImages2[1], anchorX - barLevelC - Renderable.meterImageOffsets[2], anchorY - Renderable.meterImageOffsets[3], 20);
                    graphics.drawImage(bannerImages2[2], anchorX + barValueC - Renderable.meterImageOffsets[4], anchorY - Renderable.meterImageOffsets[5], 20);
                    graphics.drawImage(bannerImages2[3], anchorX - Renderable.meterImageOffsets[6], anchorY - Renderable.meterImageOffsets[7], 20);
                    graphics.setClip(viewX - 9, 12, 17, 16);
                    // The reel strip holds 17 px frames, and reelFrame selects the one shown
                    // through the 17x16 clip near the top centre.
                    graphics.drawImage(reelImage, viewX - 9 - reelFrame * 17, 12, 20);
                    graphics.setClip(0, 0, clipWidth, clipHeight);
                    if (difficultyLevel == 0) {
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
                    MenuWidget.drawFramedBox(graphics, barX - 13, barY + 3, 5 * PlayerState.hitTimer, 8, 15605337, 15255752, 11877693, 1);
                    graphics.drawImage(progressIcon, barX - 10 - progressIcon.getWidth(), barY - 2, 20);
                    if (difficultyLevel == 1) {
                        int meterTop = viewY + 3;
                        graphics.drawImage(bannerImages2[4], anchorX + meterOffsetX - Renderable.meterImageOffsets[8], meterTop - Renderable.meterImageOffsets[9], 20);
                        graphics.drawImage(bannerImages2[6], anchorX + meterOffsetX - Renderable.meterImageOffsets[12], meterTop + crosshairOffset - Renderable.meterImageOffsets[13], 20);
                        graphics.drawImage(bannerImages2[5], anchorX + meterOffsetX - Renderable.meterImageOffsets[10], meterTop + crosshairX - Renderable.meterImageOffsets[11], 20);
                        // Both zones are measured as centred on centerY plus their offset. The
                        // half-height subtraction turns each offset into a top edge for the
                        // containment test below.
                        int targetTop = viewY + crosshairX - (bannerImages2[5].getHeight() >> 1);
                        int height = bannerImages2[5].getHeight();
                        int markerTop = viewY + crosshairOffset - (bannerImages2[6].getHeight() >> 1);
                        int markerHeight = bannerImages2[6].getHeight();
                        // the value is hidden while the marker lies fully inside the target zone
                        if (markerTop >= targetTop && markerTop <= targetTop + height && markerTop + markerHeight >= targetTop && markerTop + markerHeight <= targetTop + height) {
                            break;
                        }
                        GameState.drawNumber(graphics, anchorX + meterOffsetX + 5, markerTop - 10, lockTimer / 100, 0, 8);
                        break;
                    }
                    if (difficultyLevel == 2) {
                        // Setting the counter below one makes updateSchool dismiss any active
                        // school on its next tick in state 7.
                        schoolCounter = -1;
                        TextLayout.drawText(graphics, GameState.optionLabels[7], viewX - 1, viewY, 17, 0);
                        break;
                    }
                    if (difficultyLevel == 3) {
                        TextLayout.drawText(graphics, GameState.optionLabels[8], viewX - 1, viewY, 17, 0);
                    }
                    break;
                }
            case 8:
                {
                    drawMarker(graphics, viewX, viewY - 20, 2);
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
        chargeStarted = false;
        difficultyLevel = 0;
        state = 0;
        messageShown = false;
    }

    private void updateFishIcon() {
        fishIconTimer += GameState.frameDelay;
        // A new icon is rolled only outside states 1 and 2, so the icon never changes while the
        // rod is displayed. The timer keeps counting meanwhile, and the change happens on the
        // first tick after leaving those states.
        if (fishIconTimer >= fishIconInterval && state != 1 && state != 2) {
            fishIconTimer = 0;
            fishIconInterval = GameUtil.randomRange(15000, 25000);
            blinkType = GameUtil.randomRange(0, 5);
            blinkCount = GameUtil.randomRange(1, 11);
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
                int x = (column * clickX + (clickX >> 1)) / 100;
                int y = row * clickY / 100;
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
}
