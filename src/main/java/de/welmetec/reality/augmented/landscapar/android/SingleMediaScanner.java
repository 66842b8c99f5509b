package de.welmetec.reality.augmented.landscapar.android;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

/**
 * Has the media scanner scan one saved file, so it shows up in the gallery.
 */
public class SingleMediaScanner {

	public SingleMediaScanner(Context context, File file) {
		MediaScannerConnection.scanFile(context, new String[] { file.getAbsolutePath() }, null, null);
	}
}
