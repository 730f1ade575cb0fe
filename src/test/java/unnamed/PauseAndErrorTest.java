package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import phone.Midlet;

/** Job 18: pause and resume through the Midlet, and the error screen; '0' on it ends the Midlet, so that test runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseAndErrorTest {
    private static int id(String name) throws Exception {
        return Phone.constant(MainGame.class, name);
    }

    /** Holds a key down on the phone's canvas until the Midlet's own loop has acted on it. */
    private static void hold(int key, BooleanSupplier done) throws Exception {
        Midlet.canvas.keyPressed(key);
        // Polls at most 250 × 20 ms = 5 s, then releases the key whether or not done.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        Midlet.canvas.keyReleased(key);
    }

    /** The emulator has no audio line, so the test stands a player in that plays until stopped. */
    private static Player playing() throws Exception {
        // An array, so the handler lambda can change the state.
        final int[] state = {Player.STARTED};
        Player player = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class}, (proxy, method, args) -> {
            if (method.getName().equals("stop")) {
                state[0] = Player.PREFETCHED;
            }
            // Every other method returns null, so only void methods and getState may be called on
            // the proxy; a null for a primitive return throws.
            return method.getName().equals("getState") ? Integer.valueOf(state[0]) : null;
        });
        Field current = SoundPlayer.class.getDeclaredField("current");
        current.setAccessible(true);
        current.set(null, player);
        return player;
    }

    /** MicroEmulator pauses a minimised window with the MIDlet's pauseApp and restores it with its startApp. */
    @Test
    public void aPauseAndResumeFromTheHostLeaveTheLoopTicking() throws Exception {
        Phone.start();
        MIDletAccess host = MIDletBridge.getMIDletAccess(Midlet.instance);
        host.pauseApp();
        assertTrue(Midlet.paused);
        // a busy event thread takes what startApp queues only after startApp has returned
        CountDownLatch returned = new CountDownLatch(1);
        // Blocks the event thread until startApp has returned, so the resume that startApp queues
        // runs after it.
        Midlet.display.callSerially(() -> {
            try {
                returned.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        host.startApp();
        returned.countDown();
        // Time for the event thread to run the queued resume.
        Thread.sleep(600);
        assertFalse("the resume holds once the event thread has run", Midlet.paused);
        // Zeroing the clock shows that any later rise comes from the Midlet's own loop.
        Resources.currentTime = 0;
        Thread.sleep(300);
        assertTrue("the loop ticks again", Resources.currentTime > 0);
        // Pauses again so later tests drive the game alone. The 600 ms lets the loop end its
        // current tick.
        Midlet.pauseGame();
        Thread.sleep(600);
    }

    @Test
    public void pauseStopsTheSoundAndResumeGoesOn() throws Exception {
        Phone.start();
        MainGame game = Phone.game();
        Midlet.resumeGame();
        assertFalse(Midlet.paused);
        int options = id("stateMainMenu");
        hold(Phone.RIGHT, () -> game.currentState == options);
        assertEquals("the loop left the title", id("stateMainMenu"), game.currentState);
        hold(Phone.FIRE, () -> SoundPlayer.loaded);
        assertTrue("sound on loads the sounds", SoundPlayer.loaded);

        Player music = playing();
        Midlet.pauseGame();
        assertTrue(Midlet.paused);
        assertEquals("pause stopped the sound", Player.PREFETCHED, music.getState());
        // the loop ends the tick it is in and then only polls: after that this thread drives the game alone
        Thread.sleep(600);
    }

    @Test
    public void theErrorScreenShowsTheErrorAndZeroExits() throws Exception {
        Phone.start();
        // before the UI sheet is loaded the error is plain system-font text on black
        MainGame early = new MainGame(0, 0, 0, 0);
        AnimatedSprite[] sheet = Resources.sprites;
        // Restored right after handleError, so only that call sees no sheet.
        Resources.sprites = null;
        early.handleError(new RuntimeException("early"));
        Resources.sprites = sheet;
        early.tick();
        assertEquals(id("stateError"), early.currentState);
        assertNull(Phone.get(early, "errorPanel"));
        assertTrue(Phone.get(early, "errorText").toString().endsWith("press [0] to exit"));
        // The top 20 rows of the 240-pixel-wide screen.
        int[] pixels = new int[240 * 20];
        Phone.paint(early).getRGB(pixels, 0, 240, 0, 0, 240, 20);
        int lit = 0;
        for (int i = 0; i < pixels.length; i++) {
            lit += (pixels[i] & 0xffffff) != 0 ? 1 : 0;
        }
        // Some pixels lit, but fewer than half: text on a black ground.
        assertTrue("text on black", lit > 0 && lit < pixels.length / 2);

        // later on the Midlet's game: a panel, kept for a second error; only '0' exits
        MainGame game = Phone.game();
        game.handleError(new IllegalStateException("late"));
        Object panel = Phone.get(game, "errorPanel");
        assertNotNull(panel);
        game.tick();
        Phone.paint(game);
        game.handleError(new IllegalStateException("later"));
        assertSame(panel, Phone.get(game, "errorPanel"));
        Phone.press(game, Phone.FIRE);
        assertTrue(Midlet.running);
        // 48 is the key code of '0'.
        Phone.press(game, 48);
        assertFalse(Midlet.running);
        ((Thread) Phone.get(Midlet.instance, "gameThread")).join(5000);
    }
}
