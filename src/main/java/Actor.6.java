public final class Actor implements GameConstants {
    public static int[] costTable;
    public static short[][][] mapTiles;
    public static int[][] cellTable;
    public static int instanceCount;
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
    private Point aimPoint;
    public int[] stats;
    public boolean visible;
    public Point[][] bounds;
    public byte[] rawData;
    public int chainCount;

    /**
     * Picks a bucket index from path.limit and forces it to the side of limits[0] or limits[1]
     * that matches the final heading. extra1 and extra2 are not read. When apply is true, the
     * rotated bounds are rebuilt and copied into the path's points.
     */
    private void updateHeading(SplinePath path, int index, int extra1, int extra2, int[] limits, boolean apply) {
        // Heading of the last segment of the path, from sample order-2 to order-1, so path.order
        // must be at least 2.
        int heading = Point.headingOf(path.sampleX[path.order - 2], path.sampleY[path.order - 2],
                path.sampleX[path.order - 1], path.sampleY[path.order - 1]);

        // path.limit / 15 clamped to 0..23. For example, a limit of 100 gives 6 and a limit of 400
        // gives 23.
        stats[index] = path.limit;
        stats[index] /= 15;
        if (stats[index] >= 24) {
            stats[index] = 23;
        }
        stats[index] = stats[index] < 0 ? 0 : stats[index];

        // Headings below 90 or above 270 keep a limit near 90 (65..115) below limits[0] and a
        // limit near 270 (245..295) at or above limits[1]. Other headings get the reverse.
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
            // stats[52] caches the last heading used for rotation, so the template is only
            // re-transformed when the heading changes.
            if (stats[52] != heading) {
                Point.transformPoints(World.templatePoints[0], bounds[0], heading);
                stats[52] = heading;
            }
            // Always copies bounds[0] into the path's first point set with a zero angle, even when
            // the heading is unchanged.
            Point.transformPoints(bounds[0], path.points.points[0], 0);
        }
    }

    /**
     * Maps an index to a zone. A match with stats[27] wins first with 4. Otherwise an exact entry
     * in World.zoneEdges is tried, then a neighbour index, then a range between zoneEdges[i] and
     * zoneEdges[i+1] for i in 1..3, which yields 2..4. -1 means no zone was found.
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
            // For a remainder of 0 or 1 mod 3, the index is retried against its neighbour inside
            // the same group of three: 0 steps down, 1 steps up.
            index = index % 3 == 0 ? index - 1 : index + 1;
            if ((zone = World.findIndexIn(index, zoneEdges.length, zoneEdges)) == -1) {
                // The range test uses the opposite neighbour, not the one just looked up.
                int other = index % 3 == 0 ? index + 1 : index - 1;
                for (int i3 = 1; i3 < 4; i3++) {
                    // zoneEdges is read up to index 4, so it must hold at least five entries. The
                    // ranges assume descending edges, and both bounds are exclusive.
                    if (other < zoneEdges[i3] && other > zoneEdges[i3 + 1]) {
                        return i3 + 1;
                    }
                }
            }
            return zone;
        } else {
            int zone;
            if ((zone = World.findIndexIn(index, zoneEdges.length, zoneEdges)) == -1) {
                for (int other = 1; other < 4; other++) {
                    if (index < zoneEdges[other] && index > zoneEdges[other + 1]) {
                        return other + 1;
                    }
                }
            }
            return zone;
        }
    }

    /**
     * Drains matching actors from this actor's queue, chosen by stats[7]. Order 0 disables actors
     * from other chains that are not type 2. Order 1 hides type-2 actors. Order 2 stops other
     * chains blinking in the team queue. Each pass resets the cursor before and after, so later
     * iteration starts clean.
     */
    private void applyOrder(int order) {
        Queue queue;
        Actor other;
        switch (order) {
            case 0:
                if ((queue = World.actorQueues[stats[7]]).size != 0) {
                    queue.reset();
                    // With stats[72] == 1, type-6 actors also get setState3(2) before they are
                    // disabled.
                    if (stats[72] != 1) {
                        while ((other = queue.next()) != null) {
                            if (other.chainCount != chainCount &&
                                    other.actionType != 2) {
                                other.setEnabled(Constants.modeDefault, false);
                                // Removal happens through the cursor while iterating, which keeps
                                // the walk consistent.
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
                                other.setEnabled(Constants.modeDefault, false);
                                queue.removeCurrent();
                            }
                        }
                    }
                    queue.reset();
                    return;
                }
                break;
            case 1:
                if ((queue = World.actorQueues[stats[7]]).size != 0) {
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
                if ((queue = World.teamQueues[stats[7]]).size != 0) {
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
     * corner polygons overlap in either direction, and some own point inside aimBounds comes
     * within the combined half-widths (stats[25] / 2 each) of a point on the other path.
     */
    private boolean canAttack(Actor other) {
        if (other.state == 3 && other.id != id) {
            if (!World.splines[other.stats[7]].ready) {
                return false;
            }
            Point[] ownCorners = World.splines[stats[7]].getCorners();
            Point[] otherCorners = World.splines[other.stats[7]].getCorners();
            // Overlap is tested both ways. A polygon contained in the other may only show up from
            // one side.
            if (!Point.polygonsOverlap(ownCorners, otherCorners, Constants.aimBounds, aimPoint)
                    && !Point.polygonsOverlap(otherCorners, ownCorners, Constants.aimBounds, aimPoint)) {
                return false;
            }
            PointList ownPoints = World.splines[stats[7]].points;
            PointList otherPoints = World.splines[other.stats[7]].points;
            Point[] bounds = Constants.aimBounds;
            int ownHalf = stats[25] >> 1;
            int otherHalf = other.stats[25] >> 1;
            for (int i3 = ownPoints.count - 1; i3 >= 0; i3--) {
                Point pt;
                if ((pt = ownPoints.points[i3]).x >= bounds[0].x &&
                        pt.x <= bounds[1].x &&
                        pt.y >= bounds[0].y &&
                        pt.y <= bounds[1].y) {
                    for (int i4 = otherPoints.count - 1; i4 >= 0; i4--) {
                        if (Point.pointsWithin(pt, ownHalf, otherPoints.points[i4], otherHalf, aimPoint)) {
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
     * Uses bounds[index * 2] of the other actor and the full stats[25] as the radius. A spline
     * that is not ready never hits.
     */
    public final boolean hitsSegment(Actor other, int index) {
        SplinePath path;
        if ((path = World.splines[stats[7]]).ready) {
            PointList points = path.points;
            int slot = index << 1;
            for (int i3 = points.count - 1; i3 >= 0; i3--) {
                if (Point.pointsWithin(other.bounds[slot], points.points[i3], stats[25], aimPoint)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Rebuilds the path for the current state, then moves along it. State 2 uses a short step at
     * 25 or less, and state 3 at 35 or less.
     */
    private void updateMovement() {
        SplinePath path = World.splines[stats[7]];
        switch (state) {
            case 2:
                // Mode 31744 with stats[84] == 1 routes through team waypoints. Any other mode
                // goes straight at the player.
                if (stats[0] == 31744 && stats[84] == 1) {
                    planPath(path);
                    break;
                }
                planDirectPath(path);
                break;
            case 3:
                SplinePath path1 = path;
                Actor self = this;
                Queue queue;
                (queue = World.teamQueues[self.stats[7]]).reset();
                Actor other1;
                while ((other1 = queue.next()) != null) {
                    // Team members with stats[31] or stats[1] set are dropped before their
                    // positions are used as waypoints.
                    if (other1.stats[31] == 1 || other1.stats[1] == 1) {
                        queue.removeCurrent();
                    }
                }
                queue.reset();
                int count;
                // The order is team size + 1: sample 0 is this actor and the rest are team centres
                // in reverse queue order.
                path1.order = count = queue.size + 1;
                path1.sampleX[0] = self.stats[2];
                path1.sampleY[0] = self.stats[3];
                if (queue.size != 0) {
                    count--;
                    // the first queued entry's slot holds the target point instead
                    queue.next();
                    path1.sampleX[count] = self.stats[28];
                    path1.sampleY[count] = self.stats[29];
                    Actor other2;
                    while ((other2 = queue.next()) != null) {
                        count--;
                        path1.sampleX[count] = other2.posX + (other2.width >> 1);
                        path1.sampleY[count] = other2.posY + (other2.height >> 1);
                    }
                    queue.reset();
                } else {
                    // With no team, the target point sits at index 1 and the order grows to 2.
                    path1.sampleX[count] = self.stats[28];
                    path1.sampleY[count] = self.stats[29];
                    path1.order += 1;
                }
                if (self.stats[0] == 31744 && self.stats[84] == 1) {
                    self.stats[35] = 0;
                    // Total length is the sum of segment lengths, each reduced from the 10-bit
                    // fixed-point scale by >> 10.
                    for (int i3 = path1.order - 2; i3 >= 0; i3--) {
                        self.stats[35] += Point.sqrtFixed(Point.squaredDistance(path1.sampleX[i3], path1.sampleY[i3],
                                path1.sampleX[i3 + 1], path1.sampleY[i3 + 1])) >> 10;
                    }
                } else {
                    self.stats[35] = Point.distance(path1.sampleX[0], path1.sampleY[0],
                            path1.sampleX[path1.order - 1], path1.sampleY[path1.order - 1]) >> 10;
                }
                // Tile count is rounded to the nearest tile and clamped to 1..12. For example,
                // with a tileSize of 16 and a length of 40, the result is (40 - 8) / 16 + 1 = 3.
                self.stats[74] = (self.stats[35] - (World.tileSize >> 1)) / World.tileSize + 1;
                if (self.stats[74] <= 0) {
                    self.stats[74] = 1;
                }
                if (self.stats[74] > 12) {
                    self.stats[74] = 12;
                }
                int firstSegment = Point.distance(path1.sampleX[0], path1.sampleY[0], path1.sampleX[1], path1.sampleY[1]);
                int lastSegment = Point.distance(path1.sampleX[path1.order - 2], path1.sampleY[path1.order - 2],
                        path1.sampleX[path1.order - 1], path1.sampleY[path1.order - 1]);
                self.stats[32] = Point.turnAngle(path1.sampleX[path1.order - 2], path1.sampleY[path1.order - 2],
                        path1.sampleX[path1.order - 1], path1.sampleY[path1.order - 1], lastSegment);
                self.setFacing(path1, firstSegment);
                int firstLen = firstSegment >> 10;
                int lastLen;
                // The divisor grows with the last segment's length. Under 150 it is len / 4 + 37;
                // under 200 it is len / 2; otherwise it is 2 * len - 300. A zero divisor is forced
                // to 1 to avoid division by zero.
                if ((lastLen = lastSegment >> 10) < 150) {
                    int divisor = lastLen / 4 + 37;
                    self.stats[32] += Point.multiplyFixed(
                            Point.multiplyFixed(self.stats[36], Point.cosOf(self.stats[37])),
                            GameConstants.bonusPoints) >> 10;
                    if (divisor == 0) {
                        divisor = 1;
                    }
                    // stats[39] is min(firstLen, 150) + 50 in fixed point. For example, a firstLen
                    // of 80 gives 130 << 10.
                    self.stats[39] = (firstLen < 150 ? firstLen : 150) + 50 << 10;
                    // stats[38] = 100 * (firstLen in fixed point / divisor). For example, with a
                    // firstLen of 80 and a lastLen of 100 the divisor is 62, so 100 * (81920 / 62)
                    // = 132100.
                    self.stats[38] = 100 * ((firstLen << 10) / divisor);
                } else if (lastLen < 200) {
                    int divisor = lastLen / 2;
                    self.stats[32] += Point.multiplyFixed(
                            Point.multiplyFixed(self.stats[36], Point.cosOf(self.stats[37])),
                            GameConstants.bonusPoints) >> 10;
                    if (divisor == 0) {
                        divisor = 1;
                    }
                    self.stats[39] = (firstLen < 150 ? firstLen : 150) + 50 << 10;
                    self.stats[38] = 100 * ((firstLen << 10) / divisor);
                } else {
                    int divisor = (lastLen << 1) - 300;
                    self.stats[32] += Point.multiplyFixed(Point.multiplyFixed(self.stats[36], Point.cosOf(self.stats[37])), GameConstants.bonusPoints) >> 10;
                    if (divisor == 0) {
                        divisor = 1;
                    }
                    self.stats[39] = (firstLen < 150 ? firstLen : 150) + 50 << 10;
                    self.stats[38] = 100 * ((firstLen << 10) / divisor);
                }
                path1.advanceAlong(path1.order, path1.sampleX, path1.sampleY,
                        self.stats[31], self.stats[32], self.stats[39], self.stats[38]);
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
                SplinePath path2 = path;
                Actor self2 = this;
                // On first use, the chase path runs from this actor to the player and is marked
                // ready.
                if (!path2.ready) {
                    path2.sampleX[0] = self2.stats[2];
                    path2.sampleY[0] = self2.stats[3];
                    path2.sampleX[1] = World.player.posX;
                    path2.sampleY[1] = World.player.posY;
                    path2.order = 2;
                    path2.ready = true;
                }
                // Sample point stats[53] units before the end of the arc. When stats[30] is 0 it
                // replaces the end point.
                Point pt = path2.sampleAt(path2.arcLength() - self2.stats[53], path2.order - 2);
                if (self2.stats[30] == 0) {
                    path2.sampleX[1] = pt.x;
                    path2.sampleY[1] = pt.y;
                    path2.order = 2;
                }
                self2.stats[35] = Point.distance(path2.sampleX[0], path2.sampleY[0], path2.sampleX[1], path2.sampleY[1]);
                self2.stats[32] = Point.turnAngle(path2.sampleX[0], path2.sampleY[0], path2.sampleX[1], path2.sampleY[1],
                        self2.stats[35]);
                self2.stats[35] >>= 10;
                self2.stats[39] = (self2.stats[35] < 150 ? self2.stats[35] : 150) + 50 << 10;
                // Same piecewise scale as the divisor: half the distance under 200, otherwise 2 *
                // d - 300, kept in fixed point.
                self2.stats[38] = (self2.stats[35] < 200 ? self2.stats[35] >> 1 : (self2.stats[35] << 1) - 300) << 10;
                path2.advanceAlong(path2.order, path2.sampleX, path2.sampleY,
                        self2.stats[31], self2.stats[32], self2.stats[39], self2.stats[38]);
                if (stats[54] == 0) {
                    updateHeading(path, 48, 15, 24, BaseConstants.altSizes, false);
                    break;
                } else {
                    break;
                }
        }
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
            // The draw offset is refreshed only when stats[53] is zero.
            if (stats[53] == 0) {
                updateDrawOffset();
            }
            // stats[54] == 1 rebuilds the path and skips the heading update.
            if (stats[54] == 1) {
                buildPath(path);
                return;
            }
            if (state == 2) {
                updateHeading(path, 48, 15, 24, BaseConstants.altSizes, true);
            }
        }
    }

    private void planPath(SplinePath path) {
        int count;
        int playerGap;
        int queued;
        int firstLen;
        int firstSegment;
        int lastSegment;
        int divisor;
        // Nothing is planned while this actor sits exactly on the player, unless stats[54] forces
        // it.
        if (stats[2] - World.player.posX == 0 &&
                stats[3] - World.player.posY == 0 &&
                stats[54] != 1) {
            return;
        }

        Queue queue;
        queue = World.teamQueues[stats[7]];
        count = queue.size + 1;
        queue.reset();
        path.order = count;
        path.sampleX[0] = stats[2];
        path.sampleY[0] = stats[3];

        // State 7 appends the stored target (stats[28], stats[29]) past the team waypoints and
        // never appends the player.
        if (state == 7) {
            path.order++;
            path.sampleX[count] = stats[28];
            path.sampleY[count] = stats[29];
        }

        if (queue.size != 0) {
            Actor other;
            while ((other = queue.next()) != null) {
                count--;
                // A team member counts as a waypoint only with stats[31] and stats[1] both zero.
                // Others are removed, leaving their slot unwritten.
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
        if (((queued = queue.size + 1) == 1 || playerGap > stats[40]) && state != 7) {
            path.order += 1;
            if (path.order > 2) {
                // If the player is more than 40 units off the previous segment, the player's
                // position is stored as the new target. Otherwise an earlier non-zero target is
                // reused.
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
        for (int i4 = path.order - 2; i4 >= 0; i4--) {
            stats[35] += Point.sqrtFixed(Point.squaredDistance(path.sampleX[i4], path.sampleY[i4],
                    path.sampleX[i4 + 1], path.sampleY[i4 + 1])) >> 10;
        }

        stats[74] = (stats[35] - (World.tileSize >> 1)) / World.tileSize + 1;
        if (stats[74] <= 0) {
            stats[74] = 1;
        }
        if (stats[74] > 12) {
            stats[74] = 12;
        }

        // A path no longer than stats[40] is stretched along its first segment to exactly
        // stats[40]. stats[35] must be non-zero here or the division fails.
        if (stats[35] <= stats[40]) {
            // The scale factor is stats[40] / stats[35] in 10-bit fixed point. For example,
            // stretching 50 to 100 gives a factor of 2048, which doubles the offset.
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
            stats[32] += Point.multiplyFixed(Point.multiplyFixed(stats[36], Point.cosOf(stats[37])), GameConstants.bonusPoints) >> 10;
            if (divisor == 0) {
                divisor = 1;
            }
        } else if (divisor < 200) {
            divisor /= 2;
            stats[32] += Point.multiplyFixed(Point.multiplyFixed(stats[36], Point.cosOf(stats[37])), GameConstants.bonusPoints) >> 10;
            if (divisor == 0) {
                divisor = 1;
            }
        } else {
            divisor = (divisor << 1) - 300;
            stats[32] += Point.multiplyFixed(Point.multiplyFixed(stats[36], Point.cosOf(stats[37])), GameConstants.bonusPoints) >> 10;
            if (divisor == 0) {
                divisor = 1;
            }
        }

        // Multi-point paths use the first-segment speed. A two-point path uses the fixed value 2
        // and the distance-based scale.
        if (path.order > 2) {
            stats[39] = (firstLen < 150 ? firstLen : 150) + 50 << 10;
            stats[38] = 100 * ((firstLen << 10) / divisor);
        } else {
            stats[39] = 2;
            stats[38] = (stats[35] < 200 ? stats[35] >> 1 : (stats[35] << 1) - 300) << 10;
        }

        path.advanceAlong(path.order, path.sampleX, path.sampleY,
                stats[31], stats[32], stats[39], stats[38]);
    }

    private void planDirectPath(SplinePath path) {
        // Uses & rather than &&, so both comparisons are always evaluated.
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
                // When stats[54] is set, the old start becomes the end and the actor's current
                // position becomes the new start.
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
        if (stats[35] <= stats[40]) {
            path.sampleX[1] = path.sampleX[0] + ((path.sampleX[1] - path.sampleX[0]) *
                    ((stats[40] << 10) / stats[35]) >> 10);
            path.sampleY[1] = path.sampleY[0] + ((path.sampleY[1] - path.sampleY[0]) *
                    ((stats[40] << 10) / stats[35]) >> 10);
            stats[35] = stats[40];
        }

        // Turn angles in 90..189 aim at the end point offset by (-stats[33], -stats[34]). Angles
        // 190..345 keep the turn angle itself. All others aim with the x offset added instead.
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

        stats[32] += Point.multiplyFixed(Point.multiplyFixed(stats[36], Point.cosOf(stats[37])), GameConstants.bonusPoints) >> 10;
        stats[39] = (stats[35] < 150 ? stats[35] : 150) + 50 << 10;
        stats[38] = (stats[35] < 200 ? stats[35] >> 1 : (stats[35] << 1) - 300) << 10;

        path.advanceAlong(path.order, path.sampleX, path.sampleY,
                stats[31], stats[32], stats[39], stats[38]);
    }

    /**
     * Sets the heading stats[31] from the first segment, using the same offset rule as
     * planDirectPath. length is that segment's length in fixed point.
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
}
