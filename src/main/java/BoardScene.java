public final class BoardScene extends DialogScreen2 {
	public BoardScene() {
		super(425997);
		CodeUtil.setTaskField(425997, 0, 0, this);
	}

	public final int getKind() {
		return 11;
	}

	public final void markDone() {
		if (CodeUtil.countItems(dialog) > 0) {
			ContainerSprite group = (ContainerSprite) CodeUtil.getChildAt(0, dialog);
			// Walks backwards from the last child down to index count. Children below
			// count stay attached, and removing one never shifts an index still to be visited.
			for (int i = CodeUtil.countItems(group) - 1; i >= dialog.count; i--) {
				Sprite sprite = (Sprite) CodeUtil.getChildAt(i, group);
				CodeUtil.setImage((ImageResource) null, sprite);
				CodeUtil.attach(null, sprite);
			}

		}
		super.markDone();
	}

	public final boolean onCommand(int commandCode) {
		boolean handled = false;
		// Command -84 is consumed here and never reaches the superclass. All other codes fall
		// through to it.
		if (commandCode == -84) {
			selectedId = commandCode;
			startClosing();
			openState = 3;
			handled = true;
		}
		if (!handled && !super.onCommand(commandCode))
			return false;
		else
			return true;
	}

	public final void layoutContent() {
		super.layoutContent();
		for (int btnIndex = 0; btnIndex < dialog.count; btnIndex++) {
			ButtonPanel button = (ButtonPanel) dialog.items[btnIndex];
			// The last child of each button moves up to the button's parent, so the position set
			// below is in the parent's coordinates.
			Sprite badge = (Sprite) CodeUtil.getChildAt(CodeUtil.countItems(button) - 1, button);
			CodeUtil.attach(button.parent, badge);
			// align the last child to the bottom-right corner of its button
			CodeUtil.setPosition((short) (button.posX + (button.width - badge.width)), (short) (button.posY + (button.height - badge.height)), badge);
		}

	}

	public final int getBorderWidth() {
		return 2;
	}

	public final int getMaxItems() {
		return 4;
	}
}
