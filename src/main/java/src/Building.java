/**
 * Behaviour depends on kind, set by the constructor used: 1 grid, 2 progress counter, 3 delayed
 * spawn, 4 framed label, 6 plain owner link.
 */
public final class Building extends Group
{	public short kind;

	public GameEntity order;
	public GameEntity pendingOrder;
	public GameEntity activeOrder;

	public ItemSpec spec;
	public TextBox target;
	public Cell2 spawnType;
	public Cell2 altType;
	public Cell2 upgradeType;
	public Queue queue;
	public Cursor animation;
	public Building child1;
	public Building child2;
	public Group owner;
	public Group host;
	public Group parentBuilding;
	public Group linkTarget;
	public Order[] inbox;
	public Order[] outbox;
	public Text label;
	public int timer;
	public int 		speed;
	public int 		cost;
	public short[] 	costs;
	public int 		elapsed;
	public int 		progress;
	public int 		progressTicks;

	public TextBox attackSlot1;
	public TextBox attackSlot2;
	public TextBox attackSlot3;
	public int 		lastProgress;
	public int 		level;
	public int stage;
	public boolean 	slotsFree[];
	public Group[] occupants;
	public short 		pendingTarget;
	public boolean 	idle;
	public boolean 	done;
	public boolean		active;
	public Cell2 baseType;
	public short 		rallyPoint;

	public Building(int type)
	{	kind = (short) type;
		// Only kind 1 gets the nine occupant slots; kinds other than 1 and 5 load a spec instead.
		if(type != 1)
		{	if(type != 5)
				spec = CodeUtil.releaseAnim(294921, (short) 19, 0, CodeUtil.getResources());
			return;
		}
		slotsFree = null;
		occupants = null;
		pendingTarget = -1;
		occupants =	new Group[9];
		slotsFree =	new boolean[9];
	}

