import javax.microedition.lcdui.Graphics;

public final class Actor implements GameConstants {

    public static int costTable[];
    public static short[][][] mapTiles;
    public static int[][] cellTable;

    public int id;
    public int state;
    public int actionType;
    public int spriteId;
    public int facing;
    public int posX;
    public int posY;
    public int width;
    public int height;
    private int boundary;

    public Actor target;

    public int[] stats;
    public boolean active;
    public boolean visible;

    public byte[] rawData;
    public int frameBase;

    public int chainCount; //the chain

    private static int bottomMargin = (Screen.width >> 2) - 20;

    public ParticleSystem effects;

    public AnimatedSprite bodySprite;
    public AnimatedSprite headSprite;
    private AnimatedSprite backdrop;
    private AnimatedSprite attackSprite;
    private AnimatedSprite freezeSprite;

    private Point aimPoint;

    public Point[][] bounds;

    public static int instanceCount;

    /**
     * Places this actor on the centre of its partner and derives its box from there.
     */
    private void snapToPartner(){
        // Centre of the partner's box, e.g. partner at (100,40) sized 32x48 gives (116,64); both
        // posX/posY and the stats[2]/[3] copies get the same value so later reads agree.
        posX = stats[2] = target.posX + (target.width >> 1);
        posY = stats[3] = target.posY + (target.height >> 1);
        stats[8] = stats[2] - (AnimatedSprite.getFrameWidth(38937, 0) >> 1);
        // Lifts the frame so its foot sits on the partner's last bound point, subtracting the gap
        // between that point and the partner's bottom edge as well as half the frame height.
        stats[9] = stats[3] - (AnimatedSprite.getFrameHeight(38937, 0) >> 1) - (target.height - (target.bounds[0][target.bounds[0].length-1].y - target.posY));
        stats[13] = (stats[8] + stats[16]);
        stats[14] = (stats[9] + stats[17]);
        // Horizontal span of the partner's first two bound points; stats[34] is a quarter of its
        // vertical span, e.g. a span of 40 gives 10.
        stats[33] = Math.abs(target.bounds[0][1].x - target.bounds[0][0].x);
        stats[34] = Math.abs(target.bounds[0][0].y - target.bounds[0][target.bounds[0].length-1].y) >> 2;
        stats[21] = 0;
        stats[55] = stats[2];
        stats[56] = target.bounds[0][target.bounds[0].length-1].y;
        // Moves stats[14] down by the same bottom gap that was subtracted in stats[9], so
        // stats[73] lines up with the partner's lower edge; updateBehavior measures the player's
        // reach against this point.
        stats[73] = (stats[14] + (target.height-(target.bounds[0][target.bounds[0].length-1].y - target.posY)));
    }

    /**
     * Stores the direction, resolves its palette, and reloads the freeze sprite only while
     * isAlive() holds, so a dead actor keeps its last sprite.
     */
    private void applyFacing(int dir){
        stats[1] = dir;
        stats[19] = AnimatedSprite.findPaletteIndex(38, dir);
        if(isAlive()){
            initSprite(freezeSprite,  2048,  stats[1], false, true, true);
        }
    }

    /**
     * Two-slot history: the previous anchor moves to stats[63]/[64] before the new one is written,
     * and the heading runs from old to new; swapping the order would give a zero-length heading.
     */
    private void pushHistory(int ax, int ay, int frame){
        stats[63] = stats[57];
        stats[64] = stats[58];
        stats[57] = ax;
        stats[58] = ay;
        stats[59] = frame;
        setHeading(stats[63], stats[64], stats[57], stats[58]);
    }

    /**
     * Middle point of this actor's spline, e.g. 7 points gives index 3; null until the spline is
     * ready, so callers must check.
     */
    public final Point getCurrentPoint(){
        SplinePath spline = World.splines[stats[7]];

        if(spline.ready){
            PointList points = spline.points;
            return points.items[points.count>>1];
        }

        return null;
    }

