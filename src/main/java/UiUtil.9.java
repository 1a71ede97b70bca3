/*
 * Builds and shows the game's menu panels and dispatches menu commands, and it also restores a
 * saved game and checks item requirements. handleCommand compares the command text against
 * localized strings from getString, and the first match opens a tabbed panel, a dialog or a
 * settings screen, or changes game state. The show and create helpers all build panels through
 * createPanel, which sets the width, position, flags and listener before calling showPanel.
 * loadMenuState must be called repeatedly: the static loadStage, saveData and saveInput carry the
 * partly read save from one call to the next, and loadPercent reports progress. hasRequiredItems
 * reads and can shrink the item lists returned by PlayerData.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Extends MenuBase, so the instance itself can be shown with showPanel(this) and can act as the
 * listener or parent for the dialogs it opens.
 */
public final class UiUtil extends MenuBase {

   public static int dialogLineCount;
   public static boolean skipIntro;
   public static boolean paused;
   public static byte screenMode;
   public static String saveFileName;
   public static int barWidth;
   public static int barHeight;
   public static int cursorIndex;
   public static boolean exitRequested;
   public static boolean dirty;
   public int popupX = 0;
   public int popupY = 0;
   public int contentWidth = 0;
   public int contentHeight = 0;
   public int popupOffset = 0;
   private static Image logoImage;
   public static int titleMode;
   private MenuPanel newGameDialog;
   private MenuPanel quitDialog;
   private MenuPanel aboutPanel;
   private MenuPanel aboutText;
   private MenuPanel aboutTitle;
   private MenuPanel settingsList;
   private MenuPanel settingsPanel;
   private MenuPanel settingsTitle;
   private MenuPanel instructionsPanel;
   private MenuPanel instructionsHeader;
   private MenuPanel instructionsMenu;
   private MenuPanel auxPanel;
   /**
    * Cleared when the instructions, settings or new-game dialogs open, so other code can tell a
    * modal screen is up.
    */
   public static boolean canInteract = true;
   private static int townCursor;
   private static int currentTown;
   /**
    * Reduced by 90 on each getString(22) command while fishing or boating; -1 is the value that
    * stops this, and the getString(23) command sets it.
    */
   private int countdown;
   private Image backgroundImage2;
   private MenuPanel actionMenu;
   private MenuPanel selectedFish;
   private int selectedSpot;
   public int eventType;
   public MenuPanel optionDialog;
   public MenuPanel gameScreen;
   private MenuPanel confirmPanel;
   public static String tabTitle;
   /**
    * Labels for the tabbed panel's buttons, read by index, so the array must hold at least three
    * entries.
    */
   private static String[] buttonLabels;
   public MenuPanel tabPanel;
   public MenuPanel[] buttonItems;
   /**
    * Stays open from load stage 1 through stage 4 and is closed and nulled at the end of stage 4.
    */
   public static DataInputStream saveInput;
   public static byte[] saveData;
   /**
    * Load stages 0 to 6; each call runs one stage and advances it, and stage 6 (or the gameMode 4
    * path) resets it to 0.
    */
   public static int loadStage;
   public static boolean restartRequested;
   public static int panelId;
   public static boolean firstRun;
   public static int loadPercent;

   // Builds a panel with two or three stacked tabs sharing the available height.
   private void openTabbedPanel(String title) {
      int tabCount = 3;
      // The getString(9) command shows two tabs; the others show three. buttonLabels must hold at
      // least tabCount entries.
      if (title.equals(getString(9))) {
         tabCount = 2;
      }
      tabTitle = title;
      tabPanel = new MenuPanel(0, 15);
      MenuPanel header = new MenuPanel(3, 0);
      buttonItems = new MenuPanel[tabCount];
      // The height is split evenly and the third tab takes the remainder; for example, barHeight
      // 100 with three tabs gives tabs of 33, 33 and 100 - 66 = 34, so the tabs fill the height
      // exactly.
      int tabHeight = barHeight / tabCount;
      tabPanel.addChild(header, centerX, contentTop, 1);
      int tabY = 0;
      for (int i = 0; i < tabCount; i++) {
         buttonItems[i] = new MenuPanel(3, 0);
         int height = tabHeight;
         // With only two tabs this branch is never reached, so any remainder of the division is
         // left unused.
         if (i == 2) {
            height = barHeight - (tabHeight << 1);
         }
         buttonItems[i].setText(null, buttonLabels[i], barWidth, height);
         buttonItems[i].centered = true;
         tabPanel.addChild(buttonItems[i], centerX, tabY, 1);
         buttonItems[i].setEnabledFlag(0, true);
         tabY += tabHeight;
      }
      // The tab panel goes back to the game screen if there is one, then to the confirm panel, and
      // otherwise to this menu.
      MenuBase parent = this;
      if (gameScreen != null) {
         parent = gameScreen;
      } else if (confirmPanel != null) {
         parent = confirmPanel;
      }
      tabPanel.setParent(parent);
      tabPanel.focusIndex = 1;
      tabPanel.modal = false;
      showPanel(tabPanel);
   }

