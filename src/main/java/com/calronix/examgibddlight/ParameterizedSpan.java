/*
 * Text span that colors a run of text, and optionally strikes it through, based on a string
 * parameter. The constructor turns the named values REDSTRIKE, RED, GREEN and BLUE into a color
 * that depends on the theme (theme 1 versus any other). It treats any other value as a hex color
 * without the leading #, and updateDrawState then applies the result to the paint.
 */
package com.calronix.examgibddlight;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.style.CharacterStyle;

public class ParameterizedSpan extends CharacterStyle {
    
	public int color = Color.TRANSPARENT;
	public boolean strikethrough = false;
	
    public ParameterizedSpan(Context activity, String param) {
        try {
        	if (param.equals("REDSTRIKE")) {
        		color = (Settings.theme == 1 ? Color.RED : Color.parseColor("#D84E4B"));
        		strikethrough = true;
        	} else if (param.equals("RED")) {
        		color = (Settings.theme == 1 ? Color.RED : Color.parseColor("#D84E4B"));
        	} else if (param.equals("GREEN")) {
        		color = (Settings.theme == 1 ? Color.parseColor("#1C9914") : Color.parseColor("#6a9892"));
        	} else if (param.equals("BLUE")) {
        		color = (Settings.theme == 1 ? Color.BLUE : Color.parseColor("#6A71B4"));
        	} else {
        		// For example, param "FF0000" becomes "#FF0000"; an unparsable value or a null
        		// param is caught below, leaving color transparent.
        		color = Color.parseColor("#" + param);
        	}
        	
        } catch (Exception e) {
        	
        } 
    }

	@Override
	public void updateDrawState(TextPaint tp) {
		tp.setColor(color);
		if (strikethrough) {
			tp.setFlags(tp.getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		}
	}    
}
