package de.welmetec.tub.landscapar.graphics;

import yang.graphics.defaults.DefaultSurface;

/**
 * Classes that implement this interface can be drawn.
 * 
 */
public interface Drawable {

    /**
     * Draws to a yang.graphics.defaults.DefaultSurface. The surface must be
     * setup and ready to draw in 2D.
     * 
     * @param gg The Graphics2D instance to reference the surface.
     */
    public void draw(final DefaultSurface gg);

}
