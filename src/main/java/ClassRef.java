/**
 * mode starts at 35; table and flags keep Java defaults until assigned.
 */
public final class ClassRef {

	public EntryTable table;

	public int mode;

	public int flags;

	public ClassRef( ) {
		mode = 35;
	}

}
