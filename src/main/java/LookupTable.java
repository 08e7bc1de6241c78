/**
 * Font metrics table (data type 51). entries holds eight shorts per glyph and is shared with the
 * glyph sheet; index maps a character code to its record as [min, span, record...] with -1 for
 * codes without a glyph. header[0] above 3 means extra holds extraCount kerning pairs, each
 * {key, adjustment} with key = first << 16 | second, sorted by key.
 */
public final class LookupTable {
    public short typeId;
    public short[] entries;
    public short[] index;
    public byte[] header;
    public short extraCount;
    public int[][] extra;

    public LookupTable() {
        this.typeId = 51;
    }
}
