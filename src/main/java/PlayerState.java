/*
 * Keeps the player's whole game state in static fields that the rest of the program reads and
 * writes directly: capped counters, six equipment slots, a bag, an item list, an aquarium, quest
 * tables and the battle-scene actor animation. initGame must run first, because it creates the
 * arrays and vectors that later methods index without null checks. initScene then loads the scene
 * images and picks a random bouncing offset. Each frame, updateMotion moves that offset and
 * drawScene draws with it. Equipment index 5 sets the bag's capacity, and index 4 holds a bait
 * stack whose count addBaitCount changes.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/* Player state: currency, stats, equipment and inventory, plus the actor animation of the battle scene. */
public final class PlayerState {
    public static int gold;
    public static int score;
    public static int level;
    public static int tutorialIndex;
    public static int spotIntroState;
    public static int quayIntroStep;
    /**
     * Only addEnergy caps this at 100, and neither method sets a lower bound, so setEnergy can
     * store any value.
     */
    private static int energy;
    /**
     * Holds one bit, shifted left by the current spot index; initGame starts it at spot 0's bit.
     */
    public static int spotFlag;
    public static int currentSpot;
    /**
     * Indexed by item.type - 1. Index 4 holds bait with a count, and index 5 holds the bag item,
     * whose amount is the bag capacity.
     */
    public static Item[] equipSlots;
    /**
     * Runs parallel to equipSlots; replaceSlotItem fills it and getTotalLevel adds its sum to
     * level.
     */
    public static int[] slotValues;
    public static Vector bagItems;
    public static Vector itemList;
    /**
     * Value 1 means not yet initialized. initGame sets 2, so later calls do nothing.
     */
    public static int initStage = 1;
    public static boolean offeringQuest = false;
    public static boolean deliveringQuest = false;
    public static int decorCount;
    public static int minuteOfHour;
    public static int[] questSlots;
    public static int[] questFlags;
    public static boolean[] caughtSpecies;
    public static int dayNumber;
    public static int dialogQuest;
    public static int hourOfDay;
    public static int levelProgress;
    public static int aquariumCapacity;
    public static int aquariumFishCount;
    /**
     * Null entries are free, and only the first aquariumCapacity entries are ever scanned.
     */
    public static Item[] aquariumFish;
    public static int decorSlotCount;
    private static Image[] actorFrames = new Image[9];
    private static int anchorX;
    private static int anchorY;
    /**
     * Half-widths of the bounce box in whole pixels, while stepX and stepY are per-frame moves in
     * thousandths of a pixel.
     */
    private static int rangeX;
    private static int rangeY;
    private static int stepX;
    private static int stepY;
    /**
     * Direction of travel on each axis, always -1 or 1.
     */
    public static int velX;
    public static int velY;
    public static int offsetX;
    public static int offsetY;
    public static int originX;
    public static int originY;
    public static boolean animHold;
    public static int animFrame;
    /**
     * Indexes actorFrames (nine images, states 0 to 8); drawScene subtracts 5 from it to index
     * lineTargets.
     */
    public static int animState;
    private static Image[] effectImages = new Image[8];
    private static Image shadowImage;
    /**
     * Line end points as x,y offsets from the origin, one for each of animStates 5 to 8.
     */
    public static int[][] lineTargets;
    public static int lineColor = 16777215;
    /**
     * drawScene draws the line in modes 4 to 7 only while this is below 10.
     */
    public static int lineTension = 0;
    public static boolean keyPressedInWindow;
    public static int[] decorSlots;
    public static int[][] questData;
    public static int idleTime;
    public static int tensionDecayDelay;

    /* Returns -1 if an item with the same id is already active, 1 if it was placed in a free slot, 0 if no slot was free. */
    public static final int addToAquarium(Item item) {
        int result = 0;

        // The duplicate check goes by id, so a different object with the same id is also refused.
        for(int index = 0; index < aquariumCapacity; ++index) {
            if (aquariumFish[index] != null && aquariumFish[index].id == item.id) {
                result = -1;
                break;
            }
        }

        if (result == 0) {
            // The result == 0 test makes only the first free slot take the item. For example, with
            // capacity 2 and slots [A, null], item B goes to index 1, the count rises by one, and
            // B leaves the bag.
            for(int index = 0; index < aquariumCapacity; ++index) {
                if (aquariumFish[index] == null && result == 0) {
                    result = 1;
                    aquariumFish[index] = item;
                    ++aquariumFishCount;
                    bagItems.removeElement(item);
                }
            }
        }

        return result;
    }

