/**
 * Spatial hash grid used for broadphase queries over actors.
 *
 * <p>Actors are inserted into every cell their bounds overlap. A query is
 * started with {@link #startPathSearch} or {@link #startNearSearch} and its
 * hits are then read one by one with {@link #nextObject()}.</p>
 */
public final class Constants implements GameConstants {
    // ==========================================================================
    // Fields
    // ==========================================================================

    /** Size of each spatial-hash cell in world units. */
    static int    tileSize;

    /** Grid dimensions in cells (x = columns, y = rows). */
    static Point    gridDims;

    /** Grid buckets, stored row by row. */
    public static Queue[] tiles;

    /** Actor that started the current query. */
    static Actor     currentObject;

    /** Minimum cell of the current query range. */
    public static Point   rangeMin;

    /** Maximum cell of the current query range. */
    public static Point   rangeMax;

    /** Cell currently being visited. */
    static Point       cursor;

    /** Bucket currently being visited. */
    static Queue  currentTile;

    static int minCell;

    /** Stamp of the current range search, counted up per search. */
    static int sweepStamp;

    static int searchRadius;

    /** Point passed to the overlap tests of range searches. */
    static Point       searchCentre;

    /** Result point passed to the overlap tests. */
    public static Point     hitPoint;

    /** When true, path searches also accept polygons that merely touch. */
    public static boolean allowFallback;

    /** Query polygon of the current path search. */
    private static Point[] routePoints;

    /** Polygon of the candidate being tested. */
    private static Point[] currentPoints;

    /** Two-point scratch buffer. */
    public static Point[] scratchPoints;

    /** AABB scratch: minimum bounds computed by {@link Point#computeBounds}. */
    static Point       boundsMin;

    /** AABB scratch: maximum bounds computed by {@link Point#computeBounds}. */
    static Point       boundsMax;

    /** Shape kind of the candidate being tested (1 = polygon, 2 = span). */
    private static int currentKind;

    /** True while a path search is active. */
    static boolean isSearchingPath;

    /** True while a range search is active. */
    static boolean isSearchingRange;

    /** True while a near search is active. */
    static boolean isSearchingNear;

    // ==========================================================================
    // Spatial grid
    // ==========================================================================

    /**
     * Initializes the spatial grid.
     *
     * @param unused1   not used
     * @param unused2   not used
     * @param levelPixW map/level pixel width
     * @param levelPixH map/level pixel height
     * @param cellSize  pixels per cell
     */
    public static final void initGrid(int unused1, int unused2,
                                      int levelPixW, int levelPixH, int cellSize) {
        isSearchingPath  = false;
        isSearchingRange  = false;
        isSearchingNear  = false;

        tileSize = cellSize;
        cursor    = new Point();
        rangeMin  = new Point();
        rangeMax   = new Point();
        searchCentre   = new Point();
        hitPoint = new Point(0, 0);

        // Example: levelPixW 100 and cellSize 32 give (100+32)/32 = 4 columns, covering pixels
        // 0..127. Height gets one more row: levelPixH 100 gives 5.
        int gridW = (levelPixW + tileSize) / tileSize;
        int gridH = ((levelPixH + tileSize) / tileSize) + 1;
        gridDims = new Point(gridW, gridH);

        tiles = new Queue[gridDims.x * gridDims.y];
        // Every bucket is created up front, so queries never meet a null bucket.
        for (int i = tiles.length - 1; i >= 0; --i) {
            tiles[i] = new Queue();
        }

        scratchPoints = new Point[2];
        scratchPoints[0] = new Point();
        scratchPoints[1] = new Point();

        boundsMin = new Point();
        boundsMax  = new Point();
    }

    /**
     * Places an object into every spatial-grid bucket its bounds overlap.
     *
     * @param actor the object to insert
     */
    public static final void insertObject(Actor actor) {
        boundsMin.x = 0;
        boundsMin.y = 0;
        boundsMax.x = 0;
        boundsMax.y  = 0;

        // Action types 2 and 3 occupy one World.cellPixelSize square from their position; other
        // actors use the bounds of bounds[0].
        if (actor.actionType == 3 || actor.actionType == 2) {
            boundsMin.set(actor.posX, actor.posY);
            boundsMax.set(actor.posX + World.cellPixelSize, actor.posY + World.cellPixelSize);
        } else {
            Point.computeBounds(actor.bounds[0], boundsMin, boundsMax);
        }

        // Bounds must lie inside the level so the bucket index stays within tiles; no clamping is
        // done.
        toTileCoords(boundsMin);
        toTileCoords(boundsMax);

        // An actor spanning several cells is inserted into each, so a query covering several of
        // them can return it more than once.
        for (int row = boundsMin.y; row <= boundsMax.y; ++row) {
            for (int col = boundsMin.x; col <= boundsMax.x; ++col) {
                tiles[row * gridDims.x + col].insert(actor);
            }
        }
    }

