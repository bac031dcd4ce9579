/*
 * Lays tiles out as an isometric diamond grid: each column step adds dirX and each row step adds
 * dirY, starting at origin. Tile size, map size, corner points and the pixel-to-tile lookup are
 * all derived from these two vectors. The formulas assume dirX points up-right and dirY points
 * down-right with mirrored y parts, for example dirX = (32,-16) and dirY = (32,16); all later
 * examples use these values with origin (0,0).
 */
package gdi.game.map;

import gdi.util.math.Vec2D;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

/**
 * Die Implementation einer isometrischen Map. Hierbei ist es wichtig, dass insbesondere die
 * Koordinaten auf den isometrischen Offset umgerechnet werden! Weiters ergeben sich hierbei für die
 * Tile Rendering kleine Besonderheiten, auf die bei einem Programm mit dieser Implementation
 * geachtet werden muss!
 *
 */
public class IsometricMap extends ArrayMap {

    private final Vec2D origin;
    private final Vec2D dirX;
    private final Vec2D dirY;

    public IsometricMap(final int cols, final int rows, final Vec2D origin, final Vec2D dirX, final Vec2D dirY) {
        this(cols, rows, origin, dirX, dirY, (Class<? extends MapTile>) null);
    }

    public IsometricMap(final int cols, final int rows, final Vec2D origin, final Vec2D dirX, final Vec2D dirY,
            final Class<? extends MapTile> tileClass) {
        this(origin, dirX, dirY, createDefaultMapDataProvider(cols, rows, tileClass));
    }

    public IsometricMap(final Vec2D origin, final Vec2D dirX, final Vec2D dirY, final MapDataProviderInterface data) {
        super(data);
        this.origin = origin;
        this.dirX = dirX;
        this.dirY = dirY;
    }

    @Override
    public Vec2D getOrigin() {
        return origin;
    }

    @Override
    public int getWidth() {
        // With 4 columns and 3 rows: 4*32 + 3*32 + 1 = 225.
        return (int) (dirX.mul(getColumns()).x + dirY.mul(getRows()).x) + 1;
    }

    @Override
    public int getHeight() {
        // dirX.y is subtracted because columns rise: 3*16 - 4*(-16) + 1 = 113.
        return (int) (dirY.mul(getRows()).y - dirX.mul(getColumns()).y) + 1;
    }

    @Override
    public int getTileWidth() {
        // A diamond spans two column steps in width: 2*32 = 64, and in height 2*16 = 32.
        return (int) (dirX.x * 2.0);
    }

    @Override
    public int getTileHeight() {
        return (int) (dirY.y * 2.0);
    }

    @Override
    public Vec2D getTileOrigin(final int col, final int row) {

        // Shifts the left corner up by dirX.y to get the top-left of the tile's bounding box: tile
        // (0,0) gives (0,-16).
        return origin.add(dirX.mul(col)).add(dirY.mul(row)).add(new Vec2D(0.0, dirX.y));
    }

    @Override
    public Vec2D getTileMid(final int col, final int row) {
        // Tile (0,0) has its left corner at (0,0) and its mid at (32,0).
        return origin.add(dirX.mul(col)).add(dirY.mul(row)).add(new Vec2D(dirX.x, 0.0));
    }

    public Vec2D getTileLeft(final int col, final int row) {
        return origin.add(dirX.mul(col)).add(dirY.mul(row));
    }

    public Vec2D getTileTop(final int col, final int row) {
        return origin.add(dirX.mul(col + 1)).add(dirY.mul(row));
    }

    public Vec2D getTileBottom(final int col, final int row) {
        return origin.add(dirX.mul(col)).add(dirY.mul(row + 1));
    }

    public Vec2D getTileRight(final int col, final int row) {
        return origin.add(dirX.mul(col + 1)).add(dirY.mul(row + 1));
    }

    /**
     * The local corners are offsets from getTileOrigin and do not depend on col or row; with the
     * example values they are left (0,16), top (32,0), mid (32,16), bottom (32,32) and right
     * (64,16).
     */
    public Vec2D getTileLocalLeft(final int col, final int row) {
        return new Vec2D(0.0, dirY.y);
    }

    public Vec2D getTileLocalTop(final int col, final int row) {
        return new Vec2D(dirX.x, 0.0);
    }

    public Vec2D getTileLocalMid(final int col, final int row) {
        return new Vec2D(getTileWidth() / 2.0, dirY.y);
    }

    public Vec2D getTileLocalBottom(final int col, final int row) {
        return new Vec2D(dirX.x, getTileHeight());
    }

    public Vec2D getTileLocalRight(final int col, final int row) {
        return new Vec2D(getTileWidth(), dirY.y);
    }

    public Vec2D getDirX() {
        return dirX;
    }

    public Vec2D getDirY() {
        return dirY;
    }

    @Override
    public MapTile getTileAtPixel(final double x, final double y) {

        // Inverts the column and row steps. With u = (x-ox)/dirX.x and v = (y-oy)/dirY.y, the row
        // is (u+v)/2 and the column is (u-v)/2. For the mid of tile (1,0), (64,-16): u = 2 and v =
        // -0.5, so the row is 0.75 and the column is 1.25.
        final double rf = ((x - origin.x) / dirX.x + (y - origin.y) / dirY.y) / 2.0;
        final double cf = (-(y - origin.y) / dirY.y + (x - origin.x) / dirX.x) / 2.0;

        // Bounds are checked on the doubles before the cast, because the cast truncates -0.5 to 0.
        if ((cf < 0.0) || (cf >= getColumns()) || (rf < 0.0) || (rf >= getRows()))
            return null;

        return getTile((int) cf, (int) rf);
    }

    @Override
    public final boolean prepareTileRender(final int x, final int y, final AffineTransform originalTransform,
            final Graphics2D g) {

        final Vec2D p = getTileOrigin(x, y);

        // The culling box is the tile's bounding rectangle from getTileOrigin and the diamond's
        // full width and height.
        if (((p.x + getTileWidth()) < -getMapWorld().getDrawOffsetX())
                || ((p.y + getTileHeight()) < -getMapWorld().getDrawOffsetY())
                || (p.x > (getMapWorld().getWindow().getWidth() - getMapWorld().getDrawOffsetX()))
                || (p.y > (getMapWorld().getWindow().getHeight() - getMapWorld().getDrawOffsetY())))
            return false;

        final AffineTransform move = new AffineTransform(originalTransform);

        move.concatenate(AffineTransform.getTranslateInstance(p.x, p.y));

        g.setTransform(move);

        return true;
    }

    @Override
    Vec2D randomPositionInTileSpace() {
        return dirX.mul(Math.random()).add(dirY.mul(Math.random()));
    }

    @Override
    Vec2D randomPositionInMapSpace(final int col, final int row) {
        // The random offset is a random mix of dirX and dirY inside the diamond, so it is added to
        // the left corner, not to getTileOrigin.
        return getTileLeft(col, row).add(randomPositionInTileSpace());
    }
}
