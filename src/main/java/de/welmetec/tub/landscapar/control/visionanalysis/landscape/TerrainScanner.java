/*
 * Turns a grid of region labels into terrain data in stages that share this object's fields.
 * evaluate gives every label pixel an integer nesting depth by walking each row and tracking
 * region changes on a stack. createTerrainHeights, which needs evaluate first, samples those
 * depths into a float grid with a border, shaping them through the lookup table. smoothTerrain,
 * createTerrainBlendWeights and applyFunction then work on that grid and need createTerrainHeights
 * first. createHeightTexture draws the label depths as grayscale.
 */
package de.welmetec.tub.landscapar.control.visionanalysis.landscape;

import de.welmetec.tub.landscapar.control.visionanalysis.Labelizer;

import java.util.Stack;

import yang.graphics.interfaces.KernelFunction;
import yang.graphics.model.FloatColor;
import yang.graphics.textures.TextureProperties;
import yang.graphics.translator.GraphicsTranslator;
import yang.graphics.translator.Texture;
import yang.graphics.util.TextureCreator;
import yang.util.lookuptable.Function;
import yang.util.lookuptable.LookUpTable;

/**
 * Class encapsulating the logic to create the terrain from the height labels
 * and to evaluate the lookup table.
 */
public class TerrainScanner {

    /**
     * Scales table heights into terrain units in createTerrainHeights, and
     * createTerrainBlendWeights divides by it again; being static and mutable, a change affects
     * every instance.
     */
    public static float HEIGHT_FACTOR = 0.13f;

    /**
     * Label depths at or above this are not looked up but extended linearly from the last table
     * entry.
     */
    public static final int MAX_HEIGHTS = 512;
    public int mBorder;
    /**
     * Per-pixel depth with the same size as the label grid, filled by evaluate; row depths start
     * at 0 at each row's left edge.
     */
    public int[][] mLabelHeights;
    public int mLabelsHeight;
    public int mLabelsWidth;
    public float[][] mTerrainHeights;
    /**
     * Target for smoothTerrain, swapped with mTerrainHeights when it finishes.
     */
    public float[][] mTerrainHeightsBackBuffer;
    public int mTerrainWidth;
    public int mTerrainHeight;
    /**
     * Four consecutive weights per cell, so each row is mTerrainWidth * 4 long.
     */
    public float[][] mTerrainBlendWeights;

    public static final Function FUNC_LINEAR = new Function() {
        @Override
        public float evaluate(float x) {
            return x;
        }
    };
    public static final Function FUNC_SQRT_EXP = new Function() {
        @Override
        public float evaluate(float x) {
            return (float) Math.pow(x, 1.5f);
        }
    };
    /**
     * Below 3 this returns ((x/3)^1.4 / 1.4) * 3, and from 3 up it returns x^1.05; for example 1.5
     * gives about 0.81 and 3 gives about 3.17.
     */
    public static final Function FUNC_SQR_LIN = new Function() {
        @Override
        public float evaluate(float x) {
            int factor = 3;
            float xAbs = x / factor;
            if (xAbs < 1) {
                return (float) (Math.pow(xAbs, 1.4f) / 1.4f) * factor;
            } else {
                return (float) Math.pow(xAbs * factor, 1.05f);
            }
        }
    };


    /**
     * Current height function.
     */
    public Function mHeightFunction = FUNC_SQR_LIN;

    // values for Y (height) blend
    public float mGrassHeight = 1f;
    public float mRockHeight = 2f;
    /**
     * In createTerrainBlendWeights a mapped height at or above this puts all weight on the fourth
     * layer.
     */
    public float mSnowHeight = 3f;

    /**
     * Lookup table used right now.
     */
    public LookUpTable mHeightValues;


    /**
     * A ramp from white to black, used to colour mLabelHeights in createHeightTexture.
     */
    public static final FloatColor[] HEIGHT_COLORS = new FloatColor[]
            {FloatColor.WHITE, new FloatColor(0.8f), new FloatColor(0.6f),
             new FloatColor(0.4f), new FloatColor(0.2f), new FloatColor(0f)};


    public TerrainScanner() {
        // Holds one value per integer depth over [0, MAX_HEIGHTS), read by index in
        // createTerrainHeights.
        mHeightValues = new LookUpTable(0, MAX_HEIGHTS, 1, mHeightFunction);
    }


