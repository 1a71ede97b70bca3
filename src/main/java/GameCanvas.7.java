/*
 * Runs one round of a catch game as a phase machine, with one tick method per phase. Phase 0
 * checks energy and equipment before starting. Phases 1 and 2 sweep two aim values and turn them
 * into a target point (autoTimer, autoCount). enterTargeting moves on to phase 4, which waits for
 * a start, and phase 5 is a timed strike window. Phase 7 plays a catch mini-game chosen by
 * difficultyLevel and books the result through endTurn. advanceStage rolls the caught item from
 * cellTable and cellTableAlt, and spawnUnit builds it and sets the mini-game stats that later
 * phases read, so most state lives in fields shared across ticks.
 */
import javax.microedition.lcdui.Image;

public final class GameCanvas extends GameUtil {

    public static boolean awaitingConfirm;
    public static int flags;
    /**
     * Total player level at or above this adds 3 to the drop-table row chosen in advanceStage.
     */
    /**
     * Each row is a flat run of triples (zone index, lower bound, upper bound) matched against a
     * roll in 0..9999.
     */
    /**
     * Indexed by zone index; each row is a flat run of (lower, upper) pairs, and pair number j/2
     * picks the item template.
     */
    private static int buttonOffsetX;
    private static int buttonOffsetY;
    private static int flashPhase;
    private static boolean isGameOver;
    /**
     * One of the template pools for zones 17 and 18 in advanceStage.
     */
    private static boolean beamLocked;
    private static int beamIndex;      // 1..10, swings back and forth while aiming
    private static boolean isHelpOpen; // true while beamIndex counts up
    private Image[] bannerImages2;
    private int anchorX;
    private int anchorY;
    /**
     * Current round phase; each tick method sets it to hand control to the next one.
     */
    private int buttonMode;
    private int dialogIndex;
    /**
     * Row 0 gives four offsets added to beamX and beamY to form the bounds, and its length sets
     * how far pathIndex sweeps in phase 1.
     */
    private int pathIndex;
    private int debuffTimer;           // 1 = pathIndex counts up, -1 = counts down
    private int boundLeft;
    private int boundTop;
    private int boundRight;
    private int boundBottom;
    private int damageStreak;
    private int curseTimer;
    private int cooldown;              // -1 until the aim is locked
    private int cellCount;
    private boolean aiming;
    /**
     * With autoCount, the target point computed when the aim is fixed; autoTimer is clamped to
     * 0..autoLimit, autoCount is not.
     */
    private static int posX;
    private static int loadSlot;
    private static byte[] animFrames;
    private static int animIndex;
    private static byte[] loadBuffer;
    private static int loadOffset;
    private boolean alertVisible;
    private int chargeState;
    private int fxLevel;
    private boolean isFlashing;
    private int flashTimer2;
    private int flashCount;
    public Item focusTarget;
    /**
     * Column 0 is a bit mask of key bits, column 1 a percentage and column 2 an offset to a second
     * row; rows are addressed as typeId - 1.
     */
    private static int[][] collisionTable;
    private int phase;
    private int attackStep;
    private int defenseBase;
    private boolean isRetreating;
    /**
     * Mini-game state in phase 7: 0 key control, 1 zone tracking, 2 caught, 3 escaped.
     */
    private int sortKey;
    private int hitInterval;
    private int filterType;
    private int damageDealt2;
    private int healthLeft;
    private int armorPercent;
    private int columnWidth;
    private int missCount2;
    private int inputKeys;
    private int allowedDirs;
    private int crosshairOffset;
    private int crosshairX;
    private int lockTimer;
    private int glideTimer;
    private int fallTimer;
    private static int frameIndex2;
    private static int randomRoll;
    private static int barValueA;
    private static int barValueB;
    private static int barValueC;
    private static int rngStep;
    private static int rngSalt;
    private static int barLevelA;
    private static int barLevelB;
    private static int barLevelC;
    private static int bobSeed;
    private static int bonusStep;
    public MenuWidget dialog;
    private int lastCount;
    private int lastTotal;
    public static int alertX;
    public static int alertY;
    public static boolean isFullscreen;
    /**
     * Missed strike windows still allowed in phase 5; the item escapes when it drops below zero.
     */
    private int menuDepth;
    private MenuWidget footerText;
    private MenuWidget footerSub;

