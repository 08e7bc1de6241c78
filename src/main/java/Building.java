/**
 * Building is one sprite class whose behaviour depends on `kind`, which each constructor sets.
 * `onTick` branches on that kind: kind 0 counts down with blinking and staged child reveals; kind
 * 2 grows a progress frame on `target`, then shows it briefly and hides it; kind 3 records its
 * target position and detaches. Any other kind falls through to the parent's tick. `handleDrop`
 * turns pointer events into play-screen key presses only for kind 1, which is a nine-cell grid.
 * Fields are shared across kinds and change meaning: `progressTicks` is a millisecond counter in
 * kind 0 and a tier count in kind 2, and `pendingTarget` is a selected cell, a branch flag or a
 * frame type.
 */
public final class Building extends ContainerSprite
{	public short kind;

	public TextEntry order;
	public Tile tile;
	public SimpleView wordView;

	public ClassRef spec;
	public Sprite target;
	public ImageResource restImage;
	public ImageResource altImage;
	public ImageResource upgradeType;
	public ActorGroup queue;
	public PathSmoother animation;
	public Building leftCard;
	public Building rightCard;
	public ContainerSprite owner;
	public ContainerSprite host;
	public ContainerSprite thirdQuarter;
	public ContainerSprite fourthQuarter;
	public ShopItemSprite[] letterItems;
	public ShopItemSprite[] spareItems;
	public ByteString label;
	public int timer;
	public int 		speed;
	public int 		cost;
	public short[] 	keyframes;
	public int 		hideDelay;
	public int 		progress;
	public int 		progressTicks;

	public Sprite tierMark1;
	public Sprite tierMark2;
	public Sprite tierMark3;
	public int 		lastProgress;
	public int 		level;
	public int stage;
	public boolean 	slotsFree[];
	public ContainerSprite[] occupants;
	public short 		pendingTarget;
	public boolean 	idle;
	public boolean 	done;
	public boolean		active;
	public ImageResource baseType;
	public short 		icon;
	public int minutes;
	public int tens;
	public int seconds;

	/**
	 * Only type 1 gets the nine-entry `occupants` and `slotsFree` arrays with `pendingTarget` at
	 * -1, meaning no cell is selected. Types other than 1 and 5 load `spec` and return early,
	 * leaving those arrays null.
	 */
	public Building(int type)
	{	kind = (short) type;
		if(type != 1)
		{	if(type != 5)
				spec = CodeUtil.loadNode(294921, (short) 19, 0, CodeUtil.getLibrary());
			return;
		}
		slotsFree = null;
		occupants = null;
		pendingTarget = -1;
		occupants =	new ContainerSprite[9];
		slotsFree =	new boolean[9];
	}

