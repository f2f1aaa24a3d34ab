package com.mellera.z4mobile.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RatioBoundImageView extends ImageView {


    public RatioBoundImageView(Context context) {
        super(context);
    }
    
    public RatioBoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	public RatioBoundImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onMeasure( int measureSpecWidth, int measureSpecHeight )
	{
		int rawMeasureSpecW = MeasureSpec.getSize(measureSpecWidth);

		// The height is bounded to 70% of the width, rounded up. For example, 200 px wide gives
		// at most 140; the image measures within that bound.
		int heightBound = (int) Math.ceil(0.7f*rawMeasureSpecW);

        super.onMeasure(measureSpecWidth, MeasureSpec.makeMeasureSpec(heightBound, MeasureSpec.AT_MOST));
	}
}
