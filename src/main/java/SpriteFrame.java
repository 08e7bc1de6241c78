/**
 * Holds sprite frame data: texture, flags, child frames, slot and value arrays, and four edge
 * bounds.
 */
public final class SpriteFrame {
    public SpriteSpec texture;
    public short flags;
    public int count;
    public SpriteFrame[] children;
    public int childCount;
    public byte mode = 0;
    public Object[] slots;
    public Object[] values;
    public int left;
    public int top;
    public int right;
    public int bottom;
    public ResourceReader anchor;
}
