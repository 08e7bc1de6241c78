/*
 * Decompresses a raw DEFLATE stream from source into a 32 KB circular window, and read copies the
 * decoded bytes back out of it. Whenever nothing is pending, read calls inflate, a state machine
 * in which state 0 reads a block header, 2 copies a stored block, 4 decodes Huffman symbols and 12
 * means the final block is over. Input bits come from data through need and takeBits, which refill
 * it with fill, and decode looks symbols up in the tables that fixedTables or dynamicTables build.
 * pending is shared: put and the stored copy add to it, and read subtracts what it hands out.
 */
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Inflating stream over a raw DEFLATE source. It also holds the LSB-first bit buffer that
 * readBuffered, shiftBuffer, alignToByte and remainingBytes work on: data[offset..limit) is the
 * undecoded input, and bits holds bitCount bits taken from it. code is the decoder state, 12 once
 * the final block has ended, and length counts decoded bytes not yet read out of the window.
 */
public final class Buffer extends InputStream {
    /**
     * Length code 257 + i means LENGTH_BASE[i] plus LENGTH_EXTRA[i] extra bits; for example, code
     * 269 is index 12, so its base is 19 with 2 extra bits, giving lengths 19 to 22.
     */
    private static final short[] LENGTH_BASE = {3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31,
            35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258};
    private static final byte[] LENGTH_EXTRA = {0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2,
            3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0};
    /**
     * Distance code d means DISTANCE_BASE[d] plus DISTANCE_EXTRA[d] extra bits; for example, code
     * 4 gives 5 plus 1 bit, so 5 or 6. The largest distance, 24577 + 8191 = 32768, fits the
     * window.
     */
    private static final short[] DISTANCE_BASE = {1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193,
            257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577};
    private static final byte[] DISTANCE_EXTRA = {0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6,
            7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13};
    /**
     * dynamicTables stores the i-th 3-bit value at codeLengths[LENGTH_ORDER[i]], and any code it
     * doesn't list keeps length 0.
     */
    private static final byte[] LENGTH_ORDER = {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};

    /**
     * A power of two, so a position wraps with & (WINDOW - 1).
     */
    private static final int WINDOW = 32768;

    public InputStream source;
    public byte[] data;
    public int offset;
    public int limit;
    public int bits;
    public int bitCount;
    public int state;
    public int pending;

    private byte[] window;
    private int windowPos;
    private int storedLeft;
    private boolean lastBlock;
    private short[] literalTable;
    private short[] distanceTable;

    public Buffer(InputStream source) {
        this.source = source;
        this.data = new byte[512];
        this.offset = 0;
        this.limit = 0;
        this.window = new byte[WINDOW];
        this.state = 0;
    }

    public int read() throws IOException {
        byte[] one = new byte[1];
        // Masks the byte to 0..255 so that a 0xff byte isn't taken for the -1 end marker.
        return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
    }

    public int read(byte[] out, int off, int len) throws IOException {
        int copied = 0;
        while (copied < len) {
            if (this.pending == 0) {
                if (CodeUtil.isEmptyMarker(this)) {
                    break;
                }
                inflate();
                continue;
            }
            // Finds the oldest unread byte: with windowPos 10 and pending 30 it is (-20) & 32767 =
            // 32748, and n is capped at 20 there so the copy stops at the wrap and the next pass
            // goes on from 0.
            int start = this.windowPos - this.pending & WINDOW - 1;
            int n = Math.min(Math.min(this.pending, len - copied), WINDOW - start);
            System.arraycopy(this.window, start, out, off + copied, n);
            this.pending -= n;
            copied += n;
        }
        // Gives -1 only when a non-empty request got nothing, so a len of 0 returns 0.
        return copied == 0 && len > 0 ? -1 : copied;
    }

    public void close() throws IOException {
        if (this.source != null) {
            this.source.close();
            this.source = null;
        }
        this.window = null;
        this.data = null;
    }