    /**
     * Phase 0 starts the round on key 16 only once progress is at least 2, energy is above 2 and
     * all five equipment slots are filled. Otherwise key 128, the OK key or the right soft key
     * leave for another action or open a dialog.
     */
    private void tickPhase0() {
        GameState.hudMode = 9;
        if (!Engine.musicEnabled) GameState.playSfx(7, true);

        // ── Pre-start ────────────────────────────────────────────────────
        if (canvas.isPressed(16) && PlayerState.tutorialIndex + 797 >= 799) {
            // Each failed check shows its own message for 2000 ms and leaves the phase unchanged.
            boolean canLaunch;
            if (PlayerState.getEnergy() <= 2) {
                createOptionItem(null, readString(96), viewY, this, 2000, true);
                canLaunch = false;
            } else if (PlayerState.equipSlots[0] == null || PlayerState.equipSlots[1] == null
                    || PlayerState.equipSlots[3] == null || PlayerState.equipSlots[2] == null
                    || PlayerState.equipSlots[4] == null) {
                createOptionItem(null, readString(97), viewY, this, 2000, true);
                canLaunch = false;
            } else {
                canLaunch = true;
            }
            // cooldown -1 tells phase 2 that the aim is not locked yet, and debuffTimer 1 makes
            // pathIndex start counting up from 0.
            if (canLaunch) {
                aiming = true;
                cooldown = -1;
                PlayerState.hitTimer = 0;
                PlayerState.colorWhite = 0xFFFFFF;
                bobOffset = 0;
                boundLeft = beamX + expTable[0][0];
                boundTop = beamY + expTable[0][1];
                boundRight = beamX + expTable[0][2];
                boundBottom = beamY + expTable[0][3];
                pathIndex = 0;
                debuffTimer = 1;
                state = 1;
                GameState.stopMusic();
            }
        }
        else if (canvas.isPressed(128)) {
            // Each branch here only fires when the ones above it did not, so key 16 takes
            // priority.
            setAction(0);
        }
        else if (canvas.isKeyCodePressed(GameState.keyOk)) {
            // selectedIndex 1 opens the dialog on its second entry.
            awaitingConfirm = false;
            dialog = createHighlightItem(null, readString(111), viewY, 0x00FFFFFF, this);
            dialog.selectedIndex = 1;
        }
        else if (canvas.isKeyCodePressed(GameState.keyRightSoft)) {
            setAction(3);
        }
    }
    // =========================================================================
    //  Phase 1 — sweep the aim column, key 16 locks it
    // =========================================================================

    /** PHASE 1 — pathIndex swings across expTable until key 16 is pressed */
    private void tickPhase1() {
        // If tryUnlock handles the tick, the sweep does not move this frame.
        if (tryUnlock()) return;

        GameState.hudMode = 2;

        if (!Engine.musicEnabled) GameState.playSfx(12, true);

        // Count up to the last usable row, then turn around
        if (debuffTimer == 1) {
            // With an expTable of 6 rows the sweep runs 0,1,2,3,4 and back, so the last row is
            // never reached.
            if (++pathIndex >= expTable.length - 2) {
                pathIndex = expTable.length - 2;
                debuffTimer = -1;
            }
        }
        // Count down to row 0, then turn around
        else if (debuffTimer == -1) {
            if (--pathIndex <= 0) {
                pathIndex = 0;
                debuffTimer = 1;
            }
        }

        // Key 16 → lock column → phase 2
        if (canvas.isPressed(16)) {
            // Keys are cleared so the same press of key 16 does not also fix the target in phase 2
            // on the next tick.
            canvas.clearKeys();
            beamLocked   = true;
            beamIndex = 1;
            isHelpOpen      = true;
            state        = 2;
        }
    }
    // =========================================================================
    //  Phase 2 — Aiming — beamIndex swings until key 16 fixes the target
    // =========================================================================

