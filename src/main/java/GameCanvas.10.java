/*
 * Routes events from the game's open menu panels and applies their effects to player data and to
 * what is on screen. handleMenuEvent gets the panel that fired, the chosen entry and an action
 * code. It matches the panel first by menuType and then by identity against the many panel fields,
 * and then changes Player state, fills panels again or switches the shown screen. The panel fields
 * are the shared state: branches create, fill or null them, and a panel that has been nulled no
 * longer matches any later event. Buying and selling take copies from Item.find, change Player's
 * item list and gold, and then refresh the level, score and coins icon panels. Teardown branches
 * drop panel references and call System.gc() to release them.
 */
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends GameUtil {
   public static int globalValue;
   /**
    * Set to 1 when a type-5 confirmation is accepted and to 2 when it is declined while
    * Player.isLoaded; a type-2 event opens a follow-up prompt only when it is 3.
    */
   private MenuWidget footerMenu2;
   public static Image backgroundIcon;
   /**
    * Index into dayRolls when the bag grid is rebuilt after a sale; accepting the dialog
    * confirmation sets it to 3, so dayRolls then needs at least four entries.
    */
   /**
    * Passed to releaseImages2 when a saved game is being loaded.
    */
   public int extraIndex;
   public MenuWidget itemSlotMenu;
   public MenuWidget downButton;
   public MenuWidget goldMenu;
   public MenuWidget detailMenu;
   public MenuWidget coinsMenu;
   public MenuWidget footerMenu;
   private String[] categoryNames;
   private MenuWidget itemGridMenu;
   private MenuWidget resultPanel;
   private MenuWidget dialogMenu;
   private MenuWidget alertMenu;
   private MenuWidget dropMenu;
   /**
    * Read only at fishCount when the selling grid is rebuilt.
    */
   /**
    * One panel per save slot, indexed by commandMenu2.activeChildIndex - 1.
    */
   public static boolean finishedFlag;

   // Reacts to an event reported by one of the open menus; action is the kind of event, index the chosen entry.
   private void handleMenuEvent(MenuWidget menu, int index, int action) {
      // Type-2 panels are dismissed here: either a follow-up highlight prompt opens, or control
      // returns to this canvas. The branch does not return, so the identity checks further down
      // still run for the same panel, and busy is always cleared.
      if (menu.menuType == 2) {
         if (PlayerState.isLoaded && this.menuState == 3 && !this.facingRight) {
            // Used only while a game is loaded, menuState is 3 and facingRight is false; the
            // prompt text picks a string offset from id 347 by Player.bonusPoints, and the
            // prompt's selectedIndex is preset to 1.
            createHighlightItem(null, new StringBuffer().append(readString(347 + PlayerState.bonusPoints)).append("\\").append(readString(115)).toString(), this.titleImage.getHeight(), 16777215, menu).selectedIndex = 1;
         } else {
            setScreen(this);
            System.gc();
         }

         this.messageShown = false;
      } else if (menu.menuType == 5) {
         if (action == 3) {
            // Becomes 1 when a bought item cannot be added to the item list; parentMenu is then
            // replaced by a timed notice, so the notice is shown instead of the original parent.
            int failed = 0;
            // While a game is loaded this check comes before every identity check, so none of the
            // purchase or save branches below can run then.
            if (PlayerState.isLoaded) {
               GameState.stopMusic();
               this.menuState = 1;
               menu.parentMenu = this;
            } else if (menu == this.leftMenu) {
               canvas.stopLoop();
            } else if (menu == this.helpMenu) {
               menu.parentMenu = this;
               this.startGame2();
            } else if (menu == this.tutorialWindow) {
               // Accepting backButton2 changes difficulty only when bonusA is 0; otherwise nothing
               // changes.
               if (PlayerState.tutorialIndex == 0) {
                  this.tutorialStep = 5;
               }
            } else if (menu == this.dialog) {
               setMode(0);
               townCursor = 3;
            } else if (menu.parentMenu == this.resultPanel) {
               // The stored item is a fresh result of Item.find with the selected entry's
               // category, kind and id, with count reset to baseCount. Gold is charged only if
               // addToItemList succeeds: for example, a cost of 120 becomes addGold(-120).
               Item selected = (Item)this.resultList.entries.elementAt(this.resultList.selectedIndex);
               Item bought = Item.create(selected.category, selected.type, selected.id, true);
               bought.count = bought.baseCount;
               if (PlayerState.addToItemList(bought)) {
                  PlayerState.addGold(bought.cost * -1);
                  this.takeItems(bought, true);
               } else {
                  failed = 1;
               }

               // The coins panel is redrawn even after a failed purchase, where the total has not
               // changed.
               this.coinsMenu.setIconPanel(PlayerState.getGold(), this.coinsMenu.iconImage, panelWidth, this.coinsMenu.contentHeight);
            } else if (menu.parentMenu == this.detailPanel) {
               // The child at the reported index tells which case this is: confirming from the
               // goods grid is a purchase, and confirming from the player's item list is a sale.
               MenuWidget child = (MenuWidget)((MenuWidget)menu.parentMenu).childMenus.elementAt(index);
               if (child == this.itemGridMenu) {
                  Item selected = (Item)this.itemGridMenu.entries.elementAt(this.itemGridMenu.selectedIndex);
                  Item bought = Item.create(selected.category, selected.type, selected.id, true);
                  bought.count = bought.baseCount;
                  // Kind 6 replaces the equipped slot item instead of taking a list entry, so it
                  // never fails for lack of room. Kind 7 only sets activeCount and pendingIndex
                  // from subType and level. Other kinds must fit in the item list.
                  if (bought.type == 6) {
                     PlayerState.replaceSlotItem(bought);
                     PlayerState.addGold(bought.cost * -1);
                     // goldMenu shows Player.getTotalLevel, not gold; the coins panel carries the
                     // gold total.
                     this.goldMenu.setIconPanel(PlayerState.getTotalLevel(), this.goldMenu.iconImage, panelWidth, this.goldMenu.contentHeight);
                     this.coinsMenu.setIconPanel(PlayerState.getGold(), this.coinsMenu.iconImage, panelWidth, this.coinsMenu.contentHeight);
                  } else if (bought.type == 7) {
                     PlayerState.activeCount = bought.subType;
                     PlayerState.pendingIndex = bought.amount;
                     PlayerState.addGold(bought.cost * -1);
                     this.goldMenu.setIconPanel(PlayerState.getTotalLevel(), this.goldMenu.iconImage, panelWidth, this.goldMenu.contentHeight);
                     this.coinsMenu.setIconPanel(PlayerState.getGold(), this.coinsMenu.iconImage, panelWidth, this.coinsMenu.contentHeight);
                  } else if (PlayerState.addToItemList(bought)) {
                     PlayerState.addGold(bought.cost * -1);
                     this.goldMenu.setIconPanel(PlayerState.getTotalLevel(), this.goldMenu.iconImage, panelWidth, this.goldMenu.contentHeight);
                     this.coinsMenu.setIconPanel(PlayerState.getGold(), this.coinsMenu.iconImage, panelWidth, this.coinsMenu.contentHeight);
                  } else {
                     failed = 1;
                  }
               } else if (child == this.itemSlotMenu) {
                  // The sold entry is read at itemSlotMenu.selectedIndex from the live item list
                  // before removal.
                  Item sold = (Item)PlayerState.getItemList().elementAt(this.itemSlotMenu.selectedIndex);
                  PlayerState.removeFromItemList(sold);
                  // Kind 5 pays per unit: unitValue 10 with count 4 gives 40. Every other kind
                  // pays unitValue once, whatever its count.
                  if (sold.type == 5) {
                     PlayerState.addGold(sold.unitValue * sold.count);
                  } else {
                     PlayerState.addGold(sold.unitValue);
                  }

                  this.goldMenu.setIconPanel(PlayerState.getTotalLevel(), this.goldMenu.iconImage, panelWidth, this.goldMenu.contentHeight);
                  this.coinsMenu.setIconPanel(PlayerState.getGold(), this.coinsMenu.iconImage, panelWidth, this.coinsMenu.contentHeight);
               }

               // The item list view is rebuilt after both buying and selling, keeping the current
               // selection index.
               this.setItemInfo(this.itemSlotMenu, PlayerState.getItemList(), this.itemSlotMenu.selectedIndex);
            } else if (menu == this.infoMenu) {
               // Confirms an overwrite; the slot uses the same activeChildIndex - 1 mapping as
               // menuItems.
               this.saveSlot(this.commandMenu2.activeChildIndex - 1);
            }

            if (failed != 0) {
               menu.parentMenu = createOptionItem(null, readString(85), viewY, menu.parentMenu, 2000, false);
            }
         } else if (action == 2) {
            // Declining while loaded sets menuState to 2 and finishedFlag. It builds a button from
            // the string at labelY and string 118, positioned by barTop, cursorX and cursorY, and
            // that button becomes the next screen.
            if (PlayerState.isLoaded) {
               this.menuState = 2;
               finishedFlag = true;
               MenuWidget button = createButton(118, readString(this.maxCol), readString(118), null, this.barTop, this.cursorX, this.cursorY);
               GameState.hudMode = 1;
               menu.parentMenu = button;
            } else if (menu == this.tutorialWindow) {
               // Declining backButton2 toggles: bonusA 0 becomes 99 with difficulty 18, and any
               // other bonusA resets both to 0 and calls setMode(0).
               if (PlayerState.tutorialIndex == 0) {
                  PlayerState.tutorialIndex = 99;
                  this.tutorialStep = 18;
               } else {
                  PlayerState.tutorialIndex = 0;
                  this.tutorialStep = 0;
                  setMode(0);
               }
            } else if (menu == this.helpMenu) {
               menu.parentMenu = this.exitMenu;
            } else if (menu == this.dialog) {
               // Declining the dialog leads to exitMenu only while awaitingConfirm is set;
               // otherwise the original parent is shown.
               if (awaitingConfirm) {
                  menu.parentMenu = this.exitMenu;
               }
            } else if (menu == this.leftMenu) {
               isSoundOn = true;
            }
         }

         // This runs after every type-5 action, including actions other than 2 and 3, and shows
         // whatever parentMenu ended up as.
         setScreen(menu.parentMenu);
         // All confirmation references are cleared whichever panel fired, so a leftover event from
         // any of them can no longer match.
         this.tutorialWindow = null;
         this.leftMenu = null;
         this.helpMenu = null;
         this.dialog = null;
         this.aboutMenu = null;
         this.confirmYesMenu = this.confirmNoMenu = null;
         this.infoMenu = null;
         System.gc();
         return;
      } else if (this.menuItems != null) {
         // Child 0 of commandMenu2 is not a slot, so active child 3 maps to slot 2; this needs
         // activeChildIndex to be at least 1.
         int slot = this.commandMenu2.activeChildIndex - 1;
         if (menu == this.menuItems[slot] && action == 0) {
            String label = this.menuItems[slot].itemLabels[0];
            // The current title decides the mode. Under string 9, a slot whose first label equals
            // string 29 is saved at once, and any other slot first asks through infoMenu, whose
            // acceptance saves the same slot.
            if (currentTitle.equals(readString(9))) {
               GameState.playSound(1);
               if (label.equals(readString(29))) {
                  this.saveSlot(slot);
               } else {
                  this.infoMenu = createHighlightItem(null, readString(120), viewY, 16777215, this.commandMenu2);
               }
            } else if (currentTitle.equals(readString(10)) && !label.equals(readString(29))) {
               // Images, caches and resources are released and every Player collection is nulled
               // before exitRequested, hasSave and pendingAction are set. The chosen slot number
               // is left in pendingAction when this canvas is shown again.
               background = null;
               this.labels = null;
               releaseImages();
               releaseImages(-1, false, -1);
               setLoading(false, 0);
               releaseResources();
               resetState(false, -1);
               releaseImages2(-1, false, lastSelectedRow);
               PlayerState.activeItems = null;
               PlayerState.questSlotStates = null;
               PlayerState.itemList = null;
               PlayerState.equipSlots = null;
               PlayerState.slotValues = null;
               PlayerState.bagItems = null;
               PlayerState.slotItemIds = null;
               PlayerState.questFlags = null;
               PlayerState.completedQuests = null;
               PlayerState.questData = (int[][])null;
               exitRequested = true;
               hasSave = true;
               pendingAction = slot;
               setScreen(this);
               System.gc();
            }
         }
      }

      // Identity dispatch runs for panels that are neither type 5 nor save slots, and also for
      // type-2 panels after the branch above.
      if (menu == this.aboutMenu) {
         this.aboutMenu = this.confirmYesMenu = this.confirmNoMenu = null;
         GameState.hudMode = 1;
      } else if (menu == this.optionsMenu || menu == this.optionsList) {
         // On action 1 the gauge values are copied index by index into GameState.settings.
         // gaugeItem is read even when buyMenu fired, so it must still be set, and settings must
         // be at least as long.
         if (action == 1) {
            for (int i = 0; i < this.optionsList.slotValues.length; ++i) {
               GameState.settings[i] = this.optionsList.slotValues[i];
            }

            endGame();
            this.optionsList = this.optionsMenu = this.optionsTitle = null;
         }
      } else if (menu == this.startMenu) {
         // Closing the help panel drops every help-related panel together.
         this.startMenu = this.startList = this.startHeader = this.footerMenu2 = this.hintMenu = this.battleMenu = this.confirmMenu = null;
      } else if (menu == this.startList) {
         // Action 0 on the topic buttons builds a help page. Index 0 gives one page label and body
         // string 43. Index 1 gives seven labels, strings 44 to 50, each with an "(n/7)" suffix,
         // and body 51. Index 2 gives twelve labels from string 58 and body 70. For example, topic
         // 1 page 3 is string 46 followed by "(3/7)".
         if (action == 0) {
            GameState.playSound(1);
            GameState.hudMode = 5;
            this.footerMenu2 = this.hintMenu = this.battleMenu = this.confirmMenu = null;
            String[] pages = null;
            int textId = 0;
            if (index == 0) {
               pages = new String[1];

               for (int i = 0; i < pages.length; ++i) {
                  pages[i] = readString(42);
               }

               textId = 43;
            } else if (index == 1) {
               pages = new String[7];

               for (int i = 0; i < pages.length; ++i) {
                  pages[i] = new StringBuffer().append(readString(44 + i)).append("(").append(i + 1).append("/").append(pages.length).append(")").toString();
               }

               textId = 51;
            } else if (index == 2) {
               pages = new String[12];

               for (int i = 0; i < pages.length; ++i) {
                  pages[i] = new StringBuffer().append(readString(58 + i)).append("(").append(i + 1).append("/").append(pages.length).append(")").toString();
               }

               textId = 70;
            }

            this.footerMenu2 = new MenuWidget(0, 15);
            this.hintMenu = new MenuWidget(4, 15);
            this.battleMenu = new MenuWidget(3, 0);
            this.hintMenu.setItemLabels(pages, panelWidth, -1, 0, false);
            // The body height is the screen height minus the title and page-list heights, so the
            // three panels stack to fill the screen.
            this.battleMenu.layoutWrappedText(null, readString(textId), panelWidth, screenHeight - this.startHeader.contentHeight - this.hintMenu.contentHeight);
            // The body sits under the title and the list: with frameCount 0, a title of 20 and a
            // list of 30, it starts at y 50.
            int textY = frameCount + this.startHeader.contentHeight + this.hintMenu.contentHeight;
            if (index < 4) {
               this.footerMenu2.addChildMenu(this.battleMenu, viewX, textY, 17);
            } else {
               this.footerMenu2.addChildMenu(this.confirmMenu, viewX, textY, 17);
            }

            // The page list sits directly under the title, which sits at frameCount.
            int listY = frameCount + this.startHeader.contentHeight;
            this.footerMenu2.addChildMenu(this.hintMenu, viewX, listY, 17);
            this.footerMenu2.addChildMenu(this.startHeader, viewX, frameCount, 17);
            // The composed page becomes a screen whose parent is the help panel, so closing it
            // returns to the topic buttons.
            this.footerMenu2.locked = true;
            this.footerMenu2.setFlag(0, false);
            this.footerMenu2.setParentMenu(this.startMenu);
            setScreen((GameUtil)this.footerMenu2);
         }
      } else if (menu == this.footerMenu2) {
         // Closing a help page centres the title and buttons vertically again: a screen of 320
         // with 40 + 120 content gives frameCount + 80.
         GameState.hudMode = 3;
         this.footerMenu2 = this.hintMenu = this.battleMenu = null;
         int titleY = frameCount + (screenHeight - (this.startHeader.contentHeight + this.startList.contentHeight) >> 1);
         this.startHeader.setAnchoredPosition(viewX, titleY, 17);
      } else if (menu == this.hintMenu) {
         // Moving between pages picks the body string as index plus a base: 51 for topic 1, 70 for
         // topic 2 and 39 for topic 3. Topic 2 page index 4 shows string 74. Topic 0 keeps its
         // single body.
         if (action == 2 || action == 3) {
            int topic = this.startList.selectedIndex;
            int textId = index;
            if (topic == 1) {
               textId += 51;
            } else if (topic == 2) {
               textId += 70;
            } else if (topic == 3) {
               textId += 39;
            }

            if (topic < 4 && topic != 0) {
               this.battleMenu.layoutWrappedText(null, readString(textId), panelWidth, screenHeight - this.startHeader.contentHeight - this.hintMenu.contentHeight);
            }

            this.footerMenu2.onShow();
         }
      } else if (menu == this.exitMenu) {
         // Closing the exit prompt returns to this canvas, stops the music and turns music off in
         // SoundManager.
         if (action == 1) {
            setScreen(this);
            this.exitMenu = null;
            GameState.stopMusic();
            Engine.musicEnabled = false;
            System.gc();
         }
      } else if (menu == this.bottomMenu) {
         // Closing the inventory drops all of its panels and stops the music.
         if (action == 1) {
            this.categoryNames = null;
            this.backButton = this.itemSlotMenu = this.downButton = this.bottomMenu = null;
            this.goldMenu = this.detailMenu = this.coinsMenu = null;
            GameState.stopMusic();
            System.gc();
         }
      } else if (menu == this.backButton) {
         // Browsing in this list only changes the shown section through setAction and redraws the
         // inventory.
         if (action == 2 || action == 3) {
            this.setAction(index);
            this.bottomMenu.onShow();
         }
      } else if (menu == this.footerMenu) {
         if (action == 0) {
            String text;
            // The text is a string chosen by the slot's item id from 378 upward plus
            // buildItemLabel; text shorter than 10 characters gets a backslash added.
            if ((text = new StringBuffer().append(readString(378 + PlayerState.slotItemIds[index])).append(this.taskProgressText(index)).toString()).length() < 10) {
               text = new StringBuffer().append(text).append("\\").toString();
            }

            createMenuItem(this.footerMenu.itemLabels[index], text, viewY, this.bottomMenu, 2000000);
         }
      } else if (menu == this.downButton) {
         // Browsing the equipment list refreshes the detail; action 0 takes the worn item off.
         if (action == 2 || action == 3) {
            this.setItemInfo(this.downButton, this.downButton.entries, index);
            this.bottomMenu.onShow();
         } else if (action == 0) {
            // maps the list row to the equipment slot it shows
            int[] slotOrder = new int[]{1, 0, 4, 2, 3};
            Item[] equipped = PlayerState.getEquipSlots();
            // For example, row 2 reads equipment slot 4; an empty slot does nothing.
            Item worn = equipped[slotOrder[index]];
            if (worn != null) {
               GameState.playSound(1);
               // An item is taken off only if it fits in the item list; then the slot and its slot
               // value are both cleared. Otherwise the same notice as a failed purchase, string
               // 85, is shown.
               if (PlayerState.addToItemList(worn)) {
                  equipped[slotOrder[index]] = null;
                  PlayerState.slotValues[slotOrder[index]] = 0;
                  this.downButton.setChoiceEntries(PlayerState.getEquipSlots(), index);
                  this.goldMenu.setIconPanel(PlayerState.getTotalLevel(), null, this.goldMenu.contentWidth, this.goldMenu.contentHeight);
                  this.bottomMenu.onShow();
               } else {
                  createOptionItem(null, readString(85), viewY, this.bottomMenu, 2000, true);
               }
            }
         }
      } else if (menu == this.itemSlotMenu) {
         // Actions 2 and 3 are browsing, handled in the else part; action 0 uses the item at
         // index, which must be inside the list.
         if (action != 2 && action != 3) {
            if (action == 0 && PlayerState.getItemList().size() > index) {
               GameState.playSound(1);
               int failed = 0;
               Item item = (Item)PlayerState.getItemList().elementAt(index);
               // While the shop is open, using an item asks to sell it and shows the price, unit
               // value times count for kind 5. The sale itself happens when that prompt's
               // confirmation comes back as a type-5 event.
               if (this.detailPanel != null) {
                  String prefix = new StringBuffer().append(item.name).append("\\").append(GameState.titleText).append(":").toString();
                  String message;
                  if (item.type == 5) {
                     message = new StringBuffer().append(prefix).append(item.unitValue * item.count).append(readString(114)).toString();
                  } else {
                     message = new StringBuffer().append(prefix).append(item.unitValue).append(readString(114)).toString();
                  }

                  createHighlightItem(null, message, viewY, 16777215, this.detailPanel).selectedIndex = this.detailPanel.activeChildIndex;
               } else if (this.bottomMenu != null) {
                  boolean consumed = true;
                  Item replaced = null;
                  // replaceSlotItem returns the item it takes off. Kind 5 keeps its count when
                  // equipped, and kinds 1 to 4 lose one.
                  if (item.type >= 1 && item.type <= 5) {
                     replaced = PlayerState.replaceSlotItem(item);
                     if (item.type != 5) {
                        --item.count;
                     }

                     this.downButton.setChoiceEntries(PlayerState.getEquipSlots(), this.downButton.selectedIndex);
                  } else if (item.type == 9) {
                     if (item.subType == 3) {
                        PlayerState.addLevel(item.amount);
                     } else if (item.subType == 4) {
                        PlayerState.addEnergy(item.amount);
                     }

                     // A consumable stays in the list while any count is left.
                     --item.count;
                     if (item.count > 0) {
                        consumed = false;
                     }
                  } else {
                     failed = 1;
                     consumed = false;
                  }

                  // Equipped items and used-up consumables leave the list at index.
                  if (consumed) {
                     PlayerState.getItemList().removeElementAt(index);
                  }

                  // The item taken off is put back at the same position the equipped item came
                  // from.
                  if (replaced != null) {
                     PlayerState.getItemList().insertElementAt(replaced, index);
                  }

                  this.setItemInfo(this.itemSlotMenu, PlayerState.getItemList(), index);
                  // All three icon panels are sized from goldMenu's dimensions; detailMenu shows
                  // the score.
                  this.goldMenu.setIconPanel(PlayerState.getTotalLevel(), null, this.goldMenu.contentWidth, this.goldMenu.contentHeight);
                  this.detailMenu.setIconPanel(PlayerState.getScore(), null, this.goldMenu.contentWidth, this.goldMenu.contentHeight);
                  this.coinsMenu.setIconPanel(PlayerState.getGold(), null, this.goldMenu.contentWidth, this.goldMenu.contentHeight);
               }

               if (failed != 0) {
                  createOptionItem(null, readString(98), viewY, this.bottomMenu, 2000, true);
               } else {
                  if (this.bottomMenu != null) {
                     this.bottomMenu.onShow();
                  }

                  if (this.detailPanel != null) {
                     this.detailPanel.onShow();
                  }
               }
            }
         } else {
            // Browsing refreshes the item detail and redraws whichever containers are open:
            // inventory, shop or result shop.
            this.setItemInfo(this.itemSlotMenu, PlayerState.getItemList(), index);
            if (this.bottomMenu != null) {
               this.bottomMenu.onShow();
            }

            if (this.detailPanel != null) {
               this.detailPanel.onShow();
            }

            if (this.resultPanel != null) {
               this.resultPanel.onShow();
            }
         }
      } else if (menu == this.detailPanel) {
         // Closing the shop drops its panels, including itemSlotMenu and the icon panels it shares
         // with the inventory.
         if (action == 1) {
            this.categoryNames = null;
            this.detailPanel = this.headerPanel = null;
            this.itemGridMenu = this.infoPanel = null;
            this.itemSlotMenu = this.goldMenu = this.coinsMenu = null;
            System.gc();
         }
      } else if (menu == this.headerPanel) {
         // Changing the shop category loads its goods. Index must be 0 to 6: index 2 reads ids 67
         // to 68, and index 4 and index 6 list their ids directly.
         if (action == 3 || action == 2) {
            // pairs of first and last item id for each shop category
            int[] itemRanges = new int[]{42, 47, 52, 57, 67, 68, 76, 77, 78, 80, 99, 101, 89, 92};
            Item[] goods;
            if (index == 4) {
               goods = new Item[4];
               goods[0] = Item.find(78, false);
               goods[1] = Item.find(79, false);
               goods[2] = Item.find(80, false);
               goods[3] = Item.find(84, false);
            } else if (index == 6) {
               goods = new Item[6];

               for (int i = 0; i < 4; ++i) {
                  goods[i] = Item.find(89 + i, false);
               }

               goods[4] = Item.find(96, false);
               goods[5] = Item.find(97, false);
            } else {
               // Item.find returns every item from the first id to the last id of the pair.
               goods = Item.loadRange(itemRanges[index * 2], itemRanges[index * 2 + 1], false);
            }

            Object previous = null;
            // pairs of first and last image index for each shop category
            byte[] imageRanges = new byte[]{66, 71, 55, 60, 31, 32, 49, 50, 9, 11, 21, 23, 0, 3};
            // Category images come from the second data path, from firstImage to lastImage
            // inclusive. Index 2 loads images 31 to 32, which is two images, so goods must have at
            // least as many entries as images.
            byte firstImage = imageRanges[index << 1];
            byte lastImage = imageRanges[(index << 1) + 1];
            int loadedCount = 0;
            Image[] images = new Image[lastImage - firstImage + 1];
            loadImageRange(images, Renderable.dataPaths[1], Renderable.scoreSteps, firstImage, lastImage);

            for (int i = 0; i < images.length; ++i) {
               goods[i].image = images[i];
            }

            // Index 4 has three loaded images for its first three goods, so the fourth gets a
            // sprite set. Index 6 has four images, so its last two get sprite sets 7 and 8.
            if (index == 4) {
               goods[3].image = loadEffectImage(15);
            } else if (index == 6) {
               goods[4].image = loadEffectImage(7);
               goods[5].image = loadEffectImage(8);
            }

            // The grid gets the new goods, and the info panel describes the first one.
            this.itemGridMenu.setInfoEntries(goods);
            this.infoPanel.layoutLines(null, this.describeItem(goods[0]), panelWidth, this.infoPanel.contentHeight);
            this.detailPanel.onShow();
         }
      } else if (menu == this.itemGridMenu) {
         // Browsing the grid describes the item; action 0 checks whether it can be bought before
         // asking.
         if (action == 3 || action == 2) {
            Item item = (Item)this.itemGridMenu.entries.elementAt(index);
            this.infoPanel.layoutLines(null, this.describeItem(item), panelWidth, this.infoPanel.contentHeight);
            this.infoPanel.onShow();
         } else if (action == 0) {
            Item item = (Item)this.itemGridMenu.entries.elementAt(index);
            int alreadyOwned = 0;
            // Kind 6 counts as owned when equipment slot 5 is already at this level or higher;
            // kind 7 counts as owned when activeCount already reaches its subType.
            if (item.type == 6) {
               if (PlayerState.equipSlots[5].amount >= item.amount) {
                  alreadyOwned = 1;
               }
            } else if (item.type == 7 && PlayerState.activeCount >= item.subType) {
               alreadyOwned = 1;
            }

            if (alreadyOwned != 0) {
               createOptionItem(null, readString(890), viewY, this.detailPanel, 6000, true);
            } else if (PlayerState.getGold() >= item.cost) {
               createHighlightItem(null, new StringBuffer().append(item.name).append("\\").append(GameState.titleText).append(":").append(item.cost).append(readString(113)).toString(), viewY, 16777215, this.detailPanel).selectedIndex = this.detailPanel.activeChildIndex;
            } else {
               createOptionItem(null, readString(86), viewY, this.detailPanel, 6000, true);
            }
         }
      } else if (menu == this.alertMenu) {
         // Action 3 loads a preview by category, sprite B for 1 and sprite for 2, and fills label
         // triples 3 to 11. Triple i=1 fills labels 6, 7 and 8 with string 152, rate and stock. A
         // zero rate shows string 30 in both value cells, and label 12 holds the name.
         if (action == 3) {
            if (menu.entries.size() > 0) {
               Item item = (Item)menu.entries.elementAt(index);
               if (item.category == 1) {
                  menu.previewImage = this.loadIconImage(item.id);
               } else if (item.category == 2) {
                  menu.previewImage = this.loadImage(item.id);
               }

               for (int i = 0; i <= 2; ++i) {
                  menu.itemLabels[3 + i * 3] = readString(151 + i);
                  if (item.values[i] != 0) {
                     menu.itemLabels[4 + i * 3] = Integer.toString(item.values[i]);
                     menu.itemLabels[5 + i * 3] = Integer.toString(item.counts[i]);
                  } else {
                     menu.itemLabels[4 + i * 3] = readString(30);
                     menu.itemLabels[5 + i * 3] = readString(30);
                  }
               }

               menu.itemLabels[12] = item.name;
               System.gc();
               menu.onShow();
            }
         } else if (action == 0) {
            Item item = (Item)menu.entries.elementAt(menu.selectedIndex);
            // The quantity panel opens only when the current tab has stock for this item.
            if (item.counts[menu.tabIndex] > 0) {
               this.dropMenu = new MenuWidget(27, 15);
               this.dropMenu.setDetailView(item, menu.tabIndex, this.dialogMenu);
               this.dropMenu.setAnchoredPosition(viewX, frameCount + (screenHeight >> 1), 3);
               this.dropMenu.setParentMenu(this.dialogMenu);
               this.dropMenu.borderColor = 5078174;
               this.dropMenu.backgroundColor = 13362422;
               this.dropMenu.shadowColor = 1391446;
               setScreen((GameUtil)this.dropMenu);
            }
         }
      } else if (menu == this.dropMenu) {
         // Index is the quantity chosen: earned is rate times quantity and score is twice the
         // quantity. A rate of 15 with 3 pieces gives 45 gold and 6 score, and the stock for the
         // tab drops by 3.
         if (action == 0) {
            Item sold = this.dropMenu.detailItem;
            int earned = sold.values[menu.tabIndex] * index;
            int score = index * 2;
            sold.counts[menu.tabIndex] -= index;
            PlayerState.addGold(earned);
            PlayerState.addScore(score);
            MenuWidget notice = createMenuItem(null, new StringBuffer().append(sold.name).append(" ").append(index).append(readString(87)).append(score).append(readString(88)).append(earned).append(readString(89)).toString(), viewY, menu.parentMenu, -1);
            // Repainting and serviceRepaints draw the notice at once, before the bag update below
            // runs.
            canvas.repaint(frameIndex, viewY - notice.contentHeight / 2, panelWidth, notice.contentHeight);
            canvas.serviceRepaints();
            int removed = 0;
            Vector bag = PlayerState.getBag();

            // take the sold pieces out of the bag
            for (int i = 0; i < bag.size(); ++i) {
               Item piece = (Item)bag.elementAt(i);
               if (sold.category == piece.category && sold.id == piece.id && piece.quality == menu.tabIndex) {
                  bag.removeElementAt(i);
                  ++removed;
                  // Stepping back keeps the loop on the element that moved into the removed
                  // position; removal stops once the sold quantity is reached.
                  --i;
                  if (removed == index) {
                     break;
                  }
               }
            }

            this.coinsMenu.setIconPanel(PlayerState.getGold(), this.coinsMenu.iconImage, this.coinsMenu.contentWidth, this.coinsMenu.contentHeight);
            // The selling grid is rebuilt from the updated bag, keeping the selection and tab.
            this.alertMenu.setGridEntries(this.cellGrid, this.cursorRow, this.dayRolls[townCursor], PlayerState.getBag(), this.alertMenu.contentHeight, this.alertMenu.selectedIndex, menu.tabIndex);
            this.dropMenu = null;
         } else if (action == 1) {
            this.dropMenu = null;
            setScreen(menu.parentMenu);
         }
      } else if (menu == this.resultList) {
         if (action == 3 || action == 2) {
            Item item = (Item)this.resultList.entries.elementAt(index);
            // Info lines are the name, a string from 321 plus the id, a bonus line and the cost;
            // entries before index 6 use footerText for the bonus, and later ones use
            // menuLabels[0].
            String[] lines = new String[]{item.name, readString(321 + item.id), "", new StringBuffer().append(readString(852)).append(':').append(item.cost).toString()};
            if (index < 6) {
               lines[2] = new StringBuffer().append('(').append(GameState.footerText).append('+').append(item.amount).append(')').toString();
            } else {
               lines[2] = new StringBuffer().append('(').append(GameState.menuLabels[0]).append('+').append(item.amount).append(')').toString();
            }

            this.resultInfo.layoutLines(null, lines, panelWidth, this.resultInfo.contentHeight);
            this.resultInfo.onShow();
         } else if (action == 0) {
            Item item = (Item)this.resultList.entries.elementAt(index);
            // takeItems with false only checks whether the needed items are there; with true,
            // after a confirmed purchase, it is called again with the bought item. Too little gold
            // shows string 86, and missing items show string 90.
            boolean available = this.takeItems(item, false);
            if (PlayerState.getGold() >= item.cost && available) {
               createHighlightItem(null, new StringBuffer().append(item.name).append(readString(321 + item.id)).append("\\").append(readString(852)).append(item.cost).append(readString(113)).toString(), viewY, 16777215, this.resultPanel).selectedIndex = this.resultPanel.activeChildIndex;
            } else if (PlayerState.getGold() < item.cost || !available) {
               String message;
               if (available) {
                  message = readString(86);
               } else {
                  message = readString(90);
               }

               createOptionItem(null, message, viewY, this.resultPanel, 2000, true);
            }
         }
      } else if (menu == this.popupPanel) {
         if (action == 1) {
            GameState.hudMode = 3;
            // Closing the quest view drops its panels and restores hudMode 3.
            this.popupText = this.footerText = this.popupPanel = null;
            System.gc();
         }
      } else if (menu == this.footerText) {
         if (action == 3) {
            // Selecting a completed quest updates the marker and wraps its status text to the
            // panel width minus 10.
            this.footerText.setToggleDetail(PlayerState.completedQuests, index, this.titleImage.getHeight());
            this.popupText.layoutLines(null, wrapText(getEntryName(index), this.popupText.contentWidth - 10, 1), this.popupText.contentWidth, this.popupText.contentHeight);
            this.popupPanel.onShow();
         }
      } else if (menu == this.commandMenu && action == 1) {
         // Closing the command panel blanks its text, clears flag 1 and returns to backMenu.
         GameState.hudMode = 3;
         this.commandMenu.layoutWrappedText(" ", " ", this.cursorX, this.cursorY);
         this.commandMenu.setFlag(1, false);
         setScreen((GameUtil)this.backMenu);
      }

   }

}
