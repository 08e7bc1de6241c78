/**
 * A one-shot task: update runs the action chosen by type once, then always removes itself from the
 * view's task list, whichever case ran.
 */
public final class UnitOrder extends Key
{

    public Group container;
    public Group parentGroup;
    public short activeAbility;
    public int type;
    public short lastButton;
    public Text label;
    public int slot;
    public Text caption;
    public Text detail;
    public Text sprite;
    public Text items;			// entries separated by '|'
    public int count;
    public short mode;
    public Text[] resources = null;
    public short[] weights = null;
    public int extraId;
    public boolean pending;
    public Text altCaption;
    public Text altDetail;
    public short style;
    public short frame;
    public short subFrame;
    public int cellCount;
    public int width;
    public int height;
    public int entryCount;
    public short[] entries = null;
    public boolean force;
    public GameEntity entity;
    public GameEntity created;

    /**
     * Every numeric field starts at -1 so an unset value can be told apart from a real index or
     * size of zero.
     */
    public UnitOrder()
    {
        activeAbility = -1;
        type = -1;
        lastButton = -1;
        slot = -1;
        mode = -1;
        extraId = -1;
        style = -1;
        frame = -1;
        subFrame = -1;
        cellCount = -1;
        width = -1;
        height = -1;
        entryCount = -1;

        label = new Text('\0');
        caption = new Text('\0');
        detail = new Text('\0');
        sprite = new Text('\0');
        items = new Text('\0');
        altCaption = new Text('\0');
        altDetail = new Text('\0');

        // Holds at most ten entry ids; case 8 reads entries[0..entryCount-1], so entryCount above
        // 10 would index past the end.
        entries = new short[10];
        resources = CodeUtil.newTextArray(10);
        weights = new short[10];
    }



