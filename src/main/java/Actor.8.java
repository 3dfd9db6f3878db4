import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

public final class Actor implements GameConstants {

   public static int[] costTable;
   public static short mapTiles[][][];
   public static int[][] cellTable;
   public static int instanceCount;

   public int actionType;
   /* base animation id of the body sprite */
   public int facing;
   public int x, y;
   public int width, height;
   public int zOrder;
   public int state;
   private int boundary;
   public Actor target;
   public AnimatedSprite bodySprite;
   public AnimatedSprite levelSprite;
   private AnimatedSprite shadowSprite;
   private Point touchPoint;
   public int[] baseStats;
   public boolean visible;
   public Point[][] boundsRects;
   public byte[] glowData;
   public int chainCount;
   public int spriteBaseId;
   public ParticleSystem effects;
   public boolean activated;

   private void setState3(int inState) {
      state = inState;
      switch (inState) {
         case 0:
            baseStats[5] = 0;
            bodySprite.playing = false;
            int nx = 0;
            int ny = 0;
            int dir = 0;
            int pathCount;
            // Between 2 and 19 path attempts; values 0 and 1 are raised to 2.
            if ((pathCount = World.random.nextInt(20)) < 2) {
               pathCount = 2;
            }
            if (World.flags == null || !World.flags[5]) { /*randomly choose path*/
               for (int path = pathCount - 1; path >= 0; path--) {
                  /*random path vs template path*/
                  if (baseStats[14] != 1) {
                     dir = World.random.nextInt(4);
                     /*try to avoid going to the immediately previous direction*/
                     if (path == 0 && dir == Math.abs(baseStats[4] - 2) && World.random.nextInt(4048) > 512) {
                        if (baseStats[4] % 2 == 0) {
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
                     int offset = 1 + World.random.nextInt(3);
                     // At or beyond an edge the direction is forced back inward and the step is
                     // lengthened by the overshoot in tiles plus one, so the destination lands
                     // inside the bounds.
                     if (x <= World.minBound.x) {
                        offset += (Math.abs((World.minBound.x - x) - offset * World.tileSize)) / World.tileSize + 1;
                        dir = 1;
                     } else if (x >= World.maxBound.x) {
                        offset += (Math.abs((World.maxBound.x - x) - offset * World.tileSize)) / World.tileSize + 1;
                        dir = 3;
                     } else if (y <= World.minBound.y) {
                        offset += (Math.abs((World.minBound.y - y) - offset * World.tileSize)) / World.tileSize + 1;
                        dir = 2;
                     } else if (y >= World.maxBound.y) {
                        offset += (Math.abs((World.maxBound.y - y) - offset * World.tileSize)) / World.tileSize + 1;
                        dir = 0;
                     }
                     switch (dir) {
                        case 0:
                           nx = x;
                           ny = y - offset * World.tileSize;
                           break;
                        case 1:
                           nx = x + offset * World.tileSize;
                           ny = y;
                           break;
                        case 2:
                           nx = x;
                           ny = y + offset * World.tileSize;
                           break;
                        case 3:
                           nx = x - offset * World.tileSize;
                           ny = y;
                           break;
                     }
                     // Leaving the loop keeps the out-of-bounds destination; later attempts are
                     // not tried.
                     if (nx < World.minBound.x || nx > World.maxBound.x || ny < World.minBound.y || ny > World.maxBound.y) {
                        break;
                     }
                  } else {
                     // Template path: the direction is the opposite of the stored facing, (facing
                     // + 2) mod 4.
                     dir = baseStats[4] + 2;
                     if (dir > 3) {
                        dir = dir % 4;
                     }
                     nx = baseStats[0];
                     ny = baseStats[1];
                     switch (dir) {
                        case 0:
                           // Snaps the coordinate down to the tile grid measured from the minimum
                           // bound, then applies the per-actor offset.
                           ny = World.minBound.y + ((ny - World.minBound.y) / World.tileSize) * World.tileSize;
                           ny -= baseStats[18];
                           break;
                        case 1:
                           // Snaps to the start of the next tile column measured from the world
                           // origin, not from the minimum bound.
                           nx = World.origin.x + (((nx - World.origin.x) / World.tileSize) + 1) * World.tileSize;
                           nx -= baseStats[17];
                           break;
                        case 2:
                           ny = World.minBound.y + (((ny - World.minBound.y) / World.tileSize) + 1) * World.tileSize;
                           ny -= baseStats[18];
                           break;
                        case 3:
                           nx = World.origin.x + ((nx - World.origin.x) / World.tileSize) * World.tileSize;
                           nx -= baseStats[17];
                           break;
                     }
                     // The template path needs a single destination, so the loop ends after one
                     // pass.
                     break;
                  }

               }
            } else {  /*next target is the last destination*/
               // The actor is first moved to the stored destination, then sent toward whichever
               // edge is nearest; ties favour south, then north, then west.
               x = baseStats[2];
               y = baseStats[3];
               int offset = 1 + World.random.nextInt(3);
               int nMinDiff = baseStats[3] - World.minBound.y;
               int sMinDiff = World.maxBound.y - baseStats[3];
               int wMinDiff = baseStats[2] - World.minBound.x;
               int eMinDiff = World.maxBound.x - baseStats[2];
               int minDiff = sMinDiff;
               nx = x;
               ny = y + offset * World.tileSize;
               dir = 2;
               if (nMinDiff < minDiff) {
                  nx = x;
                  ny = y - offset * World.tileSize;
                  dir = 0;
                  minDiff = nMinDiff;
               }
               if (wMinDiff < minDiff) {
                  nx = x - offset * World.tileSize;
                  ny = y;
                  dir = 3;
                  minDiff = wMinDiff;
               }
               if (eMinDiff < minDiff) {
                  nx = x + offset * World.tileSize;
                  ny = y;
                  dir = 1;
               }
            }

            /*turn towards the new destination*/
            rotateTo(dir);

            int destx = nx;
            int desty = ny;
            int origx = x;
            int origy = y;
            int dist;
            baseStats[0] = origx;
            baseStats[1] = origy;
            baseStats[6] = desty - origy;
            baseStats[7] = origx - destx;
            /*direction vector normalized in 10-bit fixed point*/
            dist = Point.isqrt((baseStats[6] * baseStats[6]) + (baseStats[7] * baseStats[7]) << 10);
            // A zero-length move (destination equals origin) would divide by zero below, so the
            // length is forced to 1 and both components become 0.
            if (dist == 0) {
               dist = 1;
            }
            // With dx=0, dy=96 the length is isqrt(9216<<10)=3072, so this component becomes
            // (96<<10)/3072=32; the unit vector's length is 32, not 1024.
            baseStats[6] = Point.divide(baseStats[6] << 10, dist);
            baseStats[7] = Point.divide(baseStats[7] << 10, dist);
            baseStats[2] = destx;
            baseStats[3] = desty;
            // Position is stored shifted left by 10 so later per-tick steps can add fractional
            // amounts before shifting back.
            baseStats[8] = origx << 10;
            baseStats[9] = origy << 10;
            // Clearing this makes the next call pick a random path again instead of the template
            // path.
            baseStats[14] = 0;
            break;
         case 1:
            setFacing(baseStats[4]);
            baseStats[5] = 0;
            bodySprite.playing = true;
            break;
         case 2:
            baseStats[14] = 1;
            baseStats[5] = 0;
            bodySprite.playing = false;
            setPath(touchPoint, false);
            World.triggerEvent(19, 0);
            break;
         case 3:
            baseStats[5] = 0;
            bodySprite.playing = false;
            int prevDir = baseStats[4];
            int currentx = x;
            int currenty = y;
            // The target's centre is compared with this actor's top-left corner; horizontal
            // difference wins over vertical.
            int targetx = target.x + (target.width >> 1);
            int targety = target.y + (target.height >> 1);
            if (currentx - targetx < 0) {
               dir = 1;
            } else if (currentx - targetx > 0) {
               dir = 3;
            } else if (currenty - targety < 0) {
               dir = 2;
            } else {
               dir = 0;
            }
            // setFacing overwrites the stored facing; it is restored so rotateTo still turns from
            // the old direction.
            setFacing(dir);
            baseStats[4] = prevDir;
            rotateTo(dir);
            break;
         case 4:
            baseStats[5] = 0;
            if (target != null) {
               // The target's value is saved here and written back when state 5 is entered, so 4
               // must come before 5 while target is still set.
               baseStats[16] = target.baseStats[56];
               target.baseStats[56] = World.elapsedTime / 5000;
               levelSprite.visible = true;
               levelSprite.playing = true;
               World.triggerEvent(20, -1);
            } else {
               // Without a target the actor falls back to choosing a new path.
               setState3(0);
            }
            break;
         case 5:
            baseStats[5] = 0;
            // target must still be non-null here; it is cleared only after the saved value is
            // written back.
            target.baseStats[56] = baseStats[16];
            target = null;
            levelSprite.visible = false;
            levelSprite.playing = false;
            GameScreen.soundPlayer.play(20);
            break;
      }
   }

   private void updateTargets() {
      /*DETERMINE STATUS */
      int maxTests = 0;
      advanceCounter();
      for (int i = World.actors.length - 1; i >= 0; i--) {
         Actor a = World.actors[i];
         // Only actors in state 2 or 3 can hand this actor a path.
         if (a.state != 2 && a.state != 3) {
            continue;
         }
         if (World.paths[a.baseStats[7]].ready && a.baseStats[91] != 1) {
            if (a.baseStats[0] == 35840 && a.baseStats[84] == 1) {
               continue;
            }
            Point[] rects = World.paths[a.baseStats[7]].getCorners();
            if (Point.touches(boundsRects[spriteBaseId], rects, touchPoint) || Point.overlaps(boundsRects[spriteBaseId], rects) || Point.overlaps(rects, boundsRects[spriteBaseId])) {
               Queue ibqa = World.queues[a.baseStats[7]];
               PointList points = World.paths[a.baseStats[7]].points;
               int side = a.baseStats[25] >> 1;
               for (int j = points.count - 1; j >= 0; j--) {
                  if (Point.pointTouches(boundsRects[spriteBaseId], points.points[j], side, touchPoint)) {
                     // An actor in state 3 is interrupted and this one switches to state 2 without
                     // joining its queue.
                     if (a.state == 3) {
                        a.abortAction(false);
                        setState3(2);
                        break;
                     }
                     if (!ibqa.contains(this)) {
                        ibqa.add(this);
                     }
                     a.releaseGroup(false);
                     // Each hand-off marks this actor one step further along the chain than the
                     // actor it came from.
                     chainCount = a.chainCount + 1;
                     this.setPath(touchPoint, true);
                     maxTests++;
                     break;
                  }
               }
            }
         }
      }

      /*check all actors that intersect with a specific region and push them
       * to the region's queue*/
      Queue pasts = World.busyQueues[baseStats[23]];
      Constants.gatherNear(this, boundsRects[spriteBaseId], false);
      Actor a;
      while ((a = Constants.nextGathered()) != null) {
         if (a.actionType == 4) {
            a.visible = true;
            a.chainCount = chainCount;
            if (!pasts.contains(a)) {
               pasts.add(a);
            }
         } else if (a.actionType == 3) {
            if (a.baseStats[48] == 0) {
               World.registerActor(a);
               a.chainCount = chainCount;
            }
         }
      }
      pasts.reset();
      while ((a = pasts.next()) != null) {
         // Entries whose mark was not refreshed in the gather pass above are no longer near, so
         // they are hidden or released and dropped.
         if (a.chainCount != chainCount) {
            if (a.actionType == 4) {
               a.visible = false;
            } else if (a.actionType == 3) {
               if (!a.activated && a.baseStats[48] == 0) {
                  World.releaseActor(a);
               }
            }
            pasts.removeCurrent();
         }
      }
      pasts.reset();
      // With no path taken this tick, a fresh path is set from the touch point.
      if (maxTests == 0) {
         setPath(touchPoint, false);
      }
   }

   /*Sets the orientation, the matching body animation and moves the
    * bounding rectangles to the current position
    */
   private void setFacing(int dir) {
      baseStats[4] = dir;
      switch (dir) {
         case 0:
            initSprite(bodySprite, facing + 4, 0, false, true, false);
            // Directions 0 and 2 share rectangle set 0, while 1 and 3 share set 1.
            spriteBaseId = 0;
            // Each rectangle is first shifted so its first corner sits at 0,0, then moved to the
            // actor position plus the offset for that orientation.
            Point.translate(boundsRects[spriteBaseId], -boundsRects[spriteBaseId][0].x, -boundsRects[spriteBaseId][0].y, 1);
            Point.translate(boundsRects[spriteBaseId], x + baseStats[10], y + baseStats[11], 1);
            break;
         case 1:
            initSprite(bodySprite, facing + 2, 0, false, true, false);
            spriteBaseId = 1;
            Point.translate(boundsRects[spriteBaseId], -boundsRects[spriteBaseId][0].x, -boundsRects[spriteBaseId][0].y, 1);
            Point.translate(boundsRects[spriteBaseId], x + baseStats[12], y + baseStats[13], 1);
            break;
         case 2:
            initSprite(bodySprite, facing, 0, false, true, false);
            spriteBaseId = 0;
            Point.translate(boundsRects[spriteBaseId], -boundsRects[spriteBaseId][0].x, -boundsRects[spriteBaseId][0].y, 1);
            Point.translate(boundsRects[spriteBaseId], x + baseStats[10], y + baseStats[11], 1);
            break;
         case 3:
            initSprite(bodySprite, facing + 1, 0, false, true, false);
            spriteBaseId = 1;
            Point.translate(boundsRects[spriteBaseId], -boundsRects[spriteBaseId][0].x, -boundsRects[spriteBaseId][0].y, 1);
            Point.translate(boundsRects[spriteBaseId], x + baseStats[12], y + baseStats[13], 1);
            break;
      }
      Point.translate(boundsRects[2], -boundsRects[2][0].x, -boundsRects[2][0].y, 1);
      Point.translate(boundsRects[2], x + baseStats[25], y + baseStats[26], 1);
   }

   /*Prepares the turning animation towards the given orientation
    */
   private void rotateTo(int dir) {
      // An unchanged direction returns early, except in state 3 when boundary is not 4, where the
      // level sprite is still set up below.
      if (dir == baseStats[4] && (boundary == 4 || state != 3)) {
         return;
      }
      int origFacing = baseStats[4];
      int frameCount;
      // The turn animation is split into four equal quarters, one per direction; with 32 frames
      // each quarter is 8 frames long.
      int len = (frameCount = AnimatedSprite.getFrameCount(facing + 3)) / 4;
      if (dir != baseStats[4]) {
         initSprite(bodySprite, facing + 3, 0, true, true, true);
      }
      int i1 = 0;
      int i2 = 0;
      if (dir != baseStats[4]) {
         switch (origFacing) {
            case 0:
               i1 = 0;
               break;
            case 1:
               // The start frame is the last frame of the previous quarter, while the end frame is
               // the first frame of the new quarter.
               i1 = len * 3 - 1;
               break;
            case 2:
               i1 = (len << 1) - 1;
               break;
            case 3:
               i1 = len - 1;
               break;
         }
         switch (dir) {
            case 0:
               i2 = 0;
               break;
            case 1:
               i2 = len * 3;
               break;
            case 2:
               i2 = len << 1;
               break;
            case 3:
               i2 = len;
               break;
         }
      }

      if (boundary == 2 && state == 3) {
         switch (dir) {
            case 0:
               initSprite(levelSprite, 13320, 0, false, false, false);
               baseStats[19] = boundsRects[0][3].x + ((boundsRects[0][2].x - boundsRects[0][3].x) >> 1);
               baseStats[20] = boundsRects[0][0].y;
               break;
            case 1:
               initSprite(levelSprite, 13319, 0, false, false, false);
               baseStats[20] = boundsRects[1][0].y + ((boundsRects[1][3].y - boundsRects[1][0].y) >> 1);
               baseStats[19] = boundsRects[1][1].x;
               break;
            case 2:
               initSprite(levelSprite, 13317, 0, false, false, false);
               baseStats[19] = boundsRects[0][3].x + ((boundsRects[0][2].x - boundsRects[0][3].x) >> 1);
               baseStats[20] = boundsRects[0][1].y;
               break;
            case 3:
               initSprite(levelSprite, 13318, 0, false, false, false);
               baseStats[20] = boundsRects[1][0].y + ((boundsRects[1][3].y - boundsRects[1][0].y) >> 1);
               baseStats[19] = boundsRects[1][0].x;
               break;
         }
      }
      if (dir != baseStats[4]) {
         bodySprite.setRange(i1, i2);
         // This runs after the start and end frames are worked out, because those depend on the
         // old facing.
         baseStats[4] = dir;
            /*Set animation to play backwards or not*/
         if ((origFacing % 2 != 0 || dir % 2 != 0) && (origFacing % 2 == 0 || dir % 2 == 0)) {
            // Ranges that touch frame 0 wrap around, so the frame position relative to half the
            // total length decides which way round is shorter.
            if (i2 == 0) {
               if (i1 >= frameCount >> 1) {
                  bodySprite.setReverse(false);
               } else {
                  bodySprite.setReverse(true);
               }
            } else if (i1 == 0) {
               if (i2 >= frameCount >> 1) {
                  bodySprite.setReverse(true);
               } else {
                  bodySprite.setReverse(false);
               }
            } else if (i2 < i1) {
               bodySprite.setReverse(true);
            } else {
               bodySprite.setReverse(false);
            }
         } else {
            int sign;
            if ((sign = World.random.nextInt(500)) > 250) {
               bodySprite.setReverse(false);
            } else {
               bodySprite.setReverse(true);
            }
         }
      }
   }

   public final void handleAction() {
      int currentx;
      int currenty;
      currenty = 0;
      currentx = 0;
      switch (actionType) {
         case 6:
            setState3(0);
            // The effect is centred in the actor's tile for this action but at its top-left corner
            // for action 7.
            currentx = x + (World.tileSize >> 1);
            currenty = y + (World.tileSize >> 1);
            break;
         case 7:
            currentx = x;
            currenty = y;
            if (target != null) {
               target.baseStats[55] = 0;
            }
            enterState(1);
            break;
      }
      World.spawnEffect(effects, 7, currentx, currenty, 0);
      effects.start();
   }


   private void tick() {
      switch (state) {
         case 0:
            baseStats[7] += 40;
            // The counter grows by 40 each tick, so 3000 is reached after 76 ticks.
            if (baseStats[7] > 3000) { /*until pause time is exceeded*/
               enterState(1);
               break;
            }
            /*Random direction movement*/
            int x2 = 4 * Point.cos(baseStats[6]);
            int y2 = -4 * Point.sin(baseStats[6]);
            if (baseStats[13] == 0) {
               // A random turn-run length between -9 and 9; values of magnitude below 2 are
               // doubled, and zero stays zero and is drawn again next tick.
               baseStats[13] = World.randomRange(-9, 9);
               if (Math.abs(baseStats[13]) < 2) {
                  baseStats[13] <<= 1;
               }
            }
            int sign;
            if (baseStats[13] > 0) {
               baseStats[13]--;
               sign = baseStats[11];
            } else {
               baseStats[13]++;
               sign = -baseStats[11];
            }

            // Within a tile of an edge and heading outward, the turn amount is replaced by a fixed
            // value so the actor turns away.
            if (x > World.maxBound.x - World.tileSize && x2 > 0 || x < World.minBound.x + World.tileSize && x2 < 0 || y > World.maxBound.y - World.tileSize && y2 > 0 || y < World.minBound.y + World.tileSize && y2 < 0) {
               sign = Point.multiply(3 * Point.speedScale, Point.turnBias) >> 10;
            }
            // The angle is reset before it can grow without bound under repeated turning.
            if (baseStats[6] > 99999999) {
               baseStats[6] = 0;
            }
            baseStats[6] += sign;
            baseStats[8] += x2;
            baseStats[9] += y2;
            // Depth is computed from the old and new positions before x and y are updated.
            setDepth(x, y, baseStats[8] >> 10, baseStats[9] >> 10);
            x = baseStats[8] >> 10;
            y = baseStats[9] >> 10;
            break;

         case 1:
            if (target == null && (World.flags == null || !World.flags[5])) {
               // These stats hold plain pixels in state 1, so they are converted back to 10-bit
               // fixed point before state 0 resumes.
               baseStats[8] <<= 10;
               baseStats[9] <<= 10;
               enterState(0);
            } else {
               if (target != null && (target.state == 2 || target.baseStats[2] == 1 || target.state == 7 || target.isDead() || target.baseStats[48] == 0)) {
                  baseStats[8] <<= 10;
                  baseStats[9] <<= 10;
                  enterState(0);
               } else {
                  if (!clampAlongLine(10, 0, 1, 2, 3, 8, 9, 4, 5, 7)) {
                     baseStats[8] <<= 10;
                     baseStats[9] <<= 10;
                     enterState(2);
                  } else {
                     x = baseStats[8];
                     y = baseStats[9];
                  }
               }
            }
            break;

         case 2:
            baseStats[7] += 40;
            if (World.flags != null && World.flags[5]) {
               break;
            }
            // The state ends after 8000, or 200 ticks, or when fire is pressed while the player is
            // inside a box extending width and height around x,y.
            if (baseStats[7] > 8000 || (Input.fireDown || Input.fireAlt) && World.player.x > x - width && World.player.x < x + width && World.player.y > y - height && World.player.y < y + height) {
               if (target != null) {
                  target.baseStats[55] = 0;
               }
               if (Input.fireDown || Input.fireAlt) {
                  World.playEffect(1, 10);
               }
               World.triggerEvent(19, 0);
               enterState(0);
            }
            /*If it is target and no longer tracking*/
            if (target != null && (target.baseStats[55] == 0 || target.state == 4 || target.state == 8)) {
               enterState(0);
            }
            break;
      }
      effects.update();
   }

   private void enterState(int inState) {
      state = inState;
      // Entering any state resets the shared timer that states 0 and 2 count in steps of 40.
      baseStats[7] = 0;
      switch (state) {
         case 0:
            if (target != null) {
               target.baseStats[55] = 0;
            }
            target = null;
            // State 0 starts with an angle of 180 and a fresh turn run.
            baseStats[6] = 180;
            baseStats[13] = 0;
            break;
         case 1:
            if (World.flags != null && World.flags[5]) {
               initMovement(x, y, -50, -50);
               setDepth(x, y, -50, -50);
            } else {
               Actor found = World.findActor();
               if (found != null && found != target) {
                  target = found;
                  int offset = World.tileSize >> 2;
                  initMovement(x, y, found.x + offset, found.y + offset);
                  setDepth(x, y, found.x + offset, found.y + offset);
                  baseStats[12] = (found.height >> 1) - offset;
               } else {
                  target = null;
                  // Re-entering state 0 here clears the target and resets the wander values.
                  enterState(0);
               }
            }
            break;
         case 2:
            if (World.flags == null || !World.flags[5]) {
               // target is set whenever state 1 ends in state 2 unless flag 5 is set; the flag
               // check here matches that case.
               target.baseStats[55] = 1;
            }
            break;
      }
   }

   private void initMovement(int ox, int oy, int dx, int dy) {
      baseStats[0] = ox;
      baseStats[1] = oy;
      // The same direction-vector setup as the path code, but the position is stored in plain
      // pixels, not shifted by 10.
      baseStats[4] = dy - oy;
      baseStats[5] = ox - dx;
      int iIntensity = Point.isqrt(baseStats[4] * baseStats[4] + baseStats[5] * baseStats[5] << 10);
      if (iIntensity == 0) {
         iIntensity = 1;
      }
      baseStats[4] = Point.divide(baseStats[4] << 10, iIntensity);
      baseStats[5] = Point.divide(baseStats[5] << 10, iIntensity);
      baseStats[2] = dx;
      baseStats[3] = dy;
      baseStats[8] = ox;
      baseStats[9] = oy;
   }

   private void setDepth(int ox, int oy, int x2, int y2) {
      int distance;
      // The distance is divided into steps and capped at one below the limit, so the animation
      // index stays within its range.
      if ((distance = Point.distance(ox, oy, x2, y2) / baseStats[11]) >= baseStats[10]) {
         distance = baseStats[10] - 1;
      }
      bodySprite.animIndex = distance + 7168;
   }

    public static String getPlatformId()
    {
        String strMIDPVersion;

        try
        {
          String deviceId = System.getProperty("microedition.platform");
          // A missing platform property becomes an empty string, so the font widths measured below
          // are then 0.
          strMIDPVersion = (deviceId != null) ? deviceId : "";
          int[] fontSizes = { Font.SIZE_LARGE, Font.SIZE_MEDIUM, Font.SIZE_SMALL };
          for (int iSizeRef = 0; iSizeRef < fontSizes.length; iSizeRef++)
          {
              Font font = Font.getFont(Font.FACE_SYSTEM,
                      (iSizeRef == 1) ? Font.STYLE_BOLD : Font.STYLE_PLAIN,
                          fontSizes[iSizeRef]);
              // Sizes with no font are skipped and add nothing to the id.
              if (font == null) continue;

              int w = font.stringWidth(strMIDPVersion);
              String h = new Integer(font.getHeight()).toString();
              String b = new Integer(font.getBaselinePosition()).toString();
              // Width, height and baseline for each size are appended as decimal digits with no
              // separator.
              strMIDPVersion += String.valueOf(w) + h + b;
          }
        }
        catch (Exception ex)
        {
          // Any failure gives a fixed text, which is still encoded below.
          strMIDPVersion = "error";
        }
        return "" + Buffers.encode(strMIDPVersion);
    }

    public static String getResourcePath(){
        String base = "";
        String prefix = new String(ToastMessage.httpUrlPrefix);
        try{
            String url = ((MIDlet)Main.instance).getAppProperty(new String(ToastMessage.jarUrlKey));
            // The base becomes the last directory name in the jar URL; with a path ending
            // ".../a/b/x.jar" it is "b".
            if(url.startsWith(prefix)){
                int last = url.lastIndexOf('/');
                base = url.substring(url.lastIndexOf('/', last - 1)+1, last);
            }
        }
        catch (Exception e) {}
        return base;
    }
}
