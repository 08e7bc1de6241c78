public final class AudioPawn extends PlayerCharacter
{

	public AudioPawn()
	{
		super();
	}

	public AudioPawn(ContainerSprite input, ImageResource sprite, ByteString sprite2, short kind, short input2)
	{
		super(input, sprite, sprite2, kind, input2);
	}

	/**
	 * Event -121 marks this ready only when ammo is 0 and either the key repeats or cooldown has
	 * run out. Keys 5, 6, 10 and 16 are ignored.
	 */
	public final boolean accepts(Drawable sys, int eventId, int param)
	{
		if (eventId == -121 && CodeUtil.isInRange(param) && param != 6 && param != 10 && param != 5 && !inactive && param != 16)
		{
			boolean ready = false;

			if (param == lastKey || cooldown <= 0)
			{
				if (ammo == 0)
				{
					ready = true;
				}
			}

			CodeUtil.setToggle(ready, this);
		}

		return super.accepts(sys, eventId, param);
	}
}
