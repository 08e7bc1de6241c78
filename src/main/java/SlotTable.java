import java.util.Vector;

public final class SlotTable {
    public short mode;

    public int entryCount;
    public int capacity;
    public Vector slots;

    /**
     * Capacity is 125% of baseSize, rounded down: 80 gives 100 and 10 gives 12. Types 1 and 2 fill
     * a Vector with capacity slots through CodeUtil.setSlot. Other types leave slots null.
     */
    public SlotTable(int baseSize, int type) {
        mode = (short) type;
        if (type != 1) {
            if (type != 2) {
                capacity = baseSize * 100 / 80;
                return;
            }
            capacity = baseSize * 100 / 80;
            slots = new Vector(0, 32);
            slots.setSize(capacity);
            for (int idx = 0; idx < capacity; idx++) {
                CodeUtil.setSlot(null, idx, this);
            }
            return;
        }
        capacity = baseSize * 100 / 80;
        slots = new Vector(0, 32);
        slots.setSize(capacity);
        for (int idx = 0; idx < capacity; idx++) {
            CodeUtil.setSlot(null, idx, this);
        }
    }
}
