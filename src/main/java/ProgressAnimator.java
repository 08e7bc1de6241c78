/**
 * Scrolls a ButtonPanel with a cubic ease-out from startY to targetY. Each onTick adds delta to
 * progress, capped at 600. It computes the eased position and scrolls by its difference from the
 * panel's current scroll offset. When progress reaches 600 or the position hits targetY, it
 * detaches itself and sends -105 through the panel's chain. The constructor disables the panel.
 */
public final class ProgressAnimator extends InputHandler {
	public Drawable target;

	public boolean		autoRun;

	public VolumeFader	scroller;

	public short		startY;
	public short		targetY;

	public int			progress;

	public int			dragState;
	public int			stepCount;
	public int			halfStepCarry;

	public short		pendingId;

	public ButtonPanel	panel;
	
	public ProgressAnimator(ButtonPanel panel, int duration) {
		this.panel = panel;

		dragState = 0;
		halfStepCarry = 0;
		pendingId = -1;
		scroller = new VolumeFader(this, panel, 0);

		startY = 0;
		targetY = 0;

		// Set only when the first item is a ButtonPanel whose kind passes CodeUtil.isReachable
		// with 2; only then is setAllEnabled called.
		autoRun = (panel.count > 0 && panel.items[0] instanceof ButtonPanel && CodeUtil.isReachable(((ButtonPanel)panel.items[0]).kind, (short)2));

		panel.enabled = false;
		if (autoRun)
			CodeUtil.setAllEnabled(true, this);
	}

	public final void onTick(int time, int delta) {
		progress += delta;
		if (progress > 600)
			progress = 600;

		// cubic ease-out from startY towards targetY over 600 ticks
		int frac = 100 - 100 * (short)progress / 600;
		short current = (short)(targetY - frac * frac * frac * (targetY - startY) / 1000000);
		short offset = (short)(current - CodeUtil.scrollOffset(panel));
		CodeUtil.scrollBy(panel, offset);
		if (progress >= 600 || current == targetY) {
			CodeUtil.detach(this);
			CodeUtil.notifyChain(panel, -105, 1, panel);
		}
	}

	public short lastY;
}
