public final class AudioPawn extends PlayerCharacter
{

	public AudioPawn()
	{
		super();
	}

	public AudioPawn(ContainerSprite parent, ImageResource image, ByteString text, short tileW, short tileH)
	{
		super(parent, image, text, tileW, tileH);
	}

	/**
	 * Event -121 turns upper case on only when caretIndex is 0 and either the key repeats or
	 * cooldown has run out, and off otherwise. Keys 5, 6, 10 and 16 are ignored.
	 */
	public final boolean accepts(Drawable source, int eventId, int keyCode)
	{
		if (eventId == -121 && CodeUtil.isInRange(keyCode) && keyCode != 6 && keyCode != 10 && keyCode != 5 && !inactive && keyCode != 16)
		{
			boolean capitalize = false;

			if (keyCode == lastKey || cooldown <= 0)
			{
				if (caretIndex == 0)
				{
					capitalize = true;
				}
			}

			CodeUtil.setToggle(capitalize, this);
		}

		return super.accepts(source, eventId, keyCode);
	}
}
