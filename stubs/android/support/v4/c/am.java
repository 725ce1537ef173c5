// Stand-in for the support library's FragmentPagerAdapter: each page is a fragment added to the pager by a FragmentManager.
package android.support.v4.c;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public abstract class am extends PagerAdapter {
    private final ai_2 manager;
    private android.app.FragmentTransaction tx;

    public am(ai_2 fm) {
        manager = fm;
    }

    public abstract ad getItem(int position);

    /** Names the page's fragment in the manager, so a page with the same id is found again. */
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (tx == null) tx = manager.fm.beginTransaction();
        String name = "android:switcher:" + container.getId() + ":" + getItemId(position);
        android.app.Fragment existing = manager.fm.findFragmentByTag(name);
        if (existing != null) {
            tx.attach(existing);
            return ad.ownerOf(existing);
        }
        ad item = getItem(position);
        if (item != null) tx.add(container.getId(), item.host, name);
        return item;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return object != null && ((ad) object).getView() == view;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (tx != null) {
            tx.commitNowAllowingStateLoss();
            tx = null;
        }
    }
}