   /**
    * Builds "label:current / label:total"; for example, current 3 and total 10 give "<127>:3 /
    * <125>:10", and mode 2 adds getString(16) and a backslash in front.
    */
   private String formatProgress(int mode, int current, int total, int unused1, int unused2, int unused3) {
      String result = new StringBuffer().append(getString(127)).append(":").append(current).append(" / ").append(getString(125)).append(":")
            .append(total).toString();
      if (mode == 2) {
         result = new StringBuffer().append(getString(16)).append("\\").append(result).toString();
      }
      return result;
   }

   // Loads the saved game one stage per call; loadPercent holds the progress in percent.
   private void loadMenuState(int address) {
        // Set on every call and cleared only when stage 6 completes normally, so it stays true
        // while a load is in progress and also after the gameMode 4 early return.
        firstRun = true;
        // Any exception in a stage is swallowed before loadStage is advanced, so the next call
        // runs the same stage again.
        try {
            if (loadStage == 0) {
                saveData = null;
                // Reads the whole "fishsave" record at the given address into memory; the later
                // stages parse it from this buffer.
                saveData = loadRecord("fishsave", address);
                loadPercent = 20;
                loadStage = 1;
            } else if (loadStage == 1) {
                saveInput = null;
                saveInput = new DataInputStream(new ByteArrayInputStream(saveData));
                // The order of these reads defines the save format: fourteen ints for mode, town,
                // cursor and player stats, then five record ints. Reordering any read shifts every
                // later field.
                gameMode = readInt(saveInput);
                currentTown = readInt(saveInput);
                townCursor = readInt(saveInput);
                PlayerData.spotIndex = readInt(saveInput);
                PlayerData.money = readInt(saveInput);
                PlayerData.experience = readInt(saveInput);
                PlayerData.rank = readInt(saveInput);
                townCursor = townCursor;
                PlayerData.capacity  = readInt(saveInput);
                PlayerData.day  = readInt(saveInput);
                PlayerData.hour = readInt(saveInput);
                PlayerData.weather  = readInt(saveInput);
                PlayerData.setEnergy  (readInt(saveInput));
                PlayerData.season  = readInt(saveInput);
                PlayerData.tackleIndex = readInt(saveInput);
                // Allocated here but filled in stage 2, so stage 2 depends on stage 1 having
                // completed.
                PlayerData.depositItems = new Item[10];
                PlayerData.records = new int[5];
                for (int i = 0; i < PlayerData.records.length; i++) {
                    PlayerData.records[i] = readInt(saveInput);
                }
                loadPercent = 30;
                loadStage++;
            } else if (loadStage == 2) {
                for (int i = 0; i < PlayerData.depositItems.length; i++) {
                    int type;
                    // Each slot begins with a flag: 1 is followed by index, group, level and
                    // variant ints; 0 marks an empty slot. Any other flag reads nothing more and
                    // leaves the slot untouched.
                    if ((type = readInt(saveInput)) == 1) {
                        int index = readInt(saveInput);
                        int group = readInt(saveInput);
                        int level = readInt(saveInput);
                        int cvss = readInt(saveInput);
                        Item depositItem;
                        (depositItem = Item.create(index, group, level, false)).variant = cvss;
                        // Deposit items get length 0 and their plain name as the display name,
                        // unlike catches, which get a sized label.
                        depositItem.length = 0;
                        depositItem.displayName = depositItem.name;
                        PlayerData.depositItems[i] = depositItem;
                    } else if (type == 0) {
                        PlayerData.depositItems[i] = null;
                    }
                }
                loadPercent = 50;
                loadStage++;
            } else if (loadStage == 3) {
                // Inventory layout is a count, then five ints per item: id, type, level, warranty
                // and a taken flag. Java evaluates the arguments left to right, so the readInt
                // inside Item.create reads the fifth int after warranty.
                PlayerData.inventory = new Vector(18, 0);
                int items_num = readInt(saveInput);
                for (int i = 0; i < items_num; i++) {
                    int itemID = readInt(saveInput);
                    int type = readInt(saveInput);
                    int level = readInt(saveInput);
                    int warranty = readInt(saveInput);
                    Item inventoryItem;
                    (inventoryItem = Item.create(itemID, type, level, readInt(saveInput) == 1)).warranty = warranty;
                    PlayerData.inventory.addElement(inventoryItem);
                }
                PlayerData.equipment = new Item[6];
                PlayerData.equipmentDurability = new int[6];
                for (int i = 0; i < PlayerData.equipment.length; i++) {
                    int itemID;
                    // An id of -1 or less marks an empty equipment slot and uses only that one
                    // int; a filled slot uses six ints, including its durability.
                    if ((itemID = readInt(saveInput))  > -1) {
                        int type = readInt(saveInput);
                        int level = readInt(saveInput);
                        int warranty = readInt(saveInput);
                        boolean taken = (readInt(saveInput) == 1);
                        PlayerData.equipmentDurability[i] = readInt(saveInput);
                        Item playerItem;
                        (playerItem = Item.create(itemID, type, level, taken)).warranty = warranty;
                        PlayerData.equipment[i] = playerItem;
                    }
                }
                // Capacity restored from the save is reduced by the load of the equipment just
                // read.
                PlayerData.capacity -= PlayerData.getEquipmentLoad();
                // The catches list is sized from equipment slot 5, so a save must have that slot
                // filled.
                PlayerData.catches = new Vector(PlayerData.equipment[5].capacity, 0);
                int num = readInt(saveInput);
                for (int i = 0; i < num; i++) {
                    int itemID = readInt(saveInput);
                    int level = readInt(saveInput);
                    int cvss = readInt(saveInput);
                    int t = readInt(saveInput);
                    int size = readInt(saveInput);
                    Item shopItem;
                    (shopItem = Item.create(itemID, level, cvss, false)).variant = t;
                    shopItem.length = size;
                    // Length is in hundredths of a centimetre; for example, 1234 gives 1234/100 =
                    // 12, (1234/10)%10 = 3 and 1234%10 = 4, so the label is "12.34cm)" after the
                    // prefix string chosen by variant and the name.
                    shopItem.displayName = new StringBuffer().append(getString(t + 0x91)).append(shopItem.name).append((" (")).append(Integer.toString(shopItem.length / 100)).append(".").append(Integer.toString(shopItem.length / 10 % 10)).append(Integer.toString(shopItem.length % 10)).append((("cm)"))).toString();
                    PlayerData.catches.addElement(shopItem);
                }
                loadPercent = 70;
                loadStage++;
            } else if (loadStage == 4) {
                // The arrays are allocated in a different order than they are read: 39 achievement
                // flags come first, then 5 quest states, then 30 progress ints.
                PlayerData.questStates = new int[5];
                PlayerData.progress = new int[30];
                PlayerData.achievements = new boolean[39];
                for (int i = 0; i < PlayerData.achievements.length; i++) {
                    PlayerData.achievements[i] = readInt(saveInput) == 1;
                }
                for (int i = 0; i < PlayerData.questStates.length; i++) {
                    PlayerData.questStates[i] = readInt(saveInput);
                }
                for (int i = 0; i < PlayerData.progress.length; i++) {
                    PlayerData.progress[i] = readInt(saveInput);
                }
                // After the save is parsed, fishing and boating are cleared and the state is set
                // to 2, so the game resumes outside those activities.
                PlayerData.fishing = false;
                PlayerData.boating = false;
                PlayerData.state = 2;
                if (saveInput != null) {
                    saveInput.close();
                    saveInput = null;
                }
                saveData = null;
                loadPercent = 80;
                loadStage++;
            } else if (loadStage == 5) {
                InputStream questStream;
                (questStream = openResource("/quest.dat")).skip(7L);
                int rows = MenuBase.readStreamInt(questStream);
                int col = MenuBase.readStreamInt(questStream);
                PlayerData.questTable = new int[rows][col];
                for (int x = 0; x < rows; x++) {
                    for (int y = 0; y < col; y++) {
                        PlayerData.questTable[x][y] = MenuBase.readStreamInt(questStream);
                    }
                }
                if (questStream != null) {
                    questStream.close();
                }
                loadPercent = 100;
                loadStage++;
            } else if (loadStage == 6) {
                restartRequested = false;
                saveData = null;
                // The final stage acts on the restored gameMode; modes other than 3, 4 and 4096 go
                // straight to buildItemFlags.
                if (gameMode == 3) {
                    // The saved currentTown is captured before enterTown(0) runs, so that value alone
                    // decides whether the second enterTown call happens.
                    boolean restart = false;
                    if (currentTown == 1) {
                        restart = true;
                    }
                    enterTown(0);
                    if (restart) {
                        currentTown = 1;
                        enterTown(currentTown);
                    }
                } else if (gameMode == 4) {
                    // Mode 4 signals a restart, remembers the saved spot and returns early, so
                    // buildItemFlags and the firstRun reset below do not run.
                    restartRequested = true;
                    dirty = false;
                    loadStage = 0;
                    selectedSpot = PlayerData.spotIndex;
                    System.gc();
                    return;
                } else if (gameMode == 4096) {
                    loadBackground((townCursor));
                }
                buildItemFlags();
                dirty = false;
                exitRequested = false;
                loadPercent = 100;
                firstRun = false;
                // Returning to stage 0 makes the next call start a fresh load.
                loadStage = 0;
            }
        } catch (Exception ignore) {
        }
        // Runs after every stage, including one that threw, so large buffers released in a stage
        // can be reclaimed.
        System.gc();
    }

