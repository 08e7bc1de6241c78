/**
 * Base scene that drives an optional paged text clip through the scene's open and close cycle.
 * onTick starts the clip once the opening animation is far enough along, and isOpeningDone makes
 * the base opening wait while the clip is inactive or running. Key 5, which onRelease also sends,
 * calls CodeUtil.refreshClips on the clip while the opening is unfinished, afterwards steps to the
 * next page, and on the last page requests close. startClosing blanks and deactivates the clip,
 * close frees it and resets mode, and layoutContent places it at the content top. getFont picks
 * frames by index and mode, and prepare posts a story state before the base prepare runs.
 */
public abstract class ActionScreen extends BaseScene {
	/**
	 * Cleared by setVisible each time the screen ends up visible.
	 */
	public boolean		dirty;

	public ClipSource		textClip;

	/**
	 * Chooses which frames getFont returns for indexes 0, 4 and 6.
	 */
	public int		mode = -1;

	public ActionScreen(int id) {
		super(id);
	}

	public boolean onCommand(int code) {
		if (super.onCommand(code))
			return true;
		return false;
	}

	public boolean onKeyPress(int key) {
		boolean handled = false;
		// A handled key 5 is not passed to the base handler; any other key, or key 5 while
		// openState is 4, falls through to super.onKeyPress.
		if (key == 5) {
			// While the opening is unfinished, key 5 is consumed even when there is no clip.
			if (openState != 4 && !isOpeningDone()) {
				if (textClip != null)
					CodeUtil.refreshClips(textClip);
				handled = true;
			} else if (openState != 4) {
				// Advancing from lastPage-1 sets page to lastPage, so the next key 5 closes the screen.
				if (textClip != null && textClip.page < textClip.lastPage) {
					ClipSource clip = textClip;
					// The clip is rewound before the page changes, then reactivated with elapsed
					// reset so it plays the new page from its start.
					CodeUtil.rewind(clip);
					clip.page++;
					CodeUtil.setActive(true, clip);
					clip.active = true;
					clip.elapsed = 0;
					CodeUtil.notifyChange(clip);
				} else
					requestClose();
				handled = true;
			}
		}
		if (!handled && !super.onKeyPress(key))
			return false;
		return true;
	}

	public void onTick(int state, int delta) {
		// The clip auto-starts in state 1 once animTime passes 591. The active check stops it
		// restarting every tick.
		if (openState == 1 && animTime > 591 && textClip != null && !textClip.active) {
			ClipSource clip = textClip;
			CodeUtil.setActive(true, clip);
			clip.active = true;
			clip.elapsed = 0;
			CodeUtil.notifyChange(clip);
		}
		super.onTick(state, delta);
	}

	public boolean isOpeningDone() {
		// With a clip present, the screen counts as past the end only when the clip's active flag
		// is set and CodeUtil.isRunning reports false.
		if (textClip != null && (CodeUtil.isRunning(textClip) || !textClip.active))
			return false;
		if (super.isOpeningDone())
			return true;
		return false;
	}

	public void setVisible(boolean vis) {
		super.setVisible(vis);
		if (isVisible())
			dirty = false;
	}

	public void close() {
		if (textClip != null) {
			textClip.close();
			textClip = null;
		}
		// A mode of -1 sends getFont to its non-mode-2 frames.
		mode = -1;
		super.close();
	}

	public void layoutContent() {
		super.layoutContent();
		if (textClip != null) {
			ClipSource clip = textClip;
			// layoutRows returns the cursor Y reached after the rows, and that value sets the
			// title height.
			short cursorY = CodeUtil.layoutRows(isCloseable(), getCursorX(), getLayoutMode(), clip);
			CodeUtil.setPosition((short)0, getContentTop(), clip);
			CodeUtil.adjustTitleHeight(cursorY, this);
		}
	}

	public int getLayoutMode() {
		return 1;
	}

	public short getPanelY() {
		return 433;
	}

	public ImageResource getFont(int index) {
		int frameIdx;
		// The handle from loadNode is released only after the frame has been fetched from its
		// table.
		ClassRef handle = CodeUtil.loadNode(1114146, (short)19, 0, CodeUtil.getLibrary());
		SpriteFrame table = handle.table;
		// For index 0, modes 2 and 5 give frame 1 and every other mode gives 0. Index 4 gives 4 in
		// mode 2, else 3. Index 6 gives 8 in mode 2, else 7. Indexes without a case pass -1 to
		// getResource.
		switch (index) {
			default: frameIdx = -1; break;
			case 0:
				if (mode == 2)
					frameIdx = 1;
				else if (mode != 1) {
					if (mode != 5) {
						frameIdx = 0;
					} else {
						frameIdx = 1;
					}
				} else {
					frameIdx = 0;
				}
				break;
			case 2: frameIdx = 2; break;
			case 5: frameIdx = 19; break;
			case 4:
				if (mode == 2)
					frameIdx = 4;
				else {
					frameIdx = 3;
				}
				break;
			case 6:
				if (mode == 2)
					frameIdx = 8;
				else {
					frameIdx = 7;
				}
				break;
			case 1: frameIdx = 6; break;
		}
		ImageResource res = (ImageResource)CodeUtil.getResource(frameIdx, table);
		CodeUtil.releaseHandle(handle);
		return res;
	}

	public short getCursorX() {
		return 0;
	}

	public boolean isCloseable() {
		return true;
	}

	public boolean tracksPresses() {
		return true;
	}

	public void onRelease() {
		// A release goes through the key 5 path, so it advances or closes exactly as that key
		// does.
		onKeyPress(5);
	}

	public final void loadUiImage(int dataIndex, int imageIndex) {
		// The byte data frame and the image frame both come from CodeUtil.uiFrames; updateHint
		// uses getHintDataId with image frame 3.
		byte[] data = (byte[])CodeUtil.getResource(dataIndex, CodeUtil.uiFrames);
		ImageResource image = (ImageResource)CodeUtil.getResource(imageIndex, CodeUtil.uiFrames);
		CodeUtil.writeSpriteData(data, image);
	}

	public void updateHint() {
		loadUiImage(getHintDataId(), 3);
	}

	public final void onEnter2() {
		super.onEnter2();
	}

	public void startClosing() {
		// Blanks every slot's text and deactivates the clip before the base startClosing runs.
		if (textClip != null) {
			textClip.active = false;
			// Only the first rowCount entries of rowSprites are blanked.
			for (int i = 0; i < textClip.rowCount; i++) {
				Sprite sprite = textClip.rowSprites[i];
				CodeUtil.setText(new ByteString(""), sprite);
			}
			CodeUtil.setActive(false, textClip);
		}
		super.startClosing();
	}

	public void prepare() {
		// postResult runs before the base prepare and can be overridden.
		postResult();
		super.prepare();
	}

	public void postResult() {
		CodeUtil.processState((byte)4, -1, CodeUtil.getStoryState());
	}
}
