public class LevelScene2 extends ScreenLayer {
	private Tween ticker;
	public SelectionPanel overlay;
	public int savedIndex;
	public ButtonLink level;

	public void onExit() {
		super.onExit();
		// Level loaded from levelName with -1 as the first argument.
		level = (ButtonLink) CodeUtil.loadLevel(-1, levelName.bytes);
	}

	public final void updateLevel() {
		super.updateLevel();
		// Restores the saved selection only when the level has buttons.
		if (level.count > 0) {
			CodeUtil.updateButton((Drawable) CodeUtil.lookupButton(savedIndex, level));
			CodeUtil.selectButton(savedIndex, true, level);
		}
	}

	public void paintAll() {
		super.paintAll();
		ticker = new Tween(level);
		overlay = new SelectionPanel();
	}

	/**
	 * Releases the ticker, then the overlay, then the level. The level's index is saved before the
	 * reference is dropped so updateLevel can restore it.
	 */
	public void release() {
		if (this.ticker != null) {
			Tween tween;
			CodeUtil.detach((InputHandler) (tween = this.ticker));
			CodeUtil.releaseCache(tween);
			tween.running = false;
			tween.index = -1;
			this.ticker = null;
		}

		if (overlay != null) {
			CodeUtil.setParent((ContainerSprite) null, (Drawable) this.overlay);
			CodeUtil.releaseSelection(this.overlay);
			this.overlay = null;
		}

		if (level != null) {
			this.savedIndex = this.level.levelIndex;
			this.level = null;
		}

		super.release();
	}

	public final boolean handleKey(int key) {
		int handled = 0;
		// The select key is turned into the key code of the current button and handled again
		// through this method.
		if (level != null && key == CodeUtil.selectKey.keyCode) {
			handleKey(CodeUtil.lookupButton(level.levelIndex, level).keyCode);
			handled = 1;
		}

		boolean result;
		if (handled != 0 || super.handleKey(key)) {
			result = true;
		} else {
			result = false;
		}

		return result;
	}

	public final boolean handleClick(Drawable source, int x, int y) {
		int accepted;
		// The ticker is asked first, then the overlay, then the parent. Once one accepts, the
		// later ones are not consulted.
		if (ticker != null && CodeUtil.accepts(source, x, y, ticker)) {
			accepted = 1;
		} else {
			accepted = 0;
		}

		int handled;
		if (accepted != 0 || overlay != null && overlay.handleDrop(source, x, y)) {
			handled = 1;
		} else {
			handled = 0;
		}

		boolean result;
		if (handled != 0 || super.handleClick(source, x, y)) {
			result = true;
		} else {
			result = false;
		}

		return result;
	}

	public final boolean handleRelease(Drawable source, int x, int y) {
		if (ticker != null) {
			CodeUtil.handleRelease(source, x, y, ticker);
		}

		boolean result;
		if (super.handleRelease(source, x, y)) {
			result = true;
		} else {
			result = false;
		}

		return result;
	}

	public final boolean onDragStart(Drawable source, byte button, short x, short y) {
		boolean result;
		if (super.onDragStart(source, button, x, y)) {
			result = true;
		} else {
			result = false;
		}

		return result;
	}

	public final boolean onDragMove(Drawable source, byte button, short x, short y) {
		boolean result;
		if (super.onDragMove(source, button, x, y)) {
			result = true;
		} else {
			result = false;
		}

		return result;
	}

	public final boolean onDragEnd(Drawable source, byte button, short x, short y) {
		if (ticker != null) {
			// A finished drag clears the ticker's discard flag before the parent sees it.
			ticker.discardFlag = 0;
		}

		boolean result;
		if (super.onDragEnd(source, button, x, y)) {
			result = true;
		} else {
			result = false;
		}

		return result;
	}

	public LevelScene2() {
		super(11, 688149);
	}
}
