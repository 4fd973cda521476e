/*
 * Launches the activity whose class name is stored under "startup_activity" in the application
 * settings, then finishes itself; if no such class exists it stays on its own layout.
 */
package com.tibco.spotfireframework;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SFMainActivity extends AppCompatActivity {

    private static final String TAG = "com.tibco.spotfireframework.SFMainActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        String startupActivityClass = SFApplication.getSharedInstance().getSFSettings().getString("startup_activity");
        Class<?> startupActivity = null;
        Intent intent = null;
        try {
            // Class.forName needs the fully qualified class name, including its package.
            startupActivity = Class.forName(startupActivityClass);
            intent = new Intent(this, startupActivity);
            this.startActivity(intent);
            // Finishing removes this screen from the back stack, so pressing back from the started
            // activity does not return here.
            this.finish();
        } catch (ClassNotFoundException e) {
            // the configured startup activity does not exist; stay on this screen
        }
    }
}
