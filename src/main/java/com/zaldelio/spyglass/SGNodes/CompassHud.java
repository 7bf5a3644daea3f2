/*
 * Draws the compass heads-up overlay from a single texture atlas. redrawBitmap paints glyphs for
 * three font sizes, icon drawables, and vector shapes into one bitmap, and records each piece as a
 * SpriteInfo with its size and UV rectangle. Each frame, draw advances the animations: HUD
 * rotation easing, the button fade and cooldown, and the flashing hint alpha. It then hands off to
 * the base class draw. UpdateBuffers rebuilds the sprite list from SGAppState and SGSettings. The
 * touch methods capture one button at a time, hit-test it in the rotated HUD frame, and report a
 * release inside the button to hudListener.
 */
package com.zaldelio.spyglass.SGNodes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import com.zaldelio.spyglass.SGAppState;
import com.zaldelio.spyglass.SGDeviceInfo;
import com.zaldelio.spyglass.SGLog;
import com.zaldelio.spyglass.SGSettings;
import com.zaldelio.spyglass.glClasses.ButtonInfo;
import com.zaldelio.spyglass.glClasses.SGGLSurfaceView;
import com.zaldelio.spyglass.glClasses.SpriteBatchNode;
import com.zaldelio.spyglass.glClasses.SpriteInfo;

import java.util.HashMap;

/**
 * Sprite batch for the HUD. Layout positions are fractions of the view width, measured from the
 * screen centre, and corners come from relCenter.
 */
public class CompassHud extends SpriteBatchNode {
	/**
	 * Each value is both an index into buttons and the tag that ProcessTouchEnded switches on.
	 */
	private static final int BTN_METER = 0;
	private static final int BTN_CALC = 1;
	private static final int BTN_PLUS = 2;
	private static final int BTN_MINUS = 3;
	private static final int BTN_PHOTO = 4;
	private static final int BTN_FLAG = 5;
	private static final int BTN_INFO = 6;
	private static final int BTN_LOCATION = 7;

	/**
	 * Counted down by dt once maximizeAzimuthAndAltitude clears, so the large azimuth and altitude
	 * font stays up for this long afterwards.
	 */
	private static final float X_HUDINFO_TRAFFIC_LIGHT_DELAY = 55.5f;

	/**
	 * Glyph heights as fractions of the view width. Their order defines the fontType index 0, 1, 2
	 * used by addText and textSize.
	 */
	private static final float FONT_S = 0.032f;
	private static final float FONT_M = 0.044f;
	private static final float FONT_L = 0.058f;

	public SGGLSurfaceView.glEventListener hudListener = null;

	/**
	 * Refreshed from settings at the start of every draw, so colour changes take effect on the
	 * next frame.
	 */
	int msColor = 0;
	int shColor = 0;
	int pBgColor = 0;
	/**
	 * Alpha byte of shColor scaled to 0..1. Flashing sprites multiply by it so their shadow never
	 * gets more opaque than the configured shadow colour.
	 */
	float shColorAlpha = 0;
	/**
	 * One map per font size. Each map is keyed by a single character, plus that character with
	 * "_shadow" appended for its outline glyph.
	 */
	protected HashMap <String, SpriteInfo>[] fontsInfos;
	/**
	 * HUD angle in degrees that rotation eases toward. prevTargetRotation lets button positions be
	 * recomputed only once per new target.
	 */
	float targetRotation = 0;
	float prevTargetRotation = 0;

	boolean btnVisible = false;
	float maxAzimuthAndAltitudeTimer = 0;

	/**
	 * Seconds left before the buttons auto-hide. It only counts down while no button is held.
	 */
	float btnVisibleCooldown = 0.0f;

	/**
	 * btnAlpha eases toward btnAlphaTarget. It is 0.5 while the buttons are shown and 0 once they
	 * are hidden.
	 */
	float btnAlpha = 0.0f;
	float btnAlphaTarget = 0.0f;

	/**
	 * Alpha of the calibration figure and the dish hint, oscillating between 0 and 1 while either
	 * flag is set.
	 */
	float flashingAlpha = 0;
	float flashingAlphaTarget = 0;

	/**
	 * Last seen viewRate. A change triggers a button re-layout.
	 */
	float screenRate = 0;

	ButtonInfo buttons[] = new ButtonInfo[8];

	/**
	 * Button captured by the current touch, or null. Only one button can be pressed at a time.
	 */
	ButtonInfo activeButton = null;

	/**
	 * Looks up button sprites by the names redrawBitmap registers in spritesInfos. Buttons start
	 * half-transparent and visible for five seconds.
	 */
	public CompassHud(Context context, View view) {
		super(context, view);

		buttons[BTN_METER] = new ButtonInfo(spritesInfos.get("meter"), spritesInfos.get("meter_hover"), BTN_METER);
		buttons[BTN_CALC] = new ButtonInfo(spritesInfos.get("calc"), spritesInfos.get("calc_hover"), BTN_CALC);
		buttons[BTN_PLUS] = new ButtonInfo(spritesInfos.get("plus"), spritesInfos.get("plus_hover"), BTN_PLUS);
		buttons[BTN_MINUS] = new ButtonInfo(spritesInfos.get("minus"), spritesInfos.get("minus_hover"), BTN_MINUS);

		buttons[BTN_PHOTO] = new ButtonInfo(spritesInfos.get("photo"), spritesInfos.get("photo_hover"), BTN_PHOTO);
		buttons[BTN_FLAG] = new ButtonInfo(spritesInfos.get("flag"), spritesInfos.get("flag_hover"), BTN_FLAG);
		buttons[BTN_INFO] = new ButtonInfo(spritesInfos.get("info"), spritesInfos.get("info_hover"), BTN_INFO);
		buttons[BTN_LOCATION] = new ButtonInfo(spritesInfos.get("location"), spritesInfos.get("location_hover"), BTN_LOCATION);
		UpdateButtonsPositions();

		btnVisible = true;
		btnAlphaTarget = 0.5f;
		btnVisibleCooldown = 5.0f;
	}


