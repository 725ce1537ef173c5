/*
 * Supplies the first-run welcome flow. getMain returns a host screen whose pager uses a
 * FragmentAdapter built with a count of 5, with a CirclePageIndicator linked to that pager.
 * getFirst through getFifth each return a new page instance per call. The first four pages only
 * inflate a layout, choosing the Chinese or English variant from Constants.isChines. The fifth
 * page also wires a done button and a terms line whose two clickable spans open the terms or
 * privacy screen through the fragment manager held by the application object.
 */
package co.quadano.sdk.ui.fragments;

import android.os.Bundle;
import android.support.annotation.aa;
import android.support.v4.c.ad;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import co.quadano.sdk.R;
import co.quadano.sdk.ShareGApplication;
import co.quadano.sdk.adapters.FragmentAdapter;
import co.quadano.sdk.utils.Constants;

import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.f;

public class WelcomeFragment {
    private final String TAG = "ShareG Offers";

    /**
     * The private constructor leaves the static factories as the only entry points.
     */
    private WelcomeFragment() {
    }

    /**
     * Each factory builds a new instance; nothing is cached or reused between calls.
     */
    public static ad getFirst() {
        return new Singleton.firstPage();
    }

    public static ad getSecond() {
        return new Singleton.secondPage();
    }

    public static ad getThird() {
        return new Singleton.thirdPage();
    }

    public static ad getFourth() {
        return new Singleton.forthPage();
    }

    public static ad getFifth() {
        return new Singleton.fifthPage();
    }

    public static ad getMain() {
        return new Singleton.main();
    }

    private static class Singleton {
        /**
         * Host of the flow; it keeps the pager, the adapter and the indicator created in
         * onCreateView.
         */
        public static class main extends ad {

            private final String TAG = "First Run";

            private ViewPager mPager;
            private FragmentAdapter mAdapter;
            f mIndicator;

            public main() {
                // Required empty public constructor
            }

            @Override
            public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
            }

            @Override
            @aa
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                // Inflate the layout for this fragment
                View rootView = inflater.inflate(R.layout.welcome_fragment, container, false);

                // The adapter receives this screen's child fragment manager and the count 5.
                mAdapter = new FragmentAdapter(getChildFragmentManager(), 5);

                mPager = (ViewPager) rootView.findViewById(R.id.pager);
                mPager.setAdapter(mAdapter);

                // The indicator is linked after setAdapter because
                // CirclePageIndicator.setViewPager throws when the pager has no adapter yet; it
                // reads the adapter's page count to draw its dots.
                CirclePageIndicator circlePageIndicator = (CirclePageIndicator) rootView.findViewById(R.id.indicator);
                mIndicator = circlePageIndicator;

                circlePageIndicator.setViewPager(mPager);

                return rootView;
            }

