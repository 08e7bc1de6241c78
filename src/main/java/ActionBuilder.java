/**
 * One-shot handler: on a tick it builds the screen chosen by kind under root, then unregisters
 * itself.
 */
public final class ActionBuilder extends InputHandler {

	public ManagerSprite root;

	public ManagerSprite overlay;

	public Screen current;

	public Screen previous;

	public short lastIndex;

	public int kind;

	public short index;

	public Text header;

	public int col;

	public Text body;

	public Text footer;

	public Text caption;

	public Text summary;

	public int count;

	public short depth;

	public Text right;

	public Text left;

	public short row;

	public short linkId;

	public short linkType;

	public int itemCount;

	public int duration;

	public int offset;

	public int entryCount;

	public short[ ] sizes = null;

	public boolean locked;

	/**
	 * -1 marks each numeric field as unset; sizes holds at most 10 ids for kind 8 unless replaced.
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
		header = new Text( '\0' );
		body = new Text( '\0' );
		footer = new Text( '\0' );
		caption = new Text( '\0' );
		summary = new Text( '\0' );
		right = new Text( '\0' );
		left = new Text( '\0' );
		sizes = new short[ 10 ];
	}

	/**
	 * While the renderer bank is blocked nothing happens and the handler stays registered, so the
	 * build waits for a later tick.
	 */
	public final void onTick( int elapsed, int delta ) {
		BaseScene scene = (BaseScene) current;
		if ( ! CodeUtil.getRenderer( ).bank.blocked ) {
			if ( ! locked ) {
				// only go on while the current scene is still among the open ones
				SoundPlayer soundPlayer = ( (GameData) CodeUtil.context.instance ).sound;
				int sceneKind = scene.getKind( );
				Screen match = null;
				boolean found;
				for ( int j = 0; ; ++j ) {
					if ( j >= soundPlayer.capacity ) {
						// Reaching the end still counts as found when any open slot has the same
						// kind, even if it is not this exact scene.
						found = match != null;
						break;
					}
					if ( soundPlayer.slots[ j ] != null && ! CodeUtil.isClosing( soundPlayer.slots[ j ] ) && soundPlayer.slots[ j ].getKind( ) == sceneKind && ( match = soundPlayer.slots[ j ] ) == scene ) {
						found = true;
						break;
					}
				} // for
				// Returning here skips removeHandler, so the build is tried again on the next
				// tick.
				if ( ! found )
					return;

			} // if
			// Kinds 1, 3, 7, 8, 10, 27 and 32 leave current null; previous always points at what
			// was built.
			switch ( kind ) {
				case 2: {
					short link = linkId;
					Text text = header;
					Text title = caption;
					CodeUtil.createLinked( link, linkType, this );
					InfoScreen info = (InfoScreen) CodeUtil.createScreen( 2, 425997, 0, ( (GameData) CodeUtil.context.instance ).sound );
					ManagerSprite parent = root;
					// The cursor widget goes inside the info frame, so the frame must exist once
					// createScreen returns.
					info.cursor2 = (CursorWidget) CodeUtil.createScreen( 34, 1114146, 0, ( (GameData) CodeUtil.context.instance ).sound );
					CodeUtil.addChild( parent, (Widget) info );
					CodeUtil.addChild( info.frame, (Widget) info.cursor2 );
					info.mode = 5;
					CursorWidget cursor = info.cursor2;
					CodeUtil.setCursorText( text, info.getTitleX( ), 1, cursor );
					Sprite label = info.label;
					// The caption is copied first so prepareText works on the copy, not on the
					// field.
					Text copy = new Text( title );
					CodeUtil.prepareText( copy );
					CodeUtil.setText( label, copy, info.getImage( 0 ), label.style, true, (short) 242 );
					CodeUtil.setPosition( (short) 48, (short) 31, label );
					CodeUtil.setVisible( false, (Widget) label );
					current = info;
					previous = info;
					CodeUtil.getRenderer( ).bank.status = 1;
					break;
				}
				case 3: {
					Text options = summary;
					Text title = caption;
					ChoiceScreen choice = (ChoiceScreen) CodeUtil.createScreen( 3, 327690, 0, ( (GameData) CodeUtil.context.instance ).sound );
					CodeUtil.addChild( root, (Widget) choice );
					short selfId = CodeUtil.readValue( (short) 0, (short) 2003, CodeUtil.getRenderer( ).owner );
					choice.mode = CodeUtil.resolveMode( selfId, CodeUtil.getRenderer( ) );
					choice.editable = true;
					choice.onTextSet( title );
					int start = 0;
					int option = 0;
					int end = 0;
					// the options are separated by '|'
					while ( end != -1 ) {
						// An empty summary still yields one option, because the loop body runs at
						// least once.
						if ( ( end = CodeUtil.indexOf( new Text( "|" ), start, options ) ) == -1 ) {
							CodeUtil.setOption( CodeUtil.substring( start, -1, options ), option++, choice );
						} else {
							CodeUtil.setOption( CodeUtil.substring( start, end - start, options ), option++, choice );
						}
						start = end + 1;
					}
					CodeUtil.attachScreen( selfId, 0, choice );
					current = null;
					previous = choice;
					CodeUtil.getRenderer( ).bank.status = 1;
					break;
				}
				case 1: {
					int total = count;
					Text footerText = footer;
					Text bodyText = body;
					Text title = caption;
					MessageScreen message = (MessageScreen) CodeUtil.createScreen( 1, 327690, 0, ( (GameData) CodeUtil.context.instance ).sound );
					CodeUtil.addChild( root, (Widget) message );
					short selfId = CodeUtil.readValue( (short) 0, (short) 2003, CodeUtil.getRenderer( ).owner );
					message.mode = CodeUtil.resolveMode( selfId, CodeUtil.getRenderer( ) );
					message.editable = true;
					message.onTextSet( title );
					CodeUtil.attachScreen( selfId, 0, message );
					CodeUtil.copyText( bodyText, message.bodyText );
					CodeUtil.copyText( footerText, message.footerText );
					CodeUtil.layoutTexts( message.bodyText, message.footerText, message );
					message.selection = 0;
					CodeUtil.configure( total, (short) 0, message );
					message.shown = true;
					current = null;
					previous = message;
					CodeUtil.getRenderer( ).bank.status = 1;
					break;
				}
				case 27: {
					Text options = summary;
					Text title = caption;
					MenuScreen menu = (MenuScreen) CodeUtil.createScreen( 27, 425997, 0, ( (GameData) CodeUtil.context.instance ).sound );
					ManagerSprite parent = root;
					menu.bank = CodeUtil.getRenderer( ).bank;
					CodeUtil.addChild( parent, (Widget) menu );
					menu.setCaption( title );
					CodeUtil.initMenu( menu );
					int end = 0;
					int start = 0;
					int items = 0;
					while ( end != -1 ) {
						items++;
						// The item list is grown to the new count before each item is added.
						CodeUtil.growTo( items, menu.itemList );
						end = CodeUtil.indexOf( new Text( "|" ), start, options );
						Text item = new Text( CodeUtil.substring( start, end - start, options ) );
						start = end + 1;
						CodeUtil.addItem( item, 52, menu );
					}
					current = null;
					previous = menu;
					CodeUtil.getRenderer( ).bank.status = 1;
					break;
				}
				case 4: {
					Text text = header;
					TextPage page;
					( page = (TextPage) CodeUtil.createScreen( 4, 425997, 0, ( (GameData) CodeUtil.context.instance ).sound ) ).open( root, text );
					current = page;
					previous = page;
					CodeUtil.getRenderer( ).bank.status = 1;
					break;
				}
				case 5: {
					Text text = header;
					TextPanel panel;
					( panel = (TextPanel) CodeUtil.createScreen( 5, 425997, 0, ( (GameData) CodeUtil.context.instance ).sound ) ).open( root, text );
					current = panel;
					previous = panel;
					CodeUtil.getRenderer( ).bank.status = 1;
					break;
				}
				case 9: {
					Text text = header;
					TextView view;
					( view = (TextView) CodeUtil.createScreen( 9, 425997, 0, ( (GameData) CodeUtil.context.instance ).sound ) ).open( root, text );
					current = view;
					previous = view;
					CodeUtil.getRenderer( ).bank.status = 1;
					break;
				}
				case 7: {
					short rowValue = row;
					Text leftText = left;
					Text rightText = right;
					Text title = caption;
					ConfirmScreen confirm = (ConfirmScreen) CodeUtil.createScreen( 7, 425997, 0, ( (GameData) CodeUtil.context.instance ).sound );
					CodeUtil.addChild( root, (Widget) confirm );
					confirm.mode = CodeUtil.resolveMode( CodeUtil.readValue( (short) 0, (short) 2003, CodeUtil.getRenderer( ).owner ), CodeUtil.getRenderer( ) );
					Sprite label = confirm.label;
					Text copy = new Text( title );
					CodeUtil.prepareText( copy );
					CodeUtil.setText( label, copy, confirm.getImage( 0 ), label.style, true, (short) 242 );
					CodeUtil.setPosition( (short) 48, (short) 31, label );
					confirm.rightText = null;
					confirm.rightText = new Text( rightText );
					confirm.leftText = null;
					confirm.leftText = new Text( leftText );
					confirm.row = rowValue;
					current = null;
					previous = confirm;
					BankState bank;
					// Bank mode is set before status becomes 1.
					CodeUtil.setBankMode( 0, 2, bank = CodeUtil.getRenderer( ).bank );
					bank.status = 1;
					break;
				}
				case 28: {
					Text title = caption;
					NoticeScreen notice = (NoticeScreen) CodeUtil.createScreen( 28, 425997, 0, ( (GameData) CodeUtil.context.instance ).sound );
					CodeUtil.addChild( root, (Widget) notice );
					Text copy = new Text( title );
					CodeUtil.prepareText( copy );
					CodeUtil.showText( copy, (Sprite) null );
					current = notice;
					previous = notice;
					CodeUtil.getRenderer( ).bank.status = 1;
					break;
				}
				case 8: {
					// entryCount must be set and no larger than sizes; the -1 default fails when
					// the arrays are sized.
					short[ ] ids = sizes;
					int total = entryCount;
					ListScreen list = (ListScreen) CodeUtil.createScreen( 8, 425997, 0, ( (GameData) CodeUtil.context.instance ).sound );
					CodeUtil.addChild( root, (Widget) list );
					ClassRef classRef = CodeUtil.loadResource( 1081377, (short) 19, 0, CodeUtil.getLoader( ) );
					Text title = (Text) CodeUtil.getEntry( 11, classRef.table );
					Sprite label = list.label;
					Widget labelWidget = label;
					ImageResource image = list.getImage( 0 );
					Text copy = new Text( title );
					CodeUtil.prepareText( copy );
					CodeUtil.setText( label, copy, image, labelWidget.style, true, (short) 288 );
					CodeUtil.setPosition( (short) 25, (short) 31, labelWidget );
					// The title is copied and laid out before the resource is released.
					CodeUtil.release( classRef );
					list.mode = CodeUtil.resolveMode( CodeUtil.readValue( (short) 0, (short) 2003, CodeUtil.getRenderer( ).owner ), CodeUtil.getRenderer( ) );
					list.itemCount = total;
					list.cells = null;
					list.cells = new ManagerSprite[ list.itemCount ];
					list.items = null;
					list.items = new ItemListScreen2[ list.itemCount ];
					for ( int j = 0; j < list.itemCount; ++j ) {
						ItemListScreen2[ ] items = list.items;
						short id = ids[ j ];
						// Cells are indexed by list.added and items by j; they line up only while
						// added starts at 0.
						list.cells[ list.added ] = new ManagerSprite( );
						ItemListScreen2 item;
						( item = (ItemListScreen2) CodeUtil.createScreen( 31, id, 0, ( (GameData) CodeUtil.context.instance ).sound ) ).selectable = true;
						CodeUtil.setState( 0, item );
						CodeUtil.addChild( list.cells[ list.added ], (Widget) item );
						CodeUtil.setVisible( true, item );
						CodeUtil.addChild( list.listRoot, (Widget) list.cells[ list.added ] );
						list.added++;
						items[ j ] = item;
					}
					current = null;
					previous = list;
					CodeUtil.getRenderer( ).bank.status = 1;
					break;
				}
				case 32: {
					LinkedScreen linked = CodeUtil.createLinked( linkId, linkType, this );
					current = null;
					previous = linked;
					if ( kind != 10 )
						CodeUtil.getRenderer( ).bank.status = 1;

					// Event 5 is posted after the linked screen is made.
					CodeUtil.postEvent( (byte) 5, -1, CodeUtil.getRenderer( ) );
					break;
				}
				case 10: {
					short level = depth;
					int total = count;
					Text title = caption;
					CounterScreen counter = (CounterScreen) CodeUtil.createScreen( 10, 327690, 0, ( (GameData) CodeUtil.context.instance ).sound );
					CodeUtil.addChild( root, (Widget) counter );
					short selfId = CodeUtil.readValue( (short) 0, (short) 2003, CodeUtil.getRenderer( ).owner );
					counter.mode = CodeUtil.resolveMode( selfId, CodeUtil.getRenderer( ) );
					counter.editable = true;
					counter.onTextSet( title );
					CodeUtil.attachScreen( selfId, 0, counter );
					CodeUtil.configure( total, level, counter );
					current = null;
					previous = counter;
					// Unlike most branches, this one leaves bank status alone and posts event 5
					// instead.
					CodeUtil.postEvent( (byte) 5, -1, CodeUtil.getRenderer( ) );
					break;
				}
				case 35: {
					// Both play branches clear current, previous, lastIndex and the lock, then
					// hand input to the renderer's shared link.
					int offsetValue = offset;
					int durationValue = duration;
					int items = itemCount;
					current = null;
					previous = null;
					lastIndex = -1;
					locked = false;
					ButtonLink link;
					// The link owner resource is loaded only the first time and reused afterwards.
					if ( ( link = CodeUtil.getRenderer( ).link ).owner == null )
						link.owner = CodeUtil.loadResource( 524304, (short) 19, 0, CodeUtil.getLoader( ) );

					link.mode = 1;
					link.view = (PlayScreen) CodeUtil.createScreen( 35, 557073, 0, ( (GameData) CodeUtil.context.instance ).sound );
					// A new view that reports state 5 is suspended before its fields are filled.
					if ( link.view.state == 5 )
						link.view.suspend( );

					link.speed = items;
					link.durationSec = durationValue;
					link.offset = offsetValue;
					link.step = items;
					// itemCount sizes this array, so the -1 default would throw.
					link.items = new TextEntry[ items ];
					CodeUtil.getRenderer( ).bank.status = 1;
					link.cursor = 0;
					link.enabled = false;
					CodeUtil.addHandler( (InputHandler) link );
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
					if ( ( link = CodeUtil.getRenderer( ).link ).owner == null )
						link.owner = CodeUtil.loadResource( 524304, (short) 19, 0, CodeUtil.getLoader( ) );

					link.mode = 1;
					link.view = (PlayScreen) CodeUtil.createScreen( 36, 589842, 0, ( (GameData) CodeUtil.context.instance ).sound );
					if ( link.view.state == 5 )
						link.view.suspend( );

					link.speed = items;
					link.durationSec = durationValue;
					link.offset = offsetValue;
					link.count = items;
					link.buttons = new Tile[ items ];
					CodeUtil.getRenderer( ).bank.status = 1;
					link.cursor = 0;
					link.enabled = false;
					CodeUtil.addHandler( (InputHandler) link );
					break;
				}
				case 0: {
					int column = col;
					Text text = header;
					short id = index;
					PanelView panel = (PanelView) CodeUtil.createScreen( 0, 327690, 0, ( (GameData) CodeUtil.context.instance ).sound );
					CodeUtil.addChild( root, (Widget) panel );
					ObjectState state = CodeUtil.getRenderer( );
					// The panel is editable only when index equals the value read for slot 0, key
					// 2003.
					boolean editable = ( id == CodeUtil.readValue( (short) 0, (short) 2003, state.owner ) );
					panel.cursor2 = (CursorWidget) CodeUtil.createScreen( 34, 1114146, 0, ( (GameData) CodeUtil.context.instance ).sound );
					CodeUtil.addChild( panel.frame, (Widget) panel.cursor2 );
					panel.mode = CodeUtil.resolveMode( id, state );
					panel.editable = editable;
					panel.onTextSet( CodeUtil.getTitle( id, state ) );
					if ( ! editable ) {
						// A selector is added only to read-only panels whose value under 4000 is
						// not -1.
						short last = CodeUtil.readValue( id, (short) 4000, CodeUtil.getRenderer( ).owner );
						short selected = CodeUtil.readValue( id, (short) 4002, CodeUtil.getRenderer( ).owner );
						if ( last != -1 ) {
							panel.selector = (LevelPanel) CodeUtil.createScreen( 33, 327690, 0, ( (GameData) CodeUtil.context.instance ).sound );
							boolean active = ( id == CodeUtil.readValue( (short) 0, (short) 4001, CodeUtil.getRenderer( ).owner ) );
							LevelPanel selector = panel.selector;
							selector.level = panel.mode;
							selector.lastState = last;
							selector.selected = selected;
							selector.active = active;
							CodeUtil.addChild( (ManagerSprite) panel, (Widget) panel.selector );
							CodeUtil.setSize( (short) 346, (short) 43, panel.selector );
							// The selector already holds the old 4002 value; 4002 is then
							// overwritten with last.
							CodeUtil.writeValue( id, (short) 4002, (short) last, CodeUtil.getRenderer( ).owner );
						}
					}
					CodeUtil.attachScreen( id, column, panel );
					CursorWidget cursor = panel.cursor2;
					CodeUtil.setCursorText( text, panel.getTitleX( ), 1, cursor );
					// lastIndex remembers which panel was built last.
					lastIndex = id;
					current = panel;
					previous = panel;
					CodeUtil.getRenderer( ).bank.status = 1;
					break;
				}
				default:
					break;
			}
			// Runs for every kind, unknown ones included, so each build happens once.
			CodeUtil.removeHandler( (InputHandler) this );
		}
	}

}