	@Override
	public void draw(float[] mvMatrix, float dt, boolean noButtons) {
		// Caps the step so the easing factor lDT = dt*8 never exceeds 0.16. A 0.2 s stall would
		// otherwise give 1.6 and overshoot every eased value.
		if (dt>0.02f) dt = 0.02f;

		msColor = SGSettings.colorMaster();
		shColor = SGSettings.colorShadow();
		// Takes the top byte as alpha. For example, 0x80xxxxxx gives 128/255, about 0.5.
		shColorAlpha = (shColor >> 24 & 0xFF)/255.0f;

		pBgColor = SGSettings.colorPoiBg();
		// While the flag is set, the timer is pinned at its full value. It only starts draining
		// after the flag clears.
		if (SGAppState.shared.maximizeAzimuthAndAltitude) {
			maxAzimuthAndAltitudeTimer = X_HUDINFO_TRAFFIC_LIGHT_DELAY;	
		} else {
			if (maxAzimuthAndAltitudeTimer > 0) {
				maxAzimuthAndAltitudeTimer -= dt;
			} 
		}
		
		final float lDT = dt * 8.0f;
		// The flag is consumed here so the jump happens once. The animation restarts from
		// hudFromRotation toward hudRotation.
		if (SGAppState.shared.deviceOrientationChanged) { 
			SGAppState.shared.deviceOrientationChanged = false;
			rotation = SGAppState.shared.hudFromRotation;
			targetRotation = SGAppState.shared.hudRotation; 
		}

		if(viewRate()!=screenRate) {//to update buttons coordinates only when screen size updates!
			screenRate = viewRate();
			UpdateButtonsPositions();
		}
		
		// Exponential easing: each frame covers the fraction lDT of the remaining gap. At dt
		// 0.016, lDT is 0.128, so 0 toward 90 moves to 11.52 on the first frame.
		if (rotation != targetRotation) {
			// relCenter swaps axes depending on whether the target is a multiple of 180, so the
			// buttons need new positions as soon as the target changes.
			if (prevTargetRotation!=targetRotation) {
				prevTargetRotation = targetRotation;
				SGLog.d("dInfo targetRotation : "+targetRotation);
				UpdateButtonsPositions();
			}
			rotation  = rotation * (1f - lDT) + targetRotation * lDT;
			
			// Snaps once within 0.1 degree and stores the settled angle so the next orientation
			// change starts from it.
			if (Math.abs(rotation - targetRotation) <= 0.1f) {
				rotation = targetRotation;
				SGAppState.shared.hudFromRotation = rotation;
			}

			SGAppState.shared.hudAnimatedRotation = rotation;
		}

		// Holding a button freezes the countdown. When it reaches zero the buttons are flagged
		// hidden and start fading out.
		if (btnVisibleCooldown > 0) {
			if (activeButton == null) {
				btnVisibleCooldown -= dt;
				if (btnVisibleCooldown <= 0) {
					btnVisible = false;
					btnAlphaTarget = 0.0f;
				}
			}
		}

		if (btnAlpha != btnAlphaTarget) {
			btnAlpha  = btnAlpha * (1f - lDT) + btnAlphaTarget * lDT;
			if (Math.abs(btnAlpha-btnAlphaTarget) < 0.01f) {
				btnAlpha = btnAlphaTarget;
			}
		}

		// A new pulse only starts from the fully transparent resting state, so an ongoing fade is
		// never interrupted.
		if (SGAppState.shared.calibrationFlashing || SGAppState.shared.dishFlashing) {
			if (flashingAlphaTarget == flashingAlpha && flashingAlpha==0.0f)
				flashingAlphaTarget = 1.0f;
		}

		if (flashingAlpha != flashingAlphaTarget) {
			flashingAlpha  = flashingAlpha * (1f - lDT) + flashingAlphaTarget * lDT;
			if (Math.abs(flashingAlpha-flashingAlphaTarget) < 0.01f) {
				flashingAlpha = flashingAlphaTarget;
				// At each endpoint the target flips. With only dishFlashing set, it flips just
				// from 1 back to 0. The next fade-in then comes from the restart condition above
				// while the flag stays on. With both flags off, the fade-out ends at 0 and stays
				// there.
				if (SGAppState.shared.calibrationFlashing || flashingAlphaTarget == 1.0f) {
					flashingAlphaTarget = (flashingAlphaTarget==0.0f)?1.0f:0.0f;
				}
			}
		}

		super.draw(mvMatrix, dt, noButtons);
	}

	
	@Override
	protected boolean UpdateBuffers(boolean noButtons) {

		// The sprite list is rebuilt from scratch on every call. Every path returns true.
		spritesCount = 0;

		final float rate = viewRate();

		// Top-left corner in HUD units. When the target is a multiple of 180, x spans ±0.5 and y
		// spans ±0.5/rate; otherwise the axes swap. It is then pulled down by the device inset.
		PointF relCenter = ((int)targetRotation % 180) == 0 ? new PointF(-0.5f, 0.5f/rate) : new PointF(-0.5f/rate, 0.5f);
		relCenter.y = relCenter.y - SGDeviceInfo.inset_max();

		if (SGSettings.wing) {
			addSprite("wing_shadow", new PointF(.0f, 0.0f), shColor);
			addSprite("wing", new PointF(.0f, 0.0f), msColor);
		}

		if (SGSettings.crosshair) {
			addSprite("cross_shadow", new PointF(.0f, 0.0f), shColor);
			addSprite("cross", new PointF(.0f, 0.0f), msColor);
		}
		
		{//ROLL
			PointF relPos = new PointF(0.096f, -0.007f);
			PointF relPosRoll = new PointF(relPos.x + 0.008f, relPos.y + 0.004f);
			
			// Roll is negated and offset by the HUD rotation, then wrapped once into [-180, 180].
			// For example, a sum of -200 gives 200, which wraps to -160.
			int roll = -(int)(SGAppState.shared.roll + SGAppState.shared.hudRotation);
			
			// wrap the roll into [-180, 180]
			if (roll>180)			roll-=360;
			if (roll<-180)			roll+=360;
			
			String intString = roll+"°";
			PointF textSize = textSize(intString, 0);
			
			// The pill behind the roll text is assembled from a left cap, a middle slice stretched
			// to the text width minus 0.016, and a right cap placed where the middle ends.
			SpriteInfo sInfo = spritesInfos.get("roll_bg_l");
			sInfo.setAnchor(new PointF(1.0f,0.5f));
			sInfo.position = relPosRoll;
			sInfo.color = pBgColor;
			addSprite(sInfo);
			
			sInfo = spritesInfos.get("roll_bg_m");
			sInfo.setSizeX(textSize.x-0.016f);
			sInfo.position = relPosRoll;
			sInfo.color = pBgColor;
			addSprite(sInfo);
			relPosRoll.x += sInfo.getSize().x;
			
			sInfo = spritesInfos.get("roll_bg_r");
			sInfo.position = relPosRoll;
			sInfo.color = pBgColor;
			addSprite(sInfo);
			
			addText(intString,0, relPos, new PointF(0,0.5f));
		}

		{
			// Upper-left column, top-anchored by pivot (0,1). Each line steps down 0.07. With the
			// large font active, a line is nudged up 0.004 and steps down 0.087 instead.
			PointF relPos = new PointF(relCenter.x + 0.037f, relCenter.y - 0.026f);
			PointF pivot = new PointF(0, 1);
			
			if (SGSettings.showtime){
				addText(SGAppState.dateTimeString(), 1, relPos, pivot);

				relPos.y -= 0.07f;
			}

			if (SGAppState.azimuthInfoString() != null) {
				if (maxAzimuthAndAltitudeTimer > 0) {
					relPos.y += 0.004f;
				}
				addText(SGAppState.azimuthInfoString(),maxAzimuthAndAltitudeTimer > 0?2:1, relPos, pivot);

				relPos.y -= maxAzimuthAndAltitudeTimer > 0?0.087f:0.07f;
			}

			
			relPos.x -= 0.001f;
			relPos.y -= 0.004f;
			
			// The mode selects the accuracy icon. Any mode other than 1, 2 or 3 keeps "adj_u".
			String adj = "adj_u";
			switch (SGSettings.mode) {
	        	case 1:
	        		adj = "adj_c";
					break;
				case 2:
					adj = "adj_m";
					break;
				case 3:
					if (SGAppState.shared.sensorAccuracyHand) {
						adj = "adj_gx";
					} else {
						adj = "adj_g";
					}
					break;
			}
			PointF adj_relPos = new PointF(relPos.x + 0.100f, relPos.y - 0.022f);
			addSprite("adj_shadow", adj_relPos, shColor);
			addSprite(adj, adj_relPos, msColor);

			// Five bars on each side of the icon, 0.013 apart, starting 0.036 out. The left bars
			// count compassAccuracy and the right bars count gpsAccuracy. Unlit bars keep their
			// RGB, but the mask limits alpha to the bits of 0x60, so an opaque colour drops to
			// 0x60.
			for (int i=0; i<5; i++) {
				int amax = (i<SGAppState.shared.compassAccuracy)?shColor:(shColor&0x60FFFFFF);
				addSprite("adj_l_shadow", new PointF(adj_relPos.x - 0.036f - 0.013f * i, adj_relPos.y), amax);
				amax = i<SGAppState.shared.compassAccuracy?msColor:(msColor&0x60FFFFFF);
				addSprite("adj_l", new PointF(adj_relPos.x - 0.036f - 0.013f * i, adj_relPos.y), amax);
			}
			for (int i=0; i<5; i++) {
				int amax = i<SGAppState.shared.gpsAccuracy()?shColor:(shColor&0x60FFFFFF);
				addSprite("adj_r_shadow", new PointF(adj_relPos.x + 0.036f + 0.013f * i, adj_relPos.y), amax);
				amax = i<SGAppState.shared.gpsAccuracy()?msColor:(msColor&0x60FFFFFF);
				addSprite("adj_r", new PointF(adj_relPos.x + 0.036f + 0.013f * i, adj_relPos.y), amax);
			}

			if (SGAppState.shared.calibrationFlashing && flashingAlpha>0) {
				PointF cal8_relPos = new PointF(relPos.x + 0.077f, relPos.y - 0.110f);
				// Alpha is scaled by flashingAlpha and the shadow's own alpha. The mask keeps only
				// the top byte. For example, flashingAlpha 0.5 with an opaque shadow gives
				// 0x7F000000, which is then combined with the shadow RGB.
				int alpha8_sh = 0xFF000000 & ((int)(flashingAlpha*255 * shColorAlpha) << 24);
				alpha8_sh = (shColor & 0x00FFFFFF) | alpha8_sh;
				addSprite("compass8_shadow", cal8_relPos, alpha8_sh);

				int alpha8_msc = 0xFF000000 & ((int)(flashingAlpha*255) << 24);
				alpha8_msc = (msColor & 0x00FFFFFF) | alpha8_msc;
				addSprite("compass8", cal8_relPos, alpha8_msc);
			}
		}

		// Follows the bottom of the right-hand column. Each shown line lowers it by the same step,
		// so the location button sits just below the last line.
		PointF relPosCoord = new PointF(-relCenter.x - 0.072f,relCenter.y - 0.072f);
		{
			PointF relPos = new PointF(-relCenter.x - 0.042f,relCenter.y - 0.026f);
			PointF pivot = new PointF(1, 1);

			if (SGAppState.coordinateAString() != null) {
				addText(SGAppState.coordinateAString(),1, relPos, pivot);
				relPos.y -= 0.07f;

				relPosCoord.y -= 0.07f;
			}

			if (SGAppState.coordinateBString() != null) {
				addText(SGAppState.coordinateBString(),1, relPos, pivot);
				relPos.y -= 0.07f;

				relPosCoord.y -= 0.07f;

			}

			if (SGAppState.altitudeInfoString() != null) {
				if (maxAzimuthAndAltitudeTimer > 0) {
					relPos.y += 0.004f;
				}

				addText(SGAppState.altitudeInfoString(), maxAzimuthAndAltitudeTimer > 0?2:1, relPos, pivot);
				relPos.y -= maxAzimuthAndAltitudeTimer > 0?0.087f:0.07f;

				relPosCoord.y -= maxAzimuthAndAltitudeTimer > 0?0.087f:0.07f;
			}

			if (SGAppState.shared.dishFlashing && flashingAlpha>0) {
				PointF dish_relPos = new PointF(relPos.x -0.037f,relPos.y - 0.040f);
				int alpha8_sh = 0xFF000000 & ((int)(flashingAlpha*255 * shColorAlpha) << 24);
				alpha8_sh = (shColor & 0x00FFFFFF) | alpha8_sh;
				addSprite("dish_shadow", dish_relPos, alpha8_sh);

				int alpha8_msc = 0xFF000000 & ((int)(flashingAlpha*255) << 24);
				alpha8_msc = (msColor & 0x00FFFFFF) | alpha8_msc;
				addSprite("dish", dish_relPos, alpha8_msc);

				relPosCoord.y -= 0.100f;
			}

		}


		{
			// Bottom-left block, growing upward from pivot (0,0). The 0.08 step is applied even
			// without a scale string, so the target text stays at a fixed height.
			PointF relPos = new PointF(relCenter.x + 0.144f, -relCenter.y + 0.041f);
			PointF pivot = new PointF(0, 0);

			if (SGAppState.scaleInfoString() != null) {
				addText(SGAppState.scaleInfoString(),1, relPos, pivot);
			}
			relPos.y += 0.08f;

			if (SGAppState.targetInfoString() != null) {
				addText(SGAppState.targetInfoString(),2, relPos, pivot);
				relPos.y += 0.071f;
				addText(SGAppState.targetHeaderString(),0, relPos, pivot);
			}
		}

		{
			// Bottom-right mirror of the previous block, right-aligned by pivot (1,0).
			PointF relPos = new PointF(-relCenter.x - 0.149f, -relCenter.y + 0.041f);
			PointF pivot = new PointF(1, 0);

			if (SGAppState.courseInfoString() != null) {
				addText(SGAppState.courseInfoString(),1, relPos, pivot);
			}

			relPos.y += 0.080f;

			if (SGAppState.speedInfoString() != null) {
				addText(SGAppState.speedInfoString(),2, relPos, pivot);
				relPos.y += 0.071f;
				if (SGAppState.speedLabelString() != null) {
					addText(SGAppState.speedLabelString(),0, relPos, pivot);
				}
			}
		}
		

		// Buttons are white, with btnAlpha in the top byte. For example, 0.5 gives (int)127.5 =
		// 127, so 0x7FFFFFFF.
		if (!noButtons && btnAlpha>0) {
			int alpha = (int) (btnAlpha * 255.0f) << 24;
			int colorAndAlpha = (0x00FFFFFF|alpha);

			// Visibility is recomputed every frame, and ProcessTouchBegan only hit-tests visible
			// buttons. Buttons hidden here therefore cannot be pressed.
			for (ButtonInfo button : buttons) {
				switch (button.tag) {
					case BTN_METER:
						button.visible = SGSettings.upgraded;
						break;
					case BTN_CALC:
						button.visible = (SGSettings.upgraded && SGAppState.shared.calcHasJob());
						break;
					case BTN_LOCATION:
						// placed below the coordinate block on the right
						buttons[BTN_LOCATION].SetPosition(relPosCoord);
						button.visible = SGAppState.hasManualCoordinate() || SGAppState.manualMap;
						break;
					default:
						button.visible = true;
				}
				if (button.visible) {
					AddButton(button.spriteActive, colorAndAlpha);
				}
			}
			return true;
		}

		// When buttons are not drawn, they are all marked invisible so touches cannot hit them.
		for (ButtonInfo button : buttons) {
			button.visible = false;
		}

		return true;
	}


