/*
 * Sets up ACRA crash reporting in silent mode for the whole process, initialising it before the
 * base Application onCreate runs.
 */
package com.lordelio.android;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "YOUR_ACRA_FORM_KEY", mode = ReportingInteractionMode.SILENT)
public class OistApplication extends Application {

    @Override
    public void onCreate() {
        ACRA.init(this);
        super.onCreate();
    }
}
