/*
 * Runs several menu-side screens: the step-by-step quest start and quest completion dialogs, the
 * splash, language and settings screens shown before the title, the title screen and main menu
 * list, and the loading and release of the slot and bag selector data. Each quest dialog is a
 * small state machine in which every call to reset() performs the step chosen by stepIndex, builds
 * a text panel through createMenuItem, and on its last step updates PlayerData before it may
 * return to gameScreen. Dialog text passes through decodeMessage, whose two-digit prefix is left
 * in the shared messagePrefix field and is read back as a line count or a portrait choice. Before
 * the title, updateHelp moves lastState from -2 up to 2 while drawHelp draws the matching frame;
 * back(1) then loads the title, which drawMenu holds at titleMode 3 until startGame switches it to
 * 4. The reset, drawSlot and back overloads drop or load images and labels and set exitRequested
 * and nextScene for the next screen transition.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen geometry such as screenWidth and centerX, the input object and the panel and text helpers
 * are not declared here, so they come from MenuBase or its ancestors.
 */
public final class UiUtil extends MenuBase {
    /**
     * Set in quest start step 0 from the prefix of the quest's first dialog entry.
     */
    public static int dialogLineCount;
    public static boolean skipIntro;
    public static int cursorIndex;

    /**
     * Pre-title stage: -2, -1 and 0 show the three splash images, 1 is language selection and 2 is
     * the settings question.
     */
    private static int lastState = -2;
    /**
     * Set when a completed quest's reward type is 12; the completion step then returns without
     * changing its flags.
     */
    private boolean endRequested = false;
    // Screen transition handling
    public static boolean exitRequested;
    /**
     * Written only when a transition asks to exit; otherwise it keeps its old value.
     */
    public static int nextScene;
    // Slot selector data
    private Image[] aquaImages;
    private Item[] items;
    private boolean hasSaveData;
    private boolean hasType1;
    private boolean hasType0;
    private boolean hasType2;
    private boolean hasType4;
    private int bagCursor;
    // Main screen resources
    private static Image[] fishImages = new Image[4];
    private static Image logoImage;
    /**
     * Values 1 to 3 are the title screen (drawMenu forces 1 and 2 to 3) and 4 is the list menu.
     */
    public static int titleMode;
    /**
     * Selected row of labels in menu mode 4; it wraps at both ends.
     */
    public static int menuRow;

    public int[] stateValues;
    /**
     * Selects slot 0 rather than a searched slot, enables portraits during quest start, and makes
     * completion call closeDialog.
     */
    public boolean mainQuest;
    /**
     * In the quest start flow, value 1 lets step 2 put the quest in a slot; step 2 always resets
     * it to 0.
     */
    public int frameCount;
    /**
     * Current step of the quest dialog state machine in reset(); 0 starts a new dialog.
     */
    public int stepIndex = 0;
    /**
     * Text id of the dialog panel title, 347 plus the quest number.
     */
    public int hitCount = 0;
    /**
     * Next dialog text id to show; during quest start it advances past each entry it decodes.
     */
    public int dialogTextId = 0;
    /**
     * One past the id of the last dialog line of the quest being started.
     */
    public int dialogEnd = 0;
    /**
     * Prefix of the current dialog line; -1 means no portrait, 0 places the portrait right of
     * centre and any other value left of it.
     */
    public int portraitId = 0;
    /**
     * angle2, boxY and ammo are the last three createMenuItem arguments, computed from the screen
     * size and backgroundImage2's height.
     */
    public int angle2 = 0;
    public int boxY = 0;
    public int ammo = 0;
    /**
     * Output of decodeMessage: the parsed two-digit prefix, or -1 when the text has none.
     */
    public int messagePrefix;
    private String[] labels;
    private Image panelImage;
    /**
     * Accumulates GameCore.frameTime during the splash stages; reaching 2500 advances lastState.
     */
    private static int frameSkip;
    private MenuPanel doorSprite;
    private MenuPanel headerPanel;
    private MenuPanel bottomButton;
    private MenuPanel sidePanel;
    private MenuPanel overlayPanel;
    public static String fontName;
    public static int bannerX;
    public static int bannerY;
    /**
     * The menu list in mode 4 is drawn only while this is true.
     */
    public static boolean canInteract = true;
    private Image[] itemImages;
    /**
     * Three splash images shown in reverse index order (2, then 1, then 0) and released once stage
     * 0 finishes.
     */
    private static Image[] jumpFrames;
    private String[] menuLabels;
    private int animFrame;
    private Item selectedItem;
    private Vector entities;
    private Image previewImage;
    private Vector aquariumItems;
    private Vector availableItems;
    private int offsetX;
    private int bagColumns;
    private boolean inSlotArea;
    /**
     * Increased by 90 whenever a quest dialog returns to gameScreen, unless it is -1.
     */
    private int backgroundState;
    private Image backgroundImage2;
    private MenuPanel gameScreen;
    public int menuCounter;

