/*
 * Runs and draws one play screen, driven by the phase field. updateDeath is the per-frame step: it
 * advances the tutorial hints in updateState, then the six slot timers, a one-shot timer, the
 * flash and idle-animation timers, and then the handler for the current phase. drawCredits paints
 * the tiled background, any active flash, the scene from PlayerData, and the HUD for the current
 * phase. Many fields are static, so their values are shared by every instance. updateFlash writes
 * the flash fields that drawCredits reads. release resets the session to phase 0, and
 * releaseResources drops images and panels and resets timers.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Inherits the screen size and centre, text lookup, random ranges and panel helpers that the
 * methods below use without qualification.
 */
public final class UiUtil extends MenuBase {
	/**
	 * Wrap width passed to setTextWrapped for the subState 3 dialog.
	 */
	public static int barWidth;

	public static int globalMode;

	public int portraitId = 0;

	private Image backImage;

	private MenuPanel headerPanel, bottomButton;

	public int bestScore, bestLevel, bestTime, bestCombo, gameMode;

	private static Image[] borderImages;

	private static Image cursorImage2;

	private int[][] bodyRects;
	private int[][] cellFlags;

	private static boolean flashActive;

	private static int buttonOffsetX, buttonOffsetY;

	private static Image flashImage, logoBack;

	/**
	 * When drawn, each pair is offset by cursorX - 12 and cursorY - 15 to give the top-left of a
	 * 25x15 clip.
	 */
	private static int[] schoolFishPositions = new int[6];

	/**
	 * When updateFlash places fish, it forces at least one of these three flags to true.
	 */
	private static boolean[] schoolFishVisible = new boolean[3];

	/**
	 * flashTimer adds up frameTime against flashDuration. A flashStage of zero or less ends an
	 * active flash early. updateFlash sets the stage to 2 or 4, and drawCredits sets it to -1.
	 */
	private static int flashTimer, flashDuration, flashStage;

	private static boolean flashMissed, quitRequested;

	private static int[][] fishPositions = new int[6][2];

	/**
	 * Once a slot is true, updateDeath stops running that slot's timer.
	 */
	private static boolean[] buttonHeld = new boolean[6];

	private static int[] coolDownTimers = new int[6];

	/**
	 * Per-slot countdowns in frameTime units, where zero means the timer is not armed yet.
	 */
	private int[] speeds;

	/**
	 * Same convention as speeds: zero means not armed, and the next update draws a new delay.
	 */
	private int nextFishTime;

	private Item[] sprites, bullets;
	private static Item[] effects = new Item[10];

	private static Image[] barImages;

	private static boolean introDone;

	private static int blinkStep;

	private static Image[] bubbleImages;

	private Image cursorImage3;

	private Image[] arrowFrames;

	private int baseX, baseY;

	private Image bobImage;
	private Image arrowImage2;
	public int phase;
	private int cursorX, cursorY;
	public int areaW, areaH;
	private int bobFrame;
	public static int[][] colorTable;
	private int aimColumn;
	private boolean flying;

	private int castX, castY;
	private static boolean biteStarted;

	private boolean strikeWindowOpen;

	private int barStyle;

	private int bonusTimer2;

	public Item focusItem;

	/**
	 * Each non-null entry holds a value for drawBox and a rise offset. drawCredits raises the
	 * entry by 10 on each draw and clears it at 50.
	 */
	private int[][] effectSlots;

	public static int subState;

	/**
	 * Holds a single value of 1, 2, 4, 8 or 16. drawCredits and the tutorial steps each compare
	 * against one of these.
	 */
	private int direction;

	private int meterOffsetX, markerOffsetY;

	private int targetOffsetY;

	private int zoneTimeLeft;

	/**
	 * Right-hand gauge geometry passed to drawBevelLines in phase 7. leftBarX, gaugeY and
	 * leftBarWidth below are the left-hand counterpart.
	 */
	private static int barX, barY, barW;

	private static int leftBarX, gaugeY, leftBarWidth;

	public static int hitCountA, hitCountB;

	private static Image backgroundImage3;