    /**
     * The path id is copied into stats[93] first because updateDrawOffset reads it to pick the
     * base offset.
     */
    public final void copyFrom(Actor a) {
        stats[93] = a.stats[7];
        headSprite.paletteIndex = AnimatedSprite.findPaletteIndex(headSprite.animIndex >> 10, a.facing);
        updateDrawOffset();

        applyFacing(a.facing);
    }

    /**
     * Picks an animation index from stats[35] scaled by bottomMargin, clamped below by stats[27]
     * and stats[41] and kept two under the zone limit; stats[42] must not be zero.
     */
    private int computeAnimIndex(){
        int frame = (stats[26] - (stats[35] / bottomMargin));
        // Adds half again, e.g. 10 becomes 15.
        int speedFrame = (frame + (frame >> 1));
        stats[25] = speedFrame < stats[27] ? stats[27] : speedFrame;

        int offset = ((stats[35] / stats[42]) - stats[42]);
        // Forces the offset to be negative, so the result only ever steps down from stats[25]
        // before clamping.
        if(offset >= 0) offset = -1;

        int result = stats[25] + offset <= stats[41] ? stats[41] : stats[25] + offset;
        int limit = World.stepOffsets[findZone(stats[25])];

        // Stays two below the zone's limit so the index never reaches it.
        return result >= limit ? limit - 2 : result;
    }

    private void updateDrawOffset(){
        stats[43] = World.baseOffsets[stats[93]] + findZone(stats[25]);
    }

    private void paintLayers(Graphics g){
        SplinePath spline = World.splines[stats[7]];

        if(spline.ready){
            PointList points = spline.points;

            if(stats[54] == 1){
                paintItems(g);
            }

            // Drawn from last point to first so the head point, index 0, ends up on top.
            for(int i=points.count-1; i>=0; --i){
                Point p = points.items[i];
                AnimatedSprite.drawFrame(g,
                    p.x,
                    p.y,
                    stats[43],
                    0, 0, 1,
                    2
                );
            }

            if(state == 3){
                int offset = stats[43] - 2;
                // Clamped so the highlight frame never drops below this path's base offset.
                if(offset < World.baseOffsets[stats[93]])offset = World.baseOffsets[stats[93]];

                int count = points.count;

                // highlight the occupied slots along the path
                for(int k=0; k<stats[92]; ++k){
                    // A slot past the current point count has no point to draw, so its timer is
                    // reset to 3100 instead.
                    if(World.slotIndex[stats[7]][k] < count){
                        if(World.slotUsed[stats[7]][k]){
                            Point p = points.items[World.slotIndex[stats[7]][k]];

                            AnimatedSprite.drawFrame(g,
                                p.x,
                                p.y,
                                offset,
                                0, 0, 1,
                                2
                            );
                        }
                    }

                    else{
                        World.slotTimers[stats[7]][k] = 3100;
                    }
                }
            }

            if ((stats[54] == 0) && (stats[84] == 1) && (freezeSprite != null)) {
                freezeSprite.draw(g, points.items[0].x, points.items[0].y);
            }

            if(stats[54] == 0)paintOverlay(g);

            //draw blinking fellows
            if(state == 3){
                Queue scaredActors = World.backQueues[stats[7]];

                // The first entry is skipped on purpose by the extra next() after rewind.
                scaredActors.rewind();
                scaredActors.next();
                Actor taggedActor;
                while ((taggedActor = scaredActors.next()) != null) {
                    int sx = taggedActor.stats[16] - taggedActor.stats[22];
                    int sy = taggedActor.stats[17] - taggedActor.stats[23];
                    AnimatedSprite.drawFrame(g,
                        sx,
                        sy,
                        taggedActor.spriteId,
                        2, 0, 16,
                        4
                    );
                }
            }
        }
    }

