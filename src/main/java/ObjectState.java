public final class ObjectState {

    public boolean visible;
    public ButtonLink link;
    public short x;
    public short y;
    public short z;
    public Cell extra;
    public ActionBuilder sprite;
    public short[] cells;
    public short flags;
    public SpriteData first;
    public SpriteData second;
    public CodeUtil owner;
    public TutorialStage bank;

    /**
     * cells stays null until assigned, and x, y and z start at -1 rather than 0.
     */
    public ObjectState() {
        this.cells = null;
        this.x = -1;
        this.y = -1;
        this.z = -1;
    }

    public short done;
    public short total;
    public ByteString title = new ByteString((char) 0);
}
