import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Plays the host's part in-process: MicroEmulator 2.0.1's own classes run CreepIs, with the
 * record store in memory and every repaint painted on an offscreen image, so that GameCanvas.paint
 * really runs. One phone at a time, since the game keeps its state in statics.
 */
class Phone implements MicroEmulator, EmulatorContext, DisplayComponent {
    static {
        System.setProperty("java.awt.headless", "true");
    }

    final RecordStoreManager store;
    final CreepIs midlet;
    volatile boolean destroyed;
    private final J2SEDeviceDisplay display = new J2SEDeviceDisplay(this);
    private final J2SEFontManager fonts = new J2SEFontManager();
    private final J2SEInputMethod input = new J2SEInputMethod();
    private final BufferedImage screen;

    static Phone start() {
        return new Phone(new MemoryRecordStoreManager());
    }

    /** Starts the MIDlet on the given record store, as the emulator does. */
    Phone(RecordStoreManager store) {
        this.store = store;
        MIDletBridge.setMicroEmulator(this);
        J2SEDevice device = new J2SEDevice();
        device.init(this);
        DeviceFactory.setDevice(device);
        screen = new BufferedImage(display.getFullWidth(), display.getFullHeight(), BufferedImage.TYPE_INT_RGB);
        MIDletContext context = new MIDletContext();
        MIDletBridge.setThreadMIDletContext(context);
        midlet = new CreepIs();
        MIDletBridge.registerMIDletContext(context);
        MIDletBridge.setCurrentMIDlet(midlet);
        midlet.startApp();
    }

    /** A second start of the game on this phone's record store, once this one has ended. */
    Phone restart() {
        assertTrue("the first run ended", destroyed);
        return new Phone(store);
    }

    GameCanvas canvas() {
        return (GameCanvas) Display.getDisplay(midlet).getCurrent();
    }

    int code(int action) {
        return canvas().getKeyCode(action);
    }

    void hold(int action) {
        canvas().keyPressed(code(action));
    }

    void release(int action) {
        canvas().keyReleased(code(action));
    }

    /** One press and release, seen by the game loop before this returns. */
    void press(int action) {
        int keyCode = code(action);
        betweenFrames(() -> {
            canvas().keyPressed(keyCode);
            canvas().keyReleased(keyCode);
        });
        waitFor("the key was taken", () -> !EventCounters.counted);
    }

    /** The right soft key, held until the loop has left the game for the main menu. */
    void softKey() {
        betweenFrames(() -> canvas().keyPressed(-7));
        waitForState(4);
        canvas().keyReleased(-7);
    }

    /** GameCanvas.state: 3 language, 4 menu, 5 new game, 6 records, 7 help, 8 options, 9 about. */
    static int state() {
        return field("state");
    }

    /** A private int of GameCanvas, such as menuCursor or recordIndex. */
    static int field(String name) {
        return ((Integer) read(GameCanvas.class, name)).intValue();
    }

