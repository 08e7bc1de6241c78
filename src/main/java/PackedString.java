public final class PackedString {
	public final String toString() {
		StringBuffer stringbuffer = new StringBuffer();
		// length counts characters, not bytes.
		for (int i = 0; i < length; i++) {
			short word8 = 0;
			// With the low seven flag bits clear, each character takes two bytes, high byte first.
			// Otherwise each takes one byte, and values above 127 go through charmap at value
			// minus 128.
			if ((flags & 0x7f) == 0) {
				int index = offset + (i << 1);
				short high = (short) (data[index] & 255);
				byte low = data[index + 1];
				word8 = (short) ((high << 8) | low & 255);
			} else
				word8 = (short) (data[offset + i] & 255);
			char c = (word8 > 127) && ((flags & 0x7f) != 0) ? CodeUtil.charmap[word8 - 128] : (char) word8;
			stringbuffer.append(c);
		}

		return stringbuffer.toString();
	}

	public byte[] data;
	public int offset;
	public short length;
	public byte flags;
}
