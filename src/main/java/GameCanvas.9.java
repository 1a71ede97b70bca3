/*
 * Runs the game's menu screens and loads a saved game in stages. The create helpers all pass
 * through createItem, which lays out wrapped text, positions the widget and can make it the
 * current screen. handleCommand matches a selected label against strings fetched with readString
 * and opens the matching screen or runs a game action. stepSaveLoad is called again and again:
 * each call does one stage, keeps the record bytes and stream in static fields between calls, and
 * reports progress in maxLevel until the game starts. Many statics of PlayerState and GameState
 * are written here.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends GameUtil {
  public static int auxValue;
  public static byte stateByte;
  public int extraState;
  public static int repaintMode;
  public static int dialogMode;        // MenuWidget: 0 stops the music when a type-2 message closes
  public static boolean resetLabel;    // MenuWidget: set to restore row 0 of the place list
  private MenuWidget aboutText;
  private MenuWidget aboutTitle;
  private MenuWidget optionsList;
  private MenuWidget optionsMenu;
  private MenuWidget optionsTitle;
  private MenuWidget startMenu;
  private MenuWidget startHeader;
  private MenuWidget startList;
  private MenuWidget spareWidget;
  /**
   * Cleared when the prompt dialog for readString(7) is opened; starts true.
   */
  /**
   * In handleCommand, -1 means no countdown is running; otherwise the readString(22) branch takes
   * 90 from it.
   */
  /**
   * Set to PlayerState.zoomLevel when stage 6 restarts the load, and to 0 by the readString(23)
   * branch.
   */
  /**
   * Chooses the popup text pool in getPopupText and the submenu rule in the readString(24) branch;
   * the values 1, 2, 4, 8, 16, 512 and 4096 are tested.
   */
  public int menuType;
  public MenuWidget bottomMenu;
  public static String currentTitle;
  /**
   * showSubmenu reads the first two or three entries, so it must hold at least that many captions.
   */
  public MenuWidget commandMenu2;
  /**
   * Shared across stepSaveLoad stages 1 to 4, so those stages must run in order on this one
   * stream; stage 4 closes it and sets it to null.
   */
  public static DataInputStream saveInput;
  public static byte[] saveBytes;
  /**
   * Which stepSaveLoad stage the next call runs, 0 to 6; it goes back to 0 when loading finishes
   * or restarts.
   */
  public static boolean isLoadingSave;
  /**
   * Set by createButton before anything else, so the hudMode check at the end of that method sees
   * the id just passed in.
   */
  public static int lastMenuId;
  /**
   * True from the first stepSaveLoad call until stage 6 completes normally.
   */
  /**
   * Load progress, set to 20, 30, 50, 70, 80 and then 100 as the stages of stepSaveLoad complete.
   */

  /**
   * Shows a title above a column of caption buttons that share the height left over. The title in
   * readString(9) gets two buttons and any other title gets three. For example, with screenHeight
   * 300 and a 60 pixel title, three buttons are 80 pixels each and start at frameCount + 60. The
   * title is child 0, so activeChildIndex 1 selects the first button. The parent is bottomMenu if
   * it is set, else exitMenu, else this canvas.
   */
  private void showSubmenu(String title) {
    int count = 3;
    if (title.equals(this.readString(9))) {
      count = 2;
    }

    currentTitle = title;
    commandMenu2 = new MenuWidget(0, 15);

    MenuWidget menuTitle = new MenuWidget(3, 0);
    // The title may use at most screenHeight minus 165 pixels, which leaves room for the buttons
    // below it.
    menuTitle.layoutWrappedText(null, title, GameCanvas.panelWidth,
        GameCanvas.screenHeight - 150 - 15);

    menuItems = new MenuWidget[count];
    int itemHeight = (GameCanvas.screenHeight - menuTitle.contentHeight) / count;

    commandMenu2.addChildMenu(menuTitle, this.viewX, this.frameCount, 1);

    int y = this.frameCount + menuTitle.contentHeight;
    for (int idx = 0; idx < count; ++idx) {
      this.menuItems[idx] = new MenuWidget(3, 0);
      this.menuItems[idx].layoutWrappedText(null, saveSlots[idx],
          GameCanvas.panelWidth, itemHeight);
      this.menuItems[idx].selectable = true;
      this.commandMenu2.addChildMenu(this.menuItems[idx], this.viewX, y, 1);
      this.menuItems[idx].setFlag(0, true);
      y += itemHeight;
    }

    GameUtil parent = this;
    if (this.bottomMenu != null) {
      parent = this.bottomMenu;
    } else if (this.exitMenu != null) {
      parent = this.exitMenu;
    }

    commandMenu2.setParentMenu(parent);
    commandMenu2.activeChildIndex = 1;
    commandMenu2.locked = false;
    setScreen(commandMenu2);

  }

  /**
   * Builds the display string for a saved slot.
   *
   * @param mode 2 adds a prefix
   * @param count the first shown value
   * @param slot the second shown value
   * @param coins not used
   * @param bonus not used
   * @param th not used
   * @return the display string
   */
  private String buildSaveString(int mode, int count, int slot, int coins,
      int bonus, int th) {
    // Gives "A:count / B:slot", where A and B are the strings at indexes 127 and 125. Mode 2 puts
    // readString(16) and one backslash in front. The remaining arguments never change the result.
    String out = this.readString(127) + ":" + count
        + " / " + this.readString(125) + ":" + slot;

    if (mode == 2) {
      out = this.readString(16) + "\\" + out;
    }
    return out;
  }

  /**
   * Loads the saved game in stages, one stage per call, advancing
   * {@link #saveStage} and the progress value {@link #maxLevel}.
   *
   * @param limit the argument passed on to loadRecord
   */
  private void stepSaveLoad(int limit) {
    // Set on every call; only a normal finish of stage 6 clears it.
    GameCanvas.firstRun = true;
    // Any exception skips the rest of the current stage, so saveStage is not advanced for that
    // call, and System.gc still runs afterwards.
    try {
      int i;
      int j;
      if (GameCanvas.saveStage == 0) {
        GameCanvas.saveBytes = null;
        // Stage 0 only fetches the raw record; parsing waits for the next call.
        GameCanvas.saveBytes = loadRecord("fishsave", limit);
        GameCanvas.maxLevel = 0x14;
        GameCanvas.saveStage = 1;
      } else if (GameCanvas.saveStage == 1) {
        GameCanvas.saveInput = null;
        GameCanvas.saveInput = new DataInputStream(new ByteArrayInputStream(
                GameCanvas.saveBytes));
        // The read order from here on is the record layout: each field is one readInt, and the
        // order must match exactly what was written.
        this.pendingValue = readInt(GameCanvas.saveInput);
        GameCanvas.lastSelectedRow = readInt(GameCanvas.saveInput);
        GameCanvas.townCursor = readInt(GameCanvas.saveInput);
        PlayerState.zoomLevel = readInt(GameCanvas.saveInput);
        PlayerState.tutorialIndex = readInt(GameCanvas.saveInput);
        PlayerState.bonusB = readInt(GameCanvas.saveInput);
        PlayerState.bonusC = readInt(GameCanvas.saveInput);
        GameCanvas.townCursor = GameCanvas.townCursor;
        PlayerState.level = readInt(GameCanvas.saveInput);
        PlayerState.score = readInt(GameCanvas.saveInput);
        PlayerState.gold = readInt(GameCanvas.saveInput);
        PlayerState.levelProgress = readInt(GameCanvas.saveInput);
        PlayerState.setEnergy(readInt(GameCanvas.saveInput));
        PlayerState.activeCount = readInt(GameCanvas.saveInput);
        PlayerState.pendingIndex = readInt(GameCanvas.saveInput);
        // All ten slots start as null; stage 2 fills them.
        PlayerState.activeItems = new Item[10];

        PlayerState.questSlotStates = new int[5];
        for (i = 0; i < PlayerState.questSlotStates.length; ++i) {
          PlayerState.questSlotStates[i] = readInt(GameCanvas.saveInput);
        }
        GameCanvas.maxLevel = 0x1e;
        GameCanvas.saveStage = 2;
      } else if (GameCanvas.saveStage == 2) {
        // Each active slot starts with a flag. 1 means four ints follow (id, item, amount, group).
        // 0 empties the slot. Any other value reads nothing more and leaves the slot as it was.
        for (i = 0; i < PlayerState.activeItems.length; ++i) {
          j = readInt(GameCanvas.saveInput);
          if (j == 1) {
            int k = readInt(GameCanvas.saveInput);
            int item = readInt(GameCanvas.saveInput);
            int amount = readInt(GameCanvas.saveInput);
            int group = readInt(GameCanvas.saveInput);
            Item it = Item.create(k, item, amount, false);
            it.quality = group;
            it.depth = 0;
            it.label = it.name;
            PlayerState.activeItems[i] = it;
          } else if (j == 0) {
            PlayerState.activeItems[i] = null;
          }
        }
        GameCanvas.maxLevel = 0x32;
        GameCanvas.saveStage = 3;
      } else if (GameCanvas.saveStage == 3) {
        // The inventory list has a count first, then five ints per entry: id, amount, category,
        // value, and a slotted flag where 1 means true.
        PlayerState.itemList = new Vector(18, 0);
        i = readInt(GameCanvas.saveInput);

        Item item;
        int k;
        int amount;
        int category;
        boolean slotted;
        for (int m = 0; m < i; ++m) {
          k = readInt(GameCanvas.saveInput);
          amount = readInt(GameCanvas.saveInput);
          category = readInt(GameCanvas.saveInput);
          int amount2 = readInt(GameCanvas.saveInput);
          slotted = readInt(GameCanvas.saveInput) == 1;
          item = Item.create(k, amount, category, slotted);
          item.count = amount2;
          PlayerState.itemList.addElement(item);
        }
        PlayerState.equipSlots = new Item[6];
        PlayerState.slotValues = new int[6];
        // An id of -1 or less marks an empty equipment slot, and no more fields are read for that
        // slot. A filled slot has five more ints, the last being its slot value.
        for (i = 0; i < PlayerState.equipSlots.length; ++i) {
          k = readInt(GameCanvas.saveInput);
          if (k > -1) {
            amount = readInt(GameCanvas.saveInput);
            category = readInt(GameCanvas.saveInput);
            int amount2 = readInt(GameCanvas.saveInput);
            slotted = readInt(GameCanvas.saveInput) == 1;
            int slotVal = readInt(GameCanvas.saveInput);
            PlayerState.slotValues[i] = slotVal;
            item = Item.create(k, amount, category, slotted);
            item.count = amount2;
            PlayerState.equipSlots[i] = item;
          }
        }
        // Takes the sum of the loaded slot values off the loaded level.
        PlayerState.level -= PlayerState.sumSlotValues();
        // Slot 5 must hold an item, because its capacity sets the starting size of the bag Vector.
        PlayerState.bagItems = new Vector(PlayerState.equipSlots[5].amount, 0);
        j = readInt(GameCanvas.saveInput);

        for (i = 0; i < j; ++i) {
          k = readInt(GameCanvas.saveInput);
          amount = readInt(GameCanvas.saveInput);
          category = readInt(GameCanvas.saveInput);
          int amount2 = readInt(GameCanvas.saveInput);
          // Bag entries have five ints: id, amount, category, group and extra. The group picks the
          // label prefix at readString(145 + group).
          int tail = readInt(GameCanvas.saveInput);
          item = Item.create(k, amount, category, false);
          item.quality = amount2;
          item.depth = tail;

          StringBuffer sb =
              (new StringBuffer()).append(this.readString(145 + amount2));
          // extra is in hundredths of a centimetre. For example, extra 1234 gives 1234/100 = 12,
          // 1234/10%10 = 3 and 1234%10 = 4, so the label ends "(12.34cm)". A value of 5 gives
          // "(0.05cm)".
          item.label =
              sb.append(item.name).append(" (")
                  .append(Integer.toString(item.depth / 100)).append(".")
                  .append(Integer.toString(item.depth / 10 % 10))
                  .append(Integer.toString(item.depth % 10))
                  .append("cm)").toString();
          PlayerState.bagItems.addElement(item);
        }
        GameCanvas.maxLevel = 70;
        GameCanvas.saveStage = 4;
      } else if (GameCanvas.saveStage == 4) {
        // Reads 39 progress flags (1 means true), then 5 slot item ids, then 30 quest flags.
        PlayerState.slotItemIds = new int[5];
        PlayerState.questFlags = new int[30];
        PlayerState.completedQuests = new boolean[39];
        for (i = 0; i < PlayerState.completedQuests.length; ++i) {
          PlayerState.completedQuests[i] = readInt(GameCanvas.saveInput) == 1;
        }
        for (i = 0; i < PlayerState.slotItemIds.length; ++i) {
          PlayerState.slotItemIds[i] = readInt(GameCanvas.saveInput);
        }
        for (i = 0; i < PlayerState.questFlags.length; ++i) {
          PlayerState.questFlags[i] = readInt(GameCanvas.saveInput);
        }
        PlayerState.isLoaded = false;
        PlayerState.isSaving = false;
        PlayerState.initStage = 2;
        // The record is now fully read, so the stream and bytes are released here, before the
        // quest table is loaded.
        if (GameCanvas.saveInput != null) {
          GameCanvas.saveInput.close();
          GameCanvas.saveInput = null;
        }
        GameCanvas.saveBytes = null;
        GameCanvas.maxLevel = 0x50;
        GameCanvas.saveStage = 5;
      } else if (GameCanvas.saveStage == 5) {
        // The quest table skips a 7 byte header, then holds a row count and a column count, then
        // that many ints in row order.
        InputStream inputstream = openResource("/quest.dat");
        inputstream.skip(7L);
        i = GameUtil.readInt(inputstream);
        j = GameUtil.readInt(inputstream);
        PlayerState.questData = new int[i][j];
        for (int k = 0; k < i; ++k) {
          for (int i1 = 0; i1 < j; ++i1){
            PlayerState.questData[k][i1] = GameUtil.readInt(inputstream);
          }
        }
        if (inputstream != null){
          inputstream.close();
        }
        GameCanvas.maxLevel = 100;
        GameCanvas.saveStage = 6;
      } else if (GameCanvas.saveStage == 6) {
        GameCanvas.isLoadingSave = false;
        GameCanvas.saveBytes = null;
        // pendingValue 3 always loads mode 0. If the saved row was 1, it then loads mode 1 as
        // well.
        if (this.pendingValue == 3) {
          boolean continueGame = false;
          if (GameCanvas.lastSelectedRow == 1) {
            continueGame = true;
          }
          this.loadMode(0);
          if (continueGame) {
            GameCanvas.lastSelectedRow = 1;
            this.loadMode(GameCanvas.lastSelectedRow);
          }
        } else if (this.pendingValue == 4) {
          GameCanvas.isLoadingSave = true;
          GameCanvas.hasSave = false;
          GameCanvas.saveStage = 0;
          this.lastPhase = PlayerState.zoomLevel;
          System.gc();
          return;
        }
        // Only pendingValue 4096 loads a background, chosen by the loaded fishCount.
        if (this.pendingValue == 4096) {
          this.enterBuilding(GameCanvas.townCursor);
        }
        this.updateQuestMarkers();
        GameCanvas.hasSave = false;
        GameCanvas.exitRequested = false;
        GameCanvas.maxLevel = 100;
        GameCanvas.firstRun = false;
        // Going back to stage 0 means the next load begins by reading the record again.
        GameCanvas.saveStage = 0;
      }
    } catch (Exception ioexception) {
    }
    System.gc();
  }

  /**
   * Checks whether enough matching items are held for the given item and,
   * when {@code deduct} is true, removes that many of them.
   *
   * @param it the item to check for
   * @param deduct whether to remove the items now
   * @return false when too few matching items are held
   */
  private boolean takeItems(Item it, boolean deduct) {
    // The item's kind gives four values: the kind to look for, how many are needed, which list to
    // search (category 1 means the bag, anything else the item list), and the group or variant to
    // match. A kind outside 0 to 8 keeps needed at -1 and matches nothing, so the count of 0
    // passes the check and nothing is removed.
    byte itemIndex = -1;
    byte needed = -1;
    int category = -1;
    byte typeIdx = -1;
    int have = 0;
    int taken = 0;

    switch (it.id) {
      case 0:
        itemIndex = 0x4;
        needed = 0x2;
        category = 1;
        typeIdx = 2;
        break;
      case 1:
        itemIndex = 0x2;
        needed = 0x4;
        category = 1;
        typeIdx = 0x0;
        break;
      case 2:
        itemIndex = 0x0b;
        needed = 0x2;
        category = 1;
        typeIdx = 2;
        break;
      case 3:
        itemIndex = 0x12;
        needed = 0x1;
        category = 1;
        typeIdx = 0x0;
        break;
      case 4:
        itemIndex = 0x13;
        needed = 0x1;
        category = 1;
        typeIdx = 0x0;
        break;
      case 5:
        itemIndex = 26;
        needed = 1;
        category = 1;
        typeIdx = 2;
        break;

      case 6:
        itemIndex = 0;
        needed = 1;
        category = 3;
        typeIdx = 0x8;
        break;
      case 7:
        itemIndex = 1;
        needed = 1;
        category = 3;
        typeIdx = 0x8;
        break;
      case 8:
        itemIndex = 2;
        needed = 1;
        category = 3;
        typeIdx = 0x8;
        break;
    }

    int count;
    int i;
    Item itm;
    // Bag items are matched on group, item-list entries on variant.
    if (category == 1) {
      Vector bag = PlayerState.getBag();
      count = bag.size();
      for (i = 0; i < count; ++i) {
        if ((itm = (Item) bag.elementAt(i)).id == itemIndex
            && itm.quality == typeIdx) {
          ++have;
        }
      }
    } else {
      Vector list = PlayerState.getItemList();
      count = list.size();
      for (i = 0; i < count; ++i) {
        if ((itm = (Item) list.elementAt(i)).id == itemIndex
            && itm.type == typeIdx) {
          ++have;
        }
      }
    }

    boolean canTake = false;
    // Nothing is removed unless enough matches are held, so a failed check never takes part of the
    // items.
    if (have >= needed) {
      canTake = true;
      if (deduct) {
        if (category == 1) {
          Vector bag = PlayerState.getBag();
          count = bag.size();
          // Removes the first needed matches in list order. Removing an element shifts later ones
          // left, so i and count are lowered to look at the same index again. For example, needing
          // 2 with 3 matches removes the first two and keeps the third.
          for (i = 0; i < count; ++i) {
            if ((itm = (Item) bag.elementAt(i)).id == itemIndex
                && itm.quality == typeIdx && taken < needed) {
              ++taken;
              bag.removeElement(itm);
              --i;
              --count;
            }
          }
        } else {
          Vector list = PlayerState.getItemList();
          count = list.size();
          for (i = 0; i < count; ++i) {
            if ((itm = (Item) list.elementAt(i)).id == itemIndex
                && itm.type == typeIdx && taken < needed) {
              ++taken;
              list.removeElement(itm);
              --i;
              --count;
            }
          }
        }
      }
    }
    return canTake;
  }

  /**
   * Creates a text widget with an icon, positions it and shows it.
   *
   * @param menu the menu id
   * @param label the label
   * @param sub the text
   * @param bg the icon image
   * @param y the vertical position
   * @param width the text width
   * @param height the text height
   * @return the menu widget
   */
  private MenuWidget createButton(int menu, String label, String sub,
      Image bg, int y, int width, int height) {
    // Ids 812 to 827 and 828 turn on confirmEnabled. Id 118 sets hudMode 1; every other id sets 7.
    GameCanvas.lastMenuId = menu;

    MenuWidget widget = new MenuWidget(2, 0);
    if ((menu == 828)
        || (812 <= menu && menu <= 827)) {
      widget.confirmEnabled = true;
    }

    widget.setTextWithIcon(label, sub, width, height, bg);
    widget.setAnchoredPosition(this.viewX, y, 17);
    widget.setFlag(0, true);
    setScreen(widget);

    if (GameCanvas.lastMenuId == 118) {
      GameState.hudMode = 1;
    } else {
      GameState.hudMode = 7;
    }
    return widget;
  }

  /**
   * Creates a widget with wrapped text, positions it and, when asked, shows it.
   *
   * @param type the widget type
   * @param style the widget style
   * @param label the label
   * @param sub the text
   * @param y the vertical position
   * @param anchor the anchor
   * @param textColor the text color
   * @param accentColor not used
   * @param parent the parent
   * @param displayTime the display time
   * @param active whether flag 0 is set
   * @param visible whether flag 1 is set
   * @param show whether to show the widget now
   * @return the menu widget
   */
  private MenuWidget createItem(int type, int style, String label,
      String sub, int y, int anchor, int textColor, int accentColor,
      GameUtil parent, int displayTime, boolean active, boolean visible,
      boolean show) {
    // Text is laid out at panelWidth with a height of -1. accentColor is accepted but never used.
    // selectedIndex is always reset to 0. System.gc runs after every widget is built.
    MenuWidget widget = new MenuWidget(type, style);
    widget.layoutWrappedText(label, sub, GameCanvas.panelWidth, -1);
    widget.setAnchoredPosition(this.viewX, y, anchor);
    widget.setFlag(0, active);
    widget.setFlag(1, visible);
    widget.animationTimer = displayTime;
    widget.highlightColor = textColor;
    widget.parentMenu = parent;
    widget.selectedIndex = 0;
    if (show) {
      setScreen(widget);
    }

    System.gc();
    return widget;
  }

  /**
   * Creates and shows a highlighted widget.
   *
   * @param label the label
   * @param sub the text
   * @param y the vertical position
   * @param textColor the text color
   * @param parent the parent
   * @return the menu widget
   */
  private MenuWidget createHighlightItem(String label, String sub, int y,
      int textColor, GameUtil parent) {
    // Widget type 5, anchor 3 and a display time of -1, shown at once. The fixed border,
    // background and shadow colors match createMenuItem.
    MenuWidget widget = this.createItem(5, 0, label, sub,
        y, 3, textColor, 0, parent, -1, false, true, true);
    widget.borderColor = 5078174;
    widget.backgroundColor = 13362422;
    widget.shadowColor = 1391446;
    GameState.hudMode = 4;
    return widget;
  }

  /**
   * Creates an option widget with its own border colors.
   *
   * @param label the label
   * @param sub the text
   * @param y the vertical position
   * @param parent the parent
   * @param displayTime the display time
   * @param willAdd whether to show the widget now
   * @return the menu widget
   */
  public final MenuWidget createOptionItem(String label, String sub,
      int y, GameUtil parent, int displayTime, boolean willAdd) {
    // Type 3 and white text, like createMenuItem, but with its own colors, and it is shown only
    // when willAdd is true.
    MenuWidget item = this.createItem(3, 0, label, sub, y,
        3, 16777215, 1002082, parent, displayTime, false,
        true, willAdd);

    // A widget with fewer than two labels gets one more line of height (lineHeight plus
    // textScale), so a one-line message is as tall as a two-line one.
    if (item.itemLabels.length < 2) {
      item.contentHeight += TextLayout.lineHeight + GameState.rowSpacing;
    }

    item.borderColor = 6596805;
    item.backgroundColor = 13297651;
    item.shadowColor = 1002082;
    GameState.hudMode = 5;

    return item;
  }

  /**
   * Creates and shows a standard menu widget.
   *
   * @param label the label
   * @param sub the text
   * @param y the vertical position
   * @param parent the parent
   * @param displayTime the display time
   * @return the menu widget
   */
  private MenuWidget createMenuItem(String label, String sub, int y,
      GameUtil parent, int displayTime) {
    // Always shown at once, with white text, and the same colors as createHighlightItem.
    MenuWidget item = this.createItem(3, 0, label, sub, y,
        3, 16777215, -1, parent, displayTime, false,
        true, true);

    if (item.itemLabels.length < 2) {
      item.contentHeight += TextLayout.lineHeight + GameState.rowSpacing;
    }

    item.borderColor = 5078174;
    item.backgroundColor = 13362422;
    item.shadowColor = 1391446;
    GameState.hudMode = 5;
    return item;
  }

  /**
   * Handles a selected menu entry by its label.
   *
   * @param widget the widget the selection came from, may be null
   * @param index the selected index
   * @param label the selected label
   * @param action the action; labels are handled only when it is 0
   */
  public final void notifyMenu(MenuWidget widget, int index, String label,
      int action) {
    // The widget's own onSelect runs first. Labels are then tested in order and the first match
    // wins, so two commands with the same text would reach only the earlier branch.
    if (widget != null) {
      handleMenuEvent(widget, index, action);
    }
    if (label != null && action == 0) {
      if (label.equals(this.readString(2))) {
        closeMenus();
        setScreen(this);
        return;
      }
      if (label.equals(this.readString(9))) {
        showSubmenu(label);
        return;
      }
      if (label.equals(this.readString(10))) {
        GameState.hudMode = 3;
        showSubmenu(label);
        return;
      }
      if (label.equals(this.readString(3))) {
        GameState.hudMode = 3;
        // The list is centred vertically under its header. The shift binds after the subtraction:
        // with screenHeight 300, a 40 pixel header and a 100 pixel list, (300 - 140) >> 1 = 80, so
        // the list goes at frameCount + 120 and the header at frameCount + 80.
        String[] entries = new String[3];
        entries[0] = this.readString(34);
        entries[1] = this.readString(35);
        entries[2] = this.readString(36);
        startMenu = new MenuWidget(0, 15);
        // With a logo image, the header gets no text; its pivot is set to half of its current
        // content size.
        if (logoImage != null) {
          startHeader = new MenuWidget(3, 15);
          startHeader.iconOffsetX = startHeader.contentWidth >> 1;
          startHeader.iconOffsetY = startHeader.contentHeight >> 1;
          startHeader.iconAnchorX = 3;
        } else {
          startHeader = new MenuWidget(3, 0);
          startHeader.layoutWrappedText(null, label, GameCanvas.panelWidth, -1);
        }
        startList = new MenuWidget(1, 0);
        startList.setListItems(entries, this.viewX, this.barTop,
            GameCanvas.panelWidth, -1, 3, 0);
        int listY = this.frameCount
            + (GameCanvas.screenHeight - (startHeader.contentHeight + startList.contentHeight) >> 1)
            + startHeader.contentHeight;
        startMenu.addChildMenu(startList, this.viewX, listY, 17);
        int headerY = listY - startHeader.contentHeight;
        startMenu.addChildMenu(startHeader, this.viewX, headerY, 17);
        startMenu.locked = true;
        if (exitMenu != null) {
          startMenu.setParentMenu(exitMenu);
        } else {
          startMenu.setParentMenu(this);
        }
        startList.setFlag(0, true);
        setScreen(startMenu);
        return;
      }
      if (label.equals(this.readString(4))) {
        GameUtil parent = this;
        optionsMenu = new MenuWidget(0, 15);
        optionsTitle = new MenuWidget(3, 0);
        optionsTitle.layoutWrappedText(null, label, GameCanvas.panelWidth, -1);
        optionsList = new MenuWidget(6, 0);
        optionsList.setSpinnerView(GameCanvas.panelWidth, this);
        // Title and list are centred as one block around centerY, with the list directly below the
        // title.
        int top = this.viewY
            - (optionsList.contentHeight + optionsTitle.contentHeight) / 2;
        optionsMenu.addChildMenu(optionsList, this.viewX,
            top + optionsTitle.contentHeight, 17);
        optionsMenu.addChildMenu(optionsTitle, this.viewX, top, 17);
        if (bottomMenu != null) {
          parent = bottomMenu;
        } else if (exitMenu != null) {
          parent = exitMenu;
        }
        optionsList.setParentMenu(parent);
        setScreen(optionsMenu);
        return;
      }
      if (label.equals(this.readString(5))) {
        aboutMenu = new MenuWidget(0, 15);
        aboutTitle = new MenuWidget(3, 0);
        aboutTitle.layoutWrappedText(null, label, GameCanvas.panelWidth, -1);
        GameState.hudMode = 5;
        aboutText = new MenuWidget(3, 15);
        aboutText.layoutWrappedText(null, this.readString(39),
            GameCanvas.panelWidth,
            GameCanvas.screenHeight - aboutTitle.contentHeight);
        // Needs the about text to wrap into at least two labels. It appends the MIDlet-Version
        // attribute from the application descriptor.
        aboutText.itemLabels[1] = aboutText.itemLabels[1] + " "
            + GameState.midlet.getAppProperty("MIDlet-Version");
        int top = this.frameCount;
        aboutMenu.addChildMenu(aboutText, this.viewX,
            top + aboutTitle.contentHeight, 17);
        aboutMenu.addChildMenu(aboutTitle, this.viewX, top, 17);
        aboutMenu.setParentMenu(this);
        setScreen(aboutMenu);
        return;
      }
      if (label.equals(this.readString(6))) {
        GameState.stopMusic();
        return;
      }
      // Acts only when pendingValue is 1. createHighlightItem has already made the dialog the
      // current screen, so setScreen is not called again.
      if (label.equals(this.readString(7)) && this.pendingValue == 1) {
        isSoundOn = false;
        leftMenu = createHighlightItem(null, this.readString(116),
            this.viewY, 16777215, this);
        leftMenu.selectedIndex = 1;
        return;
      }
      if (label.equals(this.readString(12))) {
        helpMenu = createHighlightItem(null, this.readString(117),
            this.viewY, 16777215, exitMenu);
        helpMenu.selectedIndex = 1;
        helpMenu.setParentMenu(this);
        setScreen(helpMenu);
        return;
      }
      // infoPopup must already exist. When the player state is neither loaded nor saving, the
      // popup is refilled with text for menuType. Otherwise the canvas comes back, and a running
      // countdown is cut by 90.
      if (label.equals(this.readString(22))) {
        checkQuests();
        if (!PlayerState.isLoaded && !PlayerState.isSaving) {
          String text = getPopupText();
          GameState.hudMode = 5;
          commandMenu.layoutWrappedText(captionText, text, cursorX, cursorY);
          commandMenu.setFlag(1, true);
          setScreen(commandMenu);
          return;
        }
        setScreen(this);
        if (backgroundKind != -1) {
          backgroundKind -= 90;
          return;
        }
      } else {
        // Needs a non-null widget, because the screen goes back to that widget's parent.
        if (label.equals(this.readString(27))) {
          setMode(this.lastSelectedRow);
          setScreen(widget.parentMenu);
          return;
        }
        if (label.equals(this.readString(23))) {
          setScreen(this);
          lastPhase = 0;
          backgroundKind = -1;
          return;
        }
        if (label.equals(this.readString(25))) {
          resetToMenu();
          setScreen(this);
          return;
        }
        if (label.equals(this.readString(28))) {
          // Fills energy to 100 and shows a message for 2000 under actionMenu, placed halfway down
          // panelImage.
          PlayerState.setEnergy(100);
          createMenuItem(null, this.readString(84),
              titleImage.getHeight() >> 1, backMenu, 2000);
          return;
        }
        if (label.equals(this.readString(26))) {
          setScreen(backMenu);
          return;
        }
        if (label.equals(this.readString(8))) {
          setScreen(this);
          exitMenu = null;
          GameCanvas.active = false;
          GameState.stopMusic();
          System.gc();
          return;
        }
        if (label.equals(this.readString(11))) {
          awaitingConfirm = true;
          dialog = createHighlightItem(null, this.readString(111),
              this.viewY, 16777215, this);
          dialog.selectedIndex = 1;
          dialog.parentMenu = this;
          setScreen(dialog);
          return;
        }
        if (label.equals(this.readString(24))) {
          // && binds tighter than ||. So types 1 and 8 always open their menu, while 2, 4 and 16
          // also need quest flag 13, 15 or 20 to equal 3. Any other case falls back to actionMenu.
          if (menuType == 512) {
            openShop();
            return;
          }
          if (menuType == 1 || menuType == 8
              || menuType == 2 && PlayerState.questFlags[13] == 3
              || menuType == 4 && PlayerState.questFlags[15] == 3
              || menuType == 16 && PlayerState.questFlags[20] == 3) {
            openPanel(menuType);
            return;
          }
          setScreen(backMenu);
        }
      }
    }
  }

  /**
   * Picks a random text for the info popup according to the menu type.
   *
   * @return the text, or null for menu type 4096
   */
  public final String getPopupText() {
    String text = null;
    // Types of 256 or more, except 4096, pick from strings 841 to 848. Types below 256 pick from
    // 829 to 836. Type 4096 gets null.
    if (menuType >= 256 && menuType != 4096) {
      text = this.readString(randomRange(841, 848));
    } else if (menuType < 256) {
      text = this.readString(randomRange(829, 836));
    }
    return text;
  }
}
