/*
 * Builds the SDK's account onboarding screens as static nested classes of Singleton, plus static
 * factories that attach the argument bundles those screens read. Each screen inflates an English
 * or Chinese layout chosen by Constants.isChines. handleDeviceResponse is the hub: it parses a
 * device response, stores the token, phone number and VPN gateway in default preferences, and
 * picks the next screen from the device status and registration flags. On success the password
 * screens send the master password through NetworkTask and store it under "pass", which
 * installCertificate later reads with "phone" to build a strongSwan IKEv2-EAP profile. Shared
 * state lives in the static context and networkTask fields and in Singleton.addpaymentHeaderflag;
 * every screen's onCreateView sets context, and displayFirebaseRegId needs it set before it runs.
 */
package co.quadano.sdk.ui.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.annotation.aa;
import android.support.v4.c.ad;
import android.support.v4.c.ae;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import co.quadano.sdk.InAppPurchase.util.Purchase;
import co.quadano.sdk.InAppPurchase.util.Security;
import co.quadano.sdk.R;
import co.quadano.sdk.ShareGApplication;
import co.quadano.sdk.StripeSDK;
import co.quadano.sdk.network.CallBackListener;
import co.quadano.sdk.network.CertificateDownloadTask;
import co.quadano.sdk.network.FileDownloadListener;
import co.quadano.sdk.network.NetworkTask;
import co.quadano.sdk.pojo.DeviceResponse;
import co.quadano.sdk.utils.Constants;
import co.quadano.sdk.utils.GsonUtils;
import co.quadano.sdk.utils.MonthYearPicker;
import co.quadano.sdk.utils.ServerError;
import co.quadano.sdk.utils.UserInterface;

import com.b.a.a.n;
import com.d.a.p;
import com.d.a.z;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;
import org.strongswan.android.data.VpnType;
import org.strongswan.android.logic.TrustedCertificateManager;
import org.strongswan.android.security.LocalCertificateStore;

/**
 * Holds no instance state. The static fields below are written by the nested screens and read by
 * the static helpers at the end of the class, so all screens share one context and one register
 * task reference.
 */
public class Registration
{
    /**
     * Every nested screen's onCreateView overwrites this with the application context.
     * displayFirebaseRegId and its callback read it, so at least one screen must have created its
     * view before that helper is called.
     */
    public static Context context;
    /**
     * Written only by the two register() methods, each call replacing the previous request; the
     * other flows keep their NetworkTask in a local variable.
     */
    public static NetworkTask networkTask;
    private final String TAG = "ShareG Data Registration";

    /**
     * Groups the screen classes and the one flag they share; the static factories of Registration
     * create instances of these classes.
     */
    public static class Singleton
    {
        /**
         * When true, the add-payment screen shows a back arrow, hides skip and the create-account
         * text, and after a card is added takes the getFragmentManager().e() path. When false, it
         * hides the back arrow and toolbar and hands InstallVPN to the main container instead.
         * Both register flows set it back to false on success.
         */
        public static boolean addpaymentHeaderflag = false; // differs the add payment flow

        /**
         * Screen where the user types a new master password twice. A valid pair is sent to
         * device/register and saved as "pass", and the screen then hands InstallVPN to the main
         * container.
         */
        public static final class registerCreateNewPassword extends ad
        {
            private final String TAG = "ShareG New Password";
            private EditText edit_new_password;
            private EditText edit_confirm_password;
            private Button button_submit;