    /**
     * Performs one step of the quest completion dialog or, failing that, of the quest start
     * dialog; completion is checked first, so it wins when both PlayerData flags are set. With
     * neither flag set nothing happens. Each step leaves stepIndex ready for the next call.
     */
    public final void reset() {
        if (PlayerData.questStarting || PlayerData.questCompleting) {
            if(PlayerData.questCompleting) {
                switch(stepIndex) {
                    case 0: {
                        Image portrait = null;
                        // Layout values for the dialog panel, derived from the height of
                        // backgroundImage2 and the screen size.
                        ammo = backgroundImage2.getHeight() + 2;
                        angle2 = screenWidth - 4;
                        boxY = screenHeight - backgroundImage2.getHeight() - 4;
                        dialogTextId = 408 + PlayerData.currentQuest;
                        hitCount = 347 + PlayerData.currentQuest;
                        // decodeMessage sets messagePrefix as a side effect, which is why
                        // portraitId is read right after it.
                        String message = decodeMessage(dialogTextId);
                        portraitId = messagePrefix;
                        if (portraitId != -1) {
                            portrait = loadPortrait(portraitId);
                        }

                        MenuPanel panel = createMenuItem(hitCount, getText(hitCount), message, portrait, ammo, angle2, boxY);
                        if(portraitId != -1) {
                            if(portraitId == 0) {
                                // For example, with screenWidth 240 and centerX 120, a portrait id
                                // of 0 gives 120 + 60 - 12 = 168, while any other id gives 120 -
                                // 60 - 12 = 48.
                                panel.imageX = centerX + (centerX >> 1) - screenWidth / 20;
                            } else {
                                panel.imageX = centerX - (centerX >> 1) - screenWidth / 20;
                            }

                            // Raises the portrait by one twentieth of the screen height not
                            // covered by backgroundImage2.
                            panel.imageY -= (screenHeight - backgroundImage2.getHeight()) / 20;
                        }

                        // The next call runs the reward step below.
                        ++stepIndex;
                        break;
                    }
                    case 1: {
                        // Columns 14, 15 and 16 of the quest row hold the points, the reward type
                        // and the reward value.
                        int points = PlayerData.questData[PlayerData.currentQuest][14];
                        int rewardType = PlayerData.questData[PlayerData.currentQuest][15];
                        int rewardValue = PlayerData.questData[PlayerData.currentQuest][16];
                        boolean rewarded = true;
                        Item item;
                        // Reward types 0 and 11 pay money, type 12 stops here with stepIndex and
                        // both flags unchanged, and any other type is given as an item.
                        if(rewardType != 11 && rewardType != 0) {
                            if(rewardType == 12) {
                                endRequested = true;
                                return;
                            } else {
                                item = Item.create(3, rewardType, rewardValue, true);
                                if(item.type == 5) {
                                    // Items of type 5 are granted as a stack of two.
                                    item.count = 2;
                                }

                                // When addItem returns false the else branch below shows a message
                                // and the quest stays in completing state at step 1, so the next
                                // call tries the reward again.
                                rewarded = PlayerData.addItem(item);
                            }
                        } else {
                            PlayerData.addMoney(rewardValue);
                        }

                        if(rewarded) {
                            PlayerData.addPoints(points);
                            // Quest state 3 marks the quest done; the lines below take the
                            // requested goods away.
                            PlayerData.questStates[PlayerData.currentQuest] = 3;
                            int itemType = PlayerData.questData[PlayerData.currentQuest][6];
                            int itemKind = PlayerData.questData[PlayerData.currentQuest][7];
                            int itemGrade = PlayerData.questData[PlayerData.currentQuest][8];
                            int extraKind = PlayerData.questData[PlayerData.currentQuest][10];
                            boolean noExtra = extraKind == -1;
                            int removed;
                            int index;
                            // Take the requested items away from the player
                            if(PlayerData.questData[PlayerData.currentQuest][5] == 3) {
                                removed = 0;
                                int extraRemoved = 0;
                                Vector inventory = PlayerData.getInventory();

                                for(index = 0; index < inventory.size(); ++index) {
                                    item = PlayerData.getInventoryItem(index);
                                    if(item.type == itemType && item.kind == itemKind && removed < PlayerData.questData[PlayerData.currentQuest][9]) {
                                        if(item.type != 9 && item.type != 5) {
                                            inventory.removeElement(item);
                                            // Vector.removeElement shifts later elements down, so
                                            // the index steps back to look at the element that
                                            // moved into this position.
                                            --index;
                                            ++removed;
                                        } else {
                                            // Types 9 and 5 are stacks: the stack loses the whole
                                            // required count and is dropped once it reaches zero
                                            // or below.
                                            item.count -= PlayerData.questData[PlayerData.currentQuest][9];
                                            if(item.count <= 0) {
                                                inventory.removeElement(item);
                                                --index;
                                            }
                                        }
                                    }

                                    // An optional second kind from column 10 is removed up to the
                                    // count in column 12; -1 in column 10 switches this off.
                                    if(item.type == itemType && item.kind == extraKind && !noExtra && extraRemoved < PlayerData.questData[PlayerData.currentQuest][12]) {
                                        inventory.removeElement(item);
                                        --index;
                                        ++extraRemoved;
                                    }
                                }
                            } else {
                                removed = 0;
                                Vector stored = PlayerData.getStoredItems();

                                for(index = 0; index < stored.size(); ++index) {
                                    item = (Item)stored.elementAt(index);
                                    // A grade of -1 in column 8 accepts any grade.
                                    if(item.category == PlayerData.questData[PlayerData.currentQuest][5] && item.kind == itemKind && removed < PlayerData.questData[PlayerData.currentQuest][9] && (itemGrade == -1 || item.grade == itemGrade)) {
                                        if(item.category == 2 && item.kind == 5) {
                                            // Category 2 kind 5 entries count toward the
                                            // requirement but stay in storage.
                                            ++removed;
                                        } else {
                                            stored.removeElement(item);
                                            --index;
                                            ++removed;
                                        }
                                    }
                                }
                            }

                            int slot;
                            // A side quest's own slot is searched for; a main quest always sits
                            // in slot 0.
                            if(!mainQuest) {
                                for(slot = 0; slot < PlayerData.activeQuests.length; ++slot) {
                                    if(PlayerData.activeQuests[slot] == PlayerData.currentQuest) {
                                        PlayerData.activeQuests[slot] = -1;
                                        break;
                                    }
                                }
                            } else {
                                PlayerData.activeQuests[0] = -1;
                            }

                            stepIndex = 0;
                            // Clearing the flag ends the completion flow; stepIndex is already
                            // back at 0 for the next dialog.
                            PlayerData.questCompleting = false;
                            if(mainQuest) {
                                closeDialog();
                            }

                            // Returns to gameScreen only when no quest start is waiting to run.
                            if (gameScreen != null && !PlayerData.questStarting) {
                                if (backgroundState != -1) {
                                    backgroundState += 90;
                                }

                                if (GameCore.selectedAction != -1) {
                                    GameCore.selectedAction = -1;
                                }

                                showScreen(gameScreen);
                            }
                        } else {
                            // Shown over gameScreen with 2000 and true as the last two
                            // createTextItem arguments.
                            createTextItem(null, getText(107), centerY, gameScreen, 2000, true);
                            if (GameCore.selectedAction != -1) {
                                GameCore.selectedAction = -1;
                            }
                        }
                    }
                }
            } else if(PlayerData.questStarting) {
                switch(stepIndex) {
                    case 0: {
                        ammo = backgroundImage2.getHeight() + 2;
                        angle2 = screenWidth - 4;
                        boxY = screenHeight - backgroundImage2.getHeight() - 4;
                        hitCount = 347 + PlayerData.currentQuest;
                        dialogTextId = 0;
                        // Maps quests 0 to 29 to the id of their first dialog entry; any other
                        // quest number leaves the id at 0.
                        switch(PlayerData.currentQuest) {
                            case 0:
                                dialogTextId = 455;
                                break;
                            case 1:
                                dialogTextId = 479;
                                break;
                            case 2:
                                dialogTextId = 507;
                                break;
                            case 3:
                                dialogTextId = 521;
                                break;
                            case 4:
                                dialogTextId = 531;
                                break;
                            case 5:
                                dialogTextId = 545;
                                break;
                            case 6:
                                dialogTextId = 556;
                                break;
                            case 7:
                                dialogTextId = 567;
                                break;
                            case 8:
                                dialogTextId = 581;
                                break;
                            case 9:
                                dialogTextId = 595;
                                break;
                            case 10:
                                dialogTextId = 603;
                                break;
                            case 11:
                                dialogTextId = 617;
                                break;
                            case 12:
                                dialogTextId = 628;
                                break;
                            case 13:
                                dialogTextId = 634;
                                break;
                            case 14:
                                dialogTextId = 640;
                                break;
                            case 15:
                                dialogTextId = 647;
                                break;
                            case 16:
                                dialogTextId = 655;
                                break;
                            case 17:
                                dialogTextId = 662;
                                break;
                            case 18:
                                dialogTextId = 668;
                                break;
                            case 19:
                                dialogTextId = 673;
                                break;
                            case 20:
                                dialogTextId = 679;
                                break;
                            case 21:
                                dialogTextId = 688;
                                break;
                            case 22:
                                dialogTextId = 693;
                                break;
                            case 23:
                                dialogTextId = 701;
                                break;
                            case 24:
                                dialogTextId = 707;
                                break;
                            case 25:
                                dialogTextId = 712;
                                break;
                            case 26:
                                dialogTextId = 717;
                                break;
                            case 27:
                                dialogTextId = 721;
                                break;
                            case 28:
                                dialogTextId = 727;
                                break;
                            case 29:
                                dialogTextId = 731;
                        }

                        // The first entry holds the number of message lines that follow
                        dialogLineCount = 0;
                        // Only the prefix number matters here. It is the count of message lines
                        // that follow, and dialogTextId moves past this entry.
                        decodeMessage(dialogTextId++);
                        // The count becomes the line count, but the prefix of the following lines
                        // is reused as the portrait id.
                        dialogLineCount = messagePrefix;
                        // dialogEnd is one past the last line id. For example, with a first entry
                        // at 455 and a count of 3, the lines are 456 to 458 and dialogEnd is 459.
                        dialogEnd = dialogTextId + messagePrefix;
                        Image portrait = null;
                        // The first dialog line is shown in this step, so step 1 starts from the
                        // second line.
                        String message = decodeMessage(dialogTextId++);
                        portraitId = messagePrefix;
                        // Only main quests show a portrait.
                        if(portraitId != -1 && mainQuest) {
                            portrait = loadPortrait(portraitId);
                        }

                        MenuPanel panel = createMenuItem(hitCount, getText(hitCount), message, portrait, ammo, angle2, boxY);
                        panel.fireOnSelect = true;
                        if(portraitId != -1 && mainQuest) {
                            if(portraitId == 0) {
                                panel.imageX = centerX + (centerX >> 1) - screenWidth / 20;
                            } else {
                                panel.imageX = centerX - (centerX >> 1) - screenWidth / 20;
                            }

                            panel.imageY -= (screenHeight - backgroundImage2.getHeight()) / 20;
                        }

                        ++stepIndex;
                        // Step 1 runs on the next call.
                        return;
                    }
                    case 1:
                        if(dialogTextId < dialogEnd) {
                            Image portrait = null;
                            String message = decodeMessage(dialogTextId++);
                            portraitId = messagePrefix;
                            if(portraitId != -1 && mainQuest) {
                                portrait = loadPortrait(portraitId);
                            }

                            MenuPanel panel = createMenuItem(hitCount, getText(hitCount), message, portrait, ammo, angle2, boxY);
                            panel.fireOnSelect = true;
                            if(portraitId != -1 && mainQuest) {
                                if(portraitId == 0) {
                                    panel.imageX = centerX + (centerX >> 1) - screenWidth / 20;
                                } else {
                                    panel.imageX = centerX - (centerX >> 1) - screenWidth / 20;
                                }

                                panel.imageY -= (screenHeight - backgroundImage2.getHeight()) / 20;
                            }

                            // After the last line, frameCount is set to 3 and the step is left
                            // unchanged until the next call.
                            if(dialogTextId >= dialogEnd) {
                                frameCount = 3;
                                return;
                            }

                            break;
                        }

                        if(dialogTextId >= dialogEnd) {
                            // Input is cleared and softKeyMode set to 3 before step 2; a main
                            // quest sets frameCount to 1 so it is always taken on.
                            GameCore.clearInput();
                            if(mainQuest) {
                                frameCount = 1;
                            }

                            ++stepIndex;
                            GameCore.softKeyMode = 3;
                            return;
                        }
                        break;
                    case 2: {
                        // Used as a flag: nonzero means the quest was taken on but no free slot
                        // was found.
                        int noFreeSlot = 1;
                        if(!mainQuest) {
                            // Side quests use slots from 1 upward, since slot 0 belongs to the
                            // main quest.
                            for(int slot = 1; slot < PlayerData.activeQuests.length; ++slot) {
                                if(PlayerData.activeQuests[slot] == -1 && frameCount == 1) {
                                    PlayerData.activeQuests[slot] = PlayerData.currentQuest;
                                    // Column 5 equal to -1 gives state 2, any other value state 1.
                                    if(PlayerData.questData[PlayerData.currentQuest][5] == -1) {
                                        PlayerData.questStates[PlayerData.currentQuest] = 2;
                                    } else {
                                        PlayerData.questStates[PlayerData.currentQuest] = 1;
                                    }

                                    noFreeSlot = 0;
                                    break;
                                }
                            }
                        } else {
                            PlayerData.activeQuests[0] = PlayerData.currentQuest;
                            if(PlayerData.questData[PlayerData.currentQuest][5] == -1) {
                                PlayerData.questStates[PlayerData.currentQuest] = 2;
                            } else {
                                PlayerData.questStates[PlayerData.currentQuest] = 1;
                            }

                            // Starting quest 8 removes the first inventory item of category 3,
                            // type 10 and kind 0. The loop uses a size read before it starts,
                            // which holds because it stops right after the one removal.
                            if(PlayerData.currentQuest == 8) {
                                int size = PlayerData.getInventory().size();

                                for(int index = 0; index < size; ++index) {
                                    Item item;
                                    if((item = PlayerData.getInventoryItem(index)).category == 3 && item.type == 10 && item.kind == 0) {
                                        PlayerData.getInventory().removeElement(item);
                                        break;
                                    }
                                }
                            }

                            noFreeSlot = 0;
                        }

                        // When the quest was not taken on, no slot message is shown.
                        if(frameCount != 1) {
                            noFreeSlot = 0;
                        }

                        // Clears every quest start field so the next quest begins at step 0.
                        stepIndex = 0;
                        mainQuest = false;
                        frameCount = 0;
                        PlayerData.questStarting = false;
                        PlayerData.currentQuest = -1;
                        if (gameScreen != null && !PlayerData.questStarting && !PlayerData.questCompleting) {
                            if (backgroundState != -1) {
                                backgroundState += 90;
                            }

                            if (GameCore.selectedAction != -1) {
                                GameCore.selectedAction = -1;
                            }

                            // A taken-on side quest with no free slot shows text 101 over
                            // gameScreen instead of switching to it.
                            if(noFreeSlot != 0) {
                                createTextItem(null, getText(101), centerY, gameScreen, 2000, true);
                                return;
                            }

                            showScreen(gameScreen);
                        }
                        break;
                    }
                }
            }
        }

    }

