/**
 * Starts enabled with inputEnabled false, a two-element pointerPos, an ItemList built with byte 0
 * and one null target.
 */
final public class SaveSlot {
    public short[] pointerPos;
    public boolean inputEnabled;
    public boolean enabled;
    public ItemList listeners;
    public Drawable[] targets;

    public SaveSlot() {
        enabled = true;
        listeners = new ItemList((byte) 0);
        pointerPos = new short[2];
        targets = new Drawable[1];
        for (int i = 0; i <= 0; i++)
            targets[i] = null;
    }
}
