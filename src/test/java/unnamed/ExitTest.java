/*
 * Starts the Midlet, turns sound on from the title, then walks the exit prompt. The first softkey2
 * opens the confirm popup, the second dismisses it, and softkey2 followed by FIRE confirms. After
 * that the Midlet stops running, its loop thread ends and the sounds are released. The saved
 * record is then read back to check the exit time and sound settings.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import phone.Midlet;

/** Job 18's exit: it asks first, saves and ends the Midlet, whose loop thread then stops and destroyApp runs. */
public class ExitTest {
    private static void key(ScreenBase screen, int key) {
        Resources.currentTime += 300;
        Phone.press(screen, key);
    }

    @Test
    public void exitAsksThenSavesAndEndsTheMidlet() throws Exception {
        Phone.start();
        MainGame game = Phone.game();
        Thread loop = (Thread) Phone.get(Midlet.instance, "gameThread");
        // RIGHT then FIRE on the title chooses sound on, which loads the sounds.
        Phone.press(game, Phone.RIGHT);
        Phone.press(game, Phone.FIRE);
        assertTrue("sound on loads the sounds", SoundPlayer.loaded);

        ScrollList menu = (ScrollList) Phone.get(game, "menuPanel");
        key(game, Settings.softkey2);
        assertNotNull("exit asks", menu.popup);
        key(game, Settings.softkey2);
        assertNull(menu.popup);
        assertTrue(Midlet.running);
        key(game, Settings.softkey2);
        key(game, Phone.FIRE);
        // Taken right after the confirming press, since the save stores the clock at exit.
        long exitTime = Resources.currentTime;
        assertFalse(Midlet.running);
        loop.join(5000);
        assertFalse("the loop thread ended", loop.isAlive());
        assertFalse("destroyApp released the sounds", SoundPlayer.loaded);

        // the record was written at the exit, with the sound turned on since the start
        RecordStore store = RecordStore.openRecordStore("game", false);
        // The record is stored xor-coded with Settings.resKey and is decoded on the fly.
        DataInputStream in = new DataInputStream(new XorInputStream(new ByteArrayInputStream(store.getRecord(1)), Settings.resKey));
        store.closeRecordStore();
        // Skips 8 bytes, then a count byte and that many UTF strings, then four one-byte fields,
        // which reaches the save time, volume and sound flag.
        in.skipBytes(8);
        for (int n = in.readByte(); n > 0; n--) {
            in.readUTF();
        }
        in.skipBytes(4); // version, language, intro, survey
        assertEquals("save time", exitTime, in.readLong());
        assertEquals("the prompt's volume", 2, in.readInt());
        assertTrue("sound", in.readBoolean());
    }
}
