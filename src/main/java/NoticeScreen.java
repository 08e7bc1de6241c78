public final class NoticeScreen extends ActionScreen {

	public Sprite lines;

	public NoticeScreen( int id ) {
		super( id );
		lines = new Sprite( 3 );
		CodeUtil.attach( screenBounds, lines );
		CodeUtil.setTaskField( id, 0, 0, this );
	}

	public final int getKind( ) {
		return 28;
	}

	/**
	 * The caption sits under the (empty) title, and the panel takes its height.
	 */
	public final void layoutContent( ) {
		super.layoutContent( );
		CodeUtil.setPosition( (short) 25, getContentTop( ), lines );
		CodeUtil.adjustTitleHeight( lines.height, this );
	}

	public BaseStage cache;
}
