public final class Options {
    public SlotTable pool;
    public boolean enabled;

    public Options() {
        // The pool exists from construction; enabled starts false.
        this.pool = new SlotTable(100, 1);
    }

    public int mode;
}