	public MenuPanel dialog;

	public int tutorialState;

	public boolean busy;

	private int animFrame, animCounter, nextAnimAt, animTicks;

	public static int alertX, alertY;

	public MenuPanel backScreen;
	private MenuPanel backButton;
	public MenuPanel heartIcon;
	public MenuPanel ammoIcon;
	public MenuPanel costLabel;
	public MenuPanel bonusLabel;
	public MenuPanel detailLabel;
	private MenuPanel bossIcon;

	private String[] labels2;
	private MenuPanel backButton2;

	/**
	 * Drops references to images, sprites and panels and resets the timers, so the next load
	 * starts from empty state. System.gc() only asks the VM to collect them.
	 */
	private void releaseResources() {
		colorTable = null;
		effectSlots = null;

		PlayerData.releaseImages();
		borderImages = null;

		flashImage = logoBack = cursorImage2 = null;

		sprites = bullets = null;
		// Only effect slots 0, 1, 2 and 9 are cleared, so the other slots keep their references.
		effects[0] = effects[1] = effects[2] = effects[9] = null;
		barImages = null;
		bubbleImages = null;
		cursorImage3 = null;
		arrowFrames = null;

		bobImage = arrowImage2 = null;

		// With both values at zero and the flash inactive, updateFlash starts a new flash on the
		// first update with a positive frameTime, because flashTimer > flashDuration then holds.
		flashTimer = flashDuration = 0;
		quitRequested = false;
		speeds = null;
		nextFishTime = 0;
		strikeWindowOpen = false;

		bodyRects = cellFlags = null;

		bossIcon = null;
		labels2 = null;
		backButton = null;
		ammoIcon = heartIcon = backScreen = costLabel = bonusLabel = detailLabel = null;
		backImage = null;

		System.gc();
	}

