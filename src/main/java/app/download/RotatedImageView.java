/*
 * An ImageView that bakes a rotation angle, fixed at construction, into every bitmap passed to
 * setImageBitmap. The source is drawn centered on a new ARGB_8888 bitmap of the same size. When
 * the angle is nonzero it is rotated about the centre, so anything turned outside the original
 * bounds is clipped.
 */
package app.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.ImageView;

public class RotatedImageView extends ImageView
{
	float rotation;

	public RotatedImageView(Context context, float rotation)
	{
		super(context);
		this.rotation = rotation;
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		canvas.rotate(rotation, canvas.getHeight()/2, canvas.getWidth()/2);
	}

	@Override
	public void setImageBitmap(Bitmap bitmap)
	{
		Paint rotatePaint = new Paint();
		rotatePaint.setAntiAlias(true);
		rotatePaint.setDither(true);
		rotatePaint.setFilterBitmap(true);
		Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// The output keeps the source size, so a 200x100 bitmap turned 90 degrees shows only its
		// middle 100x100.
		Bitmap rotated = Bitmap.createBitmap(1*src.width(), 1*src.height(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(rotated);
		// Centred destination rectangle; integer halving shrinks odd sizes by one pixel, so a
		// width of 101 gives 0 to 100 and is scaled to fit.
		Rect dst = new Rect(canvas.getWidth()/2 - 1*bitmap.getWidth()/2, canvas.getHeight()/2 - 1*bitmap.getHeight()/2, canvas.getWidth()/2 + 1*bitmap.getWidth()/2, canvas.getHeight()/2 + 1*bitmap.getHeight()/2);
		// With no rotation the bitmap is drawn without the smoothing paint.
		if(this.rotation == 0.0)
			canvas.drawBitmap(bitmap, src, dst, null);
		else
		{
			canvas.save();
			canvas.rotate(rotation, canvas.getWidth()/2, canvas.getHeight()/2);
			canvas.drawBitmap(bitmap, src, dst, rotatePaint);
			canvas.restore();
		}
    	super.setImageBitmap(rotated);
	}
}
