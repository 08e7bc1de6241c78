/*
 * Storage whose form depends on the constructor: type 1 keeps two empty ShuffleTable slots, type 2
 * a Vector with reference counts.
 */
import java.util.Vector;

public final class ObjectPool {

	public ObjectPool( byte marker ) {
		type = 1;
		entries = new ShuffleTable[ 2 ];
		cursor = -1;
		for ( int j = 0; j < entries.length; j++ )
			entries[ j ] = null;

	}

	public ObjectPool( ) {
		type = 2;
		// The Vector grows by 32; both stores are pre-sized to 42.
		items = new Vector( 0, 32 );
		refCounts = new ShortBuffer( );
		items.ensureCapacity( 42 );
		CodeUtil.ensureCapacity( 42, refCounts );

	}

	public short type;

	public ShortBuffer refCounts;

	public ShuffleTable[] entries;

	public Vector items;

	public int cursor;

}