	/**
	 * Uses the same relCenter formula as UpdateBuffers. Buttons sit in two columns 0.072 in from
	 * the left and right edges, at rows 0.072, 0.176 and 0.280 above the bottom, which is 0.104
	 * apart. The location button is placed in UpdateBuffers instead.
	 */
	private void UpdateButtonsPositions() {
		PointF relCenter;
		final float rate = viewRate();

		relCenter = ((int) targetRotation % 180) == 0 ? new PointF(-0.5f, 0.5f /rate) : new PointF(-0.5f / rate, 0.5f);
		relCenter.y = relCenter.y - SGDeviceInfo.inset_max();

		buttons[BTN_METER].SetPosition(new PointF(relCenter.x + 0.072f, -relCenter.y + 0.280f));
		buttons[BTN_CALC].SetPosition(new PointF(relCenter.x + 0.178f,-relCenter.y + 0.280f));
		buttons[BTN_PLUS].SetPosition(new PointF(relCenter.x + 0.072f,-relCenter.y + 0.176f));
		buttons[BTN_MINUS].SetPosition(new PointF(relCenter.x + 0.072f,-relCenter.y + 0.072f));
		buttons[BTN_PHOTO].SetPosition(new PointF(-relCenter.x - 0.072f,-relCenter.y + 0.280f));
		buttons[BTN_FLAG].SetPosition(new PointF(-relCenter.x - 0.072f,-relCenter.y + 0.176f));
		buttons[BTN_INFO].SetPosition(new PointF(-relCenter.x - 0.072f, -relCenter.y + 0.072f));
	}

