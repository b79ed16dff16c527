package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.widget.Toast;

/** Shows a failure to the user; run it on the main thread. */
public class ErrorReportTask implements Runnable {
    private final Context context;
    private final String title;
    private final String message;

    public ErrorReportTask(Context context, String title, String message) {
        this.context = context;
        this.title = title;
        this.message = message;
    }

    @Override
    public void run() {
        // Title and message share one long toast, on separate lines.
        Toast.makeText(context, title + "\n" + message, Toast.LENGTH_LONG).show();
    }
}
