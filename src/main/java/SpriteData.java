/**
 * Record of sprite data whose fields are filled and read elsewhere. Besides frame size, origin,
 * anchor and style fields it carries opcodes, operands, a stack and a program counter. Its
 * constructor stores the type and applies a per-type starting state.
 */
public final class SpriteData {
	public short type;
	public byte kind;
	public byte layer;
	public int duration;
	public byte[] opcodes;
	public short[] operands;
	public short[] slotValues;
	public short frameWidth;
	public short frameHeight;
	public short originX;
	public short originY;
	public short anchorX;
	public short anchorY;
	public short spacing;
	public int count;
	public short[] widths;
	public short unit;
	public int hash;
	public short scale;
	public short rotation;
	public short tint;
	public short alpha;
	public ByteString[] frames;
	public short fill;
	public SpriteData[] children;
	public SpriteData parent;
	public boolean looping;

	/**
	 * The short cast keeps the low 16 bits of spriteType. Types 2 and 3 go through
	 * CodeUtil.resetFields, types 4 and 5 start with no children, and type 1 or any other value
	 * sets only the type.
	 */
	public SpriteData(int spriteType) {
		type = (short) spriteType;
		switch (spriteType) {
			case 1:
				return;
			case 2:
				CodeUtil.resetFields(this);
				return;
			case 3:
				CodeUtil.resetFields(this);
				return;
			case 4:
				children = null;
				return;
			case 5:
				children = null;
		}

	}

	public short[] stack;
	public int stackSize;
	public int top;
	public short currentIndex;
	public int startValue;

	public int frameBase;
	public int pc;
	public int returnIndex;
	public short argCount;
	public short localCount;
	public short constCount;
	public short codeLength;
	public short slotCount;
	public ByteString[] userStrings;
	public boolean locked;
	public int pending;

	public short[] values;
	public short[] extra;
	public short baseCount;
	public ImageResource glyphs;
	public byte separator;
	public int length;
	public short charWidth;
	public short lastChar;

	public int style;
	public int slot;
}
