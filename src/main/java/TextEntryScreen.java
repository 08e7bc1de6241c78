/**
 * Keypad text entry dialog that stores the typed text in the story state. activate starts loading
 * the keypad node, isLoaded waits for it, and layoutContent then builds the keypad, the framed
 * panel and an AudioPawn text field capped at 8, with labels 0 and ABC to WXYZ for slots 0 to 8.
 * While openState is 2, key presses go to the field as -119 and holds as -121, and command 1 or -1
 * commits the text and starts closing. markDone and close take the layers, handle and panel down
 * again.
 */
public final class TextEntryScreen extends ActionScreen
{
	/**
	 * -1 until set elsewhere, and reset to -1 in markDone.
	 */
	public short panelId = -1;
	public AudioPawn textField;
	/**
	 * Last pressed key the field accepted; a handled hold clears it to -1.
	 */
	public int pendingKey = -1;
	public ByteString valueText;
    public ByteString nameText;
    private ClassRef keypadHandle;
    public SlotSprite keypad;
    private ButtonPanel buttonPanel;

    public TextEntryScreen(int id)
    {
        super(id);
        CodeUtil.setTaskField(id, 0, 0, this);
    }

    public final int getKind()
    {
        return 7;
    }

    /**
     * Works only in openState 2. Command 1 or -1 commits non-empty text unless dirty is set; that
     * case is skipped once, because dirty is then cleared.
     */
    public final boolean onCommand(int command)
    {
        boolean handled = false;
        // The field's text is read on every command, even outside openState 2.
        ByteString text = new ByteString(CodeUtil.getTileImage(textField.textSprite));
        if(openState == 2)
        {
            if((command == 1 || command == -1) && CodeUtil.lengthOfZeroTerminated(text.bytes) > 0)
            {
                if(!dirty)
                {
                    handled = true;
                    // The typed text is appended to valueText, so valueText must be non-null here.
                    CodeUtil.concatBytes(text, valueText);
                    ObjectState storyState = CodeUtil.getStoryState();
                    CodeUtil store = storyState.store;
                    // nameText is stored with the value, then the value is added under panelId
                    // with code 4004; each call fetches store from the story state again.
                    CodeUtil.setText(nameText, valueText, store);
                    
                    store = storyState.store;
                    CodeUtil.appendTextFor(panelId, (short) 4004, valueText, store);
                    startClosing();
                    // openState 3 blocks further input, and onTick then hides the panel.
                    openState = 3;
                }
                dirty = false;
            }
            // Command 2 acts as a delete, sending -121 with key 6 to the field.
            if(command == 2)
                textField.accepts(textField, -121, 6);
        }
        return handled;
    }

    public final boolean onKeyHeld(int keyCode)
    {
        boolean handled = false;
        // Holding a digit key deselects its keypad slot; onKeyPress selects it.
        short key = CodeUtil.digitForKey(keyCode);
        if(key != -1)
        {
            handled |= true;
            keypad.deselect(key, (short)0);
        }
        // In openState 2 the field's result replaces the keypad flag, so a key the field refuses
        // still reaches the base handler.
        if(openState == 2)
            handled = textField != null && textField.accepts(textField, -121, CodeUtil.resolveIndex(keyCode, CodeUtil.context.frame));
        if(handled)
            pendingKey = -1;
        return handled || super.onKeyHeld(keyCode);
    }

    public final boolean onKeyPress(int keyCode)
    {
        boolean handled = false;
        short key = CodeUtil.digitForKey(keyCode);
        if(key != -1)
            keypad.select(key, ((short) (1)));
        if(openState == 2)
        {
            handled = textField != null && textField.accepts(textField, -119, CodeUtil.resolveIndex(keyCode, CodeUtil.context.frame));
            if(handled)
                pendingKey = keyCode;
        }
        // A press outside openState 2 sets dirty, which makes the next OK in openState 2 skip its
        // commit once.
        if(openState != 2)
            dirty = true;
        return handled;
    }

