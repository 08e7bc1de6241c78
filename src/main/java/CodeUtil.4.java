import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class CodeUtil
{
	public int primary;
	public int secondary;
	public SlotTable first;
	public SlotTable secondaryBuffer;

	public static void setSource(Drawable source, PlayerCharacter character)
	{
		if(character.source != null)
		{
			GameCore.setParent(null, character.source);
			character.source = null;
		}
		character.source = source;
		if(character.source != null)
		{
			GameCore.setParent(character, character.source);
			bindSource(character.state, character.source);
			setCursor(0, character);
			// -1 means no width has been set yet. The width is cast to byte, so values above 127
			// wrap.
			if(character.maxWidth == -1)
				character.maxWidth = (byte)character.source.width;
		}
	}

	public static Element findEntry(int type, ItemPool pool)
	{
		for(int i = 0; i < pool.count; i++)
			if(pool.items[i] != null && isValidPair(pool.items[i]) && pool.items[i].getType() == type)
				return pool.items[i];

		return null;
	}

	public static void clearMenu(MenuScreen2 menu)
	{
		for(int i = 0; i < countItems(menu.items); i++)
		{
			Sprite sprite = (Sprite) getChildAt(i, menu.items);
			setActive(false, sprite);
			GameCore.setParent(null, sprite);
			clearSprite(null, sprite);
		}

		setActive(false, menu.items);
		GameCore.setParent(null, menu.items);
	}

	public static void handleButtonLink(ButtonLink buttonLink)
	{
		// Only indices 0..2 are accepted. notifyChange runs even when the dialog is then not
		// opened.
		if(buttonLink.screen == null || buttonLink.index < 0 || buttonLink.index >= 3)
			return;
		notifyChange(buttonLink);
		PlayScreen play;
		if((play = buttonLink.screen).isClosed() || play.dialog.count <= 0)
		{
			return;
		} else
		{
			GameCore.dispatch(-1, 0, getRows().target);
			GameCore.open(play.dialog);
			return;
		}
	}

	public static int readInt(ResourceReader reader)
	{
		byte abyte0[] = new byte[4];
		readBytes(abyte0, 4, reader);
		// Big-endian. For example, bytes 00 00 01 02 give 258.
		return (abyte0[0] & 0xff) << 24 | (abyte0[1] & 0xff) << 16 | (abyte0[2] & 0xff) << 8 | abyte0[3] & 0xff;
	}

	private static int nextRandom(boolean high)
	{
		int seed = GameCore.context.seed;
		int result;
		if(!high)
		{
			GameContext g = GameCore.context;
			// Linear congruential step. This branch keeps the full 64-bit product and returns bits
			// 32 to 62, so the result is non-negative; the seed keeps the low 32 bits.
			long val = (long)seed * 0x343fdL + 0x269ec3L;
			result = (int)(val >> 32) & 0x7fffffff;
			g.seed = (int)val;
		} else
		{
			GameContext g1 = GameCore.context;
			// This branch wraps in 32-bit arithmetic and returns bits 16 to 30, a value in
			// 0..32767.
			int i1 = seed * 0x343fd + 0x269ec3;
			result = i1 >> 16 & 0x7fff;
			g1.seed = i1;
		}
		return result;
	}

	public static boolean equalBytes(ByteString a, ByteString b)
	{
		// Only bytes before each terminator are compared; anything after is ignored.
		int len = lengthOfZeroTerminated(b.bytes);
		if(lengthOfZeroTerminated(a.bytes) != len)
			return false;
		byte aBytes[] = a.bytes;
		for(int i = 0; i < len; i++)
			if(b.bytes[i] != aBytes[i])
				return false;

		return true;
	}

	public static void clearTable(SlotTable table)
	{
		for(int i = 0; i < table.capacity; i++)
		{
			LinkNode node;
			if((node = getSlot(i, table)) != null)
			{
				LinkNode next;
				// Each chain's next links are cut before the slot is emptied.
				for(; node != null; node = next)
				{
					next = node.next;
					node.next = null;
				}

				putSlot(null, i, table);
			}
		}

		table.count = 0;
	}

	public static ByteString createPathBuffer(int size)
	{
		ByteString buffer = new ByteString(size);
		setBytes((new ByteString("/")).bytes, buffer);
		setBytes((new ByteString(6)).bytes, buffer);
		return buffer;
	}

	public static byte currentChar(PlayerCharacter character)
	{
		if(character.numeric)
			return (byte)(48 + (character.digitKey - 17));
		byte result = character.text.bytes[character.cursor];
		if(character.upperCase)
		{
			int offset;
			if((offset = result - 97) >= 0 && offset <= 26)
				result = (byte)(offset + 65);
		}
		return result;
	}

	private static int lookupCharClass(byte row, boolean flag, boolean shiftDown, ImageResource keyMap)
	{
		return lookupCharClass(row, flag, shiftDown, true, keyMap);
	}

	public static ImageResource getPrimitiveType(int requestedType, LevelPanel screen)
	{
		int i = 26;
		// Types 4..7 choose between two resource indices by screen.compact; all other types use
		// 26.
		if(requestedType >= 4 && requestedType <= 7)
			if(screen.compact)
				i = 25;
			else
				i = 27;
		return (ImageResource) GameCore.getResource(i, screen.assets.table);
	}

	public static void freeAll(ContainerSprite container)
	{
		GameCore.setParent(null, container);
		// Iterating from the end downwards, the panel at each index is released first, then its
		// first child.
		for(int index = countItems(container) - 1; index >= 0; index--)
		{
			ButtonPanel panel;
			Sprite sprite;
			setOwner((ImageResource) null, sprite = (Sprite) getChildAt(0, (ContainerSprite) (panel = (ButtonPanel) getChildAt(index, container))));
			GameCore.setParent(null, sprite);
			GameCore.setParent(null, panel);
		}

	}

	public static void initVector(int initialCapacity, GameState target)
	{
		target.top = -1;
		target.items = new Vector(0, 32);
		target.items.ensureCapacity(initialCapacity);
	}

	public static boolean isEmpty(MenuScreen2 menu)
	{
		boolean result;
		if(menu.flags.values[menu.selected] == 0)
			result = true;
		else
			result = false;
		return result;
	}

	private static int writeString(String text, byte bytes[], int offset)
	{
		int len = text.length();
		for(int i = 0; i < len; i++)
		{
			char ch = text.charAt(i);
			// Each char takes two bytes, high byte first. bytes needs 2 * length free from offset.
			// For example, "ab" at offset 0 writes 0,97,0,98 and returns 4.
			bytes[offset++] = (byte)(ch >>> 8);
			bytes[offset++] = (byte)ch;
		}

		return offset;
	}

	public static short getShortOf(ButtonPanel button)
	{
		Drawable parent = getParentOf(button);
		short width = getNodeWidth(parent);
		return (short)((parent.width + width) - countItems(GameCore.getContainer(button)));
	}

	public static void emitBytes(ByteString bytes, Pawn target)
	{
		Sprite sprite = target.label;
		ByteString buffer = new ByteString(bytes);
		prepareText(buffer);
		layoutText(sprite, buffer, target.getText(0), sprite.parent, true, (short)288);
		setPosition((short)25, (short)31, sprite);
		setActive(false, sprite);
	}

	public static void freeItems(ListScreen2 list)
	{
		if(countItems(list) > 0)
		{
			for(int i = countItems(list) - 1; i >= 0; i--)
			{
				Sprite sprite;
				setOwner((ImageResource) null, sprite = (Sprite)getChildAt(i, list));
				GameCore.setParent(null, sprite);
			}

		}
	}

	public static void resetState(GamePanel target)
	{
		GameCore.post(18, target.handle);
		target.closed = true;
		target.state = 0;
		setActive(false, target.firstButton);
		setActive(false, target.secondButton);
		setActive(false, target.thirdButton);
		notifyChange(target);
	}

	private static ImageResource getAt(short key, Sprite sprite)
	{
		ImageResource best = sprite.image;
		if(sprite.frameMap != null)
		{
			ImageResource candidates[] = sprite.images;
			int idx = rangeOverlapsIndex(key, sprite);
			best = candidates[sprite.frameMap[idx]];
		}
		return best;
	}

	public static void disposeLink(ShopItemSprite link)
	{
		if(link.panel != null)
		{
			GameCore.remove(link.panel);
			if(link.icon != null)
				link.icon = null;
			if(link.label != null)
				link.label = null;
			detach(link.panel);
			link.panel = null;
		}
		GameCore.setParent(null, link);
	}

	public static void replaceAll(ByteString source, ByteString target, ByteString replacement)
	{
		int sourceLen = lengthOfZeroTerminated(source.bytes);
		int replacementLen = lengthOfZeroTerminated(target.bytes);
		for(int pos = 0; (pos = GameCore.indexOf(source, pos, replacement)) != -1; pos += replacementLen)
			replaceAt(pos, target, sourceLen, replacement);

	}

	private static ShuffleTable getHeapBuffer(int offset, ObjectPool source)
	{
		ShuffleTable result;
		// Offsets below 1024 use pool table 0; all others use table 1.
		if(offset < 1024)
			result = getPoolTable(0, source);
		else
			result = getPoolTable(1, source);
		return result;
	}

	private static void ensureReader(ShuffleTable table)
	{
		// The reader is created once and then reused; count is read only at that time.
		if(table.reader == null)
		{
			table.reader = new ResourceReader(table.data, (byte)0, table.length, 4);
			table.count = readSize(table);
		}
	}

	public static void moveSelection(int targetIndex, ButtonPanel panel)
	{
		if(panel.mode != 3)
		{
			applySelection(targetIndex, panel);
			return;
		} else
		{
			applySelection(targetIndex, panel);
			return;
		}
	}

	public static void notifyChain(Drawable event, int key, int value, Drawable startNode)
	{
		do
		{
			// interceptEvent is tried before handleEvent on each node. The first true from either
			// stops propagation; otherwise the event moves to the parent until the root has been
			// tried.
			if(startNode.interceptEvent(event, key, value))
			{
				return;
			} else
			{
				if(startNode.handleEvent(event, key, value))
					return;
				Drawable next = startNode.parent;
				startNode = next;
			}
		} while(startNode != null);
	}

	public static ByteString setBytes(byte bytes[], ByteString target)
	{
		// Appending an array to itself is skipped.
		if(target.bytes == bytes)
			return target;
		int origLen;
		int payloadLen;
		ensureCapacity((origLen = lengthOfZeroTerminated(target.bytes)) + (payloadLen = lengthOfZeroTerminated(bytes)), target);
		// This appends after the existing text rather than overwriting it, and copies payloadLen +
		// 1 bytes so the terminator comes along.
		copyNullTerminated(target.bytes, bytes, origLen, 0, payloadLen + 1);
		return target;
	}

	public static short[] makeShortTriple(int a, int b, int c)
	{
		short triple[] = new short[3];
		triple[0] = (short)a;
		triple[1] = (short)b;
		triple[2] = (short)c;
		return triple;
	}

	public static void setValue(int index, short value, SlotTable table)
	{
		LinkNode node = (LinkNode)findSlot(index, true, table);
		node.value = value;
	}

	public static void updateAll(boolean flag, ItemPool pool)
	{
		for(int i = 0; i < pool.count; i++)
			if(pool.items[i] != null)
				pool.items[i].setEnabled(flag);

	}

	private static short readShort(ResourceReader reader)
	{
		byte abyte0[] = new byte[2];
		readBytes(abyte0, 2, reader);
		// Big-endian and signed. For example, FF FE gives -2.
		return (short)((abyte0[0] & 0xff) << 8 | abyte0[1] & 0xff);
	}

	public static void shiftLeft(int srcIndex, int dstIndex, ByteString target)
	{
		do
			target.bytes[srcIndex] = target.bytes[srcIndex + dstIndex];
		while(target.bytes[srcIndex++] != 0);
	}

	public static void setPair(short key, short value, SpriteData data)
	{
		// Keys from baseCount upward go to extra. For example, with baseCount 10, key 12 writes
		// extra[2].
		if(key >= data.baseCount)
			data.extra[key - data.baseCount] = value;
		else
			data.values[key] = value;
	}

	public static short getWidth(Sprite source)
	{
		return (short)source.image.header.data[1];
	}

	public static boolean isLast(Drawable node)
	{
		Drawable cur = node;
		Drawable last;
		do
			last = cur;
		while((cur = cur.parent) != null);
		boolean result;
		// This is true only when the topmost ancestor is GameCore.context.root.
		if(last == GameCore.context.root)
			result = true;
		else
			result = false;
		return result;
	}

	private static boolean readBoolean(ResourceReader reader)
	{
		byte abyte0[] = new byte[1];
		readBytes(abyte0, 1, reader);
		boolean result;
		// Any non-zero byte counts as true.
		if(abyte0[0] != 0)
			result = true;
		else
			result = false;
		return result;
	}

	public static void finish(GameSession session)
	{
		GameCore.remove(session.content);
		unlink(null, session.content);
	}

	public static void unlink(Drawable node, ContainerSprite parent)
	{
		// Singly linked, so the predecessor must be searched for. When removing the tail, last
		// moves back; when removing the head, first moves forward.
		Drawable next = node.next;
		Drawable prev = findPrevious(node, parent);
		if(next == null)
			parent.last = prev;
		if(prev != null)
			prev.next = next;
		else
			parent.first = next;
		node.next = null;
		GameCore.invalidate(node);
	}

	public static void setFlag(boolean flag, SpriteData data)
	{
		int newFlag;
		if(flag)
			newFlag = 1;
		else
			newFlag = 0;
		GameCore.setMode((short)newFlag, data);
	}

	private static boolean isHeld(SoundClip clip)
	{
		SyncGuard lock;
		synchronized(lock = GameCore.getLock())
		{
			return clip.playing;
		}
	}

	private static void setSlot(DataBuffer target, int index, int offset)
	{
		// Records are 3 ints wide, and slot 1 holds the offset. For example, index 2 writes
		// values[7].
		target.values[index * 3 + 1] = offset;
	}

	public static void releaseInner(Toggle target)
	{
		if(target.handle != null && target.handle.active)
			releaseHandle(target.handle);
		detach(target);
	}

	public static void releaseCache(Tween owner)
	{
		if(owner.view != null)
		{
			TweenView cache;
			detach(cache = owner.view);
			if(cache.item != null)
			{
				disposeLink(cache.item);
				cache.item = null;
			}
			owner.view = null;
		}
	}

	public static int packInt(int b0, int b1, int b2, int b3)
	{
		// b0 is masked to 8 bits. b1 to b3 are added unmasked, so each must be in 0..255 to land
		// in its own byte. For example, packInt(1,2,3,4) is 0x04030201.
		return b0 & 0xff | (b1 + (b2 << 8) + (b3 << 16) << 8);
	}

	private static void clearChildren(CodeUtil owner)
	{
		if(owner.first != null)
		{
			disposeTable(owner.first);
			owner.first = null;
		}
		if(owner.secondaryBuffer != null)
		{
			disposeTable(owner.secondaryBuffer);
			owner.secondaryBuffer = null;
		}
	}

	public static void clearWindow(GamePanel target)
	{
		GameCore.remove(target.window);
		detach(target.window);
		target.window.state = 0;
	}

	public static void resetFields(SpriteData data)
	{
		data.names = null;
		data.widths = null;
		data.values = null;
		data.extra = null;
		data.glyphs = null;
		data.current = -1;
		data.separator = 58;
	}

	public static void setFourWords(short a, short b, short c, short d, PathSmoother target)
	{
		int sub[] = target.params;
		sub[4] = a;
		sub[5] = b;
		sub[6] = c;
		sub[7] = d;
	}

	public static void clearTables()
	{
		GameCore.entries[GameCore.entryIndex[12]] = null;
		GameCore.entryData[GameCore.entryIndex[12]] = null;
	}

	private static Cache getCache()
	{
		GameContext g;
		// Created on first use and then shared through the context.
		if((g = GameCore.context).cache == null)
			g.cache = new Cache();
		return g.cache;
	}

	public static void setAll(boolean flag, CardStack cardStack)
	{
		setActive(flag, cardStack.base);
		setActive(flag, (Drawable)cardStack.first);
		setActive(flag, (Drawable)cardStack.second);
		setActive(flag, (Drawable)cardStack.third);
	}

	public static void resetCounts(Screen screen)
	{
		short cur[] = screen.counts;
		for(int i = 0; i < 31; i++)
			cur[i] = 0;

		screen.total = 0;
	}

	public static void adjustLength(short charIdx, SpriteData data)
	{
		if(charIdx != -1)
		{
			data.length -= data.charWidth;
			data.lastChar = charIdx;
		}
	}

	public static boolean isReachable(short current, short target)
	{
		short links[] = GameCore.links;
		// A chain ends at -1. target is tested first, so a target of -1 is reached by any chain
		// that terminates.
		for(; current != target; current = links[current])
			if(current == -1)
				return false;

		return true;
	}

	public static int readUpTo(InputStream input, int maxBytes)
			throws IOException
	{
		// Bytes are consumed and discarded. The return value is less than maxBytes only when the
		// stream ends first.
		for(int i = 0; i < maxBytes; i++)
			if(input.read() == -1)
				return i;

		return maxBytes;
	}

	private static void popLast(ObjectStack store)
	{
		// A no-op on an empty store. The freed slot is nulled.
		if(store.size > 0)
		{
			store.size--;
			store.items[store.size] = null;
		}
	}

	public static boolean hasLive(CounterTileWrapper wrapper)
	{
		boolean result;
		if(wrapper.tile != null && isValidPair(wrapper.tile))
			result = true;
		else
			result = false;
		return result;
	}

	private static void pushShort(short value, Rows target)
	{
		target.values[target.size] = value;
		target.size++;
	}

	private static ResourceReader getBuffer(Cell cell)
	{
		seek(0, cell.reader);
		return cell.reader;
	}

	public static void setOwner(ImageResource pendingState, Sprite target)
	{
		target.owner = pendingState;
		GameCore.setParent(target.container, target);
	}

	public static void updateScroll(int badgeValue, PathSmoother popup)
	{
		setOwnerState(popup.owner, badgeValue, popup);
	}

	public static boolean rangeOverlaps(short lo, short count, Drawable range)
	{
		return inRect(range.x, range.y, range.width, range.height, lo, count);
	}

	public static void setActive(boolean flag, Drawable node)
	{
		// Nothing happens when the state is unchanged, so onActiveChanged fires only on a real
		// change. Invalidating before and after covers both the old and the new state.
		if(node.active != flag)
		{
			GameCore.invalidate(node);
			node.active = flag;
			node.onActiveChanged();
			GameCore.invalidate(node);
		}
	}

	public static boolean isEmptyMarker(Buffer source)
	{
		boolean result;
		if(source.code == 12 && source.length == 0)
			result = true;
		else
			result = false;
		return result;
	}

	public static ByteString singleByte(byte b)
	{
		byte bytes[] = new byte[2];
		bytes[0] = b;
		bytes[1] = 0;
		return new ByteString(bytes);
	}

	public static short countItems(ContainerSprite group)
	{
		short count = 0;
		// Walks the whole list on every call.
		for(Drawable next = group.first; next != null; next = next.next)
			count++;

		return count;
	}

	public static short getShortAt(int cellIndex, ImageResource source)
	{
		// Cells are 8 shorts each, and slot 5 is the fourth value read per entry. For example,
		// cellIndex 2 gives index 21.
		return source.cells[(cellIndex << 3) + 5];
	}

	public static void setOwnerState(InputHandler value, int index, PathSmoother target)
	{
		target.owner = value;
		target.index = index;
		target.offset = 0;
		target.elapsed = 0;
	}

	public static void pushInt(int value, GameState state)
	{
		int values[] = state.stack;
		int i;
		// top starts at -1 (see initVector), so the first push writes index 0. The stack is not
		// grown.
		state.top = i = state.top + 1;
		values[i] = value;
	}

	public static SaveSlot getSaveSlot()
	{
		GameContext g;
		if((g = GameCore.context).saveSlot == null)
			g.saveSlot = new SaveSlot();
		return g.saveSlot;
	}

	private static void writeEntry(RefEntry content, ResourceRef destination)
	{
		storeEntry(content, destination.target);
	}

	public static ByteString concatBytes(ByteString source, ByteString combined)
	{
		appendRange(source.bytes, 0, lengthOfZeroTerminated(source.bytes), combined);
		return combined;
	}

	public static void detach(InputHandler handler)
	{
		GameCore.context.root.handlers.remove(handler);
	}

	private static boolean hasNonZero(ResourceReader reader)
	{
		boolean result;
		if(readByte(reader) != 0)
			result = true;
		else
			result = false;
		return result;
	}

	public static boolean isType2(BaseScene screen)
	{
		boolean result;
		if(screen.mode == 2)
			result = true;
		else
			result = false;
		return result;
	}

	public static GameSession getHeap()
	{
		return ((GameScreen)GameCore.context.root).session;
	}

	public static LookupTable getTable()
	{
		return ((GameScreen)GameCore.context.root).table;
	}

	public static void processBlock(Cell cell)
	{
		int bestMatch;
		switch(cell.type)
		{
		default:
			if(!isLoaded(cell))
			{
				ShuffleTable table;
				// A count of 0 means the index has not been read yet. The index holds a count at
				// byte 4 followed by that many offsets; once read, its reader is released, so this
				// runs once per table.
				boolean isReady = (table = cell.table).count != 0;
				if(!isReady)
				{
					ensureReader(table.indexTable);
					seek(4, table.indexTable.reader);
					table.count = readSize(table.indexTable);
					table.offsets = new int[table.count];
					for(int i = 0; i < table.count; i++)
						table.offsets[i] = readSize(table.indexTable);

					ShuffleTable disposing;
					if((disposing = table.indexTable).reader != null)
					{
						clearEntry(disposing.reader);
						disposing.reader = null;
					}
				}
				ShuffleTable sourceTable;
				ensureReader(sourceTable = cell.table.indexTable);
				seek(cell.table.offsets[cell.index], sourceTable.reader);
				// Each entry begins with a size field that is skipped, then the frame length and a
				// compression flag byte.
				readSize(sourceTable);
				int frameLen = readSize(sourceTable);
				boolean needsDecompress = readByte(sourceTable.reader) != 0;
				if(cell.data != null && cell.size != frameLen)
					releaseCellData(cell);
				// With frameLen 0 no array is allocated, so the check below passes only if
				// cell.data already holds an array.
				if(frameLen != 0)
					cell.data = new byte[frameLen];
				cell.size = frameLen;
				// -1 means not loaded. Only loaded == size counts as success.
				cell.loaded = -1;
				if(needsDecompress)
				{
					int packedLen = readSize(sourceTable);
					byte packedBuf[] = new byte[packedLen];
					readTableBytes(packedBuf, packedLen, sourceTable);
					byte outBuf[] = cell.data;
					int outLen = cell.size;
					try
					{
						int total = outLen;
						// The stream is given outLen as its length, and the loop keeps reading
						// until exactly outLen bytes have filled cell.data. Any exception is
						// reported as OutOfMemoryError, the same error used for a short read
						// below.
						Buffer input = new Buffer(new ByteArrayInputStream(packedBuf, 0, outLen));
						for(int offset = 0; total > 0; offset += bestMatch)
						{
							bestMatch = input.read(outBuf, offset, outLen - offset);
							total -= bestMatch;
						}

						input.close();
					}
					catch(Exception ex)
					{
						System.out.println(ex);
						throw new OutOfMemoryError();
					}
					cell.data = outBuf;
					cell.loaded = cell.size;
				} else
				{
					cell.loaded = readTableBytes(cell.data, cell.size, sourceTable);
				}
				if(cell.data != null && cell.loaded == cell.size)
				{
					System.gc();
					bindData(cell.data, cell.reader);
				} else
				{
					throw new OutOfMemoryError();
				}
			}
			return;

		case 3: // '\003'
			if(!isLoaded(cell) && cell.dependency != null)
			{
				processBlock(cell.dependency);
				if(!isLoaded(cell.dependency))
					break;
				ResourceReader reader;
				int tableCount;
				int tableOffsets[] = new int[tableCount = readInt(reader = getBuffer(cell.dependency))];
				for(int i = 0; i < tableCount; i++)
					tableOffsets[i] = readInt(reader);

				bestMatch = -1;
				int track = 1;
				// With exactly 5 parts, cell.size chooses the layout: size 0 takes the name from
				// part 3 and data from part 1, otherwise from parts 4 and 2. With any other count,
				// part 0 is read as a plain image and part 1 as data.
				if(tableCount == 5)
					if(cell.size == 0)
					{
						track = 1;
						bestMatch = 3;
					} else
					{
						track = 2;
						bestMatch = 4;
					}
				if(bestMatch == -1)
				{
					seek(tableOffsets[0], reader);
					cell.image = readPrimitive(reader);
				} else
				{
					seek(tableOffsets[bestMatch], reader);
					int nameLen;
					byte nameBuf[] = new byte[nameLen = readInt(reader)];
					readBytes(nameBuf, nameLen, reader);
					seek(tableOffsets[0], reader);
					cell.image = GameCore.loadImage(reader, nameBuf);
				}
				seek(tableOffsets[track], reader);
				int valueLen;
				byte value[] = new byte[valueLen = readInt(reader)];
				readBytes(value, valueLen, reader);
				cell.data = value;
				releaseCell(cell);
			}
			return;

		case 6: // '\006'
			if(!isLoaded(cell) && cell.dependency != null)
			{
				processBlock(cell.dependency);
				if(isLoaded(cell.dependency))
				{
					cell.image = readPrimitive(getBuffer(cell.dependency));
					releaseCell(cell);
				}
			}
			return;

		case 7: // '\007'
			if(!isLoaded(cell))
			{
				ResourceReader source = null;
				if(cell.dependency != null)
				{
					processBlock(cell.dependency);
					if(isLoaded(cell.dependency))
						source = getBuffer(cell.dependency);
				}
				// This type needs cell.data set beforehand; it is passed to loadImage together
				// with the dependency's reader.
				if(source != null && cell.data != null)
				{
					cell.image = GameCore.loadImage(source, cell.data);
					releaseCell(cell);
				}
			}
			return;

		case 4: // '\004'
			if(isLoaded(cell))
				break;
			if(!isLoaded(cell.dependency))
				processBlock(cell.dependency);
			if(cell.palette != null && cell.loadPalette)
			{
				if(!isLoaded(cell.palette))
					processBlock(cell.palette);
			}
			// A palette that is present but not loaded blocks the build even when loadPalette is
			// false, because it was never requested.
			if(!isLoaded(cell.dependency) || cell.palette != null && !isLoaded(cell.palette))
				break;
			cell.image = new ImageResource(2);
			ResourceReader reader;
			int partsCount;
			int partOffsets[] = new int[partsCount = readInt(reader = getBuffer(cell.dependency))];
			for(int i = 0; i < partsCount; i++)
				partOffsets[i] = readInt(reader);

			seek(partOffsets[0], reader);
			ImageResource holder = cell.image;
			short entryCount;
			short entries[] = new short[(entryCount = readShort(reader)) << 3];
			for(int i = 0; i < entryCount; i++)
			{
				short a = readShort(reader);
				short b = readShort(reader);
				short c = readShort(reader);
				short d = readShort(reader);
				short e = readShort(reader);
				short f = readShort(reader);
				short g = readShort(reader);
				short h = readShort(reader);
				// Each entry is 8 shorts. They are read as pairs in reverse order: the first pair
				// lands in slots 6-7 and the last pair in slots 0-1.
				int base = i << 3;
				entries[base + 6] = a;
				entries[base + 7] = b;
				entries[base + 4] = c;
				entries[base + 5] = d;
				entries[base + 2] = e;
				entries[base + 3] = f;
				entries[base] = g;
				entries[base + 1] = h;
			}

			holder.cells = entries;
			seek(partOffsets[1], reader);
			ImageResource source;
			if(cell.palette != null)
				source = GameCore.loadImage(reader, cell.palette.data);
			else
				source = readPrimitive(reader);
			cell.image.base = source;
			releaseCell(cell);
			break;

		case 5: // '\005'
			if(!isLoaded(cell) && cell.dependency != null)
			{
				processBlock(cell.dependency);
				if(isLoaded(cell.dependency))
				{
					ResourceReader blockReader;
					int len;
					byte result[] = new byte[len = readInt(blockReader = getBuffer(cell.dependency))];
					readBytes(result, len, blockReader);
					cell.data = result;
					releaseCell(cell);
				}
			}
			break;
		}
	}
}