    /**
     * Decodes until at least one byte is waiting or the stream has ended. Each step leaves room
     * for a whole match, so the bytes not yet read are never overwritten.
     */
    private void inflate() throws IOException {
        // The cap is 32768 - 258 = 32510 pending bytes.
        while (this.state != 12 && this.pending < WINDOW - 258) {
            switch (this.state) {
                case 0: {
                    // The header is one final-block bit and then a 2-bit block type, taken least
                    // significant bit first.
                    this.lastBlock = takeBits(1) != 0;
                    int type = takeBits(2);
                    if (type == 0) {
                        CodeUtil.alignToByte(this);
                        int stored = takeBits(16);
                        int check = takeBits(16);
                        // A stored block carries its length and then the length's ones'
                        // complement; for example, a length of 5 must be followed by 0xfffa.
                        if ((stored ^ 0xffff) != check) {
                            throw new IOException("stored length");
                        }
                        this.storedLeft = stored;
                        this.state = 2;
                    } else if (type == 1) {
                        fixedTables();
                        this.state = 4;
                    } else if (type == 2) {
                        dynamicTables();
                        this.state = 4;
                    } else {
                        throw new IOException("block type");
                    }
                    break;
                }
                case 2: {
                    if (this.storedLeft == 0) {
                        endBlock();
                        break;
                    }
                    // The copy is kept short of the window's end so it never wraps, and within the
                    // pending cap.
                    int room = Math.min(WINDOW - this.windowPos, WINDOW - 258 - this.pending);
                    int n = CodeUtil.readBuffered(this.window, this.windowPos, Math.min(this.storedLeft, room), this);
                    // Zero bytes means the buffered input is used up, so fill loads the next chunk
                    // and the loop tries again; a source that ends inside the block is an EOF.
                    if (n == 0) {
                        if (!fill()) {
                            throw new EOFException();
                        }
                        break;
                    }
                    this.windowPos = this.windowPos + n & WINDOW - 1;
                    this.pending += n;
                    this.storedLeft -= n;
                    return;
                }
                case 4: {
                    int symbol = decode(this.literalTable);
                    if (symbol < 256) {
                        put((byte) symbol);
                    } else if (symbol == 256) {
                        endBlock();
                    } else {
                        // Maps symbols 257..285 to indexes 0..28 and rejects 286 and 287.
                        symbol -= 257;
                        if (symbol >= 29) {
                            throw new IOException("length code");
                        }
                        int count = LENGTH_BASE[symbol] + takeBits(LENGTH_EXTRA[symbol]);
                        int distanceCode = decode(this.distanceTable);
                        if (distanceCode >= 30) {
                            throw new IOException("distance code");
                        }
                        int distance = DISTANCE_BASE[distanceCode] + takeBits(DISTANCE_EXTRA[distanceCode]);
                        // Copies byte by byte so that an overlapping match repeats itself; for
                        // example, distance 1 with length 5 writes the last byte five times.
                        int from = this.windowPos - distance & WINDOW - 1;
                        while (count-- > 0) {
                            put(this.window[from]);
                            from = from + 1 & WINDOW - 1;
                        }
                    }
                    break;
                }
            }
            // Returns once bytes are waiting, except while decoding literals, which go on up to
            // the cap so each call decodes in bulk.
            if (this.pending > 0 && this.state != 4) {
                return;
            }
        }
    }

    private void endBlock() {
        this.state = this.lastBlock ? 12 : 0;
    }

    private void put(byte b) {
        this.window[this.windowPos] = b;
        this.windowPos = this.windowPos + 1 & WINDOW - 1;
        this.pending++;
    }

    /**
     * Reads the next chunk of the source into data. Only called once data is used up.
     */
    private boolean fill() throws IOException {
        if (this.source == null) {
            return false;
        }
        int n = this.source.read(this.data, 0, this.data.length);
        // A read of -1 (end of stream) or 0 counts as no more input.
        if (n <= 0) {
            return false;
        }
        this.offset = 0;
        this.limit = n;
        return true;
    }

    /**
     * Tops the bit buffer up to at least n bits (n at most 16). Returns false when the source
     * ends first.
     */
    private boolean need(int n) throws IOException {
        // Since bitCount is below n (at most 16) before each 8 bits are added, it stays at or
        // below 23 and fits in the int.
        while (this.bitCount < n) {
            if (this.offset == this.limit && !fill()) {
                return false;
            }
            this.bits |= (this.data[this.offset++] & 0xff) << this.bitCount;
            this.bitCount += 8;
        }
        return true;
    }

