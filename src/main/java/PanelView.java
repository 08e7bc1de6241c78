/**
 * Panel screen with an optional list, level selector and actor group. While opening, onTick
 * reveals the list and then the selector as animTime grows; in phase 3 it waits for the actors to
 * stop before laying out again. onOpened picks the selector's animation and sound from its old and
 * target states. close, markDone and releaseActors tear down the actors and the selector. The
 * panel width is fixed at 346, and the scroll limit rises to 766 in phase 3 when a selector
 * exists.
 */
public class PanelView extends ActionScreen {

	public short[ ] indices;

	public ActorGroup actors;

	public ItemListScreen2 list;

	public LevelPanel selector;

	public boolean editable;

	public PathSmoother slidePath;

	public PanelView( int id ) {
		super( id );
		CodeUtil.setTaskField( id, 0, 0, this );
	}

	/**
	 * With list null the result depends only on super; the selector is checked only when list is
	 * non-null and loaded.
	 */
	public boolean isLoaded( ) {
		return super.isLoaded( ) && ( ( this.list == null ) || ( this.list != null ) && ( this.list.isLoaded( ) ) && ( selector == null || selector != null && selector.isLoaded( ) ) );
	}

	public void markDone( ) {
		releaseActors( );
		super.markDone( );
	}

	/**
	 * The selector's panel is released with its own mode and its scroll track cleared before the
	 * selector itself closes.
	 */
	public void close( ) {
		releaseActors( );
		list = null;
		if ( selector != null ) {
			LevelPanel panel;
			CodeUtil.releasePanel( ( panel = selector ).mode, panel );
			CodeUtil.clearGroup( panel.scrollTrack );
			panel.scrollTrack = null;
			CodeUtil.detach( panel );
			CodeUtil.detach( panel );
			panel.close( );
			selector = null;
		} // if
		editable = false;
		super.close( );
	}

	public void onTick( int elapsed, int delta ) {
		super.onTick( elapsed, delta );
		int phase;
		if ( ( phase = openState ) == 1 ) {
			// The list appears once animTime passes 182, the selector once it passes 318, the
			// default scroll limit.
			if ( animTime > 182 && list != null && ! list.visible ) {
				CodeUtil.setActive( true, list );
				CodeUtil.layoutPanelView( 0, this );
			}
			if ( animTime > 318 && selector != null && ! selector.visible ) {
				Drawable frameWidget;
				// top is the frame's y plus a short read from the icon image, less 27.
				short top = (short) ( ( frameWidget = screenBounds ).posY + CodeUtil.getShortAt( 1, getIconSprite( ) ) - 27 );
				CodeUtil.setSize( (short) 228, (short) 43, selector );
				LevelPanel panel = selector;
				int rightEdge = frameWidget.posX + frameWidget.width;
				short listWidth;
				if ( list == null )
					listWidth = 0;
				else
					listWidth = list.width;
				// For example, posX 0, width 346 and a list 100 wide give x = 346 - 50 - 228 = 68;
				// with no list x is 118.
				short x = (short) ( rightEdge - listWidth / 2 - 228 );
				SpriteFrame table = panel.entryRef.table;
				ImageResource image = CodeUtil.getPrimitiveType( panel.lastState, panel );
				short baseHeight = ( (ImageResource) CodeUtil.getResource( 24, table ) ).frames[ 3 ];
				short imageHeight = image.frames[ 3 ];
				short margin = CodeUtil.getShortAt( 0, image );
				short shift = 0;
				// center a taller state image against the base one
				if ( baseHeight < imageHeight )
					shift = (short) ( ( imageHeight - baseHeight ) / 2 + margin );
				CodeUtil.setPosition( x, (short) ( top - shift ), panel );
				CodeUtil.setupPanel( (byte) 0, selector );
				CodeUtil.setActive( true, selector );
				return;
			}
		} else if ( phase == 3 && animTime < 318 ) {
			// Once the actors have stopped, or were never made, they are released and the view is
			// laid out with 1, where phase 1 uses 0.
			boolean running = actors != null && CodeUtil.isRunning( actors );
			if ( ! running && list != null ) {
				this.releaseActors( );
				CodeUtil.layoutPanelView( 1, this );
			}
		}
	}

