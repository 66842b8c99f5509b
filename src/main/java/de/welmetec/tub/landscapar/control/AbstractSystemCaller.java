/*
 * Abstract operations a subclass must implement, plus a public strings field that
 * MainController.start fills from its own table.
 */
package de.welmetec.tub.landscapar.control;

import yang.util.StringsXML;

public abstract class AbstractSystemCaller {

	public StringsXML mStrings;
	
	public abstract int getSDKVersion();

	public abstract void openPrivacyStatement();

	public abstract void shareToFacebook();

	public abstract void gotoFacebook();

	public abstract void openVideoManual();

	public abstract void openMenu();

	public abstract void sendPdf();
	
	
}