    private void tickPhase2() {
        // Same tryUnlock guard as phase 1.
        if (tryUnlock()) return;

        GameState.hudMode = 2;

        // The loop sound is restarted only while autoTimer and autoCount are both -1.
        if (autoTimer == -1 && autoCount == -1 && !Engine.musicEnabled)
            GameState.playSfx(12, true);

        // beamIndex covers 1..10 one step per tick. From 1 with isHelpOpen true it climbs to 10,
        // then falls back to 1.
        if (cooldown == -1) {
            // Not locked yet — swing beamIndex between 1 and 10
            if (isHelpOpen) {
                if (++beamIndex == 10) isHelpOpen = false;
            } else {
                if (--beamIndex == 1) isHelpOpen = true;
            }
        } else {
            // Locked — after 0.5 s the gauge fills, then phase 3 starts
            cooldown += GameState.frameDelay;
            // cellCount counts milliseconds since the lock. For the first 500 ms nothing else
            // happens.
            cellCount        += GameState.frameDelay;
            if (cellCount >= 500) {
                // Each tick adds the gauge height divided by the number of ticks in 500 ms. With
                // frameDelay 50 and a height of 40 that is 40/10 = 4 per tick, so the gauge passes
                // 40 on the eleventh tick after the first 500 ms.
                bobOffset += gaugeImages[0].getHeight()
                             / (500 / GameState.frameDelay);
                // Leaving for phase 3 releases the beam and holds the player animation.
                if (bobOffset > gaugeImages[0].getHeight()) {
                    canvas.clearKeys();
                    cellCount      = 0;
                    aiming = false;
                    beamLocked = false;
                    PlayerState.holdAnimation();
                    state      = 3;
                }
            }
        }

        // Key 16 fixes the target point
        if (canvas.isPressed(16) && cooldown == -1) {
            // Keys are cleared so this press does not also count in phase 3 or 4. isFullscreen
            // tells enterTargeting to stop the music.
            canvas.clearKeys();
            isFullscreen      = true;
            // curseTimer is 0..9, the swing position at the moment of the press.
            curseTimer         = beamIndex - 1;
            cellCount = 0;
            cooldown      = 0;
            // blinkType picks which axis gets a push: 3 adds to X, 2 subtracts from X, and any
            // other type gives 0 here. The division by 100 happens before the sign is applied.
            lastCount         = (clickX * 2 + (clickY >> 1))
                               * blinkCount * curseTimer / 100
                               * (blinkType == 3 ? 1 : (blinkType == 2 ? -1 : 0));
            // The Y push uses blinkType 0 for plus and 1 for minus, so only one axis is pushed for
            // any blinkType.
            lastTotal         = (clickY + (clickY >> 1))
                               * blinkCount * curseTimer / 100
                               * (blinkType == 0 ? 1 : (blinkType == 1 ? -1 : 0));
            // The X target grows with the phase-1 sweep. For example, with clickX 200, pathIndex
            // 3, no push and bankBalance 10, the offset is (600 + 100) / 100 = 7, giving 17.
            autoTimer      = bankBalance
                               + (clickX * pathIndex + (clickX >> 1) + lastCount) / 100;
            // The Y target is areaHeight minus a term that grows with the phase-2 swing, so a
            // higher beamIndex gives a smaller autoCount.
            autoCount      = baseY
                               + (areaHeight - (clickY * curseTimer + (clickY >> 1) + lastTotal)) / 100;
            // Clamping to autoLimit returns straight away, and nothing follows it in this branch
            // anyway.
            if (autoTimer >= clipWidth) {
                autoTimer = clipWidth;
                return;
            }
            if (autoTimer <= 0) autoTimer = 0;
        }
    }
    // =========================================================================
    //  Phase 3 → 4 transition
    // =========================================================================

    private void enterTargeting() {
        // The music started during aiming is stopped only once, on the first call after the lock.
        if (isFullscreen) { GameState.stopMusic(); isFullscreen = false; }
        GameState.hudMode = -1;
        // Nothing happens until the player animation runs, so phase 3 keeps calling this method
        // until isAnimating is true.
        if (PlayerState.isAnimating()) {
            // The alert goes to the opposite quarter from the target. With maxGauge 2000 the
            // midpoint is 10, so autoTimer 12 puts alertX at 5 and autoTimer 8 puts it at 15.
            alertX = autoTimer >= (maxGauge >> 1) / 100
                ? (maxGauge >> 2) / 100
                : (maxGauge - (maxGauge >> 2)) / 100;
            alertY            = baseY;
            target         = null;
            flashCount         = 0;
            flashTimer2       = 0;
            isFlashing        = false;
            frameIndex2 = -1;
            randomRoll    = -1;
            // Every cast costs 2 energy, whatever happens next.
            PlayerState.addEnergy(-2);
            dialX   = alertX;
            dialY   = alertY;
            animIndex     = 0;
            animFrames  = Renderable.animSequences[0];
            chargeStarted  = false;
            loadOffset  = 0;
            loadBuffer = Renderable.animSequences[1];
            // focusTarget is cleared here, so it stays null until advanceStage finds a matching
            // drop row.
            state               = 4;
        }
    }

    // =========================================================================
    //  Phase 4 — waiting for a bite
    // =========================================================================

    /** PHASE 4 — waits until chargeStarted is set, then rolls the item */
    private void tickPhase4() {
        // Same tryUnlock guard as the earlier phases.
        if (tryUnlock()) return;

        // cheatMode skips the wait entirely.
        if (GameState.cheatMode) chargeStarted = true;

        GameState.hudMode = 11;

        if (chargeStarted) {
            // advanceStage must run before phase 5, because the escape and catch paths there call
            // endTurn, which reads focusTarget.
            advanceStage();
            alertVisible        = false;
            PlayerState.hitTimer      = 0;
            PlayerState.colorWhite = 0xFFFFFF;

            // The same roll picks both sequences, so the frame pattern at 6 + roll and the one at
            // 2 + roll stay paired.
            int roll      = randomRange(0, 4);
            animIndex     = 0;
            animFrames  = Renderable.animSequences[6 + roll];
            loadOffset  = 0;
            loadBuffer = Renderable.animSequences[2 + roll];
            state          = 5;

        } else {
            // After 3 s, every 2 s a one-in-three chance to start (up to 60 s)
            flashTimer2 += GameState.frameDelay;
            // flashTimer2 counts total wait time. flashCount only starts counting after 3000 ms
            // and acts as a 2000 ms repeat timer.
            if (flashTimer2 >= 3000 && flashCount < 60000) {
                flashCount += GameState.frameDelay;
                if (flashCount >= 2000) {
                    // A chance is offered only when slot 4 holds something and its type suits
                    // zoomLevel: types below 7 always, type 7 only at zoom 2 or 3, types 8 and up
                    // only at zoom 4.
                    if (PlayerState.getSlot4Value() != 0
                            && (   PlayerState.getSlot4Type() < 7
                                || (PlayerState.getSlot4Type() == 7  && (PlayerState.zoomLevel == 2 || PlayerState.zoomLevel == 3))
                                || (PlayerState.getSlot4Type() >= 8  && PlayerState.zoomLevel == 4))) {
                        // flashCount is reset only when the slot check passes. Otherwise it stays
                        // at or above 2000 and the check repeats every tick.
                        flashCount = 0;
                        if (randomRange(0, 3) == 1) {
                            chargeStarted = true;
                            // This sets the number of strike windows that may pass before the item
                            // escapes.
                            menuDepth      = 6 + randomRange(0, 4);
                            GameState.playSound(14);
                        }
                    }
                }
            }
        }

        // A wait of 60000 ms with no start ends the round.
        if (flashTimer2 >= 60000 && !chargeStarted) resetGame();

        // Key 64 cancels the wait, but it is ignored once the start has fired. Keys are cleared
        // every tick so no press carries over.
        if (canvas.isPressed(64)) {
            canvas.clearKeys();
            if (chargeStarted) return;
            resetGame();
        } else {
            canvas.clearKeys();
        }
    }

