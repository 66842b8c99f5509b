package de.welmetec.tub.landscapar.model.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * A labelled region of the scan. Its children are the regions nested directly inside it.
 */
public class HeightNode {
	public int mLabel;
	public List<HeightNode> mChildren = new ArrayList<HeightNode>();
	/** The nesting depth below the root; only valid after LandscapeTree.calculateHeights. */
	public int mHeight;

	public HeightNode(int label) {
		mLabel = label;
	}

	public HeightNode(int label, HeightNode parent) {
		this(label);
		parent.mChildren.add(this);
	}
}
