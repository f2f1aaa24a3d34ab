/*
 * Shows a Wi-Fi signal level as a colored disc. setWifiStrengthFromRSSI maps a signal strength in
 * dBm to a level from 0 to 5 and requests a redraw, and onDraw fills a circle with that level's
 * color.
 */
package com.mellera.z4mobile.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class WifiStrengthView extends View {

	/**
	 * One color per level, from index 0 (weakest) to 5 (strongest); wifiStrength indexes it
	 * directly.
	 */
	public int[] color = {0xff990000,0xffff0000,0xff404000,0xff808000,0xff008800,0xff00ff00};
	public Paint circlePaint = new Paint();
	public int wifiStrength;

	public WifiStrengthView(Context context) {
		super(context);
		circlePaint.setAntiAlias(true);
	}
	
	public WifiStrengthView(Context context, AttributeSet attrs) {
		super(context, attrs);
		circlePaint.setAntiAlias(true);
	}

	public WifiStrengthView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		circlePaint.setAntiAlias(true);
	}
	
	public void setWifiStrengthFromRSSI(int value){
        
        Log.e("RSSI", value+"!");
        
        // Bands are 5 dB wide: below -87 gives 0, -87 to -83 gives 1, -80 gives 2, and -67 or
        // above gives 5.
        if(value < -87){
        	wifiStrength = 0;
        } else 
        if(value < -82){
        	wifiStrength = 1;
        } else 
        if(value < -77){
        	wifiStrength = 2;
        } else 
        if(value < -72){
        	wifiStrength = 3;
        } else 
        if(value < -67){
        	wifiStrength = 4;
        } else {
        	wifiStrength = 5;
        }
        invalidate();
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		this.setMeasuredDimension(MeasureSpec.makeMeasureSpec(70,MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(70,MeasureSpec.EXACTLY));

	}

	
	@Override
	public void onDraw(Canvas canvas) {
		
		circlePaint.setColor(color[wifiStrength]);
		// Replaces the color's full alpha with half opacity, so the disc is drawn translucent.
		circlePaint.setAlpha(128);
		// Fixed 25 px radius centered at (25,25), making a 50 px disc in the top-left corner.
		canvas.drawCircle(25, 25, 25, circlePaint);
	}
}
