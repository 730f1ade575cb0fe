/*
 * Stand-in for JSR-75 PIM (javax.microedition.pim), for running the game in MicroEmulator, which
 * has no PIM package. It is not part of the MIDlet jar: it goes on the emulator's classpath. It
 * reads the address book from a plain text file named by the system property "pim.contacts" (one
 * contact a line, UTF-8: the name, then its phone numbers, separated by ';'). Without the property,
 * or when the file cannot be read, the address book is empty. It has only the members the game
 * calls.
 */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

public abstract class PIM {
    private static PIM instance = null;

    protected PIM() {
    }

    public static synchronized PIM getInstance() {
        if (instance == null) {
            instance = new FilePIM();
        }
        return instance;
    }

    /** Only the contact list exists here; the list is read-only whatever the mode asks. */
    public abstract PIMList openPIMList(int pimListType, int mode);

    private static final class FilePIM extends PIM {
        /**
         * Returns the contact list whatever type or mode is given; JSR-75 opens the list of that
         * type and can throw PIMException.
         */
        public PIMList openPIMList(int pimListType, int mode) {
            Vector contacts = new Vector();
            String path = System.getProperty("pim.contacts");
            if (path != null) {
                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        contacts.addElement(new FileContact(line));
                    }
                } catch (IOException e) {
                    contacts.removeAllElements();
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
            return new FileContactList(contacts);
        }
    }

    private static final class FileContactList implements ContactList {
        private Vector contacts;

        FileContactList(Vector contacts) {
            this.contacts = contacts;
        }

        public Enumeration items() {
            // A closed list gives IllegalStateException here; JSR-75 items() throws PIMException.
            if (contacts == null) {
                throw new IllegalStateException("list closed");
            }
            return contacts.elements();
        }

        public void close() {
            contacts = null;
        }
    }

    /** One line of the file: the name (field 106, NAME), then the numbers (field 115, TEL). */
    private static final class FileContact implements Contact {
        private static final int NAME = 106;
        private static final int TEL = 115;

        private final String name;
        private final Vector numbers = new Vector();

        FileContact(String line) {
            int end = line.indexOf(';');
            name = (end < 0 ? line : line.substring(0, end)).trim();
            while (end >= 0) {
                int start = end + 1;
                end = line.indexOf(';', start);
                String number = (end < 0 ? line.substring(start) : line.substring(start, end)).trim();
                if (number.length() > 0) {
                    numbers.addElement(number);
                }
            }
        }

        public int countValues(int field) {
            if (field == NAME) {
                return name.length() > 0 ? 1 : 0;
            }
            if (field == TEL) {
                return numbers.size();
            }
            return 0;
        }

        public String[] getStringArray(int field, int index) {
            if (field != NAME || index < 0 || index >= countValues(NAME)) {
                throw new IndexOutOfBoundsException("no value " + index + " in field " + field);
            }
            return new String[] {name};
        }

        public String getString(int field, int index) {
            if (field != TEL || index >= numbers.size()) {
                throw new IndexOutOfBoundsException("no value " + index + " in field " + field);
            }
            return (String) numbers.elementAt(index);
        }
    }
}
