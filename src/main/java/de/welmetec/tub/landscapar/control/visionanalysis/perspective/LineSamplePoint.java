/*
 * A point with float x and y coordinates; the no-argument constructor places it at the origin.
 */
package de.welmetec.tub.landscapar.control.visionanalysis.perspective;

import de.welmetec.tub.landscapar.model.Point;

public class LineSamplePoint extends Point {

    public LineSamplePoint(float x, float y) {
        super(x, y);
    }

    public LineSamplePoint() {
        this(0, 0);
    }
}
