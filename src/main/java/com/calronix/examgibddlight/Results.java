/*
 * One result row: two labels plus a color for the second, with 0 meaning the theme default.
 */
package com.calronix.examgibddlight;

public class Results {
	
	public String title1;
	public String title2;
	public int color;
	
	
	public Results(String title1, String title2, int color) {
		super();
		this.title1 = title1;
		this.title2 = title2;
		this.color = color;
	}
	
	
}
