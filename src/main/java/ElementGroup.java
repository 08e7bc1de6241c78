import java.util.Vector;

public class ElementGroup extends InputHandler {

    public int     rate;        // Playback rate in 16.16 fixed point
    public int     elapsed;     // Total elapsed time
    public boolean paused;      // Whether time advancement is paused
    private int    residue;     // Fractional residue from rate scaling
    private boolean dirty;
    public Vector  children;    // Children advanced on every tick

    public ElementGroup() {
        this.rate     = 1 << 16;
        this.residue  = 0;
        this.children = new Vector(0, 32);
    }

    public final void onTick(int time, int delta) {
        int ms = delta;
        // A paused group or a zero rate freezes elapsed time, yet compaction still runs.
        boolean stopped = paused;
        if (!stopped) {
            stopped = rate == 0;
        }
        if (!stopped) {
            // A rate of 1 << 16 means real time; any other rate scales the delta.
            if (rate != (1 << 16)) {
                // The shift happens before widening, so ms of 32768 or more overflows. Example:
                // rate 32768 (half) and 3 ms give 1.5, so 1 ms passes and 0.5 stays in residue.
                int scaled = (int)((long)(ms << 16) * rate >> 16);
                residue    = scaled + residue;
                ms         = residue >> 16;
                residue    = residue - (ms << 16);
            }
            elapsed = elapsed + ms;
            // Children receive the total elapsed time and the scaled delta.
            tickAll(elapsed, ms);
        }
        compact();
    }

    public void addChild(InputHandler child) {
        // Duplicates are skipped when CodeUtil.contains reports the child present.
        if (!CodeUtil.contains(child, this)) {
            children.addElement(child);
        }
    }

    // Removed children leave a null slot until the next compact().
    public void removeChild(InputHandler child) {
        int idx = children.indexOf(child);
        if (idx >= 0) {
            // Nulling instead of removing keeps indexes stable while tickAll iterates.
            children.setElementAt(null, idx);
            this.dirty = true;
        }
    }

    public void onBind(SpriteFrame frame) {
        elapsed  = CodeUtil.readInt(frame.anchor);
        boolean isPaused = CodeUtil.readByte(frame.anchor) != 0;
        this.paused = isPaused;
        rate = CodeUtil.readInt(frame.anchor);
        Vector vec   = this.children;
        int    count = CodeUtil.readInt(frame.anchor);
        // The vector is rebuilt from the stream, so no null slots remain and dirty is cleared.
        vec.removeAllElements();
        vec.ensureCapacity(count);
        for (int i = 0; i < count; i++) {
            InputHandler child = (InputHandler) CodeUtil.readValue((byte) 0, true, frame);
            vec.addElement(child);
        }
        dirty = false;
    }

    // Fills each null slot with the last element until no null slots remain.
    public void compact() {
        if (!dirty) return;
        Vector vec = this.children;
        int   idx;
        while ((idx = vec.indexOf(null)) != -1) {
            // Order is not preserved; a null taken from the end is moved in and handled on a later
            // pass.
            InputHandler last   = (InputHandler) vec.elementAt(vec.size() - 1);
            vec.setElementAt(last, idx);
            vec.removeElementAt(vec.size() - 1);
        }
        dirty=false;
    }

    // Children added during this pass are advanced with a delta of zero.
    public void tickAll(int time, int delta) {
        int initCount = children.size();
        int i = 0;
        // Size is re-read each pass so children added during ticking are still visited.
        while (i < children.size()) {
            Object child = children.elementAt(i);
            if (child != null) {
                if (i >= initCount)
                    delta = 0;
                ((InputHandler) child).onTick(time, delta);
            }
            i++;
        }
    }
}