   // Checks whether the player owns enough items of the required kind and optionally removes them.
   private boolean hasRequiredItems(Item item, boolean consume) {
      boolean result = false;
      int source = -1;
      int requiredKind = -1;
      int requiredVariant = -1;
      int requiredCount = -1;
      int count = 0;
      // Each kind sets a rule: kinds 0 to 5 count inventory items by kind and variant, and kinds 6
      // to 8 count catches of kind 0, 1 or 2 whose category is 8. For example, kind 1 needs four
      // items of kind 2 with variant 0.
      switch (item.kind) {
         case 0:
            source = 1;
            requiredKind = 4;
            requiredVariant = 2;
            requiredCount = 2;
            break;
         case 1:
            source = 1;
            requiredKind = 2;
            requiredVariant = 0;
            requiredCount = 4;
            break;
         case 2:
            source = 1;
            requiredKind = 11;
            requiredVariant = 2;
            requiredCount = 2;
            break;
         case 3:
            source = 1;
            requiredKind = 18;
            requiredVariant = 0;
            requiredCount = 1;
            break;
         case 4:
            source = 1;
            requiredKind = 19;
            requiredVariant = 0;
            requiredCount = 1;
            break;
         case 5:
            source = 1;
            requiredKind = 26;
            requiredVariant = 2;
            requiredCount = 1;
            break;
         case 6:
            source = 3;
            requiredVariant = 8;
            requiredKind = 0;
            requiredCount = 1;
            break;
         case 7:
            source = 3;
            requiredVariant = 8;
            requiredKind = 1;
            requiredCount = 1;
            break;
         case 8:
            source = 3;
            requiredVariant = 8;
            requiredKind = 2;
            requiredCount = 1;
            break;
         // Any other kind leaves requiredCount at -1, so a count of 0 passes the check and, since
         // requiredCount > 0 fails, nothing is removed.
         default:
            break;
      }
      int matched = 0;
      Object found = null;
      if (source == 1) {
         Vector vector;
         int size = (vector = PlayerData.listItems()).size();
         for (int index = 0; index < size; index++) {
            Item candidate;
            if ((candidate = (Item) vector.elementAt(index)).kind == requiredKind && candidate.variant == requiredVariant) {
               count++;
            }
         }
      } else {
         Vector vector;
         int size = (vector = PlayerData.listCatches()).size();
         for (int index = 0; index < size; index++) {
            Item candidate;
            if ((candidate = (Item) vector.elementAt(index)).kind == requiredKind && candidate.category == requiredVariant) {
               count++;
            }
         }
      }
      // Items are removed only after the full count is confirmed, so a failed check never removes
      // part of the cost.
      if (count >= requiredCount) {
         result = true;
         if (consume) {
            if (source == 1) {
               Vector vector;
               int size = (vector = PlayerData.listItems()).size();
               for (int index = 0; index < size; index++) {
                  Item candidate;
                  if ((candidate = (Item) vector.elementAt(index)).kind == requiredKind && candidate.variant == requiredVariant && requiredCount > 0) {
                     // After a removal, index and size are stepped back so the element that
                     // shifted into this position is checked next; requiredCount drops each time,
                     // so exactly the required number is removed, the earliest in list order.
                     vector.removeElement(candidate);
                     index--;
                     size--;
                     requiredCount--;
                  }
               }
            } else {
               Vector vector;
               int size = (vector = PlayerData.listCatches()).size();
               for (int index = 0; index < size; index++) {
                  Item candidate;
                  if ((candidate = (Item) vector.elementAt(index)).kind == requiredKind && candidate.category == requiredVariant && requiredCount > 0) {
                     vector.removeElement(candidate);
                     index--;
                     size--;
                     requiredCount--;
                  }
               }
            }
         }
      }
      return result;
   }

