/*
 * Base activity for the app's screens, with a crash reporter built into it.
 * TopExceptionHandler.uncaughtException turns a throwable into the text held in the shared report
 * field and logs it. It then reads the app's version name and hands the report to postCrashReport
 * on a new thread. postCrashReport posts the report, logs the reply and ends the process. The
 * handler and the upload share only the report text, which each crash rebuilds.
 */
package com.prilaria.scanner.smsc.pro;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;

public class BaseActivity extends AppCompatActivity {
	/**
	 * Text of the latest crash. uncaughtException rebuilds it from scratch and then copies it into
	 * the post body before the upload starts.
	 */
	String report = "";
    boolean isshown = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds a plain-text report of the throwable's stack trace and its direct cause only; deeper
     * causes are left out. Each crash replaces the activity's report field.
     */
    public class TopExceptionHandler implements Thread.UncaughtExceptionHandler {

        public TopExceptionHandler(Activity app) {
            Thread.getDefaultUncaughtExceptionHandler();
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            // Each frame becomes one line indented by four spaces. For example, a throwable with
            // two frames and no cause gives its toString line, the stack-trace header, two frame
            // lines, a rule, the Cause header and a closing rule with nothing in between.
            StackTraceElement[] arr = e.getStackTrace();
            // Plain assignment rather than +=, so an earlier crash's text never stays in the
            // report.
            report = e.toString() + "\n\n";
            report += "--------- Stack trace ---------\n\n";
            int i;
            for (i = 0; i < arr.length; i++) {
                report += "    " + arr[i].toString() + "\n";
            }
            report += "-------------------------------\n\n";
            // Append the cause and its stack trace, if any
            report += "--------- Cause ---------\n\n";
            // Only one level of cause is read; getCause of the cause is never asked for.
            Throwable cause = e.getCause();
            if (cause != null) {
                report += cause.toString() + "\n\n";
                arr = cause.getStackTrace();
                for (i = 0; i < arr.length; i++) {
                    report += "    " + arr[i].toString() + "\n";
                }
            }
            report += "-------------------------------\n\n";
            Log.e("Report ::", "Report" + report);
            try {
                // If the package lookup fails, nothing is sent and the process is not exited from
                // here.
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                String version = pInfo.versionName;
                // The body has three fields, AppName, Version and CrashLog, joined with '&'.
                final String postBody = "AppName=SMSCF&Version="+ version + "&CrashLog=" + report;
                // The upload gets its own thread because Android forbids network I/O on the main
                // thread.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        postCrashReport(postBody);
                    }
                });
                // start returns at once, so uncaughtException finishes before the post does; the
                // process ends from postCrashReport.
                thread.start();
            }catch (PackageManager.NameNotFoundException e1) {
                e1.printStackTrace();
            }
        }
    }

    // Posts the crash report, then exits the process
    private void postCrashReport(String postBody){
        try
        {

            URL url = new URL("http://crash-reports.example/sendmsg");
            URLConnection conn = url.openConnection();
            // With output turned on, an HTTP URLConnection sends the written body as a POST.
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(postBody);
            wr.flush();

            // Get the response
            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            StringBuilder sb = new StringBuilder();
            while ((line = rd.readLine()) != null)
            {
                sb.append(line+"\n");
            }
            Log.e("","resultdxfxcf:"+sb.toString());
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        // This runs whether the post succeeded or threw, so the process ends after any attempt.
        // The response is only logged.
        System.exit(0);
    }
}