    public final void activate()
    {
        super.activate();
        // layoutContent reads keypadHandle.table, and isLoaded holds the level until this handle is
        // valid.
        keypadHandle = CodeUtil.loadNode(360459, (short) 19, 0, CodeUtil.getLibrary());
    }

    public final boolean isLoaded()
    {
        return CodeUtil.isValidItem(keypadHandle) && super.isLoaded();
    }

    public final void markDone()
    {
        CodeUtil.disposeLayers(this);
        if(keypadHandle != null)
        {
            CodeUtil.releaseHandle(keypadHandle);
            keypadHandle = null;
        }
        if(buttonPanel != null)
        {
            // Panel children are detached from the last index down, then the panel itself; the
            // field goes with it and is dropped.
            for(int i = CodeUtil.countItems(buttonPanel) - 1; i >= 0; i--)
                CodeUtil.attach((ContainerSprite) null, CodeUtil.getChildAt(i, buttonPanel));

            CodeUtil.attach((ContainerSprite) null, buttonPanel);
            textField = null;
        }
        valueText = null;
        nameText = null;
        panelId = -1;
        super.markDone();
    }

    public final void close()
    {
        CodeUtil.disposeLayers(this);
        super.close();
        // Input mode returns to 1 after layoutContent set 3, and the stage's soft keys are reset:
        // right to 2 and -22, left cleared with -1 and -1.
        CodeUtil.setMode(1, ((GameScreen) CodeUtil.context.frame).inputMode);
        CodeUtil.setValue(2, -22, CodeUtil.getStoryState().stage.rightKey);
        CodeUtil.setValue(-1, -1, CodeUtil.getStoryState().stage.leftKey);
    }

    public final boolean tracksPresses()
    {
        return false;
    }

    public final void onTextSet(ByteString text)
    {
        Sprite sprite = titleSprite;
        ByteString copy = new ByteString(text);
        CodeUtil.toUpperCase(copy);
        // The title is upper-cased, drawn clipped with limit 242 and placed at 48, 31.
        CodeUtil.drawTextClipped(sprite, copy, getFont(0), sprite.parent, true, (short) 242);
        CodeUtil.setPosition((short) 48, (short) 31, sprite);
    }

    public final void onOpened()
    {
        super.onOpened();
        // Once open, the left soft key is set to 4 with -1.
        CodeUtil.setValue(4, -1, CodeUtil.getStoryState().stage.leftKey);
    }

    public final void onRelease()
    {
    }

    public final void onTick(int time, int delta)
    {
        if(openState == 2)
        {
            // While open and visible, panel and field are reactivated every tick.
            if(isVisible())
            {
                CodeUtil.setActive(true, buttonPanel);
                CodeUtil.setActiveState(true, textField);
                new ByteString(CodeUtil.getTileImage(textField.textSprite));
            }
        } else
        if(openState == 3)
            CodeUtil.setActive(false, buttonPanel);
        super.onTick(time, delta);
    }

    public final void postResult()
    {
        // Releases the stage panel, sends state 4 to the story state and resets recipe 23, which
        // layoutContent enabled.
        CodeUtil.releasePanel(CodeUtil.getStoryState().stage);
        CodeUtil.processState((byte) 4, -1, CodeUtil.getStoryState());
        CodeUtil.resetFrameInfo(CodeUtil.getRecipes()[23]);
    }

