/*
 * Runs a fishing screen. It loads a fishing spot's images, tables and timers one stage per call,
 * builds a sell menu with a price table read from a resource, and runs and draws a bonus
 * mini-game. In the bonus game, updateBonus first moves the bait with the direction keys inside
 * stepped bands. On the select key it picks a zone, checks the player's money and starts a timing
 * bar. drawBonus paints the bait, bar frame, target, arrow and effect boxes from the barPositions,
 * barTargetX and effectSlots state that updateBonus keeps. loadStageAssets keeps its progress in
 * the static loadStage and loadPercent, and stage 9 resets loadStage to 0.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiUtil extends MenuBase
{
    /**
     * Index into rowSpacing when loading stage 7 places cursorY.
     */
    public static byte spotType;
    public static UiUtil instance;
    public static int globalState;
    public static int activeIndex;
    /**
     * Cleared by the final loading stage.
     */
    public static boolean exitRequested;
    public int contentLeft = 0;
    public int contentScroll = 0;
    /**
     * contentWidth, contentHeight and contentTop are set by buildSellMenu to the area below the
     * header image, inset by 2 pixels at each edge.
     */
    public int contentWidth = 0;
    public int contentHeight = 0;
    public int contentTop = 0;
        private Image backImage;
        private MenuPanel subPanel;
        private MenuPanel extraPanel;
        /**
         * When -1, buildSellMenu preselects menu entry 2 and then sets this to 0, so the default
         * is applied once until it becomes -1 again.
         */
        private int pendingSelection;
        private Image headerImage;
        /**
         * Container that buildSellMenu fills with menu and selectedFish.
         */
        private MenuPanel itemList;
        private MenuPanel selectedFish;
        public MenuPanel menu;
        /**
         * While true, drawBonus shows frame 2 of catchImages for the target; updateBonus clears it
         * on every tick the bar is not paused.
         */
        private boolean dirty2;
        private static Image backdropImage;
        private static Image arrowImage;
        private Image[] catchImages;
        /**
         * Horizontal centre of the moving target on the bar, kept between the frame's left edge
         * plus 11 and its right edge minus 11.
         */
        private static int barTargetX;
        /**
         * Baseline the target is drawn above; set to barBottom when a round starts.
         */
        private static int fadeTarget;
        /**
         * Chooses between aiming the bait (false) and running the timing bar (true) in both
         * updateBonus and drawBonus.
         */
        public static boolean baitGameActive;
        private static Image[] baitImages;
        /**
         * bonusHits and bonusMisses decide a round once time is up: 3 hits store the catch, and 3
         * hits or 2 misses end even a paused round. updateBonus sets both to 0 when a round
         * starts.
         */
        private int bonusHits;
        /**
         * Tick counter compared with bonusTickLimit; -1 marks a finished round, and a negative
         * value after a pause adds a delay before the limit is reached again.
         */
        private int bonusTicks;
        private int bonusMisses;
        /**
         * While true the frame, arrow and target stop moving; at the time limit a paused round
         * with under 3 hits and under 2 misses resumes instead of ending.
         */
        private boolean barPaused;
        /**
         * Set to 25, 20 or 15 by the chosen zone; bonusTickLimit is three times this.
         */
        private int bonusDuration;
        private int bonusTickLimit;
        /**
         * Bottom y of the bar; the bar body, arrow and rising effect boxes are all placed relative
         * to it.
         */
        private int barBottom;
        /**
         * Bait position; drawBonus subtracts per-frame offsets from it to place the sprite's
         * top-left corner.
         */
        private int baitX;
        private int baitY;
        /**
         * Stored into bonusItem.weight and shown in the success message.
         */
        private int catchValue;
        private boolean catchSaved;
        /**
         * Above 0 makes the bar frame swing; at 2 the target speed is also re-rolled after 5000
         * ms; it offsets the success text index as 290 + bonusLevel.
         */
        private int bonusLevel;
        private int bonusElapsed;
        private Item bonusItem;
        /**
         * Row 0 is the bar frame (left x, right x, swing direction, half-rate toggle); row 1 is
         * the arrow (left x, right x, direction where 1 is left); row 2 keeps the target speed at
         * [0] and its direction at [2], where 1 is left.
         */
        private int[][] barPositions;
    /**
     * topLimit is screenHeight minus this; zone1Height, zone2Height and zone3Height are cumulative
     * offsets from topLimit, so they must rise in that order for each band to be non-empty.
     */
    public int zoneTopOffset;
    /**
     * On firing, baitY at or below screenHeight minus this selects zone 2; above it, baitX at or
     * past upperZoneX selects zone 1.
     */
    public int lowerZoneOffset;
    public int upperZoneX;
    /**
     * Scratch bound for one left move; reset to 0 after the move.
     */
    public int leftLimit;
    /**
     * Scratch bound for one up move; restored to screenHeight - zoneTopOffset after the move.
     */
    public int topLimit;
    /**
     * Left bounds for the bait while it is in band 1, 2 or 3; below band 3 the bound is 0.
     */
    public int zone1X;
    public int zone1Height;
    public int zone2X;
    public int zone2Height;
    public int zone3X;
    public int zone3Height;
    /**
     * 0, 1 or 2, chosen from the bait position when a round is fired.
     */
    public int selectedZone;
    /**
     * Selects the sell menu: 256, 2048 and 512 change the options, and 4 or 16 pick the price
     * column.
     */
    public int shopType;
        /**
         * Shaped [indexSize][arrSize][n] as read from /shop_sell_data.dat, holding one chosen
         * column per record.
         */
        private int[][][] sellPrices;
        private static Image[] borderImages;
        private static Image cursorImage2;
        private int spotHeader;
        /**
         * spotHeader, spotPaths and frameData are read by loading stage 8 from the spot's .dat
         * file.
         */
        private int[][] spotPaths;
        private int[][] frameData;
        private static boolean flashActive;
        private static Image flashImage;
        private static Image logoBack;
        private static int flashTimer;
        private static int flashDuration;
        private static boolean spotReady;
        /**
         * Six fish, each placed at (-50, -50) by loading stage 7.
         */
        private static int[][] fishPositions = new int[6][2];
        private static boolean[] buttonHeld = new boolean[6];
        private int[] fishSpeeds;
        private int nextFishTime;
        private Item[] sprites;
        private Item[] bullets;
        /**
         * Static, so it persists across spot loads: slots 3 to 8 are created once and kept, while
         * slots 0, 1, 2 and 9 are set per spot.
         */
        private static Item[] effects = new Item[10];
    /**
     * Indexed by spotType and subtracted from the open-water height before cursorY is placed.
     */
    private static final int[] rowSpacing = {0, 80, 0, 140, 80};
        static Image[] barImages;
        static int castStartX;
        static int castStartY;
        static Image[] bubbleImages;
        private Image cursorImage3;
        private Image[] arrowFrames;
        private Image bobImage;
        private Image arrowImage2;
        public int phase;
        /**
         * 1 when loading stage 0 set the alternate hitCountA and hitCountB values, otherwise 0.
         */
        private int duskMode;
        private int cursorX;
        private int cursorY;
        private int dialogH;
        private int dialogAlpha;
        public int areaW;
        public int areaH;
