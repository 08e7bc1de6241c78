public final class IndexQueue
{
    /**
     * Every slot starts at -1 and tail at slotCount - 1, so the first push lands in slot 0. With slotCount = 0,
     * tail is -1 and slots is empty.
     */
    public IndexQueue(int slotCount)
    {
        slots = null;
        tail = -1;
        capacity = slotCount;
        tail = slotCount - 1;
        slots= new int[slotCount];
        
        for(int j = 0; j < slots.length; j++)
            slots[j] = -1;

    }

    public IndexQueue(ByteString start, ResourceReader entries[])
    {
        this.entries = null;
        origin = new ByteString(start);
        capacity = 4;
        // Stores the given array reference; capacity is fixed at 4.
        this.entries = entries;
    }
	public IndexQueue() {
	
	}
	public ByteString origin;
    public int capacity;
    public int head;
    public ResourceReader entries[];
    public int slots[];
    public int count;
    public int size;
    public ButtonPanel owner; 

    public int tail;
    public int version;
}