   private MenuPanel showImagePanel(int id, String title, String text, Image image, int y, int width, int height) {
      // The static panelId records which panel is open; ids 812 to 828 get wide text, and id 118
      // selects soft-key mode 1 instead of 7.
      panelId = id;
      MenuPanel panel = new MenuPanel(2, 0);
      if (id == 828 || id >= 812 && id <= 827) {
         panel.wideText = true;
      }
      panel.setImageText(title, text, width, height, image);
      panel.setPosition(centerX, y, 17);
      panel.setEnabledFlag(0, true);
      showPanel(panel);
      if (panelId == 118) {
         GameCore.softKeyMode = 1;
      } else {
         GameCore.softKeyMode = 7;
      }
      return panel;
   }

   /**
    * A type-5 panel with no timeout (-1) that is shown at once with fixed colours; callers set its
    * dialogType afterwards.
    */
   private MenuPanel showMessage(String title, String text, int y, int textColor, MenuBase listener) {
      MenuPanel panel;
      (panel = createPanel(5, 0, title, text, y, 3, textColor, 0, listener, -1, false, true, true)).borderColor = 5078174;
      panel.fillColor = 13362422;
      panel.shadowColor = 1391446;
      GameCore.softKeyMode = 4;
      return panel;
   }

   public final MenuPanel showPopup(String title, String text, int y, MenuBase listener, int timeout, boolean show) {
      MenuPanel panel;
      // Text that wraps to fewer than two lines gets an extra line height plus margin, so the
      // popup keeps the height of two lines; the show flag decides whether it is displayed now.
      if ((panel = createPanel(3, 0, title, text, y, 3, 16777215, 1002082, listener, timeout, false, true, show)).lines.length < 2) {
         panel.height += Fonts.lineHeight + GameCore.margin;
      }
      panel.borderColor = 6596805;
      panel.fillColor = 13297651;
      panel.shadowColor = 1002082;
      GameCore.softKeyMode = 5;
      return panel;
   }

