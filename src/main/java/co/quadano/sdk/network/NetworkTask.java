package co.quadano.sdk.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import co.quadano.sdk.ShareGApplication;
import co.quadano.sdk.utils.Constants;
import co.quadano.sdk.utils.ServerError;

import com.c.a.a.c_2;
import com.c.a.a.d_2;
import com.c.a.a.e_2;
import com.d.a.aa;
import com.d.a.w;
import com.d.a.y;
import com.d.a.z;
import com.parse.ParseInstallation;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The result type is Object so that doInBackground can return either the response String or a
 * ServerError.
 */
public class NetworkTask extends AsyncTask<String, Void, Object> {

    private static final String TAG = NetworkTask.class.getSimpleName();

    /**
     * Cached for every instance for the life of the process; getUniqueID fills it from prefs or
     * from a new random UUID.
     */
    private static String uniqueID = null;

    /**
     * Static and shared by every instance; each constructor and each getShareGHeaders call
     * reassigns it, and the static getUniqueID reads it, so a constructor must run before
     * getUniqueID is used.
     */
    private static SharedPreferences prefs;

    /**
     * Read once from the "token" preference at construction; getShareGHeaders embeds this value,
     * so a later token change only shows up in a new task.
     */
    private String token;

    private Context context;

    private FileDownloadListener mFileDownloadListener;
    private ProgressDialog progress;

    /**
     * Maps header names to values; the phone and ID-token values are null when their preferences
     * are missing.
     */
    private Map<String, String> headers;

    /**
     * Passed to POST, PUT and DELETE; it stays null with the (Context), (Context, int) and
     * (Context, boolean, int) constructors.
     */
    private z mRequestBody;

    private CallBackListener mCallbackListener;

    private w client;

    private e_2 mDeviceBandwidthSampler;

    private c_2 mConnectionClassManager;

    private d_2 mConnectionClass = d_2.UNKNOWN;

    private String firbase_auth_token, firbase_auth_phone;

    /**
     * When true and context is non-null, onPreExecute shows a dialog; the constructors without a
     * showProgress argument set it false.
     */
    private boolean mShowProgress;

    /**
     * doInBackground compares requestMethod against these values, so any other number, such as 5,
     * leaves the result null and the listener gets (null, null).
     */
    public static final int GET = 1, POST = 2, PUT = 3, DELETE = 4;
    /**
     * Every constructor overwrites -1; the (Context) constructor picks GET.
     */
    int requestMethod = -1;

    /**
     * Order matters here: getUniqueID runs before getShareGHeaders so device_id is filled in, and
     * headers and token are set first because getShareGHeaders writes into the map only when it
     * exists and embeds token.
     */
    public NetworkTask(Context context) {
        client = ShareGApplication.client;
        this.context = context;
        mShowProgress = false;
        mRequestBody = null;
        requestMethod = GET;
        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        getUniqueID();
        headers = new HashMap<>();
        token = prefs.getString("token", null);
        getShareGHeaders();
        logHeaders();
        mConnectionClassManager = c_2.a();
        mDeviceBandwidthSampler = e_2.a();
    }

    /**
     * Same setup as the (Context) constructor, but with the caller's requestMethod and no body, so
     * POST, PUT or DELETE pass null as the body.
     */
    public NetworkTask(Context context, int requestMethod) {
        client = ShareGApplication.client;
        this.context = context;
        mShowProgress = false;
        mRequestBody = null;
        this.requestMethod = requestMethod;
        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        getUniqueID();
        headers = new HashMap<>();
        token = prefs.getString("token", null);
        getShareGHeaders();
        logHeaders();
        mConnectionClassManager = c_2.a();
        mDeviceBandwidthSampler = e_2.a();
    }