	public ImageResource getIconSprite( ) {
		return (ImageResource) CodeUtil.getResource( 2, this.entryRef.table );
	}

	public int getKind( ) {
		return 0;
	}

	public final int getScrollLimit( ) {
		int limit = 318;
		if ( openState == 3 && selector != null )
			limit = 766;
		return limit;
	}

	public void layoutContent( ) {
		super.layoutContent( );
		if ( selector != null )
			CodeUtil.setActive( false, selector );
		if ( list != null )
			CodeUtil.setActive( false, list );
	}

	public final void requestClose( ) {
		CodeUtil.processState( (byte) 4, -1, CodeUtil.getStoryState( ) );
	}

	public void postResult( ) {
	}

	/**
	 * Pieces from icon frames 0, 1 and 2 are laid side by side. The middle piece is stretched to
	 * 346 less twice the y padding, the first piece's width and frame value 2. For example,
	 * padding 0, a first piece 20 wide and frame value 20 give a middle 306 wide. The bar then
	 * takes the summed width, and its height from the bottom of the third piece.
	 */
	public final void layoutTitle( ) {
		ImageResource icon = getIconSprite( );
		short x = 0;
		short lastWidth = 0;
		ContainerSprite bar = titlePlate;
		CodeUtil.setPosition( getPadY( ), (short) 0, bar );
		// left cap, stretched middle, right cap
		for ( int i = 0; i < 3; ++i ) {
			Sprite piece = new Sprite( 0 );
			CodeUtil.setImage( icon, piece );
			CodeUtil.setPosition( x, (short) 0, piece );
			CodeUtil.setFrame( i, piece );
			if ( i == 1 ) {
				piece.flipX = true;
				CodeUtil.setSize( (short) ( 346 - 2 * getPadY( ) - lastWidth - CodeUtil.frameValue( 2, icon ) ), piece.height, piece );
			} // if
			CodeUtil.attach( bar, piece );
			lastWidth = piece.width;
			x = (short) ( piece.width + x );
		} // for
		CodeUtil.setSize( x, (short) ( CodeUtil.getChildAt( 2, bar ).height + CodeUtil.getChildAt( 2, bar ).posY ), bar );
	}

	public ImageResource getTitleSprite( ) {
		return (ImageResource) CodeUtil.getResource( 0, entryRef.table );
	}

	public short getPadX( ) {
		return 5;
	}

	public short getPadY( ) {
		return 0;
	}

	public short getContentTop( ) {
		return 30;
	}

	public final short getPanelWidth( ) {
		return 346;
	}

	public short measureWidth( ) {
		// Needs textClip and list to be non-null.
		return (short) ( ( this.getPanelY( ) + this.textClip.posY + CodeUtil.heightOf( this.getFont( 2 ) ) - this.list.height ) );
	}

	/**
	 * The list is hidden and dropped before super.prepare runs.
	 */
	public final void prepare( ) {
		if ( list != null ) {
			list.onHide( );
			list = null;
		}
		super.prepare( );
	}

