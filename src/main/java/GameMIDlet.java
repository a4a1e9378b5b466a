/*
 * Ties the MIDlet lifecycle to one RaceCanvas: startApp creates it, starts its thread and shows
 * it; pauseApp stops the thread; destroyApp calls saveSmsState before exiting.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// GameMIDlet.java - 主MIDlet类
public final class GameMIDlet extends MIDlet {
    public Display display = null;
    private RaceCanvas game = null;

    protected final void startApp() {
        display = Display.getDisplay(this);
        try {
            // The canvas is created only on the first start, so a resume after pauseApp reuses it
            // and its game state.
            if (game == null)
                game = new RaceCanvas(this);
            game.startThread();
            display.setCurrent(game);
            return;
        } catch (Exception e) {
            return;
        }
    }

    protected final void pauseApp() {
        game.stopThread();
    }

    protected final synchronized void destroyApp(boolean unconditional) {
        if (game != null)
            game.saveSmsState();
        exitGame();
    }
    
    public final void exitGame() {
        notifyDestroyed();
    }
}