    /**
     * Label values above 0 are regions and values of 0 or below are boundary pixels between them.
     */
    public void evaluate(final Labelizer labelizer) {
        final int[][] labels = labelizer.mResult;
        final Stack<Integer> labelStack = new Stack<Integer>();

        mLabelsWidth = labels[0].length;
        mLabelsHeight = labels.length;

        mLabelHeights = new int[mLabelsHeight][mLabelsWidth];

        for (int y = 0; y < mLabelsHeight; ++y) {
            // The stack and depth are reset for each row, so rows are computed independently and
            // every row starts at depth 0 with 0 on the stack.
            labelStack.clear();
            labelStack.push(0);

            final int[] curLabelLines = labels[y];
            final int[] curTreeLines = mLabelHeights[y];
            int height = 0;
            int prevLabel = 0;


            for (int x = 0; x < mLabelsWidth; ++x) {
                if (curLabelLines[x] > 0) {
                    mLabelHeights[y][x] = height;
                    prevLabel = curLabelLines[x];
                    continue;
                }
                // here we are outside a region

                // skip until we've hit the next region
                while ((x < mLabelsWidth) && (curLabelLines[x] <= 0)) {
                    // outside pixels keep the current height
                    curTreeLines[x] = height;

                    ++x;
                }

                // The row ended inside a boundary run, so no further region follows.
                if (x >= mLabelsWidth) break;


                int label = curLabelLines[x];
                // For example, the row 1, boundary, 2, boundary, 1 reaches 2 with 0 on top, so
                // depth becomes 1 and 1 is pushed. On reaching 1 again the top matches, so depth
                // drops back to 0 and 1 is popped. Any new label that does not match the top
                // counts as one level deeper.
                if (label != prevLabel) {
                    // handle the new label
                    // either there is a "dip" -> if yes, undo one step
                    if (labelStack.peek() == label) {
                        --height;
                        labelStack.pop();
                    } else {
                        ++height;
                        labelStack.push(prevLabel);
                    }
                }
                mLabelHeights[y][x] = height;
                prevLabel = curLabelLines[x];
            }
        }
    }

    /**
     * Creates the terrain heights.
     *
     * @param factor        Sampling step over the labels (terrain size is the labels size divided by it).
     * @param extension     The extension of the border in cells (real size will be
     *                      doubled by it)
     * @param defaultHeight The default height of the border.
     */
    public void createTerrainHeights(final int factor, final int extension,
                                     final float defaultHeight) {
        mBorder = extension;
        int cellsWidth = mLabelsWidth / factor;
        int cellsHeight = mLabelsHeight / factor;
        // For example, 640 label columns, factor 4 and extension 8 give 160 + 16 = 176 terrain
        // columns.
        mTerrainWidth = cellsWidth + 2 * extension;
        mTerrainHeight = cellsHeight + 2 * extension;
        mTerrainHeights = new float[mTerrainHeight][mTerrainWidth];

        for (int y = 0; y < mTerrainHeight; ++y) {
            float[] curLine = mTerrainHeights[y];

            for (int x = 0; x < mTerrainWidth; ++x) {
                // The border and every cell skipped below keep this height.
                curLine[x] = defaultHeight;
            }
        }

        // move over the labels and fill in the heights
        for (int y = 0; y < cellsHeight; ++y) {
            int[] curLabelLine = mLabelHeights[y * factor];
            // Rows are flipped vertically, so label row 0 lands on the last non-border terrain
            // row.
            float[] curHeightLine = mTerrainHeights[extension + cellsHeight - 1 - y];
            for (int x = 0; x < cellsWidth; ++x) {
                int curLabelValue = curLabelLine[x * factor];
                // Depths 0 and 1 stay at the default height. Depth d reads table index d - 1, so
                // depth 2 reads index 1.
                if (curLabelValue <= 1) continue;

                int labelHeight = curLabelValue - 1;
                float height;
                if (labelHeight >= MAX_HEIGHTS) {
                    // need special treatment with linear evaluation
                    height = mHeightValues.mValues[MAX_HEIGHTS - 1] + (1 + (labelHeight - MAX_HEIGHTS));
                } else {
                    height = mHeightValues.mValues[labelHeight];
                }
                // For example, default height 0 and table value 10 give 1.3.
                curHeightLine[x + extension] = defaultHeight + HEIGHT_FACTOR * height;
            }
        }
    }

    protected void swapBuffers() {
        float[][] temp = mTerrainHeightsBackBuffer;
        mTerrainHeightsBackBuffer = mTerrainHeights;
        mTerrainHeights = temp;
    }