    /**
     * The whole setup runs inside a try, so an exception is printed and the task keeps whichever
     * fields were assigned before it.
     */
    public NetworkTask(Context context, z requestBody, int requestMethod) {
        try {
            client = ShareGApplication.client;
            this.context = context;
            mRequestBody = requestBody;
            mShowProgress = false;
            this.requestMethod = requestMethod;
            prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
            getUniqueID();
            headers = new HashMap<>();
            token = prefs.getString("token", null);
            getShareGHeaders();
            logHeaders();
            mConnectionClassManager = c_2.a();
            mDeviceBandwidthSampler = e_2.a();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The only constructor that takes both a body and the progress flag.
     */
    public NetworkTask(Context context, z requestBody, boolean showProgress, int requestMethod) {
        client = ShareGApplication.client;
        this.context = context;
        mRequestBody = requestBody;// requestBody for POST,PUT,DELETE requests
        mShowProgress = showProgress;
        this.requestMethod = requestMethod;// 1=get;2=post;3=put;4=delete
        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        getUniqueID();
        headers = new HashMap<>();
        token = prefs.getString("token", null);
        getShareGHeaders();
        logHeaders();
        mConnectionClassManager = c_2.a();
        mDeviceBandwidthSampler = e_2.a();
    }

    /**
     * mRequestBody is never assigned here, so it stays null.
     */
    public NetworkTask(Context context, boolean showProgress, int requestMethod) {
        client = ShareGApplication.client;
        this.context = context;
        mShowProgress = showProgress;

        try {
            prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        this.requestMethod = requestMethod;
        getUniqueID();
        try {
            headers = new HashMap<>();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        token = prefs.getString("token", null);
        getShareGHeaders();
        logHeaders();
        mConnectionClassManager = c_2.a();
        mDeviceBandwidthSampler = e_2.a();
    }


    // Adds the unique device ID to the ParseInstallation.
    private static void addUniqueIDtoParseIntallation() {
        // Reached only when getUniqueID has just generated a new UUID, not when it loads one from
        // prefs.
        ParseInstallation installation = ParseInstallation.c();
        installation.a("UUID", (Object) uniqueID);
        installation.z();
    }

    /**
     * Same flow as getData, but requestBody goes to requestBuilder.b and headers is iterated
     * without a null check, so the map must exist.
     */
    private String deleteData(String serviceUrl, z requestBody)
            throws ServerError {

        y.a_2 requestBuilder = new y.a_2().a(serviceUrl);

        for (Map.Entry<String, String> entry : headers.entrySet()) {
            requestBuilder.b(entry.getKey(), entry
                    .getValue());

        }

        requestBuilder.b(requestBody);// put/delete/post

        y request = requestBuilder.d();
        w okHttpClient = client;
        try {
            aa response = okHttpClient.a(request).a();
            if (response.d()) {
                System.out.println("Success");
            } else {
                System.out.println(response.e());
            }
            if (response.c() != 200) {
                throw new ServerError(response.c(), response.h()
                        .g());
            }

            String string = response.h().g();
            response.h().close();
            return string;
        } catch (UnknownHostException e) {
            e.printStackTrace();
            throw new ServerError(0);
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            throw new ServerError(1);
        } catch (Exception e) {
            e.printStackTrace();
            throw new ServerError(-1);
        }
    }

    private String getData(String serviceUrl)
            throws ServerError {

        y.a_2 requestBuilder = new y.a_2()
                .a(serviceUrl);

        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                requestBuilder.b(entry.getKey(), entry
                        .getValue());
            }
        }

        y request = requestBuilder.d();

        w okHttpClient = client;

        try {
            aa response = okHttpClient.a(request).a();
            if (response.d()) {
                System.out.println("Success");
            } else {
                System.out.println(response.e());
            }
            // Any response.c() other than 200 becomes a ServerError built from that value and
            // response.h().g().
            if (response.c() != 200) {
                throw new ServerError(response.c(), response.h()
                        .g());
            }

            String string = response.h().g();
            response.h().close();
            return string;
        } catch (UnknownHostException e) {
            e.printStackTrace();
            throw new ServerError(0);
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            throw new ServerError(1);
        } catch (Exception e) {
            e.printStackTrace();
            throw new ServerError(-1);
        }
    }

    /**
     * Generates a randomId if there is no uniqueID
     *
     * @return String
     */
    public synchronized static String getUniqueID() {
        // Checks three sources in turn: the static cache, then the "unique_id" preference, then a
        // fresh random UUID. Because the method is synchronized on the class, two tasks built at
        // the same moment cannot each generate and store a different ID.
        if (uniqueID == null) {
            uniqueID = prefs.getString(
                    "unique_id", null);
            if (uniqueID == null) {
                uniqueID = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("unique_id", uniqueID);
                // commit writes synchronously, so the ID is stored before the ParseInstallation
                // step runs.
                editor.commit();
                addUniqueIDtoParseIntallation();
            }
        }
        return uniqueID;
    }

    private void logHeaders() {
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
            }

        }
    }

    // Post request
    private String postData(String serviceUrl, z requestBody)
            throws ServerError {

        // Unlike getData and putData, the request is built inside the try, so an exception while
        // adding headers or the body also becomes ServerError(-1).
        y.a_2 requestBuilder = new y.a_2()
                .a(serviceUrl);
        try {

            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    requestBuilder.b(entry.getKey(), entry
                            .getValue());
                }
            }
            requestBuilder.a(requestBody);// requestBody to POST,PUT,DELETE
            // requests

            y request = requestBuilder.d();
            w okHttpClient = client;
            aa response = okHttpClient.a(request).a();
            if (response.d()) {
                System.out.println("Success");
            } else {
                System.out.println(response.e());
            }
            if (response.c() != 200) {
                throw new ServerError(response.c(), response.h()
                        .g());
            }

