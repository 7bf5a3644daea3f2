/*
 * Draws a heading arrow and its shadow as two sprites cut from one batch texture, and turns them
 * against the device roll. draw watches the master color, shadow color and classic flag, and sets
 * dirty on any change. UpdateBuffers then rebuilds the two sprites once and returns true.
 * redrawBitmap paints both shapes into the texture and stores their SpriteInfo under the names
 * that addSprite uses.
 */
package com.zaldelio.spyglass.SGNodes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.view.View;

import com.zaldelio.spyglass.SGAppState;
import com.zaldelio.spyglass.SGLog;
import com.zaldelio.spyglass.SGSettings;
import com.zaldelio.spyglass.glClasses.SpriteBatchNode;
import com.zaldelio.spyglass.glClasses.SpriteInfo;

import java.util.HashMap;

public class CompassHeading extends SpriteBatchNode {
	
	boolean classic = true;
	int msColor =  0;
	int shColor =  0;
	/**
	 * It starts true so the first UpdateBuffers call fills the batch.
	 */
	boolean dirty = true;
	
	public CompassHeading(Context context, View _view) {
    	super(context,_view);
    	classic = SGSettings.classic;
    	msColor =  SGSettings.colorMaster();
    	shColor =  SGSettings.colorShadow();
	}
	
	@Override
	public void draw(float[] _mvpMatrix, float parentOpacity) {
		if (SGSettings.colorMaster() != msColor || SGSettings.colorShadow() != shColor ||
				SGSettings.classic != classic) {
			dirty = true;
			classic = SGSettings.classic;
			msColor =  SGSettings.colorMaster();
	    	shColor =  SGSettings.colorShadow();
		}
		
		// The negated roll is reapplied every frame, so the sprite turns opposite to the roll
		// value.
		rotation = -SGAppState.shared.roll;
		super.draw(_mvpMatrix, parentOpacity);
	}

    @Override
	protected boolean UpdateBuffers(boolean force) {
    	if (dirty) {
    	dirty = false;
    	// The count is reset before adding, so the batch holds just these two sprites, with the
    	// shadow first. Classic mode places them at y = +0.315 and the other mode at -0.315.
    	spritesCount = 0;
			PointF pos = new PointF(0,(SGSettings.classic ? 1 : -1) * 0.315f);
		    addSprite("arrow_shadow", pos, shColor);
		    addSprite("arrow", pos, msColor);
    	return true;
    	}
    	return false;
	}
	
	@Override
	protected Bitmap redrawBitmap() {
		SGLog.d("CompassHeading: redraw Bitmap");
		Point vSize = viewSize();
		// The texture is a fifth of the view width by a tenth of its height; a 1080x1920 view
		// gives 216x192.
		Point bSize = new Point(vSize.x * 2 / 10, vSize.y / 10);
		Bitmap bitmap = Bitmap.createBitmap(bSize.x, bSize.y, Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
		
		spritesInfos = new HashMap<String, SpriteInfo>(100);
		
		PointF center = new PointF(bitmap.getWidth() * 0.50f, bitmap.getHeight() * 0.50f);
		
		// Outline points are in units of a 750-pixel-wide view and scaled by k, so a width of 1080
		// gives k = 1.44. Canvas y grows downward, so the tip at y -11 points up.
		float k = vSize.x / 750.0f;
		
		float _v[] = {
				(0f) * k,  (7f) * k,
				(-10f) * k,  (11f) * k, 
				(-10.1f) * k,  (10.9f) * k, 
				(-0.1f) * k, -(11f) * k,
				(0.1f) * k,  -(11f) * k, 
				(10.1f) * k,  (10.9f) * k, 
				(10f) * k,  (11f) * k
			};
		
		Path path = new Path();
		path.moveTo(_v[0], _v[1]);
		for( int i = 2; i < _v.length; i+= 2) {
			path.lineTo(_v[i], _v[i + 1]);
		}
		path.close();
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setColor(0xFFFFFFFF);
		paint.setStrokeWidth(vSize.x * 0.005f);
		
		float widthSc = vSize.x * 0.005f;
		PointF shOffset = new PointF(0.1f, 0.1f);
		// The shadow is centred at a quarter of the bitmap width and the arrow at three quarters.
		PointF sRc = new PointF(bSize.x * 0.25f, bSize.y * 0.5f);
		SpriteInfo sInfo = drawPath(canvas, paint, shOffset, bSize, widthSc, path, sRc, true);		
		spritesInfos.put("arrow_shadow", sInfo);

		sRc.x = bSize.x * 0.75f;
		sInfo = drawPath(canvas, paint, shOffset, bSize, widthSc, path, sRc, false);
		spritesInfos.put("arrow", sInfo);
		
		// Both components are divided by the view width, so the size is relative to width alone.
		PointF relSize = new PointF((float) bSize.x / vSize.x , (float) bSize.y / vSize.x);
		RectF sprRc = new RectF(0f, 0f, 1f, 1f);
		sInfo = new SpriteInfo(relSize, sprRc);
		spritesInfos.put("sprite", sInfo);
		
		return bitmap;
	}
}
