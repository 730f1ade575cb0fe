/*
 * Runs on a worker thread once an SMS purchase has been prepared, and waits on the dialog's
 * outcome. On confirmation it credits the selected package's coin amount to the balance, saves the
 * game, refreshes the balance bar and shows a success popup; otherwise it shows an error popup.
 */
package unnamed;

final class PurchaseRunnable implements Runnable {

    private final PurseScreen owner;

    PurchaseRunnable(PurseScreen screen) {
        owner = screen;
    }
    
    public final void run() {
        if (Dialog.isConfirmed()) {
            PurseScreen screen = owner;
            int selected = screen.storage.getSelected();
            int price = screen.providerClasses[selected];
            screen.balance += price;
            phone.Midlet.updateGame();
            screen.balanceBar.setValues(screen.balance * screen.multiplier / 100, screen.spendLimit * screen.multiplier / 100);
            // While paused, the popup closes with event 4, which checks the pending cost again;
            // otherwise it uses event 5, which only closes it.
            screen.mainForm.openPopup(GameResources.popupTitle, GameResources.popupOk, screen.paused ? 4 : 5, -1, -1);
        } else {
            PurseScreen screen = owner;
            screen.mainForm.openPopup(GameResources.errorText, GameResources.popupOk, 5, -1, -1);
        }
    }
}
