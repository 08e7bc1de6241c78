/**
 * Selection screen of kind 20 that confirms with command -74.
 */
public final class HelpScreen extends SelectionScene {
	public final int getConfirmCommand() {
		return -74;
	}

	public final int getKind() {
		return 20;
	}

	public HelpScreen() {
		super(458766);
		CodeUtil.setTaskField(458766, 0, 0, this);
	}
}
