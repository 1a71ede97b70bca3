/*
 * Runs one round of a fishing-style mini-game as a chain of phase handlers. Each handler reads
 * keys from the shared input, advances timers by Engine.frameTime and moves the public phase field
 * on: start checks, an aiming sweep, a power gauge with cast flight, waiting for a bite, a strike
 * window, a reeling contest in subState, and a final keep, equip or convert choice. Handlers that
 * call handleCommit return early when it is true. The rolled catch is held in focusItem between
 * pickTarget and the choice step, and much shared state sits in static fields.
 */
import javax.microedition.lcdui.Image;

public final class UiUtil extends MenuBase {
	public static boolean paused2;

	public static UiUtil instance;

	public static int globalState;

	public int angle2 = 0;

	/** Skill level from which the better catch tables are used */
	private int levelLimit;

	/**
	 * Rows of (kind, lower bound, upper bound) triples; pickTarget picks the row with iconIndex
	 * and matches its first roll against each bound pair.
	 */
	private int[][] bodyRects;

	/**
	 * Indexed by kind, each row holds (lower, upper) pairs for the second roll; pair number slot/2
	 * picks the template.
	 */
	private int[][] cellFlags;

	private static boolean flashActive;

	private static int buttonOffsetX;

	private static int buttonOffsetY;

	private static int flashStage;

	private static boolean flashMissed;

	private Item[] sprites;

	private Item[] bullets;

	private static Item[] effects = new Item[10];

	private static Image[] barImages;

	private static boolean aimShown;

	private static int powerLevel;

	private static boolean powerRising;

	private Image[] arrowFrames;

	private int baseX;

	private int baseY;

	public int phase;

	private int cursorIndex;

	private int fieldX;

	private int fieldY;

	private int fieldWidth;

	private int fieldHeight;

	public int areaW;

	public int areaH;

	private int iconCount;

	public static int[][] colorTable;

	private int aimColumn;

	private int aimDirection;

	private int mapWidth;

	private int castDistance;

	private int flightTime;

	private int flightTimer;

	private boolean flying;

	private int castX;

	private int castY;

	private static boolean biteStarted;

	private static int dialX;

	private static int dialY;

	private static byte[] animFrames;

	private static int animIndex;

	private static byte[] frameOrderB;

	private static int indexB;

	private boolean strikeWindowOpen;

	/**
	 * Also used by updateFinish as a millisecond timer, reset to 0 when the strike succeeds.
	 */
	private int barStyle;

	private int specialLevel;

	private boolean pressedHit;

	private int elapsedTicks;

	private int powerTicks;

	public Item focusItem;

	private int gaugePhase;

	private int phaseTimer;

	private int phaseLimit;

	private boolean hasSpin;

	public static int subState;

	private int stepsLeft;

	private int maxPower;

	private int totalDistance;

	private int accelDistance;

	private int decelDistance;

	private int accelPercent;

	private int accelStep;

	private int decelStep;

	private int direction;

	private int allowedDirections;

	private int markerOffsetY;

	private int targetOffsetY;

	private int jumpCount;

	/**
	 * Refilled from the line type on every frame the marker overlaps the target, so it only runs
	 * down while the marker is off target.
	 */
	private int zoneTimeLeft;

	private int sinkTimer;

	private int holdTimer;

	/**
	 * Row of bodyRects used for the current roll; startSession resets it to -1.
	 */
	private static int iconIndex = -1;

	/**
	 * Holds the first 0..10000 roll in pickTarget.
	 */
	private static int musicTrack;

	private static int barX;

	private static int barY;

	private static int barV;

	private static int barW;

	private static int accelRate;

	private static int leftBarX;

	/**
	 * Holds the left bar's y position, set four pixels above baseY.
	 */
	private static int bonusTimer2;

	private static int leftBarWidth;

	private static int leftBarFill;

	private static int leftBarStep;

	public static int hitCountA;

	public static int hitCountB;

	public Panel confirmPanel;

	public int specialMode;

	private int animFrame2;

	private int animCounter;

	private int curveX;

