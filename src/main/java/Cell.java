/**
 * A pooled resource cell. Kind 2 is a raw block read from a table pack (table, index); the other
 * kinds build their content from a dependency cell: 3 an image with data, 4 a frame sheet with an
 * optional palette cell, 5 plain bytes, 6 a plain image, 7 an image from data set beforehand.
 */
public final class Cell {
    public byte kind;
    public int key;
    public ShuffleTable table;
    public int index;
    public byte[] data;
    public int size;
    public int loaded;
    public ResourceReader reader;
    public Cell dependency;
    public Cell palette;
    public boolean loadPalette;
    public ImageResource image;
    public short order;
    public Cell next;
    public ObjectPool pool;

    public Cell(ShuffleTable table, int kind, int index, ObjectPool pool) {
        this.kind = (byte) kind;
        this.table = table;
        this.index = index;
        this.pool = pool;
        this.loaded = -1;
        this.reader = new ResourceReader();
    }

    public Cell(int key, int size, ObjectPool pool) {
        this.kind = 3;
        this.key = key;
        this.size = size;
        this.pool = pool;
        this.dependency = CodeUtil.obtainEntry(2, key, pool);
    }

    public Cell(int key, ObjectPool pool) {
        this.kind = 6;
        this.key = key;
        this.pool = pool;
        this.dependency = CodeUtil.obtainEntry(2, key, pool);
    }

    public Cell(int key, ObjectPool pool, byte marker) {
        this.kind = 5;
        this.key = key;
        this.pool = pool;
        this.dependency = CodeUtil.obtainEntry(2, key, pool);
    }

    public Cell(int key, Cell palette, ObjectPool pool) {
        this.kind = 4;
        this.key = key;
        this.pool = pool;
        this.palette = palette;
        this.loadPalette = palette != null;
        // A cell that needs a palette loads after it.
        this.order = palette != null ? (short) (palette.order + 1) : 0;
        this.dependency = CodeUtil.obtainEntry(2, key, pool);
    }

    public Cell(Cell dependency, ObjectPool pool) {
        this.kind = 6;
        this.pool = pool;
        this.dependency = dependency;
    }
}
