/*
 * Holds a menu name and pause and dirty flags behind getters. startGame logs event 338, creates a
 * GameView and passes it to DisplayManager.setDisplayable.
 */
package com.jalrorel.game.revival2;

final class MenuState {
    private GameView screen;
    private String name = null;
    private Helpers buffer = new Helpers();
    private Helpers backBuffer = new Helpers();
    private boolean paused = false;
    private boolean dirty = false;

    public final String getName() {
        return name;
    }

    public final boolean isPaused() {
        return paused;
    }

    public final boolean isDirty() {
        return dirty;
    }

    public final void startGame() {
        Util.logEvent((short) 338);
        screen = new GameView();
        DisplayManager.getInstance();
        DisplayManager.setDisplayable(screen);
    }
}
