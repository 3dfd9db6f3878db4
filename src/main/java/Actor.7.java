import javax.microedition.lcdui.Graphics;

/**
 * A unit on the map; most of its state is kept in {@link #stats}.
 */
public final class Actor implements GameConstants
{
	private static final int UNIT_SOLDIER	= 3;

	public static int[] values;
	public static short[][][] frameSets;
	public static int[][] tables;
	public static int counter;

	public int actionType;
	public int facing;
	public int posX;
	public int posY;
	public int width;
	public int height;
	public int depth;
	public int state;
	private int role;
	public Actor target;
	public int id;
	public AnimatedSprite bodySprite;
	public AnimatedSprite headSprite;
	private AnimatedSprite spr_menu;
	private Point waypoint;
	public int[] stats;
	public boolean active;
	public Point[][] bounds;
	public byte[] flags;
	public int frameBase;
	public Effect effects;

	// actor positions
	private static int bottomMargin = ( Screen.width >> 2 ) - 20;

	// rebuild the team's point list along the path, starting from the zone's segment
	private void buildPath( SplinePath dstPath )
	{
		PointList plist = World.pathLists[ stats[ 7 ] ];
		plist.count = 0;

		Point ob = null;
		Point a, b;

		int cnt = plist.count;
		int cap = plist.capacity;
		int dist = -2;
		int ii = findZone( stats[ 66 ] );
		ii = ii != 0 ? ii : 2;
		a = dstPath.points.points[ 0 ];
		b = dstPath.points.points[ 2 ];

		if( stats[ 53 ] > 0 )
		{
			// A zone index of 0 falls back to 2. The points are then laid out from a start shifted
			// back along the a-to-b direction, and each one advances by the running stackMetrics
			// offset.
			Point newOrigin = Point.along( a, a.x - b.x, a.y - b.y, World.stackMetrics[ ii ] - 2 );
			b = newOrigin;
			for( ; ii < World.stackMetrics.length; ii++ )
			{
				// Existing pooled points are reused while the list has capacity, and new ones are
				// allocated only beyond it.
				if( cnt < cap )
					ob = plist.points[ cnt++ ];

				if( ob != null )
					ob = Point.alongInto( a, a.x - b.x, a.y - b.y, World.stackMetrics[ ii ] + dist, ob );
				else
					ob = Point.along( a, a.x - b.x, a.y - b.y, World.stackMetrics[ ii ] + dist );

				dist += World.stackMetrics[ ii ] - 2;
				plist.add( ob );
			}
		}
	}

	private void orderByDistance( boolean sort )
	{
		Queue q = World.queues[ stats[ 7 ] ];
		// Zero or one actor is already in order.
		if( q.size <= 1 )
			return;
		q.rewind();

		Actor a;
		while( ( a = q.next() ) != null )
			a.stats[ 38 ] = Point.distance( stats[ 2 ], stats[ 3 ], a.stats[ 3 ], a.stats[ 4 ] );

		// sort in ascending order
		q.rewind();

		// Each pass scans from position i for the smallest stats[38] and moves that actor to the
		// end of the queue. The distances are filled in first, so every comparison uses the same
		// snapshot.
		for( int i = 0; i < q.size; i++ )
		{
			a = q.get( i, false );
			int jj = 0;
			int oo = 0;
			int compare = a.stats[ 38 ];
			while( ( a = q.next() ) != null )
			{
				jj++;
				if( a.stats[ 38 ] < compare )
				{
					compare = a.stats[ 38 ];
					oo = jj;
				}
			}
			// move the nearest remaining actor to the end of the queue
			a = q.get( i + oo, false );
			q.removeCurrent();
			q.rewind();
			q.add( a );
		}

		q.rewind();
	}

