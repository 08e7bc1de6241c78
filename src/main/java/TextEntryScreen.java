public final class TextEntryScreen extends ActionScreen
{
	public short selectedKey = -1;
	public AudioPawn board;
	public int pendingKey = -1;
	public ByteString anchor;
    public ByteString cursorPos;
    private ClassRef musicHandle;
    public SlotSprite menu;
    private ButtonPanel buttonPanel;

    public TextEntryScreen(int i)
    {
        super(i);
        Engine.setTaskField(i, 0, 0, this);
    }

    public final int getKind()
    {
        return 7;
    }

    /**
     * Works only in state3 2. Command 1 or -1 commits non-empty text unless dirtyFlag is set; that
     * case is skipped once, because dirtyFlag is then cleared.
     */
    public final boolean onCommand(int i)
    {
        boolean flag = false;
        ByteString text = new ByteString(Engine.getTileImage(board.motion));
        if(state3 == 2)
        {
            if((i == 1 || i == -1) && Engine.lengthOfZeroTerminated(text.bytes) > 0)
            {
                if(!dirtyFlag)
                {
                    flag = true;
                    Engine.concatBytes(text, anchor);
                    Bank bank = Engine.getBank();
                    Engine target = bank.engine;
                    Game.setText(cursorPos, anchor, target);
                    
                    target = bank.engine;
                    Engine.drawAt(selectedKey, (short) 4004, anchor, target);
                    finishEntry();
                    // State 3 stops further commits; onTick then hides the panel.
                    state3 = 3;
                }
                dirtyFlag = false;
            }
            // Command 2 sends key 6 with code -121 to the board.
            if(i == 2)
                board.accepts(board, -121, 6);
        }
        return flag;
    }

    public final boolean onKeyHeld(int i)
    {
        boolean flag = false;
        short key = Engine.keyToValue(i);
        if(key != -1)
        {
            flag |= true;
            menu.releaseKey(key, (short)0);
        }
        // In state 2 the result is the board's answer alone.
        if(state3 == 2)
            flag = board != null && board.accepts(board, -121, Game.getKey(i));
        if(flag)
            pendingKey = -1;
        return flag || super.onKeyHeld(i);
    }

    public final boolean onKeyPress(int i)
    {
        boolean flag = false;
        short key = Engine.keyToValue(i);
        if(key != -1)
            menu.pressKey(key, ((short) (1)));
        if(state3 == 2)
        {
            flag = board != null && board.accepts(board, -119, Game.getKey(i));
            if(flag)
                pendingKey = i;
        }
        // A key pressed outside state 2 makes the next commit command be ignored.
        if(state3 != 2)
            dirtyFlag = true;
        return flag;
    }

    public final void activate()
    {
        super.activate();
        // startLevel reads musicHandle.target, and isReady2 holds the level until this handle is
        // valid.
        musicHandle = Engine.loadNode(360459, (short) 19, 0, Game.getPageContext());
    }

    public final boolean isReady2()
    {
        return Engine.isValidItem(musicHandle) && super.isReady2();
    }

    public final void markDone()
    {
        Engine.isLast(this);
        if(musicHandle != null)
        {
            Engine.releaseHandle(musicHandle);
            musicHandle = null;
        }
        if(buttonPanel != null)
        {
            // Children are detached from last to first, so the remaining indexes stay valid.
            for(int i = Engine.countItems((ContainerSprite) buttonPanel) - 1; i >= 0; i--)
                Game.attachTo((ContainerSprite) null, Engine.childAt(i, (ContainerSprite) buttonPanel));

            Game.attachTo((ContainerSprite) null, (Drawable) buttonPanel);
            // board was created as a child of buttonPanel, so it goes with the panel.
            board = null;
        }
        anchor = null;
        cursorPos = null;
        selectedKey = -1;
        super.markDone();
    }

    public final void close()
    {
        Engine.isLast(this);
        super.close();
        Engine.setCursorState(1, ((GameScreen) Game.gameHolder.current).cursorC);
        Engine.setSlotState(2, -22, Engine.getBank().slots);
        Game.setSlotTarget(-1, -1, Engine.getBank().slots);
    }

    public final boolean resetLevel()
    {
        return false;
    }

    public final void onTextSet(ByteString text)
    {
        Sprite sprite = overlay2;
        // Uppercases a new ByteString instead of text itself.
        ByteString copy = new ByteString(text);
        Engine.toUpperCase(copy);
        Engine.drawFrame(sprite, copy, runPhase2(0), sprite.parent, true, (short) 242);
        Engine.setCursorAt((short) 48, (short) 31, sprite);
    }

    public final void canExit()
    {
        super.canExit();
        Game.setSlotTarget(4, -1, Engine.getBank().slots);
    }

    public final void onRelease()
    {
    }

    public final void onTick(int i, int j)
    {
        if(state3 == 2)
        {
            if(isVisible())
            {
                Engine.setActive(true, (Drawable) buttonPanel);
                Engine.setActive(true, board);
                new ByteString(Engine.getTileImage(board.motion));
            }
        } else
        if(state3 == 3)
            Engine.setActive(false, (Drawable) buttonPanel);
        super.onTick(i, j);
    }

    public final void stopSound()
    {
        Engine.releasePanel(Engine.getBank().slots);
        Engine.setBankMode((byte) 4, -1, Engine.getBank());
        Engine.hideSprite(Engine.getSpriteArray()[23]);
    }

    public final void startLevel()
    {
        super.startLevel();
        menu = new SlotSprite();
        menu.load(musicHandle.target);
        Game.attachTo((ContainerSprite) this, (Drawable) menu);
        Engine.setActive(true, menu);
        
        SpriteFrame spriteFrame = assets.frame;
		
		buttonPanel = (ButtonPanel)Game.resolve(7, spriteFrame);
		
		Game.attachTo(screenBounds, (Drawable) buttonPanel); 
		
		Engine.setCursorAt(buttonPanel.left, isReady(), buttonPanel);
		
		Drawable slotSprite = (Sprite) Game.resolve(10, spriteFrame);
		Engine.setSlotHeight(buttonPanel.height, this);
		
		Engine.setImage(buttonPanel, (ImageResource) Game.resolve(8, assets.frame), (short) 0, (short) 0, buttonPanel.width, buttonPanel.height);
		SpriteFrame frame = assets.frame;
		ImageResource image=  (ImageResource) Game.resolve(9, frame);
		int ks;
		// The resource read here is chosen by mode: 18 in mode 2, otherwise 17.
		if(mode==2)
			ks=18;
		else
			ks=17;
		byte bytes[]=(byte[]) Game.resolve(ks, frame);
		Engine.writeNoteName(bytes, image);
		
		// Detaches any earlier board so that only one exists under the panel.
		if(board != null)
		{
		      Game.attachTo((ContainerSprite)null, (Drawable) board);
		      board = null;
	    }
		int width=buttonPanel.width;
		int height=slotSprite.height;
		ByteString text=anchor;
		board = new AudioPawn(buttonPanel, runPhase2(2), text, (short)width, (short)height);
	    
		// Centres the board vertically. For example, a panel 40 high and a board 20 high give 10.
		Engine.setCursorAt(board.left, (short) ((buttonPanel.height - board.height) / 2), board);
	    board.stepLimit = 8;
	    Engine.setSource(slotSprite, board);
		int value=(int) (byte)64;
		Game.setFocus((byte)value, board);
		buttonPanel.focusTarget = board;
	    Engine.setActive(false, (Drawable) buttonPanel);
	    Engine.showSprite(Engine.getSpriteArray()[23]);
	    Engine.setCursorState(3, ((GameScreen) Game.gameHolder.current).cursorC);
	    int focus=49;
		Game.setFocus((byte)focus, board);
		Game.setFocus((byte)48, board);
		Game.setFocusAlt((byte)48, board);
		Game.setFocusAlt((byte)49, board);
		 // Labels for keys 0 to 8 with their letter groups.
		 Engine.addKeyLabel((short) 0, new ByteString("0"), this);
	     Engine.addKeyLabel((short) 1, new ByteString("ABC"), this);
	     Engine.addKeyLabel((short) 2, new ByteString("DEF"), this);
	     Engine.addKeyLabel((short) 3, new ByteString("GHI"), this);
	     Engine.addKeyLabel((short) 4, new ByteString("JKL"), this);
	     Engine.addKeyLabel((short) 5, new ByteString("MNO"), this);
	     Engine.addKeyLabel((short) 6, new ByteString("PQRS"), this);
	     Engine.addKeyLabel((short) 7, new ByteString("TUV"), this);
	     Engine.addKeyLabel((short) 8, new ByteString("WXYZ"), this);
    }

    public final short isReady()
    {
        // For example, an overlay2 height of 20 gives 68; startLevel uses this as the panel's y
        // position.
        return (short)(37 + overlay2.height + 11);
    }

    public final int getHintId1()
    {
    	int numericEntryHintId;
    	// Mode 2 selects hint 16 here and 12 in getHintId2; other modes select 15 and 11.
    	if(mode==2)
    		numericEntryHintId = 16;
    	else
    		numericEntryHintId = 15;
        return numericEntryHintId;
    }

    public final int getHintId2()
    {
    	int numericEntryHintId2;
    	if(mode==2)
    		numericEntryHintId2 = 12;
    	else
    		numericEntryHintId2 = 11;
        return numericEntryHintId2;
    }

    public final short getTitleY()
    {
        return (short)(357 - itemHeight);
    }

}