	private int curveY;

	public static int alertX;

	public static int alertY;

	public static boolean shotFired = false;

	private int countdown;

	private Panel infoPanel;

	public static int lastStage;

	/**
	 * Phase 0 handler: fire starts a round only when money is at least 2 (797 + money >= 799), the
	 * inventory count exceeds 2 and all five equipment slots 0..4 are filled; otherwise a 2000 ms
	 * message is shown.
	 */
	private void updateStart() {
		Engine.softkeyMode = 9;
		if (!MusicState.started) {
			Engine.playMusic(7, true);
		}
		if (input.isPressed(16) && 797 + Player.money >= 799) {
			int ready = 1;
			if (Player.countItems() <= 2) {
				ready = 0;
				createTextItem(null, getText(96), viewSize, this, 2000, true);
			} else if (Player.equipment[0] == null || Player.equipment[1] == null || Player.equipment[3] == null
					|| Player.equipment[2] == null || Player.equipment[4] == null) {
				ready = 0;
				createTextItem(null, getText(97), viewSize, this, 2000, true);
			}
			if (ready != 0) {
				// flightTime -1 tells updateShooting that no cast is in flight yet, so its power
				// gauge runs.
				flying = true;
				flightTime = -1;
				Player.blinkLevel = 0;
				Player.statusColor = 16777215;
				mapWidth = 0;
				aimColumn = 0;
				aimDirection = 1;
				phase = 1;
				Engine.stopSound();
				return;
			}
		} else {
			if (input.isPressed(128)) {
				buildMenu(0);
				return;
			}
			if (input.isKeyCode(Engine.exitKey)) {
				paused2 = false;
				confirmPanel = createHighlightedItem(null, getText(111), viewSize, 16777215, this);
				confirmPanel.mode = 1;
				return;
			}
			if (input.isKeyCode(Engine.menuKey)) {
				buildMenu(3);
			}
		}
	}

	/**
	 * Phase 1 handler: the column sweeps from 0 to colorTable.length - 2 and back, one step per
	 * frame; with 8 rows it runs 0..6.
	 */
	private void updateAiming() {
		if (handleCommit()) {
			return;
		}
		Engine.softkeyMode = 2;
		if (!MusicState.started) {
			Engine.playMusic(12, true);
		}
		// The aiming cursor sweeps back and forth across the columns
		if (aimDirection == 1) {
			aimColumn++;
			if (aimColumn >= colorTable.length - 2) {
				aimColumn = colorTable.length - 2;
				aimDirection = -1;
			}
		} else if (aimDirection == -1) {
			aimColumn--;
			if (aimColumn <= 0) {
				aimColumn = 0;
				aimDirection = 1;
			}
		}
		if (input.isPressed(16)) {
			input.clear();
			// Starting the gauge at 1 and rising matches the 1..10 range updateShooting keeps.
			aimShown = true;
			powerLevel = 1;
			powerRising = true;
			phase = 2;
		}
	}

