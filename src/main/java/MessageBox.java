/**
 * Builds a two-button message dialog in an ExitScreen content. build loads the message from table
 * 884763 by messageIndex and puts caption in place of a placeholder when one is set. It then adds
 * buttons that send firstCommand and secondCommand, and sets the right soft key from rightKeyLabel
 * and code.
 */
public class MessageBox extends BaseLayer2 {
	public void build() {
		super.build();
		setRightKey();
		ExitScreen exitScreen = (ExitScreen) this.content;

		// code is always -74 here, because the constructor overwrites it.
		exitScreen.exitKey = code;
		exitScreen.resultStage = this;
		CodeUtil.attach(container, exitScreen);
		if (caption != null) {
			// substitute the caption for the %%%% placeholder
			ByteString template = CodeUtil.loadString(884763, messageIndex);
			ByteString pattern = new ByteString("%%%%");
			// The replacement runs on a new ByteString built from the template.
			ByteString message = new ByteString(template);
			CodeUtil.replaceAll(pattern, caption, message);
			exitScreen.onTextSet(message);
		} else {
			exitScreen.onTextSet(CodeUtil.loadString(884763, messageIndex));
		}

		CodeUtil.setAlignment(2, exitScreen.titleSprite);
		// Entries 7 and 8 label the buttons that send firstCommand and secondCommand.
		CodeUtil.createDialogPanel(CodeUtil.loadString(884763, 7), firstCommand, exitScreen);
		CodeUtil.createDialogPanel(CodeUtil.loadString(884763, 8), secondCommand, exitScreen);
		exitScreen.onLoaded();
	}

	/**
	 * Chains with resource 884763 whatever resourceId is passed.
	 */
	private MessageBox(int id, int resourceId, int firstCmd, int secondCmd, int textId, byte unused) {
		this(id, 884763, firstCmd, secondCmd, textId);
	}

	public MessageBox(int id, int firstCmd, int secondCmd, int textId) {
		this(id, 884763, firstCmd, secondCmd, textId, (byte) 0);
	}

	private MessageBox(int id, int resourceId, int firstCmd, int secondCmd, int textId) {
		// Supplies 0 and no caption, so build shows the plain message.
		this(id, resourceId, firstCmd, secondCmd, textId, 0, null);
	}

	public MessageBox(int id, int code, int firstCmd, int secondCmd, int textId, int code2, ByteString captionText) {
		// The code argument goes only to the superclass; the field is set to -74 below.
		super(id, code);
		firstCommand = firstCmd;
		secondCommand = secondCmd;
		this.code = -74;
		messageIndex = textId;
		rightKeyLabel = 0;
		caption = captionText;
	}

	public final BaseScene createContent() {
		return new ExitScreen();
	}

	public void setRightKey() {
		CodeUtil.setValue(rightKeyLabel, code, rightKey);
	}

	private int rightKeyLabel;
	private int firstCommand;
	private int secondCommand;
	public int code;
	private int messageIndex;
	private ByteString caption;
}
