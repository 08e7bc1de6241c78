/**
 * Holds a sprite table with id, flags, refCount and mode, which starts at 35.
 */
public final class ClassRef {

	public SpriteFrame table;

	public int mode;

	public int flags;

	public ClassRef( ) {
		mode = 35;
	}

	public int id;

	public int refCount;
}