    public final void update(int time, int interval)
    {
        switch(kind)
        {
            case 0:
                progressTicks +=	interval;

                // Subtracting 1000 keeps the remainder, so an interval of 1200 from 0 fires once
                // and leaves 200.
                if(progressTicks >= 1000)
                {
                    progressTicks-=1000;
                    CodeUtil.secondElapsed(this);
                }

                progress -= interval;

                // Blinking starts once progress falls below one eighth of speed, toggling the two
                // slots every 125 time units.
                if(progress < (speed/8))
                {
                    stage +=	interval;
                    if(stage >= 125)
                    {
                        stage -=125;

                        Box box1 = CodeUtil.getNodeSlot(1,this);
                        Box box2 = CodeUtil.getNodeSlot(2,this);

                        CodeUtil.setActive(active,box1);
                        CodeUtil.setActive(active,box2);

                        if(active == false) active = true;
                        else active = false;
                    }
                }

                // Level drops by at most one per update; slot 1+level is shown only for levels 1
                // to 8.
                if((progress / (speed/8)) < (level-1))
                {
                    level--;
                    if(level != lastProgress)
                    {
                        lastProgress = level;
                        if(level > 0 && level < 9)
                            CodeUtil.setActive(true,CodeUtil.getNodeSlot(1+level,this));
                    }
                }

                return;

            case 2:
                if(CodeUtil.isSelected(queue,CodeUtil.context.view.tasks))
                {
                    // Once the queue has run 400 units the building moves under the root cursor's
                    // building while keeping its screen position.
                    if(queue.elapsed >=	400)
                    {
                        queue.elapsed =	0;
                        CodeUtil.context.view.tasks.remove(queue);
                        CodeUtil.attachLayout(this.owner,this);
                        // World coordinates are read before the layout changes; the loops then
                        // subtract each ancestor's left and top and add back its scroll.
                        short worldX =	CodeUtil.getWorldX((Box) this);
                        int cy =	CodeUtil.readBounds((Box) this);
                        this.owner = this.parent;
                        CodeUtil.attachLayout(CodeUtil.getWindow().root.cursor.building,this);

                        // Convert the position into coordinates relative to the new owner
                        Box newOwner = this.owner;
                        int cx = worldX;
                        for(Group up = newOwner.parent; up != null; up = up.parent)
                            cx =cx - up.left + up.scrollX;

                        short localX =(short) (cx - newOwner.left);

                        newOwner = this.owner;
                        for(Group up = newOwner.parent; up != null; up = up.parent)
                            cy =cy - up.top + up.scrollY;

                        CodeUtil.moveBy(localX,(short) (cy - newOwner.top),(Box) this);
                        return;
                    }
                }
                else if(pendingTarget != 3)
                {
                    if(active == false)
                    {
                        progress +=	interval;

                        // At lastProgress the hidden target is shown first and the update ends, so
                        // the finish check waits a tick.
                        if(progress >= lastProgress)
                        {
                            if(target.visible == false)
                            {
                                CodeUtil.setActive(true,(Box) target);
                                return;
                            }
                        }
                        // Finished after cost more units: the attack slots show according to
                        // progressTicks, 1, 2 and 3 thresholds, and the task is removed.
                        if(progress >= cost+lastProgress)
                        {
                            CodeUtil.setVisible(rallyPoint,target);

                            if(progressTicks > 0) CodeUtil.setActive(true,(Box) attackSlot1);
                            else CodeUtil.setActive(false,(Box) attackSlot1);
                            if(progressTicks >= 2) CodeUtil.setActive(true,(Box) attackSlot2);
                            else CodeUtil.setActive(false,(Box) attackSlot2);
                            if(progressTicks >= 3) CodeUtil.setActive(true,(Box) attackSlot3);
                            else CodeUtil.setActive(false,(Box) attackSlot3);

                            CodeUtil.context.view.tasks.remove(this);
                            progress = 0;
                            active = true;
                            return;
                        }

                        int previous =	target.frame;
                        int parameter =	previous;

                        // Step the progress frame at a quarter, half and three quarters
                        {
                            // With cost 100 and lastProgress 0, frames step at 25, 50 and 75; the
                            // frame caps stop it passing 20.
                            if(previous < 18)
                            {
                                if(progress >= (cost/4)+lastProgress)
                                {
                                    parameter++;
                                    CodeUtil.showFrame(parameter,target);
                                }
                            }

                            if(parameter < 19)
                            {
                                if(progress >= (cost/2)+lastProgress)
                                {
                                    parameter++;
                                    CodeUtil.showFrame(parameter,target);
                                }
                            }

                            if(parameter < 20)
                            {
                                if(progress >= ((cost*3)/4)+lastProgress)
                                {
                                    CodeUtil.showFrame(parameter+1,target);
                                    return;
                                }
                            }
                        }
                    }
                    else
                    {
                        timer +=interval;
                        // After finishing, frame 17 shows after 50 units and the target hides
                        // after 100, resetting timer for the next run.
                        if(timer > 50)
                        {
                            if(target.frame != 17)
                            {
                                CodeUtil.showFrame(17,target);
                                return;
                            }
                        }
                        if(timer > 100)
                        {
                            CodeUtil.setActive(false,(Box) target);
                            timer = 0;
                            CodeUtil.context.view.tasks.remove(this);
                            active = false;
                        }
                    }
                }
                return;

            case 3:
                // pendingTarget 0 finishes at once; any other value waits until the queue has run
                // 750 units.
                if(pendingTarget != 0)
                {
                    if(CodeUtil.isSelected(queue,CodeUtil.context.view.tasks))
                    {
                        if(queue.elapsed >=	750)
                        {
                            cost = target.left;
                            pendingTarget = 0;
                            CodeUtil.setImage(spawnType,target);
                            CodeUtil.finishTransition(this);
                            CodeUtil.context.view.tasks.remove(this);
                            return;
                        }
                    }
                }
                else
                {
                    cost = target.left;
                    CodeUtil.setImage(spawnType,target);
                    CodeUtil.finishTransition(this);
                    CodeUtil.context.view.tasks.remove(this);
                }
                return;

            default:
                super.update(time, interval);
                return;

        }
    }

