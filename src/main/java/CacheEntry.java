public final class CacheEntry
{

    public CacheEntry(int i, ByteString start, ByteString end, int j)
    {
        slotIndex = i;
        // j is truncated to short, and the entry starts disabled.
        priority = (short)j;
        enabled = false;
        startPos = new ByteString(start);
        endPos = new ByteString(end);
    }

    public int slotIndex;
    public ByteString startPos;
    public ByteString endPos;
    public short priority;
    public boolean enabled;
}
