/**
 * Int values with a length, a capacity starting at 32, and optional bytes.
 */
public final class DataBuffer {
    public int[] values;
    public int length;
    public int capacity;
    public byte[] bytes = null;

    public DataBuffer() {
        this.capacity = 32;
    }
}
