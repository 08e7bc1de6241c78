/**
 * Shows a row of item-list stacks inside a strip window, with arrow buttons at the screen edges
 * and a cursor over the centred first slot. layoutContent reads sizes from stacks[0], so stacks,
 * slots, columnCount and slotCount must be filled before it runs. While openState is 2, keys 3 and
 * 4 or the arrow commands 63 and 64 move selectedIndex, and command -1 or a release starts
 * closing. postResult posts the selection as command 3. markDone and close release the stacks, and
 * markDone also releases the slots, buttons and cursor and nulls their references.
 */
public final class CardStack extends ActionScreen {
	public final boolean isLoaded() {
		boolean ready = false;
		// ready starts false, so with columnCount 0 the method returns false whatever the
		// superclass reports.
		for (int i = 0; i < columnCount; i++) {
			// A null column counts as loaded, and the loop stops at the first column that is not.
			ready = (stacks[i] == null) || (stacks[i] != null && stacks[i].isLoaded());
			if (!ready)
				break;
		}

		if ((!ready) || (!super.isLoaded()))
			return false;
		else
			return true;
	}

	public final void markDone() {
		CodeUtil.attach((ContainerSprite) null, stripWindow);
		CodeUtil.attach((ContainerSprite) null, strip);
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
					CodeUtil.attach((ContainerSprite) null, slots[slot]);
					slots[slot] = null;
				}

		}
		// Runs even when slots was already null, so a second markDone finds nothing left to
		// detach.
		slots = null;
		if (leftButton != null) {
			// Children are detached from the last to the first, so each removal leaves the indices
			// still to be visited unchanged.
			for (int j = CodeUtil.countItems(leftButton) - 1; j >= 0; j--)
				CodeUtil.attach((ContainerSprite) null, CodeUtil.getChildAt(j, leftButton));

			CodeUtil.attach((ContainerSprite) null, leftButton);
			leftButton = null;
		}
		if (rightButton != null) {
			for (int j = CodeUtil.countItems(rightButton) - 1; j >= 0; j--)
				CodeUtil.attach((ContainerSprite) null, CodeUtil.getChildAt(j, rightButton));

			CodeUtil.attach((ContainerSprite) null, rightButton);
			rightButton = null;
		}
		if (cursor != null) {
			CodeUtil.attach((ContainerSprite) null, cursor);
			cursor = null;
		}
		super.markDone();
	}

	public final boolean onKeyPress(int keyCode) {
		boolean handled = false;
		// Navigation keys count only while the screen is open (openState 2).
		if (openState == 2) {
			if (keyCode == 3) {
				int previousIndex = selectedIndex - 1;
				int newIndex = 0;
				// Clamps at 0. From selectedIndex 3, previousIndex 2 gives 2. From 0,
				// previousIndex -1 keeps newIndex at 0.
				if (previousIndex > 0)
					newIndex = previousIndex;
				selectedIndex = newIndex;
				handled = true;
			} else if (keyCode == 4) {
				int lastIndex = slotCount - 1;
				int newIndex = selectedIndex + 1;
				// Clamps at slotCount - 1. With slotCount 5 and selectedIndex 4, newIndex 5 falls
				// back to 4.
				if (lastIndex < newIndex)
					newIndex = lastIndex;
				selectedIndex = newIndex;
				handled = true;
			}
			if (handled) {
				CodeUtil.scrollToPage(this);
				CodeUtil.invalidate(this);
			}
		}
		// Any key outside the open state sets dirty, so the next -1 command only clears the flag
		// instead of closing.
		if (openState != 2)
			dirty = true;
		return handled;
	}

	public final boolean onCommand(int commandCode) {
		boolean handled = false;
		if (openState == 2) {
			// 63 and 64 are the command codes that layoutContent gives to leftButton and rightButton.
			if (commandCode == 63) {
				onKeyPress(3);
				handled = true;
			} else if (commandCode == 64) {
				onKeyPress(4);
				handled = true;
			} else if (commandCode == -1) {
				if (!dirty) {
					startClosing();
					openState = 3;
					handled = true;
				}
				// dirty is cleared whether or not the confirm closed the screen, so only one
				// confirm is swallowed.
				dirty = false;
			}
		}
		return handled;
	}

	public final int getKind() {
		return 8;
	}

	public final void onRelease() {
		// A pointer release acts exactly like the confirm command.
		onCommand(-1);
	}

	public final boolean hitTest(short x, short y) {
		// Only the selected column's stack is tested, so touches on other columns miss;
		// stacks[selectedIndex] must be non-null here.
		Drawable stack = stacks[selectedIndex];
		boolean hit = CodeUtil.inRect(CodeUtil.absoluteX(stack), CodeUtil.absoluteY(stack), stack.width, stack.height, x, y);
		return hit;
	}

	public final void layoutContent() {
		super.layoutContent();
		// Mode 2 loads image 20 instead of 19 into both UI slots.
		loadUiImage((mode == 2) ? 20 : 19, 23);
		loadUiImage((mode == 2) ? 20 : 19, 25);
		leftButton = new ButtonPanel(2);
		rightButton = new ButtonPanel(2);
		CodeUtil.setActive(true, leftButton);
		leftButton.groupId = 9;
		leftButton.id = 63;
		CodeUtil.setActive(true, rightButton);
		rightButton.groupId = 9;
		rightButton.id = 64;
		// A touch picks only a drawable that is not enabled (Drawable.pickAt), as the choice rows.
		leftButton.enabled = false;
		rightButton.enabled = false;
		Sprite leftIcon = new Sprite(0);
		Sprite rightIcon = new Sprite(0);
		SpriteFrame frames = CodeUtil.uiFrames;
		CodeUtil.setImage((ImageResource) CodeUtil.getResource(22, frames), leftIcon);
		CodeUtil.setFrame(0, leftIcon);
		CodeUtil.setImage((ImageResource) CodeUtil.getResource(24, frames), rightIcon);
		CodeUtil.setFrame(0, rightIcon);
		CodeUtil.attach(leftButton, leftIcon);
		CodeUtil.attach(rightButton, rightIcon);
		// Each button takes the size of its single icon.
		CodeUtil.setSize(leftIcon.width, leftIcon.height, leftButton);
		CodeUtil.setSize(rightIcon.width, rightIcon.height, rightButton);
		int cursorImage = 6;
		if (mode == 2) {
			cursorImage = 21;
		}
		cursor = new Sprite(0);
		CodeUtil.setImage((ImageResource) CodeUtil.getResource(cursorImage, CodeUtil.uiFrames), cursor);
		CodeUtil.setFrame(0, cursor);
		CodeUtil.attach(screenBounds, cursor);
		stripWindow.clipToParent = true;
		CodeUtil.attach(screenBounds, stripWindow);
		CodeUtil.attach(stripWindow, strip);
		// Every slot is sized like the first stack, so the columns are assumed to share its size.
		short step = stacks[0].width;
		short stackHeight = stacks[0].height;
		// For example, a screen width of 240 and 20-wide buttons leave a 200-wide window between
		// them.
		short windowWidth = (short) ((screenBounds.width - leftButton.width) - rightButton.width);
		CodeUtil.setSize(windowWidth, stackHeight, stripWindow);
		// slotX briefly holds the header's y, which is 5 below getContentTop().
		short slotX = (short) (getContentTop() + 5);
		CodeUtil.setPosition(leftButton.width, slotX, stripWindow);
		// Centres the first slot. A windowWidth of 200 and step of 40 give slotX 80, with later
		// slots at 120, 160 and so on.
		slotX = (short) ((windowWidth - step) / 2);
		// stripWidth is the right edge of the last column, and strip takes that width.
		int stripWidth = slotX + columnCount * step;
		// The cursor is placed over the first slot, in screenBounds coordinates.
		CodeUtil.setPosition((short) (stripWindow.posX + slotX), stripWindow.posY, cursor);
		CodeUtil.setSize((short) (stripWidth - 0), stackHeight, strip);
		// Lays slotCount slots in a row one step apart; the slots array needs at least slotCount
		// entries.
		for (int slotIdx = 0; slotIdx < slotCount; slotIdx++) {
			CodeUtil.setPosition(slotX, (short) 0, slots[slotIdx]);
			CodeUtil.setSize(step, stackHeight, slots[slotIdx]);
			slots[slotIdx].enabled = false;
			slotX += step;
		}

		CodeUtil.adjustTitleHeight(cursor.height, this);
		// Stays hidden until onOpened shows it; startClosing hides it again.
		CodeUtil.setAll(false, this);
		CodeUtil.scrollToPage(this);
		CodeUtil.attach(screenBounds, leftButton);
		CodeUtil.attach(screenBounds, rightButton);
		// Both buttons are centred vertically. A screen height of 320 and a 40-high button give y
		// 140.
		CodeUtil.setPosition((short) 0, (short) ((screenBounds.height - leftButton.height) / 2), leftButton);
		CodeUtil.setPosition((short) (screenBounds.width - rightButton.width), (short) ((screenBounds.height - rightButton.height) / 2), rightButton);
		CodeUtil.invalidate(this);
		// Entry 23 is disabled again in postResult.
		CodeUtil.enableSprite(CodeUtil.getRecipes()[23]);
	}

	public final void onTextSet(ByteString text) {
		Drawable title = titleSprite;
		ImageResource font = getFont(0);
		// transformBytes works on a new ByteString built from text, not on the argument.
		ByteString copy = new ByteString(text);
		CodeUtil.transformBytes(copy);
		CodeUtil.drawTextClipped(titleSprite, copy, font, title.parent, true, (short) 288);
		CodeUtil.setPosition((short) 25, (short) 31, title);
	}

	public final void close() {
		// columnCount is kept and only the stacks entries are nulled, which isLoaded and markDone
		// both skip.
		selectedIndex = 0;
		slotCount = 0;
		for (int col = 0; col < columnCount; col++)
			if (stacks[col] != null) {
				stacks[col].onHide();
				stacks[col] = null;
			}

		super.close();
		// Resets the left soft key that onOpened set to select.
		CodeUtil.setValue(-1, -1, CodeUtil.getStoryState().stage.leftKey);
	}

	public final void onOpened() {
		super.onOpened();
		// The left soft key is select (label 4), sending the confirm (-1), as in the choice list.
		CodeUtil.setValue(4, -1, CodeUtil.getStoryState().stage.leftKey);
		CodeUtil.setAll(true, this);
		CodeUtil.invalidate(this);
	}

	public final short getPanelY() {
		// A height of 600 with panelHeight 100 gives 448, capped to 433. A height of 500 gives
		// 348.
		int titleY = height - 39 - panelHeight - 13;
		if (433 < titleY)
			titleY = 433;
		return (short) titleY;
	}

	public final short getPadX() {
		return 48;
	}

	public final void startClosing() {
		// Hides the screen before the superclass closing runs.
		CodeUtil.setAll(false, this);
		super.startClosing();
	}

	public final void postResult() {
		ObjectState story = CodeUtil.getStoryState();
		// Posts command 3 carrying the current selection before entry 23, enabled in layoutContent, is
		// disabled.
		CodeUtil.processState((byte) 3, selectedIndex, story);
		CodeUtil.resetFrameInfo(CodeUtil.getRecipes()[23]);
	}

	public final int getTitleDataId() {
		return mode != 2 ? 15 : 16;
	}

	public final int getHintDataId() {
		return (mode == 2) ? 12 : 11;
	}

	private ContainerSprite stripWindow = new ContainerSprite();
	public ContainerSprite strip = new ContainerSprite();
	/**
	 * Number of stacks entries that isLoaded, markDone and close visit.
	 */
	public int columnCount;
	/**
	 * Number of laid-out slots and the bound for selectedIndex; close sets it to 0.
	 */
	public int slotCount;
	public ContainerSprite slots[] = null;
	public ItemListScreen2 stacks[] = null;
	/**
	 * Index of the chosen column, kept within 0 to slotCount - 1 by onKeyPress while slotCount is
	 * positive.
	 */
	public int selectedIndex;
	public ButtonPanel leftButton;
	public ButtonPanel rightButton;
	public Sprite cursor;

	public CardStack(int id) {
		super(id);
		CodeUtil.setTaskField(id, 0, 0, this);
	}
}
