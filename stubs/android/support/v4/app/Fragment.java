// Stand-in for the support library's Fragment under its plain name; the same as android.support.v4.c.ad.
package android.support.v4.app;

public class Fragment extends android.support.v4.c.ad {
}
