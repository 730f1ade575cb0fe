/*
 * A screen for sending a WAP link by SMS. The link and a sample number come from sms.ini, and
 * non-empty application properties override them. State 0 is a form with a hint, a number field
 * preset to "+", a contacts button and a send button. Item actions return through
 * update(Object,int). Contacts are read from the PIM address book into contactIndex, keyed by
 * lower-cased name. Picking a contact with one number fills the field; picking one with several
 * numbers shows them in state 2. Send shows a popup, hands the number and link to Dialog, and
 * starts a StateUpdater thread.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

import phone.Midlet;

public final class WapSmsScreen extends ScreenBase {
   private String wapLink;
   private String wapNumber;
   ItemStrip mainMenu;
   public SliderItem numberField;
   private ItemStrip contactMenu;
   private ItemStrip pickMenu;
   private ContactIndex contactIndex;
   public boolean pending;

   public WapSmsScreen(int state) {
      super(0, 0, Settings.screenWidth, Settings.screenHeight, state);
      wapLink = null;
      wapNumber = null;
      mainMenu = null;
      numberField = null;
      contactMenu = null;
      pickMenu = null;
      contactIndex = new ContactIndex((byte) 5, (byte) 5, 20);
      pending = false;
      ConfigFile props = ConfigFile.loadTrimmed("sms.ini", ':');
      wapLink = props.getRequiredParam("WAP-Link");
      wapNumber = props.getRequiredParam("WAP-Number-Sample");
      // application properties override the values from sms.ini
      String value;
      // Empty property values are ignored, so the value from sms.ini stays.
      if ((value = ((MIDlet) Midlet.instance).getAppProperty("WAP-Link")) !=
                                                                         null &&
          value.length() != 0) {
         wapLink = value;
      }
      if ((value =
          ((MIDlet) Midlet.instance).getAppProperty("WAP-Number-Sample")) !=
          null) {
         if (value.length() != 0) {
            wapNumber = value;
         }
      }
   }

   /**
    * The main form is built only once and then reused, so a typed or picked number survives trips
    * through the contact lists. Its back icon sends action 0, the contacts button action 1 and the
    * send button action 3.
    */
   public final void switchState() {
      super.changeState(0);
      if (mainMenu == null) {
         this.mainMenu =
               new ItemStrip(this, Resources.font, Theme.smsTitle,
                          Theme.panelX, Theme.panelY, Theme.panelWidth,
                          Theme.panelHeight, anchor);
         mainMenu.setRightIcon(Theme.backLabel, 0);
         byte noText = -1;
         WrappedText hint = new WrappedText(Resources.font, Theme.numberHint);
         hint.appendText(new StringBuffer().append(' ').append(wapNumber).toString());
         TextItem.create(this.mainMenu, hint.toString(), 0);
         numberField = SliderItem.create(this.mainMenu, noText, Theme.numberLabel,
                                               noText, 100, 18, (byte) 2);
         numberField.setValue("+");
         IconButton.create(this.mainMenu, Theme.contactsLabel, 1);
         IconButton.create(this.mainMenu, Theme.sendLabel, 3);
      }
      pending = false;
   }

   /**
    * Updates only the strip for the current state and marks the screen dirty when that strip
    * reports changes.
    */
   protected final void update() {
      if (super.currentState == 0) {
         this.mainMenu.updateState();
         if (this.mainMenu.isDirty()) {
            markDirty();
            return;
         }
      }
      else if (super.currentState == 1) {
         this.contactMenu.updateState();
         if (this.contactMenu.isDirty()) {
            markDirty();
            return;
         }
      }
      else if (super.currentState == 2) {
         this.pickMenu.updateState();
         if (this.pickMenu.isDirty()) {
            markDirty();
            return;
         }
      }
      return;
   }

   /**
    * Action codes: 0 closes the form popup, 1 loads contacts, 4 means a contact was chosen, 5
    * means a number was chosen, 3 sends, 2 goes back to the form, and 6 closes the popup.
    */
   public final void update(Object value, int action) {
      if (action == 0) {
         this.mainMenu.closePopup();
         super.active = true;
         return;
      }
      if (action == 1) {
         ContactList addressBook = null;
         try {
            Contact contact = null;
            // Opens the contact list read-only (PIM.CONTACT_LIST, PIM.READ_ONLY); fields 106 and
            // 115 are Contact.NAME and Contact.TEL.
            addressBook = (ContactList) PIM.getInstance().openPIMList(1, 1);
            Enumeration entries = addressBook.items();
            // Resetting size makes each visit rebuild the index from the address book.
            contactIndex.size = 0;
            while (entries.hasMoreElements()) {
               contact = (Contact) entries.nextElement();
               int nameCount = contact.countValues(106);
               int numberCount = contact.countValues(115);
               // Contacts lacking either a name or a number are skipped.
               if (numberCount > 0 && nameCount > 0) {
                  String name = new String();
                  String[] items = contact.getStringArray(106, 0);
                  // Name parts are joined with a trailing space each and null parts are skipped;
                  // {"x", null, "y"} gives "x y ".
                  for (int i = 0; i < items.length; ++i) {
                     if (items[i] != null) {
                        name = new StringBuffer()
                           .append(name).append(items[i]).append(' ').toString();
                     }
                  }
                  name = name.toLowerCase();
                  String[] phones = new String[numberCount];
                  for (int i = 0; i < phones.length; ++i) {
                     phones[i] =
                           contact.getString(115, i).toLowerCase();
                  }
                  contactIndex.put(name, phones);
               }
            }
         }
         catch (Exception ex) {
         }
         finally {
            try {
               if (addressBook != null) {
                  addressBook.close();
               }
            }
            catch (Exception ex) {
            }
         }
         // Builds a new contact strip on each visit; its back icon sends action 2, and choosing an
         // entry sends action 4.
         if (contactIndex.size != 0) {
            this.contactMenu =
                  new ItemStrip(this, Resources.systemFont, Theme.contactsLabel,
                             Theme.panelX, Theme.panelY, Theme.panelWidth,
                             Theme.panelHeight, anchor);
            contactMenu.setRightIcon(Theme.backLabel, 2);
            Object[] list = contactIndex.keys();
            String[] contacts = new String[contactIndex.size];
            for (int i = 0; i < contacts.length; ++i) {
               contacts[i] = (String) list[i];
            }
            ItemList2.createFromStrings(contactMenu, contacts, contacts.length, 4);
            this.requestState(1);
            return;
         }
         else {
            this.mainMenu.openPopup(Theme.noContactsMessage, Theme.errorIcon, 6, -1, -1);
         }
      }
      else if (action == 4) {
         // Looks up the numbers by the selected name. A single number goes straight into the
         // field. For several numbers a pick list is shown whose back icon sends action 1, which
         // reads the address book again.
         ItemList2 contactList = (ItemList2) value;
         String[] list = null;
         list = (String[]) contactIndex.get(contactList.getSelectedItem());
         if (list.length == 1) {
            numberField.setValue(list[0]);
            requestState(0);
            return;
         }
         else {
            this.pickMenu =
                  new ItemStrip(this, Resources.systemFont, Theme.contactsLabel,
                             Theme.panelX, Theme.panelY, Theme.panelWidth,
                             Theme.panelHeight, anchor);
            pickMenu.setRightIcon(Theme.backLabel, 1);
            ItemList2.createFromStrings(pickMenu, list, list.length, 5);
            this.requestState(2);
            return;
         }
      }
      else if (action == 5) {
         ItemList2 contactList = (ItemList2) value;
         numberField.setValue(contactList.getSelectedItem());
         this.requestState(0);
         return;
      }
      else if (action == 3) {
         this.mainMenu.openPopup(Theme.sendingMessage, -1, 6, -1, -1);
         SliderItem field = this.numberField;
         // Dialog gets the field's text and the link before the StateUpdater thread starts.
         Dialog.prepare(field.value.toString()
                                   .toString(),
                        this.wapLink);
         StateUpdater bt = new StateUpdater(this);
         Thread btThread = new Thread(bt);
         btThread.start();
         return;
      }
      else if (action == 2) {
         this.requestState(0);
         return;
      }
      else if (action == 6) {
         this.mainMenu.closePopup();
      }
   }

   /**
    * Only the strip for the current state is drawn.
    */
   protected final void paintContent(Graphics g) {
      if (super.currentState == 0) {
         this.mainMenu.render(g);
      } else if (super.currentState == 1) {
         this.contactMenu.render(g);
      } else if (super.currentState == 2) {
         this.pickMenu.render(g);
      }
   }
}