    /**
     * Matches by reference rather than id and clears only the first match. It returns false and
     * leaves the count unchanged when the item is absent.
     */
    public static final boolean removeFromAquarium(Item item) {
        boolean removed = false;

        for(int index = 0; index < aquariumCapacity; ++index) {
            if (aquariumFish[index] == item && !removed) {
                removed = true;
                aquariumFish[index] = null;
                --aquariumFishCount;
            }
        }

        return removed;
    }

    public static final void initGame() {
        if (initStage == 1) {
            GameCanvas.setLoadProgress(0);
            gold = 5000;
            spotFlag = 65536;
            currentSpot = 0;
            score = 0;
            level = 0;
            levelProgress = 0;
            energy = 100;
            tutorialIndex = 0;
            spotIntroState = 0;
            quayIntroStep = 0;
            GameCanvas.setLoadProgress(10);
            // Starts with room for 18, the same limit addToItemList enforces.
            itemList = new Vector(18, 0);
            equipSlots = new Item[6];
            slotValues = new int[6];
            // Only this fifth start item gets its count set from baseCount. The other four keep
            // whatever count Item.create gives them.
            Item startItem = Item.create(3, 5, 0, true);
            startItem.count = startItem.baseCount;
            GameCanvas.setLoadProgress(20);
            addToItemList(Item.create(3, 1, 0, true));
            GameCanvas.setLoadProgress(30);
            addToItemList(Item.create(3, 2, 0, true));
            GameCanvas.setLoadProgress(40);
            addToItemList(Item.create(3, 3, 0, true));
            GameCanvas.setLoadProgress(50);
            addToItemList(Item.create(3, 4, 0, true));
            addToItemList(startItem);
            GameCanvas.setLoadProgress(60);
            equipSlots[5] = Item.create(3, 6, 0, false);
            // The bag vector's initial capacity comes from the bag item's amount. addToBag
            // enforces that amount, not the vector's size.
            bagItems = new Vector(equipSlots[5].amount, 10);
            // The array has room for 10 fish, but aquariumCapacity limits use to the first 2.
            aquariumFish = new Item[10];
            decorSlots = new int[5];
            aquariumCapacity = 2;
            decorSlotCount = 0;

            for(int index = 0; index < 5; ++index) {
                decorSlots[index] = -1;
            }

            GameCanvas.setLoadProgress(70);

            try {
                InputStream stream = GameUtil.openResource("/quest.dat");
                // After a 7-byte header the file holds a row count, a column count, then the cells
                // in row order. Any exception is swallowed, so questData can stay null or be only
                // partly filled.
                stream.skip(7L);
                int rows = GameUtil.readInt(stream);
                int columns = GameUtil.readInt(stream);
                questData = new int[rows][columns];

                for(int row = 0; row < rows; ++row) {
                    for(int column = 0; column < columns; ++column) {
                        questData[row][column] = GameUtil.readInt(stream);
                    }
                }

                if (stream != null) {
                    stream.close();
                }
            } catch (Exception e) {
            }

            questSlots = new int[5];
            questFlags = new int[30];
            caughtSpecies = new boolean[39];

            // -1 marks an empty slot, the same as in decorSlots.
            for(int index = 0; index < questSlots.length; ++index) {
                questSlots[index] = -1;
            }

            offeringQuest = false;
            deliveringQuest = false;
            initStage = 2;
            GameCanvas.setLoadProgress(100);
        }
    }

    /**
     * Drops the image references. initScene must run again before drawScene, which uses them
     * without null checks.
     */
    public static final void clearImages() {
        int index;
        for(index = 0; index < actorFrames.length; ++index) {
            actorFrames[index] = null;
        }

        for(index = 0; index < effectImages.length; ++index) {
            effectImages[index] = null;
        }

        shadowImage = null;
        lineTargets = null;
    }

