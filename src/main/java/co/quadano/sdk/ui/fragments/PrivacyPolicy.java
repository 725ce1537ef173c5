/*
 * Shows a fixed privacy policy as four blocks of HTML-rendered text, with a back button. It makes
 * no network calls and keeps no saved state. getInstance hands out a new mInstance. Its
 * onCreateView inflates privacy_policy, fills tvPrivacyPolicy, tvMarketingOutput, tvChildrenPp and
 * tvContactsPp from string literals, and wires the back button. onPause clears any snackbar
 * through UserInterface when the screen goes away.
 */
package co.quadano.sdk.ui.fragments;

import android.os.Bundle;
import android.support.annotation.aa;
import android.support.v4.c.ad;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import co.quadano.sdk.R;
import co.quadano.sdk.utils.UserInterface;

/**
 * Only a holder for getInstance and the nested screen class; it has no state besides its TAG
 * string.
 */
public class PrivacyPolicy {
    private final String TAG = "Northwind Privacy Policy";

    /**
     * Private, so the holder is never instantiated and getInstance is the entry point.
     */
    private PrivacyPolicy() {
    }

    /**
     * Creates a new mInstance on each call, so every time the screen opens it starts from a
     * freshly inflated view.
     */
    public static ad getInstance() {
        return new Singleton.mInstance();
    }

    /**
     * Public, unlike the matching holder in Permission, so other code can also reference mInstance
     * directly.
     */
    public static class Singleton {
        public static final class mInstance extends ad {

            /**
             * Cast to Button from b_back, so the layout must declare a Button, or a subclass of
             * one, for that id; otherwise the cast throws ClassCastException.
             */
            private Button ivBack;
            /**
             * One view per policy block. Each is filled once in onCreateView and not changed
             * afterwards.
             */
            public TextView tvPrivacyPolicy, tvMarketingOutput, tvChildrenPp, tvContactsPp;
            private final String TAG = "Northwind Privacy Policy UserInterface";

            @Override
            public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
            }

            @aa
            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

