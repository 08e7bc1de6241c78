/**
 * Readers made on demand by CodeUtil.elementAt, one per index, all of the same type.
 */
public final class DataRef {
    public ResourceReader[] cache;
    public int type;
}