	/**
	 * Phase 2 handler: before firing it runs the power gauge, and after firing it times the flight
	 * until mapWidth grows past the first bar image's height, then resets the round and moves to
	 * phase 3.
	 */
	private void updateShooting() {
		if (handleCommit()) {
			return;
		}
		Engine.softkeyMode = 2;
		if (castX == -1 && castY == -1 && !MusicState.started) {
			Engine.playMusic(12, true);
		}
		if (flightTime == -1) {
			// Power gauge oscillates between 1 and 10 until fire is pressed
			if (powerRising) {
				powerLevel++;
				if (powerLevel == 10) {
					powerRising = false;
				}
			} else {
				powerLevel--;
				if (powerLevel == 1) {
					powerRising = true;
				}
			}
		} else {
			flightTime += Engine.frameTime;
			flightTimer += Engine.frameTime;
			// flightTimer is never cleared in this branch once it reaches 500, so from then on
			// mapWidth grows by 2 each frame.
			if (flightTimer >= 500) {
				mapWidth += 2;
				if (mapWidth > barImages[0].getHeight()) {
					input.clear();
					flightTimer = 0;
					flying = false;
					aimShown = false;
					Player.resetRound();
					phase = 3;
				}
			}
		}
		if (input.isPressed(16) && flightTime == -1) {
			input.clear();
			shotFired = true;
			// Gauge level 1..10 becomes cast distance 0..9 rows.
			castDistance = powerLevel - 1;
			flightTimer = 0;
			flightTime = 0;
			// Only one of curveX and curveY can be nonzero: animFrame2 3 or 2 bends sideways (+ or
			// -), 0 or 1 bends along the cast, and any other value gives no bend.
			curveX = (areaW * 2 + (areaH >> 1)) * animCounter * castDistance / 100
					* (animFrame2 == 3 ? 1 : animFrame2 == 2 ? -1 : 0);
			curveY = (areaH + (areaH >> 1)) * animCounter * castDistance / 100
					* (animFrame2 == 0 ? 1 : animFrame2 == 1 ? -1 : 0);
			// Positions are kept in hundredths; e.g. areaW 2000, aimColumn 3, curveX 0 gives (6000
			// + 1000) / 100 = 70 pixels right of fieldX.
			castX = fieldX + (areaW * aimColumn + (areaW >> 1) + curveX) / 100;
			// Distance is measured up from the bottom of the field, so a higher castDistance gives
			// a smaller castY.
			castY = fieldY + (fieldHeight - (areaH * castDistance + (areaH >> 1) + curveY)) / 100;
			if (castX >= viewLimit) {
				castX = viewLimit;
				return;
			}
			if (castX <= 0) {
				castX = 0;
			}
		}
	}

	/**
	 * Phase 3 handler: waits for Player.isReady, then clears the bite and roll state and loads the
	 * idle animation patterns before entering phase 4.
	 */
	private void startSession() {
		if (shotFired) {
			Engine.stopSound();
			shotFired = false;
		}
		Engine.softkeyMode = -1;
		if (Player.isReady()) {
			// The alert is placed in the half of the field opposite the cast: a castX in the right
			// half puts it at a quarter of the width, otherwise at three quarters.
			alertX = castX >= (fieldWidth >> 1) / 100 ? (fieldWidth >> 2) / 100
					: (fieldWidth - (fieldWidth >> 2)) / 100;
			alertY = fieldY;
			focusItem = null;
			powerTicks = 0;
			elapsedTicks = 0;
			pressedHit = false;
			iconIndex = -1;
			musicTrack = -1;
			Player.setResult(-2);
			dialX = alertX;
			dialY = alertY;
			animIndex = 0;
			animFrames = Patterns.sequences[0];
			biteStarted = false;
			indexB = 0;
			frameOrderB = Patterns.sequences[1];
			phase = 4;
		}
	}

	/**
	 * Phase 4 handler: waits for a bite, which can be forced by Engine.instantBite; once one
	 * starts it rolls the catch and picks one of four random strike patterns for phase 5.
	 */
	private void updateSwing() {
		if (handleCommit()) {
			return;
		}
		if (Engine.instantBite) {
			biteStarted = true;
		}
		Engine.softkeyMode = 11;
		if (biteStarted) {
			pickTarget();
			strikeWindowOpen = false;
			Player.blinkLevel = 0;
			Player.statusColor = 16777215;
			int pattern = randomRange(0, 4);
			animIndex = 0;
			animFrames = Patterns.sequences[6 + pattern];
			indexB = 0;
			frameOrderB = Patterns.sequences[2 + pattern];
			phase = 5;
		} else {
			elapsedTicks += Engine.frameTime;
			// Bites are tried only after 3000 ms of waiting, and powerTicks stops growing at
			// 60000.
			if (elapsedTicks >= 3000 && powerTicks < 60000) {
				powerTicks += Engine.frameTime;
				// Every 2000 ms, with gear equipped and the level/area rule met, a random roll of
				// 1 starts a bite.
				if (powerTicks >= 2000 && Player.getGear() != 0
						&& (Player.getLevel() < 7 || Player.getLevel() == 7 && (Player.area == 2 || Player.area == 3)
								|| Player.getLevel() >= 8 && Player.area == 4)) {
					powerTicks = 0;
					if (MenuBase.randomRange(0, 3) == 1) {
						biteStarted = true;
						// Number of strike windows the player may let pass before the fish
						// escapes.
						countdown = 6 + randomRange(0, 4);
						Engine.playSound(14);
					}
				}
			}
		}
		// After 60000 ms with no bite the round ends through release; key 64 ends it sooner.
		if (elapsedTicks >= 60000 && !biteStarted) {
			release();
		}
		if (input.isPressed(64)) {
			input.clear();
			if (!biteStarted) {
				release();
			}
		} else {
			input.clear();
		}
	}

