package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Job 14: the purse's coins and limit, the exchange, and buying coins by SMS, which stays unpaid. */
public class PurseTest {
    private PurseScreen purse;

    /** Each test starts with the purse a first start builds from sms.ini: 100 coins, 400 limit. */
    @Before
    public void aFirstStartsPurse() throws Exception {
        Phone.start();
        purse = new PurseScreen(0, (WapSmsScreen) Phone.get(Phone.game(), "wapSmsScreen"));
        purse.switchState();
        // The game's purse is replaced, so every test uses this fresh one.
        Resources.purseScreen = purse;
    }

    @Test
    public void theExchangeConvertsCoinsAndAnSmsPurchaseEndsUnpaid() throws Exception {
        MainGame game = Phone.game();
        Phone.press(game, Phone.RIGHT);
        Phone.press(game, Settings.softkey2);
        int menu = game.currentState;
        game.update(null, Phone.constant(MainGame.class, "actionSettings"));
        Phone.run(game, 1, 100);
        assertEquals(Phone.constant(MainGame.class, "statePurse"), game.currentState);
        assertEquals(1, purse.currentState);
        assertShows(100, 400);

        // the first package: the wait popup, then the error popup, and the coins stay as they were
        Phone.press(game, Phone.FIRE);
        // No tick runs in this loop, so the popup is changed from outside this thread. The wait is
        // at most 200 × 10 ms = 2 s.
        for (int i = 0; i < 200 && !text(GameResources.errorText).equals(popup(purse.mainForm)); i++) {
            Thread.sleep(10);
        }
        assertEquals(text(GameResources.errorText), popup(purse.mainForm));
        assertEquals(100, purse.balance);
        Phone.press(game, Phone.FIRE);
        assertNull(popup(purse.mainForm));

        // the exchange: 20 coins make 100 limit
        Resources.currentTime += 300;
        Phone.press(game, Phone.DOWN);
        Phone.press(game, Phone.FIRE);
        Phone.run(game, 1, 100);
        assertEquals(3, purse.currentState);
        // The exchange rate is 1 coin to 5 limit. Here 20 coins make 100 limit: 100 → 80 coins and
        // 400 → 500 limit.
        assertEquals(text(GameResources.boughtText), exchange(game, Phone.RIGHT));
        Phone.press(game, Phone.FIRE);
        Phone.run(game, 1, 100);
        assertEquals(1, purse.currentState);
        assertShows(80, 500);
        Phone.press(game, Settings.softkey2);
        Phone.run(game, 1, 100);
        assertEquals(menu, game.currentState);
    }

    @Test
    public void aPaymentPastTheBalanceIsRefusedAndTheExchangeCoversTheLimit() throws Exception {
        // One past each of the start values is refused, and nothing is taken.
        assertFalse(purse.spend(101));
        assertFalse(purse.spendFromLimit(401));
        assertEquals(100, purse.balance);
        assertEquals(400, purse.spendLimit);

        // the four-in-a-row purchase, 90 coins: paid once, refused the second time with 10 left
        ApartmentScene scene = (ApartmentScene) Phone.get(Phone.game(), "apartmentScene");
        int pay = ((Number) Phone.get(scene, "ACTION_BALLS_PAY")).intValue();
        // 90 coins of the 100: 10 are left.
        scene.update(null, pay);
        assertEquals(10, purse.balance);
        scene.update(null, pay);
        Phone.run(scene, 1, 100);
        assertEquals(((Number) Phone.get(scene, "stateBallsPurse")).intValue(), scene.currentState);
        assertEquals(0, purse.currentState);
        assertEquals(10, purse.balance);
        // 80 is the 90-coin price less the 10 coins left.
        assertTrue(shortfall().indexOf(" 80 &6 ") > 0);

        // a limit payment 50 short: the page offers the exchange; 20 coins are too many, 10 cover it
        assertFalse(purse.spendFromLimit(450));
        purse.pause();
        Phone.run(scene, 1, 100);
        assertTrue(shortfall().indexOf(" 50 &5 ") > 0);
        Phone.press(scene, Settings.softkey1);
        Phone.run(scene, 1, 100);
        assertEquals(3, purse.currentState);
        // RIGHT raises the amount to 20 coins, more than the 10 left.
        assertEquals(text(GameResources.notEnoughText), exchange(scene, Phone.RIGHT));
        assertEquals(10, purse.balance);
        Phone.press(scene, Phone.FIRE);
        // LEFT brings the amount back to 10 coins, which make 50 limit: 10 → 0 coins and 400 → 450
        // limit, just the payment asked.
        assertEquals(text(GameResources.boughtText), exchange(scene, Phone.LEFT));
        assertEquals(0, purse.balance);
        assertEquals(450, purse.spendLimit);
        Phone.press(scene, Phone.FIRE);
        assertTrue("covered: back to the caller", purse.active);
        assertEquals(((Number) Phone.get(scene, "stateBallsBuy")).intValue(), scene.currentState);
    }

    /** On the exchange page: moves the amount with the key, confirms, and reads the answer's popup. */
    private String exchange(ScreenBase screen, int key) throws Exception {
        Resources.currentTime += 300;
        Phone.press(screen, key);
        Phone.press(screen, Settings.softkey1);
        return popup(Phone.get(purse, "shopForm"));
    }

    /** The "not enough" page's text. */
    private String shortfall() throws Exception {
        return Phone.get(Phone.get(purse, "infoText"), "text").toString();
    }

    private void assertShows(int coins, int limit) throws Exception {
        assertEquals(coins, purse.balance);
        assertEquals(limit, purse.spendLimit);
        // The bar shows coins on the left and limit on the right, as text.
        assertEquals(String.valueOf(coins), Phone.get(purse.balanceBar, "leftValue").toString());
        assertEquals(String.valueOf(limit), Phone.get(purse.balanceBar, "rightValue").toString());
    }

    private static String text(int id) {
        return new WrappedText(Resources.font, id).toString();
    }

    private static String popup(Object strip) throws Exception {
        Object popup = Phone.get(strip, "popup");
        return popup == null ? null : Phone.get(popup, "content").toString();
    }
}
