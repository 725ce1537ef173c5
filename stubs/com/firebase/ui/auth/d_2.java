// Stand-in for the outside sign-in screens library: the sign-in result handed back in "extra_idp_response".
package com.firebase.ui.auth;

import android.os.Parcel;
import android.os.Parcelable;

public class d_2 implements Parcelable {

    private final String providerType;
    private final String phoneNumber;
    private final String token;

    d_2(String providerType, String phoneNumber, String token) {
        this.providerType = providerType;
        this.phoneNumber = phoneNumber;
        this.token = token;
    }

    /** getPhoneNumber. */
    public String d() {
        return phoneNumber;
    }

    /** getIdpToken. */
    public String e() {
        // Gives the signed-in user's ID token for a phone sign-in, while the real response holds
        // no identity-provider token for the phone provider and gives null.
        return token;
    }

    /** getProviderType. */
    public String g() {
        return providerType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(providerType);
        out.writeString(phoneNumber);
        out.writeString(token);
    }

    public static final Creator<d_2> CREATOR = new Creator<d_2>() {
        @Override
        public d_2 createFromParcel(Parcel in) {
            return new d_2(in.readString(), in.readString(), in.readString());
        }

        @Override
        public d_2[] newArray(int size) {
            return new d_2[size];
        }
    };
}