	/**
	 * Phase 5 handler: steps two pattern indices each frame; a zero entry in animFrames is the
	 * strike window.
	 */
	private void updateCharge() {
		if (handleCommit()) {
			return;
		}
		// A fresh pattern is drawn whenever the index wraps to 0.
		if (animIndex == 0) {
			int pattern = randomRange(0, 4);
			animIndex = 0;
			animFrames = Patterns.sequences[6 + pattern];
			indexB = 0;
			frameOrderB = Patterns.sequences[2 + pattern];
		}
		animIndex = (animIndex + 1) % animFrames.length;
		indexB = (indexB + 1) % frameOrderB.length;
		// A zero entry in the pattern marks the moment the hook can be set
		if (animFrames[animIndex] == 0 && !strikeWindowOpen) {
			strikeWindowOpen = true;
			indexB = 0;
			frameOrderB = Patterns.sequences[2];
		} else if (animFrames[animIndex] != 0 && strikeWindowOpen) {
			// Each window that closes unanswered costs one countdown; below 0 the fish is lost
			// (subState 3).
			countdown--;
			if (countdown < 0) {
				biteStarted = false;
				strikeWindowOpen = false;
				phase = 7;
				subState = 3;
				resolveShot();
			}
			strikeWindowOpen = false;
		}
		if (strikeWindowOpen) {
			Engine.softkeyMode = 8;
		} else {
			Engine.softkeyMode = 11;
		}
		if (input.isPressed(64)) {
			release();
			return;
		}
		// Fire during a window hooks the fish and goes to phase 6; fire outside a window loses it
		// at once.
		if (input.isPressed(16)) {
			input.clear();
			if (animFrames[animIndex] == 0) {
				phase = 6;
				barStyle = 0;
				Engine.stopSound();
				return;
			}
			biteStarted = false;
			strikeWindowOpen = false;
			phase = 7;
			subState = 3;
			resolveShot();
			return;
		}
		input.clear();
	}

	/**
	 * Phase 6 handler: a 1000 ms pause before the reeling phase, clearing MusicState.started so
	 * updateStrike restarts music.
	 */
	private void updateFinish() {
		barStyle += Engine.frameTime;
		if (barStyle >= 1000) {
			biteStarted = false;
			strikeWindowOpen = false;
			phase = 7;
			MusicState.started = false;
		}
	}