    // =========================================================================
    //  Phase 5 — strike window — alternating 0 / non-0 animation cycle
    // =========================================================================

    /** PHASE 5 — key 16 on a zero frame strikes, otherwise the item escapes */
    private void tickPhase5() {
        // Same tryUnlock guard as the earlier phases.
        if (tryUnlock()) return;

        // Pick a new sequence whenever the cycle restarts
        if (animIndex == 0) {
            // animIndex is 0 on entry from phase 4 and again after every wrap, so a fresh pair of
            // sequences is chosen each cycle.
            int roll      = randomRange(0, 4);
            animIndex     = 0;
            animFrames  = Renderable.animSequences[6 + roll];
            loadOffset  = 0;
            loadBuffer = Renderable.animSequences[2 + roll];
        }

        // Both sequences advance one step per tick and wrap on their own lengths.
        animIndex = (animIndex + 1) % animFrames.length;
        loadOffset    = (loadOffset + 1) % loadBuffer.length;

        // A zero frame opens a strike window. Showing the alert switches the second sequence to
        // sequence 2 from its start.
        if (animFrames[animIndex] == 0 && !alertVisible) {
            alertVisible = true;
            loadOffset      = 0;
            loadBuffer   = Renderable.animSequences[2];
        } else if (animFrames[animIndex] != 0 && alertVisible) {
            // each missed window uses up one of menuDepth chances
            if (--menuDepth < 0) {
                // Running out of windows counts as an escape: difficultyLevel 3 and endTurn book
                // the loss, then phase 7 waits for a key.
                chargeStarted = false;
                alertVisible   = false;
                state            = 7;
                difficultyLevel         = 3;
                endTurn();
            }
            // The alert is hidden when a window closes, whether or not the item escaped.
            alertVisible = false;
        }

        // gameState 8 marks an open window; 11 matches phase 4.
        if (alertVisible) GameState.hudMode =  8;
        else              GameState.hudMode = 11;

        // Key 64 abandons the round even during a window.
        if (canvas.isPressed(64)) { resetGame(); return; }

        if (canvas.isPressed(16)) {
            canvas.clearKeys();
            // The hit is judged by the current frame, not by alertVisible. Pressing on a non-zero
            // frame counts as an immediate escape, with no retry.
            if (animFrames[animIndex] == 0) {
                state   = 6;
                chargeState = 0;
                GameState.stopMusic();
            } else {
                chargeStarted = false;
                alertVisible   = false;
                state            = 7;
                difficultyLevel         = 3;
                endTurn();
            }
        } else {
            canvas.clearKeys();
        }
    }
    // =========================================================================
    //  Phase 6 — strike pause
    // =========================================================================

    /** PHASE 6 — waits 1 s before phase 7 */
    private void tickPhase6() {
        // chargeState was zeroed when the strike landed, so this waits 1000 ms of accumulated
        // frameDelay.
        chargeState += GameState.frameDelay;
        if (chargeState >= 1000) {
            chargeStarted = false;
            alertVisible   = false;
            state            = 7;
            // Clearing isLoaded makes phase 7 start scene 10 on its first tick.
            Engine.musicEnabled       = false;
        }
    }
    // =========================================================================
    //  Phase 7 — catch mini-game, driven by difficultyLevel
    // =========================================================================