	private void releaseGroup( boolean killCreature )
	{
		Queue q = World.queues[ stats[ 7 ] ];
		if( q.size == 0 )
			return;
		q.rewind();
		Actor a = q.next();
		Actor first = a;
		Queue groupQ = World.groupQueues[ first.stats[ 21 ] ];

		groupQ.rewind();
		// The group entry is dropped only when this actor is the group's sole member.
		if( groupQ.size == 1 && id == groupQ.next().id )
		{
			groupQ.removeCurrent();

			first.stats[ 2 ] = 0;
			first.setMode( 1 );
		}

		while( ( a = q.next() ) != null )
		{
			a.setBlink( false, 0 );
			a.setMode( 1 );
		}

		// The queue is kept only for a live pairing, where stats[0] is 31744 and stats[84] is 1,
		// unless a kill is requested.
		if( killCreature || stats[ 0 ] != 31744 || stats[ 84 ] != 1 )
			q.clear();
	}

	// heading updates so that the actor heads in the correct direction
	private void setHeading( int startx, int starty, int endx, int endy )
	{
		stats[ 28 ] = startx;
		stats[ 29 ] = starty;
		stats[ 77 ] = startx;
		stats[ 78 ] = starty;

		// A zero-length segment returns early with stats[69] at 0, so nothing moves.
		stats[ 60 ] = endy - starty;
		stats[ 61 ] = startx - endx;

		if( stats[ 60 ] == 0 && stats[ 61 ] == 0 )
		{
			stats[ 69 ] = 0;
			return;
		}

		// The squared length is shifted left 10 bits before the square root, so dividing the
		// 10-bit fixed-point parts by it gives a unit vector in the same fixed-point scale. The
		// two parts are the start-to-end vector turned a quarter turn, not the plain difference.
		int vec = Point.sqrt( ( stats[ 60 ] * stats[ 60 ] ) + ( stats[ 61 ] * stats[ 61 ] ) << 10 );
		// A zero root would make the divisions below fail, so it is raised to 1.
		vec = vec != 0 ? vec : 1;
		stats[ 60 ] = Point.divFixed( stats[ 60 ] << 10, vec );
		stats[ 61 ] = Point.divFixed( stats[ 61 ] << 10, vec );

		stats[ 69 ] = 1;

		// Normalising can still round both parts to zero when the vector is very short, so the
		// moving flag is checked again after the divisions.
		if( stats[ 60 ] == 0 && stats[ 61 ] == 0 )
			stats[ 69 ] = 0;
	}

	private void activate( boolean directive )
	{
		releaseGroup( true );
		stats[ 72 ] = 1;

		if( directive )
		{
			advanceCounter();

			applyOrder( 0 );

			if( stats[ 0 ] == 31744 && stats[ 84 ] == 1 && World.canPair( World.partners[ stats[ 7 ] ], this ) )
				setPath( waypoint, false );
		}

		setState( 8 );

		World.playSound( 29, 0 );
	}

	public final void beginAction()
	{
		if( isAlive() )
		{
			stats[ 84 ] = 1;
			stats[ 80 ] = 0;
			initSprite( spr_menu, 2048, stats[ 1 ], false, true, true );

			World.playSound( 43, 0 );
		}
	}

	private boolean isAlive()
	{
		if( stats[ 0 ] != 37888 )
			return true;
		return false;
	}

	// charge grows only while no action is running, capped at 1024
	private void accumulateCharge( int amount )
	{
		if( isAlive() && stats[ 84 ] == 0 )
		{
			// The charge is capped at 1024 and grows only while no action runs (stats[84] is 0).
			stats[ 85 ] += stats[ 81 ] * amount;
			if( stats[ 85 ] > 1024 )
				stats[ 85 ] = 1024;
		}
	}

	private void clearFocus()
	{
		if( World.focus != null && World.focus.id == id )
			World.focus = null;
	}

