/*
 * Holds a walking route as pixel positions, plus an optional door point where a route into an
 * asset ends. Straight-line checks against blocked tiles let cleanup drop detour points. The same
 * checks let getSteps append the door and skip points the sprite can bypass.
 */
package gdi.game.pathFinder;

import gdi.game.map.Map;
import gdi.game.map.MapSprite;
import gdi.game.map.MapTile;
import gdi.util.math.Line;
import gdi.util.math.Vec2D;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class Path {

    private List<Vec2D> steps;
    private Vec2D assetDoor;

    public Path() {
        this.steps = new LinkedList<>();
    }

    public List<Vec2D> getSteps() {
        return steps;
    }

    /**
     * A null list empties the current one in place rather than storing null.
     */
    public void setSteps(List<Vec2D> correctSteps) {
        if (correctSteps == null) {
            steps.clear();
        } else {
            steps = correctSteps;
        }
    }

    public int getLength() {
        return steps.size();
    }

    public Vec2D getStep(int index) {
        if (index >= 0)
            if (index < steps.size())
                return steps.get(index);

        return null;
    }

    public void appendStep(Vec2D pos) {
        steps.add(pos);
    }

    public void addStep(int index, Vec2D pos) {
        steps.add(index, pos);
    }

    public void prependStep(Vec2D pos) {
        steps.add(0, pos);
    }

    public boolean contains(Vec2D pos) {
        return steps.contains(pos);
    }

    /**
     * The door point is carried over unchanged.
     */
    public Path reverse() {
        Path p = new Path();
        for (Vec2D tile : steps)
            p.prependStep(tile);

        p.setAssetDoor(assetDoor);

        return p;
    }

    public Vec2D getAssetDoor() {
        return assetDoor;
    }

    void setAssetDoor(Vec2D assetDoor) {
        this.assetDoor = assetDoor;
    }

    /**
     * Without a door, the stored list itself is returned. Otherwise a copy gets the door appended
     * when the route ends nearer the door than it starts.
     */
    public List<Vec2D> getSteps(Mover m, MapSprite sprite) {
        if (this.assetDoor == null)
            return steps;

        List<Vec2D> copy = new ArrayList<>(steps);

        Vec2D first = copy.get(0);
        Vec2D last = copy.get(copy.size() - 1);
        if (Vec2D.distance(first, assetDoor) > Vec2D.distance(last, assetDoor)) {
            // If you'd skip the last step, you can still get to the door without crossing blocking stuff
            if (copy.size() > 1) {
                Vec2D p1 = copy.get(copy.size() - 2);
                if (!intersectsBlocking(m, sprite.getMapTile().getMap(), p1, assetDoor))
                    copy.remove(copy.size() - 1);
            }
            copy.add(assetDoor);
        }

        // The first point is dropped if the sprite can walk straight from where it stands to the
        // second.
        if (copy.size() > 1) {
            Vec2D p = copy.get(1);
            if (!intersectsBlocking(m, sprite.getMapTile().getMap(), sprite.getLocation(), p))
                copy.remove(0);
        }

        return copy;
    }

    /**
     * Samples every 2 pixels after the start and stops short of the full length, so a 7-pixel line
     * tests points 2, 4 and 6. An off-map or blocked sample counts as crossing.
     */
    protected boolean intersectsBlocking(Mover m, Map map, Vec2D start, Vec2D end) {
        // TODO: different depending on the m; I could need the m's pos and leap from the middle of its size?
        // TODO: CALL THE ACTUAL COLLISION FUNCTION OVER AND OVER INSTEAD?? --> RESIZE SPRITE CRAP
        double stepWidth = 2;
        Line l1 = Line.fromPoints(start, end);
        double maxLen = l1.getDirection().length();
        Line l2 = l1.lineWithUnitDirection();

        for (int i = 1; stepWidth * i < maxLen; i++) {
            Vec2D p = l2.poinAt(stepWidth * i);
            MapTile mt = map.getTileAtPixel((int) p.getX(), (int) p.getY());

            if (mt == null || m.isBlockedBy(mt, null, null))
                return true;
        }

        return false;
    }

    /**
     * Undos all steps where one were redundant since you could walk around (e.g. to the side)
     */
    public void cleanup(Mover m, Map map) {
        // Keeps the first point, then checks the straight line from the last kept point to each
        // next one; when that line is blocked, the point before is kept. For A, B, C with a clear
        // line from A to C, the result is A, C.
        List<Vec2D> copy = new ArrayList<>(steps.size());
        Vec2D lastInList = null;
        Vec2D lastPossible = null;
        for (Vec2D v : steps) {
            if (lastInList == null) {
                copy.add(v);
                lastInList = v;
                lastPossible = null;
            } else {
                if (lastPossible == null) {
                    lastPossible = v;
                } else {
                    if (intersectsBlocking(m, map, lastInList, v)) {
                        copy.add(lastPossible);
                        lastInList = lastPossible;
                    }
                    lastPossible = v;
                }
            }
        }
        if (lastPossible != null) {
            copy.add(lastPossible);
        }

        this.steps = copy;
    }
}
