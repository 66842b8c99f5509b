/*
 * A point that also carries a radius, with position handling taken from Point.
 */
package de.welmetec.tub.landscapar.model;

public class Circle extends Point {
	
	public float	mRadius;
	
	public Circle(float pPosX, float pPosY, float pRadius) {
		super(pPosX, pPosY);
		mRadius = pRadius;
	}
	
}
