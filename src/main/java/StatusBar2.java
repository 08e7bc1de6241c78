/**
 * Element kind 2: a narration box with a title, shown over the linked view the script made for
 * it. Its mode is 5, which getFont gives the second title font.
 */
public final class StatusBar2 extends ActionScreen {

	public StatusBar2(int id) {
		super(id);
		CodeUtil.setTaskField(id, 0, 0, this);
	}

	public final int getKind() {
		return 2;
	}

	/**
	 * The title is drawn inactive, as the dialogs draw theirs.
	 */
	public final void onTextSet(ByteString text) {
		Sprite label = titleSprite;
		ByteString copy = new ByteString(text);
		CodeUtil.transformBytes(copy);
		CodeUtil.drawTextClipped(label, copy, getFont(0), label.parent, true, (short) 242);
		CodeUtil.setPosition((short) 48, (short) 31, label);
		CodeUtil.setActive(false, label);
	}

	/**
	 * The linked view the page was made with goes with it.
	 */
	public final void close() {
		CodeUtil.closeLinked(((GameScreen) CodeUtil.context.frame).elementPool);
		super.close();
	}
}