    public static final void initScene(int spotIndex) {
        lineTension = 0;
        keyPressedInWindow = false;
        // One bit per spot: spot 0 gives 65536 and spot 2 gives 262144.
        spotFlag = 65536 << spotIndex;
        currentSpot = spotIndex;
        // The ranges 39–47 and 48–55 cover 9 and 8 frame indices, matching the array lengths. The
        // shadow frame is chosen by the spot index.
        GameUtil.loadImageRange(actorFrames, Renderable.dataPaths[3], Renderable.playFrameOffsets, 39, 47);
        GameUtil.loadImageRange(effectImages, Renderable.dataPaths[3], Renderable.playFrameOffsets, 48, 55);
        shadowImage = GameUtil.loadImageFrame(Renderable.dataPaths[3], Renderable.playFrameOffsets, spotIndex);
        // The box spans 20% of the shadow width and 10% of its height on each side of the origin.
        rangeX = shadowImage.getWidth() * 2 / 10;
        rangeY = shadowImage.getHeight() / 10;
        // 1000 / frameDelay is the frames per second, so frameDelay must be between 1 and 1000 or
        // this divides by zero. For example, width 100 gives rangeX 20; frameDelay 50 gives 20 fps
        // and stepX = 20000 / 20 / 3 = 333, so a full sweep from -20000 to 20000 takes about 120
        // frames.
        stepX = rangeX * 1000 / (1000 / GameState.frameDelay) / 3;
        stepY = rangeY * 1000 / (1000 / GameState.frameDelay) / 2;
        velX = GameUtil.randomRange(0, 1) == 0 ? -1 : 1;
        velY = GameUtil.randomRange(0, 1) == 0 ? -1 : 1;
        // The start point is random anywhere inside the box, in thousandths.
        offsetX = GameUtil.randomRange(rangeX * -1000, rangeX * 1000);
        offsetY = GameUtil.randomRange(rangeY * -1000, rangeY * 1000);
        originX = GameCanvas.viewX;
        // Lowers the origin by 36 pixels, or by 24 when displayType is 3.
        originY = GameCanvas.viewY + 72 / (GameCanvas.displayType != 3 ? 2 : 3);
        // The anchor is fixed here; later frames add only the offset.
        anchorX = originX;
        anchorY = originY;
        animState = 0;
        lineTargets = new int[][]{{-2, -118}, {-13, -96}, {14, -89}, {0, -103}};
    }

    /**
     * Unlike startCastAnimation, this also returns animState to 0 and clears the line state.
     */
    public static final void resetAnimation() {
        lineTension = 0;
        keyPressedInWindow = false;
        animHold = true;
        animFrame = 0;
        animState = 0;
    }

    public static final void startCastAnimation() {
        animHold = true;
        animFrame = 0;
    }

    /**
     * Becomes true once drawScene in mode 3 has shown the last sequence step.
     */
    public static final boolean isCastFinished() {
        return !animHold;
    }

    /* Offsets are kept in thousandths of a pixel and bounce inside the range. */
    public static final void updateMotion(int mode) {
        // The direction flips only after a bound is reached, so the offset can overshoot by up to
        // one step. For example, with rangeX 20, offset 19900 and step 333, the offset becomes
        // 20233, velX turns to -1, and the next frame brings it back to 19900.
        offsetX += stepX * velX;
        offsetY += stepY * velY;
        if (offsetY >= rangeY * 1000 || offsetY <= rangeY * -1000) {
            velY *= -1;
        }

        if (offsetX >= rangeX * 1000 || offsetX <= rangeX * -1000) {
            velX *= -1;
        }

        // Only mode 3 adds a pose change on top of the movement.
        switch(mode) {
            case 3:
                setLineOutPose();
                return;
            default:
        }
    }

    /**
     * Acts only when no animation is held: it sets animState to 5, and animHold ends the method
     * false.
     */
    private static void setLineOutPose() {
        if (!animHold) {
            animHold = true;
            animState = 5;
            animHold = false;
        }

    }

