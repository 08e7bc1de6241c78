/**
 * Screen built around a banner sprite. layoutContent places the banner at (25, 0), hides it and
 * passes its height to adjustTitleHeight; onOpened shows it, startClosing hides it, and close
 * detaches it. The title layout is empty, every command is ignored, and the panel is fixed at y
 * 107 and width 346.
 */
public final class SimpleView extends ActionScreen {

	public Sprite banner;

	public int counter;

	public ByteString name;

	public SimpleView( int id ) {
		super( id );
		name = new ByteString( new ByteString( "" ) );
		CodeUtil.setTaskField( id, 0, 0, this );
	}

	public final int getKind( ) {
		return 6;
	}

	public final void close( ) {
		if ( this.banner != null ) {
			CodeUtil.attach( (ContainerSprite) null, this.banner );
			this.banner = null;
		}

		super.close( );
	}

	/**
	 * Reports every command as not handled.
	 */
	public final boolean onCommand( int cmd ) {

		return false;

	}

	/**
	 * Unlike close, onOpened and startClosing, this reads banner without a null check, so banner must be
	 * set first.
	 */
	public final void layoutContent( ) {
		super.layoutContent( );
		short bannerHeight = this.banner.height;
		CodeUtil.setPosition( (short) 25, (short) 0, this.banner );
		CodeUtil.setActive( false, this.banner );
		CodeUtil.adjustTitleHeight( bannerHeight, this );
	}

	public final void layoutTitle( ) {
	}

	public final short getPanelY( ) {
		return 107;
	}

	public final short getContentTop( ) {
		return 0;
	}

	public final short getPadX( ) {
		return 0;
	}

	public final short getPanelWidth( ) {
		return 346;
	}

	public final void onOpened( ) {
		super.onOpened( );
		if ( this.banner != null && ! this.banner.visible ) {
			CodeUtil.setActive( true, this.banner );
		}
	}

	public final void startClosing( ) {
		if ( this.banner != null ) {
			CodeUtil.setActive( false, this.banner );
		}

		super.startClosing( );
	}

	public final void requestClose( ) {
	}

	public final void postResult( ) {
	}

	public final int getTitleDataId( ) {
		return 17;
	}

	public final int getHintDataId( ) {

		return 14;
	}

	public final ImageResource getFont( int index ) {
		// Each call loads the node for 1114146, reads the image at index from its table and only
		// then releases the handle.
		ClassRef classRef = CodeUtil.loadNode( 1114146, (short) 19, 0, CodeUtil.getLibrary( ) );
		ImageResource image = (ImageResource) CodeUtil.getResource( index, classRef.table );
		CodeUtil.releaseHandle( classRef );

		return image;
	}

}
