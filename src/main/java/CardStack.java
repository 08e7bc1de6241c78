public final class CardStack extends ActionScreen {
	public final boolean isReady2() {
		boolean ready = false;
		// Null columns count as ready, and the loop stops at the first unready one. With
		// columnCount 0, ready stays false and this returns false.
		for (int i = 0; i < columnCount; i++) {
			boolean ready_i = (stacks[i] == null) || (stacks[i] != null && stacks[i].isReady2());
			ready = ready_i;
			if (!ready)
				break;
		}

		if ((!ready) || (!super.isReady2()))
			return false;
		else
			return true;
	}

	public final void markDone() {
		CodeUtil.setParent(null, headerFrame);
		CodeUtil.setParent(null, footerFrame);
		if (stacks != null) {
			for (int i = 0; i < columnCount; i++)
				if (stacks[i] != null) {
					stacks[i].close();
					stacks[i] = null;
				}

			stacks = null;
		}
		if (slots != null) {
			for (int slot = 0; slot < slotCount; slot++)
				if (slots[slot] != null) {
					CodeUtil.setParent(null, slots[slot]);
					slots[slot] = null;
				}

		}
		slots = null;
		if (leftButton != null) {
			// Children are detached last-first, so removal never shifts an index still to be
			// visited.
			for (int j = CodeUtil.childCount(leftButton) - 1; j >= 0; j--)
				CodeUtil.setParent(null, CodeUtil.childAt(j, leftButton));

			CodeUtil.setParent(null, leftButton);
			leftButton = null;
		}
		if (rightButton != null) {
			for (int j = CodeUtil.childCount(rightButton) - 1; j >= 0; j--)
				CodeUtil.setParent(null, CodeUtil.childAt(j, rightButton));

			CodeUtil.setParent(null, rightButton);
			rightButton = null;
		}
		if (cursor3 != null) {
			CodeUtil.setParent(null, cursor3);
			cursor3 = null;
		}
		super.markDone();
	}

	public final boolean onKeyPress(int keyCode) {
		boolean handled = false;
		if (state == 2) {
			if (keyCode == 3) {
				// Moves left, clamped at 0, so from 0 the index stays 0.
				int _selectedIndex = selectedIndex - 1;
				int __selectedIndex = 0;
				if (_selectedIndex > 0)
					__selectedIndex = _selectedIndex;
				selectedIndex = __selectedIndex;
				handled = true;
			} else if (keyCode == 4) {
				// Moves right, clamped at slotCount - 1. With 5 slots, index 4 stays 4.
				int _selectedIndex = slotCount - 1;
				int __selectedIndex = selectedIndex + 1;
				if (_selectedIndex < __selectedIndex)
					__selectedIndex = _selectedIndex;
				selectedIndex = __selectedIndex;
				handled = true;
			}
			if (handled) {
				CodeUtil.relayout(this);
				CodeUtil.invalidate(this);
			}
		}
		// Any key outside state 2 sets dirty. The next -1 command in state 2 then only clears the
		// flag instead of finishing.
		if (state != 2)
			dirty = true;
		return handled;
	}

	public final boolean onCommand(int commandCode) {
		boolean handled = false;
		if (state == 2) {
			// 63 and 64 are the command codes that startLevel gives to leftButton and rightButton.
			if (commandCode == 63) {
				onKeyPress(3);
				handled = true;
			} else if (commandCode == 64) {
				onKeyPress(4);
				handled = true;
			} else if (commandCode == -1) {
				// -1 also arrives from onRelease.
				if (!dirty) {
					isDone();
					state = 3;
					handled = true;
				}
				dirty = false;
			}
		}
		return handled;
	}

	public final int getKind() {
		return 8;
	}

	public final void onRelease() {
		onCommand(-1);
	}

	public final boolean hitTest(short x, short y) {
		// Only the selected stack is tested, so stacks[selectedIndex] must be non-null.
		Drawable stack = stacks[selectedIndex];
		boolean hit = CodeUtil.contains(CodeUtil.screenX(stack), CodeUtil.screenY(stack), stack.width, stack.height, x, y);
		return hit;
	}

	public final void startLevel() {
		super.startLevel();
		tickSlots((mode == 2) ? 20 : 19, 23);
		tickSlots((mode == 2) ? 20 : 19, 25);
		leftButton = new ButtonPanel(2);
		rightButton = new ButtonPanel(2);
		CodeUtil.setVisible(true, leftButton);
		leftButton.layoutFlags = 9;
		leftButton.commandCode = 63;
		CodeUtil.setVisible(true, rightButton);
		rightButton.layoutFlags = 9;
		rightButton.commandCode = 64;
		Sprite button = new Sprite(0);
		Sprite total = new Sprite(0);
		SpriteFrame frames = CodeUtil.uiFrames;
		CodeUtil.setPicture((Picture) CodeUtil.element(22, frames), button);
		CodeUtil.selectFrame(0, button);
		CodeUtil.setPicture((Picture) CodeUtil.element(24, frames), total);
		CodeUtil.selectFrame(0, total);
		CodeUtil.setParent(leftButton, button);
		CodeUtil.setParent(rightButton, total);
		CodeUtil.setSize(button.width, button.height, leftButton);
		CodeUtil.setSize(total.width, total.height, rightButton);
		SpriteFrame _S = CodeUtil.uiFrames;
		int modeId = 6;
		if (mode == 2) {
			modeId = 21;
		}
		cursor3 = (Sprite) CodeUtil.element(modeId, _S);
		CodeUtil.setParent(panel, cursor3);
		headerFrame.clipToParent = true;
		CodeUtil.setParent(panel, headerFrame);
		CodeUtil.setParent(headerFrame, footerFrame);
		// stacks[0] sets the cell size for every slot, so it must be non-null here.
		short step = stacks[0].width;
		short stacksize = stacks[0].height;
		short screenWidth = (short) ((frame.width - leftButton.width) - rightButton.width);
		CodeUtil.setSize(screenWidth, stacksize, headerFrame);
		// slotX briefly holds the header's y, which is 5 below topInset().
		short slotX = (short) (topInset() + 5);
		CodeUtil.setPosition(leftButton.width, slotX, headerFrame);
		// Centres the first slot. A screenWidth of 200 and step of 40 give slotX 80, with later
		// slots at 120, 160 and so on.
		slotX = (short) ((screenWidth - step) / 2);
		// headerSpan is the right edge of the last column, and footerFrame takes that width.
		int headerSpan = slotX + columnCount * step;
		int maxSlotX = columnCount - 1;
		// The cursor starts over the first slot.
		CodeUtil.setPosition((short) (headerFrame.posX + slotX), headerFrame.posY, cursor3);
		CodeUtil.setSize((short) (headerSpan - 0), stacksize, footerFrame);
		for (int slotIdx = 0; slotIdx < slotCount; slotIdx++) {
			CodeUtil.setPosition(slotX, (short) 0, slots[slotIdx]);
			CodeUtil.setSize(step, stacksize, slots[slotIdx]);
			slotX += step;
		}

		CodeUtil.setCursorHeight(cursor3.height, this);
		// Stays hidden until canExit shows it; isDone hides it again.
		CodeUtil.setVisible(false, this);
		CodeUtil.relayout(this);
		CodeUtil.setParent(panel, leftButton);
		CodeUtil.setParent(panel, rightButton);
		CodeUtil.setPosition((short) 0, (short) ((panel.height - leftButton.width) / 2), leftButton);
		CodeUtil.setPosition((short) (panel.width - rightButton.width), (short) ((panel.height - leftButton.width) / 2), rightButton);
		CodeUtil.invalidate(this);
		// Clip 23 is stopped again in stopSound.
		CodeUtil.playClip(CodeUtil.clips()[23]);
	}

	public final void onTextSet(ByteString s) {
		Drawable drawable = overlay2;
		Picture icon = getIcon(0);
		ByteString copy = new ByteString(s);
		CodeUtil.prepareText(copy);
		CodeUtil.layoutText(overlay2, copy, icon, drawable.parent, true, (short) 288);
		CodeUtil.setPosition((short) 25, (short) 31, drawable);
	}

	public final void close() {
		// columnCount is kept and only the stacks entries are nulled, which isReady2 and markDone
		// both skip.
		selectedIndex = 0;
		slotCount = 0;
		for (int col = 0; col < columnCount; col++)
			if (stacks[col] != null) {
				stacks[col].prepare();
				stacks[col] = null;
			}

		super.close();
	}

	public final void canExit() {
		super.canExit();
		CodeUtil.setVisible(true, this);
		CodeUtil.invalidate(this);
	}

	public final short getTitleY() {
		// Capped at 433. Height 600 with itemHeight 40 gives 508, so 433 is used; height 480 gives
		// 388.
		int mnext = height - 39 - itemHeight - 13;
		if (433 < mnext)
			mnext = 433;
		return (short) mnext;
	}

	public final short getPadX() {
		return 48;
	}

	public final void isDone() {
		CodeUtil.setVisible(false, this);
		super.isDone();
	}

	public final void stopSound() {
		CommandBuffer buffer = CodeUtil.commandBuffer();
		// Posts command 3 carrying the current selection before the clip started in startLevel is
		// stopped.
		CodeUtil.postCommand((byte) 3, selectedIndex, buffer);
		CodeUtil.stopClip(CodeUtil.clips()[23]);
	}

	public final int getHintId1() {
		// Both hint ids depend only on whether mode is 2.
		return mode != 2 ? 15 : 16;
	}

	public final int getHintId2() {
		return (mode == 2) ? 12 : 11;
	}

	private ContainerSprite headerFrame = new ContainerSprite();
	public ContainerSprite footerFrame = new ContainerSprite();
	public int columnCount;
	public int slotCount;
	public ContainerSprite slots[] = null;
	public ItemListScreen2 stacks[] = null;
	public int selectedIndex;
	public ButtonPanel leftButton;
	public ButtonPanel rightButton;
	public Sprite cursor3;

	public CardStack(int layer) {
		super(layer);
		CodeUtil.register(layer, 0, 0, this);
	}
}
