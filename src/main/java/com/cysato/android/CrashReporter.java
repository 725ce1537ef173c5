/*
 * Collects crash reports as JSON, keeps the latest one in a private app file and posts it to a
 * crash-report service on a background thread. When a throwable reaches uncaughtException or
 * handleException, buildReport turns it into JSON, saveReport writes it to the file, and
 * submitReport posts it. The file is deleted only after the service answers with result "ok".
 * Otherwise it stays on disk, and run or loadPendingReport reads it back and submits it again.
 * Device facts and the device id are gathered once in the constructor into userData, and every
 * submission sends them.
 */
package com.cysato.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.Thread.UncaughtExceptionHandler;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CrashReporter implements Runnable, UncaughtExceptionHandler {
    private static final int VERSION_MAJOR = 1;
    private static final int VERSION_MINOR = 1;

    private Context context = null;
    /**
     * Set when the instance is created, so the chain and finalize use whatever default handler
     * existed at construction, even if this object is made the default later.
     */
    private UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    private JSONObject pendingReport;
    private String deviceId;
    private String appId;
    private JSONObject userData;

    /**
     * Name of the file in app-private storage; each save overwrites it, so it holds at most one
     * report.
     */
    private final static String REPORT_FILE_NAME = "com.cysato.android.CrashReportHandler";

    /**
     * Loads or creates the device id, then fills userData with locale, build, device, optional
     * email and package version values that every submission sends.
     */
    public CrashReporter(Context c, String appId, String deviceId, String email) {
        this.context = c;
        this.appId = appId;
        MessageStore ms = new MessageStore(c, appId);
        // The store must be open while loadDeviceId runs, because it may write a new id as well as
        // read one.
        ms.open();
        loadDeviceId(ms);
        ms.close();
        this.userData = new JSONObject();
        // One try covers every put, so the first failure leaves all later keys unset; if the
        // package lookup throws, versionName and versionCode are missing but the device keys are
        // present.
        try {
            this.userData.put("com.cysato.locale", context.getResources().getConfiguration().locale.getCountry());
            this.userData.put("com.cysato.model", Build.MODEL);
            this.userData.put("com.cysato.version", System.getProperty("os.version"));
            this.userData.put("com.cysato.version.incremental", String.valueOf(Build.VERSION.INCREMENTAL));
            this.userData.put("com.cysato.api", Build.VERSION.SDK_INT);
            this.userData.put("com.cysato.devicename", Build.DEVICE);
            this.userData.put("com.cysato.product", Build.PRODUCT);
            if (this.deviceId != null) {
                this.userData.put("com.cysato.deviceid", this.deviceId);
            }
            if (email != null) {
                userData.put("com.cysato.email", email);
            }
            String packageName = context.getPackageName();
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
            this.userData.put("com.cysato.versionName", pInfo.versionName);
            this.userData.put("com.cysato.versionCode", pInfo.versionCode);
        } catch (Exception ex) {
        }
    }

    /**
     * Resubmits a report left on disk by an earlier run; it returns quietly when there is no file
     * or the file cannot be read or parsed.
     */
    public void loadPendingReport() {
        // check for the file
        File r = context.getFileStreamPath(REPORT_FILE_NAME);
        if (!r.exists()) {
            // no pending report
            return;
        }
        // read the file into memory
        BufferedReader br;
        StringBuilder sb = new StringBuilder(2048);
        String line;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(r)));
            // Lines are appended without separators, so the file's content is rebuilt as one
            // string before it is parsed.
            while ((line = br.readLine()) != null)
                sb.append(line);
            br.close();
            Log.v(REPORT_FILE_NAME, "-->[" + sb + "]");
            // The file is expected to hold a single JSON object, as written by saveReport.
            pendingReport = (JSONObject) (new JSONTokener(sb.toString()).nextValue());
            // submit the report
            submitReport(pendingReport, r);
        } catch (JSONException ex) {
        } catch (FileNotFoundException ex) {
            // shouldn't get this, since we check for it above
        } catch (IOException ex) {
        }
    }

    // reads the stored device id, creating and storing a new one if none exists
    void loadDeviceId(MessageStore ms) {
        deviceId = ms.getProperty("com.cysato.android.KEY_DEVICEID");
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            ms.addProperty("com.cysato.android.KEY_DEVICEID", deviceId);
        }
    }

    /**
     * Keeps the built report as the pending one, then persists and submits it.
     */
    public void handleException(Throwable ex) {
        pendingReport = buildReport(ex);
        saveReport(pendingReport);
    }

    /**
     * Writes the report before submitting it, so a failed or unfinished post leaves the file for
     * loadPendingReport; if the write throws an IOException, nothing is submitted.
     */
    protected void saveReport(JSONObject r) {
        try {
            FileOutputStream fos = context.openFileOutput(REPORT_FILE_NAME, Context.MODE_PRIVATE);
            fos.write(r.toString().getBytes());
            fos.close();
            // The same file is passed along so that a successful post deletes exactly what was
            // written here.
            submitReport(r, context.getFileStreamPath(REPORT_FILE_NAME));
        } catch (IOException ex) {

        }
    }

    /**
     * Returns at once; the post and any file deletion happen on a new thread, so the caller does
     * not wait for the network.
     */
    public void submitReport(final JSONObject r, final File f) {
        (new Thread(new Runnable() {
            public void run() {
                try {
                    StringBuilder sb = new StringBuilder(2048);
                    // Form-encoded body: the app id, device id, platform, API level, userData JSON
                    // and report JSON, each URL-encoded as a separate field.
                    sb.append("appid=").append(URLEncoder.encode(CrashReporter.this.appId));
                    sb.append("&deviceid=").append(URLEncoder.encode(CrashReporter.this.deviceId));
                    sb.append("&platform=").append(URLEncoder.encode("android"));
                    sb.append("&version=").append(URLEncoder.encode(String.valueOf(Build.VERSION.SDK_INT)));
                    sb.append("&userdata=").append(URLEncoder.encode(CrashReporter.this.userData.toString()));
                    sb.append("&crashdata=").append(URLEncoder.encode(r.toString()));
                    // The user-agent string repeats the OS version, incremental build, API level,
                    // device, model and product.
                    StringBuilder ua = new StringBuilder(1024);
                    ua.append("Android Cysato 1.0; ");
                    ua.append("OS Version: ").append(System.getProperty("os.version")).append("(");
                    ua.append(Build.VERSION.INCREMENTAL).append(");");
                    ua.append("OS API Level: ").append(Build.VERSION.SDK_INT);
                    ua.append(";Device: ").append(Build.DEVICE);
                    ua.append("; Model: ").append(Build.MODEL);
                    ua.append(" (").append(Build.PRODUCT).append(")");
                    URLClient c = new URLClient(ua.toString());
                    String rp = c.post("https://connect.reportsvc.example/report/crash/1", sb.toString());
                    // Only a non-null reply whose JSON object has result equal to "ok" deletes the
                    // file; any other reply keeps it for a later retry.
                    if (rp != null) {
                        JSONObject j = (JSONObject) (new JSONTokener(rp).nextValue());
                        if (j.has("result") && "ok".equals(j.getString("result"))) {
                            f.delete();
                        }
                    }
                } catch (Exception ex) {
                    // Any failure, including a reply that is not a JSON object, is only logged,
                    // and the report file stays on disk.
                    Log.v("com.cysato.android.CrashReportHandler", "Exception submitting report:" + ex.getMessage(), ex);
                }
            }
        })).start();
    }

    /**
     * Returns whatever fields were filled before any JSONException, so the caller always gets an
     * object, possibly partial.
     */
    public JSONObject buildReport(Throwable ex) {
        DecimalFormat hex = new DecimalFormat("#0.");
        JSONObject report = new JSONObject();
        JSONArray arr;
        String message;
        StackTraceElement[] trace;
        Throwable c;
        Field deviceField;
        try {
            report.put("packageName", context.getPackageName());
            report.put("exception", ex.toString());
            report.put("exceptionname", ex.getClass().getName());
            message = ex.getMessage();
            // A null message is stored as the text "{null}" so the key is always present.
            report.put("exceptionmessage", (message == null) ? "{null}" : message);
            trace = ex.getStackTrace();
            arr = new JSONArray();
            if (trace.length > 0) {
                for (int i = 0; i < trace.length; i++)
                    arr.put(trace[i].toString());
            }
            report.put("exceptiontrace", arr);
            // Only the immediate cause is recorded; deeper causes in the chain are not included.
            c = ex.getCause();
            if (c != null) {
                arr = new JSONArray();
                report.put("cause", c.toString());
                report.put("causename", c.getClass().getName());
                message = c.getMessage();
                report.put("causemessage", (message == null) ? "{null}" : message);
                trace = c.getStackTrace();
                for (int i = 0; i < trace.length; i++) {
                    arr.put(trace[i].toString());
                }
                report.put("causetrace", arr);
            }
            Date date = new Date();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd_HH.mm.ss_zzz");
            report.put("date", formatter.format(date));
            report.put("timestamp", date.getTime());
            report.put("device", Build.FINGERPRINT);
            try {
                // MANUFACTURER is read by reflection, and any of the caught failures only leaves
                // "make" out of the report.
                deviceField = Build.class.getField("MANUFACTURER");
                Object make = deviceField.get(null);
                report.put("make", make);
            } catch (SecurityException e) {
            } catch (NoSuchFieldException e) {
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            }

            report.put("model", Build.MODEL);
            report.put("product", Build.PRODUCT);
        } catch (Exception ex2) {
        }
        return report;
    }

    /**
     * Drops only the in-memory reference; the report file on disk is not touched.
     */
    public void clearReport() {
        this.pendingReport = null;
    }

    @Override
    protected void finalize() throws Throwable {
        // if we're the current crash handler, go back to the original handler
        if (Thread.getDefaultUncaughtExceptionHandler().equals(this)) {
            Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        }
        super.finalize();
    }

    @Override
    public void run() {
        // Running this object, for example on a thread, only resubmits a report saved earlier.
        loadPendingReport();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // The report is saved before delegating, because the previous handler may end the process.
        handleException(e);
        if (previousHandler != null) {
            previousHandler.uncaughtException(t, e);
        }
    }
}
