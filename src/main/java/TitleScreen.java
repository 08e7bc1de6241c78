/**
 * Panel screen closed by command -22: that code is recorded, closing starts and openState becomes
 * 3. close then returns focus to ownerStage and reports the recorded code to it. The constructor
 * registers the screen through CodeUtil.setTaskField. layoutContent clears the stage's left key,
 * sets the frame text to null and fits the title to the frame height. getFont maps index 0 to
 * frame 0, 7 to 20 and everything else to 2.
 */
public final class TitleScreen extends PanelScreen {
	/**
	 * Stays 0 unless -22 arrives, so close reports 0 otherwise.
	 */
	private int	 pendingCode = 0;

	public BaseStage ownerStage;

	public TitleScreen(int id) {
		super(id);
		CodeUtil.setTaskField(id, 0, 0, this);
	}

	public final int getKind() {
		return 14;
	}

	public final void close() {
		BaseStage stage = ownerStage;
		ownerStage = null;
		CodeUtil.moveFocus(stage);
		super.close();
		// ownerStage was cleared before super.close, so the result goes to the local copy after
		// the base close.
		stage.setResult(pendingCode);
	}

	public final boolean onCommand(int code) {
		boolean handled = false;
		if (code == -22) {
			pendingCode = code;
			startClosing();
			// Like DialogScreen2, openState 3 is set only after startClosing returns.
			openState = 3;
			handled = true;
		}
		if (!handled && !super.onCommand(code))
			return false;
		return true;
	}

	public final void layoutContent() {
		super.layoutContent();

		// The help has no left soft key; the right one keeps the stage's -22, which closes it.
		CodeUtil.setValue(-1, -1, ownerStage.leftKey);
		CodeUtil.setupPanelText(frame, (ByteString)null);
		CodeUtil.adjustTitleHeight(frame.height, this);
	}

	public final void onOpened() {
		super.onOpened();
		onShown();
	}

	public final ImageResource getFont(int fontIndex) {
		int exportIndex;
		ClassRef fontRef = CodeUtil.loadNode(1114146, (short)19, 0, CodeUtil.getLibrary());
		SpriteFrame frames = fontRef.table;
		switch (fontIndex) {
			// The default and case 2 both give frame 2, so only indexes 0 and 7 pick other frames.
			default: exportIndex = 2; break;
			case 2   : exportIndex = 2 ; break;
			case 0 : exportIndex = 0 ; break;
			case 7    : exportIndex = 20; break;
		}
		ImageResource font = (ImageResource)CodeUtil.getResource(exportIndex, frames);
		CodeUtil.releaseHandle(fontRef);
		return font;
	}

	public final boolean showsBackdrop() {
		return true;
	}

	public final short getContentTop() {
		return (short)(42 + titleSprite.height);
	}
}