	/**
	 * Writes the colour onto the shared SpriteInfo before queuing it, so the colour lasts until
	 * something else overwrites it.
	 */
	private void AddButton(SpriteInfo sInfo, int color) {
		sInfo.color = color;
		addSprite(sInfo);
	}

	/**
	 * Width is the sum of glyph widths, each minus a 0.006 overlap. Characters missing from the
	 * map, such as a space, advance by 0.007 + 0.003*fontType, which is 0.013 for font 2. Height
	 * is the tallest glyph. A null string gives (0,0). For example, three 0.02-wide glyphs give a
	 * width of 0.042.
	 */
	protected PointF textSize(String text, int fontType)
	{
		PointF size = new PointF(0,0);
		if(text == null) return size;

		final float OGL_FONT_SPACE_SIZE = 0.007f + fontType*0.003f;

		for (int i=0; i<text.length(); i++) {
			String sub = text.substring(i, i + 1);
			if (fontsInfos[fontType].containsKey(sub)) {
				SpriteInfo sInfo = fontsInfos[fontType].get(sub);
				size.x += sInfo.getSize().x - 0.006f;
				if (size.y < sInfo.getSize().y) {
					size.y = sInfo.getSize().y;
				}
			} else {
				size.x += OGL_FONT_SPACE_SIZE;
			}
		}
		return size;
	}

