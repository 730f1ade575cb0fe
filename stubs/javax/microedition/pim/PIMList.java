/*
 * Stand-in for JSR-75 PIM (javax.microedition.pim): a list of items, here the address book that
 * PIM reads from the plain text file named by the system property "pim.contacts". Not part of the
 * MIDlet jar; only the members the game calls.
 */
package javax.microedition.pim;

import java.util.Enumeration;

/**
 * In JSR-75, items() and close() throw PIMException; here they declare none.
 */
public interface PIMList {
    Enumeration items();

    void close();
}
