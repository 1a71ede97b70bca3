/*
 * Runs the aquarium item screen and the scrolling story-text screens. setupScreen prepares a mode.
 * Option -1 builds the slot type flags, the counts, the menu labels and the aquarium of owned
 * items. After that, updateInput handles keys and item motion once per frame, and drawIntro paints
 * the mode held in animFrame, the switch these methods share (3 main menu, 0 buy, 1 use, 2 equip).
 * applyItem keeps each floating item inside the aquarium and gives it a new random velocity. For
 * text scenes, loadLevel calls addScore to load images and wrap a message. updateScroll then moves
 * the text up each frame, drawOptions renders the visible lines, and pendingAction picks what
 * follows once the text ends.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiUtil extends MenuBase {

	public static boolean skipIntro;
	
	/**
	 * When equal to 3, the main menu rows are drawn one row spacing higher.
	 */
	public static byte difficulty;
	
	/**
	 * barWidth sets the equip bag's cell size (barWidth / 7) and inner width; nextScene picks the
	 * story music in updateScroll and is only written by applyMode.
	 */
	public static int barWidth, barHeight, cursorIndex, nextScene;
	
	public int dialogEnd = 0, portraitId = 0, ammo = 0, messagePrefix;
	
	/**
	 * Set true by applyMode(true, ...) and reset to false by setupScreen and loadLevel.
	 */
	public static boolean exitRequested;
	
	public static int titleMode, menuRow;
	
	public static boolean firstRun;
	
	public int bestScore;
	
	private MenuPanel headerPanel;
	
	private Image[] aquaImages; // картинки аквариума
	
	/**
	 * hasSaveData is the flag for type 3; a set flag blocks equipping another item of that type
	 * and shows that type's decoration in the aquarium.
	 */
	private boolean hasSaveData, hasType1, hasType0, hasType2, hasType4; // наличие предмета каждого типа в слотах
	
	private Image[] itemImages; // спрайты предметов
	
	/**
	 * Five entries: the first three are the main menu rows, and [3] and [4] are the two bottom
	 * lines in buy/use mode, [4] being the owned/total count.
	 */
	private String[] menuLabels; // строки меню
	
	private int menuIndex, listIndex; // listIndex - индекс предмета в списке покупки/использования
	
	/**
	 * Mode shared by updateInput and drawIntro: 3 main menu, 0 buy, 1 use, 2 equip.
	 */
	private int animFrame;
	
	private Item selectedItem; // текущий предмет в списке (покупка/использование)
	
	private Vector entities; // список предметов для покупки или использования
	
	private Image previewImage;
	
	private Vector aquariumItems; // предметы, плавающие в аквариуме
	
	private Item[] items; // все возможные предметы (каталог предметов)
	
	private Vector availableItems; // доступные предметы для надевания на парашют (сумка инвентаря)
	
	private int offsetX; // выбранный слот
	
	private int bagCursor; // селектор в сумке надевания
	
	/**
	 * The bag cursor wraps after bagColumns * 2 cells.
	 */
	private int bagColumns; // число столбцов сетки сумки надевания
	
	private boolean inSlotArea; // true - фокус на слотах, false - в сумке
	
	private Image cloudImage; // картинка пролога/концовки
	
	private String[] textLines; // строки текста для прокрутки
	
	/**
	 * Action of the current text scene: at the end of the text, 1 goes to the town screen, 3
	 * starts the game and any other value chains to the next scene.
	 */
	private int pendingAction;
	
	private int lineHeight; // высота строки (высота шрифта + отступ)
	
	private int startY; // y-координата текущей линии для отрисовки
	
	private int endY; // число линий, помещающихся на экран
	
	private int firstLine; // индекс первой видимой строки
	
	private int targetY; // верхняя граница области текста
	
	private int scrollTime; // накопленное время для прокрутки
	
	private static Image[] townImages; // картинки города
	
	/**
	 * currentTown is cleared by applyMode and set by enterState.
	 */
	private static int townCursor, currentTown;
	
	/**
	 * Lowered by 90 after updateScroll loads a town background, unless it is -1.
	 */
	private int backgroundState;
	
	private void setupScreen(int option) {
		boolean flag = false;
		// Option -1 rebuilds from playerData; it is the only shown path that loads itemImages and
		// fills aquariumItems, which every other mode reads.
		if(option == -1) {
			playerData.slotsFilled = 0;
			playerData.itemsOwned = 0;
			// Slot values are item type numbers with -1 for empty; each non-negative value counts
			// as filled and raises its type flag.
			for(int i = 0; i < playerData.slotCount; i++) {
				if(playerData.slots[i] >= 0) {
					playerData.slotsFilled++;
				}
				if(playerData.slots[i] == 1) {
					hasType1 = true;
				} else if(playerData.slots[i] == 0) {
					this.hasType0 = true;
				} else if(playerData.slots[i] == 2) {
					hasType2 = true;
				} else if(playerData.slots[i] == 3) {
					hasSaveData = true;
				} else if(playerData.slots[i] == 4) {
					hasType4 = true;
				}
			}
			for(int j = 0; j < playerData.itemTotal; j++) {
				if(playerData.owned[j] != null) {
					playerData.itemsOwned++;
				}
			}
			menuIndex = 0;
			itemImages = new Image[11];
			// Images are indexed by item type, but type 0 is drawn from index 10 * core.variant.
			loadImages(this.itemImages, "/i/aqua.dat", assets.aquaSlot, 0, 10);
			initScreen(0);
			menuLabels = new String[]{getMessage(31), getMessage(32), getMessage(33), getMessage(82),
					new StringBuffer().append(playerData.itemsOwned).append("/").append(playerData.itemTotal).toString()};
			aquariumItems = new Vector(1, 1);
			for(int i = 0; i < playerData.itemTotal; i++) {
				selectedItem = playerData.owned[i];
				if(selectedItem != null) {
					// Random spot across the width; type 0 items are instead placed 16 plus
					// randomInt(0, 8) pixels above the background's bottom edge.
					int randX = randomInt(4, this.width - 4);
					int randY = randomInt(16, aquaImages[0].getHeight() - 16);
					if(selectedItem.type == 0) {
						randY = aquaImages[0].getHeight() - (16 + randomInt(0, 8));
					}
					selectedItem.x = randX;
					selectedItem.y = randY;
					// placed false makes applyItem clamp the spot and pick a first velocity and
					// timer.
					selectedItem.placed = false;
					aquariumItems.addElement(selectedItem);
					applyItem(selectedItem);
				}
				
			}
			// selectedItem served as the loop variable, so it is cleared before a mode uses it.
			selectedItem = null;
		}
		if (option == 3) {
			initScreen(0);
		} else if (option == 0) { // покупка
			// Only category 2 items from getItems are offered for purchase.
			entities = new Vector();
			Vector vector = playerData.getItems();
			for (int i = 0; i < vector.size(); i++) {
				Item item;
				if ((item = (Item) vector.elementAt(i)).category == 2) {
					entities.addElement(item);
				}
			}
			// On an empty list flag stays false, so the mode stays at the main menu and message
			// 104 is shown below.
			if (entities.size() > 0) {
				listIndex = 0;
				selectedItem = (Item) entities.elementAt(listIndex);
				previewImage = loadPreview(selectedItem.type);
				flag = true;
			}
		} else if (option == 1) { // использование - список имеющихся предметов
			entities = new Vector(playerData.owned.length);
			for (int k = 0; k < playerData.owned.length; k++) {
				if (playerData.owned[k] != null) {
					entities.addElement(playerData.owned[k]);
				}
			}
			if (entities.size() > 0) {
				listIndex = 0;
				selectedItem = (Item) entities.elementAt(listIndex);
				previewImage = loadPreview(selectedItem.type);
				flag = true;
			}
		} else if (option == 2) {
			initScreen(4);
			flag = true;
		}
		// animFrame takes menuIndex rather than option, so the mode entered is the highlighted
		// main menu row; option -1 and empty lists leave it at 3.
		animFrame = 3;
		if (flag) {
			animFrame = menuIndex;
		} else if (option == 0) { // покупка. пустой список
			createTextItem(null, getMessage(104), aquaImages[0].getHeight() / 2, this, 2000, true);
		}
		exitRequested = false;
		System.gc();
	}
	
	private void resetMenu() {
		animFrame = 3;
		screen = 6;
		resetState(false, -1);
		drawSlot(-1, true, -1);
	}
	
	private void updateInput() {
		core.state = 3;
		
		if(animFrame != 2) {
			for(int i = 0; i < aquariumItems.size(); i++) {
				Item particle;
				// A timer reaching 0 clears placed, so the following applyItem picks a new
				// velocity and resets the timer.
				if((particle = (Item) aquariumItems.elementAt(i)).timer == 0) {
					particle.placed = false;
				}
				particle.x += particle.vx;
				particle.y += particle.vy;
				particle.timer--;
				
				applyItem(particle);
			}
		}
		
		if(animFrame == 3) {
			// главное меню
			if(input.isPressed(2)) {
				menuIndex++;
				// With five labels the limit is 2, so rows 0..2 cycle.
				if(menuIndex > menuLabels.length -3) {
					menuIndex = 0;
				}
				core.playSound(0);
			} else if(input.isPressed(1)) {
				menuIndex--;
				if(menuIndex < 0) {
					menuIndex = menuLabels.length -3;
				}
				core.playSound(0);
			} else if(input.isPressed(16)) {
				if(menuIndex == 0 && playerData.itemTotal > 0) {
					drawSlot(0, true, 0);
				} else if(menuIndex == 1) {
					if(playerData.itemsOwned > 0) {
						drawSlot(1, true, 1);
					} else {
						createTextItem(null, getMessage(105), aquaImages[0].getHeight() / 2, this, 2000, true);
					}
				} else if(menuIndex == 2) {
					if(playerData.slotCount > 0) {
						drawSlot(2, true, 2);
					} else {
						createTextItem(null, getMessage(110), aquaImages[0].getHeight() / 2, this, 2000, true);
					}
				}
				core.playSound(1);
			} else if(input.isPressed(64)) {
				skipIntro = true;
				drawSlot(-1, true, townCursor);
				screen = 256;
			}
		} else if(animFrame == 0 || animFrame == 1) {
			// покупка / использование
			if(input.isPressed(8)) {
				core.playSound(0);
				listIndex++;
				if(listIndex > entities.size() -1) {
					listIndex = 0;
				}
				selectedItem = (Item) entities.elementAt(listIndex);
				previewImage = loadPreview(selectedItem.type);
			} else if(input.isPressed(4)) {
				core.playSound(0);
				listIndex--;
				if(listIndex < 0) {
					listIndex = entities.size() -1;
				}
				selectedItem = (Item) entities.elementAt(listIndex);
				previewImage = loadPreview(selectedItem.type);
			} else if(input.isPressed(16)) {
				core.playSound(1);
				if(animFrame == 0) { // покупка
					// A result of 1 means the purchase went through; the item leaves the list and
					// starts floating in the aquarium.
					if(playerData.buyItem(selectedItem) == 1) {
						entities.removeElement(selectedItem);
						// Keeps the same position or moves to the new last element, e.g. with 3
						// items and listIndex 2, buying leaves 2 items and listIndex 1; on an
						// empty list it becomes -1, but the mode then returns to the main menu.
						if(listIndex > entities.size() -1) {
							listIndex = entities.size() -1;
						}
						int randX = randomInt(4, this.width - 4);
						int randY = randomInt(16, aquaImages[0].getHeight() - 16);
						if (selectedItem.type == 0) {
							randY = aquaImages[0].getHeight() - (16 + randomInt(0, 8));
						}
						selectedItem.x = randX;
						selectedItem.y = randY;
						selectedItem.placed = false;
						aquariumItems.addElement(selectedItem);
						applyItem(selectedItem);
						
						if(entities.size() > 0) {
							selectedItem = (Item) entities.elementAt(listIndex);
							previewImage = loadPreview(selectedItem.type);
						} else {
							drawSlot(animFrame, false, -1);
							animFrame = 3;
						}
						// Refreshes the labels so the owned/total count shows the purchase.
						menuLabels[3] = getMessage(82);
						menuLabels[4] = new StringBuffer().append(playerData.itemsOwned).append("/").append(playerData.itemTotal).toString();
					} else if(playerData.buyItem(selectedItem) == 0) {
						createTextItem(null, getMessage(103), aquaImages[0].getHeight() / 2, this, 2000, true);
					} else {
						createTextItem(null, getMessage(102), aquaImages[0].getHeight() / 2, this, 2000, true);
					}
				} else if(animFrame == 1 && playerData.canUse(selectedItem)) { // использовать
					if(playerData.useItem(selectedItem)) {
						entities.removeElement(selectedItem);
						
						if(listIndex > entities.size() -1) {
							listIndex = entities.size() -1;
						}
						
						// Drops the aquarium copies whose type matches the used item.
						for(int i = 0; i < aquariumItems.size(); i++) {
							Item particle;
							if((particle = (Item) aquariumItems.elementAt(i)).type == selectedItem.type) {
								aquariumItems.removeElement(particle);
							}
						}
						
						if(entities.size() > 0) {
							selectedItem = (Item) entities.elementAt(listIndex);
							previewImage = loadPreview(selectedItem.type);
						} else {
							drawSlot(animFrame, false, -1);
							animFrame = 3;
						}
					} else {
						// When useItem returns false, buyItem is called on the item and message 95
						// is shown.
						playerData.buyItem(selectedItem);
						createTextItem(null, getMessage(95), aquaImages[0].getHeight() / 2, this
								, 2000, true);
					}
					menuLabels[3] = getMessage(82);
				}
			} else if(input.isPressed(64)) {
				drawSlot(animFrame, false, -1);
				animFrame = 3;
			}
		} else if(animFrame == 2) {
			// надевание
			if(input.isPressed(8)) {
				// Keys 8 and 4 move within whichever area has focus, wrapping at slotCount or at
				// the bag size.
				if(inSlotArea) {
					offsetX++;
					if(offsetX >= playerData.slotCount) {
						offsetX = 0;
					}
				}else {
					bagCursor++;
					if(bagCursor >= bagColumns * 2) {
						bagCursor = 0;
					}
				}
			} else if(input.isPressed(4)) {
				if(inSlotArea) {
					offsetX--;
					if(offsetX < 0) {
						offsetX = playerData.slotCount -1;
					}
				}else {
					bagCursor--;
					if(bagCursor < 0) {
						bagCursor = bagColumns * 2 -1;
					}
				}
			} else if(input.isPressed(1) || input.isPressed(2)) {
				// Keys 1 and 2 both switch focus between the slot row and the bag.
				inSlotArea = !inSlotArea;
			} else if(input.isPressed(16)) { // действие выбора
				// Unequip: the slot's type number indexes the catalogue, the item goes back to the
				// bag, its type flag clears and the slot becomes -1.
				if(inSlotArea && playerData.slots[offsetX] != -1) { // снять предмет со слота
					availableItems.addElement(items[playerData.slots[offsetX]]);
					playerData.unequipItem(items[playerData.slots[offsetX]]);
					playerData.slotsFilled--;
					
					// The flag is cleared before the slot is reset, since it reads the slot's
					// type.
					if(playerData.slots[offsetX] == 1) {
						hasType1 = false;
					} else if(playerData.slots[offsetX] == 0) {
						hasType0 = false;
					} else if(playerData.slots[offsetX] == 2) {
						hasType2 = false;
					} else if(playerData.slots[offsetX] == 3) {
						hasSaveData = false;
					} else if(playerData.slots[offsetX] == 4) {
						hasType4 = false;
					}
					
					playerData.slots[offsetX] = -1;
				}
				// Equip goes into the first empty slot; with no empty slot nothing happens.
				if(!inSlotArea && bagCursor < availableItems.size()) { // надеть на первый свободный слот
					for(int i = 0; i < playerData.slotCount; i++) {
						if(playerData.slots[i] == -1) {
							int j = 1;
							Item item;
							
							// One item per type may be equipped: if the flag is already set, j
							// stays 0 and message 307 + type followed by 106 is shown.
							if((item = (Item) availableItems.elementAt(bagCursor)).type == 1 && !hasType1) {
								hasType1 = true;
							} else if(item.type == 0 && !hasType0) {
								hasType0 = true;
							} else if(item.type == 2 && !hasType2) {
								hasType2 = true;
							} else if(item.type == 3 && !hasSaveData) {
								hasSaveData = true;
							} else if(item.type == 4 && !hasType4) {
								hasType4 = true;
							} else {
								j = 0;
							}
							
							StringBuffer sb;
							if(j != 0) {
								playerData.slotsFilled++;
								playerData.slots[i] = item.type;
								
								availableItems.removeElementAt(bagCursor);
								playerData.getAvailable().removeElement(item);
								
								break;
							} else {
								sb = new StringBuffer();
								createTextItem(null, sb.append(getMessage(307 + item.type))
										.append(getMessage(106)).toString(), aquaImages[0].getHeight() / 2, this, 2000, true);
							}
							// Either way only the first empty slot is tried.
							break;
						}
					}
				}
			} else if(input.isPressed(64)) { // отмена
				drawSlot(2, true, 3);
				animFrame = 3;
			}
		}
		
		// Clearing input every frame makes each press act once.
		input.clear();
	}
	
	private void drawIntro(Graphics g) {
			int tilesY;
			tilesY = aquaImages[0].getHeight();
			// Lower panel fills the area below the aquarium background's height.
			int slotsH = this.height - aquaImages[0].getHeight() - 1;
			g.setColor(4741542);
			g.fillRect(0, tilesY, this.width, slotsH);
			g.setColor(1319526);
			g.drawRect(0, tilesY, this.width, slotsH);
			
			// аквариум
			if(playerData.itemTotal > 0) {
				// background
				g.drawImage(aquaImages[0], 0, 0, 20);
				drawSprite(g, centerX, 0, aquaImages[0], 1, aquaImages[0].getWidth(), 0);
				
				// картинки предметов на имеющихся слотах
				if(hasType1) {
					// Decorations for equipped types are drawn at negated offsets from
					// assets.offsets.
					g.drawImage(aquaImages[1], - assets.offsets[2], - assets.offsets[3], 20);
				}
				if(hasType2) {
					g.drawImage(aquaImages[3], - assets.offsets[6], - assets.offsets[7], 20);
				}
				if(hasType4) {
					g.drawImage(aquaImages[8], - assets.offsets[16], - assets.offsets[17], 20);
				}
				if(hasType0) {
					g.drawImage(aquaImages[2], - assets.offsets[4], - assets.offsets[5], 20);
				}
				
				// Floating items are hidden while equipping, matching the frozen motion in
				// updateInput.
				if(animFrame != 2) {
					for(int i = 0; i < aquariumItems.size(); i++) {
						Item particle;
						int imageIndex = (particle = (Item) aquariumItems.elementAt(i)).type;
						if(particle.type == 0) {
							imageIndex = 10 * core.variant;
						}
						// Anchored at the sprite's horizontal center and bottom, which matches
						// applyItem's bounds, and flipped by facingRight.
						drawSprite(g, particle.x, particle.y, this.itemImages[imageIndex],
								particle.facingRight ? 1 : 0,
								this.itemImages[imageIndex].getWidth() >> 1,
								this.itemImages[imageIndex].getHeight());
					}
				}
				
				// анимированная картинка предмета типа 3
				if(hasSaveData) {
					g.drawImage(aquaImages[4], - assets.offsets[8], - assets.offsets[9], 20);
					// Cycles 5,5,6,6,7,7 as tick % 6 goes 0..5, so each frame shows for two ticks.
					int imageId = 5 + (core.tick % 6 >> 1);
					g.drawImage(aquaImages[imageId], - assets.offsets[10], - assets.offsets[11], 20);
				}
			}
			
			if(animFrame == 3) {
				// пункты меню
				int tilesY2 = tilesY + (slotsH >> 1);
				// Row spacing scales with frameCount: e.g. 200 gives 20 + 5 = 25, so the rows sit
				// at middle - 25, middle and middle + 25.
				int gap = core.frameCount / 10 + (core.frameCount / 10 >> 2);
				int x = tilesY2 - gap;
				
				if(difficulty == 3) {
					x -= gap;
				}
				
				for(int i = 0; i < 3; i++) {
					font.drawText(g, menuLabels[i], centerX, x - (font.fontHeight >> 1), 17, 1);
					// The highlighted row gets three nested rectangles, with the middle one in the
					// lighter color.
					if(i == menuIndex) {
						g.setColor(140, 154, 206);
						g.drawRect(centerX - 58, x -11, 115, 21);
						g.drawRect(centerX - 56, x -9, 111, 17);
						g.setColor(214, 219, 247);
						g.drawRect(centerX - 57, x -10, 113, 19);
					}
					x += gap;
				}
			}else {
				// покупка / использование
				if(animFrame == 0 || animFrame == 1) {
					int x = centerX;
					int y = centerY;
					drawCard(g, x, y, 0);
					
					font.drawText(g, "<", x -50, y -28, 17, 1);
					font.drawText(g, ">", x + 50, y -28, 17, 1);
					
					g.drawImage(previewImage, x, y - 22, 3);
					
					font.drawText(g, selectedItem.label, x, y + 10 - (font.fontHeight >> 1), 17, 1);
					
					// Two text rows, each fontHeight + 2 high, fill the bottom of the screen.
					int rowY = this.height - (font.fontHeight + 2) * 2;
					
					font.drawText(g, menuLabels[3], x, rowY, 17, 1);
					font.drawText(g, menuLabels[4], x, rowY + font.fontHeight + 2, 17, 1);
				}else if(animFrame == 2) { // надевание
					// Slots are spaced evenly: e.g. width 176 and 3 slots give a gap of 168 / 4 =
					// 42 and centers at 46, 88 and 130.
					int gap = (this.width - 8) / (playerData.slotCount + 1);
					int startY = 4 + gap;
					int slotY = aquaImages[0].getHeight() - 16 - 12;
					
					int middleSlotColor = 3158144; 
					// Base, dark and light shades come from one color; the focused cell swaps in a
					// fixed fill.
					int slotColor = MenuPanel.shadeColor(middleSlotColor, false, 16777215, 25);
					int slotColor2 = MenuPanel.shadeColor(slotColor, true, 0, 50);
					int slotColor3 = MenuPanel.shadeColor(slotColor, true, 16777215, 50);
					
					for(int i = 0; i < playerData.slotCount; i++) {
						if(i == offsetX && inSlotArea) {
							MenuPanel.drawBorderedRect(g,
									startY - 9, slotY - 9, 18, 18,
									7373008, slotColor3, slotColor3, 1); // активный слот
						}else {
							MenuPanel.drawBorderedRect(g,
									startY - 9, slotY - 9, 18, 18,
									slotColor, slotColor2, slotColor3, 1);
						}
						
						if(playerData.slots[i] != -1) {
							g.drawImage(items[playerData.slots[i]].icon, startY, slotY, 3);
						}
						
						startY += gap;
					}
					
					int bagHeight = this.height - aquaImages[0].getHeight();
					// Cell size and margins come from barWidth and the height of the lower area.
					int bagCellSize = barWidth / 7;
					int bagPadding = bagHeight / 10;
					int bagX = leftX + 4;
					int bagY = aquaImages[0].getHeight() + bagPadding;
					int bagInnerWidth = barWidth - 8;
					int bagInnerHeight = bagHeight - bagHeight / 5;
					
					// фон сумки
					MenuPanel.drawBorderedRect(g,
							bagX, bagY, bagInnerWidth, bagInnerHeight,
							4741542, 3158144, 3158144, 1);
					
					int cellX;
					// The grid starts 18 pixels above the middle of the lower area, and rows step
					// down by bagCellSize.
					bagY = aquaImages[0].getHeight() + (this.height - aquaImages[0].getHeight()) / 2 - 9 * 2;
					
					// нарисуй сумку 2x6
					for(int row = 0; row < 2; row++) { // row
						cellX = leftX + bagCellSize;
						
						for(int col = 0; col < 6; col++) { // column
							int itemIndex;
							// Cell index row * 6 + col matches bagCursor and the availableItems
							// order; cells past the end stay empty.
							if((itemIndex = row * 6 + col) == bagCursor && !inSlotArea) {
								// выбранная ячейка
								MenuPanel.drawBorderedRect(g,
										cellX - 8, bagY, 18, 18,
										7373008, slotColor3, slotColor3, 1); 
							}else {
								// обычная ячейка — тот же стиль, что и на панели слотов
								MenuPanel.drawBorderedRect(g,
										cellX - 8, bagY, 18, 18,
										slotColor, slotColor2, slotColor3, 1);
							}
							if(itemIndex < availableItems.size()) {
								g.drawImage(((Item) availableItems.elementAt(itemIndex)).icon,
										cellX, bagY + 9, 3);
							}
							
							cellX += bagCellSize;
						}
						
						bagY += bagCellSize;
					}
					
					// State is 3 only when the focused slot or bag cell holds an item, so that
					// select has something to act on; otherwise it is 5.
					core.state = 5;
					if(inSlotArea && playerData.slots[offsetX] != -1) {
						core.state = 3;
					}else if(!inSlotArea && bagCursor < availableItems.size()) {
						core.state = 3;
					}
				}
			}
	}
	
	/**
	 * Удерживает предмет в пределах аквариума и при необходимости выбирает ему новую случайную скорость
	 */
	private void applyItem(Item item) {
		int xPosition = item.x;
		int yPosition = item.y;
		
		// x stays 4 + halfWidth inside each side, e.g. halfWidth 8 on a 176 wide screen gives
		// 12..164; y stays between 16 + height from the top and 16 above the background's bottom.
		int halfWidth = this.itemImages[item.type].getWidth() >> 1;
		int fullHeight = this.itemImages[item.type].getHeight();
		
		if(item.x <= 4 + halfWidth) {
			xPosition = 4 + halfWidth;
		}else if(item.x >= this.width - (4 + halfWidth)) {
			xPosition = this.width - (4 + halfWidth);
		}
		
		if(item.y >= aquaImages[0].getHeight() - 16) {
			yPosition = aquaImages[0].getHeight() - 16;
		}else if(item.y <= 16 + fullHeight) {
			yPosition = 16 + fullHeight;
		}
		
		// New motion is chosen only when a bound was hit or the item is not yet placed.
		if(xPosition != item.x || yPosition != item.y || !item.placed) {
			item.vx = randomInt(-4, 6);
			item.vy = randomInt(-2, 3);
			
			// A zero vx gets vy 2 so the item still drifts downward, unless it is type 0.
			if(item.vx == 0) {
				item.vy = 2;
			}
			
			// Frames until updateInput clears placed and a new motion is picked.
			item.timer = randomInt(20, 45);
			// Type 0 items move only sideways along the bottom.
			if (item.type == 0) {
				item.vy = 0;
			}
			
			// With vx 0 the previous facing is kept.
			if(item.vx > 0) {
				item.facingRight = true;
			}else if(item.vx < 0) {
				item.facingRight = false;
			}
			
			item.x = xPosition;
			item.y = yPosition;
			item.placed = true;
		}
		
	}
	
	private void beginIntro() {
		// applyMode(true, 0) sets nextScene to 0, which picks music 10 in updateScroll.
		setScreen(-1, false, -1);
		applyMode(true, 0);
		screen = 2;
	}
	
	private void resetGame() {
		// Stops input and sound and frees resources before the town is reloaded with mode 2.
		input.clear();
		core.stopAll();
		releaseResources();
		resetState(false, -1);
		setScreen(-1, false, -1);
		reloadTown(-1, true, 2);
		screen = 5;
	}
	
	private void applyMode(boolean reloadMap, int nextScene) {
		// Drops the story images and text so they can be collected. The parameter shadows the
		// static field, so this.nextScene names the field, and it is overwritten only when
		// reloadMap is true.
		currentTown = 0;
		cloudImage = null;
		textLines = null;
		exitRequested = reloadMap;
		if(reloadMap) {
			this.nextScene = nextScene;
		}
		System.gc();
	}
	
	private void loadLevel(int level) {
		System.gc();
		
		if(level == 0) {
			firstRun = true;
		}
		
		// Levels 0 and 1 clear the save first; every level shows message 848 + level, e.g. level 2
		// shows 850.
		if(level <= 1) {
			playerData.clearSave();
			addScore(level, 848 + level);
			
		}else if(level >= 2) {
			addScore(level, 848 + level);
		}
		
		exitRequested = false;
		setProgress(100);
	}
	
	private void addScore(int action, int messageId) {
		
		if(action > 1) {
			// Actions above 1 load one prologue/ending image; the others load three town images
			// into the first three of six entries.
			cloudImage = loadImage("/i/prolog_ending_", 3);
		}else { // town1, town2, town3
			townImages = new Image[6];
			for(int i = 0; i < 3; i++) {
				townImages[i] = loadImage("/i/town", i);
			}
		}
		
		String text = getMessage(messageId);
		// Text is wrapped to 90% of the screen width.
		textLines = wrapText(text, this.width - this.width / 10, 0);
		this.pendingAction = action;
		scrollTime = 0;
		lineHeight = font.fontHeight + core.gap;
		endY = 0;
		targetY = 64;
		// Lines that fit below the top at 64, e.g. height 208 and lineHeight 16 give 144 / 16 = 9.
		endY += (this.height - targetY) / lineHeight;
		firstLine = 0;
		// The first line starts at the bottom and scrolls upward.
		startY = this.height - lineHeight;
	}
	
	private void updateScroll() {
		// Music is chosen from nextScene on every call: 0 gives 10, 1 gives 6, and 2 or more gives
		// 17.
		if (!settings.soundOff) {
			if (nextScene <= 1) {
				if (nextScene == 0) {
					core.playMusic(10, true);
				} else {
					core.playMusic(6, true);
				}
			} else if (nextScene >= 2) {
				core.playMusic(17, true);
			}
		}
		int topY = targetY;
		// Text rises 2 pixels for each 150 units of accumulated deltaTime, and the remainder is
		// kept: e.g. 160 moves it 2 pixels and leaves 10.
		scrollTime += core.deltaTime;
		
		if (scrollTime > 150) {
			scrollTime -= 150;
			startY -= 2;
			if (targetY < 0) {
				topY += targetY;
			}
		}
		
		// When the top line passes above the text area it drops out: firstLine advances and startY
		// moves down one line, keeping the offset; e.g. targetY 64, lineHeight 16 and startY 62
		// give 78.
		if (startY < topY) {
			startY = targetY + lineHeight - (targetY - startY);
			firstLine++;
		}
		
		// Holding up adds 10 pixels of scroll per frame.
		if (firstLine < textLines.length &&  input.isHeld(core.keyUp)) {
			startY -= 10;
		}
		
		// The scene ends once every line has scrolled off or while fire is held.
		if (firstLine >= textLines.length || input.isHeld(core.keyFire)) {
			core.stopAll();
			if (pendingAction == 1) {
				
				applyMode(false, townCursor);
				townCursor = 0;
				// applyMode has just set currentTown to 0, so lastAnimY becomes 0.
				lastAnimY = currentTown;
				screen = 256;
				core.state = 7;
				loadBackground(townCursor);
				if (backgroundState != -1) {
					backgroundState -= 90;
					return;
				}
			} else if(pendingAction == 3) {
				startGame();
				return;
			} else {
				// Other actions chain to the next scene, e.g. pendingAction 0 sets nextScene to 1
				// and exitRequested to true.
				applyMode(true, pendingAction + 1);
			}
		}
		
	}
	
	private void drawOptions(Graphics g) {
		core.state = 7;
		int i, j;
		i = startY;
		j = this.height - lineHeight;
		
		if(pendingAction <= 1) {
			for(int k = 0; k < 3; k++) {
				// Town images are stacked at y -14, 20 and 54.
				g.drawImage(townImages[k], centerX, -14 + 34 * k, 17);
			}
		}else {
			g.drawImage(cloudImage, centerX, 0, 17);
		}
		
		g.setColor(1056864);
		g.fillRect(0, targetY, this.width, this.height - targetY);
		// Clipping keeps the scrolling text out of the image area above targetY.
		g.setClip(0, targetY, this.width, this.height - targetY);
		// Draws at most endY lines from firstLine, stopping at the end of the text or once a line
		// would start at or below the last line position.
		for (int k = firstLine; k < firstLine + endY; k++) {
			if (k >= textLines.length) {
				return;
			}
			if (i >= j) {
				break;
			}
			font.drawText(g, textLines[k], centerX, i + 3, 17, 0);
			i += lineHeight;
		}
		
	}
	
	// ===== Вспомогательные =====
	private void enterState(int resultState) {
		// Frees resources, then reloads the town with resultState and remembers it in currentTown.
		releaseResources();
		resetState(false, -1);
		reloadTown(-1, true, resultState);
		screen = 3;
		currentTown = resultState;
	}
	
}
