public final class TableState {
	public TableState() {
		tracks = null;
		// volume and lastVolume both start at 0xff.
		volume = 0xff;
		channels = new CardHand();
		lastVolume = volume;
		// Each new instance replaces the table held by CodeUtil.context.
		CodeUtil.context.soundSystem = this;
		SoundClip clips[] = new SoundClip[1];
		for (int i = 0; i <= 0; i++)
			clips[i] = new SoundClip(1);

		tracks = clips;
	}

	public SoundClip tracks[];
	public short volume;
	public CardHand channels;
	public short lastVolume;
	public boolean muted;
}
