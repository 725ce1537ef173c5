/*
 * Lists the credit options the server offers in a pull-to-refresh list, and reports a finished
 * in-app purchase back to the server. onCreateView stores the host activity and root view in
 * static fields, sets up the list and the refresh gesture, then loads the options through
 * inAppPurchaseItems. The static onActivityResultInAppPurchase receives the purchase result
 * Intent, reads its JSON purchase data and calls purchasedItem, which builds its server path from
 * the static requestedItem. Those static fields must therefore hold values before a purchase
 * result arrives.
 */
package co.quadano.sdk.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.c.ad;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import co.quadano.sdk.R;
import co.quadano.sdk.adapters.BuyCreditAdapter;
import co.quadano.sdk.network.CallBackListener;
import co.quadano.sdk.network.NetworkTask;
import co.quadano.sdk.utils.GsonUtils;
import co.quadano.sdk.utils.ServerError;
import co.quadano.sdk.utils.UserInterface;

import com.d.a.u;
import com.d.a.z;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BuyCredit extends ad {

    public RecyclerView recyclerView;
    public SwipeRefreshLayout mSwipeRefreshLayout;
    BuyCreditAdapter buyCreditAdapter;
    public ImageView back;
    /**
     * Static so the static purchase handlers can reach an activity and view without an instance;
     * each onCreateView overwrites both, so they point at the most recently created view.
     */
    public static Activity activity;
    public static View snack_view;
    /**
     * Appended to the purchase path in purchasedItem; this class only reads it and never assigns
     * it.
     */
    public static String requestedItem;

    /**
     * Shows the success snackbar first, then parses INAPP_PURCHASE_DATA as JSON and takes its
     * productId. A JSONException from bad JSON or a missing productId is only printed, and
     * purchasedItem is then not called.
     */
    public static void onActivityResultInAppPurchase(int requestCode,
                                                     int resultCode, Intent data) {
        try {
            Log.d("InAppProduct", "success");
            UserInterface.showSnack("In-app product successfully purchased.",
                    false, snack_view,"", null);

            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            JSONObject json = new JSONObject(purchaseData);

            Log.d("Purchased", "You have bought the " + json);
            String sku = json.getString("productId");
            Log.d("Purchased", "You have bought the " + sku);
            purchasedItem(sku);
        } catch (JSONException e) {
            System.out.println("Failed to parse purchase data.");
            e.printStackTrace();
        }
    }

    /**
     * Runs a NetworkTask on the static activity against inapppurchaseoption/buy/ followed by
     * requestedItem; for example, requestedItem "10" gives inapppurchaseoption/buy/10.
     */
    public static void purchasedItem(String sku){
        z requestBody = new z() {
            @Override
            public u contentType() {
                return null;
            }

            @Override
            public void writeTo(e.d sink) {

            }
        };
        NetworkTask networkTask = new NetworkTask(activity, requestBody, false, 2);
        networkTask.setCallbackListener(new CallBackListener() {

            @Override
            public void callback(String response, ServerError error) {
                // Success needs both a non-null response and a null error; any other combination
                // takes the error branch, which logs and toasts the error's response message.
                if (response!=null && error==null) {
                    Log.d("PurchasedResponse", " d " + response + " f");
                }
                else {
                    Log.d("PurchasedResponse", " error " + error.getResponseMessage());
                    Toast.makeText(BuyCredit.activity, error.getResponseMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
        networkTask.execute("inapppurchaseoption/buy/"+requestedItem);
    }

    /**
     * Turns on the refresh spinner and requests inapppurchaseoptions. The callback clears the
     * spinner before checking the result, so the spinner stops on success and on failure alike;
     * failure is only logged.
     */
    public void inAppPurchaseItems(){
        mSwipeRefreshLayout.setRefreshing(true);
        NetworkTask networkTask = new NetworkTask(getActivity(), false, 1);
        networkTask.setCallbackListener(new CallBackListener() {

            @Override
            public void callback(String response, ServerError error) {

                mSwipeRefreshLayout.setRefreshing(false);

                if (response!=null && error==null) {
                    Log.d("PurchasedResponse", " d " + response + " f");
                    // The fully qualified name is needed because the pojo shares this class's
                    // simple name; the response must be a JSON array of those objects.
                    co.quadano.sdk.pojo.BuyCredit[] buyCredits = GsonUtils.getInstance().fromJson(response, co.quadano.sdk.pojo.BuyCredit[].class);
                    ArrayList<co.quadano.sdk.pojo.BuyCredit> buyCreditList = new ArrayList<co.quadano.sdk.pojo.BuyCredit>();

                    // Copied element by element into a new list, and a new adapter replaces the
                    // old one on every load instead of updating it.
                    for (co.quadano.sdk.pojo.BuyCredit buyCredit : buyCredits) {
                        buyCreditList.add(buyCredit);
                    }

                    buyCreditAdapter = new BuyCreditAdapter(getActivity(), buyCreditList);
                    recyclerView.setAdapter(buyCreditAdapter);
                }
                else {
                    Log.d("PurchasedResponse", " d " + error.getResponseMessage());
                }
            }
        });
        networkTask.execute("inapppurchaseoptions");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("onActivityResult",requestCode+" "+resultCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_buy_credit, container, false);

        // Refreshed on each view creation so that later static calls use this activity and this
        // view.
        activity = getActivity();
        snack_view = view;

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        back = (ImageView) view.findViewById(R.id.iv_back);
        mSwipeRefreshLayout = UI.initSwipeRefreshLayout(view);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // A pull-to-refresh gesture repeats the same load that runs when the view is first built.
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.b() {
                    @Override
                    public void onRefresh() {
                        inAppPurchaseItems();
                    }
                }
        );

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().e();
            }
        });
        // The first load starts before the view is returned, so the spinner is already showing
        // when the list first appears.
        inAppPurchaseItems();
        return view;
    }
}
