package de.welmetec.tub.abstractcamera.picture;

/**
 * Base class for pictures offering intensity and chroma lookups<br><br>
 *
 */
public abstract class AbstractPicture {

    //performance buffers
    protected int currentPixel = 0;
    /**
     * Scratch fields shared by every lookup on one instance, so calls must not overlap across
     * threads.
     */
    protected int uv1 = 0, uv2 = 0;

    //frequent getter's buffers
    public int mWidth, mHeight; //Image-size
    public float mRatio;//rough/short-path picture ratio
    public float mReWidth, mReHeight;//reciprocal width and height

    /**
     * Mandatory super's constructor for the frequent used variables to be set once
     */
    protected AbstractPicture(final int width, final int height) {

        this.mWidth = width;
        this.mHeight = height;

        // Float division: 320 x 240 gives mRatio 1.333. A height of 0 gives Infinity, or NaN when
        // the width is 0 too, and no exception.
        this.mRatio = ((float) (width)) / ((float) (height));

        // 320 gives 0.003125.
        this.mReWidth = 1f / width;
        this.mReHeight = 1f / height;

    }

    /**
     * U-Channel Chromaticity depending on R/G/B!
     *
     * @return the ARGB-color's U-Chroma for the given X- and Y-coordinates!
     */
    public abstract int getChromaU(final int x, final int y);

    /**
     * V-Channel Chromaticity depending on R/G/B!
     *
     * @return the ARGB-color's V-Chroma for the given X- and Y-coordinates!
     */
    public abstract int getChromaV(final int x, final int y);

    /**
     * In RGBPicture the float variants take normalised coordinates: x from -mRatio to mRatio, y
     * from -1 (bottom) to 1 (top).
     */
    public abstract float getChromaU(final float x, final float y);

    public abstract float getChromaV(final float x, final float y);

    /**
     * @return the pixels intensity or Y-channel
     */
    public abstract float getIntensityF(final float x, final float y);

    public abstract float getIntensityI(final int x, final int y);

    /**
     * Evaluates the chroma-channels U and V for the given x and y coordinates
     * @param x position on the x-axis
     * @param y position on the y-axis
     * @param minValue the minimum color-value for each channel
     * @param maxValue the maximum color-value for each channel
     * @return if both channels are inside the color range ( = true)
     */
    public abstract boolean checkSaturation(int x, int y, int minValue, int maxValue);

    public abstract boolean checkSaturation(float x, float y, float minValue, float maxValue);
    public abstract boolean checkSaturation(float x, float y, float minUValue, float minVValue, float maxValue);



    /**
     * Checks whether enough pixels around the given position are brighter than a threshold
     * @param x position on the x-axis
     * @param y position on the y-axis
     * @param radius the search radius in pixels
     * @param meanWhiteThreshold the intensity a pixel must exceed to count as white
     * @param eps the share of white pixels that must be exceeded
     * @return if the area counts as white
     */
    public abstract boolean isMeanWhiteF(final float x, final float y, final int radius, final float meanWhiteThreshold, final float eps);

}
