public final class CacheEntry
{

    public CacheEntry(int id, ByteString titleText, ByteString detailText, int scriptId)
    {
        slotIndex = id;
        // scriptId is truncated to short, and the entry starts disabled.
        priority = (short)scriptId;
        enabled = false;
        startPos = new ByteString(titleText);
        endPos = new ByteString(detailText);
    }

    public int slotIndex;
    public ByteString startPos;
    public ByteString endPos;
    public short priority;
    public boolean enabled;
}
