public final class Options {
    public SlotTable pool;
    public boolean enabled;

    public Options() {
        // The pool exists from construction; enabled starts false.
        this.pool = new SlotTable(100, 1);
    }

    public int mode;

    // Set once the tile-pick (kind 36) tutorial has been shown.
    public boolean tileTutorialSeen;

    // Set once the letter-pick (kind 35) tutorial has been shown.
    public boolean letterTutorialSeen;

    public int valueA;

    public int valueB;

    public int savedLevel;
}
