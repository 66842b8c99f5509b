/*
 * Point subclass carrying a count that starts at one; the no-argument constructor places it at the
 * origin.
 */
package de.welmetec.tub.landscapar.control;

import de.welmetec.tub.landscapar.model.Point;

public class Corner extends Point {

	public int count = 1;
	
	public Corner(float x, float y) {
		super(x, y);
	}

	public Corner(Point p) {
		this(p.mPosX, p.mPosY);
	}

	public Corner() {
		this(0, 0);
	}
}