    private int takeBits(int n) throws IOException {
        if (n == 0) {
            return 0;
        }
        if (!need(n)) {
            throw new EOFException();
        }
        // Keeps the low n bits; for example, n 3 with bits ending 1011 gives 3.
        int value = this.bits & (1 << n) - 1;
        CodeUtil.shiftBuffer(n, this);
        return value;
    }

    /**
     * Looks up the next symbol in a table made by buildHuffmanTable: a root of 512 entries for
     * the first 9 bits, and negative root entries pointing at sub-tables for longer codes.
     */
    private int decode(short[] table) throws IOException {
        // The result is ignored because fewer than 16 bits may be left near the end; the bitLength
        // check below catches a code that runs past the input.
        need(16);
        int entry = table[this.bits & 0x1ff];
        if (entry < 0) {
            int width = entry & 0xf;
            // The sub-table index ORs -(entry >> 4) with the code bits from bit 9 up to width,
            // which is the low 4 bits of the root entry.
            entry = table[-(entry >> 4) | (this.bits & (1 << width) - 1) >> 9];
        }
        // Each entry holds symbol << 4 | code length, and a length of 0 marks a bit pattern with
        // no code.
        int bitLength = entry & 0xf;
        if (bitLength == 0) {
            throw new IOException("code");
        }
        if (bitLength > this.bitCount) {
            throw new EOFException();
        }
        CodeUtil.shiftBuffer(bitLength, this);
        return entry >> 4;
    }

    private void fixedTables() {
        // The fixed code gives symbols 0-143 8 bits, 144-255 9 bits, 256-279 7 bits and 280-287 8
        // bits, and every distance 5 bits.
        byte[] lengths = new byte[288];
        for (int i = 0; i < 288; i++) {
            lengths[i] = (byte) (i < 144 ? 8 : i < 256 ? 9 : i < 280 ? 7 : 8);
        }
        this.literalTable = CodeUtil.buildHuffmanTable(lengths, 288);
        byte[] distances = new byte[32];
        for (int i = 0; i < 32; i++) {
            distances[i] = 5;
        }
        this.distanceTable = CodeUtil.buildHuffmanTable(distances, 32);
    }

    private void dynamicTables() throws IOException {
        // These give 257..288 literal/length codes, 1..32 distance codes and 4..19 code-length
        // codes.
        int literals = takeBits(5) + 257;
        int distances = takeBits(5) + 1;
        int lengthCodes = takeBits(4) + 4;
        byte[] codeLengths = new byte[19];
        for (int i = 0; i < lengthCodes; i++) {
            codeLengths[LENGTH_ORDER[i]] = (byte) takeBits(3);
        }
        short[] lengthTable = CodeUtil.buildHuffmanTable(codeLengths, 19);
        byte[] lengths = new byte[literals + distances];
        int i = 0;
        while (i < literals + distances) {
            int symbol = decode(lengthTable);
            if (symbol < 16) {
                lengths[i++] = (byte) symbol;
                continue;
            }
            // Symbol 16 repeats the previous length 3-6 times, 17 writes 3-10 zeros and 18 writes
            // 11-138 zeros.
            byte value = 0;
            int repeat;
            if (symbol == 16) {
                if (i == 0) {
                    throw new IOException("repeat");
                }
                value = lengths[i - 1];
                repeat = 3 + takeBits(2);
            } else if (symbol == 17) {
                repeat = 3 + takeBits(3);
            } else {
                repeat = 11 + takeBits(7);
            }
            // Both sets of lengths share one array, so a repeat may run from literal lengths into
            // distance lengths but not past the end.
            if (i + repeat > lengths.length) {
                throw new IOException("repeat");
            }
            while (repeat-- > 0) {
                lengths[i++] = value;
            }
        }
        // The first literals entries are the literal/length code and the rest the distance code.
        this.literalTable = CodeUtil.buildHuffmanTable(lengths, literals);
        byte[] distanceLengths = new byte[distances];
        System.arraycopy(lengths, literals, distanceLengths, 0, distances);
        this.distanceTable = CodeUtil.buildHuffmanTable(distanceLengths, distances);
    }
}