    /**
     * Each cell becomes 90% of the weighted average over the lowPass window. The window is clipped
     * at the grid edges, and only weights inside the grid count toward weightSum. The other 10%
     * comes from high, the largest value the running, unnormalised weighted sum reaches during the
     * scan.
     */
    public void smoothTerrain(KernelFunction highPass, KernelFunction lowPass) {

        mTerrainHeightsBackBuffer = new float[mTerrainHeight][mTerrainWidth];
        for (int y = 0; y < mTerrainHeight; ++y) {
            float[] curTerrainLine = mTerrainHeightsBackBuffer[y];

            for (int x = 0; x < mTerrainWidth; ++x) {
                float value = mTerrainHeights[y][x];
                final int radius = lowPass.mRadius;
                int rangeMin = -radius;
                int rangeMax = radius;
                float avg = 0f;
                float weightSum = 0f;
                float high = -Float.MAX_VALUE;

                for (int dY = rangeMin; dY <= rangeMax; ++dY) {
                    int newY = y + dY;
                    if (newY < 0 || newY >= mTerrainHeight) continue;
                    float[] curSourceLine = mTerrainHeights[newY];

                    for (int dX = rangeMin; dX <= rangeMax; ++dX) {
                        int newX = x + dX;
                        if (newX < 0 || newX >= mTerrainWidth) continue;

                        float curWeight = lowPass.mWeights[dY + radius][dX + radius];
                        weightSum += curWeight;
                        avg += curWeight * curSourceLine[newX];
                        if (avg > high) {
                            high = avg;
                        }
                    }

                }
                // For a flat field of height h of at least 0, with non-negative weights summing to
                // W inside the grid, the result is 0.9h + 0.1hW. This equals h only when W is 1.
                avg *= 0.9f;
                avg /= weightSum;
                high *= 0.1f;

                curTerrainLine[x] = avg + high;
            }
        }
        // After the swap, mTerrainHeights holds the smoothed grid and the back buffer holds the
        // previous one.
        swapBuffers();
    }


    /**
     * Reads mLabelHeights, so evaluate must have run.
     */
    public Texture createHeightTexture(final GraphicsTranslator tr) {
        return tr.createTexture(
                TextureCreator.createTextureFromArray(
                        mLabelHeights,
                        HEIGHT_COLORS,
                        false),
                new TextureProperties());
    }


    /**
     * When false, every cell puts its full weight on the second layer; when true, the weights
     * follow the terrain height.
     */
    public void createTerrainBlendWeights(final boolean linearOrSqrt) {
        mTerrainBlendWeights = new float[mTerrainHeight][mTerrainWidth * 4];

        for (int y = 0; y < mTerrainHeight; ++y) {
            float[] curHeightLine = mTerrainHeights[y];
            float[] curBlendLine = mTerrainBlendWeights[y];

            for (int x = 0; x < mTerrainWidth; ++x) {
                int index = x * 4;

                if (!linearOrSqrt) {
                    curBlendLine[index] = 0f;
                    curBlendLine[index + 1] = 1f;
                    curBlendLine[index + 2] = 0f;
                    curBlendLine[index + 3] = 0f;
                } else {
                    // map the height onto the four blend layers
                    final float base = curHeightLine[x] / HEIGHT_FACTOR - 0.25703704f;

                    if (base <= 0) {
                        curBlendLine[index] = 1f;
                        curBlendLine[index + 1] = 0f;
                        curBlendLine[index + 2] = 0f;
                        curBlendLine[index + 3] = 0f;
                    } else {
                        // For example, base 1 gives f = 1.14, so section is 1 and offset is 0.14.
                        // That puts 0.86 on the second layer and 0.14 on the third.
                        final float f = (float) Math.pow(base, 0.6f) * 1.14f;

                        if (f >= mSnowHeight) {
                            curBlendLine[index] = 0f;
                            curBlendLine[index + 1] = 0f;
                            curBlendLine[index + 2] = 0f;
                            curBlendLine[index + 3] = 1f;
                        } else {
                            // Writing to section + 1 stays within the cell's four slots only while
                            // mSnowHeight is at most 3, because f is then below 3 and section is
                            // at most 2.
                            int section = (int) f;
                            float offset = f - section;
                            float arrSection = index + section;
                            curBlendLine[index] = 0f;
                            curBlendLine[index + 1] = 0f;
                            curBlendLine[index + 2] = 0f;
                            curBlendLine[index + 3] = 0f;

                            curBlendLine[(int) arrSection] = 1f - offset;
                            curBlendLine[(int) arrSection + 1] = offset;
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps the terrain heights onto a parabolic curve.
     */
    public void applyFunction() {
        for (int y = 0; y < mTerrainHeight; ++y) {
            float[] curTerrainLine = mTerrainHeights[y];
            for (int x = 0; x < mTerrainWidth; ++x) {
                // Computes 3 * (h/4)^2, so a height of 2 becomes 0.75 and 4 becomes 3; negative
                // heights come out positive.
                float value = curTerrainLine[x] * 0.25f;

                curTerrainLine[x] = value * value * 3;
            }
        }
    }
}
