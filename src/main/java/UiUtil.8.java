/*
 * Runs a timed directional-press minigame and builds several MenuPanel screens. updateBall is
 * called once per frame. It opens a press window after phaseLimit ms and moves focusItem along the
 * current direction bit. Every maxPower ms it closes the round, counts an unanswered window as a
 * miss, and ends the contest once hits reach accelDistance or misses reach decelDistance.
 * handleKeyAction grades a press made while the window is open and records the result in
 * effectSlots; it shares gaugePhase, hasSpin and the hit and miss counters with updateBall. The
 * other methods lay out panels from PlayerData data and pass them to showMenu.
 */
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class UiUtil extends MenuBase {
	public static boolean paused;
	public static int barWidth;
	public static int barHeight;
	public static int cursorIndex;
	public int angle2 = 0;
	private MenuPanel headerPanel;
	private Vector entities;
	private static int townCursor;
	private Image backgroundImage2;
	private MenuPanel gameScreen;
	private int frameData[][][];
	private Item sprites[];
	private int baseX;
	private int cursorX;
	private int cursorY;
	private int dialogH;
	private int dialogAlpha;
	public int areaW;
	public int areaH;
	private int dialogBaseY;
	private int helpScroll;
	public Item focusItem;
	/**
	 * One marker per graded press: slot[0] is 0 for a hit and 1 for a miss, and slot[1] starts at
	 * 0. A null slot is free.
	 */
	private int effectSlots[][];
	/**
	 * Window state: 0 waiting, 1 open for a press, 2 and 3 the hit and miss grades that
	 * handleKeyAction sets briefly before returning to 0.
	 */
	private int gaugePhase;
	private int phaseTimer;
	private int phaseLimit;
	/**
	 * Set when a press was graded in the current round, so updateBall does not also count a
	 * timeout miss for it.
	 */
	private boolean hasSpin;
	public static int subState;
	/**
	 * Milliseconds elapsed in the current round; the round ends when this reaches maxPower.
	 */
	private int stepsLeft;
	private int maxPower;
	/**
	 * accelStep counts hits toward accelDistance, and decelStep counts misses toward
	 * decelDistance.
	 */
	private int accelDistance;
	private int decelDistance;
	private int accelStep;
	private int decelStep;
	/**
	 * Drift direction as a single bit: 1 lowers posX, 2 raises posX, 4 lowers posY, 8 raises posY,
	 * and 16 leaves the position unchanged.
	 */
	private int direction;
	/**
	 * Bit set of directions the next round may draw. updateBall refills it from fightTable, with
	 * the blocking bit cleared, whenever focusItem reaches a limit.
	 */
	private int allowedDirections;
	private int meterOffsetX;
	private int markerOffsetY;
	private int targetOffsetY;
	private int jumpCount;
	private int zoneTimeLeft;
	private int sinkTimer;
	private int holdTimer;
	/**
	 * Bar widths come from fixed-point values scaled to 44 px per 10000; for example, iconSpeedX
	 * 5000 gives barW 22.
	 */
	private static int barW;
	private static int iconSpeedX;
	private static int accelRate;
	private static int leftBarX;
	private static int leftBarWidth;
	private static int leftBarFill;
	private static int leftBarStep;
	public int tutorialState;
	public static int alertY;
	public MenuPanel backScreen;
	private MenuPanel backButton;
	public MenuPanel heartIcon;
	public MenuPanel ammoIcon;
	public MenuPanel costLabel;
	public MenuPanel bonusLabel;
	public MenuPanel detailLabel;
	public MenuPanel infoPanel;
	private MenuPanel bossIcon;
	private String labels2[];
	private MenuPanel invPanel;
	private MenuPanel buyPanel;
	private MenuPanel buyList;
	private MenuPanel buyDetails;
	private MenuPanel equipPanel;
	private MenuPanel equipList;
	private MenuPanel equipDetails;
	private MenuPanel amountPanel;
	private MenuPanel buildList;
	private int cooldown;
	private int keyBuffer[];
	private MenuPanel dialogMenu;
	private MenuPanel dialogIcon;
	private MenuPanel backButton2;
	public static int highScore;
	public static int loadPercent;

	/**
	 * Advances the minigame by GameCore.frameTime. focusItem must be set; when its category is 3,
	 * the fightTable row comes from sprites[3] instead.
	 */
	private void updateBall() {
		int i;

		if (focusItem.category == 3) {
			i = sprites[3].type;
		} else {
			i = focusItem.type;
		}
		// Waiting phase: once phaseLimit ms have passed, open the press window and restart its
		// timer.
		phaseTimer += GameCore.frameTime;
		if (gaugePhase == 0 && phaseTimer >= phaseLimit) {
			gaugePhase = 1;
			phaseTimer = 0;
			PlayerData.gaugeActive = false;
		}
		// Round end: this block runs once per maxPower ms and returns, so focusItem does not move
		// on that frame.
		if ((stepsLeft += GameCore.frameTime) >= maxPower) {
			// An open window that got no press counts as a miss and widens the miss bar by one
			// accelRate step.
			if (gaugePhase == 1 && !hasSpin) {
				decelStep++;
				barW = (iconSpeedX += accelRate) * 44 / 10000;
			}
			// Enough hits: rank-2 items move on to a follow-up stage with its own timer and random
			// offsets, and other items resolve as outcome 2. Otherwise, enough misses resolves as
			// outcome 3.
			if (accelStep >= accelDistance) {
				if (focusItem.rank == 2) {
					// Zone time defaults to 6000 ms and changes only for the five listed level
					// flags; for example, flag 131072 gives 6500.
					zoneTimeLeft = 6000;
					switch (PlayerData.getLevelFlag()) {
						case 65536:
							zoneTimeLeft = 7000;
							break;
						case 131072:
							zoneTimeLeft = 6500;
							break;
						case 262144:
							zoneTimeLeft = 6000;
							break;
						case 524288:
							zoneTimeLeft = 5500;
							break;
						case 1048576:
							zoneTimeLeft = 5500;
							break;
					}
					jumpCount = 0;
					sinkTimer = holdTimer = 0;
					targetOffsetY = MenuBase.random(-40, 21);
					// meterOffsetX points back toward the screen centre, and markerOffsetY takes the opposite
					// sign to targetOffsetY.
					meterOffsetX = focusItem.posX >= centerX ? -50 : 50;
					markerOffsetY = targetOffsetY >= 0 ? MenuBase.random(-50, -20) : MenuBase.random(20, 51);
					subState = 1;
				} else {
					subState = 2;
					resolveShot();
				}
			} else if (decelStep >= decelDistance) {
				subState = 3;
				resolveShot();
			}
			// Reset the window and gauge for the next round; gaugeMax becomes the full window
			// length.
			hasSpin = false;
			phaseTimer = 0;
			gaugePhase = 0;
			PlayerData.gaugeValue = 0;
			PlayerData.gaugeMax = phaseLimit;
			PlayerData.gaugeActive = false;
			if (tutorialState == 13) {
				direction = 2;
			} else if (tutorialState == 14) {
				// In forced modes 14 and 15 the direction is set only after enough presses have
				// raised helpScroll. Otherwise the previous direction is kept.
				if (helpScroll >= 1) {
					direction = 1;}
			} else if (tutorialState == 15) {
				if (helpScroll >= 2) {
					direction = 16;}
			} else {
				// pick a random direction bit that allowedDirections allows
				do {
					// The loop ends only when a drawn bit is in allowedDirections, so that set
					// must hold at least one bit the draw can produce.
					direction = 1 << MenuBase.random(0, 4);
				} while ((allowedDirections & direction) != direction);
			}
			stepsLeft = 0;
			return;
		}
		// Outside mode 99 the row used below is fightTable[type]; in mode 99 it is
		// fightTable[type - 1].
		if (PlayerData.mode != 99) {
			i++;
		}
		// Each frame, posX moves by areaW/500 and posY by areaH/400. With areaW 50000, posX moves
		// 100 per frame and stops 500 short of dialogH/100.
		if (direction == 2) {
			focusItem.posX += areaW / 500;
			if (focusItem.posX >= dialogH / 100 - areaW / 100) {
				focusItem.posX = dialogH / 100 - areaW / 100;
				// At a limit, the next round may draw any direction the row allows except the one
				// that just hit the limit.
				allowedDirections = (fightTable[i - 1][0]) & (~2);
			}
		} else if (direction == 1) {
			focusItem.posX -= areaW / 500;
			if (focusItem.posX <= cursorX + areaW / 100) {
				focusItem.posX = cursorX + areaW / 100;
				allowedDirections = (fightTable[i - 1][0]) & (~1);
			}
		} else if (direction == 4) {
			focusItem.posY -= areaH / 400;
			if (focusItem.posY <= cursorY) {
				focusItem.posY = cursorY;
				allowedDirections = (fightTable[i - 1][0]) & (~4);
			}
		} else if (direction == 8) {
			focusItem.posY += areaH / 400;
			if (focusItem.posY >= cursorY + dialogAlpha / 100) {
				focusItem.posY = cursorY + dialogAlpha / 100;
				allowedDirections = (fightTable[i - 1][0]) & (~8);
			}
		} else if (direction == 16) {
			// Direction 16 never moves, so its bit is cleared at once and the next round draws
			// another direction.
			allowedDirections = ((fightTable[i - 1][0]) & (~0x10));
		}
	}

	/**
	 * Grades key code i. The target point j,k reads PlayerData.targetOffsets[targetIndex - 5], so
	 * targetIndex must be at least 5.
	 */
	private void handleKeyAction(int i) {
		int j = 0;
		int k = 0;
		int l = 0;

		j = PlayerData.originX + PlayerData.targetOffsets[PlayerData.targetIndex - 5][0] + PlayerData.offsetX;
		k = PlayerData.originY + PlayerData.targetOffsets[PlayerData.targetIndex - 5][1] + PlayerData.offsetY;
		l = areaW / 500;
		int stepY = areaH / 500;
		// Input counts only while the gauge is open (phase 1). gaugePhase is reset to 0 at the end, so
		// a second press in the same window is ignored.
		if ((gaugePhase) != 1) {
			return;
		}
		PlayerData.gaugeActive = true;
		PlayerData.gaugeValue = 0;
		PlayerData.pressCount++;
		// The tenth press forces outcome 3, but grading of this same press still continues below.
		if (PlayerData.pressCount >= 10) {
			PlayerData.pressCount = 10;
			PlayerData.gaugeActive = false;
			subState = 3;
			resolveShot();
		}
		// pressColor moves from white toward red by 10 per press, reaching 100 at the cap.
		PlayerData.pressColor = MenuPanel.blendColor(0xffffff, true, 0xff0000, PlayerData.pressCount * 10);
		if ((tutorialState == 14 && i == 4) || (tutorialState == 15 && i == 8)) {
			helpScroll++;
		}
		// Each direction has one matching key. A match is a hit (phase 2) that nudges focusItem
		// toward j,k, and any other key is a miss (phase 3). Some moves use half a step; here posX
		// rises by a full step but falls by half.
		if (i == 8 && direction == 1) {
			if (focusItem.posX < j) {
				focusItem.posX += l;
			} else if (focusItem.posX > j) {
				focusItem.posX -= l >> 1;
			}
			if (focusItem.posY < k) {
				focusItem.posY += stepY;
			} else if (focusItem.posY > k) {
				focusItem.posY -= stepY;
			}
			gaugePhase = 2;
		} else if (i == 4 && direction == 2) {
			if (focusItem.posX < j) {
				focusItem.posX += l >> 1;}
			else if (focusItem.posX > j) {
				focusItem.posX -= l;}
			if (focusItem.posY < k) {
				focusItem.posY += stepY;
			} else if (focusItem.posY > k) {
				focusItem.posY -= stepY;
			}
			gaugePhase = 2;
		} else if (i == 1 && direction == 8) {
			if (focusItem.posX < j) {
				focusItem.posX += l >> 1;
			} else if (focusItem.posX > j) {
				focusItem.posX -= l >> 1;
			}
			if (focusItem.posY < k) {
				focusItem.posY += stepY;
			} else if (focusItem.posY > k) {
				focusItem.posY -= stepY;
			}
			gaugePhase = 2;
		} else if (i == 2 && direction == 4) {
			if (focusItem.posX < j) {
				focusItem.posX += l >> 1;
			} else if (focusItem.posX > j) {
				focusItem.posX -= l >> 1;
			}
			if (focusItem.posY < k) {
				focusItem.posY += stepY >> 1;
			} else if (focusItem.posY > k) {
				focusItem.posY -= stepY >> 1;
			}
			gaugePhase = 2;
		} else if (i == 16 && direction == 16) {
			gaugePhase = 2;
		} else {
			gaugePhase = 3;
		}
		// These widths use leftBarFill and iconSpeedX before this press changes them. leftBarX
		// makes the left bar grow leftward from baseX - 12; for example, leftBarFill 5000 gives
		// width 22 and x = baseX - 34.
		barW = iconSpeedX * 44 / 10000;
		leftBarWidth = leftBarFill * 44 / 10000;
		leftBarX = baseX - 12 - leftBarWidth;
		if (gaugePhase == 2) {
			// Both counters stop at their limits, and dialogBaseY keeps the last grade: 1 for a
			// hit, 2 for a miss.
			if (accelStep < accelDistance) {
				accelStep++;
				leftBarFill += leftBarStep;
			}
			dialogBaseY = 1;
		} else if (gaugePhase == 3) {
			if (decelStep < decelDistance) {
				decelStep++;
				iconSpeedX += accelRate;
			}
			dialogBaseY = 2;
		}
		// Marks the round as answered, so updateBall adds no timeout miss when the round ends.
		hasSpin = true;
		phaseTimer = 0;
		// store the result in the first free effect slot
		for (int j2 = 0; j2 < effectSlots.length; j2++) {
			if (effectSlots[j2] != null) {
				continue;
			}
			effectSlots[j2] = new int[2];
			// gaugePhase - 2 turns a hit into 0 and a miss into 1. If every slot is taken, the
			// result is not stored.
			effectSlots[j2][0] = gaugePhase - 2;
			effectSlots[j2][1] = 0;
			break;
		}
		gaugePhase = 0;
	}

	/**
	 * Builds screen i. Mode 0 holds a tab bar, three text labels and two item panels, 1 a unit
	 * list, and 2 a task list; all three go inside backScreen, which is shown with child 1
	 * selected. Mode 3 builds a centred command menu and shows it directly.
	 */
	public final void buildMenu(int i) {
		if (labels2 == null) {
			labels2 = new String[] { getText(121), getText(122), getText(123) }; }
		backScreen = null;
		GameCore.resetKeys();
		try {
			if (i != 3) {
				backScreen = new MenuPanel(0, 3 | 0xc);
			}
			if (i == 0) {
				backButton = new MenuPanel(4, 3 | 0xc);
				ammoIcon = new MenuPanel(21, 3 | 0xc);
				costLabel = new MenuPanel(22, 3 | 0xc);
				bonusLabel = new MenuPanel(22, 3 | 0xc);
				detailLabel = new MenuPanel(22, 3 | 0xc);
				heartIcon = new MenuPanel(23, 3 | 0xc);
				backButton.setTitles(labels2, barWidth, -1, 0, true);
				ammoIcon.setStatus(PlayerData.getStatus(), 0);
				heartIcon.setItems(PlayerData.getInventory());
				// Each text label gets a third of the height left after the tab bar, ammo panel
				// and inventory panel; for example, barHeight 200 with panels totalling 140 gives
				// 20 each.
				int i2 = (barHeight - (this.backButton.height + this.ammoIcon.height + this.heartIcon.height)) / 3;
				int j2 = barWidth;
				costLabel.setText(PlayerData.getCostText(), (String[]) null, j2, i2);
				bonusLabel.setText(PlayerData.getBonusText(), (String[]) null, j2, i2);
				detailLabel.setText(PlayerData.getDetailText(), (String[]) null, j2, i2);
				int i3 = contentTop + backButton.height;
				backScreen.add(backButton, centerX, contentTop, 1);
				int k2 = contentLeft;
				backScreen.add(costLabel, k2, i3, 0);
				i3 += costLabel.height;
				backScreen.add(bonusLabel, k2, i3, 0);
				i3 += bonusLabel.height;
				backScreen.add(detailLabel, k2, i3, 0);
				i3 += detailLabel.height;
				// ammoIcon is then resized to fill whatever the stacked labels leave of
				// viewHeight.
				ammoIcon.height = viewHeight - backButton.height - costLabel.height * 3 - heartIcon.height;
				backScreen.add(ammoIcon, centerX, i3, 1);
				i3 += ammoIcon.height;
				backScreen.add(heartIcon, centerX, i3, 1);
				ammoIcon.select(0, true);
				heartIcon.select(0, true);
				backScreen.focusIndex = 5;
				backScreen.disabled = false;
			} else if (i == 1) {
				// Modes 1 and 2 reuse backButton, which only mode 0 creates, so mode 0 must have
				// run first; otherwise the resulting exception is swallowed and nothing is shown.
				backScreen = new MenuPanel(0, 3 | 0xc);
				MenuPanel lf = new MenuPanel(24, 3 | 0xc);
				int i2 = barHeight - backButton.height;
				lf.setList(PlayerData.getUnits(), PlayerData.getSelected(), i2);
				backScreen.add(backButton, centerX, contentTop, 1);
				backScreen.add(lf, centerX, contentTop + backButton.height, 1);
			} else if (i == 2) {
				infoPanel = new MenuPanel(1, 0);
				int i2 = barHeight - backButton.height;
				int j2 = PlayerData.taskIds.length;
				String as[] = new String[j2];
				for (int k2 = 0; k2 < PlayerData.taskIds.length; k2++) {
					// Each task name is text 347 plus its id.
					as[k2] = getText(347 + PlayerData.taskIds[k2]); }
				infoPanel.setMenu(as, 0, 0, barWidth, i2, 0, 3);
				backScreen.add(backButton, centerX, contentTop, 1);
				backScreen.add(infoPanel, centerX, contentTop + backButton.height, 1);
			} else if (i == 3) {
				GameCore.resetKeys();
				String[] as = null;
				// menuMode 4 inserts text 11 in second place, giving seven entries instead of six.
				if (menuMode == 4) {
					as = new String[] { getText(8), getText(11), getText(9), getText(10), getText(4), getText(3), getText(12) };
				} else {
					as = new String[] { getText(8), getText(9), getText(10), getText(4), getText(3), getText(12) };
				}
				FontUtil.setFont(1);
				bossIcon = new MenuPanel(1, 0);
				// The menu width is one and a half times the panel's default width.
				bossIcon.setMenu(as, 0, 0, bossIcon.width + (bossIcon.width >> 1), -1, 0, 3);
				bossIcon.setPosition(centerX, centerY, 3);
				bossIcon.select(0, true);
				bossIcon.setParent(this);
				showMenu(bossIcon);
			}
			if (i != 3) {
				backScreen.setParent(this);
				backScreen.select(1, true);
				showMenu(backScreen); }
		} catch (Exception exception) {
			// errors while building the menu are ignored
		}
	}

	// progress text for the task in the given slot
	private String describeItem(int slot) {
		// Columns 5 to 12 of the task row give kind, item id, variant, rank qualifier, target
		// count, and an optional second variant with its own target. An empty slot or a kind other
		// than 1, 2 or 3 yields the empty string.
		if (PlayerData.taskIds[slot] != -1) {
			int kind = PlayerData.taskTable[PlayerData.taskIds[slot]][5];
			int id = PlayerData.taskTable[PlayerData.taskIds[slot]][6];
			int variant = PlayerData.taskTable[PlayerData.taskIds[slot]][7];
			int qualifier = PlayerData.taskTable[PlayerData.taskIds[slot]][8];
			int maxCount = PlayerData.taskTable[PlayerData.taskIds[slot]][9];
			int count = 0x0;
			int altVariant = PlayerData.taskTable[PlayerData.taskIds[slot]][10];
			int altMaxCount = PlayerData.taskTable[PlayerData.taskIds[slot]][12];
			int altCount = 0x0;
			if (altVariant == -1) {
				altCount = -1;
			}
			// Kinds 1 and 2 count units whose category equals the kind and whose variant matches;
			// qualifier -1 accepts any rank. The count is capped, so 5 matching units against a
			// target of 3 read 3/3.
			if (kind == 1 || kind == 2) {
				Vector vector = PlayerData.getUnits();
				for (int i = 0; i < vector.size(); i++) {
					Item item = (Item) vector.elementAt(i);
					if (kind == item.category && variant == item.variant) {
						if (qualifier == -1 || qualifier == item.rank) {
							count++;
						}
					}
				}
				if (count >= maxCount) {
					count = maxCount;}
				if (qualifier != -1) {
					// The name text is variant plus 168 for kind 1 or plus 197 for kind 2; a
					// qualifier puts rank text 151 plus qualifier in front of it.
					return "\\" + getText(867) + ":" + "\\" + getText(151 + qualifier) + " " + getText(variant + ((kind ==1) ? 168 : 197)) + " " + count + "/" + maxCount;
				}
				return "\\" + getText(867) + ":" + "\\" + getText(variant + ((kind == 1) ? 168 : 197)) + " " + count + "/" + maxCount;
			}
			if (kind == 3) {
				Vector vector = PlayerData.getInventory();
				for (int i = 0; i < vector.size(); i++) {
					Item item = (Item) vector.elementAt(i);
					if (id == item.type && variant == item.variant) {
						// Types 9 and 5 take the matching item's amount instead of counting one
						// per item.
						if (item.type == 9 || item.type == 5) {
							count = item.amount;}else {count++;}
					}
					if (id == item.type && altVariant == item.variant) {
						altCount++;}
					// The caps are applied on every pass, so neither count can exceed its target.
					if (count >= maxCount) {
						count = maxCount;}
					if (altCount >= altMaxCount) {
						altCount = altMaxCount;
					}
				}
				int nameBase = 0;
				// nameBase picks the text block for the item id; ids not listed leave it at 0.
				switch (id) {
					default:
						break;
					case 1:
						nameBase = 247;
						break;
					case 2:
						nameBase = 258;
						break;
					case 3:
						nameBase = 270;
						break;
					case 4:
						nameBase = 280;
						break;
					case 5:
						nameBase = 290;
						break;
					case 6:
						nameBase = 332;
						break;
					case 7:
						nameBase = 302;
						break;
					case 8:
						nameBase = 307;
						break;
					case 9:
						nameBase = 312;
						break;
				}
				if (altVariant == -1) {
					return "\\" + getText(867) + ":" + "\\" + getText(nameBase + variant) + " " + count + "/" + maxCount;
				}
				// A second variant is appended after another backslash, with its own count and
				// target.
				return "\\" + getText(867) + ":" + "\\" + getText(nameBase + variant) + " " + count + "/" + maxCount + "\\" + getText(nameBase + altVariant) + " " + altCount + " / " + altMaxCount;
			}}
		return "";
	}

	/**
	 * Sets lf.items to entry i's name plus an optional bonus line, or to null when i is past the
	 * end. Bonus type 3 shows statNames[0] with the bonus in brackets, and type 4 shows statName
	 * with a plus sign. Other types, or a bonus of 0 or less, give no second line.
	 */
	public final void setItemLabel(MenuPanel lf, Vector vector, int i) {
		Item item = null;
		if (vector.size() > i) {
			item = (Item) vector.elementAt(i);}
		if (item != null) {
			lf.items = new String[2];
			lf.items[0] = item.name;
			if (item.bonus > 0) {
				if (item.bonusType == 3) {
					lf.items[1] = new StringBuffer().append(GameCore.statNames[0]).append("(").append(item.bonus).append(")").toString();
				} else if (item.bonusType == 4) {
					lf.items[1] = new StringBuffer().append(GameCore.statName).append("(+").append(item.bonus).append(")").toString();
				} else {
					lf.items[1] = null; }} else {lf.items[1] = null;}
		} else {lf.items = null;}

	}

	/**
	 * Builds the shop screen inside invPanel under gameScreen: tabs from texts 869 to 875, items
	 * 42 to 47 with icons 66 to 71, a detail box for the first item, the inventory panel, and text
	 * labels. The icon loop needs createRange to return at least six items.
	 */
	private void buildShopMenu() {
		labels2 = getTexts(869, 875);
		detailLabel = null;
		heartIcon = null;
		invPanel = new MenuPanel(0, 3 | 0xc);
		buyPanel = new MenuPanel(4, 3 | 0xc);
		buyList = new MenuPanel(25, 3 | 0xc);
		buyDetails = new MenuPanel(3, 3 | 0xc);
		heartIcon = new MenuPanel(23, 3 | 0xc);
		costLabel = new MenuPanel(22, 3 | 0xc);
		detailLabel = new MenuPanel(22, 3 | 0xc);
		Item[] items = Item.createRange(42, 47, false);
		Image[] images = new Image[6];
		loadImages(images, Assets.imagePacks[1], Assets.imageTable, 66, 71);
		for (int j = 0; j < images.length; j++) {
			items[j].icon = images[j];}
		buyPanel.setTitles(labels2, barWidth, -1, 0, true);
		buyList.setEntries(items);
		heartIcon.setItems(PlayerData.getInventory());
		costLabel.setText(PlayerData.getCostText(), (String[]) null, barWidth, FontUtil.lineHeight + (GameCore.padding * 2));
		detailLabel.setText(PlayerData.getDetailText(), (String[]) null, barWidth, FontUtil.lineHeight + (GameCore.padding * 2));
		int i2 = 1;
		// Screens at least 160 tall reserve room for two text rows instead of one.
		if (GameCore.screenHeight >= 160) {
			i2 = 2;}
		// j2 is the height left for the list and detail box after the tab bar, inventory panel and
		// one or two text rows; the detail box gets j2 minus the list height.
		int j2 = barHeight - (buyPanel.height + heartIcon.height + costLabel.height * i2);
		int k2 = contentTop + buyPanel.height;
		buyDetails.setText((String[]) null, buildInfoLines(items[0]), barWidth, j2 - buyList.height);
		invPanel.add(buyPanel, centerX, contentTop, 1);
		invPanel.add(buyList, centerX, k2, 1);
		invPanel.add(buyDetails, centerX, k2 + buyList.height, 1);
		k2 += j2;
		invPanel.add(heartIcon, centerX, k2, 1);
		k2 += heartIcon.height;
		if (GameCore.screenHeight >= 160) {
			invPanel.add(costLabel, centerX, k2, 1);
			k2 += costLabel.height;
		}
		invPanel.add(detailLabel, centerX, k2, 1);
		invPanel.setParent(gameScreen);
		invPanel.select(1, true);
		heartIcon.select(0, true);
		invPanel.focusIndex = 1;
		invPanel.disabled = false;
		showMenu(invPanel);
		}

	/**
	 * Values 1, 4, 8 and 16 build a grid screen from frameData and the units, 2 builds the
	 * equipment shop, and any other value shows nothing.
	 */
	public final void showStateMenu(int i) {
		switch (i) {
			case 1:
			case 4:
			case 8:
			case 16:
				amountPanel = new MenuPanel(0, 3 | 0xc);
				buildList = new MenuPanel(26, 3 | 0xc);
				detailLabel = new MenuPanel(22, 3 | 0xc);
				detailLabel.setText(PlayerData.getDetailText(), (String[]) null, barWidth, FontUtil.lineHeight + (GameCore.padding * 2));
				// The grid takes the height above the detail label, which sits at the bottom of
				// barHeight; its third argument is keyBuffer at townCursor.
				buildList.setGrid(frameData, cooldown, keyBuffer[townCursor], PlayerData.getUnits(), barHeight - detailLabel.height, 0, 0);
				int j = contentTop + (barHeight - detailLabel.height);
				amountPanel.add(buildList, centerX, contentTop, 1);
				amountPanel.add(detailLabel, centerX, j, 1);
				amountPanel.setParent(gameScreen);
				buildList.select(0, true);
				amountPanel.select(1, true);
				showMenu(amountPanel);
				break;
			case 2:
				detailLabel = null;
				heartIcon = null;
				equipPanel = new MenuPanel(0, 3 | 0xc);
				equipList = new MenuPanel(25, 3 | 0xc);
				equipDetails = new MenuPanel(3, 3 | 0xc);
				heartIcon = new MenuPanel(23, 3 | 0xc);
				costLabel = new MenuPanel(22, 3 | 0xc);
				detailLabel = new MenuPanel(22, 3 | 0xc);
				Item[] items = Item.createRange(102, 110, false);
				Image[] images = new Image[9];
				loadImages(images, Assets.imagePacks[1], Assets.imageTable, 33, 41);
				for (int l = 0; l < images.length; l++) {
					items[l].icon = images[l];}
				// Unless flags[16] is 3, the last three of the nine items are dropped, and the
				// rest have amount reset to baseAmount.
				if (PlayerData.flags[16] != 3) {
					Item[] items1 = new Item[items.length - 3];
					for (int k = 0; k < items1.length; k++) {
						items1[k] = items[k];
						items1[k].amount = items1[k].baseAmount;}
					items = items1;
				}
				equipList.setEntries(items);
				heartIcon.setItems(PlayerData.getInventory());
				costLabel.setText(PlayerData.getCostText(), (String[]) null, barWidth, FontUtil.lineHeight + (GameCore.padding * 2));
				detailLabel.setText(PlayerData.getDetailText(), (String[]) null, barWidth, FontUtil.lineHeight + (GameCore.padding * 2));
				// k2 is the height for the list and details once the inventory panel and one label
				// row are reserved.
				int k2 = barHeight - (heartIcon.height + costLabel.height);
				int i3 = contentTop;
				// The first item's details join its name, text 321 plus its variant, and its stat
				// bonus with backslashes. Screens 159 or taller add a stat line, and the result is
				// wrapped to width 126.
				String s = new StringBuffer().append(items[0].name).append("\\").append(getText(321 + items[0].variant)).append(" (").append(GameCore.statName).append("+").append(items[0].bonus).append(")").toString();
				if (GameCore.screenHeight >= 159) {
					s = new StringBuffer().append(s).append("\\").append(getText(852)).append(":").append(items[0].stat).toString();}
				String as[] = wrapText(s, 126, 1);
				equipDetails.setText((String[]) null, as, barWidth, k2 - equipList.height);
				equipPanel.add(equipList, centerX, i3, 1);
				equipPanel.add(equipDetails, centerX, i3 + equipList.height, 1);
				i3 += k2;
				equipPanel.add(heartIcon, centerX, i3, 1);
				i3 += heartIcon.height;
				equipPanel.add(detailLabel, centerX, i3, 1);
				equipPanel.setParent(gameScreen);
				equipPanel.select(1, true);
				heartIcon.select(0, true);
				equipPanel.focusIndex = 0;
				equipPanel.disabled = false;
				showMenu(equipPanel);
				break;
		}
	}

	/**
	 * Shows a dialog over lf: a header panel centred in a band as tall as backgroundImage2, and
	 * below it a text box 4 narrower than the view that fills the rest of the height. Dialog text
	 * 0 is wrapped to 10 less than the box width, and backgroundImage2 must be loaded before the
	 * call.
	 */
	private void showHeaderMenu(MenuPanel lf) {
		dialogMenu = new MenuPanel(0, 3 | 0xc);
		dialogIcon = new MenuPanel(28, 3 | 0xc);
		backButton2 = new MenuPanel(3, 3 | 0xc);
		int j = backgroundImage2.getHeight() + 2;
		int k = viewWidth - 4;
		int i2 = viewHeight - backgroundImage2.getHeight() - 4;
		dialogIcon.setHeader(PlayerData.headerData, 0, backgroundImage2.getHeight());
		backButton2.setText((String[]) null, wrapText(getDialogText(0), k - 10, 1), k, i2);
		dialogMenu.add(dialogIcon, centerX, backgroundImage2.getHeight() >> 1, 3);
		dialogMenu.add(backButton2, centerX, j, 17);
		dialogMenu.setParent(lf);
		showMenu(dialogMenu);
	}


}
