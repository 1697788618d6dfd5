/*
 * Drives a full-screen game canvas. It owns the game thread, routes key presses, paints either the
 * running Level or the current MenuScreen, builds the menu screens, and keeps settings and five
 * saved value/text pairs in a record store. startLoop runs stage 1 on the caller's thread, which
 * shows the canvas and starts a new thread on the same run method. That thread loads the game,
 * then switches between the menu loop (stage 3) and the level loop (stages 4 and 5). Key events
 * only store pendingKey or forward to the active level, and the game thread takes pendingKey once
 * per frame. State is shared through static fields such as activeScreen, stateFlags, texts and
 * languageCodes, so these must be filled before the menus that index them are built.
 */
package app.game;

import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import wrapper.WrapperMIDlet;

public class GameScreen2 extends FullCanvas implements Runnable {

    /**
     * Set by the constructor; loadTexts reaches class resources and loadStrings through it.
     */
    public static GameScreen2 instance = null;
    /**
     * Time in milliseconds after which the menu loop starts music 0. Long.MAX_VALUE means no start
     * is scheduled, and hideNotify resets it so a pending start is dropped.
     */
    public long musicStartTime = Long.MAX_VALUE;

    public static Graphics graphics;
    public static GMIDlet midlet;
    public static Level activeScreen;

    public final Display display;
    public Image backgroundImage;
    public int backgroundColor;
    /**
     * Suffix of the background resource path read by loadResource; e.g. 2 gives "/b/br2".
     */
    public byte resourceIndex;
    public static MenuItem itemFont;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Selects what paint draws: 1 is the running level, -3 the background colour and image, -1
     * drawSplash, and any other value the current menu. The constructor starts it at -3.
     */
    public int screenState;

    /**
     * Stage of run's state machine: 1 start-up, 2 load, 3 menu loop, 4 level load, 5 level loop.
     * -1 ends run and the app.
     */
    public int loopStage = 1;
    /**
     * Holds the key codes captured after a '#' press; it is cleared once it holds three.
     */
    private StringBuffer keyBuffer = new StringBuffer(3);
    private boolean keyCodeCapturing;
    public static Thread gameThread;
    /**
     * Last key not handed to the level. keyPressed writes it on the event thread, and the game
     * thread reads and clears it once per frame. 0 means none, so a newer press overwrites one
     * that has not been read.
     */
    public int pendingKey;

    /**
     * Lock held while painting a menu whose flags include bit value 2.
     */
    private final Object stateLock = new Object();
    /**
     * Used only as a timed wait object: the frame loop sleeps on it for the rest of each 70 ms
     * frame, and processPause polls on it every 100 ms.
     */
    private final Object frameLock = new Object();

    public static int extraValue;
    public static int currentLevel;

    // Menu system
    public MenuScreen currentMenu;
    public MenuScreen mainMenu;
    public MenuScreen secondaryMenu;

    // Game state
    public static int soundOnValue;
    /**
     * Bit set persisted by saveState. The low two bits (mask 3) hold the sound setting, which
     * hasFlag(3) reads and setFlag(3, ...) writes.
     */
    public static byte stateFlags;

    /**
     * String table of the current language, filled by loadTexts; menus index it directly, e.g.
     * texts[46] on the start screen.
     */
    public static String[] texts;
    public static byte validLanguageCount;
    public static byte languageIndex;
    public static String[] languageCodes;
    public static String portalUrl;
    /**
     * Five saved int values, each stored with the savedTexts entry at the same index. Screen 11
     * lists the leading non-zero ones.
     */
    public static int[] savedValues;
    public static String[] savedTexts;

    private static long startTimeMillis;
    /**
     * Stays 0 until handleAction first runs or loadRecord restores a value. handleAction treats 0
     * as the sign to seed it together with savedSessionId.
     */
    private static int seedTime;
    private static int savedSessionId;

    // Extra URLs
    public static String visitSiteUrl;
    public static String getMoreUrl;
    public static String demoMessage;
    public static boolean demoMode;
    public static String demoUrl;

    public void loadGame() {
    }

    public void writeState(DataOutputStream dos) throws Exception {
    }

    public void readExtra(DataInputStream dis) throws Exception {
    }

    /**
     * The game thread calls this with pendingKey. When the menu's flags include bit value 32, only
     * the five listed key codes reach it; other menus get every key, and with no current menu the
     * key is dropped.
     */
    public void handleCommand(int keyCode) {
        // Default: route to menu
        if (currentMenu != null) {
            if ((currentMenu.flags & 32) == 0 || keyCode == -6 || keyCode == -5 || keyCode == 0
                    || keyCode == 53 || keyCode == -7) {
                currentMenu.handleKey(keyCode);
            }
        }
    }

    /**
     * Reads nothing from input. It overwrites texts 43 to 45 after loadTexts has read the table,
     * so texts needs at least 46 entries, or the exception is swallowed by loadTexts' catch.
     */
    public void loadStrings(DataInputStream input) {
        texts[43] = "II";
        texts[44] = "IIII";
        texts[45] = "IIIIII";
    }

    static {
        // Default before any record is loaded: both sound bits (mask 3) and bit value 4 are set.
        stateFlags = 7;
    }

    /**
     * Runs stage 1 of run on the calling thread, which shows this canvas, starts the game thread
     * and returns; all later stages run on that thread.
     */
    public final void startLoop() {
        this.run();
    }

    /**
     * Records the start time that saveState persists and loadRecord may overwrite. It also
     * publishes this object as instance and as the MenuScreen canvas, and marks that no language
     * is chosen yet with -1.
     */
    public GameScreen2(GMIDlet midlet) {
        this.screenState = -3;
        startTimeMillis = System.currentTimeMillis();
        GameScreen2.midlet = midlet;
        this.display = Display.getDisplay(WrapperMIDlet.getInstance());
        GameScreen2.instance = this;
        MenuScreen.canvas = this;
        languageIndex = -1;
    }

