/*
 * Shows the user's saved payment cards in a list, with an "add payment" footer row. A fetch of
 * "me/cards" runs once when the view is created and again on every pull-down.
 * handlePaymentMethodResponse parses the JSON array into the static paymentResponseObject and a
 * new adapter. Tapping a card that is not the default asks for confirmation, then setDefaultCard
 * sends a request to "me/cards/" plus the card's stripe ID and reloads the list when the reply's
 * status is "success". Errors show a snackbar, which is dismissed when the screen pauses.
 */
package co.quadano.sdk.ui.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.aa;
import android.support.v4.c.ad;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import co.quadano.sdk.R;
import co.quadano.sdk.ShareGApplication;
import co.quadano.sdk.adapters.PaymentMethodsAdapter;
import co.quadano.sdk.network.CallBackListener;
import co.quadano.sdk.network.NetworkTask;
import co.quadano.sdk.pojo.PaymentMethodResponse;
import co.quadano.sdk.utils.Constants;
import co.quadano.sdk.utils.GsonUtils;
import co.quadano.sdk.utils.ServerError;
import co.quadano.sdk.utils.UserInterface;

import com.d.a.p;
import com.d.a.z;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentMethods {
    private final String TAG = "ShareG PaymentMethodsResponse";

    /**
     * Private; screens are created only through getInstance.
     */
    private PaymentMethods() {
    }

    /**
     * Returns a new screen object on every call; nothing is reused.
     */
    public static ad getInstance() {
        return new Singleton.mInstance();
    }

    public static class Singleton {


        /**
         * Static, so the last parsed card array is shared by every mInstance and outlives any one
         * screen. The item click handler indexes into it by list position, and it stays null until
         * the first successful parse.
         */
        public static PaymentMethodResponse[] paymentResponseObject = null;

        public static final class mInstance extends ad {
            private final String TAG = "ShareG PaymentMethods UserInterface";
            private ListView lvPaymentMethods;
            private PaymentMethodsAdapter paymentMethodsAdapter;
            private ImageView ivBack;
            public TextView topBarTitle;
            private SwipeRefreshLayout mSwipeRefreshLayout;

            @Override
            public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
            }

            @aa
            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                View v = inflater.inflate(R.layout.payment_methods, null);
                lvPaymentMethods = (ListView) v.findViewById(R.id.lv_payment_methods);
                ivBack = (ImageView) v.findViewById(R.id.iv_back);
                topBarTitle = (TextView) v.findViewById(R.id.textView_top_bar_title);
                // In SDK mode the title uses its own size dimension.
                if (ShareGApplication.isSDK)
                    topBarTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.top_bar_title_size_sdk));
                if (Constants.isChines)
                    topBarTitle.setText("支付");
                else
                    topBarTitle.setText("Payments");

                LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View footerView = mInflater.inflate(R.layout.payment_method_footer_layout, null,
                        false);
                TextView addPayment = (TextView) footerView.findViewById(R.id.txtAddPayment);
                if (Constants.isChines)
                    addPayment.setText("添加支付方式");
                else
                    addPayment.setText("ADD PAYMENT");
                // Added here, before handlePaymentMethodResponse sets any adapter; older platform
                // versions of ListView accept footers only before setAdapter.
                lvPaymentMethods.addFooterView(footerView);
                mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.refreshView);
                mSwipeRefreshLayout.setColorSchemeResources(R.color.toolbar_bottom, R.color.bottom_icon_text, R.color.button_color);
                mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.b_2() {
                    @Override
                    public void onRefresh() {
                        getExistingCards();
                    }
                });
                // Posting defers the call until the view is attached, so the spinner shows during
                // the first fetch.
                mSwipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(true);
                        getExistingCards();
                    }
                });

                ivBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getFragmentManager().e();
                    }
                });

                lvPaymentMethods.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int pos, long id) {

                        // Only a card that is not already the default prompts; tapping the current
                        // default does nothing. The cancel button has no listener.
                        if (!paymentResponseObject[pos].getDefault()) {
                            UserInterface.showOkCancelAlert(getActivity(), "Confirm", "Do you want make this card default for payment?", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Shows the spinner and sends the change; the spinner is
                                    // cleared in setDefaultCard's callback.
                                    mSwipeRefreshLayout.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mSwipeRefreshLayout.setRefreshing(true);
                                            setDefaultCard(paymentResponseObject[pos].getCardStripeID());
                                        }
                                    });
                                }
                            }, null);
                        }


                    }
                });

                footerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sets the shared Registration flag before the new BuyCredit is passed to
                        // the fragment manager with the shareg_main_container id.
                        Registration.Singleton.addpaymentHeaderflag = true;
                        getFragmentManager().a()
                                .b(R.id.shareg_main_container, new BuyCredit())
                                .a("")
                                .h();
                    }
                });
                return v;
            }


            // Calling payment API to get existing cards added by user
            private void getExistingCards() {

                // Unlike setDefaultCard, this task gets no prebuilt request; the path "me/cards"
                // is supplied only at execute.
                NetworkTask getCardsTask = new NetworkTask(getActivity(), false, 1);
                getCardsTask.setCallbackListener(new CallBackListener() {
                    @Override
                    public void callback(String result, final ServerError error) {
                        // A valid result replaces the list. An error shows a snackbar whose RETRY
                        // action either fetches again or, on response code 401, puts
                        // Splash.getInstance(2) in the main container.
                        if (error == null && result != null) {
                            handlePaymentMethodResponse(result);

                        } else if (error != null) {
                            UserInterface.showSnack(error.getResponseMessage(), true, getView(), Constants.isChines ? "重试" : "RETRY", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (error.getResponseCode() == 401) {
                                        ((ShareGApplication) getActivity().getApplication()).getChildFragmentManager().a().b(R.id.shareg_main_container, Splash.getInstance(2)).h();
                                    } else {
                                        mSwipeRefreshLayout.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                mSwipeRefreshLayout.setRefreshing(true);
                                                getExistingCards();
                                            }
                                        });

                                    }
                                }
                            });
                        }
                        // Runs for every outcome, including a null result with no error, which
                        // changes nothing else.
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                });

                getCardsTask.execute("me/cards");
            }


            /**
             * If parsing or adapter setup throws, the exception is only printed; when fromJson
             * itself fails, the previous array and adapter stay in place.
             */
            public void handlePaymentMethodResponse(String result) {

                try {
                    paymentResponseObject = GsonUtils.getInstance().fromJson(result, PaymentMethodResponse[].class);
                    paymentMethodsAdapter = new PaymentMethodsAdapter(getActivity(), paymentResponseObject);
                    lvPaymentMethods.setAdapter(paymentMethodsAdapter);
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }

            /**
             * Despite the parameter name, the click handler passes the card's stripe ID, which is
             * appended to the "me/cards/" path.
             */
            private void setDefaultCard(String customerId) {

                z request = new p()
                        .a();

                NetworkTask getCardsTask = new NetworkTask(getActivity(), request, false, 2);
                getCardsTask.setCallbackListener(new CallBackListener() {
                    @Override
                    public void callback(String result, ServerError error1) {
                        try {
                            // A null result is read as "{}" so parsing cannot fail on it; a
                            // "success" status then takes priority over any error1.
                            JSONObject jsonObject = new JSONObject(result != null ? result : "{}");
                            if (jsonObject.has("status") && jsonObject.getString("status").equals("success")) {
                                // Reloads the list so the new default shows; that fetch clears the
                                // spinner again when it finishes.
                                getExistingCards();
                                UserInterface.showSnack("Successfully selected", false, getView(), "", null);
                            } else if (error1 != null) {
                                UserInterface.showSnack(error1.getResponseMessage(), true, getView(), "", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                    }
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Also reached after a JSONException, so the spinner never stays on.
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                });

                getCardsTask.execute("me/cards/" + customerId);
            }

            @Override
            public void onPause() {
                super.onPause();
                // Removes any open snackbar so it does not remain after the user leaves the
                // screen.
                UserInterface.dismissSnack();

            }
        }

    }
}
