/**
 * CounterTile variant that reports kind 5 and layout mode 2.
 */
public final class Marker extends CounterTile {
	public Marker(int id) {
		super(id);
		CodeUtil.setTaskField(id, 0, 0, this);
	}

	public final int getKind() {
		return 5;
	}

	public final int getLayoutMode() {
		return 2;
	}
}
