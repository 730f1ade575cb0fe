/*
 * Tests the friend-invite screen reached from the extras menu and from the purse's free slot, with
 * the game started once and the title left. Contacts come from a text file named by the
 * pim.contacts property. Every send ends with the unsent answer from a worker thread, so the
 * helpers poll for that popup. A paid invite is simulated by setting pending before leaving, which
 * lets the purse credit 10 coins once per number and keep that number in its save.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 15: inviting a friend by SMS, the number typed or taken from the contacts; the SMS stays unsent. */
public class InviteTest {
    @BeforeClass
    public static void leaveTheTitle() throws Exception {
        Phone.start();
        Phone.press(Phone.game(), Phone.RIGHT);
        Phone.press(Phone.game(), Settings.softkey2);
    }

    @Test
    public void aContactFillsTheNumberAndTheSendStaysUnsent() throws Exception {
        // One line has a name and number, the other has no number, so only the first is listed;
        // its name appears lower-cased with a trailing space.
        Path book = Files.createTempFile("contacts", ".txt");
        book.toFile().deleteOnExit();
        Files.write(book, "Anna Smith;+4915112345\nNobody\n".getBytes("UTF-8"));
        System.setProperty("pim.contacts", book.toString());
        MainGame game = Phone.game();
        int coins = Resources.purseScreen.balance;
        // Back from the title leads to extras, whose state is kept to check where the unsent
        // invite returns.
        game.update(null, Phone.constant(MainGame.class, "actionBack"));
        Phone.run(game, 1, 100);
        int extras = game.currentState;
        game.update(null, Phone.constant(MainGame.class, "actionStats"));
        Phone.run(game, 1, 100);
        WapSmsScreen invite = (WapSmsScreen) Phone.get(game, "wapSmsScreen");

        // the contacts: only the one with a number is listed, and choosing it fills the number
        select(game, invite, 2);
        Phone.press(game, Phone.FIRE);
        Phone.run(game, 1, 100);
        assertEquals(1, invite.currentState);
        // The contact list is the first widget in the private items of contactMenu.
        ItemList2 contacts = (ItemList2) ((Widget[]) Phone.get(Phone.get(invite, "contactMenu"), "items"))[0];
        assertEquals(1, ((Object[]) Phone.get(contacts, "items")).length);
        assertEquals("anna smith ", contacts.getSelectedItem());
        Phone.press(game, Phone.FIRE);
        Phone.run(game, 1, 100);
        assertEquals(0, invite.currentState);
        assertEquals("+4915112345", invite.numberField.value.toString());

        send(game, invite);
        Phone.press(game, Phone.FIRE);
        // Dismissing the unsent answer returns to extras without changing the coins.
        Phone.run(game, 1, 100);
        assertEquals(extras, game.currentState);
        assertEquals(coins, Resources.purseScreen.balance);
    }

    @Test
    public void anUnsentInviteFromThePursePaysNothingAndTheFormTakesOnlyPhoneSymbols() throws Exception {
        // A contact file that does not exist makes choosing contacts show the no-contacts popup.
        System.setProperty("pim.contacts", "no-such-address-book");
        MainGame game = Phone.game();
        PurseScreen purse = Resources.purseScreen;
        int coins = purse.balance;
        game.update(null, Phone.constant(MainGame.class, "actionSettings"));
        Phone.run(game, 1, 100);
        // Copied so the check after the unsent invite sees the numbers kept before it.
        String[] kept = ((String[]) Phone.get(purse, "purchasedItems")).clone();
        WapSmsScreen invite = toTheFreeSlot(game, purse);
        select(game, invite, 2);
        Phone.press(game, Phone.FIRE);
        assertEquals(text(Theme.noContactsMessage), popup(invite.mainMenu));
        Phone.press(game, Phone.FIRE);

        // an emptied number: the send answers unsent, and the purse pays nothing and keeps no number
        invite.numberField.setValue("");
        send(game, invite);
        Phone.press(game, Phone.FIRE);
        Phone.run(game, 1, 100);
        assertEquals(1, purse.currentState);
        assertEquals(coins, purse.balance);
        assertArrayEquals(kept, (String[]) Phone.get(purse, "purchasedItems"));

        // typing: the phone-number form refuses a letter and shows its own hint
        toTheFreeSlot(game, purse);
        // Focus on the number item, then softkey1 opens its InputForm.
        select(game, invite, 1);
        Phone.press(game, Settings.softkey1);
        InputForm input = (InputForm) Phone.get(invite.numberField, "input");
        Form form = (Form) Phone.get(input, "form");
        ((TextField) form.get(0)).setString("+49a");
        input.commandAction((Command) Phone.get(input, "okCommand"), form);
        assertFalse(input.isSubmitted());
        assertEquals(text(GameResources.invalidInputLabel) + ' ' + text(GameResources.inputHintNumber),
            ((StringItem) form.get(1)).getText());
    }

