package com.mellera.z4mobile.activity.settings;

import android.os.Bundle;

import com.mellera.z4mobile.R;
import com.mellera.z4mobile.activity.CoreActivity;

/**
 * Settings -> Social. Nothing in the app says what it holds beyond its name: a plain screen with
 * its title.
 */
public class SocialActivity extends CoreActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_social);
    }
}