	/**
	 * Phase 7 handler, driven by subState: 0 passes direction and fire keys to handleKeyAction, 1
	 * is the marker-hold contest, 2 is a win and 3 is a loss.
	 */
	private void updateStrike() {
		if (!MusicState.started && subState != 2 && subState != 3) {
			Engine.playTrack(10, true);
		}
		iconCount = 0;
		if (subState == 0) {
			if (handleCommit()) {
				return;
			}
			Engine.softkeyMode = 10;
			updateTimers();
			if (input.isPressed(8) || input.isHeld(8)) {
				Player.pose = 7;
				handleKeyAction(8);
				return;
			}
			if (input.isPressed(4) || input.isHeld(4)) {
				Player.pose = 6;
				handleKeyAction(4);
				return;
			}
			if (input.isPressed(1) || input.isHeld(1)) {
				Player.pose = 8;
				handleKeyAction(1);
				return;
			}
			if (input.isPressed(2) || input.isHeld(2)) {
				Player.pose = 8;
				handleKeyAction(2);
				return;
			}
			if (input.isPressed(16) || input.isHeld(16)) {
				Player.pose = 8;
				handleKeyAction(16);
				return;
			}
			Player.pose = 5;
			Player.colorTimer += Engine.frameTime;
			// While no key is held, blinkLevel drops by one per colorInterval (never below 0) and
			// statusColor is blended by blinkLevel * 10.
			if (Player.colorTimer >= Player.colorInterval && !Player.colorLocked) {
				Player.colorTimer = 0;
				Player.blinkLevel--;
				if (Player.blinkLevel < 0) {
					Player.blinkLevel = 0;
				}
				Player.statusColor = Panel.blend(16777215, true, 16711680, Player.blinkLevel * 10);
			}
		} else if (subState == 1) {
			// Target and marker are centred on viewSize plus their offsets, using half their image
			// heights.
			int targetTop = viewSize + targetOffsetY - (arrowFrames[5].getHeight() >> 1);
			int targetHeight = arrowFrames[5].getHeight();
			int markerTop = viewSize + markerOffsetY - (arrowFrames[6].getHeight() >> 1);
			int markerHeight = arrowFrames[6].getHeight();
			// The marker has to stay over the target for three seconds per round
			if (markerTop >= targetTop && markerTop <= targetTop + targetHeight
					|| markerTop + markerHeight >= targetTop && markerTop + markerHeight <= targetTop + targetHeight) {
				// The line type sets the time left: 7000 ms for the first type down to 5500 for
				// the last two.
				holdTimer += Engine.frameTime;
				if (Player.getLineType() == 65536) {
					zoneTimeLeft = 7000;
				} else if (Player.getLineType() == 131072) {
					zoneTimeLeft = 6500;
				} else if (Player.getLineType() == 262144) {
					zoneTimeLeft = 6000;
				} else if (Player.getLineType() == 524288) {
					zoneTimeLeft = 5500;
				} else if (Player.getLineType() == 1048576) {
					zoneTimeLeft = 5500;
				}
				// Each 3000 ms hold counts one jump; the second moves the target to -50, others
				// move it to a random offset, and the third ends the contest as a win.
				if (holdTimer >= 3000) {
					jumpCount++;
					if (jumpCount == 3) {
						subState = 2;
						resolveShot();
					} else if (jumpCount == 2) {
						targetOffsetY = -50;
					} else {
						targetOffsetY = MenuBase.randomRange(-40, 41);
					}
					holdTimer = 0;
					sinkTimer = 0;
				}
			} else {
				holdTimer = 0;
			}
			// If time runs out the fight is lost via resolveShot with subState 3.
			zoneTimeLeft -= Engine.frameTime;
			if (zoneTimeLeft <= 0) {
				zoneTimeLeft = 0;
				subState = 3;
				resolveShot();
				return;
			}
			Engine.softkeyMode = 1;
			// Fire lifts the marker 5 per press up to -50; otherwise it sinks 3 every 100 ms down
			// to 32.
			if (input.isPressed(16)) {
				Player.pose = randomRange(5, 8) + 1;
				sinkTimer = 0;
				markerOffsetY -= 5;
				if (markerOffsetY <= -50) {
					markerOffsetY = -50;
				}
			} else {
				Player.pose = 5;
				sinkTimer += Engine.frameTime;
				if (sinkTimer >= 100) {
					sinkTimer -= 100;
					markerOffsetY += 3;
					if (markerOffsetY >= 32) {
						markerOffsetY = 32;
					}
				}
			}
		} else if (subState == 2) {
			// frameCount was reset in resolveShot, so this waits about 20 frames before the catch
			// screen (phase 8).
			if (Engine.frameCount > 20) {
				Player.landed = true;
				Player.pose = 0;
				phase = 8;
				input.clear();
			}
		} else if (subState == 3) {
			Engine.softkeyMode = 1;
			if (Engine.frameCount > 20 && input.isPressed(16)) {
				release();
			}
		}
	}