	/**
	 * The origin is position minus textSize scaled by pivot, so a pivot x of 1 right-aligns and 0
	 * left-aligns. All shadow glyphs are queued first, then the fill glyphs, each pass advancing
	 * by the same widths that textSize uses.
	 */
	private void addText(String text, int fontType, PointF position, PointF pivot) {
		if(text == null) {
			return;
		}
		final float OGL_FONT_SPACE_SIZE = 0.007f + fontType*0.003f;

		PointF textSize = textSize(text, fontType);

		PointF charPositionShadow = new PointF(position.x - textSize.x * pivot.x, position.y - textSize.y * pivot.y);
		for (int i=0; i<text.length(); i++) {
			String sub = text.substring(i, i + 1);

			String sub_shadow = sub+"_shadow";
			if (fontsInfos[fontType].containsKey(sub_shadow)) {//Add Shadow
				SpriteInfo sInfo = fontsInfos[fontType].get(sub_shadow);
				sInfo.position.x = charPositionShadow.x;
				sInfo.position.y = charPositionShadow.y;
				sInfo.color = shColor;
				addSprite(sInfo);
				charPositionShadow.x += (sInfo.getSize().x - 0.006f);

			} else {
				charPositionShadow.x += OGL_FONT_SPACE_SIZE;
			}
		}


		PointF charPosition = new PointF(position.x - textSize.x * pivot.x, position.y - textSize.y * pivot.y);

		for (int i=0; i<text.length(); i++) {
			String sub = text.substring(i, i + 1);

			if (fontsInfos[fontType].containsKey(sub)) {
				SpriteInfo sInfo = fontsInfos[fontType].get(sub);
				sInfo.position.x = charPosition.x;
				sInfo.position.y = charPosition.y;
				sInfo.color = msColor;
				addSprite(sInfo);
				charPosition.x += (sInfo.getSize().x - 0.006f);

			} else {
				charPosition.x += OGL_FONT_SPACE_SIZE;
			}
		}
	}




