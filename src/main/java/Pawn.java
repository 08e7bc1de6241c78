/**
 * A sprite container whose behaviour depends on kind, which the constructors set. Kind 1 is a
 * nine-slot grid with pointer selection. Kind 2 advances a target sprite's frame over time and
 * then shows up to three buttons. Kind 3 holds a target and waits on a stopwatch, kind 4 lays an
 * image above a text label, and kind 6 links chain and partner. onTick handles kinds 0, 2 and 3
 * and passes other kinds to the superclass, while handleDrop acts only for kind 1. select and
 * deselect use getSession and isPlayerTurn, which read the shared story state's play screen.
 */
public class Pawn extends ContainerSprite
{
	/**
	 * Chooses the branch taken in onTick and handleDrop. The int constructor accepts any value,
	 * and the others fix it at 2, 3, 4 or 6.
	 */
	public short kind;
	/**
	 * Kind 0 flips it on every blink. Kind 1 starts it true. Kind 2 uses false for the filling
	 * phase and true for the fading phase.
	 */
	public boolean active;
	public ClassRef context;
	public short[] frames;
	public PathSmoother animation;
	public SegmentTrack state;

	public int pulse;
	public int capacity;
	/**
	 * Kind 0 counts this down by dt. Kind 2 counts it up during filling and resets it to 0 when
	 * filling ends.
	 */
	public int remaining;
	public int level;
	public int stage;
	public int idleTimer;

	public int limit;
	public int locked;
	/**
	 * Kind 0 keeps its sub-second remainder here. Kind 2 compares it with 0, 2 and 3 to decide
	 * which buttons to show.
	 */
	public int tickCounter;
	public boolean flagged;

	public boolean[] enabled2;
	/**
	 * Kind 1 stores the selected slot here, or -1 for none. For kind 3 a nonzero value means
	 * waiting, kind 4 uses it to pick an image from 0 to 3, and for kind 2 the value 3 freezes
	 * onTick.
	 */
	public short selected;
	public short slot;
	public ContainerSprite[] slots;
	public ContainerSprite chain;
	public ImageResource spriteA;
	public ImageResource spriteB;
	public ImageResource iconA;
	public ImageResource iconB;

	public ShopItemSprite[] itemsA;
	public ShopItemSprite[] itemsB;

	public boolean visible3;
	public Sprite buttonA2;
	public Sprite buttonB2;
	public Sprite buttonC;
	public Tile effect;
	public Pawn leftPanel;
	public Pawn rightPanel;
	public ContainerSprite partner;
	public ContainerSprite prevSlot;
	public ContainerSprite extraSlot;
	public Sprite target;
	public ByteString label;

	public SimpleView layout;
	public TextEntry handler;

