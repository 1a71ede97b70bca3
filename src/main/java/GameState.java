/*
 * Runs the game on a full-screen MIDP canvas. A loop thread repeatedly updates the current Assets
 * screen, starts any queued music through Engine, repaints and sleeps, while key events become
 * action flags that screens poll. Music requests live in three shared statics, sceneIndex,
 * loopMusic and sceneType: playScene, playSfx and stopMusic write them and the loop reads them.
 * The loop hands the matching name to Engine only while Engine.trackHandedOver is false. The
 * constructor loads images and strings and starts the loop last, and loadSettings maps vendor key
 * codes and feature switches from application properties.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends Canvas implements Runnable {

    /**
     * Created in startLoop; stopMusic calls it directly, so no music call can come before
     * startLoop.
     */
    public static Engine musicPlayer;
    /**
     * Index of the queued track; -1 means nothing is queued and the loop plays nothing.
     */
    public static int sceneIndex;
    public static boolean loopMusic;
    public static int hudMode;
    public static String[] softKeyLabels;
    public static int frameToggle;
    /**
     * Counts loop ticks and restarts at 0 once it passes 1,000,000.
     */
    public static int frameCount;
    public static int screenWidth;
    /**
     * Top edge of the 12-pixel soft-key bar, screenHeight - 12; content is clipped to the area
     * above it.
     */
    public static int barY;

    public static int screenHeight;
    /**
     * 4 when at least 210 pixels sit above the bar, otherwise 2; a 240x320 screen gives barY 308
     * and so 4.
     */
    public static int rowSpacing;
    public static String[] languageCodes;
    public static int language;
    /**
     * settings[0] non-zero lets the loop start music, settings[1] adds 30 ms per step to the frame
     * delay, and settings[2] indexes languageCodes.
     */
    public static int[] settings;
    public static FeFish midlet;
    public static GameCanvas screen;
    public static TextLayout renderer;
    private Thread loopThread;
    /**
     * While false the loop neither updates nor repaints but keeps sleeping; dismissing the overlay
     * in keyPressed sets it back to true.
     */
    public static boolean updating;
    /**
     * Cleared by stopLoop and checked only at the top of each tick, so the current tick always
     * finishes.
     */
    private static boolean running;
    public static String[] statLabels;
    public static String priceText;
    public static String statusText;
    public static String powerLabel;
    public static String[] optionLabels;
    public static Image[] numberImages;
    public static Image[] symbolImages;
    public static int savedPlaceCode;
    /**
     * Recomputed every tick as 50 + 30 * settings[1], so the default setting 1 gives 80 ms;
     * isHeld also uses it as its hold threshold.
     */
    public static int frameDelay;
    /**
     * Starts true so the first paint reads the real canvas size before anything is drawn.
     */
    public static boolean needsLayout;
    private long lastKeyTime;
    /**
     * One-shot action that a press sets; isPressed or clearKeys clears it, release does not.
     */
    private int pendingAction;
    private int lastKey;
    private int currentAction;
    public static int keyLeftSoft;
    public static int keyRightSoft;
    public static int keyOk;
    public static int keyUp;
    public static int keyDown;
    public static int keyLeft;
    public static int keyRight;
    public static int keyStar;
    public static int keyHash;
    public static boolean moreRequested;
    /**
     * Set when platformRequest reports that the suite must exit first; the loop then breaks and
     * destroys the midlet.
     */
    public static boolean exitRequested;
    public static int savedScene;
    /**
     * Track names for sceneType 0, indexed by sceneIndex; playScene rejects the empty entries.
     */
    public static final String[] sceneNames = {"house", "shop", "seafood_center", "quay", "",
            "food_center_shop", "village", "quest", "", "",
            "battle1", "", "", "catch_big", "",
            "fail", "intro", "ending"};
    /**
     * Names for sceneType 1; only indices 1, 7 and 12 are non-empty, which are exactly the ids
     * playSfx accepts.
     */
    public static final String[] sceneSounds = {"", "menu_ok", "", "", "", "",
            "", "fishing_spot_wave", "", "", "", "",
            "fishing_spot_rader", "", "", "", ""};
    /**
     * Picks the name table: 0 for sceneNames, 1 for sceneSounds, -1 for none.
     */
    public static int sceneType;
    public static boolean sfcEnabled;
    public static boolean cheatEnabled;
    public static boolean cheatMode;
    public static boolean moreMenuEnabled;
    public static boolean noSavedSettings;
    public static String forcedLanguage;

    public final void hideNotify() {
        midlet.pauseGame();
    }

    public final void showNotify() {
        midlet.resumeGame();
    }

    /**
     * Engine's constructor starts its own playback thread, so the player exists before the loop
     * can queue a track.
     */
    public final void startLoop() {
        musicPlayer = new Engine();
        running = true;
        loopThread = new Thread(this);
        loopThread.start();
    }

    public final void stopLoop() {
        running = false;
    }

    public final void run() {
        try {
            while (running) {
                frameToggle ^= 1;
                if (++frameCount > 1000000) {
                    frameCount = 0;
                }
                long l = System.currentTimeMillis();
                if (updating) {
                    GameUtil.currentScreen.update();
                    Thread.yield();
                    // Engine.play sets trackHandedOver true, so a queued track is handed over once; a
                    // new request is picked up only after stopMusic or playSfx clears the flag.
                    // Nothing plays while settings[0] is 0.
                    if (sceneIndex >= 0 && !Engine.trackHandedOver && settings[0] != 0) {
                        if (sceneType == 0) {
                            musicPlayer.play(sceneNames[sceneIndex], loopMusic);
                        } else if (sceneType == 1) {
                            musicPlayer.play(sceneSounds[sceneIndex], loopMusic);
                        }
                    }
                    // serviceRepaints blocks until paint has run, so the next update never
                    // overlaps a paint.
                    repaint();
                    serviceRepaints();
                }
                frameDelay = 50 + 30 * settings[1];
                // Sleeps 10 ms while GameCanvas is exiting, frameDelay on the main GameCanvas
                // screen, and 50 ms on any other screen.
                if (GameCanvas.loadRequested) {
                    Thread.sleep(10L);
                } else if (GameUtil.currentScreen == screen) {
                    Thread.sleep(frameDelay);
                } else {
                    Thread.sleep(50L);
                }
                // Leaving by this flag or by running turning false both reach destroyApp below.
                if (exitRequested) {
                    break;
                }
            }
            if (midlet != null) {
                midlet.destroyApp(true);
            }
            return;
        } catch (Exception _ex) {
            return;
        }
    }

    public final void repaintScreen() {
        repaint(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws in priority order: only the background while GameCanvas.firstRun is set, a black
     * screen with introText while placeCode is -8888 or -7777, and otherwise the current screen
     * with the HUD over it.
     */
    public final void paint(Graphics graphics) {
        if (needsLayout) {
            screenWidth = getWidth();
            screenHeight = getHeight();
            barY = screenHeight - 12;
            GameUtil.clipWidth = screenWidth;
            GameUtil.clipHeight = barY;
            // The centre of the area above the bar; 240x320 gives 120 and 154.
            GameUtil.viewX = screenWidth >> 1;
            GameUtil.viewY = barY >> 1;
            rowSpacing = barY >= 210 ? 4 : 2;
            GameCanvas.updateLayout();
            TextLayout.screenWidth = screenWidth;
            TextLayout.screenHeight = screenHeight;
            needsLayout = false;
        }
        if (GameCanvas.firstRun) {
            GameCanvas.drawLoadingBar(graphics);
            return;
        }
        if (screen.placeCode == -8888 || screen.placeCode == -7777) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            TextLayout.drawText(graphics, GameCanvas.introText, GameUtil.viewX, GameUtil.viewY - 10, 17, 0);
            updating = false;
            return;
        }
        GameUtil.currentScreen.paint(graphics);
        drawHud(graphics);
    }

    /**
     * Overrides Canvas.getGameAction with this game's bit flags: 1 keyUp, 2 keyDown, 4 keyLeft, 8
     * keyRight, 16 left soft or '5', 64 OK, 128 star, 256 hash, 4096 unmapped. Keypad digits are
     * tested before the vendor codes, so '2', '4', '6' and '8' also steer, while '1', '3', '7',
     * '9' and '0' give 0, which isPressed(-1) does not count as a press.
     */
    public final int getGameAction(int keyCode) {
        if (keyCode == 49) {
            return 0;
        }
        if (keyCode == 51) {
            return 0;
        }
        if (keyCode == 55) {
            return 0;
        }
        if (keyCode == 57) {
            return 0;
        }
        if (keyCode == 50) {
            return 1;
        }
        if (keyCode == 56) {
            return 2;
        }
        if (keyCode == 52) {
            return 4;
        }
        if (keyCode == 54) {
            return 8;
        }
        if (keyCode == keyUp) {
            return 1;
        }
        if (keyCode == keyDown) {
            return 2;
        }
        if (keyCode == keyLeft) {
            return 4;
        }
        if (keyCode == keyRight) {
            return 8;
        }
        if (keyCode == 48) {
            return 0;
        }
        if (keyCode == keyStar) {
            return 128;
        }
        if (keyCode == keyHash) {
            return 256;
        }
        if (keyCode == keyOk) {
            return 64;
        }
        if (keyCode == keyLeftSoft) {
            return 16;
        }
        if (keyCode == 53) {
            return 16;
        } else {
            return 4096;
        }
    }

    /**
     * Clears only the held action; pendingAction and lastKey stay set after release until they are
     * consumed.
     */
    public final void keyReleased(int keyCode) {
        currentAction = 0;
    }

    public final void keyPressed(int pressedKey) {
        // In one menu state (placeCode 1, titlePhase 4, menuRow 5), left soft or '5' stops
        // music and passes the More-Url property to platformRequest. A true result means the suite
        // must exit first, so the loop is told to quit; a false result or any exception shows the
        // -7777 overlay instead. Dismissing that overlay restores savedPlaceCode 1.
        if (moreMenuEnabled && screen.placeCode == 1 && GameCanvas.titlePhase == 4 && GameCanvas.menuRow == 5 && (pressedKey == keyLeftSoft || pressedKey == 53)) {
            stopMusic();
            savedPlaceCode = 1;
            moreRequested = true;
            try {
                try {
                    if (midlet.platformRequest(midlet.getAppProperty("More-Url"))) {
                        exitRequested = true;
                        return;
                    } else {
                        screen.placeCode = -7777;
                        return;
                    }
                } catch (ConnectionNotFoundException _ex) {
                    screen.placeCode = -7777;
                    return;
                }
            } catch (Exception _ex) {
                screen.placeCode = -7777;
            }
            return;
        }
        // Records the action for polling, the raw code for isKeyCodePressed and the time for
        // isHeld, then forwards both to the current screen.
        if (screen.placeCode != -8888 && screen.placeCode != -7777) {
            int gameAction = getGameAction(pressedKey);
            currentAction = gameAction;
            pendingAction = gameAction;
            lastKey = pressedKey;
            lastKeyTime = System.currentTimeMillis();
            if (GameUtil.currentScreen != null) {
                GameUtil.currentScreen.handleKey(pressedKey, gameAction);
            }
            return;
        }
        // While the overlay shows, only left soft or '5' dismisses it, restoring placeCode to
        // savedPlaceCode and resuming updates. If the midlet set reachedState, sceneNames[7] is queued
        // to loop, and it starts once Engine.trackHandedOver is false, as it is after the stopMusic
        // above.
        if (pressedKey == keyLeftSoft || pressedKey == 53) {
            moreRequested = false;
            if (midlet.questTrackPaused) {
                sceneType = 0;
                loopMusic = true;
                sceneIndex = 7;
                midlet.questTrackPaused = false;
            }
            screen.placeCode = savedPlaceCode;
            updating = true;
        }
    }

    /**
     * Returns true once for the matching pending action, or for any non-zero one when action is
     * -1, then clears it. Pressing '2' sets pendingAction 1, so isPressed(1) is true and a
     * second call is false until the next press.
     */
    public final boolean isPressed(int action) {
        boolean pressed;
        if (pendingAction == action || action == -1 && pendingAction != 0) {
            pressed = true;
            pendingAction = 0;
        } else {
            pressed = false;
        }
        return pressed;
    }

    /**
     * True while the key is still down and at least frameDelay ms have passed since the press; at
     * 80 ms that runs from 80 ms after the press until release.
     */
    public final boolean isHeld(int action) {
        if (currentAction == action && System.currentTimeMillis() - lastKeyTime >= frameDelay) {
            return true;
        }
        return false;
    }

    /**
     * Works like isPressed but matches the raw key code and clears lastKey on success.
     */
    public final boolean isKeyCodePressed(int key) {
        boolean pressed;
        if (lastKey == key) {
            pressed = true;
            lastKey = 0;
        } else {
            pressed = false;
        }
        return pressed;
    }

    /**
     * Drops held, pending and raw key state so an earlier press does not carry over.
     */
    public final void clearKeys() {
        currentAction = 0;
        pendingAction = 0;
        lastKey = 0;
    }

    /**
     * Queues a sceneNames track for the loop; an index past the table, -1 or an empty name clears
     * the queue instead. Engine.trackHandedOver is left alone, so the track starts only after
     * something else clears it.
     */
    public static final void playScene(int sceneIdx, boolean loop) {
        if (sceneIdx >= sceneNames.length || sceneIdx == -1 || sceneNames[sceneIdx].equals("")) {
            sceneIndex = -1;
            loopMusic = false;
            sceneType = -1;
            return;
        }
        sceneIndex = sceneIdx;
        loopMusic = loop;
        sceneType = 0;
    }

    /**
     * Accepts only ids 1, 7 and 12 and clears Engine.trackHandedOver, so the next tick plays the
     * sound, which replaces any current track because Engine.play stops the old player. Any other
     * id clears the queue.
     */
    public static final void playSfx(int sfxId, boolean loop) {
        if (sfxId == 1 || sfxId == 7 || sfxId == 12) {
            Engine.trackHandedOver = false;
            sceneIndex = sfxId;
            loopMusic = loop;
            sceneType = 1;
            return;
        }
        sceneIndex = -1;
        loopMusic = false;
        sceneType = -1;
    }

    public static final void playSound(int sfxId) {
        playSfx(sfxId, false);
    }

    /**
     * Stops the player and clears both the queue and Engine.trackHandedOver, so a later playScene is
     * picked up by the loop.
     */
    public static final void stopMusic() {
        musicPlayer.stopPlayer();
        Engine.trackHandedOver = false;
        sceneIndex = -1;
        loopMusic = false;
        sceneType = -1;
    }

    /**
     * Draws value right to left from a strip image with the ten digits side by side: the clip
     * exposes one cell and the image shifts left by digit * width. Cells are 5x7 at size 0 and 6x9
     * at size 1. Style 8 makes x the right edge of the last digit. Example: 305 at size 1 draws 5
     * at x, 0 at x - 6 and 3 at x - 12; 0 still draws one digit.
     */
    public static final void drawNumber(Graphics graphics, int x, int y, int value, int size, int style) {
        int digitWidth = 5 + size;
        int digitHeight = 7 + (size << 1);
        int offset = 0;
        if (style == 8) {
            offset = digitWidth;
        }
        int pos = 0;
        while (pos != -1) {
            int digitX = x - pos * digitWidth - offset;
            int digitValue = value % 10;
            graphics.setClip(digitX, y, digitWidth, digitHeight);
            graphics.drawImage(numberImages[size], digitX - digitValue * digitWidth, y, 20);
            value /= 10;
            if (value == 0) {
                break;
            }
            pos++;
        }
        graphics.setClip(0, 0, screenWidth, barY);
    }

    public final void drawLabel(Graphics graphics, String text, int mode) {
        // The oversized clip lifts any earlier clip so the text is not cut.
        graphics.setClip(-screenWidth, -screenHeight, screenWidth << 1, screenHeight << 1);
        int textX = 3;
        int align = 4;
        if (mode == 1) {
            textX = GameUtil.viewX;
            align = 1;
        } else if (mode == 2) {
            // Counts 7 pixels per character plus a 4-pixel margin: "BACK" on a 240-pixel screen
            // starts at 240 - 4 - 28 = 208.
            textX = getWidth() - 4 - text.length() * 7;
        }
        TextLayout.drawText(graphics, text, textX, getHeight() - 13, align, 0);
    }

    /**
     * With hasBackground the bar is filled first, green in cheat mode. Indices 0, 1 and 5 draw
     * symbol images (s1 centred, s2 at the right, s0 at the left); any other index draws
     * messages[index], with y passed on as drawLabel's mode.
     */
    public final void drawBar(Graphics graphics, int index, int labelAlign, boolean hasBackground) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (hasBackground) {
            if (cheatMode) {
                graphics.setColor(20, 109, 0);
            } else {
                graphics.setColor(0);
            }
            graphics.fillRect(0, screenHeight - 12, screenWidth, 12);
        }
        if (index == 0 || index == 1 || index == 5) {
            if (index == 0) {
                graphics.drawImage(symbolImages[1], screenWidth >> 1, screenHeight - 11, 17);
            } else if (index == 1) {
                graphics.drawImage(symbolImages[2], screenWidth - 2, screenHeight - 11, 24);
            } else if (index == 5) {
                graphics.drawImage(symbolImages[0], 1, screenHeight - 11, 20);
            }
        } else {
            drawLabel(graphics, softKeyLabels[index], labelAlign);
        }
    }

    /**
     * Each hudMode fills the bar once with its first drawBar call and overlays the rest; -1 gives
     * an empty black bar, and any other unlisted value draws no bar.
     */
    public final void drawHud(Graphics graphics) {
        if (!GameCanvas.loadRequested) {
            if (hudMode == -1) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, screenHeight - 12, screenWidth, 12);
            } else if (hudMode == 1) {
                drawBar(graphics, 0, 1, true);
            } else if (hudMode == 2) {
                drawBar(graphics, 0, 1, true);
                drawBar(graphics, 5, 0, false);
            } else if (hudMode == 3) {
                drawBar(graphics, 0, 1, true);
                drawBar(graphics, 1, 2, false);
            } else if (hudMode == 4) {
                drawBar(graphics, 3, 0, true);
                drawBar(graphics, 4, 2, false);
            } else if (hudMode == 5) {
                drawBar(graphics, 1, 2, true);
            } else if (hudMode == 6) {
                drawBar(graphics, 6, 2, true);
            } else if (hudMode == 7) {
                drawBar(graphics, 0, 1, true);
                drawBar(graphics, 6, 2, false);
            } else if (hudMode == 8) {
                drawBar(graphics, 0, 1, true);
                drawBar(graphics, 5, 0, false);
                drawBar(graphics, 1, 2, false);
            } else if (hudMode == 9) {
                drawBar(graphics, 0, 1, true);
                drawBar(graphics, 5, 0, false);
                drawBar(graphics, 8, 2, false);
            } else if (hudMode == 10) {
                drawBar(graphics, 5, 0, true);
            } else if (hudMode == 11) {
                drawBar(graphics, 5, 0, true);
                drawBar(graphics, 1, 2, false);
            }
        }
        // On the main screen the hint is drawn for placeCode 3, or for 4 in phase 0, and 10
        // pixels lower for 4096 unless sound is muted.
        if (!GameCanvas.loadRequested && GameUtil.currentScreen == screen) {
            if (screen.placeCode == 3) {
                drawInfo(graphics, 0);
                return;
            }
            if (screen.placeCode == 4) {
                if (screen.state == 0) {
                    drawInfo(graphics, 0);
                    return;
                }
            } else if (screen.placeCode == 4096 && !GameCanvas.baitBarRunning) {
                drawInfo(graphics, 10);
            }
        }
    }
    public static final void drawInfo(Graphics graphics, int hintOffset) {
        TextLayout.drawText(graphics, "*:INFO.", 1, barY - 22 + hintOffset, 20, 0);
    }

    /**
     * Default-Vendor-Key picks a row of seven key codes, and an unknown vendor keeps row 0. Every
     * property read here is dereferenced, so each must be present.
     */
    public final void loadSettings() {
        int offset = 0;
        String[] vendorNames = {"NOKIA", "MOTO1", "MOTO2", "MOTO3", "MOTO4", "SHARP1", "SAGEM1", "SAGEM2", "LGT1", "BENQ"};
        String appProperty = midlet.getAppProperty("Default-Vendor-Key");
        for (int idx = 0; idx < vendorNames.length; idx++) {
            if (appProperty.equals(vendorNames[idx])) {
                offset = idx * 7;
                break;
            }
        }
        // Seven key codes per vendor: left soft, right soft, ok, up, down, left, right
        short[] vendorKeyCodes = {
                -5, -6, -7, -1, -2, -3, -4,
                -20, -21, -22, -1, -6, -2, -5,
                20, 21, 22, 1, 6, 2, 5,
                -5, -21, -22, -1, -2, -3, -4,
                -5, -10, -11, -1, -2, -3, -4,
                8, 21, 22, 1, 6, 2, 5,
                -5, -7, -6, -1, -2, -3, -4,
                -5, 105, 106, -1, -2, -3, -4,
                -5, -202, -203, -1, -2, -3, -4,
                -26, -1, -4, -59, -60, -61, -62,
        };
        // MOTO2 is index 2, so offset 14 gives 20, 21, 22, 1, 6, 2, 5.
        keyLeftSoft = vendorKeyCodes[offset];
        keyRightSoft = vendorKeyCodes[offset + 1];
        keyOk = vendorKeyCodes[offset + 2];
        keyUp = vendorKeyCodes[offset + 3];
        keyDown = vendorKeyCodes[offset + 4];
        keyLeft = vendorKeyCodes[offset + 5];
        keyRight = vendorKeyCodes[offset + 6];
        String on = "ON";
        // Turns on both flags; cheatMode makes drawBar paint the bar green.
        if (midlet.getAppProperty("Default-Cheat").equals(on)) {
            cheatEnabled = true;
            cheatMode = true;
        }
        if (midlet.getAppProperty("More-Menu").equals(on)) {
            moreMenuEnabled = true;
        }
        // ON sets sfcEnabled to false; any other value sets it true.
        if (midlet.getAppProperty("Force-SFC").equals(on)) {
            sfcEnabled = false;
        } else {
            sfcEnabled = true;
        }
        boolean flag = midlet.getAppProperty("D_Sound").equals(on);
        forcedLanguage = midlet.getAppProperty("D_Speed");
        if (!forcedLanguage.equals("0")) {
            if (forcedLanguage.equals("1")) {
            }
        }
        // forcedLanguage is reused here and holds the forced language code after this method
        // returns.
        forcedLanguage = midlet.getAppProperty("Force-Language");
        // NONE or a code not in languageCodes leaves settings[2] unchanged; a match such as FR
        // stores its index, 2.
        if (!forcedLanguage.equals("NONE")) {
            for (int idx = 0; idx < languageCodes.length; idx++) {
                if (forcedLanguage.equals(languageCodes[idx])) {
                    settings[2] = idx;
                    break;
                }
                if (idx == 6) {
                    settings[2] = 0;
                }
            }
        }
        language = settings[2];
    }

    static {
        // This order fixes the language index kept in settings[2].
        languageCodes = (new String[]{"EN", "DE", "FR", "ES", "IT", "PT"});
        settings = (new int[]{3, 1, 0, 0, 0});
        updating = true;
        needsLayout = true;
        // These defaults equal the NOKIA row of loadSettings; 42 and 35 are the '*' and '#' key
        // codes.
        keyLeftSoft = -5;
        keyRightSoft = -6;
        keyOk = -7;
        keyUp = -1;
        keyDown = -2;
        keyLeft = -3;
        keyRight = -4;
        keyStar = 42;
        keyHash = 35;
        savedScene = -1;
        sceneType = 0;
    }

    /**
     * Image load failures are swallowed and leave null entries. startLoop comes last, so the first
     * tick finds the screen set as the current Assets screen and every string loaded.
     */
    public GameState(FeFish midletInstance) {
        setFullScreenMode(true);
        midlet = midletInstance;
        GameUtil.canvas = this;
        sceneIndex = -1;
        loopMusic = false;
        numberImages = new Image[2];
        symbolImages = new Image[3];
        try {
            numberImages[0] = Image.createImage("/i/small_number.png");
            numberImages[1] = Image.createImage("/i/normal_number.png");
            symbolImages[0] = Image.createImage("/i/s0.png");
            symbolImages[1] = Image.createImage("/i/s1.png");
            symbolImages[2] = Image.createImage("/i/s2.png");
        } catch (Exception _ex) {
        }
        renderer = new TextLayout(this);
        screen = new GameCanvas();
        GameCanvas.introText = GameCanvas.readString(108);
        GameUtil.setScreen(screen);
        statLabels = new String[3];
        statLabels[0] = GameCanvas.readString(127);
        statLabels[1] = GameCanvas.readString(125);
        statLabels[2] = GameCanvas.readString(126);
        priceText = GameCanvas.readString(149);
        statusText = GameCanvas.readString(148);
        powerLabel = GameCanvas.readString(40);
        optionLabels = GameCanvas.readStringRange(877, 888);
        softKeyLabels = GameCanvas.readStringRange(854, 862);
        startLoop();
    }

}
