package com.weather.Weather.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.util.DisplayMetrics;

import com.weather.Weather.activity.ControllerImpl;

/**
 * Draws a copy of a bitmap with its lower part cut by an arch, a graded shadow under the arch and
 * a white highlight along it.
 */
public final class BitmapUpdater {
    private final float STROKE_WIDTH_PX = 2f;
    private final float sStrokeWidthDip;
    private final float sStrokeWidthHalfDip;
	private static final String TAG = "BitmapUpdater";
	
	/**
	 * Precondition: the current context must be an Activity, or the cast throws.
	 */
	public BitmapUpdater(int posix_day) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) ControllerImpl.getCurrentContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // 2 px scaled by density. At density 1.5 this gives 3 px and a half width of 1.5 px.
        sStrokeWidthDip = STROKE_WIDTH_PX * metrics.density;
        sStrokeWidthHalfDip = sStrokeWidthDip / 2;
	}
	
    public Bitmap modifyWithArch(Bitmap bitmapOriginal) {
        Bitmap canvasBitmap = Bitmap.createBitmap(bitmapOriginal.getWidth(), bitmapOriginal.getHeight(), Config.ARGB_8888);
        
        int halfWidth = canvasBitmap.getWidth() / 2;
        int width = canvasBitmap.getWidth();
        // The integer multiply and divide run before the float conversion. A height of 100 gives
        // 88 and 110; a height of 50 gives 44 and 55.
        float curveTop = (canvasBitmap.getHeight() * 88) / 100; //top of the arch where gradient/half circle shadow ends
        float curveBottom = (canvasBitmap.getHeight() * 110) / 100; //bottom of the arch where gradient/half circle shadow ends
        
        Canvas canvas = new Canvas(canvasBitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);
                
        //Draw the icon on the bitmap canvas
        canvas.drawBitmap(bitmapOriginal, 0, 0, paint);
        
        paint.setStrokeWidth(sStrokeWidthHalfDip);
        paint.setStyle(Style.FILL);
        // SRC with a transparent colour writes transparent pixels in place of the icon. Normal
        // blending would leave them unchanged.
        paint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC));
        paint.setColor(Color.TRANSPARENT);

        //Elliptically cut off the arch area of the thumbnail
        float sidePadEllipse = 4 * sStrokeWidthDip; //edge of thumbnail
        // The oval extends 4 stroke widths past each side so its ends fall outside the bitmap. The
        // cut below fills the top half of an oval whose bottom is pushed down, clearing the area
        // under the curve.
        RectF rect  = new RectF(-sidePadEllipse, curveTop, width + sidePadEllipse, curveBottom); 
        
        //arc of the circle that's the thumbnail
        canvas.drawArc(new RectF(rect.left, rect.top, rect.right, rect.bottom + 2 + (sStrokeWidthDip*2)), 180, 180, true, paint);
        
        paint.setStyle(Style.STROKE);
        paint.setXfermode(null);
        paint.setColor(Color.WHITE);
        // With a shader set, the paint colour counts only for its alpha. setARGB in the loop
        // therefore just scales this gradient's opacity.
        Shader shader = new LinearGradient(0.0f, 0.0f, halfWidth, 0.0f, 0x00000000, 0xff000000, TileMode.MIRROR); //used for the underside of the two arches in the HI temperature bubble
        paint.setShader(shader);

        //In order to get the "shadow" effect on the underside of the arches on the bitmaps like the HI temperature bubble, draw semitransparent black circles
        //that gradually come narrower and become less transparent.  This yields the subtle shadow effect on the underside of the arches
        float maxShadow = 10; //start off with this much shadow
        float minShadow = 0; //end with this amount of shadow
        // Eleven passes, i from 0 to 10: the stroke narrows from 10 to 0 while alpha rises from 0
        // to 20. At i = 5 the width is 5, alpha 10, and the oval moves up 2.5. Width 0 draws a
        // hairline.
        for (float i=minShadow; i <= maxShadow; i++) {
            float curShadow = maxShadow - ((i/maxShadow)*maxShadow);
            float curTranslucency = (i/maxShadow)*20;
            float curLeft = -sidePadEllipse;
            float curRight = width + sidePadEllipse;
            float curTop = curveTop - ((curShadow)/2);
            float curBottom = curveBottom - ((curShadow)/2);
            RectF newRect = new RectF(curLeft, curTop, curRight, curBottom);   
            
            paint.setARGB((int)curTranslucency, 0, 0, 0);
            paint.setStrokeWidth(curShadow);
            canvas.drawArc(newRect, 180, 180, false, paint);
        }
        
        //draw the subtle linear gradient over the arches
        shader = new LinearGradient(0.0f, 0.0f, halfWidth, 0.0f, 0x00ffffff, 0xffffffff, TileMode.MIRROR);
        // The final highlight is drawn on the unshifted oval at half stroke width.
        paint.setStrokeWidth(sStrokeWidthHalfDip);
        paint.setColor(Color.WHITE);
        paint.setShader(shader);
        canvas.drawArc(rect, 180, 180, false, paint);   
        
        return canvasBitmap;
    }
}
