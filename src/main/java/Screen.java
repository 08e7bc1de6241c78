/**
 * Root container for a frame: the constructor makes itself the context's current frame and its own
 * focus, sizes itself to the graphics rectangle, and creates the shared preloader if none exists.
 * It keeps two key arrays of 31 entries, a ticker group and a two-slot time record whose first
 * slot holds the creation time.
 */
public class Screen extends ContainerSprite {

    public int repeatTimer;

    public boolean dirty;

    public long[] times;

    public short[] keyMap;

    public short[] heldKeys;

    public boolean loaded;

    public boolean suspended;

    public byte mode;

    public ActorGroup ticker;

    public ButtonPanel session;

    public Drawable focus;

    public int heldKey;

    public boolean active;

    public boolean renderEnabled;

    public Screen() {
        this.times = null;
        this.keyMap = new short[31];
        this.heldKeys = new short[31];
        this.active = true;
        this.renderEnabled = true;
        this.repeatTimer = 0;
        this.suspended = true;
        this.mode = 0;
        this.ticker = new ActorGroup();
        // Other code reaches the active frame through context.frame, as Drawable.onSelect and
        // ListScreen do.
        CodeUtil.context.frame = this;
        this.focus = this;
        short[] bounds = CodeUtil.gfx.rect;
        CodeUtil.setBounds(bounds[0], bounds[1], bounds[2], bounds[3], this);
        if (CodeUtil.context.preloader == null) {
            CodeUtil.context.preloader = new AssetPreloader();
        }
        this.times = new long[2];
        this.times[0] = System.currentTimeMillis();
        this.times[1] = 0L;
    }

    public void onInit() {
    }

    public void onDestroy() {
    }

    public final Drawable pickAt(short x, short y) {
        return super.pickAt(x, y);
    }

    public void onPause() {
    }

    public void onResume() {
    }
}
