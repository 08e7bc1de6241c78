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
		if ( ! Engine.getRenderer( ).bank.blocked ) {
			if ( ! locked ) {
				// only go on while the current scene is still among the open ones
				SoundPlayer soundPlayer = ( (GameData) Platform.gameHolder.instance ).sound;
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
					if ( soundPlayer.slots[ j ] != null && ! Engine.isClosing( soundPlayer.slots[ j ] ) && soundPlayer.slots[ j ].getKind( ) == sceneKind && ( match = soundPlayer.slots[ j ] ) == scene ) {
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
					Platform.createLinked( link, linkType, this );
					InfoScreen info = (InfoScreen) Engine.createScreen( 2, 425997, 0, ( (GameData) Platform.gameHolder.instance ).sound );
					ManagerSprite parent = root;
					// The cursor widget goes inside the info frame, so the frame must exist once
					// createScreen returns.
					info.cursor2 = (CursorWidget) Engine.createScreen( 34, 1114146, 0, ( (GameData) Platform.gameHolder.instance ).sound );
					Platform.addChild( parent, (Widget) info );
					Platform.addChild( info.frame, (Widget) info.cursor2 );
					info.mode = 5;
					CursorWidget cursor = info.cursor2;
					Platform.setCursorText( text, info.getTitleX( ), 1, cursor );
					Sprite label = info.label;
					// The caption is copied first so prepareText works on the copy, not on the
					// field.
					Text copy = new Text( title );
					Engine.prepareText( copy );
					Engine.setText( label, copy, info.getImage( 0 ), label.style, true, (short) 242 );
					Engine.setPosition( (short) 48, (short) 31, label );
					Engine.setVisible( false, (Widget) label );
					current = info;
					previous = info;
					Engine.getRenderer( ).bank.status = 1;
					break;
				}
				case 3: {
					Text options = summary;
					Text title = caption;
					ChoiceScreen choice = (ChoiceScreen) Engine.createScreen( 3, 327690, 0, ( (GameData) Platform.gameHolder.instance ).sound );
					Platform.addChild( root, (Widget) choice );
					short selfId = Platform.readValue( (short) 0, (short) 2003, Engine.getRenderer( ).owner );
					choice.mode = Engine.resolveMode( selfId, Engine.getRenderer( ) );
					choice.editable = true;
					choice.onTextSet( title );
					int start = 0;
					int option = 0;
					int end = 0;
					// the options are separated by '|'
					while ( end != -1 ) {
						// An empty summary still yields one option, because the loop body runs at
						// least once.
						if ( ( end = Platform.indexOf( new Text( "|" ), start, options ) ) == -1 ) {
							Platform.setOption( Engine.substring( start, -1, options ), option++, choice );
						} else {
							Platform.setOption( Engine.substring( start, end - start, options ), option++, choice );
						}
						start = end + 1;
					}
					Engine.attachScreen( selfId, 0, choice );
					current = null;
					previous = choice;
					Engine.getRenderer( ).bank.status = 1;
					break;
				}
				case 1: {
					int total = count;
					Text footerText = footer;
					Text bodyText = body;
					Text title = caption;
					MessageScreen message = (MessageScreen) Engine.createScreen( 1, 327690, 0, ( (GameData) Platform.gameHolder.instance ).sound );
					Platform.addChild( root, (Widget) message );
					short selfId = Platform.readValue( (short) 0, (short) 2003, Engine.getRenderer( ).owner );
					message.mode = Engine.resolveMode( selfId, Engine.getRenderer( ) );
					message.editable = true;
					message.onTextSet( title );
					Engine.attachScreen( selfId, 0, message );
					Engine.copyText( bodyText, message.bodyText );
					Engine.copyText( footerText, message.footerText );
					Platform.layoutTexts( message.bodyText, message.footerText, message );
					message.selection = 0;
					Platform.configure( total, (short) 0, message );
					message.shown = true;
					current = null;
					previous = message;
					Engine.getRenderer( ).bank.status = 1;
					break;
				}
				case 27: {
					Text options = summary;
					Text title = caption;
					MenuScreen menu = (MenuScreen) Engine.createScreen( 27, 425997, 0, ( (GameData) Platform.gameHolder.instance ).sound );
					ManagerSprite parent = root;
					menu.bank = Engine.getRenderer( ).bank;
					Platform.addChild( parent, (Widget) menu );
					menu.setCaption( title );
					Engine.initMenu( menu );
					int end = 0;
					int start = 0;
					int items = 0;
					while ( end != -1 ) {
						items++;
						// The item list is grown to the new count before each item is added.
						Engine.growTo( items, menu.itemList );
						end = Platform.indexOf( new Text( "|" ), start, options );
						Text item = new Text( Engine.substring( start, end - start, options ) );
						start = end + 1;
						Engine.addItem( item, 52, menu );
					}
					current = null;
					previous = menu;
					Engine.getRenderer( ).bank.status = 1;
					break;
				}
				case 4: {
					Text text = header;
					TextPage page;
					( page = (TextPage) Engine.createScreen( 4, 425997, 0, ( (GameData) Platform.gameHolder.instance ).sound ) ).open( root, text );
					current = page;
					previous = page;
					Engine.getRenderer( ).bank.status = 1;
					break;
				}
				case 5: {
					Text text = header;
					TextPanel panel;
					( panel = (TextPanel) Engine.createScreen( 5, 425997, 0, ( (GameData) Platform.gameHolder.instance ).sound ) ).open( root, text );
					current = panel;
					previous = panel;
					Engine.getRenderer( ).bank.status = 1;
					break;
				}
				case 9: {
					Text text = header;
					TextView view;
					( view = (TextView) Engine.createScreen( 9, 425997, 0, ( (GameData) Platform.gameHolder.instance ).sound ) ).open( root, text );
					current = view;
					previous = view;
					Engine.getRenderer( ).bank.status = 1;
					break;
				}
				case 7: {
					short rowValue = row;
					Text leftText = left;
					Text rightText = right;
					Text title = caption;
					ConfirmScreen confirm = (ConfirmScreen) Engine.createScreen( 7, 425997, 0, ( (GameData) Platform.gameHolder.instance ).sound );
					Platform.addChild( root, (Widget) confirm );
					confirm.mode = Engine.resolveMode( Platform.readValue( (short) 0, (short) 2003, Engine.getRenderer( ).owner ), Engine.getRenderer( ) );
					Sprite label = confirm.label;
					Text copy = new Text( title );
					Engine.prepareText( copy );
					Engine.setText( label, copy, confirm.getImage( 0 ), label.style, true, (short) 242 );
					Engine.setPosition( (short) 48, (short) 31, label );
					confirm.rightText = null;
					confirm.rightText = new Text( rightText );
					confirm.leftText = null;
					confirm.leftText = new Text( leftText );
					confirm.row = rowValue;
					current = null;
					previous = confirm;
					BankState bank;
					// Bank mode is set before status becomes 1.
					Engine.setBankMode( 0, 2, bank = Engine.getRenderer( ).bank );
					bank.status = 1;
					break;
				}
				case 28: {
					Text title = caption;
					NoticeScreen notice = (NoticeScreen) Engine.createScreen( 28, 425997, 0, ( (GameData) Platform.gameHolder.instance ).sound );
					Platform.addChild( root, (Widget) notice );
					Text copy = new Text( title );
					Engine.prepareText( copy );
					Platform.showText( copy, (Sprite) null );
					current = notice;
					previous = notice;
					Engine.getRenderer( ).bank.status = 1;
					break;
				}
				case 8: {
					// entryCount must be set and no larger than sizes; the -1 default fails when
					// the arrays are sized.
					short[ ] ids = sizes;
					int total = entryCount;
					ListScreen list = (ListScreen) Engine.createScreen( 8, 425997, 0, ( (GameData) Platform.gameHolder.instance ).sound );
					Platform.addChild( root, (Widget) list );
					ClassRef classRef = Engine.loadResource( 1081377, (short) 19, 0, Platform.getLoader( ) );
					Text title = (Text) Platform.getEntry( 11, classRef.table );
					Sprite label = list.label;
					Widget labelWidget = label;
					ImageResource image = list.getImage( 0 );
					Text copy = new Text( title );
					Engine.prepareText( copy );
					Engine.setText( label, copy, image, labelWidget.style, true, (short) 288 );
					Engine.setPosition( (short) 25, (short) 31, labelWidget );
					// The title is copied and laid out before the resource is released.
					Engine.release( classRef );
					list.mode = Engine.resolveMode( Platform.readValue( (short) 0, (short) 2003, Engine.getRenderer( ).owner ), Engine.getRenderer( ) );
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
						( item = (ItemListScreen2) Engine.createScreen( 31, id, 0, ( (GameData) Platform.gameHolder.instance ).sound ) ).selectable = true;
						Engine.setState( 0, item );
						Platform.addChild( list.cells[ list.added ], (Widget) item );
						Engine.setVisible( true, item );
						Platform.addChild( list.listRoot, (Widget) list.cells[ list.added ] );
						list.added++;
						items[ j ] = item;
					}
					current = null;
					previous = list;
					Engine.getRenderer( ).bank.status = 1;
					break;
				}
				case 32: {
					LinkedScreen linked = Platform.createLinked( linkId, linkType, this );
					current = null;
					previous = linked;
					if ( kind != 10 )
						Engine.getRenderer( ).bank.status = 1;

					// Event 5 is posted after the linked screen is made.
					Engine.postEvent( (byte) 5, -1, Engine.getRenderer( ) );
					break;
				}
				case 10: {
					short level = depth;
					int total = count;
					Text title = caption;
					CounterScreen counter = (CounterScreen) Engine.createScreen( 10, 327690, 0, ( (GameData) Platform.gameHolder.instance ).sound );
					Platform.addChild( root, (Widget) counter );
					short selfId = Platform.readValue( (short) 0, (short) 2003, Engine.getRenderer( ).owner );
					counter.mode = Engine.resolveMode( selfId, Engine.getRenderer( ) );
					counter.editable = true;
					counter.onTextSet( title );
					Engine.attachScreen( selfId, 0, counter );
					Platform.configure( total, level, counter );
					current = null;
					previous = counter;
					// Unlike most branches, this one leaves bank status alone and posts event 5
					// instead.
					Engine.postEvent( (byte) 5, -1, Engine.getRenderer( ) );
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
					if ( ( link = Engine.getRenderer( ).link ).owner == null )
						link.owner = Engine.loadResource( 524304, (short) 19, 0, Platform.getLoader( ) );

					link.mode = 1;
					link.view = (PlayScreen) Engine.createScreen( 35, 557073, 0, ( (GameData) Platform.gameHolder.instance ).sound );
					// A new view that reports state 5 is suspended before its fields are filled.
					if ( link.view.state == 5 )
						link.view.suspend( );

					link.speed = items;
					link.durationSec = durationValue;
					link.offset = offsetValue;
					link.step = items;
					// itemCount sizes this array, so the -1 default would throw.
					link.items = new TextEntry[ items ];
					Engine.getRenderer( ).bank.status = 1;
					link.cursor = 0;
					link.enabled = false;
					Engine.addHandler( (InputHandler) link );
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
					if ( ( link = Engine.getRenderer( ).link ).owner == null )
						link.owner = Engine.loadResource( 524304, (short) 19, 0, Platform.getLoader( ) );

					link.mode = 1;
					link.view = (PlayScreen) Engine.createScreen( 36, 589842, 0, ( (GameData) Platform.gameHolder.instance ).sound );
					if ( link.view.state == 5 )
						link.view.suspend( );

					link.speed = items;
					link.durationSec = durationValue;
					link.offset = offsetValue;
					link.count = items;
					link.buttons = new Tile[ items ];
					Engine.getRenderer( ).bank.status = 1;
					link.cursor = 0;
					link.enabled = false;
					Engine.addHandler( (InputHandler) link );
					break;
				}
				case 0: {
					int column = col;
					Text text = header;
					short id = index;
					PanelView panel = (PanelView) Engine.createScreen( 0, 327690, 0, ( (GameData) Platform.gameHolder.instance ).sound );
					Platform.addChild( root, (Widget) panel );
					ObjectState state = Engine.getRenderer( );
					// The panel is editable only when index equals the value read for slot 0, key
					// 2003.
					boolean editable = ( id == Platform.readValue( (short) 0, (short) 2003, state.owner ) );
					panel.cursor2 = (CursorWidget) Engine.createScreen( 34, 1114146, 0, ( (GameData) Platform.gameHolder.instance ).sound );
					Platform.addChild( panel.frame, (Widget) panel.cursor2 );
					panel.mode = Engine.resolveMode( id, state );
					panel.editable = editable;
					panel.onTextSet( Platform.getTitle( id, state ) );
					if ( ! editable ) {
						// A selector is added only to read-only panels whose value under 4000 is
						// not -1.
						short last = Platform.readValue( id, (short) 4000, Engine.getRenderer( ).owner );
						short selected = Platform.readValue( id, (short) 4002, Engine.getRenderer( ).owner );
						if ( last != -1 ) {
							panel.selector = (LevelPanel) Engine.createScreen( 33, 327690, 0, ( (GameData) Platform.gameHolder.instance ).sound );
							boolean active = ( id == Platform.readValue( (short) 0, (short) 4001, Engine.getRenderer( ).owner ) );
							LevelPanel selector = panel.selector;
							selector.level = panel.mode;
							selector.lastState = last;
							selector.selected = selected;
							selector.active = active;
							Platform.addChild( (ManagerSprite) panel, (Widget) panel.selector );
							Engine.setSize( (short) 346, (short) 43, panel.selector );
							// The selector already holds the old 4002 value; 4002 is then
							// overwritten with last.
							Engine.writeValue( id, (short) 4002, (short) last, Engine.getRenderer( ).owner );
						}
					}
					Engine.attachScreen( id, column, panel );
					CursorWidget cursor = panel.cursor2;
					Platform.setCursorText( text, panel.getTitleX( ), 1, cursor );
					// lastIndex remembers which panel was built last.
					lastIndex = id;
					current = panel;
					previous = panel;
					Engine.getRenderer( ).bank.status = 1;
					break;
				}
				default:
					break;
			}
			// Runs for every kind, unknown ones included, so each build happens once.
			Engine.removeHandler( (InputHandler) this );
		}
	}

}