    public final void onTick(int time, int interval)
    {
        // Kinds 1, 4, 5, 6 and any unlisted kind reach the default branch, so only kinds 0, 2 and
        // 3 have their own per-tick behaviour.
        switch(kind)
        {
            case 0:
                // Subtracting 1000 instead of zeroing keeps the remainder, so 980 plus an interval
                // of 40 fires one second and leaves 20 for the next.
                progressTicks +=	interval;

                if(progressTicks >= 1000)
                {
                    progressTicks-=1000;
                    CodeUtil.secondElapsed(this);
                }

                progress -= interval;

                // `speed` must be at least 8 so that `speed/8` is non-zero. Below one eighth of
                // `speed`, children 1 and 2 blink: each 125 units of `stage` sets them to the
                // current `active` value, then `active` flips.
                if(progress < (speed/8))
                {
                    stage +=	interval;
                    if(stage >= 125)
                    {
                        stage -=125;

                        Drawable box1 = CodeUtil.getChildAt(1,this);
                        Drawable box2 = CodeUtil.getChildAt(2,this);

                        CodeUtil.setActive(active,box1);
                        CodeUtil.setActive(active,box2);

                        if(active == false) active = true;
                        else active = false;
                    }
                }

                // `level` drops by at most one per tick. For example, with `speed` 800 the step is
                // 100, so `progress` 450 gives 4, which is below 6 - 1, and `level` 6 becomes 5.
                if((progress / (speed/8)) < (level-1))
                {
                    level--;
                    if(level != lastProgress)
                    {
                        lastProgress = level;
                        // Levels 1 to 8 map to children 2 to 9. `lastProgress` stops the same
                        // child being switched on twice.
                        if(level > 0 && level < 9)
                            CodeUtil.setActive(true,CodeUtil.getChildAt(1+level,this));
                    }
                }

                return;

            case 2:
                if(CodeUtil.contains(queue,CodeUtil.context.frame.ticker))
                {
                    // Once the queue has run 400 units the building moves under the running play
                    // screen while keeping its screen position.
                    if(queue.elapsed >=	400)
                    {
                        queue.elapsed =	0;
                        CodeUtil.detach(queue);
                        CodeUtil.attach(this.owner,this);
                        // World coordinates are read after the first attach and before the move to
                        // the play screen; the loops then subtract each ancestor's left and top and
                        // add back its scroll.
                        short worldX =	CodeUtil.absoluteX(this);
                        int cy =	CodeUtil.absoluteY(this);
                        CodeUtil.attach(CodeUtil.getStoryState().link.playScreen,this);
                        // The new parent becomes `owner`, so the conversion below and later moves
                        // work relative to the play screen.
                        this.owner = this.parent;

                        // Convert the position into coordinates relative to the new owner
                        Drawable newOwner = this.owner;
                        int cx = worldX;
                        for(ContainerSprite up = newOwner.parent; up != null; up = up.parent)
                            cx =cx - up.posX + up.offsetX;

                        // For example, `worldX` 120, one ancestor with `posX` 20 and `offsetX` 0,
                        // and an owner `posX` of 30 give a local x of 70.
                        short localX =(short) (cx - newOwner.posX);

                        newOwner = this.owner;
                        for(ContainerSprite up = newOwner.parent; up != null; up = up.parent)
                            cy =cy - up.posY + up.offsetY;

                        CodeUtil.setPosition(localX,(short) (cy - newOwner.posY),this);
                        return;
                    }
                }
                else if(pendingTarget != 3)
                {
                    // With `active` false this is the growing phase. `lastProgress` is the delay
                    // before `target` appears, and `cost` is the further time until it completes.
                    if(active == false)
                    {
                        progress +=	interval;

                        if(progress >= lastProgress)
                        {
                            // The target is switched on once; that tick ends there, so frame
                            // stepping resumes on the next tick.
                            if(target.visible == false)
                            {
                                CodeUtil.setActive(true,target);
                                return;
                            }
                        }
                        // On completion the target shows frame `icon`, and `tierMark1` to
                        // `tierMark3` are shown when `progressTicks` is above 0, at least 2 and at
                        // least 3 respectively. Setting `active` true sends the next run to the
                        // fade branch.
                        if(progress >= cost+lastProgress)
                        {
                            CodeUtil.setFrame(icon,target);

                            if(progressTicks > 0) CodeUtil.setActive(true,tierMark1);
                            else CodeUtil.setActive(false,tierMark1);
                            if(progressTicks >= 2) CodeUtil.setActive(true,tierMark2);
                            else CodeUtil.setActive(false,tierMark2);
                            if(progressTicks >= 3) CodeUtil.setActive(true,tierMark3);
                            else CodeUtil.setActive(false,tierMark3);

                            CodeUtil.detach(this);
                            progress = 0;
                            active = true;
                            return;
                        }

                        // Several steps can happen in one tick. With `cost` 400, `lastProgress` 0,
                        // the target at frame 17 and `progress` reaching 320, the frame goes 17 to
                        // 18, then 19, and finally 20 is set.
                        int previous =	target.frameIndex;
                        int frame =	previous;

                        // Step the progress frame at a quarter, half and three quarters
                        {
                            if(previous < 18)
                            {
                                if(progress >= (cost/4)+lastProgress)
                                {
                                    frame++;
                                    CodeUtil.setFrame(frame,target);
                                }
                            }

                            if(frame < 19)
                            {
                                if(progress >= (cost/2)+lastProgress)
                                {
                                    frame++;
                                    CodeUtil.setFrame(frame,target);
                                }
                            }

                            if(frame < 20)
                            {
                                if(progress >= ((cost*3)/4)+lastProgress)
                                {
                                    CodeUtil.setFrame(frame+1,target);
                                    return;
                                }
                            }
                        }
                    }
                    else
                    {
                        // Past 50 units the target is forced to frame 17 for that tick. Past 100
                        // it is hidden, `timer` resets and `active` clears, so the next run grows
                        // again.
                        timer +=interval;
                        if(timer > 50)
                        {
                            if(target.frameIndex != 17)
                            {
                                CodeUtil.setFrame(17,target);
                                return;
                            }
                        }
                        if(timer > 100)
                        {
                            CodeUtil.setActive(false,target);
                            timer = 0;
                            CodeUtil.detach(this);
                            active = false;
                        }
                    }
                }
                return;

            case 3:
                // The kind 3 constructor sets `pendingTarget` to 0, so its first tick finishes at
                // once through the else branch. Any other value waits until the queue has run 750
                // units.
                if(pendingTarget != 0)
                {
                    if(CodeUtil.contains(queue,CodeUtil.context.frame.ticker))
                    {
                        if(queue.elapsed >=	750)
                        {
                            cost = target.posX;
                            // Setting `pendingTarget` to 0 here makes every later tick take the
                            // immediate path.
                            pendingTarget = 0;
                            CodeUtil.setImage(restImage,target);
                            CodeUtil.detach(queue);
                            CodeUtil.detach(this);
                            return;
                        }
                    }
                }
                else
                {
                    cost = target.posX;
                    CodeUtil.setImage(restImage,target);
                    CodeUtil.detach(queue);
                    CodeUtil.detach(this);
                }
                return;

            default:
                super.onTick(time, interval);
                return;

        }
    }

