/**
 * Holds public fields for one object: chapter and scene numbers, a script stack with its depth,
 * two sprite data records, a stage and done/total counts.
 */
public final class ObjectState {

    public boolean visible;
    public ButtonLink link;
    public short chapter;
    public short scene;
    public short savedChapter;
    public Cell extra;
    public ActionBuilder builder;
    public short[] scriptStack;
    public short stackDepth;
    public SpriteData first;
    public SpriteData second;
    public CodeUtil store;
    public TutorialStage stage;

    public ObjectState() {
        this.scriptStack = null;
        // Chapter, scene and saved chapter start at -1 rather than 0, so a fresh object differs
        // from one set to chapter 0.
        this.chapter = -1;
        this.scene = -1;
        this.savedChapter = -1;
    }

    public short done;
    public short total;
    public ByteString title = new ByteString((char) 0);
}
