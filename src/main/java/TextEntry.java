public final class TextEntry {
    public ByteString text;
    public ByteString pattern;
    public int x;
    public int y;
    public int width;
    public int height;

    public TextEntry(ByteString text, ByteString pattern, int x, int y, int width, int height) {
        this.text = text;
        this.pattern = pattern;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        ByteString trimmed = new ByteString('\u0000');
        CodeUtil.concatBytes(this.pattern, trimmed);
        CodeUtil.trimBytes(trimmed);
        CodeUtil.replaceAll(trimmed, this.pattern, this.text);
    }
}
