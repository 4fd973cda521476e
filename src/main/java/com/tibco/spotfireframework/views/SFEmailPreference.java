/*
 * A preference row with an underlined button that sends the application log to support by email.
 * On click it asks the log for its content, writes it to applog.txt in the cache directory, and
 * starts an ACTION_SEND intent. The intent's attachment is a content URI under SFLogFileProvider's
 * authority, which serves that same cache file to the receiving app. The file name in the URI and
 * the written file must stay in step for the attachment to open.
 */
package com.tibco.spotfireframework.views;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.tibco.spotfireframework.R;
import com.tibco.spotfireframework.SFApplication;
import com.tibco.spotfireframework.services.SFLogContentInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public class SFEmailPreference extends Preference {

    private static final String TAG = SFEmailPreference.class.getCanonicalName();

    public SFEmailPreference(Context context) {
        super(context);
        // Each constructor sets the same layout, which must contain preference_email_button for
        // the click handler to be attached.
        setLayoutResource(R.layout.preference_email_layout);
    }

    public SFEmailPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.preference_email_layout);
    }

    public SFEmailPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutResource(R.layout.preference_email_layout);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View result = super.onCreateView(parent);

        if (null != result && result instanceof ViewGroup) {
            Button emailButton = result.findViewById(R.id.preference_email_button);
            if (null != emailButton) {
                emailButton.setPaintFlags(emailButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                emailButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The log content arrives in a callback, so the file is written and the
                        // email started only once the content has been delivered.
                        SFApplication.getSharedInstance().getLog().get(true, new SFLogContentInterface() {
                            @Override
                            public void onLogContent(String logContent) {
                                boolean success = true;

                                try {
                                    File applicationLogFile = new File(SFApplication.getSharedInstance().getCacheDir() + File.separator + "applog.txt");
                                    applicationLogFile.createNewFile();

                                    // FileOutputStream without append replaces any earlier
                                    // applog.txt, so each send attaches only the current log,
                                    // written as UTF-8.
                                    FileOutputStream stream = new FileOutputStream(applicationLogFile);
                                    OutputStreamWriter out = new OutputStreamWriter(stream, "UTF8");
                                    PrintWriter writer = new PrintWriter(out);
                                    writer.println(logContent);
                                    writer.flush();
                                    writer.close();
                                } catch (IOException e) {
                                    success = false;
                                    SFApplication.getSharedInstance().getLog().error(TAG, "onCreateView: failed to create temp log cache file", e);
                                }

                                // If the file could not be written, no email is offered and the
                                // error is only logged.
                                if (success) {
                                    Intent intent = new Intent(Intent.ACTION_SEND);
                                    // NEW_TASK is needed because the activity is started from the
                                    // application context rather than from an Activity.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{SFApplication.getSharedInstance().getSFResources().getString("support_email_recipient")});
                                    intent.putExtra(Intent.EXTRA_SUBJECT, SFApplication.getSharedInstance().getSFResources().getString("support_email_subject"));
                                    // This authority and file name resolve in
                                    // SFLogFileProvider.openFile to the applog.txt written above.
                                    intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.tibco.spotfireframework.SFLogFileProvider/applog.txt"));
                                    intent.setType("text/plain");
                                    try {
                                        SFApplication.getSharedInstance().startActivity(intent);
                                    } catch (ActivityNotFoundException e) {
                                        SFApplication.getSharedInstance().getLog().error(TAG, "onCreateView: failed to find email app", e);
                                    }
                                }
                            }
                        });
                    }
                });
            }
        }

        return result;
    }
}
