public class PanelView extends ActionScreen {

	public short[ ] indices;

	public ActorGroup actors;

	public ItemListScreen2 list;

	public LevelPanel selector;

	public boolean editable;

	public PathSmoother theMenu;

	public PanelView( int id ) {
		super( id );
		CodeUtil.initScreen( id, 0, 0, this );
	}

	public boolean isReady2( ) {
		// With no list the selector is not consulted; with a list, the list and any selector must
		// both be ready.
		return super.isReady2( ) && ( ( this.list == null ) || ( this.list != null ) && ( this.list.isReady2( ) ) && ( selector == null || selector != null && selector.isReady2( ) ) );
	}

	public void markDone( ) {
		runPhase3( );
		super.markDone( );
	}

	public void close( ) {
		// Actors are torn down before the selector and before super.close.
		runPhase3( );
		list = null;
		if ( selector != null ) {
			LevelPanel panel;
			CodeUtil.removeEntry( ( panel = selector ).slot, panel );
			CodeUtil.dispose( panel.image );
			panel.image = null;
			CodeUtil.removeHandler( (InputHandler) panel );
			CodeUtil.removeHandler( (InputHandler) panel );
			panel.close( );
			selector = null;
		} // if
		editable = false;
		super.close( );
	}

	public void onTick( int elapsed, int delta ) {
		super.onTick( elapsed, delta );
		int phase;
		if ( ( phase = state ) == 1 ) {
			// The list appears once progress passes 182, the selector once it passes 318, the
			// default scroll limit.
			if ( progress > 182 && list != null && ! list.visible ) {
				CodeUtil.setVisible( true, list );
				CodeUtil.setState( 0, this );
			}
			if ( progress > 318 && selector != null && ! selector.visible ) {
				Widget frameWidget;
				short top = (short) ( ( frameWidget = frame ).posY + CodeUtil.metricOf( 1, getIconSprite( ) ) - 27 );
				CodeUtil.setSize( (short) 228, (short) 43, selector );
				LevelPanel panel = selector;
				int rightEdge = frameWidget.posX + frameWidget.width;
				short listWidth;
				if ( list == null )
					listWidth = 0;
				else
					listWidth = list.width;
				// Example: right edge 346 and list width 100 give x = 346 - 50 - 228 = 68.
				short x = (short) ( rightEdge - listWidth / 2 - 228 );
				EntryTable table = panel.resources.table;
				ImageResource image = CodeUtil.imageFor( panel.lastState, panel );
				short baseHeight = ( (ImageResource) CodeUtil.getEntry( 24, table ) ).metrics[ 3 ];
				short imageHeight = image.metrics[ 3 ];
				short margin = CodeUtil.metricOf( 0, image );
				short shift = 0;
				// center a taller state image against the base one
				if ( baseHeight < imageHeight )
					shift = (short) ( ( imageHeight - baseHeight ) / 2 + margin );
				// Example: image height 40 over base 30 with margin 2 raises the selector by 5 + 2
				// = 7.
				CodeUtil.setPosition( x, (short) ( top - shift ), panel );
				CodeUtil.setPhase( (byte) 0, selector );
				CodeUtil.setVisible( true, selector );
				return;
			}
		} else if ( phase == 3 && progress < 318 ) {
			// Once actors stop, and only with a list, the cleanup runs and state returns to 1.
			boolean running = actors != null && CodeUtil.isRunning( (InputHandler) actors );
			if ( ! running && list != null ) {
				this.runPhase3( );
				CodeUtil.setState( 1, this );
			}
		}
	}

	public ImageResource getIconSprite( ) {
		return (ImageResource) CodeUtil.getEntry( 2, this.resources.table );
	}

	public int getKind( ) {
		return 0;
	}

	public final int getScrollLimit( ) {
		int limit = 318;
		// The limit rises to 766 only in state 3 with a selector.
		if ( state == 3 && selector != null )
			limit = 766;
		return limit;
	}

	public void startLevel( ) {
		super.startLevel( );
		if ( selector != null )
			CodeUtil.setVisible( false, selector );
		if ( list != null )
			CodeUtil.setVisible( false, list );
	}

	public final void onBack( ) {
		CodeUtil.postEvent( (byte) 4, -1, CodeUtil.getRenderer( ) );
	}

	public void stopSound( ) {
	}

