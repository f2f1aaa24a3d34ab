/*
 * Shows a crash screen and lets the user either close it or email a crash report. The layout's
 * buttons call onPositive to finish, or onReport, which passes the "exception_data" extra through
 * generateLog and versionID to build an HTML message for an email chooser. onPause kills the whole
 * process, so the app ends however the screen is left.
 */
package com.mellera.z4mobile.utility;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;

import com.mellera.z4mobile.R;

public class ExceptionActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_exception);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // finish the process
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public void onPositive(View view) {
        finish();
    }

    public String generateLog(String exceptionData) {
        // Newlines in the stack trace become <br/> tags, because Html.fromHtml in onReport
        // collapses plain newlines into spaces.
        return "Crash Report for Z5 for Android\n<br/><b>Version:</b> " + versionID() + "\n" +
                "<br/><b>Device:</b> " + Build.MODEL + "\n" +
                "<br/><b>Device Manufacturer:</b> " + Build.MANUFACTURER + "\n" +
                "<br/><b>Android Version:</b> " + Build.VERSION.RELEASE + " SDK " + Build.VERSION.SDK_INT + "\n\n" +
                "<br/><br/><b>Stack Trace:</b><div style=\"border: 1px solid #777; background: #cccccc; font-family: mono;\"> \n<br/>"
                + exceptionData.replace("\n", "<br/>") + "</code>";
    }

    public void onReport(View view) {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/html");
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"crashreports@vendor.example"});
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Z5 for Android (Ver " +versionID() + ")");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(generateLog(getIntent().getExtras().getString("exception_data"))));

        // The chooser lets the user pick a mail app; finish then closes this screen, which
        // triggers onPause.
        startActivity(Intent.createChooser(intent, "Send Report E-Mail"));
        finish();
    }

    public String versionID() {
        try {
            PackageManager manager = getPackageManager();
            if (manager != null) {
                PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
                return info.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Reached when the PackageManager is null or the package lookup fails.
        return "Unknown";
    }
}
