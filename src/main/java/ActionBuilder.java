/**
 * Builds one screen element from the parameters held in its public fields. onTick runs only while
 * the story stage is not paused. It picks a case by kind, creates the element in the game screen's
 * pool, attaches it to root, fills it from the text and number fields, and records it in current
 * and previous. Most cases then set the stage state to 1. Unless locked is set, the build first
 * waits for the pool to hold a live element of the scene's kind. After any case the builder
 * detaches itself, so each set of fields is used once.
 */
public final class ActionBuilder extends InputHandler {

	/**
	 * Parent that built elements are attached to; cases 4, 5 and 9 pass it to the element's own
	 * setup instead.
	 */
	public ContainerSprite root;

	public ContainerSprite overlay;

	/**
	 * Holds the element built by cases 0, 2, 4, 5, 9 and 28. onTick casts it to BaseScene and
	 * reads its kind, so it must be non-null there whenever locked is false.
	 */
	public Element current;

	/**
	 * Most recently built element, kept even in the cases that leave current null.
	 */
	public Element previous;

	/**
	 * Id of the panel built by case 0; cases 35 and 36 reset it to -1.
	 */
	public short lastIndex;

	/**
	 * Selects the case in onTick; -1 or any unlisted value builds nothing but still detaches the
	 * builder.
	 */
	public int kind;

	/**
	 * Panel id for case 0, compared with store code (0, 2003) to decide whether the panel is
	 * editable.
	 */
	public short index;

	/**
	 * Cursor text in cases 0 and 2, and the setup text for cases 4, 5 and 9.
	 */
	public ByteString header;

	/**
	 * Column passed to layoutPanelItem in case 0.
	 */
	public int col;

	/**
	 * Assigned to the message's titleField in case 1.
	 */
	public ByteString body;

	/**
	 * Assigned to the message's bodyField in case 1.
	 */
	public ByteString footer;

	/**
	 * Title for cases 1, 2, 3, 7, 10, 27 and 28; case 8 reads its title from a resource instead.
	 */
	public ByteString caption;

	/**
	 * Options joined by '|' for cases 3 and 27.
	 */
	public ByteString summary;

	/**
	 * Total passed to configure in cases 1 and 10.
	 */
	public int count;

	/**
	 * Level passed to configure in case 10.
	 */
	public short depth;

	/**
	 * Becomes the text entry's valueText in case 7.
	 */
	public ByteString right;

	/**
	 * Becomes the text entry's nameText in case 7.
	 */
	public ByteString left;

	/**
	 * Becomes the text entry's panelId in case 7.
	 */
	public short row;

	/**
	 * With linkType, the arguments for createLinked in cases 2 and 32.
	 */
	public short linkId;

	public short linkType;

	/**
	 * Round count and goal in cases 35 and 36. It must be non-negative there, because it sizes the
	 * entries or tiles array.
	 */
	public int itemCount;

	/**
	 * With offset, the link's time limit and reward in cases 35 and 36.
	 */
	public int duration;

	public int offset;

	/**
	 * Column count for case 8. It must not exceed itemIds.length, which is 10 after construction.
	 */
	public int entryCount;

	public short[ ] itemIds = null;

	/**
	 * When true, onTick builds without checking the pool for the scene; cases 35 and 36 clear it.
	 */
	public boolean locked;

	/**
	 * Every numeric parameter starts at -1 and every text field at its own new ByteString, so a
	 * case that reads a field it was not given gets that default rather than null.
	 */
	public ActionBuilder( ) {
		lastIndex = -1;
		kind = -1;
		index = -1;
		col = -1;
		depth = -1;
		row = -1;
		linkId = -1;
		linkType = -1;
		itemCount = -1;
		duration = -1;
		offset = -1;
		entryCount = -1;
		header = new ByteString( '\0' );
		body = new ByteString( '\0' );
		footer = new ByteString( '\0' );
		caption = new ByteString( '\0' );
		summary = new ByteString( '\0' );
		right = new ByteString( '\0' );
		left = new ByteString( '\0' );
		itemIds = new short[ 10 ];
	}

