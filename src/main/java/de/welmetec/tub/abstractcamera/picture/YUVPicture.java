package de.welmetec.tub.abstractcamera.picture;

/**
 * Picture structure holding the actual data
 * The data is stored in the image array. The array is of YUV buffer format of following convention:
 * [ Y(0..n_pixel-1) ] followed by interleaved chroma pairs [V U] at half resolution in both directions.
 */
public class YUVPicture extends AbstractPicture {

    /** image data in YUV buffer format */
    public byte[] mImage;

    /**
     * Constructor for creation of empty picture with width and height.
     *
     * @param width  of the picture
     * @param height of the picture
     */
    public YUVPicture(int width, int height) {
        super(width, height);

    }

    /**
     * White pixel classifier, not implemented for this picture type.
     *
     * @return always false
     */
    public final boolean isWhiteI(int ix, int iy, int nr, float s, float intensityThreshold) {
        return false;
    }

    /**
     * @param nr value to square
     * @return the squared value
     */
    public float sqr(float nr) {
        return nr * nr;
    }

    @Override
    public final boolean checkSaturation(int x, int y, int colorChromaMin, int colorChromaMax) {
        // y / 2 and x / 2 are integer divisions, so every 2x2 block of pixels shares one chroma
        // pair. The chroma plane starts after the mWidth*mHeight luma bytes. Each chroma row is
        // mWidth bytes long, holding mWidth/2 pairs of [V U]. For 640x480 and pixel (5,3), V is at
        // 307200 + 640*1 + 2*2 = 307844 and U is at 307845.
        uv1 = mImage[mWidth * mHeight + mWidth * (y / 2) + (x / 2) * 2];
        uv2 = mImage[mWidth * mHeight + mWidth * (y / 2) + (x / 2) * 2 + 1];

        // Masking with 0xff reads the byte as unsigned 0..255. Subtracting 128 centres it to
        // -128..127, which is the scale colorChromaMin and colorChromaMax are compared against.
        uv1 = (uv1 & 0xff) - 128;
        uv2 = (uv2 & 0xff) - 128;

        // Both V (uv1) and U (uv2) must lie inside the inclusive range for the pixel to count as
        // saturated.
        if (uv2 >= colorChromaMin && uv2 <= colorChromaMax && uv1 >= colorChromaMin && uv1 <= colorChromaMax)
            return true;

        return false;
    }

    /**
     * Returns the intensity value of a given pixel. First parameter corresponds to X value.
     *
     * @param x coordinate
     * @param y coordinate
     * @return intensity value of a given pixel.
     */
    public final byte getIntensity(int x, int y) {
        int index = (y * mWidth) + x;
        return mImage[index];
    }

    /**
     * Returns the intensity value of a given pixel. First parameter corresponds to X value.
     *
     * @param x coordinate
     * @param y coordinate
     * @return normalized [0..1]  intensity value of a given pixel.
     */
    @Override
    public final float getIntensityI(int x, int y) {
        int index = (y * mWidth) + x;
        int val = mImage[index];
        if (val < 0) {
            val += 256;
        }
        return val / 255f;
    }

    /**
     * Returns the U chroma of a given pixel. First parameter corresponds to X value.
     *
     * @param x coordinate
     * @param y coordinate
     * @return shifted U of a given pixel.
     */
    @Override
    public final int getChromaU(int x, int y) {
        uv2 = mImage[mWidth * mHeight + mWidth * (y / 2) + (x / 2) * 2 + 1];
        return (uv2 & 0xff) - 128;
    }

    /**
     * Returns the V chroma of a given pixel. First parameter corresponds to X value.
     *
     * @param x coordinate
     * @param y coordinate
     * @return shifted V of a given pixel.
     */
    @Override
    public final int getChromaV(int x, int y) {
        uv1 = mImage[mWidth * mHeight + mWidth * (y / 2) + (x / 2) * 2];
        return (uv1 & 0xff) - 128;
    }