            String string = response.h().g();
            response.h().close();
            return string;
        } catch (UnknownHostException e) {
            e.printStackTrace();
            throw new ServerError(0);
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            throw new ServerError(1);
        } catch (Exception e) {
            e.printStackTrace();
            throw new ServerError(-1);
        }
    }

    /**
     * Mirrors deleteData, but passes requestBody to requestBuilder.c.
     */
    private String putData(String serviceUrl, z requestBody)
            throws ServerError {

        y.a_2 requestBuilder = new y.a_2().a(serviceUrl);

        for (Map.Entry<String, String> entry : headers.entrySet()) {
            requestBuilder.b(entry.getKey(), entry
                    .getValue());
        }

        requestBuilder.c(requestBody);// put/delete/post

        y request = requestBuilder.d();

        w okHttpClient = client;
        try {
            aa response = okHttpClient.a(request).a();
            if (response.d()) {
                System.out.println("Success");
            } else {
                System.out.println(response.e());
            }
            if (response.c() != 200) {
                throw new ServerError(response.c(), response.h()
                        .g());
            }

            String string = response.h().g();
            response.h().close();
            return string;
        } catch (UnknownHostException e) {
            e.printStackTrace();
            throw new ServerError(0);
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            throw new ServerError(1);
        } catch (Exception e) {
            e.printStackTrace();
            throw new ServerError(-1);
        }
    }

    @Override
    protected Object doInBackground(String... strings) {
        System.out.println("Background...");
        Object result = null;
        if (strings.length > 0) {
            try {
                if (requestMethod == POST)
                    result = postData("https://app.service.example/api/" + strings[0], mRequestBody);
                else if (requestMethod == GET)
                    result = getData("https://app.service.example/api/" + strings[0]);
                else if (requestMethod == PUT)
                    result = putData("https://app.service.example/api/" + strings[0], mRequestBody);
                else if (requestMethod == DELETE)
                    result = deleteData("https://app.service.example/api/" + strings[0], mRequestBody);

                return result;

            } catch (ServerError e) {
                e.printStackTrace();
                result = e;
            }
        }

        return result;
    }

    /**
     * Returns the shared application client taken at construction; CertificateDownloadTask sends
     * its own request through it.
     */
    public w getClient() {
        return client;
    }

    public FileDownloadListener getFileDownloadListener() {
        return mFileDownloadListener;
    }

    /**
     * Returns the live map, not a copy; entries put into it before execute are sent, because the
     * helpers read the map in doInBackground.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * Builds a header such as "Quadano device_id=<uuid> app_id=YOUR_APP_ID
     * app_secret=YOUR_APP_SECRET token=<token>". With no stored token this reads "token=null". The
     * phone number and ID token are read fresh from prefs and may be null. Calling again rebuilds
     * all three entries from current prefs.
     */
    public void getShareGHeaders() {
        // Also reassigns the shared static prefs. token and uniqueID come from the field and the
        // static cache rather than from prefs, so a rebuild picks up preference changes only for
        // the phone and ID-token entries.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        firbase_auth_phone = prefs.getString(Constants.FIREBASE_AUTH_PHONE, null);
        firbase_auth_token = prefs.getString(Constants.FIREBASE_AUTH_TOKEN, null);
        String authHeaders = "Quadano " + "device_id=" + uniqueID + " ";
        authHeaders += "app_id=" + "YOUR_APP_ID" + " ";
        authHeaders += "app_secret=" + "YOUR_APP_SECRET" + " ";
        authHeaders += "token=" + token;

        if (headers != null) {
            headers.put("X-Quadano-Authorization", authHeaders);
            headers.put("x-verify-phonenumber", firbase_auth_phone);
            headers.put("x-verify-id-token", firbase_auth_token);
        }
        // Logs only the header names, never their values.
        Log.d("HeaderValues", (headers != null ? headers.keySet() : null) + " d");
    }

    /**
     * Runs on the main thread after doInBackground; mCallbackListener is called without a null
     * check, so setCallbackListener must be called before the task finishes. A ServerError result
     * goes to the error argument, and anything else goes out through toString(), or as null.
     */
    @Override
    protected void onPostExecute(Object result) {
        if (progress != null) {
            progress.cancel();
        }
        System.out.println("Done...");

        if (result instanceof ServerError) {
            mCallbackListener.callback(null, (ServerError) result);
        } else {
            mCallbackListener.callback(result != null ? result
                    .toString() : null, null);
        }
    }

    /**
     * The dialog text depends on Constants.isChines; onPostExecute cancels the dialog.
     */
    @Override
    protected void onPreExecute() {
        if (mShowProgress && context != null) {
            if (Constants.isChines) {
                progress = ProgressDialog.show(context,
                        "", "加载...");
            } else {
                progress = ProgressDialog.show(context,
                        "", "Loading...");
            }
        }
    }

    public void setCallbackListener(CallBackListener callbackListener) {
        mCallbackListener = callbackListener;
    }

    /**
     * NetworkTask's own onPostExecute never reads this; CertificateDownloadTask reads it in its
     * onPostExecute.
     */
    public void setFileDownloadListener(FileDownloadListener fileDownloadListener) {
        mFileDownloadListener = fileDownloadListener;
    }

}
