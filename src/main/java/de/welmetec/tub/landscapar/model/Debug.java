/*
 * Holds global debug switches and a shared title string built up by setTitle.
 */
package de.welmetec.tub.landscapar.model;

public class Debug {
	
	public static boolean	DEBUG_MODE	= true;
	
	public static boolean ALWAYS_LIGHTMAPPING = true;
	
	private static String title = "";
	
	/**
	 * Puts "; " before the text unless the title is empty, so setTitle(1.5f, 2f) then
	 * setTitle("a") gives "1.5 2.0; a".
	 */
	public static void setTitle(Object text){
		if (!title.equals("")){
			title += "; ";
		}
		title += text;
	}
	
	public static void setTitle(float f1,float f2){
		setTitle(f1 + " " + f2);
	}
	
	public static void resetTitle(){
		title = "";
	}
}