    public final void layoutContent()
    {
        super.layoutContent();
        // The element is pooled and reused: a key of its last run must not drop this run's first OK.
        dirty = false;
        keypad = new SlotSprite();
        keypad.restore(keypadHandle.table);
        CodeUtil.attach(this, keypad);
        CodeUtil.setActive(true, keypad);
        
        SpriteFrame spriteFrame = entryRef.table;
		
		// Entry frame resources 7 to 10 and 17 or 18 give the panel, its frame image, a sprite
		// image, the bytes written into it and the caret; mode 2 takes bytes 18.
		buttonPanel = (ButtonPanel)CodeUtil.getResource(7, spriteFrame);
		
		CodeUtil.attach(screenBounds, buttonPanel); 
		
		// The panel sits at getContentTop, and the title height is adjusted by the panel height.
		CodeUtil.setPosition(buttonPanel.posX, getContentTop(), buttonPanel);
		
		Drawable caret = (Sprite) CodeUtil.getResource(10, spriteFrame);
		CodeUtil.adjustTitleHeight(buttonPanel.height, this);
		
		CodeUtil.buildNineSlice(buttonPanel, (ImageResource) CodeUtil.getResource(8, entryRef.table), (short) 0, (short) 0, buttonPanel.width, buttonPanel.height);
		SpriteFrame frame = entryRef.table;
		ImageResource image=  (ImageResource) CodeUtil.getResource(9, frame);
		int dataIndex;
		if(mode==2)
			dataIndex=18;
		else
			dataIndex=17;
		byte bytes[]=(byte[]) CodeUtil.getResource(dataIndex, frame);
		CodeUtil.writeSpriteData(bytes, image);
		
		// A field left from an earlier layout is detached before a new one replaces it.
		if(textField != null)
		{
		      CodeUtil.attach((ContainerSprite)null, textField);
		      textField = null;
	    }
		textField = new AudioPawn(buttonPanel, getFont(2), valueText, buttonPanel.width, caret.height);
	    
		// Centred vertically: a panel 40 high and a field 20 high give y 10.
		CodeUtil.setPosition(textField.posX, (short) ((buttonPanel.height - textField.height) / 2), textField);
	    textField.maxLength = 8;
	    CodeUtil.setSource(caret, textField);
		CodeUtil.appendChar((byte) 64, textField);
		buttonPanel.content = textField;
	    CodeUtil.setActive(false, buttonPanel);
	    CodeUtil.enableSprite(CodeUtil.getRecipes()[23]);
	    // Input mode 3 while the dialog is up; close restores 1.
	    CodeUtil.setMode(3, ((GameScreen) CodeUtil.context.frame).inputMode);
		CodeUtil.appendChar((byte) 49, textField);
		CodeUtil.appendChar((byte)48, textField);
		CodeUtil.appendCharAlt((byte)48, textField);
		CodeUtil.appendCharAlt((byte)49, textField);
		 // Labels for keypad slots 0 to 8.
		 CodeUtil.addLayerLabel((short) 0, new ByteString("0"), this);
	     CodeUtil.addLayerLabel((short) 1, new ByteString("ABC"), this);
	     CodeUtil.addLayerLabel((short) 2, new ByteString("DEF"), this);
	     CodeUtil.addLayerLabel((short) 3, new ByteString("GHI"), this);
	     CodeUtil.addLayerLabel((short) 4, new ByteString("JKL"), this);
	     CodeUtil.addLayerLabel((short) 5, new ByteString("MNO"), this);
	     CodeUtil.addLayerLabel((short) 6, new ByteString("PQRS"), this);
	     CodeUtil.addLayerLabel((short) 7, new ByteString("TUV"), this);
	     CodeUtil.addLayerLabel((short) 8, new ByteString("WXYZ"), this);
    }

    public final short getContentTop()
    {
        // For example, a titleSprite height of 20 gives 68; layoutContent uses this as the panel's y
        // position.
        return (short)(37 + titleSprite.height + 11);
    }

    public final int getTitleDataId()
    {
    	int numericEntryHintId;
    	// Mode 2 selects hint 16 here and 12 in getHintDataId; other modes select 15 and 11.
    	if(mode==2)
    		numericEntryHintId = 16;
    	else
    		numericEntryHintId = 15;
        return numericEntryHintId;
    }

    public final int getHintDataId()
    {
    	int numericEntryHintId2;
    	if(mode==2)
    		numericEntryHintId2 = 12;
    	else
    		numericEntryHintId2 = 11;
        return numericEntryHintId2;
    }

    /**
     * For example, a panelHeight of 100 gives a y of 257.
     */
    public final short getPanelY()
    {
        return (short)(357 - panelHeight);
    }

}
