/*
 * Draws a rotating compass dial as a batch of sprites cut from one texture that this class paints
 * itself. redrawBitmap paints the translucent ring, direction letters, degree numbers, mil
 * numbers, tick lines and dots into a bitmap, and stores each piece's size and texture rectangle
 * in spritesInfos under a name, each with a "_shadow" twin. UpdateBuffers places those named
 * sprites around the circle, choosing ticks and labels from the milspec, precise and classic
 * flags. Every name it passes to addSprite is a key that redrawBitmap stores. draw compares
 * settings each frame, marks the layout dirty on any change, and sets the dial rotation from
 * azimuth and roll.
 */
package com.zaldelio.spyglass.SGNodes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import com.zaldelio.spyglass.MathExt;
import com.zaldelio.spyglass.SGAppState;
import com.zaldelio.spyglass.SGDeviceInfo;
import com.zaldelio.spyglass.SGLog;
import com.zaldelio.spyglass.SGSettings;
import com.zaldelio.spyglass.glClasses.SpriteBatchNode;
import com.zaldelio.spyglass.glClasses.SpriteInfo;

import java.util.HashMap;

public class CompassScale extends SpriteBatchNode
{
	/**
	 * Local copies of the settings flags, compared against SGSettings on every draw to detect a
	 * change.
	 */
	boolean milspec = true;
	boolean precise = false;
	boolean classic = true;

	/**
	 * Indexed by degree / 45, so 0 gives "N", 90 gives "E" and 315 gives "NW".
	 */
	static final String[] inTexts = { "N", "NE", "E", "SE", "S", "SW", "W", "NW"};

	int cmColor = 0;			// compass main color
	int msColor = 0;			// master color
	int shColor = 0;			// shadow color

	/**
	 * Starts true so the first UpdateBuffers call builds the layout; after that it is set only
	 * when a flag or colour changes.
	 */
	boolean dirty = true;

	/**
	 * Font sizes as fractions of the view width.
	 */
	static final private float FONT_L = 0.038f;
	static final private float FONT_M = 0.034f;
	static final private float FONT_S = 0.026f;

	public CompassScale(Context context, View view)
	{
		super(context, view);

		msColor = SGSettings.colorMaster();
		shColor = SGSettings.colorShadow();
		cmColor = SGSettings.colorCompass();
	}

	@Override
	public void draw(float[] mvpMatrix, float secondsSinceLast)
	{
		// Each flag change is copied back before dirty is set, so the comparison fails only once
		// per change.
		if (SGSettings.milspec != milspec || SGSettings.precise != precise || SGSettings.classic != classic)
		{
			classic = SGSettings.classic;
			milspec = SGSettings.milspec;
			precise = SGSettings.precise;
			dirty = true;
		}

		if (SGSettings.colorMaster() != msColor ||
			SGSettings.colorShadow() != shColor ||
			SGSettings.colorCompass() != cmColor)
		{
			msColor = SGSettings.colorMaster();
			shColor = SGSettings.colorShadow();
			cmColor = SGSettings.colorCompass();
			dirty = true;
		}

		// CompassScale moves
		if (SGSettings.classic)
			rotation = -((-SGAppState.shared.azimuth)+SGAppState.shared.roll);
		else
			rotation = -((SGAppState.shared.azimuth + SGAppState.shared.roll)+180.f);

		// Rotation must be set before the base draw, which uses it for this frame.
		super.draw(mvpMatrix, secondsSinceLast);
	}

