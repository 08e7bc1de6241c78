/**
 * Holds a fixed array of twenty element slots, each set to null, with capacity recording that
 * length.
 */
public final class ItemPool {

    public Element[] slots;

    public int capacity;

    public ItemPool() {
        this.slots = null;
        this.slots = new Element[20];
        this.capacity = 20;
        for (int i = 0; i < this.capacity; i++) {
            this.slots[i] = null;
        }
    }
}
