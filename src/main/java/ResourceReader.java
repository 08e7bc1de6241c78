/*
 * Holds reader state whose format is set by the constructor: 4 for chunked reads, 3 for a two-int
 * header, 1 for a fixed byte buffer and 5 for a 4-byte scratch area. The named formats open chunk
 * 0, read the header to set blockSize, length and chunkSize, then seek back to 0.
 */
import java.io.InputStream;

public final class ResourceReader {

	public short format;

	public ByteString path;

	public byte state;

	public int capacity;

	public boolean chunked;

	public int chunkSize;

	public byte[ ] buffer;

	public int length;

	public int index;

	public byte[ ] scratch;

	public boolean atEnd;

	public InputStream stream;

	public int position;

	public int blockSize;

	/**
	 * Only kind 4 reads chunks here; any other kind goes to CodeUtil.openStream and nothing below
	 * runs.
	 */
	public ResourceReader( ByteString name, byte mode, int size, int kind ) {
		format = (short) kind;
		if ( kind != 4 ) {
			CodeUtil.openStream( name, mode, size, this );
			return;
		}
		buffer = new byte[ 4 ];
		chunkSize = size;
		state = 0;
		path = new ByteString( '\0' );
		int limit = size;
		// The path joins the name with two single bytes; the one-argument constructor builds it
		// the same way with a different first byte.
		ByteString tail = CodeUtil.appendToCopy( name, CodeUtil.singleByte( (byte) 47 ) );
		CodeUtil.assignText( CodeUtil.appendToCopy( CodeUtil.singleByte( (byte) 95 ), tail ), path );
		CodeUtil.openChunk( 0, this );
		if ( stream != null ) {
			length = 4096;
			blockSize = length;
			int total = CodeUtil.readInt( this );
			position += 4;
			// A size of 0, or one larger than the stored total, falls back to the total; for
			// example, size 1000 with total 2500 keeps 1000.
			if ( limit == 0 || total < limit )
				limit = total;

			blockSize = limit;
			length = total;
			chunkSize = limit;
			if ( chunked ) {
				CodeUtil.closeStream( this );
				int chunks;
				// The chunk count rounds up: 2500 / 1000 gives 2, and 2 * 1000 < 2500 raises it to
				// 3, so chunk 2 is probed.
				if ( ( chunks = length / chunkSize ) * chunkSize < length )
					chunks++;

				// probe the last chunk
				CodeUtil.openChunk( chunks - 1, this );
				if ( stream != null ) {
					// atEnd is set only if the last chunk opens, and chunk 0 is reopened
					// afterwards either way.
					atEnd = true;
					CodeUtil.closeStream( this );
				} // if
				CodeUtil.openChunk( 0, this );
			} // if
			CodeUtil.seekStream( 0, this );
		} // if
	}

	public ResourceReader( int size ) {
		format = 1;
		buffer = null;
		capacity = size;
		length = 0;
		buffer = new byte[ size ];
	}

	public ResourceReader( ) {
		format = 5;
		scratch = new byte[ 4 ];
		buffer = null;
		capacity = 0;
	}

	public ResourceReader( ByteString name ) {
		format = 3;
		buffer = new byte[ 4 ];
		path = new ByteString( '\0' );
		ByteString tail = CodeUtil.appendToCopy( name, CodeUtil.singleByte( (byte) 47 ) );
		CodeUtil.assignText( CodeUtil.appendToCopy( CodeUtil.singleByte( (byte) 46 ), tail ), path );
		CodeUtil.openChunk( 0, this );
		if ( stream != null ) {
			length = 4096;
			blockSize = length;
			// This header holds the limit and then the total, so position advances by 8.
			int limit = CodeUtil.readInt( this );
			int total = CodeUtil.readInt( this );
			position += 8;
			if ( limit == 0 || total < limit )
				limit = total;

			blockSize = limit;
			length = total;
			chunkSize = limit;
			CodeUtil.seekStream( 0, this );
		}
	}

	public boolean enabled;

	public boolean dirty;

	public boolean valid;
}