	@Override
	protected Bitmap redrawBitmap() {
		SGLog.d("CompassHud: redraw Bitmap");
		Point viewSize = viewSize();

		// A square atlas twice the view height on each side, clamped per axis to maxTextureSize.
		// ARGB_4444 gives 4 bits per channel.
		bitmapSize = new Point((int)(2.0 * viewSize.y), (int)(2.0 * viewSize.y));

		if (bitmapSize.x > maxTextureSize) bitmapSize.x = maxTextureSize;
		if (bitmapSize.y > maxTextureSize) bitmapSize.y = maxTextureSize;

		Bitmap bitmap = Bitmap.createBitmap(bitmapSize.x, bitmapSize.y, Bitmap.Config.ARGB_4444);

		Canvas canvas = new Canvas(bitmap);


		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		spritesInfos = new HashMap<String, SpriteInfo>(200);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeCap(Paint.Cap.ROUND);

		int txtColor = Color.WHITE;
		paint.setColor(txtColor);
		paint.setStyle(Paint.Style.FILL);


		// One glyph map per font size, in the same order as the FONT_ constants.
		float strSize[] = {FONT_S, FONT_M, FONT_L};
		fontsInfos = new HashMap[strSize.length];
		for(int i=0; i<fontsInfos.length; i++) {
			fontsInfos[i] = new HashMap<String, SpriteInfo>(200);
		}

		String strGenEnglish[] = {
				"abcdefghijklmnopqrstuvwxyz",
				"ABCDEFGHIJKLMNOPQRSTUVWXYZ",
				"!@#$%^&*()_-+=±§~`{}[]:;\"\\|'<>,./?°▲▼",
				"1234567890αβδεηγκλΑΒΔΕΗΓΚΛ"
		};

		// layout cursor shared by all atlas sections
		PointF currentChar = new PointF(0,0);
		
		//Drawing Font Section
		{
			Typeface lcdFont = SGDeviceInfo.typeface("Trebuchet-Regular");

			// Outline and stroke widths scale with the view width. For a view 1000 px wide: shadow
			// 6 px, FONT_S glyphs 32 px, and a row height of about 41.6 px.
			final float FONT_SHADOW_SIZE = (float)(viewSize.x * 0.006f);
			final float FONT_STROKE_SIZE = (float)(viewSize.x * 0.005f);

			paint.setTextAlign(Paint.Align.LEFT);
			paint.setTypeface(lcdFont);

			for(int f=0; f<strSize.length; f++) {
				float fontSize = ((float)viewSize.x * strSize[f]);
				float fontDashHeight = ((float)viewSize.x * strSize[f] * 1.3f);

				paint.setTextSize(fontSize);

				for (int i = 0; i < strGenEnglish.length; i++) {//i = number of letter array

					// Each character row takes two bands. The y cursor advances twice, the outline
					// glyphs go in the upper band, and the filled glyphs go in the lower band.
					currentChar.x = FONT_SHADOW_SIZE;
					currentChar.y += fontDashHeight + FONT_SHADOW_SIZE;

					currentChar.y += fontDashHeight + FONT_SHADOW_SIZE;

					for (int j = 0; j < (strGenEnglish[i].length()); j++) {//j = number of letter in the letter array
						String sub = strGenEnglish[i].substring(j, j + 1);
						float charW = (float) paint.measureText(sub);

						PointF pos = new PointF(currentChar.x, currentChar.y - (fontDashHeight + FONT_SHADOW_SIZE));
						// The outline is stroked twice at 0x11 alpha with full and half width. The
						// overlap makes the core denser than the edge.
						paint.setStyle(Paint.Style.STROKE);
						paint.setStrokeWidth(FONT_STROKE_SIZE);
						paint.setColor(0x11FFFFFF);
						canvas.drawText(sub, pos.x, pos.y, paint);

						paint.setStrokeWidth(FONT_STROKE_SIZE * 0.5f);
						paint.setColor(0x11FFFFFF);
						canvas.drawText(sub, pos.x, pos.y, paint);

						// The size is in view-width units for layout. The UV rect is in bitmap
						// fractions, stored as (left, top, width, height) rather than right and
						// bottom edges.
						PointF size_S = new PointF((charW * 0.95f + FONT_SHADOW_SIZE) / (float) viewSize.x, (fontDashHeight + FONT_SHADOW_SIZE) / (float) viewSize.x);
						RectF tRect_S = new RectF((pos.x - FONT_SHADOW_SIZE * 0.5f) / (float) bitmapSize.x, (pos.y - fontSize) / (float) bitmapSize.y, (charW + FONT_SHADOW_SIZE) / (float) bitmapSize.x, (fontDashHeight + FONT_SHADOW_SIZE) / (float) bitmapSize.y);
						fontsInfos[f].put(sub + "_shadow", new SpriteInfo(size_S, tRect_S, new PointF(0, 0)));


						paint.setStyle(Paint.Style.FILL);
						paint.setColor(Color.WHITE);
						canvas.drawText(sub, currentChar.x, currentChar.y, paint);

						PointF size = new PointF((charW * 0.95f + FONT_SHADOW_SIZE) / (float) viewSize.x, (fontDashHeight + FONT_SHADOW_SIZE) / (float) viewSize.x);
						RectF tRect = new RectF((currentChar.x - FONT_SHADOW_SIZE * 0.5f) / (float) bitmapSize.x, (currentChar.y - fontSize) / (float) bitmapSize.y, (charW + FONT_SHADOW_SIZE) / (float) bitmapSize.x, (fontDashHeight + FONT_SHADOW_SIZE) / (float) bitmapSize.y);
						fontsInfos[f].put(sub, new SpriteInfo(size, tRect, new PointF(0, 0)));

						// Glyphs sit side by side with a gap of one shadow width. A row has no
						// wrap check, so each string must fit the atlas width.
						currentChar.x += charW + FONT_SHADOW_SIZE;

					}
				}
			}

			// Leaves one small-font height of space before the icon section.
			currentChar.y += viewSize.x * FONT_S;
		}


		//Drawing Image Section
		{
			// imgSize holds a width and height pair for each title, at i*2 and i*2+1. The two
			// arrays must stay in the same order.
			String imgTitles[] = {
					"adj_c",
					"adj_g",
					"adj_gx",
					"adj_m",
					"adj_u",
					"adj_shadow",
					"adj_l",
					"adj_r",
					"adj_l_shadow",
					"adj_r_shadow",
					"calc",
					"calc_hover",
					"meter",
					"meter_hover",
					"plus",
					"plus_hover",
					"minus",
					"minus_hover",
					"photo",
					"photo_hover",
					"flag",
					"flag_hover",
					"info",
					"info_hover",
					"controls_close",
					"controls_close_hover",
					"location",
					"location_hover",
					"compass8",
					"compass8_shadow",
					"dish",
					"dish_shadow"
			};
			// width/height pairs, one per image title
			float imgSize[] = {
					0.04f, 0.04f,//"adj_c",
					0.04f, 0.04f,//"adj_g",
					0.04f, 0.04f,//"adj_gx",
					0.04f, 0.04f,//"adj_m",
					0.04f, 0.04f,//"adj_u",
					0.04f, 0.04f,//"adj_shadow",
					0.024f, 0.024f,//"adj_l",
					0.024f, 0.024f,//"adj_r",
					0.024f, 0.024f,//"adj_l_shadow",
					0.024f, 0.024f,//"adj_r_shadow",
					0.064f, 0.064f,//"calc",
					0.064f, 0.064f,//"calc_hover",
					0.064f, 0.064f,//"meter",
					0.064f, 0.064f,//"meter_hover",
					0.064f, 0.064f,//"plus",
					0.064f, 0.064f,//"plus_hover",
					0.064f, 0.064f,//"minus",
					0.064f, 0.064f,//"minus_hover",
					0.064f, 0.064f,//"photo",
					0.064f, 0.064f,//"photo_hover",
					0.064f, 0.064f,//"flag",
					0.064f, 0.064f,//"flag_hover",
					0.064f, 0.064f,//"info",
					0.064f, 0.064f,//"info_hover",
					0.064f, 0.064f,//"controls_close",
					0.064f, 0.064f,//"controls_close_hover",
					0.064f, 0.064f,//"location",
					0.064f, 0.064f,//"location_hover",
					0.16f, 0.08f,//"compass8"
					0.16f, 0.08f,//"compass8_shadow"
					0.094f, 0.081f,//"dish"
					0.094f, 0.081f//"dish_shadow"
			};

			currentChar.x = 1;

			for(int i=0; i<imgTitles.length; i++) {

				// Each title is resolved to a drawable resource of the same name in the app
				// package.
				int resID = mContext.getResources().getIdentifier("drawable/" + imgTitles[i], null, mContext.getPackageName());

				Bitmap imgBitmap = BitmapFactory.decodeResource(mContext.getResources(), resID);

				// Wraps to a new row when the next image would reach the view width.
				if(currentChar.x + imgBitmap.getWidth() + 1.0f >= viewSize.x) {
					currentChar.x = 1;
					currentChar.y += imgBitmap.getHeight() + 2;
				}

				canvas.drawBitmap(imgBitmap, currentChar.x, currentChar.y, paint );

				PointF size = new PointF(
						imgSize[i*2],
						imgSize[i*2+1]);

				// The UV rect includes one pixel of padding on each side. Like the glyph rects, it
				// stores width and height rather than right and bottom.
				RectF tRect = new RectF((currentChar.x - 1) / (float) bitmapSize.x, (currentChar.y - 1) / (float) bitmapSize.y, (float)(imgBitmap.getWidth()+2)/(float)bitmapSize.x, (float)(imgBitmap.getHeight()+2) / (float)bitmapSize.y);// texture padding
				spritesInfos.put(imgTitles[i], new SpriteInfo(size, tRect));
				// Stays on the current row only when the next entry has the same height, so each
				// group of equal-sized icons shares a row.
				if (i*2+3<imgSize.length && (imgSize[i*2+1] == imgSize[i*2+3])) {

					currentChar.x += imgBitmap.getWidth() + 2;

				} else {
					currentChar.x = 1;
					currentChar.y += imgBitmap.getHeight() + 2;
				}
				// The pixels are already drawn into the atlas canvas, so the decoded bitmap can be
				// released.
				imgBitmap.recycle();

			}
		}

		paint.setStrokeCap(Paint.Cap.ROUND);


		Point bitmapSizeForUV = new Point(bitmap.getWidth(),bitmap.getHeight());


		// Maps a 750-unit-wide model to the view. For example, a view 1500 px wide gives a scale
		// of 2.
		final float overModelScale = viewSize.x/750.0f;

		//wing
		{
			// Vertex pairs of a closed outline, symmetric about x = 0. The path starts at the
			// first pair and draws lines through the rest.
			float lineCoords[] = new float[]{
					overModelScale * (0),
					overModelScale * (+14.0f),

					overModelScale * (-13.0f),
					overModelScale * (+1),

					overModelScale * (-51),
					overModelScale * (+1),

					overModelScale * (-53),
					overModelScale * (+3),

					overModelScale * (-53),
					overModelScale * (+5),

					overModelScale * (-51),
					overModelScale * (+7),

					overModelScale * (-14),
					overModelScale * (+7),


					overModelScale * (0),
					overModelScale * (+21),

					overModelScale * (+14),
					overModelScale * (+7),

					overModelScale * (+51),
					overModelScale * (+7),

					overModelScale * (+53),
					overModelScale * (+5),

					overModelScale * (+53),
					overModelScale * (+3),

					overModelScale * (+51),
					overModelScale * (+1),

					overModelScale * (+13),
					overModelScale * (+1),
			};

			final Path path = new Path();

			int i = 0;

			path.moveTo(lineCoords[i++], lineCoords[i++]);
			while (i < lineCoords.length) {
				path.lineTo(lineCoords[i++], lineCoords[i++]);
			}
			path.close();


			PointF relSize = new PointF(0.20f, 0.10f);
			PointF size = new PointF(
					viewSize.x * relSize.x,
					viewSize.x * relSize.y
			);

			float strokeSize = viewSize.x * 0.003f;

			PointF pos = new PointF(
					size.x * 0.5f,
					currentChar.y + size.y * 0.5f
			);

			// The shadow variant is drawn first. The plain variant is placed one sprite width to
			// its right.
			spritesInfos.put(
					"wing_shadow",
					drawPath(canvas, paint, relSize, bitmapSizeForUV, strokeSize, path, pos, true)
			);

			pos.x += size.x;
			spritesInfos.put(
					"wing",
					drawPath(canvas, paint, relSize, bitmapSizeForUV, strokeSize, path, pos, false)
			);

			currentChar.y += size.y;

		}


		//crosshair
		{
			// Two segments, each given by a pair of endpoints: a horizontal bar and a vertical
			// bar, each 104 model units long.
			float lineCoords[] = new float[]{
					overModelScale * (-52),
					overModelScale * (+0),

					overModelScale * (+52),
					overModelScale * (+0),



					overModelScale * (+0),
					overModelScale * (-52),

					overModelScale * (+0),
					overModelScale * (+52),
			};


			PointF relSize = new PointF(0.2f, 0.2f);
			PointF size = new PointF(
					viewSize.x * relSize.x,
					viewSize.x * relSize.y
			);

			float strokeSize = viewSize.x * 0.004f;

			PointF pos = new PointF(
					size.x * 0.5f,
					currentChar.y + size.y * 0.5f
			);


			spritesInfos.put(
					"cross_shadow",
					drawLines(canvas, paint, relSize, bitmapSizeForUV, strokeSize, lineCoords, pos, true)
			);

			pos.x += size.x;
			spritesInfos.put(
					"cross",
					drawLines(canvas, paint, relSize, bitmapSizeForUV, strokeSize, lineCoords, pos, false)
			);

			currentChar.y += size.y;

		}


		{//Roll background scaled to fit 
			float strokeSize = viewSize.x * 0.01f;
			float sizeW = (float) viewSize.x * 0.028f;
			PointF pos = new PointF(
					currentChar.x + sizeW,
					currentChar.y + sizeW
			);

			// The pill is split into three sprites that share its UV rect. Left cap: half the
			// width and half the UV width. Middle: zero width, with UV left moved to the centre
			// and UV width 0, so it samples a single column when stretched. Right cap: half width,
			// starting at the UV centre.
			SpriteInfo info = drawVLine(canvas, paint, sizeW, strokeSize, pos);
			spritesInfos.put("roll_bg", info);

			SpriteInfo infoL = info.clone();		
			infoL.setSizeX(info.getSize().x*0.5f);
			infoL.tRect.right *= 0.5f;
			infoL.setAnchor(new PointF(0,0.5f));
			spritesInfos.put("roll_bg_l", infoL);

			SpriteInfo infoM = info.clone();
			infoM.setSizeX(0);
			infoM.tRect.left += infoM.tRect.right*0.5;
			infoM.tRect.right = 0;
			infoM.setAnchor(new PointF(0,0.5f));
			spritesInfos.put("roll_bg_m", infoM);

			SpriteInfo infoR = info.clone();
			infoR.setSizeX(info.getSize().x*0.5f);
			infoR.tRect.right *= 0.5f;
			infoR.tRect.left += infoR.tRect.right;
			infoR.setAnchor(new PointF(0,0.5f));
			spritesInfos.put("roll_bg_r", infoR);
		}

		{
			// Covers the whole texture. Its width is 1 and its height is the view aspect ratio.
			final PointF relSize = new PointF((float) viewSize.x / (float) viewSize.x, (float) viewSize.y / (float) viewSize.x);
			final RectF tRect = new RectF(0, 0, 1, 1);
			spritesInfos.put("sprite", new SpriteInfo(relSize, tRect));
		}

		return bitmap;
	}


