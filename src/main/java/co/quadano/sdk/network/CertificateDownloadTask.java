/*
 * Downloads a certificate in the background into the app cache as ShareGCertificate.der, then
 * gives the listener set through setFileDownloadListener a stream over that file. The request
 * carries the jwt_token preference under the name x-access-token and uses the client that
 * NetworkTask holds. Whenever a listener is set, onPostExecute calls onSuccess on it, passing null
 * instead of a stream when no file was written or the file could not be opened.
 */
package co.quadano.sdk.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import co.quadano.sdk.R;

import com.d.a.aa;
import com.d.a.w;
import com.d.a.y;

import e.d_2;
import e.n;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;

public class CertificateDownloadTask extends NetworkTask {

    private static final String TAG = CertificateDownloadTask.class.getSimpleName();
    private final Context context;
    /**
     * Read only in onPreExecute, to decide whether to show this class's loading dialog.
     */
    boolean progressOn;
    private ProgressDialog progress;
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask runs these in that order, so
     * the main thread sees the value the worker set.
     */
    private String filePath;

    /**
     * Goes through the single-argument NetworkTask constructor, which sets GET and leaves
     * mShowProgress false, so the only dialog that can appear is the one created here.
     */
    public CertificateDownloadTask(final Context context, boolean progressOn) {
        super(context);
        this.context = context;
        this.progressOn = progressOn;
    }

    /**
     * Returns the cached file's path, or null when response.d() is false; network and I/O
     * exceptions are not caught here and reach doInBackground.
     */
    private String postData(Context context, String serviceUrl)
            throws EOFException, FileNotFoundException,
            InterruptedIOException, ProtocolException, IOException {

        File file = null;
        SharedPreferences prefs = null;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        y.a_2 requestBuilder = new y.a_2().a(serviceUrl);
        // Falls back to an empty string when jwt_token is missing, so a value is always passed.
        requestBuilder.b("x-access-token", prefs.getString("jwt_token", ""));


        y request = requestBuilder.d();

        w okHttpClient = getClient();

        aa response = okHttpClient.a(request).a();
        try {
            if (response.d()) {
                System.out.println("Success");
                file = new File(context.getCacheDir(), "ShareGCertificate.der");
                d_2 sink = n.a(n.b(file));
                try {
                    sink.a(response.h().c());
                } finally {
                    // The inner finally closes the sink even if the write throws, and the outer
                    // finally still runs after it.
                    sink.close();
                }

            } else {
                System.out.println("Certificate Download " + response.e());
            }
        } finally {
            // Runs on both branches, so close is called on response.h() whether or not a file was
            // written.
            response.h().close();
        }
        return file == null ? null : file.getPath();
    }

    @Override
    protected String doInBackground(String... strings) {
        String result = "failed";
        String url = "https://app.service.example/api/".replace("/api/", "");
        try {
            filePath = postData(context, url + "/download/cert/android");
            // Set whenever postData returns, even with a null path, in which case onPostExecute
            // passes null to the listener.
            result = "success";
        } catch (Exception e) {
            e.printStackTrace();
            result = "failed";
        }
        return result;
    }

    @Override
    protected void onPostExecute(Object result) {
        // super.onPostExecute is not called, so no CallBackListener is involved; progress is null
        // when progressOn was false.
        if (progress != null) {
            progress.cancel();
        }

        if (result != null && result.toString().equalsIgnoreCase("success")) {
            if (getFileDownloadListener() != null) {

                try {
                    // The stream is handed to the listener still open and is not closed here.
                    if (filePath != null) {
                        BufferedInputStream bufferedInputStream = null;
                        FileInputStream fileInputStream = new FileInputStream(filePath);
                        bufferedInputStream = new BufferedInputStream(fileInputStream);
                        getFileDownloadListener().onSuccess(bufferedInputStream);
                    } else {
                        getFileDownloadListener().onSuccess(null);
                    }
                } catch (FileNotFoundException e) {
                    // If the cached file cannot be opened, the listener still gets
                    // onSuccess(null).
                    e.printStackTrace();
                    getFileDownloadListener().onSuccess(null);
                }

            }
        } else if (getFileDownloadListener() != null) {
            getFileDownloadListener().onSuccess(null);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (progressOn) {
            progress = ProgressDialog.show(context, "", context.getResources().getString(R.string.loading));
        }
    }
}
