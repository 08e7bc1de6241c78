/**
 * A pause-menu selection: options holds two button ids per row, and index is the row.
 */
public final class Selection {
    public int[] options;
    public int index;
}
