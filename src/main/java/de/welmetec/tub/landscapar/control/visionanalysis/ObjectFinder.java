/*
 * Declares an empty class with no fields or methods.
 */
package de.welmetec.tub.landscapar.control.visionanalysis;

public class ObjectFinder {

}
