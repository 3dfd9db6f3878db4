import javax.microedition.lcdui.Graphics;

/**
 * One class serves every kind of actor; actionType picks the branch taken in initState and
 * paintState, so each type keeps its own meaning for the stats slots.
 */
public final class Actor implements GameConstants {
    public static int[] costTable;

    public static short[][][] mapTiles;

    public  static int[][] cellTable;

    public static int instanceCount;
    public int actionType;
    public int facing;
    public int posX, posY;
    public int width, height, depth;

    public int state;

    private int boundary;

    public Actor target;

    public int id;

    public AnimatedSprite bodySprite, headSprite;

    private AnimatedSprite backdrop, attackSprite;

    private AnimatedSprite bodySprite2;

    private boolean markerVisible;
    private Point aimPoint;

    public int[] stats;

    public boolean visible;

    public boolean active;
    public Point[][] bounds;

    public byte[] rawData;

    public int chainCount;

    public int frameBase;

    public ParticleSystem effects;

    public boolean activated;

    /**
     * Computed once, when the class is first loaded, from the Screen.width of that moment: a
     * quarter of the width minus 20, so a 240-pixel screen gives 40. A later change of
     * Screen.width does not update it.
     */
    private static int bottomMargin = ( Screen.width >> 2 ) - 20;

    private static boolean bonusPending;