    /**
     * Only kind 1 reacts, and only while the story stage is not paused and the play screen is in
     * state 5. Every path still passes the event on to the parent's `handleDrop`.
     */
    public final boolean handleDrop(Drawable source, int event, int data)
    {
        if(kind == 1)
        {
            PlayScreen playScreen;

            if((playScreen = CodeUtil.getStoryState().link.playScreen) != null)
            {
                boolean playing = false;

                if(CodeUtil.getStoryState().stage.paused == false)
                    if(playScreen.state == 5) playing = true;

                if(playing != false)
                {
                    // data packs the pointer position: x in bits 18..31, y in bits 4..17
                    if(event == -117)
                    {
                        // Each field is 14 bits wide, masked with `0x3FFF`. An x field of 100 with
                        // `posX` 10 and `offsetX` 0 gives a local x of 90 before `gridCell` maps
                        // it to a cell.
                        short place =	CodeUtil.gridCell(
                                (short) ((data>>18) & 0x3FFF) - posX + offsetX,
                                (short) ((data>>4) & 0x3FFF) - posY + offsetY);

                        // Event -117 forwards the cell's digit key as a press without touching
                        // `pendingTarget`.
                        playScreen.onKeyPress(CodeUtil.keyForDigit(place));
                    }
                    else if(event == -118)
                    {
                        short place =	CodeUtil.gridCell(
                                (short) ((data>>18) & 0x3FFF) - posX + offsetX,
                                (short) ((data>>4) & 0x3FFF) - posY + offsetY);

                        // Event -118 releasing over the held cell forwards a hold, and
                        // `pendingTarget` clears only when `onKeyHeld` returns true. Releasing
                        // elsewhere resets the held cell's base state to 0.
                        if(place == pendingTarget)
                        {
                            if(playScreen.onKeyHeld(CodeUtil.keyForDigit(place)))
                                pendingTarget = -1;
                        }
                        else
                        {
                            if(pendingTarget != -1)
                            {
                                CodeUtil.setSlotBase(pendingTarget,(short) 0, this);
                                pendingTarget = -1;
                            }
                        }
                    }
                    else if(event == -116)
                    {
                        short place =	CodeUtil.gridCell(
                                (short) ((data>>18) & 0x3FFF) - posX + offsetX,
                                (short) ((data>>4) & 0x3FFF) - posY + offsetY);

                        // Event -116 ignores a place of -1 and cells already pressed. Any
                        // previously held cell is reset to base 0 before a new one is chosen.
                        if(place != -1 && !CodeUtil.isSlotPressed(place,this))
                        {
                            if(pendingTarget != -1)
                                CodeUtil.setSlotBase(pendingTarget,(short) 0, this);

                            boolean taken = false;
                            Drawable occupant;

                            if((occupant = CodeUtil.getChildAt(0,occupants[place])) instanceof Building)
                            {
                                // Follow the kind's parent chain to see whether it derives from kind 2
                                short occupantKind = ((Building) occupant).kind;
                                short[] parents = CodeUtil.kindParents;
                                // `kindParents` must end every chain in 2 or -1; otherwise this
                                // loop never stops.
                                while(occupantKind != 2 && occupantKind != -1)
                                    occupantKind = parents[occupantKind];

                                // A cell counts as taken only when its first child is a Building
                                // whose kind chain reaches 2 and which is in the frame ticker.
                                if(occupantKind == 2)
                                    taken = CodeUtil.contains((Building) CodeUtil.getChildAt(0,occupants[place]),
                                                                  CodeUtil.context.frame.ticker);
                            }

                            if(!taken && !playScreen.isBusy())
                            {
                                // The cell stays held, with slot state 1, until a -118 event or
                                // the next -116 resolves it.
                                pendingTarget = place;
                                CodeUtil.setSlotState(place,(short) 1,this);
                            }
                            else
                                pendingTarget = -1;
                        }
                    }
                }
            }
            return super.handleDrop(source, event, data);
        }

        return super.handleDrop(source, event, data);
    }

