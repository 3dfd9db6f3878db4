public final class Actor implements GameConstants {
 public static int[] costTable;
 public static short[][][] mapTiles;
 public static int[][] cellTable;
 public int actionType;
 public int facing;
 public int posX;
 public int posY;
 public int width;
 public int height;
 public int depth;
 public int state;

 private int boundary;
 public Actor target;
 public int id;

 public AnimatedSprite bodySprite;
 public AnimatedSprite headSprite;

 private AnimatedSprite bodySprite2;

 public int[] stats;

 public boolean active;
 public Point[][] bounds;
 public byte[] rawData;
 public int chainCount;
 public int frameBase;
 public ParticleSystem effects;
 public boolean activated;
 private static boolean bonusPending = false;

 /**
  * Three mutually exclusive motion modes, picked in priority order: stats[10], then stats[12],
  * then stats[31]; updateFrame and slot allocation run after any of them.
  */
 private void updateMotion() {
  if(stats[10] == 1) {
   stats[13] += 120;
   stats[14] = 2 * Point.sin(stats[13]);
   // stats[14] is a 10-bit fixed-point offset added to the base Y in stats[4] and shifted back,
   // e.g. base 50 and offset 2048 give (51200 + 2048) >> 10 = 52.
   stats[17] = (stats[4] << 10) + stats[14];
   stats[17] >>= 10;
   // Integer bounds of +1 and -1 with strict comparisons mean this ends only when the computed Y
   // equals the base exactly.
   if(stats[11] == 1 && stats[17] < stats[4] + 1 && stats[17] > stats[4] - 1) {
    stats[10] = 0;
    setAction(stats[18]);
   }
  } else if(stats[12] == 1) {
   stats[13] += 160;
   stats[14] = stats[15] * Point.sin(stats[13]);
   stats[17] = (stats[4] << 10) + stats[14];
   stats[17] >>= 10;
   // Overshooting past the base clamps Y to it and pins the phase at Point.cap, so later ticks
   // stay settled even if stats[11] is not 1.
   if(stats[17] > stats[4]) {
    if(stats[11] == 1) {
     stats[12] = 0;
     setAction(stats[18]);
    }
    stats[17] = stats[4];
    stats[13] = Point.cap;
   }
  } else if(stats[31] == 1) {
   // When clampAlongLine reports no further movement, the line motion ends; state 7 hands its
   // facing to the host's item slot, and any other state retires the actor.
   if(!clampAlongLine(20, 13, 14, 32, 33, 16, 17, 34, 35, 39)) {
    stats[31] = 0;
    stats[1] = 1;
    active = false;
    if(state == 7) {
     state = 3;
     Actor p = World.hosts[0];
     int slot = facing;
     slot = mapItemSlot(slot);
     if(slot != -1) {
      p.stats[slot] = facing;
      p.stats[0]++;
      // The host's total width is the per-item width times the new count, and stats[9] centres
      // that row on the host; e.g. width 20, 3 items and host centre 100 give 100 - 30 = 70.
      int h = p.stats[11] * p.stats[0];
      p.stats[9] = p.posX + (p.width >> 1) - (h >> 1);
     }
    } else {
     World.retire(this);
    }
   }
  }
  updateFrame();
  // A world slot is allocated once, only while stats[1] is 0; -1 in stats[40] marks "not yet
  // allocated".
  if(stats[1] == 0) {
   if(stats[40] == -1) {
    stats[40] = World.allocSlot(0, stats[3], stats[4], stats[0]);
   }
  }
 }

 /**
  * Sets up straight-line motion from (sx, sy) to (tx, ty), storing a unit direction that
  * clampAlongLine consumes.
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
  int ds = Point.sqrt(((stats[34] * stats[34]) + (stats[35] * stats[35])) << 10);
  // Prevents division by zero when both end points coincide.
  if(ds == 0) {
   ds = 1;
  }
  // normalized direction in 10-bit fixed point
  stats[34] = Point.fixedDiv(stats[34] << 10, ds);
  stats[35] = Point.fixedDiv(stats[35] << 10, ds);
  stats[39] = 0;
  stats[31] = 1;
  // A zero direction would never advance, so line motion is switched off instead.
  if(stats[34] == 0 && stats[35] == 0) {
   stats[31] = 0;
  }
 }

 /**
  * Sets up the aiming arc towards t and enters mode 5; the stats[16] and stats[17] slots hold t's
  * raw 10-bit fixed-point position.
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
  // 0 when the target lies to the right of the start X, 360 otherwise; this selects which side the
  // angles are measured from.
  stats[45] = stats[16] > stats[32] ? 0 : 360;
  stats[43] = Point.angle(stats[16] >> 10, stats[17] >> 10, stats[32], (2 * (stats[17] >> 10)) - stats[33]);
  stats[44] = Point.angle(stats[16] >> 10, stats[17] >> 10, stats[32], stats[33]);
  // A target within one tile horizontally gets the special value 301 in stats[39].
  if(Math.abs(stats[32] - t.posX) < World.tileSize) {
   stats[39] = 301;
  }
  setMode(5);
 }

 private void updateFrame() {
  if(stats[12] == 1) {
   // stats[25] must be non-zero while stats[12] is 1; the frame index follows the distance from
   // the base Y.
   stats[26] = Math.abs(stats[4] - stats[17]) / stats[25];
  } else {
   stats[26] = 0;
  }
  // Keeps the frame index below the frame count in stats[57].
  if(stats[26] >= stats[57]) {
   stats[26] = stats[57] - 1;
  }
 }

 private void updatePosition() {
  if(World.focus == null || !(Input.right || Input.left || Input.up || Input.down)) {
   stats[2] = 0;
  } else {
   // The hold counter grows by 40 per tick while a direction key stays down and resets when none
   // is pressed.
   stats[2] += 40;
  }
  int step = World.tileSize / 4;
  if(World.focus != null && World.focus.stats[0] == 31744 && World.focus.stats[84] == 1) {
   step >>= 1;
  }
  // The cursor speeds up the longer a key is held, e.g. tile size 32 gives a step of 8; after two
  // ticks stats[2] = 80, so 80 * 30 >> 10 = 2 and each move is 10. Without a focus the cursor
  // jumps a whole tile.
  int stamina = World.focus != null ? step + (stats[2] * 30 >> 10) : World.tileSize;
  boolean occupied = false;
  // Every actor receives the cursor position, and the cursor counts as occupied if any actor has
  // flag 45 set.
  for(int i = World.actors.length - 1; i >= 0; i--) {
   World.actors[i].stats[10] = posX;
   World.actors[i].stats[11] = posY;
   if(World.actors[i].stats[45] == 1) {
    occupied = true;
   }
  }
  if(World.lockedTarget != null) {
   posX = World.lockedTarget.posX;
   posY = World.lockedTarget.posY;
   Input.pointer.x = posX;
   Input.pointer.y = posY;
  }
  if(Input.dragging) {
   posX = Input.pointer.x;
   posY = Input.pointer.y;
   int n = -1;
   int bd = 999999;
   // Dragging marks the closest reachable actor; actors in states 7, 8 or 9, or beyond their own
   // reach in stats[44], are skipped.
   for(int i = World.actors.length - 1; i >= 0; i--) {
    Actor a = World.actors[i];
    if(a.state == 7 || a.state == 9 || a.state == 8) {
     World.distances[i] = -1;
    } else {
     if(a.state == 3) {
      World.distances[i] = Point.distance(posX, posY, World.paths[i].points.items[0].x, World.paths[i].points.items[0].y);
     } else {
      World.distances[i] = Point.distance(posX, posY, a.stats[13], a.stats[73]);
     }
     if(World.distances[i] > a.stats[44]) {
      World.distances[i] = -1;
     }
    }
    if(World.distances[i] != -1 && World.distances[i] < bd) {
     n = i;
     bd = World.distances[i];
    }
   }
   if(n != -1) {
    World.actors[n].stats[96] = 1;
   }
  } else if(Input.tapped) {
   posX = Input.pointer.x;
   posY = Input.pointer.y;
  } else if(Input.held) {
   posX = Input.pointer.x;
   posY = Input.pointer.y;
  } else if(Input.left) {
   // Free movement applies only when advanceToTile returns false, which happens just while a focus
   // is busy or the cursor is occupied.
   if(!advanceToTile(occupied)) {
    posX -= stamina;
    Input.pointer.x -= stamina;
   }
  } else if(Input.right) {
   if(!advanceToTile(occupied)) {
    posX += stamina;
    Input.pointer.x += stamina;
   }
  } else if(Input.up) {
   if(!advanceToTile(occupied)) {
    posY -= stamina;
    Input.pointer.y -= stamina;
   }
  } else if(Input.down) {
   if(!advanceToTile(occupied)) {
    posY += stamina;
    Input.pointer.y += stamina;
   }
  } else if(Input.follow) {
   Input.pointer.x = posX;
   Input.pointer.y = posY;
  }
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
    int hs = World.tileSize >> 1;
    if(posX > World.mapWidth + World.mapLimit) {
     posX = World.mapLimit;
    }
    posX = World.origin.x + hs + ((posX - World.origin.x) / World.tileSize) * World.tileSize;
    posY = World.origin.y + hs + ((posY - World.origin.y) / World.tileSize) * World.tileSize;
   }
  } else if(Input.left || Input.right || Input.up || Input.down) {
   Screen.scrollX = Input.cameraTarget;
  }
 }

 private boolean advanceToTile(boolean v) {
  if((World.focus != null && World.focus.state != 3) || v) {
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
   Input.pointer.x = posX;
   Input.pointer.y = posY;
   return true;
  }
  return true;
 }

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
  * Changing state stops any attached text particle first; states 3, 4 and 8 can re-enter setState,
  * so this runs again for each nested state.
  */
 public final void setState(int next) {
  state = next;
  if(stats[76] != -1) {
   World.particleSystems[stats[76]].stop();
   stats[76] = -1;
  }
  if(depth != stats[1] && World.flags != null) {
   if(!World.flags[4] && state != 7 && state != 3) {
    copyFrom(this);
   }
  }
  if(activated) {
   World.bind(this);
  }
  Actor lead;
  switch (state) {
   case 0:
    stats[53] = 0;
    stats[54] = 0;
    clearFocus();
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
    World.slotQueues[stats[7]].clear();
    stats[23] = 0;
    stats[70] = 0;
    if(stats[65] >= 0) {
     initSprite(bodySprite, stats[0] + 26, 0, false, true, true);
     initSprite(headSprite, 38938, stats[1], false, true, true);
    }
    break;
   case 2:
    stats[92] = 0;
    stats[62] = 0;
    stats[12] = 0;
    World.paths[stats[7]].reset();
    World.player.target = null;
    World.slotQueues[stats[7]].clear();
    World.focus = this;
    World.player.state = 0;
    stats[67] = 0;
    stats[76] = World.addText(0, "", 0, 0, false, 20);
    World.particleSystems[stats[76]].halted = false;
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
    registerSlot();
    if(stats[74] >= 5) {
     Point pt = getCurrentPoint();
     if(stats[74] <= 7) {
      World.addText(0, MathUtil.lookup("NICE_STRETCH"), pt.x, pt.y, true, 17);
     } else if(stats[74] >= 8 && stats[74] <= 10) {
      World.addText(0, MathUtil.lookup("SUPER_STRETCH"), pt.x, pt.y, true, 17);
     } else {
      World.addText(0, MathUtil.lookup("MEGA_STRETCH"), pt.x, pt.y, true, 17);
     }
     if(stats[74] >= 8) {
      World.setLevelFlag(1, 9);
     }
     World.playSound(17, 0);
    }
    clearFocus();
    lead = World.groupQueues[stats[7]].next();
    if(lead.stats[1] == 1 || lead.stats[31] == 1) {
     World.groupQueues[stats[7]].clear();
     // The lead is already finished or moving, so the group is dropped and the actor goes straight
     // to state 8; the rest of this case must not run.
     setState(8);
     return;
    }
    lead.enqueue(this);
    lead.setMode(2);
    Actor p = World.groupQueues[stats[7]].next();
    while(p != null) {
     p.stats[41] = 1;
     p = World.groupQueues[stats[7]].next();
    }
    World.groupQueues[stats[7]].rewind();
    updateHeading(World.paths[stats[7]], 49, 15, 24, BaseConstants.altSizesCopy, false);
    initSprite(bodySprite, stats[0] + stats[49], 0, false, true, true);
    initSprite(headSprite, 38912 + stats[49], stats[1], false, true, true);
    World.release(this);
    bodySprite.tickOffset = headSprite.tickOffset = 1;
    break;
   case 4:
    Queue group = World.groupQueues[stats[7]];
    group.rewind();
    Actor p2 = group.next();
    // The first member is the lead and is skipped; only followers respawn.
    p2 = group.next();
    while(p2 != null) {
     p2.spawn(-1);
     p2 = group.next();
    }
    World.detach(this);
    if(group.count > 1) {
     // Each follower beyond the lead adds 7 charge.
     addCharge(7 * (group.count - 1));
    }
    bonusPending = false;
    if(stats[84] == 0 && stats[85] >= 1024) {
     beginAction();
     if(stats[0] == 36864) {
      bonusPending = true;
     }
    }
    if(stats[0] == 36864 && stats[84] == 1) {
     swapWith(group.take(0, true));
    }
    group.clear();
    stats[65] = 0;
    setState(8);
    break;
   case 5:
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
    // Uses the mode 6 sprites but leaves the actor in state 1.
    state = 1;
    bodySprite.tickOffset = headSprite.tickOffset = 1;
    stats[21] = 0;
    break;
   case 7:
    Queue gq = World.groupQueues[stats[7]];
    if(stats[0] != 31744 || stats[84] != 1) {
     orderByDistance(true);
    }
    gq.rewind();
    Actor a = gq.next();
    while(a != null) {
     a.stats[2] = 1;
     a.setAction(2);
     a.setSelected(false);
     a.stats[55] = 0;
     a.target = this;
     int i = World.actors.length - 1;
     while(i >= 0) {
      World.blocked[a.stats[21]][i] = false;
      World.blockedCache[a.stats[21]][i] = false;
      i--;
     }
     a = gq.next();
    }
    clearFocus();
    gq.rewind();
    Actor p3 = gq.next();
    p3.placeBehind(this);
    gq.rewind();
    SplinePath path = World.paths[stats[7]];
    // Near the path's last sampled segment (within 40), the heading uses the stored point in
    // stats[28] and stats[29] instead of the player.
    if(stats[0] == 31744 && stats[84] == 1 && path.order > 2 && Point.segmentDistance(path.sampleX[path.order - 3], path.sampleY[path.order - 3], path.sampleX[path.order - 2], path.sampleY[path.order - 2], World.player.posX, World.player.posY) <= 40) {
     setHeading(stats[28], stats[29], stats[57], stats[58]);
    } else {
     setHeading(World.player.posX, World.player.posY, stats[57], stats[58]);
    }
    stats[70] = 0;
    break;
   case 8:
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
     q.rewind();
     p3 = q.next();
     if(p3 != null && p3.actionType == 2) {
      stats[54] = 1;
      stats[66] = stats[25];
      linkPartner(p3);
      snapToPartner();
      buildPath(World.paths[stats[7]]);
      commitPath(World.paths[stats[7]]);
      p3.setShowing(false, stats[1]);
      q.rewind();
      chainCount++;
      applyOrder(0);
      applyOrder(2);
     } else if(q.count != 0) {
      q.rewind();
      p3 = q.next();
      while(p3 != null) {
       if(p3.actionType == 1 && p3.id != id) {
        p3.activate(false);
       }
       p3 = q.next();
      }
      activate(true);
     }
    }
    World.player.target = null;
    World.slotQueues[stats[7]].clear();
    clearFocus();
    stats[21] = 0;
    Queue group2 = World.groupQueues[stats[7]];
    if(group2.count != 0) {
     group2.rewind();
     p3 = group2.next();
     while(p3 != null) {
      p3.setBlink(false, stats[1]);
      p3 = group2.next();
     }
    }
    // A non-empty group restarts the group run in state 7 unless the world is paused.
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

 public final void initialize(int id, int rank, int type, int level) {
  // The stats array is allocated once, with 98 entries, and reused on later calls.
  if(stats == null) {
   stats = new int[98];
  }
  stats[0] = id;
  if(isAlive()) {
   bodySprite2 = new AnimatedSprite(2048);
   stats[82] = type;
   stats[85] = level;
   stats[84] = 0;
   // rank must be non-zero, e.g. rank 2 gives 1024 / 12 = 85.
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
   // A level of 1024 or more sets flag stats[84].
   if(stats[85] >= 1024) {
    stats[84] = 1;
   }
   if(stats[0] == 31744) {
    stats[30] = 1;
   }
  }
 }
}