	public final void onTick(int elapsedMs, int dt)
	{
		switch (kind)
		{
			case 0:
				// Each full 1000 ms of dt calls tick once and the rest carries over: 950 plus 120
				// gives one tick with 70 left. A dt above 2000 still gives only one tick per call.
				tickCounter += dt;
				if (tickCounter >= 1000)
				{
					tickCounter -= 1000;
					CodeUtil.tick(this);
				}

				remaining -= dt;
				if (remaining < capacity / 8)
				{
					pulse += dt;
					if (pulse >= 125)
					{
						pulse -= 125;
						Drawable badge = CodeUtil.getChildAt(1, this);
						Drawable badge2 = CodeUtil.getChildAt(2, this);
						CodeUtil.setActive(active, badge);
						CodeUtil.setActive(active, badge2);
						active = !active;
					}
				}

				// Example: capacity 800 gives steps of 100. With stage 9 and remaining 650, 6 < 8,
				// so stage drops to 8 and child 9 is shown. The stage falls by at most one per
				// call.
				if (remaining / (capacity / 8) < stage - 1)
				{
					stage -= 1;
					if (stage != level)
					{
						level = stage;
						if (stage > 0 && stage < 9)
						{
							CodeUtil.setActive(true, CodeUtil.getChildAt(1 + stage, this));
						}
					}
				}
				break;

			case 2:
				if (CodeUtil.contains(state, CodeUtil.context.frame.ticker))
				{
					// After 400 ms the stopwatch is reset and detached. The pawn is attached to
					// chain to read its absolute position, chain is set to that parent, and the
					// pawn is then moved under the session.
					if (state.elapsed >= 400)
					{
						state.elapsed = 0;
						CodeUtil.detach(state);
						CodeUtil.attach(chain, this);
						short x = CodeUtil.absoluteX(this);
						int y = CodeUtil.absoluteY(this);
						chain = this.parent;
						CodeUtil.attach(getSession(), this);
						// convert the old position into coordinates relative to the new parent chain
						Drawable node = chain;
						// Each ancestor's posX is subtracted and its offsetX added, then chain's
						// posX is subtracted. Example: absolute 120, one ancestor at posX 20 with
						// offsetX 0, and chain at posX 30 give 70.
						int ox = x;
						for (ContainerSprite it = node.parent; it != null; it = it.parent)
						{
							ox = ox - it.posX + it.offsetX;
						}
						short dx = (short) (ox - node.posX);
						node = chain;
						int oy = y;
						for (ContainerSprite it = node.parent; it != null; it = it.parent)
						{
							oy = oy - it.posY + it.offsetY;
						}
						short dy = (short) (oy - node.posY);
						CodeUtil.setPosition(dx, dy, this);
					}
				}
				else
				{
					if (selected == 3)
					{
						break;
					}
					if (!active)
					{
						// While filling, remaining grows by dt, and target appears once remaining
						// reaches level. At limit + level the fill ends: target takes frame slot,
						// buttons A, B and C show for tickCounter above 0, at least 2 and at least
						// 3, the pawn detaches and active becomes true.
						remaining += dt;
						if (remaining >= level && !target.visible)
						{
							CodeUtil.setActive(true, target);
							break;
						}
						if (remaining >= limit + level)
						{
							CodeUtil.setFrame(slot, target);
							if (tickCounter > 0)
							{
								CodeUtil.setActive(true, buttonA2);
							}
							else
							{
								CodeUtil.setActive(false, buttonA2);
							}
							if (tickCounter >= 2)
							{
								CodeUtil.setActive(true, buttonB2);
							}
							else
							{
								CodeUtil.setActive(false, buttonB2);
							}
							if (tickCounter >= 3)
							{
								CodeUtil.setActive(true, buttonC);
							}
							else
							{
								CodeUtil.setActive(false, buttonC);
							}
							CodeUtil.detach(this);
							remaining = 0;
							active = true;
							break;
						}

						int frame = target.frameIndex;
						int newFrame = frame;

						// Each quarter of limit past level moves the frame on by one, and these
						// steps never go above frame 20. Example: level 0, limit 400, frame 17 and
						// remaining 250 pass the thresholds 100 and 200 but not 300, which gives
						// frame 19.
						int threshold = level + limit / 4;
						if (frame < 18 && remaining >= threshold)
						{
							newFrame = frame + 1;
							CodeUtil.setFrame(newFrame, target);
						}

						threshold = level + limit / 2;
						if (newFrame < 19 && remaining >= threshold)
						{
							newFrame += 1;
							CodeUtil.setFrame(newFrame, target);
						}

						threshold = level + (limit * 3) / 4;
						if (newFrame < 20 && remaining >= threshold)
						{
							CodeUtil.setFrame(newFrame + 1, target);
						}
					}
					else
					{
						// While fading, the target is set to frame 17 once idleTimer passes 50 ms.
						// After 100 ms it is hidden, the timer resets, the pawn detaches and
						// active returns to false for the next fill.
						idleTimer += dt;
						if (idleTimer > 50 && target.frameIndex != 17)
						{
							CodeUtil.setFrame(17, target);
							break;
						}

						if (idleTimer > 100)
						{
							CodeUtil.setActive(false, target);
							idleTimer = 0;
							CodeUtil.detach(this);
							active = false;
						}
					}
				}
				break;

			case 3:
				// A nonzero selection waits for the stopwatch to pass 750. Zero applies at once.
				// Both copy target.posX into limit.
				if (selected != 0)
				{
					if (CodeUtil.contains(state, CodeUtil.context.frame.ticker) && state.elapsed >= 750)
					{
						limit = target.posX;
						selected = 0;
						CodeUtil.setImage(spriteA, target);
						CodeUtil.detach(state);
						CodeUtil.detach(this);
					}
				}
				else
				{
					limit = target.posX;
					CodeUtil.setImage(spriteA, target);
					CodeUtil.detach(state);
					CodeUtil.detach(this);
				}
				break;

			default:
				super.onTick(elapsedMs, dt);
		}
	}