	/**
	 * Kind 2 builds three hidden tier marks on frames 14, 15 and 16 and a visible `target`, all
	 * drawn from the model's resources 1 and 2. `stage` and `speed` are only stored here.
	 */
	public Building(int stage, int speed, ItemSpec itemSpec)
	{	kind = 2;
		this.stage = stage;
		this.speed = speed;
		// Kind 2 starts with pendingTarget and icon at 2; onTick skips its run only while
		// pendingTarget is 3.
		pendingTarget = 2;
		icon = 2;
		SpriteFrame model =	itemSpec.model;

		ImageResource image =	(ImageResource) CodeUtil.getResource(1,model);
		ImageResource frameImage = (ImageResource) CodeUtil.getResource(2,model);

		tierMark1 =	new Sprite(0);
		CodeUtil.setImage(image,tierMark1);
		CodeUtil.setFrameImage(frameImage,tierMark1);
		CodeUtil.setFrame(14,tierMark1);
		CodeUtil.attach(this,tierMark1);
		CodeUtil.setActive(false,tierMark1);

		tierMark2 =	new Sprite(0);
		CodeUtil.setImage(image,tierMark2);
		CodeUtil.setFrameImage(frameImage,tierMark2);
		CodeUtil.setFrame(15,tierMark2);
		CodeUtil.attach(this,tierMark2);
		CodeUtil.setActive(false,tierMark2);

		tierMark3 =	new Sprite(0);
		CodeUtil.setImage(image,tierMark3);
		CodeUtil.setFrameImage(frameImage,tierMark3);
		CodeUtil.setFrame(16,tierMark3);
		CodeUtil.attach(this,tierMark3);
		CodeUtil.setActive(false,tierMark3);

		target = 		new Sprite(0);
		CodeUtil.setImage(image,target);
		CodeUtil.setFrameImage(frameImage,target);
		CodeUtil.setActive(true,target);

		CodeUtil.attach(this,target);

		queue =	new ActorGroup();

		animation = 	new PathSmoother();
		CodeUtil.setOwnerState(this,animation.easingType,animation);
		// The six-entry buffer becomes the smoother's table, with entry 5 set to 1 before
		// `updateScroll` runs.
		keyframes = CodeUtil.createBuffer((short)6);
		// keyframes must have at least six entries for index 5 to exist.
		keyframes[5] = 1;
		animation.table = keyframes;
		CodeUtil.updateScroll(1,animation);
	}

    /**
     * Kind 3 copies its bounds from the model's resource 3 box. It builds two kind 2 cards, both
     * with stage 37 and speed 32, from the same `itemSpec`.
     */
    public Building(ItemSpec itemSpec)
	{	kind = 3;

		pendingTarget = 0;

		SpriteFrame model = itemSpec.model;

		// The cast to `ContainerSprite` requires resource 3 of the model to be a container.
		Drawable frameBox = (ContainerSprite)CodeUtil.getResource(3,model);
		CodeUtil.setBounds(frameBox.posX, frameBox.posY,
					frameBox.width,frameBox.height,
					this);

		Sprite background =	(Sprite)CodeUtil.getResource(8,model);

		owner = 		(ContainerSprite)	CodeUtil.getResource(9,model);
		restImage = 		(ImageResource) CodeUtil.getResource(4,model);
		altImage = 		(ImageResource) CodeUtil.getResource(5,model);
		baseType = 		(ImageResource) CodeUtil.getResource(6,model);
		target = 		(Sprite) CodeUtil.getResource(7,model);

		leftCard = 		new Building(37,32,itemSpec);
		rightCard = 		new Building(37,32,itemSpec);

		queue =	new ActorGroup();
		animation = 	new PathSmoother();

		// Unlike kinds 2 and 4, the smoother here is tied to `target` rather than to this
		// Building.
		CodeUtil.setOwnerState(target,animation.easingType,animation);
		// createBuffer(5) returns 23 shorts, so index 5 is in range.
		keyframes = CodeUtil.createBuffer((short)5);
		keyframes[5] = 1;
		animation.table = keyframes;
		CodeUtil.updateScroll(1, animation);
		CodeUtil.attach(owner,background);
		CodeUtil.attach(owner,target);
		// `owner` joins this Building only after it already holds the background and the target.
		CodeUtil.attach(this,owner);
	}

