package de.welmetec.reality.augmented.landscapar;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 640 x 480 photos of a dark table, made for the tests. A Letter sheet (half-size 1.294 by 1) lies
 * on it, seen with focal length 2.8 (the screen height being 2) from the given distance, tilted
 * about the x axis, with nested closed curves drawn on it.
 */
public class Photos {
	public static final float PAPER_X = 1.294f;

	/** Screen coordinates of the paper point (x, y): x from -4/3 to 4/3, y from -1 to 1 up. */
	public static float[] screen(float x, float y, float tilt, float distance) {
		double z = distance - y * Math.sin(tilt);
		return new float[] { (float) (2.8 * x / z), (float) (2.8 * y * Math.cos(tilt) / z) };
	}

	private static void lineTo(Path path, float x, float y, float tilt, float distance, boolean first) {
		float[] s = screen(x, y, tilt, distance);
		float px = (s[0] * 0.75f + 1) * 320, py = (1 - s[1]) * 240;
		if (first)
			path.moveTo(px, py);
		else
			path.lineTo(px, py);
	}

	/** A photo of the paper, or of the empty table when distance is 0. */
	public static File photo(float tilt, float distance, int curves) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.rgb(35, 35, 35));
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		if (distance > 0) {
			Path paper = new Path();
			float[][] corners = { { PAPER_X, 1 }, { -PAPER_X, 1 }, { -PAPER_X, -1 }, { PAPER_X, -1 } };
			for (int i = 0; i < 4; i++)
				lineTo(paper, corners[i][0], corners[i][1], tilt, distance, i == 0);
			paper.close();
			paint.setColor(Color.rgb(235, 235, 235));
			canvas.drawPath(paper, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(5);
			paint.setColor(Color.rgb(20, 20, 20));
			for (int c = 0; c < curves; c++) {
				Path curve = new Path();
				float rx = 0.9f - 0.4f * c, ry = 0.65f - 0.3f * c;
				for (int i = 0; i < 64; i++)
					lineTo(curve, rx * (float) Math.cos(i * Math.PI / 32), ry * (float) Math.sin(i * Math.PI / 32), tilt, distance, i == 0);
				curve.close();
				canvas.drawPath(curve, paint);
			}
		}
		File file = File.createTempFile("photo", ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
