// Stand-in for the support library's FragmentTransaction: hands on to a platform FragmentTransaction.
package android.support.v4.c;

public class FragmentTransaction {
    private final android.app.FragmentTransaction tx;

    FragmentTransaction(android.app.FragmentTransaction tx) {
        this.tx = tx;
    }

    public FragmentTransaction b(int containerViewId, ad fragment) {
        tx.replace(containerViewId, fragment.host);
        return this;
    }

    public FragmentTransaction a(String name) {
        tx.addToBackStack(name);
        return this;
    }

    public int h() {
        return tx.commitAllowingStateLoss();
    }
}