    private void tickPhase7() {
        // Scene 10 plays during the active mini-game states 0 and 1, but not after a catch or an
        // escape.
        if (!Engine.musicEnabled
                && difficultyLevel != 2 && difficultyLevel != 3)
            GameState.playScene(10, true);

        dialogIndex = 0;

        // spawnUnit sets difficultyLevel to 0, so every catch starts here.
        if (difficultyLevel == 0) {
            if (tryUnlock()) return;

            GameState.hudMode = 10;
            updateRound();

            // Keys are checked in a fixed order (8, 4, 1, 2, 16), and only the first one pressed
            // or held is handled each tick.
            if (canvas.isPressed(8) || canvas.isHeld(8)) {
                PlayerState.animState = 7;
                handleKeyAction(8);
                return;
            }
            if (canvas.isPressed(4) || canvas.isHeld(4)) {
                PlayerState.animState = 6;
                handleKeyAction(4);
                return;
            }
            if (canvas.isPressed(1) || canvas.isHeld(1))   { PlayerState.animState = 8; handleKeyAction(1);  return; }
            if (canvas.isPressed(2) || canvas.isHeld(2))   { PlayerState.animState = 8; handleKeyAction(2);  return; }
            if (canvas.isPressed(16) || canvas.isHeld(16)) { PlayerState.animState = 8; handleKeyAction(16); return; }

            // No key: fade the colour back towards white
            PlayerState.animState = 5;
            // With no key, hitCount builds up; every missCount milliseconds outside battle
            // hitTimer drops by one, not below 0.
            PlayerState.hitCount += GameState.frameDelay;
            if (PlayerState.hitCount >= PlayerState.missCount && !PlayerState.inBattle) {
                PlayerState.hitCount = 0;
                if (--PlayerState.hitTimer < 0) PlayerState.hitTimer = 0;
                // The blend amount is hitTimer * 10, so each step down moves it by 10 towards the
                // end where hitTimer is 0.
                PlayerState.colorWhite =
                    MenuWidget.blendColor(0xFFFFFF, true, 0xFF0000, PlayerState.hitTimer * 10);
            }

        } else if (difficultyLevel == 1) {
            {
                // The zone (image 5) and the marker (image 6) are both centred vertically on viewY
                // plus their offsets.
                int s5y = viewY + crosshairX    - (bannerImages2[5].getHeight() >> 1);
                int s5h = bannerImages2[5].getHeight();
                int s6y = viewY + crosshairOffset - (bannerImages2[6].getHeight() >> 1);
                int s6h = bannerImages2[6].getHeight();

                // Marker overlapping the target zone: 3 s in a row score a step
                if ((s6y >= s5y && s6y <= s5y + s5h)
                        || (s6y + s6h >= s5y && s6y + s6h <= s5y + s5h)) {
                    // The marker counts as inside when its top or its bottom edge falls within the
                    // zone.
                    fallTimer += GameState.frameDelay;
                    // While the marker is inside, lockTimer is refilled to a limit set by the
                    // item's scale, and a scale not listed keeps the old value. The refill comes
                    // before the drain below, so it cannot run out while the marker stays inside.
                    if (PlayerState.getScale() == 0x00010000) lockTimer = 7000;
                    else if (PlayerState.getScale() == 0x00020000) lockTimer = 6500;
                    else if (PlayerState.getScale() == 0x00040000) lockTimer = 6000;
                    else if (PlayerState.getScale() == 0x00080000) lockTimer = 5500;
                    else if (PlayerState.getScale() == 0x00100000) lockTimer = 5500;
                    // It takes 3000 ms inside without a break. The first success moves the zone to
                    // a random offset, the second moves it to -50, and the third catches the item.
                    if (fallTimer >= 3000) {
                        if (++escapeTimer == 3) { difficultyLevel = 2; endTurn(); }
                        else if (escapeTimer == 2) crosshairX = -50;
                        else crosshairX = randomRange(-40, 41);
                        fallTimer = 0;
                        glideTimer   = 0;
                    }
                } else {
                    // Leaving the zone resets the 3000 ms count, so time inside has to be
                    // continuous.
                    fallTimer = 0;
                }

                // lockTimer drains every tick; running out outside the zone is an escape.
                if ((lockTimer -= GameState.frameDelay) <= 0) {
                    lockTimer = 0;
                    difficultyLevel     = 3;
                    endTurn();
                    return;
                }

                GameState.hudMode = 1;

                if (canvas.isPressed(16)) {
                    // Each tick with key 16 pressed lifts the marker by 5, down to -50.
                    PlayerState.animState = randomRange(5, 8) + 1;
                    glideTimer = 0;
                    if ((crosshairOffset -= 5) <= -50) { crosshairOffset = -50; return; }
                } else {
                    PlayerState.animState = 5;
                    // Without the key the marker sinks by 3 every 100 ms, up to 50. The leftover
                    // time is kept, but at most one step happens per tick; for example, frameDelay
                    // 250 leaves glideTimer at 150.
                    if ((glideTimer += GameState.frameDelay) >= 100) {
                        glideTimer -= 100;
                        if ((crosshairOffset += 3) >= 50) { crosshairOffset = 50; return; }
                    }
                }
            }

        } else if (difficultyLevel == 2) {
            // endTurn zeroed frameCount, so the catch result stays on screen for more than 20
            // frames before phase 8.
            if (GameState.frameCount > 20) {
                PlayerState.animHold  = true;
                PlayerState.animState = 0;
                state             = 8;
                canvas.clearKeys();
            }

        } else if (difficultyLevel == 3) {
            {
                GameState.hudMode = 1;
                // The same 20-frame delay keeps the press that caused the escape from closing the
                // result at once.
                if (GameState.frameCount > 20 && canvas.isPressed(16))
                    resetGame();
            }
        }
    }