	// swap the places of this actor's target and the given actor
	private void swapWith( Actor actor )
	{
		int tx = target.posX;
		int ty = target.posY;
		Actor partner = target;
		int nx = actor.posX;
		int ny = actor.posY;

		World.unlink( partner );
		Constants.detach( partner );
		// The bounds are shifted by the difference between the new and old position, so posX and
		// posY must still hold the old values here. They are updated only afterwards.
		Point.shift( partner.bounds[ partner.frameBase ], nx - partner.posX, ny - partner.posY, 1 );
		Point.shift( partner.bounds[ 1 ], nx - partner.posX, ny - partner.posY, 1 );
		partner.posX = nx;
		partner.posY = ny;
		Constants.attach( partner );
		partner.stats[ 1 ] = partner.posX + ( partner.width >> 1 );
		partner.stats[ 2 ] = partner.posY + ( partner.height >> 1 );
		World.link( partner );

		World.moveActor( actor, tx, ty );

		actor.effects.stop();
		World.spawnEffect( actor.effects, 0, actor.stats[ 3 ], actor.stats[ 4 ], actor.stats[ 0 ] );

		Constants.detach( actor );
		int mx = tx - actor.posX;
		int my = ty - actor.posY;
		// Every bounds set of the other actor is shifted, not just the current frame.
		for( int i = actor.bounds.length - 1; i >= 0; i-- )
			Point.shift( actor.bounds[ i ], mx, my, 1 );

		actor.posX = tx;
		actor.posY = ty;
		Constants.attach( actor );
		// The centre is recomputed from the new position, and the copy in stats[6] and stats[7] is
		// reset to it.
		actor.stats[ 3 ] = actor.posX + ( actor.width >> 1 );
		actor.stats[ 4 ] = actor.posY + ( actor.height >> 1 );
		actor.stats[ 6 ] = actor.stats[ 3 ];
		actor.stats[ 7 ] = actor.stats[ 4 ];
		actor.stats[ 58 ] = actor.posY + actor.height - ( AnimatedSprite.getFrameHeight( 1109, 0 ) >> 1 );

		initSprite( actor.bodySprite, 1108, 0, true, true, true );
		actor.stats[ 53 ] = 1;

		World.unlink( actor );

		stats[ 54 ] = 1;
		stats[ 66 ] = stats[ 25 ];
		snapToPartner();

		planDirectPath( World.paths[ stats[ 7 ] ] );
		buildPath( World.paths[ stats[ 7 ] ] );
	}

	private void registerSlot()
	{
		// New slots are added only while there is room in the index table, and each starts at
		// progress 0 and marked done.
		if( stats[ 92 ] < World.indexTable[ stats[ 7 ] ].length )
		{
			World.progressTable[ stats[ 7 ] ][ stats[ 92 ] ] = 0;
			World.indexTable[ stats[ 7 ] ][ stats[ 92 ] ] = 0;
			World.doneFlags[ stats[ 7 ] ][ stats[ 92 ] ] = true;
			stats[ 92 ]++;
		}
	}

	private void boostSpeed( int dx, int dy )
	{
		// Speed is touched only while already moving or when either step is at least 2.
		if( stats[ 36 ] != 0 || Math.abs( dx ) >= 2 || Math.abs( dy ) >= 2 )
			if( stats[ 35 ] < 20 )
				stats[ 36 ] = 204;
			else
			{
				int speed;

				if( dx < 0 || dy < 0 )
					speed = stats[ 36 ] + 306;
				else
				{
					// stats[35] is a percentage turned into 10-bit fixed point, so 50 gives 512
					// (half).
					int mul = ( stats[ 35 ] << 10 ) / 100;
					speed = Point.sqrt( Point.mulFixed( dx, dx ) + Point.mulFixed( dy, dy ) );
					speed = Point.mulFixed( mul, speed / 9 );
				}

				// Speed is kept between 102 and 1024, about 0.1 to 1.0 in 10-bit fixed point, and
				// stats[36] is only ever raised here, never lowered.
				speed = speed > 1024 ? 1024 : speed;
				speed = speed < 102 ? 102 : speed;

				if( speed > stats[ 36 ] )
					stats[ 36 ] = speed;
			}
	}

	// restore
	private void restorePosition( int path )
	{
		if( !clampAlongLine( path, 77, 78, 57, 58, 28, 29, 60, 61, 70 ) )
		{
			stats[ 69 ] = 0;

			stats[ 28 ] = stats[ 57 ];
			stats[ 29 ] = stats[ 58 ];
		}
	}

