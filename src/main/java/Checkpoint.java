public final class Checkpoint {

    public int   seed;
    public Text  primary;
    public Text  secondary;
    public short flags;
    public boolean dirty;

    // Both texts are stored as copies.
    public Checkpoint(int seed, Text primary, Text secondary, int flags) {
        this.seed      = seed;
        // Narrowed to 16 bits, so flag bits above bit 15 are dropped.
        this.flags     = (short) flags;
        this.dirty     = false;
        // Copies keep later edits to the caller's texts out of this checkpoint.
        this.primary   = new Text(primary);
        this.secondary = new Text(secondary);
    }
}
