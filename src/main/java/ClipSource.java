/**
 * Paged text box, element kind 34. layoutRows breaks text into lines; each page shows rowCount of
 * them. While the box is in the ticker the current page is typed out, and once every character
 * shows it leaves the ticker.
 */
public final class ClipSource extends TimedScene {

	public int mode;

	public short boxWidth;

	public int rowCount;

	public int indentCount;

	public Sprite[ ] rowSprites;

	public ByteString text;

	public ByteString[ ] lines;

	public int page;

	public int lastPage;

	public int elapsed;

	public boolean active;

	public ClipSource( int id ) {
		super( id );
		rowCount = 3;
		text = new ByteString( '\0' );
		rowSprites = new Sprite[ rowCount ];
		for ( int i = 0; i < rowCount; ++i ) {
			rowSprites[ i ] = new Sprite( 3 );
			CodeUtil.attach( this, rowSprites[ i ] );
		}
		// Five pages at most, as layoutRows clears rowCount * 5 lines.
		lines = new ByteString[ rowCount * 5 ];
		for ( int i = 0; i < lines.length; ++i )
			lines[ i ] = new ByteString( '\0' );
		CodeUtil.setTaskField( id, 0, 0, this );
	}

	public final int getKind( ) {
		return 34;
	}

	/**
	 * Characters appear at 40 a second, across the rows of the current page in order. Each row
	 * holds its whole line (its tags taken out) and shows its first characters.
	 */
	public final void onTick( int time, int delta ) {
		elapsed += delta;
		int first = page * rowCount;
		int total = 0;
		for ( int i = 0; i < rowCount; ++i ) {
			CodeUtil.setText( lines[ first + i ], rowSprites[ i ] );
			total += CodeUtil.lengthOfZeroTerminated( rowSprites[ i ].buffer.bytes );
		}
		int shown = 40 * elapsed / 1000;
		if ( shown > total )
			shown = total;
		int remaining = shown;
		for ( int i = 0; i < rowCount; ++i ) {
			int length = CodeUtil.lengthOfZeroTerminated( rowSprites[ i ].buffer.bytes );
			CodeUtil.setFrame( remaining < length ? remaining : length, rowSprites[ i ] );
			remaining = remaining < length ? 0 : remaining - length;
		}
		if ( shown == total )
			CodeUtil.detach( this );
	}

	public final void close( ) {
		CodeUtil.detach( this );
		active = false;
		elapsed = 0;
		page = 0;
		lastPage = 0;
		super.close( );
	}

	public final void markDone( ) {
		CodeUtil.detach( this );
		CodeUtil.releaseClips( this );
		super.markDone( );
	}
}