	// Steps through the tutorial hints, opening the next one once its condition is met
	private void updateState() {

		// Case 19 writes 99 as the finished marker. Returning here skips every hint and also the
		// subState 3 dialog further down.
		if (PlayerData.tutorialStep == 99) {
			tutorialState = 18;
			backgroundImage3 = null;
			return;
		}

		// Three text lines plus 6 pixels give w. For example, fontHeight 12 and lineGap 2 give (12
		// + 2) * 3 + 6 = 48. x is screenHeight minus w and y is screenWidth, and all three go to
		// createMenuItem.
		int y = screenWidth,
			w = ((FontUtil.fontHeight + GameCore.lineGap) * 3) + 6,
			x = screenHeight - w;
		switch (tutorialState) {
			// Case 0 opens the dialog but leaves tutorialState unchanged. States 1 to 4 have no
			// case and fall to default.
			case 0: {
				dialog = createDialog(null, getText(112), centerY, 16777215, this);
				dialog.selectedIndex = 1;
				break;
			}
			case 5: {
				// Each hint shows text 797 + tutorialStep and then advances both tutorialStep and
				// tutorialState, so the text index stays in step with the case that shows it.
				dialog = createMenuItem(797 + PlayerData.tutorialStep, null, getText(797 + PlayerData.tutorialStep), backgroundImage3, x, y, w);
				PlayerData.tutorialStep++;
				tutorialState++;
				break;
			}
			case 6: {
				// If getSlots returns null, newPartPicked stays true and the step advances.
				// Otherwise every slot must be non-null.
				boolean newPartPicked = true;
				Item[] items;
				if ((items = PlayerData.getSlots()) != null) {
					for (int i = 0; i < items.length; i++) {
						if (items[i] == null) {newPartPicked = false;}
					}
				}
				if (newPartPicked)
					tutorialState++;
			}
			break;
			case 7: {
				dialog = createMenuItem(797 + PlayerData.tutorialStep, null, getText(797 + PlayerData.tutorialStep), backgroundImage3, x, y, w);
				PlayerData.tutorialStep++;
				tutorialState++;
			}
			break;
			case 8: {
				// Cases 8 to 10 each wait for the phase to reach 1, 2 and then 3. Cases 8 and 9
				// also set busy.
				if (phase == 1) {
					busy = true;
					dialog = createMenuItem(797 + PlayerData.tutorialStep, null, getText(797 + PlayerData.tutorialStep), backgroundImage3, x, y, w);
					PlayerData.tutorialStep++;
					tutorialState++;
				}
			}
			break;
			case 9: {
				if (phase == 2) {
					busy = true;
					dialog = createMenuItem(797 + PlayerData.tutorialStep, null, getText(797 + PlayerData.tutorialStep), backgroundImage3, x, y, w);
					PlayerData.tutorialStep++;
					tutorialState++;
				}
			}
			break;
			case 10: {
				if (phase == 3) {
					dialog = createMenuItem(797 + PlayerData.tutorialStep, null, getText(797 + PlayerData.tutorialStep), backgroundImage3, x, y, w);
					PlayerData.tutorialStep++;
					tutorialState++;
				}
			}
			break;
			case 11: {
				if (biteStarted) {
					dialog = createMenuItem(797 + PlayerData.tutorialStep, null, getText(797 + PlayerData.tutorialStep), backgroundImage3, x, y, w);
					PlayerData.tutorialStep++;
					tutorialState++;
				}
			}
			break;
			case 12: {
				if (!biteStarted && subState == 0 && phase == 7) {
					dialog = createMenuItem(797 + PlayerData.tutorialStep, null, getText(797 + PlayerData.tutorialStep), backgroundImage3, x, y, w);
					PlayerData.tutorialStep++;
					tutorialState++;
				}
			}
			break;
			case 13: {
				// bonusTimer2 keeps growing while this step waits, so the hint needs direction 2
				// and at least 500 frameTime units spent in the step.
				bonusTimer2 += GameCore.frameTime;
				if (direction == 2 && bonusTimer2 >= 500) {
					dialog = createMenuItem(797 + PlayerData.tutorialStep, null, getText(797 + PlayerData.tutorialStep), backgroundImage3, x, y, w);
					PlayerData.tutorialStep++;
					tutorialState++;
				}
			}
			break;
			case 14: {
				if (direction == 1) {
					dialog = createMenuItem(797 + PlayerData.tutorialStep, null, getText(797 + PlayerData.tutorialStep), backgroundImage3, x, y, w);
					PlayerData.tutorialStep++;
					tutorialState++;
				}
			}
			break;
			case 15: {
				if (direction == 16) {
					dialog = createMenuItem(797 + PlayerData.tutorialStep, null, getText(797 + PlayerData.tutorialStep), backgroundImage3, x, y, w);
					PlayerData.tutorialStep++;
					tutorialState++;
				}
			}
			break;
			case 16: {
				// The two checks cannot both fire in one call, because one needs energy of 8 or
				// more and the other needs less. With low energy in subState 1, the step is
				// skipped without a hint.
				if (PlayerData.energy >= 8) {
					dialog = createMenuItem(797 + PlayerData.tutorialStep, null, getText(797 + PlayerData.tutorialStep), backgroundImage3, x, y, w);
					PlayerData.tutorialStep++;
					tutorialState++;
				}
				if (subState == 1 && PlayerData.energy < 8) {
					PlayerData.tutorialStep++;
					tutorialState++;
				}
			}
			break;
			case 17: {
				if (!biteStarted && subState == 1 && phase == 7) {
					dialog = createMenuItem(797 + PlayerData.tutorialStep, null, getText(797 + PlayerData.tutorialStep), backgroundImage3, x, y, w);
					PlayerData.tutorialStep++;
					tutorialState++;
				}
			}
			break;
			case 18: {
				if (!biteStarted && subState == 2) {
					dialog = createMenuItem(797 + PlayerData.tutorialStep, null, getText(797 + PlayerData.tutorialStep), backgroundImage3, x, y, w);
					PlayerData.tutorialStep++;
					tutorialState++;
				}
			}
			break;
			case 19: {
				// tutorialState stays 19 on this call. The next call takes the early return above,
				// which sets it to 18.
				PlayerData.tutorialStep = 99;

				saveSettings();
			}
			break;
			default:
				break;
		}

		// busy makes this dialog open only once per session. release clears busy again. The check
		// does not depend on tutorialState.
		if (!biteStarted && subState == 3 && !busy) {
			busy = true;
			dialog = new MenuPanel(5, 0);
			dialog.setTextWrapped(null, getText(810), barWidth, -1);
			dialog.setPosition(centerX, centerY, 3);
			dialog.scrollbarColor = 16777215;
			dialog.frameColor = 5078174;
			dialog.backgroundColor = 13362422;
			dialog.shadowColor = 1391446;
			dialog.parent = this;
			dialog.selectedIndex = 1;
			openPanel(dialog);
		}
	}

