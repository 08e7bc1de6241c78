/**
 * A one-shot task: onTick runs the action chosen by type once, then always removes itself from the
 * ticker, whichever case ran.
 */
public final class UnitOrder extends InputHandler
{

    public ContainerSprite container;
    public ContainerSprite parentGroup;
    public short lastSpeaker;
    public int type;
    public short speakerId;
    public ByteString label;
    public int slot;
    public ByteString caption;
    public ByteString detail;
    public ByteString title;
    public ByteString items;			// entries separated by '|'
    public int count;
    public short firstValue;
    public ByteString[] resources = null;
    public short[] weights = null;
    public int extraId;
    public boolean pending;
    public ByteString valueText;
    public ByteString nameText;
    public short style;
    public short linkId;
    public short linkType;
    public int roundCount;
    public int timeLimit;
    public int reward;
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
        lastSpeaker = -1;
        type = -1;
        speakerId = -1;
        slot = -1;
        firstValue = -1;
        extraId = -1;
        style = -1;
        linkId = -1;
        linkType = -1;
        roundCount = -1;
        timeLimit = -1;
        reward = -1;
        entryCount = -1;

        label = new ByteString('\0');
        caption = new ByteString('\0');
        detail = new ByteString('\0');
        title = new ByteString('\0');
        items = new ByteString('\0');
        valueText = new ByteString('\0');
        nameText = new ByteString('\0');

