/**
 * Touch controller of a ButtonPanel list. Touch events on its own channel drive the drag scroller
 * (animator); the view of the last press is released on the next one.
 */
public final class Tween extends InputHandler {
	public ButtonPanel		target;

	public ProgressAnimator	animator;

	public TweenView		view;

	public byte				channel;

	public boolean			active;

	public boolean			running;

	public int				phase;

	public int				elapsed;

	public Tween(ButtonPanel target) {
		this.target = target;
		running = true;
		animator = new ProgressAnimator(target, 0);
	}
}
