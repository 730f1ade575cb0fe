/*
 * Checks that the packaged English text table agrees with the int constants of Theme and
 * GameResources, then checks how WrappedText wraps a price glued to an image. The first test
 * decodes the table into an array indexed by text id. It then requires every public final int of
 * the two holders to have an id in range, an id no other constant uses, and a table entry equal to
 * its own qualified name.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** Every label is a text id of the two holders, read from the packaged table. */
public class TextTableTest {
    @Test
    public void theHoldersAndThePackagedTableAgree() throws Exception {
        DataInputStream in = new DataInputStream(new XorInputStream(getClass().getResourceAsStream("/res/lang_en.bin"), (byte) 97));
        // The table is a short count followed by that many readUTF strings, so the array index is
        // the text id.
        String[] table = new String[in.readShort()];
        for (int i = 0; i < table.length; i++) {
            table[i] = in.readUTF();
        }
        // Entry 764 must hold the literal "text 764", which needs at least 765 entries.
        assertTrue("the literal ids run to 764", table.length >= 765);
        assertEquals("text 764", table[764]);

        Map<Integer, String> ids = new HashMap<Integer, String>();
        for (Class<?> holder : new Class<?>[] {Theme.class, GameResources.class}) {
            for (Field field : holder.getFields()) {
                // Only public final int fields count, and getInt(null) below needs them static.
                if (field.getType() == int.class && Modifier.isFinal(field.getModifiers())) {
                    String name = holder.getSimpleName() + "." + field.getName();
                    int id = field.getInt(null);
                    assertTrue(name + " stays clear of the literal ids", id > 0 && id < 732);
                    // put returns the name already stored under that id, so a non-null result
                    // means two constants share one id.
                    assertNull(name + " shares its id", ids.put(id, name));
                    // A constant Theme.x with id n needs table[n] to be exactly "Theme.x".
                    assertEquals(name, table[id]);
                }
            }
        }
        // the grades are five ids in a row
        for (int k = 1; k <= 4; k++) {
            // No constant may claim gradeTextBase+1 to +4, leaving those ids to the grades that
            // follow the base.
            assertNull(ids.get(Theme.gradeTextBase + k));
        }
        assertTrue(Theme.soundNames.length >= 4);
    }

    /** A price glued to its coin icon, wider than the line: the icon goes whole to the next line. */
    @Test
    public void anImageOverflowingAWordGoesWholeToTheNextLine() throws Exception {
        Phone.start();
        WrappedText price = new WrappedText(Resources.systemFont, "100&6", "purse.bin");
        // The line is one pixel wider than "100" alone, so the digits fit but the image after them
        // does not. The second line's first values, 3 and 4, show it starts past the three digits.
        price.layout(new WrappedText(Resources.systemFont, "100").getLineWidth(0) + 1);
        assertEquals(2, price.lines.length);
        assertEquals(3, price.lines[1][0]);
        assertEquals(4, price.lines[1][1]);
    }
}
