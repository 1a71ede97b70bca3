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
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends GameUtil {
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
    private MenuWidget popupText;
    public static int screenId;

    /** Advances the current round: phase timing, round end checks and the target's movement. */
    private void updateRound() {
        int index = 0;
        int row;
        // Category-3 targets take their mask row from objects[3].group rather than their own
        // group.
        if (target.category == 3) {
            row = bossSprites[3].type;
        } else {
            row = target.type;
        }
        // phaseTimer only opens input: once phaseDelay has passed in phase 0, phase becomes 1 and
        // the gauge is hidden.
        phaseTimer += GameState.frameDelay;
        if (phase == 0 && phaseTimer >= phaseDelay) {
            phase = 1;
            phaseTimer = 0;
            PlayerState.inBattle = false;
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
                barValueC = failAccum * 60 / 10000;
            }
            // Success is checked before failure, so reaching successGoal wins even if failLimit
            // was also reached.
            if (successCount >= damageDealt2) {
                // Variant-2 targets do not end the round on success; they start an escape with
                // outcome 1. Its duration starts at 6000, and a recognised gear flag value
                // replaces it.
                if (target.quality == 2) {
                    lockTimer = 6000;
                    if (PlayerState.getScale() == 65536) {
                        lockTimer = 7000;
                    } else if (PlayerState.getScale() == 131072) {
                        lockTimer = 6500;
                    } else if (PlayerState.getScale() == 262144) {
                        lockTimer = 6000;
                    } else if (PlayerState.getScale() == 524288) {
                        lockTimer = 5500;
                    } else if (PlayerState.getScale() == 1048576) {
                        lockTimer = 5500;
                    }
                    escapeTimer = 0;
                    fallTimer = 0;
                    glideTimer = 0;
                    crosshairX = GameUtil.randomRange(-40, 21);
                    // The escape offset points to the other half of the screen: a target at or
                    // past centerX gets -(centerX / 2), one left of it gets +centerX / 2.
                    meterOffsetX = target.posX >= viewX ? -(viewX >> 1) : viewX >> 1;
                    // The velocity is drawn from a range whose sign is opposite to the drift: a
                    // non-negative drift picks from randomRange(-50, -20), a negative one from
                    // randomRange(20, 51).
                    crosshairOffset = crosshairX >= 0 ? GameUtil.randomRange(-50, -20) : GameUtil.randomRange(20, 51);
                    difficultyLevel = 1;
                } else {
                    difficultyLevel = 2;
                    endTurn();
                }
            } else if (failCount >= healthLeft) {
                difficultyLevel = 3;
                endTurn();
            }
            // Whatever the outcome, the next round starts waiting again: answered cleared, phase
            // 0, and the gauge restarted with phaseDelay as its limit.
            answered = false;
            phaseTimer = 0;
            phase = 0;
            PlayerState.hitCount = 0;
            PlayerState.missCount = phaseDelay;
            PlayerState.inBattle = false;
            // Stages 13 to 15 script the direction. Stage 13 is always 2, stage 14 switches to 1
            // once hitCount reaches 1, and stage 15 switches to 16 once it reaches 2. Until then
            // those two stages keep the previous direction.
            if (tutorialStep == 13) {
                direction = 2;
            } else if (tutorialStep == 14) {
                if (reelTarget >= 1) {
                    direction = 1;
                }
            } else if (tutorialStep == 15) {
                if (reelTarget >= 2) {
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
            target.posX += clickX / 500;
            if (target.posX >= maxGauge / 100 - clickX / 100) {
                target.posX = maxGauge / 100 - clickX / 100;
                allowedDirections = moveMasks[row - 1][0] & ~2;
                return;
            }
        } else if (direction == 1) {
            target.posX -= clickX / 500;
            // boundLeft is used unscaled, unlike boundRight, with the same targetWidth / 100
            // margin added.
            if (target.posX <= bankBalance + clickX / 100) {
                target.posX = bankBalance + clickX / 100;
                allowedDirections = moveMasks[row - 1][0] & ~1;
                return;
            }
        } else if (direction == 4) {
            // Vertical moves use targetHeight / 400 per frame. The top limit is boundTop itself
            // and the bottom limit is boundTop + boundHeight / 100.
            target.posY -= clickY / 400;
            if (target.posY <= baseY) {
                target.posY = baseY;
                allowedDirections = moveMasks[row - 1][0] & ~4;
                return;
            }
        } else if (direction == 8) {
            target.posY += clickY / 400;
            if (target.posY >= baseY + areaHeight / 100) {
                target.posY = baseY + areaHeight / 100;
                allowedDirections = moveMasks[row - 1][0] & ~8;
                return;
            }
        } else if (direction == 16) {
            // Direction 16 never moves the target but reloads the mask without bit 16 on every
            // frame.
            allowedDirections = moveMasks[row - 1][0] & ~0x10;
        }
    }

    /** Handles a direction key pressed while the target is waiting for an answer. */
    private void handleKeyAction(int key) {
        // The point a hit pulls toward is the base position plus the offset of slot slotIndex - 5
        // plus the shift, so slotIndex must be at least 5.
        int targetX = PlayerState.originX + PlayerState.lineTargets[PlayerState.animState - 5][0] + PlayerState.offsetX;
        int targetY = PlayerState.originY + PlayerState.lineTargets[PlayerState.animState - 5][1] + PlayerState.offsetY;
        int stepX = clickX / 500;
        int stepY = clickY / 500;
        // Keys outside phase 1 are ignored, including repeats after an answer, because the answer
        // resets phase to 0.
        if (phase != 1) {
            return;
        }
        PlayerState.inBattle = true;
        PlayerState.hitCount = 0;
        // Each press raises gaugeLevel. At 10 the round fails with outcome 3 via endRound, but
        // this call still goes on to score the key.
        PlayerState.hitTimer++;
        if (PlayerState.hitTimer >= 10) {
            PlayerState.hitTimer = 10;
            PlayerState.inBattle = false;
            difficultyLevel = 3;
            endTurn();
        }
        // The gauge color is blended between 0xFFFFFF and 0xFF0000 by gaugeLevel * 10, for example
        // by 50 at level 5.
        PlayerState.colorWhite = MenuWidget.blendColor(16777215, true, 16711680, PlayerState.hitTimer * 10);
        // hitCount feeds the scripted direction switches of stages 14 and 15 in updateRound.
        if (tutorialStep == 14 && key == 4 || tutorialStep == 15 && key == 8) {
            reelTarget++;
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
            // These two checks are independent, so after a half step to the right a target now
            // past targetX is also moved back by a full step in the same call.
            if (target.posX < targetX) {
                target.posX += stepX >> 1;
            }
            if (target.posX > targetX) {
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
        barValueC = failAccum * 60 / 10000;
        barLevelC = successAccum * 60 / 10000;
        barLevelA = anchorX - 12 - barLevelC;
        if (phase == 2) {
            // The counters stop at successGoal and failLimit. lastResult records 1 for a hit and 2
            // for a miss.
            if (successCount < damageDealt2) {
                successCount++;
                successAccum += successStep;
            }
            lastResult = 1;
        } else if (phase == 3) {
            if (failCount < healthLeft) {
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
    public final void setAction(int page) {
        if (categoryNames == null) {
            categoryNames = new String[]{readString(121), readString(122), readString(123)};
        }
        bottomMenu = null;
        GameState.stopMusic();
        try {
            if (page != 3) {
                bottomMenu = new MenuWidget(0, 15);
            }
            if (page == 0) {
                backButton = new MenuWidget(4, 15);
                downButton = new MenuWidget(21, 15);
                MenuWidget imagePanel = new MenuWidget(3, 15);
                goldMenu = new MenuWidget(22, 15);
                detailMenu = new MenuWidget(22, 15);
                coinsMenu = new MenuWidget(22, 15);
                itemSlotMenu = new MenuWidget(23, 15);
                backButton.setItemLabels(categoryNames, panelWidth, -1, page, true);
                downButton.setChoiceEntries(PlayerState.getEquipSlots(), 0);
                itemSlotMenu.setBoxEntries(PlayerState.getItemList());
                // Height left after the title, list and inventory panels is split among the three
                // stat rows. For example panelHeight 300 minus 30 + 120 + 60 leaves 90, so each
                // row gets 30.
                int rowHeight = (screenHeight - (backButton.contentHeight + downButton.contentHeight + itemSlotMenu.contentHeight)) / 3;
                // Stat rows are three quarters of the width ((w >> 1) + (w >> 2), 180 for 240) and
                // start at left + w / 4. The image panel gets the remaining width and all three
                // rows' height.
                goldMenu.setIconPanel(PlayerState.getTotalLevel(), null, (panelWidth >> 1) + (panelWidth >> 2), rowHeight);
                detailMenu.setIconPanel(PlayerState.getScore(), null, (panelWidth >> 1) + (panelWidth >> 2), rowHeight);
                coinsMenu.setIconPanel(PlayerState.getGold(), null, (panelWidth >> 1) + (panelWidth >> 2), rowHeight);
                imagePanel.contentWidth = panelWidth - goldMenu.contentWidth;
                imagePanel.contentHeight = rowHeight * 3;
                imagePanel.iconImage = loadIcon(0);
                imagePanel.iconOffsetX = 0;
                imagePanel.iconOffsetY = 0;
                imagePanel.iconAnchorX = 0;
                // Each panel below the title is placed at the previous one's y plus its height, so
                // the order of these add calls sets the vertical stacking.
                int statsY = frameCount + backButton.contentHeight;
                bottomMenu.addChildMenu(backButton, viewX, frameCount, 1);
                bottomMenu.addChildMenu(imagePanel, frameIndex, statsY, 0);
                bottomMenu.addChildMenu(goldMenu, frameIndex + (panelWidth >> 2), statsY, 0);
                int middleY = statsY + goldMenu.contentHeight;
                bottomMenu.addChildMenu(detailMenu, frameIndex + (panelWidth >> 2), middleY, 0);
                int bottomY = middleY + detailMenu.contentHeight;
                bottomMenu.addChildMenu(coinsMenu, frameIndex + (panelWidth >> 2), bottomY, 0);
                int listY = bottomY + coinsMenu.contentHeight;
                bottomMenu.addChildMenu(downButton, viewX, listY, 1);
                int inventoryY = listY + downButton.contentHeight;
                bottomMenu.addChildMenu(itemSlotMenu, viewX, inventoryY, 1);
                downButton.setFlag(0, true);
                itemSlotMenu.setFlag(0, true);
                bottomMenu.activeChildIndex = 5;
                bottomMenu.locked = false;
            } else if (page == 1) {
                bottomMenu = new MenuWidget(0, 15);
                MenuWidget recordPanel = new MenuWidget(24, 15);
                int listHeight = screenHeight - backButton.contentHeight;
                recordPanel.setSelectionEntries(PlayerState.getBag(), PlayerState.getBagCapacity(), listHeight);
                bottomMenu.addChildMenu(backButton, viewX, frameCount, 1);
                bottomMenu.addChildMenu(recordPanel, viewX, frameCount + backButton.contentHeight, 1);
            } else if (page == 2) {
                footerMenu = new MenuWidget(1, 0);
                int listHeight = screenHeight - backButton.contentHeight;
                // Task names come from text(347 + id) for each entry of GameData.taskIds.
                String[] taskNames = new String[PlayerState.questSlotStates.length];
                for (int t = 0; t < PlayerState.questSlotStates.length; t++) {
                    taskNames[t] = readString(347 + PlayerState.questSlotStates[t]);
                }
                footerMenu.setListItems(taskNames, 0, 0, panelWidth, listHeight, 0, 3);
                bottomMenu.addChildMenu(backButton, viewX, frameCount, 1);
                bottomMenu.addChildMenu(footerMenu, viewX, frameCount + backButton.contentHeight, 1);
            } else if (page == 3) {
                // Page 3 never builds mainPanel. In gameMode 4 an extra option is inserted second,
                // which moves every later option down one position.
                GameState.stopMusic();
                String[] options;
                if (pendingValue == 4) {
                    options = new String[]{readString(8), readString(11), readString(9), readString(10), readString(4), readString(3), readString(12)};
                } else {
                    options = new String[]{readString(8), readString(9), readString(10), readString(4), readString(3), readString(12)};
                }
                TextLayout.setFontSize(1);
                exitMenu = new MenuWidget(1, 0);
                // The menu width is set to one and a half times the panel's width before setMenu
                // is called.
                exitMenu.setListItems(options, 0, 0, exitMenu.contentWidth + (exitMenu.contentWidth >> 1), -1, 0, 3);
                exitMenu.setAnchoredPosition(viewX, viewY, 3);
                exitMenu.setFlag(0, true);
                exitMenu.setParentMenu(this);
                setScreen((GameUtil) exitMenu);
            }
            // Pages 0 to 2 all end here with this as listener, focus on child 1, and the main
            // panel pushed.
            if (page != 3) {
                bottomMenu.setParentMenu(this);
                bottomMenu.setFlag(1, true);
                setScreen((GameUtil) bottomMenu);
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
        if (PlayerState.questSlotStates[slot] != -1) {
            int kind = PlayerState.questData[PlayerState.questSlotStates[slot]][5];
            int group = PlayerState.questData[PlayerState.questSlotStates[slot]][6];
            int grade = PlayerState.questData[PlayerState.questSlotStates[slot]][7];
            int variant = PlayerState.questData[PlayerState.questSlotStates[slot]][8];
            int required = PlayerState.questData[PlayerState.questSlotStates[slot]][9];
            int progress = 0;
            int secondGrade = PlayerState.questData[PlayerState.questSlotStates[slot]][10];
            int spare = 0;
            int secondRequired = PlayerState.questData[PlayerState.questSlotStates[slot]][12];
            int secondProgress = 0;
            if (secondGrade == -1) {
                secondProgress = -1;
            }
            // Kinds 1 and 2 count caught objects with the task's category and grade; a variant of
            // -1 matches any variant. The count is capped at required, so 5 matches of 3 show
            // "3/3".
            if (kind == 1 || kind == 2) {
                Vector vector = PlayerState.getBag();
                for (int n = 0; n < vector.size(); n++) {
                    Item item = (Item) vector.elementAt(n);
                    if (kind == item.category && grade == item.id && (variant == -1 || variant == item.quality)) {
                        progress++;
                    }
                }
                if (progress >= required) {
                    progress = required;
                }
                if (variant != -1) {
                    // The item name is text(grade + 168) for kind 1 and text(grade + 197) for kind
                    // 2. Backslash characters separate the segments of the returned line.
                    return new StringBuffer().append("\\").append(readString(867)).append(":\\").append(readString(151 + variant)).append(" ")
                            .append(readString(grade + (kind == 1 ? 168 : 197))).append(" ").append(progress).append("/").append(required)
                            .toString();
                }
                return new StringBuffer().append("\\").append(readString(867)).append(":\\")
                        .append(readString(grade + (kind == 1 ? 168 : 197))).append(" ").append(progress).append("/").append(required).toString();
            }
            // Kind 3 reads the inventory. Groups 9 and 5 take the matching item's count instead of
            // counting entries, and both totals are capped at their required amounts after each
            // item.
            if (kind == 3) {
                Vector vector = PlayerState.getItemList();
                for (int n = 0; n < vector.size(); n++) {
                    Item item = (Item) vector.elementAt(n);
                    if (group == item.type && grade == item.id) {
                        if (item.type != 9 && item.type != 5) {
                            progress++;
                        } else {
                            progress = item.count;
                        }
                    }
                    if (group == item.type && secondGrade == item.id) {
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
                if (secondGrade == -1) {
                    return new StringBuffer().append("\\").append(readString(867)).append(":\\").append(readString(textBase + grade)).append(" ")
                            .append(progress).append("/").append(required).toString();
                }
                return new StringBuffer().append("\\").append(readString(867)).append(":\\").append(readString(textBase + grade)).append(" ")
                        .append(progress).append("/").append(required).append("\\").append(readString(textBase + secondGrade)).append(" ").append(secondProgress)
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
                    panel.itemLabels[1] = new StringBuffer().append(GameState.menuLabels[0]).append("(").append(item.amount).append(")").toString();
                    return;
                }
                if (item.subType == 4) {
                    panel.itemLabels[1] = new StringBuffer().append(GameState.footerText).append("(+").append(item.amount).append(")").toString();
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
        goldMenu = new MenuWidget(22, 15);
        coinsMenu = new MenuWidget(22, 15);
        // Six images are assigned to the first six shop items, so createRange(42, 47, false) must
        // return at least six objects.
        Item[] shopItems = Item.loadRange(42, 47, false);
        Image[] images;
        loadImageRange(images = new Image[6], Renderable.dataPaths[1], Renderable.scoreSteps, 66, 71);
        for (int k = 0; k < images.length; k++) {
            shopItems[k].image = images[k];
        }
        headerPanel.setItemLabels(categoryNames, panelWidth, -1, 0, true);
        itemGridMenu.setInfoEntries(shopItems);
        itemSlotMenu.setBoxEntries(PlayerState.getItemList());
        goldMenu.setIconPanel(PlayerState.getTotalLevel(), null, panelWidth, TextLayout.lineHeight + GameState.rowSpacing * 2);
        coinsMenu.setIconPanel(PlayerState.getGold(), null, panelWidth, TextLayout.lineHeight + GameState.rowSpacing * 2);
        // infoHeight is what remains after the tabs, the inventory and two stat rows. The grid
        // sits at its top and the info panel takes the rest: 300 - (30 + 60 + 40) = 170, so a
        // 100-high grid leaves 70 for info.
        int infoHeight = screenHeight - (headerPanel.contentHeight + itemSlotMenu.contentHeight + goldMenu.contentHeight * 2);
        int gridY = frameCount + headerPanel.contentHeight;
        infoPanel.layoutLines(null, describeItem(shopItems[0]), panelWidth, infoHeight - itemGridMenu.contentHeight);
        detailPanel.addChildMenu(headerPanel, viewX, frameCount, 1);
        detailPanel.addChildMenu(itemGridMenu, viewX, gridY, 1);
        detailPanel.addChildMenu(infoPanel, viewX, gridY + itemGridMenu.contentHeight, 1);
        int inventoryY = gridY + infoHeight;
        detailPanel.addChildMenu(itemSlotMenu, viewX, inventoryY, 1);
        int topStatY = inventoryY + itemSlotMenu.contentHeight;
        detailPanel.addChildMenu(goldMenu, viewX, topStatY, 1);
        int bottomStatY = topStatY + goldMenu.contentHeight;
        detailPanel.addChildMenu(coinsMenu, viewX, bottomStatY, 1);
        // Shop events go to ownerPanel rather than to this canvas.
        detailPanel.setParentMenu(backMenu);
        detailPanel.setFlag(1, true);
        itemSlotMenu.setFlag(0, true);
        detailPanel.activeChildIndex = 1;
        detailPanel.locked = false;
        setScreen((GameUtil) detailPanel);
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
                    dialogMenu = new MenuWidget(0, 15);
                    alertMenu = new MenuWidget(26, 15);
                    coinsMenu = new MenuWidget(22, 15);
                    coinsMenu.setIconPanel(PlayerState.getGold(), null, panelWidth, TextLayout.lineHeight + GameState.rowSpacing * 2);
                    // The map view fills the panel height above the status bar and starts at
                    // spotOffsets[selectedSpot]. selectedSpot is static, so the last choice is
                    // kept across openings.
                    alertMenu.setGridEntries(cellGrid, cursorRow, dayRolls[townCursor], PlayerState.getBag(), screenHeight - coinsMenu.contentHeight, 0, 0);
                    int statY = frameCount + (screenHeight - coinsMenu.contentHeight);
                    dialogMenu.addChildMenu(alertMenu, viewX, frameCount, 1);
                    dialogMenu.addChildMenu(coinsMenu, viewX, statY, 1);
                    dialogMenu.setParentMenu(backMenu);
                    alertMenu.setFlag(0, true);
                    dialogMenu.setFlag(1, true);
                    setScreen((GameUtil) dialogMenu);
                    return;
                }
            case 2:
                {
                    coinsMenu = null;
                    itemSlotMenu = null;
                    resultPanel = new MenuWidget(0, 15);
                    resultList = new MenuWidget(25, 15);
                    resultInfo = new MenuWidget(3, 15);
                    itemSlotMenu = new MenuWidget(23, 15);
                    goldMenu = new MenuWidget(22, 15);
                    coinsMenu = new MenuWidget(22, 15);
                    // Nine craft items are created to match the nine images loaded for indices 33
                    // to 41.
                    Item[] craftItems = Item.loadRange(102, 110, false);
                    Image[] images;
                    loadImageRange(images = new Image[9], Renderable.dataPaths[1], Renderable.scoreSteps, 33, 41);
                    for (int k = 0; k < images.length; k++) {
                        craftItems[k].image = images[k];
                    }
                    Object o = null;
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
                    resultList.setInfoEntries(craftItems);
                    itemSlotMenu.setBoxEntries(PlayerState.getItemList());
                    goldMenu.setIconPanel(PlayerState.getTotalLevel(), null, panelWidth, TextLayout.lineHeight + GameState.rowSpacing * 2);
                    coinsMenu.setIconPanel(PlayerState.getGold(), null, panelWidth, TextLayout.lineHeight + GameState.rowSpacing * 2);
                    // The crafting screen has no tab row, so its grid starts at top and infoHeight
                    // excludes only the inventory and the two stat rows.
                    int infoHeight = screenHeight - (itemSlotMenu.contentHeight + goldMenu.contentHeight * 2);
                    int baseY = frameCount;
                    // The info panel first shows the first craft item: name, grade text at 321 +
                    // grade, bonus and value.
                    String[] description = {craftItems[0].name, readString(321 + craftItems[0].id),
                            new StringBuffer().append("(").append(GameState.footerText).append("+").append(craftItems[0].amount).append(")")
                            .toString(), new StringBuffer().append(readString(852)).append(":").append(craftItems[0].cost).toString()};
                    resultInfo.layoutLines(null, description, panelWidth, infoHeight - resultList.contentHeight);
                    resultPanel.addChildMenu(resultList, viewX, baseY, 1);
                    resultPanel.addChildMenu(resultInfo, viewX, baseY + resultList.contentHeight, 1);
                    int inventoryY = baseY + infoHeight;
                    resultPanel.addChildMenu(itemSlotMenu, viewX, inventoryY, 1);
                    int topStatY = inventoryY + itemSlotMenu.contentHeight;
                    resultPanel.addChildMenu(goldMenu, viewX, topStatY, 1);
                    int bottomStatY = topStatY + goldMenu.contentHeight;
                    resultPanel.addChildMenu(coinsMenu, viewX, bottomStatY, 1);
                    resultPanel.setParentMenu(backMenu);
                    resultPanel.setFlag(1, true);
                    itemSlotMenu.setFlag(0, true);
                    resultPanel.activeChildIndex = 0;
                    resultPanel.locked = false;
                    setScreen((GameUtil) resultPanel);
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
    private void showPopup(MenuWidget listener) {
        popupPanel = new MenuWidget(0, 15);
        footerText = new MenuWidget(28, 15);
        popupText = new MenuWidget(3, 15);
        int textY = titleImage.getHeight() + (canvasHeight - titleImage.getHeight()) / 20;
        int textWidth = canvasWidth - canvasWidth / 10;
        int textHeight = canvasHeight - titleImage.getHeight() - (canvasHeight - titleImage.getHeight()) / 10;
        footerText.setToggleDetail(PlayerState.completedQuests, 0, titleImage.getHeight());
        popupText.layoutLines(null, wrapText(getEntryName(0), textWidth - 10, 1), textWidth, textHeight);
        popupPanel.addChildMenu(footerText, viewX, titleImage.getHeight() >> 1, 3);
        popupPanel.addChildMenu(popupText, viewX, textY, 17);
        popupPanel.setParentMenu(listener);
        setScreen((GameUtil) popupPanel);
    }
}
