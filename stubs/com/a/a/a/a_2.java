// Stand-in for the outside in-app billing service interface: a store that sells nothing here, so every answer is unpaid.
package com.a.a.a;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;

/** Billing service calls; answers use the billing API's response codes. */
public interface a_2 {

    /** isBillingSupported. */
    int a(int apiVersion, String packageName, String type) throws RemoteException;

    /** getPurchases: the items the user owns. */
    Bundle a(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    /** getSkuDetails for the ids under "ITEM_ID_LIST". */
    Bundle a(int apiVersion, String packageName, String type, Bundle skus) throws RemoteException;

    /** getBuyIntent. */
    Bundle a(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    /** consumePurchase. */
    int b(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    /** The service as bound: billing is unavailable, nothing is owned and nothing can be bought. */
    class a_3 implements a_2 {

        static final int BILLING_UNAVAILABLE = 3;
        static final int ITEM_NOT_OWNED = 8;

        /** asInterface: a service object in this process is used as it is; otherwise (also nothing) the local service answers. */
        public static a_2 a(IBinder binder) {
            return binder instanceof a_2 ? (a_2) binder : new a_3();
        }

        @Override
        public int a(int apiVersion, String packageName, String type) {
            return BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle a(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle owned = new Bundle();
            owned.putInt("RESPONSE_CODE", 0);
            owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
            owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
            return owned;
        }

        @Override
        public Bundle a(int apiVersion, String packageName, String type, Bundle skus) {
            return response(BILLING_UNAVAILABLE);
        }

        @Override
        public Bundle a(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            return response(BILLING_UNAVAILABLE);
        }

        @Override
        public int b(int apiVersion, String packageName, String purchaseToken) {
            return ITEM_NOT_OWNED;
        }

        private static Bundle response(int code) {
            Bundle reply = new Bundle();
            reply.putInt("RESPONSE_CODE", code);
            return reply;
        }
    }
}
