public final class FrameInfo {
    public short mode;
    public int actionId;
    public int[] keys;
    public int keyCount;
    public int matchedCount;
    public boolean loop;

    /**
     * index keeps mode truncated to short. Every branch, including default, sets frames null and
     * actionId 26, so modes differ only in index.
     */
    public FrameInfo(int mode) { this.mode = (short) mode; switch (mode) { case 1:
{
    this.keys = null;
    this.actionId = 26;
    break;
} case 2:
{
    this.keys = null;
    this.actionId = 26;
    break;
} case 3:
{
    this.keys = null;
    this.actionId = 26;
    break;
} case 4:
{
    this.keys = null;
    this.actionId = 26;
    break;
} case 5:
{
    this.keys = null;
    this.actionId = 26;
    break;
} case 6:
{
    this.keys = null;
    this.actionId = 26;
    break;
} case 7:
{
    this.keys = null;
    this.actionId = 26;
    break;
} case 8:
{
    this.keys = null;
    this.actionId = 26;
    break;
} default:
{
    this.keys = null;
    this.actionId = 26;
}
    } }

    public boolean active;
}
