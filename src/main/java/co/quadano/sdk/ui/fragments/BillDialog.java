/*
 * Shows the bill for one session, built from a StopResponse in the arguments, as a list with a
 * header, and posts the user's rating to the server. onCreate registers an OnSubmitRating callback
 * on ShareGApplication and resets the is_rated preference. When that callback is invoked, it shows
 * a progress dialog and sends the rating with up to two retries. The static showBill flag decides
 * whether back press can close the dialog. The static billDialog and dismiss fields point at the
 * instance whose view is alive and are cleared in onDestroyView.
 */
package co.quadano.sdk.ui.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.c.ac;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import co.quadano.sdk.R;
import co.quadano.sdk.ShareGApplication;
import co.quadano.sdk.adapters.BillDialogAdapter;
import co.quadano.sdk.network.CallBackListener;
import co.quadano.sdk.network.NetworkTask;
import co.quadano.sdk.pojo.RatingResponseObject;
import co.quadano.sdk.pojo.StopResponse;
import co.quadano.sdk.utils.Constants;
import co.quadano.sdk.utils.GsonUtils;
import co.quadano.sdk.utils.OnSubmitRating;
import co.quadano.sdk.utils.ServerError;
import co.quadano.sdk.utils.UserInterface;

import com.d.a.u;
import com.d.a.z;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BillDialog extends ac {


    private ListView listView;
    private BillDialogAdapter adapter;
    /**
     * Set in onCreateView and cleared in onDestroyView, but only if it still points at this
     * instance.
     */
    public static BillDialog billDialog;
    /**
     * Created in code rather than inflated. Its click dismisses this dialog, and it is nulled
     * along with billDialog.
     */
    public static Button dismiss;

    public ShareGApplication shareGApplication;
    private String from;
    /**
     * While true, back press is ignored. It is set when the bill needs a rating and cleared once a
     * rating exists or the server accepts one.
     */
    public static boolean showBill = false;
    private StopResponse stopResponse;
    private ProgressDialog progress;
    private OnSubmitRating onSubmitRating = new OnSubmitRating() {
        @Override
        public void onSubmit(final float rating, final String comment, final String sessionId) {
            // ProgressDialog.show needs a live activity. Any exception here is printed, and the
            // rating is then not sent.
            try {
                if (Constants.isChines)
                    progress = ProgressDialog.show(getActivity(), "", "加载...");
                else
                    progress = ProgressDialog.show(getActivity(), "", "Loading...");
                sendSessionFeedback(rating, comment, sessionId);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Counts failed attempts for the current rating, and is reset to 0 on success or when the code
     * gives up.
     */
    private int retryCount = 0;
    /**
     * Trace from retryCount 0: the first failure sets it to 1 and retries after 2 s, and the
     * second failure sets it to 2 and retries. The third failure finds 2 not below 2 and takes the
     * final branch, which hides the progress dialog and resets the count. So at most three
     * requests are made per submission.
     */
    private void sendSessionFeedback(final float rating, final String comment, final String sessionId) {

        JSONObject jsonObject = new JSONObject();
        try {
            // The rating is rounded to a whole number and sent as a string, e.g. 3.4 gives "3" and
            // 3.5 gives "4".
            jsonObject.put("rating", String.valueOf(Math.round(rating)));
            jsonObject.put("comment", comment);
            jsonObject.put("actual", true);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        z requestBody =
                z.create(u.a("application/json; charset=utf-8"), jsonObject.toString());

        NetworkTask sessionFeedback = new NetworkTask(getActivity(), requestBody, false, 2);
        sessionFeedback.setCallbackListener(new CallBackListener() {
            @Override
            public void callback(String result, ServerError ServerError) {
                // The reply can arrive after the dialog has lost its activity. Nothing is updated
                // then, not even the progress dialog.
                if(getActivity()==null) {
                    return;
                }
                // Success needs both a response body and no ServerError.
                if(result!=null&&ServerError==null){
                    final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                    // is_rated is true only after the server accepts the rating, and every failure
                    // path writes false.
                    editor.putBoolean("is_rated", true);
                    editor.apply();
                    if(progress!=null)
                        progress.cancel();
                    retryCount = 0;

                    RatingResponseObject ratingResponseObject = GsonUtils.getInstance().fromJson(result, RatingResponseObject.class);
                    // showBill is cleared only when the body parses to a non-null
                    // RatingResponseObject, but the dialog is dismissed either way.
                    if (ratingResponseObject != null) {
                        showBill = false;
                    }
                    dismiss();

                    // Both application-level listeners are optional and are notified after
                    // dismiss.
                    if (shareGApplication.getOnBillRated() != null)
                        shareGApplication.getOnBillRated().onRated();

                    if (shareGApplication.getOnShareGNotificationRecieved() != null)
                        shareGApplication.getOnShareGNotificationRecieved().onPaymentSucess();

                } else if(retryCount < 2) {
                    final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                    editor.putBoolean("is_rated", false);
                    editor.apply();
                    retryCount++;
                    // The 2-second wait runs on a new thread so the callback's thread is not
                    // blocked, and the retry request is started from that thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(2000);
                                if (retryCount < 3) {
                                    sendSessionFeedback(rating, comment, sessionId);
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                } else{
                    final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                    editor.putBoolean("is_rated", false);
                    editor.apply();
                    if(progress!=null)
                        progress.cancel();
                    retryCount = 0;
                }

            }
        });

        // The session id forms the request path, e.g. "abc" gives data/abc/rating.
        sessionFeedback.execute("data/" + sessionId + "/rating");

    }



    private String TAG = BillDialog.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 1 = no title style
        setStyle(1, 0);
        shareGApplication = ((ShareGApplication) getActivity().getApplication());
        // onDestroy removes this callback only if it is still the registered one, so a newer
        // BillDialog's callback is left in place.
        shareGApplication.setOnSubmitRating(onSubmitRating);
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        // Each new bill starts out unrated.
        editor.putBoolean("is_rated", false);
        editor.apply();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back press closes the dialog only while showBill is false. Otherwise it is swallowed.
        Dialog mDialog = new Dialog(getActivity(), getTheme()){
            @Override
            public void onBackPressed()
            {
                if(!showBill)
                    dismiss();
            }
        };
        return mDialog;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.bill_dialog_fragment, container, false);
        root.setTag("bill");

        billDialog = this;
        ColorDrawable zeroDrawable = new ColorDrawable(0);
        // The transparent window background lets the layout's own shapes show, and the dialog
        // cannot be cancelled by default means.
        this.getDialog().getWindow().setBackgroundDrawable(zeroDrawable);
        this.getDialog().setCancelable(false);

        listView = (ListView) root.findViewById(R.id.lv_bill);

        dismiss = new Button(getActivity());

        final LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The header is inflated without a parent and added to the list, so it scrolls with the
        // bill rows.
        final View convertView = layoutInflater.inflate(R.layout.bill_header, null, false);
        TextView textViewTitle = (TextView) convertView.findViewById(R.id.textView_session_summary);
        if(Constants.isChines)
            textViewTitle.setText(" 本期费用总结");
        else
            textViewTitle.setText("SESSION SUMMARY");
        listView.addHeaderView(convertView);
        // The close link dismisses regardless of showBill, so it is hidden when a rating is
        // required.
        TextView txtClose = (TextView) convertView.findViewById(R.id.txtClose);
        txtClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // The arguments must carry a StopResponse under "stopResponse". Without it, the
        // IllegalStateException below is thrown.
        if (getArguments() != null) {
            stopResponse = (StopResponse) getArguments().getSerializable("stopResponse");
            ArrayList<StopResponse> stopResponses = new ArrayList<StopResponse>();
            stopResponses.add(stopResponse);

            if (stopResponses.size() > 0) {
                // A "from" key of any value, or a response with no rating yet, hides the close
                // link and sets showBill, leaving neither close nor back able to dismiss.
                if(getArguments().containsKey("from")||stopResponses.get(0).getRating()==null) {
                    if(txtClose!=null) {
                        txtClose.setVisibility(View.GONE);
                        showBill = true;
                    }
                }
                // The single StopResponse is wrapped in a list for the adapter, which also
                // receives the application and the root view.
                adapter = new BillDialogAdapter(getActivity(), stopResponses, shareGApplication, root);
                listView.setAdapter(adapter);
            }
        }

        if (stopResponse == null) {
            throw new IllegalStateException("Stop Response Not");
        }
        // An existing rating clears showBill even if the "from" key set it above, so back press
        // works again.
        if(stopResponse.getRating()!=null) {
            showBill=false;
        }

        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });


        // Tapping the header hides the soft keyboard.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserInterface.hideKeyboard(getActivity(),v);
            }
        });
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Keeps a newer instance's static references from being cleared by an older one.
        if (billDialog == this) {
            billDialog = null;
            dismiss = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters only this dialog's own callback.
        if (shareGApplication != null && shareGApplication.getOnSubmitRating() == onSubmitRating)
            shareGApplication.setOnSubmitRating(null);
    }


}
