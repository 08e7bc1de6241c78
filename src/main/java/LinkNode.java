/**
 * Singly linked node holding an id. Mode 1 also sets code to -1, mode 2 also creates data, and
 * other modes set only the id.
 */
public final class LinkNode {
    public int id;
    public LinkNode next;
    public short code;
    public ByteString data;

    public LinkNode(int id, int mode) {
        if (mode != 1) {
            if (mode != 2) {
                this.id = id;
                return;
            }
            this.id = id;
            data = new ByteString('\0');
            return;
        }
        this.id = id;
        code = -1;
    }
}