	/**
	 * Runs at most one build per call and does nothing while the stage is paused. The builder
	 * stays attached until a case has actually run.
	 */
	public final void onTick( int elapsed, int delta ) {
		BaseScene scene = (BaseScene) current;
		if ( ! CodeUtil.getStoryState( ).stage.paused ) {
			if ( ! locked ) {
				// only go on while the current scene is still among the open ones
				ItemPool pool = ( (GameScreen) CodeUtil.context.frame ).elementPool;
				int sceneKind = scene.getKind( );
				Element match = null;
				boolean found;
				// match takes any live slot of the scene's kind, so found ends true whenever the
				// pool holds such an element, even if it is not the scene itself. For example,
				// slots [A of kind 3, null] with scene B of kind 3 set match to A; the loop then
				// reaches capacity and found is true.
				for ( int j = 0; ; ++j ) {
					if ( j >= pool.capacity ) {
						found = match != null;
						break;
					}
					if ( pool.slots[ j ] != null && ! CodeUtil.isDisposable( pool.slots[ j ] ) && pool.slots[ j ].getKind( ) == sceneKind && ( match = pool.slots[ j ] ) == scene ) {
						found = true;
						break;
					}
				} // for
				// Returning here skips the CodeUtil.detach at the end, so the build is tried again on the
				// next tick.
				if ( ! found )
					return;

			} // if
			// Kinds 1, 3, 7, 8, 10, 27 and 32 leave current null and previous at what was built; 35
			// and 36 clear both.
			switch ( kind ) {
				case 2: {
					short link = linkId;
					ByteString text = header;
					ByteString title = caption;
					// The linked element is created first, and its result is not kept here, unlike
					// case 32.
					CodeUtil.createLinked( link, linkType, this );
					StatusBar2 info = (StatusBar2) CodeUtil.createElement( 2, 425997, 0, 0, ( (GameScreen) CodeUtil.context.frame ).elementPool );
					ContainerSprite parent = root;
					// The cursor widget goes inside the info frame, so the frame must exist once
					// createElement returns.
					info.textClip = (ClipSource) CodeUtil.createElement( 34, 1114146, 0, 0, ( (GameScreen) CodeUtil.context.frame ).elementPool );
					CodeUtil.attach( parent, info );
					CodeUtil.attach( info.screenBounds, info.textClip );
					info.mode = 5;
					ClipSource cursor = info.textClip;
					CodeUtil.setCursorText( text, info.getPanelWidth( ), 1, cursor );
					Sprite label = info.titleSprite;
					// The caption is copied first so transformBytes works on the copy, not on the
					// field.
					ByteString copy = new ByteString( title );
					CodeUtil.transformBytes( copy );
					CodeUtil.drawTextClipped( label, copy, info.getFont( 0 ), label.parent, true, (short) 242 );
					CodeUtil.setPosition( (short) 48, (short) 31, label );
					// Case 7 draws its title the same way, but this label alone is left inactive.
					CodeUtil.setActive( false, label );
					current = info;
					previous = info;
					CodeUtil.getStoryState( ).stage.state = 1;
					break;
				}
				case 3: {
					ByteString options = summary;
					ByteString title = caption;
					ItemListScreen choice = (ItemListScreen) CodeUtil.createElement( 3, 327690, 0, 0, ( (GameScreen) CodeUtil.context.frame ).elementPool );
					CodeUtil.attach( root, choice );
					// selfId is store code (0, 2003); mode comes from countFor on it, as in cases
					// 1, 7, 8 and 10.
					short selfId = CodeUtil.getCode( (short) 0, (short) 2003, CodeUtil.getStoryState( ).store );
					choice.mode = CodeUtil.countFor( selfId, CodeUtil.getStoryState( ) );
					choice.editable = true;
					choice.onTextSet( title );
					int start = 0;
					int option = 0;
					int end = 0;
					// the options are separated by '|'
					while ( end != -1 ) {
						if ( ( end = CodeUtil.indexOf( new ByteString( "|" ), start, options ) ) == -1 ) {
							CodeUtil.setOption( CodeUtil.substringBytes( start, -1, options ), option++, choice );
						} else {
							CodeUtil.setOption( CodeUtil.substringBytes( start, end - start, options ), option++, choice );
						}
						start = end + 1;
					}
					CodeUtil.layoutPanelItem( selfId, 0, choice );
					current = null;
					previous = choice;
					CodeUtil.getStoryState( ).stage.state = 1;
					break;
				}
				case 1: {
					int total = count;
					ByteString footerText = footer;
					ByteString bodyText = body;
					ByteString title = caption;
					DetailScreen message = (DetailScreen) CodeUtil.createElement( 1, 327690, 0, 0, ( (GameScreen) CodeUtil.context.frame ).elementPool );
					CodeUtil.attach( root, message );
					short selfId = CodeUtil.getCode( (short) 0, (short) 2003, CodeUtil.getStoryState( ).store );
					message.mode = CodeUtil.countFor( selfId, CodeUtil.getStoryState( ) );
					message.editable = true;
					message.onTextSet( title );
					CodeUtil.layoutPanelItem( selfId, 0, message );
					// Body text goes into titleField and footer text into bodyField before
					// layoutTexts runs on both.
					CodeUtil.assignText( bodyText, message.titleField );
					CodeUtil.assignText( footerText, message.bodyField );
					CodeUtil.layoutTexts( message.titleField, message.bodyField, message );
					message.selectedRow = 0;
					// Row 0 is selected and configure gets count with level 0; case 10 passes
					// depth as the level instead.
					CodeUtil.configure( total, (short) 0, message );
					message.showing = true;
					current = null;
					previous = message;
					TutorialStage stage;
					// As the text entry's: the right soft key is the box's done command (2).
					CodeUtil.setValue( 0, 2, ( stage = CodeUtil.getStoryState( ).stage ).rightKey );
					stage.state = 1;
					break;
				}
				case 27: {
					ByteString options = summary;
					ByteString title = caption;
					MenuScreen3 menu = (MenuScreen3) CodeUtil.createElement( 27, 425997, 0, 0, ( (GameScreen) CodeUtil.context.frame ).elementPool );
					ContainerSprite parent = root;
					menu.resultStage = CodeUtil.getStoryState( ).stage;
					CodeUtil.attach( parent, menu );
					menu.onTextSet( title );
					CodeUtil.clearList( menu );
					int end = 0;
					int start = 0;
					int items = 0;
					// Each pass grows the dialog to the new item count before adding that item's
					// panel, so the dialog's size tracks the panels added. Each piece is wrapped
					// in its own new ByteString.
					while ( end != -1 ) {
						items++;
						CodeUtil.resizeItems( items, menu.dialog );
						end = CodeUtil.indexOf( new ByteString( "|" ), start, options );
						ByteString item = new ByteString( CodeUtil.substringBytes( start, end - start, options ) );
						start = end + 1;
						CodeUtil.createDialogPanel( item, 52, menu );
					}
					current = null;
					previous = menu;
					CodeUtil.getStoryState( ).stage.state = 1;
					break;
				}
				case 4: {
					// Cases 4, 5 and 9 differ only in element kind and type. Each passes root and
					// header to the element's setup and keeps the element in current and previous.
					ByteString text = header;
					CounterTile page;
					( page = (CounterTile) CodeUtil.createElement( 4, 425997, 0, 0, ( (GameScreen) CodeUtil.context.frame ).elementPool ) ).setup( root, text );
					current = page;
					previous = page;
					CodeUtil.getStoryState( ).stage.state = 1;
					break;
				}
				case 5: {
					ByteString text = header;
					Marker panel;
					( panel = (Marker) CodeUtil.createElement( 5, 425997, 0, 0, ( (GameScreen) CodeUtil.context.frame ).elementPool ) ).setup( root, text );
					current = panel;
					previous = panel;
					CodeUtil.getStoryState( ).stage.state = 1;
					break;
				}
				case 9: {
					ByteString text = header;
					ActionButton view;
					( view = (ActionButton) CodeUtil.createElement( 9, 425997, 0, 0, ( (GameScreen) CodeUtil.context.frame ).elementPool ) ).setup( root, text );
					current = view;
					previous = view;
					CodeUtil.getStoryState( ).stage.state = 1;
					break;
				}
				case 7: {
					short rowValue = row;
					ByteString leftText = left;
					ByteString rightText = right;
					ByteString title = caption;
					TextEntryScreen textEntry = (TextEntryScreen) CodeUtil.createElement( 7, 425997, 0, 0, ( (GameScreen) CodeUtil.context.frame ).elementPool );
					CodeUtil.attach( root, textEntry );
					textEntry.mode = CodeUtil.countFor( CodeUtil.getCode( (short) 0, (short) 2003, CodeUtil.getStoryState( ).store ), CodeUtil.getStoryState( ) );
					Sprite label = textEntry.titleSprite;
					ByteString copy = new ByteString( title );
					CodeUtil.transformBytes( copy );
					CodeUtil.drawTextClipped( label, copy, textEntry.getFont( 0 ), label.parent, true, (short) 242 );
					CodeUtil.setPosition( (short) 48, (short) 31, label );
					textEntry.valueText = null;
					textEntry.valueText = new ByteString( rightText );
					textEntry.nameText = null;
					textEntry.nameText = new ByteString( leftText );
					textEntry.panelId = rowValue;
					current = null;
					previous = textEntry;
					TutorialStage bank;
					// The right soft key is set before state becomes 1.
					CodeUtil.setValue( 0, 2, ( bank = CodeUtil.getStoryState( ).stage ).rightKey );
					bank.state = 1;
					break;
				}
				case 28: {
					ByteString title = caption;
					NoticeScreen notice = (NoticeScreen) CodeUtil.createElement( 28, 425997, 0, 0, ( (GameScreen) CodeUtil.context.frame ).elementPool );
					CodeUtil.attach( root, notice );
					ByteString copy = new ByteString( title );
					CodeUtil.transformBytes( copy );
					CodeUtil.drawTextClipped( notice.lines, copy, notice.getFont( 0 ), notice.lines.parent, true, (short) 288 );
					current = notice;
					previous = notice;
					CodeUtil.getStoryState( ).stage.state = 1;
					break;
				}
				case 8: {
					short[ ] ids = itemIds;
					int total = entryCount;
					CardStack list = (CardStack) CodeUtil.createElement( 8, 425997, 0, 0, ( (GameScreen) CodeUtil.context.frame ).elementPool );
					CodeUtil.attach( root, list );
					// The title is resource 11 of a loaded node; the handle is released only after
					// the text has been drawn from it.
					ClassRef classRef = CodeUtil.loadNode( 1081377, (short) 19, 0, CodeUtil.getLibrary( ) );
					ByteString title = (ByteString) CodeUtil.getResource( 11, classRef.table );
					Sprite label = list.titleSprite;
					Drawable labelWidget = label;
					ImageResource image = list.getFont( 0 );
					ByteString copy = new ByteString( title );
					CodeUtil.transformBytes( copy );
					CodeUtil.drawTextClipped( label, copy, image, labelWidget.parent, true, (short) 288 );
					CodeUtil.setPosition( (short) 25, (short) 31, labelWidget );
					CodeUtil.releaseHandle( classRef );
					list.mode = CodeUtil.countFor( CodeUtil.getCode( (short) 0, (short) 2003, CodeUtil.getStoryState( ).store ), CodeUtil.getStoryState( ) );
					// Both arrays are replaced with new ones of entryCount length, and itemIds
					// must hold at least that many ids.
					list.columnCount = total;
					list.slots = null;
					list.slots = new ContainerSprite[ list.columnCount ];
					list.stacks = null;
					list.stacks = new ItemListScreen2[ list.columnCount ];
					for ( int j = 0; j < list.columnCount; ++j ) {
						ItemListScreen2[ ] items = list.stacks;
						short id = ids[ j ];
						// Cells are indexed by list.slotCount and items by j; they line up only while
						// list.slotCount starts at 0.
						list.slots[ list.slotCount ] = new ContainerSprite( );
						ItemListScreen2 item;
						( item = (ItemListScreen2) CodeUtil.createElement( 31, id, 0, 0, ( (GameScreen) CodeUtil.context.frame ).elementPool ) ).dirty = true;
						CodeUtil.applyStyle( 0, item );
						CodeUtil.attach( list.slots[ list.slotCount ], item );
						CodeUtil.setActive( true, item );
						CodeUtil.attach( list.strip, list.slots[ list.slotCount ] );
						list.slotCount++;
						items[ j ] = item;
					}
					current = null;
					previous = list;
					CodeUtil.getStoryState( ).stage.state = 1;
					break;
				}
				case 32: {
					// Unlike case 2, the linked element is kept, as previous.
					SplitScreen linked = CodeUtil.createLinked( linkId, linkType, this );
					current = null;
					previous = linked;
					if ( kind != 10 )
						CodeUtil.getStoryState( ).stage.state = 1;

					// processState with 5 runs here and in case 10, and case 10 never sets the
					// stage state to 1 itself.
					CodeUtil.processState( (byte) 5, -1, CodeUtil.getStoryState( ) );
					break;
				}
				case 10: {
					short level = depth;
					int total = count;
					ByteString title = caption;
					Toggle counter = (Toggle) CodeUtil.createElement( 10, 327690, 0, 0, ( (GameScreen) CodeUtil.context.frame ).elementPool );
					CodeUtil.attach( root, counter );
					short selfId = CodeUtil.getCode( (short) 0, (short) 2003, CodeUtil.getStoryState( ).store );
					counter.mode = CodeUtil.countFor( selfId, CodeUtil.getStoryState( ) );
					counter.editable = true;
					counter.onTextSet( title );
					CodeUtil.layoutPanelItem( selfId, 0, counter );
					CodeUtil.configure( total, level, counter );
					current = null;
					previous = counter;
					CodeUtil.processState( (byte) 5, -1, CodeUtil.getStoryState( ) );
					break;
				}
				case 35: {
					// The parameters are read into locals before current, previous, lastIndex and
					// locked are reset. Cases 35 and 36 share every step except the element kind
					// and number, and whether entries or tiles are allocated.
					int offsetValue = offset;
					int durationValue = duration;
					int items = itemCount;
					current = null;
					previous = null;
					lastIndex = -1;
					locked = false;
					ButtonLink link;
					// ownerRef is loaded only when absent, so later builds of kind 35 or 36 reuse
					// it.
					if ( ( link = CodeUtil.getStoryState( ).link ).ownerRef == null )
						link.ownerRef = CodeUtil.loadNode( 524304, (short) 19, 0, CodeUtil.getLibrary( ) );

					link.state = 1;
					link.playScreen = (PlayScreen) CodeUtil.createElement( 35, 557073, 0, 0, ( (GameScreen) CodeUtil.context.frame ).elementPool );
					// A play screen that comes back in state 5 has onLoaded called at once.
					if ( link.playScreen.state == 5 )
						link.playScreen.onLoaded( );

					// roundCount and goal both take itemCount; for example, itemCount 3 gives a
					// three-slot entries array with entryCount reset to 0.
					link.roundCount = items;
					link.timeLimit = durationValue;
					link.reward = offsetValue;
					link.goal = items;
					link.entries = new TextEntry[ items ];
					CodeUtil.getStoryState( ).stage.state = 1;
					link.entryCount = 0;
					link.active = false;
					CodeUtil.notifyChange( link );
					break;
				}
				case 36: {
					int offsetValue = offset;
					int durationValue = duration;
					int items = itemCount;
					current = null;
					previous = null;
					lastIndex = -1;
					locked = false;
					ButtonLink link;
					if ( ( link = CodeUtil.getStoryState( ).link ).ownerRef == null )
						link.ownerRef = CodeUtil.loadNode( 524304, (short) 19, 0, CodeUtil.getLibrary( ) );

					link.state = 1;
					link.playScreen = (PlayScreen) CodeUtil.createElement( 36, 589842, 0, 0, ( (GameScreen) CodeUtil.context.frame ).elementPool );
					if ( link.playScreen.state == 5 )
						link.playScreen.onLoaded( );

					link.roundCount = items;
					link.timeLimit = durationValue;
					link.reward = offsetValue;
					link.goal = items;
					// As in kind 35, except that tiles is allocated and tileCount reset.
					link.tiles = new Tile[ items ];
					CodeUtil.getStoryState( ).stage.state = 1;
					link.tileCount = 0;
					link.active = false;
					CodeUtil.notifyChange( link );
					break;
				}
				case 0: {
					int column = col;
					ByteString text = header;
					short id = index;
					PanelView panel = (PanelView) CodeUtil.createElement( 0, 327690, 0, 0, ( (GameScreen) CodeUtil.context.frame ).elementPool );
					CodeUtil.attach( root, panel );
					ObjectState state = CodeUtil.getStoryState( );
					// The panel is editable only when its id equals store code (0, 2003), the same
					// code other cases use as selfId.
					boolean editable = ( id == CodeUtil.getCode( (short) 0, (short) 2003, state.store ) );
					panel.textClip = (ClipSource) CodeUtil.createElement( 34, 1114146, 0, 0, ( (GameScreen) CodeUtil.context.frame ).elementPool );
					CodeUtil.attach( panel.screenBounds, panel.textClip );
					panel.mode = CodeUtil.countFor( id, state );
					panel.editable = editable;
					panel.onTextSet( CodeUtil.copyRegion( id, (short) 4004, state.store ) );
					if ( ! editable ) {
						// Non-editable panels read codes 4000 and 4002 for their id, and a
						// selector is built only when 4000 is not -1.
						short last = CodeUtil.getCode( id, (short) 4000, CodeUtil.getStoryState( ).store );
						short selected = CodeUtil.getCode( id, (short) 4002, CodeUtil.getStoryState( ).store );
						if ( last != -1 ) {
							panel.selector = (LevelPanel) CodeUtil.createElement( 33, 327690, 0, 0, ( (GameScreen) CodeUtil.context.frame ).elementPool );
							// The selector is active only when the id also matches store code (0,
							// 4001).
							boolean active = ( id == CodeUtil.getCode( (short) 0, (short) 4001, CodeUtil.getStoryState( ).store ) );
							LevelPanel selector = panel.selector;
							selector.phase = panel.mode;
							selector.lastState = last;
							selector.selected = selected;
							selector.active = active;
							CodeUtil.attach( panel, panel.selector );
							CodeUtil.setSize( (short) 346, (short) 43, panel.selector );
							// Writing last into 4002 makes the next build for this id read
							// selected equal to last. For example, last 5 with selected 3 gives 3
							// to this selector and 5 next time.
							CodeUtil.putCode( id, (short) 4002, last, CodeUtil.getStoryState( ).store );
						}
					}
					CodeUtil.layoutPanelItem( id, column, panel );
					ClipSource cursor = panel.textClip;
					CodeUtil.setCursorText( text, panel.getPanelWidth( ), 1, cursor );
					// Case 0 is the only case that records an id in lastIndex.
					lastIndex = id;
					current = panel;
					previous = panel;
					CodeUtil.getStoryState( ).stage.state = 1;
					break;
				}
				default:
					break;
			}
			// Reached after every case, including default; only the early return for a missing
			// scene keeps the builder for another tick.
			CodeUtil.detach( this );
		}
	}

	public boolean dirty;
}