    /**
     * Starts a broadphase search for objects touching {@code polygon}.
     * Call {@link #nextObject()} repeatedly to iterate the hits.
     *
     * @param actor             the caller actor
     * @param polygon           the query polygon
     * @param allowFallbackHits not used
     */
    public static final void startPathSearch(Actor actor, Point[] polygon, boolean allowFallbackHits) {
        currentTile   = null;
        currentObject = actor;

        cursor.set(actor.posX / tileSize, actor.posY / tileSize);
        toTileCoords(cursor);

        Point.computeBounds(polygon, rangeMin, rangeMax);

        rangeMin.x /= tileSize;
        rangeMin.y /= tileSize;
        rangeMax.x /= tileSize;
        rangeMax.y /= tileSize;

        // Only action type 6 gets a range check; when it fails, currentTile stays null and
        // nextObject returns null at once.
        if (actor.actionType == 6) {
            int bucket = tileIndex(rangeMin);
            if (bucket >= tiles.length || bucket < 0) return;
            currentTile = tiles[bucket];
        } else {
            currentTile = tiles[tileIndex(rangeMin)];
        }

        currentTile.reset();
        cursor.set(rangeMin);
        isSearchingPath  = true;
        isSearchingRange  = false;
        isSearchingNear  = false;

        // Kept by reference; the polygon must not change while hits are being read.
        routePoints = polygon;
    }

    /**
     * Starts a search for objects whose shape contains the caller's position.
     *
     * @param actor the caller actor
     */
    public static void startNearSearch(Actor actor) {
        currentTile   = null;
        currentObject = actor;

        // A near search covers just the caller's own cell.
        rangeMin.set(actor.posX / tileSize, actor.posY / tileSize);
        rangeMax.set(rangeMin);

        currentTile = tiles[tileIndex(rangeMin)];
        currentTile.reset();
        cursor.set(rangeMin);
        isSearchingNear = true;
        isSearchingRange  = false;
        isSearchingPath  = false;
    }