    public final boolean handleEvent(Box source, int event, int data)
    {
        if(kind == 1)
        {
            GameEntity selectSpace;

            if((selectSpace = CodeUtil.getWindow().root.cursor) != null)
            {
                GameEntity current = CodeUtil.getWindow().root.cursor;

                boolean triggerMode = false;

                if(CodeUtil.getWindow().nextTarget.paused == false)
                    if(current.mode == 5) triggerMode = true;

                if(triggerMode != false)
                {
                    // data packs the pointer position: x in bits 18..31, y in bits 4..17
                    if(event == -117)
                    {
                        // Subtracting left and top and adding scroll turns the pointer position
                        // into the grid's own coordinates.
                        short place =	CodeUtil.cellIndexAt(
                                (short) ((data>>18) & 0x3FFF) - left + scrollX,
                                (short) ((data>>4) & 0x3FFF) - top + scrollY);

                        CodeUtil.applyCell(CodeUtil.cellAt(place), selectSpace);
                    }
                    else if(event == -118)
                    {
                        short place =	CodeUtil.cellIndexAt(
                                (short) ((data>>18) & 0x3FFF) - left + scrollX,
                                (short) ((data>>4) & 0x3FFF) - top + scrollY);

                        // Releasing on the pending cell clears it only if the cell accepts the
                        // selection; elsewhere the pending move is undone.
                        if(place == pendingTarget)
                        {
                            if(CodeUtil.isPendingActive(CodeUtil.cellAt(place),selectSpace))
                                pendingTarget = -1;
                        }
                        else
                        {
                            if(pendingTarget != -1)
                            {
                                CodeUtil.moveBy(pendingTarget,(short) 0, this);
                                pendingTarget = -1;
                            }
                        }
                    }
                    else if(event == -116)
                    {
                        short place =	CodeUtil.cellIndexAt(
                                (short) ((data>>18) & 0x3FFF) - left + scrollX,
                                (short) ((data>>4) & 0x3FFF) - top + scrollY);

                        // Hovering a free cell moves the pending marker there unless a kind-2
                        // building in it is still running or the selection is locked.
                        if(place != -1 && !CodeUtil.isCollidable(place,this))
                        {
                            if(pendingTarget != -1)
                                CodeUtil.moveBy(pendingTarget,(short) 0, this);

                            boolean taken = false;
                            Box occupant;

                            if((occupant = CodeUtil.getNodeSlot(0,occupants[place])) instanceof Building)
                            {
                                // Follow the kind's parent chain to see whether it derives from kind 2
                                short occupantKind = ((Building) occupant).kind;
                                short[] parents = CodeUtil.kindParents;
                                // parents must end every chain at 2 or -1, or this loop never
                                // ends.
                                while(occupantKind != 2 && occupantKind != -1)
                                    occupantKind = parents[occupantKind];

                                if(occupantKind == 2)
                                    taken = CodeUtil.isSelected((Building) CodeUtil.getNodeSlot(0,occupants[place]),
                                                                  CodeUtil.context.view.tasks);
                            }

                            if(!taken && !CodeUtil.isLocked(selectSpace))
                            {
                                pendingTarget = place;
                                CodeUtil.placeAt(place,(short) 1,this);
                            }
                            else
                                pendingTarget = -1;
                        }
                    }
                }
            }
            return super.handleEvent(source, event, data);
        }

        return super.handleEvent(source, event, data);
    }

	public Building(int stage, int speed, ItemSpec itemSpec)
	{	kind = 2;
		this.stage = stage;
		this.speed = speed;
		// Kind 2 starts with pendingTarget and rallyPoint at 2, so the queue branch in update does
		// not run until pendingTarget changes.
		pendingTarget = 2;
		rallyPoint = 2;
		Group2 model =	itemSpec.model;

		Cell2 table =	(Cell2) CodeUtil.getOrCreate(1,model);
		Cell2 table_1 = (Cell2) CodeUtil.getOrCreate(2,model);

		attackSlot1 =	new TextBox(0);
		CodeUtil.setImage(table,attackSlot1);
		CodeUtil.attachTable(table_1,attackSlot1);
		CodeUtil.showFrame(14,attackSlot1);
		CodeUtil.attachLayout(this,attackSlot1);
		CodeUtil.setActive(false,(Box) attackSlot1);

		attackSlot2 =	new TextBox(0);
		CodeUtil.setImage(table,attackSlot2);
		CodeUtil.attachTable(table_1,attackSlot2);
		CodeUtil.showFrame(15,attackSlot2);
		CodeUtil.attachLayout(this,attackSlot2);
		CodeUtil.setActive(false,(Box) attackSlot2);

		attackSlot3 =	new TextBox(0);
		CodeUtil.setImage(table,attackSlot3);
		CodeUtil.attachTable(table_1,attackSlot3);
		CodeUtil.showFrame(16,attackSlot3);
		CodeUtil.attachLayout(this,attackSlot3);
		CodeUtil.setActive(false,(Box) attackSlot3);

		target = 		new TextBox(0);
		CodeUtil.setImage(table,target);
		CodeUtil.attachTable(table_1,target);
		CodeUtil.setActive(true,(Box) target);

		CodeUtil.attachLayout(this,target);

		queue =	new Queue();

		animation = 	new Cursor();
		CodeUtil.registerBuilding(this,animation.anchor,animation);
		costs = CodeUtil.createDefault((short)6);
		// costs must have at least six entries for index 5 to exist.
		costs[5] = 1;
		animation.frames = costs;
		CodeUtil.startCursor(1,animation);
	}

