/**
 * Decodes length characters from data, starting at offset. When the low seven flag bits are zero,
 * each character takes two big-endian bytes. Otherwise each takes one byte, and values above 127
 * map through CodeUtil.charmap.
 */
public final class PackedString {
	public final String toString() {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < length; i++) {
			short charCode = 0;
			if ((flags & 0x7f) == 0) {
				int index = offset + (i << 1);
				short high = (short) (data[index] & 255);
				byte low = data[index + 1];
				charCode = (short) ((high << 8) | low & 255);
			} else
				charCode = (short) (data[offset + i] & 255);
			char c = (charCode > 127) && ((flags & 0x7f) != 0) ? CodeUtil.charmap[charCode - 128] : (char) charCode;
			text.append(c);
		}

		return text.toString();
	}

	public byte[] data;
	public int offset;
	public short length;
	public byte flags;
}
