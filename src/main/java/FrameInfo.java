public final class FrameInfo {
    public short index;
    public int frameDelay;
    public int[] frames;
    public int frameCount;
    public int currentFrame;
    public boolean loop;

    /**
     * index keeps mode truncated to short. Every branch, including default, sets frames null and
     * frameDelay 26, so modes differ only in index.
     */
    public FrameInfo(int mode) { this.index = (short) mode; switch (mode) { case 1:
{
    this.frames = null;
    this.frameDelay = 26;
    break;
} case 2:
{
    this.frames = null;
    this.frameDelay = 26;
    break;
} case 3:
{
    this.frames = null;
    this.frameDelay = 26;
    break;
} case 4:
{
    this.frames = null;
    this.frameDelay = 26;
    break;
} case 5:
{
    this.frames = null;
    this.frameDelay = 26;
    break;
} case 6:
{
    this.frames = null;
    this.frameDelay = 26;
    break;
} case 7:
{
    this.frames = null;
    this.frameDelay = 26;
    break;
} case 8:
{
    this.frames = null;
    this.frameDelay = 26;
    break;
} default:
{
    this.frames = null;
    this.frameDelay = 26;
}
    } }

    public boolean active;
}
