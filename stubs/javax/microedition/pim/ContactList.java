/*
 * Stand-in for JSR-75 PIM (javax.microedition.pim): the contact list, read from the plain text
 * file named by the system property "pim.contacts" (see PIM). Not part of the MIDlet jar.
 */
package javax.microedition.pim;

/**
 * No members, unlike JSR-75's ContactList with createContact and removeContact.
 */
public interface ContactList extends PIMList {
}
