/**
 * Modal button dialog whose layoutContent builds a 288-wide panel inside screenBounds with a
 * header and a two-button footer, and creates a popup SelectionPanel linked to it. The dialog,
 * popup and title all start inactive, and onOpened activates them. While openState is 2, a command
 * matching the id of any ButtonPanel item takes the id of the item under the cursor, starts
 * closing and sets state 3. In that state onTick hides the dialog and title. close gives focus
 * back to resultStage and then reports selectedId to it, and markDone detaches the header, footer
 * and dialog.
 */
public abstract class DialogScreen2 extends BaseScene {
	public ContainerSprite footer;
	public ContainerSprite header;

	public BaseStage resultStage;

	public ButtonPanel	dialog	= new ButtonPanel(3);

	/**
	 * Value handed to resultStage.setResult by close; it stays 0 if the dialog closes without a
	 * matching command.
	 */
	public int	selectedId;
	/**
	 * Cursor position in the dialog at the moment a command matched.
	 */
	public int	lastSelection;

	public DialogScreen2(int id) {
		super(id);
		header = new ContainerSprite();
		selectedId = 0;
		dialog.flags |= 2;
		header.clipToParent = true;
	}

	public boolean onCommand(int code) {
		boolean handled = false;
		// Every code except -89 and -88 is consumed here, even when it matches no button, unless
		// openState is 4.
		if (openState != 4 && code != -89 && code != -88) {
			if (openState == 2) {
				int matched = 0;
				// Only ButtonPanel items are compared. The code merely has to match one of them,
				// but selectedId is taken from the item under the cursor.
				for (int i = 0; i < dialog.count; i++)
					if (dialog.items[i] instanceof ButtonPanel && code == ((ButtonPanel)dialog.items[i]).id)
						matched = 1;
				if (matched != 0) {
					lastSelection = dialog.cursor;
					selectedId = CodeUtil.panelAt(dialog.cursor, dialog).id;
					startClosing();
					// State 3 makes onTick deactivate the dialog and titleSprite.
					openState = 3;
				}
			}
			handled = true;
		}
		if (!handled && !super.onCommand(code))
			return false;
		return true;
	}

	public void markDone() {
		if (dialog != null) {
			// The dialog != null guard means a second call only runs super.markDone.
			CodeUtil.clearList(this);
			if (footer != null) {
				CodeUtil.freeAll(footer);
				footer = null;
			}
			if (header != null) {
				CodeUtil.attach(null, header);
				header = null;
			}
			CodeUtil.attach(null, dialog);
			dialog = null;
		}
		super.markDone();
	}

	public final void onTick(int state, int delta) {
		super.onTick(state, delta);
		if (openState == 3 && dialog.visible) {
			CodeUtil.setActive(false, dialog);
			CodeUtil.setActive(false, titleSprite);
		}
	}
	
	public boolean handleDrop(Drawable src, int code, int arg) {
		switch (code) {
			case -105:
			// Code -105 enables both footer buttons and code 2 disables them; both cases share
			// this block. ProgressAnimator sends -105 on its panel when its scroll finishes.
			case 2: if ((ButtonPanel)src == dialog) {
				boolean enable = true;
				if (code == 2)
					enable = false;
				// Child 1 is taken as the footer, because layoutContent parents the header before the
				// footer.
				ContainerSprite container = (ContainerSprite)CodeUtil.getChildAt(1, dialog);
				ButtonPanel leftButton = (ButtonPanel)CodeUtil.getChildAt(0, container);
				ButtonPanel rightButton = (ButtonPanel)CodeUtil.getChildAt(1, container);
				leftButton.enabled = enable;
				rightButton.enabled = enable;
			}
		}
		// The event always reaches the base handler as well, whether or not the buttons changed.
		return super.handleDrop(src, code, arg);
	}

	public void onShown() {
		CodeUtil.moveFocus(dialog);
		CodeUtil.setInputEnabled(true);
	}

