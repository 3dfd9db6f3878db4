import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;

public final class Actor implements GameConstants
{
    // Static data tables
    public static int[] costTable;
    public static short[][][] mapTiles;
    public static int[][] cellTable;
    // Instance fields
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
    private AnimatedSprite backdrop;
    private AnimatedSprite attackSprite;
    private boolean markerVisible;
    private Point aimPoint;
    public int[] stats;
    public boolean visible;
    public boolean active;

    public Point[][] bounds;
    public byte[] rawData;

    public int chainCount;
    public ParticleSystem effects;
    public boolean activated;

    // -------------------------------------------------------------------------
    // update() — tick-based update dispatcher (switch)
    // -------------------------------------------------------------------------
    public final void update()
    {
        final int tickDelta = 40;
        final int subDelta = 20;
        switch (actionType)
        {
            case 1:
                switch (state)
                {
                    case 0:
                        stats[70] += tickDelta;
                        if (stats[6] == 0)
                        {
                            if (stats[70] >= stats[5])
                            {
                                bodySprite.playing = true;
                                headSprite.playing = true;
                                bodySprite.visible = true;
                                headSprite.visible = true;
                                stats[6] = 1;
                                stats[5] = 0;
                            }
                        }
                        else
                        {
                            updateBehavior(tickDelta);
                            if (!bodySprite.playing)
                            {
                                setState(1);
                            }
                        }
                        break;

                    case 1:
                        stats[70] += tickDelta;
                        if (depth != stats[1])
                        {
                            if (World.settings != null && !World.settings[4])
                            {
                                copyFrom(this);
                            }
                        }
                        updateBehavior(tickDelta);
                        if (stats[65] >= 0 && stats[12] == 0)
                        {
                            // The counter goes up by 40 each tick. After it passes 16000, both
                            // sprites are told to stop at their last frame and the counter is set
                            // to -1, which disables this branch for good until something sets it
                            // back to 0 or above.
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
                                    // While the body animation is still playing in this mode,
                                    // nothing else in the state-1 block runs this tick, including
                                    // the reset of stats[23] below.
                                    break;
                                }
                                if (stats[70] < 6000)
                                {
                                    // The facing index is the direction from (stats[13],
                                    // stats[14]) to (stats[10], stats[11]) divided by stats[50],
                                    // so stats[50] must not be zero. If the result equals
                                    // stats[20] it is moved down by one, which keeps it from
                                    // matching that value.
                                    stats[15] = Point.direction(stats[13], stats[14], stats[10], stats[11]) / stats[50];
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
                                if (stats[23] == 1)
                                {
                                    break;
                                }
                                // pick a new random variant, different from the previous one
                                while (stats[24] == (stats[24] = World.random.nextInt(4)))
                                    ;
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
                                // Only variant 3 stores a horizontal offset: the gap between
                                // stats[2] and stats[8], minus half the width of frame 0 of
                                // animation 38937. For example, a gap of 100 and a frame width of
                                // 40 gives 80. Every other variant stores 0.
                                stats[21] = (stats[24] == 3
                                             ? (Math.abs(stats[2] - stats[8]) - (AnimatedSprite.getFrameWidth(38937, 0) >> 1))
                                             : 0);
                                // stats[23] = 1 marks a variant as running, and the branch above
                                // exits early while it is set. The check below clears it, together
                                // with the timer, once the body animation stops.
                                stats[23] = 1;
                                stats[70] = 0;
                            }
                        }
                        if (stats[23] == 1 && !bodySprite.playing)
                        {
                            stats[70] = 0;
                            stats[23] = 0;
                        }
                        break;

                    case 2:
                        updateEngaged();
                        break;

                    case 3:
                        // State 3: spline-path movement
                    {
                        SplinePath splinePath = World.splinePaths[stats[7]];
                        // The movement step is skipped only when the actor is already active and
                        // stats[57]/[58] still match the values cached last tick in
                        // stats[63]/[64].
                        if (!activated || stats[63] != stats[57] || stats[64] != stats[58])
                        {
                            updateMovement();
                        }
                        restorePosition(tickDelta);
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
                        // The speed boost uses how far stats[57]/[58] moved since the last tick,
                        // and the cache is updated right after. Keep this order, because updating
                        // the cache first would make the delta zero.
                        boostSpeed(stats[63] - stats[57], stats[64] - stats[58]);
                        stats[63] = stats[57];
                        stats[64] = stats[58];
                        int pathX = splinePath.points.vertices[0].x;
                        int pathY = splinePath.points.vertices[0].y;
                        int range = World.viewSize;
                        // Input only counts when the player is not in state 0, no overlay is open,
                        // and the player is within half of World.viewSize of the path's first
                        // vertex.
                        if ((Input.firePressed || Input.selectPressed)
                                && World.player.state != 0
                                && World.overlay == null
                                && Point.distance(World.player.posX, World.player.posY, pathX, pathY) < range >> 1)
                        {
                            releaseGroup(false);
                            setState(2);
                        }
                        stats[96] = 0;
                        break;
                    }

                    case 5:
                        if (!bodySprite.playing)
                        {
                            setState(1);
                        }
                        break;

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
                        updateMovement();
                        int speed = 20;
                        int remaining = World.splinePaths[stats[7]].arcLength() - stats[53];
                        // When less than 1024 units of arc length remain, the path is treated as
                        // finished and the actor returns to state 0.
                        if (remaining < 1024)
                        {
                            setState(0);
                        }
                        else
                        {
                            SplinePath splinePath2 = World.splinePaths[stats[7]];
                            long[] tangent = splinePath2.scratch;
                            // binary search for the segment that holds the remaining distance
                            int segment = 0;
                            int span = splinePath2.order - 1;
                            while (span > 0)
                            {
                                int half = span >> 1;
                                if (splinePath2.knotDistances[segment + half] < remaining)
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
                            // offset is the distance into the segment. The two lines below
                            // evaluate the derivative of the cubic, c1 + 2*c2*t + 3*c3*t^2, in
                            // 10-bit fixed point, with each product shifted right by 10. They use
                            // long arithmetic so the squared terms cannot overflow.
                            long offset = remaining - splinePath2.knotDistances[segment];
                            tangent[0] = (splinePath2.splineX[1][segment] + (offset * ((splinePath2.splineX[2][segment] << 1) + (3L * offset * splinePath2.splineX[3][segment] >> 10)) >> 10));
                            tangent[1] = (splinePath2.splineY[1][segment] + (offset * ((splinePath2.splineY[2][segment] << 1) + (3L * offset * splinePath2.splineY[3][segment] >> 10)) >> 10));
                            int step;
                            // The tangent length is multiplied by a speed of 20 and forced to at
                            // least 1, so the divide below never divides by zero. Progress then
                            // advances by 40960 divided by that step, which is smaller when the
                            // path is steeper.
                            if ((step = speed * Point.intPart(Point.sqrt((int) (splinePath2.scratch[0] * splinePath2.scratch[0] >> 10) + (int) (splinePath2.scratch[1] * splinePath2.scratch[1] >> 10)))) == 0)
                            {
                                step = 1;
                            }
                            stats[53] += Point.divide(40960, step);
                        }
                        boostSpeed(10, 10);
                        if (stats[35] < stats[40])
                        {
                            setState(0);
                        }
                        break;
                    }

                    case 9:
                        stats[70] += tickDelta;
                        if (stats[70] > World.idleDuration)
                        {
                            setState(0);
                        }
                        break;
                }
                // The timer counts down by 40 per tick. Once it reaches 102 or less it snaps to 0
                // rather than going negative, so it is always either 0 or above 62.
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
                    if (stats[84] == 0 && state != 3 && state != 9)
                    {
                        stats[80] += subDelta;
                        if (stats[80] > 1000)
                        {
                            stats[80] = 0;
                            if (stats[85] > 0)
                            {
                                // Once per accumulated 1000 units (20 per tick), stats[85] drops
                                // by stats[82]/60. Because it is checked before subtracting, it
                                // can end up below zero for one period before it is reset to 0.
                                stats[85] -= stats[82] / 60;
                            }
                            else
                            {
                                stats[85] = 0;
                            }
                        }
                    }
                    if (stats[84] == 1)
                    {
                        stats[80] += subDelta;
                        // The mode set by stats[84] = 1 runs out after stats[86] units, but never
                        // while the actor is in state 2, 3 or 7. When it ends, the counter, the
                        // flag and stats[85] are all cleared together.
                        if (stats[80] > stats[86] && state != 3 && state != 2 && state != 7)
                        {
                            stats[80] = (stats[84] = 0);
                            stats[85] = 0;
                        }
                    }
                }
                updateTargets(tickDelta);
                effects.update();
                break;