   /**
    * Same sizing as showPopup, but always shown and passed -1 as the highlight colour.
    */
   private MenuPanel showNotice(String title, String text, int y, MenuBase listener, int timeout) {
      MenuPanel panel;
      if ((panel = createPanel(3, 0, title, text, y, 3, 16777215, -1, listener, timeout, false, true, true)).lines.length < 2) {
         panel.height += Fonts.lineHeight + GameCore.margin;
      }
      panel.borderColor = 5078174;
      panel.fillColor = 13362422;
      panel.shadowColor = 1391446;
      GameCore.softKeyMode = 5;
      return panel;
   }

   /**
    * Every dialog helper goes through here: the text is wrapped to barWidth with height -1, flags
    * 0 and 1 come from the two booleans, and dialogType is reset to 0 for callers to override.
    */
   private MenuPanel createPanel(int type, int style, String title, String text, int y, int anchor, int textColor, int highlightColor, MenuBase listener, int timeout, boolean firstFlag,
         boolean secondFlag, boolean show) {
      MenuPanel panel;
      (panel = new MenuPanel(type, style)).setText(title, text, barWidth, -1);
      panel.setPosition(centerX, y, anchor);
      panel.setEnabledFlag(0, firstFlag);
      panel.setEnabledFlag(1, secondFlag);
      panel.timeout = timeout;
      panel.textColor = textColor;
      panel.listener = listener;
      panel.dialogType = 0;
      if (show) {
         showPanel(panel);
      }
      System.gc();
      return panel;
   }