                // Inflated with a null root, so container is not used and the layout root's
                // layout_ attributes have no parent to resolve against.
                View view = inflater.inflate(R.layout.privacy_policy, null);
                ivBack = (Button) view.findViewById(R.id.b_back);
                tvPrivacyPolicy = (TextView) view.findViewById(R.id.tv_privacypolicy);
                tvMarketingOutput = (TextView) view.findViewById(R.id.tv_marketingoutput);
                tvChildrenPp = (TextView) view.findViewById(R.id.tv_children);
                tvContactsPp = (TextView) view.findViewById(R.id.tv_contacts_pp);
                // LinkMovementMethod lets link spans in the converted HTML respond to taps, and
                // setClickable keeps the view accepting the touches it needs.
                tvPrivacyPolicy.setClickable(true);
                tvPrivacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());
                tvPrivacyPolicy.setText(Html.fromHtml(("Thank you for downloading Northwind mobile application, and/or for visiting the website located at\u00a0www.northwind.example and/or for using any of our services that links to and utilizes this Privacy Policy and Terms & Conditions (all platforms collectively referred to as the \"Services\"). The Services are property of Northwind, Inc. (\"Company,\" \"we,\" \"our,\" or \"us\") that enables end-user (\"Visitors\") to use the Services hereunder. This Privacy Policy describes the ways in which Company collects, uses, and discloses information about you when you access and/or utilize the Services. By accessing, viewing, downloading, or otherwise using the Services, you consent to the collection, use, and disclosure of your information as set forth in this Privacy Policy, now and as amended or modified by us."
                        + "\nInformation Collected by Company" + "\nWhen you sign up for or use our Services we may ask you to provide certain information. For example, we may ask you to provide personally identifying information - information that personally identifies you or can be used to directly contact you - such as your name, e-mail address or phone number. If you contact us, we may keep a record of your communication and contact information."
                        + "\nWhen you use the Services, you choose to route all of your mobile data traffic through, or to, Company's servers. As a result, we receive information regarding you, your online activities, and your device or browser when you use the Services. For example, we may receive:"
                        + "\nInformation about your device, including the type of device, its operating system, the mobile carrier or network, MSISDN, IP address, GPS or other general location information, and device identifiers. When you utilize any Services, you may permit us to access data on or about your device, including permissions obtained through our Services. Information about your mobile applications and data usage, including the applications installed on your device, your use of those applications, the websites you visit, and the amount of data you use. Log information and other data from your device, such as webpage addresses and data fields. We may receive the content of your communications and other mobile data transactions when your mobile data is transferred through our server. We may also receive geo-location information when you access location-based services on a device that uses one of our Services. While we may receive this data as part of the provision of the Services, we do not log or otherwise collect the content of those communications unless we tell you about it in this Privacy Policy or with your permission."
                        + "\nInformation You Submit to Company" + "\nWe collect information that you provide when you use the Services or when you contact us with a question, comment, or request. This can include, but is not limited to, your: (a) e-mail address; (b) full name; (c) company name; (d) date of birth; (e) password; (f) mailing address; (g) credit card information and (h) phone number."
                        + "\nInformation Collected Automatically About Your Usage of the Services" + "\nWhen you utilize the Services, we or our third-party service providers may use a \"Cookie\" - a small, text-only file that we save to your hard drive - or similar technologies to automatically collect and store non-personally-identifiable information about your usage of the Services such as your IP address, your browser type, the links and items you click on, ad impressions on your web browser, and the web pages you visit. Cookies enhance your experience at the Services, and are in many instances necessary for the provision the Services. For example, we use Cookies to store your password so you do not have to enter it more than once, and to recognize you if you return to the Services using the same web browser."
                        + "\nIf you do not want the Services to collect this information through Cookies, you may set your web browser to reject Cookies from the Services, or to inform you when a Cookie has been sent to your computer and provide you with the opportunity to refuse that Cookie. Each web browser is different, so please check your browser's \"Help\" menu to learn how to change your Cookie preferences. Please be advised that where you disable or reject Cookies, you may not be able to use the Services or experience the full functionality of the Services."
                        + "\nWhen you use Services, we also may collect your mobile device's unique identification number and Mobile Station International Subscriber Directory Number (mobile phone number). We may collect any precise geo-location information from you or your mobile device."
                        + "\nUse of Information Collected by Company" + "\nWe use the information that we collect from you for a number of purposes, including: to provide you with products, Services, or information you request; to develop new Services; to process, or in connection with, any payments or transactions that you authorize; to send you Service-related communications; analyze how you use the Services; to respond to your inquiries; to deliver marketing communications or promotional materials that may be of interest to you, subject to other terms of this Privacy Policy; to generate and analyze statistics about your use of the Services (e.g., to determine the demographics of our Visitors); for internal business purposes (e.g., to analyze and manage our business, to allow us to better tailor the Services to our Visitors' needs); to customize your experience on the Services; and to detect and protect against fraud, infringement, or other violations of our Terms of Service."
                        + "\nWe also may aggregate, anonymize, or merge any of the information we collect through the Services or elsewhere for these purposes, except as expressly stated otherwise in this Privacy Policy."
                        + "\nSharing of Information Collected by the Services" + "\nWe may share the information we collect from you with third parties, affiliates and service providers who work on our behalf including, but not limited to: e-mail service providers to send out e-mails on our behalf; sales partners to sell you our Services; data partners to process data on our behalf; and marketing partners who may market our products to you on our behalf and provide analysis of such marketing efforts. These third party and service providers will have access to your information as needed to perform their functions on our behalf but we do not permit them to use your information for other purposes. These businesses and third parties may include, but are not limited to: (a) providers of direct marketing services and applications, including lookup and reference, data enhancement, suppression, and validation vendors; (b) e-mail marketers; (c) telemarketers (where permitted by applicable law); (d) text-message-based marketers (where permitted by applicable law); (e) direct marketers; and (f) online advertising networks. While Company strongly encourages these third parties to adopt responsible approaches to online marketing, Company is not responsible for their information practices, which are governed by their respective privacy policies, which may differ from this Privacy Policy; to any acquiring entity in connection with any sale, merger, consolidation, change in control, transfer of substantial assets, reorganization, or liquidation of Company; to respond to a subpoena, court order, or legal process served on us or otherwise to comply with the law; when we believe that disclosure is necessary to protect the rights of Company, its parents, subsidiaries, affiliates, joint ventures, or third-party service providers, and each of their respective members, officers, directors, employees, agents, shareholders, co-branders, content licensors, suppliers, contractors, attorneys, and other partners, such as to enforce or apply this Privacy Policy, the Terms and Conditions, and other applicable Company agreements and policies; and to protect the rights, property, or safety of you or others (e.g., by exchanging information with other companies and organizations for fraud protection purposes, by providing information to law enforcement where we believe the Services is being or has been used to commit unlawful acts)."
                        + "\nWe do not share precise geo-location information (such as collected from your mobile device) with third parties unless you expressly consent to such sharing."
                        + "\nIn addition, we may share aggregate reports comprised of the demographic, usage, and/or other characteristics of our Visitors as a group, which will never identify you personally, with third parties."
                        + "\nPush Notifications" + "\nPush notifications are the messages or notifications that mobile apps send to your mobile device. We send push notifications to your mobile device through services such as Apple's Push Notification Service for iOS devices and Google's Cloud Messaging for Android devices. Both services are standard features of these mobile device operating systems. The privacy policy of the service provider manages access, use and disclosure of your personal data that results from your use of these services."
                        + "\nData Retention" + "\nWe will retain the information that we have collected about you indefinitely."
                        + "\nChanges to Our Privacy Policy" + "\nCompany may amend or modify this Privacy Policy, in whole or in part, from time to time in its sole discretion, effective immediately upon prominently posting a link to those changes on our Services’ homepage or directly communicating them to you. If we make material changes to this Privacy Policy, we will notify you here or by means of a notice on our home page. Your continued use of or access to the Services after any posted amendment or modification to this Privacy Policy or receipt of Privacy Policy change notification e-mail constitutes an affirmative acknowledgment and acceptance by you of the amended or modified Privacy Policy."
                        + "\nSecurity" + "\nWe endeavor to keep all information that we collect from or about you protected both online and off-line. Unfortunately, no data security system or transmission over the Internet is guaranteed to be 100% secure. As a result, while we strive to protect your personal information, we cannot ensure or warrant the security of any information that you transmit to us, and you do so at your own risk."
                        + "\nMarketing Opt-out" + "\nWhere you receive marketing e-mails sent by us or one of our third-party advertisers, you may unsubscribe from receiving such marketing e-mails at any time by following the instructions contained at the end of the e-mail. We may maintain separate e-mail lists for different purposes, so you may need to unsubscribe from multiple lists. However, even where you unsubscribe from all of our and our third-party advertisers' lists, you may receive marketing e-mails in the future if you opt in to a different e-mail marketing program, although you can always unsubscribe from such programs as well by following the instructions contained at the end of the any e-mail you receive."

                ).replace("\n", "<br>")));
                tvMarketingOutput.setClickable(true);
                tvMarketingOutput.setMovementMethod(LinkMovementMethod.getInstance());
                // Same set-up for the second block, but this text reaches Html.fromHtml without
                // the <br> replacement, so each "\n" here is rendered as ordinary whitespace.
                tvMarketingOutput.setText(Html.fromHtml("You also may, at any time, notify Company that you do not wish to have Company disclose your information to third parties for the purposes of sending you marketing offers and promotions by visiting\u00a0www.northwind.example/privacypolicy."
                        + "\nInformation sent on behalf of third-party advertisers is prepared several days in advance, so you may continue to receive e-mail from us or our third-party advertisers for up to ten (10) days after submitting an unsubscribe request as detailed above."
                        + "\nLinks" + "\nThe Services may contain links to other websites on the Internet that are owned and operated by third parties. In some instances, these websites are co-branded and the third parties are entitled to use Company's name and logo on their websites. Please be aware that Company is not responsible for the data practices of such websites, which shall be subject to those websites' privacy policies. We encourage you to be aware when you leave the Services and to read the privacy policy of each and every website that you link to from the Services. This Privacy Policy applies solely to information collected by the Services."
                        + "\nInternational Transfers" + "\nWe may store and process your information through third-party or affiliate hosting services in the United States, European Economic Area (\"EEA\"), and other international jurisdictions. As a result, we may transfer your information, including personally identifying information, to a jurisdiction with different data protection laws than your jurisdiction. By using the Services, you explicitly and unambiguously consent to the transfer of your information internationally, including but not limited to the United States, for the purposes described in this Privacy Policy."

                ));
                tvChildrenPp.setClickable(true);
                tvChildrenPp.setMovementMethod(LinkMovementMethod.getInstance());
                // The third block, on children's privacy and residents' disclosure rights, is
                // built the same way, and its embedded "\n" characters are also left to HTML
                // whitespace rules.
                tvChildrenPp.setText(Html.fromHtml("Company is very sensitive to the issue of children's privacy. The Services, as well as its products and services, are not developed for or directed at children. Visitors under thirteen (13) years of age are not eligible to use the Services and we do not knowingly solicit or collect personal information from any Visitor that we actually know is under the age of thirteen (13). Company encourages parents and guardians to spend time online with their children and to participate and monitor the interactive activities of their children. If you believe that your child has provided Company with any personally identifiable information without your consent, please e-mail us at\u00a0support@northwind.example."
                        + "\nYour California Privacy Rights" + "\nCalifornia law permits residents of California to request certain details about what personal information a company shares with third parties for the third parties' direct marketing purposes. Company does not share your personal information with third parties for the third parties' own and independent direct marketing purposes unless we receive your permission. If you have questions about our sharing practices or your rights under California law, please write us at Northwind, Inc., 123 Sample Road, Anytown, CA 00000."

                ));
                tvContactsPp.setClickable(true);
                tvContactsPp.setMovementMethod(LinkMovementMethod.getInstance());
                // The contact block is a single sentence, so no line-break handling is needed.
                tvContactsPp.setText(Html.fromHtml("If you have any questions about this Privacy Policy, the Services, or your dealings with the Services, please feel free to contact us at support@northwind.example or at:"));
                ivBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getFragmentManager().e();

                    }
                });

                return view;
            }

            @Override
            public void onPause() {
                // Called after the superclass pause on every pause; there is no check here for
                // whether a snackbar is visible.
                super.onPause();
                // dismiss snackbar if any attached
                UserInterface.dismissSnack();
            }
        }
    }
}
