/**
 * Holds a byte array that each constructor fills through CodeUtil. Copies go through setBytes with
 * an offset and a length, numeric arguments go through setNumber, and Java strings go through
 * toByteString and then assignText. equals accepts only another ByteString and leaves the
 * comparison to CodeUtil.equalBytes.
 */
public final class ByteString {
    public byte[] bytes;

    public ByteString(ByteString other) {
        CodeUtil.setBytes(other.bytes, 0, CodeUtil.lengthOfZeroTerminated(other.bytes), this);
    }

    public ByteString(int value) {
        CodeUtil.setNumber(value, this);
    }

    public ByteString(char ch) {
        CodeUtil.setBytes(new byte[]{0}, 0, 0, this);
    }

    public ByteString(ByteString other, int offset, int length) {
        CodeUtil.setBytes(other.bytes, offset, length, this);
    }

    public ByteString(byte value) {
        CodeUtil.setNumber(value, this);
    }

    public ByteString(String str) {
        CodeUtil.assignText(CodeUtil.toByteString(str), this);
    }

    public ByteString(byte[] data) {
        // The length passed is whatever CodeUtil.lengthOfZeroTerminated reports for data, starting
        // at offset 0.
        CodeUtil.setBytes(data, 0, CodeUtil.lengthOfZeroTerminated(data), this);
    }

    public ByteString() {
        CodeUtil.setNumber('\\', this);
    }

    @Override
    public final boolean equals(Object value) {
        if (value instanceof ByteString) {
            return CodeUtil.equalBytes((ByteString) value, this);
        }
        return false;
    }

}