	@Override
	protected boolean UpdateBuffers(boolean isLandscape)
	{
		// When nothing changed it returns false and sprites are not re-added. Resetting
		// spritesCount to zero drops the previous layout before the new one is appended.
		if (dirty)
		{
			dirty = false;
			spritesCount = 0;
		}
		else
			return false;

		addSprite("circle", new PointF(0, 0), cmColor);

		// Radius of the tick ring; without milspec the ticks sit slightly further out.
		float gradientSideLength = 0.406f;

		if (!milspec)
			gradientSideLength = 0.427f;

		// One step every 5 degrees, 72 steps. With milspec, i=45 is not a multiple of 30 but is of
		// 15, so it gets "sline". Without milspec, i=90 gets "llinem" and i=60 gets "slinem". The
		// 5 degree dots appear only when precise.
		for (int i = 0; i < 360; i+=5)
		{
			String sprName = null;

			if (milspec)
			{
				if (i%30 == 0)
					sprName = "lline"; //30
				else
				{
					if (i%15 == 0)
						sprName = "sline"; //15
					else
					{
						if (precise)
							sprName = "bpoint"; //5
					}
				}
			}
			else
			{
				if (i%90 == 0)
					sprName = "llinem";
				else
				{
					if (i%30 == 0)
						sprName = "slinem";
					else
					{
						if (i%15 == 0)
							sprName = "sline";
						else
						{
							if (precise)
								sprName = "bpoint"; //5
						}
					}
				}
			}

			// The shadow sprite is added first, then the coloured one at the same point and angle.
			if (sprName != null)
			{
				// добавление метки
				float degree = i - 90.f;
				PointF p = new PointF(gradientSideLength * MathExt.cos(degree), gradientSideLength * MathExt.sin(degree));

				// shadow
				addSprite(sprName + "_shadow", p, degree - 180, shColor);				// central point anchor
				addSprite(sprName, p, degree - 180, msColor);							// central point anchor
			}
		}

		// Labels are anchored at their middle, unlike the ticks, which use the default anchor.
		PointF center = new PointF(0.5f, 0.5f);

		// rombs
		for (int i = 0; i < 360; i+=15)
		{
			// Radius per label. With milspec, 90 gives 0.368, 45 gives 0.374, 60 gives 0.366 and
			// 15 gives 0.372. Without classic mode, each value shrinks by 0.01.
			float side_length;

			// При уменьшении этой величины ромбики движутся к центру
			if (milspec){
				if (i % 90 == 0) side_length = 0.368F;
				else if (i % 45 == 0) side_length = 0.374F;
				else if (i % 30 == 0) side_length = 0.366F;
				else side_length = 0.372F;
			} else {
				if (i % 90 == 0) side_length = 0.373F;
				else if (i % 30 == 0) side_length = 0.386F;
				else side_length = 0.393F;
			}

			if (!classic)
				side_length-=0.01F;

			String shortText = null;

			// Multiples of 45 get a letter even when also a multiple of 30, so 90 is "E". Other
			// multiples of 30 get their number, for example "150". The remaining 15 degree steps,
			// such as "15", get numbers only when precise.
			if (i%45 == 0)					// 8 sides
			{
				shortText = inTexts[i/45];
			}
			else
			{
				if (i%30 == 0)
				{
					shortText = Integer.toString(i);
				}
				else
				{
					if (precise)
						shortText = Integer.toString(i);
				}
			}

			if (shortText != null)
			{
				// добавление надписи
				float degree;

				// Classic mode runs labels the opposite way round. Non-classic adds 180 to the
				// facing angle after the position is computed, so only the text turns, not its
				// place.
				if (classic)
					degree = -i + 90.F;
				else
					degree = i + 90.F;

				PointF p = new PointF(side_length * MathExt.cos(degree), side_length * MathExt.sin(degree));

				if (!classic)
					degree += 180;

				// shadow
				addSprite(shortText + "_shadow", p, degree - 90.F, center, shColor);				// central point anchor
				addSprite(shortText, p, degree - 90.F, center, msColor);								// central point anchor
			}
		}

		// Numbers
		if (milspec)
		{
			// 64 mil steps of 5.625 degrees each, which makes 360 degrees. Odd steps get a small
			// dot at radius 0.432 and even steps get the "m_" number at 0.436. For example, i=16
			// lies 90 degrees from i=0.
			for (int i = 0; i < 64; i++)
			{
				float number_position;

				boolean half = i%2 != 0;

				if (half)
					number_position = 0.432F;
				else
					number_position = 0.436F;

				// Add number
				String shortText;
				if (half)
					shortText = "spoint";
				else
					shortText = "m_" + Integer.toString(i);

				float degree;
				if (classic)
					degree = -i * 5.625f + 90.F;
				else
					degree = i * 5.625f + 90.F;

				PointF p = new PointF(number_position * MathExt.cos(degree), number_position * MathExt.sin(degree));

				if (!classic)
					degree += 180;

				// shadow
				addSprite(shortText + "_shadow", p, degree - 90.F, center, shColor);				// central point anchor
				addSprite(shortText, p, degree - 90.F, center, msColor);								// central point anchor
			}
		}

		return true;
	}

