/*
 * Runs one screen's per-frame logic and drawing, switching on the inherited state value, and
 * handles its key presses. While exitRequested is set, update loads assets for the next scene, and
 * paint draws nothing. Otherwise update calls reset and then either resetGame or the routine for
 * the current state, and paint does the same for drawing. buildItemFlags reads the unlock tables
 * in PlayerData, moves entries between progress states and builds a ten-slot flag array.
 * findTarget picks the first unlock entry that fits gameMode and can hand control to GameCore
 * through pendingSlot.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiUtil extends MenuBase {

   public static int dialogLineCount;
   public static boolean skipIntro;
   public static boolean paused;
   public static byte difficulty;
   public static String saveFileName;
   public static UiUtil instance;
   public static int barWidth;
   public static int barHeight;
   public static int cursorIndex;
   public static int halfBarHeight;
   public static boolean exitRequested;
   /**
    * When set during an exit frame, update calls setupScreen(nextScene) instead of the loader for
    * the current state, and endRequested is left as it was.
    */
   public static boolean dirty;
   /**
    * Scene number passed to the state's loader or to setupScreen on an exit frame; credits use
    * selectedSpot instead.
    */
   public static int nextScene;
   /**
    * Ten slots rebuilt by buildItemFlags: indexes 0 to 4 come from flag values of 256 and above,
    * and 5 to 9 from values below 256. A slot holds 1 for an eligible entry in progress state 0
    * and 2 for an entry in progress state 2. It holds 0 when unset or cleared by the class
    * exception.
    */
   public int[] itemFlags;
   /**
    * Set by findTarget from column 0 of the chosen unlock entry: true for type 0 and false for
    * type 1.
    */
   public boolean mainQuest;
   public int frameCount;
   /**
    * findTarget sets this to 0 when it selects an entry. It sets it to 1 only for a main entry in
    * state 2 whose column 2 is zero.
    */
   public int stepIndex = 0;
   public int scrollOffset = 0;
   public int scrollTarget = 0;
   public int selectionIndex = 0;
   public int selectionTop = 0;
   public int visibleRows = 0;
   public int rowHeight = 0;
   public int listTop = 0;
   public int listCount;
   private String[] tipTexts;
   private static Image logoImage;
   private static Image[] fishImages = new Image[4];
   private Image backImage;
   public static int screenOffsetX;
   public static int screenOffsetY;
   private static int lastState = -2;
   private static int lastSubState;
   private MenuPanel okButton;
   private MenuPanel cancelButton;
   private MenuPanel backButton;
   private MenuPanel nextButton;
   private MenuPanel prevButton;
   private MenuPanel upButton;
   private MenuPanel downButton;
   private MenuPanel leftButton;
   private MenuPanel rightButton;
   private MenuPanel menuPanel;
   private MenuPanel listPanel;
   private MenuPanel infoPanel;
   private MenuPanel helpPanel;
   private MenuPanel optionPanel;
   public static String statusText;
   public static int alertX;
   public static int alertY;
   public static boolean firstRun = true;
   private Image[] aquaImages;
   private boolean hasSaveData;
   private boolean hasType1;
   private boolean hasType0;
   private boolean hasType2;
   private boolean hasType4;
   private Image[] itemImages;
   private static Image[] jumpFrames;
   private String[] menuLabels;
   private int menuIndex;
   private int listIndex;
   private int animFrame;
   private Item selectedItem;
   private Vector entities;
   private Image previewImage;
   private Vector aquariumItems;
   private Item[] items;
   private Vector availableItems;
   private int offsetX;
   private int bagCursor;
   private int bagColumns;
   private boolean inSlotArea;
   private Image cloudImage;
   private String[] textLines;
   private int scrollStep;
   private int pendingAction;
   private int lineHeight;
   private int startY;
   private int endY;
   private int firstLine;
   private int targetY;
   /**
    * While true, update calls resetGame instead of the state routine and paint draws nothing. A
    * non-dirty exit load clears it.
    */
   private boolean endRequested = false;
   public static Image backgroundImage;
   private static Image[] townImages;
   private static Image gameOverImage;
   private static Image[] digitImages;
   private String[] hintTexts;
   /**
    * Passed to loadBackground on exit frames for states 256, 512, 1025 to 1040, 2048 and 4096,
    * whatever nextScene holds.
    */
   private static int backgroundId;
   private static int scrollSpeed;
   public static short[][] levelMaps = {
      {88, 85, 46, 54, 101, 7, 37, 25, 94, 111},
      {8, 38, 63, 86, 104, 55, 14, 2, 22, 79},
      {15, 100, 96, 96, 22, 34, 31, 18, 6, 5}
   };
   private int backgroundState;
   private boolean hasBackground;
   private Image backgroundImage2;
   private MenuPanel gameScreen;
   private MenuPanel boss;
   public MenuPanel activePanel;
   private String[] entryNames;
   private String[] entryDescriptions;
   private int[][] entryRequirements;
   private static int[] playerStats;
   private int[] colOffsets;
   /**
    * Used as the credits loader argument in state 4 instead of nextScene.
    */
   private int selectedSpot;
   public boolean finished;
   private static int[][] requirementTable = new int[][]{{0, 0, 0}, {20, 400, 2000}, {100, 800, 5000}, {140, 1500, 10000}, {240, 2000, 15000}};
   private boolean dirty2;
   private static Image backdropImage;
   private static Image titleImage;
   private Image[] catchImages;
   private static int barTargetX;
   private static int fadeTarget;
   public static boolean baitGameActive;
   private static Image[] baitImages;
   private int bonusX;
   private int bonusY;
   private int bonusCount;
   private boolean tapLocked;
   private int barSegment;
   private int barLimit;
   private int barBottom;
   private int baitX;
   private int baitY;
   private int attemptsLeft;
   private boolean invulnerable;
   private int fightOutcome;
   private int barCursor;
   private Item activeItem;
   private int[][] barPositions;
   public int panelHeight;
   public int bottomOffset;
   public int hitZoneX;
   public int deathCount;
   public int coinsTotal;
   public int iconSize;
   public int gemsTotal;
   public int textOffset;
   public int bestScore;
   public int bestLevel;
   public int bestTime;
   public int bestCombo;
   /**
    * Each row rises to exactly 100, and the rows hold four, five and six values.
    */
   public static final int[][] dropChances = {
      {70, 90, 99, 100},
      {20, 90, 98, 99, 100},
      {10, 25, 95, 96, 97, 100}
   };
   public int gameMode;
   private int[][][] frameData;
   private static Image[] frameImages;
   private static Image frameImage;
   private int frameIndex;
   private int[][] frameRects;
   private int[][] cellFlags;
   private static boolean hintShown;
   private static int buttonOffsetX;
   private static int buttonOffsetY;
   private static Image flashImage;
   private static Image logoBack;
   private static int[] schoolFishPositions = new int[6];
   private static boolean[] schoolFishVisible = new boolean[3];
   private static int flashTimer;
   private static int flashDuration;
   private static int flashStage;
   private static boolean flashOn;
   private static boolean flashMissed;
   private static int[][] fishPositions = new int[6][2];
   private static boolean[] buttonHeld = new boolean[6];
   private static int[] coolDownTimers = new int[6];
   private int[] fishSpeeds;
   private int nextFishTime;
   private Item[] bagSlots;
   private Item[] bullets;
   private static Item[] effects = new Item[10];
   private static final int[] rowSpacing = {0, 80, 0, 140, 80};
   private static Image[] sliderImages;
   private static int castStartX;
   private static int castStartY;
   private static boolean introDone;
   private static int blinkStep;
   private static boolean confirmed;
   private static Image[] bubbleImages;
   private Image bobImage;
   private Image[] arrowFrames;
   private int baseX;
   private int baseY;
   private Image cursorImage3;
   private Image arrowImage2;
   public int phase;
   private int dialogX;
   private int dialogY;
   private int dialogH;
   private int dialogAlpha;
   private int dialogBaseY;
   public int areaW;
   public int areaH;
   private int aimDirection;
   public static int[][] colorTable;
   private int mapWidth;
   private int castDistance;
   private int flightTime;
   private int flightTimer;
   private int castX;
   private int castY;
   private boolean flying;
   private int launchX;
   private int launchY;
   private static boolean soundOn;
   private static int dialX;
   private static int dialY;
   private static byte[] animFrames;
   private static int animIndex;
   private static byte[] frameOrder;
   private static int frameOrderIndex;
   private boolean strikeWindowOpen;
   private int barStyle;
   private int helpY;
   private int helpScroll;
   private boolean reachedEnd;
   private int elapsedTicks;
   private int powerTicks;
   public Item focusItem;
   /**
    * The first ten rows hold three values, the next four hold four values and the last holds one,
    * so readers must not assume a fixed row length.
    */
   private static int[][] fightTable = new int[][]{{3, 60, 0}, {19, 60, 1}, {19, 65, 1}, {15, 65, 2}, {15, 70, 2}, {15, 70, 2}, {31, 75, 3}, {31, 75, 3}, {31, 80, 3}, {31, 85, 4}, {30, 40, 50, 50}, {40, 55, 70, 70}, {55, 75, 85, 85}, {75, 85, 95, 95}, {100}};
   private int[][] effectSlots;
   private int gaugePhase;
   private int phaseTimer;
   private int phaseLimit;
   private boolean waitingForKey;
   public static int subScene;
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
   private int meterOffsetX;
   private int markerOffsetY;
   private int targetOffsetY;
   private int jumpCount;
   private int zoneTimeLeft;
   private int sinkTimer;
   private int holdTimer;
   private static int iconIndex = -1;
   private static int musicTrack;
   private static int barX;
   private static int barY;
   private static int barW;
   private static int iconSpeedX;
   private static int accelRate;
   private static int leftBarX;
   private static int bonusTimer2;
   private static int leftBarWidth;
   private static int leftBarFill;
   private static int leftBarStep;
   /**
    * Five palettes of seven RGB triples each, every component within 0 to 255.
    */
   private static final int[][][] colorPalettes = new int[][][]{
      new int[][]{
         new int[]{ 144, 196, 242 }, new int[]{ 45, 135, 205 }, new int[]{ 60, 146, 216 }, new int[]{ 27, 125, 198 },
         new int[]{ 99, 164, 232 }, new int[]{ 75, 154, 218 }, new int[]{ 60, 146, 216 }
      },
      new int[][]{
         new int[]{ 140, 161, 241 }, new int[]{ 57, 95, 226 }, new int[]{ 78, 110, 233 }, new int[]{ 44, 85, 220 },
         new int[]{ 94, 124, 232 }, new int[]{ 71, 106, 225 }, new int[]{ 75, 109, 222 }
      },
      new int[][]{
         new int[]{ 248, 198, 142 }, new int[]{ 113, 68, 32 }, new int[]{ 142, 88, 44 }, new int[]{ 176, 114, 62 },
         new int[]{ 212, 159, 116 }, new int[]{ 113, 68, 32 }, new int[]{ 113, 68, 32 }
      },
      new int[][]{
         new int[]{ 146, 177, 231 }, new int[]{ 77, 127, 175 }, new int[]{ 77, 127, 175 }, new int[]{ 37, 104, 158 },
         new int[]{ 126, 160, 217 }, new int[]{ 126, 160, 217 }, new int[]{ 126, 160, 217 }
      },
      new int[][]{
         new int[]{ 148, 138, 123 }, new int[]{ 145, 134, 119 }, new int[]{ 132, 118, 100 }, new int[]{ 119, 103, 82 },
         new int[]{ 148, 138, 123 }, new int[]{ 148, 138, 123 }, new int[]{ 132, 118, 100 }
      }
   };
   /**
    * Fourteen rows of four offsets; row 1 is all zeros and row 0 is the only row with every value
    * negative.
    */
   private static final int[][] waveOffsets = new int[][]{
      { -47, -33, -24, -22 }, { 0, 0, 0, 0 }, { 6, -4, 3, -2 }, { 14, -8, 6, -4 }, { 22, -11, 10, -5 },
      { 30, -13, 15, -6 }, { 38, -14, 19, -7 }, { 46, -14, 23, -7 }, { 54, -14, 27, -7 },
      { 62, -13, 31, -6 }, { 70, -11, 36, -5 }, { 78, -8, 40, -4 }, { 86, -4, 43, -2 }, { 92, 0, 46, 0 }
   };
   public static int totalKills;
   public static int totalShots;
   private static Image backgroundImage3;
   public MenuPanel dialog;
   public MenuPanel confirmPanel;
   public int tutorialState;
   public boolean busy;
   private int levelLimit;
   private int scrollTime;
   private int cursorY;
   private int aimColumn;
   private int hitCount;
   private int missCount;
   public static int savedScene;
   public static int savedSubScene;
   public static boolean overlayActive = false;
   private int overlayTimer;
   public MenuPanel mainPanel;
   private MenuPanel aboutPanel;
   public MenuPanel shopPanel;
   public MenuPanel bagPanel;
   public MenuPanel skillPanel;
   public MenuPanel mapPanel;
   public MenuPanel questPanel;
   public MenuPanel statusPanel;
   private MenuPanel backButton3;
   private String[] menuOptions;
   private MenuPanel startButton;
   private MenuPanel continueButton;
   private MenuPanel optionsButton;
   private MenuPanel helpButton;
   private MenuPanel aboutButton;
   private MenuPanel exitButton;
   private MenuPanel soundButton;
   private MenuPanel musicButton;
   private MenuPanel yesButton;
   private MenuPanel noButton;
   private int selectedOption;
   private int[] optionValues;
   private MenuPanel scrollUpButton;
   private MenuPanel scrollDownButton;
   private MenuPanel closeButton;
   public static String versionText;
   private static String[] tipLines;
   public MenuPanel leftSoftKey;
   public MenuPanel rightSoftKey;
   public MenuPanel[] softKeys;
   public static DataInputStream dataStream;
   public static byte[] dataBuffer;
   public static int dataOffset;
   /**
    * Read in the state 4 exit load, where it triggers one buildItemFlags call and is then cleared.
    */
   public static boolean restartRequested;
   public static int loadStep;
   public static boolean loading;
   public static int loadTotal;
   public static Image[] loadingImages;
   public static Image loadingImage;
   public static boolean loadingDone;

   /**
    * Key presses in state 4096 go to handlePress first, and the debug handling below runs in every
    * state. Only the final toggle can switch debugMode on, because it is checked outside the
    * debugMode block.
    */
   public final void onKey(int key, int action) {
      switch(state) {
      case 4096:
         handlePress(key, action);
         break;
      }
      if(GameCore.debugMode) {
         if(activeScreen == this && state == 3) {
            // 49, 51 and 57 are the MIDP Canvas codes for keys 1, 3 and 9. Each grant calls
            // input.consume before adding to the player data, and only while this screen is active
            // in state 3.
            if(key == 49) {
               input.consume();
               PlayerData.addSmall(10);
            } else if(key == 51) {
               input.consume();
               PlayerData.addMedium(100);
            } else if(key == 57) {
               input.consume();
               PlayerData.addLarge(100000);
            }
         } else if(activeScreen == this && state == 4 && phase == 7 && input.wasPressed(128)) {
            subScene = 2;
            resolveShot();
            input.consume();
         }
      }
      // 48 is the Canvas code for key 0. The toggle works only while debugAllowed is set, this
      // screen is active and the state is 3.
      if(GameCore.debugAllowed && activeScreen == this && state == 3 && key == 48)
         GameCore.debugMode = !GameCore.debugMode;
   }

   /**
    * An exit frame calls endFrame and consumes input before loading anything. The load step runs
    * again on each frame for as long as exitRequested stays set.
    */
   public final void update() {
      if(exitRequested) {
         GameCore.endFrame();
         input.consume();
         if(dirty) {
            setupScreen(nextScene);
         } else {
            // State 7 has no loader here, so an exit frame in that state only ends the frame and
            // consumes input. The states from 256 up share one background loader keyed by
            // backgroundId.
            switch(state) {
            case 1:
               loadScreenAssets(nextScene);
               break;
            case 2:
            case 5:
               loadLevel(nextScene);
               break;
            case 3:
               enterTown(nextScene);
               break;
            case 4:
               // Credits reload by selectedSpot rather than nextScene. Item flags are rebuilt once
               // per restart request because the flag is cleared right after.
               loadCredits(selectedSpot);
               if (restartRequested) { buildItemFlags(); restartRequested = false; }
               break;
            case 6:
               loadIntro(nextScene);
               break;
            case 256:
            case 512:
            case 1025:
            case 1026:
            case 1028:
            case 1032:
            case 1040:
            case 2048:
            case 4096:
               loadBackground(backgroundId);
               break;
            }
            // Input is consumed a second time after loading, so keys pressed during the load are
            // not handled by the next frame.
            endRequested = false;
            input.consume();
         }
      } else {
         // reset runs on every frame that is not an exit frame, before resetGame or the state
         // routine.
         reset();
         if(endRequested) {
            resetGame();
         } else {
            switch(state) {
            case 1:
               handleMenuInput();
               break;
            case 2:
            case 5:
               updateScroll();
               break;
            case 3:
               handleInput();
               break;
            case 4:
               updateCredits();
               break;
            case 6:
               updateInput();
               break;
            case 7:
               updateHelp();
               break;
            // States 256 and 512 to 1040 have no per-frame logic; they are only painted.
            case 256:
               break;
            case 512:
            case 1025:
            case 1026:
            case 1028:
            case 1032:
            case 1040:
               break;
            case 2048:
               updateEnd();
               break;
            case 4096:
               updateBonus();
            }

         }
      }
   }

   /**
    * Both exitRequested and endRequested stop drawing completely for that frame, so the screen
    * keeps whatever was last drawn.
    */
   public final void paint(Graphics graphics) {
      if(exitRequested)
         input.consume();
      else if(!endRequested) {
         switch(state) {
         case 1:
            drawMenu(graphics);
            break;
         case 2:
         case 5:
            drawOptions(graphics);
            break;
         case 3:
            drawLevel(graphics);
            break;
         case 4:
            drawCredits(graphics);
            break;
         case 6:
            drawIntro(graphics);
            break;
         case 7:
            drawHelp(graphics);
            break;
         case 256:
            drawBackdrop(graphics);
            break;
         case 512:
         case 1025:
         case 1026:
         case 1028:
         case 1032:
         case 1040:
            // The background states all share one drawing call with a fixed colour argument.
            drawBackground(graphics, 1056864);
            break;
         case 2048:
            drawNamesPanel(graphics);
            break;
         case 4096:
            drawBonus(graphics);
         }

      }
   }

   /**
    * Entries are visited in index order, so a later entry can raise a flag that an earlier one set
    * to 1, but never lower a 2 back to 1. The class exception below can still zero a slot.
    */
   public final void buildItemFlags() {
      // A fresh array starts every slot at 0, so flags from an earlier call never carry over.
      itemFlags = null;
      itemFlags = new int[10];
      // refresh unlock states and apply effects
      for(int index = 0; index < PlayerData.unlockStates.length; index++) {
         // A state 2 entry with a category in column 5 drops back to 1, so its requirement is
         // checked again below on each call. Entries with -1 there stay at 2.
         if(PlayerData.unlockStates[index] == 2 && PlayerData.unlockData[index][5] != -1)
            PlayerData.unlockStates[index] = 1;
         if(PlayerData.unlockStates[index] == 1) {
            int itemId = PlayerData.unlockData[index][6];
            int itemLevel = PlayerData.unlockData[index][7];
            int requireSub = PlayerData.unlockData[index][8];
            int requireCount = PlayerData.unlockData[index][9];
            int requireSlot = PlayerData.unlockData[index][10];
            int requireCount2 = PlayerData.unlockData[index][12];
            int matched = 0;
            // With no slot requirement, the count stays at -1 and the loop below never increases
            // it.
            int slotCount = requireSlot == -1 ? -1 : 0;
            Vector list;
            // Category 3 counts entities whose type and variant match. For types 9 and 5, the
            // entity's amount replaces the count instead, so the last such match wins.
            if(PlayerData.unlockData[index][5] == 3) {
               int size = PlayerData.getEntityList().size();
               for(int entry = 0; entry < size; entry++) {
                  Item item;
                  if((item = PlayerData.getEntity(entry)).typeId == itemId && item.variant == itemLevel)
                     if(item.typeId != 9 && item.typeId != 5)
                        matched++;
                     else {
                        matched = item.amount;
                     }
                  // Counts entities of the required type whose variant equals column 10,
                  // separately from the main match.
                  if(item.typeId == itemId && item.variant == requireSlot && slotCount != -1)
                     slotCount++;
               }
            } else {
               // Other categories count items whose category equals column 5 and whose variant
               // matches. When column 8 is not -1, the item's slot must also match.
               list = PlayerData.getItemList();
               for(int entry = 0; entry < list.size(); entry++) {
                  Item item;
                  if((item = (Item)list.elementAt(entry)).category == PlayerData.unlockData[index][5] && item.variant == itemLevel
                     && (requireSub == -1 || item.slot == requireSub))
                     matched++;
               }
            }
            // Example: column 9 is 3, three matching items are found, and column 12 is 0 while two
            // entities match the slot variant. The entry becomes state 2 here, and the block at
            // the end of the loop then sets its flags in this same call.
            if(matched >= requireCount && slotCount >= requireCount2)
               PlayerData.unlockStates[index] = 2;
         } else if(PlayerData.unlockStates[index] == 0 && state == 3 && (PlayerData.unlockData[index][1] == -1
            || PlayerData.unlockStates[PlayerData.unlockData[index][1]] == 3)) {
            // Because && binds tighter than ||, type 0 entries always pass, and type 1 entries
            // also need power of at least column 2.
            if(PlayerData.unlockData[index][0] == 0 || PlayerData.unlockData[index][0] == 1
               && PlayerData.getPower() >= PlayerData.unlockData[index][2]) {
               int flagBits;
               // flagBits >> bit equals 256 only when flagBits is exactly 256 shifted left by bit.
               // For example, 1024 >> 2 is 256, so 1024 marks slot 2; 256 to 4096 map to slots 0
               // to 4. Any other value, such as 768, marks nothing.
               if((flagBits = PlayerData.unlockData[index][3]) >= 256)
                  for(int bit = 0; bit < 5; bit++) {
                     if(flagBits >> bit == 256 && itemFlags[bit] != 2) {
                        itemFlags[bit] = 1;
                     }
                  }
               else if(flagBits < 256)
                  for(int bit = 0; bit < 5; bit++)
                     if(flagBits >> bit == 1 && itemFlags[bit + 5] != 2)
                        itemFlags[bit + 5] = 1;
            }
         }
         // This also runs for entries promoted earlier in this same pass, and it uses column 4
         // where the state 0 branch used column 3.
         if(PlayerData.unlockStates[index] == 2) {
            int flagBits;
            if((flagBits = PlayerData.unlockData[index][4]) >= 256) {
               // Same single-bit mapping as above. If the first class id is 9 the slot for bit 3
               // is zeroed, and if it is 5 the slot for bit 1 is zeroed, overriding any 2 written
               // earlier.
               for(int bit = 0; bit < 5; bit++)
                  if(flagBits >> bit == 256)
                     if(PlayerData.classIds[0] == 9 && bit == 3 || PlayerData.classIds[0] == 5 && bit == 1)
                        itemFlags[bit] = 0;
                     else
                        itemFlags[bit] = 2;
            } else if(flagBits < 256) {
               // A single value from 1 to 16 marks slots 5 to 9 as 2; any other value below 256
               // marks nothing.
               for(int bit = 0; bit < 5; bit++)
                  if(flagBits >> bit == 1)
                     itemFlags[bit + 5] = 2;
            }
         }
      }
   }

   /**
    * The scan stops at the first state 0 entry that qualifies, and at the first state 2 entry
    * whose column 4 equals gameMode. Because every branch requires state other than 4, only the
    * final hand-off check runs in state 4.
    */
   public final void findTarget() {
      for(int index = 0; index < PlayerData.unlockData.length; index++) {
         // State 2 entries are matched on column 4, while state 0 entries below are matched on
         // column 3.
         if(PlayerData.unlockStates[index] == 2 && state != 4) {
            if(PlayerData.unlockData[index][0] == 0)
               mainQuest = true;
            else if(PlayerData.unlockData[index][0] == 1)
               mainQuest = false;
            if(PlayerData.unlockData[index][4] == gameMode) {
               stepIndex = 0;
               PlayerData.chosenEntry = index;
               PlayerData.hasChoice = true;
               // Main entries whose column 2 is zero start at step 1 instead of step 0.
               if(PlayerData.unlockData[index][2] == 0 && mainQuest)
                  stepIndex = 1;
               break;
            }
            // A state 2 entry that does not match gameMode clears mainQuest and hasChoice. This
            // includes a hasChoice left true by an earlier call, so only the entry finally
            // selected keeps them set.
            mainQuest = false;
            PlayerData.hasChoice = false;
         } else if(PlayerData.unlockStates[index] == 0 && state != 4) {
            if(PlayerData.unlockData[index][0] == 0) {
               if((PlayerData.unlockData[index][1] == -1 || PlayerData.unlockStates[PlayerData.unlockData[index][1]] == 3)
                  && PlayerData.unlockData[index][3] == gameMode) {
                  stepIndex = 0;
                  mainQuest = true;
                  // Only newly pending entries restart frameCount; a chosen state 2 entry leaves
                  // it unchanged.
                  frameCount = 0;
                  PlayerData.chosenEntry = index;
                  PlayerData.hasPending = true;
                  break;
               }
            } else if(PlayerData.unlockData[index][0] == 1 && (PlayerData.unlockData[index][1] == -1 || PlayerData.unlockStates[PlayerData.unlockData[index][1]] == 3)
               && PlayerData.getPower() >= PlayerData.unlockData[index][2] && PlayerData.unlockData[index][3] == gameMode) {
               stepIndex = 0;
               mainQuest = false;
               frameCount = 0;
               PlayerData.chosenEntry = index;
               PlayerData.hasPending = true;
               break;
            }
         }
      }
      // hasPending is never cleared here, so a value set by an earlier call still triggers this.
      // Once pendingSlot is no longer -1, later calls do not switch again.
      if((PlayerData.hasPending || PlayerData.hasChoice) && GameCore.pendingSlot == -1) {
         GameCore.pendingSlot = GameCore.defaultSlot;
         GameCore.switchTo(7, true);
      }
   }
}