	public void onOpened( ) {
		super.onOpened( );
		if ( actors != null ) {
			CodeUtil.detach( actors );
			ActorGroup group = actors;
			group.elapsed = 0;
			group.paused = true;
		}
		if ( selector != null ) {
			LevelPanel panel = selector;
			int transition = -1;
			int target;
			// The target is selected when set, else lastState, and states split at 4. Crossing the
			// split gives transition 4. Within one side, moving down in high states or up in low
			// ones gives 2, and the opposite gives 3. No change leaves -1, so nothing is applied.
			// For example, 2 to 5 gives 4, 6 to 5 gives 2, and 4 to 6 gives 3.
			if ( panel.selected != -1 ) {
				target = panel.selected;
			} else {
				target = panel.lastState;
			}
			boolean targetHigh = target >= 4;
			boolean currentHigh = panel.lastState >= 4;
			// pick the animation from the old and the new state
			if ( targetHigh != currentHigh ) {
				transition = 4;
			} else if ( target >= 4 && panel.lastState > target || target >= 0 && target < 4 && panel.lastState < target ) {
				transition = 2;
			} else if ( target >= 4 && panel.lastState < target || target >= 0 && target < 4 && panel.lastState > target ) {
				transition = 3;
			}
			// compareState 1 plays sound 7, -1 plays sound 6, and any other result plays none.
			if ( CodeUtil.compareState( panel ) == 1 ) {
				CodeUtil.playSoundEvent( 7, ( (GameScreen) CodeUtil.context.frame ).soundSession );
			} else if ( CodeUtil.compareState( panel ) == -1 ) {
				CodeUtil.playSoundEvent( 6, ( (GameScreen) CodeUtil.context.frame ).soundSession );
			}
			// Transition 2 goes through setupPanel. Transitions 3 and 4 first set a running scroll
			// track's elapsed from the panel's mode, then call applyMode.
			if ( transition == 2 ) {
				CodeUtil.setupPanel( (byte) transition, panel );
				return;
			}
			if ( transition == 3 || transition == 4 ) {
				if ( CodeUtil.isRunning( panel.scrollTrack ) ) {
					panel.scrollTrack.elapsed = CodeUtil.tableValue( panel.mode );
				}
				CodeUtil.applyMode( (byte) transition, panel );
			}
		}
	}

	public void startClosing( ) {
		// The selector gets mode 1 before the screen itself starts closing.
		if ( selector != null ) {
			CodeUtil.applyMode( (byte) 1, selector );
		}
		super.startClosing( );
	}

	public void onTextSet( ByteString text ) {
		Sprite sprite = titleSprite;
		ByteString copy = new ByteString( text );
		CodeUtil.transformBytes( copy );
		ImageResource image;
		// The width is the font height less twice its version value; editable panels pass 2 to
		// initSprite, others 0.
		short width = (short) ( CodeUtil.heightOf( image = getFont( 0 ) ) - 2 * CodeUtil.getVersion( image ) );
		CodeUtil.initSprite( sprite, copy, image, sprite.parent, true, (byte) ( editable ? 2 : 0 ), (short) 296, width );
		CodeUtil.setPosition( (short) 25, (short) 5, sprite );
	}

	public short getCursorX( ) {
		short width;
		if ( list == null ) {
			width = 0;
		} else {
			width = list.width;
		}
		return width;
	}

	public final boolean isCloseable( ) {
		return editable;
	}

	/**
	 * Mode 2 gives title 18 and hint 15; any other mode gives 17 and 14, the fixed values
	 * SimpleView returns.
	 */
	public final int getTitleDataId( ) {
		int hint;
		switch ( mode ) {
		case 2:
			hint = 18;
			break;
		default:
			hint = 17;
			break;
		} // switch
		return hint;
	}

	public final int getHintDataId( ) {
		int hint;
		switch ( mode ) {
		case 2:
			hint = 15;
			break;
		default:
			hint = 14;
			break;
		} // switch
		return hint;
	}

	/**
	 * Called from markDone, close and the phase 3 tick. It pauses the group at elapsed 0, clears
	 * it and drops indices and slidePath, and does nothing when actors is null.
	 */
	public void releaseActors( ) {
		if ( actors != null ) {
			CodeUtil.detach( actors );
			ActorGroup group = actors;
			group.elapsed = 0;
			group.paused = true;
			CodeUtil.clearGroup( actors );
			if ( indices != null )
				indices = null;
			if ( slidePath != null )
				slidePath = null;
			actors = null;
		}
	}

}