	@Override
	protected int maxSpritesCount()
	{
		return 500;
	}

	@Override
	protected Bitmap redrawBitmap()
	{
		// дополнить спрайты
		SGLog.d("CompassScale: redraw Bitmap");

		Point viewSize = viewSize();

		// The texture size comes from the base class's bitmapSize; 4 bits per channel keeps memory
		// low.
		Bitmap textBitmap = Bitmap.createBitmap(bitmapSize.x, bitmapSize.y, Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(textBitmap);
		canvas.drawColor(0x0, PorterDuff.Mode.CLEAR);

		// A fresh map each redraw, so no entry from an earlier layout survives.
		spritesInfos = new HashMap<String, SpriteInfo>(100);

		Paint textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setStrokeCap(Paint.Cap.ROUND);

		Typeface typeface = SGDeviceInfo.typeface("Helvetica-Regular");
		Typeface typefaceB = SGDeviceInfo.typeface("Helvetica-Bold");

		textPaint.setStyle(Paint.Style.STROKE);

		// Both centre coordinates use the width, so the ring fills a width-sized square at the top
		// left. That square is what the "circle" texture rectangle covers.
		PointF center = new PointF(0.5f * viewSize.x, 0.5f * viewSize.x);					// central point
		textPaint.setColor(0x52FFFFFF);
		textPaint.setStrokeWidth(viewSize.x * 0.166F);
		canvas.drawCircle(center.x, center.y, viewSize.x * 0.377F, textPaint);

		textPaint.setColor(0x52FFFFFF);
		textPaint.setStrokeWidth(viewSize.x * 0.114F);
		canvas.drawCircle(center.x, center.y, viewSize.x * 0.394F, textPaint);

		PointF l_size = new PointF(1, 1);
		// Texture coordinates are fractions of the bitmap. A 512 pixel view on a 1024 pixel bitmap
		// gives a rectangle from 0 to 0.5.
		RectF l_texture = new RectF(0, 0, (float)viewSize.x / bitmapSize.x, (float)viewSize.x / bitmapSize.y);
		spritesInfos.put("circle", new SpriteInfo(l_size, l_texture));

		// spacing between texts and between rows
		PointF spacing = new PointF(viewSize.x * 0.008f, viewSize.x * 0.060f);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.LEFT);
		float drop_shadow_offset = viewSize.x * 0.005f;

		// Short texts
		float font_size = viewSize.x * FONT_L;

		textPaint.setTypeface(typefaceB);
		// Text rows start below the ring square. Each shadow is drawn at Pos and its main copy one
		// row lower, and both share the same horizontal advance.
		PointF Pos = new PointF(spacing.x, viewSize.x * 1.05f);
		for (int i = 0; i < inTexts.length; i++)
		{
			spritesInfos.put(inTexts[i] + "_shadow", drawString(canvas, textPaint, inTexts[i], font_size, drop_shadow_offset, Pos, true));
			spritesInfos.put(inTexts[i], drawString(canvas, textPaint, inTexts[i], font_size, drop_shadow_offset, new PointF(Pos.x, Pos.y + spacing.y), false));
			Pos.x += textPaint.measureText(inTexts[i]) + spacing.x;
		}

		// Numbers
		Pos.x = spacing.x;
		// Skips two rows, because every label takes a shadow row and a main row.
		Pos.y += spacing.y * 2;
		font_size = viewSize.x * FONT_M;
		textPaint.setTypeface(typeface);

		for (int i = 0; i < 360; i+=15)
		{
			// Only 15 degree steps that are not multiples of 45 are drawn, matching the numbers
			// UpdateBuffers can ask for.
			if (i % 45 != 0)
			{
				String loadedText = Integer.toString(i);

				spritesInfos.put(loadedText + "_shadow", drawString(canvas, textPaint, loadedText, font_size, drop_shadow_offset, Pos, true));
				spritesInfos.put(loadedText, drawString(canvas, textPaint, loadedText, font_size, drop_shadow_offset, new PointF(Pos.x, Pos.y + spacing.y), false));
				Pos.x += textPaint.measureText(loadedText) + spacing.x;
			}
		}

		Pos.x = spacing.x;
		Pos.y += spacing.y * 2;
		font_size = viewSize.x * FONT_S;

		// Only even mils have numbers. Step 0 is drawn as "64" but stored as "m_0". The row wraps
		// when the next number would pass the bitmap's right edge.
		for (int i = 0; i < 64; i+=2)
		{
			String name = "m_" + Integer.toString(i);

			String shortText;
			if (i == 0) shortText = "64";
			else shortText = Integer.toString(i);

			float nextWidth = textPaint.measureText(shortText);
			if (Pos.x + nextWidth + spacing.x > bitmapSize.x)
			{
				Pos.x = spacing.x;
				Pos.y += spacing.y * 2;
			}

			spritesInfos.put(name + "_shadow", drawString(canvas, textPaint, shortText, font_size, drop_shadow_offset, Pos, true));
			spritesInfos.put(name, drawString(canvas, textPaint, shortText, font_size, drop_shadow_offset, new PointF(Pos.x, Pos.y + spacing.y), false));
			Pos.x += nextWidth + spacing.x;
		}

		// Unit size for the tick and dot drawings below.
		float s = viewSize.x * 0.005f;

		// Линии и точки
		PointF position = new PointF(s * 4.f, Pos.y + spacing.y * 2);
		float len = viewSize.x * 0.014f;
		spritesInfos.put("lline_shadow", drawLine(canvas, textPaint, s, len, position, true, true));
		// Each main drawing sits to the right of its shadow by 4s plus twice the line length, so
		// the two never overlap.
		spritesInfos.put("lline",		drawLine(canvas, textPaint, s, len, new PointF(position.x + (s * 4) + (len * 2), position.y), true, false));
		len = viewSize.x * 0.03f;
		// Each shape gets a new row 6s below the previous one.
		position.y += s * 6;
		spritesInfos.put("llinem_shadow", drawLine(canvas, textPaint, s, len, position, true, true));
		spritesInfos.put("llinem", drawLine(canvas, textPaint, s, len, new PointF(position.x + (s * 4) + (len * 2), position.y), true, false));
		len = viewSize.x * 0.009f;
		position.y += s * 6;
		spritesInfos.put("sline_shadow", drawLine(canvas, textPaint, s, len, position, true, true));
		spritesInfos.put("sline", drawLine(canvas, textPaint, s, len, new PointF(position.x + (s * 4) + (len * 2), position.y), true, false));
		len = viewSize.x * 0.015f;
		position.y += s * 6;
		spritesInfos.put("slinem_shadow", drawLine(canvas, textPaint, s, len, position, true, true));
		spritesInfos.put("slinem", drawLine(canvas, textPaint, s, len, new PointF(position.x + (s * 4) + (len * 2), position.y), true, false));
		position.y += s * 6;
		spritesInfos.put("bpoint_shadow", drawPoint(canvas, textPaint, s, position, true));
		spritesInfos.put("bpoint", drawPoint(canvas, textPaint, s, new PointF(position.x + (s * 4), position.y), false));
		position.y += s * 6;
		// The small dots used between mil numbers use a slightly smaller unit.
		s = viewSize.x * 0.0045f;
		spritesInfos.put("spoint_shadow", drawPoint(canvas, textPaint, s, position, true));
		spritesInfos.put("spoint", drawPoint(canvas, textPaint, s, new PointF(position.x + (s * 4), position.y), false));

		// The full-texture entry has width 1 and a height equal to the view's aspect ratio.
		PointF spriteSize = new PointF((float) viewSize.x / viewSize.x, (float) viewSize.y / viewSize.x);
		RectF spriteRect = new RectF(0, 0, 1, 1);
		spritesInfos.put("sprite", new SpriteInfo(spriteSize, spriteRect));

		return textBitmap;
	}
}
