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

	public BaseStage cache;
}
