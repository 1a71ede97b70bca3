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
    public static int displayMode;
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
            row = objects[3].group;
        } else {
            row = target.group;
        }
        // phaseTimer only opens input: once phaseDelay has passed in phase 0, phase becomes 1 and
        // the gauge is hidden.
        phaseTimer += GameState.frameTime;
        if (phase == 0 && phaseTimer >= phaseDelay) {
            phase = 1;
            phaseTimer = 0;
            GameData.gaugeVisible = false;
        }
        // roundTimer runs on its own and is not reset by the phase change, so a round lasts
        // roundDuration no matter when input opened.
        roundTimer += GameState.frameTime;
        if (roundTimer >= roundDuration) {
            // A round where input opened but no key came counts as a miss. Example: failAccum 1000
            // plus failStep 1000 gives a bar of 2000 * 60 / 10000 = 12.
            if (phase == 1 && !answered) {
                failCount++;
                failAccum += failStep;
                failBarLength = failAccum * 60 / 10000;
            }
            // Success is checked before failure, so reaching successGoal wins even if failLimit
            // was also reached.
            if (successCount >= successGoal) {
                // Variant-2 targets do not end the round on success; they start an escape with
                // outcome 1. Its duration starts at 6000, and a recognised gear flag value
                // replaces it.
                if (target.variant == 2) {
                    escapeDuration = 6000;
                    if (GameData.getGearFlag() == 65536) {
                        escapeDuration = 7000;
                    } else if (GameData.getGearFlag() == 131072) {
                        escapeDuration = 6500;
                    } else if (GameData.getGearFlag() == 262144) {
                        escapeDuration = 6000;
                    } else if (GameData.getGearFlag() == 524288) {
                        escapeDuration = 5500;
                    } else if (GameData.getGearFlag() == 1048576) {
                        escapeDuration = 5500;
                    }
                    escapeTimer = 0;
                    escapeStepY = 0;
                    escapeStepX = 0;
                    escapeDrift = GameUtil.randomRange(-40, 21);
                    // The escape offset points to the other half of the screen: a target at or
                    // past centerX gets -(centerX / 2), one left of it gets +centerX / 2.
                    escapeOffsetX = target.posX >= centerX ? -(centerX >> 1) : centerX >> 1;
                    // The velocity is drawn from a range whose sign is opposite to the drift: a
                    // non-negative drift picks from randomRange(-50, -20), a negative one from
                    // randomRange(20, 51).
                    escapeVelocity = escapeDrift >= 0 ? GameUtil.randomRange(-50, -20) : GameUtil.randomRange(20, 51);
                    outcome = 1;
                } else {
                    outcome = 2;
                    endRound();
                }
            } else if (failCount >= failLimit) {
                outcome = 3;
                endRound();
            }
            // Whatever the outcome, the next round starts waiting again: answered cleared, phase
            // 0, and the gauge restarted with phaseDelay as its limit.
            answered = false;
            phaseTimer = 0;
            phase = 0;
            GameData.gaugeTimer = 0;
            GameData.gaugeLimit = phaseDelay;
            GameData.gaugeVisible = false;
            // Stages 13 to 15 script the direction. Stage 13 is always 2, stage 14 switches to 1
            // once hitCount reaches 1, and stage 15 switches to 16 once it reaches 2. Until then
            // those two stages keep the previous direction.
            if (stageId == 13) {
                direction = 2;
            } else if (stageId == 14) {
                if (hitCount >= 1) {
                    direction = 1;
                }
            } else if (stageId == 15) {
                if (hitCount >= 2) {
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
        if (GameData.sceneId != 99) {
            row++;
        }
        if (direction == 2) {
            // Example: targetWidth 2000 and boundRight 24000 give a step of 4 and a right limit of
            // 240 - 20 = 220. At the limit the target is clamped there, and bit 2 is removed from
            // the allowed set so the next random pick avoids this edge. direction itself stays the
            // same until the round ends.
            target.posX += targetWidth / 500;
            if (target.posX >= boundRight / 100 - targetWidth / 100) {
                target.posX = boundRight / 100 - targetWidth / 100;
                allowedDirections = moveMasks[row - 1][0] & ~2;
                return;
            }
        } else if (direction == 1) {
            target.posX -= targetWidth / 500;
            // boundLeft is used unscaled, unlike boundRight, with the same targetWidth / 100
            // margin added.
            if (target.posX <= boundLeft + targetWidth / 100) {
                target.posX = boundLeft + targetWidth / 100;
                allowedDirections = moveMasks[row - 1][0] & ~1;
                return;
            }
        } else if (direction == 4) {
            // Vertical moves use targetHeight / 400 per frame. The top limit is boundTop itself
            // and the bottom limit is boundTop + boundHeight / 100.
            target.posY -= targetHeight / 400;
            if (target.posY <= boundTop) {
                target.posY = boundTop;
                allowedDirections = moveMasks[row - 1][0] & ~4;
                return;
            }
        } else if (direction == 8) {
            target.posY += targetHeight / 400;
            if (target.posY >= boundTop + boundHeight / 100) {
                target.posY = boundTop + boundHeight / 100;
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
    private void handleInput(int key) {
        // The point a hit pulls toward is the base position plus the offset of slot slotIndex - 5
        // plus the shift, so slotIndex must be at least 5.
        int targetX = GameData.baseX + GameData.slotOffsets[GameData.slotIndex - 5][0] + GameData.shiftX;
        int targetY = GameData.baseY + GameData.slotOffsets[GameData.slotIndex - 5][1] + GameData.shiftY;
        int stepX = targetWidth / 500;
        int stepY = targetHeight / 500;
        // Keys outside phase 1 are ignored, including repeats after an answer, because the answer
        // resets phase to 0.
        if (phase != 1) {
            return;
        }
        GameData.gaugeVisible = true;
        GameData.gaugeTimer = 0;
        // Each press raises gaugeLevel. At 10 the round fails with outcome 3 via endRound, but
        // this call still goes on to score the key.
        GameData.gaugeLevel++;
        if (GameData.gaugeLevel >= 10) {
            GameData.gaugeLevel = 10;
            GameData.gaugeVisible = false;
            outcome = 3;
            endRound();
        }
        // The gauge color is blended between 0xFFFFFF and 0xFF0000 by gaugeLevel * 10, for example
        // by 50 at level 5.
        GameData.gaugeColor = MenuWidget.blendColor(16777215, true, 16711680, GameData.gaugeLevel * 10);
        // hitCount feeds the scripted direction switches of stages 14 and 15 in updateRound.
        if (stageId == 14 && key == 4 || stageId == 15 && key == 8) {
            hitCount++;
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
        failBarLength = failAccum * 60 / 10000;
        successBarLength = successAccum * 60 / 10000;
        remainingBar = barLength - 12 - successBarLength;
        if (phase == 2) {
            // The counters stop at successGoal and failLimit. lastResult records 1 for a hit and 2
            // for a miss.
            if (successCount < successGoal) {
                successCount++;
                successAccum += successStep;
            }
            lastResult = 1;
        } else if (phase == 3) {
            if (failCount < failLimit) {
                failCount++;
                failAccum += failStep;
            }
            lastResult = 2;
        }
        // answered stops updateRound from also counting a timeout miss for this round.
        answered = true;
        phaseTimer = 0;
        // record the result in the first free effect slot
        for (int slot = 0; slot < effects.length; slot++) {
            if (effects[slot] == null) {
                effects[slot] = new int[2];
                effects[slot][0] = phase - 2;
                effects[slot][1] = 0;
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
    public final void openMenu(int page) {
        if (tabLabels == null) {
            tabLabels = new String[]{text(121), text(122), text(123)};
        }
        mainPanel = null;
        GameState.reset();
        try {
            if (page != 3) {
                mainPanel = new MenuWidget(0, 15);
            }
            if (page == 0) {
                titlePanel = new MenuWidget(4, 15);
                listPanel = new MenuWidget(21, 15);
                MenuWidget imagePanel = new MenuWidget(3, 15);
                topStatPanel = new MenuWidget(22, 15);
                middleStatPanel = new MenuWidget(22, 15);
                bottomStatPanel = new MenuWidget(22, 15);
                inventoryPanel = new MenuWidget(23, 15);
                titlePanel.setTabs(tabLabels, panelWidth, -1, page, true);
                listPanel.setList(GameData.getRecords(), 0);
                inventoryPanel.setInventory(GameData.getInventory());
                // Height left after the title, list and inventory panels is split among the three
                // stat rows. For example panelHeight 300 minus 30 + 120 + 60 leaves 90, so each
                // row gets 30.
                int rowHeight = (panelHeight - (titlePanel.height + listPanel.height + inventoryPanel.height)) / 3;
                // Stat rows are three quarters of the width ((w >> 1) + (w >> 2), 180 for 240) and
                // start at left + w / 4. The image panel gets the remaining width and all three
                // rows' height.
                topStatPanel.setContent(GameData.getStatusTop(), null, (panelWidth >> 1) + (panelWidth >> 2), rowHeight);
                middleStatPanel.setContent(GameData.getStatusMiddle(), null, (panelWidth >> 1) + (panelWidth >> 2), rowHeight);
                bottomStatPanel.setContent(GameData.getStatusBottom(), null, (panelWidth >> 1) + (panelWidth >> 2), rowHeight);
                imagePanel.width = panelWidth - topStatPanel.width;
                imagePanel.height = rowHeight * 3;
                imagePanel.image = getImage(0);
                imagePanel.marginX = 0;
                imagePanel.marginY = 0;
                imagePanel.border = 0;
                // Each panel below the title is placed at the previous one's y plus its height, so
                // the order of these add calls sets the vertical stacking.
                int statsY = top + titlePanel.height;
                mainPanel.add(titlePanel, centerX, top, 1);
                mainPanel.add(imagePanel, left, statsY, 0);
                mainPanel.add(topStatPanel, left + (panelWidth >> 2), statsY, 0);
                int middleY = statsY + topStatPanel.height;
                mainPanel.add(middleStatPanel, left + (panelWidth >> 2), middleY, 0);
                int bottomY = middleY + middleStatPanel.height;
                mainPanel.add(bottomStatPanel, left + (panelWidth >> 2), bottomY, 0);
                int listY = bottomY + bottomStatPanel.height;
                mainPanel.add(listPanel, centerX, listY, 1);
                int inventoryY = listY + listPanel.height;
                mainPanel.add(inventoryPanel, centerX, inventoryY, 1);
                listPanel.setFocus(0, true);
                inventoryPanel.setFocus(0, true);
                mainPanel.focusIndex = 5;
                mainPanel.wrapFocus = false;
            } else if (page == 1) {
                mainPanel = new MenuWidget(0, 15);
                MenuWidget recordPanel = new MenuWidget(24, 15);
                int listHeight = panelHeight - titlePanel.height;
                recordPanel.setRecords(GameData.getCatches(), GameData.getRecordMode(), listHeight);
                mainPanel.add(titlePanel, centerX, top, 1);
                mainPanel.add(recordPanel, centerX, top + titlePanel.height, 1);
            } else if (page == 2) {
                taskListPanel = new MenuWidget(1, 0);
                int listHeight = panelHeight - titlePanel.height;
                // Task names come from text(347 + id) for each entry of GameData.taskIds.
                String[] taskNames = new String[GameData.taskIds.length];
                for (int t = 0; t < GameData.taskIds.length; t++) {
                    taskNames[t] = text(347 + GameData.taskIds[t]);
                }
                taskListPanel.setMenu(taskNames, 0, 0, panelWidth, listHeight, 0, 3);
                mainPanel.add(titlePanel, centerX, top, 1);
                mainPanel.add(taskListPanel, centerX, top + titlePanel.height, 1);
            } else if (page == 3) {
                // Page 3 never builds mainPanel. In gameMode 4 an extra option is inserted second,
                // which moves every later option down one position.
                GameState.reset();
                String[] options;
                if (gameMode == 4) {
                    options = new String[]{text(8), text(11), text(9), text(10), text(4), text(3), text(12)};
                } else {
                    options = new String[]{text(8), text(9), text(10), text(4), text(3), text(12)};
                }
                TextLayout.select(1);
                menuPanel = new MenuWidget(1, 0);
                // The menu width is set to one and a half times the panel's width before setMenu
                // is called.
                menuPanel.setMenu(options, 0, 0, menuPanel.width + (menuPanel.width >> 1), -1, 0, 3);
                menuPanel.setPosition(centerX, centerY, 3);
                menuPanel.setFocus(0, true);
                menuPanel.setListener(this);
                push((GameUtil) menuPanel);
            }
            // Pages 0 to 2 all end here with this as listener, focus on child 1, and the main
            // panel pushed.
            if (page != 3) {
                mainPanel.setListener(this);
                mainPanel.setFocus(1, true);
                push((GameUtil) mainPanel);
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
        if (GameData.taskIds[slot] != -1) {
            int kind = GameData.taskTable[GameData.taskIds[slot]][5];
            int group = GameData.taskTable[GameData.taskIds[slot]][6];
            int grade = GameData.taskTable[GameData.taskIds[slot]][7];
            int variant = GameData.taskTable[GameData.taskIds[slot]][8];
            int required = GameData.taskTable[GameData.taskIds[slot]][9];
            int progress = 0;
            int secondGrade = GameData.taskTable[GameData.taskIds[slot]][10];
            int spare = 0;
            int secondRequired = GameData.taskTable[GameData.taskIds[slot]][12];
            int secondProgress = 0;
            if (secondGrade == -1) {
                secondProgress = -1;
            }
            // Kinds 1 and 2 count caught objects with the task's category and grade; a variant of
            // -1 matches any variant. The count is capped at required, so 5 matches of 3 show
            // "3/3".
            if (kind == 1 || kind == 2) {
                Vector vector = GameData.getCatches();
                for (int n = 0; n < vector.size(); n++) {
                    Item item = (Item) vector.elementAt(n);
                    if (kind == item.category && grade == item.grade && (variant == -1 || variant == item.variant)) {
                        progress++;
                    }
                }
                if (progress >= required) {
                    progress = required;
                }
                if (variant != -1) {
                    // The item name is text(grade + 168) for kind 1 and text(grade + 197) for kind
                    // 2. Backslash characters separate the segments of the returned line.
                    return new StringBuffer().append("\\").append(text(867)).append(":\\").append(text(151 + variant)).append(" ")
                            .append(text(grade + (kind == 1 ? 168 : 197))).append(" ").append(progress).append("/").append(required)
                            .toString();
                }
                return new StringBuffer().append("\\").append(text(867)).append(":\\")
                        .append(text(grade + (kind == 1 ? 168 : 197))).append(" ").append(progress).append("/").append(required).toString();
            }
            // Kind 3 reads the inventory. Groups 9 and 5 take the matching item's count instead of
            // counting entries, and both totals are capped at their required amounts after each
            // item.
            if (kind == 3) {
                Vector vector = GameData.getInventory();
                for (int n = 0; n < vector.size(); n++) {
                    Item item = (Item) vector.elementAt(n);
                    if (group == item.group && grade == item.grade) {
                        if (item.group != 9 && item.group != 5) {
                            progress++;
                        } else {
                            progress = item.count;
                        }
                    }
                    if (group == item.group && secondGrade == item.grade) {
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
                    return new StringBuffer().append("\\").append(text(867)).append(":\\").append(text(textBase + grade)).append(" ")
                            .append(progress).append("/").append(required).toString();
                }
                return new StringBuffer().append("\\").append(text(867)).append(":\\").append(text(textBase + grade)).append(" ")
                        .append(progress).append("/").append(required).append("\\").append(text(textBase + secondGrade)).append(" ").append(secondProgress)
                        .append(" / ").append(secondRequired).toString();
            }
        }
        // Empty slots and kinds other than 1, 2 and 3 give an empty string.
        return "";
    }

    public final void showItemInfo(MenuWidget panel, Vector list, int index) {
        Item item = null;
        if (list.size() > index) {
            item = (Item) list.elementAt(index);
        }
        if (item != null) {
            panel.lines = new String[2];
            panel.lines[0] = item.name;
            if (item.bonus > 0) {
                if (item.bonusType == 3) {
                    panel.lines[1] = new StringBuffer().append(GameState.statNames[0]).append("(").append(item.bonus).append(")").toString();
                    return;
                }
                if (item.bonusType == 4) {
                    panel.lines[1] = new StringBuffer().append(GameState.bonusLabel).append("(+").append(item.bonus).append(")").toString();
                    return;
                }
                panel.lines[1] = null;
                return;
            }
            panel.lines[1] = null;
            return;
        }
        panel.lines = null;
    }

    private void openShop() {
        // The shop tabs take their labels from texts(869, 875), replacing the menu's tab labels
        // held in the same field.
        tabLabels = texts(869, 875);
        bottomStatPanel = null;
        inventoryPanel = null;
        shopPanel = new MenuWidget(0, 15);
        shopTabs = new MenuWidget(4, 15);
        shopGrid = new MenuWidget(25, 15);
        shopInfo = new MenuWidget(3, 15);
        inventoryPanel = new MenuWidget(23, 15);
        topStatPanel = new MenuWidget(22, 15);
        bottomStatPanel = new MenuWidget(22, 15);
        // Six images are assigned to the first six shop items, so createRange(42, 47, false) must
        // return at least six objects.
        Item[] shopItems = Item.createRange(42, 47, false);
        Image[] images;
        loadImages(images = new Image[6], Renderable.imageSets[1], Renderable.frameData, 66, 71);
        for (int k = 0; k < images.length; k++) {
            shopItems[k].icon = images[k];
        }
        shopTabs.setTabs(tabLabels, panelWidth, -1, 0, true);
        shopGrid.setItems(shopItems);
        inventoryPanel.setInventory(GameData.getInventory());
        topStatPanel.setContent(GameData.getStatusTop(), null, panelWidth, TextLayout.lineHeight + GameState.lineSpacing * 2);
        bottomStatPanel.setContent(GameData.getStatusBottom(), null, panelWidth, TextLayout.lineHeight + GameState.lineSpacing * 2);
        // infoHeight is what remains after the tabs, the inventory and two stat rows. The grid
        // sits at its top and the info panel takes the rest: 300 - (30 + 60 + 40) = 170, so a
        // 100-high grid leaves 70 for info.
        int infoHeight = panelHeight - (shopTabs.height + inventoryPanel.height + topStatPanel.height * 2);
        int gridY = top + shopTabs.height;
        shopInfo.setContent(null, describeItem(shopItems[0]), panelWidth, infoHeight - shopGrid.height);
        shopPanel.add(shopTabs, centerX, top, 1);
        shopPanel.add(shopGrid, centerX, gridY, 1);
        shopPanel.add(shopInfo, centerX, gridY + shopGrid.height, 1);
        int inventoryY = gridY + infoHeight;
        shopPanel.add(inventoryPanel, centerX, inventoryY, 1);
        int topStatY = inventoryY + inventoryPanel.height;
        shopPanel.add(topStatPanel, centerX, topStatY, 1);
        int bottomStatY = topStatY + topStatPanel.height;
        shopPanel.add(bottomStatPanel, centerX, bottomStatY, 1);
        // Shop events go to ownerPanel rather than to this canvas.
        shopPanel.setListener(ownerPanel);
        shopPanel.setFocus(1, true);
        inventoryPanel.setFocus(0, true);
        shopPanel.focusIndex = 1;
        shopPanel.wrapFocus = false;
        push((GameUtil) shopPanel);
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
                    mapPanel = new MenuWidget(0, 15);
                    mapView = new MenuWidget(26, 15);
                    bottomStatPanel = new MenuWidget(22, 15);
                    bottomStatPanel.setContent(GameData.getStatusBottom(), null, panelWidth, TextLayout.lineHeight + GameState.lineSpacing * 2);
                    // The map view fills the panel height above the status bar and starts at
                    // spotOffsets[selectedSpot]. selectedSpot is static, so the last choice is
                    // kept across openings.
                    mapView.setMap(mapData, mapColumns, spotOffsets[selectedSpot], GameData.getCatches(), panelHeight - bottomStatPanel.height, 0, 0);
                    int statY = top + (panelHeight - bottomStatPanel.height);
                    mapPanel.add(mapView, centerX, top, 1);
                    mapPanel.add(bottomStatPanel, centerX, statY, 1);
                    mapPanel.setListener(ownerPanel);
                    mapView.setFocus(0, true);
                    mapPanel.setFocus(1, true);
                    push((GameUtil) mapPanel);
                    return;
                }
            case 2:
                {
                    bottomStatPanel = null;
                    inventoryPanel = null;
                    craftPanel = new MenuWidget(0, 15);
                    craftGrid = new MenuWidget(25, 15);
                    craftInfo = new MenuWidget(3, 15);
                    inventoryPanel = new MenuWidget(23, 15);
                    topStatPanel = new MenuWidget(22, 15);
                    bottomStatPanel = new MenuWidget(22, 15);
                    // Nine craft items are created to match the nine images loaded for indices 33
                    // to 41.
                    Item[] craftItems = Item.createRange(102, 110, false);
                    Image[] images;
                    loadImages(images = new Image[9], Renderable.imageSets[1], Renderable.frameData, 33, 41);
                    for (int k = 0; k < images.length; k++) {
                        craftItems[k].icon = images[k];
                    }
                    Object o = null;
                    // the last three entries are only offered once progress flag 16 reaches 3
                    if (GameData.progressFlags[16] != 3) {
                        // In the shortened list each kept entry also has count reset to baseCount;
                        // in the full list the counts are left as created.
                        Item[] available = new Item[craftItems.length - 3];
                        for (int k = 0; k < available.length; k++) {
                            available[k] = craftItems[k];
                            available[k].count = available[k].baseCount;
                        }
                        craftItems = available;
                    }
                    craftGrid.setItems(craftItems);
                    inventoryPanel.setInventory(GameData.getInventory());
                    topStatPanel.setContent(GameData.getStatusTop(), null, panelWidth, TextLayout.lineHeight + GameState.lineSpacing * 2);
                    bottomStatPanel.setContent(GameData.getStatusBottom(), null, panelWidth, TextLayout.lineHeight + GameState.lineSpacing * 2);
                    // The crafting screen has no tab row, so its grid starts at top and infoHeight
                    // excludes only the inventory and the two stat rows.
                    int infoHeight = panelHeight - (inventoryPanel.height + topStatPanel.height * 2);
                    int baseY = top;
                    // The info panel first shows the first craft item: name, grade text at 321 +
                    // grade, bonus and value.
                    String[] description = {craftItems[0].name, text(321 + craftItems[0].grade),
                            new StringBuffer().append("(").append(GameState.bonusLabel).append("+").append(craftItems[0].bonus).append(")")
                            .toString(), new StringBuffer().append(text(852)).append(":").append(craftItems[0].value).toString()};
                    craftInfo.setContent(null, description, panelWidth, infoHeight - craftGrid.height);
                    craftPanel.add(craftGrid, centerX, baseY, 1);
                    craftPanel.add(craftInfo, centerX, baseY + craftGrid.height, 1);
                    int inventoryY = baseY + infoHeight;
                    craftPanel.add(inventoryPanel, centerX, inventoryY, 1);
                    int topStatY = inventoryY + inventoryPanel.height;
                    craftPanel.add(topStatPanel, centerX, topStatY, 1);
                    int bottomStatY = topStatY + topStatPanel.height;
                    craftPanel.add(bottomStatPanel, centerX, bottomStatY, 1);
                    craftPanel.setListener(ownerPanel);
                    craftPanel.setFocus(1, true);
                    inventoryPanel.setFocus(0, true);
                    craftPanel.focusIndex = 0;
                    craftPanel.wrapFocus = false;
                    push((GameUtil) craftPanel);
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
        popupHeader = new MenuWidget(28, 15);
        popupText = new MenuWidget(3, 15);
        int textY = headerImage.getHeight() + (screenHeight - headerImage.getHeight()) / 20;
        int textWidth = screenWidth - screenWidth / 10;
        int textHeight = screenHeight - headerImage.getHeight() - (screenHeight - headerImage.getHeight()) / 10;
        popupHeader.setSource(GameData.headerData, 0, headerImage.getHeight());
        popupText.setContent(null, wrapText(getInfoText(0), textWidth - 10, 1), textWidth, textHeight);
        popupPanel.add(popupHeader, centerX, headerImage.getHeight() >> 1, 3);
        popupPanel.add(popupText, centerX, textY, 17);
        popupPanel.setListener(listener);
        push((GameUtil) popupPanel);
    }
}
