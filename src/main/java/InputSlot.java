public final class InputSlot extends PlayerCharacter
{	public InputSlot(ContainerSprite parent, ImageResource image, ByteString text, short tileW, short tileH)
	{	super(parent,image,text,tileW,tileH);
	}

	public InputSlot()
	{	super();
	}

    /**
     * On key event -121 for an in-range key other than 5, 6, 10 and 16, and when not inactive,
     * upper case is set before the parent handles the key.
     */
    public final boolean accepts(Drawable source, int event, int keyCode)
    {
        if(event == -121 && CodeUtil.isInRange(keyCode)
                && keyCode != 6 && keyCode != 10 && keyCode != 5
                && !inactive && keyCode != 16)
        {
            // Upper case is on only at caret 0, and not while the cycle of a different key is running.
            boolean capitalize = !((keyCode != lastKey && cooldown > 0) || caretIndex != 0);
            CodeUtil.setToggle(capitalize, this);
        }

        return super.accepts(source, event, keyCode);
    }
}
