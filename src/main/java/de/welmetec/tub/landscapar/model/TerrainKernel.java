/*
 * Kernel weight that falls off with distance and drops to 0 past 1.
 */
package de.welmetec.tub.landscapar.model;

import yang.graphics.interfaces.KernelFunction;

public class TerrainKernel extends KernelFunction {
	
	private float	mExp;
	
	public TerrainKernel(float pExp) {
		mExp = pExp;
	}
	
	@Override
	protected float computeWeight(float pDistance) {
		if (pDistance > 1){
			return 0;
		}
		// Gives 1 at distance 0, and distance 1 with exponent 2 gives 1/4.
		return (float)(1 / Math.pow(pDistance+1, mExp));
	}
	
}