    /**
     * Returns the intensity value of a given pixel. First parameter corresponds to X value which must be between [-ratio,ratio]
     *
     * @param x coordinate
     * @param y coordinate
     * @return normalized intensity value of a given pixel, 0 if the image is missing or the index is too large.
     */
    @Override
    public final float getIntensityF(float x, float y) {
        int xi = getIndexX(x);
        int yi = getIndexY(y);

        int index = yi * mWidth + xi;
        if (mImage != null && index < mImage.length) {
            int val = mImage[index];
            if (val < 0) {
                val += 256;
            }
            return val / 255f;
        } else {
            return 0f;
        }
    }

    /**
     * @param x pixel index
     * @return normalized x coordinate
     */
    public final float getNormX(int x) {
        float m = (float) x / mWidth;
        return ((2 * m) * mRatio) - mRatio;
    }

    /**
     * @param y pixel index
     * @return normalized y coordinate
     */
    public final float getNormY(int y) {
        final float m = (float) y / mHeight;
        return 1 - (2 * m);
    }

    /**
     * Index from x coordinate mapping x from [-ratio, ratio]
     *
     * @param x normalized coordinate
     * @return pixel index
     */
    public final int getIndexX(float x) {
        // Maps x from [-mRatio, mRatio] onto [0, mWidth-1]. x = -mRatio gives 0 and x = mRatio
        // gives mWidth-1. The cast truncates toward zero.
        return (int) ((((x + mRatio) / mRatio) / 2f) * (mWidth - 1));
    }

    /**
     * Index from y coordinate mapping y from [-1, 1]
     *
     * @param y normalized coordinate
     * @return pixel index
     */
    public final int getIndexY(float y) {
        // The y axis is flipped: y = 1 gives the top row 0, and y = -1 gives the bottom row
        // mHeight-1.
        return (int) ((((-y + 1) / 2) * (mHeight - 1)));
    }

    /**
     * Returns U chroma value in the range [-1,1]
     *
     * @param x normalized x coordinate
     * @param y normalized y coordinate
     * @return U chroma value
     */
    @Override
    public float getChromaU(float x, float y) {
        int xi = getIndexX(x);
        int yi = getIndexY(y);

        uv2 = mImage[mWidth * mHeight + mWidth * (yi / 2) + (xi / 2) * 2 + 1];
        // Divides by 128 so the centred chroma falls in [-1, 127/128].
        return ((uv2 & 0xff) - 128) / 128f;
    }

    /**
     * Returns V chroma value in the range [-1,1]
     *
     * @param x normalized x coordinate
     * @param y normalized y coordinate
     * @return V chroma value
     */
    @Override
    public float getChromaV(float x, float y) {
        int xi = getIndexX(x);
        int yi = getIndexY(y);

        uv1 = mImage[mWidth * mHeight + mWidth * (yi / 2) + (xi / 2) * 2];
        return ((uv1 & 0xff) - 128) / 128f;
    }

    /**
     * Checks if the receptive field given by x,y coords is saturated by desired U and V values
     *
     * @param x receptive field center x coordinate
     * @param y receptive field center y coordinate
     * @return true if both chroma values lie within [colorChromaMin, colorChromaMax]
     */
    @Override
    public boolean checkSaturation(float x, float y, float colorChromaMin, float colorChromaMax) {
        int xi = getIndexX(x);
        int yi = getIndexY(y);

        uv1 = mImage[mWidth * mHeight + mWidth * (yi / 2) + (xi / 2) * 2];
        uv2 = mImage[mWidth * mHeight + mWidth * (yi / 2) + (xi / 2) * 2 + 1];

        uv1 = (uv1 & 0xff) - 128;
        uv2 = (uv2 & 0xff) - 128;

        if (uv2 >= colorChromaMin && uv2 <= colorChromaMax && uv1 >= colorChromaMin && uv1 <= colorChromaMax)
            return true;

        return false;
    }