	/**
	 * Ends a fight and records the outcome in Player.setResult, so subState must already be 2
	 * (win) or 3 (loss) when it is called.
	 */
	private void resolveShot() {
		if (subState == 2) {
			Engine.frameCount = 0;
		} else if (subState == 3) {
			Engine.frameCount = 0;
		}
		// Category 3 always records -5; for others a loss records -3, and a win records the catch
		// and marks its caught flag (category 2 at 29 + index, category 1 at index).
		if (focusItem.category != 3) {
			if (subState == 3) {
				Player.setResult(-3);
			} else {
				Player.addCatch(focusItem);
				if (focusItem.category == 2) {
					Player.caught[29 + focusItem.index] = true;
				} else if (focusItem.category == 1) {
					Player.caught[focusItem.index] = true;
				}
				// Result -6 for category 2 or quality 2, -4 for quality 0, -5 for quality 1.
				if (focusItem.quality != 2 && focusItem.category != 2) {
					if (focusItem.quality == 0) {
						Player.setResult(-4);
					} else if (focusItem.quality == 1) {
						Player.setResult(-5);
					}
				} else {
					Player.setResult(-6);
				}
			}
		} else {
			Player.setResult(-5);
		}
		Player.pose = 0;
		if (subState == 2) {
			MusicState.started = false;
			Engine.playTrack(13, false);
		} else if (subState == 3) {
			MusicState.started = false;
			Engine.playTrack(15, false);
		}
		input.clear();
	}

	/**
	 * Phase 8 handler: key code 49 keeps or equips the catch, 50 converts or rewards it, and 51
	 * rewards the four special category-1 indices.
	 */
	private void handleCatchChoice() {
		Engine.softkeyMode = -1;
		if (input.isKeyCode(49)) {
			if (focusItem.category != 1 && focusItem.category != 2) {
				// Anything other than categories 1 and 2 goes to storage; on failure text 85 shows
				// and the choice stays open.
				if (Player.store(focusItem)) {
					release();
					return;
				}
				createTextItem(null, getText(85), viewSize, this, 2000, true);
				return;
			}
			if (!Player.equip(focusItem)) {
				createTextItem(null, getText(95), viewSize, this, 2000, true);
				return;
			}
			// Equipping fails with text 95; on success the link is cleared before release.
			focusItem.link = null;
			release();
			return;
		}
		if (input.isKeyCode(50)) {
			if (focusItem.category == 1 && (focusItem.index == 2 || focusItem.index == 9 || focusItem.index == 13
					|| focusItem.index == 19)) {
				// Indices 2, 9, 13 and 19 turn into category-3 kind-5 items with index 7, 8, 9 and
				// 10; a full store keeps the choice open.
				Item newItem = null;
				if (focusItem.index == 2) {
					newItem = spawnItem(3, 5, 7, 0, 0, 0);
				} else if (focusItem.index == 9) {
					newItem = spawnItem(3, 5, 8, 0, 0, 0);
				} else if (focusItem.index == 13) {
					newItem = spawnItem(3, 5, 9, 0, 0, 0);
				} else if (focusItem.index == 19) {
					newItem = spawnItem(3, 5, 10, 0, 0, 0);
				}
				if (!Player.store(newItem)) {
					createTextItem(null, getText(85), viewSize, this, 2000, true);
					return;
				}
			} else if (focusItem.category == 1 || focusItem.category == 2) {
				Player.reward(2);
				createInfoItem(null, getText(109), viewSize, this, 4000);
			}
			release();
			return;
		}
		if (input.isKeyCode(51) && focusItem.category == 1 && (focusItem.index == 2 || focusItem.index == 9
				|| focusItem.index == 13 || focusItem.index == 19)) {
			release();
			Player.reward(2);
			createInfoItem(null, getText(109), viewSize, this, 4000);
		}
	}