	/**
	 * Child 0 of source supplies the bounds and the children. Children 1 to 4 are the bitmaps and
	 * children 6 to 14 fill slots 0 to 8. slots must already hold nine entries, which only kind 1
	 * allocates.
	 */
	public void restore(SpriteFrame source)
	{
		ContainerSprite template = (ContainerSprite) CodeUtil.getResource(0, source);
		
		// containsNode stops a repeated restore from adding this pawn to the save slot's listeners
		// a second time.
		if(!CodeUtil.containsNode(this, CodeUtil.getSaveSlot())) 
			CodeUtil.getSaveSlot().listeners.items.addElement(this);

		CodeUtil.setBounds(template.posX, template.posY, template.width, template.height, this);
		clipToParent = true;

		// Each attach must lower template's count, or this loop never ends.
		while (CodeUtil.countItems(template) > 0)
		{
			CodeUtil.attach(this, CodeUtil.getChildAt(0, template));
		}
		int i = 0;
		while ((i < 9))
		{
			ContainerSprite slotNode = (ContainerSprite) CodeUtil.getResource(i + 6, source);
			slots[i] = slotNode;
			i = i + 1;
		}

		spriteA = (ImageResource) CodeUtil.getResource(1, source);
		spriteB = (ImageResource) CodeUtil.getResource(2, source);
		iconA = (ImageResource) CodeUtil.getResource(3, source);
		iconB = (ImageResource) CodeUtil.getResource(4, source);
		// refreshSlots runs last, so it sees the new slots and images.
		CodeUtil.refreshSlots(this);
	}

	public final boolean handleDrop(Drawable source, int eventId, int param)
	{
		if (kind == 1)
		{
			Element session;
			short hit;
			Drawable occupant;
			// param packs the pointer x in bits 18-31 and y in bits 4-17
			if ((session = getSession()) != null && isPlayerTurn())
			{
				if (eventId == -117)
				{
					// Event -117 turns the pressed cell into a key and sends it as a key press.
					// Example: param (100 << 18) | (40 << 4) gives x 100 and y 40. Each is moved
					// into this pawn's space by subtracting posX or posY and adding offsetX or
					// offsetY before gridCell picks the cell.
					session.onKeyPress(CodeUtil.keyForDigit(CodeUtil.gridCell((short) ((param >> 18) & 0x3FFF) - posX + offsetX, (short) ((param >> 4) & 0x3FFF) - posY + offsetY)));
				}
				else if (eventId == -118)
				{
					// Releasing on the selected slot clears selection only if onKeyHeld returns
					// true. Releasing elsewhere always deselects.
					if ((hit = CodeUtil.gridCell((short) ((param >> 18) & 0x3FFF) - posX + offsetX, (short) ((param >> 4) & 0x3FFF) - posY + offsetY)) == selected)
					{
						if (session.onKeyHeld(CodeUtil.keyForDigit(hit)))
						{
							selected = -1;
						}
					}
					else if (selected != -1)
					{
						deselect(selected, (short) 0);
						selected = -1;
					}
				}
				else if (eventId == -116 && (hit = CodeUtil.gridCell((short) ((param >> 18) & 0x3FFF) - posX + offsetX, (short) ((param >> 4) & 0x3FFF) - posY + offsetY)) != -1 && !CodeUtil.isDifferentPage(hit, this))
				{
					// Event -116 on a valid cell of the current page first clears any previous
					// selection. An inactive pawn then selects the cell at once.
					if (selected != -1)
					{
						deselect(selected, (short) 0);
					}
					if (!active)
					{
						selected = hit;
						select(hit, (short) 1);
					}
					else
					{
						// The occupant's kind is followed through kindParents until it reaches 2 or
						// hits -1. A running kind-2 occupant, or a busy session, blocks selection.
						// The session must be a PlayScreen.
						boolean busy = false;

						if ((occupant = CodeUtil.getChildAt(0, slots[hit])) instanceof Pawn)
						{
							// walk up the kind hierarchy looking for kind 2
							short kindId = ((Pawn) occupant).kind;
							for (short[] parents = CodeUtil.kindParents; kindId != 2; kindId = parents[kindId])
							{
								if (kindId == -1)
								{
									break;
								}
							}

							if (kindId == 2)
							{
								busy = CodeUtil.contains((Pawn) CodeUtil.getChildAt(0, slots[hit]), CodeUtil.context.frame.ticker);
							}
						}

						if (!busy && !((PlayScreen) session).isBusy())
						{
							selected = hit;
							select(hit, (short) 1);
						}
						else
						{
							selected = -1;
						}
					}
				}
			}
			// Both branches return the superclass result, so this method adds its effects without
			// deciding consumption itself.
			return super.handleDrop(source, eventId, param);
		}
		else
		{
			return super.handleDrop(source, eventId, param);
		}
	}

