// Stand-in for the support library's FragmentManager: wraps a platform FragmentManager, one wrapper per manager.
package android.support.v4.c;

import android.app.FragmentManager;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

public class ai_2 {
    private static final Map<FragmentManager, WeakReference<ai_2>> WRAPPERS = new WeakHashMap<>();

    final FragmentManager fm;

    private ai_2(FragmentManager fm) {
        this.fm = fm;
    }

    static ai_2 of(FragmentManager fm) {
        if (fm == null) return null;
        WeakReference<ai_2> ref = WRAPPERS.get(fm);
        ai_2 wrapper = ref == null ? null : ref.get();
        // The map holds each wrapper only weakly, so a wrapper nobody references may be collected,
        // and the next call then makes a new one for the same manager.
        if (wrapper == null) {
            wrapper = new ai_2(fm);
            WRAPPERS.put(fm, new WeakReference<>(wrapper));
        }
        return wrapper;
    }

    public FragmentTransaction a() {
        return new FragmentTransaction(fm.beginTransaction());
    }

    public ad a(int id) {
        return ad.ownerOf(fm.findFragmentById(id));
    }

    public void a(String name, int flags) {
        fm.popBackStack(name, flags);
    }

    public void e() {
        fm.popBackStack();
    }

    public void popBackStack() {
        fm.popBackStack();
    }

    public int f() {
        return fm.getBackStackEntryCount();
    }
}