    /** Books the result of the mini-game and plays the closing scene */
    private void endTurn() {
        // Zeroing frameCount starts the 20-frame delays that phase 7 checks for states 2 and 3.
        if      (difficultyLevel == 2) GameState.frameCount = 0;
        else if (difficultyLevel == 3) GameState.frameCount = 0;

        // Expects focusTarget to be set by advanceStage. Category 3 items always cost 5 energy,
        // whether caught or lost.
        if (target.category != 3) {
            // Losing any other item costs 3 energy.
            if (difficultyLevel == 3) {
                PlayerState.addEnergy(-3);
            } else {
                // A catch awards experience and marks a quest flag: category 2 uses slot 29 + id
                // and category 1 uses slot id.
                PlayerState.addExperience(target);
                if      (target.category == 2) PlayerState.completedQuests[29 + target.id] = true;
                else if (target.category == 1) PlayerState.completedQuests[target.id]       = true;

                // Energy cost follows quality: 4 for quality 0, 5 for quality 1, 6 for quality 2
                // or any category 2 item.
                if (target.quality == 2 || target.category == 2) PlayerState.addEnergy(-6);
                else if (target.quality == 0) PlayerState.addEnergy(-4);
                else if (target.quality == 1) PlayerState.addEnergy(-5);
            }
        } else {
            PlayerState.addEnergy(-5);
        }

        PlayerState.animState = 0;

        // isLoaded is cleared so the closing scene can start: 13 for a catch, 15 for an escape.
        if (difficultyLevel == 2) {
            Engine.musicEnabled = false;
            GameState.playScene(13, false);
        } else if (difficultyLevel == 3) {
            Engine.musicEnabled = false;
            GameState.playScene(15, false);
        }

        canvas.clearKeys();
    }
    // =========================================================================
    //  Key handler for the caught item
    // =========================================================================

    /**
     * Handles the keys 1, 2 and 3 while the caught item (focusTarget) is shown.
     */
    private void handleItemKeys() {
        // gameState -1 while the caught item is on screen.
        GameState.hudMode = -1;

        // Key codes 49, 50 and 51 are the characters '1', '2' and '3'.
        if (canvas.isKeyCodePressed(49)) { // key 1
            // Categories 1 and 2 go to the bag and others go to the item list. On failure a
            // message is shown and the item stays on screen.
            if (target.category == 1 || target.category == 2) {
                if (!PlayerState.addToBag(target)) {
                    createOptionItem(null, readString(95), viewY, this, 2000, true);
                } else {
                    // The attachment is cleared only after the item is in the bag.
                    target.image = null;
                    resetGame();
                }
            } else {
                if (PlayerState.addToItemList(target)) {
                    resetGame();
                } else {
                    createOptionItem(null, readString(85), viewY, this, 2000, true);
                }
            }

        } else if (canvas.isKeyCodePressed(50)) { // key 2
            // Items 2, 9, 13 and 19 of category 1 can each be swapped for a category 3 item with
            // ids 7, 8, 9 and 10.
            if (target.category == 1
                    && (target.id == 2 || target.id == 9
                        || target.id == 13 || target.id == 19)) {
                Item drop = null;
                // These calls to spawnUnit also reset the mini-game fields as a side effect.
                if      (target.id == 2)  drop = spawnUnit(3, 5,  7, 0, 0, 0);
                else if (target.id == 9)  drop = spawnUnit(3, 5,  8, 0, 0, 0);
                else if (target.id == 13) drop = spawnUnit(3, 5,  9, 0, 0, 0);
                else if (target.id == 19) drop = spawnUnit(3, 5, 10, 0, 0, 0);
                // The result of adding to the item list is ignored; the round resets either way.
                PlayerState.addToItemList(drop);
            } else if (target.category == 1 || target.category == 2) {
                // Other category 1 and 2 items give 2 score and show message 109 for 4000 ms.
                // Category 3 items are simply dropped.
                PlayerState.addScore(2);
                createMenuItem(null, readString(109), viewY, this, 4000);
            }
            resetGame();

        } else if (canvas.isKeyCodePressed(51)) { // key 3
            // Key 3 acts only for the four swappable ids; every other item ignores it.
            if (target.category == 1
                    && (target.id == 2 || target.id == 9
                        || target.id == 13 || target.id == 19)) {
                resetGame();
                PlayerState.addScore(2);
                createMenuItem(null, readString(109), viewY, this, 4000);
            }
        }
    }
    // =========================================================================
    //  Stage advance — which item is caught
    // =========================================================================