    // A two-digit prefix selects a text that is put before the rest of the message
    public final String decodeMessage(int id) {
        byte[] bytes;
        String prefix = new String(bytes = getText(id).getBytes(), 0, 2);

        try {
            messagePrefix = Integer.parseInt(prefix);
        } catch (Exception e) {
            messagePrefix = -1;
        }

        if(messagePrefix < 0) {
            messagePrefix = -1;
            return new String(bytes, 0, bytes.length);
        } else {
            return new StringBuffer().append(getText(336 + messagePrefix)).append(new String(bytes, 2, bytes.length - 2)).toString();
        }
    }

    /**
     * Releases title resources: flag -1 or 4 drops the labels, logo, image cache and three panels,
     * and flag 1 drops only the logo. exitRequested always takes the exit argument, but nextScene
     * changes only when exit is true.
     */
    private void reset(int flag, boolean exit, int next) {
        if (flag == -1 || flag == 4) {
            labels = null;
            logoImage = null;
            clearImageCache();
            doorSprite = null;
            headerPanel = null;
            bottomButton = null;
        } else if (flag == 1) {
            logoImage = null;
        }

        if (exit) {
            nextScene = next;
        }

        exitRequested = exit;
        System.gc();
    }

    /**
     * Loads title resources: flag 1 prepares the title screen with fish images, logo, banner text
     * 108 and titleMode 1; flag 4 builds the menu labels. A failed logo load is ignored and leaves
     * logoImage null.
     */
    private void back(int flag) {
        if (flag == 1) {
            loadImages("/i/intB", fishImages);

            try {
                logoImage = Image.createImage("/i/intro.png");
            } catch (Exception e) {}

            System.gc();
            fontName = getText(108);
            titleMode = 1;
            input.clear();
        } else if (flag == 4) {
            loadImages("/i/intB", fishImages);
            if (GameCore.hasExtraMenu) {
                // Without the extra menu, text 6 is left out, so the rows after it shift up by one
                // index in the row handed to handleCommand.
                labels = new String[]{getText(2), getText(10), getText(4), getText(3), getText(5), getText(6), getText(7)};
            } else {
                labels = new String[]{getText(2), getText(10), getText(4), getText(3), getText(5), getText(7)};
            }
        }

        System.gc();
        exitRequested = false;
    }