            @Override
            public void onResume() {
                super.onResume();
            }
        }

        public static class firstPage extends ad {

            private final String TAG = "ShareG FirstPage";

            public firstPage() {
                // Required empty public constructor
            }

            @Override
            public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
            }

            /**
             * Picks the Chinese layout when isChines is set and the English one otherwise; the
             * flag is read each time the view is created, so a change takes effect on the next
             * inflation.
             */
            @Override
            @aa
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                // Inflate the layout for this fragment
                if (Constants.isChines) {

                    return inflater.inflate(R.layout.chinese_welcome_first, container, false);
                } else {
                    return inflater.inflate(R.layout.welcome_first, container, false);
                }
            }
        }

        public static class secondPage extends ad {

            private final String TAG = "Second page";

            public secondPage() {
                // Required empty public constructor
            }

            @Override
            public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
            }

            /**
             * Same language choice as the first page, with the second-page layouts.
             */
            @Override
            @aa
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                // Inflate the layout for this fragment
                if (Constants.isChines) {
                    return inflater.inflate(R.layout.chinese_welcome_second, container, false);
                } else {
                    return inflater.inflate(R.layout.welcome_second, container, false);
                }
            }
        }

        public static class thirdPage extends ad {

            private final String TAG = "Second page";

            public thirdPage() {
                // Required empty public constructor
            }

            @Override
            public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
            }

            /**
             * Same language choice again, with the third-page layouts.
             */
            @Override
            @aa
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                // Inflate the layout for this fragment
                if (Constants.isChines) {
                    return inflater.inflate(R.layout.chinese_welcome_third, container, false);
                } else {
                    return inflater.inflate(R.layout.welcome_third, container, false);
                }
            }
        }

        public static class forthPage extends ad {

            private final String TAG = "Second page";

            public forthPage() {
                // Required empty public constructor
            }

            @Override
            public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
            }

            @Override
            @aa
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                // Inflate the layout for this fragment

                if (Constants.isChines) {
                    // Unlike the earlier pages, the English layout is returned after the if with
                    // no else; the result is the same.
                    return inflater.inflate(R.layout.chinese_welcome_fourth, container, false);
                }
                return inflater.inflate(R.layout.welcome_forth, container, false);
            }
        }


        /**
         * The final page keeps the application object, the terms text view and the done button as
         * fields.
         */
        public static class fifthPage extends ad {

            public TextView terms_cond;
            public Button done;
            private final String TAG = "Second page";
            public ShareGApplication shareGApplication;

            public fifthPage() {

            }

            @Override
            public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);

                // getActivity() must be non-null here, and the cast requires the app's Application
                // class to be ShareGApplication.
                shareGApplication = (ShareGApplication) getActivity().getApplication();

            }

            @Override
            @aa
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                // Inflate the layout for this fragment
                View v;

                if (Constants.isChines) {
                    v = inflater.inflate(R.layout.chinese_welcome_fifth, container, false);
                } else {
                    v = inflater.inflate(R.layout.welcome_fifth, container, false);
                }

                terms_cond = (TextView) v.findViewById(R.id.tv_terms_cond);
                done = (Button) v.findViewById(R.id.b_ok);

                // Done calls e() on the fragment manager held by the application object, not on
                // this page's own manager.
                done.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((ShareGApplication) getActivity().getApplication()).getChildFragmentManager()
                                .e();
                    }
                });

                // The clickable text is built in the same language as the inflated layout.
                if (Constants.isChines)
                    customTextViewChinese(terms_cond);
                else
                    customTextView(terms_cond);

                return v;
            }

            @Override
            public void onResume() {
                super.onResume();
            }

            private void customTextView(TextView view) {
                // Each span's range comes from lengths: right after a label is appended, it covers
                // [length - label length, length). "By continuing, you accept the " has 30
                // characters and "Terms & Conditions" has 18, so the first span covers 30 to 48.
                SpannableStringBuilder spanTxt = new SpannableStringBuilder("By continuing, you accept the ");
                spanTxt.append("Terms & Conditions");
                // The click handler passes the main container id and a TermsAndConditions instance
                // through the application object's fragment manager; it calls getActivity() at tap
                // time, so it relies on the page still being attached.
                spanTxt.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        ((ShareGApplication) getActivity().getApplication()).getChildFragmentManager()
                                .a()
                                .b(R.id.shareg_main_container, TermsAndConditions.getInstance())
                                .a("")
                                .h();
                    }
                }, spanTxt.length() - "Terms & Conditions".length(), spanTxt.length(), 0);
                // " and " adds 5 characters and "Privacy Policy" adds 14, so the privacy span
                // covers 53 to 67 and the separator stays unlinked.
                spanTxt.append(" and ");
                spanTxt.append("Privacy Policy");
                spanTxt.setSpan(new ClickableSpan() {
                    public void onClick(View widget) {
                        ((ShareGApplication) getActivity().getApplication()).getChildFragmentManager()
                                .a()
                                .b(R.id.shareg_main_container, PrivacyPolicy.getInstance())
                                .a("")
                                .h();
                    }
                }, spanTxt.length() - "Privacy Policy".length(), spanTxt.length(), 0);
                // White is applied last over the whole range 0 to 67, so it also covers both
                // links; every span here uses flags 0.
                spanTxt.setSpan(new ForegroundColorSpan(getActivity().getResources().getColor(R.color.white)), 0, spanTxt.length(), 0);
                // LinkMovementMethod is needed for ClickableSpan taps to be delivered; without it
                // the text shows but clicks do nothing.
                view.setMovementMethod(LinkMovementMethod.getInstance());
                // The SPANNABLE buffer type keeps the spans attached to the text the view
                // displays.
                view.setText(spanTxt, TextView.BufferType.SPANNABLE);
            }

            private void customTextViewChinese(TextView view) {
                // Same steps in Chinese: String.length() counts UTF-16 units, one per character
                // here, so "继续，你接受 " has 7 and "条款和条件" has 5, giving a terms span of 7 to 12.
                SpannableStringBuilder spanTxt = new SpannableStringBuilder("继续，你接受 ");
                spanTxt.append("条款和条件");
                spanTxt.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        ((ShareGApplication) getActivity().getApplication()).getChildFragmentManager()
                                .a()
                                .b(R.id.shareg_main_container, TermsAndConditions.getInstance())
                                .a("")
                                .h();
                    }
                }, spanTxt.length() - "条款和条件".length(), spanTxt.length(), 0);
                // The three-character separator brings the length to 15, and the four-character
                // privacy label then gets the span 15 to 19.
                spanTxt.append(" 和 ");
                spanTxt.append("隐私政策");
                spanTxt.setSpan(new ClickableSpan() {
                    public void onClick(View widget) {
                        ((ShareGApplication) getActivity().getApplication()).getChildFragmentManager()
                                .a()
                                .b(R.id.shareg_main_container, PrivacyPolicy.getInstance())
                                .a("")
                                .h();
                    }
                }, spanTxt.length() - "隐私政策".length(), spanTxt.length(), 0);
                // As in the English version, the white color span is added after both links and
                // covers the whole text, 0 to 19.
                spanTxt.setSpan(new ForegroundColorSpan(getActivity().getResources().getColor(R.color.white)), 0, spanTxt.length(), 0);
                view.setMovementMethod(LinkMovementMethod.getInstance());
                view.setText(spanTxt, TextView.BufferType.SPANNABLE);
            }
        }
    }
}
