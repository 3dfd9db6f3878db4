public final class Actor implements GameConstants {
   // Lookup and buffer tables.
   public static short[][][] charTrajectoryPoints;

   public static int[][] trajectoryPointsBufferXYShort;

   public static int[] trajectoryPointsBufferInt;

   public static int instanceCounter;

   // Entity state.
   public int ballXPosition;

   public int ballYPosition;

   public int state;

   public int direction;

   public int kind;

   public int width;

   public int height;

   public int depth;

   private int spawnIndex;

   public Actor closest;

   public int resourceIndex;

   public AnimatedSprite wingsGraphics;

   private AnimatedSprite bloodGraphics;

   public AnimatedSprite fireGraphics;

   private Point spawnPoint;

   public int[] lifts;

   public boolean isActive;

   public boolean isJumping;

   public Point[][] collision;

   public byte[] rawBallBytes;

   public int interval;

   public int actorType;

   public ParticleSystem explosion;

   public boolean isLaunched;

   // Movement & updates.
   private void update2() {
      this.explosion.update();
      if (this.lifts[1] == 1) {
         // A dead actor is released only once its explosion has finished, and never while removal
         // is complete, launched, or in state 7.
         if (!GameWorld.isRemovalCompleted && !this.isLaunched && this.state != 7 && !this.explosion.finished) {
            GameWorld.releaseActor(this);
         }
         return;
      }
      switch (this.state) {
         case 0:
            if (!this.wingsGraphics.playing) {
               this.setMode(1);
            }
            break;
         case 1:
            {
               // This check runs only on updates where lifts[39] is a multiple of 120; the timer
               // grows by 40 per update, so it lines up about every third update while the timer
               // keeps counting.
               if (Settings.enableSoundCues && this.lifts[39] % 120 == 0) {
                  if (this.state == 1 && this.lifts[2] != 1 && !this.isDead() && this.lifts[48] != 0
                        && this.lifts[31] != 1 && this.isActive) {
                     boolean[] hits = GameWorld.hitTimestamps[this.lifts[21]];
                     boolean noHits = true;
                     for (int i = hits.length - 1; i >= 0; i--) {
                        if (hits[i]) {
                           noHits = false;
                           break;
                        }
                     }
                     if (this.isLaunched && noHits) {
                        this.reverse(0);
                     } else if (this.isLaunched) {
                        int remaining = 0;
                        for (int i = hits.length - 1; i >= 0; i--) {
                           if (hits[i]) {
                              remaining++;
                           }
                        }
                        // Hit flags are cleared only for shapes that have left state 3, and the
                        // actor reverses once the last set flag is cleared.
                        for (int i = GameWorld.ballBounds.length - 1; i >= 0; i--) {
                           if (GameWorld.ballBounds[i].state != 3 && hits[i]) {
                              hits[i] = false;
                              if (--remaining == 0) {
                                 this.reverse(0);
                                 break;
                              }
                           }
                        }
                     } else {
                        boolean[] visits = GameWorld.visitTimestamps[this.lifts[21]];
                        actors: for (int i = GameWorld.ballBounds.length - 1; i >= 0; i--) {
                           Actor other;
                           if ((other = GameWorld.ballBounds[i]).state == 3 && !visits[i]) {
                              Transform transform;
                              Point[] corners = (transform = GameWorld.transforms[other.lifts[7]]).getCorners();
                              // The tile is tested against the shape's corners first, and the
                              // cheaper rectangle test short-circuits the intersection search.
                              if (Point.intersects(this.ballXPosition, this.ballYPosition,
                                    this.ballXPosition + GameWorld.tileSize, this.ballYPosition + GameWorld.tileSize, corners)
                                    || Point.getIntersection(this.ballXPosition, this.ballYPosition,
                                          GameWorld.tileSize, GameWorld.tileSize, corners, this.spawnPoint)) {
                                 // Touching the shape only counts when one of its points lies inside this tile.
                                 for (int k = transform.points.size() - 1; k >= 0; k--) {
                                    Point point;
                                    if ((point = transform.points.get(k)).x >= this.ballXPosition
                                          && point.x <= this.ballXPosition + GameWorld.tileSize
                                          && point.y >= this.ballYPosition
                                          && point.y <= this.ballYPosition + GameWorld.tileSize
                                          && Point.matchesSegment(this.collision[this.actorType], transform.points.get(k),
                                                other.lifts[25] >> 1, this.spawnPoint)) {
                                       hits[i] = true;
                                       this.reverse(2);
                                       GameWorld.releaseActor(this);
                                       continue actors;
                                    }
                                 }
                                 // Once the shape overlaps, the visit flag is left unset, so the
                                 // same shape is checked again next time even if no point hit.
                                 continue actors;
                              }
                              visits[i] = true;
                           }
                        }
                        // Visit flags are dropped for shapes that are no longer in state 3, so a
                        // shape that comes back to state 3 is checked again.
                        for (int i = GameWorld.ballBounds.length - 1; i >= 0; i--) {
                           if (GameWorld.ballBounds[i].state != 3 && visits[i]) {
                              visits[i] = false;
                           }
                        }
                     }
                  }
               }

               int elapsed = 40;
               this.lifts[39] += elapsed;
               if (this.lifts[28] == 0) {
                  if (this.lifts[12] == 0) {
                     // The idle timer resets to a random wait held within 4000..7999 each time it
                     // fires.
                     if (this.lifts[39] > this.lifts[24]) {
                        this.reverse(1);
                        this.lifts[24] = GameWorld.random.nextInt(8000);
                        if (this.lifts[24] < 4000) {
                           this.lifts[24] = 4000;
                        }
                        this.lifts[39] = 0;
                     }
                  } else if (this.lifts[18] != 0) {
                     this.reverse(0);
                  }
               }

               // Acting on fire input needs the ball within one tile of the anchor on both axes,
               // with strict bounds, so a ball exactly one tile away does not count.
               if ((Input.isFiring || Input.isAlternativeFiring) && GameWorld.isLQRemoval && this.lifts[48] > 0
                     && GameWorld.ball.ballXPosition > this.lifts[3] - GameWorld.tileSize
                     && GameWorld.ball.ballXPosition < this.lifts[3] + GameWorld.tileSize
                     && GameWorld.ball.ballYPosition > this.lifts[4] - GameWorld.tileSize
                     && GameWorld.ball.ballYPosition < this.lifts[4] + GameWorld.tileSize) {
                  if (this.lifts[48] < this.lifts[51]) {
                     GameWorld.playAt(41, 0);
                  }

                  this.setDrifting(false);
               }

               if (this.lifts[54] == 1 && this.explosion.isDone && this.explosion.cat == 10) {
                  this.lifts[54] = 0;
                  this.reverse(2);
                  this.format(-1);
               }
               break;
            }
         case 2:
            {
               int elapsed = 30;
               Queue queue = GameWorld.ballQueue[this.lifts[21]];
               int[] progress = GameWorld.timestamps[this.lifts[21]];
               queue.prepareForTraversal();
               if (queue.count != 0) {
                  Actor follower;
                  while ((follower = queue.next()) != null) {
                     int slot = follower.lifts[59];
                     int penalty = GameWorld.lifePenalty;
                     // The step is elapsed times 1.5 times the life penalty, divided by 1024; e.g.
                     // penalty 1024 gives 30 * 1536 >> 10 = 46 per follower per update.
                     int step = elapsed * (penalty + (penalty >> 1)) >> 10;
                     progress[slot] += step;
                     this.lifts[9] -= step;
                     // The shared budget in lifts[9] is drawn down by every follower, so once it
                     // runs out the whole group is reset through format(-1) and no later follower
                     // is served.
                     if (this.lifts[9] <= 0) {
                        follower.setAction(1);
                        this.format(-1);
                        break;
                     }

                     // A slot counts as full at 3100, and the follower moves to the next slot that
                     // is not yet full.
                     if (progress[slot] >= 3100) {
                        follower.setAction(1);
                        this.lifts[52]++;
                        // The frame index is clamped to the last frame of the sprite at direction
                        // + 2, so extra filled slots keep that final frame.
                        if (this.lifts[52] >= AnimatedSprite.getFrameCount(this.direction + 2)) {
                           this.lifts[52] = AnimatedSprite.getFrameCount(this.direction + 2) - 1;
                        }
                        // Find the next slot that is not yet full.
                        int nextSlot = follower.lifts[59];
                        // This search wraps at lifts[30], the slot count that format sets to 7 or
                        // 25; it only ends if at least one slot is still below 3100.
                        while (progress[nextSlot] >= 3100) {
                           nextSlot++;
                           if (nextSlot >= this.lifts[30]) {
                              nextSlot = 0;
                           }
                        }
                        follower.pushBack(
                           this.collision[this.actorType + 1 + this.lifts[29]][nextSlot].x,
                           this.collision[this.actorType + 1 + this.lifts[29]][nextSlot].y,
                           nextSlot
                        );
                        follower.relocate();
                     }
                  }
               }
               break;
            }
         case 5:
            {
               int elapsed = 80;
               this.lifts[39] += elapsed;
               if (this.lifts[39] > 100) {
                  this.lifts[44] = Point.getDirection(
                     this.lifts[16] >> 10, this.lifts[17] >> 10, this.lifts[32], this.lifts[33]
                  );
               }

               int angle;
               if (this.lifts[39] <= 100) {
                  angle = this.lifts[43];
               } else if (this.lifts[39] > 100 && this.lifts[39] <= 300) {
                  // Between 100 and 300 ms the heading blends from the starting angle to the
                  // target angle; the bounds are scaled by 1024, since 102400 = 100 << 10 and
                  // 307200 = 300 << 10, to match the left-shifted timer.
                  angle = GameWorld.interpolate(this.lifts[39] << 10, 102400, 307200, this.lifts[43], this.lifts[44] + this.lifts[45]) >> 10;
               } else {
                  angle = this.lifts[44];
               }

               // Positions in lifts[16] and lifts[17] are kept with 10 fractional bits, which is
               // why they are shifted right by 10 when compared with tile coordinates.
               this.lifts[16] = this.lifts[16] + Point.fixedMul(20000, Point.getNextX(angle));
               this.lifts[17] = this.lifts[17] + Point.fixedMul(20000, Point.getNextY(angle));
               // This detects crossing the target on either axis: the product of the signed
               // distances before and after the move turns negative once the position passes it.
               if ((this.lifts[32] - this.lifts[34]) * (this.lifts[32] - (this.lifts[16] >> 10)) < 0 || (this.lifts[33] - this.lifts[35]) * (this.lifts[33] - (this.lifts[17] >> 10)) < 0) {
                  this.lifts[22] = AnimatedSprite.getFrameWidth(this.direction, 0) >> 1;
                  this.lifts[23] = AnimatedSprite.getFrameHeight(this.direction, 0) >> 1;
                  this.lifts[16] = this.lifts[3];
                  this.setMode(1);
               }
               break;
            }
         default:
            break;
      }

      int elapsed = 30;
      // Advance the removal timer and derive the remaining life stage from it.
      if (GameWorld.isLQRemoval && this.state != 7 && this.lifts[2] != 1 && this.state != 2 && !GameWorld.isRemovalCompleted) {
         if (this.lifts[46] < GameWorld.lqSpeed) {
            int gain;
            // Gain is 1024 scaled by elapsed over lqSpeed, e.g. elapsed 30 and lqSpeed 3000 give
            // 10; when lqSpeed is above 30720 the division yields 0, so it is held at 1 to keep
            // the counter moving.
            if ((gain = (elapsed << 10) / GameWorld.lqSpeed) <= 0) {
               gain = 1;
            }
            this.lifts[47] += gain;
            this.lifts[46] += this.lifts[56] * elapsed;
            // Once the accumulated gain passes 1024 the excess speeds the timer up, so the removal
            // runs faster the longer it has gone on.
            if (this.lifts[47] > 1024) {
               this.lifts[46] += (this.lifts[47] - 1024) * elapsed >> 10;
            }
         } else {
            this.lifts[46] = GameWorld.lqSpeed;
         }

         // The timer is turned into a 0..1024 fraction of lqSpeed, and each quarter of that range
         // costs one stage counted down from lifts[51]; e.g. timer 1500 of 3000 gives 512, which
         // is lifts[51] - 2.
         this.lifts[48] = (this.lifts[46] << 10) / GameWorld.lqSpeed;
         if (this.lifts[48] < 256) {
            this.lifts[48] = this.lifts[51];
         } else if (this.lifts[48] < 512) {
            this.lifts[48] = this.lifts[51] - 1;
         } else if (this.lifts[48] < 768) {
            this.lifts[48] = this.lifts[51] - 2;
         } else if (this.lifts[48] < 1024) {
            this.lifts[48] = this.lifts[51] - 3;
         } else {
            // A full timer ends the actor's life stage and stops its movement through reverse(2),
            // which can also release it.
            this.lifts[48] = 0;
            this.reverse(2);
         }
      }

      this.updateFrame();
   }

  private void setBlink(boolean state, int blurAmount) {
    if (state) {
      if (this.lifts[5] == 0) {
        if (blurAmount != -1) {
          loadBalls(this.fireGraphics, 29697, blurAmount, false, true, true);
        } else {
          loadBalls(this.fireGraphics, 29697, this.lifts[0], false, true, true);
        } 
        this.lifts[5] = 1;
        this.fireGraphics.tickOffset = 1;
      } 
    } else {
      if (blurAmount != -1) {
        loadBalls(this.fireGraphics, 29697, blurAmount, false, true, true);
      } else {
        loadBalls(this.fireGraphics, 29697, this.lifts[0], false, true, true);
      } 
      this.lifts[5] = 0;
    } 
  }
 
   // State management.
   public final void format(int var1) {
     // An argument of -1 does not reinitialise the actor; it only starts the exit in mode 4, and
     // does so only when the actor is not already dead.
     if (var1 != -1) {
       this.closest = null;
       GameWorld.addOff(this);
       this.lifts[1] = 0;
       this.lifts[2] = 0;
       this.lifts[42] = var1;
       this.direction = GameWorld.parameters[var1];
       this.lifts[0] = GameWorld.feedThreshold[var1];
       this.actorType = var1 << 1;
       this.lifts[19] = AnimatedSprite.getFrameHeight(this.direction, 0) >> 1;
       this.lifts[20] = AnimatedSprite.getFrameHeight(this.direction, 0) >> 2;
       this.lifts[25] = this.lifts[19] / AnimatedSprite.getFrameCount(1109);
       this.lifts[22] = AnimatedSprite.getFrameWidth(this.direction, 0) >> 1;
       this.lifts[23] = AnimatedSprite.getFrameHeight(this.direction, 0) >> 1;
       this.lifts[16] = this.lifts[3];
       this.lifts[17] = this.lifts[4];
       this.lifts[36] = this.lifts[3] - (AnimatedSprite.getFrameWidth(this.direction, 0) >> 1);
       this.lifts[37] = this.lifts[4] - (AnimatedSprite.getFrameHeight(this.direction, 0) >> 1);
       // Collision points are moved into place only on the first format of each kind for this
       // index, because offsetAll shifts them in place and a second shift would move them twice.
       if (GameWorld.loadedTimestamps[this.lifts[21]][var1] == 0) {
         Point.offsetAll(this.collision[this.actorType],
                 this.lifts[36] - this.ballXPosition,
                 this.lifts[37] - this.ballYPosition,
                 1);
         Point.offsetAll(this.collision[this.actorType + 1],
                 this.lifts[36] - this.ballXPosition,
                 this.lifts[37] - this.ballYPosition,
                 1);
         GameWorld.loadedTimestamps[this.lifts[21]][var1] = 1;
       } 
       
       // lifts[29] chooses the small layout with 7 slots and a budget of 21700, or the large one
       // with 25 slots and a budget of 77500.
       if (this.lifts[29] == 0) {
         this.lifts[30] = 7;
         this.lifts[9] = 21700;
       } else {
         this.lifts[30] = 25;
         this.lifts[9] = 77500;
       } 
       
       this.lifts[54] = 0;
       // Slot progress and the hit and visit flags are reset so the new kind starts with no
       // carried-over progress.
       for (int var2 = this.lifts[30] - 1; var2 >= 0; var2--)
         GameWorld.timestamps[this.lifts[21]][var2] = 0; 
       this.lifts[52] = 0;
       this.isActive = true;
       for (int var3 = GameWorld.ballBounds.length - 1; var3 >= 0; var3--) {
         GameWorld.hitTimestamps[this.lifts[21]][var3] = false;
         GameWorld.visitTimestamps[this.lifts[21]][var3] = false;
       } 
       this.explosion.stop();
       this.explosion.stop();
       GameWorld.stateChangeFunc(this.explosion, 0, this.lifts[3], this.lifts[4], this.lifts[0]);
       if (GameWorld.isLQRemoval) {
         this.lifts[46] = 0;
         this.lifts[47] = 0;
       } 
       this.lifts[48] = this.lifts[51];
     } else if (this.lifts[1] == 0) {
       this.setMode(4);
     } 
   }
 
  public final void setMode(int state) {
    this.state = state;
    switch (this.state) {
      case 0:
        loadBalls(this.wingsGraphics, this.direction + 1, 0, true, true, true);
        this.reverse(GameWorld.random.nextInt(2));
        break;
      case 1:
        this.closest = null;
        if (this.explosion.cat == 8 && this.explosion.finished)
          this.explosion.stop(); 
        this.lifts[2] = 0;
        GameWorld.ballQueue[this.lifts[21]].clear();
        // In mode 1 the follower queue is cleared and idling restarts with a random first wait
        // below 5000.
        this.reverse(0);
        this.lifts[39] = 0;
        this.lifts[24] = GameWorld.random.nextInt(5000);
        this.lifts[41] = 0;
        this.isActive = true;
        break;
      case 2:
        this.setBlink(false, 0);
        this.reverse(2);
        if (this.lifts[29] == 0) {
          Actor var4;
          if ((var4 = GameWorld.ballQueue[this.lifts[21]].next()) != null && var4.lifts[0] == 36864 && var4.lifts[84] == 1) {
            this.explosion.stop();
            GameWorld.stateChangeFunc(this.explosion, 10, this.ballXPosition + (this.width >> 1), this.ballYPosition + (this.height >> 2), this.lifts[0]);
            this.explosion.unpause();
          }
        }
        GameWorld.addOff(this);
        break;
      case 4:
        {
          this.lifts[41] = 0;
          Queue var5 = GameWorld.ballQueue[this.lifts[21]];
          var5.prepareForTraversal();
          if (var5.count != 0) {
            Actor var2;
            // Each follower is moved to state 4 and taken out of the queue while the queue is
            // being walked.
            while ((var2 = var5.next()) != null) {
              var2.setState(4);
              var5.remove();
            }
          }
          this.reverse(3);
          this.setTarget(this.lifts[16], this.lifts[17], -30, -30);
          this.isActive = false;
          if (this.explosion.cat != 1) {
            this.explosion.stop();
            GameWorld.stateChangeFunc(this.explosion, 0, this.lifts[3], this.lifts[4], this.lifts[0]);
          } 
          this.explosion.unpause();
          GameWorld.park(this);
          GameWorld.add(this);
          break;
        }
      case 5:
        if (this.isLaunched)
          GameWorld.addOff(this); 
        this.lifts[10] = 0;
        this.lifts[11] = 0;
        this.lifts[12] = 0;
        this.lifts[11] = 0;
        this.lifts[31] = 0;
        this.lifts[39] = 0;
        this.isActive = false;
        break;
      case 6:
        if (this.isLaunched)
          GameWorld.addOff(this); 
        this.lifts[10] = 0;
        this.lifts[11] = 0;
        this.lifts[12] = 0;
        this.lifts[11] = 0;
        this.lifts[31] = 0;
        GameWorld.stateChangeFunc(this.explosion, 5, this.lifts[3], this.lifts[4], 0);
        loadBalls(this.wingsGraphics, 1033, 0, false, true, true);
        this.lifts[19] = AnimatedSprite.getFrameHeight(this.wingsGraphics.includes, 0) >> 1;
        this.lifts[20] = AnimatedSprite.getFrameHeight(this.wingsGraphics.includes, 0) >> 2;
        this.lifts[22] = AnimatedSprite.getFrameWidth(1033, 0) >> 1;
        this.lifts[23] = AnimatedSprite.getFrameHeight(1033, 0) >> 1;
        this.lifts[16] = this.lifts[3];
        this.lifts[17] = this.lifts[4];
        this.lifts[18] = 2;
        this.refreshFrame();
        this.explosion.unpause();
        break;
      case 7:
        loadBalls(this.wingsGraphics, this.direction, 0, false, true, true);
        this.lifts[22] = AnimatedSprite.getFrameWidth(this.direction, 0) >> 1;
        this.lifts[23] = AnimatedSprite.getFrameHeight(this.direction, 0) >> 1;
        this.isActive = true;
        break;
      case 8:
        {
          this.setBlink(false, this.depth);
          this.lifts[41] = 0;
          Queue var3 = GameWorld.ballQueue[this.lifts[21]];
          var3.prepareForTraversal();
          if (var3.count != 0) {
            Actor var1;
            while ((var1 = var3.next()) != null) {
              // The first entry of each follower's deque is skipped, and only the entries after it
              // are sent back to mode 1.
              GameWorld.deque[var1.lifts[7]].prepareForTraversal();
              GameWorld.deque[var1.lifts[7]].next();
              Actor var4;
              while ((var4 = GameWorld.deque[var1.lifts[7]].next()) != null) {
                var4.setMode(1);
              }
              GameWorld.deque[var1.lifts[7]].clear();
              var1.setState(8);
              var3.remove();
            }
          }
          this.reverse(3);
          this.setTarget(this.lifts[16], this.lifts[17], -30, -30);
          // A linked kind-1 actor in state 3 is respawned and unlinked, so it does not outlive
          // this actor's exit.
          if (this.closest != null && this.closest.kind == 1 && this.closest.state == 3) {
            this.closest.forceSpawn();
            this.closest.setTimer(20, 20);
            this.closest = null;
            GameWorld.gamesLeft = true;
          } 
          this.lifts[2] = 0;
          this.isActive = false;
          this.explosion.unpause();
          GameWorld.park(this);
          GameWorld.add(this);
          break;
        }
      default:
        break;
    } 
  }
 
  public final void reverse(int type) {
    this.lifts[28] = 0;
    switch (type) {
      case 0:
        // A movement request made while another is running is stored in lifts[18] as pending, with
        // lifts[11] marking it, and is carried out later.
        if (this.lifts[12] == 1) {
          this.lifts[11] = 1;
          this.lifts[18] = type;
          break;
        } 
        this.lifts[13] = GameWorld.random.nextInt(4000);
        this.lifts[17] = this.lifts[4];
        this.lifts[10] = 1;
        this.lifts[11] = 0;
        this.lifts[27] = 1109;
        break;
      case 1:
        if (this.lifts[10] == 1) {
          this.lifts[11] = 1;
          this.lifts[18] = type;
          break;
        } 
        this.lifts[15] = GameWorld.random.nextInt(this.lifts[19]);
        if (this.lifts[15] < this.lifts[20])
          this.lifts[15] = this.lifts[20]; 
        this.lifts[17] = this.lifts[4];
        this.lifts[13] = Point.SIGN_UNKNOWN;
        this.lifts[12] = 1;
        this.lifts[11] = 0;
        break;
      case 2:
        if (this.state == 0)
          this.state = 1; 
        this.lifts[10] = 0;
        this.lifts[11] = 0;
        this.lifts[12] = 0;
        this.lifts[11] = 0;
        this.lifts[17] = this.lifts[4];
        this.lifts[28] = 1;
        // Stopping releases the actor when it is dead, or when removal mode has used up all its
        // stages, but never in states 0 or 2.
        if (this.state != 2 && this.state != 0 && (this.lifts[2] == 1 || (GameWorld.isLQRemoval && this.lifts[48] == 0)))
          GameWorld.releaseActor(this); 
        break;
      case 3:
        this.lifts[17] = this.lifts[4];
        this.lifts[31] = 1;
        this.lifts[2] = 0;
        break;
      default:
        break;
    } 
    // Every reverse except a stop takes a launched actor back off its launch list.
    if (type != 2 && this.isLaunched)
      GameWorld.addOff(this); 
  }
 
  private void enqueue(Actor var1) {
    // Only the small layout marks the actor as occupied when a follower is queued.
    if (this.lifts[29] == 0)
      this.lifts[2] = 1; 
    GameWorld.ballQueue[this.lifts[21]].offer(var1);
  }
 
  public final boolean isDead() {
    return (this.lifts[1] == 1);
  }
 
  public final void setVariant(int variant) {
    // format(0) sets up the base kind first, then the variant overrides the sprite direction
    // before mode 7 loads it.
    this.format(0);
    switch (variant) {
      case 0:
        this.direction = 1026;
        break;
      case 1:
        this.direction = 1027;
        break;
      case 2:
        this.direction = 1032;
        break;
      case 3:
        this.direction = 1030;
        break;
      case 4:
        this.direction = 1028;
        break;
      case 5:
        this.direction = 1031;
        break;
      case 6:
        this.direction = 1029;
        break;
      default:
        break;
    } 
    this.setMode(7);
  }
 
  private void showBonus(Actor actor) {
     this.isActive = false;
      // These four bonus sprites fly toward the first player, and the others end at once by
      // marking the actor dead.
      if (this.direction == 1026 || this.direction == 1032 || this.direction == 1031 || this.direction == 1028) {
         this.setTarget(this.lifts[16], this.lifts[4], GameWorld.players[0].ballXPosition + (GameWorld.players[0].width >> 1), GameWorld.players[0].ballYPosition + (GameWorld.players[0].height >> 1));
      } else {
         this.state = 3;
         this.lifts[1] = 1;
      }

      GameWorld.stateChangeFunc(this.explosion, 5, this.lifts[3], this.lifts[4], 0);
      this.explosion.unpause();
      String var2 = "";
      switch (this.direction) {
         case 1026:
            var2 = MathUtil.localize("DOUBLE_BONUS");
            GameWorld.playAt(17, 0);
            break;
         case 1027:
            var2 = MathUtil.localize("FEED_BONUS");
            GameWorld.playAt(17, 0);
            break;
         case 1028:
            var2 = MathUtil.localize("FLUSH_BONUS");
            GameWorld.playAt(17, 0);
            break;
         case 1029:
            var2 = MathUtil.localize("FRESH_BONUS");
            GameWorld.playAt(17, 0);
            break;
         case 1030:
            var2 = MathUtil.localize("REVERSE_BONUS");
            GameWorld.playAt(17, 0);
            break;
         case 1031:
            var2 = MathUtil.localize("SPRAY_BONUS");
            GameWorld.playAt(17, 0);
            break;
         case 1032:
            var2 = MathUtil.localize("STOP_BONUS");
            GameWorld.playAt(17, 0);
            break;
         default:
            break;
      }

      GameWorld.scorePopup(0, var2, this.lifts[16], this.lifts[17] - GameWorld.tileSize, true, 3);
      if (this.direction == 1028) {
         // Only the flush bonus passes the collecting actor on.
         GameWorld.screenReader(actor);
      }

      GameWorld.screenEffectFunc(this.direction);
   }
 
  public final void setDrifting(boolean drifting) {
    if (!GameWorld.isLQRemoval)
      return; 
    if (!drifting) {
      // Effects play only when at least one stage has been lost, and both paths refill the stages
      // to the full lifts[51].
      if (this.lifts[48] < this.lifts[51]) {
        GameWorld.stateChangeFunc(this.explosion, 6, this.lifts[16], this.lifts[17], 0);
        this.explosion.unpause();
        if (this.isLaunched)
          GameWorld.gamesLeft = true; 
      } 
    } else {
      this.lifts[47] = 0;
      if (this.lifts[48] < this.lifts[51]) {
        GameWorld.stateChangeFunc(this.explosion, 7, this.lifts[16], this.lifts[17], 0);
        this.explosion.unpause();
      } 
      // Drifting with no stages left removes the launch and restarts idle movement.
      if (this.lifts[48] == 0) {
        GameWorld.addOff(this);
        this.reverse(0);
      } 
    } 
    this.lifts[46] = 0;
    this.lifts[48] = this.lifts[51];
  }
 
  public final void emitAt(int xPosition, int yPosition) {
    this.lifts[54] = 1;
    this.explosion.originX = this.ballXPosition + (this.width >> 1);
    this.explosion.originY = this.ballYPosition + (this.height >> 1);
    GameWorld.stateChangeFunc(this.explosion, 12, xPosition, yPosition, this.lifts[0]);
    this.explosion.unpause();
  }
 
  public final void transform(int newBall) {
	   // The per-kind count never goes below zero, even when the old kind was never counted.
	   GameWorld.numOfBallsAI[this.lifts[42]]--;
	   if (GameWorld.numOfBallsAI[this.lifts[42]] < 0) {
	      GameWorld.numOfBallsAI[this.lifts[42]] = 0;
	   }

	   GameWorld.numOfBallsAI[newBall]++;
	   this.lifts[42] = newBall;
	   this.direction = GameWorld.parameters[newBall];
	   this.lifts[0] = GameWorld.feedThreshold[newBall];
	   this.lifts[22] = AnimatedSprite.getFrameWidth(this.direction, 0) >> 1;
	   this.lifts[23] = AnimatedSprite.getFrameHeight(this.direction, 0) >> 1;
	   this.lifts[16] = this.lifts[3];
	   this.lifts[17] = this.lifts[4];
	   GameWorld.stateChangeFunc(this.explosion, 7, this.lifts[3], this.lifts[4], this.lifts[0]);
	   this.explosion.unpause();
	}
 
  private void placeBehind(Actor actor) {
    if (this.lifts[29] == 0) {
      // Only the small layout places a follower, using the slot given by the current frame index.
      int slot = this.lifts[52];
      actor.pushBack(this.collision[this.actorType + 1 + this.lifts[29]][slot].x, this.collision[this.actorType + 1 + this.lifts[29]][slot].y, slot);
    } 
  }
}