   public final void handleCommand(MenuPanel panel, int action, String command, int id) {
      // The panel's action is always forwarded first; command dispatch below runs only for a
      // non-null command with id 0.
      if (panel != null) {
         handleAction(panel, action, id);
      }
      // Commands are matched by comparing their text against localized strings, and the first
      // match handles it and returns.
      if (command != null && id == 0) {
         if (command.equals(getString(2))) {
            resetGame();
            showPanel(this);
            return;
         }
         // getString(9) opens two tabs; getString(10) opens three and also sets soft-key mode 3.
         if (command.equals(getString(9))) {
            openTabbedPanel(command);
            return;
         }
         if (command.equals(getString(10))) {
            GameCore.softKeyMode = 3;
            openTabbedPanel(command);
            return;
         }
         if (command.equals(getString(3))) {
            canInteract = false;
            GameCore.softKeyMode = 3;
            String[] items;
            (items = new String[3])[0] = getString(34);
            items[1] = getString(35);
            items[2] = getString(36);
            instructionsPanel = new MenuPanel(0, 15);
            if (logoImage != null) {
               instructionsHeader = new MenuPanel(3, 15);
               instructionsHeader.anchorX = instructionsHeader.width >> 1;
               instructionsHeader.anchorY = instructionsHeader.height >> 1;
               instructionsHeader.alignment = 3;
            } else {
               instructionsHeader = new MenuPanel(3, 0);
               instructionsHeader.setText(null, command, barWidth, -1);
            }
            instructionsMenu = new MenuPanel(1, 0);
            instructionsMenu.setItems(items, centerX, listTop, barWidth, -1, 3, 0);
            int offset = 0;
            // Centres the header and menu together; for example, contentTop 20, barHeight 200,
            // header 30 and menu 100 give (200 - 130) >> 1 = 35, so menuY = 85 and the header sits
            // above it at 55.
            int menuY = contentTop + (barHeight - (instructionsHeader.height + instructionsMenu.height) >> 1) + instructionsHeader.height;
            instructionsPanel.addChild(instructionsMenu, contentCenterX, menuY, 17);
            int headerY = menuY - instructionsHeader.height;
            instructionsPanel.addChild(instructionsHeader, contentCenterX, headerY, 17);
            instructionsPanel.modal = true;
            if (confirmPanel != null) {
               instructionsPanel.setParent(confirmPanel);
            } else {
               instructionsPanel.setParent(this);
            }
            instructionsMenu.setEnabledFlag(0, true);
            showPanel(instructionsPanel);
            return;
         }
         if (command.equals(getString(4))) {
            canInteract = false;
            MenuBase parent = this;
            settingsPanel = new MenuPanel(0, 15);
            settingsTitle = new MenuPanel(3, 0);
            settingsTitle.setText(null, command, barWidth, -1);
            settingsList = new MenuPanel(6, 0);
            settingsList.setup(barWidth, this);
            // Centres the title plus list on centerY, placing the title at top and the list
            // directly below it.
            int top = centerY - (settingsList.height + settingsTitle.height) / 2;
            settingsPanel.addChild(settingsList, contentCenterX, top + settingsTitle.height, 17);
            settingsPanel.addChild(settingsTitle, contentCenterX, top, 17);
            if (gameScreen != null) {
               parent = gameScreen;
            } else if (confirmPanel != null) {
               parent = confirmPanel;
            }
            settingsList.setParent(parent);
            showPanel(settingsPanel);
            return;
         }
         if (command.equals(getString(5))) {
            aboutPanel = new MenuPanel(0, 15);
            aboutTitle = new MenuPanel(3, 0);
            aboutTitle.setText(null, command, barWidth, -1);
            GameCore.softKeyMode = 5;
            aboutText = new MenuPanel(3, 15);
            aboutText.setText(null, getString(39), barWidth, barHeight - aboutTitle.height);
            // Appends the application's MIDlet-Version property to the second wrapped line, so the
            // getString(39) text must wrap to at least two lines.
            aboutText.lines[1] = new StringBuffer().append(aboutText.lines[1]).append(" ")
                  .append(GameCore.midlet.getAppProperty("MIDlet-Version")).toString();
            int top = contentTop;
            aboutPanel.addChild(aboutText, contentCenterX, top + aboutTitle.height, 17);
            aboutPanel.addChild(aboutTitle, contentCenterX, top, 17);
            aboutPanel.setParent(this);
            showPanel(aboutPanel);
            return;
         }
         if (command.equals(getString(6))) {
            GameCore.exitGame();
            return;
         }
         // Starting a new game asks for confirmation only when gameMode is 1; otherwise the
         // command falls through the rest of the checks.
         if (command.equals(getString(7)) && gameMode == 1) {
            canInteract = false;
            newGameDialog = showMessage(null, getString(116), centerY, 16777215, this);
            newGameDialog.dialogType = 1;
            return;
         }
         if (command.equals(getString(12))) {
            // The quit dialog uses confirmPanel as its listener, but this menu is its parent.
            quitDialog = showMessage(null, getString(117), centerY, 16777215, confirmPanel);
            quitDialog.dialogType = 1;
            quitDialog.setParent(this);
            showPanel(quitDialog);
            return;
         }
         if (command.equals(getString(22))) {
            refresh();
            // Outside fishing and boating, a random message is shown in the selectedFish panel;
            // otherwise this menu is shown and the countdown is reduced unless it holds -1.
            if (!PlayerData.fishing && !PlayerData.boating) {
               int first = 0;
               int second = 0;
               int third = 0;
               Object target = null;
               String message = pickMessage();
               GameCore.softKeyMode = 5;
               selectedFish.setText(saveFileName, message, contentWidth, contentHeight);
               selectedFish.setEnabledFlag(1, true);
               showPanel(selectedFish);
               return;
            }
            showPanel(this);
            if (countdown != -1) {
               countdown -= 90;
               return;
            }
         } else {
            if (command.equals(getString(27))) {
               // Requires a non-null panel, because control returns to that panel's listener.
               selectEntry(selection);
               showPanel(panel.listener);
               return;
            }
            if (command.equals(getString(23))) {
               showPanel(this);
               selectedSpot = 0;
               countdown = -1;
               return;
            }
            if (command.equals(getString(25))) {
               applySettings();
               showPanel(this);
               return;
            }
            if (command.equals(getString(28))) {
               PlayerData.setEnergy(100);
               // Refills energy to 100 and shows a notice with timeout 2000, placed at half the
               // background image height, that leads back to actionMenu.
               showNotice(null, getString(84), backgroundImage2.getHeight() >> 1, actionMenu, 2000);
               return;
            }
            if (command.equals(getString(26))) {
               showPanel(actionMenu);
               return;
            }
            if (command.equals(getString(8))) {
               showPanel(this);
               // Clears the confirm panel and the play screen's active flag before exiting the
               // game.
               confirmPanel = null;
               PlayScreen.active = false;
               GameCore.exitGame();
               System.gc();
               return;
            }
            if (command.equals(getString(11))) {
               paused = true;
               optionDialog = showMessage(null, getString(111), centerY, 16777215, this);
               optionDialog.dialogType = 1;
               optionDialog.listener = this;
               showPanel(optionDialog);
               return;
            }
            if (command.equals(getString(24))) {
               // Event 512 starts an event; quests 1 and 8 start at once, while quests 2, 4 and 16
               // need progress[13], [15] or [20] to equal 3. For example, eventType 4 with
               // progress[15] at 2 returns to actionMenu.
               if (eventType == 512) {
                  startEvent();
                  return;
               }
               if (eventType == 1 || eventType == 8 || eventType == 2 && PlayerData.progress[13] == 3 || eventType == 4 && PlayerData.progress[15] == 3
                     || eventType == 16 && PlayerData.progress[20] == 3) {
                  startQuest(eventType);
                  return;
               }
               showPanel(actionMenu);
            }
         }
         return;
      }
   }

   public final String pickMessage() {
      String message = null;
      // Events from 256 up, except 4096, take a message from ids 841 to 848 and lower events from
      // 829 to 836; eventType 4096 returns null.
      if (eventType >= 256 && eventType != 4096) {
         message = getString(randomRange(841, 848));
      } else if (eventType < 256) {
         message = getString(randomRange(829, 836));
      }
      return message;
   }
}
