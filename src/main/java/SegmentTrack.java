/**
 * Ticks children only inside per-child time windows read from a frame. onBind reads a count and
 * then that many shorts as (start, length) pairs, and sizes children to count / 2. tickChildren
 * clips each interval from time - delta to time to the child's window.
 */
public final class SegmentTrack extends ActorGroup {
	public final void addChild(InputHandler handler) {
	}

	public final void removeChild(InputHandler handler) {
		// Nulling the entry instead of removing it keeps each child's index matched to its bounds
		// pair.
		for (int i = 0; i < children.size(); i++)
			if ((InputHandler) children.elementAt(i) == handler)
				children.setElementAt(null, i);

	}

	public final void onBind(SpriteFrame frame) {
		super.onBind(frame);
		short count = CodeUtil.readPackedShort(frame);
		short spans[] = new short[count];
		for (int j = 0; j < count; j++) {
			spans[j] = CodeUtil.readPackedShort(frame);
		}

		bounds = spans;
		children.setSize(count / 2);
	}

	public final void compact() {
	}

	public final void tickChildren(int time, int delta) {
		// With no pairs, all children tick through the superclass.
		if (bounds.length == 0) {
			super.tickChildren(time, delta);
			return;
		}
		// bounds holds (start, length) pairs per child; 32767 marks an open end
		for (int j = 0; j < children.size(); j++) {
			InputHandler child = (InputHandler) children.elementAt(j);
			if (child == null)
				continue;
			short start = bounds[j << 1];
			short length = bounds[(j << 1) + 1];
			short end = (short) (length != 0x7fff ? start + length : 32767);
			int from = time - delta;
			int to = time;
			if (!(time >= start && (from <= end || end == 32767) || from >= start && (time <= end || end == 32767)))
				continue;
			if (start > from)
				from = start;
			if (end != 32767 && end < time)
				to = end;
			// Example: start 10, length 5, time 17, delta 4 gives from 13 and to 15 after
			// clipping, so the child gets onTick(5, 2).
			child.onTick(to - start, to - from);
		}

	}

	public short bounds[];

	public SegmentTrack() {
		bounds = new short[2];
		children.setSize(1);
	}
}