	/** Rolls the catch for the current cast from the probability tables. */
	public final void pickTarget() {
		// Any exception during the roll is discarded, and focusItem then keeps whatever value it
		// had.
		try {
			if (flashActive && !pressedHit) {
				int buttonLeft = fieldX + buttonOffsetX - 35;
				int buttonTop = fieldY + buttonOffsetY - 11;
				// The bonus button is a 70 x 22 box centred on its offset; a cast inside it sets
				// pressedHit and uses up one flashStage.
				if (castX >= buttonLeft && castX <= buttonLeft + 70 && castY >= buttonTop && castY <= buttonTop + 22) {
					pressedHit = true;
					flashStage--;
				} else {
					pressedHit = false;
				}
			}
			// Example: cursorIndex 0, button missed (+9), gear 2 (+1) and skill below levelLimit
			// gives row 10.
			if (cursorIndex == 1) {
				iconIndex = 18;
			} else if (cursorIndex == 0) {
				iconIndex = 0;
			}
			if (!pressedHit) {
				iconIndex += 9;
			}
			if (Player.getGear() == 5) {
				iconIndex += 6;
				if (Player.getLevel() == 10) {
					iconIndex = 40 + cursorIndex;
				} else {
					iconIndex += Player.getLevel() - 7;
				}
			} else if (Player.getSkill() >= levelLimit) {
				iconIndex += 3;
			}
			switch (Player.getGear()) {
				case 1:
				case 2:
				case 3:
					iconIndex += Player.getGear() - 1;
					break;
				case 4:
					iconIndex = 36 + cursorIndex;
					break;
				default:
					break;
			}
			// A hit with flashMissed false and gear 1..3 replaces the row with 38 or 39.
			if (!flashMissed && pressedHit && Player.getGear() <= 3) {
				iconIndex = 38 + cursorIndex;
			}
			Player.setGearState(-1);
			iconCount = 0;
			baseX = MenuBase.viewCenter;
			baseY = 12;
			barX = baseX + 12;
			barY = baseY - 4;
			barW = 0;
			// Bar fills are in units of 1/10000 and map to at most 44 pixels; with a fill of 0
			// both widths are 0.
			barV = barW * 44 / 10000;
			leftBarX = baseX - 12;
			bonusTimer2 = baseY - 4;
			leftBarFill = 0;
			leftBarWidth = leftBarFill * 44 / 10000;
			leftBarX -= leftBarWidth;
			// The loops do not stop at the first match, so if ranges overlap the last matching
			// entry wins.
			musicTrack = MenuBase.randomRange(0, 10000);
			// Each row holds triples of (kind, lower bound, upper bound)
			for (int entry = 0; entry < bodyRects[iconIndex].length; entry += 3) {
				if (musicTrack >= bodyRects[iconIndex][entry + 1] && musicTrack < bodyRects[iconIndex][entry + 2]) {
					int roll = MenuBase.randomRange(0, 10000);
					int kind = bodyRects[iconIndex][entry + 0];
					int quality = 0;
					// Kinds 19 and above give quality 2, kinds 0..14 give kind / 5 (e.g. kind 7
					// gives 1), and kinds 15..18 keep 0.
					if (kind >= 19) {
						quality = 2;
					} else if (kind <= 14) {
						quality = kind / 5;
					}
					// Pair number slot >> 1 picks the template: sprites for kinds up to 14 and
					// kinds 19 and 20, bullets for 15 and 16, effects for 17 and 18.
					for (int slot = 0; slot < cellFlags[kind].length; slot += 2) {
						if (roll >= cellFlags[kind][slot] && roll < cellFlags[kind][slot + 1]) {
							Item template = null;
							if (kind <= 14) {
								template = sprites[slot >> 1];
							} else if (kind != 15 && kind != 16) {
								if (kind != 17 && kind != 18) {
									if (kind == 19 || kind == 20) {
										template = sprites[slot >> 1];
									}
								} else {
									template = effects[slot >> 1];
								}
							} else {
								template = bullets[slot >> 1];
							}
							// Unless money is exactly 99, the catch is spawned with index 1 and
							// quality 2 instead of the template's index and the rolled quality.
							if (Player.money != 99) {
								quality = 2;
								focusItem = spawnItem(template.category, template.kind, 1, 2, castX, castY);
							} else {
								focusItem = spawnItem(template.category, template.kind, template.index, quality, castX,
										castY);
							}
							focusItem.quality = quality;
						}
					}
				}
			}
		} catch (Exception ex) {
		}
	}

