package com.jalrorel.game.revival2;

/**
 * MIDP Canvas: AppCtrl.midletview sends it keys and touches and paints it.
 */
public abstract class GameCanvas extends ViewBase {
    public abstract void paint(Graphics g);

    protected void keyPressed(int keyCode) {
    }

    protected void keyReleased(int keyCode) {
    }

    protected void pointerPressed(int x, int y) {
    }

    protected void pointerReleased(int x, int y) {
    }

    protected void pointerDragged(int x, int y) {
    }

    // MIDP repaint; the view paints at once, so it also serves as serviceRepaints.
    public final void requestRepaint() {
        AppCtrl.midletview.repaintCanvas();
    }

    // MIDP getGameAction for the D-pad codes of GameSurfaceView.keyMap: UP 1, DOWN 6, LEFT 2,
    // RIGHT 5, FIRE 8; 0 for any other key.
    public final int gameActionOf(int keyCode) {
        switch (keyCode) {
            case -59: return 1;
            case -60: return 6;
            case -61: return 2;
            case -62: return 5;
            case -26: return 8;
            default: return 0;
        }
    }

    // MIDP showNotify: this canvas becomes what the view paints.
    final void show() {
        AppCtrl.midletview.setCanvas(this);
    }

    // MIDP hideNotify: nothing to let go of.
    final void hide() {
    }
}
