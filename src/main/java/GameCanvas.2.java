/*
 * Runs the quest dialogs that offer and complete quests, the startup splash sequence, the intro
 * and main menu screens, and the loading and freeing of menu and shop images. update2 is called
 * repeatedly and steps through subState, building one dialog widget per call and finally changing
 * the PlayerState quest slots, flags, inventory and gold. The splash and menus are also phase
 * machines: lastKeyCode walks the splash phases, then enterScreen and bgOffsetX select the intro
 * or main menu that handleInput and paintMenu serve. The release methods null out cached images
 * and labels and record whether an exit with a pending action is requested, so each screen's
 * loading and freeing must be paired.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Part 2 of 11 of the GameCanvas class: quest dialog flow, splash screens,
// main menu and shop resource handling.
public final class GameCanvas extends GameUtil {

	public static int selectedSlot;
	public static boolean stateFlag;
	public static int curState;
	public static boolean exitRequested;
	public static int pendingAction;
	public int[] itemIds;
	public boolean facingRight;
	/**
	 * Step of the quest dialog in update2; reset to 0 when a quest is accepted, refused or
	 * completed.
	 */
	public int maxCol = 0;
	/**
	 * Text id of the next offer line; lastSelIndex is one past the last line to show.
	 */
	public int selIndex = 0;
	public int lastSelIndex = 0;
	public int middleX = 0;
	public int maxRow = 0;
	public int heightOffSet = 0;
	/**
	 * Two-digit prefix parsed by getLabel, or -1 when the text has none; it is read right after
	 * each getLabel call.
	 */
	private static Image background;
	/**
	 * Six strips drawn 35 pixels apart behind the intro and main menu.
	 */
	private static Image[] cachedImages = new Image[6];
	private Image overlayImage;
	/**
	 * Screen phase: 1 to 3 mean the intro screen, which paintMenu collapses to 3, and 4 the main
	 * menu.
	 */
	public static int bgOffsetX;
	/**
	 * Highlighted main menu row, wrapped at both ends.
	 */
	public static int bgOffsetY;
	/**
	 * Splash phase: -2, -1 and 0 show logo images, 1 the language choice and 2 the sound prompt,
	 * after which enterScreen(1) ends the splash.
	 */
	private static int lastKeyCode = -2;
	/**
	 * Time accumulated in the current logo phase; the phase advances at 2500.
	 */
	private static int lastKeyRepeat;

	private MenuWidget battleMenu;


	private Image[] aquaImages;
	private boolean canMoveUp;
	private boolean canMoveDown;
	private boolean canMoveLeft;
	private boolean canMoveRight;
	private boolean shweFlage;
	private Image[] enableImages;
	private String[] cachedTexts;
	private int fadeLevel;
	private Item focusItem;
	private Vector bagList;
	private Item[] enemyUnits;
	private Vector carried;
	private int gridCols;
	private boolean inSlots;
	/**
	 * Left alone when -1; otherwise raised by 90 each time the quest dialog returns to backMenu.
	 */
	private int backgroundKind;
	private Image titleImage;
	public int screenCode;

	public final void update2() {
		// Completion (isSaving) is tested before acceptance (isLoaded), so when both are set the
		// completion flow runs first.
		if (PlayerState.isLoaded || PlayerState.isSaving) {
			if (PlayerState.isSaving) {
				{

					switch (subState) {
					case 0: {
						Image image = null;
						// The dialog starts a twentieth of the free height below the title image;
						// e.g. canvH 320 and a title 80 high give heightOffSet 80 + 12 = 92 and
						// maxRow 320 - 80 - 24 = 216.
						heightOffSet = titleImage.getHeight()
								+ (clipHeight - titleImage.getHeight()) / 20;
						middleX = clipWidth - clipWidth / 10;
						maxRow = clipHeight
								- titleImage.getHeight()
								- (clipHeight - titleImage.getHeight()) / 10;
						// Completion texts start at id 408 and dialog titles at 347, both indexed
						// by the quest number held in bonusPoints.
						selIndex = 408 + PlayerState.bonusPoints;
						maxCol = 347 + PlayerState.bonusPoints;
						String s = getLabel(selIndex);
						pageIndex = currentStage;
						// currentStage from getLabel picks the speaker icon; -1 means the text had
						// no prefix and no icon is drawn.
						if (pageIndex != -1) {
							image = loadIcon(pageIndex);
						}
						MenuWidget menuWidget = createButton(maxCol,
								readString(maxCol), s, image, heightOffSet,
								middleX, maxRow);
						if (pageIndex != -1) {
							// Icon 0 sits right of centre and every other icon left of it; with
							// viewX 120 and canvW 240 that is 120 + 60 - 12 = 168 against 120 - 60
							// - 12 = 48.
							if (pageIndex == 0) {
								menuWidget.iconOffsetX = viewX + (viewX >> 1)
										- clipWidth / 20;
							} else {
								menuWidget.iconOffsetX = viewX - (viewX >> 1)
										- clipWidth / 20;
							}
							menuWidget.iconOffsetY -= (clipHeight - titleImage
									.getHeight()) / 20;
						}

						++subState;
						break;
					}

					case 1: {
						// Quest columns 14, 15 and 16 hold the score, the reward type and the
						// reward value.
						int score = PlayerState.questData[PlayerState.bonusPoints][14];
						int rewardType = PlayerState.questData[PlayerState.bonusPoints][15];
						int rewardValue = PlayerState.questData[PlayerState.bonusPoints][16];
						boolean rewardAdded = true;
						if (rewardType == 11 || rewardType == 0) {
							PlayerState.addGold(rewardValue);
						} else if (rewardType == 12) {
							// Type 12 returns with subState and isSaving unchanged, so every later
							// call reaches this branch again.
							suspended = true;
							return;
						} else {
							final Item reward = Item.create(3, rewardType, rewardValue, true);
							if (reward.type == 5) {
								reward.count = 2;
							}
							// If the inventory refuses the item, nothing below runs: score, flags
							// and required items stay as they were.
							rewardAdded = PlayerState.addToItemList(reward);
						}
						if (rewardAdded) {
							PlayerState.addScore(score);
							PlayerState.questFlags[PlayerState.bonusPoints] = 3;
							// Columns 6 to 10 and 12 give the consumed items' kind, variant,
							// level, count, alternative variant and alternative count; column 5
							// picks the list searched.
							int itemKind = PlayerState.questData[PlayerState.bonusPoints][6];
							int itemVariant = PlayerState.questData[PlayerState.bonusPoints][7];
							int itemLevel = PlayerState.questData[PlayerState.bonusPoints][8];
							int altVariant = PlayerState.questData[PlayerState.bonusPoints][10];
							int altFlag = (altVariant == -1) ? -1 : 0;
							// Category 3 requirements are taken from the item list, all others
							// from the bag.
							if (PlayerState.questData[PlayerState.bonusPoints][5] == 3) {
								int removedCount = 0;
								int altRemoved = 0;
								final Vector itemList = PlayerState
										.getItemList();
								for (int i = 0; i < itemList.size(); ++i) {
									final Item item = PlayerState
											.getItemAt(i);
									if (item.type == itemKind
											&& item.id == itemVariant
											&& removedCount < PlayerState.questData[PlayerState.bonusPoints][9]) {
										// Kinds 9 and 5 are stacks: the required count is
										// subtracted and the item is removed only when its amount
										// reaches zero or less.
										if (item.type != 9
												&& item.type != 5) {
											itemList.removeElement(item);
											// removeElement shifts later elements down, so the
											// index steps back to examine the element that moved
											// into this position.
											--i;
											++removedCount;
										} else {
											item.count -= PlayerState.questData[PlayerState.bonusPoints][9];
											if (item.count <= 0) {
												itemList.removeElement(item);
												--i;
											}
										}
									}
									// altFlag is -1 when column 10 is -1, which turns the
									// alternative match off.
									if (item.type == itemKind
											&& item.id == altVariant
											&& altFlag != -1
											&& altRemoved < PlayerState.questData[PlayerState.bonusPoints][12]) {
										itemList.removeElement(item);
										--i;
										++altRemoved;
									}
								}
							} else {
								int removedCount = 0;
								final Vector bag = PlayerState.getBag();
								for (int j = 0; j < bag.size(); ++j) {
									final Item item = (Item) bag.elementAt(j);
									// An item matches on category, variant and, unless column 8 is
									// -1, level.
									if (item.category == PlayerState.questData[PlayerState.bonusPoints][5]
											&& item.id == itemVariant
											&& removedCount < PlayerState.questData[PlayerState.bonusPoints][9]
											&& (itemLevel == -1 || item.quality == itemLevel)) {
										// Category 2 variant 5 items count toward the requirement
										// but stay in the bag.
										if (item.category != 2
												|| item.id != 5) {
											bag.removeElement(item);
											--j;
										}
										++removedCount;
									}
								}
							}
							// Quests taken in the facingRight flow live in slot 0; others free the
							// first slot holding this quest number.
							if (!facingRight) {
								for (int k = 0; k < PlayerState.slotItemIds.length; ++k) {
									if (PlayerState.slotItemIds[k] == PlayerState.bonusPoints) {
										PlayerState.slotItemIds[k] = -1;
										break;
									}
								}
							} else {
								PlayerState.slotItemIds[0] = -1;
							}
							subState = 0;
							PlayerState.isSaving = false;
							if (facingRight) {
								checkQuests();
							}
							// The dialog returns to backMenu only when no acceptance flow is
							// pending.
							if (backMenu != null && !PlayerState.isLoaded) {
								if (backgroundKind != -1) {
									backgroundKind += 90;
								}
								if (GameState.savedScene != -1) {
									GameState.savedScene = -1;
								}
								setScreen(backMenu);
							}
						} else {
							// With the item refused, a timed message appears while isSaving and
							// subState 1 stay set, so the reward is tried again on the next call.
							createOptionItem(null, readString(107), viewY,
									backMenu, 2000, true);
							if (GameState.savedScene != -1) {
								GameState.savedScene = -1;
							}
						}
						break;
					}

					}

				}
			} else if (PlayerState.isLoaded) {

				switch (subState) {
				case 0: {
					heightOffSet = titleImage.getHeight()
							+ (clipHeight - titleImage.getHeight()) / 20;
					middleX = clipWidth - clipWidth / 10;
					maxRow = clipHeight - titleImage.getHeight()
							- (clipHeight - titleImage.getHeight()) / 10;
					maxCol = 347 + PlayerState.bonusPoints;
					selIndex = 0;

					// Start id of each quest's offer dialog; a quest number outside 0 to 29 leaves
					// selIndex at 0.
					switch (PlayerState.bonusPoints) {
					case 0:
						selIndex = 455;
						break;

					case 1:
						selIndex = 479;
						break;

					case 2:
						selIndex = 507;
						break;

					case 3:
						selIndex = 521;
						break;

					case 4:
						selIndex = 531;
						break;

					case 5:
						selIndex = 545;
						break;

					case 6:
						selIndex = 556;
						break;

					case 7:
						selIndex = 567;
						break;

					case 8:
						selIndex = 581;
						break;

					case 9:
						selIndex = 595;
						break;

					case 10:
						selIndex = 603;
						break;

					case 11:
						selIndex = 617;
						break;

					case 12:
						selIndex = 628;
						break;

					case 13:
						selIndex = 634;
						break;

					case 14:
						selIndex = 640;
						break;

					case 15:
						selIndex = 647;
						break;

					case 16:
						selIndex = 655;
						break;

					case 17:
						selIndex = 662;
						break;

					case 18:
						selIndex = 668;
						break;

					case 19:
						selIndex = 673;
						break;

					case 20:
						selIndex = 679;
						break;

					case 21:
						selIndex = 688;
						break;

					case 22:
						selIndex = 693;
						break;

					case 23:
						selIndex = 701;
						break;

					case 24:
						selIndex = 707;
						break;

					case 25:
						selIndex = 712;
						break;

					case 26:
						selIndex = 717;
						break;

					case 27:
						selIndex = 721;
						break;

					case 28:
						selIndex = 727;
						break;

					case 29:
						selIndex = 731;
						break;
					}
					// The first entry's prefix number gives the count of dialog lines.
					selectedSlot = 0;
					getLabel(selIndex++);
					selectedSlot = currentStage;
					// Example: a first entry prefixed 03 at id 455 gives currentStage 3, so ids
					// 456 to 458 are shown and lastSelIndex becomes 459.
					lastSelIndex = selIndex + currentStage;
					Image iconImage = null;
					String text = getLabel(selIndex++);

					pageIndex = currentStage;

					// Offer dialogs draw speaker icons only in the facingRight flow.
					if (pageIndex != -1 && facingRight) {
						iconImage = loadIcon(pageIndex);
					}

					MenuWidget tempMenuTitle = createButton(maxCol,
							readString(maxCol), text, iconImage, heightOffSet,
							middleX, maxRow);

					tempMenuTitle.confirmEnabled = true;

					if (pageIndex != -1 && facingRight) {
						if (pageIndex == 0) {
							tempMenuTitle.iconOffsetX = viewX + (viewX >> 1)
									- clipWidth / 20;
						} else {
							tempMenuTitle.iconOffsetX = viewX - (viewX >> 1)
									- clipWidth / 20;
						}
						tempMenuTitle.iconOffsetY -= (clipHeight - titleImage
								.getHeight()) / 20;
					}
					subState++;
					break;
				}

				case 1:
					// Each call adds one line widget; once the last is added, menuState becomes 3.
					if (selIndex < lastSelIndex) {
						Image iconImage = null;
						String text = getLabel(selIndex++);

						pageIndex = currentStage;

						if (pageIndex != -1 && facingRight) {
							iconImage = loadIcon(pageIndex);
						}

						MenuWidget tempMenuTitle = createButton(maxCol,
								readString(maxCol), text, iconImage,
								heightOffSet, middleX, maxRow);
						tempMenuTitle.confirmEnabled = true;
						if (pageIndex != -1 && facingRight) {
							if (pageIndex == 0) {
								tempMenuTitle.iconOffsetX = viewX
										+ (viewX >> 1) - clipWidth / 20;
							} else {
								tempMenuTitle.iconOffsetX = viewX
										- (viewX >> 1) - clipWidth / 20;
							}
							tempMenuTitle.iconOffsetY -= (clipHeight - titleImage
									.getHeight()) / 20;
						}
						if (selIndex >= lastSelIndex) {
							menuState = 3;
						}
					} else if (selIndex >= lastSelIndex) {

						// The facingRight flow forces menuState to 1; elsewhere menuState keeps
						// its value, and case 2 assigns a slot only when it is 1.
						GameState.stopMusic();

						if (facingRight) {
							menuState = 1;
						}
						subState += 1;
						GameState.hudMode = 3;
					}
					break;

				case 2: {
					boolean isShow = true;
					if (facingRight == false) {

						// Slot 0 is skipped; the first empty slot from 1 gets the quest. Column 5
						// of -1 means nothing must be delivered, giving flag 2 instead of 1.
						for (int i = 1; i < PlayerState.slotItemIds.length; i++) {
							if (PlayerState.slotItemIds[i] == -1
									&& menuState == 1) {

								PlayerState.slotItemIds[i] = PlayerState.bonusPoints;
								if (PlayerState.questData[PlayerState.bonusPoints][5] == -1) {
									PlayerState.questFlags[PlayerState.bonusPoints] = 2;
								} else {
									PlayerState.questFlags[PlayerState.bonusPoints] = 1;
								}
								isShow = false;
								break;
							}
						}
					} else {
						PlayerState.slotItemIds[0] = PlayerState.bonusPoints;
						if (PlayerState.questData[PlayerState.bonusPoints][5] == -1) {
							PlayerState.questFlags[PlayerState.bonusPoints] = 2;
						} else {
							PlayerState.questFlags[PlayerState.bonusPoints] = 1;
						}
						// Accepting quest 8 also removes the first item of category 3, kind 10,
						// variant 0.
						if (PlayerState.bonusPoints == 8) {
							int len = PlayerState.getItemList().size();

							for (int i = 0; i < len; i++) {
								Item item = PlayerState.getItemAt(i);
								if (item.category == 3 && item.type == 10
										&& item.id == 0) {
									PlayerState.getItemList()
											.removeElement(item);
									break;
								}

							}
						}
						isShow = false;
					}
					// isShow stays true only when menuState is 1, facingRight is off and no slot
					// from 1 was free; that case shows text 101 instead of returning directly.
					if (menuState == 1) {
					} else {
						isShow = false;
					}
					subState = 0;
					facingRight = false;
					menuState = 0;
					// isLoaded is cleared before the test below, so only backMenu and isSaving
					// decide whether the dialog closes.
					PlayerState.isLoaded = false;
					PlayerState.bonusPoints = -1;

					if (backMenu != null && !PlayerState.isLoaded
							&& !PlayerState.isSaving) {
						if (backgroundKind != -1) {
							backgroundKind += 90;
						}
						if (GameState.savedScene != -1) {
							GameState.savedScene = -1;
						}
						if (isShow) {

							createOptionItem(null, readString(101), viewY,
									backMenu,
									2000, true);
						} else
							setScreen(backMenu);
					}
					break;
				}
				}
			}
		}
	}

	/**
	 * Reads a text; when it starts with a two-digit number, that number is
	 * stored in currentStage and replaced by the matching prefix text.
	 */
	public final String getLabel(int messageId) {
		// Example: "05Hello" sets currentStage 5 and returns text 341 followed by "Hello"; a
		// prefix such as "-3" parses as -3 and, like an unparsable one, yields -1 and the whole
		// text. The text needs at least two bytes.
		final byte[] bytes = readString(messageId).getBytes();
		String substring = new String(bytes, 0, 2);
		String sret = null;
		try {
			currentStage = Integer.parseInt(substring);
		} catch (Exception e) {
			currentStage = -1;
		}
		if (currentStage < 0) {
			currentStage = -1;
			sret = new String(bytes, 0, bytes.length);
		} else {
			substring = readString(336 + currentStage);
			sret = new StringBuffer().append(substring).append(
					new String(bytes, 2, bytes.length - 2)).toString();
		}
		return sret;
	}

	/**
	 * Frees menu resources from memory.
	 * 
	 * @param fromMenu
	 *            Menu Id whose resources are freed, -1 for all.
	 * @param toMenu
	 *            Whether an exit is requested.
	 * @param flag
	 *            Action stored when an exit is requested.
	 */
	private void releaseImages(int fromMenu, boolean toMenu, int flag) {
		// Ids -1 and 4 drop the menu labels, strips, background and widgets; id 1 drops only the
		// background; other ids free nothing but still update the exit state.
		switch (fromMenu) {
		case -1:
		case 4:
			labels = null;
			background = null;
			releaseImages();
			gaugeItem = null;
			buyMenu = null;
			dialogSprite = null;
			break;
		case 1:
			background = null;
			break;
		}
		if (toMenu) {
			pendingAction = flag;
		}
		// exitRequested is overwritten on every call, while pendingAction changes only when an
		// exit is requested.
		exitRequested = toMenu;
		System.gc();
	}

	private void enterScreen(int menuID) {
		if (menuID == 1) {
			// A failed load of intro.png is ignored, leaving background with its previous value.
			loadImageSet("/i/intB", cachedImages);
			try {
				background = Image.createImage("/i/intro.png");
			} catch (Exception e) {

			}
			System.gc();
			introText = readString(108);

			// Phase 1 makes paintMenu draw the intro screen.
			bgOffsetX = 1;
			canvas.clearKeys();
		} else if (menuID == 4) {
			loadImageSet("/i/intB", cachedImages);
			// The labels order must match the row index passed to selectMenuItem; without text 6,
			// text 7 moves from row 6 to row 5.
			if (GameState.moreMenuEnabled) {
				labels = new String[] { 
						readString(2), readString(10),
						readString(4), readString(3), 
						readString(5), readString(6), 
						readString(7) };
			} else {
				labels = new String[] { 
						readString(2), readString(10),
						readString(4), readString(3), 
						readString(5), readString(7) };
			}
		}
		System.gc();
		exitRequested = false;
	}

	/**
	 * Leaves the intro for the main menu: music and images are released, releaseImages2 is called
	 * with exit true and action 4, and bgOffsetX 4 switches handleInput and paintMenu to the menu.
	 */
	private void startGame2() {
		GameState.stopMusic();
		releaseResources();
		resetState(false, -1);
		releaseImages(-1, false, -1);
		releaseImages2(-1, true, 4);
		PlayerState.initStage = 1;
		pendingValue = 1;
		bgOffsetX = 4;
	}

	// Branding Code
	private void updateSplash() {
		// Phases 1 and 2 wait for keys; phase 0 and the negative phases advance on the timer.
		if (lastKeyCode > 0) {
			boolean isAccepted = false;
			if (lastKeyCode == 1) {
				if (canvas.isPressed(4)) {
					// Adding 5 modulo 6 steps back one of six languages, so 0 becomes 5; adding 1
					// steps forward, 5 wrapping to 0.
					GameState.language += 5;
					GameState.language %= 6;
					return;
				}
				if (canvas.isPressed(8)) {
					GameState.language += 1;
					GameState.language %= 6;
					return;
				}
				if (canvas.isPressed(16)
						|| canvas.isKeyCodePressed(GameState.keyRightSoft)) {
					// The language goes to settings[2] and settings[4] becomes 1 before endGame;
					// the prompt text is wrapped to canvW - 20 pixels.
					GameState.settings[2] = GameState.language;
					GameState.settings[4] = 1;
					endGame();
					labels = wrapText(readString(853), clipWidth - 20, 0);
					lastKeyCode = 2;
				}
			} else if (lastKeyCode == 2) {
				if (canvas.isPressed(16)
						|| canvas.isKeyCodePressed(GameState.keyRightSoft)) {
					// Confirm stores 1 and the OK key 0 in settings[0]; either one ends the
					// splash, frees its images and opens the intro.
					GameState.settings[0] = 1;
					endGame();
					isAccepted = true;
				} else if (canvas.isKeyCodePressed(GameState.keyOk)) {
					GameState.settings[0] = 0;
					endGame();
					isAccepted = true;
				}
				if (isAccepted) {
					labels = null;
					releaseImages(-1, false, 0);
					enterScreen(1);
					pendingValue = 1;
				}
			}
		} else {
			// isHeld(-1) sets the timer past 2500, ending the current phase on this frame.
			if (canvas.isPressed(-1)) {
				lastKeyRepeat = 3000;
			} else {
				lastKeyRepeat += GameState.frameDelay;
			}
			if (lastKeyRepeat >= 2500) {
				lastKeyRepeat = 0;
				if (lastKeyCode < 0) {
					// Without sfcEnabled the phase -1 logo is skipped by going straight from -2 to
					// 0.
					if (lastKeyCode == -2 && GameState.sfcEnabled == false) {
						lastKeyCode = 0;
						return;
					}
					++lastKeyCode;

				} else {
					// Remove the unnecessary images
					effectImages[0] = null;
					effectImages[1] = null;
					effectImages[2] = null;
					effectImages = null;
					// The language choice comes only when soundEnabled is set and speedSetting has
					// at least three characters; otherwise the sound prompt comes next.
					if (GameState.soundEnabled
							&& GameState.speedSetting.length() >= 3) {
						lastKeyCode = 1;
					} else {
						labels = wrapText(readString(853), clipWidth - 20, 0);
						lastKeyCode = 2;
					}
					System.gc();
				}
			}
		}
	}

	private void paintSplash(Graphics g) {

		// Phases -2, -1 and 0 draw effectImages[2], [1] and [0] centred on white; phase -1 is
		// shifted 10 pixels right.
		if (lastKeyCode == -2) {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, clipWidth, GameState.screenHeight);
			g.drawImage(effectImages[2], viewX, viewY,
					Graphics.HCENTER | Graphics.VCENTER);
		} else if (lastKeyCode == -1) {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, clipWidth, GameState.screenHeight);
			g.drawImage(effectImages[1], viewX + 10, viewY, Graphics.HCENTER
					| Graphics.VCENTER);
		} else if (lastKeyCode == 0) {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, clipWidth, GameState.screenHeight);
			g.drawImage(effectImages[0], viewX, viewY, Graphics.HCENTER
					| Graphics.VCENTER);
		} else if (lastKeyCode == 1) {
			g.setColor(0x000000);
			g.fillRect(0, 0, clipWidth, GameState.screenHeight);
			// Language phase: the bracketed heading 20 pixels above centre, then the current code
			// between arrows.
			TextLayout.drawText(g,
					new StringBuffer().append("[").append(
							readString(15)).append("]")
							.toString(), viewX, viewY - 20,
					Graphics.HCENTER | Graphics.TOP, 0);
			TextLayout.drawText(g, new StringBuffer().append("<< ").append(
					GameState.languageCodes[GameState.language]).append(" >>")
					.toString(), viewX, viewY, Graphics.HCENTER
					| Graphics.TOP, 0);
			canvas.drawBar(g, 0, 0, true);
		} else if (lastKeyCode == 2) {
			g.setColor(0x000000);
			g.fillRect(0, 0, clipWidth, GameState.screenHeight);
			// Prompt lines are drawn 15 pixels apart, starting 10 pixels above centre.
			for (int index = 0; index < labels.length; ++index) {
				TextLayout.drawText(g, labels[index], viewX, viewY
						- 10 + (index * 15), Graphics.HCENTER
						| Graphics.TOP, 0);
			}
			canvas.drawBar(g, 3, 0, true);
			canvas.drawBar(g, 4, 2, false);
		}
	}

	private void handleInput() {
		// Phase 3 is the intro screen and phase 4 the main menu; other phases take no input here.
		switch (bgOffsetX) {
		case 3:
			if (!Engine.musicEnabled) {
				GameState.playScene(16, true);
			}
			if (canvas.isPressed(16)) {
				startGame2();
			}
			break;
		case 4:
			GameState.hudMode = 1;
			if (canvas.isPressed(1)) {
				bgOffsetY -= 1;
				// Up from the first row wraps to the last and down from the last to the first;
				// with six labels, row 0 goes up to row 5.
				if (bgOffsetY < 0) {
					bgOffsetY = labels.length - 1;
				}
				GameState.playSound(0);
			} else if (canvas.isPressed(2)) {
				bgOffsetY += 1;
				if (bgOffsetY >= labels.length) {
					bgOffsetY = 0;
				}
				GameState.playSound(0);
			} else if (canvas.isPressed(16)) {
				GameState.playSound(1);
				// The row index and its label go to selectMenuItem, so the labels order from
				// enterScreen fixes which action each row runs.
				notifyMenu(null, bgOffsetY, labels[bgOffsetY], 0);
			}
			break;
		}
		canvas.clearKeys();
	}

	private void paintMenu(Graphics graphics) {
		switch (bgOffsetX) {
		case 1:
		case 2:
		case 3: {
			// Phases 1 and 2 become 3 on the first paint, so the checks below always see 3.
			bgOffsetX = 3;
			if (introFrames < 6) {
				introFrames += 1;
			}
			if (bgOffsetX == 3)
				graphics.drawImage(background, viewX, 0,
						Graphics.HCENTER | Graphics.TOP);

			if (bgOffsetX == 3) {
				// blinkCounter cycles 1, 2, 0 and the prompt is hidden on 0, so it shows two
				// frames in three.
				blinkCounter = (blinkCounter + 1) % 3;
				if (blinkCounter != 0) {
					TextLayout.drawText(graphics, introText, viewX, clipHeight
							- (viewY / 3), Graphics.HCENTER
							| Graphics.TOP, 0);
				}
			}
			return;
		}
		case 4: {

			// The six strips tile 35 pixels apart from the top, covering 210 pixels.
			for (int index = 0; index < cachedImages.length; index++)
				graphics.drawImage(cachedImages[index], 0, index * 35,
						Graphics.TOP | Graphics.LEFT);

			int y2 = viewY;
			// The highlight is a 120 by 15 box centred on viewX with a white frame one pixel
			// outside it; row 2 starts at viewY - 60 + 40 - 1.
			if (isSoundOn) {
				for (int index = 0; index < labels.length; ++index) {
					if (index == bgOffsetY) {
						graphics.setColor(33, 56, 140);
						graphics.fillRect(viewX - 60, y2 - 60 + (index * 20)
								- 1, 120, 15);
						graphics.setColor(0xFFFFFF);
						graphics.drawRect(viewX - 60 - 1, y2 - 60
								+ (index * 20) - 1 - 1, 121, 16);
					}
					TextLayout.drawText(graphics, labels[index], viewX, y2 - 60
							+ (index * 20), Graphics.HCENTER
							| Graphics.TOP, 0);
				}
			}
			break;
		}
		}
	}

	/**
	 * Frees shop resources from memory.
	 * 
	 * @param stateout
	 *            Sub state whose resources are freed, -1 for all.
	 * @param ichose
	 *            Whether an exit is requested.
	 * @param state
	 *            Action stored when an exit is requested.
	 */
	private void despawnTarget(int stateout, boolean ichose, int state) {
		// Modes -1 and 3 clear every shop field and set fadeLevel to -1; 0 and 1 drop only the
		// focused item, list and cursor; 2 drops the aqua images and shop units.
		switch (stateout) {
		case -1:
		case 3: {
			aquaImages = null;
			enableImages = null;
			canMoveUp = false;
			canMoveDown = false;
			canMoveLeft = false;
			canMoveRight = false;
			shweFlage = false;
			cachedTexts = null;
			focusItem = null;
			itemList = null;
			cursorImage = null;
			bagList = null;
			enemyUnits = null;
			carried = null;
			inSlots = false;
			fadeLevel = -1;
			break;
		}
		case 0:
		case 1: {
			focusItem = null;
			itemList = null;
			cursorImage = null;
			break;
		}
		case 2: {
			aquaImages = null;
			enemyUnits = null;
			break;
		}
		}
		exitRequested = ichose;
		if (exitRequested)
			pendingAction = state;
		System.gc();
	}

	/**
	 * Loads the shop images; in mode 4 also sets up the shop items and
	 * collects the carried items of kind 8.
	 */
	private void loadShopImages(int mode) {
		// The nine images are loaded anew on every call, replacing any earlier array.
		aquaImages = new Image[9];

		this.loadImageRange(aquaImages, "/i/aqua.dat",
				Renderable.timeTable, 11, 19);

		if (mode == 4) {
			damageDealt = 0;
			damageTaken = 0;
			inSlots = false;
			gridCols = 6;
			enemyUnits = new Item[5];
			// The loop below gives each of the first five created items one of five loaded images,
			// so Item.create must return at least five.
			enemyUnits = Item.findMatching(3, 8, -1, -1, false);
			Image[] images;
			this.loadImageRange(images = new Image[5], Renderable.dataPaths[1],
					Renderable.scoreSteps, 4, 8);
			for (int i = 0; i < images.length; i++) {
				enemyUnits[i].image = images[i];
			}
			// carried is rebuilt on each mode 4 call from the kind 8 entries of the item list.
			carried = new Vector(12, 0);
			for (int i = 0; i < PlayerState.getItemList().size(); i++) {
				Item item = PlayerState.getItemAt(i);
				if (item.type == 8) {
					carried.addElement(item);
				}
			}
		}
	}

}
