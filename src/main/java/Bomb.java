/**
 * Kind 16: a message popup. Its caller builds the text sprite (effect) inside screenBounds; it
 * closes itself once it has been open for timer2 ms.
 */
public final class Bomb extends BaseScene {
	public Sprite effect;
	public int timer2;

	public Bomb(int id) {
		super(id);
		CodeUtil.setTaskField(id, 0, 0, this);
	}

	public final int getKind() {
		return 16;
	}

	public final void onTick(int time, int delta) {
		super.onTick(time, delta);
		if (state3 == 2) {
			timer2 -= delta;
			if (timer2 < 0) {
				isDone();
				state3 = 3;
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