	public final void layoutTitle( ) {
		ImageResource icon = getIconSprite( );
		short x = 0;
		short lastWidth = 0;
		ManagerSprite bar = titleBar;
		CodeUtil.setPosition( getPadY( ), (short) 0, bar );
		// left cap, stretched middle, right cap
		for ( int i = 0; i < 3; ++i ) {
			Sprite piece = new Sprite( 0 );
			CodeUtil.setImage( icon, piece );
			CodeUtil.setPosition( x, (short) 0, piece );
			CodeUtil.setFrame( i, piece );
			if ( i == 1 ) {
				piece.stretched = true;
				// Middle width fills 346 less padding, left cap and edge; pad 0, cap 20, edge 20
				// give 306.
				CodeUtil.setSize( (short) ( 346 - 2 * getPadY( ) - lastWidth - CodeUtil.edgeOf( 2, icon ) ), piece.height, piece );
			} // if
			CodeUtil.addChild( bar, piece );
			lastWidth = piece.width;
			x = (short) ( piece.width + x );
		} // for
		// Bar height is the bottom of the third piece.
		CodeUtil.setSize( x, (short) ( CodeUtil.childAt( 2, bar ).height + CodeUtil.childAt( 2, bar ).posY ), bar );
	}

	public final ImageResource getTitleSprite( ) {
		return (ImageResource) CodeUtil.getEntry( 0, resources.table );
	}

	public short getPadX( ) {
		return 5;
	}

	public short getPadY( ) {
		return 0;
	}

	public short isReady( ) {
		return 30;
	}

	public final short getTitleX( ) {
		return 346;
	}

	public short measureWidth( ) {
		// Needs cursor2 and list to be non-null.
		return (short) ( ( this.getTitleY( ) + this.cursor2.posY + CodeUtil.extentOf( this.getImage( 2 ) ) - this.list.height ) );
	}

	public final void prepare( ) {
		if ( list != null ) {
			// The list is prepared and dropped before super.prepare.
			list.prepare( );
			list = null;
		}
		super.prepare( );
	}

	public void canExit( ) {
		super.canExit( );
		if ( actors != null ) {
			CodeUtil.removeHandler( (InputHandler) actors );
			ActorGroup group = actors;
			group.elapsed = 0;
			group.active = true;
		}
		if ( selector != null ) {
			LevelPanel panel = selector;
			int transition = -1;
			int target;
			// Target is selected, or lastState when selected is -1.
			if ( panel.selected != -1 ) {
				target = panel.selected;
			} else {
				target = panel.lastState;
			}
			int target2;
			if ( panel.selected != -1 ) {
				target2 = panel.selected;
			} else {
				target2 = panel.lastState;
			}
			boolean targetHigh = target2 >= 4;
			boolean currentHigh = panel.lastState >= 4;
			// pick the animation from the old and the new state
			if ( targetHigh != currentHigh ) {
				// 4 when old and new lie on different sides of 4; 2 when moving toward the 3/4
				// divide, 3 when moving away; equal states leave -1 and animate nothing.
				transition = 4;
			} else if ( target >= 4 && panel.lastState > target || target >= 0 && target < 4 && panel.lastState < target ) {
				transition = 2;
			} else if ( target >= 4 && panel.lastState < target || target >= 0 && target < 4 && panel.lastState > target ) {
				transition = 3;
			}
			int chosen = transition;
			if ( CodeUtil.compareState( panel ) == 1 ) {
				CodeUtil.play( 7, ( (GameData) CodeUtil.context.instance ).scene );
			} else if ( CodeUtil.compareState( panel ) == -1 ) {
				CodeUtil.play( 6, ( (GameData) CodeUtil.context.instance ).scene );
			}
			// Transition 2 only sets the phase; 3 and 4 refresh an active badge first, then
			// animate.
			if ( chosen == 2 ) {
				CodeUtil.setPhase( (byte) chosen, panel );
				return;
			}
			if ( chosen == 3 || chosen == 4 ) {
				if ( CodeUtil.isActive( panel.badge ) ) {
					panel.badge.value = CodeUtil.readSlot( panel.slot );
				}
				CodeUtil.startAnimation( (byte) chosen, panel );
			}
		}
	}

	public void isDone( ) {
		if ( selector != null ) {
			CodeUtil.startAnimation( (byte) 1, selector );
		}
		super.isDone( );
	}

	public void onTextSet( Text text ) {
		Sprite sprite = label;
		Text copy = new Text( text );
		CodeUtil.prepareText( copy );
		ImageResource image;
		// Text width is the image extent less a margin on each side; editable text uses style 2.
		short width = (short) ( CodeUtil.extentOf( image = getImage( 0 ) ) - 2 * CodeUtil.marginOf( image ) );
		CodeUtil.layoutText( sprite, copy, image, sprite.style, true, (byte) ( editable ? 2 : 0 ), (short) 296, width );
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

	public final int getHintId1( ) {
		// Mode 2 gives hints 18 and 15, any other mode 17 and 14.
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

	public final int getHintId2( ) {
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

	public void runPhase3( ) {
		// Clearing actors makes repeat calls from markDone, close and onTick do nothing.
		if ( actors != null ) {
			CodeUtil.removeHandler( (InputHandler) actors );
			ActorGroup group = actors;
			group.elapsed = 0;
			group.active = true;
			CodeUtil.removeGroup( actors );
			if ( indices != null )
				indices = null;
			if ( theMenu != null )
				theMenu = null;
			actors = null;
		}
	}

}