    /**
     * Anchor 20 is TOP|LEFT and 36 is BOTTOM|LEFT. effectOffsets and bodyOffsets hold x,y pairs,
     * so image n uses entries 2n and 2n+1.
     */
    public static final void drawScene(Graphics graphics, int mode, int targetX, int targetY) {
        int frame;
        byte[] sequence;
        if (mode == 3) {
            // Maps animFrame 0 to 9 to animState. After the last step animFrame stays at 9, so
            // later frames keep state 5.
            sequence = new byte[]{0, 1, 2, 2, 2, 3, 4, 5, 5, 5};
            animState = sequence[animFrame];
            // At animFrames 2 to 4 this overlays effects 1 to 3. For example, animFrame 3 uses
            // frame 2 and its offsets at entries 4 and 5.
            if (animFrame >= 2 && animFrame <= 4) {
                frame = animFrame - 1;
                graphics.drawImage(effectImages[frame], anchorX + offsetX / 1000 - Renderable.effectOffsets[frame << 1], anchorY + offsetY / 1000 - Renderable.effectOffsets[(frame << 1) + 1], 20);
            }

            if (animState == 2) {
                graphics.drawImage(effectImages[0], anchorX + offsetX / 1000 - Renderable.effectOffsets[0], anchorY + offsetY / 1000 - Renderable.effectOffsets[1], 20);
            } else if (animState == 5) {
                graphics.setColor(255, 255, 255);
                graphics.drawImage(effectImages[7], targetX - Renderable.effectOffsets[14], targetY - Renderable.effectOffsets[15], 20);
                graphics.drawLine(targetX, targetY, originX + lineTargets[0][0] + offsetX / 1000, originY + lineTargets[0][1] + offsetY / 1000);
            }

            if (animFrame < sequence.length - 1) {
                ++animFrame;
            } else {
                animHold = false;
            }
        } else if (mode == 4 || mode == 7 || mode == 5 || mode == 6) {
            if (mode == 4) {
                graphics.drawImage(effectImages[7], targetX - Renderable.effectOffsets[14], targetY - Renderable.effectOffsets[15], 20);
            } else if (GameCanvas.fightState != 3) {
                frame = 4 + GameState.frameCount % 3;
                graphics.drawImage(effectImages[frame], targetX - Renderable.effectOffsets[frame << 1], targetY - Renderable.effectOffsets[(frame << 1) + 1], 20);
            }

            graphics.setColor(lineColor);
            // lineTargets has four rows, so this index holds only for animStates 5 to 8.
            if (lineTension < 10 && animState >= 5) {
                graphics.drawLine(targetX, targetY, originX + lineTargets[animState - 5][0] + offsetX / 1000, originY + lineTargets[animState - 5][1] + offsetY / 1000);
            }
        }

        // The first shadow copy ends at the origin's x, and the second starts there, so the two
        // sit side by side. The body is drawn last so it lies on top.
        graphics.drawImage(shadowImage, originX + offsetX / 1000 - shadowImage.getWidth(), originY + offsetY / 1000, 36);
        GameUtil.drawWithFlip(graphics, originX + offsetX / 1000, originY + offsetY / 1000, shadowImage, 1, shadowImage.getWidth(), shadowImage.getHeight());
        graphics.drawImage(actorFrames[animState], anchorX + offsetX / 1000 - Renderable.bodyOffsets[animState << 1], anchorY + offsetY / 1000 - Renderable.bodyOffsets[(animState << 1) + 1], 20);
    }

    /**
     * Experience counts only for items above the player's level. Quality 2 gives half a level,
     * qualities 0 and 1 a third, and any other quality nothing. For example, 6668 + 3334 = 10002
     * raises the level by one and leaves 2. At most one level is gained per call.
     */
    public static final void addExperience(Item item) {
        int gain = 0;
        if (item.level > level) {
            if (item.quality == 2) {
                gain = 5000;
            } else if (item.quality == 1) {
                gain = 3334;
            } else if (item.quality == 0) {
                gain = 3334;
            }
        }

        levelProgress += gain;
        if (levelProgress >= 10000) {
            levelProgress -= 10000;
            ++level;
        }

    }

    public static final int getSpotFlag() {
        return spotFlag;
    }

    /**
     * Only the upper bound is enforced, so negative amounts can take gold below zero.
     */
    public static final void addGold(int amount) {
        gold += amount;
        if (gold > 999999) {
            gold = 999999;
        }

    }

    public static final void addScore(int amount) {
        score += amount;
        if (score > 9999) {
            score = 9999;
        }

    }

    public static final void addLevel(int amount) {
        level += amount;
        if (level > 9999) {
            level = 9999;
        }

    }

    public static final void setEnergy(int value) {
        energy = value;
    }

    public static final void addEnergy(int amount) {
        energy += amount;
        if (energy >= 100) {
            energy = 100;
        }

    }

    public static final int getGold() {
        return gold;
    }

    public static final int getScore() {
        return score;
    }

    public static final int getEnergy() {
        return energy;
    }

    /**
     * Equipment bonuses from slotValues are added to the base level.
     */
    public static final int getTotalLevel() {
        return level + sumSlotValues();
    }

