package de.welmetec.tub.abstractcamera;

/** Placeholder for picture handling; currently without members <br>*/
public class AbstractPictureHandler {

	/**
	 * No-argument constructor; instances carry no state.
	 */
	public AbstractPictureHandler(){}

}
