/*
 * Runs an item-placement screen and a scrolling text sequence on one canvas. setupMode builds the
 * state for a mode: the type flags, two counters, the cached texts and a list of drifting item
 * sprites. After that, handleInput2 is polled each frame to move the sprites and act on keys, and
 * drawHud paints the same state. fadeLevel picks the sub-screen: 3 is the top menu, 0 and 1 browse
 * an item list, and 2 is a slot grid. The five type flags mirror PlayerState.questSlotStates, so
 * every slot change updates both. initEnding, updateEnding and paintEnding form a second loop that
 * scrolls wrapped text up over a picture, then chains to the next kind or sets pendingValue.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends GameUtil {
    /**
     * Layout width for the two-row grid on the slot screen; each grid cell is spaced a seventh of
     * it apart.
     */
    public static int panelWidth;
    public static int screenHeight;
    public static int difficulty2;
    /**
     * Written only by setLoading when loading is true; updateEnding reads it to pick the scene it
     * plays.
     */
    /**
     * One flag per item type held in a quest slot: canMoveLeft for type 0, canMoveDown for 1,
     * canMoveRight for 2, canMoveUp for 3 and hasItemFour for 4. drawHud draws an overlay for each
     * flag except canMoveLeft... and also for canMoveLeft; placing from the grid is refused while
     * the type's flag is already set.
     */
    private boolean hasItemFour;
    private Image[] bannerImages;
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
     * Items drawn drifting over the header image. handleInput2 moves them each frame unless
     * fadeLevel is 2, and attachTarget bounds them.
     */
    /**
     * Indexed by the value stored in a quest slot, so a slot holding type t is drawn with, and
     * gives back, enemyUnits[t].
     */
    /**
     * Items taken out of slots. They are shown in the grid and can be placed back into an empty
     * slot.
     */
    /**
     * Slot cursor; it wraps within 0 to pendingIndex - 1.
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
     * Holds the kind passed to initEnding, not a frame count; updateEnding uses it to choose what
     * follows the text.
     */
    private int elapsedFrames;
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
     * Top Y of the text area, set to 100 by initEnding.
     */
    /**
     * Time accumulator: each 150 units of GameState.frameDelay gives one 2-pixel scroll step.
     */
    private static Image[] townImages;
    private static int fishCount;
    private static int lastSelectedRow;
    public int extraCount;
    public static boolean firstRun;

    /**
     * Mode -1 is the full entry. It rebuilds the type flags and both counters from PlayerState,
     * loads images and scatters every active item as a drifting sprite. The later branches fill
     * itemList for mode 0 (bag entries with listKind 2) or mode 1 (non-null active items). If no
     * list was filled, fadeLevel stays 3 and mode 0 also shows a message.
     */
    private void setupMode(int mode) {
        int listFilled = 0;
        if (mode == -1) {
            // lastTick is used here as the count of occupied quest slots; any negative slot value
            // counts as empty.
            PlayerState.lastTick = 0;
            PlayerState.activeItemCount = 0;
            for (int slot = 0; slot < PlayerState.pendingIndex; slot++) {
                if (PlayerState.questSlotStates[slot] >= 0) {
                    PlayerState.lastTick++;
                }
                if (PlayerState.questSlotStates[slot] == 1) {
                    this.canMoveDown = true;
                } else if (PlayerState.questSlotStates[slot] == 0) {
                    this.canMoveLeft = true;
                } else if (PlayerState.questSlotStates[slot] == 2) {
                    this.canMoveRight = true;
                } else if (PlayerState.questSlotStates[slot] == 3) {
                    this.canMoveUp = true;
                } else if (PlayerState.questSlotStates[slot] == 4) {
                    this.hasItemFour = true;
                }
            }
            for (int slot = 0; slot < PlayerState.activeCount; slot++) {
                if (PlayerState.activeItems[slot] != null) {
                    PlayerState.activeItemCount++;
                }
            }
            this.menuIndex = 0;
            this.bannerImages = new Image[11];
            loadImageRange(this.bannerImages, "/i/aqua.dat", Renderable.timeTable, 0, 10);
            loadShopImages(0);
            // Entries 3 and 4 read as count/total; for example, 2 of 5 active items gives the
            // label followed by "2/5".
            this.cachedTexts = new String[]{readString(31), readString(32), readString(33),
                    new StringBuffer().append(readString(82)).append(PlayerState.activeItemCount).append("/").append(PlayerState.activeCount).toString(),
                    new StringBuffer().append(readString(83)).append(PlayerState.lastTick).append("/").append(PlayerState.pendingIndex).toString()};
            this.bagList = new Vector(1, 1);
            for (int slot = 0; slot < PlayerState.activeCount; slot++) {
                this.focusItem = PlayerState.activeItems[slot];
                if (this.focusItem != null) {
                    // Each item starts at a random x at least 4 pixels in from either side and a
                    // random y inside the header image. Type 0 is placed 16 plus randomRange(0, 8)
                    // pixels above the header's bottom instead. attachTarget then clamps it and
                    // rolls its first drift.
                    int randX = randomRange(4, clipWidth - 4);
                    int randY = randomRange(16, this.aquaImages[0].getHeight() - 16);
                    if (this.focusItem.id == 0) {
                        randY = this.aquaImages[0].getHeight() - (16 + randomRange(0, 8));
                    }
                    this.focusItem.posX = randX;
                    this.focusItem.posY = randY;
                    this.focusItem.placed = false;
                    this.bagList.addElement(this.focusItem);
                    attachTarget(this.focusItem);
                }
            }
            // Cleared so the last scattered item is not left as the list focus.
            this.focusItem = null;
        }
        if (mode == 3) {
            loadShopImages(0);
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
                this.cursorImage = loadImage(this.focusItem.id);
                listFilled = 1;
            }
        } else if (mode == 1) {
            this.itemList = new Vector(PlayerState.activeItems.length);
            for (int idx = 0; idx < PlayerState.activeItems.length; idx++) {
                if (PlayerState.activeItems[idx] != null) {
                    this.itemList.addElement(PlayerState.activeItems[idx]);
                }
            }
            if (this.itemList.size() > 0) {
                this.listIndex = 0;
                this.focusItem = (Item) this.itemList.elementAt(this.listIndex);
                this.cursorImage = loadImage(this.focusItem.id);
                listFilled = 1;
            }
        } else if (mode == 2) {
            loadShopImages(4);
            listFilled = 1;
        }
        // fadeLevel takes menuIndex only when there is something to show, so the menu row that was
        // picked decides the sub-screen.
        this.fadeLevel = 3;
        if (listFilled != 0) {
            this.fadeLevel = this.menuIndex;
        } else if (mode == 0) {
            createOptionItem(null, readString(104), this.aquaImages[0].getHeight() / 2, this, 2000, true);
        }
        exitRequested = false;
        System.gc();
    }

    /**
     * Leaves the screen: returns fadeLevel to the menu value, sets pendingValue to 6 and resets
     * shared state before despawnTarget.
     */
    private void resetToMenu() {
        this.fadeLevel = 3;
        pendingValue = 6;
        resetState(false, -1);
        despawnTarget(-1, true, -1);
    }

    /**
     * Per-frame step. It animates the drifting sprites, then dispatches keys by fadeLevel; the
     * keys are cleared at the end so one press acts only once.
     */
    private void handleInput2() {
        GameState.hudMode = 3;
        if (this.fadeLevel != 2) {
            for (int index = 0; index < this.bagList.size(); index++) {
                Item entry;
                // A timer already at 0 clears placed, so attachTarget rolls a fresh drift and
                // timer. Each sprite therefore moves in straight runs whose length comes from
                // randomRange(20, 45).
                if ((entry = (Item) this.bagList.elementAt(index)).timer == 0) {
                    entry.placed = false;
                }
                entry.posX += entry.moveX;
                entry.posY += entry.moveY;
                entry.timer--;
                attachTarget(entry);
            }
        }
        if (this.fadeLevel == 3) {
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
            } else if (canvas.isPressed(16)) {
                // Each row opens only when it has content; for rows 1 and 2, an empty count shows
                // a message instead.
                if (this.menuIndex == 0 && PlayerState.activeCount > 0) {
                    despawnTarget(0, true, 0);
                } else if (this.menuIndex == 1) {
                    if (PlayerState.activeItemCount > 0) {
                        despawnTarget(1, true, 1);
                    } else {
                        createOptionItem(null, readString(105), this.aquaImages[0].getHeight() / 2, this, 2000, true);
                    }
                } else if (this.menuIndex == 2) {
                    if (PlayerState.pendingIndex > 0) {
                        despawnTarget(2, true, 2);
                    } else {
                        createOptionItem(null, readString(110), this.aquaImages[0].getHeight() / 2, this, 2000, true);
                    }
                }
                GameState.playSound(1);
            } else if (canvas.isPressed(64)) {
                // Key 64 leaves the menu: it passes fishCount to despawnTarget and sets
                // pendingValue to 256.
                despawnTarget(-1, true, fishCount);
                pendingValue = 256;
            }
        } else if (this.fadeLevel != 0 && this.fadeLevel != 1) {
            if (this.fadeLevel == 2) {
                if (canvas.isPressed(8)) {
                    if (this.inSlots) {
                        this.damageDealt++;
                        if (this.damageDealt >= PlayerState.pendingIndex) {
                            this.damageDealt = 0;
                        }
                    } else {
                        this.damageTaken++;
                        if (this.damageTaken >= this.gridCols * 2) {
                            this.damageTaken = 0;
                        }
                    }
                } else if (canvas.isPressed(4)) {
                    if (this.inSlots) {
                        this.damageDealt--;
                        if (this.damageDealt < 0) {
                            this.damageDealt = PlayerState.pendingIndex - 1;
                        }
                    } else {
                        this.damageTaken--;
                        if (this.damageTaken < 0) {
                            this.damageTaken = this.gridCols * 2 - 1;
                        }
                    }
                } else if (canvas.isPressed(1) || canvas.isPressed(2)) {
                    this.inSlots = !this.inSlots;
                } else if (canvas.isPressed(16)) {
                    // Taking from a slot: the slot's type selects the unit in enemyUnits. That
                    // unit moves into carried and the player's item list, its type flag is cleared
                    // and the slot is set to -1, so lastTick and counter text 4 drop by one.
                    if (this.inSlots && PlayerState.questSlotStates[this.damageDealt] != -1) {
                        this.carried.addElement(this.enemyUnits[PlayerState.questSlotStates[this.damageDealt]]);
                        PlayerState.addToItemList(this.enemyUnits[PlayerState.questSlotStates[this.damageDealt]]);
                        PlayerState.lastTick--;
                        if (PlayerState.questSlotStates[this.damageDealt] == 1) {
                            this.canMoveDown = false;
                        } else if (PlayerState.questSlotStates[this.damageDealt] == 0) {
                            this.canMoveLeft = false;
                        } else if (PlayerState.questSlotStates[this.damageDealt] == 2) {
                            this.canMoveRight = false;
                        } else if (PlayerState.questSlotStates[this.damageDealt] == 3) {
                            this.canMoveUp = false;
                        } else if (PlayerState.questSlotStates[this.damageDealt] == 4) {
                            this.hasItemFour = false;
                        }
                        PlayerState.questSlotStates[this.damageDealt] = -1;
                        this.cachedTexts[4] = new StringBuffer().append(readString(83)).append(PlayerState.lastTick).append("/").append(PlayerState.pendingIndex).toString();
                    }
                    // Placing from the grid only tries the first empty slot. If the item's type
                    // flag is already set, a message naming the type is shown and nothing moves;
                    // if no slot is empty, nothing happens.
                    if (!this.inSlots && this.damageTaken < this.carried.size()) {
                        for (int slot = 0; slot < PlayerState.pendingIndex; slot++) {
                            if (PlayerState.questSlotStates[slot] == -1) {
                                int canPlace = 1;
                                Item entry;
                                if ((entry = (Item) this.carried.elementAt(this.damageTaken)).id == 1 && !this.canMoveDown) {
                                    this.canMoveDown = true;
                                } else if (entry.id == 0 && !this.canMoveLeft) {
                                    this.canMoveLeft = true;
                                } else if (entry.id == 2 && !this.canMoveRight) {
                                    this.canMoveRight = true;
                                } else if (entry.id == 3 && !this.canMoveUp) {
                                    this.canMoveUp = true;
                                } else if (entry.id == 4 && !this.hasItemFour) {
                                    this.hasItemFour = true;
                                } else {
                                    canPlace = 0;
                                }
                                if (canPlace != 0) {
                                    PlayerState.lastTick++;
                                    // Storing the type links the slot to enemyUnits[type] for
                                    // later drawing and removal, and lastTick goes up by one.
                                    PlayerState.questSlotStates[slot] = entry.id;
                                    this.carried.removeElementAt(this.damageTaken);
                                    PlayerState.getItemList().removeElement(entry);
                                    this.cachedTexts[4] = new StringBuffer().append(readString(83)).append(PlayerState.lastTick).append("/").append(PlayerState.pendingIndex)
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
                    despawnTarget(2, true, 3);
                    this.fadeLevel = 3;
                }
            }
        } else if (canvas.isPressed(8)) {
            GameState.playSound(0);
            this.listIndex++;
            if (this.listIndex > this.itemList.size() - 1) {
                this.listIndex = 0;
            }
            this.focusItem = (Item) this.itemList.elementAt(this.listIndex);
            this.cursorImage = loadImage(this.focusItem.id);
        } else if (canvas.isPressed(4)) {
            GameState.playSound(0);
            this.listIndex--;
            if (this.listIndex < 0) {
                this.listIndex = this.itemList.size() - 1;
            }
            this.focusItem = (Item) this.itemList.elementAt(this.listIndex);
            this.cursorImage = loadImage(this.focusItem.id);
        } else if (canvas.isPressed(16)) {
            GameState.playSound(1);
            if (this.fadeLevel == 0) {
                // An equipItem result of 1 means success. The item leaves the list, listIndex
                // moves back if it now points past the end, and the item joins the drifting
                // sprites. An emptied list closes the sub-screen. Result 0 and other results show
                // different messages.
                if (PlayerState.equipItem(this.focusItem) == 1) {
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
                    this.bagList.addElement(this.focusItem);
                    attachTarget(this.focusItem);
                    if (this.itemList.size() > 0) {
                        this.focusItem = (Item) this.itemList.elementAt(this.listIndex);
                        this.cursorImage = loadImage(this.focusItem.id);
                    } else {
                        despawnTarget(this.fadeLevel, false, -1);
                        this.fadeLevel = 3;
                    }
                    this.cachedTexts[3] = new StringBuffer().append(readString(82)).append(PlayerState.activeItemCount).append("/").append(PlayerState.activeCount).toString();
                } else if (PlayerState.equipItem(this.focusItem) == 0) {
                    createOptionItem(null, readString(103), this.aquaImages[0].getHeight() / 2, this, 2000, true);
                } else {
                    createOptionItem(null, readString(102), this.aquaImages[0].getHeight() / 2, this, 2000, true);
                }
            } else if (this.fadeLevel == 1 && PlayerState.unequipItem(this.focusItem)) {
                if (PlayerState.addToBag(this.focusItem)) {
                    this.itemList.removeElement(this.focusItem);
                    if (this.listIndex > this.itemList.size() - 1) {
                        this.listIndex = this.itemList.size() - 1;
                    }
                    // Drifting sprites are matched by type rather than by the item itself.
                    for (int index = 0; index < this.bagList.size(); index++) {
                        Item entry;
                        if ((entry = (Item) this.bagList.elementAt(index)).id == this.focusItem.id) {
                            this.bagList.removeElement(entry);
                        }
                    }
                    if (this.itemList.size() > 0) {
                        this.focusItem = (Item) this.itemList.elementAt(this.listIndex);
                        this.cursorImage = loadImage(this.focusItem.id);
                    } else {
                        despawnTarget(this.fadeLevel, false, -1);
                        this.fadeLevel = 3;
                    }
                } else {
                    PlayerState.equipItem(this.focusItem);
                    createOptionItem(null, readString(95), this.aquaImages[0].getHeight() / 2, this, 2000, true);
                }
                this.cachedTexts[3] = new StringBuffer().append(readString(82)).append(PlayerState.activeItemCount).append("/").append(PlayerState.activeCount).toString();
            }
        } else if (canvas.isPressed(64)) {
            despawnTarget(this.fadeLevel, false, -1);
            this.fadeLevel = 3;
        }
        // Clearing keys here stops a single press from acting again on the next frame.
        canvas.clearKeys();
    }

    /**
     * Paints the header and panel for every sub-screen, then the parts chosen by fadeLevel. On the
     * slot screen it also sets GameState.hudMode.
     */
    private void drawHud(Graphics graphics) {
        int height = this.aquaImages[0].getHeight();
        // hudTop is passed as a height, so the panel covers from the header's bottom to one pixel
        // above the clip bottom.
        int hudTop = clipHeight - this.aquaImages[0].getHeight() - 1;
        graphics.setColor(4741542);
        graphics.fillRect(0, height, clipWidth, hudTop);
        graphics.setColor(1319526);
        graphics.drawRect(0, height, clipWidth, hudTop);
        if (PlayerState.activeCount > 0) {
            graphics.drawImage(this.aquaImages[0], 0, 0, 20);
            drawTiled(graphics, clipWidth - this.aquaImages[0].getWidth(), 0, this.aquaImages[0], 1, this.aquaImages[0].getWidth(), 0);
            // Overlays are drawn at negated animData pairs, one pair per flag. Drawing order sets
            // stacking: the drifting sprites go above these overlays, and the canMoveUp overlay
            // goes on top.
            if (this.canMoveDown) {
                graphics.drawImage(this.aquaImages[1], -Renderable.animData[2], -Renderable.animData[3], 20);
            }
            if (this.canMoveRight) {
                graphics.drawImage(this.aquaImages[3], -Renderable.animData[6], -Renderable.animData[7], 20);
            }
            if (this.hasItemFour) {
                graphics.drawImage(this.aquaImages[8], -Renderable.animData[16], -Renderable.animData[17], 20);
            }
            if (this.canMoveLeft) {
                graphics.drawImage(this.aquaImages[2], -Renderable.animData[4], -Renderable.animData[5], 20);
            }
            if (this.fadeLevel != 2) {
                for (int index = 0; index < this.bagList.size(); index++) {
                    Item entry;
                    // Type 0 uses banner image 10 * GameState.frameToggle instead of its own
                    // index.
                    int colorIndex = (entry = (Item) this.bagList.elementAt(index)).id;
                    if (entry.id == 0) {
                        colorIndex = 10 * GameState.frameToggle;
                    }
                    drawTiled(graphics, entry.posX, entry.posY, this.bannerImages[colorIndex], entry.flipped ? 1 : 0,
                            this.bannerImages[colorIndex].getWidth() >> 1, this.bannerImages[colorIndex].getHeight());
                }
            }
            if (this.canMoveUp) {
                graphics.drawImage(this.aquaImages[4], -Renderable.animData[8], -Renderable.animData[9], 20);
                graphics.setClip(-Renderable.animData[10], -Renderable.animData[11], 20, 60);
                // The frame index is 5 + (frameCount % 6) / 2, so frames 5, 6 and 7 each show for
                // two ticks, clipped to a 20 by 60 box. The clip is reset to the full screen
                // afterwards so later drawing is not cut off.
                graphics.drawImage(this.aquaImages[5 + (GameState.frameCount % 6 >> 1)], -Renderable.animData[10], -Renderable.animData[11], 20);
                graphics.setClip(0, 0, clipWidth, GameState.screenHeight);
            }
        }
        if (this.fadeLevel == 3) {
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
        if (this.fadeLevel != 0 && this.fadeLevel != 1) {
            if (this.fadeLevel == 2) {
                // Slots split the width evenly into pendingIndex + 1 gaps. With clipWidth 176 and
                // 3 slots, slotWidth is 42 and the centres fall at 46, 88 and 130.
                int slotWidth = (clipWidth - 8) / (PlayerState.pendingIndex + 1);
                int slotX = 4 + slotWidth;
                int slotY = this.aquaImages[0].getHeight() / 2;
                int baseColor;
                int shadeColor = MenuWidget.blendColor(baseColor = MenuWidget.blendColor(3158144, false, 16777215, 25), true, 0, 50);
                int highlightColor = MenuWidget.blendColor(baseColor, true, 16777215, 50);
                for (int slot = 0; slot < PlayerState.pendingIndex; slot++) {
                    if (slot == this.damageDealt && this.inSlots) {
                        MenuWidget.drawFramedBox(graphics, slotX - 12, slotY - 12, 24, 24, 7373008, highlightColor, highlightColor, 1);
                    } else {
                        MenuWidget.drawFramedBox(graphics, slotX - 12, slotY - 12, 24, 24, baseColor, shadeColor, highlightColor, 1);
                    }
                    if (PlayerState.questSlotStates[slot] != -1) {
                        graphics.drawImage(this.enemyUnits[PlayerState.questSlotStates[slot]].image, slotX, slotY, 3);
                    }
                    slotX += slotWidth;
                }
                int panelHeight = clipHeight - this.aquaImages[0].getHeight();
                // Grid cells are a seventh of panelWidth apart, six per row; the second row is one
                // cell width plus 6 pixels lower, so 12 cells are drawn.
                int cellWidth = panelWidth / 7;
                int cellY = this.aquaImages[0].getHeight() + (clipHeight - this.aquaImages[0].getHeight()) / 2 - 30;
                MenuWidget.drawFramedBox(graphics, frameIndex + 4, this.aquaImages[0].getHeight() + panelHeight / 10, panelWidth - 8,
                        panelHeight - panelHeight / 5, 4741542, 3158144, 3158144, 1);
                for (int row = 0; row < 2; row++) {
                    int cellX = frameIndex + cellWidth;
                    for (int col = 0; col < 6; col++) {
                        int cellIndex;
                        if ((cellIndex = row * 6 + col) == this.damageTaken && !this.inSlots) {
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
                if (this.inSlots && PlayerState.questSlotStates[this.damageDealt] != -1) {
                    GameState.hudMode = 3;
                    return;
                }
                if (!this.inSlots && this.damageTaken < this.carried.size()) {
                    GameState.hudMode = 3;
                }
            }
            return;
        }
        // List screens show the focused item's sprite and label in a card, with arrow marks 50
        // pixels to either side and counter text 3 at the foot.
        int centerX = viewX;
        int offset = 0;
        drawMarker(graphics, centerX, 128, 0);
        TextLayout.drawText(graphics, "<", centerX - 50, 111, 17, 1);
        TextLayout.drawText(graphics, ">", centerX + 50, 111, 17, 1);
        graphics.drawImage(this.cursorImage, centerX, 117, 3);
        TextLayout.drawText(graphics, this.focusItem.label, centerX, 159 - (TextLayout.lineHeight >> 1), 17, 1);
        int footerY = clipHeight - 15;
        TextLayout.drawText(graphics, this.cachedTexts[3], centerX, footerY, 17, 1);
    }

    // Clamps the item to the play area; on hitting an edge or when idle it picks a new random drift.
    private void attachTarget(Item item) {
        // X is held between 4 + half the sprite width and the same distance in from the right. Y
        // is held between 16 + sprite height and 16 above the header's bottom, and the lower limit
        // is checked first.
        int newX = item.posX;
        int newY = item.posY;
        int halfWidth = this.bannerImages[item.id].getWidth() >> 1;
        int height = this.bannerImages[item.id].getHeight();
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
     * Releases images and starts loading with action 0, then sets pendingValue to 2.
     */
    private void closeMenus() {
        releaseImages(-1, false, -1);
        setLoading(true, 0);
        pendingValue = 2;
    }

    /**
     * Stops input and music and releases resources and images before setting pendingValue to 5.
     */
    private void resetGame2() {
        canvas.clearKeys();
        GameState.stopMusic();
        releaseResources();
        resetState(false, -1);
        releaseImages(-1, false, -1);
        releaseImages2(-1, true, 2);
        pendingValue = 5;
    }

    /**
     * Drops the ending's image and text lines and resets lastSelectedRow. pendingAction changes
     * only when loading is true, so setLoading(false, x) ignores x.
     */
    private void setLoading(boolean loading, int action) {
        lastSelectedRow = 0;
        this.endingImage = null;
        this.lines = null;
        exitRequested = loading;
        if (loading) {
            pendingAction = action;
        }
        System.gc();
    }

    /**
     * Modes 0 and 1 reinitialise the game before their text, and only mode 0 sets firstRun. Every
     * mode reads its text at id 848 + mode, so mode 2 uses 850.
     */
    private void enterScreen2(int mode) {
        System.gc();
        if (mode == 0) {
            firstRun = true;
        }
        if (mode <= 1) {
            PlayerState.initGame();
            initEnding(mode, 848 + mode);
        } else if (mode >= 2) {
            initEnding(mode, 848 + mode);
        }
        exitRequested = false;
        setLoadProgress(100);
    }

    /**
     * Kinds 0 and 1 load three town images; later kinds load a single ending image. The text is
     * wrapped to clipWidth minus a tenth of it.
     */
    private void initEnding(int kind, int textId) {
        if (kind <= 1) {
            townImages = new Image[4];
            for (int index = 0; index < 3; index++) {
                townImages[index] = loadNumberedImage("/i/town", index);
            }
        } else {
            this.endingImage = loadNumberedImage("/i/prolog_ending_", 3);
        }
        this.lines = wrapText(readString(textId), clipWidth - clipWidth / 10, 0);
        this.elapsedFrames = kind;
        this.dropRate = 0;
        this.rowHeight = TextLayout.lineHeight + GameState.rowSpacing;
        this.goldGain = 0;
        this.itemDropCount = 100;
        // Example: clipHeight 208 with rowHeight 14 gives (208 - 100) / 14 = 7 visible rows.
        this.goldGain += (clipHeight - this.itemDropCount) / this.rowHeight;
        this.firstLine = 0;
        // The first line starts one row above the bottom edge and scrolls up from there.
        this.experienceGain = clipHeight - this.rowHeight;
    }

    /**
     * Per-frame step of the text sequence: it scrolls, drops lines that leave the top, and decides
     * what follows once the text is finished or skipped.
     */
    private void updateEnding() {
        if (!Engine.musicEnabled) {
            // While Engine.musicEnabled is false, playScene is called with a scene chosen by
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
        int top = this.itemDropCount;
        // Each 150 units of accumulated frameDelay moves the text up 2 pixels; the remainder
        // carries over to the next frame.
        this.dropRate += GameState.frameDelay;
        if (this.dropRate > 150) {
            this.dropRate -= 150;
            this.experienceGain -= 2;
            if (this.itemDropCount < 0) {
                top += this.itemDropCount;
            }
        }
        // Once the top line passes the text area's top, firstLine advances and the position moves
        // down one row, so the next line stays where it was. With top 100 and rowHeight 14, a
        // position of 98 becomes 112.
        if (this.experienceGain < top) {
            this.experienceGain = this.itemDropCount + this.rowHeight - (this.itemDropCount - this.experienceGain);
            this.firstLine++;
        }
        // Holding the left soft key adds 10 pixels of scroll per frame while lines remain.
        if (this.firstLine < this.lines.length && canvas.isKeyCodePressed(GameState.keyLeftSoft)) {
            this.experienceGain -= 10;
        }
        // The text ends when every line has scrolled off or OK is held. Kind 1 sets pendingValue
        // to 256 and resets fishCount and spareValue to 0. Kind 3 calls startGame2. Any other kind
        // calls setLoading with kind + 1, so pendingAction names the next part.
        if (this.firstLine >= this.lines.length || canvas.isKeyCodePressed(GameState.keyOk)) {
            GameState.stopMusic();
            if (this.elapsedFrames == 1) {
                setLoading(false, fishCount);
                townCursor = 0;
                spareValue = lastSelectedRow;
                pendingValue = 256;
                GameState.hudMode = 7;
                enterBuilding(townCursor);
                if (this.backgroundKind != -1) {
                    this.backgroundKind -= 90;
                    return;
                }
            } else {
                if (this.elapsedFrames == 3) {
                    startGame2();
                    return;
                }
                setLoading(true, this.elapsedFrames + 1);
            }
        }
    }

    /**
     * Draws the picture, then fills and clips the text area from itemDropCount down. It draws up
     * to goldGain lines starting at firstLine and experienceGain, stopping early at the end of the
     * lines or one row above the bottom.
     */
    private void paintEnding(Graphics graphics) {
        GameState.hudMode = 7;
        int scrollY = this.experienceGain;
        int bottom = clipHeight - this.rowHeight;
        if (this.elapsedFrames <= 1) {
            for (int index = 0; index < 3; index++) {
                // Town images are stacked 50 pixels apart starting at y -20, each centred
                // horizontally on viewX.
                graphics.drawImage(townImages[index], viewX, -20 + 50 * index, 17);
            }
        } else {
            graphics.drawImage(this.endingImage, viewX, 0, 17);
        }
        graphics.setColor(1056864);
        graphics.fillRect(0, this.itemDropCount, clipWidth, clipHeight - this.itemDropCount);
        // The clip stops lines that are partly above the text area from drawing over the picture.
        graphics.setClip(0, this.itemDropCount, clipWidth, clipHeight - this.itemDropCount);
        for (int lineIndex = this.firstLine; lineIndex < this.firstLine + this.goldGain; lineIndex++) {
            if (lineIndex >= this.lines.length) {
                return;
            }
            if (scrollY >= bottom) {
                break;
            }
            int offsetX = 0;
            int offsetY = 0;
            TextLayout.drawText(graphics, this.lines[lineIndex], viewX, scrollY + 3, 17, 0);
            scrollY += this.rowHeight;
        }
    }
}
