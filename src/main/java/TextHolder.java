/**
 * Holds one text buffer, created as a single-character byte string.
 */
public final class TextHolder {

    public ByteString buffer;

    public TextHolder() {
        this.buffer = new ByteString('\0');
    }
}
