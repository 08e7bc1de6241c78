/**
 * Starts with no sample array, length 0 and capacity 32.
 */
public final class ShortBuffer {
    public short[] samples;
    public int length;
    public int capacity;

    public ShortBuffer() {
        samples = null;
        capacity = 32;
    }
}
