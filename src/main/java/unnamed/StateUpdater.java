package unnamed;

/**
 * Runs after the SMS confirmation dialog closes, storing the answer and reopening the popup with
 * the enable or disable entry to match.
 */
final class StateUpdater implements Runnable
{
	private final WapSmsScreen owner;

	StateUpdater(WapSmsScreen dialog)
	{
		// Save owner.
		owner = dialog;
	}

	public final void run()
	{
		// Check if confirmed.

		if (Dialog.isConfirmed())
		{
			// Save state.
			owner.pending = true;
			// Restore menu.
			owner.mainMenu.openPopup(GameResources.SMS_ENABLE_ACTION, GameResources.POPUP_MENU_ID, 0, -1, -1);
		}
		else
		{
			// Save state.
			owner.pending = false;
			// Restore menu.
			owner.mainMenu.openPopup(GameResources.SMS_DISABLE_ACTION, GameResources.POPUP_MENU_ID, 0, -1, -1);
		}
	}
}