    /** Picks the drop table row and rolls the caught item into focusTarget */
    public final void advanceStage() {
        // Any exception ends the roll early and leaves focusTarget unchanged.
        try {
            // If the target point lands in the 70 x 22 box centred on (bankBalance +
            // buttonOffsetX, baseY + buttonOffsetY), isFlashing is set and one flashPhase is used
            // up.
            if (schoolActive && !isFlashing) {
                int left   = bankBalance + schoolX - 35;
                int top    = baseY  + schoolY - 11;
                int right  = left + 70;
                int bottom = top  + 22;
                if (autoTimer >= left && autoTimer <= right
                        && autoCount >= top && autoCount <= bottom)
                {
                    isFlashing = true; schoolCounter--;
                } else {
                    isFlashing = false;
                }
            }

            // The row starts at 18 for buttonMode 1 and at 0 for buttonMode 0.
            if (buttonMode == 1)      frameIndex2 = 18;
            else if (buttonMode == 0) frameIndex2 =  0;

            // A miss of the box moves the row 9 further.
            if (!isFlashing) frameIndex2 += 9;

            // Type modifier offset
            if (PlayerState.getSlot4Value() == 5) {
                // Slot value 5 adds 6 plus type - 7, and type 10 goes straight to row 40 +
                // buttonMode.
                frameIndex2 += 6;
                if (PlayerState.getSlot4Type() == 10) {
                    frameIndex2 = 40 + buttonMode;
                } else {
                    frameIndex2 += PlayerState.getSlot4Type() - 7;
                }
            } else if (PlayerState.getTotalLevel() >= minHitChance) {
                // For example, buttonMode 0, no flash, slot value 2 and a level below minHitChance
                // give 0 + 9 + 1 = row 10. A level at or above minHitChance gives row 13.
                frameIndex2 += 3;
            }

            // Rarity modifier
            switch (PlayerState.getSlot4Value()) {
                case 1: case 2: case 3: frameIndex2 += PlayerState.getSlot4Value() - 1; break;
                // Slot value 4 overrides all the earlier offsets.
                case 4:                 frameIndex2  = 36 + buttonMode;                break;
                default:                                                                break;
            }

            // A box hit with slot value up to 3 uses row 38 + buttonMode, unless isGameOver is
            // set.
            if (!schoolHidden && isFlashing && PlayerState.getSlot4Value() <= 3)
                frameIndex2 = 38 + buttonMode;

            // Every roll uses up one count of slot 4.
            PlayerState.addSlot4Count(-1);

            dialogIndex = 0;
            anchorX     = viewX;
            anchorY     = 20;
            barValueA     = anchorX + 12; barValueB = anchorY-4;
            failAccum = 0;
            barValueC        = failAccum * 60 / 10000;
            barLevelA     = anchorX - 12; barLevelB = anchorY-4;
            successAccum = 0;
            barLevelC        = successAccum * 60 / 10000;
            barLevelA    -= barLevelC;

            // Each row holds triples: zone index, lower bound, upper bound
            randomRoll = randomRange(0, 10000);
            // A triple matches when its lower bound is at most randomRoll and its upper bound is
            // above it. No loop breaks, so if several ranges match, the last one wins.
            for (int idx = 0; idx < cellTable[frameIndex2].length; idx += 3) {
                if (randomRoll < cellTable[frameIndex2][idx + 1]
                        || randomRoll >= cellTable[frameIndex2][idx + 2]) continue;

                // Sub-zone roll
                int roll     = randomRange(0, 10000);
                int zoneIdx  = cellTable[frameIndex2][idx + 0];
                int val      = 0;
                // Zone index sets the quality tier: 0..4 give 0, 5..9 give 1, 10..14 give 2, 19
                // and up give 2, and 15..18 give 0.
                if      (zoneIdx >= 19) val = 2;
                else if (zoneIdx <= 14) val = zoneIdx / 5;

                // A second roll in 0..9999 picks a pair in the zone's row, and j >> 1 turns the
                // pair offset into a template index, so j = 4 uses template 2.
                for (int j = 0; j < cellTableAlt[zoneIdx].length; j += 2) {
                    if (roll < cellTableAlt[zoneIdx][j]
                            || roll >= cellTableAlt[zoneIdx][j + 1]) continue;

                    Item template = null;
                    // Zones 0..14 and 19..20 draw from bossSprites, 15..16 from hitTargets and
                    // 17..18 from activeEnemies.
                    if      (zoneIdx <= 14)           template = bossSprites[j >> 1];
                    else if (zoneIdx == 15 || zoneIdx == 16) template = hitTargets[j >> 1];
                    else if (zoneIdx == 17 || zoneIdx == 18) template = activeEnemies[j >> 1];
                    else if (zoneIdx == 19 || zoneIdx == 20) template = bossSprites[j >> 1];

                    // progress other than 99 forces the best quality
                    if (PlayerState.tutorialIndex != 99) {
                        val      = 2;
                        // Here the template id is replaced by 1 and the spawn uses level 2.
                        target = spawnUnit(template.category, template.type, 1, 2, autoTimer, autoCount);
                    } else {
                        target = spawnUnit(template.category, template.type, template.id, val, autoTimer, autoCount);
                    }
                    // Quality is set again here, which overrides the one spawnUnit chose.
                    target.quality = val;
                }
            }
        } catch (Exception e) {
            // errors leave focusTarget as it is
        }
    }

