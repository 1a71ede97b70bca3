/*
 * Handles every menu input event for a J2ME (lcdui) game from one dispatcher, handleAction, which
 * picks a branch by the panel that raised the event and by an integer event code. Shop buying and
 * selling, equipping and using items, selling crafted materials, the options and help screens and
 * save-slot selection all run through it. Screens live in panel fields. Closing a screen nulls its
 * group of fields together and requests System.gc. Actions that need confirmation first open a
 * question panel whose parent is the originating screen. When that question answers as a menuType
 * 5 event, the selection still held by the list panels is read again to finish the action.
 */
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Builds on MenuBase. The helpers and layout fields used below but not declared here (show,
 * getText, showQuestion, showPopup, showNotice, canvas, top, left, centerX, centerY, popupX) come
 * from that superclass chain.
 */
public final class UiUtil extends MenuBase {

    public static int dialogLineCount = 0;
    public static boolean skipIntro = false;
    public static boolean paused = false;
    public static byte difficulty = 0;
    /**
     * barWidth and barHeight are the width and height passed to label and text layout. For
     * example, the help body panel gets barHeight minus the heights of the ball sprite and the
     * dropdown.
     */
    public static int barWidth = 0;
    public static int barHeight = 0;
    public static int cursorIndex = 0;
    /**
     * exitRequested, dirty and nextScene are set together when a save slot is chosen in the load
     * branch. nextScene receives the zero-based slot index.
     */
    public static boolean exitRequested = false;
    public static boolean dirty = false;
    public static int nextScene = 0;
    public int[] itemFlags;
    public boolean mainQuest;
    public int frameCount;
    public int messageId = 0;
    public int dialogTextId = 0;
    public int dialogEnd = 0;
    public int portraitId = 0;
    public int boxWidth = 0;
    public int boxHeight = 0;
    public int ammo = 0;
    public int messagePrefix;
    private String[] labels;
    private static Image logoImage = null;
    private static Image[] fishImages = new Image[4];
    public static int titleMode = 0;
    /**
     * Panels are compared by identity against the event's panel, so a field must still hold the
     * live instance for its branch to fire. After any menuType 5 event, backButton3, aboutPanel,
     * confirmPanel, bulletSprite, coinSprite, nextButton, dialog and confirmSprite are all nulled.
     */
    private MenuPanel backButton3;
    private MenuPanel aboutPanel;
    private MenuPanel bulletSprite;
    private MenuPanel coinSprite;
    private MenuPanel nextButton;
    private MenuPanel doorSprite;
    private MenuPanel headerPanel;
    private MenuPanel bottomButton;
    private MenuPanel backButton4;
    private MenuPanel ballSprite;
    private MenuPanel barrelSprite;
    private MenuPanel buttonRow;
    private MenuPanel dropdown;
    private MenuPanel bottomPanel;
    public static String fontName;
    /**
     * canInteract is set back to true when the options, help or bulletSprite screens close, and
     * when backButton3 answers with event 2.
     */
    public static boolean canInteract = true;
    private Item selectedItem;
    private Vector entities;
    private Item[] items;
    public static Image backgroundImage = null;
    /**
     * townCursor selects the keyBuffer entry handed to buildList.setBuildData. A confirmed
     * confirmPanel sets it to 3 after entering state 0.
     */
    private static int townCursor = 0;
    private static int currentTown = 0;
    private Image backgroundImage2;
    private MenuPanel gameScreen;
    private MenuPanel boss;
    public int bestScore;
    public int bestCombo;
    /**
     * frameData, together with cooldown and keyBuffer, is passed unchanged to
     * buildList.setBuildData when the crafting list is rebuilt after a sale.
     */
    private int[][][] frameData;
    private int barStyle;
    public MenuPanel dialog;
    public MenuPanel confirmPanel;
    public int tutorialState;
    public boolean busy;
    public MenuPanel backScreen;
    private MenuPanel backButton;
    public MenuPanel heartIcon;
    public MenuPanel ammoIcon;
    public MenuPanel costLabel;
    public MenuPanel bonusLabel;
    public MenuPanel detailLabel;
    public MenuPanel infoPanel;
    private MenuPanel bossIcon;
    private String[] labels2;
    private MenuPanel invPanel;
    private MenuPanel buyPanel;
    private MenuPanel buyList;
    private MenuPanel buyDetails;
    private MenuPanel equipPanel;
    private MenuPanel equipList;
    private MenuPanel equipDetails;
    private MenuPanel amountPanel;
    private MenuPanel buildList;
    private MenuPanel buildPopup;
    private int cooldown;
    private int[] keyBuffer;
    private MenuPanel dialogMenu;
    private MenuPanel dialogIcon;
    private MenuPanel backButton2;
    /**
     * Chooses the save-slot behaviour. When it equals getText(9), the slot is written through
     * cursorAnim; when it equals getText(10), the game state is torn down and the slot is loaded.
     */
    public static String buildLabel = null;
    public MenuPanel buttonGroup;
    public MenuPanel confirmSprite;
    /**
     * Indexed by buttonGroup.focusIndex - 1, so focusIndex 1 addresses buttonItems[0].
     */
    public MenuPanel[] buttonItems;
    public static boolean isEnabled;