            @aa
            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
            {
                View v;
                // Both language layouts must define editText_password, editText_confirm and
                // button_submit, because the lookups below run against whichever one was inflated.
                if (Constants.isChines)
                {
                    v = inflater.inflate(R.layout.chinese_create_new_password, container, false);
                }
                else
                {
                    v = inflater.inflate(R.layout.create_new_password, container, false);
                }
                // The application context, not the activity, goes into the static field, so the
                // static reference does not keep this screen's activity alive.
                context = getActivity().getApplicationContext();
                edit_new_password = (EditText) v.findViewById(R.id.editText_password);
                edit_confirm_password = (EditText) v.findViewById(R.id.editText_confirm);
                button_submit = (Button) v.findViewById(R.id.button_submit);
                button_submit.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Validation runs first. When it fails, the keyboard stays open, the
                        // offending field shows its error, and no request is sent.
                        if (validFields())
                        {
                            UserInterface.hideKeyboard(getActivity(), v);
                            register();
                        }
                    }
                });
                // Tapping anywhere on the root view outside the inputs closes the soft keyboard.
                v.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        UserInterface.hideKeyboard(getActivity(), v);
                    }
                });
                return v;
            }

            /**
             * Sends only the confirm field as masterPassword. validFields has already required
             * both fields to match, so either field would carry the same text.
             */
            private void register()
            {
                z body = new p()
                        .a("masterPassword", edit_confirm_password.getText().toString())
                        .a();
                // Kept in the static field, so a later register call from either register screen
                // replaces this reference.
                networkTask = new NetworkTask(getActivity(), body, true, 2);
                networkTask.setCallbackListener(new CallBackListener()
                {

                    @Override
                    public void callback(String response, final ServerError error)
                    {
                        // The callback can arrive after the screen has left its activity.
                        // Returning here avoids the preference and application lookups below,
                        // which all go through getActivity().
                        if (getActivity() == null)
                        {
                            return;
                        }
                        // Success needs both a response body and no error; every other combination
                        // falls into the retry branch, which reads from error.
                        if (response != null && error == null)
                        {
                            // installCertificate later reads this "pass" value as the VPN profile
                            // password, paired with the "phone" value stored by
                            // handleDeviceResponse.
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                            editor.putString("pass", edit_confirm_password.getText().toString());
                            editor.apply();
                            getFragmentManager().a(null, 1);
                            // Resetting the flag here means an add-payment screen opened later
                            // uses the first-run layout, with skip visible and the back arrow
                            // hidden.
                            Singleton.addpaymentHeaderflag = false;
                            ((ShareGApplication) getActivity().getApplication()).getChildFragmentManager().a().b
                                    (R.id.shareg_main_container, InstallVPN.getInstallVPN()).h();

                        }
                        else
                        {
                            // The retry action is decided when the user taps it. A 401 response
                            // code sends the user to Splash.getInstance(2); any other code repeats
                            // register() with whatever the fields hold at that moment.
                            UserInterface.showSnack(error.getResponseMessage(), true, getView(), Constants.isChines ? "重试" : "RETRY", new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    if (error.getResponseCode() == 401)
                                    {
                                        ((ShareGApplication) getActivity().getApplication()).getChildFragmentManager().a().b
                                                (R.id.shareg_main_container, Splash.getInstance(2)).h();
                                    }
                                    else
                                    {
                                        register();
                                    }
                                }
                            });
                        }
                    }
                });
                networkTask.execute("device/register");
            }

            /**
             * Checks run in a fixed order and stop at the first failure, so only one field shows
             * an error at a time: empty new password, then empty confirmation, then a mismatch.
             * For example, "abc" and "abd" pass both emptiness checks and fail on the comparison,
             * which puts the mismatch error on the confirm field.
             */
            private boolean validFields()
            {
                if (edit_new_password.getText().length() == 0)
                {
                    edit_new_password.setError(getResources().getString(R.string.password));
                    edit_new_password.requestFocus();
                }
                else if (edit_confirm_password.getText().length() == 0)
                {
                    edit_confirm_password.setError(getResources().getString(R.string.confirm_password));
                    edit_confirm_password.requestFocus();
                }
                else if (!edit_new_password.getText().toString().equals(edit_confirm_password.getText().toString()))
                {
                    edit_confirm_password.setError(getResources().getString(R.string.password_do_not_match));
                    edit_confirm_password.requestFocus();
                }
                else
                {
                    return true;
                }
                return false;
            }

            @Override
            public void onCreate(Bundle savedInstanceState)
            {
                super.onCreate(savedInstanceState);
            }

            /**
             * Dismissing the snack on pause keeps its retry action from being tapped once the
             * screen is no longer in front.
             */
            @Override
            public void onPause()
            {
                super.onPause();
                UserInterface.dismissSnack();
            }
        }

        /**
         * Card entry screen with two save paths. One is a Stripe path that validates the card,
         * tokenizes it and posts the token to me/cards. The other is an in-app billing path that
         * talks to the service bound in onCreate. Expiry is entered only through a month-year
         * picker, and the four inputs drive the save button's look.
         */
        public static final class registerAddPayment extends ad
        {
            private final String TAG = "ShareG Add Payment";
            /**
             * Two-digit month string such as "03", paired with expYear, a four-digit year string
             * such as "2027". Both are null until the picker or validFields fills them, and
             * validFields sets them back to null when the card rejects the month or year.
             */
            public String expMonth;
            public EditText edit_card;
            public EditText edit_expiry;
            public EditText edit_cvv;
            public EditText edit_zip;
            /**
             * Last Card built from the inputs. Both validFields and updateSaveButton overwrite it,
             * and the Stripe save handler reads it.
             */
            public Card card;
            /**
             * Held in a field so the Stripe error callback and addCard's network callback can
             * close the dialog opened by the save handler.
             */
            public ProgressDialog progress;
            public StripeSDK stripe;
            private TextView tvCreateAccount;
            public Button save;
            public Button skip;
            public Toolbar toolbar;
            private ImageView ivBack;

            private MonthYearPicker myp;
            private String expYear;
            public DatePickerDialog datePicker;
            /**
             * Null until mServiceConn reports a connection, and null again after a disconnect; the
             * billing calls in the save task use it directly.
             */
            com.a.a.a.a_2 mService;

            /**
             * Passed to bindService in onCreate. The connected callback converts the binder into
             * the interface stored in mService, and the disconnected callback clears it.
             */
            ServiceConnection mServiceConn = new ServiceConnection()
            {
                public void onServiceDisconnected(ComponentName name)
                {
                    mService = null;
                }

                public void onServiceConnected(ComponentName name,
                                               IBinder service)
                {
                    mService = com.a.a.a.a_2.a_3.a(service);

                }
            };

            DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener()
            {
                @Override
                public void onDateSet(DatePicker datePicker, int i, int i1, int i2)
                {
                    expYear = String.valueOf(i);
                    expMonth = i1 + 1 > 9 ? "" + (i1 + 1) : "0" + (i1 + 1);
                    String expDate = "" + i2;
                    edit_expiry.setText(expMonth + "/" + expYear.substring(2, expYear.length()));

                }
            };

            @aa
            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
            {

                View v;
                if (Constants.isChines)
                {
                    v = inflater.inflate(R.layout.chinese_add_payment, container, false);
                }
                else
                {
                    v = inflater.inflate(R.layout.add_payment, container, false);
                }
                context = getActivity().getApplicationContext();
                edit_card = (EditText) v.findViewById(R.id.editText_credit_card_no);
                edit_expiry = (EditText) v.findViewById(R.id.editText_card_expiry_date);
                edit_cvv = (EditText) v.findViewById(R.id.editText_card_cvv);
                edit_zip = (EditText) v.findViewById(R.id.editText_zip);
                save = (Button) v.findViewById(R.id.button_save);
                skip = (Button) v.findViewById(R.id.button_skip);
                ivBack = (ImageView) v.findViewById(R.id.iv_back);
                tvCreateAccount = (TextView) v.findViewById(R.id.tv_create_acc);
                toolbar = (Toolbar) v.findViewById(R.id.toolbar_top);

                // With no key listener and the TYPE_NULL input type, the expiry field cannot be
                // typed into. Its text only ever comes from the picker dialog or the setText calls
                // in this class.
                edit_expiry.setKeyListener(null);
                edit_expiry.setInputType(InputType.TYPE_NULL);
                // Clearing all four inputs on every view creation means a recreated view starts
                // empty rather than showing earlier card data.
                edit_card.setText("");
                edit_expiry.setText("");
                edit_cvv.setText("");
                edit_zip.setText("");
                // The same green tint is applied to the background of each of the four inputs; the
                // password screens use white or off-white instead.
                edit_card.getBackground().setColorFilter(getResources().getColor(R.color.green), PorterDuff.Mode.SRC_ATOP);
                edit_expiry.getBackground().setColorFilter(getResources().getColor(R.color.green), PorterDuff.Mode.SRC_ATOP);
                edit_cvv.getBackground().setColorFilter(getResources().getColor(R.color.green), PorterDuff.Mode.SRC_ATOP);
                edit_zip.getBackground().setColorFilter(getResources().getColor(R.color.green), PorterDuff.Mode.SRC_ATOP);

                // The layout variant depends on the shared flag, which must be set before this
                // screen's view is created to take effect.
                if (addpaymentHeaderflag)
                {
                    ivBack.setVisibility(View.VISIBLE);
                    tvCreateAccount.setVisibility(View.INVISIBLE);
                    skip.setVisibility(View.GONE);
                }
                else
                {
                    ivBack.setVisibility(View.GONE);
                    tvCreateAccount.setVisibility(View.VISIBLE);
                    toolbar.setVisibility(View.GONE);
                }
                stripe = new StripeSDK(getActivity());
                v.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        UserInterface.hideKeyboard(getActivity(), v);
                    }
                });

                // Not focusable but clickable, so a tap goes straight to the click listener that
                // opens the picker instead of placing a cursor.
                edit_expiry.setFocusable(false);
                edit_expiry.setClickable(true);
                edit_expiry.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        UserInterface.hideKeyboard(getActivity(), v);
                        // Both values are cleared before the dialog opens. If the user leaves
                        // without confirming, they stay null, and validFields then rebuilds them
                        // from the text still in the field.
                        expMonth = null;
                        expYear = null;
                        Calendar c = Calendar.getInstance();
                        myp = new MonthYearPicker(getActivity());
                        // The picker starts at the current month and year. Calendar.MONTH is
                        // zero-based, which is why the confirm handler adds one to the selected
                        // month.
                        myp.build(c.get(Calendar.MONTH), c.get(Calendar.YEAR), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                try
                                {
                                    // Worked example: selecting the third month of 2027 gives
                                    // index 2, which "00" formats as "03". The year "2027" is cut
                                    // to "27", so the field shows "03/27" while expYear keeps the
                                    // full "2027" that Card needs.
                                    String year = "" + myp.getSelectedYear();
                                    String month = new DecimalFormat("00").format((myp.getSelectedMonth() + 1));
                                    edit_expiry.setText(month + "/" + year.substring(2, year.length()));
                                    expYear = year;
                                    expMonth = month;
                                }
                                catch (Exception e)
                                {
                                    // an invalid selection leaves the expiry unchanged
                                }
                            }
                        }, null);
                        myp.show();
                    }
                });
                // Stripe path: validFields builds card, a progress dialog opens, and
                // StripeSDK.addCard reports either a token or an error. A token goes to
                // addCard(token), which posts it to the server; an error closes the dialog and
                // shows a toast.
                save.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View v)
                    {
                        if (validFields())
                        {
                            UserInterface.hideKeyboard(getActivity(), v);
                            if (card == null)
                            {
                                Toast.makeText(getActivity(), "Invalid Card", Toast.LENGTH_LONG).show();
                                return;
                            }

                            // The dialog stays open across both network steps, the Stripe call and
                            // the me/cards post, and is closed in whichever callback ends the
                            // flow.
                            progress = ProgressDialog.show(getActivity(), "", "Adding card...");
                            StripeSDK mStripe = new StripeSDK(getActivity());
                            mStripe.addCard(card,
                                    new TokenCallback()
                                    {
                                        public void onSuccess(Token token)
                                        {
                                            com.b.a.a.b_2.c().a(new n("Credit Card added successfully"));
                                            // Send token to the server
                                            addCard(token);
                                        }

                                        // An error from the card call only closes the dialog and
                                        // shows a toast. The toast is skipped when the screen is
                                        // no longer attached, because getActivity() is then null.
                                        public void onError(Exception error)
                                        {
                                            Log.d("StripError", error + " d");
                                            if (progress != null)
                                            {
                                                progress.dismiss();
                                            }
                                            if (getActivity() != null)
                                            {
                                                Toast.makeText(getActivity(), "Sorry couldn't add card now", Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                        }
                    }
                });

                // Leaving by the back arrow clears the card inputs first, so no card data stays in
                // the text fields.
                ivBack.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        edit_card.setText("");
                        edit_expiry.setText("");
                        edit_cvv.setText("");
                        edit_zip.setText("");
                        UserInterface.hideKeyboard(getActivity(), v);
                        getFragmentManager().e();
                    }
                });

                // Skipping payment clears the inputs and hands InstallVPN to the main container,
                // the same destination a successful first-run card add reaches.
                skip.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        com.b.a.a.b_2.c().a(new n("Skip payment"));
                        edit_card.setText("");
                        edit_expiry.setText("");
                        edit_cvv.setText("");
                        edit_zip.setText("");
                        UserInterface.hideKeyboard(getActivity(), v);
                        ((ShareGApplication) getActivity().getApplication()).getChildFragmentManager().a().b
                                (R.id.shareg_main_container, InstallVPN.getInstallVPN()).h();
                    }
                });

                // Each of the four watchers calls updateSaveButton after every edit, so the save
                // button's background follows the validity of all inputs, not just the edited one.
                edit_card.addTextChangedListener(new TextWatcher()
                {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after)
                    {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {

                    }

                    @Override
                    public void afterTextChanged(Editable editable)
                    {
                        updateSaveButton();
                    }
                });

                edit_expiry.addTextChangedListener(new TextWatcher()
                {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after)
                    {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {

                    }

                    @Override
                    public void afterTextChanged(Editable editable)
                    {
                        updateSaveButton();
                    }
                });

                edit_cvv.addTextChangedListener(new TextWatcher()
                {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after)
                    {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {

                    }

                    @Override
                    public void afterTextChanged(Editable editable)
                    {
                        updateSaveButton();
                    }
                });

                edit_zip.addTextChangedListener(new TextWatcher()
                {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after)
                    {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {

                    }

                    @Override
                    public void afterTextChanged(Editable editable)
                    {
                        updateSaveButton();
                    }
                });

                // Billing path: the service calls are binder calls, so they run inside an
                // AsyncTask off the main thread. The task returns a "status price" string that
                // onPostExecute only logs.
                save.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        android.util.Log.d("PurchasedItem", "inApppurchse");
                        new AsyncTask<String, String, String>()
                        {
                            @Override
                            protected String doInBackground(String... params)
                            {
                                // Both start empty and are overwritten in turn by each owned sku,
                                // then by the details response code, then by each product id and
                                // price. The returned string therefore holds the last values
                                // reached before the task ended or an exception stopped it.
                                String status = "", price = "";
                                try
                                {
                                    // The details request lists exactly one product id under
                                    // "ITEM_ID_LIST".
                                    ArrayList<String> skuList = new ArrayList<>();
                                    skuList.add("592c0fb618a1b6aaa65dbfe5");

                                    Bundle skuDetails = new Bundle();
                                    skuDetails.putStringArrayList("ITEM_ID_LIST", skuList);

                                    // These two calls, for "inapp" and "subs" with API version 3,
                                    // only feed the log; their results do not affect the flow.
                                    Log.d("BillingResponseType", mService.a(3, getActivity().getPackageName(), "inapp") + " df");
                                    Log.d("BillingResponseTypesub", mService.a(3, getActivity().getPackageName(), "subs") + " df");

                                    // items the user already owns
                                    Bundle ownedItems = mService.a(3, getActivity().getPackageName(), "inapp", (String) null);
                                    // Normalized through getResponseCodeFromBundle, so a missing
                                    // code counts as 0 and a Long code is narrowed to int.
                                    int response = getResponseCodeFromBundle(ownedItems);
                                    android.util.Log.d("BillingResponseItem", response + " df");
                                    if (response == 0)
                                    {
                                        // The three lists are read only when all three keys are
                                        // present. If any key is missing, the code prints a
                                        // message and moves on to the details query.
                                        if (!ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST") ||
                                                !ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST") ||
                                                !ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST"))
                                        {
                                            System.out.println("Bundle returned from getPurchases() doesn't contain required fields.");
                                        }
                                        else
                                        {
                                            ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                                            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                                            ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                                            android.util.Log.d("BillingResponseSizes", ownedSkus.size() + " f " + purchaseDataList.size() + " " + signatureList.size());
                                            // The three lists are parallel: index i of each
                                            // describes the same purchase. The loop is bounded by
                                            // the data list alone.
                                            for (int i = 0; i < purchaseDataList.size(); ++i)
                                            {
                                                String purchaseData = purchaseDataList.get(i);
                                                String signature = signatureList.get(i);
                                                String sku = status = ownedSkus.get(i);
                                                boolean verified = false;
                                                // Each purchase is checked with
                                                // Security.verifyPurchase against the key literal.
                                                // Only a verified purchase is wrapped in Purchase,
                                                // and then only to read its token, which is printed
                                                // when empty.
                                                verified = Security.verifyPurchase("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAt2YOLmTse9P4IXBZ+072M09i4zbfoqEB9lEBA8ECm4J3s/rApTYwI8rsEuCM8raJoo3oowd9WQlZczHwhk0qutuisAcQ5TQMxk66JZsx9YnYjcppWx7vWeuy6DvgUHRJsXcyqZk/qkZLO4caTm/GbkBu++U14LIckAWM5cBqS/fgMSYMYQ+oyFXDyeEMPI0MGBVo/Ey+VvWIgsGPiyFabuklCisRpLXCu6lHZd7jYocXjDBDLg+2C6iscVtJUVT0ZSv0MYaUVF4/4v6LhIQzWX72U+JWZ7xND7/xX4/7qmwUYYJl0hF/5fQMJpkfqJlTWyLiGgMf2x4B2arxXmgu+QIDAQAB", purchaseData, signature);

                                                if (verified)
                                                {
                                                    System.out.println("Sku is owned: " + sku);
                                                    Purchase p = new Purchase("inapp", purchaseData, signature);
                                                    String token = p.getToken();
                                                    if (TextUtils.isEmpty(token))
                                                    {
                                                        System.out.println("BUG: empty/null token!");
                                                        System.out.println("Purchase data: " + purchaseData);
                                                    }


                                                }
                                                else
                                                {
                                                    System.out.println("Purchase signature verification **FAILED**. Not adding item.");
                                                    System.out.println("   Purchase data: " + purchaseData);
                                                    System.out.println("   Signature: " + signature);
                                                }
                                            }

                                            String continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
                                            System.out.println("Continuation token: " + continuationToken);
                                        }

                                    }
                                    // Unlike the owned-items bundle, this response code is read
                                    // with Bundle.getInt, which also yields 0 when the key is
                                    // absent; its value becomes the status part of the result.
                                    Bundle skuDetails1 = mService.a(3, getActivity().getPackageName(), "inapp", skuDetails);
                                    int response2 = skuDetails1.getInt("RESPONSE_CODE");
                                    status = "" + response2;
                                    if (response2 == 0)
                                    {
                                        ArrayList<String> responseList = skuDetails1.getStringArrayList("DETAILS_LIST");

                                        // Each details entry is a JSON string. Its productId and
                                        // price are read, a buy intent is requested for that
                                        // product, and the activity launches the returned
                                        // PendingIntent with request code 1001. The outcome
                                        // therefore arrives in the activity's onActivityResult,
                                        // not in this screen.
                                        for (String thisResponse : responseList)
                                        {
                                            JSONObject object = new JSONObject(thisResponse);
                                            String sku = status = object.getString("productId");
                                            String priceValue = price = object.getString("price");
                                            Log.d("PurchasedItem", sku + " price" + priceValue);
                                            String developerPayload = "YOUR_DEVELOPER_PAYLOAD";
                                            Bundle buyIntentBundle = mService.a(3, getActivity().getPackageName(), sku, "inapp", developerPayload);
                                            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                                            getActivity()
                                                    .startIntentSenderForResult(pendingIntent.getIntentSender(),
                                                            1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                                                            Integer.valueOf(0));
                                        }
                                    }
                                }
                                catch (RemoteException | JSONException | IntentSender.SendIntentException e)
                                {
                                    // A remote, JSON or intent-sender failure is printed, and the
                                    // task still returns whatever status and price were set before
                                    // it.
                                    e.printStackTrace();
                                }
                                return status + " " + price;
                            }

                            // Only logs the combined string; this task does not change the
                            // screen's views.
                            @Override
                            protected void onPostExecute(String s)
                            {
                                super.onPostExecute(s);
                                Log.d("PurchasedItem", s + " d");
                            }
                        }.

                                execute();
                    }

                });
                return v;
            }

            /**
             * Maps the bundle's "RESPONSE_CODE" to an int. A missing value becomes 0, an Integer
             * is used as is, a Long is narrowed, and any other type throws a RuntimeException.
             * Example: Long 7L gives 7, while a Long above Integer.MAX_VALUE keeps only its low 32
             * bits.
             */
            int getResponseCodeFromBundle(Bundle bundle) {
                Object responseCode = (Object)bundle.get("RESPONSE_CODE");
                int response = 0;

                if (responseCode == null) {
                    System.out.println("Bundle with null response code, assuming OK (known issue)");
                    response = 0;
                } else if (responseCode instanceof Integer) {
                    response = (int)responseCode;
                } else if (responseCode instanceof Long) {
                    response = (int)(long)responseCode;
                } else  {
                    System.out.println("Unexpected type for bundle response code.");
                    System.out.println(responseCode.getClass().getName());
                    throw new RuntimeException("Unexpected type for bundle response code: " +
                            responseCode.getClass().getName());
                }

                return response;
            }



            /**
             * Picker values take priority. Only when both are null and the field has text is
             * "MM/YY" split back apart: "03/27" yields month "03" and year "2027" after the "20"
             * prefix. A split that does not give exactly two parts sets an error but does not stop
             * the checks below.
             */
            private boolean validFields()
            {
                if (expMonth == null && expYear == null && edit_expiry.getText().length() != 0)
                {
                    String expiryDate[] = edit_expiry.getText().toString().split("/");
                    if (expiryDate != null && expiryDate.length == 2)
                    {
                        expMonth = expiryDate[0];
                        expYear = expiryDate[1];
                        expYear = "20" + expYear;
                    }
                    else
                    {
                        edit_expiry.setError(getResources().getString(R.string.invalid_expiry_date));
                    }

                }
                // Empty checks run card number, expiry, CVV, then ZIP, stopping at the first
                // failure. The expiry error gets no focus request because that field is not
                // focusable.
                if (edit_card.getText().length() == 0)
                {
                    edit_card.setError(getResources().getString(R.string.credit_card_number));
                    edit_card.requestFocus();
                }
                else if (edit_expiry.getText().length() == 0)
                {
                    edit_expiry.setError(getResources().getString(R.string.expiry_date));
                }
                else if (edit_cvv.getText().length() == 0)
                {
                    edit_cvv.setError("CVV");
                    edit_cvv.requestFocus();
                }
                else if (edit_zip.getText().length() == 0 || edit_zip.getText().length() < 5)
                {
                    edit_zip.setError("ZIP");
                    edit_zip.requestFocus();
                }
                else
                {
                    // The Card is built only after all fields are non-empty. Integer.valueOf turns
                    // "03" into 3 and "2027" into 2027.
                    card = new Card(edit_card.getText().toString(),
                                    Integer.valueOf(expMonth),
                                    Integer.valueOf(expYear),
                                    edit_cvv.getText().toString());
                    // Validators run number, month, year, CVC, then the whole card, stopping at
                    // the first failure. A rejected month or year also clears expMonth and
                    // expYear, so the next call rebuilds them from the field text.
                    if (!card.validateNumber())
                    {
                        edit_card.setError(getResources().getString(R.string.invalid_number));
                        edit_card.requestFocus();
                    }
                    else if (!card.validateExpMonth())
                    {
                        edit_expiry.setError(getResources().getString(R.string.invalid_expiry_month));
                        expYear = null;
                        expMonth = null;
                    }
                    else if (!card.validateExpYear())
                    {
                        edit_expiry.setError(getResources().getString(R.string.invalid_expiry_year));
                        expYear = null;
                        expMonth = null;
                    }
                    else if (!card.validateCVC())
                    {
                        edit_cvv.setError(getResources().getString(R.string.invalid_cvv));
                        edit_cvv.requestFocus();
                    }
                    else if (!card.validateCard())
                    {
                        Toast.makeText(getActivity(), getResources().getString(R.string.invalid_card), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // On success, focus moves to ZIP and the built card stays in the card
                        // field for the save handler.
                        edit_zip.requestFocus();
                        return true;
                    }
                }
                return false;
            }

            /**
             * The save button turns green only when card, expiry and CVV have text, ZIP has five
             * or more characters, and all five Card validators pass; otherwise it is grey. Any
             * exception, such as parsing a null expMonth, is printed and leaves the background as
             * it was.
             */
            private void updateSaveButton()
            {
                try
                {
                    if (edit_card.getText().length() > 0 && edit_expiry.getText().length() > 0 && edit_cvv.getText().length() > 0
                        && edit_zip.getText().length() > 4)
                    {
                        // Builds a Card on every qualifying edit and stores it in the card field,
                        // replacing any card built by validFields.
                        card = new Card(edit_card.getText().toString(),
                                        Integer.valueOf(expMonth),
                                        Integer.valueOf(expYear),
                                        edit_cvv.getText().toString());
                        if (card.validateNumber() && card.validateExpMonth() && card.validateExpYear() && card.validateCVC() &&
                                card.validateCard())
                        {
                            save.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.button_green_selector));
                        }
                        else
                        {
                            save.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.button_grey_selector));
                        }
                    }
                    else
                    {
                        save.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.button_grey_selector));
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            /**
             * Posts the Stripe token id as "stripeCardToken" to me/cards. The token stays captured
             * in the retry action, so a retry resends the same token rather than requesting a new
             * one.
             */
            private void addCard(Token token)
            {
                z body = new p()
                        .a("stripeCardToken", token.getId())
                        .a();
                NetworkTask task = new NetworkTask(getActivity(), body, false, 2);
                task.setCallbackListener(new CallBackListener()
                {
                    @Override
                    public void callback(String response, final ServerError errror)
                    {
                        // Both the raw response and any error message are logged before branching.
                        Log.d("ResponseCard", response + " d " + errror);
                        if (errror != null)
                        {
                            Log.d("ResponseCard", " d " + errror.getResponseMessage());
                        }
                        // A response without "isAdded" closes the dialog and does nothing else,
                        // and "isAdded" false shows a failure toast. "isAdded" true clears the
                        // inputs and routes by addpaymentHeaderflag, but only while the screen is
                        // still attached to an activity.
                        if (response != null && errror == null)
                        {

                            if (progress != null)
                            {
                                progress.cancel();
                            }

                            try
                            {
                                JSONObject object = new JSONObject(response);
                                Log.d("StripError", object + " sd");
                                if (object != null && object.has("isAdded"))
                                {
                                    if (object.getBoolean("isAdded"))
                                    {
                                        if (getActivity() != null)
                                        {
                                            Toast.makeText(getActivity(), "Card Added", Toast.LENGTH_LONG).show();
                                            edit_card.setText("");
                                            edit_expiry.setText("");
                                            edit_cvv.setText("");
                                            edit_zip.setText("");
                                            // The flag chooses where a successful add leads: true
                                            // takes the getFragmentManager().e() call, false hands
                                            // InstallVPN to the main container like the skip
                                            // button.
                                            if (addpaymentHeaderflag)
                                            {
                                                getFragmentManager().e();
                                            }
                                            else
                                            {
                                                ((ShareGApplication) getActivity().getApplication()).getChildFragmentManager
                                                        ().a().b
                                                        (R.id.shareg_main_container, InstallVPN.getInstallVPN()).h();
                                            }
                                        }
                                    }
                                    else
                                    {
                                        Toast.makeText(getActivity(), "Sorry couldn't add card now", Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }

                        }
                        else
                        {
                            // Any failure closes the dialog and offers a retry snack. Unlike the
                            // register screens there is no 401 branch, so the retry always calls
                            // addCard again.
                            Log.d("StripError", errror.getResponseMessage() + " d");
                            if (progress != null)
                            {
                                progress.cancel();
                            }
                            UserInterface.showSnack(errror.getResponseMessage(), true, getView(), Constants.isChines ? "重试" : "RETRY", new View
                                    .OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    addCard(token);
                                }
                            });
                        }
                    }
                });
                task.execute("me/cards");
            }

            /**
             * Binds the in-app billing service with an explicit package, com.android.vending. The
             * binding completes asynchronously, so mService stays null until mServiceConn's
             * connected callback runs.
             */
            @Override
            public void onCreate(Bundle savedInstanceState)
            {
                super.onCreate(savedInstanceState);
                Intent serviceIntent =
                        new Intent("com.android.vending.billing.InAppBillingService.BIND");
                serviceIntent.setPackage("com.android.vending");
                getActivity().bindService(serviceIntent, mServiceConn, android.content.Context.BIND_AUTO_CREATE);


            }


            @Override
            public void onPause()
            {
                super.onPause();
                UserInterface.dismissSnack();
            }
            /**
             * Unbinding happens only while mService is set; the connected callback sets it and the
             * disconnected callback clears it.
             */
            @Override
            public void onDestroy()
            {
                super.onDestroy();
                if (mService != null)
                {
                    getActivity().unbindService(mServiceConn);
                }
            }
        }

        /**
         * Screen that sets a new password after the reset code step. It receives the code as an
         * argument, checks the two password fields and runs verifyCode. It also holds the
         * certificate download and VPN profile install routine, which uses the "phone" and "pass"
         * preferences.
         */
        public static final class forgotPassword extends ad
        {
            private final String TAG = "ShareG Forgot Pass";
            public Button button_submit;

            public EditText edit_password;
            public EditText edit_confirm_password;

            /**
             * Opened in onCreateView and closed in onDestroyView; installCertificate also closes
             * it after inserting the profile.
             */
            public VpnProfileDataSource vpnProfileDataSource;
            public VpnProfile vpnProfile;
            public String userName;
            public String password;
            public int code;

            @aa
            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
            {

                View v;
                if (Constants.isChines)
                {
                    v = inflater.inflate(R.layout.chinese_forgot_password, container, false);
                }
                else
                {
                    v = inflater.inflate(R.layout.forgot_password, container, false);
                }
                context = getActivity().getApplicationContext();
                edit_password = (EditText) v.findViewById(R.id.editText_password);
                edit_confirm_password = (EditText) v.findViewById(R.id.editText_confirm_password);
                edit_password.getBackground().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                edit_confirm_password.getBackground().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                vpnProfileDataSource = new VpnProfileDataSource(getActivity());
                vpnProfileDataSource.open();
                // -1 when the screen was created without arguments; getForgotPassword always
                // supplies one.
                code = getArguments() != null ? getArguments().getInt("code") : -1;
                button_submit = (Button) v.findViewById(R.id.button_next);
                button_submit.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (validFields())
                        {
                            UserInterface.hideKeyboard(getActivity(), v);
                            verifyCode();
                        }
                    }
                });
                v.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        UserInterface.hideKeyboard(getActivity(), v);
                    }
                });
                return v;
            }

            /**
             * Downloads from certificate/android. A non-null stream goes to installCertificate; a
             * null one shows a snack whose retry repeats the download.
             */
            private void downloadCertificate()
            {
                CertificateDownloadTask task = new CertificateDownloadTask(getActivity(), true);
                task.setFileDownloadListener(new FileDownloadListener()
                {
                    @Override
                    public void onSuccess(InputStream inputStream)
                    {
                        if (inputStream != null)
                        {
                            installCertificate(inputStream);
                        }
                        else
                        {
                            UserInterface.showSnack("Certificate download failed", true, getView(),Constants.isChines ? "重试" : "RETRY",new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    downloadCertificate();
                                }
                            });
                        }
                    }
                });
                task.execute("certificate/android");
            }

            /**
             * Reads "phone" and "pass" before touching the keystore, so the profile below uses the
             * values saved by handleDeviceResponse and the password screens.
             */
            private void installCertificate(InputStream inputStream)
            {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                userName = prefs.getString("phone", null);
                password = prefs.getString("pass", null);
                X509Certificate certificate = null;
                try
                {
                    // The certificate is parsed as X.509 and stored under the alias "ShareG" in
                    // the "LocalCertificateStore" keystore type, and then
                    // TrustedCertificateManager is reset. Any failure in these steps is only
                    // printed, so certificate may still be null when the profile steps run.
                    KeyStore keyStore = KeyStore.getInstance("LocalCertificateStore");
                    keyStore.load(null, null);
                    CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                    certificate = (X509Certificate) certificateFactory.generateCertificate(inputStream);
                    keyStore.setCertificateEntry("ShareG", certificate);
                    TrustedCertificateManager.getInstance().reset();
                } catch (KeyStoreException e)
                {
                    e.printStackTrace();
                } catch (CertificateException e)
                {
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e)
                {
                    e.printStackTrace();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }

                if (vpnProfileDataSource != null)
                {
                    // Every stored profile is deleted before the new one is inserted, so after
                    // this block the data source holds a single profile named "ShareG".
                    List<VpnProfile> allVpnProfileList = vpnProfileDataSource.getAllVpnProfiles();
                    if (allVpnProfileList.size() > 0)
                    {
                        for (VpnProfile profile : allVpnProfileList)
                        {
                            vpnProfileDataSource.deleteVpnProfile(profile);
                        }
                    }

                    vpnProfile = new VpnProfile();
                    vpnProfile.setName("ShareG");
                    prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    Log.d("VPN_GATEWAY", prefs.getString("vpn_gateway", ""));
                    // The gateway comes from the "vpn_gateway" preference that
                    // handleDeviceResponse writes. The profile uses IKEv2 with EAP, the stored
                    // phone number as user name and the stored password.
                    vpnProfile.setGateway(prefs.getString("vpn_gateway", ""));
                    vpnProfile.setVpnType(VpnType.IKEV2_EAP);
                    vpnProfile.setUsername(userName);
                    vpnProfile.setPassword(password);
                    // The alias is looked up from the certificate stored above through
                    // LocalCertificateStore, which ties the profile to that certificate.
                    vpnProfile.setCertificateAlias(new LocalCertificateStore().getCertificateAlias(certificate));
                    System.out.println("ALIAS : "+new LocalCertificateStore().getCertificateAlias(certificate));
                    vpnProfileDataSource.insertProfile(vpnProfile);
                    // VpnService.prepare returns an intent when the user still has to grant VPN
                    // consent and null when consent already exists. In the second case
                    // onActivityResult is called directly, so both paths end in the same alert.
                    Intent intent = VpnService.prepare(getActivity());
                    if (intent != null)
                    {
                        startActivityForResult(intent, 0);
                    }
                    else
                    {
                        onActivityResult(0, Activity.RESULT_OK, null);
                    }

                    // Closed here as well as in onDestroyView.
                    vpnProfileDataSource.close();

                    try
                    {
                        TrustedCertificateManager certMgr = TrustedCertificateManager.getInstance().load();
                        Map<String, X509Certificate> systemCAs = certMgr.getCACertificates(
                                TrustedCertificateManager.TrustedCertificateSource.LOCAL);

                        for (Map.Entry<String, X509Certificate> entry : systemCAs.entrySet())
                        {
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                }
            }

            /**
             * Ignores the request and result codes, so the user sees the success alert whether or
             * not consent was granted. Confirming the alert hands Splash.getInstance(2) to the
             * main container.
             */
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data)
            {
                UserInterface.showOKAlert(getActivity(), "Password changed successfully!", false, new DialogInterface
                        .OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        getFragmentManager().a().b(R.id.shareg_main_container, Splash.getInstance(2)).h();
                    }
                });

            }

            /**
             * Two-step request. The first posts an empty body to me/forgot/verify/<code> using the
             * argument code; a JSON reply with "code" replaces the field, and the second request
             * posts masterPassword to me/forgot/verify/<new code>. Example: argument 1234 and
             * reply code 5678 send the second request to .../5678, and any later retry also starts
             * with 5678.
             */
            private void verifyCode()
            {
                z body = new p()
                        .a();
                NetworkTask verifyTask = new NetworkTask(getActivity(), body, true, 2);
                verifyTask.setCallbackListener(new CallBackListener()
                {

                    @Override
                    public void callback(String response, final ServerError error)
                    {
                        if (response != null && error == null)
                        {
                            try
                            {
                                JSONObject object = new JSONObject(response);
                                if (object.has("code"))
                                {
                                    // Assigning the field here, rather than a local, is what makes
                                    // retries reuse the server's code.
                                    code = object.getInt("code");
                                    z body = new p()
                                            .a("masterPassword", edit_confirm_password.getText().toString())
                                            .a();
                                    NetworkTask task = new NetworkTask(getActivity(), body, false, 3);
                                    task.setCallbackListener(new CallBackListener()
                                    {
                                        @Override
                                        public void callback(String response, ServerError error)
                                        {
                                            // A missing body with no error ends silently. Only an
                                            // error produces the retry snack, and its retry
                                            // restarts from the first request.
                                            if (response == null || error != null)
                                            {
                                                if (error != null)
                                                {
                                                    UserInterface.showSnack(error.getResponseMessage(), true, getView(), Constants.isChines ? "重试" : "RETRY", new View.OnClickListener()
                                                    {
                                                        @Override
                                                        public void onClick(View v)
                                                        {
                                                            verifyCode();
                                                        }
                                                    });
                                                }
                                                return;
                                            }
                                            try
                                            {
                                                JSONObject object = new JSONObject(response);
                                                // Only a "status" of true saves the new password as
                                                // "pass" and shows the success alert. Confirming the
                                                // alert hands Splash.getInstance(2) to the main
                                                // container and clears both password fields.
                                                if (object.has("status") && object.getBoolean("status"))
                                                {
                                                    SharedPreferences.Editor editor =
                                                            PreferenceManager.getDefaultSharedPreferences(getActivity
                                                                                                                  ()).edit()
                                                                        ;
                                                    editor.putString("pass", edit_confirm_password
                                                            .getText()
                                                            .toString());

                                                    editor.apply();

                                                    UserInterface.showOKAlert(getActivity(), getResources().getString(R.string
                                                                                                                              .password_changed_successfully), false, new DialogInterface
                                                                      .OnClickListener()
                                                    {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which)
                                                        {
                                                            getFragmentManager().a().b(R.id.shareg_main_container, Splash.getInstance(2)).h();
                                                            edit_password.setText("");
                                                            edit_confirm_password.setText("");
                                                        }
                                                    });

                                                }

                                            }
                                            catch (JSONException e)
                                            {
                                                e.printStackTrace();
                                            }

                                        }
                                    });
                                    task.execute("me/forgot/verify/" + code);

                                }

                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }

                        }
                        else
                        {
                            // First-request failure: a 401 code at tap time sends the user to
                            // Splash.getInstance(2); any other code repeats verifyCode.
                            UserInterface.showSnack(error.getResponseMessage(), true, getView(), Constants.isChines ? "重试" : "RETRY", new View
                                    .OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    if (error.getResponseCode() == 401)
                                    {
                                        ((ShareGApplication) getActivity().getApplication()).getChildFragmentManager().a().b
                                                (R.id.shareg_main_container, Splash.getInstance(2)).h();
                                    }
                                    else
                                    {
                                        verifyCode();
                                    }
                                }
                            });
                        }
                    }
                });
                verifyTask.execute("me/forgot/verify/" + code);
            }

            /**
             * Same order as the register screens: empty password, empty confirmation, then
             * mismatch, with one error shown at a time.
             */
            private boolean validFields()
            {
                if (edit_password.getText().length() == 0)
                {
                    edit_password.setError(getResources().getString(R.string.password));
                    edit_password.requestFocus();
                }
                else if (edit_confirm_password.getText().length() == 0)
                {
                    edit_confirm_password.setError(getResources().getString(R.string.confirm_password));
                    edit_confirm_password.requestFocus();
                }
                else if (!edit_password.getText().toString().equals(edit_confirm_password.getText().toString()))
                {
                    edit_confirm_password.setError(getResources().getString(R.string.password_do_not_match));
                    edit_confirm_password.requestFocus();
                }
                else
                {
                    return true;
                }
                return false;
            }

            @Override
            public void onCreate(Bundle savedInstanceState)
            {
                super.onCreate(savedInstanceState);
            }

            public void onPause()
            {
                super.onPause();
                UserInterface.dismissSnack();
            }

            /**
             * Pairs with the open call in onCreateView; a recreated view opens a new source.
             */
            @Override
            public void onDestroyView()
            {
                super.onDestroyView();
                vpnProfileDataSource.close();
            }
        }

        /**
         * Login screen for a known number. It reads "RegisteredNumber" and "isLinked" from its
         * arguments and sends the typed password to device/auth. It also offers forgot password,
         * registering another number, or unsharing, each behind a confirmation dialog.
         */
        public static final class enterPassword extends ad
        {
            private final String TAG = "ShareG password";
            public Button button_next;
            public TextView text_phone;
            public TextView text_forgot;
            public TextView text_reg_new_no;
            public TextView text_unshare;
            public TextView enterPasswordFor;
            public String registeredNumber;
            public boolean isLinked;
            public EditText edit_password;
            public int code;

            @aa
            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
            {
                View v;
                if (Constants.isChines)
                {
                    v = inflater.inflate(R.layout.chinese_enter_password, null);
                }
                else
                {
                    v = inflater.inflate(R.layout.enter_password, null);
                }
                // Same static context assignment as the other screens; the displayFirebaseRegId
                // call in doPasswordAuth depends on it.
                context = getActivity().getApplicationContext();
                button_next = (Button) v.findViewById(R.id.button_next);
                text_phone = (TextView) v.findViewById(R.id.textView_phone);
                text_forgot = (TextView) v.findViewById(R.id.text_forgot_password);
                text_reg_new_no = (TextView) v.findViewById(R.id.text_register_new_no);
                text_unshare = (TextView) v.findViewById(R.id.text_unshare);
                enterPasswordFor = (TextView) v.findViewById(R.id.textView12);

                // Without arguments the number is null and isLinked is false, so the heading keeps
                // its layout text and the forgot link is shown.
                registeredNumber = getArguments() != null ? getArguments().getString("RegisteredNumber") : null;
                isLinked = getArguments() != null ? getArguments().getBoolean("isLinked") : false;
                if (registeredNumber != null)
                {
                    text_phone.setText("" + registeredNumber);
                    if (Constants.isChines)
                    {
                        enterPasswordFor.setText("输入密码 " + registeredNumber);
                    }
                    else
                    {
                        enterPasswordFor.setText("Enter Password for " + registeredNumber);
                    }
                }

                edit_password = (EditText) v.findViewById(R.id.editText_password);
                edit_password.getBackground().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                v.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        UserInterface.hideKeyboard(getActivity(), v);
                    }
                });
                button_next.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View v)
                    {
                        if (validFields())
                        {
                            UserInterface.hideKeyboard(getActivity(), v);
                            doPasswordAuth();
                        }
                    }

                    // This listener's own validFields only requires a non-empty password, because
                    // this screen has no confirmation field.
                    private boolean validFields()
                    {
                        if (edit_password.getText().length() == 0)
                        {
                            edit_password.setError(getResources().getString(R.string.password));
                            edit_password.requestFocus();
                        }
                        else
                        {
                            return true;
                        }
                        return false;
                    }
                });

                // Confirming the dialog starts forgot(); the cancel button gets no listener.
                text_forgot.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        if (Constants.isChines)
                        {
                            UserInterface.showOkCancelAlert(getActivity(), "确认", "您确定要更改密码?", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {

                                    forgot();
                                }
                            }, null);
                        }
                        else
                        {
                            UserInterface.showOkCancelAlert(getActivity(), "Confirm", "Are you sure you want to change your password?", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {

                                    forgot();
                                }
                            }, null);
                        }
                    }
                });
                // Confirming clears application data through ShareGApplication before handing
                // Splash.getInstance(2) to the container.
                text_reg_new_no.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (Constants.isChines)
                        {
                            UserInterface.showOkCancelAlert(getActivity(), "确认", "注册其他号码?", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    ((ShareGApplication) getActivity().getApplication()).clearApplicationData();
                                    getFragmentManager().a().b(R.id.shareg_main_container, Splash.getInstance(2)).h();
                                }
                            }, null);
                        }
                        else
                        {
                            UserInterface.showOkCancelAlert(getActivity(), "Confirm", "Register with another number?", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    ((ShareGApplication) getActivity().getApplication()).clearApplicationData();
                                    getFragmentManager().a().b(R.id.shareg_main_container, Splash.getInstance(2)).h();
                                }
                            }, null);
                        }
                    }
                });

                // Unlinked devices see forgot password and not unshare. Linked devices lose the
                // forgot link, and unshare keeps whatever visibility the layout gives it.
                if (!isLinked)
                {
                    text_unshare.setVisibility(View.INVISIBLE);
                    text_forgot.setVisibility(View.VISIBLE);
                }
                else
                {
                    text_forgot.setVisibility(View.INVISIBLE);
                }
                text_unshare.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        if (Constants.isChines)
                        {
                            UserInterface.showOkCancelAlert(getActivity(), "确认", "您确定要取消共享?", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {

                                    unshare();
                                }
                            }, null);
                        }
                        else
                        {
                            UserInterface.showOkCancelAlert(getActivity(), "Confirm", "Are you sure you want to unshare?", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {

                                    unshare();
                                }
                            }, null);
                        }
                    }
                });

                return v;
            }

            /**
             * Asks the server to start a reset by posting an empty body to me/forgot. Only a JSON
             * "status" of true moves on, to the forgotPassOtp screen; false or a missing key
             * leaves the user here.
             */
            private void forgot()
            {
                z body = new p()
                        .a();
                NetworkTask task = new NetworkTask(getActivity(), body, true, 2);
                task.setCallbackListener(new CallBackListener()
                {

                    @Override
                    public void callback(String response, final ServerError error)
                    {
                        if (response != null && error == null)
                        {
                            try
                            {
                                JSONObject object = new JSONObject(response);
                                if (object.has("status") && object.getBoolean("status"))
                                {
                                    getFragmentManager().a().b(R.id.shareg_main_container, getForgotPasswordOTP()).h();
                                }

                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }

                        }
                        else
                        {
                            UserInterface.showSnack(error.getResponseMessage(), true, getView(), Constants.isChines ? "重试" : "RETRY", new View
                                    .OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    forgot();
                                }
                            });
                        }
                    }
                });
                task.execute("me/forgot");
            }


            /**
             * Sends device/unshare. On success, application data is cleared and
             * Splash.getInstance(2) is shown. On error, the retry snack sends a 401 to Splash and
             * otherwise repeats the request. A null response with no error does nothing.
             */
            private void unshare()
            {
                z body = new p()
                        .a();
                NetworkTask task = new NetworkTask(getActivity(), body, true, 2);
                task.setCallbackListener(new CallBackListener()
                {

                    @Override
                    public void callback(String response, final ServerError error)
                    {
                        if (error == null && response != null)
                        {
                            ((ShareGApplication) getActivity().getApplication()).clearApplicationData();
                            getFragmentManager().a().b(R.id.shareg_main_container, Splash.getInstance(2)).h();
                        }
                        else if (error != null)
                        {
                            UserInterface.showSnack(error.getResponseMessage(), true, getView(), Constants.isChines ? "重试" : "RETRY", new View
                                    .OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    if (error.getResponseCode() == 401)
                                    {
                                        ((ShareGApplication) getActivity().getApplication()).getChildFragmentManager().a().b
                                                (R.id.shareg_main_container, Splash.getInstance(2)).h();
                                    }
                                    else
                                    {
                                        unshare();
                                    }
                                }
                            });
                        }
                    }
                });
                task.execute("device/unshare");
            }

            /**
             * Posts masterPassword to device/auth. On success, the Firebase token upload starts,
             * the typed password is stored as "pass", and the raw response goes to
             * handleDeviceResponse, which parses it and routes from it.
             */
            private void doPasswordAuth()
            {
                z body = new p()
                        .a("masterPassword", edit_password.getText().toString())
                        .a();
                NetworkTask task = new NetworkTask(getActivity(), body, true, 2);
                task.setCallbackListener(new CallBackListener()
                {

                    @Override
                    public void callback(String response, final ServerError error)
                    {
                        if (getActivity() == null)
                        {
                            return;
                        }
                        if (response != null && error == null)
                        {
                            Log.d("ResponsePassAuth", response + " d");
                            // Relies on the static context that this screen's onCreateView set.
                            Registration.displayFirebaseRegId();

                            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString
                                    ("pass", edit_password.getText().toString()).apply();
                            Registration.handleDeviceResponse(getActivity(), response);

                        }
                        else
                        {
                            // Server messages containing "incorrect" are replaced with the
                            // localized password_incorrect string; other messages are shown as
                            // sent.
                            UserInterface.showSnack(error.getResponseMessage().contains("incorrect") ? getResources().getString(R.string.password_incorrect) : error.getResponseMessage(), true,
                                                    getView(), getResources().getString(R.string.retry),
                                                    new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    if (error.getResponseCode() == 401)
                                    {
                                        ((ShareGApplication) getActivity()
                                                .getApplication())
                                                .getChildFragmentManager()
                                                .a()
                                                .b
                                                        (R.id.shareg_main_container,
                                                         Splash.getInstance
                                                                 (2))
                                                .h();
                                    }
                                    else
                                    {
                                        doPasswordAuth();
                                    }
                                }
                            });
                        }
                    }
                });
                task.execute("device/auth");
            }

            @Override
            public void onCreate(Bundle savedInstanceState)
            {
                super.onCreate(savedInstanceState);


            }

            public void onPause()
            {
                super.onPause();
                UserInterface.dismissSnack();
            }
        }

        /**
         * Account creation for a number that is not registered yet. It shows the number from its
         * "number" argument, checks the two password fields and posts to device/register. Unlike
         * registerCreateNewPassword, it also uploads the Firebase token on success.
         */
        public static final class registerMain extends ad
        {
            private final String TAG = "ShareG Register Main";
            public String number;
            public TextView text_number;
            private EditText edit_new_password;
            private EditText edit_confirm_password;
            private Button button_submit;
            private TextView text_create_account;

            @aa
            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
            {
                View v;
                if (Constants.isChines)
                {
                    v = inflater.inflate(R.layout.chinese_register_main, container, false);
                }
                else
                {
                    v = inflater.inflate(R.layout.register_main, container, false);
                }
                context = getActivity().getApplicationContext();
                number = getArguments() != null ? getArguments().getString("number") : null;
                text_create_account = (TextView) v.findViewById(R.id.text_create_account);
                text_number = (TextView) v.findViewById(R.id.text_number);
                edit_new_password = (EditText) v.findViewById(R.id.editText_password);
                edit_confirm_password = (EditText) v.findViewById(R.id.editText_confirm);
                button_submit = (Button) v.findViewById(R.id.button_submit);
                edit_new_password.getBackground().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                edit_confirm_password.getBackground().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                // A null number leaves the layout's own text in both views.
                if (number != null)
                {
                    text_number.setText(number);
                    if (Constants.isChines)
                    {
                        text_create_account.setText("设置密码 " + number);
                    }
                    else
                    {
                        text_create_account.setText("Set Password for " + number);
                    }
                }

                button_submit.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (validFields())
                        {
                            UserInterface.hideKeyboard(getActivity(), v);
                            register();
                        }
                    }
                });
                v.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        UserInterface.hideKeyboard(getActivity(), v);
                    }
                });
                return v;
            }

            /**
             * On success it uploads the Firebase token, saves "pass", clears addpaymentHeaderflag
             * and hands InstallVPN to the main container. Errors reuse the "incorrect" message
             * mapping and the 401 rule.
             */
            private void register()
            {
                z body = new p()
                        .a("masterPassword", edit_confirm_password.getText().toString())
                        .a();
                networkTask = new NetworkTask(getActivity(), body, true, 2);
                networkTask.setCallbackListener(new CallBackListener()
                {

                    @Override
                    public void callback(String response, final ServerError error)
                    {
                        if (getActivity() == null)
                        {
                            return;
                        }
                        if (response != null && error == null)
                        {
                            Registration.displayFirebaseRegId();

                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                            editor.putString("pass", edit_confirm_password.getText().toString());
                            editor.apply();
                            Singleton.addpaymentHeaderflag = false;
                            ((ShareGApplication) getActivity().getApplication())
                                    .getChildFragmentManager()
                                    .a()
                                    .b
                                            (R.id.shareg_main_container,
                                             InstallVPN.getInstallVPN())
                                    .h();


                        }
                        else
                        {
                            UserInterface.showSnack(error.getResponseMessage().contains("incorrect") ? getResources().getString(R.string.password_incorrect) : error.getResponseMessage(), true,
                                                    getView(), getResources().getString(R.string.retry),
                                                    new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    if (error.getResponseCode() == 401)
                                    {
                                        ((ShareGApplication) getActivity()
                                                .getApplication())
                                                .getChildFragmentManager()
                                                .a()
                                                .b
                                                        (R.id.shareg_main_container,
                                                         Splash.getInstance
                                                                 (2))
                                                .h();
                                    }
                                    else
                                    {
                                        register();
                                    }
                                }
                            });
                        }
                    }
                });
                networkTask.execute("device/register");
            }

            private boolean validFields()
            {
                if (edit_new_password.getText().length() == 0)
                {
                    edit_new_password.setError(getResources().getString(R.string.password));
                    edit_new_password.requestFocus();
                }
                else if (edit_confirm_password.getText().length() == 0)
                {
                    edit_confirm_password.setError(getResources().getString(R.string.confirm_password));
                    edit_confirm_password.requestFocus();
                }
                else if (!edit_new_password.getText().toString().equals(edit_confirm_password.getText().toString()))
                {
                    edit_confirm_password.setError(getResources().getString(R.string.password_do_not_match));
                    edit_confirm_password.requestFocus();
                }
                else
                {
                    return true;
                }
                return false;
            }

            @Override
            public void onCreate(Bundle savedInstanceState)
            {
                super.onCreate(savedInstanceState);
                com.b.a.a.b_2.c().a(new n("Registered with new number"));
            }

            public void onPause()
            {
                super.onPause();
                UserInterface.dismissSnack();
            }
        }

        /**
         * Reset code entry: the code typed here becomes the argument of a new forgotPassword
         * screen, and the resend link repeats the me/forgot request.
         */
        public static final class forgotPassOtp extends ad
        {
            private final String TAG = "ShareG Link Account";
            public Button button_submit;
            public EditText edit_OTP;
            public TextView resendCode;

            @aa
            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
            {
                View v;
                if (Constants.isChines)
                {
                    v = inflater.inflate(R.layout.chinese_forgotpassword_otpenter, container, false);
                }
                else
                {
                    v = inflater.inflate(R.layout.forgot_password_otpenter, container, false);
                }
                context = getActivity().getApplicationContext();
                edit_OTP = (EditText) v.findViewById(R.id.et_otp);
                resendCode = (TextView) v.findViewById(R.id.tv_resend);
                button_submit = (Button) v.findViewById(R.id.button_submit);
                edit_OTP.getBackground().setColorFilter(getResources().getColor(R.color.offwhite), PorterDuff.Mode.SRC_ATOP);

                button_submit.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (validFields())
                        {
                            UserInterface.hideKeyboard(getActivity(), v);
                            // The code is trimmed and parsed as a decimal int, so "0042" becomes
                            // 42 and the later verify path ends in "/42". The field is cleared
                            // after the next screen is handed over.
                            getFragmentManager().a().b(R.id.shareg_main_container, getForgotPassword(Integer.parseInt(edit_OTP.getText()
                                                                                                                             .toString()
                                                                                                                             .trim()))).h();
                            edit_OTP.setText("");
                        }
                    }
                });

                resendCode.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        forgot();

                    }
                });

                v.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        UserInterface.hideKeyboard(getActivity(), v);
                    }
                });

                return v;
            }

            /**
             * Resend only reports failure: a successful reply changes nothing on screen, and a
             * failure shows a retry snack.
             */
            private void forgot()
            {
                z body = new p()
                        .a();
                NetworkTask task = new NetworkTask(getActivity(), body, true, 2);
                task.setCallbackListener(new CallBackListener()
                {

                    @Override
                    public void callback(String response, final ServerError error)
                    {
                        if (response != null && error == null)
                        {
                            try
                            {
                                JSONObject object = new JSONObject(response);
                                if (object.has("status"))
                                {
                                    boolean isSent = object.getBoolean("status");
                                }

                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }

                        }
                        else
                        {
                            com.b.a.a.b_2.c().a(new n("Forgot password failed"));
                            UserInterface.showSnack(error.getResponseMessage(), true, getView(), Constants.isChines ? "重试" : "RETRY", new View
                                    .OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    forgot();
                                }
                            });
                        }
                    }
                });
                task.execute("me/forgot");
            }

            /**
             * Only emptiness is checked here; the parse in the submit handler is the only other
             * check the text gets.
             */
            private boolean validFields()
            {
                if (edit_OTP.getText().length() == 0)
                {
                    edit_OTP.setError(getResources().getString(R.string.code));
                    return false;
                }

                else
                {
                    return true;
                }
            }

            @Override
            public void onCreate(Bundle savedInstanceState)
            {
                super.onCreate(savedInstanceState);

            }

            public void onPause()
            {
                super.onPause();
                UserInterface.dismissSnack();
            }
        }
    }

    /**
     * Each factory stores the keys its screen reads in onCreateView: "number" here, "code" for
     * forgotPassword, and "RegisteredNumber" with "isLinked" for enterPassword. Renaming a key on
     * only one side would make the screen fall back to its default.
     */
    public static ad getRegisterMain(String number)
    {
        ad fragment = new Singleton.registerMain();
        Bundle args = new Bundle();
        args.putString("number", number);
        fragment.setArguments(args);
        return fragment;
    }

    public static ad getForgotPassword(int code)
    {
        ad fragment = new Singleton.forgotPassword();
        Bundle args = new Bundle();
        args.putInt("code",code);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * forgotPassOtp, registerCreateNewPassword and registerAddPayment take no arguments.
     */
    public static ad getForgotPasswordOTP()
    {
        return new Singleton.forgotPassOtp();
    }

    public static ad getEnterPassword(String registeredNumber, boolean isLinked)
    {
        ad fragment = new Singleton.enterPassword();
        Bundle args = new Bundle();
        args.putString("RegisteredNumber", registeredNumber);
        args.putBoolean("isLinked", isLinked);
        fragment.setArguments(args);
        return fragment;
    }

    public static ad getRegisterCreateNewPassword()
    {
        return new Singleton.registerCreateNewPassword();
    }

    public static ad getRegisterAddPayment()
    {
        return new Singleton.registerAddPayment();
    }

    /**
     * Uploads the Firebase registration id stored under "regId" in the "ah_firebase" preferences;
     * when no id is stored, nothing is sent. A reply with "status" true sets "token_send" to true,
     * and any error is shown as a short toast through the static context.
     */
    public static void displayFirebaseRegId()
    {
        final SharedPreferences pref = context.getSharedPreferences("ah_firebase", 0);
        String regId = pref.getString("regId", null);
        Log.e("Token", "Firebase reg id: " + regId + " h");

        if (regId != null)
        {
            z body = new p()
                    .a("token", regId)
                    .a();
            NetworkTask networkTask = new NetworkTask(context, body, false, 2);
            networkTask.setCallbackListener(new CallBackListener()
            {
                @Override
                public void callback(String response, ServerError error)
                {
                    try
                    {
                        Log.d("ResponseFromServer", response + " d " + error);
                        if (error == null)
                        {
                            JSONObject object = new JSONObject(response.toString());

                            if (object.has("status") && object.getBoolean("status"))
                            {
                                SharedPreferences.Editor editor = pref.edit();
                                editor.putBoolean("token_send", true);
                                // commit writes synchronously, unlike the apply calls elsewhere in
                                // this class.
                                editor.commit();
                            }
                        }
                        else
                        {
                            Toast.makeText(context, "FCM error:" + error.getResponseMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            });
            networkTask.execute("me/gcm");
        }
    }

    /**
     * Parses the response into DeviceResponse and writes the token, phone number and VPN gateway
     * to default preferences before routing, so the screens opened next can read them. Status 101
     * leads to enterPassword for a registered device and registerMain otherwise. Status 102 leads
     * to UI.getInstance(2) or InstallVPN for a registered device and registerMain otherwise. Any
     * other status only stores the values.
     */
    public static void handleDeviceResponse(ae activity, String response)
    {
        try
        {
            DeviceResponse deviceResponse = GsonUtils.getInstance().fromJson(response, DeviceResponse.class);
            String vpnGateway = deviceResponse.getVpn_gateway();
            String vpnToken = deviceResponse.getToken();
            String registeredNumber = deviceResponse.getRegisteredNumber();

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity)
                    .edit();
            editor.putString("token", vpnToken);
            editor.putString("phone", registeredNumber);
            editor.putString("vpn_gateway", vpnGateway);
            editor.apply();


            switch (deviceResponse.getDeviceStatus())
            {
                case 101:
                    if (deviceResponse.getIsRegistered())
                    {
                        ((ShareGApplication) activity.getApplication()).getChildFragmentManager().a().b
                                (R.id.shareg_main_container, getEnterPassword(deviceResponse.getRegisteredNumber(), deviceResponse.getIsLinked())).h();
                    }
                    else
                    {
                        ((ShareGApplication) activity.getApplication()).getChildFragmentManager().a().b
                                (R.id.shareg_main_container, getRegisterMain(registeredNumber)).h();
                    }
                    break;
                case 102:
                    if (deviceResponse.getIsRegistered())
                    {
                        com.b.a.a.b_2.c().a(new n("Logged in to ShareG"));
                        // The data source is opened just long enough to count profiles: at least
                        // one stored profile leads to UI.getInstance(2), and none leads to
                        // InstallVPN.
                        VpnProfileDataSource vpnProfileDataSource = new VpnProfileDataSource(activity);
                        vpnProfileDataSource.open();
                        int profileCount = vpnProfileDataSource.getAllVpnProfiles().size();
                        vpnProfileDataSource.close();
                        if (profileCount > 0)
                        {
                            ((ShareGApplication) activity.getApplication()).getChildFragmentManager()
                                    .a()
                                    .b
                                            (R.id.shareg_main_container, UI.getInstance(2))
                                    .h();
                        }
                        else
                        {
                            ((ShareGApplication) activity.getApplication())
                                    .getChildFragmentManager()
                                    .a()
                                    .b
                                            (R.id.shareg_main_container,
                                             InstallVPN.getInstallVPN())
                                    .h();
                        }
                    }
                    else if (!deviceResponse.getIsRegistered())
                    {
                        ((ShareGApplication) activity.getApplication()).getChildFragmentManager()
                                .a()
                                .b
                                        (R.id.shareg_main_container,
                                         getRegisterMain(registeredNumber)).h();
                    }

                    break;
            }
        }
        catch (Exception e)
        {
            // Any exception in parsing or routing, such as a malformed body, ends here. The stack
            // trace is printed and the user sees the server's message or the fallback text from
            // getError.
            e.printStackTrace();
            Toast.makeText(activity, getError(response), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Tries to read the response as an Error object and return its message; any exception keeps
     * the default "Sorry, some error occurred" text.
     */
    private static String getError(String errorResponse)
    {
        String error = "Sorry, some error occurred";
        try
        {
            co.quadano.sdk.pojo.Error errorObj =
                    GsonUtils.getInstance().fromJson(errorResponse, co.quadano.sdk.pojo.Error.class);
            error = errorObj.getMessage();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return error;
    }
}
