public final class InputSlot extends PlayerCharacter
{	public InputSlot(ContainerSprite PPegBox, ImageResource SBuffer, ByteString PEntryList, short PBuffer, short GBuffer)
	{	super(PPegBox,SBuffer,PEntryList,PBuffer,GBuffer);
	}

	public InputSlot()
	{	super();
	}

    /**
     * On key event -121 for an in-range type other than 5, 6, 10 and 16, and when not disabled,
     * the highlight is set before the parent handles the key.
     */
    public final boolean accepts(Drawable source, int event, int keyType)
    {
        if(event == -121 && CodeUtil.isInRange(keyType)
                && keyType != 6 && keyType != 10 && keyType != 5
                && !inactive && keyType != 16)
        {
            // Highlight is off when a repeat of a different type is running or any hold is active.
            boolean shift = !((keyType != lastKey && cooldown > 0) || caretIndex != 0);
            CodeUtil.setToggle(shift, this);
        }

        boolean handled = false;
        if(super.accepts(source, event, keyType) == true)
            handled = true;
        return handled;
    }
}
