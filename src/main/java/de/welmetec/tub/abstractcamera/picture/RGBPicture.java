/*
 * Reads pixels from an Android Bitmap and converts them with the integer BT.601 formulas to luma
 * (intensity) and U/V chroma. Int methods take pixel indices directly. Float methods take
 * normalized coordinates, where x runs from -mRatio to +mRatio and y from +1 at the top row to -1
 * at the bottom, and they map these to indices as getIndexX and getIndexY do. Each lookup
 * overwrites the inherited currentPixel, uv1 and uv2 buffers, so those fields hold only the latest
 * result.
 */
package de.welmetec.tub.abstractcamera.picture;

import android.graphics.Bitmap;

/** 
 * Android's picture handler
 */
public class RGBPicture extends AbstractPicture {

    /**
     * getIntensityF returns 0 when this is null, but every other lookup dereferences it directly.
     */
    private Bitmap mPicture;
	
	/* Color-format flag of the source picture */
    private boolean isRGB;

    /**
     * Initial constructor
     *
     * @param picture the camera's source-image
     * @param isRGB2RGB565 the color-format flag
     */
    public RGBPicture(Bitmap picture, boolean isRGB2RGB565) {
        // Width and height are read from the bitmap, so a null picture throws here.
        super(picture.getWidth(), picture.getHeight());

        this.mPicture = picture;
		
        this.isRGB = isRGB2RGB565;

        this.mWidth = picture.getWidth();
        this.mHeight = picture.getHeight();
        this.mRatio = ((float) (this.mWidth)) / ((float) (this.mHeight));

    }

    @Override
    public int getChromaU(final int x, final int y) {
        this.currentPixel = this.mPicture.getPixel(x, y);
        // Shift binds weaker than addition, so this is 128 + ((-38R - 74G + 112B + 128) >> 8): any
        // grey gives 128, and pure blue gives 128 + (28688 >> 8) = 240.
        this.uv1 = (128 + (-38 * ((currentPixel >> 16) & 0xFF) - 74 * ((currentPixel >> 8) & 0xFF) + 112 * (currentPixel & 0xFF) + 128 >> 8));
        return this.uv1;
    }

    @Override
    public int getChromaV(final int x, final int y) {
        this.currentPixel = this.mPicture.getPixel(x, y);
        // Same layout for V: pure red gives 128 + ((28560 + 128) >> 8) = 240, and any grey gives
        // 128.
        this.uv2 = (128 + (112 * ((currentPixel >> 16) & 0xFF) - 94 * ((currentPixel >> 8) & 0xFF) - 18 * (currentPixel & 0xFF) + 128 >> 8));
        return this.uv2;
    }

    @Override
    public float getChromaU(final float x, final float y) {
        // The mapping has no bounds check, so x outside -mRatio..mRatio or y outside -1..1 passes
        // off-image indices to getPixel.
        this.currentPixel = this.mPicture.getPixel((int) (((x + this.mRatio) / (this.mRatio) / 2f)
                        * (this.mWidth - 1)),
                (int) (((-y + 1f) / 2f)
                        * (this.mHeight - 1)));
        this.uv1 = (128 + (-38 * ((currentPixel >> 16) & 0xFF) - 74 * ((currentPixel >> 8) & 0xFF) + 112 * (currentPixel & 0xFF) + 128 >> 8));
        return this.uv1;
    }

    @Override
    public float getChromaV(final float x, final float y) {
        this.currentPixel = this.mPicture.getPixel((int) (((x + this.mRatio) / (this.mRatio) / 2f)
                        * (this.mWidth - 1)),
                (int) (((-y + 1f) / 2f)
                        * (this.mHeight - 1)));
        this.uv2 = (128 + (112 * ((currentPixel >> 16) & 0xFF) - 94 * ((currentPixel >> 8) & 0xFF) - 18 * (currentPixel & 0xFF) + 128 >> 8));
        return this.uv2;
    }

    @Override
    public float getIntensityF(final float x, final float y) {
        int indexX = getIndexX(x);
        int indexY = getIndexY(y);
        // Only lookup that checks the bitmap and the index range, returning 0 instead of calling
        // getPixel.
        if (mPicture != null && indexX >= 0 && indexX < this.mWidth && indexY >= 0 && indexY < this.mHeight) {
            this.currentPixel = this.mPicture.getPixel(indexX, indexY);

            // Luma runs from 16 for black to 235 for white, so on-image results lie between about
            // 0.063 and 0.922 and never reach 0 or 1.
            return (16 + (((66 * ((currentPixel >> 16) & 0xFF)) + (129 * ((currentPixel >> 8) & 0xFF)) +
                    (25 * (currentPixel & 0xFF)) + 128) >> 8)) / 255f;
        } else {
            return 0f;
        }
    }

    @Override
    public float getIntensityI(final int x, final int y) {
        this.currentPixel = this.mPicture.getPixel(x, y);

        return (16 + (((66 * ((currentPixel >> 16) & 0xFF)) + (129 * ((currentPixel >> 8) & 0xFF)) +
                (25 * (currentPixel & 0xFF)) + 128) >> 8)) / 255f;
    }

