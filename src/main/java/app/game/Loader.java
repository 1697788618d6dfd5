package app.game;

/**
 * The start hook that onSetup calls with the canvas class once the menus are ready. The game
 * reads all its resources itself, so there is nothing left to load here.
 */
public final class Loader {

    /**
     * Calling it has no effect, however often; owner is not read.
     */
    public static void init(Class owner) {
    }
}
