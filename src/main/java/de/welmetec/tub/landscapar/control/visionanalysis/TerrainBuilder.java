/*
 * Declares a class holding only an empty no-argument constructor.
 */
package de.welmetec.tub.landscapar.control.visionanalysis;

public class TerrainBuilder {

    public TerrainBuilder(){

    }

}
