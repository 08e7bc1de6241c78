public final class CacheEntry
{

    public CacheEntry(int id, ByteString titleText, ByteString detailText, int scriptId)
    {
        slotIndex = id;
        // scriptId is truncated to short, and the entry starts disabled.
        startScript = (short)scriptId;
        enabled = false;
        title = new ByteString(titleText);
        description = new ByteString(detailText);
    }

    public int slotIndex;
    public ByteString title;
    public ByteString description;
    public short startScript;
    public boolean enabled;
}