            case 3:
                updateSecondary();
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
        // File layout, read back to front over the entries: a short count, then for each entry a
        // byte cost, a byte cell count, and for each cell an int id, a byte count and that many
        // shorts. Any IOException is ignored, which leaves the tables partly filled.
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
        if (indices == null)
        {
            switch (typeId)
            {
                // Type 7 also fills World.sharedBounds with the same shapes, built as a separate
                // array.
                case 7:
                    bounds = new Point[1][];
                    rawData = new byte[1];
                    World.sharedBounds = new Point[1][];
                    loadPolygonsInto(bounds, typeId, needsOffset, null);
                    loadPolygonsInto(World.sharedBounds, typeId, needsOffset, null);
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
        int entry = 0;
        // Finds the highest index whose cost equals typeId. If none match, entry stays 0, so the
        // first table is used without any warning.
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
            for (int i = target.length - 1; i >= 0; i--)
            {
                // The shorts come in x,y pairs, so the point count is half the array length. A
                // two-point shape has only its first point shifted by the position and is tagged 2
                // in rawData; every other shape is tagged 1.
                target[i] = new Point[mapTiles[entry][i].length >> 1];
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
                // Each requested index is looked up by its cell id. If no cell matches, target[i]
                // stays null and rawData[i] stays 0.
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
                                   boolean autoLoop, boolean useTileset, boolean autoPlay)
    {
        // A new sprite made here is only assigned to the local parameter, so the caller never sees
        // it. Callers need to pass a sprite that already exists.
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
        // The parameter names do not match what they set: autoLoop sets stopAtEnd and useTileset
        // sets visible.
        sprite.stopAtEnd = autoLoop;
        sprite.visible = useTileset;
        sprite.playing = autoPlay;
    }

    // =========================================================================
    // setPath
    // =========================================================================
    private void setPath(Point targetPoint, boolean addMarker)
    {
        aimPoint.set(targetPoint);
        // The marker sprite is only created or reset when the marker was hidden before. If it is
        // already showing, only the aim point changes.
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
            attackSprite.setAnchor(1, 2);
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
            spawn(mode);
        }
        else
        {
            stats[29] = 1;
            if (!skipSpawn)
            {
                spawn(mode);
            }
            else
            {
                stats[1] = 0;
            }
        }
        initState(0);
    }

    // =========================================================================
    // advanceCounter
    // =========================================================================
    private void advanceCounter()
    {
        // Wraps to 0 after 999999, so the counter stays within six digits.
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
            // When progress is not -1, the delta is added to the progress stat and that running
            // total becomes the distance.
            distance = stats[progress] += delta;
        }
        else
        {
            distance = delta;
        }
        // Moves distance units from the start along a step vector in 10-bit fixed point; note that
        // X uses the negated step. If a product sign shows the point has crossed past the target
        // on either axis, the point is clamped to the target and false is returned.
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
        // Only actors of action type 2 have a backdrop; every other type ignores this call.
        if (actionType != 2)
        {
            return;
        }
        if (!visible)
        {
            // When showing from a hidden state, the backdrop restarts visible and playing. Hiding
            // resets it to invisible and stopped.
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
        // The outer test is true when stats[1] or stats[31] is nonzero or the state is 5 or 7, and
        // highlight mode does not exclude state 6. If it fails, layer 1 draws a fallback frame
        // instead.
        if ((stats[1] != 0 || stats[31] != 0 || state == 5 || state == 7) && (!World.highlightMode || state != 6))
        {
            if (layerId == 0)
            {
                if (active && state != 7)
                {
                    active = false;
                }
                AnimatedSprite.drawFrame(graphics, posX, posY, World.shadowFrame, 0, 0, 4, 16);
                // When stats[53] == 1 the body plays once. After the animation stops, the flag is
                // cleared and the actor is added to the active list.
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
            AnimatedSprite.drawFrame(graphics, stats[3], stats[58], stats[27], stats[26], 0, 1, 2);
        }
        if (layerId == 1)
        {
            // Effects of type 5 and 6 are drawn after the body and all others before it, so those
            // two types appear on top. Neither is drawn into World.offscreenGraphics.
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
                    if (stats[31] != 1)
                    {
                        if (stats[52] > 0)
                        {
                            AnimatedSprite.drawFrame(graphics, stats[16] - stats[22], stats[17] - stats[23],
                                                     facing, 1, 0, 16, 4);
                        }
                        if (stats[41] == 0)
                        {
                            AnimatedSprite.drawFrame(graphics, stats[16] - stats[22], stats[17] - stats[23],
                                                     facing + 2, stats[52], 0, 16, 4);
                        }
                        else
                        {
                            AnimatedSprite.drawFrame(graphics, stats[16] - stats[22], stats[17] - stats[23],
                                                     facing + 2, 0, 0, 16, 4);
                        }
                        if (World.showIndicators && stats[48] < stats[51])
                        {
                            AnimatedSprite.drawFrame(graphics, stats[16] - stats[49], stats[17] - stats[50],
                                                     1040, stats[48], 0, 16, 4);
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
                                                 facing + 1, 1, 0, 16, 4);
                    }
                    break;

                case 5:
                    // In state 5, stats[16]/[17] are taken as 10-bit fixed point and the offset is
                    // added, whereas other states subtract it.
                    AnimatedSprite.drawFrame(graphics, (stats[16] >> 10) + stats[22], (stats[17] >> 10) + stats[23],
                                             facing, 3, 0, 1, 2);
                    break;

                case 7:
                    bodySprite.draw(graphics, stats[16] - stats[22], stats[17] - stats[23]);
                    break;
            }
        }
    }

}