    /**
     * Checks if the receptive field given by x,y coords is saturated by desired U and V values
     *
     * @param x               receptive field center x coordinate
     * @param y               receptive field center y coordinate
     * @param desiredChromaU  the desired value of U chroma channel
     * @param desiredChromaV  the desired value of V chroma channel
     * @param desiredTreshold maximal allowed threshold
     * @return true if both chroma values are within the threshold of the desired values
     */
    @Override
    public boolean checkSaturation(float x, float y, float desiredChromaU, float desiredChromaV, float desiredTreshold) {
        int xi = getIndexX(x);
        int yi = getIndexY(y);

        uv1 = mImage[mWidth * mHeight + mWidth * (yi / 2) + (xi / 2) * 2];
        uv2 = mImage[mWidth * mHeight + mWidth * (yi / 2) + (xi / 2) * 2 + 1];

        uv1 = (uv1 & 0xff) - 128;
        uv2 = (uv2 & 0xff) - 128;

        // The desired values are given on the [-1,1] scale, so they are multiplied by 128 to
        // compare in centred byte units. Assigning to an int truncates the difference toward zero.
        uv1 = (int) (uv1 - (desiredChromaV * 128));
        uv2 = (int) (uv2 - (desiredChromaU * 128));

        // The threshold is scaled the same way. With desiredTreshold 0.1 the allowed deviation is
        // about ±12.8 per channel, applied to both U and V.
        float v1 = 128 * desiredTreshold;
        float v2 = -v1;

        if (uv2 >= v2 && uv2 <= v1 && uv1 >= v2 && uv1 <= v1)
            return true;

        return false;
    }

    /**
     * @param x                  normalized x coordinate
     * @param y                  normalized y coordinate
     * @param nr                 half size of the sampled window
     * @param intensityThreshold intensity above which a pixel counts as white
     * @param ratioThreshold     share of white pixels required
     * @return true if the window is mostly white, false also if there is no image
     */
    @Override
    public final boolean isMeanWhiteF(float x, float y, int nr, float intensityThreshold, float ratioThreshold) {
        int x_index = getIndexX(x);
        int y_index = getIndexY(y);
        // Returns false when there is no image, so the pixel-level check never reads a missing
        // buffer.
        if (mImage == null) {
            return false;
        }
        return isMeanWhiteI(x_index, y_index, nr, intensityThreshold, ratioThreshold);
    }

    /**
     * Mean white check with a required white share of 0.7.
     *
     * @param x                  x pixel index
     * @param y                  y pixel index
     * @param nr                 half size of the sampled window
     * @param intensityThreshold intensity above which a pixel counts as white
     * @return true if the window is mostly white
     */
    public final boolean isMeanWhiteI(int x, int y, int nr, float intensityThreshold) {
        return isMeanWhiteI(x, y, nr, intensityThreshold, 0.7f);
    }

    /**
     * Samples every second pixel of the window around the given pixel.
     *
     * @param xi                 x pixel index
     * @param yi                 y pixel index
     * @param nr                 half size of the sampled window
     * @param intensityThreshold intensity above which a pixel counts as white
     * @param ratioThreshold     share of white pixels required
     * @return true if the window is mostly white
     */
    public final boolean isMeanWhiteI(int xi, int yi, int nr, float intensityThreshold, float ratioThreshold) {

        //init variables
        int whiteValueCount = 0;

        // Steps by 2 on both axes, so each axis takes nr+1 samples whether nr is odd or even. With
        // nr = 4 that is -4, -2, 0, 2, 4, giving 25 samples in all.
        for (int i = -nr; i <= nr; i += 2)
            for (int j = -nr; j <= nr; j += 2) {
                int xIndex = xi + i;

                //If the points are out of border
                if (xIndex < 0 || xIndex >= mWidth) {
                    continue;
                }

                int yIndex = yi + j;
                if (yIndex < 0 || yIndex >= mHeight) {
                    continue;
                }

                int index = yIndex * mWidth + xIndex;
                int val = mImage[index];
                if (val < 0) {
                    val += 256;
                }
                float intensity = val / 255f;
                // The comparison is strict, so a sample exactly at intensityThreshold does not
                // count as white.
                if (intensity > intensityThreshold) whiteValueCount++;
            }

        float percentage = whiteValueCount;
        // (nr+1)^2 is the full sample count of the window. With nr = 4 and ratioThreshold 0.7,
        // more than 17.5 of 25 samples are needed, so at least 18 must be white.
        percentage /= sqr(nr + 1);

        // The comparison is strict, so a share equal to ratioThreshold is not enough.
        if (percentage > ratioThreshold) return true;

        return false;
    }

}
