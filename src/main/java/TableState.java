public final class TableState {
	public TableState() {
		piles = null;
		// topCard and lastCard both start at 0xff.
		topCard = 0xff;
		hand = new CardHand();
		lastCard = topCard;
		// Each new instance replaces the table held by CodeUtil.context.
		CodeUtil.context.table = this;
		SoundClip clips[] = new SoundClip[1];
		for (int i = 0; i <= 0; i++)
			clips[i] = new SoundClip(1);

		piles = clips;
	}

	public SoundClip piles[];
	public short topCard;
	public CardHand hand;
	public short lastCard;
	public boolean dirty;
}