    public static final int sumSlotValues() {
        int total = 0;

        for(int index = 0; index < slotValues.length; ++index) {
            total += slotValues[index];
        }

        return total;
    }

    /* Percentage of the 39 species flags in caughtSpecies that are set. */
    public static final int getProgress() {
        int caught = 0;

        for(int index = 0; index < caughtSpecies.length; ++index) {
            if (caughtSpecies[index]) {
                ++caught;
            }
        }

        // Integer division truncates: 1 of 39 gives 2, and 20 of 39 gives 51.
        return caught * 100 / caughtSpecies.length;
    }

    /**
     * item.type must be 1 to 6. The method returns the item that was in that slot, or null when
     * new bait merges into an existing stack of the same id.
     */
    public static final Item replaceSlotItem(Item item) {
        Item previous = equipSlots[item.type - 1];
        if (item.type == 5) {
            if (equipSlots[4] != null) {
                if (equipSlots[4].id == item.id) {
                    previous = null;
                    addBaitCount(item.count);
                } else {
                    equipSlots[item.type - 1] = item;
                    equipSlots[item.type - 1].count = item.count;
                }
            } else {
                equipSlots[item.type - 1] = item;
                equipSlots[item.type - 1].count = item.count;
            }
        } else if (item.type == 6) {
            equipSlots[5] = item;
            Vector resized = new Vector(item.amount, 0);

            for(int index = 0; index < bagItems.size(); ++index) {
                resized.addElement(bagItems.elementAt(index));
            }

            bagItems = resized;
        } else {
            equipSlots[item.type - 1] = item;
        }

        // subType 3 stores the item's amount as a slot bonus, and subType 0 clears it. Any other
        // subType leaves the previous value in place.
        if (item.subType == 3) {
            slotValues[item.type - 1] = item.amount;
        } else if (item.subType == 0) {
            slotValues[item.type - 1] = 0;
        }

        return previous;
    }

    public static final Item[] getEquipSlots() {
        return equipSlots;
    }

    public static final Vector getBag() {
        return bagItems;
    }

    public static final Vector getItemList() {
        return itemList;
    }

    public static final Item getItemAt(int index) {
        // An index outside the list makes Vector throw ArrayIndexOutOfBoundsException.
        return (Item)itemList.elementAt(index);
    }

    public static final int getBagCapacity() {
        return equipSlots[5].amount;
    }

    public static final void addBaitCount(int amount) {
        // Bait must be equipped. The slot empties once the count reaches zero or below.
        equipSlots[4].count += amount;
        if (equipSlots[4].count <= 0) {
            equipSlots[4] = null;
        }

    }

    /**
     * Returns 0 when no bait is equipped or the stack is used up, so callers need no null check.
     */
    public static final int getBaitValue() {
        if (equipSlots[4] == null) {
            return 0;
        } else {
            return equipSlots[4].count <= 0 ? 0 : equipSlots[4].value;
        }
    }

    public static final int getBaitId() {
        // Unlike getBaitValue, this requires bait in slot 4.
        return equipSlots[4].id;
    }

    public static final boolean addToBag(Item item) {
        if (bagItems.size() < equipSlots[5].amount) {
            bagItems.addElement(item);
            return true;
        } else {
            return false;
        }
    }

    /* Items of type 5 or 9 stack onto an existing entry with the same id. */
    public static final boolean addToItemList(Item item) {
        // A full list of 18 refuses only non-stacking items at once. Stacking items can still
        // merge: adding 2 of a bait id already in the list at count 5 makes it 7 and returns true,
        // even when the list is full.
        if (itemList.size() >= 18 && item.type != 9 && item.type != 5) {
            return false;
        } else {
            if (item.type == 5 || item.type == 9) {
                for(int index = 0; index < itemList.size(); ++index) {
                    Item existing = (Item)itemList.elementAt(index);
                    if (item.type == existing.type && item.id == existing.id) {
                        existing.count += item.count;
                        return true;
                    }
                }
            }

            // A stacking item with no match still needs a free entry.
            if (itemList.size() >= 18) {
                return false;
            } else {
                itemList.addElement(item);
                return true;
            }
        }
    }

    public static final void removeFromItemList(Item item) {
        // Removes the first equal element, and does nothing if the item is absent.
        itemList.removeElement(item);
    }

}
