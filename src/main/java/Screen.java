public class Screen extends ContainerSprite {

    public int frameCount;

    public boolean dirty;

    public long[] times;

    public short[] paletteA;

    public short[] paletteB;

    public boolean loaded;

    public boolean locked;

    public byte mode;

    public ActorGroup cursor;

    public ButtonPanel session;

    public Drawable focus;

    public int selected;

    public boolean active;

    public boolean visible4;

    /**
     * A new screen becomes context.frame and its own focus, and takes the graphics bounds. The
     * shared AssetPreloader is created only when none exists.
     */
    public Screen() {
        this.times = null;
        this.paletteA = new short[31];
        this.paletteB = new short[31];
        this.active = true;
        this.visible4 = true;
        this.frameCount = 0;
        this.locked = true;
        this.mode = 0;
        this.cursor = new ActorGroup();
        CodeUtil.context.frame = this;
        this.focus = this;
        short[] bounds = CodeUtil.gfx.rect;
        CodeUtil.setBounds(bounds[0], bounds[1], bounds[2], bounds[3], this);
        if (CodeUtil.context.board == null) {
            CodeUtil.context.board = new AssetPreloader();
        }
        // times[0] records the creation time in milliseconds; times[1] starts at 0.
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