        // Holds at most ten entry ids; case 8 reads entries[0..entryCount-1], so entryCount above
        // 10 would index past the end.
        entries = new short[10];
        resources = CodeUtil.newByteStrings(10);
        weights = new short[10];
    }



    public final void onTick(int time, int interval)
    {
        Element expected = entity;

        // While the stage is paused the order returns early and stays queued, so it runs again on
        // a later tick.
        if(CodeUtil.getStoryState().stage.paused == true)
            return;

        if(force == false)
        {
            // The order only runs while an open element of the entity's kind is still present
            ItemPool pool = ((GameScreen) CodeUtil.context.frame).elementPool;
            // The loop stops at the first open element with the same kind; match stays
            // null only when none matches, and then the order waits.
            int i =	expected.getKind();
            Element match = null;
            for(int j =	0; j < pool.capacity; j++)
            {
                if(pool.slots[j] != null
                        && !CodeUtil.isDisposable(pool.slots[j])
                        && pool.slots[j].getKind() == i
                        && (match = pool.slots[j]) == expected)
                    break;
            }
            // Returning here skips the removal at the end, so the order keeps retrying until a
            // matching entity exists.
            if(match == null) return;
        }

        switch(type)
        {
        case 0:
        {
            int pose =	slot;
            ByteString text =		label;
            short speaker =	speakerId;

            // Case 0 builds an entity whose text box takes slot as its mode and whose title is the
            // entry label (key 4004) of speakerId.
            PanelView panel = (PanelView)(CodeUtil.createElement(0, 327690, 0, 0,
                                          ((GameScreen) CodeUtil.context.frame).elementPool));
            CodeUtil.attach(container, panel);

            ObjectState story = CodeUtil.getStoryState();

            // The entity is primary only when speakerId equals the entry stored at key 2003 of
            // entry 0.
            boolean isPlayer = (speaker == CodeUtil.getCode((short) 0, (short) 2003, story.store)?	true: false);

            panel.textClip = (ClipSource)(CodeUtil.createElement(34, 1081377, 0, 0,
                                           ((GameScreen) CodeUtil.context.frame).elementPool));
            CodeUtil.attach(panel.screenBounds, panel.textClip);	// the text clip goes inside the panel's screen bounds
            panel.textClip.mode = pose;

            panel.mode = CodeUtil.countFor(speaker, story);

            panel.editable = isPlayer;
            panel.onTextSet(CodeUtil.copyRegion(speaker, (short) 4004, story.store));

            // Non-primary entities get a selector child only when entry 4000 exists; active is set
            // when speakerId matches key 4001 of entry 0.
            if(!isPlayer)
            {
                short level = CodeUtil.getCode(speaker, (short) 4000,
                                                   CodeUtil.getStoryState().store);
                short lastLevel = CodeUtil.getCode(speaker, (short) 4002,
                                                   CodeUtil.getStoryState().store);
                if(level != -1)
                {
                    panel.selector = (LevelPanel)(CodeUtil.createElement(33, 327690, 0, 0,
                                            ((GameScreen) CodeUtil.context.frame).elementPool));
                    boolean negative = speaker == CodeUtil.getCode(
                                           (short) 0, (short) 4001,
                                           CodeUtil.getStoryState().store);
                    LevelPanel link = panel.selector;
                    link.phase = panel.mode;
                    link.lastState =	level;
                    link.selected =	lastLevel;
                    link.active =	negative;
                    CodeUtil.attach(panel, panel.selector);
                    CodeUtil.setSize((short) 230, (short) 33, panel.selector);
                    // Writes level back under key 4002 after the link has read the old 4002 value
                    // into selected, so the order of these two steps matters.
                    CodeUtil.putCode(speaker, (short) 4002,
                                            level, CodeUtil.getStoryState().store);
                }
            }

            CodeUtil.layoutPanelItem(speaker, pose, panel);

            ClipSource cursor = panel.textClip;

            CodeUtil.setCursorText(text, panel.getPanelWidth(), 1, cursor);

            // Only this case records the ability; every other case leaves lastSpeaker as it was.
            lastSpeaker = speaker;
            entity = panel;
            created = panel;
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
            ByteString titleText =	title;

            DetailScreen list = (DetailScreen)(CodeUtil.createElement(1, 327690, 0, 0,
                                           ((GameScreen) CodeUtil.context.frame).elementPool));
            CodeUtil.attach(container, list);

            short speaker = CodeUtil.getCode((short) 0, (short) 2003, CodeUtil.getStoryState().store);

            list.mode =	CodeUtil.countFor(speaker, CodeUtil.getStoryState());
            list.editable	 = true;

            list.onTextSet(titleText);
            CodeUtil.layoutPanelItem(speaker, 0, list);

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
            short linkedId = linkId;
            ByteString text = label;
            ByteString titleText = title;

            // The header layout runs before the entity is created.
            CodeUtil.createLinked(linkedId, linkType, this);
            StatusBar2 info = (StatusBar2)
                                     (CodeUtil.createElement(2, 425997, 0, 0,
                                          ((GameScreen) CodeUtil.context.frame).elementPool));
            ContainerSprite parent = container;
            info.textClip = (ClipSource)(CodeUtil.createElement(34, 1081377, 0, 0,
                                                   ((GameScreen) CodeUtil.context.frame).elementPool));
            CodeUtil.attach(parent, info);
            CodeUtil.attach(info.screenBounds, info.textClip);	// the text clip goes inside the bar's screen bounds
            // The mode is fixed at 5 here instead of being looked up through entry 2003.
            info.mode = 5;
            ClipSource cursor = info.textClip;
            CodeUtil.setCursorText(text, info.getPanelWidth(), 1, cursor);
            info.onTextSet(titleText);

            entity = info;
            created = info;
            CodeUtil.getStoryState().stage.state = 1;
            break;
        }

        case 3:
        {
            ByteString itemList = items;
            ByteString titleText = title;

            ItemListScreen choice = (ItemListScreen)(CodeUtil.createElement(3, 327690, 0, 0,
                                         ((GameScreen) CodeUtil.context.frame).elementPool));

            CodeUtil.attach(container, choice);

            short selfId = CodeUtil.getCode((short) 0, (short) 2003, CodeUtil.getStoryState().store);

            choice.mode =	CodeUtil.countFor(selfId, CodeUtil.getStoryState());
            choice.editable	 = true;

            choice.onTextSet(titleText);

            // One item per '|'-separated part; a length of -1 takes the rest
            int start = 0;
            int index = 0;
            int separator = 0;
            while(separator != -1)
            {
                if((separator = CodeUtil.indexOf(new ByteString("|"), start, itemList)) == -1)
                    CodeUtil.setOption(CodeUtil.substringBytes(start, -1, itemList), index++, choice);
                else
                    CodeUtil.setOption(CodeUtil.substringBytes(start, separator - start, itemList), index++, choice);
                start = separator + 1;
            }
            CodeUtil.layoutPanelItem(selfId, 0, choice);
            entity = null;
            created = choice;
            CodeUtil.getStoryState().stage.state = 1;
            break;
        }

        case 4:
        {
            ByteString tileText = label;
            CounterTile counterTile = (CounterTile)
            (CodeUtil.createElement(4, 425997, 0, 0,
                 ((GameScreen) CodeUtil.context.frame).elementPool));

            counterTile.setup(container, tileText);
            entity = counterTile;
            created = counterTile;
            CodeUtil.getStoryState().stage.state = 1;
            break;
        }

        case 5:
        {
            ByteString markerText = label;
            Marker marker = (Marker)
            (CodeUtil.createElement(5, 425997, 0, 0,
                 ((GameScreen) CodeUtil.context.frame).elementPool));
            marker.setup(container, markerText);
            entity = marker;
            created = marker;
            CodeUtil.getStoryState().stage.state = 1;
            break;
        }

        case 7:
        {
            short entryStyle = style;
            ByteString detailCopy = nameText;
            ByteString captionCopy = valueText;
            ByteString titleText = title;

            TextEntryScreen textEntry = (TextEntryScreen)(CodeUtil.createElement(7, 425997, 0, 0,
                                                   ((GameScreen) CodeUtil.context.frame).elementPool));

            CodeUtil.attach(container, textEntry);

            textEntry.mode = CodeUtil.countFor(
                                     CodeUtil.getCode((short) 0, (short) 2003, CodeUtil.getStoryState().store),
                                     CodeUtil.getStoryState());
            textEntry.onTextSet(titleText);
            // The texts are copied, so later changes to valueText or nameText do not reach the
            // created entity.
            textEntry.valueText = (ByteString)		null;
            textEntry.valueText = (new ByteString(captionCopy));
            textEntry.nameText =	(ByteString)		null;
            textEntry.nameText = (new ByteString(detailCopy));
            textEntry.panelId =	entryStyle;

            entity = null;
            created = textEntry;
            TutorialStage stage = CodeUtil.getStoryState().stage;
            // Only this case sets the right soft key before the stage state.
            CodeUtil.setValue(0, 2, stage.rightKey);
            stage.state = 1;
            break;
        }

        case 8:
        {
            short[] entryIds = entries;
            int total = entryCount;
            CardStack picker =
                (CardStack)
                CodeUtil.createElement(8, 425997, 0, 0,
                    ((GameScreen) CodeUtil.context.frame).elementPool);

            CodeUtil.attach(container, picker);

            // The spec is used only to fetch the sprite text and is released straight after.
            ClassRef spec = CodeUtil.loadNode(1048608, (short) 19, 0, CodeUtil.getLibrary());
            picker.onTextSet(
                (ByteString) CodeUtil.getResource(11, spec.table));
            CodeUtil.releaseHandle(spec);

            picker.mode =	CodeUtil.countFor(
                                    CodeUtil.getCode((short) 0, (short) 2003, CodeUtil.getStoryState().store),
                                    CodeUtil.getStoryState());
            picker.columnCount =	total;
            picker.slots =
                (ContainerSprite[])null;
            picker.slots =
                (new ContainerSprite[picker.columnCount]);
            picker.stacks =
                (ItemListScreen2[])null;
            picker.stacks =
                new ItemListScreen2[picker.columnCount];

            // slots is indexed by slotCount while stacks uses i; both line up only when
            // slotCount starts at 0 on a fresh entity.
            for(int i = 0; i	< picker.columnCount; i++)
            {
                ItemListScreen2[] stacks = picker.stacks;
                short itemId =	entryIds[i];
                // Each entry gets its own group, placed in the footer frame after its item has been
                // attached and activated.
                picker.slots[picker.slotCount]
                    = new ContainerSprite();
                ItemListScreen2 portrait =
                    (ItemListScreen2)(CodeUtil.createElement(31, itemId, 0, 0,
                                                          ((GameScreen) CodeUtil.context.frame).elementPool));
                portrait.dirty = true;
                CodeUtil.applyStyle(0, portrait);
                CodeUtil.attach(picker.slots[picker.slotCount], portrait);
                CodeUtil.setActive(true, portrait);
                CodeUtil.attach(picker.strip, picker.slots[picker.slotCount]);
                picker.slotCount++;
                stacks[i] = portrait;
            }

            entity = null;
            created = picker;
            CodeUtil.getStoryState().stage.state = 1;
            break;
        }

        case 9:
        {
            ByteString text = label;
            ActionButton button = (ActionButton)
                                     CodeUtil.createElement(9, 425997, 0, 0,
                                         ((GameScreen) CodeUtil.context.frame).elementPool);
            button.setup(container, text);
            entity = button;
            created = button;
            CodeUtil.getStoryState().stage.state = 1;
            break;
        }

        case 10:
        {
            // Case 10 and case 32 create no entity and leave entity and created unchanged.
            CodeUtil.buildChoiceList(this.title, this.count, firstValue, this);
            CodeUtil.processState((byte) 5, -1, CodeUtil.getStoryState());
            break;
        }

        case 27:
        {
            ByteString itemList = items;
            ByteString titleText = title;
            MenuScreen3 menu = (MenuScreen3)(CodeUtil.createElement(27, 425997, 0, 0,
                                           ((GameScreen) CodeUtil.context.frame).elementPool));
            ContainerSprite parent = container;
            menu.resultStage = CodeUtil.getStoryState().stage;
            CodeUtil.attach(parent, menu);
            menu.onTextSet(titleText);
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
            ByteString source = title;
            NoticeScreen page = (NoticeScreen)(CodeUtil.createElement(28, 425997, 0, 0,
                                           ((GameScreen) CodeUtil.context.frame).elementPool));
            page.cache = CodeUtil.getStoryState().stage;
            CodeUtil.attach(container, page);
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
            CodeUtil.createLinked(this.linkId, linkType, this);
            CodeUtil.processState((byte) 5, -1, CodeUtil.getStoryState());
            break;
        }

        case 35:
        {
            int letterReward =	reward;
            int letterSeconds  =	timeLimit;
            int letterRounds =		roundCount;

            // Cases 35 and 36 clear the order state and force before rebuilding the link, so later
            // orders again check for a matching entity.
            entity = null;
            created = null;
            lastSpeaker = -1;
            force = false;

            ButtonLink letterLink = CodeUtil.getStoryState().link;
            CodeUtil.resetLink(letterLink);
            letterLink.playScreen = (PlayScreen)(CodeUtil.createElement(35, 557073, 0, 0, ((GameScreen) CodeUtil.context.frame).elementPool));

            // A play screen that arrives in state 5 is suspended before the link is sized.
            if(letterLink.playScreen.state == 5)
                letterLink.playScreen.onLoaded();

            letterLink.roundCount = letterRounds;
            letterLink.timeLimit = letterSeconds;
            letterLink.reward = letterReward;
            letterLink.goal = letterRounds;

            // entries has roundCount slots; entryCount starts at 0 and active at false so the link,
            // queued as a task, fills them from the start.
            letterLink.entries =new TextEntry[letterRounds];

            CodeUtil.getStoryState().stage.state = 1;
            letterLink.entryCount = 0;
            letterLink.active = false;

            CodeUtil.notifyChange(letterLink);
            break;
        }

        case 36:
        {
            int tileReward =	reward;
            int tileSeconds  =	timeLimit;
            int tileRounds =		roundCount;

            entity = null;
            created = null;
            lastSpeaker = -1;
            force = false;

            ButtonLink tileLink = CodeUtil.getStoryState().link;
            CodeUtil.resetLink(tileLink);
            tileLink.playScreen = (PlayScreen)(CodeUtil.createElement(36, 589842, 0, 0, ((GameScreen) CodeUtil.context.frame).elementPool));

            if(tileLink.playScreen.state == 5)
                tileLink.playScreen.onLoaded();

            tileLink.roundCount = tileRounds;
            tileLink.timeLimit = tileSeconds;
            tileLink.reward = tileReward;
            tileLink.goal = tileRounds;

            // Same as case 35 but fills tiles; roundCount sizes the array, so a negative value
            // would make the allocation fail.
            tileLink.tiles =new Tile[tileRounds];

            CodeUtil.getStoryState().stage.state = 1;
            tileLink.tileCount = 0;
            tileLink.active = false;

            CodeUtil.notifyChange(tileLink);
            break;
        }

        default:
            break;
        }

        CodeUtil.detach(this);

    }


}