    public Building(ItemSpec itemSpec)
	{	kind = 3;

		pendingTarget = 0;

		Group2 model = itemSpec.model;

		Box frameBox = (Group)CodeUtil.getOrCreate(3,model);
		CodeUtil.setBounds(frameBox.left, frameBox.top,
					frameBox.width,frameBox.height,
					this);

		TextBox background =	(TextBox)CodeUtil.getOrCreate(8,model);

		owner = 		(Group)	CodeUtil.getOrCreate(9,model);
		spawnType = 		(Cell2) CodeUtil.getOrCreate(4,model);
		altType = 		(Cell2) CodeUtil.getOrCreate(5,model);
		baseType = 		(Cell2) CodeUtil.getOrCreate(6,model);
		target = 		(TextBox) CodeUtil.getOrCreate(7,model);

		// Both children share the same spec and start with stage 37 and speed 32.
		child1 = 		new Building(37,32,itemSpec);
		child2 = 		new Building(37,32,itemSpec);

		queue =	new Queue();
		animation = 	new Cursor();

		CodeUtil.registerBuilding(target,animation.anchor,animation);
		// A default of length 5 would leave index 5 out of range unless createDefault returns a
		// longer array.
		costs = CodeUtil.createDefault((short)5);
		costs[5] = 1;
		animation.frames = costs;
		CodeUtil.startCursor(1, animation);
		CodeUtil.attachLayout(owner,background);
		CodeUtil.attachLayout(owner,target);
		CodeUtil.attachLayout(this,owner);
	}

	public Building(Cell2 font, Text text, short frameType)
	{	kind = 4;
		this.pendingTarget = frameType;

		queue =	new Queue();
		animation = 	new Cursor();
		CodeUtil.registerBuilding(this,animation.anchor,animation);
		costs = CodeUtil.createDefault((short)4);
		costs[5] = 1;
		animation.frames = costs;
		CodeUtil.startCursor(1,animation);

		target =	new TextBox(2);
		Group2 model = CodeUtil.getWindow().root.spec.model;
		Cell2 frameCell = null;
		// Frame types 0 to 3 pick model parts 12, 11, 9 and 10; any other value leaves frameCell
		// null and fails on the next line.
		switch(this.pendingTarget)
		{	case 0:
				frameCell = (Cell2) CodeUtil.getOrCreate(12,model);
				break;
			case 1:
				frameCell = (Cell2) CodeUtil.getOrCreate(11,model);
				break;
			case 2:
				frameCell = (Cell2) CodeUtil.getOrCreate(9,model);
				break;
			case 3:
				frameCell = (Cell2) CodeUtil.getOrCreate(10,model);
				break;
			default:
				break;
		}
		CodeUtil.setSize(frameCell.width,frameCell.height,target);
		CodeUtil.setImage(frameCell,target);
		CodeUtil.attachLayout(this,target);

		attackSlot1 =	new TextBox(3);
		CodeUtil.setFont(font,attackSlot1);
		CodeUtil.setLabel(text,attackSlot1);
		TextBox labelBox = attackSlot1;
		if(labelBox.lineMode != 1)
		{	labelBox.lineMode = 1;
			CodeUtil.invalidate((Box) labelBox);
		}
		CodeUtil.attachLayout(this,attackSlot1);

		// Size the box to fit both the frame and the text, centring the smaller one
		int textHeight = CodeUtil.textHeight(font);
		int textWidth = CodeUtil.textWidth(text,font);
		short frameWidth = target.width;
		short frameHeight = target.height;
		int offsetY = 0;
		int offsetX = 0;
		// Text 100 wide over a 60-wide frame: box 100, frame shifted by 20; a wider frame instead
		// makes the box as wide as the frame.
		if(textWidth >= frameWidth)
			offsetX = (textWidth - frameWidth) / 2;
		else
			textWidth = frameWidth;
		int boxHeight;
		if(textHeight >= frameHeight)
			boxHeight = textHeight;
		else
		{	boxHeight = frameHeight;
			offsetY = (frameHeight - textHeight) / 2;
		}
		CodeUtil.setBounds((short) 0,(short) 0,(short) textWidth,(short) boxHeight,this);
		CodeUtil.moveBy((short) offsetX,(short) 0,target);
		// The label is sized to the box width set just above, so setBounds must come first.
		CodeUtil.setSize(this.width,(short) textHeight,attackSlot1);
		CodeUtil.moveBy((short) 0,(short) offsetY,attackSlot1);
	}

	public Building(Group owner, Group host)
	{	kind = 6;
		inbox = null;
		outbox = null;
		this.owner = owner;
		this.host = host;
		label = new Text("\0");
	}

}