public static int[][] colorTable;
        private int castX;
        private int castY;
        private static boolean biteStarted;
        private int barStyle;
        /**
         * Up to 10 rising boxes in the bonus game: [0] is passed to drawBox, and [1] is the height
         * above barBottom, which grows by 10 on each draw.
         */
        private int[][] effectSlots;
       public static int subState;
       /**
        * hitCountA and hitCountB are the last argument to buildImage in loading stages 1 and 2:
        * 140 and 100 when duskMode is 1, else 0.
        */
       public static int hitCountA;
       public static int hitCountB;
public int tutorialState;
        private int animFrame2;
        private int animCounter;
        private int nextAnimAt;
        private int animTicks;
        /**
         * Column kept from each sell record: 1 for shopType 4, 2 for 16, else 0.
         */
        private int priceColumn;
       /**
        * Next stage of loadStageAssets to run, 0 to 9.
        */
       public static int loadStage;
       /**
        * Set on every call to loadStageAssets and cleared by stage 9.
        */
       public static boolean firstRun;
       /**
        * Loading percentage: 10 after stage 0, rising to 100 after stage 8.
        */
       public static int loadPercent;

    // Handles input while aiming and runs the timing bar of the bonus game.
    private void updateBonus() {
        // Aiming: the keys are tested in the order right (8), left (4), down (2), up (1). The
        // first one pressed or held decides the tick even when its move is blocked, and each move
        // returns at once.
        if (!baitGameActive) {
            if (isInputBlocked()) {
                return;
            }
            GameCore.softKeyMode = 8;
            if (!input.wasPressed(8) && !input.isHeld(8)) {
                if (input.wasPressed(4) || input.isHeld(4)) {
                    // leftLimit depends on which band baitY is in. The bands are measured from
                    // topLimit, which the up branch always leaves at screenHeight - zoneTopOffset.
                    if (baitY < topLimit + zone1Height) {
                        leftLimit = zone1X;
                    } else if (baitY >= topLimit + zone1Height && baitY < topLimit + zone2Height) {
                        leftLimit = zone2X;
                    } else if (baitY >= topLimit + zone2Height && baitY < topLimit + zone3Height) {
                        leftLimit = zone3X;
                    } else if (baitY >= topLimit + zone3Height) {
                        leftLimit = 0;
                    }
                    // Each step is 6 pixels, and the check runs before the step. The bait can
                    // therefore pass the left bound, or the right edge less 13, by up to 5 pixels.
                    // Downward moves stop once baitY reaches screenHeight - 14.
                    if (baitX - 13 > leftLimit) {
                        baitX -= 6;
                    }
                    // Reset so the band bound applies only to this move.
                    leftLimit = 0;
                    return;
                }
                if (!input.wasPressed(2) && !input.isHeld(2)) {
                    if (input.wasPressed(1) || input.isHeld(1)) {
                        // Start from the top of band 1. When the bait is in a band and baitX - 13
                        // lies in that band's x range, topLimit drops to the band's lower edge,
                        // and the up move below is refused. Example: topLimit 120, zone1Height 40,
                        // baitY 140, zone1X 60, zone2X 30, baitX 70 gives 57 inside (30, 60), so
                        // topLimit is 160 and 140 > 160 fails.
                        topLimit = screenHeight - zoneTopOffset;
                        if (baitY < topLimit + zone1Height && baitX - 13 < zone1X && baitX - 13 > zone2X) {
                            topLimit += zone1Height;
                        } else if (baitY >= topLimit + zone1Height && baitY < topLimit + zone2Height && baitX - 13 <= zone2X && baitX - 13 > zone3X) {
                            topLimit += zone2Height;
                        } else if (baitY >= topLimit + zone2Height && baitY < topLimit + zone3Height && baitX - 13 <= zone3X && baitX - 13 >= -10) {
                            topLimit += zone3Height;
                        }
                        if (baitY > topLimit) {
                            baitY -= 6;
                        }
                        // Restored so the band tests of the left move measure from the top of band
                        // 1.
                        topLimit = screenHeight - zoneTopOffset;
                        return;
                    }
                    if (input.wasPressed(16)) {
                        GameCore.softKeyMode = 1;
                        // Zone 0 is the default, costs nothing and gets duration 25. Zone 1 needs
                        // money of at least 100 and gets 20. Zone 2 needs at least 200 and gets
                        // 15. Bait left of x 0 on or below the lower line stays in zone 0.
                        int canAfford = 1;
                        selectedZone = 0;
                        bonusDuration = 25;
                        if (baitX >= upperZoneX && baitY < screenHeight - lowerZoneOffset) {
                            bonusDuration = 20;
                            selectedZone = 1;
                            if (PlayerData.getMoney() >= 100) {
                                canAfford = 1;
                            } else {
                                canAfford = 0;
                            }
                        } else if (baitX >= 0 && baitY >= screenHeight - lowerZoneOffset) {
                            bonusDuration = 15;
                            selectedZone = 2;
                            if (PlayerData.getMoney() >= 200) {
                                canAfford = 1;
                            } else {
                                canAfford = 0;
                            }
                        }
                        // Round length in ticks: 25 gives 75, 20 gives 60 and 15 gives 45.
                        bonusTickLimit = bonusDuration * 3;
                        if (canAfford != 0) {
                            prepareBonus();
                            barPaused = false;
                            bonusMisses = 0;
                            bonusHits = 0;
                            bonusTicks = 0;
                            // The target starts at speed 6. The arrow's direction is random, and
                            // the target starts moving the opposite way.
                            barPositions[2][0] = 6;
                            barPositions[1][2] = random(2);
                            barPositions[2][2] = barPositions[1][2] == 0 ? 1 : 0;
                            baitGameActive = true;
                            // A target moving left (direction 1) starts up to random(15) right of
                            // centre; one moving right is multiplied by 0 and starts exactly at
                            // centerX.
                            barTargetX = centerX + random(15) * barPositions[2][2];
                            fadeTarget = barBottom;
                            return;
                        }
                        // Not enough money: text 94 is shown and aiming continues.
                        showMessage(null, getText(94), display, this, 2000, true);
                        return;
                    }
                    if (input.wasPressed(128)) {
                        switchMode(0);
                        return;
                    }
                    if (input.wasPressed(64)) {
                        showScreen(0);
                        return;
                    }
                    // The menu key clears input before switching to mode 3.
                    if (input.wasKeyPressed(GameCore.menuKeyCode)) {
                        GameCore.resetInput();
                        switchMode(3);
                        return;
                    }
                } else if (baitY < screenHeight - 14) {
                    baitY += 6;
                    return;
                }
            } else if (baitX + 13 < screenWidth) {
                baitX += 6;
                return;
            }
        } else {
            // While barPaused is set, only the timer below advances.
            if (!barPaused) {
                if (bonusLevel > 0) {
                    // the bar frame swings every second tick
                    if (barPositions[0][3] == 0) {
                        // Direction 0 widens the frame by 2 pixels on each side until its left
                        // edge reaches centerX - 64. Direction 1 narrows it until the left edge
                        // reaches centerX - 44, so a full swing changes the width by about 40
                        // pixels.
                        if (barPositions[0][2] == 0) {
                            barPositions[0][0] -= 2;
                            barPositions[0][1] += 2;
                            if (barPositions[0][0] <= centerX - 64) {
                                barPositions[0][2] = 1;
                            }
                        } else {
                            barPositions[0][0] += 2;
                            barPositions[0][1] -= 2;
                            if (barPositions[0][0] >= centerX - 44) {
                                barPositions[0][2] = 0;
                            }
                        }
                        barPositions[0][3] = 1;
                    } else {
                        barPositions[0][3] = 0;
                    }
                }
                // The arrow moves 3 pixels per tick and turns 2 pixels inside the frame edges;
                // [1][1] tracks its right edge.
                if (barPositions[1][2] == 1) {
                    barPositions[1][0] -= 3;
                    if (barPositions[1][0] <= barPositions[0][0] + 2) {
                        barPositions[1][0] = barPositions[0][0] + 2;
                        barPositions[1][2] = 0;
                    }
                } else {
                    barPositions[1][0] += 3;
                    if (barPositions[1][0] >= barPositions[0][1] - (arrowImage.getWidth() + 2)) {
                        barPositions[1][0] = barPositions[0][1] - (arrowImage.getWidth() + 2);
                        barPositions[1][2] = 1;
                    }
                }
                barPositions[1][1] = barPositions[1][0] + arrowImage.getWidth();
                dirty2 = false;
                // The target bounces between left + 11 and right - 11 at barPositions[2][0] pixels
                // per tick; because the frame may have just narrowed, the clamp also pulls the
                // target back inside.
                if (barPositions[2][2] == 0) {
                    barTargetX += barPositions[2][0];
                    if (barTargetX >= barPositions[0][1] - 11) {
                        barPositions[2][2] = 1;
                        barTargetX = barPositions[0][1] - 11;
                    }
                } else {
                    barTargetX -= barPositions[2][0];
                    if (barTargetX - 11 <= barPositions[0][0]) {
                        barPositions[2][2] = 0;
                        barTargetX = barPositions[0][0] + 11;
                    }
                }
                // At bonusLevel 2, once the total reaches 5000 ms the speed is re-rolled to 6 +
                // random(5) on every following tick.
                if (bonusLevel == 2) {
                    bonusElapsed += GameCore.frameMillis;
                    if (bonusElapsed >= 5000) {
                        barPositions[2][0] = 6 + random(5);
                    }
                }
            }
            // Post-increment compares the old count, so with bonusTickLimit 75 and a start at 0
            // the check first passes on the 76th tick.
            if (bonusTicks++ >= bonusTickLimit && bonusTicks != -1) {
                // An unpaused round ends here, as does any round with 3 hits or 2 misses; a paused
                // round below both is resumed instead.
                if (!barPaused || bonusHits >= 3 || bonusMisses >= 2) {
                    bonusTicks = -1;
                    baitGameActive = false;
                    if (bonusHits >= 3) {
                        // The catch weight becomes catchValue. The message is text (290 +
                        // bonusLevel), a colon and the value; for example, level 1 and value 37
                        // give text 291 followed by ":37".
                        bonusItem.weight = catchValue;
                        catchSaved = PlayerData.storeCatch(bonusItem);
                        if (catchSaved) {
                            showMessage(null, new StringBuffer().append(getText(290 + bonusLevel)).append(':').append(catchValue).toString(), display, this,
                                    2000, true);
                        } else {
                            // storeCatch returned false: text 85 instead.
                            showMessage(null, getText(85), display, this, 2000, true);
                        }
                    } else {
                        // Fewer than 3 hits: text 100.
                        showMessage(null, getText(100), display, this, 2000, true);
                    }
                    System.gc();
                    return;
                }
                barPaused = false;
                // The count restarts at minus half a second of frames. With frameMillis 50 that is
                // 1000 / 50 / 2 = 10, so bonusTicks becomes -10, and the limit is reached again
                // only after 10 extra ticks. The target speed also returns to 6.
                bonusTicks = 1000 / GameCore.frameMillis / 2 * -1;
                barPositions[2][0] = 6;
            }
        }
    }

        /**
         * Paints the bonus screen from the state updateBonus keeps. Each call also ages the effect
         * boxes, so drawing moves them.
         */
        private void drawBonus(Graphics g)
        {
                // Anchor 33 is HCENTER | BOTTOM, centring the backdrop on the bottom edge; the
                // later images use 20, TOP | LEFT.
                g.drawImage(backdropImage, centerX, screenHeight, 33);
                if (!baitGameActive)
                {
                        // i flips between 0 and 1 every two frames (frameCounter 0 and 1 give 0, 2
                        // and 3 give 1). It picks aiming sprite 2 or 3 and its (x, y) pair in
                        // offsets.
                        int i = GameCore.frameCounter % 4 / 2;
                        byte[] offsets = new byte[]{11, 41, 14, 41};
                        g.drawImage(baitImages[2 + i], baitX - offsets[i << 1], baitY - offsets[(i << 1) + 1], 20);
                        drawFrame(g, false);
                        return;
                }
                byte[] offsets = new byte[]{17, 12};
                // During a round, sprites 0 and 1 alternate in the same way, drawn 17 or 12 pixels
                // left and 35 up.
                g.drawImage(baitImages[GameCore.frameCounter % 4 / 2], baitX - offsets[GameCore.frameCounter % 4 / 2], baitY - 35, 20);

                // The bar body spans the frame from [0][0] to [0][1] and is 13 pixels high above
                // barBottom, with two outlines inset by 0 and 1 pixel.
                g.setColor(220, 170, 99);
                g.fillRoundRect(barPositions[0][0], barBottom - 13, barPositions[0][1] - barPositions[0][0], 13, 5, 5);
                g.setColor(33, 158, 132);
                g.drawRoundRect(barPositions[0][0] + 1, barBottom - 12, barPositions[0][1] - barPositions[0][0] - 3, 10, 5, 5);
                g.setColor(8, 85, 66);
                g.drawRoundRect(barPositions[0][0], barBottom - 13, barPositions[0][1] - barPositions[0][0] - 1, 12, 5, 5);
                int fx = GameCore.animPhase;
                if (dirty2)
                {
                        fx = 2;
                }
                // The target's bottom sits 2 pixels above fadeTarget, and drawMirrored receives
                // its direction [2][2] and 11.
                drawMirrored(g, barTargetX, fadeTarget - catchImages[fx].getHeight() - 2, catchImages[fx], barPositions[2][2], 11, 0);
                // The arrow's top is 1 pixel above the bar body.
                g.drawImage(arrowImage, barPositions[1][0], barBottom - 14, 20);

                Object slot = null;
                int animSize = 0;
                for (int i = 0; i < effectSlots.length; i++)
                {
                        // Each box is drawn 20 pixels right of the arrow and climbs 10 pixels per
                        // draw. A slot is freed once its height reaches 50, so a box started at 0
                        // is drawn 5 times, at heights 0 to 40.
                        if (effectSlots[i] != null)
                        {
                                drawBox(g, effectSlots[i][0], barPositions[1][0] + 20, barBottom - effectSlots[i][1]);
                                effectSlots[i][1] += 10;
                                if (effectSlots[i][1] >= 50)
                                {
                                        effectSlots[i] = null;
                                }
                        }
                }
        }