	/**
	 * Acts only when isDifferentPage is false, and the slot image is child slotIndex + 1. With a
	 * badge on a slot whose image is spriteA, showSlot gets false and the item moves 5 down. The
	 * item is passed to applyFrame only if it is a ShopItemSprite. An empty slot on an inactive
	 * pawn only gets showSlot false.
	 */
	public void select(short slotIndex, short withBadge)
	{
		if (!CodeUtil.isDifferentPage(slotIndex, this))
		{
			Sprite slotImage = (Sprite) CodeUtil.getChildAt(slotIndex + 1, this);
			selected = slotIndex;
			if (CodeUtil.countItems(slots[slotIndex]) > 0)
			{
				Drawable item = CodeUtil.getChildAt(0, slots[slotIndex]);
				if (withBadge != 0 && slotImage.image == spriteA)
				{
					CodeUtil.showSlot(slotIndex, false, this);
					CodeUtil.setPosition(item.posX, (short) (item.posY + 5), item);
				}
				if (item instanceof ShopItemSprite)
				{
					CodeUtil.applyFrame(slotImage, withBadge, (Sprite) item, this);
				}
				else
				{
					CodeUtil.applyFrame(slotImage, withBadge, null, this);
				}
			}
			else if (!active)
			{
				CodeUtil.showSlot(slotIndex, false, this);
			}
		}
	}

	/**
	 * Unlike select, this runs only when isDifferentPage is true. A nonzero animate marks the slot
	 * in enabled2. animate 0 on a slot whose image is not spriteA calls showSlot with true and
	 * moves the item to computeOffsets.
	 */
	public void deselect(short slotIndex, short animate)
	{
		if (CodeUtil.isDifferentPage(slotIndex, this))
		{
			Sprite slotImage = (Sprite) CodeUtil.getChildAt(slotIndex + 1, this);
			if (CodeUtil.countItems(slots[slotIndex]) > 0)
			{
				if (animate != 0)
				{
					enabled2[slotIndex] = true;
				}
				Drawable item = CodeUtil.getChildAt(0, slots[slotIndex]);
				if (animate == 0 && slotImage.image != spriteA)
				{
					CodeUtil.showSlot(slotIndex, true, this);
					CodeUtil.moveTo(CodeUtil.computeOffsets(item, slotIndex), item);
				}
				if (item instanceof ShopItemSprite)
				{
					CodeUtil.applyFrame(slotImage, animate, (Sprite) item, this);
				}
				else
				{
					CodeUtil.applyFrame(slotImage, animate, null, this);
				}
			}
			else if (!active)
			{
				CodeUtil.showSlot(slotIndex, true, this);
			}
		}
	}

	/**
	 * Returns the story state's play screen typed as Element. handleDrop casts it back to
	 * PlayScreen.
	 */
	public Element getSession()
	{
		return CodeUtil.getStoryState().link.playScreen;
	}

