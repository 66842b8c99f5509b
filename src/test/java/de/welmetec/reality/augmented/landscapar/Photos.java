package de.welmetec.reality.augmented.landscapar;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Photos made for the tests: a dark table, with or without a sheet of paper with closed curves. */
public class Photos {
	public static final float[] PAPER = { 150, 110, 500, 100, 540, 390, 110, 380 };

	/** 640 x 480; the paper corners in PAPER order top left, top right, bottom right, bottom left. */
	public static File photo(boolean withPaper, int curves) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.rgb(35, 35, 35));
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		if (withPaper) {
			Path path = new Path();
			path.moveTo(PAPER[0], PAPER[1]);
			for (int i = 2; i < 8; i += 2)
				path.lineTo(PAPER[i], PAPER[i + 1]);
			path.close();
			paint.setColor(Color.rgb(235, 235, 235));
			canvas.drawPath(path, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(5);
			paint.setColor(Color.rgb(20, 20, 20));
			for (int i = 0; i < curves; i++)
				canvas.drawOval(new RectF(185 + 80 * i, 150 + 55 * i, 465 - 80 * i, 340 - 55 * i), paint);
		}
		File file = File.createTempFile("photo", ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
