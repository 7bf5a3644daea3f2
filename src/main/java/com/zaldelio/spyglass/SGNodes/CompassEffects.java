/*
 * Draws a square overlay quad whose tint and texture coordinates follow the app's effect settings.
 * draw compares the effect index, effect opacity and HUD rotation with cached copies. Only when
 * one of them differs does it rebuild the color buffer through effectColor and the UV buffer, and
 * then it calls Sprite.draw. Indexes 6 and up tile the scan-line texture that SetupTexture uploads
 * from redrawBitmap, while lower indexes give a flat tint.
 */
package com.zaldelio.spyglass.SGNodes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.view.View;

import com.zaldelio.spyglass.SGAppState;
import com.zaldelio.spyglass.SGDeviceInfo;
import com.zaldelio.spyglass.SGLog;
import com.zaldelio.spyglass.SGSettings;
import com.zaldelio.spyglass.glClasses.Sprite;

public class CompassEffects extends Sprite {
	static final private int X_EFFECTS_COLOR_NIGHTVISION = 0xFF00CC00;
	static final private int X_EFFECTS_COLOR_SPECTRUM = 0xFF00CCCC;
	static final private int X_EFFECTS_COLOR_BLACK = 0xFF000000;
	static final private int X_EFFECTS_COLOR_YELLOW = 0xFFCCCC00;
	static final private int X_EFFECTS_COLOR_TERMINATOR = 0xFFEE0000;
	
	/**
	 * Both start at -1 so the first draw rebuilds the buffers, provided the settings never hold
	 * -1.
	 */
	int effects = -1;
	int opacity = -1;
	
	public CompassEffects(Context context, View _view) {
		super(context, _view);
	}
	
	@Override
	public void draw(float[] _mvpMatrix, final float parentOpacity) {
		if (effects != SGSettings.effects || opacity != SGSettings.effectsOpacity || this.rotation != SGAppState.shared.hudRotation) {
			effects = SGSettings.effects;
			opacity = SGSettings.effectsOpacity;
			this.rotation =  SGAppState.shared.hudRotation;
			
			// All four vertices get the same RGBA as floats in 0..1, so the tint is uniform across
			// the quad.
			int effcColor = this.effectColor(effects, opacity);
			for (int i = 0; i < 4; i++) {
				colors[i * 4 + 0] = (float) Color.red(effcColor) / 255.0f;
				colors[i * 4 + 1] = (float) Color.green(effcColor) / 255.0f;
				colors[i * 4 + 2] = (float) Color.blue(effcColor) / 255.0f;
				colors[i * 4 + 3] = (float) Color.alpha(effcColor) / 255.0f;
			}
	        
	        colorBuffer.clear();
	        colorBuffer.put(colors);
	        colorBuffer.position(0);
			
	        // Indexes 6 to 10 reuse the colors of 1 to 5 but add lines. linesCount is the view
	        // height divided by 2.5 density-scaled pixels: a height of 1920 at density 3 gives
	        // 1920 / 7.5 = 256. V then runs from 0 to 256, so the 4-texel texture repeats 256
	        // times under GL's default repeat wrap, since SetupTexture sets no wrap mode.
	        boolean isOpaque = (effects >= 6);
	        float linesCount = viewSize().y / (SGDeviceInfo.density() * 2.5f);
	        SGLog.d("dInfo linesCount: " + linesCount);
	        if (isOpaque) { // Horisontal lines
				uvs[0] = 0;
				uvs[1] = 0;
				uvs[2] = 0;
				uvs[3] = linesCount;
				uvs[4] = 1;
				uvs[5] = linesCount;
				uvs[6] = 1;
				uvs[7] = 0;
	        } else {
				// With every UV at 0, all fragments sample the same texture point, giving a plain
				// wash of the vertex color.
				uvs[0] = 0;
				uvs[1] = 0;
				uvs[2] = 0;
				uvs[3] = 0;
				uvs[4] = 0;
				uvs[5] = 0;
				uvs[6] = 0;
				uvs[7] = 0;
	        }
	        
	        uvBuffer.clear();
	        uvBuffer.put(uvs);
	        uvBuffer.position(0);
		}
		
		super.draw(_mvpMatrix, parentOpacity);
	}
	
	@Override
	protected float[] getVertices() {
		float size = 0.5f / SGDeviceInfo.screenRate();
		float vertices[] =  {
				-size,  size,
				-size, -size, 
				 size, -size, 
				 size,  size
			};
		return vertices;
	}
	
	@Override
	protected Bitmap redrawBitmap() {
		// The 4x4 texture is a translucent gray fill with a darker 2-pixel line across it, which
		// makes one scan-line period when tiled.
		Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(0xA0A0A0A0, PorterDuff.Mode.ADD);
		
		Paint paint = new Paint();
		paint.setAntiAlias(false);
		paint.setStrokeCap(Paint.Cap.SQUARE);
		paint.setColor(0x44000000);
		paint.setStrokeWidth(2);
		
		canvas.drawLine(0, 2, 4, 2, paint);
		return bitmap;
	}

	@Override
	protected void SetupTexture() {
	    //Generate textures
	    int[] texID = new int[1];
	    GLES20.glGenTextures(1, texID, 0);
	    
	    Bitmap bitmap = redrawBitmap();
	    
	    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
	    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texID[0]);
	    texture = texID[0];
	    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER , GLES20.GL_LINEAR);
	    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
	    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
	    // The pixels are in GL memory after texImage2D, so the bitmap can be recycled here.
	    bitmap.recycle();
	}
	
	private int effectColor(int effect, int opacity) {
		int color = 0;
		switch (effect) {
		case 1:  color = X_EFFECTS_COLOR_TERMINATOR; break;
		case 2:  color = X_EFFECTS_COLOR_NIGHTVISION; break;
		case 3:  color = X_EFFECTS_COLOR_SPECTRUM; break;
		case 4:  color = X_EFFECTS_COLOR_YELLOW; break;
		case 5:  color = X_EFFECTS_COLOR_BLACK; break;
			
		case 6:  color = X_EFFECTS_COLOR_TERMINATOR; break;
		case 7:  color = X_EFFECTS_COLOR_NIGHTVISION; break;
		case 8:  color = X_EFFECTS_COLOR_SPECTRUM; break;
		case 9:  color = X_EFFECTS_COLOR_YELLOW; break;
		case 10:  color = X_EFFECTS_COLOR_BLACK; break;
		default: color = 0; break;
		}
		// Opacity is read as a percentage, turned into an alpha byte and ANDed into the color's
		// top byte. For example, 50 gives 127 and the mask 0x7FFFFFFF, so 0xFFEE0000 becomes
		// 0x7FEE0000. Unknown effects give 0, which is fully transparent.
		int alpha = (opacity * 255) / 100; 
		alpha = (alpha << 24) | 0x00FFFFFF;
		SGLog.d("CompassEffects alpha: " + alpha);
		color = color & alpha;
		
		return color;
	}
}
