/*
 * Holds a mutable width and height pair that set overwrites in place; getArea returns their
 * product.
 */
package de.welmetec.tub.abstractcamera;

public class Dimensions {

    public int mWidth;
    public int mHeight;

    public Dimensions(int width, int height) {
        this.mWidth = width;
        this.mHeight = height;
    }

    public void set(int width, int height) {
        this.mWidth = width;
        this.mHeight = height;
    }

    public int getArea(){
        return this.mWidth*this.mHeight;
    }

}