    static Object read(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting until " + what + " in state " + state());
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the state and for the loop to finish its frame, so no key lands mid-frame. */
    void waitForState(int state) {
        waitFor("state " + state, () -> state() == state && sleeping());
    }

    static boolean sleeping() {
        return ((Thread) read(GameCanvas.class, "thread")).getState() == Thread.State.TIMED_WAITING;
    }

    /** Skips the logo and the splash; a first start then shows the language choice. */
    Phone pastSplash() {
        waitFor("the logo is up", () -> state() == 1 && read(GameCanvas.class, "splashImage") != null);
        press(Canvas.FIRE);
        waitForState(2);
        press(Canvas.FIRE);
        waitFor("a menu", () -> (state() == 3 || state() == 4) && sleeping());
        return this;
    }

    /** A first start, past the language choice to the main menu. */
    static Phone atMenu() {
        Phone phone = start().pastSplash();
        phone.press(Canvas.FIRE);
        phone.waitForState(4);
        return phone;
    }

    /** Picks main-menu entry mi as GameCanvas numbers them (0 resume ... 6 exit). */
    void menu(int mi) {
        point(mi);
        press(Canvas.FIRE);
    }

    private void point(int mi) {
        waitForState(4);
        int row = GameCanvas.hasResume ? mi : mi - 1;
        step(Canvas.DOWN, "menuCursor", row, 7);
    }

    /** From the main menu, starts game type 0..3 at the given level on the new-game screen. */
    void newGame(int type, int level) {
        menu(1);
        waitForState(5);
        step(Canvas.UP, "optionCursor", 0, 4);
        step(Canvas.RIGHT, "modeToggle", type, 4);
        press(Canvas.DOWN);
        step(Canvas.RIGHT, "selectedValue", level, 12);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        waitForState(10 + type);
    }

    /** Presses the key until the field holds the value, at most count times. */
    private void step(int action, String name, int value, int count) {
        for (int i = 0; i < count && field(name) != value; i++) {
            press(action);
        }
        assertEquals(name, value, field(name));
    }

    /** Runs a change to the game's state between two frames of its loop. */
    static void betweenFrames(Runnable change) {
        waitFor("the loop sleeps", Phone::sleeping);
        change.run();
    }

    /** The two keys that close a game over, once it takes keys again. */
    void closeGameOver() {
        waitFor("the game is over", () -> !GameCanvas.hasResume);
        waitFor("keys are taken again", () -> !EventCounters.countingDisabled);
        press(Canvas.FIRE);
        press(Canvas.FIRE);
    }

    /** Closes a game over that set a record, and checks the records screen shows it on top. */
    void recordShown(int table, int[] records, int level, int score) {
        closeGameOver();
        waitForState(6);
        assertEquals(table, field("recordIndex"));
        assertEquals(level, records[0]);
        assertEquals(score, records[1]);
    }

    /** Holds DOWN for two forced steps or more, each of which adds the level to the score. */
    void forceSteps(IntSupplier row, IntSupplier score, int level) {
        int[] before = new int[2];
        betweenFrames(() -> {
            before[0] = row.getAsInt();
            before[1] = score.getAsInt();
            hold(Canvas.DOWN);
        });
        waitFor("forced steps", () -> row.getAsInt() <= before[0] - 2);
        betweenFrames(() -> {
            assertEquals(before[1] + level * (before[0] - row.getAsInt()), score.getAsInt());
            release(Canvas.DOWN);
        });
    }

    /** Leaves through the menu's Exit, which ends the loop before it takes the key. */
    void exit() {
        point(6);
        canvas().keyPressed(code(Canvas.FIRE));
        ended();
    }

    void destroy() {
        if (!destroyed) {
            midlet.destroyApp(true);
        }
        ended();
    }

    private void ended() {
        waitFor("the MIDlet is destroyed", () -> destroyed);
        waitFor("the game thread ends", () -> !((Thread) read(GameCanvas.class, "thread")).isAlive());
    }

    public RecordStoreManager getRecordStoreManager() {
        return store;
    }

    public String getAppProperty(String key) {
        return null;
    }

    public void notifyDestroyed(MIDletContext context) {
        destroyed = true;
    }

    public void destroyMIDletContext(MIDletContext context) {
    }

    public boolean platformRequest(String url) {
        return false;
    }

    public DisplayComponent getDisplayComponent() {
        return this;
    }

    public InputMethod getDeviceInputMethod() {
        return input;
    }

    public DeviceDisplay getDeviceDisplay() {
        return display;
    }

    public FontManager getDeviceFontManager() {
        return fonts;
    }

    public void addDisplayRepaintListener(DisplayRepaintListener listener) {
    }

    public void removeDisplayRepaintListener(DisplayRepaintListener listener) {
    }

    public MutableImage getDisplayImage() {
        return null;
    }

    public void repaintRequest(int x, int y, int width, int height) {
        Graphics g = screen.getGraphics();
        display.paintDisplayable(g, x, y, width, height);
        g.dispose();
    }
}
