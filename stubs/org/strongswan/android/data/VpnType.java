// Stand-in for strongSwan's VpnType: the kind of VPN a stored profile describes.
package org.strongswan.android.data;

public enum VpnType {
    IKEV2_EAP
}
