// Stand-in for strongSwan's CharonVpnService: started with a stored profile it reports CONNECTING then CONNECTED to VpnStateService, started without one it disconnects; no tunnel is built.
package org.strongswan.android.logic;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.Bundle;
import android.os.IBinder;

import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;
import org.strongswan.android.logic.VpnStateService.ErrorState;
import org.strongswan.android.logic.VpnStateService.State;

public class CharonVpnService extends VpnService {
    private VpnStateService mService;
    /** The profile of the last start command, null to disconnect, applied once the state service is bound. */
    private VpnProfile mNextProfile;
    private boolean mCommandPending;
    private VpnProfile mCurrentProfile;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = ((VpnStateService.LocalBinder) service).getService();
            applyCommand();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        bindService(new Intent(this, VpnStateService.class), mServiceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Extras "_id" (the stored profile) and "password" (overriding the stored one) start a
     * connection; an intent without extras, or with an unknown id, disconnects.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent == null ? null : intent.getExtras();
        mNextProfile = null;
        if (extras != null) {
            VpnProfileDataSource dataSource = new VpnProfileDataSource(this).open();
            mNextProfile = dataSource.getVpnProfile(extras.getLong(VpnProfileDataSource.KEY_ID));
            dataSource.close();
            if (mNextProfile != null) {
                mNextProfile.setPassword(extras.getString(VpnProfileDataSource.KEY_PASSWORD));
            }
        }
        mCommandPending = true;
        applyCommand();
        return START_NOT_STICKY;
    }

    private void applyCommand() {
        if (mService == null || !mCommandPending) {
            return;
        }
        mCommandPending = false;
        if (mCurrentProfile != null) {
            disconnect();
        }
        mCurrentProfile = mNextProfile;
        if (mCurrentProfile != null) {
            mService.setState(State.CONNECTING, ErrorState.NO_ERROR);
            // Without a gateway there is no host to look up; the error is reported while still
            // CONNECTING.
            String gateway = mCurrentProfile.getGateway();
            if (gateway == null || gateway.isEmpty()) {
                mService.setState(State.CONNECTING, ErrorState.LOOKUP_FAILED);
            } else {
                mService.setState(State.CONNECTED, ErrorState.NO_ERROR);
            }
        }
    }

    private void disconnect() {
        mService.setState(State.DISCONNECTING, ErrorState.NO_ERROR);
        mService.setState(State.DISABLED, ErrorState.NO_ERROR);
        mCurrentProfile = null;
    }

    @Override
    public void onDestroy() {
        if (mService != null) {
            if (mCurrentProfile != null) {
                disconnect();
            }
            unbindService(mServiceConnection);
        }
        super.onDestroy();
    }
}