	/**
	 * True only when the story stage is not paused and the play screen's state is 5.
	 */
	public boolean isPlayerTurn()
	{
		PlayScreen session = CodeUtil.getStoryState().link.playScreen;
		return !CodeUtil.getStoryState().stage.paused && session.state == 5;
	}

	/**
	 * Kind 2 takes pulse and capacity from its arguments and starts selected and slot at 2.
	 * Resources 1 and 2 of context's table give three hidden buttons on frames 14, 15 and 16 and a
	 * visible target. The animation gets a six-entry buffer whose entry 5 is 1.
	 */
	public Pawn(int pulse, int capacity, ClassRef context)
	{
		this.kind = 2;

		this.pulse = pulse;
		this.capacity = capacity;
		this.selected = 2;
		this.slot = 2;

		SpriteFrame sheet = context.table;
		ImageResource image = (ImageResource) CodeUtil.getResource(1, sheet);
		ImageResource overlay = (ImageResource) CodeUtil.getResource(2, sheet);

		this.buttonA2 = new Sprite(0);
		CodeUtil.setImage(image, this.buttonA2);
		CodeUtil.setOverlay(overlay, this.buttonA2);
		CodeUtil.setFrame(14, this.buttonA2);
		CodeUtil.attach(this, this.buttonA2);
		CodeUtil.setActive(false, this.buttonA2);

		this.buttonB2 = new Sprite(0);
		CodeUtil.setImage(image, this.buttonB2);
		CodeUtil.setOverlay(overlay, this.buttonB2);
		CodeUtil.setFrame(15, this.buttonB2);
		CodeUtil.attach(this, this.buttonB2);
		CodeUtil.setActive(false, this.buttonB2);

		this.buttonC = new Sprite(0);
		CodeUtil.setImage(image, this.buttonC);
		CodeUtil.setOverlay(overlay, this.buttonC);
		CodeUtil.setFrame(16, this.buttonC);
		CodeUtil.attach(this, this.buttonC);
		CodeUtil.setActive(false, this.buttonC);

		target = new Sprite(0);
		CodeUtil.setImage(image, target);
		CodeUtil.setOverlay(overlay, target);
		CodeUtil.setActive(true, target);
		CodeUtil.attach(this, target);

		this.state = new SegmentTrack();
		this.animation = new PathSmoother();
		CodeUtil.setOwnerState(this, this.animation.easingType, this.animation);

		this.frames = CodeUtil.createBuffer((short) 6);
		this.frames[5] = 1;
		animation.table = this.frames;
		CodeUtil.updateScroll(1, this.animation);
	}

	
	/**
	 * Kind 1 gets nine slots, a matching enabled2 array, selected -1 and active true. Kinds other
	 * than 1 and 5 instead load a library node into context, and kind 5 sets only kind.
	 */
	public Pawn(int kind)
	{
		this.kind = (short) kind;
		if (kind != 1)
		{
			if (kind != 5)
			{
				this.context = CodeUtil.loadNode(294921, (short) 19, 0, CodeUtil.getLibrary());
			}
			return;
		}
		this.enabled2 = null;
		this.slots = null;
		this.selected = -1;

		this.active = true;
		this.slots = new ContainerSprite[9];
		this.enabled2 = new boolean[9];
	}