/**
 * Builds the sell screen: a menu of text options chosen by shopType over the header, and a text
 * panel below it, both held by itemList. For shop types other than 256, 2048 and 512 it also loads
 * sellPrices.
 */
private void buildSellMenu()
{
	Object options=null;
	Object options2=null;
                    String[] sellOptions;
                    // 256 gets five options, 2048 gets three including text 23, and every other
                    // type gets three including text 24.
                    if (shopType == 256)
                    {
                        sellOptions = new String[]
                        {
                            getText(22), getText(28), getText(25), getText(26),
                            getText(27)
                        };
                    }
                    else if (shopType == 2048)
                    {
                        sellOptions = new String[]
                        {
                            getText(22), getText(23), getText(27)
                        };
                    }
                    else
                    {
                        sellOptions = new String[]
                        {
                            getText(22), getText(24), getText(27)
                        };
                        if (shopType != 512)
                        {
                                priceColumn = 0;
                                if (shopType == 4)
                                {
                                        priceColumn = 1;
                                }
                                else if (shopType == 16)
                                {
                                        priceColumn = 2;
                                }
                                Object fish = null;
                                // Any exception in this block is dropped. sellPrices keeps
                                // whatever it held when the failure happened, and the menu is
                                // still built.
                                try
                                {
                                        // After a 7-byte skip the file gives four ints: columns
                                        // per record, then the three table sizes. Each record is
                                        // read in full to keep the stream aligned, and only column
                                        // priceColumn is kept; for example, with 3 columns and
                                        // shopType 16, the third int of each record is stored.
                                        InputStream stream;
                                        (stream = openResource("/shop_sell_data.dat")).skip(7L);
                                        int columnCount = MenuBase.readInt(stream);
                                        int indexSize = MenuBase.readInt(stream);
                                        int arrSize = MenuBase.readInt(stream);
                                        int n = MenuBase.readInt(stream);
                                        sellPrices = new int[indexSize][arrSize][n];
                                        int[] dataTemp = new int[columnCount];
                                        for (int i = 0; i < indexSize; i++)
                                        {
                                                for (int j = 0; j < arrSize; j++)
                                                {
                                                        for (int k = 0; k < n; k++)
                                                        {
                                                                for (int l = 0; l < dataTemp.length; l++)
                                                                {
                                                                        dataTemp[l] = readInt(stream);
                                                                }
                                                                sellPrices[i][j][k] = dataTemp[priceColumn];
                                                        }
                                                }
                                        }
                                        if (stream != null)
                                        {
                                                stream.close();
                                        }
                                }
                                catch (Exception ex)
                                {
                                }
                                System.gc();
                        }
                    }
                    menu = new MenuPanel(1, 0);
                    menu.setItems(sellOptions, 0, 0, 68, -1, 0, 0);
                    menu.setListener(this);
                    // x is screenWidth less half the menu width, and y centres the menu on the
                    // header image's height; for example, screenWidth 240 and menu width 100 give
                    // 190.
                    int menuX = screenWidth - (menu.width >> 1);
                    int menuY = (headerImage.getHeight() >> 1) - (menu.height >> 1);
                    // Index 2 is the last entry of a three-option list and the third of the
                    // five-option list.
                    if (pendingSelection == -1)
                    {
                        menu.selectedIndex = 2;
                        pendingSelection = 0;
                    }
                    this.contentTop = headerImage.getHeight() + 2;
                    contentWidth = screenWidth - 4;
                    contentHeight = screenHeight - headerImage.getHeight() - 4;
                    selectedFish = new MenuPanel(3, 0);
                    // selectedFish starts with single-space text filling the content area and is
                    // placed with 17 at centerX, contentTop.
                    selectedFish.setText(" ", " ", contentWidth, contentHeight);
                    selectedFish.setPosition(centerX, this.contentTop, 17);
                    itemList = new MenuPanel(0, 15);
                    itemList.add(menu, menuX, menuY, 1);
                    itemList.add(selectedFish, centerX, this.contentTop, 17);
                    itemList.setListener(this);
                    // Menu entries 0 and 1 are enabled, and itemList's second child, selectedFish,
                    // is disabled.
                    menu.setItemEnabled(0, true);
                    menu.setItemEnabled(1, true);
                    itemList.setItemEnabled(1, false);
        System.gc();
}

    // Loads the resources of a fishing spot one step per call.
    private void loadStageAssets(int spotIndex) {
        // The stage to run comes from the static loadStage; each stage advances it and sets
        // loadPercent. Any exception returns without advancing, so the failed stage runs again on
        // the next call.
        UiUtil.firstRun = true;
            try {
                if (UiUtil.loadStage == 0) {
                    UiUtil.setProgress(UiUtil.loadStage);
                    tutorialState = 0;
                    UiUtil.hitCountA = 0;
                    UiUtil.hitCountB = 0;
                    // split the current time into days, hours and minutes
                    long timestamp = System.currentTimeMillis();
                    timestamp /= 1000;
                    // Whole seconds since the epoch are split into days, the hour of the day and
                    // the minute of the hour in UTC. Example: a remainder of 45000 seconds gives
                    // hours 12 and minutes (45000 - 43200) / 60 = 30.
                    PlayerData.days = (int) (timestamp / 86400);
                    timestamp -= PlayerData.days * 3600 * 24;
                    PlayerData.hours = (int) (timestamp / 3600);
                    PlayerData.minutes = (int) ((timestamp - PlayerData.hours * 3600) / 60);
                    duskMode = 0;
                    // 65536 << 4 is 1048576, so of spot indexes 0 to 4 only index 4 skips this
                    // branch. On the others, minutes 40 to 59 of each hour set duskMode, with
                    // hitCountA 140 and hitCountB 100.
                    if (65536 << spotIndex != 1048576 && PlayerData.minutes >= 40) {
                        UiUtil.hitCountA = 140;
                        UiUtil.hitCountB = UiUtil.hitCountA - 40;
                        duskMode = 1;
                    }
                    UiUtil.colorTable = UiUtil.baseColorTable;
                    // Ten empty slots, so no effect boxes are drawn until some are filled.
                    effectSlots = new int[10][];
                    // Stage 4 reads PlayerData.currentSpotFlag() after this call.
                    PlayerData.selectSpot(spotIndex);
                    UiUtil.setProgress(15);
                    // A tipState of 99 is kept; any other value restarts at 0.
                    if (PlayerData.tipState != 99) {
                        PlayerData.tipState = 0;
                    }
                    UiUtil.loadStage++;
                    UiUtil.loadPercent=10;
                } else if (UiUtil.loadStage == 1) {
                    borderImages = new Image[2];
                    // Image 0 comes from one shared file and is built with palettes 1 and
                    // spotIndex and 9. Image 1 is the spot's own "_1.png". sizes holds two entries
                    // per spot read at (spotIndex << 1) + i, so only odd entries are used; spot 2
                    // passes sizes[5] = 1073 to readResource.
                    String spotPrefix = "/i/fishing_spot_bg_" + spotIndex + "_";
                    short[] sizes = new short[] {
                        635, 614, 664, 1421, 776, 1073, 824, 1295, 816, 1678
                    };
                    for (int i = 0; i < borderImages.length; i++) {
                        if (i == 0) {
                            readResource("/see_below.dat", 633,
                                        dataBuffer);
                            borderImages[0] = buildImage(dataBuffer,
                                                          dataLength, Assets.palettes[1],
                                                          Assets.palettes[spotIndex], 9, hitCountA);
                        } else {
                            readResource(spotPrefix + i + ".png",
                                        sizes[(spotIndex << 1) + i], dataBuffer);
                            borderImages[i] = buildImage(dataBuffer,
                                                          dataLength,
                                                          (int[][]) null,
                                                          (int[][]) null,
                                                          1, hitCountA);
                        }
                        System.gc();
                    }
                    UiUtil.loadStage++;
                    UiUtil.loadPercent=20;
                } else if (UiUtil.loadStage == 2) {
                    readResource("/i/spot_wave.png", 335,
                                dataBuffer);
                    // The wave image is built with hitCountB, while the other images of stages 1
                    // and 2 use hitCountA.
                    UiUtil.flashImage = buildImage(dataBuffer,
                            dataLength,
                            wavePalettes[1],
                            wavePalettes[spotIndex], 9,
                            hitCountB);
                    readResource("/i/trash.png", 399,
                                dataBuffer);
                    UiUtil.logoBack = buildImage(dataBuffer, dataLength,
                            (int[][]) null, (int[][]) null, 1, hitCountA);
                    UiUtil.loadStage++;
                    UiUtil.loadPercent=30;
                } else if (UiUtil.loadStage == 3) {
                    // Created directly from the resource path with Image.createImage, without the
                    // shared dataBuffer.
                    UiUtil.cursorImage2 =
                            Image.createImage("/i/wind_course.png");
                    UiUtil.loadStage++;
                    UiUtil.loadPercent=40;
                } else if (UiUtil.loadStage == 4) {
                    this.sprites =
                            Item.listFor(1,
                                    PlayerData.
                                         currentSpotFlag());
                    this.bullets =
                            Item.listFor(2,
                                    PlayerData.
                                         currentSpotFlag());
                    // Per-spot effect slots 0, 1, 2 and 9. Spots 262144 and 524288 set slot 0 to
                    // null, spot 1048576 leaves slot 9 as it was, and any other flag leaves all
                    // four unchanged.
                    if (PlayerData.currentSpotFlag() == 65536) {
                        UiUtil.effects[0] =
                                Item.create(3, 3,
                                        1, false);
                        UiUtil.effects[1] =
                                Item.create(3, 4,
                                        1, false);
                        UiUtil.effects[2] =
                                Item.create(3, 4,
                                        2, false);
                        UiUtil.effects[9] =
                                Item.create(3, 5,
                                        7, false);
                    } else if (PlayerData.currentSpotFlag() == 131072) {
                        UiUtil.effects[0] =
                                Item.create(3, 3,
                                        2, false);
                        UiUtil.effects[1] =
                                Item.create(3, 4,
                                        3, false);
                        UiUtil.effects[2] =
                                Item.create(3, 4,
                                        4, false);
                        UiUtil.effects[9] =
                                Item.create(3, 5,
                                        8, false);
                    } else if (PlayerData.currentSpotFlag() == 262144) {
                        UiUtil.effects[0] =
                                null;
                        UiUtil.effects[1] =
                                Item.create(3, 3,
                                        3, false);
                        UiUtil.effects[2] =
                                Item.create(3, 4,
                                        5, false);
                        UiUtil.effects[9] =
                                Item.create(3, 5,
                                        9, false);
                    } else if (PlayerData.currentSpotFlag() == 524288) {
                        UiUtil.effects[0] =
                                null;
                        UiUtil.effects[1] =
                                Item.create(3, 3,
                                        4, false);
                        UiUtil.effects[2] =
                                Item.create(3, 4,
                                        6, false);
                        UiUtil.effects[9] =
                                Item.create(3, 5,
                                        10, false);
                    } else if (PlayerData.currentSpotFlag() == 1048576) {
                        UiUtil.effects[0] =
                                Item.create(3, 1,
                                        1, false);
                        UiUtil.effects[1] =
                                Item.create(3, 2,
                                        1, false);
                        UiUtil.effects[2] =
                                Item.create(3, 3,
                                        5, false);
                    }
                    // Slots 3 to 8 are the same at every spot. Because the array is static, they
                    // are built on the first load; later loads find slot 3 set and skip them.
                    if (UiUtil.effects[3] == null) {
                        UiUtil.effects[3] =
                                Item.create(3, 8,
                                        0, false);
                        UiUtil.effects[4] =
                                Item.create(3, 8,
                                        1, false);
                        UiUtil.effects[5] =
                                Item.create(3, 8,
                                        2, false);
                        UiUtil.effects[6] =
                                Item.create(3, 3,
                                        6, false);
                        UiUtil.effects[7] =
                                Item.create(3, 2,
                                        2, false);
                        UiUtil.effects[8] =
                                Item.create(3, 1,
                                        2, false);
                    }
                    UiUtil.loadStage++;
                    UiUtil.loadPercent=60;
                } else if (UiUtil.loadStage == 5) {
                    // Each array matches the inclusive span passed to loadFrames: 6 to 16 is 11
                    // frames and 26 to 38 is 13, and stage 6's 18 to 24 is 7. Single frames 5, 17
                    // and 25 cover the rest of 5 to 38 on sheet 3.
                    UiUtil.barImages = new Image[11];
                    loadFrames(UiUtil.barImages,
                            Assets.sheets[3],
                            Assets.sheetRects, 6, 16);
                    UiUtil.bubbleImages = new Image[13];
                    loadFrames(UiUtil.bubbleImages,
                            Assets.sheets[3],
                            Assets.sheetRects, 26, 38);
                    this.cursorImage3 = loadFrame(Assets.sheets[3], Assets.sheetRects, 5);
                    UiUtil.loadStage++;
                    UiUtil.loadPercent=70;
                } else if (UiUtil.loadStage == 6) {
                    this.arrowFrames = new Image[7];
                    loadFrames(this.arrowFrames,
                            Assets.sheets[3],
                            Assets.sheetRects, 18, 24);
                    this.bobImage = loadFrame(Assets.sheets[3], Assets.sheetRects, 25);
                    this.arrowImage2 = loadFrame(Assets.sheets[3], Assets.sheetRects, 17);
                    UiUtil.loadStage++;
                    UiUtil.loadPercent=80;
                } else if (UiUtil.loadStage == 7) {
                    UiUtil.flashTimer = 0;
                    UiUtil.flashDuration = 0;
                    UiUtil.flashActive = false;
                    this.fishSpeeds = new int[6];
                    // Each of the six fish gets a random(10000) value and waits off screen with
                    // its button released.
                    for (int i = 0; i < 6; i++) {
                        this.fishSpeeds[i] = random(10000);
                        UiUtil.fishPositions[i][0] = -50;
                        UiUtil.fishPositions[i][1] = -50;
                        UiUtil.buttonHeld[i] = false;
                    }
                    this.nextFishTime = random(10000);
                    UiUtil.spotReady = false;
                    this.cursorX = 0;
                    // cursorY sits 40% of the way down the water below background 1, after
                    // removing rowSpacing[spotType]. Example: screenHeight 320, background height
                    // 120, spotType 3 (140): emptyTop 200, (200 - 140) * 40 / 100 = 24, so cursorY
                    // = 144.
                    int emptyTop = UiUtil.screenHeight -
                            borderImages[1].getHeight();
                    this.cursorY =
                            (borderImages[1].getHeight() +
                             ((emptyTop - UiUtil.rowSpacing[UiUtil.spotType]) * 40) / 100);
                    // dialogH and dialogAlpha are in hundredths. screenWidth 240 gives 24000 and
                    // areaW 24000 / 13 = 1846; canvasHeight 160 gives (58 - 0) * 100 = 5800 and
                    // areaH 580.
                    this.dialogH = UiUtil.screenWidth * 100;
                    this.dialogAlpha = (58 - (160 - GameCore.canvasHeight)) * 100;
                    this.areaW = this.dialogH / 13;
                    this.areaH = this.dialogAlpha / 10;
                    UiUtil.castStartX = centerX;
                    // The cast starts at the horizontal centre, one text line above the bottom.
                    UiUtil.castStartY = UiUtil.screenHeight - FontUtil.lineHeight;
                    this.backImage = MenuBase.loadIcon(49);
                    UiUtil.biteStarted = false;
                    UiUtil.loadStage++;
                    UiUtil.loadPercent=90;
                } else if (UiUtil.loadStage == 8) {
                    // After 7 skipped bytes come an int read by MenuBase.readInt, then counts,
                    // lengths and values as single bytes.
                    InputStream in = null;
                    (in = openResource("/" + "fishing_spot_" +
                                           spotIndex + ".dat")).skip(7L);

                        int maxCatchCount = 0;
                        int shopItemSpeed = 0;
                        int xpBonus = 0;
                        this.spotHeader =
                                MenuBase.readInt(in);
                        // At end of stream, read() gives -1, the array allocation throws, and the
                        // stage is retried on the next call.
                        this.spotPaths =
                                new int[in.read()][];
                        for (int i = 0;
                                     i < this.spotPaths.length;
                                     i++) {
                            int y = in.read();
                            this.spotPaths[i] =
                                    new int[y];
                            for (int j = 0;
                                         j <
                                         this.spotPaths[i].
                                         length; j++) {
                                // Every third entry (j = 0, 3, 6, ...) is an unsigned byte stored
                                // as is; the others are signed bytes times 100, with negatives
                                // stored as -1. Example: bytes 12, 3, 0xFF give 12, 300, -1.
                                if (j % 3 == 0) {
                                    this.spotPaths[i][j] =
                                            in.
                                            read();
                                } else {
                                    byte b2;
                                    if ((b2 = (byte) in.read()) >=
                                        0) {
                                        this.spotPaths[i][j] = b2 * 100;
                                    } else {
                                        this.spotPaths[i][j] = -1;
                                    }
                                }
                            }
                        }
                        this.frameData =
                                new int[in.read()][];
                        for (int i = 0;
                                     i < this.frameData.length;
                                     i++) {
                            int y = in.read();
                            this.frameData[i] =
                                    new int[y];
                            for (int j = 0;
                                         j < this.frameData[i].length;
                                         j++) {
                                // Every entry here is scaled: a byte of 7 becomes 700, and any
                                // negative byte becomes -1.
                                byte b2;
                                if ((b2 = (byte) in.read()) >= 0) {
                                    this.frameData[i][j] =
                                            b2 * 100;
                                } else {
                                    this.frameData[i][j] = -1;
                                }
                            }
                        }
                        if (in != null) {
                            in.close();
                        }
                    this.animTicks = 0;
                    // The first ambient trigger is drawn from randomRange(10000, 15000), with a
                    // random frame and count.
                    this.nextAnimAt =
                            MenuBase.randomRange(10000,
                                                   15000);
                    this.animFrame2 =
                            MenuBase.randomRange(0, 5);
                    this.animCounter =
                            MenuBase.randomRange(1, 10);
                    this.castX = -1;
                    this.castY = -1;
                    // nextState is set once the spot data is read; stage 9 still has to run to
                    // finish loading.
                    nextState =
                            4;
                    this.phase = 0;
                    UiUtil.subState = 0;
                    UiUtil.loadStage++;
                    UiUtil.loadPercent=100;
                } else if (UiUtil.loadStage == 9) {
                    // Final stage: the next call starts again at stage 0, and loadPercent stays at
                    // 100.
                    UiUtil.exitRequested = false;
                    UiUtil.loadStage = 0;
                    UiUtil.firstRun = false;
                }
                return;
            } catch (Exception e) {
                return;
        }
    }
}
