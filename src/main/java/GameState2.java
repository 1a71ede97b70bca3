/*
 * Holds the player's session state in static fields, along with the fishing scene that draws it.
 * The session state covers money, score, skill, stamina, equipped items, the backpack, the catch
 * list and the placement slots; the scene covers the board and actor images and their sway. init
 * must run once before the other methods, since it creates the vectors and arrays they read, and
 * it also loads the grid from /quest.dat. initScene loads a spot's images and must come before
 * update and draw: update moves the sway once per tick, and draw renders one frame and steps the
 * hit animation that resetAnimation or restartAnimation starts. The item methods move FishData
 * between backpack, equipment, catchList and activeSlots.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState2 {
    public static int selectedIndex;
    public static int selectedPage;
    public static int tickCount;

    public static boolean loaded;
    public static boolean questDone;

    public static int scoreBonus;

    // 5 element array, reset to -1
    public static int[] slotIds;

    // 30 element array - flags / progress
    public static int[] flags;

    // 2D array [rows][cols] - quest grid read from /quest.dat
    public static int[][] questData;

    // boolean array (39 elems) - unlocked items
    public static boolean[] unlocked;
    // Animation/resource image arrays
    private static Image[] actorFrames = new Image[9];
    public static int actorFrame;
    public static int animFrame;
    private static int baseX;
    private static int baseY;
    public static boolean animating;

    private static Image[] effectImages = new Image[8];
    private static Image boardImage;
    public static int[][] lineOffsets;
    public static int boardX;
    public static int boardY;
    // sway offsets in thousandths of a pixel
    public static int swayOffsetX;
    public static int swayOffsetY;
    public static int swayDirX;
    public static int swayDirY;
    private static int swayRangeX;
    private static int swayRangeY;
    private static int swayStepX;
    private static int swayStepY;

    public static int stock1;
    public static int stock2;
    public static int stock3;
    public static int money;
    // 65536 = 1.0 in fixed point
    public static int spotFlag;
    public static int currentSpot;
    public static int score;
    public static int skill;
    // skill rises by one for every 10000 progress points
    public static int skillProgress;
    private static int stamina;
    public static FishData[] equipment;
    public static int[] equipmentBonus;
    public static Vector catchList;
    public static Vector backpack;
    // 1 until init() has run, then 2
    public static int initState = 1;
    public static int slotLimit;
    public static int filledSlots;
    public static int slotCursor;
    public static int reserveCount;
    public static int[] reservedIds;
    public static FishData[] activeSlots;
    public static boolean hitActive;
    public static int cursorX;
    public static int cursorY;
    public static int lineTimer = 0;
    public static int drawColor = 0xFFFFFF;

    // returns -1 if an item of the same kind is already placed, 1 if placed, 0 if no slot is free
    public static final int placeInSlot(FishData item) {
        // Works in two passes. The first rejects the item when any of the first slotLimit slots
        // holds the same habitat; only then does the second put it in the first empty slot, and
        // the result == 0 guard stops it filling more than one. Example: with slots [habitat 3,
        // empty], an item of habitat 4 goes to index 1 and returns 1, while habitat 3 returns -1.
        int result = 0;
        for (int index = 0; index < slotLimit; ++index) {
            if (activeSlots[index] != null && activeSlots[index].habitat == item.habitat) {
                result = -1;
                break;
            }
        }

        if (result == 0) {
            for (int index = 0; index < slotLimit; ++index) {
                if (activeSlots[index] == null && result == 0) {
                    result = 1;
                    activeSlots[index] = item;
                    ++filledSlots;
                    // A placed item leaves catchList, so it is held in only one of the two.
                    catchList.removeElement(item);
                }
            }
        }

        return result;
    }

    /**
     * Matches by reference, not by habitat, and clears only the first matching slot; returns false
     * if the item is in none of the first slotLimit slots.
     */
    public static final boolean removeFromSlot(FishData item) {
        boolean removed = false;

        for (int index = 0; index < slotLimit; ++index) {
            if (activeSlots[index] == item && !removed) {
                removed = true;
                activeSlots[index] = null;
                --filledSlots;
            }
        }

        return removed;
    }

    public static final void init() {
        // The initState guard means a second call keeps the running session instead of resetting
        // it.
        if (initState == 1) {
            Game.setLoadingProgress(0);
            money = 5000;
            spotFlag = 65536;
            currentSpot = 0;
            score = 0;
            skill = 0;
            skillProgress = 0;
            stamina = 100;
            stock1 = 0;
            stock2 = 0;
            stock3 = 0;
            Game.setLoadingProgress(10);
            backpack = new Vector(18, 0);
            equipment = new FishData[6];
            equipmentBonus = new int[6];
            // Built first but added to the backpack last, after the four items created with 1 to
            // 4, with its count taken from its own weightA.
            FishData stackItem = FishData.create(3, 5, 0, true);
            stackItem.sizeClass = stackItem.weightA;
            Game.setLoadingProgress(20);
            addToBackpack(FishData.create(3, 1, 0, true));

            Game.setLoadingProgress(30);
            addToBackpack(FishData.create(3, 2, 0, true));

            Game.setLoadingProgress(40);
            addToBackpack(FishData.create(3, 3, 0, true));

            Game.setLoadingProgress(50);
            addToBackpack(FishData.create(3, 4, 0, true));

            addToBackpack(stackItem);
            Game.setLoadingProgress(60);
            // Must be set before catchList is built, since the catch capacity comes from this
            // item's bonusFlags.
            equipment[5] = FishData.create(3, 6, 0, false);
            catchList = new Vector(equipment[5].bonusFlags, 10);
            activeSlots = new FishData[10];
            reservedIds = new int[5];
            // activeSlots has room for ten, but placeInSlot and removeFromSlot only search the
            // first slotLimit entries.
            slotLimit = 2;
            slotCursor = 0;

            for (int index = 0; index < 5; ++index) {
                reservedIds[index] = -1;
            }
            Game.setLoadingProgress(70);

            // Any exception while opening or reading ends the load: questData keeps what was read
            // so far, or its earlier value if allocation was not reached, and init goes on.
            try {
                InputStream stream = GameUtil.openResource("/quest.dat");
                // After the 7 skipped header bytes come a row count, a column count, then rows
                // times cols ints, read row by row into questData.
                stream.skip(7L);
                int rows = GameUtil.readInt(stream);
                int cols = GameUtil.readInt(stream);
                questData = new int[rows][cols];

                for (int row = 0; row < rows; ++row) {
                    for (int col = 0; col < cols; ++col) {
                        questData[row][col] = GameUtil.readInt(stream);
                    }
                }

                if (stream != null) {
                    stream.close();
                }
            } catch (Exception e) {
            }

            slotIds = new int[5];
            flags = new int[30];
            unlocked = new boolean[39];

            for (int index = 0; index < slotIds.length; ++index) {
                slotIds[index] = -1;
            }

            loaded = false;
            questDone = false;
            initState = 2;
            Game.setLoadingProgress(100);
        }
    }

    /**
     * After this, draw needs initScene to run again, since the images and lineOffsets are gone.
     */
    public static final void releaseImages() {
        int index;
        for (index = 0; index < actorFrames.length; ++index) {
            actorFrames[index] = null;
        }

        for (index = 0; index < effectImages.length; ++index) {
            effectImages[index] = null;
        }

        boardImage = null;
        lineOffsets = null;
    }

    public static final void initScene(int spot) {
        lineTimer = 0;
        hitActive = false;
        // One bit per spot, from 65536 up: spot 2 gives 262144, the flag that item records carry
        // for the spots they are found at.
        spotFlag = 65536 << spot;
        currentSpot = spot;
        // The actor frames must be loaded here, before boardY and lineOffsets read their heights.
        // Images 39 to 47 fill the nine actorFrames and 48 to 55 the eight effectImages.
        GameUtil.loadImageRange(actorFrames, ResourceIndex.imagePacks[3], ResourceIndex.imageIndex, 39, 47);
        GameUtil.loadImageRange(effectImages, ResourceIndex.imagePacks[3], ResourceIndex.imageIndex, 48, 55);
        boardImage = GameUtil.loadImageFrame(ResourceIndex.imagePacks[3], ResourceIndex.imageIndex, spot);
        // Sway reaches a fifth of the board width sideways and a tenth of its height vertically,
        // in whole pixels, while the offsets themselves run in thousandths.
        swayRangeX = boardImage.getWidth() * 2 / 10;
        swayRangeY = boardImage.getHeight() / 10;
        // Step per tick in thousandths. With fps 20 and a 100-pixel-wide board, rangeX is 20 and
        // 1000 / 20 is 50, so 20000 / 50 / 3 gives 133 and a sweep from -20000 to 20000 takes
        // about 300 ticks. The vertical step divides by 2 instead of 3.
        swayStepX = swayRangeX * 1000 / (1000 / GameState.fps) / 3;
        swayStepY = swayRangeY * 1000 / (1000 / GameState.fps) / 2;
        swayDirX = GameUtil.randomRange(0, 1) == 0 ? -1 : 1;
        swayDirY = GameUtil.randomRange(0, 1) == 0 ? -1 : 1;
        // Each offset starts at a random point inside its range, in thousandths.
        swayOffsetX = GameUtil.randomRange(swayRangeX * -1000, swayRangeX * 1000);
        swayOffsetY = GameUtil.randomRange(swayRangeY * -1000, swayRangeY * 1000);
        boardX = Game.anchorX;
        // Drops the board by half the height of the actor frame shown at this point, or by a
        // third in screen mode 3.
        boardY = Game.anchorY + actorFrames[actorFrame].getHeight() / (Game.screenMode != 3 ? 2 : 3);
        // baseX and baseY anchor the actor and effects, while boardX and boardY anchor the board
        // and the line ends; both pairs start equal.
        baseX = boardX;
        baseY = boardY;
        actorFrame = 0;
        // Row r is used while actorFrame is r+5 (frames 5 to 8). Row 0 starts at the top of
        // actor frame 5.
        lineOffsets = (new int[][]{{-2, -actorFrames[5].getHeight()}, {-13, -96}, {14, -89}, {0, -103}});
    }

    public static final void resetAnimation() {
        // Full reset for a new cast: besides restarting the sequence, it clears the line timer,
        // the hit flag and the shown actor frame, which restartAnimation keeps.
        lineTimer = 0;
        hitActive = false;
        animating = true;
        animFrame = 0;
        actorFrame = 0;
    }

    public static final void restartAnimation() {
        animating = true;
        animFrame = 0;
    }

    public static final boolean isAnimationDone() {
        // True once draw has played the last step of the type 3 sequence, or after startHit.
        return !animating;
    }

    public static final void update(int type) {
        // Each call moves by one step and reverses once an offset reaches or passes a bound, so an
        // offset can overshoot by up to one step before coming back.
        swayOffsetX += swayStepX * swayDirX;
        swayOffsetY += swayStepY * swayDirY;
        if (swayOffsetY >= swayRangeY * 1000 || swayOffsetY <= swayRangeY * -1000) {
            swayDirY *= -1;
        }

        if (swayOffsetX >= swayRangeX * 1000 || swayOffsetX <= swayRangeX * -1000) {
            swayDirX *= -1;
        }

        switch (type) {
            // Type 3 is the only type that does more here than move the sway.
            case 3:
                startHit();
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing while an animation runs. Otherwise it shows actor frame 5 and leaves animating
     * false.
     */
    private static void startHit() {
        if (!animating) {
            animating = true;
            actorFrame = 5;
            animating = false;
        }

    }

    public static final void draw(Graphics graphics, int type, int targetX, int targetY) {
        byte[] sequence;
        int effect;
        if (type == 3) {
            // animFrame indexes this table to pick the actor frame, so steps 0 to 9 show frames
            // 0,1,2,2,2,3,4,5,5,5. Each type 3 call advances one step, so the sequence lasts ten
            // calls.
            sequence = new byte[]{0, 1, 2, 2, 2, 3, 4, 5, 5, 5};
            actorFrame = sequence[animFrame];
            // Steps 2 to 4 add effect images 1 to 3, each shifted by its pair in effectOffsets
            // (effect*2 and effect*2+1); anchor 20 is TOP|LEFT.
            if (animFrame >= 2 && animFrame <= 4) {
                effect = animFrame - 1;
                graphics.drawImage(effectImages[effect], baseX + swayOffsetX / 1000 - ResourceIndex.effectOffsets[effect << 1], baseY + swayOffsetY / 1000 - ResourceIndex.effectOffsets[(effect << 1) + 1], 20);
            }

            if (actorFrame == 2) {
                graphics.drawImage(effectImages[0], baseX + swayOffsetX / 1000 - ResourceIndex.effectOffsets[0], baseY + swayOffsetY / 1000 - ResourceIndex.effectOffsets[1], 20);
            } else if (actorFrame == 5) {
                graphics.setColor(255, 255, 255);
                graphics.drawImage(effectImages[7], targetX - ResourceIndex.effectOffsets[14], targetY - ResourceIndex.effectOffsets[15], 20);
                graphics.drawLine(targetX, targetY, boardX + lineOffsets[0][0] + swayOffsetX / 1000, boardY + lineOffsets[0][1] + swayOffsetY / 1000);
            }

            // After step 9, animFrame stays at 9 and animating turns false, so later calls keep
            // showing frame 5 until restartAnimation or resetAnimation sets animFrame to 0.
            if (animFrame < sequence.length - 1) {
                ++animFrame;
            } else {
                animating = false;
            }
        } else if (type == 4 || type == 7 || type == 5 || type == 6) {
            if (type == 4) {
                graphics.drawImage(effectImages[7], targetX - ResourceIndex.effectOffsets[14], targetY - ResourceIndex.effectOffsets[15], 20);
            } else if (Game.state != 3) {
                // Types 5 to 7 cycle effects 4, 5 and 6 by frame count; for example, frameCount 7
                // gives 7 % 3 = 1 and effect 5. Nothing is drawn at the target while Game.state is
                // 3.
                effect = 4 + GameState.frameCount % 3;
                graphics.drawImage(effectImages[effect], targetX - ResourceIndex.effectOffsets[effect << 1], targetY - ResourceIndex.effectOffsets[(effect << 1) + 1], 20);
            }

            graphics.setColor(drawColor);
            // actorFrame 5 to 8 picks lineOffsets rows 0 to 3. The line is shown only while
            // lineTimer is below 10.
            if (lineTimer < 10 && actorFrame >= 5) {
                effect = actorFrame - 5;
                graphics.drawLine(targetX, targetY, boardX + lineOffsets[effect][0] + swayOffsetX / 1000, boardY + lineOffsets[effect][1] + swayOffsetY / 1000);
            }
        }

        // Board and actor are drawn last for every type, so they cover the effects and the line.
        // Anchor 36 is BOTTOM|LEFT at x minus the board width, so the board image ends at boardX
        // with its bottom edge at boardY.
        graphics.drawImage(boardImage, boardX + swayOffsetX / 1000 - boardImage.getWidth(), boardY + swayOffsetY / 1000, 36);
        GameUtil.drawTiled(graphics, boardX + swayOffsetX / 1000, boardY + swayOffsetY / 1000, boardImage, 1, boardImage.getWidth(), boardImage.getHeight());
        // The actor is placed by its frame's pair in cursorOffsets, shifted by the sway in whole
        // pixels.
        graphics.drawImage(actorFrames[actorFrame], baseX + swayOffsetX / 1000 - ResourceIndex.cursorOffsets[actorFrame << 1], baseY + swayOffsetY / 1000 - ResourceIndex.cursorOffsets[(actorFrame << 1) + 1], 20);
    }

    public static final void addSkillProgress(FishData item) {
        int gain = 0;
        // Only items whose hookY is above the current skill give a gain: timeA 2 gives 5000, timeA
        // 0 or 1 give 3334, and any other value gives nothing.
        if (item.hookY > skill) {
            if (item.timeA == 2) {
                gain = 5000;
            } else if (item.timeA == 1) {
                gain = 3334;
            } else if (item.timeA == 0) {
                gain = 3334;
            }
        }

        skillProgress += gain;
        // Progress below 10000 plus at most 5000 stays under 20000, so one check is enough. Three
        // 3334 gains make 10002, giving one level with 2 left; two 5000 gains make exactly 10000
        // and leave 0.
        if (skillProgress >= 10000) {
            skillProgress -= 10000;
            skill++;
        }

    }

    public static final int getSpotFlag() {
        return spotFlag;
    }

    public static final void addMoney(int amount) {
        money += amount;
        // Only capped from above, so a negative amount can take money below zero.
        if (money > 999999) {
            money = 999999;
        }

    }

    public static final void addScore(int amount) {
        score += amount;
        // Capped at 9999 with no lower bound.
        if (score > 9999) {
            score = 9999;
        }

    }

    /**
     * Raises the base skill directly, bypassing skillProgress, capped at 9999.
     */
    public static final void addSkill(int amount) {
        skill += amount;
        if (skill > 9999) {
            skill = 9999;
        }

    }

    public static final void setStamina(int value) {
        // Stores the value as given, without the cap of 100 that addStamina applies.
        stamina = value;
    }

    public static final void addStamina(int amount) {
        stamina += amount;
        if (stamina >= 100) {
            stamina = 100;
        }

    }

    public static final int getMoney() {
        return money;
    }

    public static final int getScore() {
        return score;
    }

    public static final int getStamina() {
        return stamina;
    }

    public static final int getTotalSkill() {
        // Base skill plus the bonuses of all six equipment slots.
        return skill + getEquipmentBonus();
    }

    public static final int getEquipmentBonus() {
        int sum = 0;

        for (int index = 0; index < equipmentBonus.length; ++index) {
            sum += equipmentBonus[index];
        }

        return sum;
    }

    public static final FishData equip(FishData item) {
        // The slot index is season - 1, so season must be 1 to 6. The displaced item is returned
        // for the caller to keep, or null when the slot was empty.
        FishData previous = equipment[item.season - 1];
        // Season 5 is the counted slot. An item of the same habitat only adds its count to the
        // equipped one through addBaitCount and returns null, since nothing was displaced; an item
        // of another habitat replaces it.
        if (item.season == 5) {
            if (equipment[4] != null) {
                if (equipment[4].habitat == item.habitat) {
                    previous = null;
                    addBaitCount(item.sizeClass);
                } else {
                    equipment[item.season - 1] = item;
                    equipment[item.season - 1].sizeClass = item.sizeClass;
                }
            } else {
                equipment[item.season - 1] = item;
                equipment[item.season - 1].sizeClass = item.sizeClass;
            }
        } else if (item.season == 6) {
            // Season 6 sets the catch capacity. catchList is rebuilt with the new bonusFlags as
            // its initial capacity and keeps every held item in order, even when there are more
            // than the new capacity; addToCatch then refuses items until the list is below it.
            equipment[5] = item;
            Vector resized = new Vector(item.bonusFlags, 0);

            for (int index = 0; index < catchList.size(); ++index) {
                resized.addElement(catchList.elementAt(index));
            }

            catchList = resized;
        } else {
            equipment[item.season - 1] = item;
        }

        // timeB 3 sets the slot's bonus to the item's bonusFlags and timeB 0 clears it; any other
        // value keeps the bonus left by the slot's previous item.
        if (item.timeB == 3) {
            equipmentBonus[item.season - 1] = item.bonusFlags;
        } else if (item.timeB == 0) {
            equipmentBonus[item.season - 1] = 0;
        }

        return previous;
    }

    public static final FishData[] getEquipment() {
        return equipment;
    }

    public static final Vector getCatchList() {
        return catchList;
    }

    public static final Vector getBackpack() {
        return backpack;
    }

    public static final FishData getBackpackItem(int index) {
        return (FishData) backpack.elementAt(index);
    }

    public static final int getCatchCapacity() {
        return equipment[5].bonusFlags;
    }

    public static final void addBaitCount(int amount) {
        // equipment[4] must be set. The slot empties once its count reaches zero or below; for
        // example, 3 plus -3 leaves 0 and clears it.
        equipment[4].sizeClass += amount;
        if (equipment[4].sizeClass <= 0) {
            equipment[4] = null;
        }

    }

    public static final int getSlot4Value() {
        // Gives the equipped item's extraValue only while its count is positive, otherwise 0.
        int value = 0;
        if (equipment[4] == null) {
            return 0;
        } else {
            value = equipment[4].extraValue;
            if (equipment[4].sizeClass <= 0) {
                value = 0;
            }

            return value;
        }
    }

    public static final int getSlot4Habitat() {
        // Requires equipment[4] to be set.
        return equipment[4].habitat;
    }

    public static final boolean addToCatch(FishData item) {
        // Capacity is the bonusFlags of equipment[5]; when the list is full it returns false and
        // leaves the list unchanged.
        if (catchList.size() < equipment[5].bonusFlags) {
            catchList.addElement(item);
            return true;
        } else {
            return false;
        }
    }

    public static final boolean addToBackpack(FishData item) {
        // Seasons 5 and 9 pass this check even at the 18-item limit, so they can still merge into
        // an existing stack. Example: a full pack holding season 5, habitat 2, count 4 becomes
        // count 7 when count 3 of the same is added, returning true; habitat 1 instead fails
        // below.
        if (backpack.size() >= 18 && item.season != 9 && item.season != 5) {
            return false;
        } else {
            // stackable kinds are merged into an existing entry
            if (item.season == 5 || item.season == 9) {
                for (int index = 0; index < backpack.size(); ++index) {
                    FishData existing = (FishData) backpack.elementAt(index);
                    if (item.season == existing.season && item.habitat == existing.habitat) {
                        existing.sizeClass += item.sizeClass;
                        return true;
                    }
                }
            }

            // Only reached without a merge, and a new entry still needs a free place.
            if (backpack.size() >= 18) {
                return false;
            } else {
                backpack.addElement(item);
                return true;
            }
        }
    }

    public static final void removeFromBackpack(FishData item) {
        // Removes the first element equal to item, through Vector.removeElement; nothing happens
        // if it is absent.
        backpack.removeElement(item);
    }

    public GameState2() {
    }
}
