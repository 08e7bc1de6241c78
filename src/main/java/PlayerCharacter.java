/**
 * Multi-tap text entry: keys handled by the default branch index keyRanges to pick a character,
 * which is inserted into enteredText at caretIndex. An 800-unit cooldown, counted down in onTick,
 * keeps that character open so pressing the same key again cycles it; when the cooldown expires or
 * another key arrives, it is committed through updateScroll(1). onTick also flips caretSprite's
 * visibility every 800 units while active. Edits are announced with notifyChain event -104 and
 * value 0 for a delete, 1 for a new character and 2 for a cycled one.
 */
public class PlayerCharacter extends ContainerSprite
{

      /**
       * Handles a key or command sent with code eventId and value keyCode, and returns true when it is
       * consumed. Only eventId from -121 to -119 reach the key handling; of those, only -121 changes
       * anything.
       */
      public boolean accepts(Drawable source, int eventId, int keyCode)
      {
          if(eventId == -128)
          {
              // Passes keyCode == 1 to setActive for this sprite and consumes the event.
              CodeUtil.setActive(keyCode == 1, this);
              return true;
          }
          if(eventId == -117)
          {
              // Sends -113 with value 0 through notifyChain and consumes the event.
              CodeUtil.notifyChain(this, -113, 0, this);
              return true;
          }
          if(eventId < -121 || eventId > -119)
              return super.accepts(source, eventId, keyCode);
          if(!CodeUtil.isInRange(keyCode))
              return super.accepts(source, eventId, keyCode);
          // Delete keys 6 and 10 on empty text return false, leaving the event unhandled, for all
          // three event ids; a running cooldown is still ended first.
          if((keyCode == 6 || keyCode == 10) && CodeUtil.lengthOfZeroTerminated(enteredText.bytes) == 0)
          {
              if(cooldown > 0)
              {
                  cooldown = -1;
                  CodeUtil.updateScroll(1, this);
              }
              return false;
          }

          // Only -121 edits; -120 and -119 that pass the checks above reach the final return and
          // are consumed without effect.
          if(eventId == -121)
          {
              switch(keyCode)
              {
              case 6: 
              case 10: 
                  if(cooldown > 0)
                  {
                      cooldown = -1;
                      CodeUtil.updateScroll(1, this);
                  }
                  // Removes the byte at caretIndex - 1 and steps the scroll back; at caretIndex 0
                  // only the cooldown is ended.
                  if(caretIndex > 0)
                  {
                      CodeUtil.shiftLeft(caretIndex - 1, 1, enteredText);
                      CodeUtil.refreshPlayer(this);
                      CodeUtil.updateScroll(-1, this);
                      CodeUtil.notifyChain(this, -104, 0, this);
                  }
                  break;
              case 16: 
                  // Key 16 commits any pending character, then flips upperCase through setToggle.
                  if(cooldown > 0)
                  {
                      cooldown = -1;
                      CodeUtil.updateScroll(1, this);
                  }
                  CodeUtil.setToggle(!upperCase, this);
                  break;
              default:
                  // In restricted mode keys outside 17..26 are consumed without effect.
                  if(restricted && (keyCode < 17 || keyCode > 26))
                      return true;
                  // Same key pressed again while the cooldown runs: cycle to the next character of that key.
                  if(cooldown > 0 && keyCode == lastKey)
                  {
                      charIndex++;
                      cooldown = 800;
                      // keyRanges[keyCode - 15] up to keyRanges[keyCode - 14] (exclusive) is the range for key
                      // keyCode, so with 13 entries keyCode must lie in 15..26. For example, with bounds 3 and
                      // 6, due runs 4, 5, then wraps to 3.
                      if(charIndex == keyRanges[lastKey + 1 - 15])
                          charIndex = keyRanges[lastKey - 15];
                      // The open character at caretIndex is removed and the key's next character
                      // inserted in its place.
                      CodeUtil.shiftLeft(caretIndex, 1, enteredText);
                      CodeUtil.insertByte(caretIndex, CodeUtil.currentChar(this), enteredText);
                      CodeUtil.refreshPlayer(this);
                      CodeUtil.updateScroll(0, this);
                      CodeUtil.maskLastChar(true, textSprite);
                      CodeUtil.notifyChain(this, -104, 2, this);
                  } else
                  if(CodeUtil.lengthOfZeroTerminated(enteredText.bytes) < maxLength)
                  {
                      if(cooldown > 0)
                      {
                          cooldown = -1;
                          CodeUtil.updateScroll(1, this);
                      }
                      lastKey = keyCode;
                      charIndex = keyRanges[lastKey - 15];
                      // Equal bounds mean an empty range, and nothing is inserted.
                      if(charIndex != keyRanges[lastKey + 1 - 15])
                      {
                          byte ch = CodeUtil.currentChar(this);
                          CodeUtil.insertByte(caretIndex, ch, enteredText);
                          CodeUtil.refreshPlayer(this);
                          // A key with one character, such as bounds 5 and 6, or restricted mode
                          // commits at once with updateScroll(1); otherwise the cooldown opens the
                          // character for cycling.
                          boolean startCooldown = !restricted && keyRanges[lastKey - 15] != keyRanges[(lastKey + 1) - 15] - 1;
                          if(startCooldown)
                          {
                              cooldown = 800;
                              CodeUtil.updateScroll(0, this);
                              CodeUtil.maskLastChar(true, textSprite);
                          } else
                          {
                              CodeUtil.updateScroll(1, this);
                          }
                          CodeUtil.notifyChain(this, -104, 1, this);
                      }
                  }
                  break;
              }
          }
          return true;
      }
          
