// Stand-in for the yang engine (served by no registry): a string to draw. Nothing is drawn: each
// draw records the text in DRAWN_TEXTS, the texts of the current frame. Letters count 0.5 wide and
// lines 1 high, in units of the font size, and lines break at the line width.
package yang.graphics.font;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DrawableString {
	public static final float CHAR_WIDTH = 0.5f;
	public static final List<String> DRAWN_TEXTS = Collections.synchronizedList(new ArrayList<String>());

	public static StringProperties DEFAULT_PROPERTIES;
	public static float DEFAULT_SIZE = 1;
	public static float DEFAULT_LINE_WIDTH = Float.MAX_VALUE;
	public static float DEFAULT_HORIZONTAL_ANCHOR = 0;
	public static float DEFAULT_VERTICAL_ANCHOR = 0;

	public String mText;
	public StringProperties mProperties = DEFAULT_PROPERTIES;
	public float mSize = DEFAULT_SIZE;
	public float mLineWidth = DEFAULT_LINE_WIDTH;
	public float mHorizontalAnchor = DEFAULT_HORIZONTAL_ANCHOR;
	public float mRecentStringWidth;
	public float mRecentStringHeight;

	public DrawableString(String text) {
		mText = text;
		measure();
	}

	/** Breaks the text into lines no wider than the line width and keeps its size. */
	public List<String> measure() {
		List<String> lines = new ArrayList<String>();
		int maxChars = mLineWidth >= Float.MAX_VALUE ? Integer.MAX_VALUE : Math.max(1, (int) (mLineWidth / CHAR_WIDTH));
		for (String paragraph : mText.split("\n", -1)) {
			StringBuilder line = new StringBuilder();
			for (String word : paragraph.split(" ")) {
				if (line.length() > 0 && line.length() + 1 + word.length() > maxChars) {
					lines.add(line.toString());
					line.setLength(0);
				}
				line.append(line.length() > 0 ? " " : "").append(word);
			}
			lines.add(line.toString());
		}
		int longest = 0;
		for (String line : lines)
			longest = Math.max(longest, line.length());
		mRecentStringWidth = longest * CHAR_WIDTH;
		mRecentStringHeight = lines.size();
		return lines;
	}

	public DrawableString setAnchors(float horizontal, float vertical) {
		mHorizontalAnchor = horizontal;
		return this;
	}

	public DrawableString setCentered() {
		return setAnchors(0.5f, 0.5f);
	}

	public DrawableString setConstant() {
		return this;
	}

	public DrawableString setSize(float size) {
		mSize = size;
		return this;
	}

	public DrawableString setProperties(StringProperties properties) {
		mProperties = properties;
		return this;
	}

	public void draw(float x, float y, float fontSize) {
		DRAWN_TEXTS.add(mText);
	}

	@Override
	public String toString() {
		return mText;
	}
}