	public void layoutContent() {
		super.layoutContent();

		if (footer == null) {
			footer = new ContainerSprite();
			// The footer and its slots are built only once; later layouts reuse them.
			CodeUtil.buildSlots(footer, true, 6, 6, 0, 0);
		}
		// The dialog stays inactive until onOpened.
		CodeUtil.setActive(false, dialog);

		CodeUtil.attach(screenBounds, dialog);

		CodeUtil.setPosition((short)25, getContentTop(), dialog);

		// Height is 25 plus the content, capped at the space below getContentTop(). With height 480 and
		// titleSprite.height 20, the cap is 480-62-0-26-39 = 353.
		short dialogH = (short)(25 + CodeUtil.measureItems(this));
		short maxH = (short)(height - getContentTop() - getPadX() - 26 - 39);
		CodeUtil.setSize((short)288, ((dialogH > maxH) ? maxH : dialogH), dialog);
		CodeUtil.setSize(dialog.width, (short)0, header);

		CodeUtil.attach(dialog, header);
		CodeUtil.attach(dialog, footer);
		CodeUtil.setSize(dialog.width, (short)36, footer);
		CodeUtil.setPosition((short)0, (short)(dialog.height - footer.height), footer);

		Drawable leftButton, rightButton;
		leftButton = CodeUtil.getChildAt(0, footer);
		rightButton = CodeUtil.getChildAt(1, footer);
		// With width 288, leftButton ends at x 144 and rightButton starts there, so the pair is centred.
		CodeUtil.setPosition((short)(dialog.width / 2 - leftButton.width), leftButton.posY, leftButton);
		CodeUtil.setPosition((short)(dialog.width / 2), rightButton.posY, rightButton);
		CodeUtil.layoutPanel(dialog, 0);
		// When the items measure taller than the header, the dialog shrinks to the header height
		// plus 36 (the footer height) if the footer and its first button are visible, else plus
		// 25. For example, a header of 200 gives 236. The footer is then pinned again to the new
		// bottom.
		if (CodeUtil.measureItems(this) > header.height) {
			dialogH = header.height;
			boolean footerVisible = (CodeUtil.getChildAt(0, footer).visible && footer.visible);
			CodeUtil.setSize(dialog.width, (short)(dialogH + (footerVisible ? footer.height : 25)), dialog);
			CodeUtil.setPosition((short)0, (short)(dialog.height - footer.height), footer);
		}
		CodeUtil.adjustTitleHeight(dialog.height, this);
		CodeUtil.adjustTitleHeight(dialog.height, this);
		
		// The tween and popup are created once and reused on later layoutContent calls.
		if (pendingTween == null)
			pendingTween = new Tween(dialog);
		if (popup == null) {
			popup = new SelectionPanel();
			CodeUtil.attach(this, popup);
			CodeUtil.setupLink(dialog, popup);
			CodeUtil.setActive(false, popup);
		}
	}

	public void layout(short newHeight) {
		super.layout(newHeight);
		Drawable screenRect = screenBounds;
		// screenBounds is centred horizontally, and vertically in the height left after 39. With
		// width 320 and a rect width of 288, x is 16.
		CodeUtil.setPosition((short)((width - screenRect.width) / 2), (short)((height - screenRect.height - 39) / 2), screenRect);
	}

	public final ImageResource getTitleSprite() {
		return (ImageResource)CodeUtil.getResource(4, CodeUtil.uiFrames);
	}

	public final ImageResource getIconSprite() {
		return (ImageResource)CodeUtil.getResource(5, CodeUtil.uiFrames);
	}

	public short getContentTop() {
		// With a title 20 high this gives 62, the top used for both the dialog position and the
		// height cap.
		return (short)(42 + titleSprite.height);
	}

	public short getPadX() {
		return 0;
	}

	public int getBorderWidth() {
		return 1;
	}

	public int getMaxItems() {
		return 3;
	}

	public void onTextSet(ByteString text) {
		// The text is upper-cased in a copy, so the caller's string is left unchanged.
		ByteString upper = new ByteString(text);
		CodeUtil.toUpperCase(upper);
		Sprite overlay = titleSprite;
		// The title is clipped to a width of 242 and placed at x 48, y 31.
		CodeUtil.drawTextClipped(overlay, upper, getFont(0), overlay.parent, true, (short)242);
		CodeUtil.setPosition((short)48, (short)31, overlay);
		// The title stays inactive until onOpened enables titleSprite.
		CodeUtil.setActive(false, overlay);
	}
	
	public void close() {
		BaseStage stage = resultStage;
		// The field is cleared before super.close, and the local copy then receives the result
		// after the base close has run.
		resultStage = null;
		CodeUtil.moveFocus(stage);
		super.close();
		stage.setResult(selectedId);
	}

	public final void updateHint() {
	}

	public final void updateTitle() {
	}

	/**
	 * Re-enables the dialog, popup and titleSprite that layoutContent, onTextSet and onTick left
	 * inactive.
	 */
	public void onOpened() {
		super.onOpened();
		onShown();
		CodeUtil.setActive(true, dialog);
		CodeUtil.setActive(true, popup);
		CodeUtil.setActive(true, titleSprite);
	}
}
