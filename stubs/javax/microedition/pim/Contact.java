/*
 * Stand-in for JSR-75 PIM (javax.microedition.pim): a contact, read from a line of the plain text
 * file named by the system property "pim.contacts" (see PIM). Not part of the MIDlet jar.
 */
package javax.microedition.pim;

/**
 * Declares none of the JSR-75 field constants such as NAME and TEL.
 */
public interface Contact extends PIMItem {
}
