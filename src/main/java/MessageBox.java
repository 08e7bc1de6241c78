public class MessageBox extends BaseLayer2 {
	public void paintAll() {
		super.paintAll();
		refreshView();
		// content must be an ExitScreen, which createContent supplies.
		ExitScreen exit1 = (ExitScreen) this.content;
		ByteString byte1 = caption;
		int exitCode = code;
		int cnt = count;
		int posY = this.posY;
		int posX = this.posX;

		exit1.exitKey = exitCode;
		exit1.cache = this;
		CodeUtil.attach(container, exit1);
		if (byte1 != null) {
			// substitute the caption for the %%%% placeholder
			ByteString conteStr = CodeUtil.loadString(884763, cnt);
			ByteString pattern = new ByteString("%%%%");
			ByteString byte2 = new ByteString(conteStr);
			CodeUtil.replaceAll(pattern, byte1, byte2);
			exit1.onTextSet(byte2);
		} else {
			exit1.onTextSet(CodeUtil.loadString(884763, cnt));
		}

		CodeUtil.setAlignment(2, exit1.overlay2);
		// Entries 7 and 8 label the buttons that send posX and posY.
		CodeUtil.createDialogPanel(CodeUtil.loadString(884763, 7), posX, exit1);
		CodeUtil.createDialogPanel(CodeUtil.loadString(884763, 8), posY, exit1);
		exit1.suspend();
	}

	private MessageBox(int cmd, int code, int var_left, int var_top, int var_panelID, byte arg6) {
		this(cmd, 884763, var_left, var_top, var_panelID);
	}

	/**
	 * Chains through the private constructors to the full one, with code 884763, code2 0 and no
	 * caption.
	 */
	public MessageBox(int cmd, int var_left, int var_top, int var_panelID) {
		this(cmd, 884763, var_left, var_top, var_panelID, (byte) 0);
	}

	private MessageBox(int cmd, int code, int var_left, int var_top, int var_panelID) {
		this(cmd, code, var_left, var_top, var_panelID, 0, null);
	}

	public MessageBox(int cmd, int code, int var_left, int var_top, int var_panelID, int code2, ByteString s) {
		super(cmd, code);
		posX = var_left;
		posY = var_top;
		// The code field is always -74 here; the code argument goes only to the superclass.
		this.code = -74;
		count = var_panelID;
		phase = 0;
		caption = s;
	}

	public final BaseScene createContent() {
		return new ExitScreen();
	}

	public void refreshView() {
		CodeUtil.setValue(phase, code, rightKey);
	}

	private int phase;
	private int posX;
	private int posY;
	public int code;
	private int count;
	private ByteString caption;
}