	/**
	 * `frameType` must be 0 to 3 so that `frameCell` is set before its size is read. The mapping
	 * is 0 to resource 12, 1 to 11, 2 to 9 and 3 to 10.
	 */
	public Building(ImageResource font, ByteString text, short frameType)
	{	kind = 4;
		this.pendingTarget = frameType;

		queue =	new ActorGroup();
		animation = 	new PathSmoother();
		CodeUtil.setOwnerState(this,animation.easingType,animation);
		keyframes = CodeUtil.createBuffer((short)4);
		keyframes[5] = 1;
		animation.table = keyframes;
		CodeUtil.updateScroll(1,animation);

		target =	new Sprite(2);
		SpriteFrame model = CodeUtil.getStoryState().link.ownerRef.table;
		ImageResource frameCell = null;
		switch(this.pendingTarget)
		{	case 0:
				frameCell = (ImageResource) CodeUtil.getResource(12,model);
				break;
			case 1:
				frameCell = (ImageResource) CodeUtil.getResource(11,model);
				break;
			case 2:
				frameCell = (ImageResource) CodeUtil.getResource(9,model);
				break;
			case 3:
				frameCell = (ImageResource) CodeUtil.getResource(10,model);
				break;
			default:
				break;
		}
		CodeUtil.setSize(frameCell.imageWidth,frameCell.imageHeight,target);
		CodeUtil.setImage(frameCell,target);
		CodeUtil.attach(this,target);

		tierMark1 =	new Sprite(3);
		CodeUtil.setOwner(font,tierMark1);
		CodeUtil.setText(text,tierMark1);
		// The text sprite is invalidated only when its state actually changes to 1.
		if(tierMark1.state != 1)
		{	tierMark1.state = 1;
			CodeUtil.invalidate(tierMark1);
		}
		CodeUtil.attach(this,tierMark1);

		// Size the box to fit both the frame and the text, centring the smaller one
		int textHeight = CodeUtil.heightOf(font);
		int textWidth = CodeUtil.measureText(text,font);
		short frameWidth = target.width;
		short frameHeight = target.height;
		int textY = 0;
		int frameX = 0;
		// Text 80 wide with a frame 60 wide gives a box 80 wide with the frame at x 10. Text 40
		// wide gives a box 60 wide, with the frame at 0 and the text widened to 60.
		if(textWidth >= frameWidth)
			frameX = (textWidth - frameWidth) / 2;
		else
			textWidth = frameWidth;
		int boxHeight;
		if(textHeight >= frameHeight)
			boxHeight = textHeight;
		else
		{	boxHeight = frameHeight;
			// A text 12 high in a frame 20 high gives a box 20 high with the text at y 4.
			textY = (frameHeight - textHeight) / 2;
		}
		CodeUtil.setBounds((short) 0,(short) 0,(short) textWidth,(short) boxHeight,this);
		CodeUtil.setPosition((short) frameX,(short) 0,target);
		CodeUtil.setSize(this.width,(short) textHeight,tierMark1);
		CodeUtil.setPosition((short) 0,(short) textY,tierMark1);
	}

	/**
	 * Kind 6 only keeps the given `owner` and `host`. Both `onTick` and `handleDrop` take the
	 * parent's paths for it.
	 */
	public Building(ContainerSprite owner, ContainerSprite host)
	{	kind = 6;
		letterItems = null;
		spareItems = null;
		this.owner = owner;
		this.host = host;
		label = new ByteString("\0");
	}

}
