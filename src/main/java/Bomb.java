/**
 * Kind 16: a message popup. Its caller builds the text sprite (effect) inside screenBounds; it
 * closes itself once it has been open for timeLeft ms.
 */
public final class Bomb extends BaseScene {
	public Sprite effect;
	public int timeLeft;

	public Bomb(int id) {
		super(id);
		CodeUtil.setTaskField(id, 0, 0, this);
	}

	public final int getKind() {
		return 16;
	}

	public final void onTick(int time, int delta) {
		super.onTick(time, delta);
		if (openState == 2) {
			timeLeft -= delta;
			if (timeLeft < 0) {
				startClosing();
				openState = 3;
			}
		}
	}

	public final void close() {
		if (effect != null) {
			CodeUtil.attach((ContainerSprite) null, effect);
			effect = null;
		}
		super.close();
	}
}