	/**
	 * Maps a touch into the HUD frame for targets of exactly 90, -90 or 180 degrees. Any other
	 * value is copied unchanged. For example, (0.3, 0.1) at 90 becomes (0.1, -0.3).
	 */
	private PointF RotatedPosition(PointF pos) {
		if(		targetRotation == 90.0f) 	pos = new PointF(pos.y,	-pos.x);
		else if(targetRotation == -90.0f) 	pos = new PointF(-pos.y, pos.x);
		else if(targetRotation == 180.0f) 	pos = new PointF(-pos.x, -pos.y);
		else 								pos = new PointF(pos.x, pos.y);
		return pos;
	}

	/**
	 * Starts the fade-out at once and releases any captured button without firing it.
	 */
	public void hideButtons(){
		btnVisible = false;
		btnAlphaTarget = 0.0f;
		btnVisibleCooldown = 0.0f;

		if (activeButton != null) {
			activeButton.SetPressed(false);
			activeButton = null;
		}
	}

	/**
	 * Hit-tests only while the buttons are already shown. A touch on hidden buttons just reveals
	 * them and restarts the five-second cooldown. Returns true only when a button was captured.
	 */
	public boolean ProcessTouchBegan(PointF touchPos) {

		if (btnVisible && activeButton == null) {
			for (ButtonInfo button : buttons) {
				if (button.visible && button.ContainPoint(RotatedPosition(touchPos))) {
					button.SetPressed(true);
					activeButton = button;
					break;
				}
			}
		}

		btnVisible = true;
		btnAlphaTarget = 0.5f;
		btnVisibleCooldown = 5.0f;

		SGLog.d("dInfo ProcessTouchBegan : "+RotatedPosition(touchPos).toString());
		return (activeButton != null);
	}