    // False while a repaint requested through repaintNow() is still due
    private static boolean repaintPending = true;

    /**
     * Draws only when repaintNow has cleared repaintPending, then sets it again. A paint that was
     * not requested through repaintNow therefore draws nothing.
     */
    public final void paint(Graphics graphics) {
        if (!repaintPending) {
            repaintPending = true;
            // The Graphics handed to paint is shared through three static fields. Code in Level
            // and GMIDlet may use it only during this call.
            GameScreen2.graphics = graphics;
            GMIDlet.graphics = graphics;
            Level.graphics = graphics;
            DirectUtils.getDirectGraphics(GMIDlet.graphics);
            if (this.screenState == 1) {
                GameScreen2.activeScreen.paint();
            } else if (this.screenState == -3) {
                this.updateScreen();
            } else if (this.screenState == -1) {
                this.drawSplash();
            } else if (this.currentMenu != null) {
                this.clearBackground();
                // Menus whose flags include bit value 2 are painted while holding stateLock; other
                // menus paint without the lock.
                if ((this.currentMenu.flags & 2) != 0) {
                    synchronized (this.stateLock) {
                        this.currentMenu.paint(GMIDlet.graphics);
                    }
                } else {
                    this.currentMenu.paint(graphics);
                }
                // onPaintDone follows only a menu paint, not a level, background or splash paint.
                this.onPaintDone();
            }
        }
    }

    public void onPaintDone() {
    }

    /**
     * Fills the whole canvas with backgroundColor and centres backgroundImage, if one is loaded,
     * using anchor 3 (HCENTER | VCENTER).
     */
    public void updateScreen() {
        final int w = this.getWidth();
        final int h = this.getHeight();
        graphics.setColor(this.backgroundColor);
        graphics.fillRect(0, 0, w, h);
        final int cx = w / 2;
        final int cy = h / 2;
        if (this.backgroundImage != null) {
            graphics.drawImage(this.backgroundImage, cx, cy, 3);
        }
    }

