// Stand-in for the yang engine (served by no registry): texts looked up by key among the app's
// string resources.
package yang.util;

import android.content.Context;

import yang.graphics.font.DrawableString;

public class StringsXML {
	private final Context mContext;

	public StringsXML(Context context) {
		mContext = context;
	}

	public String getRawString(String key) {
		int id = mContext.getResources().getIdentifier(key, "string", mContext.getPackageName());
		if (id == 0)
			throw new IllegalArgumentException("No string " + key);
		return mContext.getString(id);
	}

	public DrawableString createDrawableString(String key) {
		return new DrawableString(getRawString(key));
	}

	public DrawableString createDrawableFormatString(String key) {
		return createDrawableString(key);
	}
}
