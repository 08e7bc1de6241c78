/**
 * Screen layer that shows a focusable button list together with a tween ticker and a selection
 * panel. prepare fetches the list, build wraps it in the ticker and creates the panel, begin
 * restores the focus saved earlier, and release tears all three down. Input goes to the ticker
 * first, then the panel, then the parent layer, and the select key runs the focused button's id as
 * a command.
 */
public class LevelScene2 extends ScreenLayer {
	private Tween ticker;
	public SelectionPanel overlay;
	public int savedIndex;
	public ButtonPanel buttonList;

	public void prepare() {
		super.prepare();
		// The button list is the first one the stage resource exports (-1).
		buttonList = CodeUtil.getButtonList(-1, resources.table);
	}

	/**
	 * An empty list gets no focus; otherwise the panel at savedIndex is focused and selected, so
	 * savedIndex must lie within the list, and it starts at 0.
	 */
	public final void begin() {
		super.begin();
		if (buttonList.count > 0) {
			CodeUtil.moveFocus(CodeUtil.panelAt(savedIndex, buttonList));
			CodeUtil.setSelection(savedIndex, true, buttonList);
		}
	}

	/**
	 * Must follow prepare, because the ticker wraps the buttonList that prepare fetched.
	 */
	public void build() {
		super.build();
		ticker = new Tween(buttonList);
		overlay = new SelectionPanel();
	}

	/**
	 * Releases the ticker, then the overlay, then the level. The level's index is saved before the
	 * reference is dropped so begin can restore it.
	 */
	public void release() {
		if (this.ticker != null) {
			Tween tween;
			CodeUtil.detach((tween = this.ticker));
			CodeUtil.releaseCache(tween);
			tween.running = false;
			tween.phase = -1;
			this.ticker = null;
		}

		if (overlay != null) {
			CodeUtil.attach((ContainerSprite) null, this.overlay);
			CodeUtil.releaseSelection(this.overlay);
			this.overlay = null;
		}

		if (buttonList != null) {
			this.savedIndex = this.buttonList.cursor;
			this.buttonList = null;
		}

		super.release();
	}

	public final boolean runCommand(int key) {
		int handled = 0;
		// Select is turned into the focused button's id and run again as a command; the key counts
		// as handled whatever that inner call returns.
		if (buttonList != null && key == CodeUtil.selectKey) {
			runCommand(CodeUtil.panelAt(buttonList.cursor, buttonList).id);
			handled = 1;
		}

		return handled != 0 || super.runCommand(key);
	}

	public final boolean dispatchAction(Drawable source, int event, int data) {
		int accepted;
		// Offers the event to the ticker, then to the overlay's drop handling, then to the parent,
		// stopping at the first that accepts it.
		if (ticker != null && CodeUtil.handleKeyEvent(source, event, data, ticker)) {
			accepted = 1;
		} else {
			accepted = 0;
		}

		int handled;
		if (accepted != 0 || overlay != null && overlay.handleDrop(source, event, data)) {
			handled = 1;
		} else {
			handled = 0;
		}

		return handled != 0 || super.dispatchAction(source, event, data);
	}

	public final boolean handleAction(Drawable source, int event, int data) {
		if (ticker != null) {
			// The ticker sees every action but cannot consume it; the parent's result is what gets
			// returned.
			CodeUtil.handleTouch(source, event, data, ticker);
		}

		return super.handleAction(source, event, data);
	}

	public final boolean onTouchStart(Drawable source, byte button, short x, short y) {
		return super.onTouchStart(source, button, x, y);
	}

	public final boolean onTouchEnd(Drawable source, byte button, short x, short y) {
		return super.onTouchEnd(source, button, x, y);
	}

	public final boolean onTouchMove(Drawable source, byte button, short x, short y) {
		if (ticker != null) {
			// A move resets the ticker's elapsed time before the parent sees it.
			ticker.elapsed = 0;
		}

		return super.onTouchMove(source, button, x, y);
	}

	public LevelScene2() {
		super(11, 688149);
	}
}