      public final void onBind(SpriteFrame frame)
      {
          super.onBind(frame);
          caretSprite = (Drawable)CodeUtil.readValue((byte) 67, true, frame);
          textSprite = (Sprite)CodeUtil.readValue((byte) 71, true, frame);
          CodeUtil.concatBytes(CodeUtil.getTileImage(textSprite), enteredText);
          CodeUtil.attach(this, textSprite);
          textSprite.flipX = true;
          // The four readByte calls on frame.anchor yield different flags, so they read it in
          // sequence and must keep this order.
          maxLength = CodeUtil.readPackedShort(frame);
          upperCase = CodeUtil.readByte(frame.anchor) != 0;
          inactive = CodeUtil.readByte(frame.anchor) != 0;
          restricted = CodeUtil.readByte(frame.anchor) != 0;
          caretWidth = CodeUtil.readByte(frame.anchor);
          CodeUtil.setSource(caretSprite, this);
      }
  
      public PlayerCharacter(ContainerSprite parent, ImageResource image, ByteString text, short tileW, short tileH)
      {
          super(parent);
          // enteredText is created before reset so reset runs on an object whose text already
          // exists; the constructor's text is appended to it.
          enteredText = new ByteString('\0');
          CodeUtil.reset(this);
          CodeUtil.setBounds((short)0, (short)0, tileW, tileH, this);
          CodeUtil.concatBytes(text, enteredText);
          textSprite = new Sprite(this, image, new ByteString(enteredText), tileW, tileH, (byte)1);
          // A masked text (motion.masked) hides its last character except while a cooldown runs.
          CodeUtil.maskLastChar(false, textSprite);
          textSprite.flipX = true;
      }
      
	/**
	 * This form leaves textSprite and caretSprite null until onBind sets them; onTick checks
	 * caretSprite for that reason.
	 */
	public PlayerCharacter() {
		this.enteredText = new ByteString('\0');
		CodeUtil.reset(this);
	}
	public Drawable caretSprite;
	public Sprite textSprite;
	public ByteString enteredText;
	public ByteString keyChars;
	public int caretIndex;
	/**
	 * Above zero, a character is still open for cycling; -1 marks it committed.
	 */
	public int cooldown;
	public int lastKey;
	public int keyRanges[] = new int[13];
	public short maxLength;
	public byte caretWidth;
	public int timer;
	public int charIndex;
	public boolean upperCase;
	public boolean inactive;
	public boolean restricted;
	  public boolean active;
	  /**
	   * delta is the elapsed time. Nothing advances while active is false.
	   */
	  public final void onTick(int time, int delta)
	  {
	      if(active)
	      {
	          timer -= delta;
	          // The timer keeps counting down without a caret but is only reloaded when one
	          // exists, so after it expires the toggle happens on the next tick with a caret.
	          if(caretSprite != null && timer <= 0)
	          {
	              boolean show = !caretSprite.visible;
	              if(caretSprite != null)
	              {
	                  // Toggles target visibility each time 800 units of delta have passed.
	                  timer = 800;
	                  CodeUtil.setActive(show, caretSprite);
	              }
	          }
	          if(cooldown > 0)
	          {
	              cooldown -= delta;
	              // When the cooldown expires, the pending entry is committed and a masked last
	              // character is hidden again, the same as pressing another key.
	              if(cooldown <= 0)
	              {
	                  CodeUtil.updateScroll(1, this);
	                  CodeUtil.maskLastChar(false, textSprite);
	              }
	          }
	      }
	  }
}
