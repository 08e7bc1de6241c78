/**
 * Holds a seed, two texts, a flags value and a dirty marker; a new checkpoint always starts clean.
 */
public final class Checkpoint {

    public int   seed;
    public ByteString  primary;
    public ByteString  secondary;
    public short flags;
    public boolean dirty;

    // Both texts are stored as copies.
    public Checkpoint(int seed, ByteString primary, ByteString secondary, int flags) {
        this.seed      = seed;
        // The cast keeps only the low 16 bits, so 65537 is stored as 1.
        this.flags     = (short) flags;
        this.dirty     = false;
        this.primary   = new ByteString(primary);
        this.secondary = new ByteString(secondary);
    }
}
