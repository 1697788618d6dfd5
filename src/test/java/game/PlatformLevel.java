package game;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import wrapper.Host;

/** Starts the platform game as platform.jad does and takes a new profile into a level by keys. */
final class PlatformLevel {
    /**
     * Key codes as the display receives them.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

    private PlatformLevel() {
    }

    static GameCanvas game() {
        return GameCanvas.getInstance();
    }

    static Monkey profile() {
        return game().currentProfile();
    }

    static void until(Host.Condition condition) throws InterruptedException {
        assertTrue("timed out", Host.waitFor(condition));
    }

    static boolean in(int state, int sub) {
        // Settled in state: no change pending (nextState -1); a negative sub matches any subState.
        return GameCanvas.lastState == state && GameCanvas.nextState == -1 && (sub < 0 || GameCanvas.subState == sub);
    }

    /**
     * A null target reads a static field.
     */
    static Object get(Class<?> owner, Object target, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    static void set(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        // Static fields only: the target is null.
        field.set(null, value);
    }

    static boolean settled() {
        try {
            Method animating = GameCanvas.class.getDeclaredMethod("isMenuAnimating");
            animating.setAccessible(true);
            // keysHit 0 means no key is waiting to be taken.
            return !((Boolean) animating.invoke(game())) && (Integer) get(BaseCanvas.class, null, "keysHit") == 0;
        } catch (Exception e) {
            // Unchecked, so this can serve as a Condition.
            throw new RuntimeException(e);
        }
    }

    /** Presses a key once the panels are still, and waits until the game has taken it. */
    static void press(int key) throws InterruptedException {
        until(PlatformLevel::settled);
        Host.press(key);
        until(PlatformLevel::settled);
        // Gives the taken key time to have its effect.
        Thread.sleep(130);
    }

    /** Holds a key until the condition holds. */
    static void hold(int key, Host.Condition condition) throws InterruptedException {
        Host.display().keyPressed(key);
        try {
            until(condition);
        } finally {
            // Released even on a timeout, so a held key does not carry into later tests.
            Host.display().keyReleased(key);
        }
        Thread.sleep(130);
    }

    /** Holds a key for this long. */
    static void holdFor(int key, long ms) throws InterruptedException {
        Host.display().keyPressed(key);
        Thread.sleep(ms);
        Host.display().keyReleased(key);
        Thread.sleep(130);
    }

    /**
     * Starts the program, answers the sound prompt, makes a profile (easy controls off) and opens
     * level select.
     */
    static void toLevelSelect() throws InterruptedException {
        Host.start("platform.jad");
        // null until the canvas exists.
        until(() -> game() != null && in(3, -1));
        press(RSK);
        until(() -> in(2, -1));
        press(FIRE);
        until(() -> in(107, -1));
        press(FIRE);
        press(LSK);
        until(() -> in(108, -1));
        press(FIRE);
        until(() -> in(110, -1));
        // The second choice, easy controls off.
        press(DOWN);
        press(FIRE);
        until(() -> in(100, -1));
        press(FIRE);
        until(() -> in(101, -1));
    }

    /** From level select, starts the level shown (the tutorial through its scene) and waits for play. */
    static void startShown() throws InterruptedException {
        press(FIRE);
        // Index 0 is the tutorial, which passes through its scene (state 116).
        if (GameCanvas.selectedIndex == 0) {
            until(() -> in(116, -1));
            press(FIRE);
        }
        playing();
    }

    /** Waits for the level to play, its start-of-level hint (if any) confirmed. */
    static void playing() throws InterruptedException {
        // 24 is a start-of-level hint waiting; the player must not be busy.
        until(() -> in(130, -1) && (GameCanvas.subState == 21 || GameCanvas.subState == 24)
                && GameCanvas.player != null && !GameCanvas.player.isBusy());
        // Gives a hint time to show before subState is read again.
        Thread.sleep(200);
        if (GameCanvas.subState == 24) {
            press(FIRE);
        }
        until(() -> in(130, 21));
    }

    /** The first live sprite of this kind. */
    static Sprite find(int kind) {
        // null when none is alive.
        for (int i = 0; i < GameCanvas.entities.size(); i++) {
            Sprite sprite = (Sprite) GameCanvas.entities.elementAt(i);
            if (sprite.kind == kind && sprite.alive) {
                return sprite;
            }
        }
        return null;
    }

    /** Puts the player beside the sprite, on its tier, and walks into it. */
    static void walkInto(Sprite target) throws InterruptedException {
        Sprite player = GameCanvas.player;
        // The game thread moves the player meanwhile, so the place is checked and set again.
        for (int i = 0; i < 5 && (player.posX != target.posX - 16 || player.tier != target.tier); i++) {
            // 16 pixels left of the target, on its tier.
            player.placeAt(target.posX - 16, target.posY, target.tier);
            Thread.sleep(150);
        }
        // Stops at the first of: word taken, play left, or 12 pixels past the target.
        hold(RIGHT, () -> !target.alive || GameCanvas.subState != 21 || GameCanvas.player.posX > target.posX + 12);
    }

    /** The profile as record 4 of the store holds it. */
    static Monkey saved() throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(BaseCanvas.readRecord(4)));
        // The active index, then one more byte, then the profiles in order.
        int active = in.readByte();
        in.readByte();
        Monkey monkey = null;
        // Reading through the active index leaves that profile: active 2 returns the third.
        for (int i = 0; i <= active; i++) {
            monkey = new Monkey(SaveStore.wordCount());
            monkey.read(in, SaveStore.wordCount());
        }
        return monkey;
    }
}