	/**
	 * Runs in a fixed order: tutorial hints first, then timers, then PlayerData.updatePhase with
	 * the phase as it stands before the phase handler can change it.
	 */
	private void updateDeath() {
		updateState();

		for (int i = 0; i < 6; i++) {
			if (!buttonHeld[i]) {
				if (speeds[i] == 0) {
					// Arms an idle slot with a delay between 500 and 12500. A later frame counts
					// it down.
					speeds[i] = randomRange(500, 12500);
				} else {
					speeds[i] -= GameCore.frameTime;
					if (speeds[i] <= 0) {
						speeds[i] = 0;
						int x = randomRange(1, 12);
						int y = randomRange(1, 10);
						// Scales the random steps to percentages of the area. For example, areaW
						// 176 and x = 5 give (880 + 88) / 100 = 9. areaH 200 and y = 3 give 600 /
						// 100 = 6.
						int ax = (x * areaW + (areaW >> 1)) / 100;
						int ay = (y * areaH) / 100;
						fishPositions[i][0] = ax;
						fishPositions[i][1] = ay;

						buttonHeld[i] = true;

						// Placing the slot restarts its cooldown at zero.
						coolDownTimers[i] = 0;
					}
				}
			}
		}
		if (!quitRequested) {
			if (nextFishTime == 0) {
				nextFishTime = randomRange(5000, 12500);
			} else {
				nextFishTime -= GameCore.frameTime;
				if (nextFishTime <= 0) {
					nextFishTime = 0;
					randomRange(1, 12);
					randomRange(1, 10);
					// The quit timer fires only once. While quitRequested is true it is never
					// rearmed, and only releaseResources clears the flag.
					quitRequested = true;
				}
			}
		}
		updateFlash();
		updateAnimTimer();

		PlayerData.updatePhase(phase);
		switch (phase) {
		case 0:
			updateStart();
			break;
		case 1:
			updateAiming();
			break;
		case 2:
			updateShooting();
			break;
		case 3:
			startSession();
			break;
		case 4:
			updateSwing();
			break;
		case 5:
			updateCharge();
			break;
		case 6:
			updateFinish();
			break;
		case 7:
			updateStrike();
			break;
		case 8:
			handleMenuAction();
			break;
		default:
			break;
		}
	}

