/**
 * Dialog that closes itself when it receives exitKey and records that command as the selection;
 * other commands go to the parent dialog.
 */
public final class ExitScreen extends DialogScreen3 {
	/**
	 * Command that closes the dialog; -74 by default.
	 */
	public int exitKey = -74;

	public final int getKind() {
		return 23;
	}

	public final boolean onCommand(int command) {
		boolean handled;
		if (command == exitKey) {
			this.selectedId = command;
			startClosing();
			super.openState = 3;
			handled = true;
		} else {
			handled = false;
		}

		boolean result;
		if (handled || super.onCommand(command)) {
			result = true;
		} else {
			result = false;
		}

		return result;
	}

	public final void close() {
		CodeUtil.clearList(this);
		super.close();
	}

	public ExitScreen() {
		super(425997);
		CodeUtil.setTaskField(425997, 0, 0, this);
	}
}
