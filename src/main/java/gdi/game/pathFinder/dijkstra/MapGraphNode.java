package gdi.game.pathFinder.dijkstra;

import gdi.game.map.MapTile;

import java.util.ArrayList;

/**
 * The Class MapGraphNode.
 */
public class MapGraphNode implements Comparable<MapGraphNode> {

	/** The tile. */
	private MapTile tile;

	/** The neighbors. */
	private ArrayList<MapGraphNode> neighbors;

	/** The min costs. */
	private float minCosts;

	/** The parent. */
	private MapGraphNode parent;

	/**
	 * Instantiates a new map graph node.
	 * 
	 * @param tile
	 *            the tile
	 */
	public MapGraphNode(MapTile tile) {
		// Each node gets its own empty neighbour list.
		this(tile, new ArrayList<MapGraphNode>());
	}

	/**
	 * Instantiates a new map graph node.
	 * 
	 * @param tile
	 *            the tile
	 * @param neighbors
	 *            the neighbors
	 */
	public MapGraphNode(MapTile tile, ArrayList<MapGraphNode> neighbors) {
		this.tile = tile;
		// The given list is stored and grows with addNeighbor.
		this.neighbors = neighbors;

		// Infinity marks a node not yet reached in the current search.
		minCosts = Float.POSITIVE_INFINITY;
	}

	/**
	 * Gets the tile.
	 * 
	 * @return the tile
	 */
	public MapTile getTile() {
		return tile;
	}

	/**
	 * Gets the neighbors.
	 * 
	 * @return the neighbors
	 */
	public ArrayList<MapGraphNode> getNeighbors() {
		return neighbors;
	}

	/**
	 * Adds the neighbor.
	 * 
	 * @param neighbor
	 *            the neighbor
	 */
	public void addNeighbor(MapGraphNode neighbor) {
		// Duplicates are not checked. MapGraph adds each link exactly once.
		neighbors.add(neighbor);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(MapGraphNode other) {
		// The floats are widened to double. Infinity sorts last, and equal costs compare as 0.
		return Double.compare(minCosts, other.minCosts);
	}

	/**
	 * Gets the min costs.
	 * 
	 * @return the min costs
	 */
	public float getMinCosts() {
		return minCosts;
	}

	/**
	 * Sets the min costs.
	 * 
	 * @param costs
	 *            the new min costs
	 */
	public void setMinCosts(float costs) {
		this.minCosts = costs;
	}

	/**
	 * Gets the parent.
	 * 
	 * @return the parent
	 */
	public MapGraphNode getParent() {
		return parent;
	}

	/**
	 * Sets the parent.
	 * 
	 * @param parent
	 *            the new parent
	 */
	public void setParent(MapGraphNode parent) {
		this.parent = parent;
	}
}