    /**
     * The action type comes from the sprite id (facing) and the boundary kind. With facing -1 only
     * boundary 5 or 11 sets a type; any other boundary leaves actionType at 0, which neither
     * initState nor paintState handles.
     */
    public Actor( int facing, int posX, int posY, int width, int height, int depth, int boundary )
    {
        // The action type is derived from the sprite id and the boundary kind
        if ( facing == -1 ) {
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
            // With no boundary (-1), two specific sprite ids map to types 1 and 10 and every other
            // id maps to type 3.
            if ( facing == 37888 ) {
                this.actionType = 1;
            } else if ( facing == 1034 ) {
                this.actionType = 10;
            } else {
                this.actionType = 3;
            }
        } else {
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
        // Ids step by 10, so any two actors' ids differ by a multiple of 10; this actor takes the
        // counter's value from before the increment.
        this.id = instanceCount;
        instanceCount += 10;
        this.aimPoint = new Point();
        this.attackSprite = new AnimatedSprite( 1025 );
        // Type 6 actors are visible from construction, before initState runs.
        if ( this.actionType == 6 )
        {
            this.visible = true;
        }
    }

    /**
     * Allocates the stats array for each type, except type 1, which uses the stats array it
     * already has. Its length fixes which slots the painting code may index, so a new slot in a
     * branch needs a larger array there.
     */
    public final void initState() {
        switch (this.actionType) {
            case 1: {
                this.effects = new ParticleSystem();
                this.effects.levelConfig = this;
                this.effects.setTimeLimit( -1 );
                this.effects.loadFrames();
                this.bodySprite = new AnimatedSprite( 0 );
                this.headSprite = new AnimatedSprite( 0 );
                this.backdrop = new AnimatedSprite( 29699 );
                initSprite( this.backdrop, 29699, this.depth, false, true, true );
                this.backdrop.setAnchor( 16, 4 );
                this.stats[92] = 0;
                if ( this.stats[0] != 31744 && this.stats[0] != 34816 ) {
                    this.stats[79] = 7;
                } else {
                    this.stats[79] = 5;
                }
                this.stats[93] = World.findSlot( this.id, 0 );
                this.stats[7] = this.stats[93];
                this.stats[18] = AnimatedSprite.findPaletteIndex( 38, this.depth );
                // Half the frame width minus one. A 40-pixel frame gives 19, while slot 44 gets
                // the plain half, 20.
                this.stats[16] = ( AnimatedSprite.getFrameWidth( 38937, 0 ) >> 1 ) - 1;
                this.stats[17] = AnimatedSprite.getFrameHeight( 38937, 0 ) / 3;
                this.stats[44] = AnimatedSprite.getFrameWidth( 38937, 0 ) >> 1;
                this.stats[20] = AnimatedSprite.getFrameCount( 38937 );
                this.stats[51] = AnimatedSprite.getFrameCount( 38936 );
                this.stats[26] = World.metrics[1];
                this.stats[25] = this.stats[26];
                // Slot 25 keeps the full metric and slot 26 keeps two thirds of it. A metric of 30
                // leaves 30 in slot 25 and 20 in slot 26.
                this.stats[26] -= this.stats[26] / 3;
                this.stats[27] = World.metrics[4];
                // Slot 26 plus half of slot 27. With 20 and 12 this gives 26, and slot 41 gets 6.
                this.stats[42] = this.stats[26] + ( this.stats[27] >> 1 );
                this.stats[41] = this.stats[27] >> 1;
                this.stats[30] = 0;
                this.stats[40] = this.target.width >> 1;
                // Degrees per animation frame, so 12 frames give 30. A frame count of zero throws
                // ArithmeticException here.
                this.stats[50] = 360 / this.stats[20];
                this.stats[5] = World.slotValues[this.stats[7]];
                this.stats[65] = -1;
                this.stats[76] = -1;
                this.stats[96] = 0;
                applyFacing( this.depth );
                snapToPartner();
                setState( 0 );
                loadPolygons( this.boundary, false, null );
                Point center = new Point();
                Point.intersect( World.pathPoints[0][0], World.pathPoints[0][2], World.pathPoints[0][1], World.pathPoints[0][3], center );
                // Shifts each point of the first path, in place, by the intersection computed
                // above. The World array is shared, so every later reader sees the shifted points.
                for ( int i = World.pathPoints[0].length - 1; i >= 0; --i ) {
                    World.pathPoints[0][i].x -= center.x;
                    World.pathPoints[0][i].y -= center.x;
                }
                // The intersection is kept in slots 94 and 95 so the shifted path can be related
                // back to its first position.
                this.stats[94] = center.x;
                this.stats[95] = center.y;
                if ( isAlive() ) {
                    initSprite( this.bodySprite2, 2048, this.stats[1], false, true, true );
                }
            } break;
            case 2: {
                this.stats = new int[3];
                this.state = 1;
                this.backdrop = new AnimatedSprite( 29698 );
                this.backdrop.setAnchor( 16, 4 );
                // Slots 1 and 2 hold the centre of the actor's rectangle. The backdrop is drawn
                // there on layer 2.
                this.stats[1] = this.posX + ( this.width >> 1 );
                this.stats[2] = this.posY + ( this.height >> 1 );
                this.frameBase = 0;
                loadPolygons( this.boundary, true, null );
                Constants.register( this );
                Actor self = this;
                // Links this actor both ways with the actor at the same position found last in
                // World.actors. The loop stops at the first match, so at most one actor is linked.
                for ( int i = World.actors.length - 1; i >= 0; --i ) {
                    if ( self.posX == World.actors[i].posX && self.posY == World.actors[i].posY ) {
                        World.actors[i].target = self;
                        self.target = World.actors[i];
                        break;
                    }
                }
                // Before the world has finished loading, the actor is only marked activated
                // instead of being added.
                if ( World.loaded ) {
                    World.addActor( this );
                } else {
                    this.activated = true;
                }
                this.active = true;
            } break;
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
                // The bottom edge of the actor, less half the height of frame 1109.
                this.stats[58] = this.posY + this.height - ( AnimatedSprite.getFrameHeight( 1109, 0 ) >> 1 );
                this.stats[49] = AnimatedSprite.getFrameWidth( 1040, 0 ) >> 1;
                this.stats[50] = AnimatedSprite.getFrameHeight( 1040, 0 ) >> 1;
                this.stats[51] = AnimatedSprite.getFrameCount( 1040 );
                this.stats[6] = this.stats[3];
                this.stats[7] = this.stats[4];
                this.stats[21] = World.currentTick();
                this.stats[27] = 1109;
                loadPolygons( 6, true, World.defaultFrames );
                this.effects = new ParticleSystem();
                this.stats[56] = 1;
                this.stats[57] = AnimatedSprite.getFrameCount( this.stats[27] );
                this.active = false;
                // Boundary 6 actors load their text and enter mode 1 instead of being added to the
                // world. Both paths are still registered below.
                if ( this.boundary == 6 ) {
                    loadData( World.textFor( this.facing ) );
                    setMode( 1 );
                } else {
                    World.addActor( this );
                }
                Constants.register( this );
                this.visible = true;
            } break;
            case 4: {
                this.visible = false;
                this.stats = new int[1];
                this.frameBase = 0;
                loadPolygons( this.boundary, true, null );
                Constants.register( this );
                this.activated = true;
                this.active = true;
            } break;
            case 5: {
                this.bodySprite = new AnimatedSprite( 1033 );
                this.stats = new int[8];
                this.state = 0;
                this.effects = new ParticleSystem();
            } break;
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
                // The chained assignment stores half the frame size in slots 17 and 18 and moves
                // the position from the centre to the top-left. A 40-pixel-wide frame at x 100
                // gives slot 17 = 20 and posX = 80.
                this.posX -= this.stats[17] = AnimatedSprite.getFrameWidth( this.facing, 0 ) >> 1;
                this.posY -= this.stats[18] = AnimatedSprite.getFrameHeight( this.facing, 0 ) >> 1;
                loadPolygons( 4, true, new int[]{9216, 9217, 9218} );
                // These offsets are relative to the moved position, so they rely on the moves
                // above. They also need loadPolygons to have filled at least three bounds.
                this.stats[10] = this.bounds[0][0].x - this.posX;
                this.stats[11] = this.bounds[0][0].y - this.posY;
                this.stats[12] = this.bounds[1][0].x - this.posX;
                this.stats[13] = this.bounds[1][0].y - this.posY;
                this.stats[25] = this.bounds[2][0].x - this.posX;
                this.stats[26] = this.bounds[2][0].y - this.posY;
                this.stats[21] = AnimatedSprite.getFrameWidth( this.facing + 2, 0 );
                this.stats[22] = AnimatedSprite.getFrameHeight( this.facing, 0 );
                setState3( 0 );
                this.stats[24] = 1;
                this.visible = true;
            } break;
            case 7: {
                this.stats = new int[14];
                this.effects = new ParticleSystem();
                // Position is held in fixed point with 10 fractional bits, so x 5 becomes 5120.
                this.stats[8] = this.posX << 10;
                this.stats[9] = this.posY << 10;
                this.stats[10] = AnimatedSprite.cellData[7].length;
                // Degrees per cell, so 12 cells give 30.
                this.stats[11] = 360 / this.stats[10];
                this.bodySprite = new AnimatedSprite( 7168 );
                // For this type, width and height are overwritten with half the frame size rather
                // than the full size.
                this.width = AnimatedSprite.getFrameWidth( 7168, 0 ) >> 1;
                this.height = AnimatedSprite.getFrameHeight( 7168, 0 ) >> 1;
                enterState( 0 );
            } break;
            case 10: {
                this.stats = new int[3];
                this.visible = true;
                this.posX = 0;
                this.posY = 0;
                this.stats[2] = 0;
                this.state = 1;
            } break;
            case 11: {
                this.stats = new int[14];
                // Slots 2 through 6 start at -1.
                for ( int i = 6; i >= 2; --i ) {
                    this.stats[i] = -1;
                }
                this.stats[7] = AnimatedSprite.getFrameCount( 1026 );
                this.stats[11] = AnimatedSprite.getFrameWidth( 1026, 0 );
                this.stats[8] = 0;
                // When the actor is taller than the frame, the frame is centred vertically in it.
                // Otherwise the frame is placed against the bottom of the screen.
                if ( this.height > AnimatedSprite.getFrameHeight( 1026, 0 ) ) {
                    this.stats[10] = this.posY + ( this.height >> 1 ) - ( AnimatedSprite.getFrameHeight( 1026, 0 ) >> 1 );
                } else {
                    this.stats[10] = Screen.height - AnimatedSprite.getFrameHeight( 1026, 0 );
                }
                this.stats[12] = AnimatedSprite.cellPalettes[1][3][0];
                this.visible = true;
            }
            default: {
            }
        }
    }

    public final void paintState(Graphics graphics, int layer) {
        switch (this.actionType) {
            case 1: {
                if ( this.stats[46] == 1 ) {
                    this.backdrop.draw( graphics, this.stats[2], this.stats[3] );
                } else if ( this.stats[45] == 1 ) {
                    this.backdrop.draw( graphics, this.stats[2], this.stats[3] - AnimatedSprite.getFrameHeight( 38937, 0 ) );
                }
                switch ( this.state ) {
                    case 0:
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
                        if ( this.stats[12] != 0 && !this.bodySprite.playing ) {
                            AnimatedSprite.drawFrame( graphics, this.stats[8], this.stats[9], 38937, this.stats[15], this.stats[19], 16, 4 );
                            AnimatedSprite.drawFrame( graphics, this.stats[8], this.stats[9], this.stats[0] + 25, this.stats[15], 0, 16, 4 );
                            break;
                        }
                        this.headSprite.draw( graphics, this.stats[8] + this.stats[21], this.stats[9] );
                        this.bodySprite.draw( graphics, this.stats[8] + this.stats[21], this.stats[9] );
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 8:
                        if ( !this.activated ) {
                            paintFigure( graphics );
                            break;
                        }
                        // The back buffer gets only the route markers and follower frames. The
                        // figure itself is drawn when painting to other targets.
                        if ( graphics == World.bufferGraphics ) {
                            if ( World.routes[this.stats[7]].active ) {
                                PointList points = World.routes[this.stats[7]].points;
                                for ( int i = points.size() - 1; i >= 0; --i ) {
                                    Point point = points.items[i];
                                    AnimatedSprite.drawFrame( graphics, point.x, point.y, this.stats[43], 0, 0, 1, 2 );
                                }
                                if ( this.state == 3 ) {
                                    ActorIterator followers = World.followers[this.stats[7]];
                                    followers.reset();
                                    // the first entry is skipped
                                    followers.next();
                                    Actor follower;
                                    while ( ( follower = followers.next() ) != null ) {
                                        AnimatedSprite.drawFrame( graphics, follower.stats[16] - follower.stats[22], follower.stats[17] - follower.stats[23],
                                                follower.facing, 2, 0, 16, 4 );
                                    }
                                }
                            }
                            break;
                        }
                        if ( World.routes[this.stats[7]].active ) {
                            PointList points = World.routes[this.stats[7]].points;
                            if ( this.stats[54] == 1 ) {
                                paintUnderlay( graphics );
                            }
                            if ( this.state == 3 ) {
                                int frame;
                                // Uses two frames before slot 43, but never below the minimum
                                // frame of this slot.
                                if ( ( frame = this.stats[43] - 2 ) < World.minFrames[this.stats[93]] ) {
                                    frame = World.minFrames[this.stats[93]];
                                }
                                int count = points.size();
                                for ( int i = 0; i < this.stats[92]; i++ ) {
                                    // An index past the current end of the route draws nothing,
                                    // and that entry's timer is reset to 3100.
                                    if ( World.pointIndices[this.stats[7]][i] < count ) {
                                        if ( World.pointFlags[this.stats[7]][i] ) {
                                            Point point = points.items[World.pointIndices[this.stats[7]][i]];
                                            AnimatedSprite.drawFrame( graphics, point.x, point.y, frame, 0, 0, 1, 2 );
                                        }
                                    } else {
                                        World.pointTimers[this.stats[7]][i] = 3100;
                                    }
                                }
                            }
                            // When slot 54 is 0, the secondary sprite is drawn at the first route
                            // point, under the overlay.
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
                        this.bodySprite.draw( graphics, this.stats[2] - ( AnimatedSprite.getFrameWidth( this.bodySprite.spriteId, 0 ) >> 1 ),
                                this.stats[3] - ( AnimatedSprite.getFrameHeight( this.bodySprite.spriteId, 0 ) >> 2 ) - 1 );
                        break;
                    default:
                        break;
                }
            } break;
            case 2: {
                switch ( layer ) {
                    case 0:
                        AnimatedSprite.drawFrame( graphics, this.posX, this.posY + 2, this.facing, 0, this.depth, 16, 4 );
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
                    if ( this.visible && this.bodySprite != null ) {
                        this.bodySprite.draw( graphics, this.posX, this.posY );
                        // Returning here skips the plain frame drawn below, which serves only when
                        // the sprite is hidden or absent.
                        return;
                    }
                    AnimatedSprite.drawFrame( graphics, this.posX, this.posY, this.facing, 0, this.depth, 16, 4 );
                }
                break;
            case 5: {
                switch ( this.state ) {
                    case 1:
                        // Shifting right by 10 turns the fixed-point position back into pixels.
                        AnimatedSprite.drawFrame( graphics, ( this.posX >> 10 ) + this.stats[3], ( this.posY >> 10 ) + this.stats[4], this.facing, 3, 0, 4, 16 );
                        // A count is drawn only when it is above 1.
                        if ( this.stats[1] > 1 ) {
                            BitmapFont.drawString( graphics, 0, new StringBuffer().append( "" ).append( this.stats[1] ).toString(),
                                    ( this.posX >> 10 ) + this.stats[5], this.stats[6], 68 );
                        }
                        break;
                    case 2:
                        AnimatedSprite.drawFrame( graphics, ( this.posX >> 10 ) + this.stats[3], ( this.posY >> 10 ) + this.stats[4], 1033, World.blinkFrame, 0, 4,
                                16 );
                        if ( this.stats[0] > 1 ) {
                            BitmapFont.drawString( graphics, 0, new StringBuffer().append( "" ).append( this.stats[0] ).toString(),
                                    ( this.posX >> 10 ) + this.stats[5], this.stats[6], 68 );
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
                    // When world flag 5 is set, nothing is drawn, but a playing auto-advancing
                    // animation still moves on, so it stays in step for when drawing resumes.
                    if ( this.stats[24] == 1 && ( World.flags == null || !World.flags[5] ) ) {
                        if ( this.headSprite != null ) {
                            this.headSprite.draw( graphics, this.stats[19], this.stats[20] );
                        }
                        this.bodySprite.draw( graphics, this.posX, this.posY );
                        if ( this.state == 2 ) {
                            this.bodySprite2.draw( graphics, this.posX + ( this.stats[21] >> 1 ), this.posY + ( this.stats[22] >> 1 ) );
                        }
                    } else if ( this.bodySprite.playing && this.bodySprite.autoAdvance ) {
                        this.bodySprite.advance();
                    }
                    // Particles are rendered even when the sprites are hidden.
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
                            // The vertical position comes from the target's slot 17, so a type 7
                            // actor in state 2 needs a target whose stats array has at least 18
                            // slots.
                            this.bodySprite.draw( graphics, this.posX, this.target.stats[17] - this.stats[12] );
                            break;
                        default:
                            break;
                    }
                }
                this.effects.render( graphics );
            } break;
            case 10:
                AnimatedSprite.drawFrame( graphics, this.posX, this.posY, this.facing, 0, this.depth, 16, 4 );
                break;
            case 11:
                paintLayers( graphics );
                break;
            default:
                break;
        }
    }

    public  final void paintMarker(Graphics graphics) {
        // The marker is drawn only while markerVisible is set, at aimPoint.
        if ( markerVisible ) {
            attackSprite.draw( graphics, aimPoint.x, aimPoint.y );
        }
    }

    static {
        bonusPending = false;
    }
}
