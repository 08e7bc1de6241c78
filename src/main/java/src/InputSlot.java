public final class InputSlot extends Cursorizer
{	public InputSlot(Group PPegBox, Cell2 SBuffer, Text PEntryList, short PBuffer, short GBuffer)
	{	super(PPegBox,SBuffer,PEntryList,PBuffer,GBuffer);
	}

	public InputSlot()
	{	super();
	}

    /**
     * On key event -121 for an in-range type other than 5, 6, 10 and 16, and when not disabled,
     * the highlight is set before the parent handles the key.
     */
    public final boolean handleKey(Box source, int event, int keyType)
    {
        if(event == -121 && CodeUtil.isTypeInRange(keyType)
                && keyType != 6 && keyType != 10 && keyType != 5
                && !disabled && keyType != 16)
        {
            // Highlight is off when a repeat of a different type is running or any hold is active.
            boolean shift = !((keyType != currentType && repeat > 0) || holdState != 0);
            CodeUtil.setHighlighted(shift, this);
        }

        boolean handled = false;
        if(super.handleKey(source, event, keyType) == true)
            handled = true;
        return handled;
    }
}
