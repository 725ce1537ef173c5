// Stand-in for strongSwan's VpnProfile: one stored VPN profile (a row of VpnProfileDataSource).
package org.strongswan.android.data;

public class VpnProfile {
    private long mId = -1;
    /**
     * This holds only some of the real profile's fields; MTU, port, UUID and split-tunnel settings
     * are absent.
     */
    private String mName, mGateway, mUsername, mPassword, mCertificateAlias;
    private VpnType mVpnType;

    public long getId() {
        return mId;
    }

    void setId(long id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getGateway() {
        return mGateway;
    }

    public void setGateway(String gateway) {
        mGateway = gateway;
    }

    public VpnType getVpnType() {
        return mVpnType;
    }

    public void setVpnType(VpnType type) {
        mVpnType = type;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public String getCertificateAlias() {
        return mCertificateAlias;
    }

    public void setCertificateAlias(String alias) {
        mCertificateAlias = alias;
    }
}