    public final void update(int time, int interval)
    {
        GameEntity gameentity1 = entity;

        // While the window's next target is paused the order returns early and stays queued, so it
        // runs again on a later update.
        if(CodeUtil.getWindow().nextTarget.paused == true)
            return;

        if(force == false)
        {
            // The order only runs while an entity with the same index is still present
            Graphics graphics_1 = CodeUtil.getRoot();
            // The loop stops at the first non-visible entity with the same index; sameIndex stays
            // null only when none matches, and then the order waits.
            int i =	CodeUtil.toOpcodeIndex(gameentity1);
            GameEntity sameIndex = null;
            for(int j =	0; j < graphics_1.count; j++)
            {
                if(graphics_1.entities[j] != null
                        && !CodeUtil.isVisible(graphics_1.entities[j])
                        && CodeUtil.toOpcodeIndex(graphics_1.entities[j]) == i
                        && (sameIndex = graphics_1.entities[j]) == gameentity1)
                    break;
            }
            // Returning here skips the removal at the end, so the order keeps retrying until a
            // matching entity exists.
            if(sameIndex == null) return;
        }

        switch(type)
        {
        case 0:
        {
            int distance_y =	slot;
            Text text =		label;
            short obj_ability =	lastButton;

            // Case 0 builds an entity whose selector space takes slot as its mode and whose sprite
            // comes from the entry label of lastButton.
            GameEntity npc = (GameEntity)(CodeUtil.obtainItem(0, 327690, 0, 0,
                                          ((Screen) CodeUtil.context.view).graphics));
            CodeUtil.attachLayout(container, npc);

            Screen window = CodeUtil.getWindow();

            // The entity is primary only when lastButton equals the entry stored at key 2003 of
            // entry 0.
            boolean attack = (obj_ability == CodeUtil.findEntry((short) 0, (short) 2003, window.tables)?	true: false);

            npc.selectSpace = (GameEntity)(CodeUtil.obtainItem(34, 1081377, 0, 0,
                                           ((Screen) CodeUtil.context.view).graphics));
            CodeUtil.attachLayout(npc.selector, npc.selectSpace);	// attach it to current selector
            npc.selectSpace.mode = distance_y;

            npc.table = CodeUtil.getTableSlice(obj_ability, window);

            npc.primary = attack;
            CodeUtil.assignSprite(CodeUtil.getEntryLabel(obj_ability, window), npc);

            // Non-primary entities get a link child only when entry 4000 exists; marked is set
            // when lastButton matches key 4001 of entry 0.
            if(!attack)
            {
                short linkx = CodeUtil.findEntry(obj_ability, (short) 4000,
                                                   CodeUtil.getWindow().tables);
                short linky = CodeUtil.findEntry(obj_ability, (short) 4002,
                                                   CodeUtil.getWindow().tables);
                if(linkx != -1)
                {
                    npc.link = (GameEntity)(CodeUtil.obtainItem(33, 327690, 0, 0,
                                            ((Screen) CodeUtil.context.view).graphics));
                    boolean negative = obj_ability == CodeUtil.findEntry(
                                           (short) 0, (short) 4001,
                                           CodeUtil.getWindow().tables);
                    GameEntity link = npc.link;
                    link.table = npc.table;
                    link.mode =	linkx;
                    link.param =	linky;
                    link.marked =	negative;
                    CodeUtil.attachLayout(npc, npc.link);
                    CodeUtil.placeAt((short) 230, (short) 33, (Box) npc.link);
                    // Writes linkx back under key 4002 after the link has read the old 4002 value
                    // into param, so the order of these two steps matters.
                    CodeUtil.setFrameByte(obj_ability, (short) 4002,
                                            (short) linkx, CodeUtil.getWindow().tables);
                }
            }

            CodeUtil.layoutNode(obj_ability, distance_y, npc);

            GameEntity selectSpace = npc.selectSpace;

            CodeUtil.addPanel(text, CodeUtil.getPrimaryLayer(npc), 1, selectSpace);

            // Only this case records the ability; every other case leaves activeAbility as it was.
            activeAbility = obj_ability;
            entity = npc;
            created = npc;
            // Each branch that creates an entity resets the target tick counter so timing restarts
            // from the new entity.
            CodeUtil.getWindow().nextTarget.ticks = 0;
            break;
        }

        case 1:
        {
            int rows =		count;
            Text detailText =	detail;
            Text captionText =	caption;
            Text spriteText =	sprite;

            GameEntity list = (GameEntity)(CodeUtil.obtainItem(1, 327690, 0, 0,
                                           ((Screen) CodeUtil.context.view).graphics));
            CodeUtil.attachLayout(container, list);

            short obj_ability = CodeUtil.findEntry((short) 0, (short) 2003, CodeUtil.getWindow().tables);

            list.table =	CodeUtil.getTableSlice(obj_ability, CodeUtil.getWindow());
            list.primary	 = true;

            CodeUtil.assignSprite(spriteText, list);
            CodeUtil.layoutNode(obj_ability, 0, list);

            CodeUtil.copyText(captionText, list.caption);
            CodeUtil.copyText(detailText, list.detail);
            CodeUtil.buildMenuItems(list.caption, list.detail, list);

            list.scroll = 0;
            CodeUtil.arrangeItems(rows, (short) 0, list);
            list.ready = true;

            // The list keeps no entity reference, only created, so later matching in update sees
            // null for this order.
            entity = null;
            created = list;
            CodeUtil.getWindow().nextTarget.ticks = 0;
            break;
        }

        case 2:
        {
            short headerFrame = frame;
            Text text = label;
            Text spriteText = sprite;

            // The header layout runs before the entity is created.
            CodeUtil.layoutHeader(headerFrame, subFrame, this);
            GameEntity gameentity4 = (GameEntity)
                                     (CodeUtil.obtainItem(2, 425997, 0, 0,
                                          ((Screen) CodeUtil.context.view).graphics));
            Group parent = container;
            gameentity4.selectSpace = (GameEntity)(CodeUtil.obtainItem(34, 1081377, 0, 0,
                                                   ((Screen) CodeUtil.context.view).graphics));
            CodeUtil.attachLayout(parent, gameentity4);
            CodeUtil.attachLayout(gameentity4.selector, gameentity4.selectSpace);	// attach it to current selector
            // Table slice is fixed at 5 here instead of being looked up through entry 2003.
            gameentity4.table = 5;
            GameEntity selectSpace = gameentity4.selectSpace;
            CodeUtil.addPanel(text, CodeUtil.getPrimaryLayer(gameentity4), 1, selectSpace);
            CodeUtil.assignSprite(spriteText, gameentity4);

            entity = gameentity4;
            created = gameentity4;
            CodeUtil.getWindow().nextTarget.ticks = 0;
            break;
        }

        case 3:
        {
            Text itemList = items;
            Text spriteText = sprite;

            GameEntity gameentity = (GameEntity)(CodeUtil.obtainItem(3, 327690, 0, 0,
                                         ((Screen) CodeUtil.context.view).graphics));

            CodeUtil.attachLayout(container, gameentity);

            short obj_ability_1 = CodeUtil.findEntry((short) 0, (short) 2003, CodeUtil.getWindow().tables);

            gameentity.table =	CodeUtil.getTableSlice(obj_ability_1, CodeUtil.getWindow());
            gameentity.primary	 = true;

            CodeUtil.assignSprite(spriteText, gameentity);

            // One item per '|'-separated part; a length of -1 takes the rest
            int start = 0;
            int index = 0;
            int separator = 0;
            while(separator != -1)
            {
                if((separator = CodeUtil.splitTokens(new Text("|"), start, itemList)) == -1)
                    CodeUtil.layoutItem(CodeUtil.nodeAt(start, -1, itemList), index++, gameentity);
                else
                    CodeUtil.layoutItem(CodeUtil.nodeAt(start, separator - start, itemList), index++, gameentity);
                start = separator + 1;
            }
            CodeUtil.layoutNode(obj_ability_1, 0, gameentity);
            entity = null;
            created = gameentity;
            CodeUtil.getWindow().nextTarget.ticks = 0;
            break;
        }

        case 4:
        {
            Text text2 = label;
            GameEntity gameentity2 = (GameEntity)
            (CodeUtil.obtainItem(4, 425997, 0, 0,
                 ((Screen) CodeUtil.context.view).graphics));

            CodeUtil.attachLayout(container, text2, gameentity2);
            entity = gameentity2;
            created = gameentity2;
            CodeUtil.getWindow().nextTarget.ticks = 0;
            break;
        }

        case 5:
        {
            Text text4 = label;
            GameEntity gameentity3 = (GameEntity)
            (CodeUtil.obtainItem(5, 425997, 0, 0,
                 ((Screen) CodeUtil.context.view).graphics));
            CodeUtil.attachLayout(container, text4, gameentity3);
            entity = gameentity3;
            created = gameentity3;
            CodeUtil.getWindow().nextTarget.ticks = 0;
            break;
        }

        case 7:
        {
            short entryStyle = style;
            Text detailCopy = altDetail;
            Text captionCopy = altCaption;
            Text spriteText = sprite;

            GameEntity gameentity_7 = (GameEntity)(CodeUtil.obtainItem(7, 425997, 0, 0,
                                                   ((Screen) CodeUtil.context.view).graphics));

            CodeUtil.attachLayout(container, gameentity_7);

            gameentity_7.table = CodeUtil.getTableSlice(
                                     CodeUtil.findEntry((short) 0, (short) 2003, CodeUtil.getWindow().tables),
                                     CodeUtil.getWindow());
            CodeUtil.assignSprite(spriteText, gameentity_7);
            // The texts are copied, so later changes to altCaption or altDetail do not reach the
            // created entity.
            gameentity_7.caption = (Text)		null;
            gameentity_7.caption = (Text)		(new Text(captionCopy));
            gameentity_7.detail =	(Text)		null;
            gameentity_7.detail = (Text)		(new Text(detailCopy));
            gameentity_7.style =	entryStyle;

            entity = null;
            created = gameentity_7;
            TargetState target = CodeUtil.getWindow().nextTarget;
            // Only this case switches the target mode before resetting ticks.
            CodeUtil.setTargetMode(0, 2, target);
            target.ticks = 0;
            break;
        }

        case 8:
        {
            short[] entryIds = entries;
            int entry_count = entryCount;
            GameEntity gameentity0 =
                (GameEntity)
                CodeUtil.obtainItem(8, 425997, 0, 0,
                    ((Screen) CodeUtil.context.view).graphics);

            CodeUtil.attachLayout(container, gameentity0);

            // The spec is used only to fetch the sprite text and is released straight after.
            ItemSpec spec = CodeUtil.releaseAnim(1048608, (short) 19, 0, CodeUtil.getResources());
            CodeUtil.assignSprite(
                (Text) CodeUtil.getOrCreate(11, spec.model),
                gameentity0);
            CodeUtil.releaseSlot(spec);

            gameentity0.table =	CodeUtil.getTableSlice(
                                    CodeUtil.findEntry((short) 0, (short) 2003, CodeUtil.getWindow().tables),
                                    CodeUtil.getWindow());
            gameentity0.entryCount =	entry_count;
            gameentity0.entryGroups =
                (Group[])null;
            gameentity0.entryGroups =
                (Group[])(new Group[gameentity0.entryCount]);
            gameentity0.entryItems =
                (GameEntity[])null;
            gameentity0.entryItems =
                (GameEntity[])new GameEntity[gameentity0.entryCount];

            // entryGroups is indexed by entryIndex while entryItems uses i; both line up only when
            // entryIndex starts at 0 on a fresh entity.
            for(int i = 0; i	< gameentity0.entryCount; i++)
            {
                GameEntity[] items_1 = gameentity0.entryItems;
                short entry_2 =	entryIds[i];
                // Each entry gets its own group, placed in the pool after its item has been
                // attached and activated.
                gameentity0.entryGroups[gameentity0.entryIndex]
                    = new Group();
                GameEntity gameentity_6 =
                    (GameEntity)(CodeUtil.obtainItem(31, entry_2, 0, 0,
                                                          ((Screen) CodeUtil.context.view).graphics));
                gameentity_6.marked = true;
                CodeUtil.setLayer(0, gameentity_6);
                CodeUtil.attachLayout(gameentity0.entryGroups[gameentity0.entryIndex], gameentity_6);
                CodeUtil.setActive(true, gameentity_6);
                CodeUtil.attachLayout(gameentity0.pool, gameentity0.entryGroups[gameentity0.entryIndex]);
                gameentity0.entryIndex++;
                items_1[i] = gameentity_6;
            }

            entity = null;
            created = gameentity0;
            CodeUtil.getWindow().nextTarget.ticks = 0;
            break;
        }

        case 9:
        {
            Text text = label;
            GameEntity gameentity7 = (GameEntity)
                                     CodeUtil.obtainItem(9, 425997, 0, 0,
                                         ((Screen) CodeUtil.context.view).graphics);
            CodeUtil.attachLayout(container, text, gameentity7);
            entity = gameentity7;
            created = gameentity7;
            CodeUtil.getWindow().nextTarget.ticks = 0;
            break;
        }

        case 10:
        {
            // Case 10 and case 32 create no entity and leave entity and created unchanged.
            CodeUtil.setPairAndRun(this.sprite, this.count, mode, this);
            CodeUtil.setScreenMode((byte) 5, -1, CodeUtil.getWindow());
            break;
        }

        case 27:
        {
            Text itemList = items;
            Text spriteText = sprite;
            GameEntity menu = (GameEntity)(CodeUtil.obtainItem(27, 425997, 0, 0,
                                           ((Screen) CodeUtil.context.view).graphics));
            Group parent = container;
            menu.target = CodeUtil.getWindow().nextTarget;
            CodeUtil.attachLayout(parent, menu);
            CodeUtil.assignSprite(spriteText, menu);
            CodeUtil.resetEntries(menu);

            // One row per '|'-separated part
            int separator = 0;
            int start = 0;
            int row = 0;
            // Unlike case 3, the last part is taken with length separator-start where separator is
            // -1, giving -1-start.
            while(separator != -1)
            {
                // Rows count from 1: the row is advanced before each entry is added.
                row++;
                CodeUtil.setRow(row, menu);
                separator = CodeUtil.splitTokens(new Text("|"), start, itemList);
                Text part = new Text(CodeUtil.nodeAt(start, separator - start, itemList));
                start = separator + 1;
                CodeUtil.addEntry(part, 52, menu);
            }
            entity = null;
            created = menu;
            CodeUtil.getWindow().nextTarget.ticks = 0;
            break;
        }

        case 28:
        {
            Text source = sprite;
            GameEntity page = (GameEntity)(CodeUtil.obtainItem(28, 425997, 0, 0,
                                           ((Screen) CodeUtil.context.view).graphics));
            page.target = CodeUtil.getWindow().nextTarget;
            CodeUtil.attachLayout(container, page);
            Text text = new Text(source);
            // The source is copied before normalising so the sprite field itself is left
            // unchanged.
            CodeUtil.normalize(text);
            CodeUtil.fillLines(text, page.lines);
            entity = page;
            created = page;
            CodeUtil.getWindow().nextTarget.ticks = 0;
            break;
        }

        case 32:
        {
            CodeUtil.setFrame(this.frame, subFrame, this);
            CodeUtil.setScreenMode((byte) 5, -1, CodeUtil.getWindow());
            break;
        }

        case 35:
        {
            int height_3 =	height;
            int width_3  =	width;
            int occx =		cellCount;

            // Cases 35 and 36 clear the order state and force before rebuilding the root, so later
            // orders again check for a matching entity.
            entity = null;
            created = null;
            activeAbility = -1;
            force = false;

            Root rootC_0 = CodeUtil.getWindow().root;
            CodeUtil.resetRoot(rootC_0);
            rootC_0.cursor = (GameEntity)(CodeUtil.obtainItem(35, 557073, 0, 0, CodeUtil.getRoot()));

            // A cursor that arrives in state 5 has its anchor released before the root is sized.
            if(rootC_0.cursor.state == 5)
                CodeUtil.releaseAnchor(rootC_0.cursor);

            rootC_0.capacity = occx;
            rootC_0.width = width_3;
            rootC_0.height = height_3;
            rootC_0.groundCount = occx;

            // Grounds has cellCount slots; filled starts at 0 and done at false so the root,
            // queued as a task, fills them from the start.
            rootC_0.grounds =(GameEntity[])new GameEntity[occx];

            CodeUtil.getWindow().nextTarget.ticks = 0;
            rootC_0.filled = 0;
            rootC_0.done = false;

            CodeUtil.context.view.tasks.add(rootC_0);
            break;
        }

        case 36:
        {
            int height_4 =	height;
            int width_4  =	width;
            int occy =		cellCount;

            entity = null;
            created = null;
            activeAbility = -1;
            force = false;

            Root rootC_1 = CodeUtil.getWindow().root;
            CodeUtil.resetRoot(rootC_1);
            rootC_1.cursor = (GameEntity)(CodeUtil.obtainItem(36, 589842, 0, 0, CodeUtil.getRoot()));

            if(rootC_1.cursor.state == 5)
                CodeUtil.releaseAnchor(rootC_1.cursor);

            rootC_1.capacity = occy;
            rootC_1.width = width_4;
            rootC_1.height = height_4;
            rootC_1.buildingCount = occy;

            // Same as case 35 but fills buildings; cellCount sizes the array, so a negative value
            // would make the allocation fail.
            rootC_1.buildings =(GameEntity[])new GameEntity[occy];

            CodeUtil.getWindow().nextTarget.ticks = 0;
            rootC_1.filled = 0;
            rootC_1.done = false;

            CodeUtil.context.view.tasks.add(rootC_1);
            break;
        }

        default:
            break;
        }

        CodeUtil.context.view.tasks.remove(this);

    }


}