	private void updateTargets( int mode )
	{
		if( state != 2 && state != 3 )
			return;
		int len = World.paths[ stats[ 7 ] ].points.count;
		// With speed = len * 50, the point index comes out as progressTable / 50 whatever the path
		// length. For example, progress 200 gives index 4. Each call adds 40 to the progress.
		int speed = ( ( len * 1000 ) / 20 );
		PointList pl = World.paths[ stats[ 7 ] ].points;
		int[] progressTable = World.progressTable[ stats[ 7 ] ];
		int[] indexTable = World.indexTable[ stats[ 7 ] ];
		boolean[] doneTable = World.doneFlags[ stats[ 7 ] ];
		Queue q = World.queues[ stats[ 7 ] ];
		q.rewind();
		for( int i = 0; i < stats[ 92 ]; i++ )
		{
			// Entries that have already run past the end are skipped. With an empty path (len 0)
			// every entry is skipped, so the division below never sees a zero speed.
			if( indexTable[ i ] >= len )
				continue;
			progressTable[ i ] += 40;

			indexTable[ i ] = len * progressTable[ i ] / speed;

			// An index off the path parks the progress at 3100 and clears the done flag, so the
			// entry counts as finished.
			if( indexTable[ i ] < 0 || indexTable[ i ] >= len )
			{
				progressTable[ i ] = 3100;
				doneTable[ i ] = false;
			}
			else
			{
				if( q.size > 1 )
				{
					// a point is free unless it lies inside the first other actor's cell and frame
					Point point = pl.points[ indexTable[ i ] ];
					Actor next;
					// The first queued actor is skipped. Only the next one is tested, because the
					// loop breaks after the first actor whose tile holds the point.
					q.next();
					while( ( next = q.next() ) != null )
					{
						if( point.x <= next.posX || point.x >= next.posX + World.tileSize
								|| point.y <= next.posY || point.y >= next.posY + World.tileSize )
						{
							doneTable[ i ] = true;
							continue;
						}
						int xMargin = AnimatedSprite.getFrameWidth( next.facing, 2 ) >> 1;
						int yMargin = AnimatedSprite.getFrameHeight( next.facing, 2 ) >> 1;
						if( point.x > next.stats[ 16 ] - xMargin
								&& point.x < next.stats[ 16 ] + xMargin
								&& point.y > next.stats[ 17 ] - yMargin
								&& point.y < next.stats[ 17 ] + yMargin )
							doneTable[ i ] = false;
						else
							doneTable[ i ] = true;
						break;
					}
					// Rewinding leaves the queue at its start for the next entry and for other
					// users.
					q.rewind();
				}
			}
		}
	}

	public final void setState2( int mode )
	{
		state = mode;
		switch( state )
		{
		case 0:
			break;
		case 1:
			break;
		case 2:
		{
			// Shift binds looser than minus, so this is (screenWidth - frame width) / 2, which
			// centres the sprite.
			stats[ 3 ] = World.screenWidth - AnimatedSprite.getFrameWidth( 1033, 0 ) >> 1;
			stats[ 4 ] = -( AnimatedSprite.getFrameHeight( 1033, 0 ) >> 1 );
			break;
		}
		case 3:
		{
			initSprite( bodySprite, 1033, 0, true, true, true );
			bodySprite.frame = World.timeUsed >= World.timeLimit ? 0 : World.timeUsed;
			break;
		}
		default:
			break;
		}
	}

	public final void placeAt( int key, int team_id )
	{
		facing = World.spriteIds[ key ];
		stats[ 2 ] = key;
		stats[ 0 ] = team_id;
		stats[ 1 ] = team_id;

		setState2( 1 );
	}

	public final void setPosition( int posx, int posy )
	{
		this.posX = posx;
		this.posY = posy;

		stats[ 3 ] = World.screenWidth - AnimatedSprite.getFrameWidth( facing, 3 ) >> 1;
		// Here the height is negated before the shift, giving minus half the frame height.
		stats[ 4 ] = -AnimatedSprite.getFrameHeight( facing, 3 ) >> 1;

		stats[ 5 ] = World.screenWidth >> 1;
		stats[ 6 ] = ( posy >> 10 ) + ( World.screenWidth >> 2 );
	}