	// Draws the play screen and the overlay of the current phase
	private void drawCredits(final Graphics g) {
		int h = borderImages[0].getHeight() + borderImages[1].getHeight();
		// tile the background strip down to the bottom of the view
		do {
			// Each pass clips a 10-pixel band at h and draws the image 70 pixels higher, so rows
			// 70 to 79 of the image repeat down the screen. The do-while draws at least one band
			// and stops once h reaches viewHeight + 150.
			g.setClip(0, h, screenWidth, 10);
			g.drawImage(borderImages[0], 0, h - 70, Graphics.TOP | Graphics.LEFT);
			h += 10;
		} while ((h - 150) < GameCore.viewHeight);

		g.setClip(0, 0, screenWidth, screenHeight);
		// Anchor 17 is HCENTER | TOP, and 20 elsewhere is TOP | LEFT.
		g.drawImage(borderImages[0], centerX, borderImages[1].getHeight(), 17);
		g.drawImage(borderImages[1], centerX, 0, 17);
		if (flashActive) {
			int px = buttonOffsetX + cursorX - 13;
			int py = buttonOffsetY + cursorY - 4;
			g.setClip(px, py, 26, 8);
			// flashImage holds six 8-pixel rows, chosen by frameCount % 6. For example, frameCount
			// 14 gives row 2, so the image shifts up 16 pixels.
			g.drawImage(flashImage, px, py - ((GameCore.frameCount % 6) << 3), 20);
			g.setClip(0, 0, screenWidth, screenHeight);
			for (int i = 0; i < schoolFishVisible.length; i++) {
				if (schoolFishVisible[i]) {
					int kx = schoolFishPositions[i << 1] + cursorX - 12;
					int ky = schoolFishPositions[(i << 1) + 1] + cursorY - 15;
					g.setClip(kx, ky, 25, 15);
					// Each fish i has a 50-pixel column holding two 25-pixel frames. (frameCount %
					// 4) >> 1 gives 0, 0, 1, 1, so each frame shows for two frames.
					g.drawImage(logoBack, kx - (50 * i) - (25 * ((GameCore.frameCount % 4) >> 1)), ky, 20);
				}
			}
			g.setClip(0, 0, screenWidth, screenHeight);
		}

		// With no focused item, the scene centres on the cast point.
		if (focusItem == null) {
			PlayerData.drawScene(g, phase, castX, castY);
		} else {
			PlayerData.drawScene(g, phase, focusItem.posX, focusItem.posY);
		}
		switch (phase) {
		case 1:
		case 2:

			if (flying) {
				g.drawImage(barImages[1], 0, 0, 20);
				g.drawImage(barImages[2], screenWidth, GameCore.viewHeight - 22, Graphics.BOTTOM | Graphics.RIGHT);
				g.drawImage(barImages[0], 0, GameCore.viewHeight - 22, Graphics.BOTTOM | Graphics.LEFT);
				if (aimColumn > 0) {
					// This scales progress over 12 steps. For example, screenWidth 176 and
					// aimColumn 6 give 159 * 6 / 12 = 79 pixels.
					int w = ((screenWidth - 17) * aimColumn) / 12;
					g.setColor(228, 246, 255);
					g.drawLine(15, GameCore.viewHeight - 28, (15 + w) - 1, GameCore.viewHeight - 28);
					g.setColor(89, 165, 228);
					g.fillRect(15, GameCore.viewHeight - 27, w, 2);
					g.setColor(51, 51, 136);
					g.drawLine(15, GameCore.viewHeight - 25, (15 + w) - 1, GameCore.viewHeight - 25);
					g.setColor(228, 246, 255);
					g.drawLine((15 + w) - 1, GameCore.viewHeight - 28, (15 + w) - 1, GameCore.viewHeight - 25);
				}

				if (introDone) {
					int ryMax = GameCore.viewHeight - 39;
					// The red bar grows upward over 10 steps. For example, viewHeight 200 gives
					// ryMax 161, and blinkStep 5 gives ryMin = 2 + 161 - 80 = 83.
					int ryMin = 2 + (ryMax - ((ryMax * blinkStep) / 10));
					g.setColor(217, 20, 28);
					g.drawLine(2, ryMin, 2, GameCore.viewHeight - 38);
					g.setColor(255, 50, 58);
					g.drawLine(3, ryMin, 3, GameCore.viewHeight - 38);
					g.drawLine(4, ryMin, 4, GameCore.viewHeight - 38);
					g.setColor(255, 153, 157);
					g.drawLine(5, ryMin, 5, GameCore.viewHeight - 38);
					g.drawLine(2, ryMin, 5, ryMin);
				}
				boolean mirror = false;
				int y = GameCore.viewHeight - 32;
				// Frame 4 resets the counter and draws only the number, at x 4. Other frames cut a
				// 7-pixel icon from the strip and cap the counter at 9, because animCounter can be
				// set to 10.
				if (animFrame != 4) {
					if (animCounter >= 10) animCounter = 9;
					int sx = 0;
					g.setClip(sx + 1, y, 7, 7);
					g.drawImage(cursorImage2, sx + 1 - (animFrame * 7), y, 20);
				} else {
					animCounter = 0;
					mirror = true;
				}
				GameCore.drawNumber(g, mirror ? 4 : 8, y, animCounter, 0, 4);
			}
			break;

		case 4:
			if (biteStarted)
				drawFishCard(g);
			break;

		case 5:
			drawFishCard(g);
			if (strikeWindowOpen) {
				g.setClip(alertX - 12, alertY + 15, 25, 15);
				// cursorImage3 is a strip of 25-pixel frames selected by animStep.
				g.drawImage(cursorImage3, alertX - 12 - 25 * GameCore.animStep, alertY + 15, 20);
			}
			break;
		case 6:
			FontUtil.drawString(g, GameCore.texts[9], centerX - 1, centerY, 17, 0);
			break;
		case 7:
			// The gauges, the bob and the energy card are hidden in subState 1, which draws the
			// meter instead.
			if (subState != 1) {
				g.drawImage(arrowFrames[0], baseX - Assets.frameOffsets[0], baseY - Assets.frameOffsets[1], 20);

				drawBevelLines(g, leftBarX, gaugeY, leftBarWidth, 8, 5622811, 10548855, 7465526, 4433426, 2847240);
				drawBevelLines(g, barX, barY, barW, 8, 14300448, 16682367, 16728617, 11086361, 9708051);

				g.drawImage(arrowFrames[1], baseX - leftBarWidth - Assets.frameOffsets[2], baseY - Assets.frameOffsets[3], 20);

				g.drawImage(arrowFrames[2], baseX + barW - Assets.frameOffsets[4], baseY - Assets.frameOffsets[5], 20);
				g.drawImage(arrowFrames[3], baseX - Assets.frameOffsets[6], baseY - Assets.frameOffsets[7], 20);

				g.setClip(centerX - 9, 4, 17, 16);
				g.drawImage(bobImage, centerX - 9 - (bobFrame * 17), 4, 20);
				g.setClip(0, 0, screenWidth, screenHeight);
			}

			if (subState == 0) {
				// Holds one (x, y) pair per dir. For example, dir 1 reads offsets[2] and
				// offsets[3] and subtracts 7 and 8.
				byte[] offsets = { 10, 8, 7, 8, 8, 10, 8, 7, 9, 8 };
				int x = focusItem.posX;
				int y = focusItem.posY;
				int dir = -1;

				// direction holds one direction bit and pushes the arrow 17 pixels toward it. A mask
				// of 16 leaves it in place.
				if (direction == 2) {
					x += 17;
					dir = 1;
				} else if (direction == 1) {
					x -= 17;
					dir = 0;
				} else if (direction == 4) {
					y -= 17;
					dir = 2;
				} else if (direction == 8) {
					y += 17;
					dir = 3;
				} else if (direction == 16) {
					dir = 4;
				}

				if (dir >= 0)
				{
					int cx = x - offsets[dir << 1];
					int cy = y - offsets[(dir << 1) + 1];
					g.setClip(cx, cy, 17, 17);
					// arrowImage2 is a strip of 17-pixel frames indexed by dir.
					g.drawImage(arrowImage2, cx - (17 * dir), cy, 20);
					g.setClip(0, 0, screenWidth, screenHeight);
				}
			}

			for (int i = 0; i < effectSlots.length; i++) {
				if (effectSlots[i] != null) {
					drawBox(g, effectSlots[i][0], focusItem.posX, focusItem.posY - effectSlots[i][1]);
					// The rise grows per draw, not per update. An entry starting at 0 is drawn at
					// offsets 0, 10, 20, 30 and 40, then cleared.
					effectSlots[i][1] += 10;
					if (effectSlots[i][1] >= 50) {
						effectSlots[i] = null;
					}
				}
			}

			if (subState != 1) {
				g.setColor(125, 150, 250);
				int cardX = screenWidth - 18;
				int cardY = screenHeight - 24;
				MenuPanel.fillBeveledRect(g, cardX - 5, cardY + 5, 20, 4);
				// The fill is 2 pixels per energy unit inside a 20-pixel box, so energy 10 fills
				// it and energy 8 draws 16 pixels.
				MenuPanel.drawBorderedRect(g, cardX - 5, cardY + 5, 2 * PlayerData.energy, 4, 15605337, 15255752, 11877693, 1);
				g.drawImage(backImage, cardX - 19, cardY - 1, 20);
			}

			if (subState == 1) {
				int marrow = centerY;
				g.drawImage(arrowFrames[4], baseX + meterOffsetX - Assets.frameOffsets[8], marrow - Assets.frameOffsets[9], 20);

				g.drawImage(arrowFrames[6], baseX + meterOffsetX - Assets.frameOffsets[12] + 2, marrow + markerOffsetY - Assets.frameOffsets[13], 20);
				g.drawImage(arrowFrames[5], baseX + meterOffsetX - Assets.frameOffsets[10], marrow + targetOffsetY - Assets.frameOffsets[11], 20);

				// Each top is the centre line, centerY plus its offset, minus half the image
				// height. For example, centerY 100, targetOffsetY 10 and height 20 give a target
				// top of 100.
				int targetTop = (centerY + targetOffsetY) - (arrowFrames[5].getHeight() >> 1);
				int targetHeight = arrowFrames[5].getHeight();
				int markerTop = (centerY + markerOffsetY) - (arrowFrames[6].getHeight() >> 1);
				int markerHeight = arrowFrames[6].getHeight();
				// the value is hidden while the marker lies fully inside the bar
				if ((markerTop < targetTop) || (markerTop > (targetTop + targetHeight)) || ((markerTop + markerHeight) < targetTop) || ((markerTop + markerHeight) > (targetTop + targetHeight)))
					GameCore.drawNumber(g, (baseX + meterOffsetX) + 4, markerTop + 10, zoneTimeLeft / 100, 0, 8);

			} else if (subState == 2) {
				// A negative flashStage makes updateFlash end any active flash on the next phase 7
				// update, because it checks flashStage <= 0.
				flashStage = -1;

				FontUtil.drawString(g, GameCore.texts[7], centerX - 1, centerY, 17, 0);
			} else if (subState == 3) {
				FontUtil.drawString(g, GameCore.texts[8], centerX - 1, centerY, 17, 0);
			}
			break;
		case 8: {
			drawCard(g, centerX, centerY, 2);
			g.drawImage(focusItem.icon, centerX, centerY - 31, Graphics.HCENTER | Graphics.VCENTER);
			String numField = "1.", textField = "2.";
			// Kinds 1 and 2 show a title, with kind 2 moved 7 pixels lower. Kind 1 ids 2, 9, 13
			// and 19 list three options. Other kinds show the description with options 3 and 4.
			if (focusItem.kind == 1
					|| focusItem.kind == 2) {
				int numFlag = 0;
				if (focusItem.kind != 1) {
					numFlag = 7;
				}
				FontUtil.drawString(g, focusItem.title, centerX, centerY - 5 + numFlag, 17, 1);
				if (focusItem.kind == 1 && (focusItem.id == 2 || focusItem.id == 9 || focusItem.id == 13 || focusItem.id == 19)) {
					FontUtil.drawString(g, numField + GameCore.texts[0], centerX, centerY + 7, 17, 1);
					FontUtil.drawString(g, textField + GameCore.texts[1], centerX, centerY + 19, 17, 1);
					FontUtil.drawString(g, "3." + GameCore.texts[2], centerX, centerY + 31, 17, 1);
				} else {
					if (focusItem.kind == 1)
						FontUtil.drawString(g, focusItem.description, centerX, centerY + 7, 17, 1);

					FontUtil.drawString(g, numField + GameCore.texts[0], centerX, centerY + 19, 17, 1);
					FontUtil.drawString(g, textField + GameCore.texts[2], centerX, centerY + 31, 17, 1);
				}
			} else {

				FontUtil.drawString(g, focusItem.description, centerX, centerY - (FontUtil.fontHeight >> 1), 17, 1);
				FontUtil.drawString(g, numField + GameCore.texts[3], centerX, centerY - (FontUtil.fontHeight >> 1) + 22, 17, 1);
				FontUtil.drawString(g, textField + GameCore.texts[4], centerX, centerY - (FontUtil.fontHeight >> 1) + 34, 17, 1);
			}
			break;
		}
		default:
			break;
		}
		// Resets the clip before the frame is drawn, because the phase cases can leave a narrower
		// clip behind.
		g.setClip(0, 0, screenWidth, screenHeight);
		drawFrame(g, true);
	}