    // ========================================================================
    // Main screen lifecycle
    // ========================================================================

    private void startGame() {
        // reset(-1...) clears the labels and images before the town loads. titleMode = 4 then
        // switches the menu to its list.
        GameCore.clearInput();
        // Resources are released before reloadTown runs, and the game and screen modes are
        // switched only once the town has loaded.
        releaseResources();
        resetState(false, -1);
        reset(-1, false, -1);
        reloadTown(-1, true, 4);
        PlayerData.gameMode = 1;
        screenMode = 1;
        titleMode = 4;
    }
    
    // ========================================================================
    // Main screen input handling
    // ========================================================================

    private void updateHelp() {
        // Stages -2 to 0 are timed: when input.isPressed(-1) reports true, frameSkip jumps to 3000
        // so the 2500 threshold passes this frame.
        if (lastState <= 0) {
            if (input.isPressed(-1)) {
                frameSkip = 3000;
            } else {
                frameSkip += GameCore.frameTime;
            }

            if (frameSkip >= 2500) {
                frameSkip = 0;
                if (lastState < 0) {
                    // Without GameCore.extraSplash, stage -2 goes straight to 0 and stage -1 is
                    // never shown.
                    if (lastState == -2 && !GameCore.extraSplash) {
                        lastState = 0;
                        return;
                    }

                    ++lastState;
                    return;
                }

                jumpFrames[0] = null;
                jumpFrames[1] = null;
                jumpFrames[2] = null;
                jumpFrames = null;
                // Language selection is offered only when it is enabled and languageCodes has at
                // least three characters; otherwise the settings question text is wrapped to
                // screenWidth - 20.
                if (GameCore.languageSelectable && GameCore.languageCodes.length() >= 3) {
                    lastState = 1;
                } else {
                    labels = wrapText(getText(853), screenWidth - 20, 0);
                    lastState = 2;
                }

                System.gc();
            }
        } else if (lastState == 1) {
            if (input.isPressed(4)) {
                // Adding 5 modulo 6 steps back one place through six languages, so 0 wraps to 5;
                // bit 8 steps forward and 5 wraps to 0.
                GameCore.languageIndex += 5;
                GameCore.languageIndex %= 6;
            } else {
                if (input.isPressed(8)) {
                    GameCore.languageIndex++;
                    GameCore.languageIndex %= 6;
                    return;
                }

                if (input.isPressed(16) || input.isKeyHeld(GameCore.confirmKey)) {
                    // The chosen language goes into settings[2], settings[4] is set to 1, and both
                    // are saved before the settings question appears.
                    GameCore.settings[2] = GameCore.languageIndex;
                    GameCore.settings[4] = 1;
                    saveSettings();
                    labels = wrapText(getText(853), screenWidth - 20, 0);
                    lastState = 2;
                }
            }
        } else if (lastState == 2) {
            boolean answered = false;
            // Confirm stores 1 and cancel stores 0 in settings[0]; either answer then releases the
            // splash text and loads the title screen.
            if (input.isPressed(16) || input.isKeyHeld(GameCore.confirmKey)) {
                GameCore.settings[0] = 1;
                saveSettings();
                answered = true;
            } else if (input.isKeyHeld(GameCore.cancelKey)) {
                GameCore.settings[0] = 0;
                saveSettings();
                answered = true;
            }

            if (answered) {
                labels = null;
                reset(-1, false, 0);
                back(1);
                screenMode = 1;
            }
        }
    }