    @Override
    public boolean checkSaturation(final int x, final int y, final int minValue, final int maxValue) {

        this.currentPixel = this.mPicture.getPixel(x, y);
        this.uv1 = (128 + (-38 * ((currentPixel >> 16) & 0xFF) - 74 * ((currentPixel >> 8) & 0xFF) + 112 * (currentPixel & 0xFF) + 128 >> 8));
        this.uv2 = (128 + (112 * ((currentPixel >> 16) & 0xFF) - 94 * ((currentPixel >> 8) & 0xFF) - 18 * (currentPixel & 0xFF) + 128 >> 8));

        // Both channels must fall in the same inclusive range: with 100..156 a grey pixel (128,
        // 128) passes, while pure blue (U 240) fails.
        return (uv2 >= minValue && uv2 <= maxValue
                && uv1 >= minValue && uv1 <= maxValue);
    }


    /**
     * Thresholds are compared with the raw 0..255 chroma values, not normalized ones.
     */
    @Override
    public boolean checkSaturation(final float x, final float y, final float minValue, final float maxValue) {
        //TODO: check if it's better to  deselect the underlying color channel or to normalize each color-value

        this.currentPixel = this.mPicture.getPixel((int) (((x + this.mRatio) / (this.mRatio) / 2f) * (this.mWidth - 1)),
                (int) (((-y + 1f) / 2f) * (this.mHeight - 1)));
        this.uv1 = (128 + (-38 * ((currentPixel >> 16) & 0xFF) - 74 * ((currentPixel >> 8) & 0xFF) + 112 * (currentPixel & 0xFF) + 128 >> 8));
        this.uv2 = (128 + (112 * ((currentPixel >> 16) & 0xFF) - 94 * ((currentPixel >> 8) & 0xFF) - 18 * (currentPixel & 0xFF) + 128 >> 8));

        return (uv2 >= minValue && uv2 <= maxValue
                && uv1 >= minValue && uv1 <= maxValue);
    }

    public final int getIndexX(float x) {
        // Maps x from -mRatio..+mRatio onto columns 0..width-1 and truncates: for 320x240 (ratio
        // 1.333), x = 0 gives 0.5 * 319 = 159.5, so column 159.
        return (int) (((x + this.mRatio) / (this.mRatio) / 2f)
                * (this.mWidth - 1));
    }

    public final int getIndexY(float y) {
        // Flips y so that +1 is row 0 and -1 is the last row; y = 0 on 240 rows gives 119.5, so
        // row 119, and truncation toward zero still maps y = 1.002 to row 0.
        return (int) (((-y + 1f) / 2f)
                * (this.mHeight - 1));
    }


    /** {@inheritDoc}     */
    @Override
    public final boolean isMeanWhiteF(final float x, final float y, final int receptorShift, final float meanWhiteThreshold, final float uniformityThreshold) {
        // The square spans receptorShift pixels on each side of the mapped centre.
        int currentX = getIndexX(x);
        int currentY = getIndexY(y);
        int whiteCount = 0;

        //L1 skipping ... counts the white pixels on every second row and column
        for (int searchY = -(receptorShift); searchY <= (receptorShift); searchY += 2) {
            int indexY = currentY + searchY;
            if (indexY >= 0 && indexY < this.mHeight) {
                for (int searchX = -(receptorShift); searchX <= (receptorShift); searchX += 2) {
                    int indexX = currentX + searchX;
                    if (indexX >= 0 && indexX < this.mWidth) {
                        this.currentPixel = this.mPicture.getPixel(indexX, indexY);
                        if ((16 + (((66 * ((currentPixel >> 16) & 0xFF)) + (129 * ((currentPixel >> 8) & 0xFF)) + (25 * (currentPixel & 0xFF)) + 128) >> 8)) / 255f > meanWhiteThreshold) {
                            whiteCount++;
                        }
                    }
                }
            }
        }
        // Each axis visits receptorShift + 1 positions (radius 4 gives -4, -2, 0, 2, 4), so side
        // squared is the full sample count. Off-image samples stay in this denominator and lower
        // the share near borders: radius 4 with 14 of 25 above the threshold gives 0.56.
        int side = receptorShift + 1;
        return ((float) whiteCount / (side * side)) > uniformityThreshold;
    }

    @Override
    public boolean checkSaturation(final float x, final float y, final float minUValue, final float minVValue, final float maxValue) {
        this.currentPixel = this.mPicture.getPixel((int) (((x + this.mRatio) / (this.mRatio) / 2f) * (this.mWidth - 1)),
                (int) (((-y + 1f) / 2f) * (this.mHeight - 1)));
        this.uv1 = (128 + (-38 * ((currentPixel >> 16) & 0xFF) - 74 * ((currentPixel >> 8) & 0xFF) + 112 * (currentPixel & 0xFF) + 128 >> 8));
        this.uv2 = (128 + (112 * ((currentPixel >> 16) & 0xFF) - 94 * ((currentPixel >> 8) & 0xFF) - 18 * (currentPixel & 0xFF) + 128 >> 8));

        //center both channels around zero and shift them by the given offsets
        this.uv1 = (this.uv1 & 0xFF) - 128;
        this.uv2 = (this.uv2 & 0xFF) - 128;
        // Offsets are fractions of 128, and maxValue * 128 gives a symmetric bound: with minUValue
        // 0.25 and maxValue 0.5, a grey pixel gives 0 - 32 = -32, which lies inside ±64.
        this.uv1 = (int) (this.uv1 - minUValue * 128f);
        this.uv2 = (int) (this.uv2 - minVValue * 128f);
        float range = maxValue * 128f;

        return (uv2 >= -range && uv2 <= range
                && uv1 >= -range && uv1 <= range);
    }

}
