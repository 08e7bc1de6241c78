public final class StatusBar extends Lever {
	public StatusBar(int id) {
		super(id);
		CodeUtil.setTaskField(id, 0, 0, this);
		short rect[] = CodeUtil.gfx.rect;
		// Takes rect entry 2 as the width and entry 3 minus 39 as the height.
		CodeUtil.setSize(rect[2], (short) (rect[3] - 39), this);
	}

	public final int getKind() {
		return 29;
	}

	public final void onEnter2() {
		CodeUtil.setActive(true, this);
		CodeUtil.setSize(screenBounds.width, panelHeight, screenBounds);
		CodeUtil.setPosition(screenBounds.posX, getPanelY(), screenBounds);
		layout(panelHeight);
		CodeUtil.setActive(true, titleSprite);
		onOpened();
	}

	public final void startClosing() {
		// Dismisses instead of calling the superclass startClosing.
		prepare();
		return;
	}

	public final short getPanelWidth() {
		// 22 in from the right edge.
		return (short) (width - 22);
	}
}
