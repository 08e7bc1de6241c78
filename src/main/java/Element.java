/**
 * Base for screen elements. lifecycle holds the lifecycle: 0 reset, 1 active (loading), 2 loaded and
 * built, 4 closed, 6 done.
 */
public abstract class Element extends ContainerSprite {
    public int lifecycle;
    /**
     * Starts at -1.
     */
    public int slot;
    public boolean showing;

    public Element() {
        this.lifecycle = 0;
        this.slot = -1;
        this.showing = true;
    }

    public void activate() {
        this.lifecycle = 1;
    }

    public void onLoaded() {
        this.lifecycle = 2;
    }

    public void reset() {
        this.lifecycle = 0;
    }

    public void markDone() {
        this.lifecycle = 6;
    }

    public void setVisible(boolean visible) {
        this.showing = visible;
    }

    public abstract int getKind();

    public abstract boolean isLoaded();

    public boolean isVisible() {
        return this.showing;
    }

    /**
     * Does nothing by default; subclasses override it to advance per tick.
     */
    public void onTick(int time, int delta) {
    }

    /**
     * Returning false reports the key as unhandled; the same holds for the other default handlers.
     */
    public boolean onKeyHeld(int key) {
        return false;
    }

    public boolean onKeyPress(int key) {
        return false;
    }

    /**
     * Routes only events -118, -117 and -116 to the end, start and move handlers; any other event
     * returns false. For example, x 100, y 200 and pointer 1 arrive as 26217601: the low 4 bits
     * give 1, shifting right by 4 and masking gives 200, and shifting right by 18 gives 100. The
     * value from bits 18 and up is passed as x, and the one from bits 4 to 17 as y.
     */
    public boolean dispatchEvent(Drawable target, int event, int data) {
        boolean handled = false;
        // The data packs the pointer id in the low 4 bits and both coordinates in 14-bit fields.
        switch (event) {
            case -118:
                handled = this.onTouchEnd(target, (byte)(data & 15), (short)(data >> 18 & 16383), (short)(data >> 4 & 16383));
                break;
            case -117:
                handled = this.onTouchStart(target, (byte)(data & 15), (short)(data >> 18 & 16383), (short)(data >> 4 & 16383));
                break;
            case -116:
                handled = this.onTouchMove(target, (byte)(data & 15), (short)(data >> 18 & 16383), (short)(data >> 4 & 16383));
        }

        return handled;
    }

    public boolean onTouchStart(Drawable target, byte pointer, short x, short y) {
        return false;
    }

    public boolean onTouchEnd(Drawable target, byte pointer, short x, short y) {
        return false;
    }

    public boolean onTouchMove(Drawable target, byte pointer, short x, short y) {
        return false;
    }

    public boolean handleDrop(Drawable target, int event, int data) {
        return false;
    }

    public boolean onCommand(int command) {
        return false;
    }

    public void close() {
        // Detaches from the parent before marking the element closed (4).
        CodeUtil.attach((ContainerSprite)null, this);
        this.lifecycle = 4;
    }

    public int key;
}