    /**
     * index is the row, page or quantity the event refers to. event is the code the panel reports.
     * Panels with menuType 2 or 5 are handled first and never reach the identity checks. Several
     * branches return early right after opening a popup, which skips the later refresh calls.
     */
    private void handleAction(MenuPanel panel, int index, int event) {
        // menuType 2 panels close to this screen. The tutorial case instead asks a question whose
        // text depends on PlayerData.tutorialStep; for example, step 2 reads getText(349).
        if (panel.menuType == 2) {
            if (PlayerData.tutorial && frameCount == 3 && !mainQuest) {
                // The "\\" joins message parts here as in the other messages below, and
                // selectedIndex = 1 starts the question on its second choice.
                showQuestion(null, new StringBuffer()
                    .append(getText(347 + PlayerData.tutorialStep))
                    .append("\\").append(getText(115))
                    .toString(), backgroundImage2.getHeight(), 16777215, panel).selectedIndex = 1;
            } else {
                show(this);
                System.gc();
            }
            // busy is cleared on both paths before returning.
            busy = false;
            return;
        }

        // menuType 5 panels are question or popup answers. Event 3 runs the pending action, event
        // 2 runs the alternative, and afterwards panel.parent is shown, so branches redirect by
        // reassigning panel.parent.
        if (panel.menuType == 5) {
            if (event == 3) {
                // failed is raised only when PlayerData.addItem refuses an item. It then replaces
                // the return target with a getText(85) popup.
                boolean failed = false;
                // The tutorial flag is checked before the panel identity, so in tutorial mode
                // every event-3 answer resumes the game and returns to this screen.
                if (PlayerData.tutorial) {
                    GameCore.returnToGame();
                    frameCount = 1;
                    panel.parent = this;
                } else if (panel == backButton3) {
                    canvas.quit();
                } else if (panel == aboutPanel) {
                    panel.parent = this;
                    startGame();
                } else if (panel == dialog) {
                    if (PlayerData.mode == 0) {
                        tutorialState = 5;
                    }
                } else if (panel == confirmPanel) {
                    // The state is entered first and only then is townCursor set to 3.
                    enterState(0);
                    townCursor = 3;
                } else if (panel.parent == equipPanel) {
                    Item item;
                    Item item1;
                    (item1 = Item.create((item = (Item)equipList.itemList.elementAt(equipList.selectedIndex)).category, item.type, item.id, true)).count = item1.stackSize;
                    if (PlayerData.addItem(item1)) {
                        // The price is charged by adding its negative, so a price of 120 calls
                        // addMoney(-120). Materials are consumed only after addItem succeeds.
                        PlayerData.addMoney(item1.price * -1);
                        consumeItems(item1, true);
                    } else {
                        failed = true;
                    }

                    // The money label is redrawn whether or not the purchase succeeded.
                    detailLabel.setValue(PlayerData.getMoney(), detailLabel.caption, barWidth, detailLabel.height);
                } else if (panel.parent == invPanel) {
                    MenuPanel panel1;
                    // index names the child of invPanel that had focus when the question was
                    // asked: buyList means buy, heartIcon means sell.
                    if ((panel1 = (MenuPanel)((MenuPanel)panel.parent).children.elementAt(index)) == buyList) {
                        Item item;
                        Item item1;
                        (item1 = Item.create((item = (Item)buyList.itemList.elementAt(buyList.selectedIndex)).category, item.type, item.id, true)).count = item1.stackSize;
                        // Type 6 goes straight to equipment and type 7 writes upgradeLevel and
                        // upgradeValue from the item's effect and value. Neither needs inventory
                        // space, so only the other types can set failed.
                        if (item1.type == 6) {
                            PlayerData.equip(item1);
                            PlayerData.addMoney(item1.price * -1);
                            costLabel.setValue(PlayerData.getEquipmentPower(), costLabel.caption, barWidth, costLabel.height);
                            detailLabel.setValue(PlayerData.getMoney(), detailLabel.caption, barWidth, detailLabel.height);
                        } else if (item1.type == 7) {
                            PlayerData.upgradeLevel = item1.effect;
                            PlayerData.upgradeValue = item1.value;
                            PlayerData.addMoney(item1.price * -1);
                            costLabel.setValue(PlayerData.getEquipmentPower(), costLabel.caption, barWidth, costLabel.height);
                            detailLabel.setValue(PlayerData.getMoney(), detailLabel.caption, barWidth, detailLabel.height);
                        } else if (PlayerData.addItem(item1)) {
                            PlayerData.addMoney(item1.price * -1);
                            costLabel.setValue(PlayerData.getEquipmentPower(), costLabel.caption, barWidth, costLabel.height);
                            detailLabel.setValue(PlayerData.getMoney(), detailLabel.caption, barWidth, detailLabel.height);
                        } else {
                            failed = true;
                        }
                    } else if (panel1 == heartIcon) {
                        Item item;
                        // Selling removes the item at heartIcon's cursor. Type 5 pays for the
                        // whole stack, so a sellPrice of 10 with count 4 gives 40; every other
                        // type pays sellPrice once.
                        PlayerData.removeItem(item = (Item)PlayerData.getInventory().elementAt(heartIcon.selectedIndex));
                        if (item.type == 5) {
                            PlayerData.addMoney(item.sellPrice * item.count);
                        } else {
                            PlayerData.addMoney(item.sellPrice);
                        }

                        costLabel.setValue(PlayerData.getEquipmentPower(), costLabel.caption, barWidth, costLabel.height);
                        detailLabel.setValue(PlayerData.getMoney(), detailLabel.caption, barWidth, detailLabel.height);
                    }

                    // Runs after both buying and selling so the inventory list keeps its cursor
                    // position.
                    setItemLabel(heartIcon, PlayerData.getInventory(), heartIcon.selectedIndex);
                } else if (panel == confirmSprite) {
                    // A confirmed overwrite writes to the slot under buttonGroup's focus, using
                    // the same minus-one mapping as the slot branch.
                    cursorAnim(buttonGroup.focusIndex - 1);
                }

                if (failed) {
                    // The popup takes the old parent as its own return target, and
                    // show(panel.parent) below then displays the popup.
                    panel.parent = showPopup(null, getText(85), centerY, panel.parent, 2000, false);
                }
            } else if (event == 2) {
                // Tutorial event 2 opens a dialog built from messageId, ammo, boxWidth and
                // boxHeight, sets GameCore.state to 1 and makes that dialog the next panel shown.
                if (PlayerData.tutorial) {
                    frameCount = 2;
                    isEnabled = true;
                    MenuPanel panel1 = createDialog(118, getText(messageId), getText(118), null, ammo, boxWidth, boxHeight);
                    GameCore.state = 1;
                    panel.parent = panel1;
                } else if (panel == dialog) {
                    // The dialog toggles mode between 0 and 99. Leaving 99 also clears tutorialState
                    // and enters state 0 again.
                    if (PlayerData.mode == 0) {
                        PlayerData.mode = 99;
                        tutorialState = 18;
                    } else {
                        PlayerData.mode = 0;
                        tutorialState = 0;
                        enterState(0);
                    }
                } else if (panel == aboutPanel) {
                    // Event 2 on aboutPanel or a paused confirmPanel returns to bossIcon instead
                    // of the original parent.
                    panel.parent = bossIcon;
                } else if (panel == confirmPanel) {
                    if (paused) {
                        panel.parent = bossIcon;
                    }
                } else if (panel == backButton3) {
                    canInteract = true;
                }
            }

            // Shows whatever panel.parent refers to after the redirections above, then drops every
            // transient question panel regardless of which one answered.
            show(panel.parent);
            dialog = null;
            backButton3 = aboutPanel = confirmPanel = bulletSprite = coinSprite = nextButton = null;
            confirmSprite = null;
            System.gc();
        } else {
            // Save-slot list: only event 0 on the button that currently has focus acts. slot
            // converts the one-based focusIndex, so focusIndex 3 gives slot 2.
            if (buttonItems != null) {
                int slot = buttonGroup.focusIndex - 1;
                if (panel == buttonItems[slot] && event == 0) {
                    String text = buttonItems[slot].lines[0];
                    // In the save mode, a slot whose text differs from getText(29) asks for
                    // confirmation through confirmSprite, and the answer reaches the confirmSprite
                    // branch above. Otherwise the slot is written at once.
                    if (buildLabel.equals(getText(9))) {
                        GameCore.playSound(1);
                        if (!text.equals(getText(29))) {
                            confirmSprite = showQuestion(null, getText(120), centerY, 16777215, buttonGroup);
                        } else {
                            cursorAnim(slot);
                        }
                    } else if (buildLabel.equals(getText(10)) && !text.equals(getText(29))) {
                        logoImage = null;
                        labels = null;
                        clearImageCache();
                        setScreen(-1, false, -1);
                        applyMode(false, 0);
                        releaseResources();
                        resetState(false, -1);
                        reloadTown(-1, false, currentTown);
                        PlayerData.questFlags = null;
                        PlayerData.mapData = null;
                        PlayerData.shopStock = null;
                        PlayerData.equippedItems = null;
                        PlayerData.equippedIds = null;
                        PlayerData.eventFlags = null;
                        PlayerData.attributeIds = null;
                        PlayerData.inventory = null;
                        PlayerData.records = null;
                        PlayerData.tileMap = (int[][])null;
                        exitRequested = true;
                        dirty = true;
                        nextScene = slot;
                        show(this);
                        System.gc();
                    }
                }
            }

            // Closing bulletSprite restores interaction and sets GameCore.state to 1.
            if (panel == bulletSprite) {
                canInteract = true;
                bulletSprite = coinSprite = nextButton = null;
                GameCore.state = 1;
            } else {
                // Options close on event 1. Every optionValues entry is copied by position into
                // GameCore.options before applyOptions runs, so optionValues must not be longer
                // than GameCore.options.
                if (panel == headerPanel || panel == doorSprite) {
                    if (event == 1) {
                        canInteract = true;

                        for (int i = 0; i < doorSprite.optionValues.length; ++i) {
                            GameCore.options[i] = doorSprite.optionValues[i];
                        }

                        applyOptions();
                        doorSprite = headerPanel = bottomButton = null;
                    }
                } else if (panel == backButton4) {
                    canInteract = true;
                    backButton4 = barrelSprite = ballSprite = buttonRow = dropdown = bottomPanel = null;
                } else if (panel == barrelSprite) {
                    if (event == 0) {
                        GameCore.playSound(1);
                        GameCore.state = 5;
                        buttonRow = dropdown = bottomPanel = null;
                        String[] entries = null;
                        int textId = 0;
                        if (index == 0) {
                            entries = new String[1];

                            for (int i = 0; i < entries.length; ++i) {
                                entries[i] = getText(42);
                            }

                            textId = 43;
                        } else if (index == 1) {
                            entries = new String[7];

                            for (int i = 0; i < entries.length; ++i) {
                                entries[i] = getText(44 + i);
                            }

                            textId = 51;
                        } else if (index == 2) {
                            entries = new String[12];

                            for (int i = 0; i < entries.length; ++i) {
                                entries[i] = getText(58 + i);
                            }

                            textId = 70;
                        }

                        // Builds a column under ballSprite: the dropdown sits below it and the
                        // body sits below both. The body's height is what remains of barHeight;
                        // for example 200 - 30 - 40 = 130.
                        buttonRow = new MenuPanel(0, 15);
                        dropdown = new MenuPanel(4, 15);
                        bottomPanel = new MenuPanel(3, 0);
                        dropdown.setEntries(entries, barWidth, -1, 0, false);
                        bottomPanel.setText(null, getText(textId), barWidth, barHeight - ballSprite.height - dropdown.height);
                        int textY = top + ballSprite.height + dropdown.height;
                        buttonRow.add(bottomPanel, centerX, textY, 17);
                        int listY = top + ballSprite.height;
                        buttonRow.add(dropdown, centerX, listY, 17);
                        buttonRow.add(ballSprite, centerX, top, 17);
                        // The page opens disabled with its first row selected, and leaving it
                        // returns to backButton4's group.
                        buttonRow.disabled = true;
                        buttonRow.select(0, false);
                        buttonRow.setReturnTo(backButton4);
                        show(buttonRow);
                    }
                } else if (panel == buttonRow) {
                    // Leaving a help page drops its panels and re-centres ballSprite. Shift binds
                    // looser than minus, so with barHeight 200 and heights 30 and 100 the y
                    // position is top + (70 >> 1) = top + 35.
                    GameCore.state = 3;
                    buttonRow = dropdown = bottomPanel = null;
                    int y = top + (barHeight - (ballSprite.height + barrelSprite.height) >> 1);
                    ballSprite.setPosition(centerX, y, 17);
                } else if (panel == dropdown) {
                    // Moving through a help list recomputes the body text id from the topic page:
                    // page 1 adds 51, page 2 adds 70 and page 3 adds 39, so page 2 row 3 shows
                    // getText(73). Row 0 gives the same body the page opened with. Page 0 keeps
                    // its body.
                    if (event == 2 || event == 3) {
                        int page = barrelSprite.selectedIndex;
                        int textId = index;
                        if (page == 1) {
                            textId += 51;
                        } else if (page == 2) {
                            textId += 70;
                        } else if (page == 3) {
                            textId += 39;
                        }

                        if (page < 4 && page != 0) {
                            bottomPanel.setText(null, getText(textId), barWidth, barHeight - ballSprite.height - dropdown.height);
                        }

                        buttonRow.refresh();
                    }
                } else if (panel == bossIcon) {
                    // Event 1 on bossIcon returns to the game, clears Config.menuOpen and drops
                    // the panel.
                    if (event == 1) {
                        show(this);
                        bossIcon = null;
                        GameCore.returnToGame();
                        Config.menuOpen = false;
                        System.gc();
                    }
                } else if (panel == backScreen) {
                    // Closing the inventory screen drops its whole group of panels and labels
                    // before returning to the game.
                    if (event == 1) {
                        labels2 = null;
                        backButton = heartIcon = ammoIcon = backScreen = costLabel = bonusLabel = detailLabel = null;
                        GameCore.returnToGame();
                        System.gc();
                    }
                } else if (panel == backButton) {
                    // Focus moves on backButton rebuild the menu for the new index and redraw the
                    // screen.
                    if (event == 2 || event == 3) {
                        buildMenu(index);
                        backScreen.refresh();
                    }
                } else if (panel == infoPanel) {
                    // The attribute text is getText(378 + attributeIds[index]) followed by
                    // describeItem(index). Results shorter than 10 characters get a trailing "\\"
                    // before being shown as a notice.
                    if (event == 0) {
                        String description;
                        if ((description = new StringBuffer().append(getText(378 + PlayerData.attributeIds[index])).append(describeItem(index)).toString()).length() < 10) {
                            description = new StringBuffer().append(description).append("\\").toString();
                        }

                        showNotice(infoPanel.lines[index], description, centerY, backScreen, 2000000);
                    }
                } else if (panel == ammoIcon) {
                    if (event == 2 || event == 3) {
                        setItemLabel(ammoIcon, ammoIcon.itemList, index);
                        backScreen.refresh();
                    } else if (event == 0) {
                        // equipment slot shown at each list row
                        int[] slotOrder = new int[]{1, 0, 4, 2, 3};
                        Item[] equipped;
                        Item item;
                        // Unequipping acts only on a filled slot. The item returns to the
                        // inventory first, and the slot and its id are cleared only if addItem
                        // accepted it. Otherwise the getText(85) popup is shown and the slot keeps
                        // its item.
                        if ((item = (equipped = PlayerData.getEquipped())[slotOrder[index]]) != null) {
                            GameCore.playSound(1);
                            if (PlayerData.addItem(item)) {
                                equipped[slotOrder[index]] = null;
                                PlayerData.equippedIds[slotOrder[index]] = 0;
                                ammoIcon.setEquipment(PlayerData.getEquipped(), index);
                                costLabel.setValue(PlayerData.getEquipmentPower(), null, costLabel.width, costLabel.height);
                                backScreen.refresh();
                                return;
                            }

                            showPopup(null, getText(85), centerY, backScreen, 2000, true);
                            return;
                        }
                    }
                } else if (panel == heartIcon) {
                    if (event != 2 && event != 3) {
                        // Event 0 acts only when index lies inside the inventory. With invPanel
                        // open this is a sale; with backScreen open the item is used or equipped.
                        if (event == 0 && PlayerData.getInventory().size() > index) {
                            GameCore.playSound(1);
                            boolean failed = false;
                            Item item = (Item)PlayerData.getInventory().elementAt(index);
                            // The sale price shown matches the one charged on confirmation: a full
                            // stack for type 5, one unit otherwise. The question's answer comes
                            // back through the invPanel branch of the menuType 5 handler.
                            if (invPanel != null) {
                                String message;
                                String prefix = new StringBuffer().append(item.name).append("\\").append(GameCore.priceLabel).append(":").toString();
                                if (item.type == 5) {
                                    message = new StringBuffer().append(prefix).append(item.sellPrice * item.count).append(getText(114)).toString();
                                } else {
                                    message = new StringBuffer().append(prefix).append(item.sellPrice).append(getText(114)).toString();
                                }

                                showQuestion(null, message, centerY, 16777215, invPanel).selectedIndex = invPanel.focusIndex;
                            } else if (backScreen != null) {
                                boolean remove = true;
                                Item previous = null;
                                // Types 1 to 5 are equipped. Whatever PlayerData.equip returns is
                                // treated as the displaced item, and the used entry leaves the
                                // inventory whatever its remaining count.
                                if (item.type >= 1 && item.type <= 5) {
                                    previous = PlayerData.equip(item);
                                    if (item.type != 5) {
                                        --item.count;
                                    }

                                    ammoIcon.setEquipment(PlayerData.getEquipped(), ammoIcon.selectedIndex);
                                } else if (item.type == 9) {
                                    // Type 9 applies effect 3 to health or effect 4 to mana by
                                    // item.value. The stack stays while count is above 0, so a
                                    // count of 3 drops to 2 and remains.
                                    if (item.effect == 3) {
                                        PlayerData.restoreHealth(item.value);
                                    } else if (item.effect == 4) {
                                        PlayerData.restoreMana(item.value);
                                    }

                                    --item.count;
                                    if (item.count > 0) {
                                        remove = false;
                                    }
                                } else {
                                    // Any other type changes nothing and ends in the getText(98)
                                    // popup.
                                    failed = true;
                                    remove = false;
                                }

                                // Removing before inserting lets the displaced item take over the
                                // used item's row index.
                                if (remove) {
                                    PlayerData.getInventory().removeElementAt(index);
                                }

                                if (previous != null) {
                                    PlayerData.getInventory().insertElementAt(previous, index);
                                }

                                setItemLabel(heartIcon, PlayerData.getInventory(), index);
                                // All three labels are laid out with costLabel's width and height.
                                costLabel.setValue(PlayerData.getEquipmentPower(), null, costLabel.width, costLabel.height);
                                bonusLabel.setValue(PlayerData.getVitality(), null, costLabel.width, costLabel.height);
                                detailLabel.setValue(PlayerData.getMoney(), null, costLabel.width, costLabel.height);
                            }

                            if (failed) {
                                showPopup(null, getText(98), centerY, backScreen, 2000, true);
                                return;
                            }

                            if (backScreen != null) {
                                backScreen.refresh();
                            }

                            if (invPanel != null) {
                                invPanel.refresh();
                            }
                        }
                    } else {
                        // On focus moves the inventory label follows the cursor, and each screen
                        // that is open is redrawn.
                        setItemLabel(heartIcon, PlayerData.getInventory(), index);
                        if (backScreen != null) {
                            backScreen.refresh();
                        }

                        if (invPanel != null) {
                            invPanel.refresh();
                        }

                        if (equipPanel != null) {
                            equipPanel.refresh();
                        }
                    }
                } else if (panel == invPanel) {
                    // Closing the shop drops its panels and labels.
                    if (event == 1) {
                        labels2 = null;
                        invPanel = buyPanel = buyList = buyDetails = heartIcon = costLabel = detailLabel = null;
                        System.gc();
                    }
                } else if (panel == buyPanel) {
                    // A page change in the shop loads that page's items. Most pages take the id
                    // range from itemRanges pair index*2, so page 0 uses ids 42 to 47. Pages 4 and
                    // 6 list fixed ids instead.
                    if (event == 3 || event == 2) {
                        // first and last item id of each shop page
                        int[] itemRanges = new int[]{42, 47, 52, 57, 67, 68, 76, 77, 78, 80, 99, 101, 89, 92};
                        Item[] result;
                        if (index == 4) {
                            result = new Item[]{
                                Item.byId(78, false), Item.byId(79, false),
                                Item.byId(80, false), Item.byId(84, false)
                            };
                        } else if (index == 6) {
                            result = new Item[6];

                            for (int i = 0; i < 4; ++i) {
                                result[i] = Item.byId(89 + i, false);
                            }

                            result[4] = Item.byId(96, false);
                            result[5] = Item.byId(97, false);
                        } else {
                            result = Item.range(itemRanges[index * 2], itemRanges[index * 2 + 1], false);
                        }

                        // first and last icon frame of each shop page
                        byte[] frameRanges;
                        // Icons come from frameRanges pair index*2. Page 0 loads frames 66 to 71,
                        // six images for the first six items. The loop fills only as many items as
                        // there are frames, so result must be at least that long.
                        byte firstFrame = (frameRanges = new byte[]{66, 71, 55, 60, 31, 32, 49, 50, 9, 11, 21, 23, 0, 3})[index << 1];
                        byte lastFrame = frameRanges[(index << 1) + 1];
                        Image[] images;
                        loadFrames(images = new Image[lastFrame - firstFrame + 1], Assets.sheets[1], Assets.frameTable, firstFrame, lastFrame);

                        for (int i = 0; i < images.length; ++i) {
                            result[i].icon = images[i];
                        }

                        // Page 4 gets 3 frames for items 0 to 2 and page 6 gets 4 frames for items
                        // 0 to 3. Their remaining items get their icons from getIcon.
                        if (index == 4) {
                            result[3].icon = getIcon(15);
                        } else if (index == 6) {
                            result[4].icon = getIcon(7);
                            result[5].icon = getIcon(8);
                        }

                        buyList.setItems(result);
                        // The details panel starts on the page's first item.
                        buyDetails.setLines(null, buildInfoLines(result[0]), barWidth, buyDetails.height);
                        invPanel.refresh();
                    }
                } else if (panel == buyList) {
                    if (event == 3 || event == 2) {
                        Item item = (Item)buyList.itemList.elementAt(index);
                        buyDetails.setLines(null, buildInfoLines(item), barWidth, buyDetails.height);
                        buyDetails.refresh();
                    } else if (event == 0) {
                        Item item = (Item)buyList.itemList.elementAt(index);
                        boolean owned = false;
                        // Type 6 counts as owned when equipment slot 5's value already reaches the
                        // item's value; type 7 counts as owned when upgradeLevel reaches its
                        // effect. Owned items get the getText(890) popup before money is checked.
                        if (item.type == 6) {
                            if (PlayerData.equippedItems[5].value >= item.value) {
                                owned = true;
                            }
                        } else if (item.type == 7 && PlayerData.upgradeLevel >= item.effect) {
                            owned = true;
                        }

                        if (owned) {
                            showPopup(null, getText(890), centerY, invPanel, 6000, true);
                            return;
                        }

                        // An affordable item asks for confirmation with the question's cursor on
                        // the shop's focused child. The answer is handled by the invPanel branch
                        // of the menuType 5 handler.
                        if (PlayerData.getMoney() >= item.price) {
                            showQuestion(null, new StringBuffer().append(item.name).append("\\").append(GameCore.priceLabel).append(":").append(item.price).append(getText(113)).toString(), centerY, 16777215, invPanel).selectedIndex = invPanel.focusIndex;
                            return;
                        }

                        showPopup(null, getText(86), centerY, invPanel, 6000, true);
                        return;
                    }
                } else if (panel == buildList) {
                    Item item;
                    if (event == 3) {
                        // Focus moves fill rows 3 to 11 in three groups of label, unit price and
                        // amount, so group 1 writes rows 6, 7 and 8. A zero unit price shows
                        // getText(30) in both value rows. Row 12 holds the name.
                        if (panel.itemList.size() > 0) {
                            if ((item = (Item)panel.itemList.elementAt(index)).category == 1) {
                                panel.previewImage = getItemImage(item.id);
                            } else if (item.category == 2) {
                                panel.previewImage = getGearImage(item.id);
                            }

                            for (int i = 0; i <= 2; ++i) {
                                panel.lines[3 + i * 3] = getText(151 + i);
                                if (item.unitPrices[i] != 0) {
                                    panel.lines[4 + i * 3] = Integer.toString(item.unitPrices[i]);
                                    panel.lines[5 + i * 3] = Integer.toString(item.amounts[i]);
                                } else {
                                    panel.lines[4 + i * 3] = getText(30);
                                    panel.lines[5 + i * 3] = getText(30);
                                }
                            }

                            panel.lines[12] = item.name;
                            System.gc();
                            panel.refresh();
                        }
                    } else {
                        // Event 0 opens the quantity popup only when the selected item still has a
                        // positive amount at subIndex. The popup returns to amountPanel.
                        if (event == 0 && (item = (Item)panel.itemList.elementAt(panel.selectedIndex)).amounts[panel.subIndex] > 0) {
                            buildPopup = new MenuPanel(27, 15);
                            buildPopup.setRecipe(item, panel.subIndex, amountPanel);
                            buildPopup.setPosition(popupX, top + (barHeight >> 1), 3);
                            buildPopup.setReturnTo(amountPanel);
                            buildPopup.frameColor = 5078174;
                            buildPopup.backgroundColor = 13362422;
                            buildPopup.shadowColor = 1391446;
                            show(buildPopup);
                            return;
                        }
                    }
                } else if (panel == buildPopup) {
                    if (event == 0) {
                        Item recipe;
                        // index is the chosen quantity. With a unit price of 15 and index 4, the
                        // player earns 60 money and 8 experience, and that amount drops by 4.
                        int earned = (recipe = buildPopup.itemInfo).unitPrices[panel.subIndex] * index;
                        int experience = index * 2;
                        recipe.amounts[panel.subIndex] -= index;
                        PlayerData.addMoney(earned);
                        PlayerData.addExperience(experience);
                        MenuPanel notice = showNotice(null, new StringBuffer()
                            .append(recipe.name).append(" ")
                            .append(index).append(getText(87))
                            .append(experience).append(getText(88))
                            .append(earned).append(getText(89)).toString(), centerY, panel.parent, -1);
                        // The notice is painted at once through repaint and serviceRepaints, so it
                        // shows while the material list is searched.
                        canvas.repaint(left, centerY - notice.height / 2, barWidth, notice.height);
                        canvas.serviceRepaints();
                        int removed = 0;
                        Vector materials = PlayerData.getMaterials();

                        // Removes up to index materials that match the recipe's category, id and
                        // the chosen variant. i steps back after each removal because the next
                        // element has shifted into the same position.
                        for (int i = 0; i < materials.size(); ++i) {
                            Item material = (Item)materials.elementAt(i);
                            if (recipe.category == material.category && recipe.id == material.id && material.variant == panel.subIndex) {
                                materials.removeElementAt(i);
                                removed++;
                                i--;
                                if (removed == index) {
                                    break;
                                }
                            }
                        }

                        detailLabel.setValue(PlayerData.getMoney(), detailLabel.caption, detailLabel.width, detailLabel.height);
                        // The crafting list is rebuilt from the reduced materials with its
                        // selection and subIndex kept.
                        buildList.setBuildData(frameData, cooldown, keyBuffer[townCursor], PlayerData.getMaterials(), buildList.height, buildList.selectedIndex, panel.subIndex);
                        buildPopup = null;
                        return;
                    }

                    if (event == 1) {
                        buildPopup = null;
                        show(panel.parent);
                        return;
                    }
                } else if (panel == equipList) {
                    if (event == 3 || event == 2) {
                        Item item = (Item)equipList.itemList.elementAt(index);
                        String description = new StringBuffer().append(item.name).append("\\").append(getText(321 + item.id)).append(" (").append(GameCore.statLabel).append("+").append(item.value).append(")").toString();
                        // Screens at least 159 wide also show the price. The text is then wrapped
                        // to 126 before display.
                        if (GameCore.screenWidth >= 159) {
                            description = new StringBuffer().append(description).append("\\").append(getText(852)).append(":").append(item.price).toString();
                        }

                        String[] lines = wrapText(description, 126, 1);
                        equipDetails.setLines(null, lines, barWidth, equipDetails.height);
                        equipDetails.refresh();
                    } else if (event == 0) {
                        Item item = (Item)equipList.itemList.elementAt(index);
                        // consumeItems is called with false here only for its availability result;
                        // the confirmed purchase above calls it with true. A short balance gives
                        // getText(86), while missing materials give getText(90).
                        boolean available = consumeItems(item, false);
                        if (PlayerData.getMoney() >= item.price && available) {
                            showQuestion(null, new StringBuffer().append(item.name).append(getText(321 + item.id)).append("\\").append(getText(852)).append(item.price).append(getText(113)).toString(), centerY, 16777215, equipPanel).selectedIndex = equipPanel.focusIndex;
                            return;
                        }

                        if (PlayerData.getMoney() < item.price || !available) {
                            String message = available ? getText(86) : getText(90);
                            showPopup(null, message, centerY, equipPanel, 2000, true);
                            return;
                        }
                    }
                } else if (panel == dialogMenu) {
                    // Closing the records menu sets state 3 and drops its three panels.
                    if (event == 1) {
                        GameCore.state = 3;
                        backButton2 = null;
                        dialogIcon = null;
                        dialogMenu = null;
                        System.gc();
                    }
                } else if (panel == dialogIcon) {
                    if (event == 3) {
                        // Focus moves load the record for the slot and wrap its label to 10 less
                        // than backButton2's width.
                        dialogIcon.setRecords(PlayerData.records, index, backgroundImage2.getHeight());
                        backButton2.setLines(null, wrapText(getSlotLabel(index), backButton2.width - 10, 1), backButton2.width, backButton2.height);
                        dialogMenu.refresh();
                    }
                } else if (panel == boss && event == 1) {
                    // Event 1 on boss blanks its labels, selects its second entry and goes back to
                    // gameScreen.
                    GameCore.state = 3;
                    boss.setLabels(" ", " ", boxWidth, boxHeight);
                    boss.select(1, false);
                    show(gameScreen);
                }
            }
        }
    }
}
