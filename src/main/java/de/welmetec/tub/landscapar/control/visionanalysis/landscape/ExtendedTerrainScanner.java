package de.welmetec.tub.landscapar.control.visionanalysis.landscape;

import de.welmetec.tub.landscapar.control.visionanalysis.Labelizer;
import de.welmetec.tub.landscapar.model.tree.HeightNode;
import de.welmetec.tub.landscapar.model.tree.LandscapeTree;

/**
 * A TerrainScanner that builds a height tree from the labels and
 * derives the label heights from it.
 *
 * @see de.welmetec.tub.landscapar.control.visionanalysis.landscape.TerrainScanner
 */
public class ExtendedTerrainScanner extends TerrainScanner {
    /**
     * The height tree.
     */
    public LandscapeTree mTree;

    /**
     * Height nodes array for easier access to the tree.
     */
    public HeightNode[] mNodeRefs;

    public boolean mAdjustParents;


    @Override
    public void evaluate(final Labelizer labelizer) {
        mTree = new LandscapeTree();
        // Nodes are indexed by label value, so every label in mResult must be below
        // mSameLabels.length.
        mNodeRefs = new HeightNode[labelizer.mSameLabels.length];

        final int[][] labels = labelizer.mResult;
        mLabelsWidth = labels[0].length;
        mLabelsHeight = labels.length;

        mLabelHeights = new int[mLabelsHeight][mLabelsWidth];

        // build tree
        for (int y = 0; y < mLabelsHeight; ++y) {
            final int[] curLabelLines = labels[y];
            int prevLabel = curLabelLines[0];
            // If a row starts with a new label, it gets a parentless node. Only on row 0 does that
            // node become the root.
            HeightNode prevNode = mNodeRefs[prevLabel];
            if (prevNode == null) {
                mNodeRefs[prevLabel] = new HeightNode(prevLabel);
                prevNode = mNodeRefs[prevLabel];
                // the label at the start of the first line is the root
                if (y == 0) {
                    mTree.mRoot = prevNode;
                }
            }

            for (int x = 0; x < mLabelsWidth; ++x) {
                if (curLabelLines[x] > 0) {
                    prevLabel = curLabelLines[x];
                    prevNode = mNodeRefs[prevLabel];
                    continue;
                }
                // here we are outside a region

                // skip until we've hit the next region
                while ((x < mLabelsWidth) && (curLabelLines[x] <= 0)) ++x;
                if (x >= mLabelsWidth) break;
                int label = curLabelLines[x];
                // A label first reached across a gap becomes a child of the region left of the
                // gap. Meeting it again later never changes its parent.
                if (label != prevLabel) {
                    if (mNodeRefs[label] == null) {
                        mNodeRefs[label] =
                                new HeightNode(label, prevNode);
                    }
                }
                prevLabel = label;
                prevNode = mNodeRefs[prevLabel];
            }
        }

        // Node heights are only valid after this call, so it must run before the second pass.
        mTree.calculateHeights();

        for (int y = 0; y < mLabelsHeight; ++y) {
            final int[] curLabelLines = labels[y];
            final int[] curTreeLines = mLabelHeights[y];
            int height = 0;

            for (int x = 0; x < mLabelsWidth; ++x) {
                int label = curLabelLines[x];

                // Negative pixels keep the height of the last region to their left in the row, or
                // 0 at the row start.
                if (label >= 0) {
                    // we know there is a node
                    height = mNodeRefs[label].mHeight;
                }
                curTreeLines[x] = height;
            }
        }
    }

}