	public final void takeDamage( int d )
	{
		stats[ 1 ] -= d;
		if( stats[ 1 ] <= 0 )
			setState2( 2 );
	}

	public final int getScreenX()
	{
		// posX is 10-bit fixed point, and the shift gives whole pixels.
		int off = posX >> 10;
		if( state == 1 )
			return off + stats[ 3 ] + AnimatedSprite.getFrameWidth( facing, 3 );
		else if( state == 2 )
			return off + stats[ 3 ] + AnimatedSprite.getFrameWidth( 1033, 0 );
		return off + World.screenWidth;
	}

	// play the closing animation once the current one ends, then reset the state
	public final void updateAnimation()
	{
		if( !bodySprite.playing && bodySprite.anim == 1033 )
		{
			initSprite( bodySprite, 1038, 0, true, true, true );
			return;
		}
		if( !bodySprite.playing && bodySprite.anim == 1038 )
			setState2( 0 );
	}

	public final void placeEffect()
	{
		// start an effect at the actor's centre
		int sx = ( posX >> 10 ) + stats[ 3 ] + ( AnimatedSprite.getFrameWidth( facing, 0 ) >> 1 );
		int sy = ( posY >> 10 ) + stats[ 4 ] + ( AnimatedSprite.getFrameHeight( facing, 0 ) >> 1 );
		World.spawnEffect( effects, 7, sx, sy, 0 );

		effects.start();
	}

	private void drawAnimation( Graphics g )
	{
		// draw one icon per held item
		if( stats[ 0 ] == 0 )
			return;
		int x = stats[ 9 ];
		for( int i = 2; i <= 6; i++ )
		{
			if( stats[ i ] != -1 )
			{
				AnimatedSprite.drawFrame( g, x, stats[ 10 ], stats[ i ], stats[ 8 ], 0, 16, 4 );
				x += stats[ 11 ];
			}
		}

		// icon
		stats[ 13 ]++;
		// The icon frame advances every stats[12] ticks and wraps at stats[7] frames.
		if( stats[ 13 ] >= stats[ 12 ] )
		{
			stats[ 8 ]++;

			if( stats[ 8 ] >= stats[ 7 ] )
				stats[ 8 ] = 0;

			stats[ 13 ] = 0;
		}
	}

	// returns the stats[] array index we'll use to store this item in the players array
	private static int mapItemSlot( int itemID )
	{
		switch( itemID )
		{
		case 1026:
			return 2;
		case 1028:
			return 5;
		case 1031:
			return 6;
		case 1032:
			return 3;
		}
		// Unknown item ids map to -1, and removeItem ignores them.
		return -1;
	}

	public final void removeItem( int itemID )
	{
		int oi = mapItemSlot( itemID );
		if( oi == -1 )
			return;
		stats[ oi ] = -1;
		stats[ 0 ]--;
		// The item count never goes below zero, even if the same item is removed twice.
		if( stats[ 0 ] < 0 )
			stats[ 0 ] = 0;
		if( stats[ 0 ] == 0 )
			return;
		// The row of icons is re-centred on the actor. Its width is icon spacing times the
		// remaining count.
		int offY = stats[ 11 ] * stats[ 0 ];
		stats[ 9 ] = posX + ( width >> 1 ) - ( offY >> 1 );
	}