    /**
     * Creates an item through Item.create, sets its quality, size and label,
     * and prepares the stats of the catch mini-game for it.
     *
     * @param category item category
     * @param cohort   item type id
     * @param id       item index
     * @param level    quality tier
     * @param aiX      spawn X
     * @param aiY      spawn Y
     */
    public final Item spawnUnit(int category, int cohort, int id, int level, int aiX, int aiY) {
        // Builds a new item, sets it up and returns it. It also resets all the phase-7 mini-game
        // fields for that item.
        Item     runItem     = null;
        int frameIdx     = 0;

        // Category 3 takes its table row from the fourth boss sprite
        if ((runItem = Item.create(category, cohort, id, true)).category == 3) {
            runItem.count = runItem.baseCount;
            // Category 3 takes its stats row from the fourth bossSprites entry instead of from its
            // own typeId.
            frameIdx         = bossSprites[3].type;
        } else {
            frameIdx = runItem.type;
        }

        if (runItem.category == 1) {
            runItem.quality    = level;
            // Size is stored in hundredths of a centimetre, in the quality's range times 100.
            runItem.depth  = randomRange(
                                runItem.colorPairs[level][0] * 100,
                                runItem.colorPairs[level][1] * 100);
            // The size is printed with two decimals: 1205 becomes "12" + "." + "0" + "5", which is
            // 12.05cm.
            runItem.label =
                readString(145 + level) + "(" + Integer.toString(runItem.depth / 100)
                + "." + Integer.toString(runItem.depth / 10 % 10)
                + Integer.toString(runItem.depth % 10) + "cm)";
        } else if (runItem.category == 2) {
            runItem.quality    = 0;
            runItem.depth  = 0;
            runItem.label = runItem.name;
        } else {
            // Other categories get quality 2 for the two largest scale values and 1 otherwise.
            if (runItem.weather == 0x00080000 || runItem.weather == 0x00100000)
                runItem.quality   = 2;
            else
                runItem.quality   = 1;
            runItem.depth  = 0;
            runItem.label = runItem.name;
        }

        runItem.posX = aiX;
        runItem.posY = aiY;
        phase      = 0;
        answered         = false;
        phaseTimer      = 0;
        // difficultyLevel 0 puts phase 7 into key control.
        difficultyLevel           = 0;

        // Stats of the catch mini-game
        int r5 = 10 + collisionTable[frameIdx - 1][2];
        int column;
        // column is 1 unless progress is 99. It picks the column of the second row and the
        // hitInterval below, which is 1200 for column 1 and 1600 for column 0.
        if (PlayerState.tutorialIndex != 99) column = 1;
        else                            column = 0;

        armorPercent     = collisionTable[frameIdx - 1][1];
        // The second row is 10 plus the offset in column 2 of the item's row.
        filterType       = collisionTable[r5][column];
        // filterType is split by armorPercent: 200 at 30% gives damageDealt2 60 and healthLeft
        // 140.
        damageDealt2 = filterType * armorPercent / 100;
        healthLeft    = filterType - damageDealt2;
        successCount  = 0;
        failCount          = 0;
        // These give the step sizes on a 10000 scale: 10000 / 140 = 71 and 10000 / 60 = 166.
        failStep  = 10000 / healthLeft;
        successStep    = 10000 / damageDealt2;
        roundTimer      = 0;

        // Key profile: fixed for difficulties 12 to 15, else a random allowed bit
        if (tutorialStep == 12)      direction =  2;
        else if (tutorialStep == 13) direction =  2;
        else if (tutorialStep == 14) { if (fxLevel >= 1) direction =  1; }
        else if (tutorialStep == 15) { if (fxLevel >= 2) direction = 16; }
        else {
            // A random single bit among 1, 2, 4, 8 and 16 is drawn until it falls inside the row's
            // mask in column 0. Difficulties 14 and 15 keep the old inputKeys when fxLevel is too
            // low.
            do { direction = 1 << randomRange(0, 5); }
            while ((collisionTable[frameIdx - 1][0] & direction) != direction);
        }
        // allowedDirs is the row mask without the chosen bit: a mask of 22 with inputKeys 4 leaves
        // 18.
        allowedDirs = collisionTable[frameIdx - 1][0] & ~direction;

        if      (column == 3) hitInterval = 400;
        else if (column == 2) hitInterval = 800;
        else if (column == 1) hitInterval = 1200;
        else                  hitInterval = 1600;

        phaseDelay  = 150;

        return runItem;
    }

}