    private void paintOverlay(Graphics g){
        SplinePath spline = World.splines[stats[7]];

        if(spline.ready){
            PointList points = spline.points;
            Point p = points.items[0];

            switch(state){
                case 3: {
                    // Only rebuilds the anim indices when the head no longer matches stats[49],
                    // avoiding resets of running animations every frame.
                    if(headSprite.animIndex - 38912 != stats[49]){
                        bodySprite.animIndex = stats[0] + stats[49];

                        if(!GameScreen.noScores){
                            headSprite.animIndex = 38912 + stats[49];
                        } else {
                            // With scores hidden, the head of the 33792 type keeps its current
                            // animation.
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
                        16,
                        4
                    );

                    AnimatedSprite.drawFrame(g,
                        p.x,
                        p.y,
                        stats[0] + 24,
                        stats[48],
                        0,
                        16,
                        4
                    );
                    break;
                }
            }

            // stats[76] is -1 until updateFrame2 reserves a text slot; after that the slot follows
            // the head point and shows stats[74] prefixed by "*".
            if(stats[76] != -1){
                World.texts[stats[76]].originX = p.x;
                World.texts[stats[76]].originY = p.y - (World.fontHeight>>1);
                World.texts[stats[76]].text = "*" + stats[74];
                World.texts[stats[76]].visible = true;
            }
        }
    }

    private void paintItems(Graphics g){
        PointList points =  World.pointLists[stats[7]];

        int bias = World.baseOffsets[stats[93]];
        // Items get decreasing frame offsets from the last step offset down, one per point, so the
        // point list must not be longer than stepOffsets.
        int index = World.stepOffsets.length - 1;

        for(int i=points.count-1; i>=0; --i){
            Point p = points.items[i];
            AnimatedSprite.drawFrame(g,
                p.x,
                p.y,
                bias + index--,
                0, 0, 1,
                2
            );
        }
    }

    /**
     * Handles input and contact with the player while this actor is linked.
     *
     * @param delta time added to the release counter
     */
    private void updateBehavior(int delta){
        Queue queue = World.queues[stats[7]];

        if(!World.quitting && World.dialog == null){

        stats[96] = 0;

        // Escape, or restart while in reach, skips all input handling and falls through to the
        // link or reset step at the end.
        if(!Input.escape && (stats[45] != 1 || !Input.restart)){
            // A press counts only inside the view, from viewLeft/viewTop up to the screen size; a
            // tap counts anywhere.
            if((Input.pressed && (Input.pointer.x >= World.viewLeft && Input.pointer.x <= Screen.width) && ((Input.pointer.y >= World.viewTop) && (Input.pointer.y <= Screen.height))) || Input.tapped){

                if(stats[47] == 2){
                    World.refresh = true;
                    World.paused = false;
                    Input.tapped = false;

                    advanceCounter();

                    World.player.advanceCounter();

                    CollisionGrid.registerSweep(World.player);

                    Actor taggedActor;
                    // The first free partner of type 2 that is not our current one and whose own
                    // partner is neither in state 3 nor state 9 takes over; the actor returns at
                    // once, so only one is taken.
                    while ((taggedActor = CollisionGrid.nextSweepActor()) != null) {
                        if(taggedActor.actionType == 2 && target.id != taggedActor.id && (taggedActor.target == null || (taggedActor.target.state != 3 && taggedActor.target.state != 9))){
                            taggedActor.setShowing(false, stats[1]);
                            stats[46] = 0;
                            stats[47] = 0;

                            snapToPartner();

                            setState(0);

                            World.player.state = 1;
                            World.player.target = null;

                            World.release(this);

                            return;
                        }
                    }

                    // With no new partner found, everything queued is hidden and dropped before
                    // the player is freed.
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

                if(stats[45] == 1){
                    World.refresh = true;
                    World.paused = false;
                    World.release(this);

                    World.player.state = 1;
                    stats[45] = 0;
                    setState(1);
                    Input.tapped = false;

                    return;
                }

                if(World.refresh){
                    GameScreen.screenState = 10;
                    GameMenu.openScreen(1);
                    Input.tapped = false;

                    return;
                }
            }else if(!Input.pressed && !Input.restart){
                // Key input while in reach cancels the reach state and moves to state 2.
                if((Input.up || Input.down || Input.left || Input.right || Input.fire) && stats[45] == 1){
                    this.setState(2);
                    stats[45] = 0;
                    stats[46] = 0;
                    stats[71] = 0;
                    return;
                }
            }else if(World.player.state != 0){

                if(stats[47] == 2){
                    advanceCounter();

                    World.player.advanceCounter();

                    CollisionGrid.registerSweep(World.player);

                    Actor taggedActor;
                    while ((taggedActor = CollisionGrid.nextSweepActor()) != null) {
                        if(taggedActor.actionType == 2 && target.id != taggedActor.id && (taggedActor.target == null || (taggedActor.target.state != 3 && taggedActor.target.state != 9))){
                            taggedActor.setShowing(false, stats[1]);
                            stats[46] = 0;
                            stats[47] = 0;

                            // Unlike the tap branch, the hold branch relinks partners before
                            // snapping, so the new pair's targets point at each other.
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

                int dist;

                //see if the player reached this actor
                if((World.player.state != 2 || (World.player.target != null && World.player.target.id == this.id))
                        && (dist = Point.distance(World.player.posX, World.player.posY, stats[13], stats[73])) < stats[44]){
                    World.refresh = false;

                    stats[71] = 0;
                    stats[45] = 1;

                    initSprite(backdrop, 1111, stats[1], false, true, true);
                    return;
                }

                // Reach lapses 500 time units after the player leaves range; stats[71] is reset on
                // every exit so the next count starts from zero.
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

        // Escape outside the player's busy state commits the link: this actor becomes the player's
        // target and stats[47]=2 marks it linked.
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
    private void linkPartner(Actor player){
        // Free player: the old partner is cut loose and the two link both ways.
        if(player.target == null){
            this.target.target = null;
            this.target = player; //now he knows me
            player.target = this; //and i know him
            return;
        }

        Actor partner;
        (partner = player.target).target = this.target;
        partner.target.target = partner;

        partner.snapToPartner();
        partner.setState(0);
        this.target = player;
        player.target = this;
    }


    private void updateFrame2() {
        SplinePath spline = World.splines[stats[7]];
        // Ticks by 40 and wraps above 999999; the %120 check below then fires every third tick,
        // e.g. at 120, 240, 360.
        stats[70] += 40;

        if (stats[70] > 999999) {
            stats[70] = 0;
        }

        if (World.quitting) {
            setState(8);
        } else {
            if (!Input.escape && !Input.restart) {

                if (stats[76] == -1) {
                    // Reserves the score text slot once; paintOverlay depends on it not being -1.
                    stats[76] = World.showText(0, "", 0, 0, false, 20);
                }

                updateMovement();

                if (stats[70] % 120 == 0) {
                    SplinePath playerSpline = spline;
                    Actor player = this;

                    Queue buildQueue = World.queues[player.stats[7]];
                    Queue bonusQueue = World.backQueues[player.stats[7]];

                    int baseCount = playerSpline.points.size();

                    player.advanceCounter();
                    player.stats[91] = 0;
                    CollisionGrid.beginSweep(player, player.bounds[0], false);
                    CollisionGrid.ackEnabled = true;

                    Actor candidate;
                    while ((candidate = CollisionGrid.nextSweepActor()) != null) {
                        // Skips anything not of type 2, our own partner, and those already held by
                        // a partner in state 3.
                        if (candidate.actionType != 2 || candidate.id == player.target.id || (candidate.target != null && candidate.target.state == 3)) {
                            continue;
                        }

                        player.applyOrder(0);
                        if (player.stats[0] == 31744 && player.stats[84] == 1) {
                            bonusQueue.rewind();
                            Actor a;
                            while ((a = bonusQueue.next()) != null) {
                                if(a.state != 7){
                                    a.setBlink(false, 0);
                                    continue;
                                }
                                a.showBonus(player);
                                bonusQueue.removeCurrent();
                            }
                            bonusQueue.rewind();
                        } else {
                            player.applyOrder(2);
                        }

                        // The build queue keeps at most one such candidate: an earlier one is
                        // hidden and removed before the new one is added.
                        if (!buildQueue.contains(candidate)) {
                            if (buildQueue.count != 0) {
                                buildQueue.next().setShowing(false, player.stats[1]);
                                buildQueue.removeCurrent();
                                buildQueue.rewind();
                            }

                            buildQueue.add(candidate);
                        }

                        candidate.setShowing(true, player.stats[1]);
                        candidate.chainCount = player.chainCount;
                        player.stats[91] = 1;
                        break;
                    }

                    CollisionGrid.ackEnabled = false;

                    // stats[91] marks whether a type-2 candidate was taken; only when none was
                    // does the whole path sweep run.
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

                                    other.setPath(player.aimPoint, true);
                                    other.chainCount = player.chainCount;
                                }
                            }
                        }

                        // The actor follows its own aim point only if claimSlot gives it a slot.
                        if (World.claimSlot(buildQueue, player)) {
                            player.setPath(player.aimPoint, false);
                        }

                        buildQueue.rewind();

                        for (int i = baseCount-1; i >= 0; --i) {
                            Point p = playerSpline.points.items[i];
                            int size = (player.stats[25] >> 1);

                            // sweep the grid cells around this path point
                            CollisionGrid.cellQueue = null;
                            CollisionGrid.sweepOwner = player;
                            CollisionGrid.sweepRadius = size;
                            // Sets up a radial sweep by hand around each path point: the cell box
                            // covers the point plus or minus half of stats[25], e.g. point 50,
                            // size 12, cell 16 gives cells 2 to 3.
                            CollisionGrid.minCell.x = (p.x - size) / CollisionGrid.cellSize;
                            CollisionGrid.minCell.y = (p.y - size) / CollisionGrid.cellSize;
                            CollisionGrid.maxCell.x = (p.x + size) / CollisionGrid.cellSize;
                            CollisionGrid.maxCell.y = (p.y + size) / CollisionGrid.cellSize;
                            (CollisionGrid.cellQueue = CollisionGrid.cells[CollisionGrid.cellIndex(CollisionGrid.minCell)]).rewind();
                            CollisionGrid.currentCell.x = CollisionGrid.minCell.x;
                            CollisionGrid.currentCell.y = CollisionGrid.minCell.y;
                            // The stamp wraps above 999999 so it stays in int range; the grid
                            // relies on a fresh stamp per sweep to tell visited actors apart.
                            if (CollisionGrid.sweepStamp > 999999) {
                                CollisionGrid.sweepStamp = 0;
                            } else {
                                CollisionGrid.sweepStamp++;
                            }
                            CollisionGrid.center.x = p.x;
                            CollisionGrid.center.y = p.y;
                            CollisionGrid.radialMode = true;
                            CollisionGrid.boundsMode = false;
                            CollisionGrid.finished = false;

                            Actor taggedActor;
                            while ((taggedActor = CollisionGrid.nextSweepActor()) != null) {
                                if (taggedActor.actionType == 2 || (taggedActor.actionType == 3 && taggedActor.isDead())) {
                                    continue;
                                }

                                // Same bonus test as the bounds sweep below; type-3 actors that
                                // pass go to the bonus queue, others are pulled along the path and
                                // score 150 once each.
                                if (taggedActor.actionType == 3 && (taggedActor.stats[55] == 0 || player.stats[84] == 1) && ((taggedActor.stats[2] == 0 && ((taggedActor.stats[0] == player.stats[1] && (taggedActor.stats[48] > 0 || (player.stats[0] == 35840 && player.stats[84] == 1))) || (player.stats[0] == 40960 && player.stats[84] == 1))) || taggedActor.state == 7)) {
                                    if ((player.stats[0] != 31744 || player.stats[84] != 1 || taggedActor.state == 7) && !bonusQueue.contains(taggedActor)) {
                                        bonusQueue.add(taggedActor);
                                    }
                                } else if ((player.stats[0] != 35840 || player.stats[84] != 1) && (taggedActor.actionType != 3 || taggedActor.state != 0)) {
                                    if(!buildQueue.contains(taggedActor)){
                                        buildQueue.add(taggedActor);
                                        World.addScore(150);
                                    }

                                    taggedActor.setPath(CollisionGrid.pathPoint, true);
                                }

                                if (player.stats[0] == 31744 && player.stats[84] == 1 && taggedActor.stats[0] == player.stats[1] && taggedActor.stats[48] > 0) {
                                    continue;
                                }

                                taggedActor.chainCount = player.chainCount;
                            }
                        }

                        CollisionGrid.beginSweep(player, player.bounds[0], false);

                        // Counts live, non-state-7 bonus holders inside the bounds when the 31744
                        // mode is on; zero means the bonus zone is empty.
                        int bindMonserter = 0;
                        Actor taggedActor;

                        while ((taggedActor = CollisionGrid.nextSweepActor()) != null) {
                            if (taggedActor.actionType == 3 && taggedActor.isDead()) {
                                continue;
                            }

                            if (taggedActor.actionType == 3 && (taggedActor.stats[55] == 0 || player.stats[84] == 1) && ((taggedActor.stats[2] == 0 && ((taggedActor.stats[0] == player.stats[1] && (taggedActor.stats[48] > 0 || (player.stats[0] == 35840 && player.stats[84] == 1))) || (player.stats[0] == 40960 && player.stats[84] == 1))) || taggedActor.state == 7)) {
                                if (player.stats[0] == 31744 && player.stats[84] == 1) {
                                    if (taggedActor.state != 7) ++bindMonserter;

                                    // stats[88] is the bonus chosen next and stats[89] its armed
                                    // flag; stats[90] holds the one being claimed, so one is not
                                    // added twice.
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
                            } else if (taggedActor.actionType != 2 && (player.stats[0] != 35840 || player.stats[84] != 1) && (taggedActor.actionType != 3 || taggedActor.state != 0)) {
                                if(!buildQueue.contains(taggedActor)){
                                    buildQueue.add(taggedActor);
                                    World.addScore(150);
                                }

                                taggedActor.setPath(CollisionGrid.pathPoint, true);
                            }

                            if (taggedActor.actionType == 3 && buildQueue.count != 0) continue;
                            taggedActor.chainCount = player.chainCount;
                        }

                        //clear if any bonus and no monsters within bonus zone
                        if (bindMonserter == 0 && player.stats[0] == 31744 && player.stats[84] == 1) {
                            if (player.stats[90] != -1) {
                                player.stats[90] = -1;

                                //seek for a new bonus
                                if (bonusQueue.count > 0) {
                                    player.stats[89] = 0;
                                    Actor a = bonusQueue.removeAt(0, true);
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

                        // In the 40960 mode the blink uses facing -1 rather than the actor's own.
                        int facing = (player.stats[0] == 40960 && player.stats[84] == 1) ? -1 : player.stats[1];

                        if (bonusQueue.count != 0 && buildQueue.count == 0) {
                            bonusQueue.rewind();
                            Actor a;
                            while ((a = bonusQueue.next()) != null) {
                                if (a.state != 7) {
                                    a.setBlink(true, facing);
                                    continue;
                                }
                                a.showBonus(player);
                                bonusQueue.removeCurrent();
                            }
                            bonusQueue.rewind();
                        } else if (player.stats[0] == 31744 && player.stats[84] == 1) {
                            bonusQueue.rewind();
                            Actor a;
                            while ((a = bonusQueue.next()) != null) {
                                if (a.state != 7) {
                                    a.setBlink(false, facing);
                                    continue;
                                }
                                bonusQueue.removeCurrent();
                            }
                            bonusQueue.rewind();
                        } else {
                            // The chain count grows only when neither bonus branch runs.
                            player.chainCount++;
                            player.applyOrder(2);
                        }
                    }
                }

                // Both arguments are never positive, so the boost shrinks as the player moves away
                // from (stats[10], stats[11]).
                boostSpeed(-Math.abs(World.player.posX - stats[10]), -Math.abs(World.player.posY - stats[11]));

            } else if (Input.escape || Input.restart) {
                World.release(this);

                World.refresh = true;
                World.player.state = 1;
                // Escape or restart releases the actor and frees the player before state 8;
                // restart is cleared so the next frame does not handle it again.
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
}
