/*
 * Collects a promo code in a dialog and sends it as a JSON body {"code": ...} to the promo/v2/add
 * path through NetworkTask. The outcome goes to the target fragment through its onActivityResult,
 * with request code 1, result code 1 and an Intent extra named "array". That extra holds a
 * PromoResponse array, a single PromoResponse, or a PromoResponse carrying only the server's error
 * message, so the receiver has to check its type. A progress dialog covers the request from the
 * Add tap until the callback runs, and getTargetFragment must return non-null by then because its
 * result is used without a check.
 */
package co.quadano.sdk.ui.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.c.ac;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import co.quadano.sdk.R;
import co.quadano.sdk.network.CallBackListener;
import co.quadano.sdk.network.NetworkTask;
import co.quadano.sdk.pojo.PromoResponse;
import co.quadano.sdk.utils.GsonUtils;
import co.quadano.sdk.utils.ServerError;
import co.quadano.sdk.utils.UserInterface;

import com.d.a.u;
import com.d.a.z;

import org.json.JSONException;
import org.json.JSONObject;

public class PromoDialog extends ac {
    EditText edtPromo;
    Button btnAdd, btnCancel;
    /**
     * Recreated on each Add tap; the callback dismisses whichever instance the field holds when
     * the response arrives.
     */
    ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // style 1: dialog without title
        setStyle(1, 0);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view local is read inside the Add listener for hideKeyboard, so it must stay
        // effectively final.
        View view = inflater.inflate(R.layout.fragment_promo_dialog, container, false);
        edtPromo = (EditText) view.findViewById(R.id.edtPromo);
        btnAdd = (Button) view.findViewById(R.id.btnAdd);
        btnCancel = (Button) view.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserInterface.hideKeyboard(getActivity(), view);
                // Only empty text is rejected, and nothing is trimmed, so a code made of spaces is
                // sent as is. For empty input, only the field error is set and no request is made.
                if (edtPromo.getText().toString().length() == 0) {
                    edtPromo.setError("Promo code");
                } else {

                    // Shown before the request starts and dismissed first thing in the callback,
                    // so it closes for every outcome, including the case where response and error
                    // are both null.
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setMessage("Connecting...");
                    progressDialog.show();
                    JSONObject obj = new JSONObject();
                    try {
                        // If put ever threw, obj would stay empty and the body sent would be {}.
                        obj.put("code", edtPromo.getText().toString());

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // For input ABC10, obj.toString() gives the body text {"code":"ABC10"}.
                    z body = z.create(u.a("application/json; charset=utf-8"), obj.toString());

                    NetworkTask networkTask = new NetworkTask(getActivity(), body, false, 2);

                    networkTask.setCallbackListener(new CallBackListener() {
                        @Override
                        public void callback(String response, ServerError error) {
                            progressDialog.dismiss();
                            Log.d("CallBackResponse", response + " error:" + error);
                            // A response is parsed first as an array. A JsonSyntaxException, for
                            // example when the server returns a single object, falls back to
                            // parsing one PromoResponse. If both parses fail, nothing is sent to
                            // the target, but the dialog still closes below.
                            if (response != null) {
                                try {
                                    PromoResponse[] promoResponse;
                                    promoResponse = GsonUtils.getInstance().fromJson(response, PromoResponse[].class);
                                    Intent intent = new Intent();
                                    intent.putExtra("array", promoResponse);
                                    getTargetFragment().onActivityResult(1, 1, intent);
                                } catch (com.google.gson.JsonSyntaxException e) {
                                    e.printStackTrace();
                                    try {
                                        PromoResponse promoResponse;
                                        promoResponse = GsonUtils.getInstance().fromJson(response, PromoResponse.class);
                                        Intent intent = new Intent();
                                        intent.putExtra("array", promoResponse);
                                        getTargetFragment().onActivityResult(1, 1, intent);
                                    } catch (com.google.gson.JsonSyntaxException e2) {
                                        e2.printStackTrace();
                                    }
                                }
                                dismiss();
                            } else if (error != null) {
                                Log.d("CallBackResponse", " error:" + error.getResponseMessage());
                                PromoResponse promoResponse = new PromoResponse();
                                promoResponse.setMessage(error.getResponseMessage());
                                Intent intent = new Intent();
                                intent.putExtra("array", promoResponse);
                                getTargetFragment().onActivityResult(1, 1, intent);
                                dismiss();
                            }

                        }
                    });
                    // execute starts the request; the callback runs later, after this click
                    // handler has returned.
                    networkTask.execute("promo/v2/add");
                }
            }
        });


        // Focus goes to the code field as soon as the view is built.
        edtPromo.requestFocus();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applies only when a dialog exists. Its window takes the full display width, for example
        // 1080 on a 1080x1920 display, and its height wraps the content.
        if (getDialog() != null) {
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height = size.y;
            getDialog().getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

}