    /**
     * Advances the active query to the next broadphase match.
     * Returns {@code null} when exhausted.
     *
     * @return the next candidate, or {@code null}
     */
    public static final Actor nextObject() {
        Actor candidate;

        if (currentTile == null) return null;

        while (true) {
            candidate = currentTile.next();

            // When a bucket runs out, the cursor moves right along the row, then to the start of
            // the next row; iteration ends past rangeMax.y or past the last bucket.
            while (candidate == null) {
                currentTile.reset();
                cursor.x++;
                if (cursor.x > rangeMax.x) {
                    cursor.x = rangeMin.x;
                    cursor.y++;
                    if (cursor.y > rangeMax.y) return null;
                }
                int bucket = tileIndex(cursor);
                if (bucket >= tiles.length) return null;
                currentTile = tiles[bucket];
                currentTile.reset();
                candidate = currentTile.next();
            }

            // Skip actors that cannot interact with the current caller.

            if (currentObject != null && candidate.chainCount == currentObject.chainCount) {
                // A candidate with the caller's chainCount is skipped, including the caller
                // itself.
                continue;
            }
            if (!candidate.active) {
                continue;
            }
            if (currentObject.actionType == 1
                    && currentObject.stats[0] == 35840
                    && currentObject.stats[84] == 1
                    && (candidate.actionType == 4
                        || (candidate.actionType == 3
                            && candidate.stats[0] != currentObject.stats[1]
                            && candidate.state != 7))) {
                continue;
            }

            // The start methods set at most one of these flags.
            boolean pathSearch = isSearchingPath;
            boolean rangeSearch = isSearchingRange;
            boolean nearSearch = isSearchingNear;

            boolean matched = false;

            // The candidate's shape for its current frame; rawData at the same index gives its
            // kind, 1 for a polygon and 2 for a span.
            currentPoints = candidate.bounds[candidate.frameBase];
            currentKind = candidate.rawData[candidate.frameBase];

            if (nearSearch) {
                // For action type 2, near searches test bounds[1] and path searches test
                // bounds[0], while the kind still comes from frameBase.
                if (candidate.actionType == 2) {
                    currentPoints = candidate.bounds[1];
                }
                if (currentKind == 1) {
                    // Four-point polygons use the rectangle test.
                    if (currentPoints.length == 4) {
                        matched = Point.pointInRect(currentObject.posX, currentObject.posY, currentPoints);
                    } else {
                        matched = Point.pointInPolygon(currentObject.posX, currentObject.posY, currentPoints);
                    }
                } else if (currentKind == 2) {
                    matched = Point.pointInSpan(currentObject.posX, currentObject.posY,
                            currentPoints[0].x, currentPoints[0].y, currentPoints[1].x);
                }
            } else if (rangeSearch) {
                if (currentKind == 1) {
                    matched = Point.overlapsPolygon(currentPoints, searchCentre, searchRadius, hitPoint);
                } else if (currentKind == 2) {
                    matched = Point.overlapsSegment(currentPoints[0], currentPoints[1].x, searchCentre, searchRadius, hitPoint);
                }
            } else if (pathSearch) {
                if (candidate.actionType == 2) {
                    currentPoints = candidate.bounds[0];
                }
                if (currentKind == 1) {
                    matched = Point.overlapsPolygons(routePoints, currentPoints, hitPoint);
                }
            }

            if (matched) {
                return candidate;
            }

            if (!allowFallback) {
                continue;
            }

            // The fallback retests the current-frame shape, undoing the bounds[0] swap for action
            // type 2, and tries both argument orders of polygonsTouch.
            currentPoints = candidate.bounds[candidate.frameBase];
            currentKind = candidate.rawData[candidate.frameBase];
            boolean closeMatch = false;
            if (isSearchingPath && currentKind == 1) {
                closeMatch = Point.polygonsTouch(routePoints, currentPoints)
                        || Point.polygonsTouch(currentPoints, routePoints);
            }
            if (closeMatch) {
                return candidate;
            }
        }
    }

    /**
     * Calls {@link World#addIfAbsent} for every grid bucket overlapped by
     * the current bounds polygon of {@code actor}.
     *
     * @param actor the object to check
     */
    public static final void insertAll(Actor actor) {
        cursor.set(currentObject.posX / tileSize, currentObject.posY / tileSize);
        toTileCoords(cursor);

        Point.computeBounds(actor.bounds[actor.frameBase], rangeMin, rangeMax);

        rangeMin.x /= tileSize;
        rangeMin.y /= tileSize;
        rangeMax.x /= tileSize;
        rangeMax.y /= tileSize;

        // Visits every cell of the range once, starting with rangeMin; the index is not
        // range-checked.
        currentTile = tiles[tileIndex(rangeMin)];
        cursor.set(rangeMin);

        while (true) {
            World.addIfAbsent(currentTile, actor);
            cursor.x++;
            if (cursor.x > rangeMax.x) {
                cursor.x = rangeMin.x;
                cursor.y++;
                if (cursor.y > rangeMax.y) return;
            }
            currentTile = tiles[tileIndex(cursor)];
        }
    }

    // ==========================================================================
    // Helpers
    // ==========================================================================

    /** Converts a pixel coordinate to a tile coordinate in-place. */
    private static void toTileCoords(Point point) {
        // Integer division truncates toward zero, so with cellSize 32 both 31 and -31 map to cell
        // 0.
        point.set(point.x / tileSize, point.y / tileSize);
    }

    // ==========================================================================
    // Grid indexing
    // ==========================================================================

    /**
     * Converts a 2D tile coordinate to a flat 1D grid array index.
     *
     * @param t point with tile-space coordinates in {@code x} and {@code y}
     * @return flat 1D grid array index
     */
    static int tileIndex(Point t) {
        // Row-major: (x=3, y=2) with 10 columns gives 23. x is not checked against gridDims.x, so
        // an x past the row lands in the next row.
        return t.y * gridDims.x + t.x;
    }


    /**
     * Takes an actor out of every bucket that holds it.
     *
     * @param actor the object to remove
     */
    public static final void detach(Actor actor) {
        for (int i = tiles.length - 1; i >= 0; --i) {
            Queue tile = tiles[i];
            tile.reset();
            for (Actor a = tile.next(); a != null; a = tile.next()) {
                if (a == actor) {
                    tile.removeCurrent();
                }
            }
            tile.reset();
        }
    }
}
