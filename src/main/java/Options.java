public final class Options {
    public Cell    pool;
    public boolean enabled;

    public Options() {
        // The pool exists from construction; enabled starts false.
        this.pool = new Cell(100, 1);
    }
}