    public void clearBackground() {
        GMIDlet.graphics.setColor(0);
        GMIDlet.graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    public final int getOffset(final MenuItem menuItem) {
        return 0;
    }

    /**
     * Highlights a selected item only on the screen with id 3, the language picker; other screens
     * and unselected items get nothing. The bar is the screen width less 4 px on each side, starts
     * 2 px above item.y, and is the item height plus 2 px tall. When the anchor has bit 1 set, x
     * starts at -screenWidth/2; e.g. width 176 gives x = -88 and a rectangle from -84, 168 wide.
     * The caller's colour is restored afterwards.
     */
    public void drawSelection(final Graphics graphics, final int anchor, final MenuScreen menuScreen, final MenuItem item, final boolean selected) {
        if (menuScreen.id == 3 && selected) {
            int left = 0;
            final int color = graphics.getColor();
            int x = left;
            int height = item.getHeight() + 2;
            if ((anchor & 0x1) != 0x0) {
                x -= GameScreen2.screenWidth >> 1;
            }
            graphics.setColor(2577467);
            graphics.fillRect(x + 4, item.y - 2, GameScreen2.screenWidth - 8, height);
            graphics.setColor(5085549);
            graphics.drawRect(x + 4, item.y - 2, GameScreen2.screenWidth - 8, height);
            graphics.setColor(color);
        }
    }

    public void drawSplash() {
    }

    /**
     * Reads the background image from "/b/br" plus resourceIndex. Any failure, including a missing
     * resource, leaves backgroundImage unchanged.
     */
    public final void loadResource() {
        try {
            DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/b/br" + this.resourceIndex));
            this.backgroundImage = GMIDlet.readImage(dis, -1);
            dis.close();
        } catch (Exception e) {
        }
    }

    /**
     * Marks the canvas as shown; processPause waits until this becomes positive.
     */
    public final void showNotify() {
        this.showTimeMillis = System.currentTimeMillis();
    }

    /**
     * Records the hide, clears showTimeMillis so processPause will block, cancels a scheduled
     * music start, stops sound and pauses a running level. The game thread handles the rest on its
     * next processPause call.
     */
    public final void hideNotify() {
        this.hideTimeMillis = System.currentTimeMillis();
        this.showTimeMillis = 0L;
        this.musicStartTime = Long.MAX_VALUE;
        Sound.stop();
        if (GameScreen2.activeScreen != null) {
            GameScreen2.activeScreen.pause();
        }
    }

    public final void run() {
        // Each call to run stores the sizes before the stage switch, so both the starting thread
        // and the game thread store them.
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        while (this.loopStage != -1) {
            switch (this.loopStage) {
                case 1: {
                    // Stage 1 runs on the caller's thread. After showing the canvas it hands the
                    // loop to a new thread on this same run method, then returns without reaching
                    // the shutdown code below.
                    if (this.display.getCurrent() != this) {
                        this.display.setCurrent(this);
                    }
                    this.loopStage = 2;
                    GameScreen2.gameThread = new Thread(this);
                    GameScreen2.gameThread.start();
                    return;
                }
                case 2: {
                    // Turns sound off and stops it before loadGame runs.
                    setFlag(3, 0);
                    loadGame();
                    this.loopStage = 3;
                    break;
                }
                case 3: {
                    long beginTime = 0L;
                    // Menu loop: each pass is one frame and takes at least 70 ms.
                    while (this.loopStage == 3) {
                        // Returns after a hide only once the canvas is shown again, so the loop
                        // does no work while hidden.
                        this.processPause();

                        // musicStartTime is a one-shot music timer set by processPause. It goes
                        // back to Long.MAX_VALUE so the music starts only once.
                        if ((beginTime = System.currentTimeMillis()) > this.musicStartTime) {
                            this.musicStartTime = Long.MAX_VALUE;
                            if (!Sound.suspended) {
                                Sound.play(0);
                            }
                        }
                        // The key is taken and cleared before it is handled, so a press that
                        // arrives during handleCommand waits for the next frame.
                        final int key = this.pendingKey;
                        this.pendingKey = 0;

                        if (key != 0) {
                            this.handleCommand(key);
                        }
                        // Paints the current menu and waits for the paint to finish before timing
                        // the frame.
                        this.repaintNow();
                        // Frame pacing: e.g. a frame that took 25 ms waits 45 ms more, and frames
                        // of 70 ms or longer go straight on.
                        final long elapsed = System.currentTimeMillis() - beginTime;
                        Thread.yield();
                        if (elapsed < 70L) {
                            synchronized (this.frameLock) {
                                try {
                                    this.frameLock.wait(70L - elapsed);
                                } catch (InterruptedException ex) {
                                }
                            }
                        }
                    }
                    break;
                }
                case 4: {
                    // Stage 4 loads and resumes activeScreen, which must already be set before
                    // loopStage becomes 4, then enters the level loop.
                    GameScreen2.activeScreen.loadLevel();
                    GameScreen2.activeScreen.resume();
                    this.loopStage = 5;
                    break;
                }
                case 5: {
                    while (this.loopStage == 5) {
                        final boolean processPause = this.processPause();
                        // Leaves the level for the secondary menu after a hide/show cycle or when
                        // pendingKey is -7, unless loopStage has been set to 4. After a hide,
                        // hideNotify has already stopped the sound, so only the key path stops it
                        // here.
                        if (this.loopStage != 4 && (processPause || this.pendingKey == -7)) {
                            this.pendingKey = 0;
                            this.loopStage = 3;
                            GameScreen2.activeScreen.pause();
                            this.secondaryMenu.layout();
                            this.setScreen(this.secondaryMenu);
                            if (!processPause) {
                                Sound.stop();
                            }
                            break;
                        }
                        // update returning true ends the level: state is saved, the level is
                        // dropped and the menu loop takes over.
                        if (GameScreen2.activeScreen.update()) {
                            this.saveState();
                            GameScreen2.activeScreen = null;
                            this.loopStage = 3;
                            break;
                        }
                    }
                    break;
                }
            }
        }
        // Reached only when loopStage becomes -1 on the game thread; it stops sound and tells the
        // wrapper the app is destroyed.
        Sound.stop();
        WrapperMIDlet.getInstance().handleNotifyDestroyed();
    }

    public void onCode(String code) {
    }

    /**
     * A '#' starts capturing the next three key codes as characters. When three have been taken,
     * the string goes to onCode unless it is "57*", and capturing stops. The key is still passed on
     * as usual.
     */
    public final void keyPressed(int keyCode) {
        if (keyCodeCapturing) {
            // Each key code is cast to one char; e.g. keys 49, 50 and 51 build "123".
            this.keyBuffer.append((char) keyCode);
            if (this.keyBuffer.length() == 3) {
                final String code = this.keyBuffer.toString();
                if (!code.equals("57*")) {
                    onCode(code);
                }
                this.keyBuffer.setLength(0);
                keyCodeCapturing = false;
            }
        } else if (keyCode == '#') {
            keyCodeCapturing = true;
        }
        // During a level, every key except -7 goes straight to the level on the event thread. -7,
        // and every key outside a level, goes to pendingKey for the game thread, which is how
        // stage 5 sees -7.
        if (this.screenState == 1 && keyCode != -7) {
            GameScreen2.activeScreen.pressKey(keyCode);
            return;
        }
        this.pendingKey = keyCode;
    }

    /**
     * Releases reach the level only while it is running; menus never receive them.
     */
    public final void keyReleased(final int keyCode) {
        if (this.screenState == 1) {
            GameScreen2.activeScreen.releaseKey(keyCode);
        }
    }

    public final void onSetup(final boolean first, final boolean second) {
        // Loader is set up with this class before any menu is built.
        Loader.init(this.getClass());
        this.initMenus(first);
    }

    /**
     * Shows screen 12 with mainMenu as its parent and lays out mainMenu. mainMenu must already
     * exist, since createScreen(0) reads mainMenu.lineHeight.
     */
    private void initMenus(final boolean first) {
        this.setScreen(this.createScreen(12, this.mainMenu));
        this.mainMenu.layout();
    }

    /**
     * Builds the MenuScreen for a screen id and stamps the id on it. Ids without a case return
     * null, which setScreen treats as switching to the level. Most screens start from case 0, then
     * add text and soft keys before layout.
     */
    public MenuScreen createScreen(final int screenId, final MenuScreen parent) {
        MenuScreen screen;
        switch (screenId) {
            default: {
                screen = null;
                break;
            }
            case 0: {
                (screen = new MenuScreen(screenWidth, screenHeight, itemFont, null)).alignment = 17;
                screen.topOffset = (this.mainMenu.lineHeight >> 1) + 8;
                break;
            }
            case 4000: {
                // Blank base screen, shown by action 13 while the text is loaded.
                screen = this.createScreen(0, parent);
                screen.layout();
                break;
            }
            // Start screen showing texts[46]. Its soft keys run actions 21 and 20, which turn
            // sound on and off in handleAction.
            case 12: {
                (screen = this.createScreen(0, parent)).addText(3, GameScreen2.texts[46], true);
                final MenuItem leftKey = new MenuItem(10, 23, parent);
                leftKey.action = 21;
                screen.leftSoftKey = leftKey;
                (screen.rightSoftKey = new MenuItem(10, 24, parent)).action = 20;
                screen.layout();
                break;
            }
            case 7: {
                final MenuScreen options = this.createScreen(0, parent);
                final MenuItem toggle = new MenuItem(0, new int[]{22, 21}, null);
                toggle.style = 18;
                toggle.action = 8;
                // The toggle starts from hasFlag(3), which is 1 when either sound bit is set.
                // Choosing it runs action 8, which stores item.value through setFlag(3, ...).
                toggle.value = hasFlag(3);
                options.addItem(toggle, toggle.action);
                final MenuItem backKey = new MenuItem(10, 14, parent);
                // Back runs action 11, which saves state.
                backKey.action = 11;
                options.rightSoftKey = backKey;
                options.layout();
                screen = options;
                break;
            }
            case 3000:
            case 3001:
            case 3002: {
                (screen = this.createScreen(0, parent)).addText(3, (screenId == 3000) ? GameScreen.textsExtra[2] : GameScreen.textsExtra[3], true);
                (screen.leftSoftKey = new MenuItem(0, 23, this.mainMenu)).action = ((screenId == 3000) ? 3002 : ((screenId == 3001) ? 3003 : 3005));
                // Only screen 3002 gets a right key with action 4; the others go back to mainMenu.
                if (screenId == 3002) {
                    (screen.rightSoftKey = new MenuItem(0, 1, null)).action = 4;
                } else {
                    screen.rightSoftKey = new MenuItem(10, 24, this.mainMenu);
                }
                screen.layout();
                break;
            }
            // Scrolling text screen filled by showTextScreen, with flags 1, alignment 20 and a
            // back key to parent. It is not laid out here; the caller lays it out after adding
            // lines.
            case 2: {
                (screen = new MenuScreen(screenWidth, screenHeight, itemFont, null)).flags = 1;
                screen.alignment = 20;
                screen.rightSoftKey = new MenuItem(10, 14, parent);
                break;
            }
            case 3: {
                screen = this.createScreen(0, parent);
                MenuItem item = null;
                // Each language picture resource is a short byte count followed by that many bytes
                // of image data. Picture i gets action 25 + i, so actions follow languageCodes
                // indices; a language whose picture fails to load gets no entry.
                for (int i = 0; i < GameScreen2.languageCodes.length; ++i) {
                    try {
                        final DataInputStream input;
                        final short size;
                        final byte[] data = new byte[size = (input = new DataInputStream(this.getClass().getResourceAsStream("/b/lp__" + GameScreen2.languageCodes[i]))).readShort()];
                        input.readFully(data);
                        input.close();
                        (item = screen.addImage(0, Image.createImage(data, 0, size), false)).action = 25 + i;
                        item.y = 5;
                    } catch (Exception ex) {
                    }
                }
                // The confirm picture becomes the left soft key.
                try {
                    final DataInputStream okInput;
                    final byte[] okData = new byte[(okInput = new DataInputStream(this.getClass().getResourceAsStream("/b/lpok"))).readShort()];
                    okInput.readFully(okData);
                    okInput.close();
                    item = new MenuItem(4, null, Image.createImage(okData, 0, okData.length));
                    item.style = 0;
                } catch (Exception ex) {
                    System.out.println("language picture read error: lpok");
                }
                screen.leftSoftKey = item;
                screen.layout();
                break;
            }
            // Main menu: the optional entries appear only when loadLanguages set the matching URL.
            // The second argument of addItem is a number that handleAction also switches on; e.g.
            // 7 opens options and 13 shows text section 10. Building it also rebuilds
            // secondaryMenu through case 9.
            case 4: {
                (this.mainMenu = new MenuScreen(screenWidth, screenHeight, itemFont, null)).alignment = 17;
                this.mainMenu.topOffset = (this.mainMenu.lineHeight >> 1) + 8;
                this.mainMenu.addItem(new MenuItem(0, 4), 12);
                this.mainMenu.addItem(new MenuItem(0, 28), 3);
                if (GameScreen2.portalUrl != null) {
                    this.mainMenu.addItem(new MenuItem(0, 41), 18);
                }
                if (GameScreen2.getMoreUrl != null) {
                    this.mainMenu.addItem(new MenuItem(0, -1, GameScreen.textsExtra[0]), 3000);
                }
                if (GameScreen2.visitSiteUrl != null) {
                    this.mainMenu.addItem(new MenuItem(0, -1, GameScreen.textsExtra[1]), 3001);
                }
                this.mainMenu.addItem(new MenuItem(0, 3), 7);
                this.mainMenu.addItem(new MenuItem(0, 7), 13);
                this.mainMenu.addItem(new MenuItem(0, 8), 14);
                this.mainMenu.addItem(new MenuItem(0, 1), 79);
                this.mainMenu.layout();
                this.createScreen(9, null);
                screen = this.mainMenu;
                break;
            }
            case 5: {
                (screen = this.createScreen(0, parent)).addText(3, GameScreen2.texts[30], true);
                screen.leftSoftKey = new MenuItem(0, 23);
                screen.rightSoftKey = new MenuItem(10, 24, parent);
                screen.layout();
                break;
            }
            // Menu shown when the level loop leaves a level. It borrows mainMenu's line height, so
            // mainMenu must exist, and its action 16 resumes the level.
            case 9: {
                (this.secondaryMenu = new MenuScreen(screenWidth, screenHeight, itemFont, null)).alignment = 17;
                this.secondaryMenu.topOffset = (this.mainMenu.lineHeight >> 1) + 8;
                this.secondaryMenu.addItem(new MenuItem(0, 17), 16);
                this.secondaryMenu.addItem(new MenuItem(0, 3), 7);
                this.secondaryMenu.addItem(new MenuItem(0, 7), 13);
                this.secondaryMenu.addItem(new MenuItem(0, 13), 5);
                this.secondaryMenu.layout();
                screen = this.secondaryMenu;
                break;
            }
            // Portal prompt: its left key runs action 19, which opens portalUrl and then destroys
            // the app.
            case 10: {
                (screen = this.createScreen(0, parent)).addText(3, GameScreen2.texts[42], true);
                (screen.leftSoftKey = new MenuItem(0, 23, this.mainMenu)).action = 19;
                screen.rightSoftKey = new MenuItem(10, 24, this.mainMenu);
                screen.layout();
                break;
            }
            // Saved values list. When the first value is 0, a single label (text 33) replaces the
            // list. Otherwise values are listed up to the first 0 or five entries; e.g. {120, 80,
            // 0, 0, 0} gives two labels.
            case 11: {
                final MenuItem title = new MenuItem(2, 28, null);
                (screen = new MenuScreen(screenWidth, screenHeight, itemFont, title)).rightSoftKey = new MenuItem(10, 14, this.mainMenu);
                if (GameScreen2.savedValues[0] == 0) {
                    screen.alignment = 17;
                    screen.topOffset = (this.mainMenu.lineHeight >> 1) + 8;
                    screen.addLabel(2, 33, null);
                } else {
                    screen.alignment = 20;
                    for (int i = 0; i < 5 && GameScreen2.savedValues[i] != 0; ++i) {
                        this.addValueItem(screen, i);
                    }
                }
                screen.layout();
                break;
            }
        }
        // Ids without a case leave screen null, and no id is stamped.
        if (screen != null) {
            screen.id = screenId;
        }
        return screen;
    }

    /**
     * Lists only the number from savedValues[index], as a plain label.
     */
    public final void addValueItem(final MenuScreen screen, final int index) {
        screen.addLabel(2, -1, Integer.toString(GameScreen2.savedValues[index]));
    }

    /**
     * Runs the action of a chosen menu item. On the first call, with seedTime still 0, it stores
     * the current time truncated to int and a new savedSessionId, which saveState then persists.
     * Every call clears Sound.suspended, even when the item is null.
     */
    public void handleAction(final MenuItem item, final MenuScreen parent) {
        if (GameScreen2.seedTime == 0) {
            GameScreen2.seedTime = (int) System.currentTimeMillis();
            GameScreen2.savedSessionId = GMIDlet.randomInt(32);
        }
        Sound.suspended = false;
        if (item == null) {
            return;
        }
        switch (item.action) {
            case 3: {
                this.setScreen(this.createScreen(11, parent));
                return;
            }
            case 4: {
                if (GameScreen2.demoMode) {
                    this.setScreen(this.createScreen(113, parent));
                    return;
                }
                GameScreen2.midlet.exitApp();
                return;
            }
            case 5: {
                this.setScreen(this.createScreen(6, parent));
                return;
            }
            case 6: {
                this.setScreen(this.mainMenu);
                // Returning to the main menu unloads the level, so activeScreen must be set when
                // this action runs.
                GameScreen2.activeScreen.unload();
                GameScreen2.activeScreen = null;
                return;
            }
            case 7: {
                this.setScreen(this.createScreen(7, parent));
                return;
            }
            case 8: {
                // Stores the toggle value in the sound bits; setFlag starts or stops music to
                // match.
                setFlag(3, item.value);
                return;
            }
            case 11: {
                this.saveState();
                return;
            }
            case 13: {
                // A blank screen is shown and painted first, then showTextScreen reads the text
                // resource.
                this.setScreen(this.createScreen(4000, null));
                this.repaintNow();
                this.showTextScreen(10, parent);
                return;
            }
            case 14: {
                // Section 11 also gets a version line and, in demo mode, a DEMO line.
                this.showTextScreen(11, parent);
                return;
            }
            case 16: {
                // null switches paint to the level and resumes it, and loop stage 5 then drives
                // the level.
                this.setScreen(null);
                loopStage = 5;
                Sound.play(1);
                return;
            }
            case 18: {
                this.setScreen(this.createScreen(10, parent));
                return;
            }
            case 20: {
                setFlag(3, 0);
                return;
            }
            case 21: {
                // A soundOnValue of 0 stands for the low-bit value 2.
                setFlag(3, (GameScreen2.soundOnValue == 0) ? 2 : GameScreen2.soundOnValue);
                return;
            }
            case 24: {
                try {
                    // Opens demoUrl, then destroys the app even if the request throws.
                    WrapperMIDlet.getInstance().handlePlatformRequest(GameScreen2.demoUrl);
                } catch (Exception ex) {
                }
                GameScreen2.midlet.destroyApp(true);
                return;
            }
            case 19: {
                this.openUrl(GameScreen2.portalUrl);
                return;
            }
            case 3000: {
                this.setScreen(this.createScreen(3000, parent));
                return;
            }
            case 3001: {
                this.setScreen(this.createScreen(3001, parent));
                return;
            }
            case 3002: {
                this.openUrl(GameScreen2.getMoreUrl);
                return;
            }
            case 3003: {
                this.openUrl(GameScreen2.visitSiteUrl);
                return;
            }
            case 3004: {
                // demoUrl is reloaded for the current language before it is opened.
                this.loadDemoText();
                this.openUrl(GameScreen2.demoUrl);
                return;
            }
            default: {
                break;
            }
            case 79: {
                this.setScreen(this.createScreen(15, parent));
                return;
            }
        }
    }

    /**
     * Stops sound, asks the platform to open the given URL, and destroys the app whether or not
     * the request throws.
     */
    private void openUrl(final String connectionString) {
        Sound.stop();
        try {
            WrapperMIDlet.getInstance().handlePlatformRequest(connectionString);
        } catch (Exception ex) {
        }
        GameScreen2.midlet.destroyApp(true);
    }

    public void onLevelEnd(final boolean won) {
        this.screenState = 2;
    }

    /**
     * A non-null screen becomes currentMenu. Paint switches to menu state 2 when it was in the
     * level, or when it leaves splash state -1 for mainMenu; other states stay unchanged. Showing
     * mainMenu starts music 0 unless sound is suspended. null instead switches paint to the level
     * (state 1) and resumes activeScreen if there is one.
     */
    public final void setScreen(final MenuScreen currentMenu) {
        if (currentMenu != null) {
            this.currentMenu = currentMenu;
            if ((this.screenState == -1 && currentMenu == this.mainMenu) || this.screenState == 1) {
                this.screenState = 2;
            }
            this.currentMenu.show();
            if (currentMenu == this.mainMenu && !Sound.suspended) {
                Sound.play(0);
            }
        } else {
            this.screenState = 1;
            if (GameScreen2.activeScreen != null) {
                GameScreen2.activeScreen.resume();
            }
        }
    }

    /**
     * Returns true once per hide/show cycle. It clears hideTimeMillis so the same hide is handled
     * only once, then polls every 100 ms until showNotify records a show time. Outside a level,
     * sound is marked suspended. Back on a menu with no level, music is scheduled one second after
     * the show; e.g. shown at 5000 ms, the menu loop starts it after 6000 ms.
     */
    public final boolean processPause() {
        // Waits until the canvas is shown again after hideNotify()
        if (this.hideTimeMillis > 0L) {
            this.hideTimeMillis = 0L;
            if (this.screenState != 1) {
                Sound.suspended = true;
            }
            while (this.showTimeMillis <= 0L) {
                synchronized (this.frameLock) {
                    try {
                        this.frameLock.wait(100L);
                    } catch (InterruptedException ex) {
                    }
                }
            }
            if (this.screenState == 2 && GameScreen2.activeScreen == null) {
                this.musicStartTime = this.showTimeMillis + 1000L;
            }
            return true;
        }
        return false;
    }

    /**
     * Set by showNotify and reset to 0 by hideNotify; a positive value means shown.
     */
    public long showTimeMillis;

    /**
     * Set by hideNotify. processPause treats a positive value as a pending hide and resets it to
     * 0.
     */
    public long hideTimeMillis;

    /**
     * Reads a signed short count, then that many modified-UTF strings. A count of 0 gives an empty
     * array, and a negative count throws.
     */
    public static final String[] readStringArray(final DataInputStream input) throws IOException {
        int index = 0;
        final String[] array = new String[input.readShort()];
        final int length = array.length;
        while (index < length) {
            array[index] = input.readUTF();
            ++index;
        }
        return array;
    }

    /**
     * Reads the current language's string table from its text file, then lets loadStrings adjust
     * it. It needs languageCodes and a valid languageIndex. Failures are swallowed, and one that
     * happens after texts is reset to null leaves texts null.
     */
    public static final synchronized void loadTexts() {
        try {
            final DataInputStream dataInputStream = new DataInputStream(GameScreen2.instance.getClass().getResourceAsStream("/b/text__" + GameScreen2.languageCodes[GameScreen2.languageIndex] + ".txt"));
            GameScreen2.texts = null;
            GameScreen2.texts = readStringArray(dataInputStream);
            GameScreen2.instance.loadStrings(dataInputStream);
            dataInputStream.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Reads the language codes from /b/lang and keeps those with a text file. It then reads two
     * app properties, then key/value string pairs. The pair loop exits only through an exception,
     * normally end of stream, so every call ends in the catch, which sets languageIndex to 0 and
     * returns false.
     */
    public final boolean loadLanguages() {
        final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/b/lang"));
        try {
            GameScreen2.languageCodes = readStringArray(dataInputStream);
            GameScreen2.validLanguageCount = 0;
            for (int i = 0; i < GameScreen2.languageCodes.length; ++i) {
                // getResourceAsStream returns null for a missing file, and closing a
                // DataInputStream over null throws NullPointerException, which lands in the catch.
                try {
                    // Keep only languages whose text file exists
                    new DataInputStream(this.getClass().getResourceAsStream("/b/text__" + GameScreen2.languageCodes[i] + ".txt")).close();
                    System.gc();
                } catch (Exception ex) {
                    GameScreen2.languageCodes[i] = null;
                    continue;
                }
                // Valid codes are packed to the front, and slots past validLanguageCount keep
                // earlier values. E.g. {A, B, C} with B missing ends as {A, C, C} with a count of
                // 2.
                GameScreen2.languageCodes[GameScreen2.validLanguageCount++] = GameScreen2.languageCodes[i];
            }
            GameScreen2.visitSiteUrl = WrapperMIDlet.getInstance().handleGetAppProperty("VisitDisneyURL");
            // Blank property values count as absent, so the matching main-menu entries are left
            // out.
            if (GameScreen2.visitSiteUrl != null && GameScreen2.visitSiteUrl.trim().equals("")) {
                GameScreen2.visitSiteUrl = null;
            }
            GameScreen2.getMoreUrl = WrapperMIDlet.getInstance().handleGetAppProperty("GetMoreDisneyURL");
            if (GameScreen2.getMoreUrl != null && GameScreen2.getMoreUrl.trim().equals("")) {
                GameScreen2.getMoreUrl = null;
            }
            // Key/value pairs follow until the end of the stream
            while (true) {
                final String key = dataInputStream.readUTF();
                final String value = dataInputStream.readUTF();
                // Each key is compared on its own, and an unknown key's value is skipped. The demo
                // key turns demoMode on whatever its value is.
                if ("portalURL".equals(key)) {
                    GameScreen2.portalUrl = resolveUrl(value);
                }
                if ("communityURL".equals(key)) {
                    resolveUrl(value);
                }
                if ("demo".equals(key)) {
                    GameScreen2.demoMode = true;
                }
            }
        } catch (Exception ex) {
            GameScreen2.languageIndex = 0;
            return false;
        }
    }

    /**
     * Reads one section of the language text file and shows it as a scrolling screen. The file is
     * a sequence of sections, each a short count followed by that many length-prefixed strings.
     * Earlier sections are skipped by their lengths, so section 10 skips sections 0 to 9; section
     * 0 is the table loadTexts reads. Errors are swallowed.
     */
    private final void showTextScreen(final int section, final MenuScreen parent) {
        this.setScreen(this.createScreen(8, null));
        this.repaintNow();
        try {
            final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/b/text__" + GameScreen2.languageCodes[GameScreen2.languageIndex] + ".txt"));
            final MenuScreen screen = this.createScreen(2, parent);
            for (int i = 0; i < section; ++i) {
                for (short count = dataInputStream.readShort(), j = 0; j < count; ++j) {
                    dataInputStream.skipBytes(dataInputStream.readShort());
                }
            }
            final short lineCount = dataInputStream.readShort();
            // The DEMO line comes before the section's own lines.
            if (GameScreen2.demoMode && section == 11) {
                screen.addText(3, "DEMO", false);
            }
            for (short line = 0; line < lineCount; ++line) {
                screen.addText(3, dataInputStream.readUTF(), true);
            }
            // Section 11 ends with an empty label and a line joining texts[25] with the
            // MIDlet-Version property.
            if (section == 11) {
                screen.addLabel(2, -1, "");
                screen.addLabel(2, -1, GameScreen2.texts[25] + ": " + WrapperMIDlet.getInstance().handleGetAppProperty("MIDlet-Version"));
            }
            dataInputStream.close();
            screen.layout();
            this.setScreen(screen);
        } catch (Exception ex) {
        }
    }

    /**
     * Replaces both arrays with five empty slots, zeros and nulls.
     */
    public static final void initSavedArrays() {
        GameScreen2.savedValues = new int[5];
        GameScreen2.savedTexts = new String[5];
    }

    /**
     * Appends five int/UTF pairs to output, writing a null text as "". It then stores the whole
     * buffer, including anything written before, as the single record of store "b_op": added when
     * the store is empty, otherwise written over record 1. Closing a ByteArrayOutputStream keeps
     * its contents, so toByteArray still returns the data. Store errors are swallowed, and an
     * opened store is closed.
     */
    public static final void writeRecord(final DataOutputStream output, final ByteArrayOutputStream buffer, final boolean close) throws Exception {
        for (int i = 0; i < 5; ++i) {
            output.writeInt(GameScreen2.savedValues[i]);
            if (GameScreen2.savedTexts[i] != null) {
                output.writeUTF(GameScreen2.savedTexts[i]);
            } else {
                output.writeUTF("");
            }
        }
        if (close) {
            buffer.close();
            output.close();
        }
        final byte[] data = buffer.toByteArray();
        RecordStore store = null;
        try {
            if ((store = RecordStore.openRecordStore("b_" + "op", true)).getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception ex) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException ex) {
            }
        }
    }

    /**
     * Returns true when no record could be read; a store that fails to open or read is closed and
     * deleted. Fields are read in the order saveState writes them, with readExtra between the
     * header and the five pairs. If the stream is missing, the first read fails and the saved
     * arrays are reset to empty. If the record is short, header fields already read keep their new
     * values.
     */
    public final boolean loadRecord() {
        boolean missing = true;
        DataInputStream dataInputStream = null;
        RecordStore openRecordStore = null;
        boolean failed = false;
        try {
            openRecordStore = RecordStore.openRecordStore("b_" + "op", false);
            dataInputStream = new DataInputStream(new ByteArrayInputStream(openRecordStore.getRecord(1)));
            missing = false;
        } catch (Exception ex) {
            failed = true;
        } finally {
            if (openRecordStore != null) {
                try {
                    openRecordStore.closeRecordStore();
                } catch (RecordStoreException ex) {
                }
            }
            // An unreadable store is removed
            if (failed) {
                try {
                    RecordStore.deleteRecordStore("b_" + "op");
                } catch (RecordStoreException ex) {
                }
            }
        }
        initSavedArrays();
        try {
            GameScreen2.stateFlags = dataInputStream.readByte();
            GameScreen2.languageIndex = dataInputStream.readByte();
            GameScreen2.startTimeMillis = dataInputStream.readLong();
            GameScreen2.seedTime = dataInputStream.readInt();
            GameScreen2.savedSessionId = dataInputStream.readInt();
            this.readExtra(dataInputStream);
            for (int i = 0; i < 5; ++i) {
                GameScreen2.savedValues[i] = dataInputStream.readInt();
                GameScreen2.savedTexts[i] = dataInputStream.readUTF();
            }
        } catch (Exception ex) {
            initSavedArrays();
        } finally {
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                } catch (IOException ex) {
                }
            }
        }
        return missing;
    }

