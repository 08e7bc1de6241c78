import java.io.InputStream;

public final class ShuffleTable {
    public int[] table;
    public int size;
    public int capacity;
    public ByteString path;
    public ResourceReader loader;
    public ShuffleTable chain;

    public ShuffleTable(int maxValue) {
        this.table = null;
        this.path = null;
        this.loader = null;
        this.chain = null;
        this.table = new int[maxValue + 1];

        for(int value = 0; value <= maxValue; ++value) {
            this.table[this.size++] = value;
        }

        for(int remaining = this.size; remaining >= 2; --remaining) {
            int swapIndex = CodeUtil.randomBelow(remaining - 1);
            int held = this.table[remaining - 1];
            this.table[remaining - 1] = this.table[swapIndex];
            this.table[swapIndex] = held;
        }
    }

    private ShuffleTable(ByteString name, byte marker) {
        this.table = null;
        this.path = null;
        this.loader = null;
        this.chain = null;
        this.capacity = 32768;
        ByteString fullPath = new ByteString('\u0000');
        ByteString folder = CodeUtil.appendToCopy(name, new ByteString("/"));
        String resourceName = CodeUtil.toJavaString(CodeUtil.appendToCopy(CodeUtil.toByteString("_0"), folder));
        boolean found;
        InputStream stream;
        if ((stream = System.out.getClass().getResourceAsStream(resourceName)) == null) {
            found = false;
        } else {
            found = true;

            try {
                stream.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (found) {
            CodeUtil.appendBytes(new ByteString('\u0000').bytes, fullPath);
        } else {
            CodeUtil.appendBytes(new ByteString('\u0000').bytes, fullPath);
        }

        CodeUtil.appendBytes(name.bytes, fullPath);
        CodeUtil.appendBytes(CodeUtil.toByteString("").bytes, fullPath);
        this.path = fullPath;
    }

    public ShuffleTable(ByteString name) {
        this.table = null;
        this.path = null;
        this.loader = null;
        this.chain = null;
        this.chain = new ShuffleTable(name, (byte)0);
    }
}
