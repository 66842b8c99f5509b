package de.welmetec.tub.landscapar.model;

import java.util.LinkedList;

/*
 * A group of points, which can act as a line.
 */

public class Line {
	/**
	 * Indexed access walks this linked list, so getPoint costs time linear in the index.
	 */
	private LinkedList<Point> mPoints = new LinkedList<Point>();
	private boolean mLooped;
	
	public boolean isLooped(){
		return mLooped;
	}
	
	public Point getPoint(int i){
		// Throws IndexOutOfBoundsException when i is outside 0 to getSize()-1.
		return mPoints.get(i);
	}

	public int getSize() {
		return mPoints.size();
	}

	/**
	 * Returns the live list rather than a copy.
	 */
	public Iterable<Point> getPoints() {
		return mPoints;
	}
}
