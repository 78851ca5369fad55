/*
 * MIDlet entry point: it shows one GameCanvas, sets the public paused flag as the platform pauses
 * and starts it, and stops the canvas before reporting destruction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CreepIs extends MIDlet {
    public boolean paused = true;

    private GameCanvas gameCanvas;

    public CreepIs() {
        gameCanvas = new GameCanvas(this);
    }

    public void startApp() {
        Display.getDisplay(this).setCurrent(gameCanvas);
        paused = false;
    }

    public void pauseApp() {
        paused = true;
    }

    public void destroyApp(boolean unconditional) {
        gameCanvas.stop();
        notifyDestroyed();
    }
}
