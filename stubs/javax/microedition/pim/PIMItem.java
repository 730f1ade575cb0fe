/*
 * Stand-in for JSR-75 PIM (javax.microedition.pim): one item of a list, here a line of the plain
 * text file named by the system property "pim.contacts" (see PIM). Not part of the MIDlet jar;
 * only the members the game calls.
 */
package javax.microedition.pim;

public interface PIMItem {
    /** The number of values the field holds (0 when it has none). */
    int countValues(int field);

    /** The string array value at index of the field (the contact's name). */
    String[] getStringArray(int field, int index);

    /** The string value at index of the field (a phone number). */
    String getString(int field, int index);
}