    /**
     * Writes the header (flags, language, start time, seed, session id), then writeState's data,
     * then the five pairs through writeRecord, which stores the bytes. writeState must write
     * exactly what readExtra reads, or loadRecord misreads the pairs. Failures are swallowed.
     */
    public final void saveState() {
        try {
            final ByteArrayOutputStream byteArrayOutputStream;
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream = new ByteArrayOutputStream(150));
            dataOutputStream.writeByte(GameScreen2.stateFlags);
            dataOutputStream.writeByte(GameScreen2.languageIndex);
            dataOutputStream.writeLong(GameScreen2.startTimeMillis);
            dataOutputStream.writeInt(GameScreen2.seedTime);
            dataOutputStream.writeInt(GameScreen2.savedSessionId);
            this.writeState(dataOutputStream);
            writeRecord(dataOutputStream, byteArrayOutputStream, true);
        } catch (Exception ex) {
        }
    }

    /**
     * Returns 1 if any bit of mask is set in stateFlags, else 0; e.g. flags 6 with mask 3 gives 1.
     */
    public static final int hasFlag(final int mask) {
        return ((mask & GameScreen2.stateFlags) > 0) ? 1 : 0;
    }

    /**
     * For mask 3, the value's own bits go into the sound bits. For any other mask, a non-zero
     * value sets every bit of the mask. E.g. flags 7 with setFlag(3, 2) gives (~3 & 7) | (3 & 2) =
     * 4 | 2 = 6, and setFlag(4, 1) on flags 3 gives 7. Setting sound to 0 stops it; turning it on
     * from fully off starts music 0, but only when no level is active.
     */
    public static final void setFlag(final int mask, final int value) {
        final int wasOff = ((GameScreen2.stateFlags & 0x3) == 0x0) ? 1 : 0;
        int bits = value;
        if (mask != 3 && value != 0) {
            bits = -1;
        }
        GameScreen2.stateFlags = (byte) (((mask ^ 0xFFFFFFFF) & GameScreen2.stateFlags) | (mask & bits));
        if (mask == 3) {
            if (value == 0) {
                Sound.stop();
            } else if (GameScreen2.activeScreen == null && wasOff != 0) {
                Sound.play(0);
            }
        }
    }

    /**
     * Builds and shows the demo notice for the current language. With a demo URL, the left key
     * runs action 24, which opens it and destroys the app; without one, only a back key to
     * mainMenu is given.
     */
    public final void showDemo() {
        final MenuScreen screen;
        (screen = new MenuScreen(screenWidth, screenHeight, itemFont, null)).alignment = 17;
        screen.topOffset = 8 + (this.mainMenu.lineHeight >> 1);
        screen.flags = 1;
        this.loadDemoText();
        screen.addText(3, demoMessage, true);
        if (demoUrl != null) {
            final MenuItem leftKey = new MenuItem(0, 23);
            leftKey.action = 24;
            screen.leftSoftKey = leftKey;
            screen.rightSoftKey = new MenuItem(10, 24, mainMenu);
        } else {
            screen.rightSoftKey = new MenuItem(10, 14, mainMenu);
        }
        screen.layout();
        this.setScreen(screen);
    }

    /**
     * Skips the language list at the start of /b/lang, then scans the rest for demoMsg__ and
     * demoURL__ followed by the lower-cased current language code. Strings are read one at a time,
     * and only a matching key takes the next string as its value. The scan ends at end of stream
     * through the caught exception, and values not found stay null.
     */
    private void loadDemoText() {
        final InputStream resourceAsStream = this.getClass().getResourceAsStream("/b/lang");
        try {
            final DataInputStream dataInputStream;
            readStringArray(dataInputStream = new DataInputStream(resourceAsStream));
            final String messageKey = "demoMsg__" + languageCodes[languageIndex].toLowerCase();
            final String urlKey = "demoURL__" + languageCodes[languageIndex].toLowerCase();
            demoMessage = null;
            demoUrl = null;
            while (true) {
                final String key;
                if (messageKey.equals(key = dataInputStream.readUTF())) {
                    demoMessage = dataInputStream.readUTF();
                }
                if (urlKey.equals(key)) {
                    demoUrl = resolveUrl(dataInputStream.readUTF());
                }
            }
        } catch (Exception ex) {
        } finally {
            try {
                if (resourceAsStream != null) {
                    resourceAsStream.close();
                }
            } catch (Exception ex2) {
            }
        }
    }

    /**
     * Clears repaintPending so the next paint draws, then blocks in serviceRepaints until that
     * paint has run.
     */
    public final void repaintNow() {
        repaintPending = false;
        repaint();
        serviceRepaints();
    }

    // "jad:<property>" or "jad:<property>|<prefix>": the value of an app property,
    // optionally appended url-encoded to the prefix
    private static String resolveUrl(String value) {
        // Values without the jad: prefix pass through unchanged.
        if (!value.startsWith("jad:")) {
            return value;
        }
        final int lastIndex = (value = value.substring(4)).lastIndexOf(124);
        // With no '|', or only blanks after it, the text before the '|' (or all of it) is the
        // property name, and its value is returned as is, possibly null.
        if (lastIndex == -1 || value.substring(lastIndex + 1).trim().length() == 0) {
            final String key = (lastIndex == -1) ? value : value.substring(0, lastIndex);
            return WrapperMIDlet.getInstance().handleGetAppProperty(key);
        }
        final String propertyName = value.substring(0, lastIndex);
        final String prefix = value.substring(lastIndex + 1);
        final String propertyValue = WrapperMIDlet.getInstance().handleGetAppProperty(propertyName);
        if (propertyValue == null) {
            return null;
        }
        // E.g. property value "a b" with prefix "p" gives "p&url=a+b". Results longer than 128
        // characters fall back to the plain property value.
        value = prefix + "&url=" + urlEncode(propertyValue);
        if (value.length() > 128) {
            return propertyValue;
        }
        return value;
    }

    /**
     * Keeps ASCII letters, digits, '-', '_' and '.', turns spaces into '+', and writes every other
     * char as '%' plus its upper-case hex code; e.g. ':' becomes "%3A".
     */
    private static String urlEncode(final String text) {
        final StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < text.length(); ++i) {
            final char ch;
            if ((ch = text.charAt(i)) == ' ') {
                buffer.append("+");
            } else if ((ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z')) {
                buffer.append(ch);
            } else if (ch == '-' || ch == '_' || ch == '.') {
                buffer.append(ch);
            } else {
                buffer.append("%");
                buffer.append(Integer.toHexString(ch).toUpperCase());
            }
        }
        return buffer.toString();
    }
}
