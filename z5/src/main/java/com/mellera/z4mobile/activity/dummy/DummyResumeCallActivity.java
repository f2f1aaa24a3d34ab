package com.mellera.z4mobile.activity.dummy;

import android.app.Activity;
import android.os.Bundle;

import com.cyveza.libzfive.ZCoreManager;

/**
 * DummyResumeCallActivity.java
 * 
 * Asks ZCoreManager to show the video composer again and then finishes immediately.
 */
public class DummyResumeCallActivity extends Activity {

	
    //  Called when the activity is first created.
    //  We simply finish this Activity immediately so it disappears on resume and is removed from the back stack as well.
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The composer request is issued before finish(), even though this activity never becomes
		// visible.
		ZCoreManager.showVideoComposer(true);
		this.finish();
	}
}
