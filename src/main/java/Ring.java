/**
 * A walk over a chain of nodes. current is the node reached; it becomes null past the last one.
 */
public final class Ring {
    public LinkNode current;
}
