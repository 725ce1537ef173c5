/*
 * Shows a list of promos and lets the user add one. onCreateView gives the RecyclerView an adapter
 * over an empty array, then getAllPromos requests promo/v2/all and swaps in a new PromoAdapter
 * built from the reply. The add card shows a PromoDialog with this object as target.
 * onActivityResult reads the returned Intent's "array" extra the same two ways the network reply
 * is read: as a PromoResponse array, or as one PromoResponse that may carry promos and a message.
 * A message containing "Code Applied" sets SettingsMe.showAccountSummaryPage before e() is called
 * on the fragment manager.
 */
package co.quadano.sdk.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.c.ad;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import co.quadano.sdk.R;
import co.quadano.sdk.ShareGApplication;
import co.quadano.sdk.adapters.PromoAdapter;
import co.quadano.sdk.network.CallBackListener;
import co.quadano.sdk.network.NetworkTask;
import co.quadano.sdk.pojo.PromoResponse;
import co.quadano.sdk.utils.GsonUtils;
import co.quadano.sdk.utils.ServerError;
import co.quadano.sdk.utils.UserInterface;

public class Promos extends ad {

    CardView cardViewAddPromo;
    PromoResponse[] arrPromo = new PromoResponse[0];
    /**
     * Replaced on every successful load, never updated in place. Each path builds a new
     * PromoAdapter and sets it on mRecyclerView.
     */
    PromoAdapter promoAdapter;
    private RecyclerView mRecyclerView;

    public Promos() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_promos, container, false);
        ImageView ivBack = (ImageView) view.findViewById(R.id.iv_back);
        cardViewAddPromo = (CardView) view.findViewById(R.id.card_view);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // start with an empty adapter until the promos are loaded
        promoAdapter = new PromoAdapter(getActivity(), arrPromo);
        mRecyclerView.setAdapter(promoAdapter);

        cardViewAddPromo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Request code 1 goes with the target, but onActivityResult does not branch on it.
                // The cast means getActivity().getApplication() must be a ShareGApplication, whose
                // getChildFragmentManager is used to show the dialog.
                PromoDialog dFragment = new PromoDialog();
                dFragment.setTargetFragment(Promos.this, 1);
                // Show DialogFragment
                dFragment.show(((ShareGApplication) getActivity().getApplication()).getChildFragmentManager(), "Promo Fragment");
            }
        });

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                UserInterface.hideKeyboard(getActivity(), view);
                getFragmentManager().e();
            }
        });

        // The request is sent each time onCreateView runs, so every new view fetches the list
        // again.
        getAllPromos();
        return view;
    }

    /**
     * Sends one request and handles the reply in the callback. A null result changes nothing on
     * screen; it only logs the ServerError's response message when an error object is present.
     */
    public void getAllPromos() {

        NetworkTask networkTask = new NetworkTask(
                getActivity(), null, true, 1);

        networkTask.setCallbackListener(new CallBackListener() {
            @Override
            public void callback(String result, ServerError error) {
                Log.d("CallBackResponse", result + " error:" + error);

                if (result != null) {

                    try {
                        // Assumes first that the body is a JSON array: a body holding two array
                        // elements yields two rows. If parsing throws, as it does for a body that
                        // is a single object, the catch retries the same text as one
                        // PromoResponse.
                        PromoResponse[] temp = GsonUtils.getInstance().fromJson(result, PromoResponse[].class);
                        promoAdapter = new PromoAdapter(getActivity(), temp);

                        mRecyclerView.setAdapter(promoAdapter);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // the server may answer with a single object instead of an array
                        PromoResponse r = null;
                        try {
                            r = GsonUtils.getInstance().fromJson(result, PromoResponse.class);
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                        // The object form is handled in two independent parts. A non-null promo
                        // array replaces the adapter, and a non-null message is shown in a snack.
                        // A reply with only a message therefore keeps the old rows.
                        if (r != null) {
                            if (r.getPromos() != null) {

                                PromoResponse[] temp = r.getPromos();
                                if (temp != null) {

                                    promoAdapter = new PromoAdapter(getActivity(), temp);

                                    mRecyclerView.setAdapter(promoAdapter);
                                }
                            }
                            if (r.getMessage() != null) {
                                UserInterface.showSnack(r.getMessage(), false, getView(), "", null);
                            }


                        }
                    }

                } else {
                    if (error != null) {
                        Log.d("CallBackResponse", " error:" + error.getResponseMessage());
                    }
                }

            }

        });

        networkTask.execute("promo/v2/all");


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Tries the extra as an array first. If the cast to PromoResponse[] fails, or anything
            // else throws, the catch reads the same extra as a single PromoResponse. An empty
            // array leaves the current adapter in place.
            PromoResponse[] r = (PromoResponse[]) data.getSerializableExtra(
                    "array");
            Log.d("ArrySize", r.length + " d");
            if (r.length > 0) {

                promoAdapter = new PromoAdapter(getActivity(), r);
                mRecyclerView.setAdapter(promoAdapter);

            }

        } catch (Exception e) {
            e.printStackTrace();
            PromoResponse temp = (PromoResponse) data
                    .getSerializableExtra("array");
            if (temp != null) {
                UserInterface.showSnack(temp.getMessage(), false, getView(), "", null);

                if (temp.getPromos() != null) {
                    PromoResponse[] r = temp.getPromos();
                    if (r != null && r.length > 0) {

                        promoAdapter = new PromoAdapter(getActivity(), r);
                        mRecyclerView.setAdapter(promoAdapter);

                    }
                }

                // Sets the static flag that SettingsMe.onResume checks and clears, then calls e()
                // on the fragment manager.
                if (temp.getMessage() != null && temp.getMessage().contains("Code Applied")) {
                    SettingsMe.showAccountSummaryPage = true;
                    getFragmentManager().e();


                }
            }

        }
    }
}