    @Test
    public void aSentInvitePaysTenCoinsOncePerNumberAndTheSaveKeepsIt() throws Exception {
        MainGame game = Phone.game();
        PurseScreen purse = Resources.purseScreen;
        int coins = purse.balance;
        game.update(null, Phone.constant(MainGame.class, "actionSettings"));
        Phone.run(game, 1, 100);
        // The first invite to +100200 pays 10 coins and shows the popup; the second to the same
        // number pays nothing and shows none.
        confirmedInvite(game, purse, "+100200");
        assertEquals(coins + 10, purse.balance);
        assertEquals(text(GameResources.popupTitle), popup(purse.mainForm));
        Phone.press(game, Phone.FIRE);
        confirmedInvite(game, purse, "+100200");
        assertEquals(coins + 10, purse.balance);
        assertNull(popup(purse.mainForm));
        // A save and load round trip through a new PurseScreen keeps the balance and the number in
        // slot 0, with slot 1 left null.
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        purse.save(new DataOutputStream(saved));
        PurseScreen read = new PurseScreen(0, null);
        read.load(new DataInputStream(new ByteArrayInputStream(saved.toByteArray())));
        assertEquals(coins + 10, read.balance);
        assertEquals("+100200", ((String[]) Phone.get(read, "purchasedItems"))[0]);
        assertNull(((String[]) Phone.get(read, "purchasedItems"))[1]);
    }

    /** From the purse's first page, the free slot's invite screen. */
    private static WapSmsScreen toTheFreeSlot(MainGame game, PurseScreen purse) throws Exception {
        // Presses RIGHT until the storage selection equals the private freeSlotIndex, then FIRE
        // opens the invite screen as purse state 2.
        while (purse.storage.getSelected() != ((Number) Phone.get(purse, "freeSlotIndex")).intValue()) {
            Resources.currentTime += 300;
            Phone.press(game, Phone.RIGHT);
        }
        Phone.press(game, Phone.FIRE);
        Phone.run(game, 1, 100);
        assertEquals(2, purse.currentState);
        return (WapSmsScreen) Phone.get(game, "wapSmsScreen");
    }

    /** The free slot's invite to a number, the send confirmed by the test's own call; back in the purse. */
    private static void confirmedInvite(MainGame game, PurseScreen purse, String number) throws Exception {
        WapSmsScreen invite = toTheFreeSlot(game, purse);
        invite.numberField.setValue(number);
        // Setting pending stands for a confirmed send; softkey2 then leaves the screen and the
        // purse is back in state 1.
        invite.pending = true;
        Phone.press(game, Settings.softkey2);
        Phone.run(game, 1, 100);
        assertEquals(1, purse.currentState);
    }

    /** Moves the invite screen's focus to item i: 1 the number, 2 the contacts, 3 the send button. */
    private static void select(MainGame game, WapSmsScreen invite, int item) throws Exception {
        int selected;
        // At most 4 presses; selected is read inside the condition each time and moves DOWN while
        // below the item, otherwise UP.
        for (int i = 0; i < 4 && (selected = ((Number) Phone.get(invite.mainMenu, "selected")).intValue()) != item; i++) {
            Resources.currentTime += 300;
            Phone.press(game, selected < item ? Phone.DOWN : Phone.UP);
        }
    }

    /** Presses the send button and waits for the worker's answer: not sent. */
    private static void send(MainGame game, WapSmsScreen invite) throws Exception {
        select(game, invite, 3);
        Phone.press(game, Phone.FIRE);
        String unsent = text(GameResources.SMS_DISABLE_ACTION);
        // Polls every 10 ms, up to 200 times, for the worker's unsent popup; pending is cleared
        // once it appears.
        for (int i = 0; i < 200 && !unsent.equals(popup(invite.mainMenu)); i++) {
            Thread.sleep(10);
        }
        assertEquals(unsent, popup(invite.mainMenu));
        assertFalse(invite.pending);
    }

    private static String text(int id) {
        return new WrappedText(Resources.font, id).toString();
    }

    private static String popup(Object strip) throws Exception {
        // the worker thread may be building the popup: no content yet is no popup yet
        Object popup = Phone.get(strip, "popup");
        Object content = popup == null ? null : Phone.get(popup, "content");
        return content == null ? null : content.toString();
    }
}
