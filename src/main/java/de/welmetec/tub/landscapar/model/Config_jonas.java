/*
 * Picks the starting program state: init ignores the controller and always returns a new
 * LandscapeCreatorState.
 */
package de.welmetec.tub.landscapar.model;

import de.welmetec.tub.landscapar.control.MainController;
import de.welmetec.tub.landscapar.control.ProgramState;
import de.welmetec.tub.landscapar.control.states.LandscapeCreatorState;

public class Config_jonas {
	public static ProgramState init(MainController controller)
	{
		return new LandscapeCreatorState();
	}
}