	/**
	 * The pressed look follows whether the touch is still over the button, but the capture is kept
	 * until the touch ends or is cancelled.
	 */
	public void ProcessTouchMoved(PointF touchPos) {
		if (activeButton != null) {
			activeButton.SetPressed(activeButton.ContainPoint(RotatedPosition(touchPos)));
		}
	}

	/**
	 * The listener fires only when the touch is released inside the captured button. BTN_FLAG maps
	 * to OnLocationPressed and BTN_LOCATION maps to OnMoveUserLocationPressed.
	 */
	public void ProcessTouchEnded(PointF touchPos) {
		if (activeButton != null) {
			activeButton.SetPressed(false);

			if (activeButton.ContainPoint(RotatedPosition(touchPos))) {
				switch (activeButton.tag) {
					case BTN_METER:
						if (hudListener!=null)
							hudListener.OnMeterPressed();
						break;
					case BTN_CALC:
						if (hudListener != null)
							hudListener.OnCalcPressed();
						break;
					case BTN_PLUS:
						if (hudListener != null)
							hudListener.OnPlusPressed();
						break;
					case BTN_MINUS:
						if (hudListener != null)
							hudListener.OnMinusPressed();
						break;
					case BTN_INFO:
						if (hudListener != null)
							hudListener.OnInfoPressed();
						break;
					case BTN_FLAG:
						if (hudListener != null)
							hudListener.OnLocationPressed();
						break;
					case BTN_PHOTO:
						if (hudListener != null)
							hudListener.OnPhotoPressed();
						break;
					case BTN_LOCATION:
						if (hudListener != null)
							hudListener.OnMoveUserLocationPressed();
						break;
				}
			}
			activeButton = null;
		}
	}

	/**
	 * Releases the captured button without firing any listener.
	 */
	public void ProcessTouchCanceled() {
		if (activeButton != null) {
			activeButton.SetPressed(false);
			activeButton = null;
		}
	}

	/**
	 * Sprite budget per frame. Each text glyph adds two sprites (shadow and fill), and the
	 * accuracy bars add twenty.
	 */
	@Override
	protected int maxSpritesCount() {
		return 500;
	}

}
