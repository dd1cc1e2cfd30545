package jp.telbevo.reader.commonmenu.viewer;

import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * Declares a single call that draws one line of characters from a start point, using the given
 * paint, spacing, scale, skew, typeface, effect and underline settings.
 */
public interface TextLineRenderer {
	
	public void drawText(int startX, 
						 int startY, 
						 char[] text, 
						 Paint paint, 
						 int lineSpace, 
						 boolean forward,
						 int letterSpace,
						 float letterScale,
						 float skewX,
						 Typeface typeFace,
						 int effect,
						 boolean hasUnderLine);
}
