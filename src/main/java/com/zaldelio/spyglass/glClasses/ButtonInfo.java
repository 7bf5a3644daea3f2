/*
 * Tracks a button's pressed state by pointing spriteActive at one of two cloned sprites, normal or
 * pressed; both clones share the single position object given to SetPosition, and ContainPoint
 * hit-tests a box around that position.
 */
package com.zaldelio.spyglass.glClasses;

import android.graphics.PointF;

public class ButtonInfo {
	public int tag;
	public SpriteInfo spriteActive;
	private SpriteInfo spriteNormal;
	private SpriteInfo spritePressed;
	private boolean pressed = false;
	public boolean visible = false;
	private PointF size;
	private PointF position;
	
	public ButtonInfo(SpriteInfo sprNormal, SpriteInfo sprPressed, int tag)
	{
		this.tag = tag;
		spriteNormal = sprNormal.clone();
		spritePressed = sprPressed.clone();
		this.spriteActive = spriteNormal;
		// The hit box size is read once, from the normal sprite only.
		size = spriteActive.getSize();
	}
	
	public void SetPressed(boolean value)
	{
		if ( value == pressed)
		{
			return;
		}
		
		pressed = value;
		spriteActive = pressed ? spritePressed : spriteNormal;
	}
	
	public void SetPosition(PointF position)
	{
		this.position = position;
		
		spritePressed.position = this.position;
		spriteNormal.position = this.position;
	}
	
	/**
	 * SetPosition must run first, since position starts unset; the box spans one size.x either
	 * side horizontally and 0.7 size.y vertically, so position (0,0) with size (0.1,0.1) accepts x
	 * in [-0.1,0.1] and y in [-0.07,0.07].
	 */
	public boolean ContainPoint(PointF point)
	{	
		if(point.x < position.x - 1.0f * size.x)
			return false;
		
		if(point.x > position.x + 1.0f * size.x)
			return false;
		
		if(point.y < position.y - 0.7f * size.y)
			return false;
		
		if(point.y > position.y + 0.7f * size.y)
			return false;
		
		return true;
	}
}