	/**
	 * Returns the session to phase 0 with input, core state and player data reset. Clearing busy
	 * lets the subState 3 dialog open again.
	 */
	public final void release() {
		input.clearKeys();
		GameCore.resetState();
		focusItem = null;

		PlayerData.reset();
		buildItemFlags();

		biteStarted = false;
		subState = 0;
		phase = 0;
		busy = false;
	}

	/**
	 * animTicks keeps growing in phases 1 and 2 but cannot fire there, so a due change fires on
	 * the first frame after those phases. Each change picks a new delay between 15000 and 25000.
	 */
	private void updateAnimTimer() {
		animTicks += GameCore.frameTime;
		if (animTicks >= nextAnimAt && phase != 1 && phase != 2) {
			animTicks = 0;
			nextAnimAt = MenuBase.randomRange(15000, 25000);
			animFrame = MenuBase.randomRange(0, 5);
			animCounter = MenuBase.randomRange(1, 11);
		}
	}

	private void updateFlash() {
		// An active flash only ages in phases 0, 7 and 8. It ends when its time runs out or its
		// stage drops to zero or less, and then waits a new 5000 to 10000 before the next flash.
		if (flashActive) {
			if (phase == 0 || phase == 8 || phase == 7) {
				flashTimer += GameCore.frameTime;
				if (flashTimer > flashDuration || flashStage <= 0) {
					flashActive = false;
					schoolFishVisible[0] = false;
					schoolFishVisible[1] = false;
					schoolFishVisible[2] = false;
					flashTimer = 0;
					flashStage = 0;
					flashDuration = randomRange(5000, 10000);
				}
			}
		} else {

			flashTimer += GameCore.frameTime;
			if (flashTimer > flashDuration) {

				int x = randomRange(1, 12);
				int y = randomRange(1, 10);

				// Same percentage placement as the slot timers in updateDeath.
				int ax = (x * areaW + (areaW >> 1)) / 100;
				int ay = (y * areaH) / 100;

				flashTimer = 0;
				flashDuration = 20000;
				buttonOffsetX = ax;
				buttonOffsetY = ay;
				flashActive = true;
				int hit = randomRange(0, 100);

				// Fish appear only once the tutorial is finished (step 99) and the roll is below
				// 10 or at least 90. Otherwise the flash runs with stage 4 and no fish.
				if ((hit < 10 || !(hit < 90)) && PlayerData.tutorialStep == 99) {

					// schoolFishPositions holds three (x, y) pairs, one per key, placed around the flash
					// point.
					schoolFishPositions[0] = ax - randomRange(0, 17);
					schoolFishPositions[1] = ay - randomRange(0, 5);

					schoolFishPositions[2] = ax + randomRange(0, 17);
					schoolFishPositions[3] = ay + randomRange(-2, 2);

					schoolFishPositions[4] = ax + randomRange(-8, 8);
					schoolFishPositions[5] = ay + randomRange(0, 5);

					for (int i = 0; i < 3; i++)
						schoolFishVisible[i] = (randomRange(0, 2) == 0);

					flashStage = 2;

					// If all three random picks came up false, one index is forced on so that at
					// least one fish is drawn.
					if (!schoolFishVisible[0] && !schoolFishVisible[1] && !schoolFishVisible[2])
						schoolFishVisible[randomRange(0, 3)] = true;

					flashMissed = false;

				} else {

					schoolFishVisible[0] = false;

					schoolFishVisible[1] = false;
					schoolFishVisible[2] = false;

					flashStage = 4;
					flashMissed = true;
				}

			}
		}
	}
}