	/**
	 * Kind 3 takes its bounds from resource 3. Holder 9 becomes chain, receives the overlay (8)
	 * and the target (7), and is attached to this. spriteA, spriteB and iconA come from resources
	 * 4 to 6, and two kind-2 panels are built with 52 and 45.
	 */
	public Pawn(ClassRef context)
	{
		this.kind = 3;
		this.selected = 0;

		SpriteFrame sheet = context.table;
		ContainerSprite anchors = (ContainerSprite) CodeUtil.getResource(3, sheet);
		CodeUtil.setBounds(anchors.posX, anchors.posY, anchors.width, anchors.height, this);

		Sprite overlay = (Sprite) CodeUtil.getResource(8, sheet);

		ContainerSprite holder = (ContainerSprite) CodeUtil.getResource(9, sheet);
		this.chain = holder;

		this.spriteA = (ImageResource) CodeUtil.getResource(4, sheet);
		this.spriteB = (ImageResource) CodeUtil.getResource(5, sheet);
		this.iconA = (ImageResource) CodeUtil.getResource(6, sheet);
		this.target = (Sprite) CodeUtil.getResource(7, sheet);

		this.leftPanel = new Pawn(52, 45, context);
		this.rightPanel = new Pawn(52, 45, context);

		this.state = new SegmentTrack();
		this.animation = new PathSmoother();
		CodeUtil.setOwnerState(this.target, this.animation.easingType, this.animation);

		this.frames = CodeUtil.createBuffer((short) 5);
		this.frames[5] = 1;
		animation.table = this.frames;
		CodeUtil.updateScroll(1, this.animation);

		CodeUtil.attach(holder, overlay);
		CodeUtil.attach(holder, this.target);
		CodeUtil.attach(this, holder);
	}

	
	/**
	 * slot must be 0 to 3. Any other value leaves image null and the size call throws.
	 */
	public Pawn(ImageResource font, ByteString text, short slot)
	{
		this.kind = 4;
		this.selected = slot;
		this.state = new SegmentTrack();
		this.animation = new PathSmoother();
		CodeUtil.setOwnerState(this, this.animation.easingType, this.animation);

		this.frames = CodeUtil.createBuffer((short) 4);
		this.frames[5] = 1;
		animation.table = this.frames;
		CodeUtil.updateScroll(1, this.animation);

		this.target = new Sprite(2);
		SpriteFrame sheet = CodeUtil.getStoryState().link.ownerRef.table;
		ImageResource image = null;

		switch (this.selected)
		{
			case 0:
				image = (ImageResource) CodeUtil.getResource(12, sheet);
				break;
			case 1:
				image = (ImageResource) CodeUtil.getResource(11, sheet);
				break;
			case 2:
				image = (ImageResource) CodeUtil.getResource(9, sheet);
				break;
			case 3:
				image = (ImageResource) CodeUtil.getResource(10, sheet);
				break;
		}
		CodeUtil.setSize(image.imageWidth, image.imageHeight, this.target);
		CodeUtil.setImage(image, this.target);
		CodeUtil.attach(this, this.target);

		this.buttonA2 = new Sprite(3);
		CodeUtil.setOwner(font, this.buttonA2);
		CodeUtil.setText(text, this.buttonA2);

		// The text sprite's state is forced to 1, and it is invalidated only if the state actually
		// changed.
		if (this.buttonA2.state != 1)
		{
			this.buttonA2.state = 1;
			CodeUtil.invalidate(this.buttonA2);
		}
		CodeUtil.attach(this, this.buttonA2);

		int textH = CodeUtil.heightOf(font);
		int textW = CodeUtil.measureText(text, font);

		short imageW = this.target.width;
		short imageH = this.target.height;

		int imageX = 0;
		int textY = 0;
		int boxW;
		int boxH;

		// The box takes the larger width and the larger height of image and text. A narrower image
		// is centred horizontally and shorter text vertically. Example: text 60x10 with image
		// 40x20 gives a 60x20 box, image x 10 and text y 5.
		if (textW >= imageW)
		{
			boxW = textW;
			imageX = (textW - imageW) / 2;
		}
		else
		{
			boxW = imageW;
		}

		if (textH >= imageH)
		{
			boxH = textH;
		}
		else
		{
			boxH = imageH;
			textY = (imageH - textH) / 2;
		}

		CodeUtil.setBounds((short) 0, (short) 0, (short) boxW, (short) boxH, this);
		CodeUtil.setPosition((short) imageX, (short) 0, this.target);
		CodeUtil.setSize(width, (short) textH, this.buttonA2);
		CodeUtil.setPosition((short) 0, (short) textY, this.buttonA2);
	}

	
	/**
	 * Kind 6 links chain and partner, gives label a new one-byte string and leaves both item
	 * arrays null.
	 */
	public Pawn(ContainerSprite chain, ContainerSprite partner)
	{
		this.itemsA = null;
		this.itemsB = null;
		this.kind = 6;
		this.chain = chain;
		this.partner = partner;
		this.label = new ByteString("\0");
	}

	public int minutes;
	public int tens;
	public int seconds;
}
