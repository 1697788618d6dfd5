/*
 * Runs the game's main loop on its own thread: two splash screens, then each frame reads input,
 * builds any requested screen, handles input for the current screen and sleeps so frames are about
 * 60 ms apart. The screen is kept in two static ints. nextState is a request that enterState turns
 * into a menu and copies into lastState, and updateState reads input for lastState and sets the
 * next request. Gameplay is state 130 and has its own subState. A new menu is first stored as
 * pending and is swapped in by a slide transition once the old panel is out of view. render draws
 * whatever lastState and subState select. Profiles sit in a static Vector that is written to the
 * record store as one record, and both level loading and the return to the menus run one step per
 * frame.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas implements Runnable {
   /**
    * Set by hideNotify only while lastState is 130 and subState is 21. updateState then opens the
    * pause menu on the next frame, just as key 18 does. Choosing back or any pause item clears it
    * again.
    */
   public static boolean hidden = false;
   /**
    * run checks this after every updateState and returns when it equals 1, which ends the game
    * thread.
    */
   public static int exitFlag = 0;
   /**
    * The screen whose input updateState reads and whose picture render draws. enterState copies
    * nextState into it once the screen is built.
    */
   public static int lastState = 0;
   /**
    * A requested screen. enterState consumes it and sets it to -1, so any negative value means
    * nothing is pending. A value set in the middle of updateState only takes effect on the next
    * frame.
    */
   public static int nextState = 0;
   /**
    * Step within gameplay state 130. 20 starts the music and becomes 21, and 21 runs the world.
    * The other values are overlays, such as the pause menu (22), a hint or word notice (24), the
    * level end (25), game over (29) or the ending (37).
    */
   public static int subState;
   public static Random random = new Random();
   /**
    * Number of rows in the options list. initGame takes one off when only one language exists, and
    * updateItemCursor bounds mode 2 by it.
    */
   public static int optionCount = GameData.optionItems.length;
   /**
    * Cursor shared by several screens: options, level select, word book, collection, pause menu
    * and the end-of-level dialog. Each screen resets or reloads it when it opens.
    */
   public static int selectedIndex;
   public static int cursorIndex;
   public static int menuIndex;
   /**
    * Created in loading step 2 and released in unloadStep step 0, so it is null while the menus
    * run.
    */
   public static Level levelMap;
   public static int currentLevel;
   public static int worldIndex;
   public static int itemCount;
   /**
    * Words the level needs, from GameData.wordGoals. finishLevel counts a level as done when no
    * words remain or when exactly wordGoal words have been taken. With itemCount 10 and wordGoal
    * 7, that happens when wordsOnMap reaches 3.
    */
   public static int wordGoal;
   public static int wordsOnMap;
   /**
    * Form shown in the HUD and changed with keys 1 and 3. cycleForm keeps it between minForm and
    * maxForm, and loading step 9 sets it back to 2.
    */
   public byte currentForm;
   /**
    * True when a level is entered through enterDoor. Loading step 7 then places the player at a
    * door instead of at the player spawn. startLevel clears it.
    */
   private boolean restarting;
   /**
    * Trial play time in milliseconds, kept in record 6. Each gameplay frame outside the tutorial
    * adds 60, the frame length waitFrame aims at. Above 120000 the trial play ends.
    */
   private static int playTime;
   /**
    * Sprites kept in drawing order. insertEntity places each new sprite before the first one it
    * draws before, and sortEntities repairs the order before drawing.
    */
   public static Vector entities;
   /**
    * Live sprite count per kind. It stays right only while sprites go in and out through
    * addEntity, removeEntity and clearEntities. Editing entities directly would leave countOfType
    * wrong.
    */
   public static int[] entityCountByType = new int[Sprite.TYPE_COUNT];
   public static Sprite player;
   public SaveStore saveStore;
   /**
    * The static block hands out track ids by counting up from titleTrack: title 0, track1 1,
    * track2 2, ending 3, track4 4. trackCount is left at 5.
    */
   public static byte trackCount;
   public static final int titleTrack;
   public static final int track1;
   public static final int track2;
   public static final int endingTrack;
   public static final int track4;
   public static final int[] worldTracks;
   /**
    * Track of the level being played. It is -1 until gameplay subState 20 picks it from
    * worldTracks, and it is reused when play resumes after a menu.
    */
   public static int levelTrack;
   public static final String[] trackNames;
   /**
    * Start time of the current frame. showSplash also uses it as the start of each splash wait and
    * resets it to 0 at the end.
    */
   public static long frameStartTime;
   /**
    * Frames since the lives popup started, where 0 means stopped. drawHud advances it while it is
    * above 0, and past 40 the popup slides right one pixel per frame.
    */
   private int livesPopupTimer = 0;
   private boolean livesPopupShown = false;
   /**
    * Current step of the step-per-frame work in states 120 (level loading) and 160 (back to
    * menus), and in preloadMenu. The progress bars draw loadStep out of loadStepCount.
    */
   public static int loadStep;
   public static int loadStepCount;
   /**
    * Filled by computeMenuBounds with the menu panel's x, y, width, height and header height. It
    * is shared scratch space, so callers read it right after filling it.
    */
   private static int[] screenRegion;
   /**
    * Layout code of the menu on screen. It picks the drawing branch in drawMenuPage, the bounds in
    * computeMenuBounds and the cursor limits in updateItemCursor.
    */
   private int menuDisplayMode;
   private String menuTitle;
   private String[] menuItems;
   /**
    * For lists this is the chosen row. For text pages in modes 1, 14, 15, 19, 20 and 21 it is the
    * first line shown, which is why the scroll code moves it line by line.
    */
   private int menuSelection;
   /**
    * Row offset for the pages that scroll on their own: the word book (4), reward detail (17) and
    * collection (18). updateListScroll moves it and the draw code turns it into pixels.
    */
   private int paintScrollOffset;
   /**
    * Key states from the previous call to updateMenuScroll, used to find the frame a key goes down
    * or up.
    */
   private boolean scrollUpHeld;
   private boolean scrollDownHeld;
   /**
    * Marks a two-row scroll animation running upwards or downwards. At most one of the two is set
    * at a time, because each side only starts while the other is false.
    */
   private boolean scrollAnimUp;
   private boolean scrollAnimDown;
   /**
    * Index into TRANSITION_WEIGHTS for the running scroll animation. It also counts how long a key
    * is held, and fast scrolling turns on after more than 4 ticks.
    */
   private int scrollTickCount;
   /**
    * Pixels moved so far in the running scroll. scrollLineCount is this value divided by the row
    * height.
    */
   private int scrollSteps;
   /**
    * Total pixels a scroll animation covers, set by startScrollAnim to scrollSpeed rows.
    */
   private int scrollDistance;
   private int scrollSpeed;
   private int scrollLineCount;
   /**
    * Item count of the menu when it was applied. contentHeight uses it for the scroll bar.
    */
   private int scrollTotalItems;
   /**
    * For text pages, the largest first-line index the page may scroll to, which is the item count
    * minus the rows that fit. Some draw branches recompute it for their own list heights.
    */
   private int scrollMaxVisible;
   private int scrollItemHeight;
   /**
    * Auto-scroll counter in thirds of a pixel. After 2500 ms without keys it grows by one on each
    * call of updateMenuScroll, and dragLines turns it into pixels.
    */
   private int dragResidual;
   /**
    * Time of the last key-driven scroll, kept as an int cut from currentTimeMillis. The difference
    * of two such ints still gives the elapsed time.
    */
   private int dragTimer;
   /**
    * The pending fields hold a menu waiting to be shown. openMenu fills them, and applyPendingMenu
    * copies them in once the old panel has slid out.
    */
   private int pendingMode;
   private String pendingTitle;
   private String[] pendingItems;
   private int pendingCursor;
   private String pendingSelectLabel;
   private String pendingBackLabel;
   /**
    * Width of the menu panel now on screen: 0 when hidden, 115 when fully in. drawMenuTransition
    * draws nothing while it is 0 or below.
    */
   private int menuSlide = 0;
   /**
    * 0 is idle, 1 sliding in, 2 sliding out, 3 sliding out and then swapping in the pending menu.
    * isMenuAnimating treats any non-zero value as animating.
    */
   private int menuTransitionPhase = 0;
   /**
    * Easing weights in ten-thousandths. Each step moves the distance times the weight over 10000
    * pixels, with a minimum of 1, so motion is slow at both ends and fast in the middle.
    */
   private static final int[] TRANSITION_WEIGHTS;
   /**
    * Index into TRANSITION_WEIGHTS for the menu slide, reset whenever a new phase starts.
    */
   private int transitionStep = 0;
   private Animation introLogo;
   /**
    * Ten animations for the collection screen, indexed by entry on the first page and by entry
    * plus 5 on the second. Loading step 1 releases them and loadMenuResource step 2 rebuilds them.
    */
   private Animation[] monkeyFrames;
   /**
    * Switch animations for sound (0) and vibration (1). Their sequence ids are tracked in
    * toggleSequences.
    */
   private Animation[] toggleFrames;
   /**
    * Name typed on the name entry screen: at most 6 characters from the 40-character letter grid.
    */
   private String nameBuffer;
   /**
    * Index in saves of the profile being created, edited or deleted.
    */
   private int editIndex;
   /**
    * Set when a profile is finished or chosen. applyPendingMenu then makes saveSlot the active
    * profile and writes the profiles, so the save happens as the next menu appears.
    */
   private boolean pendingSave;
   private boolean pendingDelete;
   private int saveSlot;
   /**
    * Cursor for the profile screens. enterProfileState resets it to 0 whenever a screen is
    * entered.
    */
   private int nameCursor;
   /**
    * Cutscene picture kind: 0, 1 or 2 load cutscene images 0, 2 or 1. Word notices are stored as
    * 0.
    */
   private int cutsceneType;
   /**
    * True when the open cutscene is a word notice. It highlights the first line and lets
    * dismissing the notice end the level.
    */
   private boolean wordNotice;
   /**
    * First line of each help topic inside the joined, wrapped help text. prepareHelp builds it
    * once, and the topic list uses it to jump.
    */
   public static int[] itemOffsets;
   private int topicIndex;
   private int helpLine;
   private int rewardPage;
   private long logoTimer;
   /**
    * All profiles as Monkey objects. saveProfiles and loadProfiles write and read them as one
    * record.
    */
   private static Vector saves;
   /**
    * Index in saves of the profile in use. currentProfile returns null when it is out of range.
    */
   private static int activeSave;
   /**
    * Word list of the level last requested with cached false. Drawing code reads it with cached
    * true, so it is not rebuilt every frame.
    */
   private byte[] cachedWords;
   /**
    * True while a new profile's screens are open. The draft is already the last entry of saves,
    * and profileCount leaves it out while this is set.
    */
   private boolean creatingProfile;
   /**
    * Screen to show once state 160 has finished swapping game resources for menu resources.
    */
   private int nextStateAfter;
   /**
    * Current animation sequence of each toggle: 19 off, 20 turning on, 21 on, 18 turning off.
    */
   private int[] toggleSequences;
   /**
    * Which collectibles the profile has, refreshed on entering the collection screen (105).
    */
   private boolean[] unlocked = new boolean[10];
   /**
    * Page of the ending. Pages 0 and 1 are text pages, and 2 and above draw a black screen.
    */
   private int endingPage = 0;
   /**
    * Set by hideNotify outside gameplay and loading. The next key press clears it and restarts the
    * music.
    */
   private boolean paused = false;
   /**
    * Set by the constructor, so code without a reference, such as loseLife, can reach the canvas.
    */
   public static GameCanvas instance;

   static {
      // The counter starts at 0, so titleTrack is 0 and each pre-increment hands out the next id.
      // The trailing increment leaves trackCount one past the last id.
      trackCount = 0;
      titleTrack = 0;
      track1 = ++trackCount;
      track2 = ++trackCount;
      endingTrack = ++trackCount;
      track4 = ++trackCount;
      trackCount++;
      // One starting music track per world index, six entries. All are titleTrack here.
      worldTracks = new int[]{titleTrack, titleTrack, titleTrack, titleTrack, titleTrack, titleTrack};
      levelTrack = -1;
      trackNames = new String[]{"title"};
      frameStartTime = 0L;
      int[] palette = {BaseCanvas.rgb(255, 255, 255), BaseCanvas.rgb(237, 190, 157), BaseCanvas.rgb(148, 196, 218), BaseCanvas.rgb(236, 202, 121), BaseCanvas.rgb(182, 255, 222)};
      byte[][] paletteData = {null, null, {0, 0, 0, -1, -8, -98, -12, -30, 1, -55, -70, 1, -1, -1, -1},
            {0, 0, 0, 41, -42, -116, 33, -75, -124, 18, -116, 117, -1, -1, -1},
            {0, 0, 0, -5, -20, -58, -17, -50, -124, -50, -91, 123, -1, -1, -1}};
      screenRegion = new int[5];
      // drawMenuTransition uses only the first nine weights, which sum to 10000. updateMenuScroll
      // also uses the last one.
      TRANSITION_WEIGHTS = new int[]{1, 13, 214, 1359, 6826, 1359, 214, 13, 1, 1};
      saves = new Vector();
   }

   /**
    * Each frame reads input first, then builds any requested screen, then handles input for the
    * current screen. A screen requested in one frame is therefore drawn and read from the next
    * frame on.
    */
   public final void run() {
      this.showSplash();

      while(true) {
         this.pollInput();
         this.enterState();
         this.updateState();
         // The check comes before waitFrame, so no further frame is drawn once exit has been asked
         // for.
         if(exitFlag == 1) {
            return;
         }

         this.waitFrame();
      }
   }

   /**
    * Shows two splash images for at least 2.5 s each. initGame runs while the first one is up, so
    * load time counts toward that wait, and the first real state is chosen between the two images.
    */
   private void showSplash() {
      try {
         Thread.sleep(100L);
      } catch (Exception ex) {
      }

      this.repaintNow();
      this.initScreenSize();
      frameStartTime = System.currentTimeMillis();
      lastState = 0;
      splashImage = loadImage("/logo1.png");
      this.paintNow();
      this.initGame();

      // Busy loop that keeps painting until 2.5 s after frameStartTime. If initGame took longer
      // than that, there is no further wait.
      while(System.currentTimeMillis() < frameStartTime + 2500L) {
         this.paintNow();
      }

      splashImage = loadImage("/sony.png");
      this.paintNow();

      try {
         Thread.sleep(10L);
      } catch (Exception ex) {
      }

      frameStartTime = System.currentTimeMillis();
      int state;
      // The language picker (1) appears only on first launch with more than one language.
      // Otherwise the saved language is applied and the sound question (3) comes next.
      if(firstLaunch && languageCount > 1) {
         state = 1;
      } else {
         this.setLanguage(languageIndex);
         state = 3;
      }

      nextState = state;

      while(System.currentTimeMillis() < frameStartTime + 2500L) {
         this.paintNow();
      }

      splashImage = null;
      System.gc();
      // With frameStartTime at 0, the first waitFrame sees a huge elapsed time and only yields
      // instead of sleeping.
      frameStartTime = 0L;
      // Builds the first screen now, so the main loop's first updateState already has a menu.
      this.enterState();
   }

   /**
    * Keeps frames about 60 ms apart. With 25 ms spent it sleeps 35 ms, and with 70 ms spent it
    * only yields. frameCount drives the blinking in drawHud.
    */
   private void waitFrame() {
      this.repaintNow();
      long elapsed;
      if((elapsed = System.currentTimeMillis() - frameStartTime) < 60) {
         sleep(60 - elapsed);
      } else {
         Thread.yield();
      }

      frameStartTime = System.currentTimeMillis();
      frameCount++;
   }

   private static void sleep(long ms) {
      try {
         Thread.sleep(ms);
      } catch (Exception ex) {
      }
   }

   /**
    * Screens under 135 pixels high count as small and have no 16-pixel soft key bar, so viewHeight
    * is the whole screen there.
    */
   private void initScreenSize() {
      screenWidth = this.getWidth();
      screenHeight = this.getHeight();
      if(screenHeight < 135) {
         smallScreen = true;
      }

      int softkeyBar = smallScreen?0:16;
      viewHeight = screenHeight - softkeyBar;
   }

   /**
    * Loads menu resources and texts first, then the settings. On first launch it creates 8 records
    * and writes defaults: sound 1, vibration on, SaveStore reset and play time 0.
    */
   private void initGame() {
      this.preloadMenu();
      this.loadImages(menuImages, "/menu.bin", false);
      loadTexts();
      this.initResources();
      // With one language, the language row is left out of the options list.
      if(languageCount == 1) {
         optionCount--;
      }

      firstLaunch = isFirstLaunch();
      this.saveStore = new SaveStore("/mb.bin");
      SaveStore.load();
      if(firstLaunch) {
         try {
            openStore();
            createRecords(8);
            super.soundSetting = 1;
            writeInt(2, super.soundSetting);
            super.vibrationOn = true;
            writeBoolean(3, super.vibrationOn);
            closeStore();
            SaveStore.reset();
            playTime = 0;
            savePlayTime();
         } catch (Exception ex) {
         }
      }

      // Records used: 1 language, 2 sound, 3 vibration, 4 profiles, 6 trial play time. All reads
      // share one try, so one failing read leaves the later ones at their previous values.
      try {
         openStore();
         super.soundSetting = readInt(2);
         super.vibrationOn = readBoolean(3);
         languageIndex = readSetting(1);
         this.loadProfiles();
         SaveStore.restore();
         playTime = readInt(6);
      } catch (Exception ex) {
      }

      closeStore();
      // The sound player is built only after the settings are read.
      super.soundPlayer = new Menu(trackNames);
   }

   /**
    * Builds the screen for nextState. Each test compares against the value nextState had on entry,
    * except that the demo branch can change it. At the end the request is copied to lastState and
    * cleared.
    */
   private void enterState() {
      // No request is pending, so the current screen stays as it is.
      if(nextState < 0) {
         return;
      }

      // The copy to lastState is inside the try. If building a screen throws, nextState stays set
      // and the same screen is tried again next frame.
      try {
         if(nextState == 1) {
            this.openMenu(null, languageNames, 0, 0, "OK", null);
         }

         if(nextState == 3) {
            // Sound question. updateState reads the yes/no answer in state 3.
            this.openDialog(texts[12], 100, texts[16], 0, 19, softkeyLabels[5], softkeyLabels[6]);
         }

         if(nextState == 98) {
            // Exit question. Yes quits and no returns to the main menu.
            this.openDialog(texts[8], 100, texts[18], 0, 19, softkeyLabels[5], softkeyLabels[6]);
         }

         if(nextState == 2) {
            // Starts the current track only when the sound player's state is 0.
            if(0 == super.soundPlayer.getState()) {
               this.playMusic(currentTrack);
            }

            int[] items;
            // updateState makes the same choice, so cursorIndex picks its item from the array that
            // was shown.
            if(extraLinkUrl != null) {
               items = GameData.mainMenuWithLink;
            } else {
               items = GameData.mainMenuItems;
            }

            this.openTextMenu(texts[97], items, cursorIndex, 0, softkeyLabels[1], texts[8]);
         }

         if(nextState == 4) {
            selectedIndex = 0;
            this.initToggles();
            this.openTextMenu(texts[2], GameData.optionItems, selectedIndex, 2, softkeyLabels[11], softkeyLabels[2]);
         }

         if(nextState == 95) {
            textCursor = 0;
            this.openDialog(texts[1], 100, infoText, textCursor, 19, softkeyLabels[10], softkeyLabels[2]);
         }

         // demoStatus -1 shows the demo text, with a link key when demoLinkUrl exists. 0 returns
         // to the main menu and 1 quits.
         if(nextState == 96) {
            int status;
            if((status = demoStatus()) == -1) {
               textCursor = 0;
               this.openDialog("Demo", 100, demoText, textCursor, 15, demoLinkUrl != null?softkeyLabels[10]:null, softkeyLabels[2]);
            } else if(status == 0) {
               nextState = 2;
            } else if(status == 1) {
               this.quit();
            }
         }

         // prepareHelp must run first, because it wraps the help text and fills itemOffsets, which
         // the topic screen needs.
         if(nextState == 7) {
            this.prepareHelp();
            this.openMenu(texts[3], helpPages, this.helpLine, 15, softkeyLabels[15], softkeyLabels[2]);
         }

         if(nextState == 9) {
            this.openMenu(texts[102], helpTopics, this.topicIndex, 0, softkeyLabels[1], softkeyLabels[2]);
         }

         if(nextState == 8) {
            displayedLines = creditLines;
            textCursor = 0;
            this.openMenu(texts[4], displayedLines, textCursor, 20, null, softkeyLabels[2]);
         }

         // Level loading. resetMenu removes the menu, so only the progress bar is drawn while the
         // steps run.
         if(nextState == 120) {
            loadStep = 0;
            this.resetMenu();
         }

         // Back to menus. The three progress bar images load first, because the game resources are
         // about to be freed.
         if(160 == nextState) {
            loadStep = 0;
            loadStepCount = 10;
            this.loadImageAt(menuImages, 37, "/menu.bin");
            this.loadImageAt(menuImages, 38, "/menu.bin");
            this.loadImageAt(menuImages, 39, "/menu.bin");
         }

         if(nextState == 100) {
            this.openTextMenu(texts[0], GameData.playMenuItems, menuIndex, 0, softkeyLabels[1], softkeyLabels[2]);
         }

         // Level select starts at the profile's current level. levelWords with cached false
         // refreshes the word list shown for it.
         if(nextState == 101) {
            selectedIndex = this.currentProgress();
            this.levelWords(selectedIndex, false);
            this.openTextMenu(texts[21], GameData.levelNameIds, selectedIndex, 6, softkeyLabels[1], softkeyLabels[2]);
         }

         if(115 == nextState) {
            this.showScene(0);
         }

         if(116 == nextState) {
            this.showScene(1);
         }

         // The select key appears, and the reward images load, only when the first reward shown is
         // unlocked.
         if(nextState == 103) {
            String selectLabel = null;
            if(this.isRewardUnlocked(this.rewardPage)) {
               selectLabel = softkeyLabels[16];
               this.showReward(this.rewardPage, false);
            }

            this.openTextMenu(texts[29], GameData.rewardItems, this.rewardPage, 3, selectLabel, softkeyLabels[2]);
         }

         if(nextState == 117) {
            this.showReward(this.rewardPage, true);
         }

         if(nextState == 104) {
            selectedIndex = 0;
            this.levelWords(selectedIndex, false);
            this.openTextMenu(texts[30], GameData.levelNameIds, selectedIndex, 4, null, softkeyLabels[2]);
         }

         // Each flag is cleared before it is read, so a failing lookup leaves that collectible
         // shown as locked.
         if(nextState == 105) {
            selectedIndex = 0;

            for(int i = 0; i < this.unlocked.length; i++) {
               try {
                  this.unlocked[i] = false;
                  this.unlocked[i] = this.currentProfile().hasCollectible(i, this.saveStore);
               } catch (Exception ex) {
               }
            }

            this.openTextMenu(texts[31], GameData.collectionItems, selectedIndex, 18, null, softkeyLabels[2]);
         }

         // Handles states 106 to 113. For any other nextState it returns without doing anything.
         this.enterProfileState();
         // Gameplay start. The play menu later checks flag 1 to show the intro scene (115) before
         // level select.
         if(nextState == 130) {
            subState = 20;
            this.currentProfile().setFlag((byte)1);
            this.saveProfiles();
            this.resetMenu();
         }

         // Marks the request as done, so updateState now works on this screen.
         lastState = nextState;
         nextState = -1;
      } catch (Exception ex) {
      }
   }

   /**
    * Handles this frame's input for lastState and, inside gameplay, for subState. Most branches
    * only set nextState, which enterState acts on next frame. All errors are swallowed, so one bad
    * frame does not stop the loop.
    */
   private void updateState() {
      try {
         // Small screens switch layout every frame: the game layout only during active play, the
         // menu layout otherwise.
         if(smallScreen) {
            if(lastState == 130 && subState == 21) {
               enterGameLayout();
            } else {
               enterMenuLayout();
            }
         }

         this.checkResume();
         // While a menu slides, key input is cleared, so nothing acts on a menu that is not fully
         // shown.
         if(this.isMenuAnimating()) {
            clearKeys();
         }

         if(lastState == 1) {
            // Moving the cursor applies nothing yet. The language is set only when confirmed.
            languageIndex = this.updateItemCursor(this.upPressed(), this.downPressed(), true);
            if(this.firePressed() || this.confirmPressed()) {
               this.setLanguage(languageIndex);
               nextState = 3;
            }
         }

         // Fire or confirm answers yes and turns sound on if it was off. Key 18 answers no and
         // sets sound to 0. Either way the setting is written to record 2.
         if(lastState == 3 && (this.firePressed() || isKeyPressed(18) || this.confirmPressed())) {
            if(!this.firePressed() && !this.confirmPressed()) {
               super.soundSetting = 0;
            } else if(super.soundSetting == 0) {
               super.soundSetting = 1;
            }

            try {
               openStore();
               writeInt(2, super.soundSetting);
            } catch (Exception ex) {
            }

            closeStore();
            nextState = 2;
         }

         // Key 17 or fire quits, and key 18 goes back to the main menu.
         if(lastState == 98) {
            if(!isKeyPressed(17) && !this.firePressed()) {
               if(isKeyPressed(18)) {
                  nextState = 2;
               }
            } else {
               this.quit();
            }
         }

         if(lastState == 2) {
            // The cursor wraps, so up on the first item goes to the last.
            cursorIndex = this.updateItemCursor(this.upPressed(), this.downPressed(), true);
            if(!this.firePressed() && !this.confirmPressed()) {
               if(this.backPressed()) {
                  nextState = 98;
               }
            } else {
               int[] items = GameData.mainMenuItems;
               if(extraLinkUrl != null) {
                  items = GameData.mainMenuWithLink;
               }

               switch(items[cursorIndex]) {
               case 0:
                  // Play goes to the play menu when profiles exist, and to new profile creation
                  // (107) when none do.
                  nextState = this.hasProfiles()?100:107;
                  break;
               case 1:
                  nextState = 95;
                  break;
               case 2:
                  nextState = 4;
                  break;
               case 3:
                  nextState = 7;
                  this.helpLine = 0;
                  break;
               case 4:
                  nextState = 8;
                  break;
               default:
                  break;
               }
            }

            // Debug key 7 cycles the music track and plays it. It stops the current track first
            // only when sound is on.
            if(debugKeys[7]) {
               debugKeys[7] = false;
               // Cycles the music track titleTrack, track1, track2, then back; with the
               // static values, 0 to 1 to 2 to 0.
               currentTrack = currentTrack == titleTrack?track1:(currentTrack < track2?currentTrack + 1:titleTrack);
               if(super.soundSetting > 0) {
                  super.soundPlayer.stop();
               }

               super.soundPlayer.play(currentTrack);
            }

            if(debugKeys[0]) {
               debugKeys[0] = false;
               // Debug key 0 jumps to the demo screen through the reload state 160.
               this.switchWithLoading(96);
            }
         }

         // Options. Left and right change sound or language in place, fire or confirm also toggle
         // vibration, and key 18 saves and leaves. The toggles then step their animation toward
         // the current values.
         if(lastState == 4) {
            selectedIndex = this.updateItemCursor(this.upPressed(), this.downPressed(), true);
            if(!this.firePressed() && !this.confirmPressed()) {
               if(this.rightPressed()) {
                  if(GameData.optionItems[selectedIndex] == 12) {
                     this.toggleSound(true);
                  }

                  if(GameData.optionItems[selectedIndex] == 15) {
                     // The language wraps. With 3 languages, index 2 goes to 0, and index 0 going
                     // left goes to 2.
                     languageIndex++;
                     if(languageIndex >= languageCount) {
                        languageIndex = 0;
                     }

                     this.setLanguage(languageIndex);
                     // setLanguage loads new texts, so the title and soft keys are read again to
                     // show the new language.
                     this.menuTitle = texts[2];
                     this.setSoftkeys(softkeyLabels[11], softkeyLabels[2]);
                  }
               } else if(this.leftPressed()) {
                  if(GameData.optionItems[selectedIndex] == 12) {
                     this.toggleSound(true);
                  }

                  if(GameData.optionItems[selectedIndex] == 15) {
                     languageIndex--;
                     if(languageIndex < 0) {
                        languageIndex = languageCount - 1;
                     }

                     this.setLanguage(languageIndex);
                     this.menuTitle = texts[2];
                     this.setSoftkeys(softkeyLabels[11], softkeyLabels[2]);
                  }
               } else if(isKeyPressed(18)) {
                  this.saveSettings();
                  nextState = 2;
               }
            } else {
               if(GameData.optionItems[selectedIndex] == 12) {
                  this.toggleSound(true);
               }

               if(GameData.optionItems[selectedIndex] == 13) {
                  this.toggleVibration(true);
               }

               if(GameData.optionItems[selectedIndex] == 15) {
                  languageIndex++;
                  if(languageIndex >= languageCount) {
                     languageIndex = 0;
                  }

                  this.setLanguage(languageIndex);
                  this.menuTitle = texts[2];
                  this.setSoftkeys(softkeyLabels[11], softkeyLabels[2]);
               }
            }

            // One call per frame moves each toggle animation one state toward the setting; see
            // updateToggle.
            this.updateToggle(0, super.soundSetting == 1);
            this.updateToggle(1, super.vibrationOn);
         }

         if(lastState == 7) {
            // Help text scrolls with held keys. Confirm opens the topic list and back returns to
            // the main menu.
            this.helpLine = this.updateMenuScroll(this.upHeld(), this.downHeld(), false);
            if(this.confirmPressed()) {
               nextState = 9;
            }

            if(this.backPressed()) {
               nextState = 2;
            }
         }

         if(lastState == 9) {
            this.topicIndex = this.updateItemCursor(this.upPressed(), this.downPressed(), true);
            if(this.confirmPressed() || this.firePressed()) {
               // Jumps to the first wrapped line of the chosen topic, taken from itemOffsets built
               // by prepareHelp.
               this.helpLine = itemOffsets[this.topicIndex];
               nextState = 7;
            }

            if(isKeyPressed(18)) {
               nextState = 7;
            }
         }

         // The info, demo and credits pages share scrolling and back. Key 17 opens a link only on
         // the info and demo screens, and only when a link is set.
         if(lastState == 95 || lastState == 96 || lastState == 8) {
            textCursor = this.updateMenuScroll(this.upHeld(), this.downHeld(), false);
            if(isKeyPressed(18)) {
               nextState = 2;
            } else if(isKeyPressed(17) && lastState == 95) {
               if(extraLinkUrl != null) {
                  this.openUrl(extraLinkUrl);
               }
            } else if(isKeyPressed(17) && lastState == 96 && demoLinkUrl != null) {
               this.openUrl(demoLinkUrl);
            }
         }

         if(lastState == 100) {
            // Items hold text ids, so the tests below compare text ids, not positions.
            menuIndex = this.updateItemCursor(this.upPressed(), this.downPressed(), true);
            if(!this.firePressed() && !this.confirmPressed()) {
               if(isKeyPressed(18)) {
                  nextState = 2;
               }
            } else {
               if(GameData.playMenuItems[menuIndex] == 28) {
                  // Profiles with flag 1, which is set the first time gameplay starts, see the
                  // intro scene (115) before level select.
                  nextState = this.currentProfile().hasFlag((byte)1)?115:101;
               }

               if(GameData.playMenuItems[menuIndex] == 29) {
                  nextState = 103;
               }

               if(GameData.playMenuItems[menuIndex] == 30) {
                  nextState = 104;
               }

               if(GameData.playMenuItems[menuIndex] == 31) {
                  nextState = 105;
               }

               if(GameData.playMenuItems[menuIndex] == 98) {
                  // Profile management opens the list (106), or goes straight to creating a
                  // profile when none exist.
                  if(!this.hasProfiles()) {
                     nextState = 107;
                     this.editIndex = 0;
                  } else {
                     nextState = 106;
                  }
               }
            }
         }

         // Level select moves with left and right and does not wrap, so at either end the cursor
         // stays put.
         if(lastState == 101) {
            boolean left = this.leftPressed();
            boolean right = this.rightPressed();

            // levels of worlds that cannot be played are stepped over
            while(true) {
               // When the cursor lands in an unplayable world, the loop keeps moving in the
               // direction of the key press. With no left press it moves right.
               selectedIndex = this.updateItemCursor(left, right, false);
               if(isWorldPlayable(worldOfLevel(selectedIndex))) {
                  break;
               }

               if(this.leftPressed()) {
                  left = true;
                  right = false;
                  continue;
               }

               left = false;
               right = true;
            }

            // The word counter for the new selection is refreshed only when the cursor moved.
            if(this.leftPressed() || this.rightPressed()) {
               this.levelWords(selectedIndex, false);
            }

            if(!this.firePressed() && !this.confirmPressed()) {
               if(isKeyPressed(18)) {
                  nextState = 100;
               }
            } else if(this.isLevelUnlocked(selectedIndex)) {
               this.setProgress(selectedIndex);
               if(0 == selectedIndex) {
                  nextState = 116;
               } else if(!trialMode || playTime <= 120000 && selectedIndex <= 1) {
                  this.startLevel();
               } else {
                  nextState = 96;
               }
            }
         }

         // State 114 waits for the menu to finish sliding out before loading starts.
         if(lastState == 114 && !this.isMenuAnimating()) {
            nextState = 120;
         }

         if(lastState == 102) {
            selectedIndex = this.updateMenuScroll(this.upHeld(), this.downHeld(), false);
            if(!this.firePressed() && !this.confirmPressed() && isKeyPressed(18)) {
               nextState = 100;
            }
         }

         if(lastState == 103) {
            // Rewards are browsed with left and right and wrap at the ends.
            int choice = this.updateItemCursor(this.leftPressed(), this.rightPressed(), true);
            if(this.leftPressed() || this.rightPressed()) {
               // reward 3 is not offered while browsing
               if(choice == 3) {
                  choice = this.updateItemCursor(this.leftPressed(), this.rightPressed(), true);
               }

               // Loads the reward images without opening the dialog, and the new page becomes
               // rewardPage.
               this.showReward(this.rewardPage, false);
               this.rewardPage = choice;
               String selectLabel;
               if(this.isRewardUnlocked(this.menuSelection)) {
                  selectLabel = softkeyLabels[16];
               } else {
                  selectLabel = null;
               }

               this.setSoftkeys(selectLabel, softkeyLabels[2]);
            }

            if(!this.firePressed() && !this.confirmPressed()) {
               if(isKeyPressed(18)) {
                  nextState = 100;
               }
            } else if(this.isRewardUnlocked(this.menuSelection)) {
               nextState = 117;
            }
         }

         // Reward detail. Back returns to the reward list.
         if(lastState == 117) {
            this.updateMenuScroll(this.upHeld(), this.downHeld(), false);
            if(!this.firePressed() && !this.confirmPressed() && isKeyPressed(18)) {
               nextState = 103;
            }
         }

         // Word book. Left and right change level and wrap, skipping unplayable worlds. Up and
         // down scroll the word list, which starts at the top for each level.
         if(lastState == 104) {
            selectedIndex = this.updateItemCursor(this.leftPressed(), this.rightPressed(), true);
            if(this.leftPressed() || this.rightPressed()) {
               while(!isWorldPlayable(worldOfLevel(selectedIndex))) {
                  selectedIndex = this.updateItemCursor(this.leftPressed(), this.rightPressed(), true);
               }

               this.levelWords(selectedIndex, false);
               this.paintScrollOffset = 0;
            }

            this.updateListScroll(this.upHeld(), this.downHeld(), false);
            if(!this.firePressed() && !this.confirmPressed() && isKeyPressed(18)) {
               nextState = 100;
            }
         }

         // Intro scene. Confirming goes on to level select.
         if(115 == lastState) {
            this.updateMenuScroll(this.upHeld(), this.downHeld(), false);
            if(this.firePressed() || this.confirmPressed()) {
               nextState = 101;
            }
         }

         // Scene before the first level. Confirming starts the level.
         if(116 == lastState) {
            this.updateMenuScroll(this.upHeld(), this.downHeld(), false);
            if(this.firePressed() || this.confirmPressed()) {
               this.startLevel();
            }
         }

         this.updateProfileState();
         // Collection. Left and right switch between the two pages and reset their scroll, and key
         // 18 returns to the play menu.
         if(lastState == 105) {
            this.updateItemCursor(this.leftPressed(), this.rightPressed(), true);
            if(this.leftPressed() || this.rightPressed()) {
               this.paintScrollOffset = 0;
            }

            this.updateListScroll(this.upHeld(), this.downHeld(), false);
            if(isKeyPressed(18)) {
               nextState = 100;
            }
         }

         if(lastState == 120) {
            // One loading step per frame, so the progress bar can be redrawn between steps. After
            // step 9 gameplay starts.
            this.loadLevelStep(loadStep);
            loadStep++;
            if(loadStep > 9) {
               nextState = 130;
            }
         }

         // Eleven steps, 0 to 10, swap game resources for menu resources. Then the stored target
         // screen is shown and the current track restarts.
         if(160 == lastState) {
            this.unloadStep(loadStep);
            loadStep++;
            if(10 < loadStep) {
               nextState = this.nextStateAfter;
               this.playMusic(currentTrack);
            }
         }

         // Everything below handles gameplay substates.
         if(lastState != 130) {
            return;
         }

         // First gameplay frame. The back soft key is shown and the world's track starts unless
         // the profile is muted.
         if(subState == 20) {
            this.setSoftkeys(null, softkeyLabels[0]);
            levelTrack = worldTracks[worldIndex];
            this.playMusicIfEnabled(levelTrack);
            subState = 21;
         } else if(subState == 21) {
            // Direction codes passed to the player: -1 none, 0 up, 1 down, 2 left, 3 right, 4 for
            // keys 5, 16 or 9, and 5 for keys 17 or 11. Keys 1 and 3 cycle the form instead. Key
            // 10 held, or a release of key 1 or 3, leaves the direction at -1 this frame.
            int direction = -1;
            if(isKeyHeld(1)) {
               clearKeys();
               this.cycleForm(true);
            } else if(isKeyHeld(3)) {
               clearKeys();
               this.cycleForm(false);
            } else if(!isKeyHeld(1) && !isKeyHeld(3) && !isKeyHeld(10) && !isKeyReleased(1) && !isKeyReleased(3)) {
               if(!isKeyHeld(17) && !isKeyHeld(11)) {
                  if(!isKeyHeld(5) && !isKeyHeld(16) && !isKeyHeld(9)) {
                     if(this.rightHeld()) {
                        direction = 3;
                     } else if(this.leftHeld()) {
                        direction = 2;
                     } else if(this.downHeld()) {
                        direction = 1;
                     } else if(this.upHeld()) {
                        direction = 0;
                     }
                  } else {
                     direction = 4;
                  }
               } else {
                  direction = 5;
               }
            }

            // Only the player sprite gets the direction; every other sprite updates with -1. Dead
            // sprites are removed through removeEntity so the kind counts stay right, and i steps
            // back so the next sprite is not skipped.
            for(int i = 0; i < entities.size(); i++) {
               Sprite sprite;
               if(!(sprite = (Sprite)entities.elementAt(i)).alive) {
                  removeEntity(i);
                  i--;
               } else {
                  sprite.update(sprite.kind == Sprite.TYPE_PLAYER?direction:-1);
               }
            }

            // The camera follows after all sprites have moved, so it uses this frame's positions.
            levelMap.scrollTo(cameraX(), cameraY());
            // Back or a hide event pauses the game. The lives popup is cleared, music stops, the
            // current menu is removed at once and the pause list slides in.
            if(isKeyPressed(18) || hidden) {
               selectedIndex = 0;
               this.hideLivesPopup();
               subState = 22;
               this.stopMusic();
               this.hideMenu();
               this.initToggles();
               this.openTextMenu(texts[25], GameData.pauseMenuItems, selectedIndex, 5, softkeyLabels[1], softkeyLabels[2]);
            }

            // Trial play time grows by one frame length. Past 120000 ms the game goes to the demo
            // screen through state 160, and savePlayTime stores the time.
            if(trialMode && this.isNotTutorial()) {
               playTime += 60;
               if(playTime > 120000) {
                  this.switchWithLoading(96);
                  savePlayTime();
               }
            }

            if(debugKeys[2]) {
               debugKeys[2] = false;
               Sprite.debugDraw = !Sprite.debugDraw;
            }

            // Debug key 4 triggers the first hint sprite.
            if(debugKeys[4]) {
               debugKeys[4] = false;

               for(int i = 0; i < entities.size(); i++) {
                  Sprite sprite;
                  if((sprite = (Sprite)entities.elementAt(i)).subtype == Sprite.TYPE_HINT) {
                     sprite.setState(Sprite.STATE_TRIGGERED);
                     break;
                  }
               }
            }

            // Debug key 5 gives the player the level key when the level holds one.
            if(debugKeys[5]) {
               debugKeys[5] = false;

               for(int i = 0; i < entities.size(); i++) {
                  Sprite sprite;
                  if((sprite = (Sprite)entities.elementAt(i)).subtype == Sprite.TYPE_KEY) {
                     player.hasKey = true;
                     this.markKeyFound();
                  }
               }
            }

            if(debugKeys[6]) {
               debugKeys[6] = false;
               this.showEnding();
            }
         } else if(subState == 27) {
            if(this.isMenuAnimating()) {
               return;
            }

            this.releaseCutsceneImages();
            subState = 21;
         } else if(35 == subState) {
            selectedIndex = this.updateItemCursor(this.upPressed(), this.downPressed(), true);
            if(!this.confirmPressed() && !this.firePressed()) {
               return;
            }

            subState = 36;
            this.closeMenu();
            this.saveProfiles();
         } else if(23 == subState) {
            selectedIndex = this.updateMenuScroll(this.upHeld(), this.downHeld(), false);
            if(!this.confirmPressed() && !this.firePressed()) {
               return;
            }

            subState = 35;
            this.openDialog(null, 100, texts[99], 0, 16, softkeyLabels[1], null);
         } else if(25 == subState) {
            this.updateLevelEnd();
         } else if(37 == subState) {
            this.updateEnding();
         } else if(29 == subState) {
            this.updateMenuScroll(this.upHeld(), this.downHeld(), false);
            if(!this.confirmPressed() && !this.firePressed()) {
               return;
            }

            this.playMusicIfEnabled(levelTrack);
            subState = 27;
            this.closeMenu();
            this.currentProfile().lives = 3;
         } else if(24 == subState) {
            selectedIndex = this.updateMenuScroll(this.upHeld(), this.downHeld(), false);
            if(!this.confirmPressed() && !this.firePressed()) {
               return;
            }

            if(this.wordNotice) {
               // After a word notice, the level ends when the player is not busy and either every
               // word is taken or exactly wordGoal words are. Otherwise play resumes.
               if(!player.isBusy() && (0 == wordsOnMap || wordsOnMap == itemCount - wordGoal)) {
                  this.finishLevel();
               } else {
                  this.playMusicIfEnabled(levelTrack);
                  subState = 27;
                  this.closeMenu();
               }
            } else {
               this.playMusicIfEnabled(levelTrack);
               subState = 27;
               this.closeMenu();
            }
         } else if(subState == 22) {
            selectedIndex = this.updateItemCursor(this.upPressed(), this.downPressed(), true);
            if(this.upPressed() || this.downPressed()) {
               switch(GameData.pauseMenuItems[selectedIndex]) {
               case 12:
                  this.setSoftkeys(softkeyLabels[11], softkeyLabels[2]);
                  break;
               case 13:
                  this.setSoftkeys(softkeyLabels[11], softkeyLabels[2]);
                  break;
               case 26:
                  this.setSoftkeys(softkeyLabels[1], softkeyLabels[2]);
                  break;
               case 27:
                  this.setSoftkeys(softkeyLabels[1], softkeyLabels[2]);
                  break;
               case 95:
                  this.setSoftkeys(softkeyLabels[1], softkeyLabels[2]);
                  break;
               default:
                  break;
               }
            }

            // Back resumes play.
            if(this.backPressed()) {
               hidden = false;
               this.playMusicIfEnabled(levelTrack);
               subState = 27;
               this.closeMenu();
            } else if(this.leftPressed()) {
               switch(GameData.pauseMenuItems[selectedIndex]) {
               case 12:
                  this.toggleSound(false);
                  this.saveSettings();
                  break;
               default:
                  break;
               }
            } else if(this.rightPressed()) {
               switch(GameData.pauseMenuItems[selectedIndex]) {
               case 12:
                  this.toggleSound(false);
                  this.saveSettings();
                  break;
               default:
                  break;
               }
            } else if(this.firePressed() || this.confirmPressed()) {
               hidden = false;
               switch(GameData.pauseMenuItems[selectedIndex]) {
               case 12:
                  this.toggleSound(false);
                  this.saveSettings();
                  break;
               case 13:
                  this.toggleVibration(false);
                  this.saveSettings();
                  break;
               case 26:
                  this.playMusicIfEnabled(levelTrack);
                  subState = 27;
                  this.closeMenu();
                  break;
               // Quitting saves the trial time first, then asks for confirmation in subState 26.
               case 27:
                  if(trialMode && this.isNotTutorial()) {
                     savePlayTime();
                  }

                  subState = 26;
                  this.openDialog(texts[27], 100, texts[17], 0, 19, softkeyLabels[5], softkeyLabels[6]);
                  break;
               // Shows the reward screen for the current form. Forms 1, 2, 3, 4 and 5 open rewards
               // 0, 1, 2, 4 and 5, and the special form opens reward 3.
               case 95:
                  subState = 19;
                  switch(this.currentForm) {
                  case 1:
                     this.rewardPage = 0;
                     break;
                  case 2:
                     this.rewardPage = 1;
                     break;
                  case 3:
                     this.rewardPage = 2;
                     break;
                  case 4:
                     this.rewardPage = 4;
                     break;
                  case 5:
                     this.rewardPage = 5;
                     break;
                  default:
                     break;
                  }

                  if(player.isSpecialForm()) {
                     this.rewardPage = 3;
                  }

                  this.showReward(this.rewardPage, true);
                  break;
               default:
                  break;
               }
            }

            // The toggle animations step each frame, as on the options screen.
            this.updateSoundToggle();
            this.updateToggle(1, super.vibrationOn);
         } else if(19 == subState) {
            this.updateMenuScroll(this.upHeld(), this.downHeld(), false);
            if(!isKeyPressed(18)) {
               return;
            }

            subState = 22;
            this.initToggles();
            this.openTextMenu(texts[25], GameData.pauseMenuItems, selectedIndex, 5, softkeyLabels[1], softkeyLabels[2]);
         } else if(subState == 26) {
            if(!isKeyPressed(17) && !this.firePressed()) {
               if(!isKeyPressed(18)) {
                  return;
               }

               subState = 22;
               this.initToggles();
               this.openTextMenu(texts[25], GameData.pauseMenuItems, selectedIndex, 5, softkeyLabels[1], softkeyLabels[2]);
            } else {
               subState = 28;
               this.closeMenu();
            }
         } else if(subState == 28) {
            if(this.isMenuAnimating()) {
               return;
            }

            this.saveProfiles();
            this.switchWithLoading(101);
         } else {
            // The remaining case, subState 36, acts after the menu has closed. Item 0 goes to the
            // next level. Item 1 requests state 130 again, which sets subState 20 without
            // reloading the level.
            if(subState != 36 || this.isMenuAnimating()) {
               return;
            }

            switch(selectedIndex) {
            case 0:
               this.advanceLevel();
               break;
            case 1:
               nextState = 130;
               break;
            default:
               // Any other value throws. The catch below swallows it, so subState stays 36.
               throw new RuntimeException("invalid item");
            }
         }
      } catch (Exception ex) {
      }
   }

   /**
    * Reads record 4: the active profile index, the profile count, then each profile in Monkey's
    * own format, sized by the word count. A missing record leaves the list as it is. A read error
    * part way keeps the profiles added so far, with the last one possibly half read.
    */
   private void loadProfiles() {
      byte[] data;
      try {
         data = readRecord(4);
      } catch (Exception ex) {
         return;
      }

      DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));

      try {
         setActiveProfile(stream.readByte());
         byte count = stream.readByte();
         // The list is cleared first, so a second load does not append duplicates.
         clearProfiles();

         for(int i = 0; i < count; i++) {
            this.addProfile();
            profileAt(i).read(stream, SaveStore.wordCount());
         }

         // Reached only when every profile was read.
         this.pendingSave = false;
      } catch (Exception ex) {
      }
   }

   /**
    * Writes the same layout loadProfiles reads. The whole list is written, including a draft
    * profile while one is being created. A write failure is ignored, and the store is closed in
    * every case.
    */
   private void saveProfiles() {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream stream = new DataOutputStream(bytes);

      try {
         stream.writeByte(activeSave);
         stream.writeByte(saves.size());

         for(int i = 0; i < saves.size(); i++) {
            profileAt(i).write(stream, SaveStore.wordCount());
         }
      } catch (Exception ex) {
      }

      try {
         openStore();
         writeRecord(4, bytes.toByteArray());
      } catch (Exception ex) {
      }

      closeStore();
   }

   /**
    * Writes the trial time to record 6, ignoring errors.
    */
   private static void savePlayTime() {
      try {
         writeInt(6, playTime);
      } catch (Exception ex) {
      }
   }

   /**
    * Level select, the word book and level advance all step over worlds 2, 3 and 4. Any other
    * value counts as playable, including -1 from worldOfLevel.
    */
   private static boolean isWorldPlayable(int world) {
      if(world == 2) {
         return false;
      }

      if(world == 3) {
         return false;
      }

      if(world == 4) {
         return false;
      }

      return true;
   }

   /**
    * Used from the menus. State 114 waits for the menu to slide out before loading, and with
    * restarting false the player starts at the level's player spawn.
    */
   private void startLevel() {
      nextState = 114;
      this.closeMenu();
      loadStepCount = 9;
      this.restarting = false;
   }

   /**
    * Called during play. It marks the current level visited unless the target level is already
    * marked, makes the target level current and saves. It then goes straight to loading, where the
    * player is put at a door.
    */
   public final void enterDoor(int level) {
      if(this.currentProfile().visitedLevels[level] != 1) {
         this.currentProfile().visitedLevels[currentLevel] = 1;
      }

      this.setProgress(level);
      this.saveProfiles();
      loadStepCount = 9;
      nextState = 120;
      this.restarting = true;
   }

   /**
    * Runs loading steps 1 to 9; step 0 does nothing. Order matters: step 2 creates the level that
    * steps 4, 6 and 7 use, step 5 loads sprite animations before step 7 builds sprites, and step 9
    * loads the HUD images. Errors in a step are swallowed and loading goes on.
    */
   private void loadLevelStep(int step) {
      try {
         // Frees menu resources to make room for the level. The current profile's icon is kept,
         // because the pause menu title draws it.
         if(step == 1) {
            clearEntities();
            releaseImages(bookImages);
            releaseImage(cutsceneImages, 0);
            releaseImage(cutsceneImages, 2);
            releaseImage(cutsceneImages, 1);

            for(int i = 0; i < iconImages.length; i++) {
               if(i != this.currentProfile().icon) {
                  releaseImage(iconImages, i);
               }
            }

            releaseImage(menuImages, 0);
            releaseImage(menuImages, 1);
            releaseImage(menuImages, 2);
            releaseImage(menuImages, 3);
            releaseImage(menuImages, 4);
            releaseImage(menuImages, 5);
            releaseImage(menuImages, 6);
            releaseImage(menuImages, 7);
            releaseImage(menuImages, 31);
            releaseImage(menuImages, 32);
            releaseImage(menuImages, 33);
            releaseImage(menuImages, 34);
            // The menu animations are freed here, so loadMenuResource must rebuild them. It does,
            // because it checks each one for null.
            this.introLogo.dispose();
            Animation.unload(GameData.LOGO_ANIMATION);
            this.introLogo = null;

            for(int i = 0; i < this.monkeyFrames.length; i++) {
               this.monkeyFrames[i].dispose();
               Animation.unload(GameData.MONKEY_ANIMATION + i);
               this.monkeyFrames[i] = null;
            }

            this.monkeyFrames = null;
            Animation.clearCache();
            System.gc();
         }

         if(step == 2) {
            levelMap = new Level(screenWidth, screenHeight);
            // World and level come from the profile, which setProgress or advanceLevel updated
            // before loading.
            worldIndex = this.currentProfile().world;
            currentLevel = this.currentProgress();
            levelMap.load(currentLevel);
         }

         if(step == 3) {
            // The background path is "/" plus the world's image name plus ".png".
            Level.loadBackground(new StringBuffer().append("/").append(GameData.worldImages[worldIndex]).append(".png").toString());
         }

         if(step == 4) {
            levelMap.build();
         }

         // Sprite animations stay loaded across levels, so they load only the first time.
         if(step == 5 && Animation.shared == null) {
            Sprite.loadAnimations();
         }

         if(step == 6) {
            levelMap.placeWords(currentLevel, this.saveStore);
         }

         if(step == 7) {
            // Builds all sprites from the level's spawn list. itemCount counts every word spawn,
            // even words already taken, while wordsOnMap counts only the words placed.
            itemCount = 0;
            wordsOnMap = 0;
            entities = new Vector();
            int restartX = -1;
            int restartY = -1;

            for(int i = 0; i < Level.spawns.length; i++) {
               try {
                  int x = Level.spawns[i].x;
                  int y = Level.spawns[i].y;
                  int type;
                  Sprite sprite;
                  // The player takes its health from the profile and becomes the shared player
                  // reference.
                  if((type = Level.spawns[i].type) == Sprite.TYPE_PLAYER) {
                     (sprite = new Sprite(type, levelMap)).health = this.currentProfile().health;
                     sprite.spawn = Level.spawns[i];
                     sprite.setState(Sprite.STATE_PLAYER + 1);
                     player = sprite;
                  } else if(type == Sprite.TYPE_WORD) {
                     // Word spawn indexes start at 1, so word 1 is entry 0 of the profile's word
                     // flags.
                     int word = Level.spawns[i].index - 1;
                     itemCount++;
                     if(this.currentProfile().collectedWords[word] == 1) {
                        continue;
                     }

                     (sprite = new Sprite(type, levelMap)).wordData = SaveStore.getWord(word);
                     sprite.spawn = Level.spawns[i];
                     byte state = Sprite.STATE_WORD;
                     if(Level.spawns[i].variant == 1) {
                        state = Sprite.STATE_WORD_ALT;
                     }

                     sprite.setState(state + 1);
                     // wordsOnMap counts the words still to pick up, not the words already
                     // picked up.
                     wordsOnMap++;
                  } else {
                     (sprite = new Sprite(type, levelMap)).spawn = Level.spawns[i];
                     // Carriers, enemies and doors get their own first state. Other sprites start
                     // in state 0.
                     if(sprite.subtype == Sprite.TYPE_CARRIER) {
                        sprite.setState(Sprite.STATE_SUBTYPE_6);
                     } else if(sprite.subtype == Sprite.TYPE_ENEMY) {
                        sprite.setState(Sprite.STATE_SUBTYPE_3);
                     } else if(sprite.subtype == Sprite.TYPE_DOOR) {
                        byte doorState;
                        // A door leading to a later level stays closed, and so does every door of
                        // a level already visited. All other doors open.
                        if(sprite.spawn.index > currentLevel) {
                           doorState = Sprite.STATE_DOOR_CLOSED;
                        } else if(this.currentProfile().visitedLevels[currentLevel] == 1) {
                           doorState = Sprite.STATE_DOOR_CLOSED;
                        } else {
                           doorState = Sprite.STATE_DOOR_OPEN;
                        }

                        sprite.setState(doorState);
                        // When a level is re-entered through enterDoor, the player restarts at a
                        // door spawn. If several doors exist, the last one in the spawn list wins.
                        if(this.restarting) {
                           restartX = x;
                           restartY = y;
                        }
                     } else {
                        sprite.setState(0);
                     }
                  }

                  // Subtype 9, floating and hanging sprites keep the exact spawn point. The rest
                  // are dropped onto the ground below it.
                  if(sprite.subtype == 9) {
                     sprite.placeAt(x, y, 0);
                  } else if(!sprite.isFloating() && !sprite.isHanging()) {
                     sprite.placeOnGround(x, y);
                  } else {
                     sprite.placeAt(x, y, 0);
                  }

                  // A word whose data byte 4 is 1 rides a platform: the first platform within 2
                  // pixels of the word's position, with the word's tier height taken off its y.
                  if(sprite.kind == Sprite.TYPE_WORD && sprite.wordData[4] == 1) {
                     for(int p = 0; p < LevelGrid.platforms.length; p++) {
                        if(Math.abs(LevelGrid.platforms[p].x - sprite.posX) < 3 && Math.abs(LevelGrid.platforms[p].y - sprite.posY + sprite.tier * 18) < 3) {
                           sprite.attachTo(LevelGrid.platforms[p]);
                           break;
                        }
                     }
                  }

                  addEntity(sprite);
               } catch (Exception ex) {
               }
            }

            wordGoal = GameData.wordGoals[currentLevel];
            // A door restart puts the player 12 pixels right of and 23 pixels below the door
            // spawn.
            if(this.restarting) {
               player.placeOnGround(restartX + 12, restartY + 23);
            }

            // A key found on an earlier visit is given back to the player, and its sprite is
            // removed from the level.
            player.hasKey = this.currentProfile().keysFound[currentLevel] == 1;
            if(player.hasKey) {
               removeKeyEntity();
            }

            // Riders are lined up with raised carriers, then the list is sorted for drawing.
            alignRiders();
            sortEntities();
         }

         if(step == 8) {
            Animation.clearCache();
         }

         // The 14 HUD images are read in order from one resource the first time. Later loads skip
         // this while slot 0 is filled.
         if(step == 9) {
            if(hudImages == null) {
               hudImages = new Image[14];
            }

            if(hudImages[0] == null) {
               DataInputStream stream = this.openResource("/game.bin");

               for(int i = 0; i < hudImages.length; i++) {
                  hudImages[i] = readImage(stream);
               }

               closeStream(stream);
            }

            // Each level starts in form 2, the lowest form cycleForm allows.
            this.currentForm = 2;
            this.hideLivesPopup();
         }
      } catch (Exception ex) {
      }
   }

   /**
    * Frees the three cutscene pictures loaded by showCutscene.
    */
   private void releaseCutsceneImages() {
      releaseImage(cutsceneImages, 0);
      releaseImage(cutsceneImages, 2);
      releaseImage(cutsceneImages, 1);
      System.gc();
   }

   /**
    * Leads the camera a ninth of the view width in the facing direction. With a 180-pixel view
    * that is 20 pixels ahead.
    */
   private static int cameraX() {
      int x = player.posX;
      int step = levelMap.viewWidth / 9;
      if(player.isFacing(3)) {
         x += step;
      }

      if(player.isFacing(2)) {
         x -= step;
      }

      return x;
   }

   /**
    * Works from the player's position without its tier lift. With tier 2 the lift is 36, and y is
    * base + 72 / 30 - 6, so base - 4. Facing up or down moves it a ninth of the view height, and
    * it is held to at most a quarter of the view height below base.
    */
   private static int cameraY() {
      int lift = player.tier * 18;
      int base;
      int y = (base = player.posY - lift) + player.tier * lift / 30 - 6;
      int step = levelMap.viewHeight / 9;
      if(player.isFacing(1)) {
         y += step;
      }

      if(player.isFacing(0)) {
         y -= step;
      }

      int limit = base + levelMap.viewHeight / 4;
      if(y > limit) {
         y = limit;
      }

      return y;
   }

   /**
    * Each trigger row holds world, stage counted from 1, hint index and form count. A form count
    * above the profile's current maximum raises it to that count, and -1 sets a one-time world
    * flag instead. A matching row shows its hint.
    */
   public final void checkRewards() {
      int[][] triggers = GameData.rewardTriggers;

      for(int i = 0; i < triggers.length; i++) {
         byte world = this.currentProfile().world;
         int stage = this.currentProfile().stage + 1;
         int forms = triggers[i][3];
         if(world == triggers[i][0] && stage == triggers[i][1] && (forms > this.maxForm() || forms == -1 && this.lacksWorldFlag(world))) {
            if(forms != -1) {
               this.currentProfile().forms = (byte)forms;
            } else {
               this.setWorldFlag(world);
            }

            this.showHint(triggers[i][2]);
         }
      }
   }

   /**
    * Flags 2, 4 and 8 belong to worlds 2, 4 and 5. Any other world has no flag and returns false.
    */
   private boolean lacksWorldFlag(int world) {
      if(world == 2 && !this.currentProfile().hasFlag((byte)2)) {
         return true;
      }

      if(world == 4 && !this.currentProfile().hasFlag((byte)4)) {
         return true;
      }

      if(world == 5 && !this.currentProfile().hasFlag((byte)8)) {
         return true;
      }

      return false;
   }

   private void setWorldFlag(int world) {
      if(world == 2) {
         this.currentProfile().setFlag((byte)2);
      }

      if(world == 4) {
         this.currentProfile().setFlag((byte)4);
      }

      if(world == 5) {
         this.currentProfile().setFlag((byte)8);
      }
   }

   private static byte minForm() {
      return 2;
   }

   /**
    * With unlockAll every form up to 5 is available. Otherwise the profile's form count applies.
    */
   private byte maxForm() {
      if(unlockAll) {
         return 5;
      }

      return this.currentProfile().forms;
   }

   /**
    * Compares linear level indexes, so a reward opens once the profile's furthest level is at or
    * past the reward's level.
    */
   private boolean isRewardUnlocked(int reward) {
      if(progressIndex(GameData.rewardLevels[reward][0], GameData.rewardLevels[reward][1]) <= progressIndex(this.currentProfile().maxWorld, this.currentProfile().maxStage)) {
         return true;
      }

      return false;
   }

   /**
    * Steps the form and wraps. With min 2 and max 4, stepping up from 4 gives 2 and stepping down
    * from 2 gives 4. The loop repeats while the form is 0 or 1.
    */
   private void cycleForm(boolean back) {
      int step = back?-1:1;
      byte min = minForm();
      byte max = this.maxForm();

      do {
         this.currentForm += step;
         if(this.currentForm < min) {
            this.currentForm = max;
         }

         if(this.currentForm > max) {
            this.currentForm = min;
         }
      } while(this.currentForm == 0 || this.currentForm == 1);
   }

   /**
    * Words found is the total word count minus the profile's words left.
    */
   private int wordsFound() {
      return SaveStore.wordCount() - this.currentProfile().wordsLeft;
   }

   private int coinCount() {
      return this.currentProfile().coins;
   }

   /**
    * Subtracts a fixed 23 + 24 + 24, that is 71, from the total word count.
    */
   private int wordsAvailable() {
      int count = SaveStore.wordCount();
      count -= 23;
      count -= 24;
      count -= 24;
      return count;
   }

   /**
    * Counts the level's words the profile has taken, using the cached word list.
    */
   private int countCollectedWords(int level) {
      byte[] words = this.levelWords(level, true);
      int count = 0;

      for(int i = 0; i < words.length; i++) {
         if(this.isWordCollected(words[i])) {
            count++;
         }
      }

      return count;
   }

   /**
    * Called when a word is picked up. It updates the profile and the map counter, then opens the
    * word notice in subState 24.
    */
   public final void collectWord(int word) {
      this.currentProfile().collectedWords[word] = 1;
      this.currentProfile().wordsLeft--;
      wordsOnMap--;
      this.showWordInfo(word);
   }

   public final void markKeyFound() {
      this.currentProfile().keysFound[currentLevel] = 1;
   }

   private boolean isWordCollected(int word) {
      if(this.currentProfile().collectedWords[word] == 1) {
         return true;
      }

      return false;
   }

   /**
    * Every 100th coin gives a life, so going from 199 to 200 coins adds one.
    */
   public final void addCoin() {
      this.currentProfile().coins++;
      if(this.currentProfile().coins % 100 == 0) {
         this.currentProfile().lives++;
      }
   }

   /**
    * Game over comes at 0 or fewer lives and goes through the static instance.
    */
   public final void loseLife() {
      this.currentProfile().lives--;
      this.currentProfile().deaths++;
      if(this.currentProfile().lives <= 0) {
         getInstance().onGameOver();
      }
   }

   public static boolean isLaterWorld() {
      if(worldIndex != 0 && worldIndex != 1) {
         return true;
      }

      return false;
   }

   /**
    * Linear search over all word sprites. Ties keep the first one found, and the result is null
    * when no word is left.
    */
   public static Sprite nearestWord(int x, int y) {
      int best = Integer.MAX_VALUE;
      Sprite nearest = null;

      for(int i = 0; i < entities.size(); i++) {
         Sprite sprite;
         int distance;
         if((sprite = (Sprite)entities.elementAt(i)).kind == Sprite.TYPE_WORD && (distance = sprite.distanceTo(x, y)) < best) {
            best = distance;
            nearest = sprite;
         }
      }

      return nearest;
   }

   private static boolean isTutorial() {
      if(currentLevel == 0 && worldIndex == 0) {
         return true;
      }

      return false;
   }

   public static boolean isWorld4() {
      if(worldIndex == 4) {
         return true;
      }

      return false;
   }

   private static boolean isWorld5() {
      if(worldIndex == 5) {
         return true;
      }

      return false;
   }

   public final boolean isEarlyWorld5Level() {
      if(isWorld5() && currentLevel < 23) {
         return true;
      }

      return false;
   }

   private boolean isNotTutorial() {
      if(!isTutorial()) {
         return true;
      }

      return false;
   }

   public static void addEntity(Sprite sprite) {
      entityCountByType[sprite.kind]++;
      insertEntity(sprite);
   }

   /**
    * Inserts before the first sprite the new one draws before, or at the end, which keeps an
    * ordered list ordered.
    */
   private static void insertEntity(Sprite sprite) {
      for(int i = 0; i < entities.size(); i++) {
         if(sprite.drawsBefore((Sprite)entities.elementAt(i))) {
            entities.insertElementAt(sprite, i);
            return;
         }
      }

      entities.addElement(sprite);
   }

   private static void removeEntity(int index) {
      entityCountByType[((Sprite)entities.elementAt(index)).kind]--;
      entities.removeElementAt(index);
   }

   /**
    * Leaves entities null, so loading step 7 must rebuild it before any sprite code runs.
    */
   private static void clearEntities() {
      if(entities == null) {
         return;
      }

      entities.removeAllElements();

      for(int i = 0; i < entityCountByType.length; i++) {
         entityCountByType[i] = 0;
      }

      entities = null;
   }

   /**
    * One pass: each sprite is compared with the last one left in place. A sprite that must draw
    * earlier is taken out and put back through insertEntity.
    */
   private static void sortEntities() {
      if(entities.size() <= 1) {
         return;
      }

      Sprite previous = (Sprite)entities.elementAt(0);

      for(int i = 1; i < entities.size(); i++) {
         Sprite sprite;
         if((sprite = (Sprite)entities.elementAt(i)).drawsBefore(previous)) {
            entities.removeElementAt(i);
            insertEntity(sprite);
         } else {
            previous = sprite;
         }
      }
   }

   /**
    * For each raised carrier (tier above 0), any passenger at the same height once tiers are taken
    * off, and at or right of the carrier's x, is set to the carrier's y and tier.
    */
   private static void alignRiders() {
      for(int i = 0; i < entities.size(); i++) {
         Sprite carrier;
         if((carrier = (Sprite)entities.elementAt(i)).isCarrier() && carrier.tier > 0) {
            for(int j = 0; j < entities.size(); j++) {
               Sprite rider;
               if(j != i && (rider = (Sprite)entities.elementAt(j)).isPassenger() && carrier.posY - carrier.tier * 18 == rider.posY - rider.tier * 18
                     && carrier.posX <= rider.posX) {
                  rider.placeAt(rider.posX, carrier.posY, carrier.tier);
               }
            }
         }
      }
   }

   /**
    * Removes only the first key sprite.
    */
   private static void removeKeyEntity() {
      for(int i = 0; i < entities.size(); i++) {
         Sprite sprite;
         if((sprite = (Sprite)entities.elementAt(i)).subtype == Sprite.TYPE_KEY) {
            removeEntity(i);
            return;
         }
      }
   }

   public static int countOfType(int type) {
      return entityCountByType[type];
   }

   /**
    * Draws straight into the back buffer and shows it, outside the main loop. The splash uses it.
    */
   private void paintNow() {
      try {
         this.render(bufferGraphics);
         if(isOverlayVisible()) {
            this.drawSoftkeys(bufferGraphics);
         }
      } catch (Exception ex) {
      }

      this.repaintNow();
   }

   /**
    * Draws the layers that lastState and subState call for. The splash image uses anchor 3,
    * centred both ways.
    */
   public final void render(Graphics g) {
      g.setClip(0, 0, screenWidth, screenHeight);
      if(lastState == 0) {
         g.setColor(backgroundColor);
         g.fillRect(0, 0, screenWidth, screenHeight);
         if(null != splashImage) {
            g.drawImage(splashImage, screenWidth / 2, screenHeight / 2, 3);
         }
      }

      if(isMenuState()) {
         this.drawMenuScreen(g);
      }

      // Loading screens draw their progress bar only while steps remain.
      if(lastState == 120 && loadStep <= 9) {
         this.drawLoading(g);
      }

      if(160 == lastState && loadStep <= 10) {
         this.drawProgressBar(g, (screenWidth - 60) / 2, 40, 60, loadStep, loadStepCount);
      }

      // In gameplay, subState 20 draws nothing, and 21 draws the map, sprites and HUD. Other
      // substates draw the map and sprites with a menu on top.
      if(lastState == 130 && subState != 20) {
         levelMap.draw(g);
         drawWorldEntities(g);
         if(subState == 21) {
            this.drawHud(g);
            return;
         }

         this.drawMenuTransition(g);
      }
   }

   /**
    * Draws every sprite whose kind is not skipKind, shifted by the given offsets; -1 skips none.
    * With sort true the list is sorted first.
    */
   private static void drawEntities(Graphics g, int offsetX, int offsetY, boolean sort, int skipKind) {
      if(entities == null) {
         return;
      }

      try {
         if(sort) {
            sortEntities();
         }

         for(int i = 0; i < entities.size(); i++) {
            Sprite sprite;
            if((sprite = (Sprite)entities.elementAt(i)).kind != skipKind) {
               sprite.draw(g, offsetX, offsetY);
            }
         }
      } catch (Exception ex) {
      }
   }

   private static void drawWorldEntities(Graphics g) {
      drawEntities(g, levelMap.getScrollX(), levelMap.getScrollY(), true, -1);
   }

   /**
    * Starting the timer at 1 makes drawHud count it up. The popup then stays for about 40 HUD
    * draws before sliding out.
    */
   public final void showLivesPopup() {
      this.livesPopupTimer = 0;
      this.livesPopupShown = true;
      this.startLivesPopup();
   }

   private void startLivesPopup() {
      this.livesPopupTimer = 1;
   }

   private void hideLivesPopup() {
      this.livesPopupTimer = 0;
      this.livesPopupShown = false;
   }

   /**
    * Draws health pips, coins, the form dial, the back soft key, the key icon, a blinking
    * direction arrow, the word counter and the lives popup. Errors are swallowed, so a missing
    * image does not stop the frame.
    */
   private void drawHud(Graphics g) {
      try {
         setFont(0);
         setHighlight(0);
         // Positions of up to five health pips. Health above 5 still draws five.
         int[] healthX = {0, 5, 11, 18, 26};
         int[] healthY = {19, 13, 7, 3, 0};
         drawImage(g, hudImages[3], 10, 12);

         for(int i = 0; i < player.health && i < healthX.length; i++) {
            drawImage(g, hudImages[2], 3 + healthX[i], 3 + healthY[i]);
         }

         short coins = this.currentProfile().coins;
         int coinX = screenWidth - 3 - hudImages[0].getWidth();
         drawImage(g, hudImages[0], coinX, 2);
         drawImage(g, hudImages[1], coinX + 4, 5);
         drawString(g, new StringBuffer().append("x").append(coins).toString(), coinX + 26, 0, 17);
         // The form dial is hidden while loading and while the player is in the special form.
         if(lastState != 120 && nextState != 120 && !player.isSpecialForm()) {
            int formTop = screenHeight - 2 - hudImages[4].getHeight();
            // Forms 2 to 5 map to HUD images 5 to 8, so currentForm must stay in 2..maxForm.
            int formImage = 5 + (this.currentForm - 2);
            int formWidth = hudImages[formImage].getWidth();
            int formHeight = hudImages[formImage].getHeight();
            int centerY = formTop + 9;
            int label1Y = formTop + 0;
            int label3Y = formTop + 7;
            drawImage(g, hudImages[4], 3, formTop);
            drawImage(g, hudImages[formImage], 21 - formWidth / 2, centerY - formHeight / 2);
            drawString(g, "1", 8, label1Y - 2);
            drawString(g, "3", 33, label3Y - 2);
         }

         int menuWidth = hudImages[9].getWidth();
         int menuHeight = hudImages[9].getHeight();
         int menuX = screenWidth - 2 - menuWidth;
         int menuY = screenHeight - 2 - menuHeight;
         if(lastState != 120 && nextState != 120) {
            drawImage(g, hudImages[9], menuX, menuY);
            drawString(g, softkeyLabels[0], menuX + menuWidth / 2, menuY + 0 - 2, 17);
         }

         int counterWidth = hudImages[13].getWidth();
         int counterHeight = hudImages[13].getHeight();
         int iconBottom = menuY - 2 * counterHeight - 6;
         if(player.hasKey) {
            int keyWidth = hudImages[11].getWidth();
            int keyHeight = hudImages[11].getHeight();
            int keyX = screenWidth - 2 - keyWidth - 2;
            drawImage(g, hudImages[11], keyX, iconBottom - keyHeight);
         }

         int direction;
         // The arrow shows for 8 frames and hides for 8. It is one frame of a strip of 14-pixel
         // frames, picked by clipping: direction 0 shows frame 1, direction 1 frame 2, direction 2
         // frame 0 and direction 3 frame 3.
         if((direction = Level.directionTo(player.getTarget())) != -1 && frameCount / 8 % 2 == 0) {
            int arrowX = screenWidth - 2 - 14 - 2;
            int arrowY = iconBottom - 4;
            int[] arrowFrames = {1, 2, 0, 3};
            g.setClip(arrowX, arrowY, 14, 14);
            int frameOffset = 14 * arrowFrames[direction];
            drawImage(g, hudImages[10], arrowX - frameOffset, arrowY);
            g.setClip(0, 0, screenWidth, screenHeight);
         }

         int counterX = screenWidth - 0 - counterWidth;
         int counterY = menuY - 2 - counterHeight - 2;
         drawImage(g, hudImages[13], counterX, counterY);
         // Only a 10 by 9 area of the cutscene image is shown as the counter icon.
         g.setClip(counterX + 0, counterY + 1, 10, 9);
         drawImage(g, cutsceneImages[3], counterX - 2, counterY - 1);
         g.setClip(0, 0, screenWidth, screenHeight);
         // itemCount - wordsOnMap is the number of words taken, because wordsOnMap counts
         // the words still on the map.
         drawString(g, new StringBuffer().append(itemCount - wordsOnMap).append("/").append(itemCount).toString(), counterX + 20, counterY - 2, 17);
         // Past 40 frames the popup moves right one pixel per frame, and it is hidden once it is
         // beyond the screen edge.
         if(this.livesPopupShown) {
            int livesX = screenWidth - 0 - counterWidth;
            if(this.livesPopupTimer > 40) {
               livesX += this.livesPopupTimer - 40;
            }

            int livesY = menuY - 2 - counterHeight - 2;
            drawImage(g, hudImages[13], livesX, livesY);
            byte lives = this.currentProfile().lives;
            drawImage(g, hudImages[12], livesX + 3, livesY + 0);
            drawString(g, new StringBuffer().append("x").append(lives).toString(), livesX + 22, livesY - 2, 17);
            if(this.livesPopupTimer > 0) {
               this.livesPopupTimer++;
               if(livesX > screenWidth) {
                  this.hideLivesPopup();
               }
            }
         }
      } catch (Exception ex) {
      }
   }

   /**
    * Centres the block of bar and text height vertically in the view area, and the 60-pixel bar
    * horizontally.
    */
   private void drawLoading(Graphics g) {
      int barHeight = 3 + viewHeight / 60;
      setFont(0);
      int total = 4 + barHeight + textHeight() + 4;
      int top = 0 + (viewHeight - total) / 2;
      this.drawProgressBar(g, (screenWidth - 60) / 2, top + 4, 60, loadStep, loadStepCount);
   }

   /**
    * Hiding during active play makes updateState open the pause menu. Elsewhere the canvas is
    * marked paused, so the music restarts on the next key press.
    */
   public final void hideNotify() {
      if(lastState == 130 && subState == 21) {
         hidden = true;
      }

      this.handleHide();
      this.markPaused();
   }

   public final void keyPressed(int keyCode) {
      super.keyPressed(keyCode);
   }

   /**
    * A muted profile stops the music instead of playing it. With no profile, the sound setting
    * alone decides.
    */
   private void playMusicIfEnabled(int track) {
      if(this.currentProfile() != null && this.currentProfile().muted != 0) {
         this.stopMusic();
         return;
      }

      this.playMusic(track);
   }

   /**
    * Sound setting 0 turns all music off.
    */
   private void playMusic(int track) {
      if(super.soundSetting == 0) {
         return;
      }

      super.soundPlayer.play(track);
   }

   private void drawMenuScreen(Graphics g) {
      this.drawMenuBackground(g);
      this.drawMenuTransition(g);
   }

   private void drawMenuBackground(Graphics g) {
      g.setColor(255, 255, 255);
      g.fillRect(0, 0, screenWidth, screenHeight);
      this.drawMenuFrame(g);
      if(null != this.introLogo) {
         this.tickAnimation(this.introLogo, 200L);
         this.introLogo.draw(g, 20, 26);
      }
   }

   /**
    * The first call only starts the timer, and each call moves the animation at most one frame.
    */
   private void tickAnimation(Animation anim, long interval) {
      if(0L == this.logoTimer) {
         this.logoTimer = System.currentTimeMillis();
      }

      if(interval <= System.currentTimeMillis() - this.logoTimer) {
         anim.nextFrame();
         this.logoTimer = System.currentTimeMillis();
      }
   }

   /**
    * Anchor values read as the MIDP Graphics constants: 20 top left, 24 top right, 36 bottom left,
    * 40 bottom right, 17 top centre. Side pieces are drawn from the top, and again from the bottom
    * when the screen is taller than corner plus side.
    */
   private void drawMenuFrame(Graphics g) {
      g.setClip(0, 0, screenWidth, screenHeight);
      int cornerWidth = menuImages[0].getWidth();
      int cornerHeight = menuImages[0].getHeight();
      int sideHeight = menuImages[4].getHeight();
      drawImage(g, menuImages[4], 0, cornerHeight, 20);
      if(cornerHeight + sideHeight < screenHeight) {
         drawImage(g, menuImages[4], 0, screenHeight, 36);
      }

      drawImage(g, menuImages[4], screenWidth, cornerHeight, 24);
      if(cornerHeight + sideHeight < screenHeight) {
         drawImage(g, menuImages[4], screenWidth, screenHeight, 40);
      }

      int tileWidth = menuImages[3].getWidth();

      // The top edge is tiled between the corners.
      for(int tileX = cornerWidth; tileX < screenWidth - (cornerWidth - tileWidth); tileX += tileWidth) {
         drawImage(g, menuImages[3], tileX, 0, 20);
      }

      drawImage(g, menuImages[0], 0, 0, 20);
      drawImage(g, menuImages[1], screenWidth / 2, 0, 17);
      drawImage(g, menuImages[2], screenWidth, 0, 24);
      int leftX = screenWidth - 51;
      int rightX = screenWidth - 34;
      // Image 6 shows while no menu transition runs, and image 7 while one does.
      drawImage(g, 0 == this.menuTransitionPhase?menuImages[6]:menuImages[7], leftX, 0, 20);
      drawImage(g, menuImages[5], rightX, 0, 20);
   }

   private void resetMenu() {
      this.menuTitle = null;
      this.menuItems = null;
      this.menuDisplayMode = 0;
      this.menuSelection = 0;
      this.paintScrollOffset = 0;
      this.setSoftkeys(null, null);
   }

   /**
    * Each id becomes its text. An id with no text shows "null".
    */
   private void openTextMenu(String title, int[] itemIds, int selected, int mode, String selectLabel, String backLabel) {
      String[] items = new String[itemIds.length];

      for(int i = 0; i < itemIds.length; i++) {
         try {
            items[i] = texts[itemIds[i]];
         } catch (Exception ex) {
            items[i] = "null";
         }
      }

      this.openMenu(title, items, selected, mode, selectLabel, backLabel);
   }

   /**
    * Wraps the body to the given width and shows the lines as a menu.
    */
   private void openDialog(String title, int wrapWidth, String body, int selected, int mode, String selectLabel, String backLabel) {
      setFont(0);
      this.wrapText(wrapWidth, body);
      this.openMenu(title, this.wrapText(wrapWidth, body), selected, mode, selectLabel, backLabel);
   }

   /**
    * Nothing changes on screen yet. The menu is stored as pending and shown through the slide
    * started in openPendingMenu.
    */
   private void openMenu(String title, String[] items, int selected, int mode, String selectLabel, String backLabel) {
      this.setSoftkeys(null, null);
      this.pendingMode = mode;
      this.pendingTitle = title;
      this.pendingItems = items;
      this.pendingCursor = selected;
      this.pendingSelectLabel = selectLabel;
      this.pendingBackLabel = backLabel;
      this.openPendingMenu();
   }

   /**
    * Scrolls text pages. A key press starts an eased two-row animation, and a key held for more
    * than 4 ticks adds a full scroll distance on each call. With no keys, the page drifts down
    * after 2500 ms idle. Selection changes land in menuSelection, which is returned.
    */
   private int updateMenuScroll(boolean up, boolean down, boolean wrap) {
      // scrollMaxVisible is rebuilt on each call from the visible height. For mode 21 that is the
      // screen less 46 pixels, and for other modes the panel less the header and 12 pixels. Mode
      // 17 keeps the value its draw code set.
      if(21 == this.menuDisplayMode) {
         setFont(0);
         int visibleHeight = screenHeight - 46;
         this.scrollMaxVisible = (null == this.menuItems?0:this.menuItems.length) - visibleHeight / this.scrollItemHeight;
      } else if(17 != this.menuDisplayMode) {
         this.computeMenuBounds(screenRegion);
         int visibleHeight = screenRegion[3] - (screenRegion[4] + 8 + 4);
         this.scrollMaxVisible = Math.max(0, (null == this.menuItems?0:this.menuItems.length) - visibleHeight / this.scrollItemHeight);
      }

      int fastScroll = 0;
      // The up side is checked only while no down animation runs, and the down side below only
      // while no up animation runs.
      if(false == this.scrollAnimDown) {
         if(this.scrollUpHeld == up && true == up) {
            if(4 < this.scrollTickCount) {
               fastScroll = 1;
            }
         } else if(!this.scrollAnimUp || true != up) {
            if(this.scrollUpHeld != up && true == up) {
               // Up starts an animation only when the page is not already at the top.
               if(0 < this.menuSelection) {
                  this.startScrollAnim();
                  this.scrollAnimUp = true;
                  this.scrollTickCount = 0;
                  this.scrollSteps = 0;
               }
            } else if(this.scrollUpHeld != up && false == up) {
               this.scrollTickCount = 0;
            }
         }
      }

      this.scrollUpHeld = up;
      if(false == this.scrollAnimUp) {
         if(this.scrollDownHeld == down && true == down) {
            if(4 < this.scrollTickCount) {
               fastScroll = 1;
            }
         } else if(!this.scrollAnimDown || true != down || 0 != fastScroll) {
            if(this.scrollDownHeld != down && true == down) {
               // Down starts an animation only when the page can scroll.
               if(0 < this.scrollMaxVisible) {
                  this.startScrollAnim();
                  this.scrollAnimDown = true;
                  this.scrollTickCount = 0;
                  this.scrollSteps = 0;
               }
            } else if(this.scrollDownHeld != down && false == down) {
               this.scrollTickCount = 0;
            }
         }
      }

      this.scrollDownHeld = down;
      // Idle drift. After 2500 ms the counter grows one per call, so with 12-pixel rows the page
      // moves one line every 36 calls. The counter resets at the end of the page.
      if(!up && !down) {
         if(0 < this.scrollMaxVisible) {
            if(2500 < (int)System.currentTimeMillis() - this.dragTimer) {
               this.dragResidual++;
            }

            int lines = this.dragLines() / this.scrollItemHeight;

            for(int i = 0; i < lines; i++) {
               this.updateItemCursor(false, true, wrap);
               this.dragResidual -= this.scrollItemHeight * 3;
            }

            if(this.scrollMaxVisible <= this.menuSelection) {
               this.dragResidual = 0;
            }
         }
      } else {
         // With a key held, any drift collected is applied, the idle timer restarts and the
         // counter is cleared.
         int lines = this.dragLines() / this.scrollItemHeight;

         for(int i = 0; i < lines; i++) {
            this.updateItemCursor(false, true, wrap);
            this.dragResidual -= this.scrollItemHeight * 3;
         }

         if(this.scrollAnimUp) {
            this.scrollSteps -= this.dragLines() % this.scrollItemHeight;
         }

         if(this.scrollAnimDown) {
            this.scrollSteps += this.dragLines() % this.scrollItemHeight;
         }

         this.dragTimer = (int)System.currentTimeMillis();
         this.dragResidual = 0;
      }

      if(fastScroll != 0) {
         this.scrollSteps += this.scrollDistance;
         this.scrollLineCount = this.scrollSteps / this.scrollItemHeight;
      } else if(this.scrollAnimUp || this.scrollAnimDown) {
         // Each tick moves the distance times the current weight over 10000 pixels, at least 1.
         // With 12-pixel rows the distance is 24, so tick 4 moves 16 pixels.
         this.scrollSteps += Math.max(1, this.scrollDistance * TRANSITION_WEIGHTS[this.scrollTickCount++] / 10000);
         this.scrollLineCount = this.scrollSteps / this.scrollItemHeight;
         // The animation ends when the weights run out or the distance is covered. Only then does
         // the selection move by the lines scrolled.
         if(TRANSITION_WEIGHTS.length <= this.scrollTickCount || this.scrollDistance <= this.scrollSteps) {
            this.scrollTickCount = 0;
            this.scrollSteps = 0;

            for(int i = 0; i < this.scrollLineCount; i++) {
               this.updateItemCursor(this.scrollAnimUp, this.scrollAnimDown, wrap);
            }

            this.scrollAnimUp = false;
            this.scrollAnimDown = false;
         }
      }

      // A downward scroll that would pass the last allowed line stops there at once.
      if(this.scrollAnimDown && this.scrollMaxVisible <= this.menuSelection + this.scrollLineCount) {
         this.scrollLineCount = this.scrollMaxVisible - this.menuSelection;
         this.scrollTickCount = 0;
         this.scrollSteps = 0;

         for(int i = 0; i < this.scrollLineCount; i++) {
            this.updateItemCursor(this.scrollAnimUp, this.scrollAnimDown, wrap);
         }

         this.scrollAnimUp = false;
         this.scrollAnimDown = false;
      }

      if(this.scrollAnimUp && this.menuSelection - this.scrollLineCount <= 0) {
         this.scrollLineCount = this.menuSelection;
         this.scrollTickCount = 0;
         this.scrollSteps = 0;

         for(int i = 0; i < this.scrollLineCount; i++) {
            this.updateItemCursor(this.scrollAnimUp, this.scrollAnimDown, wrap);
         }

         this.scrollAnimUp = false;
         this.scrollAnimDown = false;
      }

      return this.menuSelection;
   }

   private int dragLines() {
      return this.dragResidual / 3;
   }

   /**
    * Each animation covers two rows.
    */
   private void startScrollAnim() {
      this.scrollSpeed = 2;
      this.scrollDistance = this.scrollSpeed * this.scrollItemHeight;
      this.scrollLineCount = 0;
   }

   /**
    * Pixel shift for drawing. During an up scroll the page moves down by the steps so far, and
    * during a down scroll it moves up. When idle, the drift pixels apply. When the selection is
    * already past the end, there is no shift.
    */
   private int scrollOffset(int rowHeight) {
      if(this.scrollAnimUp) {
         return this.scrollSteps;
      }

      if(this.scrollAnimDown) {
         if(this.maxScroll(rowHeight) < this.menuSelection * rowHeight) {
            return 0;
         }

         return -this.scrollSteps;
      }

      if(this.maxScroll(rowHeight) < this.menuSelection * rowHeight) {
         return 0;
      }

      return -this.dragLines();
   }

   /**
    * Height of all rows but the last, used as the scroll bar's content size.
    */
   private int contentHeight(int rowHeight) {
      return Math.max(0, this.scrollTotalItems - 1) * rowHeight;
   }

   private int maxScroll(int rowHeight) {
      return Math.max(0, this.scrollMaxVisible) * rowHeight;
   }

   /**
    * Scroll bar position in pixels. If the page is past its end, the selection is snapped back to
    * the last allowed line.
    */
   private int clampedScroll(int rowHeight) {
      if(this.maxScroll(rowHeight) < this.menuSelection * rowHeight - this.scrollOffset(rowHeight)) {
         this.menuSelection = Math.max(0, this.scrollMaxVisible);
         return this.maxScroll(rowHeight);
      }

      return this.menuSelection * rowHeight - this.scrollOffset(rowHeight);
   }

   /**
    * Moves the offset one row. For the word book (4) and collection (18) it is held between 0 and
    * scrollMaxVisible - 1, or wraps when wrap is true.
    */
   private int updateListScroll(boolean up, boolean down, boolean wrap) {
      if(up) {
         this.paintScrollOffset--;
      } else if(down) {
         this.paintScrollOffset++;
      }

      if(4 == this.menuDisplayMode || 18 == this.menuDisplayMode) {
         if(this.paintScrollOffset < 0) {
            this.paintScrollOffset = wrap?this.scrollMaxVisible - 1:0;
         }

         if(this.scrollMaxVisible <= this.paintScrollOffset) {
            this.paintScrollOffset = wrap?0:this.scrollMaxVisible - 1;
         }
      }

      return this.paintScrollOffset;
   }

   /**
    * Moves the cursor one step and fits it to the current mode's item count, using each mode's own
    * bounds below.
    */
   private int updateItemCursor(boolean up, boolean down, boolean wrap) {
      if(up) {
         this.menuSelection--;
      } else if(down) {
         this.menuSelection++;
      }

      if(8 == this.menuDisplayMode) {
         if(this.menuSelection < 0) {
            // Mode 8 is the 40-character letter grid, so indices run 0 to 39 and wrapping from -1
            // gives 39.
            this.menuSelection = wrap?"ABCDEFGHIJKLMNOPQRSTUVWXYZ-.?+0123456789".length() - 1:0;
         }

         if("ABCDEFGHIJKLMNOPQRSTUVWXYZ-.?+0123456789".length() <= this.menuSelection) {
            this.menuSelection = wrap?0:"ABCDEFGHIJKLMNOPQRSTUVWXYZ-.?+0123456789".length() - 1;
         }
      } else if(9 == this.menuDisplayMode) {
         if(this.menuSelection < 0) {
            // Mode 9 allows every icon but the last, so with 13 icons the cursor runs 0 to 11.
            this.menuSelection = wrap?iconImages.length - 2:0;
         }

         if(iconImages.length - 1 <= this.menuSelection) {
            this.menuSelection = wrap?0:iconImages.length - 2;
         }
      } else if(10 == this.menuDisplayMode || 16 == this.menuDisplayMode) {
         // Modes 10 and 16 have two choices and mode 11 has three.
         if(this.menuSelection < 0) {
            this.menuSelection = wrap?1:0;
         }

         if(2 <= this.menuSelection) {
            this.menuSelection = wrap?0:1;
         }
      } else if(11 == this.menuDisplayMode) {
         if(this.menuSelection < 0) {
            this.menuSelection = wrap?2:0;
         }

         if(3 <= this.menuSelection) {
            this.menuSelection = wrap?0:2;
         }
      } else if(2 == this.menuDisplayMode) {
         if(this.menuSelection < 0) {
            // Mode 2 is the options list. Its length is optionCount, which loses one row when only
            // one language exists.
            this.menuSelection = wrap?optionCount - 1:0;
         }

         if(optionCount <= this.menuSelection) {
            this.menuSelection = wrap?0:optionCount - 1;
         }
      } else if(6 == this.menuDisplayMode) {
         if(wrap) {
            if(this.menuSelection < 0) {
               this.menuSelection = this.menuItems.length - 1;
            }

            if(this.menuItems.length <= this.menuSelection) {
               this.menuSelection = 0;
            }
         } else {
            if(this.menuSelection < 0) {
               this.menuSelection = 0;
            }

            if(this.menuItems.length <= this.menuSelection) {
               this.menuSelection = this.menuItems.length - 1;
            }
         }
      } else if(null == this.menuItems) {
         // With no items the cursor stays at 0.
         this.menuSelection = 0;
      } else if(wrap) {
         if(this.menuSelection < 0) {
            this.menuSelection = this.menuItems.length - 1;
         }

         if(this.menuItems.length <= this.menuSelection) {
            this.menuSelection = 0;
         }
      } else {
         // Without wrap the cursor stops at scrollMaxVisible, the last first-line of a text page.
         if(this.menuSelection < 0) {
            this.menuSelection = 0;
         }

         if(this.scrollMaxVisible < this.menuSelection) {
            this.menuSelection = this.scrollMaxVisible;
         }
      }

      return this.menuSelection;
   }

   /**
    * Draws a framed box from pieces, with columns laid from the right edge leftwards.
    */
   private static void drawFrameBox(Graphics g, int x, int y, int width, int height) {
      int cornerHeight = menuImages[23].getHeight();
      int edgeHeight = menuImages[22].getHeight();
      drawImage(g, menuImages[23], x + width, y, 24);

      for(int edgeY = cornerHeight; edgeY < height; edgeY += edgeHeight) {
         drawImage(g, menuImages[22], x + width, y + edgeY, 24);
      }

      drawImage(g, menuImages[21], x + width, y + height, 40);
      int cornerWidth = menuImages[23].getWidth();
      int columnWidth = menuImages[25].getWidth();
      int columnTopHeight = menuImages[25].getHeight();
      int fillHeight = menuImages[24].getHeight();

      for(int column = cornerWidth; column < width; column += columnWidth) {
         drawImage(g, menuImages[25], x + width - column, y, 24);

         for(int fillY = columnTopHeight; fillY < height; fillY += fillHeight) {
            drawImage(g, menuImages[24], x + width - column, y + fillY, 24);
         }

         drawImage(g, menuImages[20], x + width - column, y + height, 40);
      }
   }

   /**
    * A strip of tiles ending in a corner piece at the right.
    */
   private static void drawHeader(Graphics g, int x, int y, int width) {
      int cornerWidth = menuImages[28].getWidth();
      int tileWidth = menuImages[27].getWidth();
      drawImage(g, menuImages[28], x + width, y, 24);

      for(int column = cornerWidth; column < width; column += tileWidth) {
         drawImage(g, menuImages[27], x + width - column, y, 24);
      }
   }

   /**
    * Like drawFrameBox, but the fill stops above the bottom piece so the two do not overlap.
    */
   private static void drawPanel(Graphics g, int x, int y, int width, int height) {
      int cornerHeight = menuImages[17].getHeight();
      int edgeHeight = menuImages[16].getHeight();
      int bottomHeight = menuImages[15].getHeight();
      drawImage(g, menuImages[17], x + width - 1, y, 24);

      for(int edgeY = cornerHeight; edgeY < height - bottomHeight; edgeY += edgeHeight) {
         drawImage(g, menuImages[16], x + width, y + edgeY, 24);
      }

      drawImage(g, menuImages[15], x + width, y + height, 40);
      int cornerWidth = menuImages[17].getWidth();
      int columnWidth = menuImages[19].getWidth();
      int columnTopHeight = menuImages[19].getHeight();
      int fillHeight = menuImages[18].getHeight();
      int fillBottomHeight = menuImages[14].getHeight();

      for(int column = cornerWidth; column < width; column += columnWidth) {
         drawImage(g, menuImages[19], x + width - column, y, 24);

         for(int fillY = columnTopHeight; fillY < height - fillBottomHeight; fillY += fillHeight) {
            drawImage(g, menuImages[18], x + width - column, y + fillY, 24);
         }

         drawImage(g, menuImages[14], x + width - column, y + height, 40);
      }
   }

   /**
    * Cutscene frame, built like drawPanel from cutscene pieces, plus a separate left edge.
    */
   private static void drawBorder(Graphics g, int x, int y, int width, int height) {
      int cornerHeight = cutsceneImages[14].getHeight();
      int edgeHeight = cutsceneImages[13].getHeight();
      int bottomHeight = cutsceneImages[12].getHeight();
      drawImage(g, cutsceneImages[14], x + width - 2, y, 24);

      for(int edgeY = cornerHeight; edgeY < height - bottomHeight; edgeY += edgeHeight) {
         drawImage(g, cutsceneImages[13], x + width, y + edgeY, 24);
      }

      drawImage(g, cutsceneImages[12], x + width, y + height, 40);
      int cornerWidth = cutsceneImages[14].getWidth();
      int columnWidth = cutsceneImages[16].getWidth();
      int columnTopHeight = cutsceneImages[16].getHeight();
      int fillHeight = cutsceneImages[15].getHeight();
      int fillBottomHeight = cutsceneImages[11].getHeight();

      for(int column = cornerWidth; column < width; column += columnWidth) {
         drawImage(g, cutsceneImages[16], x + width - column, y, 24);

         for(int fillY = columnTopHeight; fillY < height - fillBottomHeight; fillY += fillHeight) {
            drawImage(g, cutsceneImages[15], x + width - column, y + fillY, 24);
         }

         drawImage(g, cutsceneImages[11], x + width - column, y + height, 40);
      }

      int leftTopHeight = cutsceneImages[17].getHeight();
      int leftEdgeHeight = cutsceneImages[18].getHeight();
      int leftBottomHeight = cutsceneImages[19].getHeight();
      drawImage(g, cutsceneImages[17], x, y, 24);

      for(int edgeY = leftTopHeight; edgeY < height - leftBottomHeight; edgeY += leftEdgeHeight) {
         drawImage(g, cutsceneImages[18], x, y + edgeY, 24);
      }

      drawImage(g, cutsceneImages[19], x, y + height, 40);
   }

   /**
    * Draws one menu page: first the header for the mode, then the body. Many modes draw a fixed
    * set of rows, so their row counts must agree with the cursor bounds in updateItemCursor.
    */
   private void drawMenuPage(Graphics g, int x, int y, int width, int height) {
      int headerHeight = 0;
      // Mode 14 (cutscenes) uses a 40-pixel header with the profile's icon, name, words found and
      // coins.
      if(14 == this.menuDisplayMode) {
         drawBorder(g, x, y, width, 40);
         int row1 = y + 5;
         int row2 = y + 18;
         drawImage(g, iconImages[this.currentProfile().icon], x + 10, row1, 20);
         setFont(0);
         drawString(g, this.currentProfile().name, x + 10, row1 + iconImages[this.currentProfile().icon].getHeight() + 3, 20);
         x -= 16;
         drawImage(g, cutsceneImages[3], x + 64, row1, 20);
         setFont(0);
         drawString(g, new StringBuffer().append(this.wordsFound()).append("/").append(this.wordsAvailable()).toString(), x + 81, row1, 20);
         drawImage(g, cutsceneImages[4], x + 64, row2 + 2, 20);
         setFont(0);
         drawString(g, new StringBuffer().append("x").append(this.coinCount()).toString(), x + 81, row2, 20);
         x += 16;
         headerHeight = 40;
      } else if(21 == this.menuDisplayMode) {
         // Ending pages 0 and 1 keep a 10-pixel gap. Later pages only paint the screen black.
         switch(this.endingPage) {
         case 0:
         case 1:
            headerHeight = 10;
            break;
         default:
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            return;
         }
      } else if(null != this.menuTitle) {
         setFont(1);
         headerHeight = 17;
         drawPanel(g, x, y, width, 17);
         String title;
         int textOffset;
         // With profiles, the title has the profile icon at its left and is cut to fit beside it.
         // Mode 12 shows the icon of the profile being edited.
         if(this.hasProfiles()) {
            Monkey profile;
            if(12 == this.menuDisplayMode) {
               profile = profileAt(this.editIndex);
            } else {
               profile = this.currentProfile();
            }

            drawImage(g, iconImages[profile.icon], x + 5, y + 2, 20);
            title = fonts[fontIndex].truncate(this.menuTitle, width - 21 - 2);
            textOffset = 21;
         } else {
            title = fonts[fontIndex].truncate(this.menuTitle, width - 5 - 2);
            textOffset = 5;
         }

         drawString(g, title, x + textOffset, y + 0, 20);
      }

      // Name entry: 40 characters in 10 columns, with the chosen one boxed. With a 115-pixel panel
      // each column is 10 pixels wide, so character 13 sits in column 3 of row 1.
      if(8 == this.menuDisplayMode) {
         drawFrameBox(g, x, y + headerHeight, width, height - headerHeight);
         drawHeader(g, x, y + height - 1, width);
         setFont(0);
         int gridTop = y + 4 + headerHeight;

         for(int i = 0; i < "ABCDEFGHIJKLMNOPQRSTUVWXYZ-.?+0123456789".length(); i++) {
            int cellX = x + 10 + i % 10 * ((width - 10) / 10);
            int cellY = gridTop + 6 + i / 10 * 13;
            drawString(g, String.valueOf("ABCDEFGHIJKLMNOPQRSTUVWXYZ-.?+0123456789".charAt(i)), cellX, cellY, 3);
            if(i == this.menuSelection) {
               g.setColor(0);
               g.drawRect(cellX - 5, cellY - 5, 10, 12);
               g.setColor(16737792);
               g.drawRect(cellX - 5 - 1, cellY - 5 - 1, 10, 12);
            }
         }

         // The typed name sits below the box, with a caret line after it.
         drawString(g, this.nameBuffer, x + 18 - 8, y + height + 13, 5);
         g.setColor(16777215);
         int caretX = x + 18 - 6 + stringWidth(this.nameBuffer);
         g.drawLine(caretX, y + height + 12, caretX + 6, y + height + 12);
         return;
      }

      // Icon choice: a 2 by 6 grid. Taken icons get an overlay and the cursor gets a frame.
      if(9 == this.menuDisplayMode) {
         drawFrameBox(g, x, y + headerHeight, width, height - headerHeight);

         for(int row = 0; row < 2; row++) {
            for(int column = 0; column < 6; column++) {
               int cellX = x + 18 * column + 5;
               int cellY = y + 26 * row + 14 + headerHeight;
               int icon;
               if((icon = column + row * 6) < iconImages.length) {
                  drawImage(g, iconImages[icon], cellX, cellY, 20);
                  if(this.isIconTaken(icon)) {
                     drawImage(g, menuImages[33], cellX + 0, cellY + 0, 20);
                  }
               }

               if(icon == this.menuSelection) {
                  drawImage(g, menuImages[32], cellX - 1, cellY - 1, 20);
               }
            }
         }

         return;
      }

      if(null != this.menuItems) {
         if(21 != this.menuDisplayMode) {
            drawFrameBox(g, x, y + headerHeight, width, height - headerHeight);
         }

         setFont(0);
         int rowHeight = lineHeight();
         if(7 == this.menuDisplayMode) {
            // Profile rows are the icon height plus 5 pixels tall.
            rowHeight = iconImages[0].getHeight() + 5;
         }

         // The first row is chosen so the selected row is the last visible one. With 10 items, 6
         // visible and selection 8, the first row is 3.
         int visible = Math.min(this.menuItems.length, (height - (headerHeight + 4 + 8)) / rowHeight);
         int first = Math.max(0, this.menuSelection - (visible - 1));
         int rowY = y + 4 + headerHeight;
         int arrows = 0;
         switch(this.menuDisplayMode) {
         case 0:
            for(int i = 0; i < visible; i++) {
               if(i + first == this.menuSelection) {
                  drawImage(g, menuImages[26], x + 18 - 8, rowY + 7, 10);
                  setHighlight(1);
               }

               drawString(g, this.menuItems[i + first], x + 18, rowY, 20);
               setHighlight(0);
               rowY += rowHeight;
            }

            // Whether the scroll bar and arrows appear depends on drawScrollList's return value.
            arrows = this.drawScrollList(g, x + width - 8, y + headerHeight + 8, 2, height - headerHeight - 16, this.menuSelection * rowHeight, this.contentHeight(rowHeight), this.maxScroll(rowHeight));
            break;
         case 1:
         case 14:
         case 15:
         case 21: {
            saveClip(g);
            clipRect(g, x, y + headerHeight + 4, width, height - headerHeight - 12);
            int lineY = rowY - rowHeight * this.menuSelection;
            setHighlight(0);

            for(int i = 0; i < this.menuItems.length && this.menuItems.length > i && y + height >= lineY + this.scrollOffset(rowHeight); lineY += rowHeight, i++) {
               if(14 == this.menuDisplayMode) {
                  // In cutscene pages the first line is highlighted only for word notices
                  // (wordNotice) or cutscene type 3.
                  setHighlight(!this.wordNotice && 3 != this.cutsceneType || 0 != i?0:1);
               }

               drawString(g, this.menuItems[i], x + 5, lineY + this.scrollOffset(rowHeight), 20);
            }

            arrows = this.drawScrollList(g, x + width - 8, y + headerHeight + 8, 2, height - headerHeight - 16, this.clampedScroll(rowHeight), this.contentHeight(rowHeight), this.maxScroll(rowHeight));
            restoreClip(g);
            break;
         }
         // Options rows are 15 pixels apart. The language row exists only with more than one
         // language, in step with optionCount.
         case 2: {
            int textX = x + 18;
            textX -= 9;
            drawImage(g, menuImages[26], textX - 2, rowY + 15 * this.menuSelection + 7 + 5, 10);
            rowY += 5;
            setHighlight(0 == this.menuSelection?1:0);
            drawString(g, texts[12], textX, rowY);
            this.drawToggle(g, 0, textX + stringWidth(texts[12]) + 6, rowY);
            setHighlight(1 == this.menuSelection?1:0);
            rowY += 15;
            drawString(g, texts[13], textX, rowY);
            this.drawToggle(g, 1, textX + stringWidth(texts[13]) + 6, rowY);
            setHighlight(2 == this.menuSelection?1:0);
            if(languageCount > 1) {
               rowY += 15;
               drawString(g, new StringBuffer().append(texts[15]).append(" ").append(languageNames[languageIndex]).toString(), textX, rowY);
            }

            setHighlight(0);
            break;
         }
         case 3:
            // The reward image is shown only for an unlocked reward, centred in a 28-pixel band.
            if(this.menuSelection < rewardNames.length) {
               int imageY = y + headerHeight + rowHeight * 3 + (screenHeight - 128) / 2;
               if(this.isRewardUnlocked(this.menuSelection)) {
                  Image image = null;
                  switch(this.menuSelection) {
                  case 0:
                     image = menuImages[35];
                     break;
                  case 1:
                     image = hudImages[5];
                     break;
                  case 2:
                     image = hudImages[6];
                     break;
                  case 3:
                     image = menuImages[36];
                     break;
                  case 4:
                     image = hudImages[7];
                     break;
                  case 5:
                     image = hudImages[8];
                     break;
                  default:
                     break;
                  }

                  int imageTop = imageY + (28 - image.getHeight()) / 2;
                  drawImage(g, image, x + width / 2, imageTop, 17);
               }
            }

            // Only the selected reward's name, caption and text are drawn, with left and right
            // arrows around the widest of them.
            for(int i = 0; i < visible; i++) {
               if(i + first == this.menuSelection) {
                  int nameY = rowY + height / 8;
                  if(screenHeight < 150) {
                     nameY -= 10;
                  }

                  setHighlight(1);
                  drawString(g, this.menuItems[i + first], x + width / 2, nameY, 17);
                  int captionY = nameY + rowHeight;
                  setHighlight(0);
                  String caption = texts[104];
                  drawString(g, caption, x + width / 2, captionY, 17);
                  int descriptionY = captionY + rowHeight;
                  if(screenHeight < 134) {
                     descriptionY -= 3;
                  }

                  String description = texts[GameData.rewardTextIds[this.menuSelection]];
                  drawString(g, description, x + width / 2, descriptionY, 17);
                  int span = Math.max(stringWidth(this.menuItems[i + first]), Math.max(stringWidth(description), stringWidth(caption))) + 10;
                  drawScrollArrows(g, true, true, x + width / 2, descriptionY, span);
                  rowY = descriptionY - height / 8;
               }
            }
            break;
         case 4: {
            for(int i = 0; i < this.menuItems.length; i++) {
               if(i != this.menuSelection) {
                  continue;
               }

               // Word book header: the world and level name of the selection.
               String worldName = texts[GameData.worldNameIds[worldOfLevel(i)]];
               setHighlight(1);
               drawString(g, worldName, x + width / 2, rowY, 17);
               int levelY = rowY + rowHeight;
               setHighlight(0);
               drawString(g, this.menuItems[i], x + width / 2, levelY, 17);
               int span = Math.max(stringWidth(worldName), stringWidth(this.menuItems[i])) + 10;
               drawScrollArrows(g, true, true, x + width / 2, levelY, span);
               break;
            }

            int entryY = y + headerHeight + 4 + 28;
            String[][] titles = wordTitles;
            String[][] descriptions = wordDescriptions;
            byte[] words = this.levelWords(this.menuSelection, true);
            int listHeight = height - headerHeight - 12 - 28;
            int totalHeight = 0;
            int scrollPos = this.paintScrollOffset * rowHeight;

            // The first pass sums entry heights. A taken word needs its title and text lines, any
            // entry needs at least 30 pixels, and each adds one row of gap.
            for(int i = 0; i < words.length; i++) {
               byte word = words[i];
               int bodyHeight = 0;
               if(this.isWordCollected(word)) {
                  bodyHeight = (titles[word].length + descriptions[word].length) * rowHeight;
               }

               totalHeight += Math.max(bodyHeight, 30) + rowHeight;
            }

            int scrollRange = totalHeight - listHeight;
            // Rows of scrolling, rounded up, plus one. A total of 200, a list of 80 and rows of 12
            // give 11, so the offset runs 0 to 10.
            this.scrollMaxVisible = (totalHeight - listHeight + (rowHeight - 1)) / rowHeight + 1;
            int offset = -(this.paintScrollOffset * rowHeight);
            saveClip(g);
            clipRect(g, x, y + headerHeight + 4 + 28, width, listHeight);

            for(int i = 0; i < words.length; i++) {
               int textX = x + 34;
               int textY;
               int lockedY = (textY = entryY + offset) - 4;
               byte word = words[i];
               int entryHeight;
               if(this.isWordCollected(word)) {
                  byte[] data;
                  // A negative or too large picture index falls back to picture 0.
                  byte picture = (data = SaveStore.getWord(word))[9] < 0?(byte)0:data[9];
                  if(bookImages.length <= picture) {
                     picture = 0;
                  }

                  drawImage(g, bookImages[picture], x + 4, textY, 20);
                  setHighlight(1);

                  for(int line = 0; line < titles[word].length; line++) {
                     drawString(g, titles[word][line], textX, textY, 20);
                     textY += rowHeight;
                  }

                  setHighlight(0);

                  for(int line = 0; line < descriptions[word].length; line++) {
                     drawString(g, descriptions[word][line], textX, textY, 20);
                     textY += rowHeight;
                  }

                  entryHeight = Math.max((titles[word].length + descriptions[word].length) * rowHeight, 30);
               } else {
                  // Untaken words show a lock and texts[103] instead of their text.
                  drawImage(g, menuImages[31], x + 4, textY, 20);
                  setHighlight(1);
                  drawString(g, texts[103], textX, lockedY, 20);
                  entryHeight = 30;
               }

               entryY = entryY + (entryHeight + rowHeight);
            }

            arrows = this.drawScrollList(g, x + width - 8, y + headerHeight + 4 + 28, 2, listHeight, scrollPos, totalHeight, scrollRange);
            restoreClip(g);
            break;
         }
         // Pause list with five fixed rows.
         case 5:
            drawImage(g, menuImages[26], x + 18 - 8, rowY + 15 * this.menuSelection + 7, 10);
            rowY += 0;
            setHighlight(0 == this.menuSelection?1:0);
            drawString(g, texts[26], x + 18, rowY);
            rowY += 15;
            setHighlight(1 == this.menuSelection?1:0);
            drawString(g, texts[12], x + 18, rowY);
            this.drawToggle(g, 0, x + 18 + stringWidth(texts[12]) + 6, rowY);
            setHighlight(2 == this.menuSelection?1:0);
            rowY += 15;
            drawString(g, texts[13], x + 18, rowY);
            this.drawToggle(g, 1, x + 18 + stringWidth(texts[13]) + 6, rowY);
            setHighlight(3 == this.menuSelection?1:0);
            rowY += 15;
            drawString(g, texts[95], x + 18, rowY);
            setHighlight(4 == this.menuSelection?1:0);
            rowY += 15;
            drawString(g, texts[27], x + 18, rowY);
            setHighlight(0);
            break;
         case 6: {
            // worldOfLevel returns -1 past the last level, which makes nameKind 1 and picks
            // texts[43].
            int nameKind = 2 + worldOfLevel(this.menuSelection);

            for(int i = 0; i < visible; i++) {
               if(i + first != this.menuSelection) {
                  continue;
               }

               int nameY = rowY + height / 8;
               nameY -= 10;
               String worldName;
               if(1 == nameKind) {
                  worldName = texts[43];
               } else {
                  worldName = texts[GameData.worldNameIds[worldOfLevel(i + first)]];
               }

               setHighlight(1);
               drawString(g, worldName, x + width / 2, nameY, 17);
               String levelName;
               // A locked level adds texts[44] under its name.
               if(this.isLevelUnlocked(this.menuSelection)) {
                  levelName = this.menuItems[i + first];
                  setHighlight(0);
                  drawString(g, levelName, x + width / 2, nameY + rowHeight, 17);
               } else {
                  setHighlight(0);
                  drawString(g, this.menuItems[i + first], x + width / 2, nameY + rowHeight, 17);
                  drawString(g, texts[44], x + width / 2, nameY + rowHeight + rowHeight, 17);
                  levelName = this.menuItems[i + first];
               }

               int span = Math.max(stringWidth(worldName), stringWidth(levelName)) + 10;
               // The arrows hide at the first and last level, since level select does not wrap.
               drawScrollArrows(g, 0 != this.menuSelection, this.menuItems.length - 1 != this.menuSelection, x + width / 2, nameY + rowHeight, span);
               break;
            }

            int counterY = y;
            // Screens under 150 pixels move the word counter up by the shortfall.
            if(screenHeight < 150) {
               counterY -= 150 - screenHeight;
            }

            counterY -= 23;
            counterY += 10;
            // A level with no word list shows "?" as its count.
            if(null != this.levelWords(this.menuSelection, true)) {
               drawImage(g, cutsceneImages[3], x + 96, counterY + 92, 20);
               setFont(0);
               int total = GameData.wordTotals[this.menuSelection];
               drawString(g, new StringBuffer().append(this.countCollectedWords(this.menuSelection)).append("/").append(total).toString(), x + 95,
                     counterY + 95, 24);
               break;
            }

            drawImage(g, cutsceneImages[3], x + 96, counterY + 92, 20);
            setFont(0);
            drawString(g, "?", x + 95, counterY + 95, 24);
            break;
         }
         // Profile list. Real profiles show their icon and name, and the extra slot shows icon 12
         // and texts[33].
         case 7:
            rowY += 3;

            for(int i = 0; i < visible; i++) {
               if(i + first == this.menuSelection) {
                  drawImage(g, menuImages[26], x + 18 - 6, rowY + 8, 10);
                  setHighlight(1);
               }

               String name;
               if(this.hasProfile(i + first)) {
                  drawImage(g, iconImages[profileAt(i + first).icon], x + 18, rowY, 20);
                  name = profileAt(i + first).name;
               } else {
                  drawImage(g, iconImages[12], x + 18, rowY, 20);
                  name = texts[33];
               }

               drawString(g, name, x + 18 + 20, rowY + 1, 20);
               rowY += rowHeight;
               setHighlight(0);
            }

            arrows = this.drawScrollList(g, x + width - 8, y + headerHeight + 8, 2, height - headerHeight - 16, this.menuSelection * rowHeight, this.contentHeight(rowHeight), this.maxScroll(rowHeight));
            break;
         // Dialogs with two or three choices draw the text, then the choice rows with the pointer
         // on the chosen one.
         case 10:
            for(int i = 0; i < visible; i++) {
               drawString(g, this.menuItems[i], x + width / 2, rowY, 17);
               rowY += rowHeight;
            }

            drawImage(g, menuImages[26], x + 18 - 6, rowY + rowHeight * this.menuSelection + rowHeight / 2 + 1, 10);
            setHighlight(0 == this.menuSelection?1:0);
            drawString(g, texts[38], x + 18, rowY);
            rowY += rowHeight;
            setHighlight(1 == this.menuSelection?1:0);
            drawString(g, texts[39], x + 18, rowY);
            setHighlight(0);
            break;
         case 11:
            for(int i = 0; i < visible; i++) {
               drawString(g, this.menuItems[i], x + width / 2, rowY, 17);
               rowY += rowHeight;
            }

            drawImage(g, menuImages[26], x + 18 - 6, rowY + rowHeight * this.menuSelection + rowHeight / 2 + 1, 10);
            setHighlight(0 == this.menuSelection?1:0);
            drawString(g, texts[41], x + 18, rowY);
            rowY += rowHeight;
            setHighlight(1 == this.menuSelection?1:0);
            drawString(g, texts[42], x + 18, rowY);
            rowY += rowHeight;
            setHighlight(2 == this.menuSelection?1:0);
            drawString(g, texts[84], x + 18, rowY);
            setHighlight(0);
            break;
         // Profile actions: play, the option switch with its current state, and delete.
         case 12: {
            int textX = x + 18;
            textX -= 9;
            drawImage(g, menuImages[26], textX - 2, rowY + rowHeight * this.menuSelection + rowHeight / 2 + 1, 10);
            setHighlight(0 == this.menuSelection?1:0);
            drawString(g, texts[82], textX, rowY);
            rowY += rowHeight;
            setHighlight(1 == this.menuSelection?1:0);
            StringBuffer buffer = new StringBuffer().append(texts[40]).append(": ");
            String state;
            if(profileAt(this.editIndex).isOptionOn()) {
               state = texts[41];
            } else {
               state = texts[42];
            }

            drawString(g, buffer.append(state).toString(), textX, rowY);
            rowY += rowHeight;
            setHighlight(2 == this.menuSelection?1:0);
            drawString(g, texts[34], textX, rowY);
            setHighlight(0);
            break;
         }
         // Delete confirmation shows the profile's icon and name under the text.
         case 13:
            for(int i = 0; i < visible; i++) {
               drawString(g, this.menuItems[i + first], x + width / 2, rowY, 17);
               rowY += rowHeight;
            }

            rowY += 5;
            drawImage(g, iconImages[profileAt(this.editIndex).icon], x + 18, rowY, 20);
            setFont(1);
            drawString(g, profileAt(this.editIndex).name, x + 18 + 20, rowY, 20);
            break;
         case 16:
            for(int i = 0; i < visible; i++) {
               drawString(g, this.menuItems[i], x + width / 2, rowY, 17);
               rowY += rowHeight;
            }

            drawImage(g, menuImages[26], x + 18 - 8, rowY + rowHeight * this.menuSelection + rowHeight / 2 + 1, 10);
            setHighlight(0 == this.menuSelection?1:0);
            drawString(g, texts[100], x + 18, rowY);
            rowY += rowHeight;
            setHighlight(1 == this.menuSelection?1:0);
            drawString(g, texts[101], x + 18, rowY);
            setHighlight(0);
            break;
         // Reward detail: the reward picture above a text list that scrolls through
         // paintScrollOffset and the scroll animation.
         case 17: {
            setHighlight(0);
            Image image = null;
            switch(this.rewardPage) {
            case 0:
               image = menuImages[35];
               break;
            case 1:
               image = hudImages[5];
               break;
            case 2:
               image = hudImages[6];
               break;
            case 3:
               image = menuImages[36];
               break;
            case 4:
               image = hudImages[7];
               break;
            case 5:
               image = hudImages[8];
               break;
            default:
               break;
            }

            rowY += 5;
            drawImage(g, image, x + width / 2, rowY, 17);
            int listTop;
            int lineY = (listTop = y + headerHeight + 4 + 28) - rowHeight * this.menuSelection;
            int listHeight = height - headerHeight - 12 - 28;
            int totalHeight = 0;
            int scrollPos = this.menuSelection * rowHeight;

            for(int i = 0; i < this.menuItems.length; i++) {
               totalHeight += rowHeight;
            }

            int scrollRange = totalHeight - listHeight;
            this.scrollMaxVisible = Math.max(0, (null == this.menuItems?0:this.menuItems.length) - listHeight / rowHeight);
            int offset = -(this.paintScrollOffset * rowHeight);
            saveClip(g);
            clipRect(g, x, listTop, width, listHeight);

            for(int i = 0; i < this.menuItems.length; i++) {
               drawString(g, this.menuItems[i], x + 5, lineY + offset + this.scrollOffset(rowHeight), 20);
               lineY += rowHeight;
            }

            arrows = this.drawScrollList(g, x + width - 8, y + headerHeight + 4 + 28, 2, listHeight, scrollPos, totalHeight, scrollRange);
            restoreClip(g);
            break;
         }
         // Collection pages. Page 0 shows every text, with lock pictures for items not unlocked.
         // Page 1 shows only the title and texts[103] until an item is unlocked.
         case 18: {
            rowY += 2;
            setHighlight(1);
            drawString(g, this.menuItems[this.menuSelection], x + width / 2, rowY, 17);
            rowY += 8;
            int span = Math.max(stringWidth(this.menuItems[this.menuSelection]), stringWidth(this.menuItems[this.menuSelection])) + 10;
            drawScrollArrows(g, true, true, x + width / 2, rowY, span);
            String[][] titles;
            String[][] descriptions;
            int[] ids;
            int alwaysShowText;
            if(0 == this.menuSelection) {
               titles = collectionTitles;
               descriptions = collectionTexts;
               ids = Monkey.collectionIds;
               alwaysShowText = 1;
            } else {
               titles = extraTitles;
               descriptions = extraTexts;
               ids = Monkey.extraIds;
               alwaysShowText = 0;
            }

            int listHeight = height - headerHeight - 12 - 28;
            int totalHeight = 0;
            int scrollPos = this.paintScrollOffset * rowHeight;

            // This first pass sums heights the same way the drawing pass does, so a locked entry
            // on page 1 counts one body line.
            for(int i = 0; i < ids.length; i++) {
               int id = ids[i];
               int titleLines;
               int bodyLines;
               if(!this.unlocked[id] && alwaysShowText == 0) {
                  titleLines = titles[i].length;
                  bodyLines = 1;
               } else {
                  titleLines = titles[i].length;
                  bodyLines = descriptions[i].length;
               }

               totalHeight += Math.max((titleLines + bodyLines) * rowHeight, 30) + rowHeight;
            }

            int scrollRange = totalHeight - listHeight;
            this.scrollMaxVisible = (totalHeight - listHeight + (rowHeight - 1)) / rowHeight + 1;
            int offset = -(this.paintScrollOffset * rowHeight);
            saveClip(g);
            clipRect(g, x, y + headerHeight + 4 + 28, width, listHeight);
            int entryY = y + headerHeight + 4 + 28;

            for(int i = 0; i < ids.length; i++) {
               int iconY = entryY + offset;
               int textX = x + 34;
               int textY = iconY - 4;
               int id = ids[i];
               int titleLines;
               String[][] bodies;
               if(!this.unlocked[id] && alwaysShowText == 0) {
                  drawImage(g, menuImages[31], x + 4, iconY, 20);
                  setHighlight(1);

                  for(int line = 0; line < titles[i].length; line++) {
                     drawString(g, titles[i][line], textX, textY, 20);
                     textY += rowHeight;
                  }

                  setHighlight(0);
                  drawString(g, texts[103], textX, textY, 20);
                  titleLines = 1;
                  bodies = titles;
               } else {
                  // Page 0 uses animations 0 to 4 and page 1 uses animations 5 to 9.
                  int frame = alwaysShowText != 0?i:i + 5;
                  if(alwaysShowText != 0 && !this.unlocked[id]) {
                     drawImage(g, menuImages[31], x + 4, iconY, 20);
                  } else {
                     drawImage(g, menuImages[34], x + 4, iconY, 20);
                     this.monkeyFrames[frame].nextFrame();
                     this.monkeyFrames[frame].draw(g, x + 4 + GameData.monkeyOffsets[frame][0], iconY + GameData.monkeyOffsets[frame][1]);
                  }

                  setHighlight(1);

                  for(int line = 0; line < titles[i].length; line++) {
                     drawString(g, titles[i][line], textX, textY, 20);
                     textY += rowHeight;
                  }

                  setHighlight(0);

                  for(int line = 0; line < descriptions[i].length; line++) {
                     drawString(g, descriptions[i][line], textX, textY, 20);
                     textY += rowHeight;
                  }

                  titleLines = titles[i].length;
                  bodies = descriptions;
               }

               // For locked entries titleLines is 1 and bodies is titles, so the height is one
               // line plus the title lines, the same as in the measuring pass.
               entryY = entryY + (Math.max((titleLines + bodies[i].length) * rowHeight, 30) + rowHeight);
            }

            arrows = this.drawScrollList(g, x + width - 8, y + headerHeight + 4 + 28, 2, listHeight, scrollPos, totalHeight, scrollRange);
            restoreClip(g);
            break;
         }
         // Centred text pages, otherwise like modes 1 and 14.
         case 19:
         case 20: {
            saveClip(g);
            clipRect(g, x, y + headerHeight + 4, width, height - headerHeight - 12);
            int lineY = rowY - rowHeight * this.menuSelection;
            setHighlight(0);

            for(int i = 0; i < this.menuItems.length && this.menuItems.length > i && y + height >= lineY + this.scrollOffset(rowHeight); lineY += rowHeight, i++) {
               if(14 == this.menuDisplayMode) {
                  setHighlight(3 == this.cutsceneType && 0 == i?1:0);
               }

               drawString(g, this.menuItems[i], x + width / 2 - 5, lineY + this.scrollOffset(rowHeight), 17);
            }

            arrows = this.drawScrollList(g, x + width - 8, y + headerHeight + 8, 2, height - headerHeight - 16, this.clampedScroll(rowHeight), this.contentHeight(rowHeight), this.maxScroll(rowHeight));
            restoreClip(g);
            break;
         }
         default:
            break;
         }

         // Arrows are drawn once the menu has stopped moving: code 1 means down only, 2 both ways,
         // 3 up only.
         if(0 != arrows && !this.isMenuAnimating()) {
            g.setClip(0, 0, screenWidth, screenHeight);
            drawArrows(g, 3 == arrows || 2 == arrows, 1 == arrows || 2 == arrows);
         }
      }
   }

   /**
    * The scroll arrows sit at the bottom centre of the screen.
    */
   private static void drawArrows(Graphics g, boolean up, boolean down) {
      if(up && down) {
         drawImage(g, menuImages[13], screenWidth / 2, screenHeight - 1, 33);
      } else if(up) {
         drawImage(g, menuImages[12], screenWidth / 2, screenHeight - 1, 33);
      } else if(down) {
         drawImage(g, menuImages[11], screenWidth / 2, screenHeight - 1, 33);
      }
   }

   /**
    * Places the arrows just outside a span centred on centerX. The left arrow ends at the span's
    * left end and the right arrow starts at its right end.
    */
   private static void drawScrollArrows(Graphics g, boolean left, boolean right, int centerX, int y, int span) {
      if(left) {
         drawImage(g, menuImages[29], centerX - span / 2, y, 10);
      }

      if(right) {
         drawImage(g, menuImages[30], centerX + span / 2, y, 6);
      }
   }

   /**
    * Swaps the pending menu in and starts the slide in. Profile saves and deletes waiting in
    * pendingSave and pendingDelete are carried out here, so they happen as the next menu opens.
    */
   private void applyPendingMenu() {
      this.scrollAnimUp = false;
      this.scrollAnimDown = false;
      this.menuTitle = this.pendingTitle;
      this.menuItems = this.pendingItems;
      this.menuDisplayMode = this.pendingMode;
      this.menuSelection = this.pendingCursor;
      this.paintScrollOffset = 0;
      this.scrollTotalItems = null == this.menuItems?0:this.menuItems.length;
      // Starts at the item count until updateMenuScroll or the draw code works out the real value.
      this.scrollMaxVisible = this.scrollTotalItems;
      this.menuTransitionPhase = 1;
      this.transitionStep = 0;
      setFont(0);
      this.scrollItemHeight = lineHeight();
      this.dragTimer = (int)System.currentTimeMillis();
      this.dragResidual = 0;
      if(this.pendingSave) {
         this.pendingSave = false;
         this.creatingProfile = false;
         setActiveProfile(this.saveSlot);
         this.saveProfiles();
      }

      // After a delete, if any profiles remain, the list on screen is rebuilt with their names,
      // plus an empty slot when there are fewer than 6.
      if(this.pendingDelete) {
         removeProfile(this.editIndex);
         setActiveProfile(this.saveSlot);
         this.pendingDelete = false;
         this.pendingSave = false;
         this.creatingProfile = false;
         this.saveProfiles();
         if(this.hasProfiles()) {
            String[] names = new String[this.profileCount() + (this.profileCount() < 6?1:0)];

            for(int i = 0; i < this.profileCount(); i++) {
               names[i] = profileAt(i).name;
            }

            this.menuItems = names;
         }
      }
   }

   /**
    * Slides the panel out with no new menu to follow.
    */
   private void closeMenu() {
      this.menuTransitionPhase = 2;
      this.transitionStep = 0;
   }

   /**
    * Removes the menu at once, since nothing is drawn while menuSlide is 0.
    */
   private void hideMenu() {
      this.transitionStep = 0;
      this.menuSlide = 0;
      this.menuTransitionPhase = 0;
   }

   /**
    * Shows the pending menu at once, fully in, without a slide.
    */
   private void showMenuNow() {
      this.applyPendingMenu();
      this.menuSlide = 115;
      this.setSoftkeys(this.pendingSelectLabel, this.pendingBackLabel);
      this.menuTransitionPhase = 0;
   }

   /**
    * Starts the slide out and swap. If a transition is already running it is left alone, and a
    * running phase 3 then picks up the newer pending menu.
    */
   private void openPendingMenu() {
      if(this.isMenuAnimating()) {
         return;
      }

      this.menuTransitionPhase = 3;
      this.transitionStep = 0;
   }

   private boolean isMenuAnimating() {
      if(0 != this.menuTransitionPhase) {
         return true;
      }

      return false;
   }

   /**
    * Advances the slide by one eased step per paint, so its speed follows the paint rate, then
    * draws the panel.
    */
   private void drawMenuTransition(Graphics g) {
      int step = 1;
      switch(this.menuTransitionPhase) {
      case 1:
         // With a width of 115, the first nine paints move 1, 1, 2, 15, 78, 15, 2, 1 and 1 pixels,
         // 116 in all. Later paints move 1.
         if(this.transitionStep < TRANSITION_WEIGHTS.length - 1) {
            step = Math.max(1, 115 * TRANSITION_WEIGHTS[this.transitionStep++] / 10000);
         }

         if(115 <= this.menuSlide) {
            this.setSoftkeys(this.pendingSelectLabel, this.pendingBackLabel);
            this.menuTransitionPhase = 0;
         }

         this.menuSlide += step;
         break;
      case 2:
         if(this.transitionStep < TRANSITION_WEIGHTS.length - 1) {
            step = Math.max(1, 115 * TRANSITION_WEIGHTS[this.transitionStep++] / 10000);
         }

         if(this.menuSlide <= 0) {
            this.menuTransitionPhase = 0;
         }

         this.menuSlide -= step;
         break;
      case 3:
         if(this.transitionStep < TRANSITION_WEIGHTS.length - 1) {
            step = Math.max(1, 115 * TRANSITION_WEIGHTS[this.transitionStep++] / 10000);
         }

         // Once the panel has slid out, the pending menu is applied. That sets phase 1, so the new
         // panel slides in.
         if(this.menuSlide <= 0) {
            this.applyPendingMenu();
         }

         this.menuSlide -= step;
         break;
      default:
         break;
      }

      // The ending (mode 21) fills a black screen whenever any of it is in.
      if(21 == this.menuDisplayMode) {
         if(0 < this.menuSlide) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            this.drawMenuPage(g, 0, 0, screenWidth, screenHeight - 16);
            return;
         }
      } else if(0 < this.menuSlide) {
         int extraHeight = 0;
         // Name entry has a header strip under the box, so the clip is made taller.
         if(8 == this.menuDisplayMode) {
            extraHeight = menuImages[28].getHeight() - 1;
         }

         this.computeMenuBounds(screenRegion);
         g.setClip(screenRegion[0], screenRegion[1], screenRegion[2], screenRegion[3] + extraHeight);
         // The panel is 115 wide and slides in from the left. At menuSlide 0 it sits fully off screen
         // at x = left - 115, and at menuSlide 115 it sits at x = left.
         this.drawMenuPage(g, screenRegion[0] - (screenRegion[2] - this.menuSlide), screenRegion[1], screenRegion[2], screenRegion[3]);
         g.setClip(0, 0, screenWidth, screenHeight);
      }
   }

   /**
    * Fills region with the panel's x, y, width 115, height and header height. The default is top
    * 90, height 95 and left 5. In gameplay the top is 70 and left is 0, and tall modes start at
    * 23.
    */
   private void computeMenuBounds(int[] region) {
      int top = 90;
      int boxHeight = 95;
      int left = 5;
      if(lastState == 130) {
         top = 70;
         left = 0;
      }

      switch(this.menuDisplayMode) {
      case 3:
      case 4:
      case 6:
      case 14:
      case 15:
      case 17:
      case 18:
      case 20:
         top = 23;
         boxHeight = 95;
         // On screens at least 140 pixels high, tall modes stretch down to the soft key bar. Modes
         // 3 and 6 do so on every screen.
         if(screenHeight >= 140) {
            boxHeight = screenHeight - 16 - 23;
         }

         if(this.menuDisplayMode != 6 && this.menuDisplayMode != 3) {
            break;
         }

         boxHeight = screenHeight - 16 - 23;
         break;
      case 5:
         boxHeight = 107;
         break;
      case 8:
         boxHeight = 82;
         break;
      default:
         break;
      }

      int headerHeight = 0;
      if(14 == this.menuDisplayMode) {
         headerHeight = 40;
      } else if(null != this.menuTitle) {
         headerHeight = 17;
      }

      // The box is pushed up so it ends above the 16-pixel soft key bar. On a 160-pixel screen the
      // default box moves from top 90 to top 49.
      if(8 == this.menuDisplayMode) {
         if(screenHeight < top + boxHeight + 16 + menuImages[27].getHeight()) {
            top = screenHeight - (boxHeight + 16 + menuImages[27].getHeight());
         }
      } else if(screenHeight < top + boxHeight + 16) {
         top = screenHeight - (boxHeight + 16);
      }

      region[0] = left;
      region[1] = top;
      region[2] = 115;
      region[3] = boxHeight;
      region[4] = headerHeight;
   }

   /**
    * Each call moves the switch one animation frame.
    */
   private void drawToggle(Graphics g, int index, int x, int y) {
      y += 4;
      this.toggleFrames[index].nextFrame();
      this.toggleFrames[index].draw(g, x, y);
   }

   /**
    * Loads one menu resource per loadStep. The steps can be spread over frames, as in unloadStep,
    * or run in a row, as in preloadMenu. Each step loads only what is still missing.
    */
   private void loadMenuResource() {
      switch(loadStep) {
      case 0:
         if(Animation.shared == null) {
            Sprite.loadAnimations();
         }

         return;
      case 1:
         if(this.introLogo == null) {
            this.introLogo = Sprite.createAnimation(GameData.LOGO_ANIMATION, 0);
         }

         return;
      case 2:
         if(null == this.monkeyFrames) {
            this.monkeyFrames = new Animation[10];

            for(int i = 0; i < this.monkeyFrames.length; i++) {
               this.monkeyFrames[i] = Sprite.createAnimation(GameData.MONKEY_ANIMATION + i, 0);
            }
         }

         return;
      case 3:
         if(null == this.toggleFrames) {
            this.toggleFrames = new Animation[2];

            for(int i = 0; i < this.toggleFrames.length; i++) {
               this.toggleFrames[i] = Sprite.createAnimation(GameData.TOGGLE_ANIMATION, 0);
            }
         }

         return;
      case 4:
         Animation.clearCache();
         return;
      case 5:
         this.loadImages(menuImages, "/menu.bin", false);
         return;
      case 6:
         return;
      case 7:
         this.loadImages(iconImages, "/icons.bin", false);
         return;
      case 8:
         this.loadImages(bookImages, "/monkeybook.bin", false);
         return;
      case 9:
         this.loadImages(cutsceneImages, "/cutscenes.bin", false);
         return;
      default:
         return;
      }
   }

   /**
    * Soft keys show on menus but not while loading. In gameplay they show only under an overlay:
    * pause, quit question, scenes, hints, level end, game over, dialog, reward view or ending.
    */
   public static boolean isOverlayVisible() {
      if(lastState != 120 && lastState != 160 && nextState != 120 && nextState != 160) {
         if(lastState == 130) {
            if(subState != 22 && subState != 26 && subState != 23 && subState != 24 && subState != 25 && subState != 29 && subState != 35 && subState != 19 && subState != 37) {
               return false;
            }

            return true;
         }

         return true;
      }

      return false;
   }

   /**
    * Both use profileCount, so a draft profile does not count.
    */
   private boolean hasProfiles() {
      if(null != saves && this.profileCount() > 0) {
         return true;
      }

      return false;
   }

   private boolean hasProfile(int index) {
      if(null != saves && this.profileCount() > index) {
         return true;
      }

      return false;
   }

   /**
    * Opens the profile screens. creatingProfile true means the last profile is a draft that is still being
    * created, and profileCount leaves it out.
    */
   private void enterProfileState() {
      this.nameCursor = 0;
      String title;
      String[] items;
      int cursor;
      int mode;
      String selectLabel;
      String backLabel;
      switch(nextState) {
      // Profile list with one slot per profile, plus an empty one when there are fewer than 6, so
      // 3 profiles give 4 slots. The cursor starts on the active profile.
      case 106: {
         this.creatingProfile = false;
         String[] names = new String[this.profileCount() + (this.profileCount() < 6?1:0)];

         for(int i = 0; i < this.profileCount(); i++) {
            names[i] = profileAt(i).name;
         }

         if(this.hasProfiles()) {
            this.nameCursor = activeSave;
         }

         title = texts[32];
         items = names;
         cursor = this.nameCursor;
         mode = 7;
         selectLabel = softkeyLabels[1];
         backLabel = softkeyLabels[2];
         break;
      }
      // The draft profile is appended to saves before its name is typed.
      case 107:
         this.creatingProfile = true;
         this.addProfile();
         this.nameBuffer = "";
         title = texts[35];
         items = null;
         cursor = this.nameCursor;
         mode = 8;
         selectLabel = null;
         backLabel = softkeyLabels[13];
         break;
      // Icon choice for the new profile.
      case 108:
         this.creatingProfile = true;
         title = texts[83];
         items = null;
         cursor = this.nameCursor;
         mode = 9;
         selectLabel = softkeyLabels[1];
         backLabel = null;
         break;
      // Three choices. 0 and 1 set the profile option, and 2 shows the controls help first.
      case 110:
         this.creatingProfile = true;
         this.openDialog(texts[40], 100, texts[86], this.nameCursor, 11, softkeyLabels[1], null);
         return;
      case 111:
         this.creatingProfile = false;
         this.openTextMenu(texts[98], GameData.profileMenuItems, this.nameCursor, 12, softkeyLabels[1], softkeyLabels[2]);
         return;
      case 112:
         this.creatingProfile = false;
         this.openDialog(texts[34], 100, texts[87], this.nameCursor, 13, softkeyLabels[5], softkeyLabels[6]);
         return;
      // Controls help uses page 3 of the help text, wrapped by prepareHelp.
      case 113:
         this.creatingProfile = true;
         this.prepareHelp();
         this.nameCursor = 0;
         title = texts[3];
         items = controlsPage;
         cursor = this.nameCursor;
         mode = 15;
         selectLabel = null;
         backLabel = softkeyLabels[2];
         break;
      default:
         return;
      }

      this.openMenu(title, items, cursor, mode, selectLabel, backLabel);
   }

   /**
    * Handles input on the profile screens. A break sets nextState from state at the end, while a
    * return leaves nextState as it is.
    */
   private void updateProfileState() {
      int state;
      switch(lastState) {
      case 106:
         this.nameCursor = this.updateItemCursor(this.upPressed(), this.downPressed(), true);
         if(!this.firePressed() && !this.confirmPressed()) {
            if(isKeyPressed(18)) {
               state = 100;
               break;
            }

            return;
         }

         this.editIndex = this.nameCursor;
         state = this.hasProfile(this.nameCursor)?111:107;
         break;
      case 107:
         // Left and right move one letter. Up and down move 10, which is one row of the grid.
         this.nameCursor = this.updateItemCursor(this.leftPressed(), this.rightPressed(), true);
         if(this.upPressed()) {
            for(int i = 0; i < 10; i++) {
               this.nameCursor = this.updateItemCursor(true, false, true);
            }
         }

         if(this.downPressed()) {
            for(int i = 0; i < 10; i++) {
               this.nameCursor = this.updateItemCursor(false, true, true);
            }
         }

         // Fire adds the letter under the cursor while the name is shorter than 6 characters.
         if(this.firePressed()) {
            if(this.nameBuffer.length() < 6) {
               this.nameBuffer = new StringBuffer().append(this.nameBuffer)
                     .append("ABCDEFGHIJKLMNOPQRSTUVWXYZ-.?+0123456789".charAt(this.nameCursor)).toString();
               this.setSoftkeys(softkeyLabels[1], softkeyLabels[13]);
               return;
            }

            return;
         }

         // Confirm with a name stores it and moves on to icon choice. An empty name is ignored.
         if(this.confirmPressed()) {
            if(0 < this.nameBuffer.length()) {
               profileAt(this.editIndex).name = this.nameBuffer;
               state = 108;
               break;
            }

            return;
         }

         // Key 18 deletes the last letter, and with no letters left the select soft key is hidden.
         if(isKeyPressed(18) && 0 < this.nameBuffer.length()) {
            this.nameBuffer = this.nameBuffer.substring(0, this.nameBuffer.length() - 1);
            if(this.nameBuffer.length() <= 0) {
               this.setSoftkeys(null, softkeyLabels[13]);
               return;
            }
         }

         return;
      case 108:
         // Icons sit 6 to a row, so up and down move 6.
         this.nameCursor = this.updateItemCursor(this.leftPressed(), this.rightPressed(), true);
         if(this.upPressed()) {
            for(int i = 0; i < 6; i++) {
               this.nameCursor = this.updateItemCursor(true, false, true);
            }
         }

         if(this.downPressed()) {
            for(int i = 0; i < 6; i++) {
               this.nameCursor = this.updateItemCursor(false, true, true);
            }
         }

         // Icons used by other profiles cannot be chosen.
         if(!this.firePressed() && !this.confirmPressed() || this.isIconTaken(this.nameCursor)) {
            return;
         }

         profileAt(this.editIndex).icon = (byte)this.nameCursor;
         profileAt(this.editIndex).muted = 0;
         state = 110;
         break;
      case 110:
         this.nameCursor = this.updateItemCursor(this.upPressed(), this.downPressed(), true);
         if(!this.firePressed() && !this.confirmPressed()) {
            return;
         }

         // Choice 2 shows the controls help and then returns here. Choices 0 and 1 finish the
         // profile, which is saved when the play menu appears.
         if(2 == this.nameCursor) {
            state = 113;
            break;
         }

         switch(this.nameCursor) {
         case 0:
            profileAt(this.editIndex).option = 0;
            break;
         case 1:
            profileAt(this.editIndex).option = 1;
            break;
         default:
            break;
         }

         this.pendingSave = true;
         this.saveSlot = this.editIndex;
         state = 100;
         break;
      // Profile actions. 0 makes the profile active and opens the play menu, 1 flips the option in
      // place, and 2 asks to delete. Key 18 saves and returns to the list.
      case 111: {
         this.nameCursor = this.updateItemCursor(this.upPressed(), this.downPressed(), true);
         if(this.upPressed() || this.downPressed()) {
            switch(this.nameCursor) {
            case 0:
               this.setSoftkeys(softkeyLabels[1], softkeyLabels[2]);
               break;
            case 1:
               this.setSoftkeys(softkeyLabels[11], softkeyLabels[2]);
               break;
            case 2:
               this.setSoftkeys(softkeyLabels[1], softkeyLabels[2]);
               break;
            default:
               break;
            }
         }

         if(!this.firePressed() && !this.confirmPressed()) {
            if(isKeyPressed(18)) {
               this.saveProfiles();
               state = 106;
               break;
            }

            return;
         }

         int next;
         switch(this.nameCursor) {
         case 0:
            activeSave = this.editIndex;
            this.saveSlot = this.editIndex;
            this.pendingSave = true;
            next = 100;
            break;
         case 1:
            profileAt(this.editIndex).option = 0 == profileAt(this.editIndex).option?(byte)1:(byte)0;
            return;
         case 2:
            next = 112;
            break;
         default:
            return;
         }

         nextState = next;
         return;
      }
      // Confirming marks the profile for deletion, which applyPendingMenu carries out, and makes
      // profile 0 active. With 2 profiles it returns to the list, and with 1 it returns to the
      // main menu.
      case 112:
         this.nameCursor = this.updateItemCursor(this.upPressed(), this.downPressed(), true);
         this.updateListScroll(this.leftPressed(), this.rightPressed(), true);
         if(this.confirmPressed()) {
            nextState = 0 < this.profileCount() - 1?106:2;
            this.pendingDelete = true;
            this.saveSlot = 0;
            return;
         }

         if(isKeyPressed(18)) {
            state = 106;
            break;
         }

         return;
      case 113:
         // Controls help scrolls, and key 18 returns to the option choice.
         this.nameCursor = this.updateMenuScroll(this.upHeld(), this.downHeld(), false);
         if(isKeyPressed(18)) {
            state = 110;
            break;
         }

         return;
      default:
         return;
      }

      nextState = state;
   }

   /**
    * Screens drawn with the menu background.
    */
   private static boolean isMenuState() {
      switch(lastState) {
      case 1:
      case 2:
      case 3:
      case 4:
      case 7:
      case 8:
      case 9:
      case 95:
      case 96:
      case 98:
      case 100:
      case 101:
      case 103:
      case 104:
      case 105:
      case 106:
      case 107:
      case 108:
      case 110:
      case 111:
      case 112:
      case 113:
      case 114:
      case 115:
      case 116:
      case 117:
         return true;
      default:
         return false;
      }
   }

   /**
    * True if any saved profile, leaving out the draft, uses the icon.
    */
   private boolean isIconTaken(int icon) {
      for(int i = 0; i < this.profileCount(); i++) {
         if(this.hasProfile(i) && icon == profileAt(i).icon) {
            return true;
         }
      }

      return false;
   }

   /**
    * Turns a linear level index into world and stage. If levelsPerWorld began 2, 3, index 3 would
    * give world 1, stage 1. An index past the last level leaves the profile unchanged.
    */
   private void setProgress(int progress) {
      int index = 0;

      for(int world = 0; world < GameData.levelsPerWorld.length; world++) {
         for(int stage = 0; stage < GameData.levelsPerWorld[world]; stage++) {
            if(index == progress) {
               this.currentProfile().world = (byte)world;
               this.currentProfile().stage = (byte)stage;
               return;
            }

            index++;
         }
      }
   }

   /**
    * World holding a linear level index, or -1 past the last level.
    */
   private static int worldOfLevel(int progress) {
      int total = 0;

      for(int world = 0; world < GameData.levelsPerWorld.length; world++) {
         total += GameData.levelsPerWorld[world];
         if(progress < total) {
            return world;
         }
      }

      return -1;
   }

   /**
    * Linear index of the profile's level, the inverse of setProgress.
    */
   private int currentProgress() {
      int index = 0;

      for(int world = 0; world < this.currentProfile().world; world++) {
         index += GameData.levelsPerWorld[world];
      }

      return index + this.currentProfile().stage;
   }

   private static int progressIndex(int world, int stage) {
      int index = 0;

      for(int w = 0; w < world; w++) {
         index += GameData.levelsPerWorld[w];
      }

      return index + stage;
   }

   /**
    * Raises the furthest level reached: a higher stage in the same world, or any stage in a later
    * world. A lower world changes nothing. Profiles are saved in every case.
    */
   private void updateMaxProgress(int world, int stage) {
      if(this.currentProfile().maxWorld == world) {
         this.currentProfile().maxStage = (byte)Math.max(stage, this.currentProfile().maxStage);
      } else if(this.currentProfile().maxWorld < world) {
         this.currentProfile().maxWorld = (byte)world;
         this.currentProfile().maxStage = (byte)stage;
      }

      this.saveProfiles();
   }

   /**
    * Runs all ten menu loading steps at once during start-up, after loading the progress bar
    * images.
    */
   private void preloadMenu() {
      this.loadImageAt(menuImages, 37, "/menu.bin");
      this.loadImageAt(menuImages, 38, "/menu.bin");
      this.loadImageAt(menuImages, 39, "/menu.bin");
      loadStepCount = 10;
      loadStep = 0;

      for(int i = 0; i < loadStepCount; i++) {
         this.loadMenuResource();
         loadStep++;
         if(10 < loadStep) {
            return;
         }
      }
   }

   /**
    * Shows the game over scene, and subState 29 then waits for confirmation.
    */
   private void onGameOver() {
      this.showScene(10);
      subState = 29;
   }

   /**
    * A tag at the start of the hint picks the cutscene kind: <PRO> 0, <NAT> 1, <SPE> 2, and
    * untagged hints use 1. An index out of range falls back to hint 0.
    */
   public final void showHint(int index) {
      subState = 24;
      this.hideMenu();
      if(hintTexts.length <= index) {
         index = 0;
      }

      String text = hintTexts[index];
      int kind;
      if(0 == text.indexOf("<PRO>")) {
         kind = 0;
         text = text.substring("<PRO>".length());
      } else if(0 == text.indexOf("<NAT>")) {
         kind = 1;
         text = text.substring("<NAT>".length());
      } else if(0 == text.indexOf("<SPE>")) {
         kind = 2;
         text = text.substring("<SPE>".length());
      } else {
         kind = 1;
      }

      this.showCutscene(kind, text);
   }

   /**
    * wordTexts holds two lines per word, joined here with "|". A word out of range falls back to
    * word 0.
    */
   public final void showWordInfo(int word) {
      if(wordTexts.length <= word * 2 + 1) {
         word = 0;
      }

      subState = 24;
      this.hideMenu();
      this.showCutscene(3, new StringBuffer().append(wordTexts[word * 2]).append("|").append(wordTexts[word * 2 + 1]).toString());
   }

   private void showRandomScene() {
      subState = 23;
      this.hideMenu();
      // Picks one of the listed scenes at random.
      int index = Math.abs(random.nextInt()) % GameData.randomScenes.length;
      this.showScene(GameData.randomScenes[index]);
   }

   /**
    * Called when play may be over. On the last level with no deaths, the world is stored as best
    * world if it beats the old one. With every word taken, the last level shows the ending and
    * other levels show scene 9. With exactly wordGoal words, the tutorial shows scene 2 and other
    * levels scene 8. Any other count does nothing.
    */
   private void finishLevel() {
      if(trialMode && this.isNotTutorial()) {
         savePlayTime();
      }

      if(this.isLastLevel() && this.currentProfile().deaths == 0 && worldIndex > this.currentProfile().bestWorld) {
         this.currentProfile().bestWorld = (byte)worldIndex;
         this.saveProfiles();
      }

      int scene;
      if(wordsOnMap == 0) {
         if(this.isLastLevel()) {
            this.showEnding();
            return;
         }

         scene = 9;
      } else {
         if(wordsOnMap != itemCount - wordGoal) {
            return;
         }

         if(isTutorial()) {
            scene = 2;
         } else {
            scene = 8;
         }
      }

      this.playScene(scene);
      subState = 25;
      // The next level becomes reachable as soon as the end scene opens.
      this.advanceMaxProgress();
   }

   /**
    * Handles confirming the end scene. In the tutorial, every word taken leads to the two-choice
    * dialog, and only the goal leads straight to the next level. Other levels show a world scene
    * after the last stage with every word taken, and a random scene otherwise.
    */
   private void updateLevelEnd() {
      selectedIndex = this.updateMenuScroll(this.upHeld(), this.downHeld(), false);
      if(this.confirmPressed() || this.firePressed()) {
         if(isTutorial()) {
            if(wordsOnMap == 0) {
               subState = 35;
               this.openDialog(null, 100, texts[99], 0, 16, softkeyLabels[1], null);
               return;
            }

            if(wordsOnMap == itemCount - wordGoal) {
               selectedIndex = 0;
               subState = 36;
               this.closeMenu();
               this.saveProfiles();
               return;
            }
         } else {
            // On the last stage of a world with every word taken, worlds 1 to 5 show scenes 3 to
            // 7. World 0 shows none and stays here.
            if(this.currentProfile().stage == GameData.levelsPerWorld[worldIndex] - 1) {
               if(this.currentProfile().deaths == 0 && worldIndex > this.currentProfile().bestWorld) {
                  this.currentProfile().bestWorld = (byte)worldIndex;
                  this.saveProfiles();
               }

               if(wordsOnMap == 0) {
                  int scene;
                  switch(worldIndex) {
                  case 1:
                     scene = 3;
                     break;
                  case 2:
                     scene = 4;
                     break;
                  case 3:
                     scene = 5;
                     break;
                  case 4:
                     scene = 6;
                     break;
                  case 5:
                     scene = 7;
                     break;
                  default:
                     return;
                  }

                  this.playScene(scene);
                  return;
               }
            }

            this.showRandomScene();
         }
      }
   }

   private void playScene(int scene) {
      subState = 23;
      this.hideMenu();
      this.showScene(scene);
   }

   /**
    * Each scene row is kind, text source (0 narration, 1 dialogue) and text index. Any other
    * source shows an empty text.
    */
   private void showScene(int scene) {
      String text = "";
      this.cutsceneType = GameData.scenes[scene][0];
      switch(GameData.scenes[scene][1]) {
      case 0:
         text = narrationTexts[GameData.scenes[scene][2]];
         break;
      case 1:
         text = dialogueTexts[GameData.scenes[scene][2]];
         break;
      default:
         break;
      }

      this.showCutscene(GameData.scenes[scene][0], text);
   }

   /**
    * Kind 3 marks a word notice. It is drawn like kind 0 but remembered through wordNotice. $W
    * and $L in the text become the current world and level names.
    */
   private void showCutscene(int kind, String text) {
      String body = text;
      this.wordNotice = kind == 3;
      if(kind == 3) {
         kind = 0;
      }

      // Kinds 0, 1 and 2 load cutscene images 0, 2 and 1. Other kinds load none.
      this.cutsceneType = kind;
      // $W is replaced before $L.
      String withWorld = TextFormat.replace("$W", texts[GameData.worldNameIds[worldIndex]], body);
      this.openDialog(null, 100, TextFormat.replace("$L", texts[GameData.levelNameIds[currentLevel]], withWorld), 0, 14, softkeyLabels[1], null);
      int image;
      switch(this.cutsceneType) {
      case 0:
         image = 0;
         break;
      case 1:
         image = 2;
         break;
      case 2:
         image = 1;
         break;
      default:
         return;
      }

      this.loadImageAt(cutsceneImages, image, "/cutscenes.bin");
   }

   /**
    * Runs once. It wraps each page alone to count its lines, then joins the pages with "||" and
    * wraps the whole text. A page's offset is the previous offset plus that page's line count plus
    * one, so pages of 5 and 7 lines start at 0, 6 and 14.
    */
   private void prepareHelp() {
      if(null == itemOffsets) {
         this.helpLine = 0;
         this.topicIndex = 0;
         StringBuffer buffer = new StringBuffer();
         int count;
         itemOffsets = new int[count = helpPages.length];
         itemOffsets[0] = 0;
         int index = 0;

         for(int i = 0; i < count; i++) {
            String page = helpPages[i];
            String[] lines = this.wrapText(100, page);
            // Page 3's own wrapped lines are kept as controlsPage for the controls help.
            if(3 == i) {
               controlsPage = lines;
            }

            if(i + 1 < count) {
               itemOffsets[index + 1] = itemOffsets[index] + lines.length + 1;
            }

            buffer.append(page);
            if(count - 1 != i) {
               buffer.append("||");
            }

            index++;
         }

         helpPages = this.wrapText(100, buffer.toString());
      }
   }

   /**
    * Draws a scroll bar and returns which arrows to show: 0 when all content fits, 1 at the top, 2
    * in the middle, 3 at the bottom. The thumb sits at height times position over range, so height
    * 100, position 30 and range 60 put it 50 pixels down.
    */
   private int drawScrollList(Graphics g, int x, int y, int width, int height, int position, int content, int range) {
      if(content < height) {
         return 0;
      }

      int arrows = 0 == position?1:2;
      if(21 == this.menuDisplayMode) {
         g.setColor(8421504);
      } else {
         g.setColor(0);
      }

      g.fillRect(x, y, width, height);
      int thumbY = y;
      if(0 < position && 0 < range) {
         thumbY += height * position / range;
      }

      if(y + height - 2 < thumbY) {
         thumbY = y + height - 2;
         arrows = 3;
      }

      g.setColor(5101531);
      g.fillRect(x, thumbY, width, width);
      g.setColor(16777215);
      g.fillRect(x, thumbY, 1, 1);
      return arrows;
   }

   /**
    * Returns null when activeSave is not a valid index.
    */
   public final Monkey currentProfile() {
      return profileAt(activeSave);
   }

   private static Monkey profileAt(int index) {
      if(null != saves && saves.size() > index) {
         return (Monkey)saves.elementAt(index);
      }

      return null;
   }

   private static void removeProfile(int index) {
      saves.removeElementAt(index);
   }

   private void addProfile() {
      saves.addElement(new Monkey(SaveStore.wordCount()));
   }

   private static void clearProfiles() {
      saves.removeAllElements();
   }

   private static void setActiveProfile(int index) {
      activeSave = index;
   }

   /**
    * Leaves out the draft while a profile is being created.
    */
   private int profileCount() {
      return saves.size() + (this.creatingProfile?-1:0);
   }

   /**
    * cached false reloads the level's word list. With unlockAll and no list, a one-word list is
    * returned.
    */
   private byte[] levelWords(int level, boolean cached) {
      if(false == cached) {
         this.cachedWords = this.saveStore.getLevelWords(level, levelMap);
      }

      if(this.cachedWords == null && unlockAll) {
         return new byte[]{1};
      }

      return this.cachedWords;
   }

   /**
    * A level is open when its linear index is at or before the furthest level reached.
    */
   private boolean isLevelUnlocked(int level) {
      if(unlockAll) {
         return true;
      }

      if(level <= progressIndex(this.currentProfile().maxWorld, this.currentProfile().maxStage)) {
         return true;
      }

      return false;
   }

   /**
    * True on the last stage of the last world, or beyond it.
    */
   private boolean isLastLevel() {
      if(GameData.levelsPerWorld.length - 1 <= this.currentProfile().world && GameData.levelsPerWorld[GameData.levelsPerWorld.length - 1] - 1 <= this.currentProfile().stage) {
         return true;
      }

      return false;
   }

   /**
    * Works out the level after the current one, skipping unplayable worlds, and records it as
    * reached. On the last level the current level is recorded.
    */
   private void advanceMaxProgress() {
      int world = this.currentProfile().world;
      int stage = this.currentProfile().stage;
      if(!this.isLastLevel()) {
         if(this.currentProfile().stage == GameData.levelsPerWorld[this.currentProfile().world] - 1) {
            // skip worlds that cannot be played
            while(++world < 5 && !isWorldPlayable(world)) {
            }

            stage = 0;
         } else {
            stage++;
         }
      }

      this.updateMaxProgress(world, stage);
   }

   /**
    * Moves the profile to the next level and reloads through state 160. After the last level the
    * profile goes back to world 1, stage 0, and the main menu follows.
    */
   private void advanceLevel() {
      if(this.isLastLevel()) {
         this.switchWithLoading(2);
         this.currentProfile().world = 1;
         this.currentProfile().stage = 0;
         return;
      }

      // After a world's last stage, the next playable world below 5 starts at stage 0.
      if(this.currentProfile().stage == GameData.levelsPerWorld[this.currentProfile().world] - 1) {
         do {
            this.currentProfile().world++;
         } while(this.currentProfile().world < 5 && !isWorldPlayable(this.currentProfile().world));

         this.currentProfile().stage = 0;
      } else {
         this.currentProfile().stage = (byte)(this.currentProfile().stage + 1);
      }

      this.switchWithLoading(101);
   }

   /**
    * Loads all six reward pictures, since the reward list draws whichever one is selected. With
    * show true the reward text opens as a dialog.
    */
   private void showReward(int reward, boolean show) {
      String description = null;
      switch(reward) {
      case 0:
         description = texts[89];
         break;
      case 1:
         description = texts[90];
         break;
      case 2:
         description = texts[91];
         break;
      case 3:
         description = texts[92];
         break;
      case 4:
         description = texts[93];
         break;
      case 5:
         description = texts[94];
         break;
      default:
         break;
      }

      this.loadImageAt(menuImages, 35, "/menu.bin");
      this.loadImageAt(hudImages, 5, "/game.bin");
      this.loadImageAt(hudImages, 6, "/game.bin");
      this.loadImageAt(menuImages, 36, "/menu.bin");
      this.loadImageAt(hudImages, 7, "/game.bin");
      this.loadImageAt(hudImages, 8, "/game.bin");
      if(show) {
         this.openDialog(texts[29], 100, description, 0, 17, null, softkeyLabels[2]);
      }
   }

   /**
    * Step 0 frees the level and all sprites. Every step, 0 included, also runs menu loading step
    * loadStep, so steps 0 to 9 bring the menus back.
    */
   private void unloadStep(int step) {
      if(0 == step) {
         player.release(true);
         levelMap.release();
         levelMap = null;
         clearEntities();
         System.gc();
      }

      this.loadMenuResource();
   }

   /**
    * Goes through state 160, which frees the level while the menu resources reload, before the
    * target screen is shown.
    */
   private void switchWithLoading(int state) {
      this.nextStateAfter = state;
      nextState = 160;
   }

   /**
    * The switch animations start at rest: 21 for on, 19 for off.
    */
   private void initToggles() {
      this.toggleSequences = new int[2];
      this.toggleSequences[1] = super.vibrationOn?21:19;
      this.toggleSequences[0] = super.soundSetting == 1?21:19;
      this.toggleFrames[0].setSequence(this.toggleSequences[0]);
      this.toggleFrames[1].setSequence(this.toggleSequences[1]);
   }

   private static boolean isAnimAtEnd(Animation anim, int sequence) {
      if(anim.frame == anim.sequenceLength(sequence) - 1) {
         return true;
      }

      return false;
   }

   /**
    * Moves the switch one state. Off at rest (19) starts turning on (20) when on is true. Turning
    * on ends at on at rest (21) once its sequence ends. On at rest starts turning off (18) when on
    * is false, and turning off ends at 19.
    */
   private void updateToggle(int index, boolean on) {
      int sequence;
      switch(this.toggleSequences[index]) {
      case 18:
         if(isAnimAtEnd(this.toggleFrames[index], this.toggleSequences[index])) {
            sequence = 19;
            break;
         }

         return;
      case 19:
         if(on) {
            sequence = 20;
            break;
         }

         return;
      case 20:
         if(isAnimAtEnd(this.toggleFrames[index], this.toggleSequences[index])) {
            sequence = 21;
            break;
         }

         return;
      case 21:
         if(!on) {
            sequence = 18;
            break;
         }

         return;
      default:
         return;
      }

      this.toggleSequences[index] = sequence;
      this.toggleFrames[index].setSequence(this.toggleSequences[index]);
   }

   private void updateSoundToggle() {
      this.updateToggle(0, super.soundSetting == 1);
   }

   /**
    * The fill is width times progress over total, so 60 times 5 over 10 is 30 pixels. The images
    * are loaded here if missing, and the end cap sits 3 pixels left of the fill edge.
    */
   private void drawProgressBar(Graphics g, int x, int y, int width, int progress, int total) {
      int filled = width * progress / total;
      this.loadImageAt(menuImages, 37, "/menu.bin");
      this.loadImageAt(menuImages, 38, "/menu.bin");
      this.loadImageAt(menuImages, 39, "/menu.bin");
      drawImage(g, menuImages[37], x, y);
      saveClip(g);
      clipRect(g, x + 1, y + 1, Math.min(filled, width - 1), menuImages[38].getHeight());
      drawImage(g, menuImages[38], x + 1, y + 1);
      drawImage(g, menuImages[39], x + 1 + filled - 3, y + 1);
      restoreClip(g);
   }

   /**
    * The ending shows at once in full-screen mode 21 on page 0 and plays the ending track.
    */
   private void showEnding() {
      this.openDialog(null, 115, narrationTexts[11], 0, 21, softkeyLabels[9], null);
      this.showMenuNow();
      this.endingPage = 0;
      if(null != bufferGraphics) {
         bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
      }

      subState = 37;
      this.playMusic(endingTrack);
   }

   /**
    * Page 0 leads to page 1. Page 1 sets page 2, which draws black, and moves past the last level,
    * which returns to the main menu.
    */
   private void updateEnding() {
      this.updateMenuScroll(this.upHeld(), this.downHeld(), false);
      if(this.confirmPressed() || this.firePressed()) {
         switch(this.endingPage) {
         case 0:
            this.openDialog(null, 115, narrationTexts[12], 0, 21, softkeyLabels[1], null);
            this.showMenuNow();
            this.endingPage = 1;
            return;
         case 1:
            this.endingPage = 2;
            this.advanceLevel();
            this.saveProfiles();
            break;
         default:
            break;
         }
      }
   }

   /**
    * After a hide, the first key press clears the paused mark and restarts the music when sound is
    * on.
    */
   private void checkResume() {
      if(this.paused && 0 != this.getPressedKeys()) {
         this.paused = false;
         if(super.soundSetting == 0) {
            return;
         }
         // Music stopped when the canvas was hidden starts again.
         this.playMusic(currentTrack);
      }
   }

   /**
    * States 0, 1, 130, 140, 150 and 160 are not marked paused.
    */
   private void markPaused() {
      if(0 != lastState && 1 != lastState && 130 != lastState && 140 != lastState && 150 != lastState && 160 != lastState) {
         this.paused = true;
      }
   }

   public static GameCanvas getInstance() {
      return instance;
   }

   public GameCanvas() {
      instance = this;
   }
}
