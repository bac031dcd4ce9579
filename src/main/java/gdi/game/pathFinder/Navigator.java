/*
 * Finds and caches walking routes on one map and drives sprites along them. For each mover it
 * keeps a path finder, a table of cleaned paths keyed by start and target tile, and one wrapper
 * mover for routes that end at an asset. moveTo gets a path through getPath and hands its steps to
 * the sprite, and the given event is queued on the map world once the walk animation finishes.
 */
package gdi.game.pathFinder;

import gdi.game.animations.AbstractAnimation;
import gdi.game.events.UserEvent;
import gdi.game.map.Map;
import gdi.game.map.MapTile;
import gdi.game.map.MapTileAsset;
import gdi.game.map.WalkingMapSprite;
import gdi.game.pathFinder.astar.AStarPathFinder;
import gdi.game.pathFinder.dijkstra.Dijkstra;
import gdi.util.math.Vec2D;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class Navigator {

    /**
     * Paths per mover, keyed by start and target. Asset routes are stored under the wrapper mover,
     * so they are kept apart from plain routes of the same mover.
     */
    private HashMap<Mover, HashMap<Connection, Path>> cachedPaths;
    /**
     * One reusable asset wrapper per mover; its asset is swapped on each asset request.
     */
    private HashMap<Mover, AssetMover> cachedAssetMovers;
    private HashMap<Mover, PathFinder> cachedPathFinders;

    private Map map;

    public Navigator(Map map) {
        this.map = map;
        this.cachedPaths = new HashMap<>();
        this.cachedAssetMovers = new HashMap<>();
        this.cachedPathFinders = new HashMap<>();
    }

    /**
     * Returns false when any argument is null, the sprite has no tile, or no path exists.
     * Otherwise movement starts and the event is queued when it ends.
     */
    public boolean moveTo(WalkingMapSprite sprite, Mover mover, double speed, MapTile target, final UserEvent event) {
        if (sprite != null) {
            if (mover != null) {
                if (target != null) {
                    MapTile start = sprite.getMapTile();
                    if (start != null) {
                        Path path = getPath(mover, start, target);
                        if (path != null) {

                            showPath(mover, sprite, path, speed, event);

                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same as the tile variant, but the route stops at the edge of the target asset through the
     * asset-aware getPath.
     */
    public boolean moveTo(WalkingMapSprite sprite, Mover mover, double speed, MapTileAsset target, final UserEvent event) {
        if (sprite != null) {
            if (mover != null) {
                if (target != null) {
                    MapTile start = sprite.getMapTile();
                    if (start != null) {
                        Path path = getPath(mover, start, target);
                        if (path != null) {

                            showPath(mover, sprite, path, speed, event);

                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Passes the mover and sprite to getSteps so the door point and a bypassable first step are
     * applied at hand-off time. The event is queued only from didFinish.
     */
    private void showPath(Mover mover, WalkingMapSprite sprite, Path path, double speed, final UserEvent event) {
        sprite.moveTo(path.getSteps(mover, sprite), speed, true, new AbstractAnimation.Delegate() {

            @Override
            public void willStartPlaying(AbstractAnimation animation) {
            }

            @Override
            public void didFinish(AbstractAnimation animation) {
                map.getMapWorld().queueEvent(event);
            }
        });
    }

    /**
     * Looks up a path for this mover and falls back to the reverse direction. Returns null when
     * neither is cached.
     */
    private Path getCacheContent(Mover mover, MapTile start, MapTile target) {
        Connection connection = new Connection(start, target);

        HashMap<Connection, Path> paths = cachedPaths.get(mover);
        if (paths == null)
            return null;

        Path p = paths.get(connection);
        if (p != null)
            return p;

        // Not all connections are cached (we are lazy and compute only on demand).
        // So test if the reversed connection is present, and if yes, only grab that one.
        Connection reversedConnection = new Connection(target, start);
        p = paths.get(reversedConnection);
        if (p != null) {
            // we got the reverse of that
            Path reversed = p.reverse();
            // The reversed copy is stored under the forward key so the next lookup hits directly.
            paths.put(connection, reversed);
            return reversed;
        }

        return null;
    }

    /**
     * Creates the mover's table on first use.
     */
    private void cacheContent(Mover mover, Connection connection, Path path) {
        HashMap<Connection, Path> paths = cachedPaths.get(mover);
        if (paths == null) {
            paths = new HashMap<>();
            paths.put(connection, path);
            cachedPaths.put(mover, paths);
        } else {
            paths.put(connection, path);
        }
    }

    /**
     * Returns null for any null argument or when the finder finds no route. A new route is cleaned
     * up before it is cached, so cached paths are already shortened.
     */
    public Path getPath(Mover mover, MapTile start, MapTile target) {
        if (start != null) {
            if (target != null) {
                if (mover != null) {
                    Path p = getCacheContent(mover, start, target);
                    if (p != null)
                        return p;

                    PathFinder pathFinder = getPathFinderAlgorithm(mover);
                    Path path = pathFinder.findPath(mover, start, target);
                    if (path == null)
                        return null;

                    path.cleanup(mover, map);

                    // Stored under the forward key only; getCacheContent derives the reverse on
                    // demand.
                    cacheContent(mover, new Connection(start, target), path);
                    return path;
                }
            }
        }
        return null;
    }

    public Path getPath(Mover mover, MapTile start, MapTileAsset target) {
        if (start != null) {
            if (target != null) {
                if (mover != null) {

                    // The lookup uses the asset's main asset and that asset's tile; an asset
                    // without a tile yields null.
                    MapTileAsset asset = target.getMainAsset();
                    MapTile targetTile = asset.getTile();
                    if (targetTile == null)
                        return null;

                    AssetMover assetMover = getAssetMover(mover, asset);

                    Connection connection = new Connection(start, targetTile);
                    // Only the exact connection is looked up here, never its reverse.
                    HashMap<Connection, Path> paths = cachedPaths.get(assetMover);
                    Path path = null;
                    if (paths == null)
                        paths = new HashMap<>();
                    else {
                        path = paths.get(connection);
                        if (path != null)
                            return path;
                    }

                    PathFinder pathFinder = getPathFinderAlgorithm(assetMover);

                    path = pathFinder.findPath(assetMover, start, targetTile);
                    if (path == null)
                        return null;

                    // Walks the found steps and cuts the route at the first step lying on a tile
                    // of the target asset. A step off the map discards the whole route.
                    List<Vec2D> steps = path.getSteps();
                    List<Vec2D> correctSteps = null;
                    for (int i = 0; i < steps.size(); i++) {
                        Vec2D step = steps.get(i);
                        MapTile tile = map.getTileAtPixel((int) step.x, (int) step.y);
                        if (tile == null)
                            return null;

                        MapTileAsset tileAsset = tile.getAsset();
                        if (tileAsset != null) {
                            if (tileAsset.getMainAsset().equals(asset)) {
                                // That's our current asset - so select the path up until that point
                                if (i == 0) {
                                    // Not really, since the knight is on the source tile
                                    correctSteps = new LinkedList<>();
                                } else {
                                    // The kept steps end just before the asset tile.
                                    correctSteps = new LinkedList<>(steps.subList(0, i));

                                    // correct the asset offset some pixels (--> make it "round" the corner):
                                    Vec2D stepBefore = steps.get(i - 1);

                                    // These offsets push the door one pixel back toward the
                                    // previous step on each axis; an equal coordinate gives +1.
                                    int offsetX = (step.x > stepBefore.x) ? -1 : 1;
                                    int offsetY = (step.y > stepBefore.y) ? -1 : 1;

                                    /*
                                     * can be everything between >0 (round corner) and <0.5 (go into the tile)
                                     * the higher the smoother.
                                     */
                                    double alpha = .48;
                                    // The door sits 48% of the way from the previous step to the
                                    // asset step. Previous (60,100) and asset step (100,100) give
                                    // offsets -1 and +1, so the door is (78.2,101).
                                    Vec2D endPos = new Vec2D(alpha * step.x + (1 - alpha) * stepBefore.x + offsetX,
                                            alpha * step.y + (1 - alpha) * stepBefore.y + offsetY);
                                    path.setAssetDoor(endPos);
                                }

                                break;
                            }
                        }
                    }
                    // If no step reached the asset, correctSteps is still null and the path is
                    // emptied. A match on the first step also leaves no steps.
                    path.setSteps(correctSteps);
                    // Cleanup runs on the truncated steps with the wrapper mover, so the asset's
                    // own tiles don't count as blocking.
                    path.cleanup(assetMover, map);
                    cacheContent(assetMover, connection, path);
                    return path;
                }
            }
        }
        return null;
    }

    private PathFinder getPathFinderAlgorithm(Mover mover) {
        // One finder per mover: A* sized for every tile when the mover has a heuristic, otherwise
        // Dijkstra. update() clears this cache.
        if (cachedPathFinders.containsKey(mover))
            return cachedPathFinders.get(mover);

        PathFinder pathFinder = null;
        if (mover.getWalkingHeuristic() != null) {
            pathFinder = new AStarPathFinder(map, map.getRows() * map.getColumns(), mover.canMoveDiagonally(), mover.getWalkingHeuristic());
        } else {
            pathFinder = new Dijkstra(map, mover.canMoveDiagonally());
        }
        cachedPathFinders.put(mover, pathFinder);
        return pathFinder;
    }

    /**
     * A cached wrapper gets the new asset set directly, while a new one is built with the asset's
     * main asset.
     */
    private AssetMover getAssetMover(Mover mover, MapTileAsset asset) {
        if (cachedAssetMovers.containsKey(mover)) {
            AssetMover cached = cachedAssetMovers.get(mover);
            cached.setAsset(asset);
            return cached;
        }

        AssetMover m = new AssetMover(mover, asset.getMainAsset());
        cachedAssetMovers.put(mover, m);
        return m;
    }

    /**
     * Switching maps drops cached paths and the finders built for the old map; asset wrappers are
     * kept.
     */
    public void update(Map map) {
        this.map = map;
        cachedPaths.clear();
        cachedPathFinders.clear();
    }

    /**
     * Cache key for a directed pair of tiles from start to target; equality compares both tiles.
     */
    private class Connection {
        private MapTile start;
        private MapTile target;

        public Connection(MapTile start, MapTile target) {
            this.start = start;
            this.target = target;
        }

        public MapTile getStart() {
            return start;
        }

        public MapTile getTarget() {
            return target;
        }

        @Override
        public boolean equals(Object object) {
            if (!(object instanceof Connection))
                return false;

            Connection other = (Connection) object;

            if (other.getStart().equals(getStart()))
                if (other.getTarget().equals(getTarget()))
                    return true;

            return false;
        }

        @Override
        public int hashCode() {
            // TODO: Test, if behind Steps?
            int cols = map.getColumns(), rows = map.getRows();
            // Numbers each tile by row and column and combines the two numbers in base rows*cols.
            // With 10 rows and 10 columns, tiles (1,2) and (3,4) give 12*100+34 = 1234. The sizes
            // are read from the navigator's current map.
            int s = start.getRow() * cols + start.getColumn();
            int t = target.getRow() * cols + target.getColumn();
            return s * (cols * rows) + t;
        }

        @Override
        public String toString() {
            return start + " -> " + target;
        }
    }

    /**
     * Wraps a mover for routes into one asset. Tiles belonging to that asset become walkable and
     * cheap; all other tiles keep the wrapped mover's blocking and cost ten times as much.
     */
    private class AssetMover implements Mover {

        private Mover mover;
        private MapTileAsset asset;

        public AssetMover(Mover mover, MapTileAsset asset) {
            this.mover = mover;
            this.asset = asset;
        }

        @Override
        public boolean isBlockedBy(MapTile target, MapTile start, MapTile end) {
            boolean hasAsset = target.getAsset() != null;
            // Tile with the same asset isn't blocked (assuming one asset is enough to block)
            if (hasAsset && target.getAsset().getMainAsset().equals(asset))
                return false;

            return mover.isBlockedBy(target, start, end);
        }

        @Override
        public float getCosts(MapTile start, MapTile target) {
            float costs = mover.getCosts(start, target);
            // If we walk through the asset to end up at it, it is better than going around (maybe it's not a 1x1 asset)
            boolean hasAsset = target.getAsset() != null;
            if (hasAsset && target.getAsset().getMainAsset().equals(asset))
                return costs;

            // A step the wrapped mover prices at 1 costs 10 here when it lands off the asset, and
            // 1 when it lands on it.
            return 10 * costs;
        }

        @Override
        public WalkingHeuristic getWalkingHeuristic() {
            return mover.getWalkingHeuristic();
        }

        @Override
        public boolean canMoveDiagonally() {
            return mover.canMoveDiagonally();
        }

        /**
         * Called by getAssetMover to retarget the reused wrapper.
         */
        void setAsset(MapTileAsset asset) {
            this.asset = asset;
        }

    }

}
