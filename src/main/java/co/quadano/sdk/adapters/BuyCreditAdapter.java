/*
 * Lists purchasable credit packs in a RecyclerView and starts an in-app purchase when a row's
 * start view is tapped. The constructor binds to the Play Store billing service, and mServiceConn
 * stores the connected wrapper in mService, which the row's background task then calls. That task
 * first walks the owned "inapp" items, passing the purchase token of any item matching the row's
 * productId to mService.b and checking each signature. It then queries details for the row's SKU
 * and launches the returned buy intent through the activity. The string it returns decides in
 * onPostExecute whether the "Already purchased!" toast appears.
 */
package co.quadano.sdk.adapters;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.c.ae;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import co.quadano.sdk.InAppPurchase.util.Purchase;
import co.quadano.sdk.InAppPurchase.util.Security;
import co.quadano.sdk.R;
import co.quadano.sdk.pojo.BuyCredit;
import co.quadano.sdk.ui.swipeview.RecyclerSwipeAdapter;
import co.quadano.sdk.utils.Constants;

import com.a.a.a.a_2;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class BuyCreditAdapter extends RecyclerSwipeAdapter<BuyCreditAdapter.SimpleViewHolder>
{

	/**
	 * Backing list shared with the caller; getItem, getItemCount, onBindViewHolder and removeItem
	 * all index into it directly, so positions must stay within its size.
	 */
	private ArrayList<BuyCredit> mDataset;
	private final android.support.v4.c.ae activity;
	public BuyCreditAdapter(android.support.v4.c.ae activity, ArrayList<BuyCredit> mDataset)
	{
		this.mDataset = mDataset;
		this.activity = activity;
		// Binding is asynchronous: mService is only set once onServiceConnected runs, so the click
		// task relies on that callback having happened first.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		activity.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
	}

	public BuyCredit getItem(int position)
	{
		return mDataset.get(position);
	}

	@Override
	public int getItemCount()
	{
		return mDataset.size();
	}

	@Override
	public BuyCreditAdapter.SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_list_buy_credit, parent, false);
		return new SimpleViewHolder(v);

	}

	@Override
	public void onBindViewHolder(final SimpleViewHolder viewHolder, final int position)
	{
		// Get element from your dataset at this position and replace the contents of the view
		viewHolder.txtName.setText(mDataset.get(position).getName());
		// The amount gets a literal dollar prefix, so an amount of 4.99 shows as "$4.99".
		viewHolder.txtCost.setText("$" + mDataset.get(position).getAmount());
		viewHolder.txtDescription.setText(mDataset.get(position).getDescription());

		// Each bind installs a fresh listener that captures this position, replacing any listener
		// left from an earlier bind of the recycled holder.
		viewHolder.tv_start.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View view)
			{
				Log.d("PurchasedItem", "inApppurchse");
				// The billing calls run in doInBackground off the UI thread, while onPreExecute
				// and onPostExecute run on the UI thread before and after them.
				new AsyncTask<String, String, String>()
				{
					private ProgressDialog progress;

					@Override
					protected String doInBackground(String... params)
					{
						// This variable doubles as the task result: it is overwritten with each
						// owned SKU, then the details response code as text, then each returned
						// sku, and set to null on response 7; the last value written reaches
						// onPostExecute.
						String inapp_purchase_data = "";
						try
						{
							Log.d("ProductId", mDataset.get(position).getProductId() + " f");

							/**
							 * Code to consume the items
							 */

							Bundle ownedItems;
							int response;
							ArrayList<String> ownedSkus2;
							ArrayList<String> purchaseDataList2;
							ArrayList<String> signatureList2;
							int iters;
							String productId;

							// The details query asks only about this row's productId, under the
							// ITEM_ID_LIST key.
							ArrayList<String> skuList = new ArrayList<String> ();
							skuList.add(mDataset.get(position).getProductId());
							Bundle querySkus = new Bundle();
								querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

							String continueToken=null;

								Log.d("BillingResponseType", mService.a(3, activity.getPackageName(), "inapp") + " df");
								Log.d("BillingResponseTypesub", mService.a(3, activity.getPackageName(), "subs") + " df");
								// Each pass requests owned "inapp" items with continueToken and
								// reads the three lists only when the response code is 0 and all
								// three keys are present.
								do {
									ownedItems = mService.a(3, activity.getPackageName(), "inapp", continueToken);
									// A bundle with no RESPONSE_CODE counts as 0 here, so it is
									// treated as success.
									response = getResponseCodeFromBundle(ownedItems);
									Log.d("BillingResponseItem", response + " df");
									if (response == 0) {
										if (ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST")
												&& ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST")
												&& ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
											ownedSkus2 = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
											purchaseDataList2 = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
											signatureList2 = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
											Log.d("BillingResponseSizes", ownedSkus2.size() + " f " + purchaseDataList2.size() + " " + signatureList2.size());
											// The item, data and signature lists are read at the
											// same index, so they must be aligned and of equal
											// length.
											for (iters = 0; iters < purchaseDataList2.size(); iters++) {
												String purchaseData = purchaseDataList2.get(iters);
												Log.d("PurchaseItem", purchaseData + " f");
												JSONObject object = new JSONObject(purchaseData);
												String purchaseToken = object.getString("purchaseToken");
												productId = object.getString("productId");
												if (purchaseToken != null) {
													// Only an owned item whose productId equals this
													// row's is passed to mService.b; other owned items
													// are left untouched.
													if (productId.equals(mDataset.get(position).getProductId())) {
														int consumeResponse = mService.b(3, activity.getPackageName(), purchaseToken);
														Log.d("Consumable", consumeResponse + " f");
													}
												}
												String signature = signatureList2.get(iters);
												inapp_purchase_data = ownedSkus2.get(iters);


												/**
												 * To verify if there are already objects that are owned
												 */
												if (Security.verifyPurchase(Constants.base64EncodedGooglePlayKey, purchaseData, signature)) {
													System.out.println("Sku is owned: " + inapp_purchase_data);
													Purchase purchase = new Purchase("inapp", purchaseData, signature);
													String token = purchase.getToken();
													if (TextUtils.isEmpty(token)) {
														System.out.println("BUG: empty/null token!");
														System.out.println("Purchase data: " + purchaseData);
													}
												} else {
													System.out.println("Purchase signature verification **FAILED**. Not adding item.");
													System.out.println("   Purchase data: " + purchaseData);
													System.out.println("   Signature: " + signature);
												}
											}
											String continueToken1 = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
											System.out.println("Continuation token: " + continueToken1);



										} else {
											System.out.println("Bundle returned from getPurchases() doesn't contain required fields.");
										}
									}
								} while (!TextUtils.isEmpty(continueToken));


							Log.d("Testinggg","1111");

							final Bundle skuDetails = mService.a(3, activity.getPackageName(),
									"inapp",querySkus);


							Log.d("Testinggg","222  " +skuDetails.size());
							int response_cod = skuDetails.getInt("RESPONSE_CODE");
							Log.d("Testinggg","333  " +response_cod);

							// The response code is stored as text first, so a code of 3 with no
							// details returns "3", which shows no toast.
							inapp_purchase_data=response_cod+"";
							if (response_cod == 0)
							{
								ArrayList<String> resultList = skuDetails.getStringArrayList("DETAILS_LIST");
								Log.d("Testinggg","333  " +resultList.size());

								for (String thisResponse : resultList) {
									JSONObject object = new JSONObject(thisResponse);
									final String sku = object.getString("productId");
									inapp_purchase_data = sku;
									final String price = object.getString("price");

									Log.d("Testinggg", sku + " price" + price);

									// Each nextString call yields 36 characters, each drawn from
									// the 36 entries of symbols; the first value is only printed
									// and the second is sent as payload.
									RandomString randomString = new RandomString(36);
									String RandomId = randomString.nextString();
									System.out.println("RandomString>>>>" + RandomId);

									// the second string is the one sent as developer payload
									String getId = randomString.nextString();
									Log.e("Random generated", ">>>>>" + getId);

									final Bundle buyIntentBundle = mService.a(3, activity.getPackageName(), sku, "inapp", getId);

									for (String key : buyIntentBundle.keySet())
									{
										Object value = buyIntentBundle.get(key);
										Log.d("INTNETEXtras", String.format("%s %s (%s)", key, value.toString(), value.getClass().getName()));
									}

									if (buyIntentBundle != null)
									{
										Log.d("Testinggg", "4444  " + buyIntentBundle.getParcelable("BUY_INTENT"));
										if (buyIntentBundle.getParcelable("BUY_INTENT") != null)
										{
											PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
											// Request code 1001 with no extra flags; the purchase
											// flow's result comes back to the activity's
											// onActivityResult, not to this adapter.
											activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
												1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
												Integer.valueOf(0));
										} else if (buyIntentBundle.containsKey("RESPONSE_CODE") && buyIntentBundle.getInt("RESPONSE_CODE") == 7)
										{
											// item already owned
											inapp_purchase_data = null;
										}
									}
									Log.d("Testinggg", "4444  ");
								}
							}

						}
						catch (JSONException e)
						{
							// Failures are only printed, so the task returns whatever
							// inapp_purchase_data held when the exception was thrown.
							e.printStackTrace();
						}
						catch (RemoteException e)
						{
							e.printStackTrace();
						}
						catch (IntentSender.SendIntentException e)
						{
							e.printStackTrace();
						}

						return inapp_purchase_data;
					}

					@Override
					protected void onPostExecute(String s)
					{
						super.onPostExecute(s);
						// Closes the dialog opened in onPreExecute, whatever the outcome.
						progress.dismiss();
						Log.d("PurchasedItem", s + " d");
						if (s == null)
						{
							Toast.makeText(activity, "Already purchased!", Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					protected void onPreExecute()
					{
						super.onPreExecute();
						progress = ProgressDialog.show(activity, "", "Connecting...");
						// Records the tapped row's id in a static field of the BuyCredit fragment
						// class, on the UI thread before the background work starts.
						co.quadano.sdk.ui.fragments.BuyCredit.requestedItem = mDataset.get(position).getId();

					}
				}.execute();

			}
		});
	}
	@Override
	public int getSwipeLayoutResourceId(int position)
	{
		return 0;
	}
	// View Holder Class
	public static class SimpleViewHolder extends RecyclerView.x
	{
		// text views for title and description
		private final TextView txtName;
		private final TextView txtCost;
		private final TextView txtDescription;
		TextView tv_start;

		/**
		 * Looks up the four views in the layout_list_buy_credit row inflated by
		 * onCreateViewHolder.
		 */
		public SimpleViewHolder(View itemView)
		{
			super(itemView);
			txtName = (TextView) itemView.findViewById(R.id.textview_plan_name);
			txtCost = (TextView) itemView.findViewById(R.id.textview_plan_cost);
			tv_start = (TextView) itemView.findViewById(R.id.tv_start);
			txtDescription = (TextView) itemView.findViewById(R.id.txt_description);
		}
	}

	public void removeItem(int position)
	{
		// Later items shift down by one position.
		mDataset.remove(position);
	}

	/**
	 * Filled by the static block: indices 0-9 hold '0' to '9' and 10-35 hold 'a' to 'z', e.g.
	 * index 10 gives 'a' and 35 gives 'z'.
	 */
	private static final char[] symbols = new char[36];
	private static final String TAG = BuyCreditAdapter.class.getSimpleName();
	a_2 mService;

	ServiceConnection mServiceConn = new ServiceConnection()
	{
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name,
									   IBinder service)
		{
			// Wraps the raw binder so later calls go through mService; onServiceDisconnected
			// clears it back to null.
			mService = a_2.a_3.a(service);
		}
	};

	/**
	 * Normalizes the code: absent gives 0, an Integer is returned as is, a Long such as 7L is
	 * narrowed to 7, and any other type throws RuntimeException.
	 */
	int getResponseCodeFromBundle(Bundle bundle)
	{
		Object responseCode = bundle.get("RESPONSE_CODE");

		if (responseCode == null)
		{
			System.out.println("Bundle with null response code, assuming OK (known issue)");
			return 0;
		}
		else if (responseCode instanceof Integer)
		{
			return ((Integer) responseCode).intValue();
		}
		else if (responseCode instanceof Long)
		{
			return (int) ((Long) responseCode).longValue();
		}
		else
		{
			System.out.println("Unexpected type for bundle response code.");
			System.out.println(responseCode.getClass().getName());
			throw new RuntimeException("Unexpected type for bundle response code: " + responseCode.getClass().getName());
		}
	}

	/**
	 * Runs once at class load, so symbols is filled before any RandomString draws from it.
	 */
	static
	{
		for (int idx = 0; idx < 10; ++idx)
			symbols[idx] = (char) ('0' + idx);
		for (int idx = 10; idx < 36; ++idx)
			symbols[idx] = (char) ('a' + idx - 10);
	}

	public class RandomString
	{

		private final Random random = new SecureRandom();

		private final char[] buf;

		public RandomString(int length)
		{
			// A length below 1 is rejected, so every string has at least one character.
			if (length < 1) throw new IllegalArgumentException("length < 1: " + length);
			buf = new char[length];
		}

		/**
		 * The single buffer is overwritten on each call, but new String copies it, so earlier
		 * results stay unchanged.
		 */
		public String nextString()
		{
			for (int idx = 0; idx < buf.length; ++idx)
				buf[idx] = symbols[random.nextInt(symbols.length)];

			return new String(buf);
		}

		public final class SessionIdentifierGenerator
		{
			private SecureRandom random = new SecureRandom();

			public String nextSessionId()
			{
				// 130 random bits written in base 32 give at most 26 characters, since each digit
				// carries 5 bits.
				return new BigInteger(130, random).toString(32);
			}
		}
	}
}
