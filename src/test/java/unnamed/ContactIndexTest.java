/*
 * Tests ContactIndex with string keys, checking replacement, growth past the given capacity, order
 * and a reset size, and with int keys, checking the answer for a missing key.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The .ini readers, the contact list and the cloakroom and shop tables rest on this table. */
public class ContactIndexTest {
    @Test
    public void objectKeysReplaceGrowPastTheCapacityAndEmptyOnSizeZero() {
        // Capacity 2 is passed by the third key; putting res_key again replaces its value, so the
        // size is 3 and keys keep their insertion order.
        ContactIndex index = new ContactIndex((byte) 5, (byte) 5, 2);
        index.put("res_key", "97");
        index.put("localized", "en");
        index.put("extra", "x");
        index.put("res_key", "5");
        assertEquals(3, index.size);
        assertEquals("5", index.get("res_key"));
        assertEquals("localized", index.keys()[1]);
        assertNull(index.get("missing"));
        // Setting size to 0 by hand is enough to make every lookup miss.
        index.size = 0;
        assertNull(index.get("res_key"));
    }

    @Test
    public void intKeysAnswerMinusOneWhenAbsent() {
        ContactIndex index = new ContactIndex((byte) 3, (byte) 3, 1);
        index.put(59, 0);
        index.put(4, 7);
        assertEquals(0, index.get(59));
        assertEquals(7, index.get(4));
        // A missing int key answers -1 rather than failing.
        assertEquals(-1, index.get(2));
    }
}