	private void updateState()
	{
		int timestep = 30;

		// -- check for recycle
		if( posX + stats[ 21 ] >= World.viewX && posX <= World.viewX + World.viewWidth
				&& posY + stats[ 22 ] >= World.viewY && posY <= World.viewY + World.viewHeight )
			stats[ 24 ] = 1;
		else
			stats[ 24 ] = 0;

		if( World.paused && World.keysDown != null && World.keysDown[ 5 ] )
			World.paused = false;
		stats[ 5 ] += timestep;

		switch( state )
		{
		case 0:
		{
			stats[ 15 ] += timestep;
			if( World.keysDown != null && World.keysDown[ 5 ] && posX == stats[ 2 ] && posY == stats[ 3 ] )
				return;

			if( posX == stats[ 2 ] && posX == stats[ 0 ]
					&& posY == stats[ 3 ] && posY == stats[ 1 ] )
				setState3( 0 );

			if( stats[ 5 ] > 1200 && !bodySprite.playing )
				// start 'walking'
				setState3( 1 );

			if( World.keysDown != null && World.keysDown[ 5 ] )
				break;
			followTargets();
			break;
		}
		case 1:
		{
			// update position variables
			int vx, vy;
			// stats[8] and stats[9] hold the position in 10-bit fixed point. 1228 is about 1.2, so
			// each tick moves about 1.2 units along the stored direction, and posX and posY are
			// the integer parts.
			vx = Point.mulFixed( -1228, stats[ 7 ] );
			vy = Point.mulFixed( 1228, stats[ 6 ] );

			stats[ 8 ] += vx;
			stats[ 9 ] += vy;

			int moveDiffX = ( stats[ 8 ] >> 10 ) - posX;
			int moveDiffY = ( stats[ 9 ] >> 10 ) - posY;

			posX = ( stats[ 8 ] >> 10 );
			posY = ( stats[ 9 ] >> 10 );

			// still short of the destination on both axes
			if( ( stats[ 2 ] - stats[ 0 ] ) * ( stats[ 2 ] - posX ) >= 0
					&& ( stats[ 3 ] - stats[ 1 ] ) * ( stats[ 3 ] - posY ) >= 0 )
			{
				// The bounds are shifted by the whole-unit change only, so they stay in step with
				// posX and posY.
				Point.shift( bounds[ frameBase ], moveDiffX, moveDiffY, 1 );
				Point.shift( bounds[ 2 ], moveDiffX, moveDiffY, 1 );

				if( World.keysDown == null || !World.keysDown[ 5 ] )
					followTargets();

				boolean execute = false;
				if( role == 2 )
				{
					stats[ 15 ] += timestep;

					// A role-2 actor looks for a soldier only after resting more than 5000 ms at
					// its destination.
					if( stats[ 15 ] > 5000 && posX == stats[ 2 ] && posY == stats[ 3 ] )
					{
						// look for a soldier in the neighbouring cells across the walking direction
						int mrg = World.tileSize >> 1;
						Actor a;
						if( stats[ 2 ] - stats[ 0 ] != 0 )
						{
							a = findActorAt( posX + stats[ 17 ], posY + mrg + stats[ 18 ] );
							if( a == null )
								a = findActorAt( posX + stats[ 17 ], posY - mrg + stats[ 18 ] );
						}
						else
						{
							a = findActorAt( posX + mrg + stats[ 17 ], posY + stats[ 18 ] );
							if( a == null )
								a = findActorAt( posX - mrg + stats[ 17 ], posY + stats[ 18 ] );
						}
						if( a != null && a.actionType == UNIT_SOLDIER && !isBusy() && a.active
								&& a.stats[ 2 ] != 1 && a.state != 2 && a.stats[ 48 ] != 0
								&& World.spawnAllowed && a.state != 7 )
						{
							target = a;
							setState3( 3 );
							stats[ 15 ] = 0;
							execute = true;
						}
					}
				}
				// Once a target has been taken, input handling for this tick is skipped.
				if( execute )
					return;

				if( Input.tapped
						&& World.ti_cursor.posX > bounds[ 2 ][ 0 ].x && World.ti_cursor.posX < bounds[ 2 ][ 2 ].x
						&& World.ti_cursor.posY > bounds[ 2 ][ 0 ].y && World.ti_cursor.posY < bounds[ 2 ][ 2 ].y )
				{
					if( World.keysDown != null && World.keysDown[ 5 ] )
						setState3( 6 );
					else
					{
						World.pulse( 1, 10 );
						setState3( 2 );
					}
				}

				if( GameScreen.keyControlFlag && Input.held )
				{
					// The cursor and the bounds corners are both snapped to tile-grid multiples,
					// so the key cursor counts as inside whenever it shares a tile with the actor.
					int ffx = ( ( World.ti_cursor.posX - World.mapOrigin.x ) / World.tileSize ) * World.tileSize;
					int ffy = ( ( World.ti_cursor.posY - World.mapOrigin.y ) / World.tileSize ) * World.tileSize;
					if( ffx >= ( ( bounds[ 2 ][ 0 ].x - World.mapOrigin.x ) / World.tileSize ) * World.tileSize
							&& ffy >= ( ( bounds[ 2 ][ 0 ].y - World.mapOrigin.y ) / World.tileSize ) * World.tileSize
							&& ffx <= ( ( bounds[ 2 ][ 2 ].x - World.mapOrigin.x ) / World.tileSize ) * World.tileSize
							&& ffy <= ( ( bounds[ 2 ][ 2 ].y - World.mapOrigin.y ) / World.tileSize ) * World.tileSize )
					{
						if( World.keysDown != null && World.keysDown[ 5 ] )
							setState3( 6 );
						else
						{
							World.pulse( 1, 10 );
							setState3( 2 );
						}
					}
				}
				break;
			}

			posX = stats[ 2 ];
			posY = stats[ 3 ];
			setState3( 0 );
			return;
		}
		case 2:
		{
			if( stats[ 5 ] > 2500 )
				setState3( 0 );
			break;
		}
		case 3:
		{
			if( !bodySprite.playing )
				setState3( 4 );
			break;
		}
		case 4:
			if( target.stats[ 48 ] == 0 )
			{
				setState3( 5 );
				return;
			}
			if( target.stats[ 2 ] == 1 || target.state == 2 )
				setState3( 5 );

			if( Input.tapped
					&& World.ti_cursor.posX > bounds[ 2 ][ 0 ].x && World.ti_cursor.posX < bounds[ 2 ][ 2 ].x
					&& World.ti_cursor.posY > bounds[ 2 ][ 0 ].y && World.ti_cursor.posY < bounds[ 2 ][ 2 ].y )
			{
				World.pulse( 1, 10 );
				setState3( 5 );
			}

			if( GameScreen.keyControlFlag && Input.held )
			{
				int ffx = ( ( World.ti_cursor.posX - World.mapOrigin.x ) / World.tileSize ) * World.tileSize;
				int ffy = ( ( World.ti_cursor.posY - World.mapOrigin.y ) / World.tileSize ) * World.tileSize;
				if( ffx >= ( ( bounds[ 2 ][ 0 ].x - World.mapOrigin.x ) / World.tileSize ) * World.tileSize
						&& ffy >= ( ( bounds[ 2 ][ 0 ].y - World.mapOrigin.y ) / World.tileSize ) * World.tileSize
						&& ffx <= ( ( bounds[ 2 ][ 2 ].x - World.mapOrigin.x ) / World.tileSize ) * World.tileSize
						&& ffy <= ( ( bounds[ 2 ][ 2 ].y - World.mapOrigin.y ) / World.tileSize ) * World.tileSize )
					setState3( 5 );
			}
			break;
		case 5:
		{
			setState3( 0 );
			break;
		}
		case 6:
			if( World.keysDown != null && World.keysDown[ 5 ] )
				break;
			setState3( 0 );
			break;
		default:
			break;
		}
		effects.update();
	}

	private static Actor findActorAt( int x, int y )
	{
		// Points outside the world bounds have no cell and return null.
		if( x < World.boundsMin.x || x > World.boundsMax.x || y < World.boundsMin.y || y > World.boundsMax.y )
			return null;

		if( !World.mirrored )
		{
			// Unless the map is mirrored, x and y swap roles before the grid lookup.
			int ox = y;
			y = x;
			x = ox;
		}

		// convert the x and y to grid coordinates
		int gridX = x - World.mapOrigin.x;
		int gridY = y - World.mapOrigin.y;
		x = gridX / World.tileSize;

		y = gridY / World.tileSize;

		// Only the upper indexes are clamped. The bounds test above is what keeps the lower side
		// in range.
		if( y >= World.cells.length )
			y = World.cells.length - 1;

		if( x >= World.cells[ y ].length )
			x = World.cells[ y ].length - 1;
		// return reference to an actor in the grid
		return World.cells[ y ][ x ];
	}
}
