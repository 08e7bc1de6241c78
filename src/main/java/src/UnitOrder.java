/**
 * A one-shot task: onTick runs the action chosen by type once, then always removes itself from the
 * ticker, whichever case ran.
 */
public final class UnitOrder extends InputHandler
{

    public ContainerSprite container;
    public ContainerSprite parentGroup;
    public short activeAbility;
    public int type;
    public short lastButton;
    public ByteString label;
    public int slot;
    public ByteString caption;
    public ByteString detail;
    public ByteString sprite;
    public ByteString items;			// entries separated by '|'
    public int count;
    public short mode;
    public ByteString[] resources = null;
    public short[] weights = null;
    public int extraId;
    public boolean pending;
    public ByteString altCaption;
    public ByteString altDetail;
    public short style;
    public short frame;
    public short subFrame;
    public int cellCount;
    public int width;
    public int height;
    public int entryCount;
    public short[] entries = null;
    public boolean force;
    public Element entity;
    public Element created;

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

        label = new ByteString('\0');
        caption = new ByteString('\0');
        detail = new ByteString('\0');
        sprite = new ByteString('\0');
        items = new ByteString('\0');
        altCaption = new ByteString('\0');
        altDetail = new ByteString('\0');

        // Holds at most ten entry ids; case 8 reads entries[0..entryCount-1], so entryCount above
        // 10 would index past the end.
        entries = new short[10];
        resources = CodeUtil.newByteStrings(10);
        weights = new short[10];
    }



    public final void onTick(int time, int interval)
    {
        Element gameentity1 = entity;

        // While the stage's started flag is set the order returns early and stays queued, so it
        // runs again on a later tick.
        if(CodeUtil.getStoryState().stage.paused == true)
            return;

        if(force == false)
        {
            // The order only runs while an entity with the same index is still present
            ItemPool graphics_1 = ((GameScreen) CodeUtil.context.frame).elementPool;
            // The loop stops at the first open element with the same kind; sameIndex stays
            // null only when none matches, and then the order waits.
            int i =	gameentity1.getKind();
            Element sameIndex = null;
            for(int j =	0; j < graphics_1.capacity; j++)
            {
                if(graphics_1.slots[j] != null
                        && !CodeUtil.isDisposable(graphics_1.slots[j])
                        && graphics_1.slots[j].getKind() == i
                        && (sameIndex = graphics_1.slots[j]) == gameentity1)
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
            ByteString text =		label;
            short obj_ability =	lastButton;

            // Case 0 builds an entity whose text box takes slot as its mode and whose title is the
            // entry label (key 4004) of lastButton.
            PanelView npc = (PanelView)(CodeUtil.createElement(0, 327690, 0, 0,
                                          ((GameScreen) CodeUtil.context.frame).elementPool));
            CodeUtil.attach(container, (Drawable) npc);

            ObjectState window = CodeUtil.getStoryState();

            // The entity is primary only when lastButton equals the entry stored at key 2003 of
            // entry 0.
            boolean attack = (obj_ability == CodeUtil.getCode((short) 0, (short) 2003, window.store)?	true: false);

            npc.textClip = (ClipSource)(CodeUtil.createElement(34, 1081377, 0, 0,
                                           ((GameScreen) CodeUtil.context.frame).elementPool));
            CodeUtil.attach(npc.screenBounds, (Drawable) npc.textClip);	// attach it to current selector
            npc.textClip.mode = distance_y;

            npc.mode = CodeUtil.countFor(obj_ability, window);

            npc.editable = attack;
            npc.onTextSet(CodeUtil.copyRegion(obj_ability, (short) 4004, window.store));

            // Non-primary entities get a selector child only when entry 4000 exists; active is set
            // when lastButton matches key 4001 of entry 0.
            if(!attack)
            {
                short linkx = CodeUtil.getCode(obj_ability, (short) 4000,
                                                   CodeUtil.getStoryState().store);
                short linky = CodeUtil.getCode(obj_ability, (short) 4002,
                                                   CodeUtil.getStoryState().store);
                if(linkx != -1)
                {
                    npc.selector = (LevelPanel)(CodeUtil.createElement(33, 327690, 0, 0,
                                            ((GameScreen) CodeUtil.context.frame).elementPool));
                    boolean negative = obj_ability == CodeUtil.getCode(
                                           (short) 0, (short) 4001,
                                           CodeUtil.getStoryState().store);
                    LevelPanel link = npc.selector;
                    link.phase = npc.mode;
                    link.lastState =	linkx;
                    link.selected =	linky;
                    link.active =	negative;
                    CodeUtil.attach((ContainerSprite) npc, (Drawable) npc.selector);
                    CodeUtil.setSize((short) 230, (short) 33, (Drawable) npc.selector);
                    // Writes linkx back under key 4002 after the link has read the old 4002 value
                    // into selected, so the order of these two steps matters.
                    CodeUtil.putCode(obj_ability, (short) 4002,
                                            (short) linkx, CodeUtil.getStoryState().store);
                }
            }

            CodeUtil.layoutPanelItem(obj_ability, distance_y, npc);

            ClipSource selectSpace = npc.textClip;

            CodeUtil.setCursorText(text, npc.getPanelWidth(), 1, selectSpace);

            // Only this case records the ability; every other case leaves activeAbility as it was.
            activeAbility = obj_ability;
            entity = npc;
            created = npc;
            // Each branch that creates an entity puts the stage in state 1, so it waits for the new
            // entity.
            CodeUtil.getStoryState().stage.state = 1;
            break;
        }

        case 1:
        {
            int rows =		count;
            ByteString detailText =	detail;
            ByteString captionText =	caption;
            ByteString spriteText =	sprite;

            DetailScreen list = (DetailScreen)(CodeUtil.createElement(1, 327690, 0, 0,
                                           ((GameScreen) CodeUtil.context.frame).elementPool));
            CodeUtil.attach(container, (Drawable) list);

            short obj_ability = CodeUtil.getCode((short) 0, (short) 2003, CodeUtil.getStoryState().store);

            list.mode =	CodeUtil.countFor(obj_ability, CodeUtil.getStoryState());
            list.editable	 = true;

            list.onTextSet(spriteText);
            CodeUtil.layoutPanelItem(obj_ability, 0, list);

            CodeUtil.assignText(captionText, list.titleField);
            CodeUtil.assignText(detailText, list.bodyField);
            CodeUtil.layoutTexts(list.titleField, list.bodyField, list);

            list.selectedRow = 0;
            CodeUtil.configure(rows, (short) 0, list);
            list.showing = true;

            // The list keeps no entity reference, only created, so later matching in onTick sees
            // null for this order.
            entity = null;
            created = list;
            CodeUtil.getStoryState().stage.state = 1;
            break;
        }

        case 2:
        {
            short headerFrame = frame;
            ByteString text = label;
            ByteString spriteText = sprite;

            // The header layout runs before the entity is created.
            CodeUtil.createLinked(headerFrame, subFrame, this);
            StatusBar2 gameentity4 = (StatusBar2)
                                     (CodeUtil.createElement(2, 425997, 0, 0,
                                          ((GameScreen) CodeUtil.context.frame).elementPool));
            ContainerSprite parent = container;
            gameentity4.textClip = (ClipSource)(CodeUtil.createElement(34, 1081377, 0, 0,
                                                   ((GameScreen) CodeUtil.context.frame).elementPool));
            CodeUtil.attach(parent, (Drawable) gameentity4);
            CodeUtil.attach(gameentity4.screenBounds, (Drawable) gameentity4.textClip);	// attach it to current selector
            // The mode is fixed at 5 here instead of being looked up through entry 2003.
            gameentity4.mode = 5;
            ClipSource selectSpace = gameentity4.textClip;
            CodeUtil.setCursorText(text, gameentity4.getPanelWidth(), 1, selectSpace);
            gameentity4.onTextSet(spriteText);

            entity = gameentity4;
            created = gameentity4;
            CodeUtil.getStoryState().stage.state = 1;
            break;
        }

        case 3:
        {
            ByteString itemList = items;
            ByteString spriteText = sprite;

            ItemListScreen gameentity = (ItemListScreen)(CodeUtil.createElement(3, 327690, 0, 0,
                                         ((GameScreen) CodeUtil.context.frame).elementPool));

            CodeUtil.attach(container, (Drawable) gameentity);

            short obj_ability_1 = CodeUtil.getCode((short) 0, (short) 2003, CodeUtil.getStoryState().store);

            gameentity.mode =	CodeUtil.countFor(obj_ability_1, CodeUtil.getStoryState());
            gameentity.editable	 = true;

            gameentity.onTextSet(spriteText);

            // One item per '|'-separated part; a length of -1 takes the rest
            int start = 0;
            int index = 0;
            int separator = 0;
            while(separator != -1)
            {
                if((separator = CodeUtil.indexOf(new ByteString("|"), start, itemList)) == -1)
                    CodeUtil.setOption(CodeUtil.substringBytes(start, -1, itemList), index++, gameentity);
                else
                    CodeUtil.setOption(CodeUtil.substringBytes(start, separator - start, itemList), index++, gameentity);
                start = separator + 1;
            }
            CodeUtil.layoutPanelItem(obj_ability_1, 0, gameentity);
            entity = null;
            created = gameentity;
            CodeUtil.getStoryState().stage.state = 1;
            break;
        }

        case 4:
        {
            ByteString text2 = label;
            CounterTile gameentity2 = (CounterTile)
            (CodeUtil.createElement(4, 425997, 0, 0,
                 ((GameScreen) CodeUtil.context.frame).elementPool));

            gameentity2.setup(container, text2);
            entity = gameentity2;
            created = gameentity2;
            CodeUtil.getStoryState().stage.state = 1;
            break;
        }

        case 5:
        {
            ByteString text4 = label;
            Marker gameentity3 = (Marker)
            (CodeUtil.createElement(5, 425997, 0, 0,
                 ((GameScreen) CodeUtil.context.frame).elementPool));
            gameentity3.setup(container, text4);
            entity = gameentity3;
            created = gameentity3;
            CodeUtil.getStoryState().stage.state = 1;
            break;
        }

        case 7:
        {
            short entryStyle = style;
            ByteString detailCopy = altDetail;
            ByteString captionCopy = altCaption;
            ByteString spriteText = sprite;

            TextEntryScreen gameentity_7 = (TextEntryScreen)(CodeUtil.createElement(7, 425997, 0, 0,
                                                   ((GameScreen) CodeUtil.context.frame).elementPool));

            CodeUtil.attach(container, (Drawable) gameentity_7);

            gameentity_7.mode = CodeUtil.countFor(
                                     CodeUtil.getCode((short) 0, (short) 2003, CodeUtil.getStoryState().store),
                                     CodeUtil.getStoryState());
            gameentity_7.onTextSet(spriteText);
            // The texts are copied, so later changes to altCaption or altDetail do not reach the
            // created entity.
            gameentity_7.valueText = (ByteString)		null;
            gameentity_7.valueText = (ByteString)		(new ByteString(captionCopy));
            gameentity_7.nameText =	(ByteString)		null;
            gameentity_7.nameText = (ByteString)		(new ByteString(detailCopy));
            gameentity_7.panelId =	entryStyle;

            entity = null;
            created = gameentity_7;
            TutorialStage target = CodeUtil.getStoryState().stage;
            // Only this case sets the right soft key before the stage state.
            CodeUtil.setValue(0, 2, target.rightKey);
            target.state = 1;
            break;
        }

        case 8:
        {
            short[] entryIds = entries;
            int entry_count = entryCount;
            CardStack gameentity0 =
                (CardStack)
                CodeUtil.createElement(8, 425997, 0, 0,
                    ((GameScreen) CodeUtil.context.frame).elementPool);

            CodeUtil.attach(container, (Drawable) gameentity0);

            // The spec is used only to fetch the sprite text and is released straight after.
            ClassRef spec = CodeUtil.loadNode(1048608, (short) 19, 0, CodeUtil.getLibrary());
            gameentity0.onTextSet(
                (ByteString) CodeUtil.getResource(11, spec.table));
            CodeUtil.releaseHandle(spec);

            gameentity0.mode =	CodeUtil.countFor(
                                    CodeUtil.getCode((short) 0, (short) 2003, CodeUtil.getStoryState().store),
                                    CodeUtil.getStoryState());
            gameentity0.columnCount =	entry_count;
            gameentity0.slots =
                (ContainerSprite[])null;
            gameentity0.slots =
                (ContainerSprite[])(new ContainerSprite[gameentity0.columnCount]);
            gameentity0.stacks =
                (ItemListScreen2[])null;
            gameentity0.stacks =
                (ItemListScreen2[])new ItemListScreen2[gameentity0.columnCount];

            // slots is indexed by slotCount while stacks uses i; both line up only when
            // slotCount starts at 0 on a fresh entity.
            for(int i = 0; i	< gameentity0.columnCount; i++)
            {
                ItemListScreen2[] items_1 = gameentity0.stacks;
                short entry_2 =	entryIds[i];
                // Each entry gets its own group, placed in the footer frame after its item has been
                // attached and activated.
                gameentity0.slots[gameentity0.slotCount]
                    = new ContainerSprite();
                ItemListScreen2 gameentity_6 =
                    (ItemListScreen2)(CodeUtil.createElement(31, entry_2, 0, 0,
                                                          ((GameScreen) CodeUtil.context.frame).elementPool));
                gameentity_6.dirty = true;
                CodeUtil.applyStyle(0, gameentity_6);
                CodeUtil.attach(gameentity0.slots[gameentity0.slotCount], (Drawable) gameentity_6);
                CodeUtil.setActive(true, gameentity_6);
                CodeUtil.attach(gameentity0.strip, (Drawable) gameentity0.slots[gameentity0.slotCount]);
                gameentity0.slotCount++;
                items_1[i] = gameentity_6;
            }

            entity = null;
            created = gameentity0;
            CodeUtil.getStoryState().stage.state = 1;
            break;
        }

        case 9:
        {
            ByteString text = label;
            ActionButton gameentity7 = (ActionButton)
                                     CodeUtil.createElement(9, 425997, 0, 0,
                                         ((GameScreen) CodeUtil.context.frame).elementPool);
            gameentity7.setup(container, text);
            entity = gameentity7;
            created = gameentity7;
            CodeUtil.getStoryState().stage.state = 1;
            break;
        }

        case 10:
        {
            // Case 10 and case 32 create no entity and leave entity and created unchanged.
            CodeUtil.buildChoiceList(this.sprite, this.count, mode, this);
            CodeUtil.processState((byte) 5, -1, CodeUtil.getStoryState());
            break;
        }

        case 27:
        {
            ByteString itemList = items;
            ByteString spriteText = sprite;
            MenuScreen3 menu = (MenuScreen3)(CodeUtil.createElement(27, 425997, 0, 0,
                                           ((GameScreen) CodeUtil.context.frame).elementPool));
            ContainerSprite parent = container;
            menu.resultStage = CodeUtil.getStoryState().stage;
            CodeUtil.attach(parent, (Drawable) menu);
            menu.onTextSet(spriteText);
            CodeUtil.clearList(menu);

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
                CodeUtil.resizeItems(row, menu.dialog);
                separator = CodeUtil.indexOf(new ByteString("|"), start, itemList);
                ByteString part = new ByteString(CodeUtil.substringBytes(start, separator - start, itemList));
                start = separator + 1;
                CodeUtil.createDialogPanel(part, 52, menu);
            }
            entity = null;
            created = menu;
            CodeUtil.getStoryState().stage.state = 1;
            break;
        }

        case 28:
        {
            ByteString source = sprite;
            NoticeScreen page = (NoticeScreen)(CodeUtil.createElement(28, 425997, 0, 0,
                                           ((GameScreen) CodeUtil.context.frame).elementPool));
            page.cache = CodeUtil.getStoryState().stage;
            CodeUtil.attach(container, (Drawable) page);
            ByteString text = new ByteString(source);
            // The source is copied before normalising so the sprite field itself is left
            // unchanged.
            CodeUtil.transformBytes(text);
            CodeUtil.setText(text, page.lines);
            entity = page;
            created = page;
            CodeUtil.getStoryState().stage.state = 1;
            break;
        }

        case 32:
        {
            CodeUtil.createLinked(this.frame, subFrame, this);
            CodeUtil.processState((byte) 5, -1, CodeUtil.getStoryState());
            break;
        }

        case 35:
        {
            int height_3 =	height;
            int width_3  =	width;
            int occx =		cellCount;

            // Cases 35 and 36 clear the order state and force before rebuilding the link, so later
            // orders again check for a matching entity.
            entity = null;
            created = null;
            activeAbility = -1;
            force = false;

            ButtonLink rootC_0 = CodeUtil.getStoryState().link;
            CodeUtil.resetLink(rootC_0);
            rootC_0.playScreen = (PlayScreen)(CodeUtil.createElement(35, 557073, 0, 0, ((GameScreen) CodeUtil.context.frame).elementPool));

            // A play screen that arrives in state 5 is suspended before the link is sized.
            if(rootC_0.playScreen.state == 5)
                rootC_0.playScreen.onLoaded();

            rootC_0.roundCount = occx;
            rootC_0.timeLimit = width_3;
            rootC_0.reward = height_3;
            rootC_0.goal = occx;

            // entries has cellCount slots; entryCount starts at 0 and active at false so the link,
            // queued as a task, fills them from the start.
            rootC_0.entries =(TextEntry[])new TextEntry[occx];

            CodeUtil.getStoryState().stage.state = 1;
            rootC_0.entryCount = 0;
            rootC_0.active = false;

            CodeUtil.notifyChange((InputHandler) rootC_0);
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

            ButtonLink rootC_1 = CodeUtil.getStoryState().link;
            CodeUtil.resetLink(rootC_1);
            rootC_1.playScreen = (PlayScreen)(CodeUtil.createElement(36, 589842, 0, 0, ((GameScreen) CodeUtil.context.frame).elementPool));

            if(rootC_1.playScreen.state == 5)
                rootC_1.playScreen.onLoaded();

            rootC_1.roundCount = occy;
            rootC_1.timeLimit = width_4;
            rootC_1.reward = height_4;
            rootC_1.goal = occy;

            // Same as case 35 but fills tiles; cellCount sizes the array, so a negative value
            // would make the allocation fail.
            rootC_1.tiles =(Tile[])new Tile[occy];

            CodeUtil.getStoryState().stage.state = 1;
            rootC_1.tileCount = 0;
            rootC_1.active = false;

            CodeUtil.notifyChange((InputHandler) rootC_1);
            break;
        }

        default:
            break;
        }

        CodeUtil.detach((InputHandler) this);

    }


}