	/** Creates the hooked item and sets up the reeling parameters for it. */
	public final Item spawnItem(int category, int kind, int index, int quality, int x, int y) {
		Item item;
		int tableRow;
		// Category 3 items take their value from baseValue and their fight row from
		// sprites[3].kind; others use their own kind.
		if ((item = Item.create(category, kind, index, true)).category == 3) {
			item.value = item.baseValue;
			tableRow = sprites[3].kind;
		} else {
			tableRow = item.kind;
		}
		if (item.category == 1) {
			item.quality = quality;
			// Size is kept in hundredths of a centimetre.
			item.size = MenuBase.randomRange(item.sizeRanges[quality][0] * 100, item.sizeRanges[quality][1] * 100);
			// E.g. size 1234 builds the label followed by (12.34cm): whole part 12, then the
			// digits 3 and 4.
			item.displayName = new StringBuffer().append(getText(145 + quality)).append("(")
					.append(Integer.toString(item.size / 100)).append(".")
					.append(Integer.toString(item.size / 10 % 10)).append(Integer.toString(item.size % 10))
					.append("cm)").toString();
		} else if (item.category == 2) {
			item.quality = 0;
			item.size = 0;
			item.displayName = item.name;
		} else {
			// Items whose flags are 524288 or 1048576 get quality 2; the rest get 1.
			if (item.flags != 524288 && item.flags != 1048576) {
				item.quality = 1;
			} else {
				item.quality = 2;
			}
			item.size = 0;
			item.displayName = item.name;
		}
		item.x = x;
		item.y = y;
		gaugePhase = 0;
		hasSpin = false;
		phaseTimer = 0;
		subState = 0;
		// Each fightTable row holds an allowed-bit mask in column 0, the acceleration percent in
		// column 1, and an offset into the distance rows starting at row 10 in column 2. The row
		// is chosen by kind, starting from 1.
		int distanceRow = 10 + fightTable[tableRow - 1][2];
		int column;
		// Money of exactly 99 reads distance column 0; any other amount reads column 1.
		if (Player.money != 99) {
			column = 1;
		} else {
			column = 0;
		}
		accelPercent = fightTable[tableRow - 1][1];
		totalDistance = fightTable[distanceRow][column];
		// Example: totalDistance 300 and accelPercent 40 give 120 to accelerate and 180 to slow
		// down, so accelRate = 10000 / 180 = 55 and leftBarStep = 10000 / 120 = 83. Both parts must
		// be nonzero or the divisions below throw.
		accelDistance = totalDistance * accelPercent / 100;
		decelDistance = totalDistance - accelDistance;
		accelStep = 0;
		decelStep = 0;
		accelRate = 10000 / decelDistance;
		leftBarStep = 10000 / accelDistance;
		stepsLeft = 0;
		if (specialMode == 12) {
			direction = 2;
		} else if (specialMode == 13) {
			direction = 2;
		} else if (specialMode == 14) {
			if (specialLevel >= 1) {
				direction = 1;
			}
		} else if (specialMode == 15) {
			if (specialLevel >= 2) {
				direction = 16;
			}
		} else {
			// The loop ends only once the drawn bit is set in the row's mask in column 0.
			do {
				direction = 1 << MenuBase.randomRange(0, 5);
			} while ((fightTable[tableRow - 1][0] & direction) != direction);
		}
		// The remaining allowed bits exclude the starting direction.
		allowedDirections = fightTable[tableRow - 1][0] & ~direction;
		// Column 1 gives a maximum power of 1200 and column 0 gives 1600.
		if (column == 3) {
			maxPower = 400;
		} else if (column == 2) {
			maxPower = 800;
		} else if (column == 1) {
			maxPower = 1200;
		} else {
			maxPower = 1600;
		}
		phaseLimit = 150;
		return item;
	}
}
