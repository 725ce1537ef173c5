// Stand-in for the support library's Fragment: an app fragment that owns a platform fragment (its Host) and hands on to it.
package android.support.v4.c;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Constructor;

public class ad {
    private static final String OWNER = "android.support:owner";

    Host host = new Host(this);
    private ad target;

    public ad() {
    }

    static ad ownerOf(android.app.Fragment fragment) {
        return fragment instanceof Host ? ((Host) fragment).owner : null;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroyView() {
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public ae getActivity() {
        return (ae) host.getActivity();
    }

    public Context getContext() {
        return host.getContext();
    }

    public Resources getResources() {
        return host.getResources();
    }

    public ai_2 getFragmentManager() {
        return ai_2.of(host.getFragmentManager());
    }

    public ai_2 getChildFragmentManager() {
        return ai_2.of(host.getChildFragmentManager());
    }

    public View getView() {
        return host.getView();
    }

    public Bundle getArguments() {
        return host.getArguments();
    }

    public void setArguments(Bundle args) {
        host.setArguments(args);
    }

    public boolean isAdded() {
        return host.isAdded();
    }

    public boolean isVisible() {
        return host.isVisible();
    }

    public void startActivity(Intent intent) {
        host.startActivity(intent);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        host.startActivityForResult(intent, requestCode);
    }

    /**
     * Unlike the library's Fragment, requestCode is ignored and the target is kept only in this
     * field, which is never saved. A host rebuilt from saved state gets a new owner from the
     * no-arg constructor, with no target.
     */
    public void setTargetFragment(ad fragment, int requestCode) {
        target = fragment;
    }

    public ad getTargetFragment() {
        return target;
    }

    /**
     * The platform fragment that lives in the FragmentManager for an ad. It is a DialogFragment so that
     * ac can show it as a dialog; in a container it behaves as a plain fragment.
     */
    public static class Host extends DialogFragment {
        ad owner;

        public Host() {
        }

        Host(ad owner) {
            this.owner = owner;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (owner == null) {
                // The platform recreated this host from saved state: recreate its owner too.
                try {
                    Constructor<?> ctor = Class.forName(savedInstanceState.getString(OWNER)).getDeclaredConstructor();
                    ctor.setAccessible(true);
                    owner = (ad) ctor.newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                owner.host = this;
            }
            owner.onCreate(savedInstanceState);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putString(OWNER, owner.getClass().getName());
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return ((ac) owner).onCreateDialog(savedInstanceState);
        }

        Dialog defaultDialog(Bundle savedInstanceState) {
            return super.onCreateDialog(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return owner.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            owner.onViewCreated(view, savedInstanceState);
        }

        @Override
        public void onStart() {
            super.onStart();
            owner.onStart();
        }

        @Override
        public void onResume() {
            super.onResume();
            owner.onResume();
        }

        @Override
        public void onPause() {
            super.onPause();
            owner.onPause();
        }

        @Override
        public void onStop() {
            super.onStop();
            owner.onStop();
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            owner.onDestroyView();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            owner.onDestroy();
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            owner.onActivityResult(requestCode, resultCode, data);
        }
    }
}
