package unnamed;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

import phone.Midlet;

/**
 * The phone the tests run on: MicroEmulator's headless device starts phone.Midlet in this JVM
 * (memory RMS, JSR-75 files under ${user.home}/.microemulator/filesystem, 240x320, the game's classes on
 * the system class loader). Once the Midlet's own loop
 * has read the packaged settings, texts and UI sheets and shows the title, the loop is paused, so
 * each test drives the screens on its own thread and moves the game clock itself.
 */
final class Phone {
    /**
     * MIDP's key codes for the digits 5, 2, 8, 4 and 6, which are the digits' character codes.
     */
    static final int FIRE = 53, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54;

    private static boolean started;

    private Phone() {
    }

    static synchronized void start() throws Exception {
        // One Midlet per JVM: every test class shares it, and later calls return at once.
        if (started) {
            return;
        }
        // Set before the emulator starts, so AWT needs no display.
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem",
            "--resizableDevice", "240", "320", "phone.Midlet"});
        MainGame game = (MainGame) field(Midlet.class, "game").get(null);
        int title = constant(MainGame.class, "stateTitle");
        // At most 30 s of real time for the title.
        long end = System.currentTimeMillis() + 30000;
        while (game.currentState != title) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the game did not reach its title screen");
            }
            Thread.sleep(20);
        }
        // The loop ends the tick it is in during the 600 ms. After that only the test's thread
        // ticks the game.
        Midlet.pauseGame();
        Thread.sleep(600);
        started = true;
    }

    /** The Midlet's own MainGame, at its title screen after start(). */
    static MainGame game() throws Exception {
        return (MainGame) field(Midlet.class, "game").get(null);
    }

    /**
     * Leaves the title with sound off and picks the main menu's first row, which starts a new game,
     * then ticks the scene until its room is loaded. Returns the scene.
     */
    static ApartmentScene newGame() throws Exception {
        start();
        MainGame game = game();
        press(game, RIGHT);
        // The right softkey, held for one tick, answers no to the sound prompt.
        KeyState.setKey(Settings.softkey2, true);
        game.tick();
        KeyState.setKey(Settings.softkey2, false);
        game.tick();
        press(game, FIRE);
        ApartmentScene scene = (ApartmentScene) get(game, "apartmentScene");
        int main = ((Number) get(scene, "stateMain")).intValue();
        for (int i = 0; i < 500 && scene.currentState != main; i++) {
            run(game, 1, 100);
        }
        if (scene.currentState != main) {
            throw new IllegalStateException("the new game did not load its room");
        }
        return scene;
    }

    /** A private static final number of a game class, such as a state or action id. */
    static int constant(Class<?> owner, String name) throws Exception {
        return ((Number) field(owner, name).get(null)).intValue();
    }

    static Object get(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so fields a superclass declares
        // are not found.
        return field(owner.getClass(), name).get(owner);
    }

    private static Field field(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Presses a key for one tick of the screen, as the loop would see it, then releases it. */
    static void press(ScreenBase screen, int key) {
        KeyState.setKey(key, true);
        // One tick with the key down and one with it up, so screens that act on the press and
        // screens that act on the release both see it.
        screen.tick();
        KeyState.setKey(key, false);
        screen.tick();
    }

    /** Ticks the screen n times, the game clock moving on by step ms before each tick. */
    static void run(ScreenBase screen, int n, long step) {
        for (int i = 0; i < n; i++) {
            Resources.currentTime += step;
            screen.tick();
        }
    }

    /** An int field of a game object, such as one of a screen's private state or action ids. */
    static int id(Object owner, String name) throws Exception {
        return ((Number) get(owner, name)).intValue();
    }

    /**
     * Ticks as the Midlet's loop does, at most n times, until done: the clock moves on by step ms,
     * and a dirty screen is painted (painting moves the animations on).
     */
    static boolean until(ScreenBase screen, long step, int n, BooleanSupplier done) {
        Graphics g = Image.createImage(240, 320).getGraphics();
        for (int i = 0; i < n && !done.getAsBoolean(); i++) {
            run(screen, 1, step);
            // Only a dirty screen is painted, as the canvas does.
            if (screen.isDirty()) {
                screen.render(g);
            }
        }
        return done.getAsBoolean();
    }

    /** A key for one tick, the notices on the screen read and closed before and after it. */
    static void key(ScreenBase screen, int key) {
        closeNotices(screen);
        Resources.currentTime += 300;
        press(screen, key);
        closeNotices(screen);
    }

    /** Reads and closes the notices on the screen, 300 ms apart (a list takes a quicker key as a repeat). */
    static void closeNotices(ScreenBase screen) {
        // At most 20 notices, so a notice that never closes cannot hang a test.
        for (int i = 0; i < 20 && ApartmentScene.giftActive; i++) {
            Resources.currentTime += 300;
            press(screen, FIRE);
        }
    }

    /** A tap on a room object, as on a touch screen: the cursor follows the finger and the object's action runs. */
    static void tap(ScreenBase screen, ItemEntry object) {
        closeNotices(screen);
        // Press and release each get a tick of their own, 100 ms apart, at the sprite's position.
        KeyState.setPointerPress(object.sprite.x, object.sprite.y);
        run(screen, 1, 100);
        KeyState.setPointerRelease(object.sprite.x, object.sprite.y);
        run(screen, 1, 100);
        closeNotices(screen);
    }

    /** The scene shows its room, past the tick that enters it. */
    static boolean inMain(ApartmentScene scene) {
        try {
            // The room counts only once the tick that enters it has cleared transitionPending.
            return scene.currentState == id(scene, "stateMain") && !scene.transitionPending;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Paints the screen as the canvas does, into an image of the phone's size. */
    static Image paint(SpriteBase screen) {
        Image image = Image.createImage(240, 320);
        Graphics g = image.getGraphics();
        screen.render(g);
        return image;
    }
}
