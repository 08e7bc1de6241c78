final public class SaveSlot {
    public short[] counts;
    public boolean dirty;
    public boolean enabled;
    public ItemList buffer;
    public Drawable[] cells;

    public SaveSlot() {
        enabled = true;
        buffer = new ItemList((byte) 0);
        // counts has two entries.
        counts = new short[2];
        cells = new Drawable[1];
        // The loop covers only index 0, matching the one-element cells array.
        for (int i = 0; i <= 0; i++)
            cells[i] = null;
    }
}
