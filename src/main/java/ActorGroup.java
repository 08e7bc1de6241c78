import java.util.Vector;

/// Container stage that loops through child tasks on every tick
public class ActorGroup extends InputHandler {
    public int elapsed;
    public boolean paused;
    public int scale = 65536;         // time scale (16.16) — 65536 == 1.0
    private int remainder = 0;         // sub-millisecond accumulator for scaled time
    public Vector children = new Vector(0, 32);  // child tasks
    public boolean dirty;        // set when a child is removed (lazy compaction)

    public final void onTick(int time, int delta) {
        boolean halted = paused;
        if (!halted) {
            // A zero scale counts as active. Children tick only while active is false and scale is
            // nonzero.
            halted = (scale == 0);
        }

        if (!halted) {
            if (scale != 65536) {
                // Scaled time keeps its fraction in remainder, e.g. scale 0x8000 (0.5) with delta
                // 3 gives 1 now and carries 0x8000 to the next tick.
                int scaled = (int) ((long) (delta << 16) * scale >> 16);
                remainder += scaled;
                delta = remainder >> 16;
                remainder -= delta << 16;
            }
            elapsed += delta;
            tickChildren(elapsed, delta);
        }

        // Compaction runs after ticking, so indices stay stable while children are being ticked.
        compact();
    }

    /// Append an existing task as a child of this container
    public void addChild(InputHandler child) {
        // The child goes into the list only when CodeUtil.contains finds it is not there yet.
        if (!CodeUtil.contains(child, this)) {
            children.addElement(child);
        }
    }

    /// Detach a child task (lazy — sets null, compacts later in `compact()`)
    public void removeChild(InputHandler child) {
        int i = children.indexOf(child);

        if (i >= 0) {
            // Removal leaves a null hole instead of shifting, so a removal made during
            // tickChildren doesn't move later children.
            children.setElementAt(null, i);
            dirty = true;
        }
    }

    /// Deserialize state and child tasks
    public void onBind(SpriteFrame stream) {
        elapsed = CodeUtil.readInt2(stream.anchor);
        paused = CodeUtil.readByte(stream.anchor) != 0;
        scale = CodeUtil.readInt2(stream.anchor);

        Vector children = this.children;
        int count = CodeUtil.readInt2(stream.anchor);

        // Any earlier children are dropped; the list ends up with exactly count entries, read in
        // order.
        children.removeAllElements();
        children.ensureCapacity(count);
        for (int i = 0; i < count; i++) {
            children.addElement((InputHandler) CodeUtil.readValue((byte) 0, true, stream));
        }

        dirty = false;
    }

    /// Remove null holes by swapping with tail (avoid shifting)
    public void compact() {
        if (!dirty) {
            return;
        }

        Vector vec = this.children;

        int nullIdx;
        while ((nullIdx = vec.indexOf(null)) != -1) {
            // Filling holes from the tail does not keep child order. A null at the tail is moved
            // too, but each pass shrinks the list, so the loop ends.
            InputHandler last = (InputHandler) vec.elementAt(vec.size() - 1);
            vec.setElementAt(last, nullIdx);
            vec.removeElementAt(vec.size() - 1);
        }

        dirty = false;
    }

    /// Tick every non-null child (delta=0 if child added this frame)
    public void tickChildren(int time, int delta) {
        Vector vec = this.children;

        // Snapshot size before iterating — children may add entries while ticking
        int count = vec.size();

        // The loop rereads size, so children appended during the pass are reached in the same
        // pass.
        for (int i = 0; i < vec.size(); i++) {
            InputHandler child = (InputHandler) vec.elementAt(i);
            if (child != null) {

                // Children added during this tick get delta=0 to prevent double-processing
                int childDelta = delta;

                if (i >= count) {
                    childDelta = 0;
                }

                child.onTick(time, childDelta);
            }
        }
    }
}
