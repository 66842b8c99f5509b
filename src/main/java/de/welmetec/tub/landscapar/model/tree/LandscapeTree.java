package de.welmetec.tub.landscapar.model.tree;

/**
 * The nesting of the labelled regions, with the surrounding region as root.
 */
public class LandscapeTree {
	public HeightNode mRoot;

	/** Gives every node reachable from the root its depth; the root gets 0. */
	public void calculateHeights() {
		if (mRoot != null)
			calculateHeights(mRoot, 0);
	}

	private void calculateHeights(HeightNode node, int height) {
		node.mHeight = height;
		for (HeightNode child : node.mChildren)
			calculateHeights(child, height + 1);
	}
}
