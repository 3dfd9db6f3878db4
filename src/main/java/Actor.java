/*
 * Implements every kind of game object in one class: the constructor turns facing and boundary
 * into actionType, and initState, update and paintState switch on it, while per-type state lives
 * in the numbered stats array, whose indices mean different things for each type. Type 1 actors
 * steer spline paths that follow the cursor, type 3 (FRUIT) actors bob, feed and fly away, type 6
 * actors walk tile by tile, type 7 actors wander and hover over targets, types 5 and 11 are screen
 * overlays, type 10 is the input cursor, and types 2 and 4 are partner slots and static shapes.
 * The types work together through shared World queues and tables indexed by stats[7] or stats[21]
 * and through target links, and chainCount stamps tell entries touched in the current scan from
 * stale ones. loadData must fill the static shape tables before any initState calls loadPolygons,
 * and a type 1 actor needs initialize and its target link before initState.
 */
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class Actor implements GameConstants {
    /**
     * Value of actionType for the type named FRUIT; the search loops in updateFocused and
     * followTargets compare against this name, while the switches elsewhere use the literal 3.
     */
    private static final int FRUIT = 3;
    /**
     * One byte per shape entry, read by loadData; loadPolygonsInto scans it from the last index
     * down for the first value equal to the requested type id, so with duplicates the
     * highest-numbered entry wins and with no match entry 0 is used.
     */
    public static int[] costTable;

    /**
     * Shape coordinates per entry and shape, stored as flat pairs of shorts; a shape stored as 8
     * shorts becomes 4 points in loadPolygonsInto. All three static tables are replaced each time
     * loadData runs.
     */
    public static short[][][] mapTiles;

    /**
     * Integer key for each shape of each entry, parallel to mapTiles; loadPolygonsInto matches
     * caller-supplied keys against it when it is given an index list instead of taking shapes by
     * position.
     */
    public  static int[][] cellTable;

    /**
     * Source of id: each constructor takes the current value and adds 10, so ids run 0, 10, 20 and
     * so on and stay distinct; ids are only ever compared for equality.
     */
    public static int instanceCount;
    /**
     * Selects which behaviour every switch in initState, update and paintState runs; set by the
     * constructor and not reassigned anywhere else in this class.
     */
    public int actionType;
    /**
     * For most types this holds an animation id rather than a direction; related animations are
     * reached by adding 1 to 4, and format, transform and setVariant replace it. A type 6 actor
     * keeps its direction in stats[4] instead.
     */
    public int facing;
    public int posX, posY;
    public int width, height, depth;

    /**
     * Sub-state whose meaning depends on actionType; each type has its own setter (setState,
     * setMode, setState2, setState3 or enterState), and a few paths assign it directly, such as
     * startMotion and showBonus, to skip a setter's side effects.
     */
    public int state;

    /**
     * Constructor argument that picks actionType and is later reused as a shape type id for
     * loadPolygons (types 1, 2 and 4) and as a sub-kind switch (type 3 checks for 6, type 6 checks
     * for 2 and 4).
     */
    private int boundary;

    /**
     * Link to one other actor: type 1 and type 2 keep it two-way through linkPartner, group fruit
     * point at the type 1 actor they joined, and type 7 at the fruit it hovers over. Type 1 code
     * dereferences it without null checks, so it must be set before initState and snapToPartner.
     */
    public Actor target;

    public int id;

    public AnimatedSprite bodySprite, headSprite;

    private AnimatedSprite backdrop, attackSprite;

    private AnimatedSprite bodySprite2;

    /**
     * True while paintMarker should draw the attack marker; only setAimMarker changes it.
     */
    private boolean markerVisible;
    /**
     * Point where the marker is drawn; the overlap helpers used by canAttack, hitsSegment,
     * followTargets and update2 also write their contact point into it, so it doubles as scratch
     * output.
     */
    private Point aimPoint;

    /**
     * Numbered per-type state; its size comes from initState or from initialize (98 for type 1),
     * and the same index holds unrelated data in different types, so every access has to be read
     * together with actionType.
     */
    public int[] stats;

    /**
     * Drawing flag whose use differs by type: type 2 draws its backdrop only while it is set, type
     * 4 switches between its sprite and a static frame, and types 3, 6, 10 and 11 start with it
     * on.
     */
    public boolean visible;

    /**
     * For fruit, marks that it can still be eaten or interacted with; drawLayer clears it once the
     * fruit is drawn dead, and update2 and the type 6 search in updateState test it before acting.
     */
    public boolean active;
    /**
     * Collision polygons built by loadPolygons; the meaning of each index depends on the type:
     * fruit keep two per kind starting at frameBase, type 6 uses three, and type 1 keeps its head
     * template in bounds[0].
     */
    public Point[][] bounds;

    /**
     * Parallel to bounds: 2 marks a two-point shape whose first point alone was offset by the
     * position, 1 marks a shape whose points were all loaded alike.
     */
    public byte[] rawData;

    /**
     * Pass stamp: an actor touched in the current scan is given its owner's value, and applyOrder
     * later drops queue entries whose stamp differs; advanceCounter increments it and wraps after
     * 999999.
     */
    public int chainCount;

    /**
     * Index of the first polygon in bounds for the current kind or direction; format sets it to
     * kind * 2 and setFacing to 0 or 1.
     */
    public int frameBase;

    public ParticleSystem effects;

    /**
     * Tested before World.addActive and World.removeActive calls to tell whether the actor is on
     * the active list; types 2 and 4 set it directly in initState.
     */
    public boolean activated;

    /**
     * Divisor used by computeAnimIndex, fixed when the class loads; a 240 pixel wide screen gives
     * 60 - 20 = 40.
     */
    private static int bottomMargin = ( Screen.width >> 2 ) - 20;

    /**
     * Set by setState(4) when a charge-triggered action starts for id 36864; setState(8) skips
     * sound 28 while it is set.
     */
    private static boolean bonusPending;

    public Actor( int facing, int posX, int posY, int width, int height, int depth, int boundary )
    {
        // The action type is derived from the sprite id and the boundary kind
        if ( facing == -1 ) {
            // With no sprite id only boundaries 5 and 11 give a type; any other boundary leaves
            // actionType at 0, which none of the type switches handle.
            switch ( boundary ) {
                case 5:
                    this.actionType = 5;
                    break;
                case 11:
                    this.actionType = 11;
                    break;
                default:
                    break;
            }
        } else if ( boundary == -1 ) {
            // With no boundary the sprite id alone decides: 37888 gives type 1, 1034 gives type 10
            // and every other id type 3.
            if ( facing == 37888 ) {
                this.actionType = 1;
            } else if ( facing == 1034 ) {
                this.actionType = 10;
            } else {
                this.actionType = 3;
            }
        } else {
            // Otherwise the boundary decides: 2 and 4 both give type 6, 6 and 9 both give type 3,
            // and unlisted values such as 5, 10 or 11 fall to type 4 here because facing is not
            // -1.
            switch ( boundary ) {
                case 2:
                    this.actionType = 6;
                    break;
                case 3:
                    this.actionType = 7;
                    break;
                case 4:
                    this.actionType = 6;
                    break;
                case 6:
                    this.actionType = 3;
                    break;
                case 7:
                    this.actionType = 1;
                    break;
                case 8:
                    this.actionType = 2;
                    break;
                case 9:
                    this.actionType = 3;
                    break;
                default:
                    this.actionType = 4;
                    break;
            }
        }
        this.facing = facing;
        this.posX = posX;
        this.posY = posY;
        this.width = width;
        this.height = height;
        this.boundary = boundary;
        this.depth = depth;
        // Ids step by 10 per actor, so the third actor built gets 20.
        this.id = instanceCount;
        instanceCount += 10;
        this.aimPoint = new Point();
        // Every actor gets a marker sprite up front, so setAimMarker normally reconfigures this
        // object instead of creating one.
        this.attackSprite = new AnimatedSprite( 1025 );
        if ( this.actionType == 6 )
        {
            this.visible = true;
        }
    }

    /**
     * Allocates the per-type stats and sprites and registers the actor with World and the spatial
     * grid; meant to run once after construction. Type 1 is the exception to allocation: it reads
     * stats and target that initialize and the partner link have already set.
     */
    public final void initState() {
        switch (this.actionType) {
            case 1: {
                this.effects = new ParticleSystem();
                this.effects.owner = this;
                this.effects.setTimeLimit( -1 );
                this.effects.selectTexture();
                this.bodySprite = new AnimatedSprite( 0 );
                this.headSprite = new AnimatedSprite( 0 );
                this.backdrop = new AnimatedSprite( 29699 );
                initSprite( this.backdrop, 29699, this.depth, false, true, true );
                this.backdrop.setAnchor( Graphics.TOP, Graphics.LEFT );
                // stats[92] counts the path markers added by registerSlot and must start at 0.
                this.stats[92] = 0;
                // stats[79] is 5 for ids 31744 and 34816 and 7 for every other id.
                if ( this.stats[0] != 31744 && this.stats[0] != 34816 ) {
                    this.stats[79] = 7;
                } else {
                    this.stats[79] = 5;
                }
                // stats[7] is the slot index that selects this actor's path, queues and tables in
                // World; stats[93] starts as a copy and is what copyFrom later changes to pick
                // draw offsets.
                this.stats[93] = World.findSlot( this.id, 0 );
                this.stats[7] = this.stats[93];
                this.stats[18] = AnimatedSprite.findPaletteIndex( 38, this.depth );
                this.stats[16] = ( AnimatedSprite.getFrameWidth( 38937, 0 ) >> 1 ) - 1;
                this.stats[17] = AnimatedSprite.getFrameHeight( 38937, 0 ) / 3;
                this.stats[44] = AnimatedSprite.getFrameWidth( 38937, 0 ) >> 1;
                this.stats[20] = AnimatedSprite.getFrameCount( 38937 );
                this.stats[51] = AnimatedSprite.getFrameCount( 38936 );
                // stats[25] keeps the full metric and stats[26] two thirds of it, so 30 gives 30
                // and 20; stats[42] adds half of metric 4 to the reduced value and stats[41] keeps
                // that half on its own.
                this.stats[26] = World.metrics[1];
                this.stats[25] = this.stats[26];
                this.stats[26] -= this.stats[26] / 3;
                this.stats[27] = World.metrics[4];
                this.stats[42] = this.stats[26] + ( this.stats[27] >> 1 );
                this.stats[41] = this.stats[27] >> 1;
                this.stats[30] = 0;
                this.stats[40] = this.target.width >> 1;
                // Degrees covered by one heading frame, so 24 frames give 15; the animation must
                // have at least one frame for this division.
                this.stats[50] = 360 / this.stats[20];
                this.stats[5] = World.slotValues[this.stats[7]];
                this.stats[65] = -1;
                this.stats[76] = -1;
                this.stats[96] = 0;
                // applyFacing sets stats[1] first, then snapToPartner reads the partner's polygons
                // and fills stats[8], [9], [13] and [14], where the state 0 sprites and the reach
                // point are placed.
                applyFacing( this.depth );
                snapToPartner();
                setState( 0 );
                // Loads the head shape by boundary; for boundary 7 loadPolygons also fills
                // World.pathPoints, which the centring below rewrites.
                loadPolygons( this.boundary, false, null );
                Point center = new Point();
                // Intersects the line through template points 0 and 2 with the line through 1 and
                // 3, then moves every template point so that crossing sits at the origin;
                // updateHeading later rotates this centred template and shifts it onto the path
                // head.
                Point.intersect( World.pathPoints[0][0], World.pathPoints[0][2], World.pathPoints[0][1], World.pathPoints[0][3], center );
                for ( int i = World.pathPoints[0].length - 1; i >= 0; --i ) {
                    World.pathPoints[0][i].x -= center.x;
                    World.pathPoints[0][i].y -= center.y;
                }
                this.stats[94] = center.x;
                this.stats[95] = center.y;
                if ( isAlive() ) {
                    initSprite( this.bodySprite2, 2048, this.stats[1], false, true, true );
                }
            } break;
            // Partner slot: stats[1] and stats[2] hold its centre, which advanceToTile and
            // swapWith read.
            case 2: {
                this.stats = new int[3];
                this.state = 1;
                this.backdrop = new AnimatedSprite( 29698 );
                this.backdrop.setAnchor( Graphics.TOP, Graphics.LEFT );
                this.stats[1] = this.posX + ( this.width >> 1 );
                this.stats[2] = this.posY + ( this.height >> 1 );
                this.frameBase = 0;
                loadPolygons( this.boundary, true, null );
                Constants.insertObject( this );
                Actor self = this;
                // Links both ways to the first actor, searching from the end of World.actors,
                // whose top-left equals this slot's; later matches are not considered.
                for ( int i = World.actors.length - 1; i >= 0; --i ) {
                    if ( self.posX == World.actors[i].posX && self.posY == World.actors[i].posY ) {
                        World.actors[i].target = self;
                        self.target = World.actors[i];
                        break;
                    }
                }
                // Before World.loaded the slot is only marked activated instead of being handed to
                // World.addActor.
                if ( World.loaded ) {
                    World.addActor( this );
                } else {
                    this.activated = true;
                }
                this.active = true;
            } break;
            // Fruit: stats[3] and [4] hold its centre, stats[16] and [17] the drawn position that
            // motion changes, and stats[58] the y at which the 1109 shadow frame is drawn.
            case 3: {
                this.bodySprite = new AnimatedSprite( 0 );
                this.headSprite = new AnimatedSprite( 29697 );
                this.stats = new int[59];
                this.state = 3;
                this.stats[1] = 1;
                this.stats[3] = this.posX + ( this.width >> 1 );
                this.stats[4] = this.posY + ( this.height >> 1 );
                this.stats[16] = this.stats[3];
                this.stats[17] = this.stats[4];
                this.stats[58] = this.posY + this.height - ( AnimatedSprite.getFrameHeight( 1109, 0 ) >> 1 );
                this.stats[49] = AnimatedSprite.getFrameWidth( 1040, 0 ) >> 1;
                this.stats[50] = AnimatedSprite.getFrameHeight( 1040, 0 ) >> 1;
                this.stats[51] = AnimatedSprite.getFrameCount( 1040 );
                this.stats[6] = this.stats[3];
                this.stats[7] = this.stats[4];
                // stats[21] is taken from the current tick and later indexes the per-fruit World
                // tables (hitFlags, visitFlags, ballQueue, slotProgress, shiftedKinds), so it has
                // to stay within their sizes.
                this.stats[21] = World.currentTick();
                this.stats[27] = 1109;
                // Shape type 6 is loaded with World.defaultFrames as keys, giving one polygon per
                // key in key order.
                loadPolygons( 6, true, World.defaultFrames );
                this.effects = new ParticleSystem();
                // stats[56] multiplies the removal timer step in update2; a type 6 actor replaces
                // it while working on the fruit.
                this.stats[56] = 1;
                this.stats[57] = AnimatedSprite.getFrameCount( this.stats[27] );
                // Fruit start inactive; setMode(1) makes them active.
                this.active = false;
                // Boundary 6 reloads the static shape tables from the resource named for this
                // sprite and goes straight to mode 1; other fruit are handed to World.addActor
                // instead.
                if ( this.boundary == 6 ) {
                    loadData( World.textFor( this.facing ) );
                    setMode( 1 );
                } else {
                    World.addActor( this );
                }
                Constants.insertObject( this );
                this.visible = true;
            } break;
            // Invisible static shape; followTargets shows it while a type 6 actor covers it and
            // hides it afterwards.
            case 4: {
                this.visible = false;
                this.stats = new int[1];
                this.frameBase = 0;
                loadPolygons( this.boundary, true, null );
                Constants.insertObject( this );
                this.activated = true;
                this.active = true;
            } break;
            // Screen overlay driven by setState2, placeAt and setPosition.
            case 5: {
                this.bodySprite = new AnimatedSprite( 1033 );
                this.stats = new int[8];
                this.state = 0;
                this.effects = new ParticleSystem();
            } break;
            // Type 6: the given position is moved from the centre to the sprite's top-left, with
            // the half sizes kept in stats[17] and [18]; a 32 by 24 frame moves it by 16 and 12.
            case 6: {
                this.effects = new ParticleSystem();
                this.stats = new int[27];
                this.bodySprite = new AnimatedSprite( this.facing );
                if ( this.boundary == 2 ) {
                    this.headSprite = new AnimatedSprite( 13317 );
                    this.headSprite.playing = false;
                    this.headSprite.visible = false;
                }
                this.bodySprite2 = new AnimatedSprite( 1035 );
                this.posX -= this.stats[17] = AnimatedSprite.getFrameWidth( this.facing, 0 ) >> 1;
                this.posY -= this.stats[18] = AnimatedSprite.getFrameHeight( this.facing, 0 ) >> 1;
                // Three polygons by key: bounds[0] for directions 0 and 2, bounds[1] for 1 and 3,
                // and bounds[2] as the tap box; the offsets of their first points from the
                // position are kept so setFacing can re-place them.
                loadPolygons( 4, true, new int[]{9216, 9217, 9218} );
                this.stats[10] = this.bounds[0][0].x - this.posX;
                this.stats[11] = this.bounds[0][0].y - this.posY;
                this.stats[12] = this.bounds[1][0].x - this.posX;
                this.stats[13] = this.bounds[1][0].y - this.posY;
                this.stats[25] = this.bounds[2][0].x - this.posX;
                this.stats[26] = this.bounds[2][0].y - this.posY;
                // stats[21] and [22] are the sprite size used by updateState's on-screen test.
                this.stats[21] = AnimatedSprite.getFrameWidth( this.facing + 2, 0 );
                this.stats[22] = AnimatedSprite.getFrameHeight( this.facing, 0 );
                // setState3(0) picks the first destination; stats[24] marks the actor as on screen
                // until updateState recomputes it.
                setState3( 0 );
                this.stats[24] = 1;
                this.visible = true;
            } break;
            // Type 7: stats[8] and [9] hold the position with 10 fractional bits while wandering,
            // and stats[11] is degrees per sprite variant (8 variants give 45), used both as
            // setDepth's divisor and as the turn rate in tick.
            case 7: {
                this.stats = new int[14];
                this.effects = new ParticleSystem();
                this.stats[8] = this.posX << 10;
                this.stats[9] = this.posY << 10;
                this.stats[10] = AnimatedSprite.cellData[7].length;
                this.stats[11] = 360 / this.stats[10];
                this.bodySprite = new AnimatedSprite( 7168 );
                // width and height become half frame sizes here; tick's tap test uses them as a
                // box around the position.
                this.width = AnimatedSprite.getFrameWidth( 7168, 0 ) >> 1;
                this.height = AnimatedSprite.getFrameHeight( 7168, 0 ) >> 1;
                enterState( 0 );
            } break;
            // Cursor: starts at the origin in state 1, with stats[2] as the key-hold timer for
            // updatePosition.
            case 10: {
                this.stats = new int[3];
                this.visible = true;
                this.posX = 0;
                this.posY = 0;
                this.stats[2] = 0;
                this.state = 1;
            } break;
            // Item bar: slots stats[2] to [6] start empty at -1, stats[7] is the icon frame count,
            // stats[11] the icon width and stats[12] the frame duration that paintLayers counts
            // against.
            case 11: {
                this.stats = new int[14];
                for ( int i = 6; i >= 2; --i ) {
                    this.stats[i] = -1;
                }
                this.stats[7] = AnimatedSprite.getFrameCount( 1026 );
                this.stats[11] = AnimatedSprite.getFrameWidth( 1026, 0 );
                this.stats[8] = 0;
                // The bar is centred vertically in the actor when the actor is taller than an
                // icon, otherwise it sits on the bottom of the screen.
                if ( this.height > AnimatedSprite.getFrameHeight( 1026, 0 ) ) {
                    this.stats[10] = this.posY + ( this.height >> 1 ) - ( AnimatedSprite.getFrameHeight( 1026, 0 ) >> 1 );
                } else {
                    this.stats[10] = Screen.height - AnimatedSprite.getFrameHeight( 1026, 0 );
                }
                this.stats[12] = AnimatedSprite.frameTimings[1][3][0];
                this.visible = true;
            }
            default: {
            }
        }
    }

    /**
     * Draws one layer of the actor; some types draw only on certain layers (type 2 on 0 and 2,
     * types 4 and 6 on 1, type 7 on 3, fruit on 0, 1 and 3) while types 1, 5, 10 and 11 draw on
     * every call.
     */
    public final void paintState(Graphics graphics, int layer) {
        switch (this.actionType) {
            case 1: {
                // stats[46] and stats[45] come from updateBehavior: 46 draws the backdrop at the
                // centre, 45 lifts it by the head frame's height.
                if ( this.stats[46] == 1 ) {
                    this.backdrop.draw( graphics, this.stats[2], this.stats[3] );
                } else if ( this.stats[45] == 1 ) {
                    this.backdrop.draw( graphics, this.stats[2], this.stats[3] - AnimatedSprite.getFrameHeight( 38937, 0 ) );
                }
                switch ( this.state ) {
                    case 0:
                        // stats[84] marks a running charge action; its sprite is drawn at the
                        // reach point stats[13], [14].
                        if ( this.stats[84] == 1 && this.bodySprite2 != null ) {
                            this.bodySprite2.draw( graphics, this.stats[13], this.stats[14] );
                        }
                        this.headSprite.draw( graphics, this.stats[8] + this.stats[21], this.stats[9] );
                        this.bodySprite.draw( graphics, this.stats[8] + this.stats[21], this.stats[9] );
                        break;
                    case 1:
                        if ( this.stats[84] == 1 && this.bodySprite2 != null ) {
                            this.bodySprite2.draw( graphics, this.stats[13], this.stats[14] );
                        }
                        // While aiming (stats[12]) with the animation stopped, static frames at
                        // heading frame stats[15] replace the animated sprites.
                        if ( this.stats[12] != 0 && !this.bodySprite.playing ) {
                            AnimatedSprite.drawFrame( graphics, this.stats[8], this.stats[9], 38937, this.stats[15], this.stats[19], Graphics.TOP, Graphics.LEFT );
                            AnimatedSprite.drawFrame( graphics, this.stats[8], this.stats[9], this.stats[0] + 25, this.stats[15], 0, Graphics.TOP, Graphics.LEFT );
                            break;
                        }
                        this.headSprite.draw( graphics, this.stats[8] + this.stats[21], this.stats[9] );
                        this.bodySprite.draw( graphics, this.stats[8] + this.stats[21], this.stats[9] );
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 8:
                        // Not launched yet: paintFigure draws the path only up to its cursor.
                        if ( !this.activated ) {
                            paintFigure( graphics );
                            break;
                        }
                        // The offscreen pass draws only the path dots and the followers and skips
                        // the head and overlay, which the on-screen pass adds.
                        if ( graphics == World.offscreenGraphics ) {
                            if ( World.paths[this.stats[7]].ready ) {
                                PointList points = World.paths[this.stats[7]].points;
                                for ( int i = points.size() - 1; i >= 0; --i ) {
                                    Point point = points.items[i];
                                    AnimatedSprite.drawFrame( graphics, point.x, point.y, this.stats[43], 0, 0, Graphics.HCENTER, Graphics.VCENTER );
                                }
                                if ( this.state == 3 ) {
                                    Queue followers = World.groupQueues[this.stats[7]];
                                    followers.reset();
                                    // the first entry is skipped
                                    followers.next();
                                    Actor follower;
                                    while ( ( follower = followers.next() ) != null ) {
                                        AnimatedSprite.drawFrame( graphics, follower.stats[16] - follower.stats[22], follower.stats[17] - follower.stats[23],
                                                follower.facing, 2, 0, Graphics.TOP, Graphics.LEFT );
                                    }
                                }
                            }
                            break;
                        }
                        if ( World.paths[this.stats[7]].ready ) {
                            PointList points = World.paths[this.stats[7]].points;
                            if ( this.stats[54] == 1 ) {
                                paintItems( graphics );
                            }
                            if ( this.state == 3 ) {
                                int frame;
                                // Marker frame is two below the current draw offset but never
                                // below the slot's base offset.
                                if ( ( frame = this.stats[43] - 2 ) < World.baseOffsets[this.stats[93]] ) {
                                    frame = World.baseOffsets[this.stats[93]];
                                }
                                int count = points.size();
                                for ( int i = 0; i < this.stats[92]; i++ ) {
                                    // Markers whose index has run past the drawn points are marked
                                    // finished with progress 3100 here, so painting also updates
                                    // the marker table.
                                    if ( World.indexTable[this.stats[7]][i] < count ) {
                                        if ( World.doneFlags[this.stats[7]][i] ) {
                                            Point point = points.items[World.indexTable[this.stats[7]][i]];
                                            AnimatedSprite.drawFrame( graphics, point.x, point.y, frame, 0, 0, Graphics.HCENTER, Graphics.VCENTER );
                                        }
                                    } else {
                                        World.progressTable[this.stats[7]][i] = 3100;
                                    }
                                }
                            }
                            if ( this.stats[54] == 0 && this.stats[84] == 1 && this.bodySprite2 != null ) {
                                this.bodySprite2.draw( graphics, points.items[0].x, points.items[0].y );
                            }
                            if ( this.stats[54] == 0 ) {
                                paintOverlay( graphics );
                            }
                        }
                        break;
                    case 5:
                        if ( this.stats[84] == 1 && this.bodySprite2 != null ) {
                            this.bodySprite2.draw( graphics, this.stats[13], this.stats[14] );
                        }
                        this.headSprite.draw( graphics, this.stats[8], this.stats[9] );
                        this.bodySprite.draw( graphics, this.stats[8], this.stats[9] );
                        break;
                    case 7:
                        paintFigure( graphics );
                        break;
                    case 9:
                        // State 9 centres the body horizontally on stats[2] and lifts it by a
                        // quarter of its frame height plus one pixel.
                        this.bodySprite.draw( graphics, this.stats[2] - ( AnimatedSprite.getFrameWidth( this.bodySprite.animIndex, 0 ) >> 1 ),
                                this.stats[3] - ( AnimatedSprite.getFrameHeight( this.bodySprite.animIndex, 0 ) >> 2 ) - 1 );
                        break;
                    default:
                        break;
                }
            } break;
            case 2: {
                switch ( layer ) {
                    case 0:
                        // Layer 0 draws the base frame two pixels lower; layer 2 draws the
                        // backdrop only while the slot is visible.
                        AnimatedSprite.drawFrame( graphics, this.posX, this.posY + 2, this.facing, 0, this.depth, Graphics.TOP, Graphics.LEFT );
                        break;
                    case 2:
                        if ( this.visible ) {
                            this.backdrop.draw( graphics, this.stats[1], this.stats[2] );
                        }
                        break;
                    default:
                        break;
                }
            } break;
            case 3:
                drawLayer( graphics, layer );
                break;
            case 4:
                if ( layer == 1 ) {
                    // Returns straight after drawing the sprite, so the static frame is used only
                    // when no sprite is shown.
                    if ( this.visible && this.bodySprite != null ) {
                        this.bodySprite.draw( graphics, this.posX, this.posY );
                        return;
                    }
                    AnimatedSprite.drawFrame( graphics, this.posX, this.posY, this.facing, 0, this.depth, Graphics.TOP, Graphics.LEFT );
                }
                break;
            case 5: {
                switch ( this.state ) {
                    case 1:
                        // Overlay positions carry 10 fractional bits and are shifted down before
                        // the stats[3] and [4] offsets are added; the count text appears only for
                        // values above 1.
                        AnimatedSprite.drawFrame( graphics, ( this.posX >> 10 ) + this.stats[3], ( this.posY >> 10 ) + this.stats[4], this.facing, 3, 0, Graphics.LEFT, Graphics.TOP );
                        if ( this.stats[1] > 1 ) {
                            BitmapFont.drawString( graphics, 0, new StringBuffer().append( "" ).append( this.stats[1] ).toString(),
                                    ( this.posX >> 10 ) + this.stats[5], this.stats[6], Graphics.BASELINE | Graphics.LEFT );
                        }
                        break;
                    case 2:
                        // State 2 uses the shared World.blinkFrame, so every overlay in this state
                        // blinks in step.
                        AnimatedSprite.drawFrame( graphics, ( this.posX >> 10 ) + this.stats[3], ( this.posY >> 10 ) + this.stats[4], 1033, World.blinkFrame, 0, Graphics.LEFT,
                                Graphics.TOP );
                        if ( this.stats[0] > 1 ) {
                            BitmapFont.drawString( graphics, 0, new StringBuffer().append( "" ).append( this.stats[0] ).toString(),
                                    ( this.posX >> 10 ) + this.stats[5], this.stats[6], Graphics.BASELINE | Graphics.LEFT );
                        }
                        break;
                    case 3:
                        this.bodySprite.draw( graphics, ( this.posX >> 10 ) + this.stats[3], ( this.posY >> 10 ) + this.stats[4] );
                        break;
                    default:
                        break;
                }
                this.effects.render( graphics );
            } break;
            case 6: {
                if ( layer == 1 ) {
                    // Drawn only while on screen (stats[24]) and not under World.flags[5]; off
                    // screen a playing sprite is still advanced so its animation keeps time.
                    if ( this.stats[24] == 1 && ( World.flags == null || !World.flags[5] ) ) {
                        if ( this.headSprite != null ) {
                            this.headSprite.draw( graphics, this.stats[19], this.stats[20] );
                        }
                        this.bodySprite.draw( graphics, this.posX, this.posY );
                        // State 2 adds the marker sprite at the centre of the sprite box.
                        if ( this.state == 2 ) {
                            this.bodySprite2.draw( graphics, this.posX + ( this.stats[21] >> 1 ), this.posY + ( this.stats[22] >> 1 ) );
                        }
                    } else if ( this.bodySprite.playing && this.bodySprite.autoAdvance ) {
                        this.bodySprite.advance();
                    }
                    this.effects.render( graphics );
                }
            } break;
            case 7: {
                if ( layer == 3 && ( World.flags == null || !World.flags[5] ) ) {
                    switch ( this.state ) {
                        case 0:
                        case 1:
                            this.bodySprite.draw( graphics, this.posX, this.posY );
                            break;
                        case 2:
                            // While hovering, the sprite sits at the target's drawn y minus the
                            // height offset chosen in enterState(1).
                            this.bodySprite.draw( graphics, this.posX, this.target.stats[17] - this.stats[12] );
                            break;
                        default:
                            break;
                    }
                }
                this.effects.render( graphics );
            } break;
            case 10:
                AnimatedSprite.drawFrame( graphics, this.posX, this.posY, this.facing, 0, this.depth, Graphics.TOP, Graphics.LEFT );
                break;
            case 11:
                paintLayers( graphics );
                break;
            default:
                break;
        }
    }

    /**
     * Draws the attack marker at aimPoint while setAimMarker has it shown.
     */
    public  final void paintMarker(Graphics graphics) {
        if ( markerVisible ) {
            attackSprite.draw( graphics, aimPoint.x, aimPoint.y );
        }
    }

    // -------------------------------------------------------------------------
    // update() — tick-based update dispatcher (switch)
    // -------------------------------------------------------------------------
    public final void update()
    {
        // Type 1 timers advance 40 units per update and the charge counters 20.
        final int tickDelta = 40;
        final int subDelta = 20;
        switch (actionType)
        {
            case 1:
                switch (state)
                {
                    case 0:
                        // State 0 waits stats[5] units, the appear delay, before making the hidden
                        // sprites visible and playing.
                        stats[70] += tickDelta;
                        if (stats[6] == 0)
                        {
                            if (stats[70] >= stats[5])
                            {
                                bodySprite.playing = true;
                                headSprite.playing = true;
                                bodySprite.visible = true;
                                headSprite.visible = true;
                                // stats[6] records that the sprites were shown; stats[5] is zeroed
                                // so a later setState(0) starts them visible.
                                stats[6] = 1;
                                stats[5] = 0;
                            }
                        }
                        else
                        {
                            // Once shown, the appear animation runs to its end and the actor goes
                            // idle.
                            updateBehavior(tickDelta);
                            if (!bodySprite.playing)
                            {
                                setState(1);
                            }
                        }
                        break;

                    case 1:
                        stats[70] += tickDelta;
                        // When stats[1] has drifted from depth it is reset from depth through
                        // copyFrom, unless World.flags[4] is set.
                        if (depth != stats[1])
                        {
                            if (World.flags != null && !World.flags[4])
                            {
                                copyFrom(this);
                            }
                        }
                        updateBehavior(tickDelta);
                        // stats[65] counts up from 0 after a release; past 16000 units, 400
                        // updates, the sprites are set to stop at their end and the counter
                        // returns to -1.
                        if (stats[65] >= 0 && stats[12] == 0)
                        {
                            if ((stats[65] += tickDelta) > 16000)
                            {
                                bodySprite.stopAtEnd = true;
                                headSprite.stopAtEnd = true;
                                stats[65] = -1;
                            }
                        }
                        else if (stats[70] >= 4000 || stats[12] == 1)
                        {
                            if (stats[12] == 1)
                            {
                                if (bodySprite.playing)
                                {
                                    break;
                                }
                                // For 6000 units the aim frame tracks the heading from the reach
                                // point to the cursor position copied into stats[10], [11]; after
                                // that state 5 plays the lowering frames.
                                if (stats[70] < 6000)
                                {
                                    // Heading divided by degrees per frame gives the frame; with
                                    // 24 frames of 15 degrees only a result of exactly 24 is out
                                    // of range and is stepped back to 23.
                                    stats[15] = Point.headingOf(stats[13], stats[14], stats[10], stats[11]) / stats[50];
                                    if (stats[15] == stats[20])
                                    {
                                        stats[15]--;
                                    }
                                }
                                else
                                {
                                    setState(5);
                                }
                            }
                            else
                            {
                                // stats[23] means an idle variant is already playing, so no new
                                // one is chosen until it ends.
                                if (stats[23] == 1)
                                {
                                    break;
                                }
                                // pick a new random variant, different from the previous one
                                while (stats[24] == (stats[24] = World.random.nextInt(4)))
                                    ;
                                // The loop repeats until the draw differs from the old value,
                                // because the left operand is read before the assignment; all four
                                // variants use the same animations and differ only in tickOffset
                                // and the offset below.
                                switch (stats[24])
                                {
                                    case 0:
                                        initSprite(bodySprite, stats[0] + 25, 0, true, true, true);
                                        initSprite(headSprite, 38937, stats[1], true, true, true);
                                        break;

                                    case 1:
                                        initSprite(bodySprite, stats[0] + 25, 0, true, true, true);
                                        initSprite(headSprite, 38937, stats[1], true, true, true);
                                        bodySprite.tickOffset = 1;
                                        headSprite.tickOffset = 1;
                                        break;

                                    case 2:
                                        initSprite(bodySprite, stats[0] + 25, 0, true, true, true);
                                        initSprite(headSprite, 38937, stats[1], true, true, true);
                                        bodySprite.tickOffset = 1;
                                        headSprite.tickOffset = 1;
                                        break;

                                    case 3:
                                        initSprite(bodySprite, stats[0] + 25, 0, true, true, true);
                                        initSprite(headSprite, 38937, stats[1], true, true, true);
                                        bodySprite.tickOffset = 1;
                                        headSprite.tickOffset = 1;
                                        break;
                                }
                                // Only variant 3 is shifted, by the horizontal gap between the
                                // partner centre and the sprite corner less half a head width.
                                stats[21] = (stats[24] == 3
                                             ? (Math.abs(stats[2] - stats[8]) - (AnimatedSprite.getFrameWidth(38937, 0) >> 1))
                                             : 0);
                                stats[23] = 1;
                                stats[70] = 0;
                            }
                        }
                        // When the variant ends, timer and flag reset, so the next one waits
                        // another 4000 units.
                        if (stats[23] == 1 && !bodySprite.playing)
                        {
                            stats[70] = 0;
                            stats[23] = 0;
                        }
                        break;

                    case 2:
                        updateFocused();
                        break;

                    case 3:
                        // State 3: spline-path movement
                    {
                        // Released path: it is re-planned only while off the active list or when
                        // the target point moved since the last update.
                        SplinePath splinePath = World.paths[stats[7]];
                        if (!activated || stats[63] != stats[57] || stats[64] != stats[58])
                        {
                            updateMovement();
                        }
                        restorePosition(tickDelta);
                        // A speed wobble or a changed path takes the actor off the active list;
                        // once steady it is put back.
                        if (stats[36] != 0 || splinePath.changed)
                        {
                            if (activated)
                            {
                                World.removeActive(this);
                            }
                        }
                        else if (!activated)
                        {
                            World.addActive(this);
                        }
                        // The target's movement since the last update feeds boostSpeed before the
                        // new target is remembered.
                        boostSpeed(stats[63] - stats[57], stats[64] - stats[58]);
                        stats[63] = stats[57];
                        stats[64] = stats[58];
                        int pathX = splinePath.points.items[0].x;
                        int pathY = splinePath.points.items[0].y;
                        int range = World.viewSize;
                        // A press within half the view size of the path head, with the player free
                        // and no dialog open, recalls the group and takes focus again.
                        if ((Input.firePressed || Input.okPressed)
                                && World.player.state != 0
                                && World.dialog == null
                                && Point.distance(World.player.posX, World.player.posY, pathX, pathY) >> 10 < range >> 1)
                        {
                            releaseGroup(false);
                            setState(2);
                        }
                        // The highlight flag set by the cursor's back press lasts a single update.
                        stats[96] = 0;
                        break;
                    }

                    case 5:
                        if (!bodySprite.playing)
                        {
                            setState(1);
                        }
                        break;

                    // Sliding: the head moves toward the target through restorePosition, and when
                    // the slide stops (stats[69] == 0) the path is released in state 3.
                    case 7:
                        updateMovement();
                        restorePosition(tickDelta);
                        boostSpeed(20, 20);
                        if (stats[69] == 0)
                        {
                            setState(3);
                        }
                        break;

                    case 8:
                    {
                        // Retracting: stats[53] is the length already taken back, in fixed point;
                        // with less than one unit left the actor goes idle.
                        updateMovement();
                        int speed = 20;
                        int remaining = World.paths[stats[7]].arcLength() - stats[53];
                        if (remaining < 1024)
                        {
                            setState(0);
                        }
                        else
                        {
                            SplinePath splinePath = World.paths[stats[7]];
                            long[] tangent = splinePath.scratch;
                            // binary search for the segment that holds the remaining distance
                            int segment = 0;
                            // Binary search over the order knot distances for the first knot not
                            // below the remaining length; knots 0, 2048 and 5120 with 3000
                            // remaining end on 2 and step back to segment 1.
                            int span = splinePath.order - 1;
                            while (span > 0)
                            {
                                int half = span >> 1;
                                if (splinePath.knotDistances[segment + half] < remaining)
                                {
                                    segment += half + 1;
                                    span -= half + 1;
                                }
                                else
                                {
                                    span = half;
                                }
                            }
                            if ((segment -= 1) < 0)
                            {
                                segment = 0;
                            }
                            long offset = remaining - splinePath.knotDistances[segment];
                            // Derivative of the cubic segment, b + 2c t + 3d t squared, with 10
                            // fractional bits; it measures how fast the curve moves per parameter
                            // unit at that point.
                            tangent[0] = (splinePath.splineX[1][segment] + (offset * ((splinePath.splineX[2][segment] << 1) + (3L * offset * splinePath.splineX[3][segment] >> 10)) >> 10));
                            tangent[1] = (splinePath.splineY[1][segment] + (offset * ((splinePath.splineY[2][segment] << 1) + (3L * offset * splinePath.splineY[3][segment] >> 10)) >> 10));
                            int step;
                            // The step grows with the tangent length, so 40960 / step takes back
                            // less parameter where the curve moves fast and the retract speed
                            // stays even; a zero length is raised to 1 to keep the division valid.
                            if ((step = speed * Point.intPart(Point.sqrt((int) (splinePath.scratch[0] * splinePath.scratch[0] >> 10) + (int) (splinePath.scratch[1] * splinePath.scratch[1] >> 10)))) == 0)
                            {
                                step = 1;
                            }
                            stats[53] += Point.div(40960, step);
                        }
                        boostSpeed(10, 10);
                        // A path shorter than the minimum stats[40] ends the retract at once.
                        if (stats[35] < stats[40])
                        {
                            setState(0);
                        }
                        break;
                    }

                    case 9:
                        // State 9 lasts World.idleDuration units.
                        stats[70] += tickDelta;
                        if (stats[70] > World.idleDuration)
                        {
                            setState(0);
                        }
                        break;
                }
                // The wobble stats[36] decays by 40 per update and snaps to 0 at 102 or below
                // while its phase stats[37] keeps turning; 204 falls to 164, 124 and 84, then 0.
                if (stats[36] != 0)
                {
                    if (stats[36] > 102)
                    {
                        stats[36] -= tickDelta;
                    }
                    else
                    {
                        stats[36] = 0;
                    }
                    stats[37] += subDelta * unitScale;
                }
                if (isAlive())
                {
                    // Without an action, outside states 3 and 9, every time the counter passes
                    // 1000 units (about 50 updates) the charge stats[85] loses stats[82] / 60, so
                    // 600 loses 10 a step.
                    if (stats[84] == 0 && state != 3 && state != 9)
                    {
                        stats[80] += subDelta;
                        if (stats[80] > 1000)
                        {
                            stats[80] = 0;
                            if (stats[85] > 0)
                            {
                                stats[85] -= stats[82] / 60;
                            }
                            else
                            {
                                stats[85] = 0;
                            }
                        }
                    }
                    // A running action ends once its timer passes stats[86], the duration set by
                    // initialize, unless the path is focused, released or sliding (states 2, 3 and
                    // 7).
                    if (stats[84] == 1)
                    {
                        stats[80] += subDelta;
                        if (stats[80] > stats[86] && state != 3 && state != 2 && state != 7)
                        {
                            stats[80] = (stats[84] = 0);
                            stats[85] = 0;
                        }
                    }
                }
                // updateTargets runs after every state but returns at once unless the path is
                // focused or released.
                updateTargets(tickDelta);
                effects.update();
                break;

            case 3:
                update2();
                break;

            case 4:
                break;

            case 6:
                updateState();
                break;

            case 7:
                tick();
                break;

            case 10:
                updatePosition();
                break;
        }
    }

    // =========================================================================
    // loadData
    // =========================================================================
    public static final void loadData(String resourceName)
    {
        // Record layout: a short entry count, then per entry a cost byte and a shape count byte,
        // and per shape an int key, a length byte and that many shorts. Entries are filled from
        // the last index down, so the first record lands at the highest index. An IOException is
        // caught and ignored, leaving whatever was read before it.
        DataInputStream inputStream = new DataInputStream(Main.readResource(resourceName + ".dat"));
        try
        {
            mapTiles = new short[inputStream.readShort()][][];
            costTable = new int[mapTiles.length];
            cellTable = new int[mapTiles.length][];
            for (int i = mapTiles.length - 1; i >= 0; i--)
            {
                costTable[i] = inputStream.readByte();
                mapTiles[i] = new short[inputStream.readByte()][];
                cellTable[i] = new int[mapTiles[i].length];
                for (int j = 0; j < mapTiles[i].length; j++)
                {
                    cellTable[i][j] = inputStream.readInt();
                    mapTiles[i][j] = new short[inputStream.readByte()];
                    for (int k = 0; k < mapTiles[i][j].length; k++)
                    {
                        mapTiles[i][j][k] = inputStream.readShort();
                    }
                }
            }
            inputStream.close();
        }
        catch (IOException e)
        {
        }
    }

    // =========================================================================
    // loadPolygons
    // =========================================================================
    private void loadPolygons(int typeId, boolean needsOffset, int[] indices)
    {
        // Without keys the polygon count is fixed per type: two for type 8, one otherwise; with
        // keys there is one polygon per key, in key order.
        if (indices == null)
        {
            switch (typeId)
            {
                // Type 7 also fills World.pathPoints with the same shapes, built as a separate
                // array.
                case 7:
                    // rawData is sized with bounds so the two arrays stay parallel.
                    bounds = new Point[1][];
                    rawData = new byte[1];
                    World.pathPoints = new Point[1][];
                    loadPolygonsInto(bounds, typeId, needsOffset, null);
                    loadPolygonsInto(World.pathPoints, typeId, needsOffset, null);
                    break;

                case 8:
                    bounds = new Point[2][];
                    rawData = new byte[2];
                    loadPolygonsInto(bounds, typeId, needsOffset, null);
                    break;

                default:
                    bounds = new Point[1][];
                    rawData = new byte[1];
                    loadPolygonsInto(bounds, typeId, needsOffset, null);
                    break;
            }
        }
        else
        {
            bounds = new Point[indices.length][];
            rawData = new byte[indices.length];
            loadPolygonsInto(bounds, typeId, needsOffset, indices);
        }
    }

    private void loadPolygonsInto(Point[][] target, int typeId, boolean needsOffset, int[] indices)
    {
        // Entry 0 is used when no cost value equals typeId.
        int entry = 0;
        for (int i = costTable.length - 1; i >= 0; i--)
        {
            if (costTable[i] == typeId)
            {
                entry = i;
                break;
            }
        }
        if (indices == null)
        {
            // Shapes are taken by position, so target.length must not exceed the entry's shape
            // count.
            for (int i = target.length - 1; i >= 0; i--)
            {
                target[i] = new Point[mapTiles[entry][i].length >> 1];
                // A two-point shape has only its first point offset by the position and the second
                // kept as stored; longer shapes are offset whole when needsOffset is set.
                if (target[i].length == 2)
                {
                    Point.fromShorts(target[i], mapTiles[entry][i]);
                    if (needsOffset)
                    {
                        target[i][0].x += posX;
                        target[i][0].y += posY;
                    }
                    rawData[i] = 2;
                }
                else if (needsOffset)
                {
                    Point.fromShortsOffset(target[i], mapTiles[entry][i], posX, posY);
                    rawData[i] = 1;
                }
                else
                {
                    Point.fromShorts(target[i], mapTiles[entry][i]);
                    rawData[i] = 1;
                }
            }
        }
        else
        {
            for (int i = indices.length - 1; i >= 0; i--)
            {
                // Linear search of the entry's keys from the end; a key with no match leaves
                // target[i] null and rawData[i] at 0.
                int cell = cellTable[entry].length - 1;
                while (cell >= 0)
                {
                    if (indices[i] == cellTable[entry][cell])
                    {
                        target[i] = new Point[mapTiles[entry][cell].length >> 1];
                        if (target[i].length == 2)
                        {
                            Point.fromShorts(target[i], mapTiles[entry][cell]);
                            if (needsOffset)
                            {
                                target[i][0].x += posX;
                                target[i][0].y += posY;
                            }
                            rawData[i] = 2;
                            break;
                        }
                        if (needsOffset)
                        {
                            Point.fromShortsOffset(target[i], mapTiles[entry][cell], posX, posY);
                            rawData[i] = 1;
                        }
                        else
                        {
                            Point.fromShorts(target[i], mapTiles[entry][cell]);
                            rawData[i] = 1;
                        }
                        break;
                    }
                    else
                    {
                        cell--;
                    }
                }
            }
        }
    }

    // =========================================================================
    // initSprite
    // =========================================================================
    private static void initSprite(AnimatedSprite sprite, int animIndex, int paletteIndex,
                                   boolean stopAtEnd, boolean visible, boolean playing)
    {
        if (sprite == null)
        {
            sprite = new AnimatedSprite(animIndex);
        }
        else
        {
            sprite.reset();
            sprite.animIndex = animIndex;
        }
        sprite.setPalette(paletteIndex);
        sprite.stopAtEnd = stopAtEnd;
        sprite.visible = visible;
        sprite.playing = playing;
    }

    // =========================================================================
    // setPath
    // =========================================================================
    private void setAimMarker(Point targetPoint, boolean addMarker)
    {
        aimPoint.set(targetPoint);
        if (!markerVisible)
        {
            if (attackSprite == null)
            {
                attackSprite = new AnimatedSprite(1025);
            }
            else
            {
                initSprite(attackSprite, attackSprite.animIndex, 0, false, addMarker, addMarker);
            }
            attackSprite.setAnchor(Graphics.HCENTER, Graphics.VCENTER);
        }
        markerVisible = addMarker;
    }

    // =========================================================================
    // setMode
    // =========================================================================
    public final void setMode(int mode, boolean linked, boolean skipSpawn)
    {
        if (!linked)
        {
            stats[29] = 0;
            format(mode);
        }
        else
        {
            stats[29] = 1;
            if (!skipSpawn)
            {
                format(mode);
            }
            else
            {
                stats[1] = 0;
            }
        }
        setMode(0);
    }

    // =========================================================================
    // advanceCounter
    // =========================================================================
    private void advanceCounter()
    {
        // Wraps to 0 after 999999 so the stamp stays small.
        if (++chainCount > 999999)
        {
            chainCount = 0;
        }
    }

    // =========================================================================
    // clampAlongLine
    // =========================================================================
    private boolean clampAlongLine(int delta, int fromX, int fromY, int toX, int toY,
                                    int outX, int outY, int stepY, int stepX, int progress)
    {
        int distance;
        if (progress != -1)
        {
            distance = stats[progress] += delta;
        }
        else
        {
            distance = delta;
        }
        stats[outX] = stats[fromX] + (-distance * stats[stepX] >> 10);
        stats[outY] = stats[fromY] + (distance * stats[stepY] >> 10);
        if ((stats[toX] - stats[fromX]) * (stats[toX] - stats[outX]) < 0
                || (stats[toY] - stats[fromY]) * (stats[toY] - stats[outY]) < 0)
        {
            stats[outX] = stats[toX];
            stats[outY] = stats[toY];
            return false;
        }
        return true;
    }

    // =========================================================================
    // setShowing
    // =========================================================================
    private void setShowing(boolean show, int palette)
    {
        if (actionType != 2)
        {
            return;
        }
        if (!visible)
        {
            initSprite(backdrop, 29698, palette, false, true, true);
            backdrop.tickOffset = 1;
            visible = show;
        }
        else
        {
            if (!show)
            {
                initSprite(backdrop, 29698, palette, false, false, false);
            }
            visible = show;
        }
    }

    // =========================================================================
    // drawLayer — layer rendering with nested switch
    // =========================================================================
    private void drawLayer(Graphics graphics, int layerId)
    {
        // Dead, flying or in states 5 or 7 draws on layer 0, except state 6 while
        // World.highlightMode is on; otherwise layer 1 gets the bounce shadow on the base line
        // stats[58] with the frame from updateFrame.
        if ((stats[1] != 0 || stats[31] != 0 || state == 5 || state == 7) && (!World.highlightMode || state != 6))
        {
            if (layerId == 0)
            {
                // Drawing a dead shape makes the fruit inactive, except in bonus state 7.
                if (active && state != 7)
                {
                    active = false;
                }
                AnimatedSprite.drawFrame(graphics, posX, posY, World.shadowFrame, 0, 0, Graphics.LEFT, Graphics.TOP);
                // stats[53] marks the appear animation started by swapWith; when it ends the fruit
                // goes back on the active list.
                if (stats[53] == 1)
                {
                    bodySprite.draw(graphics, posX, posY);
                    if (!bodySprite.playing)
                    {
                        stats[53] = 0;
                        World.addActive(this);
                    }
                }
            }
        }
        else if (layerId == 1)
        {
            AnimatedSprite.drawFrame(graphics, stats[3], stats[58], stats[27], stats[26], 0, Graphics.HCENTER, Graphics.VCENTER);
        }
        if (layerId == 1)
        {
            // Most effects draw under the body while types 5 and 6 draw after it, and none are
            // drawn into the offscreen buffer.
            if (effects.effectType != 5 && effects.effectType != 6 && graphics != World.offscreenGraphics)
            {
                effects.render(graphics);
            }
            switch (state)
            {
                case 0:
                    bodySprite.draw(graphics, stats[16] - stats[22], stats[17] - stats[23]);
                    break;

                case 1:
                case 2:
                case 4:
                    // While flying away (stats[31]) the body is left to layer 3.
                    if (stats[31] != 1)
                    {
                        // stats[52] counts filled slots and picks the fill frame; followers
                        // (stats[41]) always show frame 0.
                        if (stats[52] > 0)
                        {
                            AnimatedSprite.drawFrame(graphics, stats[16] - stats[22], stats[17] - stats[23],
                                                     facing, 1, 0, Graphics.TOP, Graphics.LEFT);
                        }
                        if (stats[41] == 0)
                        {
                            AnimatedSprite.drawFrame(graphics, stats[16] - stats[22], stats[17] - stats[23],
                                                     facing + 2, stats[52], 0, Graphics.TOP, Graphics.LEFT);
                        }
                        else
                        {
                            AnimatedSprite.drawFrame(graphics, stats[16] - stats[22], stats[17] - stats[23],
                                                     facing + 2, 0, 0, Graphics.TOP, Graphics.LEFT);
                        }
                        // The stage indicator shows only while stages are below full.
                        if (World.showIndicators && stats[48] < stats[51])
                        {
                            AnimatedSprite.drawFrame(graphics, stats[16] - stats[49], stats[17] - stats[50],
                                                     1040, stats[48], 0, Graphics.TOP, Graphics.LEFT);
                        }
                    }
                    break;

                case 6:
                    bodySprite.draw(graphics, stats[16] - stats[22], stats[17] - stats[23]);
                    break;
            }
            if ((effects.effectType == 5 || effects.effectType == 6) && graphics != World.offscreenGraphics)
            {
                effects.render(graphics);
            }
            // The blink head from setBlink shows only while not launched.
            if (!activated && stats[5] == 1 && state != 7)
            {
                headSprite.draw(graphics, stats[6], stats[7]);
            }
        }
        else if (layerId == 3)
        {
            switch (state)
            {
                case 4:
                    if (stats[31] == 1)
                    {
                        AnimatedSprite.drawFrame(graphics, stats[16] - stats[22], stats[17] - stats[23],
                                                 facing + 1, 1, 0, Graphics.TOP, Graphics.LEFT);
                    }
                    break;

                case 5:
                    // State 5 positions carry 10 fractional bits and are offset by the half sizes.
                    AnimatedSprite.drawFrame(graphics, (stats[16] >> 10) + stats[22], (stats[17] >> 10) + stats[23],
                                             facing, 3, 0, Graphics.HCENTER, Graphics.VCENTER);
                    break;

                case 7:
                    bodySprite.draw(graphics, stats[16] - stats[22], stats[17] - stats[23]);
                    break;
            }
        }
    }

   // Movement & updates.
   private void update2() {
      // Effects update first, so the dead check below sees whether they have finished.
      this.effects.update();
      // A dead fruit is released once its effects stop, unless removal is complete or it is
      // launched or a bonus; nothing else runs for it.
      if (this.stats[1] == 1) {
         if (!World.isRemovalCompleted && !this.activated && this.state != 7 && !this.effects.active) {
            World.releaseActor(this);
         }
         return;
      }
      switch (this.state) {
         case 0:
            // Spawn state waits for the spawn animation, then idles.
            if (!this.bodySprite.playing) {
               this.setMode(1);
            }
            break;
         case 1:
            {
               // This check runs only on updates where stats[39] is a multiple of 120; the timer
               // grows by 40 per update, so it lines up about every third update while the timer
               // keeps counting.
               if (GameScreen.enableSoundCues && this.stats[39] % 120 == 0) {
                  if (this.state == 1 && this.stats[2] != 1 && !this.isDead() && this.stats[48] != 0
                        && this.stats[31] != 1 && this.active) {
                     // hitFlags and visitFlags are per fruit (stats[21]) and per actor index; hits
                     // mark released paths that already touched this fruit.
                     boolean[] hits = World.hitFlags[this.stats[21]];
                     boolean noHits = true;
                     for (int i = hits.length - 1; i >= 0; i--) {
                        if (hits[i]) {
                           noHits = false;
                           break;
                        }
                     }
                     // Launched with nothing recorded: bobbing restarts.
                     if (this.activated && noHits) {
                        this.startMotion(0);
                     } else if (this.activated) {
                        // Launched: hits from actors no longer released are cleared, and clearing
                        // the last one restarts bobbing.
                        int remaining = 0;
                        for (int i = hits.length - 1; i >= 0; i--) {
                           if (hits[i]) {
                              remaining++;
                           }
                        }
                        for (int i = World.actors.length - 1; i >= 0; i--) {
                           if (World.actors[i].state != 3 && hits[i]) {
                              hits[i] = false;
                              if (--remaining == 0) {
                                 this.startMotion(0);
                                 break;
                              }
                           }
                        }
                     } else {
                        // Not launched: each released path whose corner box touches this tile is
                        // checked point by point; a point inside the tile and inside the fruit's
                        // shape records a hit, stops the fruit and releases it.
                        boolean[] visits = World.visitFlags[this.stats[21]];
                        actors: for (int i = World.actors.length - 1; i >= 0; i--) {
                           Actor other;
                           if ((other = World.actors[i]).state == 3 && !visits[i]) {
                              SplinePath path;
                              Point[] corners = (path = World.paths[other.stats[7]]).getCorners();
                              if (Point.intersects(this.posX, this.posY,
                                    this.posX + World.tileSize, this.posY + World.tileSize, corners)
                                    || Point.getIntersection(this.posX, this.posY,
                                          World.tileSize, World.tileSize, corners, this.aimPoint)) {
                                 // Touching the shape only counts when one of its points lies inside this tile.
                                 for (int k = path.points.size() - 1; k >= 0; k--) {
                                    Point point;
                                    if ((point = path.points.items[k]).x >= this.posX
                                          && point.x <= this.posX + World.tileSize
                                          && point.y >= this.posY
                                          && point.y <= this.posY + World.tileSize
                                          && Point.overlapsPolygon(this.bounds[this.frameBase], path.points.items[k],
                                                other.stats[25] >> 1, this.aimPoint)) {
                                       hits[i] = true;
                                       this.startMotion(2);
                                       World.releaseActor(this);
                                       continue actors;
                                    }
                                 }
                                 continue actors;
                              }
                              // visits records paths whose corner box missed this tile, so they
                              // are skipped until they leave state 3, when the loop below forgets
                              // them.
                              visits[i] = true;
                           }
                        }
                        for (int i = World.actors.length - 1; i >= 0; i--) {
                           if (World.actors[i].state != 3 && visits[i]) {
                              visits[i] = false;
                           }
                        }
                     }
                  }
               }

               this.stats[39] += 40;
               // stats[28] is the stop flag from startMotion(2); while it is clear the fruit keeps
               // idling.
               if (this.stats[28] == 0) {
                  if (this.stats[12] == 0) {
                     // When not hopping, a hop starts once the timer passes stats[24] and a new
                     // wait of 4000 to 7999 units is drawn; a draw of 1500 becomes 4000.
                     if (this.stats[39] > this.stats[24]) {
                        this.startMotion(1);
                        this.stats[24] = World.random.nextInt(8000);
                        if (this.stats[24] < 4000) {
                           this.stats[24] = 4000;
                        }
                        this.stats[39] = 0;
                     }
                  } else if (this.stats[18] != 0) {
                     this.startMotion(0);
                  }
               }

               // A press within a tile of the centre during removal mode refills the stages, with
               // a sound only when some had been lost.
               if ((Input.firePressed || Input.okPressed) && World.isLQRemoval && this.stats[48] > 0
                     && World.player.posX > this.stats[3] - World.tileSize
                     && World.player.posX < this.stats[3] + World.tileSize
                     && World.player.posY > this.stats[4] - World.tileSize
                     && World.player.posY < this.stats[4] + World.tileSize) {
                  if (this.stats[48] < this.stats[51]) {
                     World.playSound(41, 0);
                  }

                  this.setDrifting(false);
               }

               // When an emitted effect of type 10 halts, the fruit stops and is reset through
               // format(-1).
               if (this.stats[54] == 1 && this.effects.halted && this.effects.effectType == 10) {
                  this.stats[54] = 0;
                  this.startMotion(2);
                  this.format(-1);
               }
               break;
            }
         case 2:
            {
               int elapsed = 30;
               // Followers in the ball queue fill slots: each update adds 30 * 1.5 * lifePenalty
               // >> 10 to the follower's slot and takes the same from the budget; a penalty of
               // 1024 gives 45.
               Queue queue = World.ballQueue[this.stats[21]];
               int[] progress = World.slotProgress[this.stats[21]];
               queue.reset();
               if (queue.count != 0) {
                  Actor follower;
                  while ((follower = queue.next()) != null) {
                     int slot = follower.stats[59];
                     int penalty = World.lifePenalty;
                     int step = elapsed * (penalty + (penalty >> 1)) >> 10;
                     progress[slot] += step;
                     this.stats[9] -= step;
                     // The shared budget in stats[9] is drawn down by every follower, so once it
                     // runs out the whole group is reset through format(-1) and no later follower
                     // is served.
                     if (this.stats[9] <= 0) {
                        follower.accumulateCharge(1);
                        this.format(-1);
                        break;
                     }

                     // A slot reaching 3100 is full: the follower gains charge, the fill frame
                     // advances up to the last frame, the follower is sent to the next open slot
                     // and registers a new path marker.
                     if (progress[slot] >= 3100) {
                        follower.accumulateCharge(1);
                        this.stats[52]++;
                        if (this.stats[52] >= AnimatedSprite.getFrameCount(this.facing + 2)) {
                           this.stats[52] = AnimatedSprite.getFrameCount(this.facing + 2) - 1;
                        }
                        // Find the next slot that is not yet full.
                        int nextSlot = follower.stats[59];
                        // This search wraps at stats[30], the slot count that format sets to 7 or
                        // 25; it only ends if at least one slot is still below 3100.
                        while (progress[nextSlot] >= 3100) {
                           nextSlot++;
                           if (nextSlot >= this.stats[30]) {
                              nextSlot = 0;
                           }
                        }
                        follower.pushBack(
                           this.bounds[this.frameBase + 1 + this.stats[29]][nextSlot].x,
                           this.bounds[this.frameBase + 1 + this.stats[29]][nextSlot].y,
                           nextSlot
                        );
                        follower.registerSlot();
                     }
                  }
               }
               break;
            }
         case 5:
            {
               // The timer grows 80 per update, so the curved part (timer 101 to 300) covers two
               // updates.
               this.stats[39] += 80;
               // After the first 100 units the end heading is recomputed each update from the
               // current position to the home point stats[32], [33].
               if (this.stats[39] > 100) {
                  this.stats[44] = Point.headingOf(
                     this.stats[16] >> 10, this.stats[17] >> 10, this.stats[32], this.stats[33]
                  );
               }

               int angle;
               if (this.stats[39] <= 100) {
                  angle = this.stats[43];
               } else if (this.stats[39] > 100 && this.stats[39] <= 300) {
                  // Interpolates from start heading stats[43] to stats[44] plus stats[45], the 360
                  // that aimAt adds when the start lies left of or level with the home point, then
                  // drops the 10 fractional bits.
                  angle = World.interpolate(this.stats[39] << 10, 102400, 307200, this.stats[43], this.stats[44] + this.stats[45]) >> 10;
               } else {
                  angle = this.stats[44];
               }

               // Positions in stats[16] and stats[17] are kept with 10 fractional bits, which is
               // why they are shifted right by 10 when compared with tile coordinates.
               this.stats[16] = this.stats[16] + Point.mul(20000, Point.cos(angle));
               this.stats[17] = this.stats[17] + Point.mul(20000, Point.sin(angle));
               // Passing the home point on either axis, measured from the start in stats[34],
               // [35], ends the flight: offsets return to the fruit's own size and mode 1 resumes
               // idling.
               if ((this.stats[32] - this.stats[34]) * (this.stats[32] - (this.stats[16] >> 10)) < 0 || (this.stats[33] - this.stats[35]) * (this.stats[33] - (this.stats[17] >> 10)) < 0) {
                  this.stats[22] = AnimatedSprite.getFrameWidth(this.facing, 0) >> 1;
                  this.stats[23] = AnimatedSprite.getFrameHeight(this.facing, 0) >> 1;
                  this.stats[16] = this.stats[3];
                  this.setMode(1);
               }
               break;
            }
         default:
            break;
      }

      int elapsed = 30;
      // Advance the removal timer and derive the remaining life stage from it.
      if (World.isLQRemoval && this.state != 7 && this.stats[2] != 1 && this.state != 2 && !World.isRemovalCompleted) {
         // Removal timer: gain = (30 << 10) / lqSpeed, at least 1, builds up in stats[47]; the
         // timer grows by stats[56] * 30 plus, once stats[47] passes 1024, an extra (stats[47] -
         // 1024) * 30 >> 10. lqSpeed 3000 gives a gain of 10, so the extra term starts after 103
         // updates.
         if (this.stats[46] < World.lqSpeed) {
            int gain;
            if ((gain = (elapsed << 10) / World.lqSpeed) <= 0) {
               gain = 1;
            }
            this.stats[47] += gain;
            this.stats[46] += this.stats[56] * elapsed;
            if (this.stats[47] > 1024) {
               this.stats[46] += (this.stats[47] - 1024) * elapsed >> 10;
            }
         } else {
            this.stats[46] = World.lqSpeed;
         }

         // The timer is turned into a 0..1024 fraction of lqSpeed, and each quarter of that range
         // costs one stage counted down from stats[51]; e.g. timer 1500 of 3000 gives 512, which
         // is stats[51] - 2.
         this.stats[48] = (this.stats[46] << 10) / World.lqSpeed;
         if (this.stats[48] < 256) {
            this.stats[48] = this.stats[51];
         } else if (this.stats[48] < 512) {
            this.stats[48] = this.stats[51] - 1;
         } else if (this.stats[48] < 768) {
            this.stats[48] = this.stats[51] - 2;
         } else if (this.stats[48] < 1024) {
            this.stats[48] = this.stats[51] - 3;
         } else {
            // A full timer ends the actor's life stage and stops its movement through startMotion(2),
            // which can also release it.
            this.stats[48] = 0;
            this.startMotion(2);
         }
      }

      // updateMotion runs after the state logic on every update of a live fruit.
      this.updateMotion();
   }

  /**
   * Showing starts the 29697 head sprite once (stats[5] guards repeats), with the given palette or
   * stats[0] when palette is -1; hiding re-inits the sprite but clears stats[5], and drawLayer
   * draws the head only while stats[5] is 1.
   */
  private void setBlink(boolean show, int palette) {
    if (show) {
      if (this.stats[5] == 0) {
        if (palette != -1) {
          initSprite(this.headSprite, 29697, palette, false, true, true);
        } else {
          initSprite(this.headSprite, 29697, this.stats[0], false, true, true);
        } 
        this.stats[5] = 1;
        this.headSprite.tickOffset = 1;
      } 
    } else {
      if (palette != -1) {
        initSprite(this.headSprite, 29697, palette, false, true, true);
      } else {
        initSprite(this.headSprite, 29697, this.stats[0], false, true, true);
      } 
      this.stats[5] = 0;
    } 
  }
 
   // State management.
   public final void format(int kind) {
     // A kind other than -1 turns the fruit into that kind: facing and stats[0] come from World
     // tables, frameBase = kind * 2 selects the kind's body polygon with its slot polygon right
     // after, and offsets, shadow step and top-left corner follow from the new frame size. Kind -1
     // sends a live fruit away through mode 4.
     if (kind != -1) {
       this.target = null;
       World.removeActive(this);
       this.stats[1] = 0;
       this.stats[2] = 0;
       this.stats[42] = kind;
       this.facing = World.parameters[kind];
       this.stats[0] = World.feedThreshold[kind];
       this.frameBase = kind << 1;
       this.stats[19] = AnimatedSprite.getFrameHeight(this.facing, 0) >> 1;
       this.stats[20] = AnimatedSprite.getFrameHeight(this.facing, 0) >> 2;
       // Shadow step: half height divided by the shadow frame count, so 20 / 5 gives 4 pixels per
       // frame in updateFrame.
       this.stats[25] = this.stats[19] / AnimatedSprite.getFrameCount(1109);
       this.stats[22] = AnimatedSprite.getFrameWidth(this.facing, 0) >> 1;
       this.stats[23] = AnimatedSprite.getFrameHeight(this.facing, 0) >> 1;
       this.stats[16] = this.stats[3];
       this.stats[17] = this.stats[4];
       this.stats[36] = this.stats[3] - (AnimatedSprite.getFrameWidth(this.facing, 0) >> 1);
       this.stats[37] = this.stats[4] - (AnimatedSprite.getFrameHeight(this.facing, 0) >> 1);
       // Collision points are moved into place only on the first format of each kind for this
       // index, because Point.shift moves them in place and a second shift would move them twice.
       if (World.shiftedKinds[this.stats[21]][kind] == 0) {
         Point.shift(this.bounds[this.frameBase],
                 this.stats[36] - this.posX,
                 this.stats[37] - this.posY,
                 1);
         Point.shift(this.bounds[this.frameBase + 1],
                 this.stats[36] - this.posX,
                 this.stats[37] - this.posY,
                 1);
         World.shiftedKinds[this.stats[21]][kind] = 1;
       } 
       
       // stats[29] chooses the small layout with 7 slots and a budget of 21700, or the large one
       // with 25 slots and a budget of 77500.
       if (this.stats[29] == 0) {
         this.stats[30] = 7;
         this.stats[9] = 21700;
       } else {
         this.stats[30] = 25;
         this.stats[9] = 77500;
       } 
       
       // Only the slots of the chosen layout are cleared, 7 or 25.
       this.stats[54] = 0;
       for (int i = this.stats[30] - 1; i >= 0; i--)
         World.slotProgress[this.stats[21]][i] = 0; 
       this.stats[52] = 0;
       this.active = true;
       for (int i = World.actors.length - 1; i >= 0; i--) {
         World.hitFlags[this.stats[21]][i] = false;
         World.visitFlags[this.stats[21]][i] = false;
       } 
       this.effects.stop();
       this.effects.stop();
       World.spawnEffect(this.effects, 0, this.stats[3], this.stats[4], this.stats[0]);
       if (World.isLQRemoval) {
         this.stats[46] = 0;
         this.stats[47] = 0;
       } 
       // Stages start full.
       this.stats[48] = this.stats[51];
     } else if (this.stats[1] == 0) {
       this.setMode(4);
     } 
   }
 
  /**
   * Fruit state machine; each case sets up motion, queues and effects for the new state, and
   * stats[21] indexes the per-fruit World tables throughout.
   */
  public final void setMode(int state) {
    this.state = state;
    switch (this.state) {
      case 0:
        // Spawn plays animation facing + 1 once and starts a random bob or hop.
        initSprite(this.bodySprite, this.facing + 1, 0, true, true, true);
        this.startMotion(World.random.nextInt(2));
        break;
      case 1:
        // Idle drops the leader, any running type 8 effect and the follower queue, then bobs, with
        // the first hop after 0 to 4999 units.
        this.target = null;
        if (this.effects.effectType == 8 && this.effects.active)
          this.effects.stop(); 
        this.stats[2] = 0;
        World.ballQueue[this.stats[21]].clear();
        this.startMotion(0);
        this.stats[39] = 0;
        this.stats[24] = World.random.nextInt(5000);
        this.stats[41] = 0;
        this.active = true;
        break;
      case 2:
        // Eaten: hides the blink and stops; in the small layout, if the next queued follower has
        // id 36864 with its action running, effect 10 plays.
        this.setBlink(false, 0);
        this.startMotion(2);
        if (this.stats[29] == 0) {
          Actor follower;
          if ((follower = World.ballQueue[this.stats[21]].next()) != null && follower.stats[0] == 36864 && follower.stats[84] == 1) {
            this.effects.stop();
            World.spawnEffect(this.effects, 10, this.posX + (this.width >> 1), this.posY + (this.height >> 2), this.stats[0]);
            this.effects.start();
          }
        }
        World.removeActive(this);
        break;
      case 4:
        {
          // Leaving: followers still queued are sent to state 4 and removed, startMotion(3) sets
          // the flight flag and setTarget flies the fruit from its drawn spot toward (-30, -30).
          this.stats[41] = 0;
          Queue queue = World.ballQueue[this.stats[21]];
          queue.reset();
          if (queue.count != 0) {
            Actor follower;
            while ((follower = queue.next()) != null) {
              follower.setState(4);
              queue.removeCurrent();
            }
          }
          this.startMotion(3);
          this.setTarget(this.stats[16], this.stats[17], -30, -30);
          this.active = false;
          // The leave effect is respawned unless an effect of type 1 is already set.
          if (this.effects.effectType != 1) {
            this.effects.stop();
            World.spawnEffect(this.effects, 0, this.stats[3], this.stats[4], this.stats[0]);
          } 
          this.effects.start();
          World.park(this);
          World.add(this);
          break;
        }
      case 5:
        // Aimed state 5 clears every motion flag and the timer so update2's arc starts from 0.
        if (this.activated)
          World.removeActive(this); 
        this.stats[10] = 0;
        this.stats[11] = 0;
        this.stats[12] = 0;
        this.stats[11] = 0;
        this.stats[31] = 0;
        this.stats[39] = 0;
        this.active = false;
        break;
      case 6:
        if (this.activated)
          World.removeActive(this); 
        this.stats[10] = 0;
        this.stats[11] = 0;
        this.stats[12] = 0;
        this.stats[11] = 0;
        this.stats[31] = 0;
        // State 6 turns the fruit into the 1033 sprite with effect 5; stats[18] = 2 leaves a stop
        // pending for updateMotion.
        World.spawnEffect(this.effects, 5, this.stats[3], this.stats[4], 0);
        initSprite(this.bodySprite, 1033, 0, false, true, true);
        this.stats[19] = AnimatedSprite.getFrameHeight(this.bodySprite.animIndex, 0) >> 1;
        this.stats[20] = AnimatedSprite.getFrameHeight(this.bodySprite.animIndex, 0) >> 2;
        this.stats[22] = AnimatedSprite.getFrameWidth(1033, 0) >> 1;
        this.stats[23] = AnimatedSprite.getFrameHeight(1033, 0) >> 1;
        this.stats[16] = this.stats[3];
        this.stats[17] = this.stats[4];
        this.stats[18] = 2;
        this.updateFrame();
        this.effects.start();
        break;
      case 7:
        // Bonus state 7 plays the bonus sprite chosen by setVariant once.
        initSprite(this.bodySprite, this.facing, 0, false, true, true);
        this.stats[22] = AnimatedSprite.getFrameWidth(this.facing, 0) >> 1;
        this.stats[23] = AnimatedSprite.getFrameHeight(this.facing, 0) >> 1;
        this.active = true;
        break;
      case 8:
        {
          // Like state 4, but each follower's own group is first returned to mode 1 and cleared; a
          // released type 1 leader also has its path re-planned and boosted, and World.gamesLeft
          // is set.
          this.setBlink(false, this.depth);
          this.stats[41] = 0;
          Queue queue = World.ballQueue[this.stats[21]];
          queue.reset();
          if (queue.count != 0) {
            Actor follower;
            while ((follower = queue.next()) != null) {
              World.groupQueues[follower.stats[7]].reset();
              World.groupQueues[follower.stats[7]].next();
              Actor member;
              while ((member = World.groupQueues[follower.stats[7]].next()) != null) {
                member.setMode(1);
              }
              World.groupQueues[follower.stats[7]].clear();
              follower.setState(8);
              queue.removeCurrent();
            }
          }
          this.startMotion(3);
          this.setTarget(this.stats[16], this.stats[17], -30, -30);
          if (this.target != null && this.target.actionType == 1 && this.target.state == 3) {
            this.target.updateMovement();
            this.target.boostSpeed(20, 20);
            this.target = null;
            World.gamesLeft = true;
          } 
          this.stats[2] = 0;
          this.active = false;
          this.effects.start();
          World.park(this);
          World.add(this);
          break;
        }
      default:
        break;
    } 
  }
 
  /**
   * Motion switch: 0 bob (stats[10]), 1 hop (stats[12]), 2 stop (sets stats[28]), 3 fly away
   * (stats[31]). Requests arriving mid-bob or mid-hop are kept in stats[18] and run by
   * updateMotion once the current motion settles.
   */
  public final void startMotion(int type) {
    this.stats[28] = 0;
    switch (type) {
      case 0:
        // A movement request made while another is running is stored in stats[18] as pending, with
        // stats[11] marking it, and is carried out later.
        if (this.stats[12] == 1) {
          this.stats[11] = 1;
          this.stats[18] = type;
          break;
        } 
        // The bob phase starts at a random value below 4000.
        this.stats[13] = World.random.nextInt(4000);
        this.stats[17] = this.stats[4];
        this.stats[10] = 1;
        this.stats[11] = 0;
        this.stats[27] = 1109;
        break;
      case 1:
        if (this.stats[10] == 1) {
          this.stats[11] = 1;
          this.stats[18] = type;
          break;
        } 
        // Hop height is random between stats[20] and stats[19], a quarter and a half of the frame
        // height; a 40 pixel frame gives 10 to 19.
        this.stats[15] = World.random.nextInt(this.stats[19]);
        if (this.stats[15] < this.stats[20])
          this.stats[15] = this.stats[20]; 
        this.stats[17] = this.stats[4];
        this.stats[13] = Point.hopStartPhase;
        this.stats[12] = 1;
        this.stats[11] = 0;
        break;
      case 2:
        if (this.state == 0)
          this.state = 1; 
        this.stats[10] = 0;
        this.stats[11] = 0;
        this.stats[12] = 0;
        this.stats[11] = 0;
        this.stats[17] = this.stats[4];
        this.stats[28] = 1;
        // Stopping releases the fruit when it is neither eaten nor spawning and is either marked
        // taken (stats[2]) or, in removal mode, out of stages.
        if (this.state != 2 && this.state != 0 && (this.stats[2] == 1 || (World.isLQRemoval && this.stats[48] == 0)))
          World.releaseActor(this); 
        break;
      case 3:
        this.stats[17] = this.stats[4];
        this.stats[31] = 1;
        this.stats[2] = 0;
        break;
      default:
        break;
    } 
    // Every motion but a stop takes a launched actor back off its launch list.
    if (type != 2 && this.activated)
      World.removeActive(this); 
  }
 
  /**
   * In the small layout the fruit is also marked taken (stats[2] = 1), which blocks update2's
   * checks and the removal timer.
   */
  private void enqueue(Actor follower) {
    if (this.stats[29] == 0)
      this.stats[2] = 1; 
    World.ballQueue[this.stats[21]].add(follower);
  }
 
  /**
   * stats[1] becomes 1 when a flight ends in updateMotion, or when showBonus finishes a bonus at
   * once.
   */
  public final boolean isDead() {
    return (this.stats[1] == 1);
  }
 
  /**
   * format(0) resets the fruit, the variant picks one of seven bonus sprites (other values keep
   * format's choice) and mode 7 shows it.
   */
  public final void setVariant(int variant) {
    this.format(0);
    switch (variant) {
      case 0:
        this.facing = 1026;
        break;
      case 1:
        this.facing = 1027;
        break;
      case 2:
        this.facing = 1032;
        break;
      case 3:
        this.facing = 1030;
        break;
      case 4:
        this.facing = 1028;
        break;
      case 5:
        this.facing = 1031;
        break;
      case 6:
        this.facing = 1029;
        break;
      default:
        break;
    } 
    this.setMode(7);
  }
 
  /**
   * Collects a bonus for actor: four kinds fly to the first host's centre and are added to its
   * item row when they land, the others end at once as dead.
   */
  private void showBonus(Actor actor) {
     this.active = false;
      if (this.facing == 1026 || this.facing == 1032 || this.facing == 1031 || this.facing == 1028) {
         this.setTarget(this.stats[16], this.stats[4], World.hosts[0].posX + (World.hosts[0].width >> 1), World.hosts[0].posY + (World.hosts[0].height >> 1));
      } else {
         this.state = 3;
         this.stats[1] = 1;
      }

      World.spawnEffect(this.effects, 5, this.stats[3], this.stats[4], 0);
      this.effects.start();
      // Each kind shows its own text from MathUtil properties with the same sound; an unknown kind
      // shows an empty string.
      String message = "";
      switch (this.facing) {
         case 1026:
            message = MathUtil.getProperty("DOUBLE_BONUS");
            World.playSound(17, 0);
            break;
         case 1027:
            message = MathUtil.getProperty("FEED_BONUS");
            World.playSound(17, 0);
            break;
         case 1028:
            message = MathUtil.getProperty("FLUSH_BONUS");
            World.playSound(17, 0);
            break;
         case 1029:
            message = MathUtil.getProperty("FRESH_BONUS");
            World.playSound(17, 0);
            break;
         case 1030:
            message = MathUtil.getProperty("REVERSE_BONUS");
            World.playSound(17, 0);
            break;
         case 1031:
            message = MathUtil.getProperty("SPRAY_BONUS");
            World.playSound(17, 0);
            break;
         case 1032:
            message = MathUtil.getProperty("STOP_BONUS");
            World.playSound(17, 0);
            break;
         default:
            break;
      }

      World.addText(0, message, this.stats[16], this.stats[17] - World.tileSize, true, Graphics.HCENTER | Graphics.VCENTER);
      // Kind 1028 also acts on the collecting actor through World.applyFlush.
      if (this.facing == 1028) {
         World.applyFlush(actor);
      }

      World.startBonus(this.facing);
   }
 
  public final void setDrifting(boolean drifting) {
    if (!World.isLQRemoval)
      return; 
    if (!drifting) {
      // Effects play only when at least one stage has been lost, and both paths refill the stages
      // to the full stats[51].
      if (this.stats[48] < this.stats[51]) {
        World.spawnEffect(this.effects, 6, this.stats[16], this.stats[17], 0);
        this.effects.start();
        if (this.activated)
          World.gamesLeft = true; 
      } 
    } else {
      // Drifting restarts the removal gain and, when no stages are left, sends the fruit back to
      // bobbing off the active list.
      this.stats[47] = 0;
      if (this.stats[48] < this.stats[51]) {
        World.spawnEffect(this.effects, 7, this.stats[16], this.stats[17], 0);
        this.effects.start();
      } 
      if (this.stats[48] == 0) {
        World.removeActive(this);
        this.startMotion(0);
      } 
    } 
    this.stats[46] = 0;
    this.stats[48] = this.stats[51];
  }
 
  /**
   * Launches effect 10 from the given point toward this fruit's centre; stats[54] = 1 lets update2
   * reset the fruit once the effect halts.
   */
  public final void emitAt(int xPosition, int yPosition) {
    this.stats[54] = 1;
    this.effects.targetX = this.posX + (this.width >> 1);
    this.effects.targetY = this.posY + (this.height >> 1);
    World.spawnEffect(this.effects, 10, xPosition, yPosition, this.stats[0]);
    this.effects.start();
  }
 
  /**
   * Moves the fruit from its current kind to newBall, keeping the per-kind counters in step and
   * never below 0, and reloads facing and sizes without touching polygons or slots.
   */
  public final void transform(int newBall) {
	   World.numOfBallsAI[this.stats[42]]--;
	   if (World.numOfBallsAI[this.stats[42]] < 0) {
	      World.numOfBallsAI[this.stats[42]] = 0;
	   }

	   World.numOfBallsAI[newBall]++;
	   this.stats[42] = newBall;
	   this.facing = World.parameters[newBall];
	   this.stats[0] = World.feedThreshold[newBall];
	   this.stats[22] = AnimatedSprite.getFrameWidth(this.facing, 0) >> 1;
	   this.stats[23] = AnimatedSprite.getFrameHeight(this.facing, 0) >> 1;
	   this.stats[16] = this.stats[3];
	   this.stats[17] = this.stats[4];
	   World.spawnEffect(this.effects, 7, this.stats[3], this.stats[4], this.stats[0]);
	   this.effects.start();
	}
 
  /**
   * Small layout only: sends actor to slot stats[52] of this fruit's slot polygon.
   */
  private void placeBehind(Actor actor) {
    if (this.stats[29] == 0) {
      int slot = this.stats[52];
      actor.pushBack(this.bounds[this.frameBase + 1 + this.stats[29]][slot].x, this.bounds[this.frameBase + 1 + this.stats[29]][slot].y, slot);
    } 
  }

 /**
  * Per-update fruit motion, then the shadow frame and a one-time slot request.
  */
 private void updateMotion() {
  if(stats[10] == 1) {
   // Bob: the phase advances 120 per update and y swings around the base stats[4] by 2 * sin >>
   // 10; a pending motion starts only when y is back on the base.
   stats[13] += 120;
   stats[14] = 2 * Point.sin(stats[13]);
   stats[17] = (stats[4] << 10) + stats[14];
   stats[17] >>= 10;
   if(stats[11] == 1 && stats[17] < stats[4] + 1 && stats[17] > stats[4] - 1) {
    stats[10] = 0;
    startMotion(stats[18]);
   }
  } else if(stats[12] == 1) {
   // Hop: the phase advances 160 and the amplitude is the height chosen in startMotion(1).
   stats[13] += 160;
   stats[14] = stats[15] * Point.sin(stats[13]);
   stats[17] = (stats[4] << 10) + stats[14];
   stats[17] >>= 10;
   // Overshooting past the base clamps Y to it and pins the phase at Point.landingPhase, so later ticks
   // stay settled even if stats[11] is not 1.
   if(stats[17] > stats[4]) {
    if(stats[11] == 1) {
     stats[12] = 0;
     startMotion(stats[18]);
    }
    stats[17] = stats[4];
    stats[13] = Point.landingPhase;
   }
  } else if(stats[31] == 1) {
   // Flight: 20 per update along the line from setTarget; arrival leaves the fruit dead and
   // inactive.
   if(!clampAlongLine(20, 13, 14, 32, 33, 16, 17, 34, 35, 39)) {
    stats[31] = 0;
    stats[1] = 1;
    active = false;
    // A bonus in state 7 is handed to the first host: its id goes into the slot from mapItemSlot,
    // the count grows and the row is recentred, so 3 icons 16 wide start 24 left of the host
    // centre.
    if(state == 7) {
     state = 3;
     Actor host = World.hosts[0];
     int slot = mapItemSlot(facing);
     if(slot != -1) {
      host.stats[slot] = facing;
      host.stats[0]++;
      int rowWidth = host.stats[11] * host.stats[0];
      host.stats[9] = host.posX + (host.width >> 1) - (rowWidth >> 1);
     }
    } else {
     World.retire(this);
    }
   }
  }
  updateFrame();
  // A live fruit without a slot (stats[40] == -1) asks World for one.
  if(stats[1] == 0) {
   if(stats[40] == -1) {
    stats[40] = World.allocSlot(0, stats[3], stats[4], stats[0]);
   }
  }
 }

 /**
  * Sets up a straight flight from (tx, ty) to (sx, sy): the start is stored as drawn position and
  * as line start, the direction as normalised (dy, -dx) for clampAlongLine, progress stats[39] is
  * zeroed, and a zero-length line leaves the flight flag off.
  */
 private void setTarget(int tx, int ty, int sx, int sy) {
  stats[16] = tx;
  stats[17] = ty;
  stats[32] = sx;
  stats[33] = sy;
  stats[13] = tx;
  stats[14] = ty;
  stats[34] = sy - ty;
  stats[35] = tx - sx;
  int length = Point.sqrt(((stats[34] * stats[34]) + (stats[35] * stats[35])) << 10);
  if(length == 0) {
   length = 1;
  }
  // normalized direction in 10-bit fixed point
  stats[34] = Point.div(stats[34] << 10, length);
  stats[35] = Point.div(stats[35] << 10, length);
  stats[39] = 0;
  stats[31] = 1;
  if(stats[34] == 0 && stats[35] == 0) {
   stats[31] = 0;
  }
 }

 /**
  * Starts an arc from actor t's position (stats[16], [17], 10-bit fixed point) back to this
  * fruit's centre, run by update2 state 5; stats[43] is the start heading toward the mirrored end
  * point, stats[44] the direct heading, and a start within one tile horizontally skips the curve
  * by starting the timer past 300.
  */
 public final void aimAt(Actor t) {
  stats[16] = t.posX;
  stats[17] = t.posY;
  stats[32] = stats[3];
  stats[33] = stats[4];
  stats[34] = (t.posX >> 10) + t.stats[3];
  stats[35] = t.posY >> 10;
  stats[22] = t.stats[3];
  stats[23] = t.stats[4];
  stats[45] = (stats[16] >> 10) > stats[32] ? 0 : 360;
  stats[43] = Point.headingOf(stats[16] >> 10, stats[17] >> 10, stats[32], (2 * (stats[17] >> 10)) - stats[33]);
  stats[44] = Point.headingOf(stats[16] >> 10, stats[17] >> 10, stats[32], stats[33]);
  if(Math.abs(stats[32] - (t.posX >> 10)) < World.tileSize) {
   stats[39] = 301;
  }
  setMode(5);
 }

 /**
  * Shadow frame from hop height: |base - y| / stats[25], clamped to the last of stats[57] frames;
  * 12 pixels at 4 per frame give frame 3. Bobbing always shows frame 0.
  */
 private void updateFrame() {
  if(stats[12] == 1) {
   stats[26] = Math.abs(stats[4] - stats[17]) / stats[25];
  } else {
   stats[26] = 0;
  }
  if(stats[26] >= stats[57]) {
   stats[26] = stats[57] - 1;
  }
 }

 private void updatePosition() {
  // stats[2] counts how long a direction is held while something has focus.
  if(World.focus == null || !(Input.rightPressed || Input.upPressed || Input.leftPressed || Input.downPressed)) {
   stats[2] = 0;
  } else {
   stats[2] += 40;
  }
  // The base step is a quarter tile, halved during the 31744 action, and the hold time adds
  // 30/1024 of itself: 32 pixel tiles held for 400 units give 8 + 11 = 19. Without focus the
  // cursor moves a whole tile.
  int step = World.tileSize / 4;
  if(World.focus != null && World.focus.stats[0] == 31744 && World.focus.stats[84] == 1) {
   step >>= 1;
  }
  int stride = World.focus != null ? step + (stats[2] * 30 >> 10) : World.tileSize;
  boolean occupied = false;
  // Every actor gets the cursor position in stats[10], [11] before it moves; any actor with the
  // player in reach (stats[45]) makes the cursor occupied.
  for(int i = World.actors.length - 1; i >= 0; i--) {
   World.actors[i].stats[10] = posX;
   World.actors[i].stats[11] = posY;
   if(World.actors[i].stats[45] == 1) {
    occupied = true;
   }
  }
  // A locked target drags the cursor and screen centre with it.
  if(World.lockedTarget != null) {
   posX = World.lockedTarget.posX;
   posY = World.lockedTarget.posY;
   Input.screenCenter.x = posX;
   Input.screenCenter.y = posY;
  }
  // Back marks the nearest actor within its reach stats[44] with the one-update highlight
  // stats[96]; sliding, retracting and state 9 actors are skipped, and released ones are measured
  // from their path head.
  if(Input.backPressed) {
   posX = Input.screenCenter.x;
   posY = Input.screenCenter.y;
   int nearest = -1;
   int bestDistance = 999999;
   for(int i = World.actors.length - 1; i >= 0; i--) {
    Actor a = World.actors[i];
    if(a.state == 7 || a.state == 9 || a.state == 8) {
     World.distances[i] = -1;
    } else {
     if(a.state == 3) {
      World.distances[i] = Point.distance(posX, posY, World.paths[i].points.items[0].x, World.paths[i].points.items[0].y) >> 10;
     } else {
      World.distances[i] = Point.distance(posX, posY, a.stats[13], a.stats[73]) >> 10;
     }
     if(World.distances[i] > a.stats[44]) {
      World.distances[i] = -1;
     }
    }
    if(World.distances[i] != -1 && World.distances[i] < bestDistance) {
     nearest = i;
     bestDistance = World.distances[i];
    }
   }
   if(nearest != -1) {
    World.actors[nearest].stats[96] = 1;
   }
  } else if(Input.okPressed) {
   posX = Input.screenCenter.x;
   posY = Input.screenCenter.y;
  } else if(Input.menuPressed) {
   posX = Input.screenCenter.x;
   posY = Input.screenCenter.y;
  } else if(Input.leftPressed) {
   // Free movement applies only when advanceToTile returns false: while a focus is busy, the cursor
   // is occupied or no actor lies that way.
   if(!advanceToTile(occupied)) {
    posX -= stride;
    Input.screenCenter.x -= stride;
   }
  } else if(Input.rightPressed) {
   if(!advanceToTile(occupied)) {
    posX += stride;
    Input.screenCenter.x += stride;
   }
  } else if(Input.upPressed) {
   if(!advanceToTile(occupied)) {
    posY -= stride;
    Input.screenCenter.y -= stride;
   }
  } else if(Input.downPressed) {
   if(!advanceToTile(occupied)) {
    posY += stride;
    Input.screenCenter.y += stride;
   }
  } else if(Input.follow) {
   Input.screenCenter.x = posX;
   Input.screenCenter.y = posY;
  }
  // Clamped to the screen extents before snapping.
  if(posX > Screen.maxX) {
   posX = Screen.maxX;
  } else if(posX < 0) {
   posX = 0;
  }
  if(posY > Screen.maxY) {
   posY = Screen.maxY;
  } else if(posY < 0) {
   posY = 0;
  }
  if(World.focus == null) {
   if(World.lockedTarget == null) {
    // snap the cursor to the center of its tile
    int halfTile = World.tileSize >> 1;
    // Past the map's right edge plus the limit the cursor wraps to mapLimit; it then snaps, so
    // origin 0, tile 32 and x 70 give 16 + 64 = 80.
    if(posX > World.mapWidth + World.mapLimit) {
     posX = World.mapLimit;
    }
    posX = World.mapOrigin.x + halfTile + ((posX - World.mapOrigin.x) / World.tileSize) * World.tileSize;
    posY = World.mapOrigin.y + halfTile + ((posY - World.mapOrigin.y) / World.tileSize) * World.tileSize;
   }
  } else if(Input.upPressed || Input.rightPressed || Input.leftPressed || Input.downPressed) {
   Screen.scrollX = Input.cameraTarget;
  }
 }

 /**
  * Snaps the cursor onto an actor at its spot instead of moving freely; refused while a focused
  * actor is not released or the cursor is occupied. State 2 searches the blockers, otherwise
  * altActors when set, else all actors. Type 1 snaps to its path head or centre, types 6 and 7
  * also lock the cursor onto themselves, and type 2 snaps to its centre.
  */
 private boolean advanceToTile(boolean occupied) {
  if((World.focus != null && World.focus.state != 3) || occupied) {
   return false;
  }
  Actor found;
  if(state != 2) {
   if(World.altActors == null) {
    found = World.findActor(posX, posY, World.actors);
   } else {
    found = World.findActor(posX, posY, World.altActors);
   }
  } else {
   found = World.findActor(posX, posY, World.blockers);
  }
  World.lockedTarget = null;
  if(found != null) {
   switch (found.actionType) {
    case 1:
     if(found.state == 3) {
      PointList points = World.paths[found.stats[7]].points;
      Point first = points.items[0];
      posX = first.x;
      posY = first.y;
     } else {
      posX = found.stats[2];
      posY = found.stats[3];
     }
     break;
    case 6:
    case 7:
     posX = found.posX;
     posY = found.posY;
     World.lockedTarget = found;
     break;
    case 2:
     posX = found.stats[1];
     posY = found.stats[2];
     break;
    default:
     break;
   }
   Input.screenCenter.x = posX;
   Input.screenCenter.y = posY;
   return true;
  }
  return false;
 }

 /**
  * Starts the effect repeating after an init with fixed arguments, or stops it.
  */
 public final void setAnimated(boolean on) {
  if(on) {
   effects.init(0, 0, 0, 2, null);
   effects.repeating = true;
   effects.start();
  } else {
   effects.stop();
  }
 }

 /**
  * Type 1 state changes. Every change hides the focus text, resyncs stats[1] with depth outside
  * states 3 and 7, and takes the actor off the active list before the case runs.
  */
 public final void setState(int next) {
  state = next;
  if(stats[76] != -1) {
   World.texts[stats[76]].hide();
   stats[76] = -1;
  }
  if(depth != stats[1] && World.flags != null) {
   if(!World.flags[4] && state != 7 && state != 3) {
    copyFrom(this);
   }
  }
  if(activated) {
   World.removeActive(this);
  }
  Actor lead;
  switch (state) {
   case 0:
    stats[53] = 0;
    stats[54] = 0;
    clearFocus();
    // A pending appear delay starts the sprites hidden and paused; update's state 0 shows them
    // later.
    if(stats[5] != 0) {
     initSprite(bodySprite, stats[0] + 27, 0, true, false, false);
     initSprite(headSprite, 38939, stats[1], true, false, false);
    } else {
     initSprite(bodySprite, stats[0] + 27, 0, true, true, true);
     initSprite(headSprite, 38939, stats[1], true, true, true);
    }
    stats[6] = 0;
    stats[70] = 0;
    break;
   case 1:
    // Idle clears the slot queue; after a release (stats[65] >= 0) the settle animation plays.
    World.slotQueues[stats[7]].clear();
    stats[23] = 0;
    stats[70] = 0;
    if(stats[65] >= 0) {
     initSprite(bodySprite, stats[0] + 26, 0, false, true, true);
     initSprite(headSprite, 38938, stats[1], false, true, true);
    }
    break;
   case 2:
    // Focus: path and queues restart, the player gets state 0, this actor becomes World.focus, a
    // hidden text slot is reserved for the segment count, and the 31744 action's tracking fields
    // start empty.
    stats[92] = 0;
    stats[62] = 0;
    stats[12] = 0;
    World.paths[stats[7]].reset();
    World.player.target = null;
    World.slotQueues[stats[7]].clear();
    World.focus = this;
    World.player.state = 0;
    stats[67] = 0;
    stats[76] = World.addText(0, "", 0, 0, false, Graphics.TOP | Graphics.LEFT);
    World.texts[stats[76]].visible = false;
    stats[29] = stats[28] = 0;
    if(stats[0] == 31744 && stats[84] == 1) {
     stats[90] = -1;
     stats[89] = 0;
     stats[88] = -1;
    }
    if(!Input.follow) {
     Screen.scrollX = Input.cameraTarget;
    }
    World.playSound(25, 0);
    break;
   case 3:
    // Release: a new marker starts, and stretches of 5 or more segments show praise for 5 to 7, 8
    // to 10 or 11 to 12, with 8 and above also setting level flag 1, 9.
    registerSlot();
    if(stats[74] >= 5) {
     Point pt = getCurrentPoint();
     if(stats[74] <= 7) {
      World.addText(0, MathUtil.getProperty("NICE_STRETCH"), pt.x, pt.y, true, Graphics.TOP | Graphics.HCENTER);
     } else if(stats[74] >= 8 && stats[74] <= 10) {
      World.addText(0, MathUtil.getProperty("SUPER_STRETCH"), pt.x, pt.y, true, Graphics.TOP | Graphics.HCENTER);
     } else {
      World.addText(0, MathUtil.getProperty("MEGA_STRETCH"), pt.x, pt.y, true, Graphics.TOP | Graphics.HCENTER);
     }
     if(stats[74] >= 8) {
      World.setLevelFlag(1, 9);
     }
     World.playSound(17, 0);
    }
    clearFocus();
    // The first group member leads; a dead or departing one cancels the release into state 8.
    lead = World.groupQueues[stats[7]].next();
    if(lead.stats[1] == 1 || lead.stats[31] == 1) {
     World.groupQueues[stats[7]].clear();
     setState(8);
     return;
    }
    // The lead takes this actor as follower and is eaten (mode 2); the other members are flagged
    // stats[41] so they draw frame 0.
    lead.enqueue(this);
    lead.setMode(2);
    Actor follower = World.groupQueues[stats[7]].next();
    while(follower != null) {
     follower.stats[41] = 1;
     follower = World.groupQueues[stats[7]].next();
    }
    World.groupQueues[stats[7]].reset();
    // Body and head switch to the heading frame from updateHeading.
    updateHeading(World.paths[stats[7]], 49, 15, 24, BaseConstants.altSizesCopy, false);
    initSprite(bodySprite, stats[0] + stats[49], 0, false, true, true);
    initSprite(headSprite, 38912 + stats[49], stats[1], false, true, true);
    World.release(this);
    bodySprite.tickOffset = headSprite.tickOffset = 1;
    break;
   case 4:
    // Release finished: members after the lead are sent away with format(-1), this actor gains
    // charge for each extra member, and a full charge starts the action.
    Queue group = World.groupQueues[stats[7]];
    group.reset();
    Actor member = group.next();
    member = group.next();
    while(member != null) {
     member.format(-1);
     member = group.next();
    }
    World.detach(this);
    if(group.count > 1) {
     // Three members give accumulateCharge(14).
     accumulateCharge(7 * (group.count - 1));
    }
    bonusPending = false;
    if(stats[84] == 0 && stats[85] >= 1024) {
     beginAction();
     if(stats[0] == 36864) {
      bonusPending = true;
     }
    }
    // For id 36864 with its action running, the partner swaps with the first group member.
    if(stats[0] == 36864 && stats[84] == 1) {
     swapWith(group.get(0, true));
    }
    group.clear();
    stats[65] = 0;
    setState(8);
    break;
   case 5:
    // State 5 plays frames 4 to 18 once; state 6 plays 0 to 3 and falls straight back to state 1
    // with aiming (stats[12]) on.
    initSprite(bodySprite, stats[0] + 25, 0, true, true, true);
    initSprite(headSprite, 38937, stats[1], true, true, true);
    bodySprite.setRange(4, 18);
    headSprite.setRange(4, 18);
    stats[12] = 0;
    bodySprite.tickOffset = headSprite.tickOffset = 1;
    break;
   case 6:
    initSprite(bodySprite, stats[0] + 25, 0, true, true, true);
    initSprite(headSprite, 38937, stats[1], true, true, true);
    bodySprite.setRange(0, 3);
    headSprite.setRange(0, 3);
    stats[12] = 1;
    stats[70] = 0;
    state = 1;
    bodySprite.tickOffset = headSprite.tickOffset = 1;
    stats[21] = 0;
    break;
   case 7:
    // Slide: members are ordered by distance (except during the 31744 action), stopped and tied to
    // this actor; the first member then sets this actor's target to one of its slots, and the head
    // slides there from the player's position, or from the stored point when that action runs and
    // the player is within 40 of the last segment.
    Queue members = World.groupQueues[stats[7]];
    if(stats[0] != 31744 || stats[84] != 1) {
     orderByDistance(true);
    }
    members.reset();
    Actor a = members.next();
    while(a != null) {
     a.stats[2] = 1;
     a.startMotion(2);
     a.setDrifting(false);
     a.stats[55] = 0;
     a.target = this;
     int i = World.actors.length - 1;
     while(i >= 0) {
      World.hitFlags[a.stats[21]][i] = false;
      World.visitFlags[a.stats[21]][i] = false;
      i--;
     }
     a = members.next();
    }
    clearFocus();
    members.reset();
    Actor other = members.next();
    other.placeBehind(this);
    members.reset();
    SplinePath path = World.paths[stats[7]];
    if(stats[0] == 31744 && stats[84] == 1 && path.order > 2 && Point.distanceToSegment(path.sampleX[path.order - 3], path.sampleY[path.order - 3], path.sampleX[path.order - 2], path.sampleY[path.order - 2], World.player.posX, World.player.posY) <= 40) {
     setHeading(stats[28], stats[29], stats[57], stats[58]);
    } else {
     setHeading(World.player.posX, World.player.posY, stats[57], stats[58]);
    }
    stats[70] = 0;
    break;
   case 8:
    // Retract: a type 2 slot first in the slot queue becomes the new partner and the path is
    // rebuilt toward it; otherwise every other type 1 actor in the queue is deactivated and this
    // one activated.
    stats[53] = 0;
    if(World.player.state != 2) {
     World.player.state = 1;
    }
    Queue q = World.slotQueues[stats[7]];
    stats[67] = 0;
    if(stats[0] != 36864 || stats[84] != 1) {
     stats[54] = 0;
    }
    if(q.count > 0) {
     q.reset();
     other = q.next();
     if(other != null && other.actionType == 2) {
      stats[54] = 1;
      stats[66] = stats[25];
      linkPartner(other);
      snapToPartner();
      buildPath(World.paths[stats[7]]);
      planDirectPath(World.paths[stats[7]]);
      other.setShowing(false, stats[1]);
      q.reset();
      chainCount++;
      applyOrder(0);
      applyOrder(2);
     } else if(q.count != 0) {
      q.reset();
      other = q.next();
      while(other != null) {
       if(other.actionType == 1 && other.id != id) {
        other.activate(false);
       }
       other = q.next();
      }
      activate(true);
     }
    }
    World.player.target = null;
    World.slotQueues[stats[7]].clear();
    clearFocus();
    stats[21] = 0;
    Queue groupQueue = World.groupQueues[stats[7]];
    if(groupQueue.count != 0) {
     groupQueue.reset();
     other = groupQueue.next();
     while(other != null) {
      other.setBlink(false, stats[1]);
      other = groupQueue.next();
     }
    }
    // With group members left and the game running, the actor goes on to slide (state 7).
    if(World.groupQueues[stats[7]].count != 0 && !World.paused) {
     setState(7);
    }
    if(stats[54] == 1 && !bonusPending) {
     World.playSound(28, 0);
    }
    break;
   case 9:
    stats[72] = 0;
    initSprite(bodySprite, 1050, 0, false, true, true);
    stats[70] = 0;
    break;
  }
 }

 /**
  * Type 1 setup that must precede initState; stats[0] is the id. For live ids stats[81] is charge
  * per unit, 1024 / (6 * rank), so rank 2 gives 85 and about 12 units fill it; stats[86] is the
  * action duration by id (0 for unlisted ids) and a level of 1024 or more starts with the action
  * on. rank must not be 0.
  */
 public final void initialize(int id, int rank, int type, int level) {
  if(stats == null) {
   stats = new int[98];
  }
  stats[0] = id;
  if(isAlive()) {
   bodySprite2 = new AnimatedSprite(2048);
   stats[82] = type;
   stats[85] = level;
   stats[84] = 0;
   stats[81] = 1024 / (6 * rank);
   switch (stats[0]) {
    case 31744:
     stats[86] = 40000;
     break;
    case 33792:
    case 34816:
    case 35840:
    case 36864:
    case 39936:
     stats[86] = 60000;
     break;
    case 40960:
     stats[86] = 20000;
     break;
   }
   if(stats[85] >= 1024) {
    stats[84] = 1;
   }
   if(stats[0] == 31744) {
    stats[30] = 1;
   }
  }
 }

    /**
     * Places this actor on the centre of its partner and derives its box from there.
     */
    private void snapToPartner(){
        posX = stats[2] = target.posX + (target.width >> 1);
        posY = stats[3] = target.posY + (target.height >> 1);
        // stats[8], [9] is the sprite's top-left, lifted by the partner's gap between its bottom
        // and its last polygon point; stats[13], [14] add the initState offsets to give the reach
        // point, and stats[73] is that y moved back down by the same gap for distance tests.
        stats[8] = stats[2] - (AnimatedSprite.getFrameWidth(38937, 0) >> 1);
        stats[9] = stats[3] - (AnimatedSprite.getFrameHeight(38937, 0) >> 1) - (target.height - (target.bounds[0][target.bounds[0].length-1].y - target.posY));
        stats[13] = (stats[8] + stats[16]);
        stats[14] = (stats[9] + stats[17]);
        // stats[33] is the partner polygon's width and stats[34] a quarter of its height, the
        // offsets that bend the start heading in setFacing and planDirectPath.
        stats[33] = Math.abs(target.bounds[0][1].x - target.bounds[0][0].x);
        stats[34] = Math.abs(target.bounds[0][0].y - target.bounds[0][target.bounds[0].length-1].y) >> 2;
        stats[21] = 0;
        stats[55] = stats[2];
        stats[56] = target.bounds[0][target.bounds[0].length-1].y;
        stats[73] = (stats[14] + (target.height-(target.bounds[0][target.bounds[0].length-1].y - target.posY)));
    }

    /**
     * stats[1] carries the colour value matched against fruit stats[0] in updateFocused and used
     * as head palette; stats[19] is its palette index in animation group 38.
     */
    private void applyFacing(int dir){
        stats[1] = dir;
        stats[19] = AnimatedSprite.findPaletteIndex(38, dir);
        if(isAlive()){
            initSprite(bodySprite2,  2048,  stats[1], false, true, true);
        }
    }

    /**
     * Retargets the slide: the old target moves to stats[63], [64], the new one and its slot index
     * are stored, and setHeading starts a slide from the old point to the new one.
     */
    private void pushBack(int ax, int ay, int frame){
        stats[63] = stats[57];
        stats[64] = stats[58];
        stats[57] = ax;
        stats[58] = ay;
        stats[59] = frame;
        setHeading(stats[63], stats[64], stats[57], stats[58]);
    }

    /**
     * Middle drawn point of the path, or null while the path is not ready.
     */
    public final Point getCurrentPoint(){
        SplinePath spline = World.paths[stats[7]];

        if(spline.ready){
            PointList points = spline.points;
            return points.items[points.cursor>>1];
        }

        return null;
    }

    /**
     * Adopts a's slot index for draw offsets and a's depth as colour, recomputing the head palette
     * and draw offset.
     */
    public final void copyFrom(Actor a) {
        stats[93] = a.stats[7];
        headSprite.paletteIndex = AnimatedSprite.findPaletteIndex(headSprite.animIndex >> 10, a.depth);
        updateDrawOffset();

        applyFacing(a.depth);
    }

    /**
     * Number of points to draw for the current length: the base stats[26] shrinks by length /
     * bottomMargin and is scaled by 1.5, not below stats[27]; an always negative offset from
     * length / stats[42] - stats[42] lowers it, floored at stats[41] and capped two below the zone
     * limit. Base 20, length 80 and margin 40 give 18, then 27.
     */
    private int computeAnimIndex(){
        int frame = (stats[26] - (stats[35] / bottomMargin));
        int speedFrame = (frame + (frame >> 1));
        stats[25] = speedFrame < stats[27] ? stats[27] : speedFrame;

        int offset = ((stats[35] / stats[42]) - stats[42]);
        if(offset >= 0) offset = -1;

        int result = stats[25] + offset <= stats[41] ? stats[41] : stats[25] + offset;
        int limit = World.stepOffsets[findZone(stats[25])];

        return result >= limit ? limit - 2 : result;
    }

    private void updateDrawOffset(){
        stats[43] = World.baseOffsets[stats[93]] + findZone(stats[25]);
    }

    /**
     * Draws a path that is not launched: dots up to the cursor, markers in state 3, the action
     * sprite and the head overlay, then the followers; like paintState's launched branch it marks
     * markers past the drawn points as finished.
     */
    private void paintFigure(Graphics g){
        SplinePath spline = World.paths[stats[7]];

        if(spline.ready){
            PointList points = spline.points;

            if(stats[54] == 1){
                paintItems(g);
            }

            for(int i=points.cursor-1; i>=0; --i){
                Point p = points.items[i];
                AnimatedSprite.drawFrame(g,
                    p.x,
                    p.y,
                    stats[43],
                    0, 0, Graphics.HCENTER,
                    Graphics.VCENTER
                );
            }

            if(state == 3){
                int offset = stats[43] - 2;
                if(offset < World.baseOffsets[stats[93]])offset = World.baseOffsets[stats[93]];

                int count = points.cursor;

                // highlight the occupied slots along the path
                for(int k=0; k<stats[92]; ++k){
                    if(World.indexTable[stats[7]][k] < count){
                        if(World.doneFlags[stats[7]][k]){
                            Point p = points.items[World.indexTable[stats[7]][k]];

                            AnimatedSprite.drawFrame(g,
                                p.x,
                                p.y,
                                offset,
                                0, 0, Graphics.HCENTER,
                                Graphics.VCENTER
                            );
                        }
                    }

                    else{
                        World.progressTable[stats[7]][k] = 3100;
                    }
                }
            }

            if ((stats[54] == 0) && (stats[84] == 1) && (bodySprite2 != null)) {
                bodySprite2.draw(g, points.items[0].x, points.items[0].y);
            }

            if(stats[54] == 0)paintOverlay(g);

            //draw blinking fellows
            if(state == 3){
                Queue scaredActors = World.groupQueues[stats[7]];

                scaredActors.reset();
                scaredActors.next();
                Actor taggedActor;
                while ((taggedActor = scaredActors.next()) != null) {
                    int sx = taggedActor.stats[16] - taggedActor.stats[22];
                    int sy = taggedActor.stats[17] - taggedActor.stats[23];
                    AnimatedSprite.drawFrame(g,
                        sx,
                        sy,
                        taggedActor.facing,
                        2, 0, Graphics.TOP,
                        Graphics.LEFT
                    );
                }
            }
        }
    }

    /**
     * Draws the head at the first path point; in state 3 the animated sprites switch to heading
     * frame stats[49] when it changed, keeping the head for id 33792 while GameScreen.noScores is
     * set, and other states draw static stage frames.
     */
    private void paintOverlay(Graphics g){
        SplinePath spline = World.paths[stats[7]];

        if(spline.ready){
            PointList points = spline.points;
            Point p = points.items[0];

            switch(state){
                case 3: {
                    if(headSprite.animIndex - 38912 != stats[49]){
                        bodySprite.animIndex = stats[0] + stats[49];

                        if(!GameScreen.noScores){
                            headSprite.animIndex = 38912 + stats[49];
                        } else {
                            if(stats[0] != 33792)headSprite.animIndex = 38912 + stats[49];
                        }
                    }

                    if (headSprite != null && bodySprite != null) {
                        headSprite.draw(g, p.x, p.y);
                        bodySprite.draw(g, p.x, p.y);
                    }
                    break;
                }

                default: {
                    AnimatedSprite.drawFrame(g,
                        p.x,
                        p.y,
                        38936,
                        stats[48],
                        stats[19],
                        Graphics.TOP,
                        Graphics.LEFT
                    );

                    AnimatedSprite.drawFrame(g,
                        p.x,
                        p.y,
                        stats[0] + 24,
                        stats[48],
                        0,
                        Graphics.TOP,
                        Graphics.LEFT
                    );
                    break;
                }
            }

            // stats[76] is -1 until updateFocused reserves a text slot; after that the slot follows
            // the head point and shows stats[74] prefixed by "*".
            if(stats[76] != -1){
                World.texts[stats[76]].originX = p.x;
                World.texts[stats[76]].originY = p.y - (World.fontHeight>>1);
                World.texts[stats[76]].text = "*" + stats[74];
                World.texts[stats[76]].visible = true;
            }
        }
    }

    /**
     * Draws the items laid out by buildPath, each one frame lower than the last, starting from the
     * final step offset above the slot's base offset.
     */
    private void paintItems(Graphics g){
        PointList points =  World.pathLists[stats[7]];

        int bias = World.baseOffsets[stats[93]];
        int index = World.stepOffsets.length - 1;

        for(int i=points.cursor-1; i>=0; --i){
            Point p = points.items[i];
            AnimatedSprite.drawFrame(g,
                p.x,
                p.y,
                bias + index--,
                0, 0, Graphics.HCENTER,
                Graphics.VCENTER
            );
        }
    }

    /**
     * Handles input and contact with the player while this actor is linked.
     *
     * @param delta time added to the release counter
     */
    private void updateBehavior(int delta){
        Queue queue = World.slotQueues[stats[7]];

        // Nothing happens while quitting or under a dialog.
        if(!World.quitting && World.dialog == null){

        stats[96] = 0;

        if(!Input.escape && (stats[45] != 1 || !Input.restart)){
            // A press counts only inside the view, from viewX/viewY up to the screen size; a
            // tap counts anywhere.
            if((Input.menuPressed && (Input.screenCenter.x >= World.viewX && Input.screenCenter.x <= Screen.width) && ((Input.screenCenter.y >= World.viewY) && (Input.screenCenter.y <= Screen.height))) || Input.okPressed){

                // stats[47] == 2 means the player grabbed this actor (set at the end): a tap drops
                // it onto a nearby free type 2 slot, relinking and resetting, or, if none is near,
                // hides the queued slots and hands control back.
                if(stats[47] == 2){
                    World.refresh = true;
                    World.paused = false;
                    Input.okPressed = false;

                    advanceCounter();

                    World.player.advanceCounter();

                    Constants.startNearSearch(World.player);

                    Actor taggedActor;
                    while ((taggedActor = Constants.nextObject()) != null) {
                        // A slot qualifies when it is not the current partner and its owner is
                        // neither released nor in state 9.
                        if(taggedActor.actionType == 2 && target.id != taggedActor.id && (taggedActor.target == null || (taggedActor.target.state != 3 && taggedActor.target.state != 9))){
                            taggedActor.setShowing(false, stats[1]);
                            stats[46] = 0;
                            stats[47] = 0;

                            linkPartner(taggedActor);
                            snapToPartner();

                            setState(0);

                            World.player.state = 1;
                            World.player.target = null;

                            World.release(this);

                            return;
                        }
                    }

                    if(queue.count != 0){
                        while((taggedActor = queue.next()) != null){
                            taggedActor.setShowing(false, stats[1]);
                        }
                    }

                    queue.clear();

                    World.player.state = 1;
                    stats[47] = 0;
                    stats[46] = 0;

                    World.player.target = null;

                    return;
                }

                // A tap while the player is in reach confirms, and the actor goes back to idle.
                if(stats[45] == 1){
                    World.refresh = true;
                    World.paused = false;
                    World.release(this);

                    World.player.state = 1;
                    stats[45] = 0;
                    setState(1);
                    Input.okPressed = false;

                    return;
                }

                // With World.refresh set, a tap opens menu screen 1 instead.
                if(World.refresh){
                    GameScreen.screenState = 10;
                    GameMenu.openScreen(1);
                    Input.okPressed = false;

                    return;
                }
            }else if(!Input.menuPressed && !Input.restart){
                // A direction or fire key while in reach focuses the actor.
                if((Input.leftPressed || Input.downPressed || Input.upPressed || Input.rightPressed || Input.firePressed) && stats[45] == 1){
                    this.setState(2);
                    stats[45] = 0;
                    stats[46] = 0;
                    stats[71] = 0;
                    return;
                }
            }else if(World.player.state != 0){

                // The same drop as the tap branch, for a menu or restart press.
                if(stats[47] == 2){
                    advanceCounter();

                    World.player.advanceCounter();

                    Constants.startNearSearch(World.player);

                    Actor taggedActor;
                    while ((taggedActor = Constants.nextObject()) != null) {
                        if(taggedActor.actionType == 2 && target.id != taggedActor.id && (taggedActor.target == null || (taggedActor.target.state != 3 && taggedActor.target.state != 9))){
                            taggedActor.setShowing(false, stats[1]);
                            stats[46] = 0;
                            stats[47] = 0;

                            // As in the tap branch, the partners are relinked before snapping,
                            // so the new pair's targets point at each other.
                            linkPartner(taggedActor);
                            snapToPartner();

                            setState(0);

                            World.player.state = 1;
                            World.player.target = null;

                            World.release(this);

                            return;
                        }
                    }

                    if(queue.count != 0){
                        while((taggedActor = queue.next()) != null){
                            taggedActor.setShowing(false, stats[1]);
                        }
                    }

                    queue.clear();

                    World.player.state = 1;
                    stats[47] = 0;
                    stats[46] = 0;

                    World.player.target = null;
                }

                //see if the player reached this actor
                if((World.player.state != 2 || (World.player.target != null && World.player.target.id == this.id))
                        && (Point.distance(World.player.posX, World.player.posY, stats[13], stats[73]) >> 10) < stats[44]){
                    // Reach means within stats[44] of the reach point; it shows the 1111 backdrop
                    // and opens the 500 unit window below.
                    World.refresh = false;

                    stats[71] = 0;
                    stats[45] = 1;

                    initSprite(backdrop, 1111, stats[1], false, true, true);
                    return;
                }

                // Staying in reach for more than 500 units focuses the actor.
                if(stats[45] == 1 && (stats[71] += delta) > 500){
                    this.setState(2);
                    stats[45] = 0;
                    stats[46] = 0;
                    stats[71] = 0;
                    return;
                }
            }

            return;
        }

        // Escape or restart while in reach grabs the actor: stats[46] and stats[47] = 2 mark the
        // grab and the player carries it.
        if(World.player.state != 2 && stats[45] == 1){
            initSprite(backdrop, 29699, stats[1], false, true, true);
            stats[45] = 0;
            stats[46] = 1;
            stats[47] = 2;

            World.player.state = 2;
            World.player.target = this;
            return;
        }

        stats[45] = 0;
        return;
        }
    }


    /**
     * Links to the non-saveable partners
     */
    private void linkPartner(Actor newPartner){
        // Free new partner: the old partner is cut loose and the two link both ways.
        if(newPartner.target == null){
            this.target.target = null;
            this.target = newPartner; //now he knows me
            newPartner.target = this; //and i know him
            return;
        }

        // The new partner's current owner takes this actor's old partner, re-snaps to it and goes
        // idle, so both slots keep an owner.
        Actor displaced;
        (displaced = newPartner.target).target = this.target;
        displaced.target.target = displaced;

        displaced.snapToPartner();
        displaced.setState(0);
        this.target = newPartner;
        newPartner.target = this;
    }


    private void updateFocused() {
        // Focused update: the path follows the cursor every update, and on every third update
        // (stats[70] a multiple of 120) nearby slots, obstacles and fruit are sorted into the slot
        // queue and group queue.
        SplinePath spline = World.paths[stats[7]];
        stats[70] += 40;

        if (stats[70] > 999999) {
            stats[70] = 0;
        }

        if (World.quitting) {
            setState(8);
        } else {
            if (!Input.escape && !Input.restart) {

                // A text slot for the segment count is reserved when first needed.
                if (stats[76] == -1) {
                    stats[76] = World.addText(0, "", 0, 0, false, Graphics.TOP | Graphics.LEFT);
                }

                updateMovement();

                if (stats[70] % 120 == 0) {
                    SplinePath playerSpline = spline;
                    Actor player = this;

                    Queue buildQueue = World.slotQueues[player.stats[7]];
                    Queue bonusQueue = World.groupQueues[player.stats[7]];

                    int baseCount = playerSpline.points.size();

                    // A new stamp marks everything touched in this scan.
                    player.advanceCounter();
                    player.stats[91] = 0;
                    Constants.startPathSearch(player, player.bounds[0], false);
                    Constants.allowFallback = true;

                    Actor candidate;
                    // First pass: the first type 2 slot under the head template that is free or
                    // owned by an unreleased actor becomes the only slot-queue entry and is shown;
                    // stats[91] records the find.
                    while ((candidate = Constants.nextObject()) != null) {
                        if (candidate.actionType != 2 || candidate.id == player.target.id || (candidate.target != null && candidate.target.state == 3)) {
                            continue;
                        }

                        player.applyOrder(0);
                        // During the 31744 action queued bonuses in state 7 are collected and
                        // other fruit unblinked; otherwise stale group entries are dropped.
                        if (player.stats[0] == 31744 && player.stats[84] == 1) {
                            bonusQueue.reset();
                            Actor a;
                            while ((a = bonusQueue.next()) != null) {
                                if(a.state != 7){
                                    a.setBlink(false, 0);
                                    continue;
                                }
                                a.showBonus(player);
                                bonusQueue.removeCurrent();
                            }
                            bonusQueue.reset();
                        } else {
                            player.applyOrder(2);
                        }

                        if (!buildQueue.contains(candidate)) {
                            if (buildQueue.count != 0) {
                                buildQueue.next().setShowing(false, player.stats[1]);
                                buildQueue.removeCurrent();
                                buildQueue.reset();
                            }

                            buildQueue.add(candidate);
                        }

                        candidate.setShowing(true, player.stats[1]);
                        candidate.chainCount = player.chainCount;
                        player.stats[91] = 1;
                        break;
                    }

                    Constants.allowFallback = false;

                    // No slot found: slots are hidden, and released paths this path touches
                    // (canAttack) join the slot queue, scoring 150 the first time, and get a
                    // marker.
                    if (player.stats[91] != 1) {
                        player.applyOrder(1);

                        if (player.stats[0] != 35840 || player.stats[84] != 1) {
                            for (int i=World.actors.length-1; i>=0; --i) {
                                Actor other;

                                if (((other = World.actors[i]).stats[0] != 35840 || other.stats[84] != 1) && player.canAttack(other)) {
                                    if (!buildQueue.contains(other)) {
                                        buildQueue.add(other);
                                        World.addScore(150);
                                    }

                                    other.setAimMarker(player.aimPoint, true);
                                    other.chainCount = player.chainCount;
                                }
                            }
                        }

                        // A successful claimSlot hides this actor's own marker.
                        if (World.claimSlot(buildQueue, player)) {
                            player.setAimMarker(player.aimPoint, false);
                        }

                        buildQueue.reset();

                        for (int i = baseCount-1; i >= 0; --i) {
                            Point p = playerSpline.points.items[i];
                            // The sweep radius is half the path width.
                            int size = (player.stats[25] >> 1);

                            // sweep the grid cells around this path point
                            Constants.currentTile = null;
                            Constants.currentObject = player;
                            Constants.searchRadius = size;
                            Constants.rangeMin.x = (p.x - size) / Constants.tileSize;
                            Constants.rangeMin.y = (p.y - size) / Constants.tileSize;
                            Constants.rangeMax.x = (p.x + size) / Constants.tileSize;
                            Constants.rangeMax.y = (p.y + size) / Constants.tileSize;
                            (Constants.currentTile = Constants.tiles[Constants.tileIndex(Constants.rangeMin)]).reset();
                            Constants.cursor.x = Constants.rangeMin.x;
                            Constants.cursor.y = Constants.rangeMin.y;
                            // The sweep stamp wraps after 999999.
                            if (Constants.sweepStamp > 999999) {
                                Constants.sweepStamp = 0;
                            } else {
                                Constants.sweepStamp++;
                            }
                            Constants.searchCentre.x = p.x;
                            Constants.searchCentre.y = p.y;
                            Constants.isSearchingRange = true;
                            Constants.isSearchingPath = false;
                            Constants.isSearchingNear = false;

                            Actor taggedActor;
                            while ((taggedActor = Constants.nextObject()) != null) {
                                if (taggedActor.actionType == 2 || (taggedActor.actionType == FRUIT && taggedActor.isDead())) {
                                    continue;
                                }

                                // A fruit joins the group queue when it is not linked (or an
                                // action runs) and either it is free, matches the colour stats[1]
                                // and has stages (stages are not needed for the 35840 action), or
                                // it is free under the 40960 action, or it is a bonus in state 7.
                                if (taggedActor.actionType == FRUIT && (taggedActor.stats[55] == 0 || player.stats[84] == 1) && ((taggedActor.stats[2] == 0 && ((taggedActor.stats[0] == player.stats[1] && (taggedActor.stats[48] > 0 || (player.stats[0] == 35840 && player.stats[84] == 1))) || (player.stats[0] == 40960 && player.stats[84] == 1))) || taggedActor.state == 7)) {
                                    if ((player.stats[0] != 31744 || player.stats[84] != 1 || taggedActor.state == 7) && !bonusQueue.contains(taggedActor)) {
                                        bonusQueue.add(taggedActor);
                                    }
                                } else if ((player.stats[0] != 35840 || player.stats[84] != 1) && (taggedActor.actionType != FRUIT || taggedActor.state != 0)) {
                                    if(!buildQueue.contains(taggedActor)){
                                        buildQueue.add(taggedActor);
                                        World.addScore(150);
                                    }

                                    taggedActor.setAimMarker(Constants.hitPoint, true);
                                }

                                if (player.stats[0] == 31744 && player.stats[84] == 1 && taggedActor.stats[0] == player.stats[1] && taggedActor.stats[48] > 0) {
                                    continue;
                                }

                                taggedActor.chainCount = player.chainCount;
                            }
                        }

                        // Second pass along the head template applies the same rules; during the
                        // 31744 action one fruit at a time is tracked: stats[88] the candidate id,
                        // stats[89] its confirm flag, stats[90] the claimed id.
                        Constants.startPathSearch(player, player.bounds[0], false);

                        int monstersInZone = 0;
                        Actor taggedActor;

                        while ((taggedActor = Constants.nextObject()) != null) {
                            if (taggedActor.actionType == FRUIT && taggedActor.isDead()) {
                                continue;
                            }

                            if (taggedActor.actionType == FRUIT && (taggedActor.stats[55] == 0 || player.stats[84] == 1) && ((taggedActor.stats[2] == 0 && ((taggedActor.stats[0] == player.stats[1] && (taggedActor.stats[48] > 0 || (player.stats[0] == 35840 && player.stats[84] == 1))) || (player.stats[0] == 40960 && player.stats[84] == 1))) || taggedActor.state == 7)) {
                                if (player.stats[0] == 31744 && player.stats[84] == 1) {
                                    if (taggedActor.state != 7) ++monstersInZone;

                                    // A confirmed candidate is claimed and unblinked; otherwise a
                                    // new fruit becomes the candidate only while no obstacles are
                                    // queued.
                                    if (player.stats[89] == 1 && taggedActor.id == player.stats[88]) {
                                        World.claimSlot(bonusQueue, taggedActor);
                                        taggedActor.setBlink(false, player.stats[1]);
                                        player.stats[90] = taggedActor.id;
                                    } else if (taggedActor.id != player.stats[90] && buildQueue.count == 0 && !bonusQueue.contains(taggedActor)) {
                                        bonusQueue.add(taggedActor);

                                        if (taggedActor.state != 7) {
                                            player.stats[97] = 1;
                                            player.stats[88] = taggedActor.id;
                                            player.stats[89] = 0;
                                        }
                                    }
                                } else if (!bonusQueue.contains(taggedActor)) {
                                    bonusQueue.add(taggedActor);
                                }
                            } else if (taggedActor.actionType != 2 && (player.stats[0] != 35840 || player.stats[84] != 1) && (taggedActor.actionType != FRUIT || taggedActor.state != 0)) {
                                if(!buildQueue.contains(taggedActor)){
                                    buildQueue.add(taggedActor);
                                    World.addScore(150);
                                }

                                taggedActor.setAimMarker(Constants.hitPoint, true);
                            }

                            // Fruit keep their old stamp while obstacles are queued, so outside
                            // the 31744 action the applyOrder(2) below drops them from the group
                            // queue.
                            if (taggedActor.actionType == FRUIT && buildQueue.count != 0) continue;
                            taggedActor.chainCount = player.chainCount;
                        }

                        //clear if any bonus and no monsters within bonus zone
                        if (monstersInZone == 0 && player.stats[0] == 31744 && player.stats[84] == 1) {
                            if (player.stats[90] != -1) {
                                player.stats[90] = -1;

                                //seek for a new bonus
                                if (bonusQueue.count > 0) {
                                    player.stats[89] = 0;
                                    Actor a = bonusQueue.get(0, true);
                                    player.stats[88] = (a.state != 7) ? a.id : -1;
                                } else {
                                    player.stats[89] = 0;
                                    player.stats[88] = -1;
                                }
                            } else if (player.stats[89] == 0) {
                                player.stats[89] = 1;
                            }
                        }

                        player.applyOrder(0);
                        if (player.stats[0] != 31744 || player.stats[84] != 1) player.applyOrder(2);

                        // -1 makes setBlink use each fruit's own colour, for the 40960 action.
                        int blinkFacing = (player.stats[0] == 40960 && player.stats[84] == 1) ? -1 : player.stats[1];

                        // Fruit blink, and bonuses are collected, only while no obstacle is
                        // queued.
                        if (bonusQueue.count != 0 && buildQueue.count == 0) {
                            bonusQueue.reset();
                            Actor a;
                            while ((a = bonusQueue.next()) != null) {
                                if (a.state != 7) {
                                    a.setBlink(true, blinkFacing);
                                    continue;
                                }
                                a.showBonus(player);
                                bonusQueue.removeCurrent();
                            }
                            bonusQueue.reset();
                        } else if (player.stats[0] == 31744 && player.stats[84] == 1) {
                            bonusQueue.reset();
                            Actor a;
                            while ((a = bonusQueue.next()) != null) {
                                if (a.state != 7) {
                                    a.setBlink(false, blinkFacing);
                                    continue;
                                }
                                bonusQueue.removeCurrent();
                            }
                            bonusQueue.reset();
                        } else {
                            // Otherwise the stamp moves on, so applyOrder(2) drops every group
                            // member.
                            player.chainCount++;
                            player.applyOrder(2);
                        }
                    }
                }

                // The distances between the player and the cursor copy in stats[10], [11] are
                // passed negated, so on paths of 20 or more any gap takes boostSpeed's fixed +306
                // branch.
                boostSpeed(-Math.abs(World.player.posX - stats[10]), -Math.abs(World.player.posY - stats[11]));

            } else if (Input.escape || Input.restart) {
                // Escape or restart drops focus and retracts; the 10 millisecond sleep follows
                // clearing Input.restart.
                World.release(this);

                World.refresh = true;
                World.player.state = 1;
                setState(8);

                try {
                    Input.restart = false;
                    Thread.sleep(10L);
                } catch (InterruptedException ex) {
                }

                return;
            }

        }

    }

    /**
     * Picks a value in 0..23 from path.limit / 15 (100 gives 6), then nudges limits near vertical
     * (65..115 and 245..295) across the thresholds in limits, one way when the last segment heads
     * right (heading under 90 or over 270) and the other way otherwise. With apply the head
     * template is rotated to that heading and moved to the head point.
     */
    private void updateHeading(SplinePath path, int index, int extra1, int extra2, int[] limits, boolean apply) {
        int heading = Point.headingOf(path.sampleX[path.order - 2], path.sampleY[path.order - 2],
                path.sampleX[path.order - 1], path.sampleY[path.order - 1]);

        stats[index] = path.limit;
        stats[index] /= 15;
        if (stats[index] >= 24) {
            stats[index] = 23;
        }
        stats[index] = stats[index] < 0 ? 0 : stats[index];

        if (heading < 90 || heading > 270) {
            if (path.limit > 65 && path.limit < 115 && stats[index] >= limits[0]) {
                stats[index] = limits[0] - 1;
            } else if (path.limit > 245 && path.limit < 295 && stats[index] < limits[1]) {
                stats[index] = limits[1];
            }
        } else if (path.limit > 65 && path.limit < 115 && stats[index] < limits[0]) {
            stats[index] = limits[0];
        } else if (path.limit > 245 && path.limit < 295 && stats[index] >= limits[1]) {
            stats[index] = limits[1] - 1;
        }

        if (apply) {
            // The template is turned to the heading and placed at the head point every time.
            Point.rotate(World.pathPoints[0], bounds[0], heading);
            stats[52] = heading;
            Point.shift(bounds[0], path.points.items[0].x, path.points.items[0].y, 1);
        }
    }

    /**
     * Maps an index to a zone: stats[27] itself is zone 4, exact hits in World.zoneEdges return
     * their position, an index whose remainder by 3 is 0 or 1 also tries its neighbour, and the
     * rest fall back to a range test between descending edges i and i + 1 for i from 1 to 3,
     * returning i + 1. -1 can still be returned when nothing matches.
     */
    private int findZone(int index) {
        int[] zoneEdges = World.zoneEdges;
        if (index == stats[27]) {
            return 4;
        }
        if (index % 3 != 2) {
            int zone;
            if ((zone = World.findIndexIn(index, zoneEdges.length, zoneEdges)) >= 0) {
                return zone;
            }
            index = index % 3 == 0 ? index - 1 : index + 1;
            if ((zone = World.findIndexIn(index, zoneEdges.length, zoneEdges)) == -1) {
                int other = index % 3 == 0 ? index + 1 : index - 1;
                for (int i = 1; i < 4; i++) {
                    if (other < zoneEdges[i] && other > zoneEdges[i + 1]) {
                        return i + 1;
                    }
                }
            }
            return zone;
        } else {
            int zone;
            if ((zone = World.findIndexIn(index, zoneEdges.length, zoneEdges)) == -1) {
                for (int i = 1; i < 4; i++) {
                    if (index < zoneEdges[i] && index > zoneEdges[i + 1]) {
                        return i + 1;
                    }
                }
            }
            return zone;
        }
    }

    /**
     * Queue cleanup by stamp: 0 drops stale non-slot entries from the slot queue and hides their
     * markers (after activate set stats[72], type 6 entries are also put into setState3(2)); 1
     * drops and hides every type 2 slot; 2 drops stale group members and unblinks them.
     */
    private void applyOrder(int order) {
        Queue queue;
        Actor other;
        switch (order) {
            case 0:
                if ((queue = World.slotQueues[stats[7]]).count != 0) {
                    queue.reset();
                    if (stats[72] != 1) {
                        while ((other = queue.next()) != null) {
                            if (other.chainCount != chainCount &&
                                    other.actionType != 2) {
                                other.setAimMarker(Constants.hitPoint, false);
                                queue.removeCurrent();
                            }
                        }
                    } else {
                        while ((other = queue.next()) != null) {
                            if (other.chainCount != chainCount &&
                                    other.actionType != 2) {
                                if (other.actionType == 6) {
                                    other.setState3(2);
                                }
                                other.setAimMarker(Constants.hitPoint, false);
                                queue.removeCurrent();
                            }
                        }
                    }
                    queue.reset();
                    return;
                }
                break;
            case 1:
                if ((queue = World.slotQueues[stats[7]]).count != 0) {
                    queue.reset();
                    while ((other = queue.next()) != null) {
                        if (other.actionType == 2) {
                            other.setShowing(false, stats[1]);
                            queue.removeCurrent();
                        }
                    }
                    queue.reset();
                    return;
                }
                break;
            case 2:
                if ((queue = World.groupQueues[stats[7]]).count != 0) {
                    queue.reset();
                    while ((other = queue.next()) != null) {
                        if (other.chainCount != chainCount) {
                            other.setBlink(false, stats[1]);
                            queue.removeCurrent();
                        }
                    }
                    queue.reset();
                }
                break;
        }
    }

    /**
     * True only when the other actor is in state 3, has a different id, its spline is ready, the
     * corner polygons overlap in either direction, and some own point inside the overlap box comes
     * within the combined half-widths (stats[25] / 2 each) of a point on the other path.
     */
    private boolean canAttack(Actor other) {
        if (other.state == 3 && other.id != id) {
            if (!World.paths[other.stats[7]].ready) {
                return false;
            }
            Point[] ownCorners = World.paths[stats[7]].getCorners();
            Point[] otherCorners = World.paths[other.stats[7]].getCorners();
            if (!Point.polygonsOverlap(ownCorners, otherCorners, Constants.scratchPoints, aimPoint)
                    && !Point.polygonsOverlap(otherCorners, ownCorners, Constants.scratchPoints, aimPoint)) {
                return false;
            }
            PointList ownPoints = World.paths[stats[7]].points;
            PointList otherPoints = World.paths[other.stats[7]].points;
            // The overlap box is read from scratchPoints[0] and [1] as its left-top and
            // right-bottom corners.
            Point[] overlap = Constants.scratchPoints;
            int ownHalf = stats[25] >> 1;
            int otherHalf = other.stats[25] >> 1;
            for (int i = ownPoints.cursor - 1; i >= 0; i--) {
                Point pt;
                if ((pt = ownPoints.items[i]).x >= overlap[0].x &&
                        pt.x <= overlap[1].x &&
                        pt.y >= overlap[0].y &&
                        pt.y <= overlap[1].y) {
                    for (int j = otherPoints.cursor - 1; j >= 0; j--) {
                        if (Point.pointsWithin(pt, ownHalf, otherPoints.items[j], otherHalf, aimPoint)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
        return false;
    }

    /**
     * True when any drawn path point, widened by the full path width, overlaps polygon index * 2
     * of other, the body polygon of that kind.
     */
    public final boolean hitsSegment(Actor other, int index) {
        SplinePath path;
        if ((path = World.paths[stats[7]]).ready) {
            PointList points = path.points;
            int slot = index << 1;
            for (int i = points.cursor - 1; i >= 0; i--) {
                if (Point.overlapsPolygon(other.bounds[slot], points.items[i], stats[25], aimPoint)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Re-plans the path for the current state, then advances its drawn points.
     */
    private void updateMovement() {
        SplinePath path = World.paths[stats[7]];
        switch (state) {
            case 2:
                if (stats[0] == 31744 && stats[84] == 1) {
                    planPath(path);
                    break;
                }
                planDirectPath(path);
                break;
            case 3:
                Queue queue;
                (queue = World.groupQueues[stats[7]]).reset();
                Actor member;
                while ((member = queue.next()) != null) {
                    if (member.stats[31] == 1 || member.stats[1] == 1) {
                        queue.removeCurrent();
                    }
                }
                queue.reset();
                int count;
                // Samples run from the own position through the members in reverse to the stored
                // target stats[28], [29], which takes the first member's place; with no members
                // the path is simply own position to target.
                path.order = count = queue.count + 1;
                path.sampleX[0] = stats[2];
                path.sampleY[0] = stats[3];
                if (queue.count != 0) {
                    count--;
                    // the first queued entry's slot holds the target point instead
                    queue.next();
                    path.sampleX[count] = stats[28];
                    path.sampleY[count] = stats[29];
                    Actor teamMate;
                    while ((teamMate = queue.next()) != null) {
                        count--;
                        path.sampleX[count] = teamMate.posX + (teamMate.width >> 1);
                        path.sampleY[count] = teamMate.posY + (teamMate.height >> 1);
                    }
                    queue.reset();
                } else {
                    path.sampleX[count] = stats[28];
                    path.sampleY[count] = stats[29];
                    path.order += 1;
                }
                // Length is the sum of the segments during the 31744 action and the straight
                // distance otherwise.
                if (stats[0] == 31744 && stats[84] == 1) {
                    stats[35] = 0;
                    for (int i = path.order - 2; i >= 0; i--) {
                        stats[35] += Point.sqrt(Point.distSq(path.sampleX[i], path.sampleY[i],
                                path.sampleX[i + 1], path.sampleY[i + 1])) >> 10;
                    }
                } else {
                    stats[35] = Point.distance(path.sampleX[0], path.sampleY[0],
                            path.sampleX[path.order - 1], path.sampleY[path.order - 1]) >> 10;
                }
                // Segment count for the praise text: (length - half tile) / tile + 1, kept in
                // 1..12, so tile 32 and length 100 give 3.
                stats[74] = (stats[35] - (World.tileSize >> 1)) / World.tileSize + 1;
                if (stats[74] <= 0) {
                    stats[74] = 1;
                }
                if (stats[74] > 12) {
                    stats[74] = 12;
                }
                int firstSegment = Point.distance(path.sampleX[0], path.sampleY[0], path.sampleX[1], path.sampleY[1]);
                int lastSegment = Point.distance(path.sampleX[path.order - 2], path.sampleY[path.order - 2],
                        path.sampleX[path.order - 1], path.sampleY[path.order - 1]);
                stats[32] = Point.turnAngle(path.sampleX[path.order - 2], path.sampleY[path.order - 2],
                        path.sampleX[path.order - 1], path.sampleY[path.order - 1], lastSegment);
                setFacing(path, firstSegment);
                int firstLen = firstSegment >> 10;
                int lastLen;
                // The end angle gets the wobble stats[36] * cos(stats[37]); the start strength is
                // min(first, 150) + 50 and the end strength 100 * first / divisor, where the
                // divisor grows with the last segment: len / 4 + 37 below 150, len / 2 below 200,
                // 2 * len - 300 above, so a last segment of 100 gives 62.
                if ((lastLen = lastSegment >> 10) < 150) {
                    int divisor = lastLen / 4 + 37;
                    stats[32] += Point.mul(
                            Point.mul(stats[36], Point.cos(stats[37])),
                            GameConstants.bonusPoints) >> 10;
                    if (divisor == 0) {
                        divisor = 1;
                    }
                    stats[39] = (firstLen < 150 ? firstLen : 150) + 50 << 10;
                    stats[38] = 100 * ((firstLen << 10) / divisor);
                } else if (lastLen < 200) {
                    int divisor = lastLen / 2;
                    stats[32] += Point.mul(
                            Point.mul(stats[36], Point.cos(stats[37])),
                            GameConstants.bonusPoints) >> 10;
                    if (divisor == 0) {
                        divisor = 1;
                    }
                    stats[39] = (firstLen < 150 ? firstLen : 150) + 50 << 10;
                    stats[38] = 100 * ((firstLen << 10) / divisor);
                } else {
                    int divisor = (lastLen << 1) - 300;
                    stats[32] += Point.mul(Point.mul(stats[36], Point.cos(stats[37])), GameConstants.bonusPoints) >> 10;
                    if (divisor == 0) {
                        divisor = 1;
                    }
                    stats[39] = (firstLen < 150 ? firstLen : 150) + 50 << 10;
                    stats[38] = 100 * ((firstLen << 10) / divisor);
                }
                path.setControlPoints(path.order, path.sampleX, path.sampleY,
                        stats[31], stats[32], stats[39], stats[38]);
                updateHeading(path, 49, 15, 24, BaseConstants.altSizesCopy, false);
                break;
            case 7:
                if (stats[0] == 31744 && stats[84] == 1) {
                    planPath(path);
                } else {
                    planDirectPath(path);
                }
                updateHeading(path, 48, 15, 24, BaseConstants.altSizes, false);
                break;
            case 8:
                // A retract with no ready path starts from a straight path to the player.
                if (!path.ready) {
                    path.sampleX[0] = stats[2];
                    path.sampleY[0] = stats[3];
                    path.sampleX[1] = World.player.posX;
                    path.sampleY[1] = World.player.posY;
                    path.order = 2;
                    path.ready = true;
                }
                // The path end is pulled back to the point stats[53] short of the full arc length,
                // and stats[30] == 0 cuts the path to two points.
                Point pt = path.sampleAt(path.arcLength() - stats[53], path.order - 2);
                if (stats[30] == 0) {
                    path.sampleX[1] = pt.x;
                    path.sampleY[1] = pt.y;
                    path.order = 2;
                }
                stats[35] = Point.distance(path.sampleX[0], path.sampleY[0], path.sampleX[1], path.sampleY[1]);
                stats[32] = Point.turnAngle(path.sampleX[0], path.sampleY[0], path.sampleX[1], path.sampleY[1],
                        stats[35]);
                stats[35] >>= 10;
                stats[39] = (stats[35] < 150 ? stats[35] : 150) + 50 << 10;
                // Straight-path strengths: start min(len, 150) + 50, end len / 2 below 200 and 2 *
                // len - 300 above, both << 10; a length of 300 gives 300 << 10.
                stats[38] = (stats[35] < 200 ? stats[35] >> 1 : (stats[35] << 1) - 300) << 10;
                path.setControlPoints(path.order, path.sampleX, path.sampleY,
                        stats[31], stats[32], stats[39], stats[38]);
                if (stats[54] == 0) {
                    updateHeading(path, 48, 15, 24, BaseConstants.altSizes, false);
                    break;
                } else {
                    break;
                }
        }
        // Short paths step point by point and longer ones advance smoothly; a focused path longer
        // than 25 passes true to advanceAlong.
        if (path.ready) {
            if (state == 3) {
                if (stats[35] <= 35) {
                    path.stepAlong(computeAnimIndex(), false);
                } else {
                    path.advanceAlong(computeAnimIndex(), false);
                }
            } else if (state == 2) {
                if (stats[35] > 25) {
                    path.advanceAlong(computeAnimIndex(), true);
                } else {
                    path.stepAlong(computeAnimIndex(), false);
                }
            } else {
                path.advanceAlong(computeAnimIndex(), false);
            }
            if (stats[53] == 0) {
                updateDrawOffset();
            }
            // While heading into a partner slot (stats[54]) the item list is rebuilt and the head
            // update is skipped.
            if (stats[54] == 1) {
                buildPath(path);
                return;
            }
            if (state == 2) {
                updateHeading(path, 48, 15, 24, BaseConstants.altSizes, true);
            }
        }
    }

    /**
     * Multi-point plan used during the 31744 action: own position, group members and the player as
     * the last waypoint.
     */
    private void planPath(SplinePath path) {
        int count;
        int playerGap;
        int firstLen;
        int firstSegment;
        int lastSegment;
        int divisor;
        if (stats[2] - World.player.posX == 0 &&
                stats[3] - World.player.posY == 0 &&
                stats[54] != 1) {
            return;
        }

        Queue queue;
        queue = World.groupQueues[stats[7]];
        count = queue.count + 1;
        queue.reset();
        path.order = count;
        path.sampleX[0] = stats[2];
        path.sampleY[0] = stats[3];

        // Sliding puts the stored target after the member samples.
        if (state == 7) {
            path.order++;
            path.sampleX[count] = stats[28];
            path.sampleY[count] = stats[29];
        }

        if (queue.count != 0) {
            Actor other;
            while ((other = queue.next()) != null) {
                count--;
                if (other.stats[31] == 0 && other.stats[1] == 0) {
                    path.sampleX[count] = other.posX + (other.width >> 1);
                    path.sampleY[count] = other.posY + (other.height >> 1);
                    continue;
                }
                queue.removeCurrent();
            }
            queue.reset();
        }

        playerGap = Point.distance(World.player.posX, World.player.posY,
                path.sampleX[path.order - 1], path.sampleY[path.order - 1]) >> 10;

        // append the player's position as the final waypoint when it is far enough away
        if ((queue.count + 1 == 1 || playerGap > stats[40]) && state != 7) {
            path.order += 1;
            // When the player stays within 40 of the previous segment the stored end point is
            // reused, keeping the end steady; a zero stored point falls back to the player.
            if (path.order > 2) {
                if (Point.distanceToSegment(path.sampleX[path.order - 3], path.sampleY[path.order - 3],
                        path.sampleX[path.order - 2], path.sampleY[path.order - 2],
                        World.player.posX, World.player.posY) > 40) {
                    path.sampleX[path.order - 1] = stats[28] = World.player.posX;
                    path.sampleY[path.order - 1] = stats[29] = World.player.posY;
                } else if (stats[28] != 0 && stats[29] != 0) {
                    path.sampleX[path.order - 1] = stats[28];
                    path.sampleY[path.order - 1] = stats[29];
                } else {
                    path.sampleX[path.order - 1] = stats[28] = World.player.posX;
                    path.sampleY[path.order - 1] = stats[29] = World.player.posY;
                }
            } else {
                path.sampleX[path.order - 1] = World.player.posX;
                path.sampleY[path.order - 1] = World.player.posY;
            }
        }

        stats[35] = 0;
        for (int i = path.order - 2; i >= 0; i--) {
            stats[35] += Point.sqrt(Point.distSq(path.sampleX[i], path.sampleY[i],
                    path.sampleX[i + 1], path.sampleY[i + 1])) >> 10;
        }

        stats[74] = (stats[35] - (World.tileSize >> 1)) / World.tileSize + 1;
        if (stats[74] <= 0) {
            stats[74] = 1;
        }
        if (stats[74] > 12) {
            stats[74] = 12;
        }

        // A path shorter than the minimum stats[40] is stretched along its first segment by
        // stats[40] / length, so 20 against 40 doubles the first leg.
        if (stats[35] <= stats[40]) {
            path.sampleX[1] = path.sampleX[0] + ((path.sampleX[1] - path.sampleX[0]) *
                    ((stats[40] << 10) / stats[35]) >> 10);
            path.sampleY[1] = path.sampleY[0] + ((path.sampleY[1] - path.sampleY[0]) *
                    ((stats[40] << 10) / stats[35]) >> 10);
            stats[35] = stats[40];
        }

        firstSegment = Point.distance(path.sampleX[0], path.sampleY[0], path.sampleX[1], path.sampleY[1]);
        lastSegment = Point.distance(path.sampleX[path.order - 2], path.sampleY[path.order - 2],
                path.sampleX[path.order - 1], path.sampleY[path.order - 1]);

        setFacing(path, firstSegment);
        stats[32] = Point.turnAngle(path.sampleX[path.order - 2], path.sampleY[path.order - 2],
                path.sampleX[path.order - 1], path.sampleY[path.order - 1], lastSegment);

        firstLen = firstSegment >> 10;
        if ((divisor = lastSegment >> 10) < 150) {
            divisor = divisor / 4 + 37;
            stats[32] += Point.mul(Point.mul(stats[36], Point.cos(stats[37])), GameConstants.bonusPoints) >> 10;
            if (divisor == 0) {
                divisor = 1;
            }
        } else if (divisor < 200) {
            divisor /= 2;
            stats[32] += Point.mul(Point.mul(stats[36], Point.cos(stats[37])), GameConstants.bonusPoints) >> 10;
            if (divisor == 0) {
                divisor = 1;
            }
        } else {
            divisor = (divisor << 1) - 300;
            stats[32] += Point.mul(Point.mul(stats[36], Point.cos(stats[37])), GameConstants.bonusPoints) >> 10;
            if (divisor == 0) {
                divisor = 1;
            }
        }

        // Multi-point paths use updateMovement's strengths; a two-point path gets a start strength
        // of 2 and the straight-path end strength.
        if (path.order > 2) {
            stats[39] = (firstLen < 150 ? firstLen : 150) + 50 << 10;
            stats[38] = 100 * ((firstLen << 10) / divisor);
        } else {
            stats[39] = 2;
            stats[38] = (stats[35] < 200 ? stats[35] >> 1 : (stats[35] << 1) - 300) << 10;
        }

        path.setControlPoints(path.order, path.sampleX, path.sampleY,
                stats[31], stats[32], stats[39], stats[38]);
    }

    /**
     * Straight plan from the own position to the player, or to the stored target while sliding.
     * With stats[54] set, the previous first sample becomes the end.
     */
    private void planDirectPath(SplinePath path) {
        if ((stats[2] - World.player.posX == 0 & stats[3] - World.player.posY == 0) &&
                stats[54] != 1) {
            return;
        }

        if (state != 7) {
            if (stats[54] == 0) {
                path.sampleX[0] = stats[2];
                path.sampleY[0] = stats[3];
                path.sampleX[1] = World.player.posX;
                path.sampleY[1] = World.player.posY;
            } else {
                path.sampleX[1] = path.sampleX[0];
                path.sampleY[1] = path.sampleY[0];
                path.sampleX[0] = stats[2];
                path.sampleY[0] = stats[3];
            }
        } else {
            path.sampleX[0] = stats[2];
            path.sampleY[0] = stats[3];
            path.sampleX[1] = stats[28];
            path.sampleY[1] = stats[29];
        }

        path.order = 2;
        stats[35] = Point.distance(path.sampleX[0], path.sampleY[0], path.sampleX[1], path.sampleY[1]);
        stats[32] = Point.turnAngle(path.sampleX[0], path.sampleY[0], path.sampleX[1], path.sampleY[1], stats[35]);
        stats[35] >>= 10;

        stats[74] = (stats[35] - (World.tileSize >> 1)) / World.tileSize + 1;
        if (stats[74] <= 0) {
            stats[74] = 1;
        }
        if (stats[74] > 12) {
            stats[74] = 12;
        }

        int angle;
        // Stretched to the minimum as in planPath, here only for positive lengths.
        if (stats[35] <= stats[40] && stats[35] > 0) {
            path.sampleX[1] = path.sampleX[0] + ((path.sampleX[1] - path.sampleX[0]) *
                    ((stats[40] << 10) / stats[35]) >> 10);
            path.sampleY[1] = path.sampleY[0] + ((path.sampleY[1] - path.sampleY[0]) *
                    ((stats[40] << 10) / stats[35]) >> 10);
            stats[35] = stats[40];
        }

        // Start heading: for angles 90..345, those under 190 aim at the end shifted by -stats[33],
        // -stats[34] and the rest keep the angle; outside that range the end is shifted by
        // +stats[33], -stats[34].
        if ((angle = stats[32]) >= 90 && angle <= 345) {
            if (angle < 190) {
                stats[31] = Point.headingOf(path.sampleX[0], path.sampleY[0],
                        path.sampleX[1] - stats[33], path.sampleY[1] - stats[34]);
            } else {
                stats[31] = angle;
            }
        } else {
            stats[31] = Point.headingOf(path.sampleX[0], path.sampleY[0],
                    path.sampleX[1] + stats[33], path.sampleY[1] - stats[34]);
        }

        stats[32] += Point.mul(Point.mul(stats[36], Point.cos(stats[37])), GameConstants.bonusPoints) >> 10;
        stats[39] = (stats[35] < 150 ? stats[35] : 150) + 50 << 10;
        stats[38] = (stats[35] < 200 ? stats[35] >> 1 : (stats[35] << 1) - 300) << 10;

        path.setControlPoints(path.order, path.sampleX, path.sampleY,
                stats[31], stats[32], stats[39], stats[38]);
    }

    /**
     * Same start-heading rule as planDirectPath, applied to the first segment of length length.
     */
    private void setFacing(SplinePath path, int length) {
        int angle;
        if ((angle = Point.turnAngle(path.sampleX[0], path.sampleY[0],
                path.sampleX[1], path.sampleY[1], length)) >= 90 && angle <= 345) {
            if (angle < 190) {
                stats[31] = Point.headingOf(path.sampleX[0], path.sampleY[0],
                        path.sampleX[1] - stats[33], path.sampleY[1] - stats[34]);
            } else {
                stats[31] = angle;
            }
        } else {
            stats[31] = Point.headingOf(path.sampleX[0], path.sampleY[0],
                    path.sampleX[1] + stats[33], path.sampleY[1] - stats[34]);
        }
    }

	// rebuild the team's point list along the path, starting from the zone's segment
	private void buildPath( SplinePath dstPath )
	{
		PointList plist = World.pathLists[ stats[ 7 ] ];
		plist.cursor = 0;

		Point point = null;
		Point a, b;

		// cnt starts at 0 because the cursor was just reset, so existing Point objects are reused
		// before new ones are made.
		int cnt = plist.cursor;
		int cap = plist.capacity;
		int dist = -2;
		int zone = findZone( stats[ 66 ] );
		// Zone 0 is treated as zone 2.
		zone = zone != 0 ? zone : 2;
		a = dstPath.points.items[ 0 ];
		b = dstPath.points.items[ 2 ];

		// Items are laid out only while retracting (stats[53] > 0): one per zone from here to the
		// end of stackMetrics, placed backwards from the head along the direction away from the
		// third point, each further by that zone's metric minus 2.
		if( stats[ 53 ] > 0 )
		{
			b = Point.along( a, a.x - b.x, a.y - b.y, World.stackMetrics[ zone ] - 2 );
			for( ; zone < World.stackMetrics.length; zone++ )
			{
				if( cnt < cap )
					point = plist.items[ cnt++ ];
				else
					point = null;

				if( point != null )
					point = Point.alongInto( a, a.x - b.x, a.y - b.y, World.stackMetrics[ zone ] + dist, point );
				else
					point = Point.along( a, a.x - b.x, a.y - b.y, World.stackMetrics[ zone ] + dist );

				dist += World.stackMetrics[ zone ] - 2;
				plist.add( point );
			}
		}
	}

	private void orderByDistance( boolean sort )
	{
		Queue q = World.groupQueues[ stats[ 7 ] ];
		if( q.count <= 1 )
			return;
		q.reset();

		Actor a;
		// Each member's stats[38] becomes its distance from this actor's centre.
		while( ( a = q.next() ) != null )
			a.stats[ 38 ] = Point.distance( stats[ 2 ], stats[ 3 ], a.stats[ 3 ], a.stats[ 4 ] );

		// sort in ascending order
		q.reset();

		// Each pass scans the first count - i actors, those not moved yet, for the smallest
		// stats[38] and moves that actor to the end of the queue. The distances are filled in
		// first, so every comparison uses the same snapshot.
		for( int i = 0; i < q.count; i++ )
		{
			// Distances 30, 10, 20 become 30, 20, 10, then 30, 10, 20, then 10, 20, 30.
			a = q.get( 0, false );
			int scanned = 0;
			int nearest = 0;
			int nearestDistance = a.stats[ 38 ];
			while( scanned < q.count - 1 - i && ( a = q.next() ) != null )
			{
				scanned++;
				if( a.stats[ 38 ] < nearestDistance )
				{
					nearestDistance = a.stats[ 38 ];
					nearest = scanned;
				}
			}
			// move the nearest remaining actor to the end of the queue
			a = q.get( nearest, false );
			q.removeCurrent();
			q.reset();
			q.add( a );
		}

		q.reset();
	}

	private void releaseGroup( boolean killCreature )
	{
		Queue q = World.groupQueues[ stats[ 7 ] ];
		if( q.count == 0 )
			return;
		q.reset();
		// The first member is the fruit leading the group; if its ball queue holds only this actor
		// it is freed and idles. The rest unblink and idle, and the group is cleared except during
		// the 31744 action when killCreature is false.
		Actor a = q.next();
		Actor first = a;
		Queue groupQ = World.ballQueue[ first.stats[ 21 ] ];

		groupQ.reset();
		if( groupQ.count == 1 && id == groupQ.next().id )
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

		if( killCreature || stats[ 0 ] != 31744 || stats[ 84 ] != 1 )
			q.clear();
	}

	// heading updates so that the actor heads in the correct direction
	private void setHeading( int startx, int starty, int endx, int endy )
	{
		// The start is kept both as the current point stats[28], [29] and as the line start
		// stats[77], [78]; the direction is stored as normalised (dy, -dx) for clampAlongLine, and
		// stats[69] flags a move in progress.
		stats[ 28 ] = startx;
		stats[ 29 ] = starty;
		stats[ 77 ] = startx;
		stats[ 78 ] = starty;

		stats[ 60 ] = endy - starty;
		stats[ 61 ] = startx - endx;

		if( stats[ 60 ] == 0 && stats[ 61 ] == 0 )
		{
			stats[ 69 ] = 0;
			return;
		}

		int len = Point.sqrt( ( stats[ 60 ] * stats[ 60 ] ) + ( stats[ 61 ] * stats[ 61 ] ) << 10 );
		len = len != 0 ? len : 1;
		stats[ 60 ] = Point.div( stats[ 60 ] << 10, len );
		stats[ 61 ] = Point.div( stats[ 61 ] << 10, len );

		stats[ 69 ] = 1;

		if( stats[ 60 ] == 0 && stats[ 61 ] == 0 )
			stats[ 69 ] = 0;
	}

	private void activate( boolean directive )
	{
		// Releases the group and sets stats[72] so later applyOrder(0) calls also reset type 6
		// entries; a direct activation starts a new stamp and, during the 31744 action, claims a
		// slot. Always ends in state 8.
		releaseGroup( true );
		stats[ 72 ] = 1;

		if( directive )
		{
			advanceCounter();

			applyOrder( 0 );

			if( stats[ 0 ] == 31744 && stats[ 84 ] == 1 && World.claimSlot( World.slotQueues[ stats[ 7 ] ], this ) )
				setAimMarker( aimPoint, false );
		}

		setState( 8 );

		World.playSound( 29, 0 );
	}

	public final void beginAction()
	{
		// Starts the charge action for live ids: flag on, timer from 0, action sprite and sound.
		if( isAlive() )
		{
			stats[ 84 ] = 1;
			stats[ 80 ] = 0;
			initSprite( bodySprite2, 2048, stats[ 1 ], false, true, true );

			World.playSound( 43, 0 );
		}
	}

	private boolean isAlive()
	{
		// Every id other than 37888 counts as alive.
		if( stats[ 0 ] != 37888 )
			return true;
		return false;
	}

	// charge grows only while no action is running, capped at 1024
	private void accumulateCharge( int amount )
	{
		if( isAlive() && stats[ 84 ] == 0 )
		{
			// stats[81] of 85 with amount 7 adds 595.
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
		// The partner moves to actor's spot, its polygons and grid entry following before World
		// relinks it; actor moves to the partner's old spot with all polygons shifted, plays the
		// 1108 appear animation (stats[53] = 1 until drawLayer sees it end) and is unlinked. This
		// actor then heads into the slot and rebuilds its path.
		int tx = target.posX;
		int ty = target.posY;
		Actor partner = target;
		int nx = actor.posX;
		int ny = actor.posY;

		World.unlink( partner );
		Constants.detach( partner );
		Point.shift( partner.bounds[ partner.frameBase ], nx - partner.posX, ny - partner.posY, 1 );
		Point.shift( partner.bounds[ 1 ], nx - partner.posX, ny - partner.posY, 1 );
		partner.posX = nx;
		partner.posY = ny;
		Constants.insertObject( partner );
		partner.stats[ 1 ] = partner.posX + ( partner.width >> 1 );
		partner.stats[ 2 ] = partner.posY + ( partner.height >> 1 );
		World.link( partner );

		World.moveActor( actor, tx, ty );

		actor.effects.stop();
		World.spawnEffect( actor.effects, 0, actor.stats[ 3 ], actor.stats[ 4 ], actor.stats[ 0 ] );

		Constants.detach( actor );
		int mx = tx - actor.posX;
		int my = ty - actor.posY;
		for( int i = actor.bounds.length - 1; i >= 0; i-- )
			Point.shift( actor.bounds[ i ], mx, my, 1 );

		actor.posX = tx;
		actor.posY = ty;
		Constants.insertObject( actor );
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
		// Starts a new marker at the path head with progress 0 while table entries remain;
		// stats[92] is the marker count.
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
		// Raises the wobble stats[36], never lowers it, when a wobble is running or the target
		// moved 2 or more on an axis. Paths under 20 get 204, negative deltas add 306 to the
		// current value, and otherwise the movement length divided by 9 is scaled by length / 100.
		// The result is kept within 102..1024.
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
					int scale = ( stats[ 35 ] << 10 ) / 100;
					speed = Point.sqrt( Point.mul( dx, dx ) + Point.mul( dy, dy ) );
					speed = Point.mul( scale, speed / 9 );
				}

				speed = speed > 1024 ? 1024 : speed;
				speed = speed < 102 ? 102 : speed;

				if( speed > stats[ 36 ] )
					stats[ 36 ] = speed;
			}
	}

	// restore
	private void restorePosition( int delta )
	{
		// Moves the head point stats[28], [29] delta further along the slide line on each call,
		// the total kept in stats[70]; at the end the slide stops exactly on the target.
		if( !clampAlongLine( delta, 77, 78, 57, 58, 28, 29, 60, 61, 70 ) )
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
		// Markers advance 40 per call, and index = len * progress / (len * 50) is about progress /
		// 50, so the length cancels: progress 400 gives index 8. A marker leaving the path gets
		// 3100 and is hidden.
		int len = World.paths[ stats[ 7 ] ].points.cursor;
		int speed = ( ( len * 1000 ) / 20 );
		PointList points = World.paths[ stats[ 7 ] ].points;
		int[] progressTable = World.progressTable[ stats[ 7 ] ];
		int[] indexTable = World.indexTable[ stats[ 7 ] ];
		boolean[] doneTable = World.doneFlags[ stats[ 7 ] ];
		Queue q = World.groupQueues[ stats[ 7 ] ];
		q.reset();
		for( int i = 0; i < stats[ 92 ]; i++ )
		{
			if( indexTable[ i ] >= len )
				continue;
			progressTable[ i ] += 40;

			indexTable[ i ] = len * progressTable[ i ] / speed;

			if( indexTable[ i ] < 0 || indexTable[ i ] >= len )
			{
				progressTable[ i ] = 3100;
				doneTable[ i ] = false;
			}
			else
			{
				// Checked only with followers; the member tested is the first after the lead whose
				// tile holds the point, and a point inside its frame box is hidden.
				if( q.count > 1 )
				{
					// a point is free unless it lies inside the first other actor's cell and frame
					Point point = points.items[ indexTable[ i ] ];
					Actor next;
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
					q.reset();
				}
			}
		}
	}

	public final void setState2( int mode )
	{
		// Overlay states for type 5: 2 places it centred above the screen, where - binds tighter
		// than >>, so (240 - 40) >> 1 = 100; 3 starts the 1033 sprite on the used-time frame, or 0
		// once the limit is reached.
		state = mode;
		switch( state )
		{
		case 0:
			break;
		case 1:
			break;
		case 2:
		{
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

	public final void placeAt( int key, int teamId )
	{
		facing = World.spriteIds[ key ];
		stats[ 2 ] = key;
		// stats[0] and stats[1] both start as the team id; takeDamage counts stats[1] down.
		stats[ 0 ] = teamId;
		stats[ 1 ] = teamId;

		setState2( 1 );
	}

	public final void setPosition( int posx, int posy )
	{
		this.posX = posx;
		this.posY = posy;

		// Unary minus binds before >>, so stats[4] is (-height) >> 1 and a height of 21 gives -11;
		// stats[5], [6] place the count text.
		stats[ 3 ] = World.screenWidth - AnimatedSprite.getFrameWidth( facing, 3 ) >> 1;
		stats[ 4 ] = -AnimatedSprite.getFrameHeight( facing, 3 ) >> 1;

		stats[ 5 ] = World.screenWidth >> 1;
		stats[ 6 ] = ( posy >> 10 ) + ( World.screenWidth >> 2 );
	}

	public final void takeDamage( int damage )
	{
		stats[ 1 ] -= damage;
		if( stats[ 1 ] <= 0 )
			setState2( 2 );
	}

	public final int getScreenX()
	{
		// Right edge of the overlay on screen, depending on the state; other states report posX
		// plus the screen width.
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
		if( !bodySprite.playing && bodySprite.animIndex == 1033 )
		{
			initSprite( bodySprite, 1038, 0, true, true, true );
			return;
		}
		if( !bodySprite.playing && bodySprite.animIndex == 1038 )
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

	private void paintLayers( Graphics g )
	{
		// draw one icon per held item
		if( stats[ 0 ] == 0 )
			return;
		// Filled slots draw left to right from stats[9], each stats[11] wide.
		int x = stats[ 9 ];
		for( int i = 2; i <= 6; i++ )
		{
			if( stats[ i ] != -1 )
			{
				AnimatedSprite.drawFrame( g, x, stats[ 10 ], stats[ i ], stats[ 8 ], 0, Graphics.TOP, Graphics.LEFT );
				x += stats[ 11 ];
			}
		}

		// icon
		stats[ 13 ]++;
		// The shared icon frame advances every stats[12] paints and wraps at stats[7], so the
		// animation speed follows the paint rate.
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
		return -1;
	}

	public final void removeItem( int itemID )
	{
		// Empties the item's slot and recentres the row on the actor; 2 icons 16 wide start 16
		// left of centre.
		int slot = mapItemSlot( itemID );
		if( slot == -1 )
			return;
		stats[ slot ] = -1;
		stats[ 0 ]--;
		if( stats[ 0 ] < 0 )
			stats[ 0 ] = 0;
		if( stats[ 0 ] == 0 )
			return;
		int rowWidth = stats[ 11 ] * stats[ 0 ];
		stats[ 9 ] = posX + ( width >> 1 ) - ( rowWidth >> 1 );
	}

	private void updateState()
	{
		// Type 6 timers advance 30 per update.
		int timestep = 30;

		// -- check for recycle
		if( posX + stats[ 21 ] >= World.viewX && posX <= World.viewX + World.viewWidth
				&& posY + stats[ 22 ] >= World.viewY && posY <= World.viewY + World.viewHeight )
			stats[ 24 ] = 1;
		else
			stats[ 24 ] = 0;

		// Under World.flags[5] the game is kept unpaused.
		if( World.paused && World.flags != null && World.flags[ 5 ] )
			World.paused = false;
		stats[ 5 ] += timestep;

		switch( state )
		{
		case 0:
		{
			stats[ 15 ] += timestep;
			// Idle: stopped exactly on its destination under flags[5], nothing else runs.
			if( World.flags != null && World.flags[ 5 ] && posX == stats[ 2 ] && posY == stats[ 3 ] )
				return;

			// Standing on both its start and its destination means no move was made, so a new one
			// is chosen.
			if( posX == stats[ 2 ] && posX == stats[ 0 ]
					&& posY == stats[ 3 ] && posY == stats[ 1 ] )
				setState3( 0 );

			// After 1200 units with the turn finished, walking starts.
			if( stats[ 5 ] > 1200 && !bodySprite.playing )
				// start 'walking'
				setState3( 1 );

			if( World.flags != null && World.flags[ 5 ] )
				break;
			followTargets();
			break;
		}
		case 1:
		{
			// update position variables
			int vx, vy;
			// Velocity is 1228/1024, about 1.2, times the direction; stats[6], [7] hold (dy, -dx),
			// so vx = -1228 * stats[7] and vy = 1228 * stats[6].
			vx = Point.mul( -1228, stats[ 7 ] );
			vy = Point.mul( 1228, stats[ 6 ] );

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
				// Polygons move by the whole-pixel change only.
				Point.shift( bounds[ frameBase ], moveDiffX, moveDiffY, 1 );
				Point.shift( bounds[ 2 ], moveDiffX, moveDiffY, 1 );

				if( World.flags == null || !World.flags[ 5 ] )
					followTargets();

				boolean targetTaken = false;
				// Boundary 2 actors at their destination after 5000 units look beside their path
				// for a fruit that is active, not taken or eaten, has stages and is not a bonus,
				// and make it their target.
				if( boundary == 2 )
				{
					stats[ 15 ] += timestep;

					if( stats[ 15 ] > 5000 && posX == stats[ 2 ] && posY == stats[ 3 ] )
					{
						// look for a soldier in the neighbouring cells across the walking direction
						int halfTile = World.tileSize >> 1;
						Actor a;
						if( stats[ 2 ] - stats[ 0 ] != 0 )
						{
							a = findActorAt( posX + stats[ 17 ], posY + halfTile + stats[ 18 ] );
							if( a == null )
								a = findActorAt( posX + stats[ 17 ], posY - halfTile + stats[ 18 ] );
						}
						else
						{
							a = findActorAt( posX + halfTile + stats[ 17 ], posY + stats[ 18 ] );
							if( a == null )
								a = findActorAt( posX - halfTile + stats[ 17 ], posY + stats[ 18 ] );
						}
						if( a != null && a.actionType == FRUIT && !isBusy() && a.active
								&& a.stats[ 2 ] != 1 && a.state != 2 && a.stats[ 48 ] != 0
								&& World.spawnAllowed && a.state != 7 )
						{
							target = a;
							setState3( 3 );
							stats[ 15 ] = 0;
							targetTaken = true;
						}
					}
				}
				if( targetTaken )
					return;

				// A tap inside the tap box bounds[2] stops the actor (state 2), or parks it in
				// state 6 under flags[5].
				if( Input.okPressed
						&& World.player.posX > bounds[ 2 ][ 0 ].x && World.player.posX < bounds[ 2 ][ 2 ].x
						&& World.player.posY > bounds[ 2 ][ 0 ].y && World.player.posY < bounds[ 2 ][ 2 ].y )
				{
					if( World.flags != null && World.flags[ 5 ] )
						setState3( 6 );
					else
					{
						World.pulse( 1, 10 );
						setState3( 2 );
					}
				}

				// With key control, menu compares tile-aligned positions, so any tile the box
				// touches counts.
				if( GameScreen.keyControlFlag && Input.menuPressed )
				{
					int cursorTileX = ( ( World.player.posX - World.mapOrigin.x ) / World.tileSize ) * World.tileSize;
					int cursorTileY = ( ( World.player.posY - World.mapOrigin.y ) / World.tileSize ) * World.tileSize;
					if( cursorTileX >= ( ( bounds[ 2 ][ 0 ].x - World.mapOrigin.x ) / World.tileSize ) * World.tileSize
							&& cursorTileY >= ( ( bounds[ 2 ][ 0 ].y - World.mapOrigin.y ) / World.tileSize ) * World.tileSize
							&& cursorTileX <= ( ( bounds[ 2 ][ 2 ].x - World.mapOrigin.x ) / World.tileSize ) * World.tileSize
							&& cursorTileY <= ( ( bounds[ 2 ][ 2 ].y - World.mapOrigin.y ) / World.tileSize ) * World.tileSize )
					{
						if( World.flags != null && World.flags[ 5 ] )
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

			// Passing the destination snaps onto it and picks the next move.
			posX = stats[ 2 ];
			posY = stats[ 3 ];
			setState3( 0 );
			return;
		}
		case 2:
		{
			// Tapped: waits 2500 units, then walks back the way it came (stats[14] set in
			// setState3(2)).
			if( stats[ 5 ] > 2500 )
				setState3( 0 );
			break;
		}
		case 3:
		{
			// Turning toward the target; working starts when the turn ends.
			if( !bodySprite.playing )
				setState3( 4 );
			break;
		}
		case 4:
			// Working stops when the target runs out of stages, is taken or eaten, or the player
			// taps or selects the actor.
			if( target.stats[ 48 ] == 0 )
			{
				setState3( 5 );
				return;
			}
			if( target.stats[ 2 ] == 1 || target.state == 2 )
				setState3( 5 );

			if( Input.okPressed
					&& World.player.posX > bounds[ 2 ][ 0 ].x && World.player.posX < bounds[ 2 ][ 2 ].x
					&& World.player.posY > bounds[ 2 ][ 0 ].y && World.player.posY < bounds[ 2 ][ 2 ].y )
			{
				World.pulse( 1, 10 );
				setState3( 5 );
			}

			if( GameScreen.keyControlFlag && Input.menuPressed )
			{
				int cursorTileX = ( ( World.player.posX - World.mapOrigin.x ) / World.tileSize ) * World.tileSize;
				int cursorTileY = ( ( World.player.posY - World.mapOrigin.y ) / World.tileSize ) * World.tileSize;
				if( cursorTileX >= ( ( bounds[ 2 ][ 0 ].x - World.mapOrigin.x ) / World.tileSize ) * World.tileSize
						&& cursorTileY >= ( ( bounds[ 2 ][ 0 ].y - World.mapOrigin.y ) / World.tileSize ) * World.tileSize
						&& cursorTileX <= ( ( bounds[ 2 ][ 2 ].x - World.mapOrigin.x ) / World.tileSize ) * World.tileSize
						&& cursorTileY <= ( ( bounds[ 2 ][ 2 ].y - World.mapOrigin.y ) / World.tileSize ) * World.tileSize )
					setState3( 5 );
			}
			break;
		case 5:
		{
			setState3( 0 );
			break;
		}
		case 6:
			if( World.flags != null && World.flags[ 5 ] )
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
		// Points outside the world bounds give null; inside, the axes are swapped unless the map
		// is mirrored, converted to grid cells and clamped to the grid's far edge.
		if( x < World.minBound.x || x > World.maxBound.x || y < World.minBound.y || y > World.maxBound.y )
			return null;

		if( !World.mirrored )
		{
			int swap = y;
			y = x;
			x = swap;
		}

		// convert the x and y to grid coordinates
		int offsetX = x - World.mapOrigin.x;
		int offsetY = y - World.mapOrigin.y;
		x = offsetX / World.tileSize;

		y = offsetY / World.tileSize;

		if( y >= World.actorGrid.length )
			y = World.actorGrid.length - 1;

		if( x >= World.actorGrid[ y ].length )
			x = World.actorGrid[ y ].length - 1;
		// return reference to an actor in the grid
		return World.actorGrid[ y ][ x ];
	}

	// Type 6 only: busy while a path marker is on this actor (markerVisible, refreshed by
	// followTargets every tick) or once followTargets has moved it out of state 1 this tick.
	private boolean isBusy()
	{
		return markerVisible || state != 1;
	}

   private void setState3(int inState) {
      // Type 6 states: 0 chooses a destination, 1 walks, 2 is tapped, 3 turns to a target, 4 works
      // on it, 5 lets it go, 6 parks.
      state = inState;
      switch (inState) {
         case 0:
            stats[5] = 0;
            bodySprite.playing = false;
            int nx = 0;
            int ny = 0;
            int dir = 0;
            int attempts;
            // Between 2 and 19 attempts; each one overwrites the choice, and the loop ends early
            // when one falls outside the bounds.
            if ((attempts = World.random.nextInt(20)) < 2) {
               attempts = 2;
            }
            if (World.flags == null || !World.flags[5]) { /*randomly choose path*/
               for (int attempt = attempts - 1; attempt >= 0; attempt--) {
                  /*random path vs template path*/
                  if (stats[14] != 1) {
                     dir = World.random.nextInt(4);
                     /*try to avoid going to the immediately previous direction*/
                     if (attempt == 0 && dir == Math.abs(stats[4] - 2) && World.random.nextInt(4048) > 512) {
                        if (stats[4] % 2 == 0) {
                           if (World.random.nextInt(1024) < 512) {
                              dir = 3;
                           } else {
                              dir = 1;
                           }
                        } else {
                           if (World.random.nextInt(1024) < 512) {
                              dir = 0;
                           } else {
                              dir = 2;
                           }
                        }
                     }
                     // The distance is 1 to 3 tiles; at a bound the direction is forced inward and
                     // the distance grows to clear it.
                     int offset = 1 + World.random.nextInt(3);
                     if (posX <= World.minBound.x) {
                        offset += (Math.abs((World.minBound.x - posX) - offset * World.tileSize)) / World.tileSize + 1;
                        dir = 1;
                     } else if (posX >= World.maxBound.x) {
                        offset += (Math.abs((World.maxBound.x - posX) - offset * World.tileSize)) / World.tileSize + 1;
                        dir = 3;
                     } else if (posY <= World.minBound.y) {
                        offset += (Math.abs((World.minBound.y - posY) - offset * World.tileSize)) / World.tileSize + 1;
                        dir = 2;
                     } else if (posY >= World.maxBound.y) {
                        offset += (Math.abs((World.maxBound.y - posY) - offset * World.tileSize)) / World.tileSize + 1;
                        dir = 0;
                     }
                     switch (dir) {
                        case 0:
                           nx = posX;
                           ny = posY - offset * World.tileSize;
                           break;
                        case 1:
                           nx = posX + offset * World.tileSize;
                           ny = posY;
                           break;
                        case 2:
                           nx = posX;
                           ny = posY + offset * World.tileSize;
                           break;
                        case 3:
                           nx = posX - offset * World.tileSize;
                           ny = posY;
                           break;
                     }
                     if (nx < World.minBound.x || nx > World.maxBound.x || ny < World.minBound.y || ny > World.maxBound.y) {
                        break;
                     }
                  } else {
                     // After a tap the actor walks the opposite way to the next tile edge from its
                     // start, less its half size.
                     dir = stats[4] + 2;
                     if (dir > 3) {
                        dir = dir % 4;
                     }
                     nx = stats[0];
                     ny = stats[1];
                     switch (dir) {
                        case 0:
                           ny = World.minBound.y + ((ny - World.minBound.y) / World.tileSize) * World.tileSize;
                           ny -= stats[18];
                           break;
                        case 1:
                           nx = World.mapOrigin.x + (((nx - World.mapOrigin.x) / World.tileSize) + 1) * World.tileSize;
                           nx -= stats[17];
                           break;
                        case 2:
                           ny = World.minBound.y + (((ny - World.minBound.y) / World.tileSize) + 1) * World.tileSize;
                           ny -= stats[18];
                           break;
                        case 3:
                           nx = World.mapOrigin.x + ((nx - World.mapOrigin.x) / World.tileSize) * World.tileSize;
                           nx -= stats[17];
                           break;
                     }
                     break;
                  }

               }
            } else {  /*next target is the last destination*/
               // Under flags[5] it heads for the nearest world edge; ties keep the earlier choice,
               // south first.
               posX = stats[2];
               posY = stats[3];
               int offset = 1 + World.random.nextInt(3);
               int nMinDiff = stats[3] - World.minBound.y;
               int sMinDiff = World.maxBound.y - stats[3];
               int wMinDiff = stats[2] - World.minBound.x;
               int eMinDiff = World.maxBound.x - stats[2];
               int minDiff = sMinDiff;
               nx = posX;
               ny = posY + offset * World.tileSize;
               dir = 2;
               if (nMinDiff < minDiff) {
                  nx = posX;
                  ny = posY - offset * World.tileSize;
                  dir = 0;
                  minDiff = nMinDiff;
               }
               if (wMinDiff < minDiff) {
                  nx = posX - offset * World.tileSize;
                  ny = posY;
                  dir = 3;
                  minDiff = wMinDiff;
               }
               if (eMinDiff < minDiff) {
                  nx = posX + offset * World.tileSize;
                  ny = posY;
                  dir = 1;
               }
            }

            /*turn towards the new destination*/
            rotateTo(dir);

            int destx = nx;
            int desty = ny;
            int origx = posX;
            int origy = posY;
            int dist;
            // stats[0], [1] hold the start, stats[2], [3] the destination, stats[6], [7] the (dy,
            // -dx) direction and stats[8], [9] the fixed-point position; stats[14] clears the
            // walk-back flag.
            stats[0] = origx;
            stats[1] = origy;
            stats[6] = desty - origy;
            stats[7] = origx - destx;
            /*direction vector normalized in 10-bit fixed point*/
            dist = Point.sqrt((stats[6] * stats[6]) + (stats[7] * stats[7]) << 10);
            if (dist == 0) {
               dist = 1;
            }
            stats[6] = Point.div(stats[6] << 10, dist);
            stats[7] = Point.div(stats[7] << 10, dist);
            stats[2] = destx;
            stats[3] = desty;
            stats[8] = origx << 10;
            stats[9] = origy << 10;
            stats[14] = 0;
            break;
         case 1:
            // Walking plays the direction's animation and re-places the polygons.
            setFacing(stats[4]);
            stats[5] = 0;
            bodySprite.playing = true;
            break;
         case 2:
            // stats[14] makes the next idle walk back.
            stats[14] = 1;
            stats[5] = 0;
            bodySprite.playing = false;
            setAimMarker(aimPoint, false);
            World.playSound(19, 0);
            break;
         case 3:
            stats[5] = 0;
            bodySprite.playing = false;
            // The direction comes from which side the target centre lies, x first; stats[4] is
            // restored after setFacing so rotateTo still sees a change and plays the turn.
            int prevDir = stats[4];
            int currentx = posX;
            int currenty = posY;
            int targetx = target.posX + (target.width >> 1);
            int targety = target.posY + (target.height >> 1);
            if (currentx - targetx < 0) {
               dir = 1;
            } else if (currentx - targetx > 0) {
               dir = 3;
            } else if (currenty - targety < 0) {
               dir = 2;
            } else {
               dir = 0;
            }
            setFacing(dir);
            stats[4] = prevDir;
            rotateTo(dir);
            break;
         case 4:
            stats[5] = 0;
            if (target != null) {
               // While working, the target's removal multiplier stats[56] is saved in stats[16]
               // and replaced by elapsedTime / 5000, so 20000 gives 4; state 5 restores it.
               stats[16] = target.stats[56];
               target.stats[56] = World.elapsedTime / 5000;
               headSprite.visible = true;
               headSprite.playing = true;
               World.playSound(20, -1);
            } else {
               setState3(0);
            }
            break;
         case 5:
            stats[5] = 0;
            target.stats[56] = stats[16];
            target = null;
            headSprite.visible = false;
            headSprite.playing = false;
            GameScreen.soundPlayer.play(20);
            break;
      }
   }

   private void followTargets() {
      /*DETERMINE STATUS */
      int handoffs = 0;
      // A new stamp marks everything this actor touches now.
      advanceCounter();
      for (int i = World.actors.length - 1; i >= 0; i--) {
         Actor a = World.actors[i];
         if (a.state != 2 && a.state != 3) {
            continue;
         }
         // Each focused or released path not in the middle of its own scan (stats[91]) is checked
         // against this actor's polygon, first by corners, then point by point with half the path
         // width; the 35840 action is skipped.
         if (World.paths[a.stats[7]].ready && a.stats[91] != 1) {
            if (a.stats[0] == 35840 && a.stats[84] == 1) {
               continue;
            }
            Point[] corners = World.paths[a.stats[7]].getCorners();
            if (Point.overlapsPolygons(bounds[frameBase], corners, aimPoint) || Point.polygonsTouch(bounds[frameBase], corners) || Point.polygonsTouch(corners, bounds[frameBase])) {
               Queue slotQueue = World.slotQueues[a.stats[7]];
               PointList points = World.paths[a.stats[7]].points;
               int side = a.stats[25] >> 1;
               for (int j = points.cursor - 1; j >= 0; j--) {
                  if (Point.overlapsPolygon(bounds[frameBase], points.items[j], side, aimPoint)) {
                     // A released path hitting the actor is activated and the actor is tapped.
                     if (a.state == 3) {
                        a.activate(false);
                        setState3(2);
                        break;
                     }
                     // A focused path takes the actor into its slot queue and releases its group;
                     // the stamp is set one past the owner's, the value the owner's next
                     // advanceCounter produces.
                     if (!slotQueue.contains(this)) {
                        slotQueue.add(this);
                     }
                     a.releaseGroup(false);
                     chainCount = a.chainCount + 1;
                     this.setAimMarker(aimPoint, true);
                     handoffs++;
                     break;
                  }
               }
            }
         }
      }

      /*check all actors that intersect with a specific region and push them
       * to the region's queue*/
      Queue busyQueue = World.busyQueues[stats[23]];
      Constants.startPathSearch(this, bounds[frameBase], false);
      Actor a;
      while ((a = Constants.nextObject()) != null) {
         // Shapes under the actor show and join the busy queue; empty fruit are registered with
         // World.
         if (a.actionType == 4) {
            a.visible = true;
            a.chainCount = chainCount;
            if (!busyQueue.contains(a)) {
               busyQueue.add(a);
            }
         } else if (a.actionType == FRUIT) {
            if (a.stats[48] == 0) {
               World.registerActor(a);
               a.chainCount = chainCount;
            }
         }
      }
      busyQueue.reset();
      // Entries not touched in this pass are hidden or released and dropped.
      while ((a = busyQueue.next()) != null) {
         if (a.chainCount != chainCount) {
            if (a.actionType == 4) {
               a.visible = false;
            } else if (a.actionType == FRUIT) {
               if (!a.activated && a.stats[48] == 0) {
                  World.releaseActor(a);
               }
            }
            busyQueue.removeCurrent();
         }
      }
      busyQueue.reset();
      // When no path touched the actor its marker is hidden.
      if (handoffs == 0) {
         setAimMarker(aimPoint, false);
      }
   }

   /*Sets the orientation, the matching body animation and moves the
    * bounding rectangles to the current position
    */
   private void setFacing(int dir) {
      stats[4] = dir;
      switch (dir) {
         case 0:
            // Directions 0, 1, 2 and 3 use animations facing + 4, + 2, + 0 and + 1.
            initSprite(bodySprite, facing + 4, 0, false, true, false);
            frameBase = 0;
            // Each polygon is first moved so its first point sits at the origin and then to the
            // position plus its stored offset, so repeated calls do not drift.
            Point.shift(bounds[frameBase], -bounds[frameBase][0].x, -bounds[frameBase][0].y, 1);
            Point.shift(bounds[frameBase], posX + stats[10], posY + stats[11], 1);
            break;
         case 1:
            initSprite(bodySprite, facing + 2, 0, false, true, false);
            frameBase = 1;
            Point.shift(bounds[frameBase], -bounds[frameBase][0].x, -bounds[frameBase][0].y, 1);
            Point.shift(bounds[frameBase], posX + stats[12], posY + stats[13], 1);
            break;
         case 2:
            initSprite(bodySprite, facing, 0, false, true, false);
            frameBase = 0;
            Point.shift(bounds[frameBase], -bounds[frameBase][0].x, -bounds[frameBase][0].y, 1);
            Point.shift(bounds[frameBase], posX + stats[10], posY + stats[11], 1);
            break;
         case 3:
            initSprite(bodySprite, facing + 1, 0, false, true, false);
            frameBase = 1;
            Point.shift(bounds[frameBase], -bounds[frameBase][0].x, -bounds[frameBase][0].y, 1);
            Point.shift(bounds[frameBase], posX + stats[12], posY + stats[13], 1);
            break;
      }
      Point.shift(bounds[2], -bounds[2][0].x, -bounds[2][0].y, 1);
      Point.shift(bounds[2], posX + stats[25], posY + stats[26], 1);
   }

   /*Prepares the turning animation towards the given orientation
    */
   private void rotateTo(int dir) {
      // An unchanged direction returns early, except in state 3 when boundary is not 4, where the
      // head sprite is still set up below.
      if (dir == stats[4] && (boundary == 4 || state != 3)) {
         return;
      }
      // The turn animation facing + 3 is split into quarters: direction 0 at frame 0, 3 at one
      // quarter, 2 at half and 1 at three quarters, with starts one frame early; 16 frames from 1
      // to 2 run from frame 11 to 8.
      int origFacing = stats[4];
      int frameCount;
      int quarter = (frameCount = AnimatedSprite.getFrameCount(facing + 3)) / 4;
      if (dir != stats[4]) {
         initSprite(bodySprite, facing + 3, 0, true, true, true);
      }
      int startFrame = 0;
      int endFrame = 0;
      if (dir != stats[4]) {
         switch (origFacing) {
            case 0:
               startFrame = 0;
               break;
            case 1:
               startFrame = quarter * 3 - 1;
               break;
            case 2:
               startFrame = (quarter << 1) - 1;
               break;
            case 3:
               startFrame = quarter - 1;
               break;
         }
         switch (dir) {
            case 0:
               endFrame = 0;
               break;
            case 1:
               endFrame = quarter * 3;
               break;
            case 2:
               endFrame = quarter << 1;
               break;
            case 3:
               endFrame = quarter;
               break;
         }
      }

      // Boundary 2 actors turning to a target show a head sprite per direction at the matching
      // polygon edge.
      if (boundary == 2 && state == 3) {
         switch (dir) {
            case 0:
               initSprite(headSprite, 13320, 0, false, false, false);
               stats[19] = bounds[0][3].x + ((bounds[0][2].x - bounds[0][3].x) >> 1);
               stats[20] = bounds[0][0].y;
               break;
            case 1:
               initSprite(headSprite, 13319, 0, false, false, false);
               stats[20] = bounds[1][0].y + ((bounds[1][3].y - bounds[1][0].y) >> 1);
               stats[19] = bounds[1][1].x;
               break;
            case 2:
               initSprite(headSprite, 13317, 0, false, false, false);
               stats[19] = bounds[0][3].x + ((bounds[0][2].x - bounds[0][3].x) >> 1);
               stats[20] = bounds[0][1].y;
               break;
            case 3:
               initSprite(headSprite, 13318, 0, false, false, false);
               stats[20] = bounds[1][0].y + ((bounds[1][3].y - bounds[1][0].y) >> 1);
               stats[19] = bounds[1][0].x;
               break;
         }
      }
      if (dir != stats[4]) {
         bodySprite.setRange(startFrame, endFrame);
         stats[4] = dir;
            /*Set animation to play backwards or not*/
         if ((origFacing % 2 != 0 || dir % 2 != 0) && (origFacing % 2 == 0 || dir % 2 == 0)) {
            if (endFrame == 0) {
               if (startFrame >= frameCount >> 1) {
                  bodySprite.setReverse(false);
               } else {
                  bodySprite.setReverse(true);
               }
            } else if (startFrame == 0) {
               if (endFrame >= frameCount >> 1) {
                  bodySprite.setReverse(true);
               } else {
                  bodySprite.setReverse(false);
               }
            } else if (endFrame < startFrame) {
               bodySprite.setReverse(true);
            } else {
               bodySprite.setReverse(false);
            }
         } else {
            if (World.random.nextInt(500) > 250) {
               bodySprite.setReverse(false);
            } else {
               bodySprite.setReverse(true);
            }
         }
      }
   }

   /**
    * External trigger: type 6 picks a new route and type 7 frees its target and hunts; both then
    * play effect 7 at the tile centre or the position, and any other type plays it at (0, 0).
    */
   public final void handleAction() {
      int effectX;
      int effectY;
      effectY = 0;
      effectX = 0;
      switch (actionType) {
         case 6:
            setState3(0);
            effectX = posX + (World.tileSize >> 1);
            effectY = posY + (World.tileSize >> 1);
            break;
         case 7:
            effectX = posX;
            effectY = posY;
            if (target != null) {
               target.stats[55] = 0;
            }
            enterState(1);
            break;
      }
      World.spawnEffect(effects, 7, effectX, effectY, 0);
      effects.start();
   }


   private void tick() {
      // Type 7 update; stats[7] is the state timer, 40 per update.
      switch (state) {
         case 0:
            stats[7] += 40;
            // Wanders for 3000 units, then hunts.
            if (stats[7] > 3000) { /*until pause time is exceeded*/
               enterState(1);
               break;
            }
            /*Random direction movement*/
            int stepX = 4 * Point.cos(stats[6]);
            int stepY = -4 * Point.sin(stats[6]);
            if (stats[13] == 0) {
               // Turns in runs: a random length in -9..9 (magnitude 1 doubled to 2) turns
               // stats[11] per update one way or the other, and a step toward a nearby bound
               // replaces the turn with a fixed value.
               stats[13] = World.randomRange(-9, 9);
               if (Math.abs(stats[13]) < 2) {
                  stats[13] <<= 1;
               }
            }
            int turn;
            if (stats[13] > 0) {
               stats[13]--;
               turn = stats[11];
            } else {
               stats[13]++;
               turn = -stats[11];
            }

            if (posX > World.maxBound.x - World.tileSize && stepX > 0 || posX < World.minBound.x + World.tileSize && stepX < 0 || posY > World.maxBound.y - World.tileSize && stepY > 0 || posY < World.minBound.y + World.tileSize && stepY < 0) {
               turn = Point.mul(3 * Point.speedScale, Point.turnBias) >> 10;
            }
            // The heading is reset to 0 before it can grow without bound.
            if (stats[6] > 99999999) {
               stats[6] = 0;
            }
            stats[6] += turn;
            stats[8] += stepX;
            stats[9] += stepY;
            // setDepth picks the sprite from the step distance before the position updates.
            setDepth(posX, posY, stats[8] >> 10, stats[9] >> 10);
            posX = stats[8] >> 10;
            posY = stats[9] >> 10;
            break;

         case 1:
            // Hunting: stats[8], [9] hold plain pixels here (initMovement), so they are shifted
            // back to fixed point before wandering resumes; a lost, taken, eaten, dead or empty
            // target ends the hunt.
            if (target == null && (World.flags == null || !World.flags[5])) {
               stats[8] <<= 10;
               stats[9] <<= 10;
               enterState(0);
            } else {
               if (target != null && (target.state == 2 || target.stats[2] == 1 || target.state == 7 || target.isDead() || target.stats[48] == 0)) {
                  stats[8] <<= 10;
                  stats[9] <<= 10;
                  enterState(0);
               } else {
                  // Moves 10 per update; arrival starts hovering.
                  if (!clampAlongLine(10, 0, 1, 2, 3, 8, 9, 4, 5, 7)) {
                     stats[8] <<= 10;
                     stats[9] <<= 10;
                     enterState(2);
                  } else {
                     posX = stats[8];
                     posY = stats[9];
                  }
               }
            }
            break;

         case 2:
            stats[7] += 40;
            if (World.flags != null && World.flags[5]) {
               break;
            }
            // Hovering ends after 8000 units or when tapped within its half-size box, freeing the
            // target.
            if (stats[7] > 8000 || (Input.firePressed || Input.okPressed) && World.player.posX > posX - width && World.player.posX < posX + width && World.player.posY > posY - height && World.player.posY < posY + height) {
               if (target != null) {
                  target.stats[55] = 0;
               }
               if (Input.firePressed || Input.okPressed) {
                  World.pulse(1, 10);
               }
               World.playSound(19, 0);
               enterState(0);
            }
            /*If it is target and no longer tracking*/
            if (target != null && (target.stats[55] == 0 || target.state == 4 || target.state == 8)) {
               enterState(0);
            }
            break;
      }
      effects.update();
   }

   private void enterState(int inState) {
      state = inState;
      stats[7] = 0;
      switch (state) {
         case 0:
            // Wandering clears the target's tracking flag stats[55], which updateFocused reads.
            if (target != null) {
               target.stats[55] = 0;
            }
            target = null;
            stats[6] = 180;
            stats[13] = 0;
            break;
         case 1:
            if (World.flags != null && World.flags[5]) {
               initMovement(posX, posY, -50, -50);
               setDepth(posX, posY, -50, -50);
            } else {
               // Hunting takes World.findActor's result unless it is the current target and flies
               // a quarter tile into it, with stats[12] the hover height above its centre; under
               // flags[5] it flies to (-50, -50).
               Actor found = World.findActor();
               if (found != null && found != target) {
                  target = found;
                  int offset = World.tileSize >> 2;
                  initMovement(posX, posY, found.posX + offset, found.posY + offset);
                  setDepth(posX, posY, found.posX + offset, found.posY + offset);
                  stats[12] = (found.height >> 1) - offset;
               } else {
                  target = null;
                  enterState(0);
               }
            }
            break;
         case 2:
            if (World.flags == null || !World.flags[5]) {
               // Hovering marks the target as tracked.
               target.stats[55] = 1;
            }
            break;
      }
   }

   /**
    * Straight move as in setTarget: start stats[0], [1], normalised (dy, -dx) in stats[4], [5],
    * end stats[2], [3], current stats[8], [9] in plain pixels.
    */
   private void initMovement(int fromX, int fromY, int toX, int toY) {
      stats[0] = fromX;
      stats[1] = fromY;
      stats[4] = toY - fromY;
      stats[5] = fromX - toX;
      int len = Point.sqrt(stats[4] * stats[4] + stats[5] * stats[5] << 10);
      if (len == 0) {
         len = 1;
      }
      stats[4] = Point.div(stats[4] << 10, len);
      stats[5] = Point.div(stats[5] << 10, len);
      stats[2] = toX;
      stats[3] = toY;
      stats[8] = fromX;
      stats[9] = fromY;
   }

   /**
    * Picks variant distance / stats[11], at most stats[10] - 1; a distance of 100 at 45 gives 7168
    * + 2.
    */
   private void setDepth(int fromX, int fromY, int toX, int toY) {
      int distance;
      if ((distance = Point.distance(fromX, fromY, toX, toY) / stats[11]) >= stats[10]) {
         distance = stats[10] - 1;
      }
      bodySprite.animIndex = distance + 7168;
   }

    /**
     * Starts from the microedition.platform property and, for large plain, medium bold and small
     * plain system fonts, appends the width of the string so far, the height and the baseline; the
     * hash of the result, or of "error" on any exception, is returned as a string.
     */
    public static String getPlatformId()
    {
        String strMIDPVersion;

        try
        {
          String deviceId = System.getProperty("microedition.platform");
          strMIDPVersion = (deviceId != null) ? deviceId : "";
          int[] fontSizes = { Font.SIZE_LARGE, Font.SIZE_MEDIUM, Font.SIZE_SMALL };
          for (int iSizeRef = 0; iSizeRef < fontSizes.length; iSizeRef++)
          {
              Font font = Font.getFont(Font.FACE_SYSTEM,
                      (iSizeRef == 1) ? Font.STYLE_BOLD : Font.STYLE_PLAIN,
                          fontSizes[iSizeRef]);
              if (font == null) continue;

              int w = font.stringWidth(strMIDPVersion);
              String h = new Integer(font.getHeight()).toString();
              String b = new Integer(font.getBaselinePosition()).toString();
              strMIDPVersion += String.valueOf(w) + h + b;
          }
        }
        catch (Exception ex)
        {
          strMIDPVersion = "error";
        }
        return "" + Buffers.hash(strMIDPVersion);
    }

    /**
     * Returns the second-to-last path segment of the app property named by jarUrlKey when it
     * starts with the stored prefix, so .../a/b/game.jar gives b; otherwise, or on any exception
     * such as a missing property, the empty string.
     */
    public static String getResourcePath(){
        String base = "";
        String prefix = new String(ToastMessage.httpUrlPrefix);
        try{
            String url = ((MIDlet)Main.instance).getAppProperty(new String(ToastMessage.jarUrlKey));
            if(url.startsWith(prefix)){
                int last = url.lastIndexOf('/');
                base = url.substring(url.lastIndexOf('/', last - 1)+1, last);
            }
        }
        catch (Exception e) {}
        return base;
    }

    static {
        bonusPending = false;
    }
}
