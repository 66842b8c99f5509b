/*
 * Supplies the main controller's starting program state; every call returns a new
 * LandscapeCreatorState.
 */
package de.welmetec.reality.augmented.landscapar;

import de.welmetec.tub.landscapar.control.MainController;
import de.welmetec.tub.landscapar.control.ProgramState;
import de.welmetec.tub.landscapar.control.states.LandscapeCreatorState;

public class Config {
	public static ProgramState init(MainController mainController) {
		return new LandscapeCreatorState();
	}
}