    /**
     * Draws the frame for the current lastState; anchor 3 centres an image on the point and 17
     * places text horizontally centred by its top edge.
     */
    private void drawHelp(Graphics graphics) {
        if (lastState == -2) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, screenWidth, GameCore.canvasHeight);
            graphics.drawImage(jumpFrames[2], centerX, centerY, 3);
        } else if (lastState == -1) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, screenWidth, GameCore.canvasHeight);
            // The middle splash image is drawn 10 pixels right of centre.
            graphics.drawImage(jumpFrames[1], centerX + 10, centerY, 3);
        } else if (lastState == 0) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, screenWidth, GameCore.canvasHeight);
            graphics.drawImage(jumpFrames[0], centerX, centerY, 3);
        } else if (lastState == 1) {
            // Language selection screen
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, GameCore.canvasHeight);
            FontUtil.drawString(graphics,
                       new StringBuffer().append("[").append(getText(15)).append("]").toString(),
                       centerX, centerY - 20,
                       17, 0);
            FontUtil.drawString(graphics,
                       new StringBuffer().append("<< ").append(GameCore.languageNames[GameCore.languageIndex]).append(" >>").toString(),
                       centerX, centerY,
                       17, 0);
            input.drawSoftKey(graphics, 0, 0, true);
        } else if (lastState == 2) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, GameCore.canvasHeight);

            for (int line = 0; line < labels.length; line++) {
                // Wrapped lines are 15 pixels apart, starting 10 pixels above the vertical centre.
                FontUtil.drawString(graphics, labels[line], centerX, centerY - 10 + line * 15, 17, 0);
            }

            input.drawSoftKey(graphics, 3, 0, true);
            input.drawSoftKey(graphics, 4, 2, false);
        }
    }

    /**
     * In mode 3 the game starts on bit 16; unless Config.waitForKey is set, that press is
     * generated here, so the title moves on without waiting. In mode 4, bits 1 and 2 move the row
     * with wrap-around and bit 16 runs the selected row. Input is cleared on every call.
     */
    private void handleMenuInput() {
        switch (titleMode) {
            case 3:
                if (!Config.waitForKey) {
                    GameCore.pressKey(16, true);
                }

                if (input.isPressed(16)) {
                    startGame();
                }
                break;
            case 4:
                GameCore.softKeyMode = 1;
                if (input.isPressed(1)) {
                    menuRow--;
                    if (menuRow < 0) {
                        menuRow = labels.length - 1;
                    }

                    GameCore.playSound(0);
                } else if (input.isPressed(2)) {
                    menuRow++;
                    if (menuRow >= labels.length) {
                        menuRow = 0;
                    }

                    GameCore.playSound(0);
                } else if (input.isPressed(16)) {
                    GameCore.playSound(1);
                    handleCommand(null, menuRow, labels[menuRow], 0);
                }
        }

        input.clear();
    }

    /**
     * In title modes 1 to 3 the mode is forced to 3, the logo is drawn, and the banner appears on
     * five of every six frames because bannerY cycles 0 to 5 and is hidden at 0. For example, a
     * ten-character fontName gives a text width of 59 and a box from centerX - 32 that is 63 wide.
     * Mode 4 draws the fish images and then the list, its rows 15 pixels apart from 50 above
     * centre.
     */
    private void drawMenu(Graphics graphics) {
        switch(titleMode) {
            case 1:
            case 2:
            case 3:
                titleMode = 3;
                if(bannerX < 6) {
                    ++bannerX;
                }

                if(titleMode == 3) {
                    graphics.drawImage(logoImage, centerX, 0, 17);
                }

                if(titleMode == 3) {
                    bannerY = (bannerY + 1) % 6;
                    if(bannerY != 0) {
                        graphics.setColor(33, 56, 140);
                        int textWidth = fontName.length() * 6 - 1;
                        int boxTop = screenHeight - centerY / 3;
                        graphics.fillRoundRect(centerX - textWidth / 2 - 3, boxTop, textWidth + 4, 11, 4, 4);
                        FontUtil.drawString(graphics, fontName, centerX, screenHeight - centerY / 3, 17, 0);
                        return;
                    }
                }
                break;
            case 4:
                for(int index = 0; index < fishImages.length; ++index) {
                    graphics.drawImage(fishImages[index], 0, index * 40, 20);
                }

                if(canInteract) {
                    for(int index = 0; index < labels.length; ++index) {
                        // The selected row gets a filled box with a one-pixel outline; other rows
                        // get a rounded box in a second colour.
                        if(index == menuRow) {
                            graphics.setColor(33, 56, 140);
                            graphics.fillRect(centerX - 60, centerY - 50 + index * 15 - 1, 120, 13);
                            graphics.setColor(16777215);
                            graphics.drawRect(centerX - 60 - 1, centerY - 50 + index * 15 - 1 - 1, 121, 14);
                        } else {
                            graphics.setColor(68, 85, 170);
                            graphics.fillRoundRect(centerX - 60, centerY - 50 + index * 15 - 1, 120, 13, 4, 4);
                        }

                        FontUtil.drawString(graphics, labels[index], centerX, centerY - 50 + index * 15, 17, 0);
                    }
                }
            default:
        }
    }

    /**
     * Releases slot selector data: flag -1 or 3 clears everything and sets animFrame to -1, flag 0
     * or 1 clears only the preview, and flag 2 clears the aquarium frames and items. Unlike
     * reset(int, boolean, int), exitRequested is set first and then decides whether nextScene
     * changes.
     */
    private void drawSlot(int flag, boolean exit, int next) {
        if (flag != -1 && flag != 3) {
            if (flag == 0 || flag == 1) {
                selectedItem = null;
                entities = null;
                previewImage = null;
            } else if (flag == 2) {
                aquaImages = null;
                items = null;
            }
        } else {
            aquaImages = null;
            itemImages = null;
            hasSaveData = false;
            hasType1 = false;
            hasType0 = false;
            hasType2 = false;
            hasType4 = false;
            menuLabels = null;
            selectedItem = null;
            entities = null;
            previewImage = null;
            aquariumItems = null;
            items = null;
            availableItems = null;
            inSlotArea = false;
            animFrame = -1;
        }

        exitRequested = exit;

        if (exitRequested) {
            nextScene = next;
        }

        System.gc();
    }

    /**
     * Always loads nine aquarium frames; flag 4 also prepares the bag view with six columns and
     * the cursor at 0.
     */
    private void initScreen(int flag) {
        aquaImages = new Image[9];
        loadFrames(aquaImages, "/i/aqua.dat", ResourceData.aquaLayout, 11, 19);
        if (flag == 4) {
            offsetX = 0;
            bagCursor = 0;
            inSlotArea = false;
            bagColumns = 6;
            items = new Item[5];
            // The five-element array is replaced by the result of createAll, which must hold at
            // least five items for the image loop below.
            items = Item.createAll(3, 8, -1, -1, false);
            Image[] slotImages = new Image[5];
            loadFrames(slotImages, ResourceData.dataPaths[1], ResourceData.itemLayout, 4, 8);

            for (int i = 0; i < slotImages.length; ++i) {
                items[i].image = slotImages[i];
            }

            // Collects the inventory items of type 8; the Vector starts with room for 12 and
            // doubles when full, since its increment is 0.
            availableItems = new Vector(12, 0);

            Item item;
            for (int j = 0; j < PlayerData.getInventory().size(); ++j) {
                if ((item = PlayerData.getInventoryItem(j)).type == 8) {
                    availableItems.addElement(item);
                }
            }
        }

    }
}
