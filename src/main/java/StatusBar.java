public final class StatusBar extends Lever {
	public StatusBar(int cmd) {
		super(cmd);
		CodeUtil.register(cmd, 0, 0, this);
		short rect[] = CodeUtil.gfx.viewport;
		// Takes viewport entry 2 as the width and entry 3 minus 39 as the height.
		CodeUtil.setSize(rect[2], (short) (rect[3] - 39), this);
	}

	public final int getKind() {
		return 29;
	}

	public final void onEnter2() {
		CodeUtil.setVisible(true, this);
		CodeUtil.setSize(panel.width, itemHeight, panel);
		ContainerSprite _tmp = panel;
		CodeUtil.setPosition(panel.posX, getTitleY(), _tmp);
		resize(itemHeight);
		CodeUtil.setVisible(true, (Drawable) overlay2);
		canExit();
	}

	public final void isDone() {
		// Dismisses instead of calling the superclass isDone.
		dismiss();
		return;
	}

	public final short getTitleX() {
		// 22 in from the right edge.
		return (short) (width - 22);
	}
}
