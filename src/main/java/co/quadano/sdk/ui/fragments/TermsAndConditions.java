/*
 * Builds a screen that shows fixed legal-terms text. A static factory hands out a new
 * support-library fragment. That fragment's onCreateView inflates a layout, finds one button and
 * four text views, and fills each text view with a hard-coded string parsed by Html.fromHtml. The
 * longest string has its newlines turned into <br> tags before parsing, so its section headings
 * land on their own lines. Tapping the button pops the fragment back stack of the attached
 * manager, and each pause calls the static UserInterface helper. No state is shared between
 * fragment instances; each one keeps only references to the views from its latest inflation.
 */
package co.quadano.sdk.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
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
 * Terms and Conditions Fragment
 */
public class TermsAndConditions {

    private final String TAG = "Sampleco Terms and Conditions";
    /**
     * The private constructor is the only constructor, so code outside this class cannot create an
     * instance. The outer class is used only through its static getInstance method and its nested
     * classes.
     */
    private TermsAndConditions() {}

    /**
     * Each call builds a new fragment rather than returning a stored one, so two calls give two
     * independent fragments, each with its own view fields. The return type is the support
     * Fragment, so callers add it through a support FragmentManager without naming the nested
     * class. A caller who wants the back button to lead to the previous screen must add the
     * transaction with addToBackStack, because the button's handler works only by popping that
     * stack.
     */
    public static Fragment getInstance() {
        // This is a plain constructor call on the public no-argument constructor of the nested
        // fragment class. The two-part qualified name is needed only because the class sits two
        // levels deep inside this file.
        return new Singleton.mInstance();
    }

    /**
     * This holder is static, so neither it nor the class inside it needs an enclosing
     * TermsAndConditions object. That matters because the outer constructor is private, and the
     * fragment class must be creatable without an outer instance.
     */
    public static class Singleton {

        /**
         * The class is public, static and final. The fragment framework re-creates fragments by
         * reflection from their class name after a configuration change or process restart. That
         * needs a public class reachable without an enclosing instance, plus a public no-argument
         * constructor. Making this class non-static or non-public would make that restore path
         * fail with an instantiation error.
         */
        public static final class mInstance extends Fragment {

            /**
             * Holds the button found in onCreateView. It is used only to attach the click listener
             * there, and it is reassigned every time the view hierarchy is inflated again.
             */
            private Button ivBack;
            /**
             * These are public references to the four text views filled in onCreateView. They stay
             * null until the first onCreateView call and are overwritten on each later call. Code
             * that reads them through a fragment instance therefore sees only the views of the
             * most recent inflation, and sees null before the first one.
             */
            public TextView tvScope, tvScope1, tvTandC, tvContactUsTc;
            private final String TAG = "Sampleco" + " Terms and Conditions UserInterface";

            /**
             * The framework calls this public empty constructor when it restores the fragment, and
             * a restored instance never passes through any other constructor. Any setup data added
             * later must therefore come through fragment arguments or lifecycle callbacks, not
             * constructor parameters.
             */
            public mInstance() {
            }

            /**
             * This override only forwards to the base class. The super call must remain, because
             * the support Fragment checks that onCreate reached its base implementation and throws
             * SuperNotCalledException if it did not.
             */
            @Override
            public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
            }

            /**
             * The framework can call this more than once on the same instance, for example when
             * the fragment comes back from the back stack after its view was destroyed. Every
             * lookup, text assignment and listener below is therefore redone on each call,
             * rebinding the fields to the new views. The returned view is the one the framework
             * places into the container it passed in.
             */
            @Nullable
            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                // Because the parent argument is null, the inflated root is not attached to
                // anything by this call. The fragment machinery attaches the view returned at the
                // end of this method to the container afterwards.
                View view = inflater.inflate(R.layout.terms_and_conditions, null);

                // Each lookup searches the newly inflated hierarchy by id and casts the result. If
                // the layout lacks one of these ids, the lookup returns null and the first method
                // call on that field below throws NullPointerException. If an id belongs to a view
                // of another type, the cast throws ClassCastException. The ids and view types in
                // these five lines must therefore match the terms_and_conditions layout.
                ivBack = (Button) view.findViewById(R.id.b_back);
                // tv_scope later gets the paragraph on when the terms apply and who may use the
                // services.
                tvScope = (TextView) view.findViewById(R.id.tv_scope);
                // tv_scope1 later gets the long body text, from the privacy-policy paragraph
                // through the final notices section.
                tvScope1 = (TextView) view.findViewById(R.id.tv_scope1);
                // tv_tandc later gets the opening paragraph. The order of these lookups does not
                // decide what text appears where; only the id each field is bound to does.
                tvTandC = (TextView) view.findViewById(R.id.tv_tandc);
                // tv_contactus later gets the closing paragraph about contacting support.
                tvContactUsTc = (TextView) view.findViewById(R.id.tv_contactus);

                // Each of the four text views repeats this pattern of setClickable plus
                // LinkMovementMethod. The movement method sends touches on the text to any
                // ClickableSpan, such as a URLSpan, inside it. Html.fromHtml creates URLSpan
                // objects only from anchor tags, so a link added to these strings has to be
                // written as an anchor element for the movement method to act on it.
                tvTandC.setClickable(true);
                // LinkMovementMethod.getInstance returns one shared movement-method object. All
                // four views can use the same object instead of each building its own.
                tvTandC.setMovementMethod(LinkMovementMethod.getInstance());
                tvTandC.setText(Html.fromHtml(
                        "Thank you for downloading Examplenet mobile application, and/or for visiting " +
                        "the website located at\u00a0www.examplenet.example and/or for using any of our services that " +
                        "links to and utilizes this Terms and Conditions and Privacy Policy (all platforms " +
                        "collectively referred to as the \"Services\")." + " The Services are property of " +
                        "Sampleco, Inc." + " (" + "\"" + "Company," + "\"" + " \"we," + "\"" + " " +
                        "\"our," + "\"" + " or \"us\")" + " that makes available Services to users."));

                // The scope paragraph gets the same click setup as the opening paragraph. It has
                // no newline characters, so it goes to Html.fromHtml directly, without the <br>
                // rewrite the long body needs.
                tvScope.setClickable(true);
                // This uses the same shared movement-method object as the other views. Setting it
                // on each view separately is required, because a movement method applies only to
                // the view it is set on.
                tvScope.setMovementMethod(LinkMovementMethod.getInstance());
                tvScope.setText(
                        Html.fromHtml("These Terms and Conditions apply to you when you: access, view, " +
                                "download, or otherwise use any page on the Services other than the " +
                                "home page located at" + "\u00a0http://www.examplenet.example. By engaging in these actions, " +
                                "you acknowledge and agree that you (a) have read, understand, and agree to " +
                                "be bound by these Terms and Conditions in their entirety; (b) consent to " +
                                "the use of electronic signatures, contracts, orders, and other records, and to " +
                                "the electronic delivery of notices, policies, and records of transactions initiated " +
                                "or completed through the Services or through any other interactions with Company; " +
                                "and (c) waive any rights or requirements under any statutes, regulations, rules, " +
                                "ordinances, or other laws in any jurisdiction which require (i) an original signature, " +
                                "(ii) delivery or retention of non-electronic records, or (iii) payments or the granting of " +
                                "credits in ways other than through electronic means. The Services are available only to individuals" +
                                " that are at least thirteen (13) years of age and that can enter into legally binding contracts under " +
                                "applicable law. If you are under thirteen (13) years of age or do not agree to these Terms and Conditions " +
                                "in their entirety, do not access, view, download, or otherwise use any page on the Services other than the " +
                                "home page located at" + "\u00a0www.examplenet.example."));

                // The body text view gets the same click setup. The concatenated literal below is
                // fixed, but the replace call runs on each onCreateView, so the rewritten string
                // is built anew every time the view is inflated.
                tvScope1.setClickable(true);
                // The rewrite works like this: a run such as "...Policy.\nModifications to These
                // Terms and Conditions\nCompany may..." becomes "...Policy.<br>Modifications to
                // These Terms and Conditions<br>Company may...". Html.fromHtml then renders that
                // as three lines. The list items in the restrictions and obligations sections are
                // joined with "; " and no newline, so after parsing they run on as one paragraph.
                // Only the places that carry \n break onto a new line. A new heading or list item
                // that should start its own line needs a \n in the literal.
                tvScope1.setMovementMethod(LinkMovementMethod.getInstance());
                // This literal chain is also folded into one constant. A single string constant is
                // limited to 65535 bytes in its encoded form, so growing this text much further
                // would mean splitting it across several strings or moving it into a resource.
                // Because the text goes through Html.fromHtml, the \n characters are turned into
                // line breaks before parsing so the section headings stay on their own lines.
                tvScope1.setText(Html.fromHtml(("The Company Privacy Policy (" + "\"" + "Privacy Policy" + "\"" +
                        ")" + " is part of these Terms and Conditions and is incorporated herein by this " +
                        "reference. By accepting these Terms and Conditions you agree to the collection and " +
                        "use of your information by the Services as described in the Privacy Policy. Click" +
                        " www.examplenet.example/privacypolicy" + "\u00a0to view the Privacy Policy.\n" +
                        "Modifications to These Terms and Conditions\n" +
                        "Company may modify these Terms and Conditions, in whole or in part, from time to time " +
                        "in its sole discretion, effective immediately upon posting modified Terms and Conditions to " +
                        "the Services; provided, however, that: any modification to the Dispute Resolution section " +
                        "shall not apply to any disputes initiated prior to the applicable modification. Unless explicitly " +
                        "stated otherwise, any future offer(s) made available to you on the Services that augment(s) or otherwise " +
                        "enhance(s) the current features of the Services shall be subject to these Terms and Conditions.\n" +
                        "Restrictions on Your Use of the Services and Information Obtained from Company\n" +
                        "As a condition to access the Services, and without limiting the generality of the foregoing, you agree " +
                        "that, unless otherwise expressly authorized by these Terms and Conditions or in writing by Company, you " +
                        "will not:\n" +
                        "Use the Services: (a) in violation of any applicable foreign or domestic laws, statutes, rules, regulations, " +
                        "or judicial decrees; or (b) to infringe upon the legal or proprietary rights of any third parties (including," +
                        " but not limited to, copyright, patent, trademark, trade secret, and other intellectual property rights; publicity " +
                        "rights; and privacy rights); " +
                        "Distribute, transmit in any way to any other computer, website, or other medium, or otherwise provide " +
                        "any Services, or other material posted to or made available by or through the Services, in any way to any " +
                        "third party. You must treat such material as confidential information, and take all reasonable steps to ensure" +
                        " that such material is stored in a secure manner; " +
                        "Provide or submit any information or data to Company that you are not authorized to provide, submit, or conduct; " +
                        "Directly or indirectly reproduce, create, compile, or incorporate any part of the Services into any database, collection, " +
                        "compilation, directory, or information retrieval system, electronic or otherwise; " +
                        "Use, copy, reproduce, record, retransmit, emulate, clone, sell, rent, lease, decompile, disassemble, reverse engineer, " +
                        "broadcast, distribute, publish, upload, post, publicly display, perform, digitize, compile, or translate any part of the Services, " +
                        "or other material posted to or made available by or through the Services for any commercial purpose or for any purpose that is " +
                        "competitive, in Company\'s sole discretion, to Company; " +
                        "Access the Services through any automated or manual process for the purpose of monitoring the Services\u2019 performance, functionality, " +
                        "or availability for any commercial purpose; " +
                        "Access, retrieve any data from, or otherwise perform any other activities on or through the Services using any type of software or other " +
                        "automated process (e.g., scripts, robots, scrapers, crawlers, or spiders);Create any \"derivative works\" by altering any aspect of " +
                        "the Services,; " +
                        "Use the Services in conjunction with any other third-party content; " +
                        "Use any device, software, or routine to interfere or attempt to interfere with the proper working of the Services, " +
                        "or to bypass, disable, or block any portion of the Services, associated software, or any Company server or computer " +
                        "system or mobile system; " +
                        "Take any action that, as determined in Company\'s sole discretion, imposes an unreasonable or disproportionately " +
                        "large load on the Services infrastructure; " +
                        "Forge any instructions coming from your computer or otherwise obfuscate the name or location of your computer " +
                        "or IP address in order to disguise the origin of any communication you transmit to or through the Services; " +
                        "Publish a link to a Company web page other than Company\'s home page (known as \"deep-linking\");Cover or " +
                        "otherwise obfuscate any advertisement located on Company; or " +
                        "Simulate the appearance or function of Company on another website, such as through \"framing\" or \"mirroring.\"\n" +
                        "Our Obligations\n" +
                        "We allow you to access the Services as it may be available at any given time and have no other obligations, " +
                        "except as expressly stated in these Terms and Conditions. You are solely responsible for your use of the " +
                        "Services and any information you obtain from the Services. Company reserves the right, but undertakes no obligation, to:\n" +
                        "Monitor, review, or otherwise police your or others\' use of the Services, or the associated information made available " +
                        "during the application process (\"Registration Data\"); " +
                        "Moderate any dispute between you and any other third party; " +
                        "Verify the identity of any person using the Services.\n" +
                        "Proprietary Rights\n" +
                        "The proprietary rights to all Services, including, without limitation, and any rights in the design, " +
                        "selection, arrangement, compilation, and coordination of such Services, are owned by or licensed to " +
                        "Company and are protected under applicable laws (including, but not limited to, copyright, trademark, " +
                        "and other intellectual property laws). Except as expressly provided in these Terms and Conditions or " +
                        "with Company\'s express written consent, you are not granted any rights or licenses to use any patents, " +
                        "copyrights, trade secrets, rights of publicity, or trademarks of Company or with respect to any of the Services. " +
                        "The \"Company\" name and logo are trademarks of Company. All custom graphics, icons and service names are " +
                        "trademarks of Company. All other trademarks are the property of their respective owners.\n" +
                        "Company reserves any and all rights not explicitly granted in these Terms and Conditions. By using the Services, " +
                        "you do not acquire any ownership rights to the Services, or any other information obtained from the Services.\n" +
                        "Your Grant of License\n" +
                        "You grant to Company, subject to the Privacy Policy, an irrevocable, perpetual, royalty-free, worldwide, " +
                        "unlimited, assignable, sub-licensable, fully-paid-up license to copy, distribute, publish, prepare derivative works " +
                        "of, commercialize, retain, analyze, and otherwise use, in any way now known or in the future discovered and without " +
                        "any obligation to notify, identify, or compensate you or anyone else, any information, ideas, concepts, comments, " +
                        "feedback, registration Data, and other materials that you submit, directly or indirectly, to Company through the " +
                        "Services. By submitting such information or materials to us, you represent and warrant that your submission and " +
                        "Company\'s use of your submission do not and will not breach any agreement, violate any law, or infringe any right " +
                        "of any third party (including, but not limited to, privacy and intellectual property rights), and that the information " +
                        "you submit is accurate. Company does not solicit ideas, concepts, or other materials from you regarding improvement " +
                        "of the Services or services provided through the Services and you acknowledge that you are responsible for, " +
                        "and bear all risk as to the use or distribution of, any such ideas, concepts, or materials.\n" +
                        "Service Requirements and Conditions\n" +
                        "1. Account Phone number and Password\n" +
                        "You may be required to register for a unique account using your phone number and password or obtain a password " +
                        "prior to obtaining access to Services. You acknowledge and agree that (a) you are responsible for maintaining the " +
                        "security and confidentiality of your phone number and password, (b) you will not use any other party\'s phone number and password, " +
                        "(c) you will not permit others to access your phone number and password, and (d) you will not sell, trade, or otherwise share your " +
                        "phone number and password with any other person. If you violate any of these provisions, you agree that you are responsible for any actions that occur whether or not taken by you.\n" +
                        "2. Term and Termination\n" +
                        "Company reserves the right, in its sole discretion, to restrict, suspend, or terminate your access to the " +
                        "Services, with or without cause. You may, in your sole discretion, terminate your use of the Services " +
                        "upon forty-eight (48) business hours\' prior written notice to Company.\n" +
                        "Upon any expiration, termination, restriction, or suspension of your access or participation in the Services:\n" +
                        "Any and all licenses and rights granted to you in connection with these Terms and Conditions shall immediately cease and terminate; " +
                        "Any and all confidential or proprietary information of Company that is in your possession or control must be " +
                        "immediately returned or destroyed. If requested by Company, you or an authorized agent will certify in a " +
                        "signed writing that all such confidential and proprietary information has been returned or destroyed; and\n" +
                        "Obligations that, by their nature, would survive any such termination or expiration shall survive any such " +
                        "termination or expiration.\n" +
                        "Indemnification\n" +
                        "You agree to indemnify and hold Company, its parents, subsidiaries, affiliates, joint ventures, and third-party " +
                        "service providers, and each of their respective members, officers, directors, employees, agents, shareholders, " +
                        "co-branders, licensors, suppliers, contractors, attorneys, and other partners, harmless from and against any and " +
                        "all liabilities, claims, expenses (including reasonable attorneys\' fees), damages, suits, costs, demands, and " +
                        "judgments made by any third party, arising from or related to: (a) your use of the Services; or (b) your failure " +
                        "to comply with these Terms and Conditions including, but not limited to, your violation of any laws or any rights " +
                        "of another individual or entity. The provisions of this paragraph are for the benefit of Company, " +
                        "its parents, subsidiaries, affiliates, joint ventures, and third-party service providers, and each of " +
                        "their respective officers, directors, members, employees, agents, shareholders, co-branders, licensors, " +
                        "suppliers, contractors, attorneys, and other partners. Each of these individuals and entities shall have " +
                        "the right to assert and enforce these provisions directly against you on his, her, or its own behalf.\n" +
                        "Disclaimer of Warranties\n" +
                        "THE SERVICES, ANY INFORMATION CONTAINED THEREIN, AND ANY OTHER COMPANY PRODUCTS OR SERVICES, " +
                        "ARE PROVIDED TO YOU ON AN \"AS IS\" AND \"AS AVAILABLE\"" + " BASIS AND ALL WARRANTIES, EXPRESS AND " +
                        "IMPLIED, ARE DISCLAIMED TO THE FULLEST EXTENT PERMISSIBLE PURSUANT TO APPLICABLE LAW (INCLUDING, BUT " +
                        "NOT LIMITED TO, THE DISCLAIMER OF ANY WARRANTIES OF MERCHANTABILITY, NON-INFRINGEMENT OF INTELLECTUAL " +
                        "PROPERTY, AND FITNESS FOR A PARTICULAR PURPOSE). DO NOT RELY ON THE SERVICES, ANY INFORMATION PROVIDED " +
                        "THEREIN, OR ITS CONTINUATION. IN PARTICULAR, BUT NOT AS A LIMITATION THEREOF, COMPANY AND ITS PARENTS, " +
                        "SUBSIDIARIES AND AFFILIATES MAKE NO REPRESENTATION OR WARRANTY THAT THE SERVICES, ANY INFORMATION CONTAINED " +
                        "THEREIN, OR ANY OTHER COMPANY PRODUCTS OR SERVICES: (a) WILL ACHIEVE ANY PURPOSE FOR WHICH YOU INTENDED TO USE " +
                        "COMPANY; (b) WILL BE UNINTERRUPTED, TIMELY, SECURE, AND ERROR-FREE (INCLUDING, BUT NOT LIMITED TO, DUE TO SYSTEM " +
                        "OR NETWORK FAILURES, UPDATES, DISTURBANCES RELATED TO INTERNET SERVICE PROVIDERS, MAINTENANCE, OR MALICIOUS " +
                        "ATTACKS), OR THAT DEFECTS OR ERRORS WILL BE CORRECTED; (c) WILL BE FREE OF VIRUSES OR OTHER HARMFUL COMPONENTS; " +
                        "(d) WILL EMPLOY SECURITY METHODS THAT GUARANTEE THAT YOU WILL NOT EXPERIENCE INTERFERENCE WITH YOUR USE OR ENJOYMENT " +
                        "OF THE SERVICES, OR THAT GUARANTEE THAT YOUR RIGHTS WILL NOT BE INFRINGED; OR (e) WILL BE 100% ACCURATE, COMPLETE, " +
                        "AND UP-TO-DATE. THE SERVICES, ANY INFORMATION CONTAINED THEREIN, AND ANY OTHER COMPANY PRODUCTS OR SERVICES MAY " +
                        "CONTAIN BUGS, ERRORS, PROBLEMS, OR OTHER LIMITATIONS. COMPANY AND ITS PARENTS, SUBSIDIARIES AND AFFILIATES WILL " +
                        "NOT BE LIABLE FOR THE AVAILABILITY OF THE UNDERLYING INTERNET CONNECTION YOU USE TO ACCESS THE SERVICES. NO ADVICE " +
                        "OR INFORMATION, WHETHER ORAL OR WRITTEN, OBTAINED BY YOU FROM COMPANY, THIRD-PARTY PROVIDERS, OR OTHERWISE " +
                        "THROUGH OR FROM THE SERVICES, SHALL CREATE ANY WARRANTY NOT EXPRESSLY STATED IN THESE TERMS AND CONDITIONS. " +
                        "YOUR USE OF THE SERVICES IS AT YOUR SOLE RISK, AND COMPANY DOES NOT REPRESENT OR WARRANT THAT YOUR USE OF " +
                        "THE SERVICES WILL NOT INFRINGE THE RIGHTS OF THIRD PARTIES.\n" +
                        "Limitation of Liability\n" +
                        "YOU EXPRESSLY UNDERSTAND AND AGREE " +
                        "THAT " + "COMPANY" + " AND ITS PARENTS, SUBSIDIARIES, AFFILIATES, JOINT VENTURES, AND THIRD-PARTY SERVICE " +
                        "PROVIDERS, AND EACH OF THEIR RESPECTIVE MEMBERS, OFFICERS, DIRECTORS, EMPLOYEES, AGENTS, SHAREHOLDERS, CO-BRANDERS, " +
                        "LICENSORS, SUPPLIERS, CONTRACTORS, ATTORNEYS, AND OTHER PARTNERS, SHALL NOT BE LIABLE TO YOU OR ANY THIRD PARTY " +
                        "FOR ANY DIRECT, INDIRECT, PUNITIVE, INCIDENTAL, SPECIAL, CONSEQUENTIAL, OR EXEMPLARY DAMAGES INCLUDING, BUT NOT " +
                        "LIMITED TO, DAMAGES FOR LOSS OF PROFITS, GOODWILL, USE, DATA, OR OTHER INTANGIBLE LOSSES (EVEN IF COMPANY HAS BEEN " +
                        "ADVISED OF THE POSSIBILITY OF SUCH DAMAGES), TO THE FULLEST EXTENT PERMITTED BY LAW, ARISING FROM OR RELATED TO: " +
                        "(a) THE USE OF OR THE INABILITY TO USE THE SERVICES, ANY INFORMATION CONTAINED THEREIN, OR ANY OTHER COMPANY " +
                        "PRODUCTS OR SERVICES; (b) THE COST OF PROCUREMENT OF SUBSTITUTE GOODS OR SERVICES RESULTING FROM YOUR PURCHASE " +
                        "OF OR OBTAINING ANY COMPANY PRODUCTS, SERVICES, CONTENT, OR OTHER DATA THROUGH THE SERVICES; (c) THE UNAUTHORIZED " +
                        "ACCESS TO, OR ALTERATION OF, YOUR REGISTRATION DATA OR ANY OTHER INFORMATION ABOUT YOU MAINTAINED BY COMPANY; AND " +
                        "(d) ANY OTHER DISPUTE RELATING TO THE SERVICES, ANY INFORMATION CONTAINED THEREIN, OR ANY OTHER COMPANY PRODUCTS " +
                        "OR SERVICES. THIS LIMITATION APPLIES TO ALL STATUTORY AND COMMON-LAW CAUSES OF ACTION INCLUDING, BUT NOT LIMITED " +
                        "TO, BREACH OF CONTRACT, BREACH OF WARRANTY, NEGLIGENCE, STRICT LIABILITY, MISREPRESENTATION, AND ANY AND ALL " +
                        "OTHER TORTS.\n" +
                        "YOU HEREBY RELEASE COMPANY AND ITS PARENTS, SUBSIDIARIES, " +
                        "AFFILIATES, JOINT VENTURES, AND THIRD-PARTY SERVICE PROVIDERS, " +
                        "AND EACH OF THEIR RESPECTIVE MEMBERS, OFFICERS, DIRECTORS, " +
                        "EMPLOYEES, AGENTS, SHAREHOLDERS, CO-BRANDERS, LICENSORS, SUPPLIERS," +
                        " CONTRACTORS, ATTORNEYS, AND OTHER PARTNERS, FROM ANY AND ALL " +
                        "OBLIGATIONS, LIABILITIES, AND CLAIMS IN EXCESS OF THE LIMITATIONS STATED HEREIN. " +
                        "IF APPLICABLE LAW DOES NOT PERMIT " +
                        "SUCH LIMITATION, THE MAXIMUM LIABILITY TO YOU UNDER " +
                        "ANY AND ALL CIRCUMSTANCES WILL BE FIVE HUNDRED DOLLARS " +
                        "($500.00). NO ACTION, REGARDLESS OF FORM, ARISING OUT OF " +
                        "YOUR USE OF THE SERVICES, ANY INFORMATION CONTAINED THEREIN," +
                        " OR ANY OTHER COMPANY PRODUCT OR SERVICE MAY BE BROUGHT BY YOU OR" +
                        " COMPANY MORE THAN ONE (1) YEAR FOLLOWING THE EVENT WHICH GAVE RISE" +
                        " TO THE CAUSE OF ACTION. THE LIMITATION OF LIABILITY SET FORTH IN THIS" +
                        " SECTION IS A FUNDAMENTAL ELEMENT OF THE BASIS OF THE BARGAIN BETWEEN YOU" +
                        " AND COMPANY. ACCESS TO THE SERVICES WOULD NOT BE PROVIDED TO YOU WITHOUT " +
                        "SUCH LIMITATION. IN THE EVENT SOME JURISDICTIONS DO NOT ALLOW THE EXCLUSION " +
                        "OR LIMITATION OF DAMAGES TO THE EXTENT INDICATED ABOVE, OUR LIABILITY IN SUCH" +
                        " JURISDICTIONS SHALL BE LIMITED TO THE EXTENT PERMITTED BY LAW.\n" +
                        "Links to Third Party Websites and Advertisers\n" +
                        "The Services may contain links to other websites on the Internet that are owned and operated " +
                        "by third parties. In some instances, these websites are co-branded and the third parties are " +
                        "entitled to use Company\'s name and logo on their websites. Company does not control the information, " +
                        "products, or services available on or through these third party websites. The inclusion on the " +
                        "Services of a third-party link does not imply endorsement by Company of the applicable website or any " +
                        "association with the website\'s operators. Because Company has no control over such websites, " +
                        "you agree that Company is not responsible or liable for the availability or the operation of such " +
                        "websites, for any material located on or available through such websites, or for the data practices " +
                        "of such websites, which shall be subject to those websites\' policies and terms. If you click on any " +
                        "third-party advertisements on the Services, participate in any promotions offered by such advertisers, " +
                        "or purchase any goods or services from such advertisers, any terms, conditions, warranties, or " +
                        "representations associated with such dealings or promotions are solely between you and the " +
                        "applicable advertiser or other third party, and you agree that " +
                        "Company" + " shall not be responsible or liable, directly or indirectly," +
                        " for any loss or damage you suffer through your dealings with or based on your reliance " +
                        "on any material made available by such advertisers.\n" +
                        "Dispute Resolution\n" +
                        "The Agreement shall be treated as though they were executed and performed in San Jose, California and shall be " +
                        "governed by and construed in accordance with the laws of the State of California (without regard to conflict of " +
                        "law principles). Should a dispute arise concerning the Agreement or the breach of it by any party hereto, the " +
                        "parties agree to submit their dispute for resolution by arbitration before the American Arbitration Association " +
                        "in the State of California in accordance with the then current Commercial Arbitration Rules of the American " +
                        "Arbitration Association. Any award rendered shall be final and conclusive to the parties and a judgment thereon " +
                        "may be entered in any court of competent jurisdiction. Nothing herein shall be construed to preclude any party " +
                        "from seeking injunctive relief in order to protect its rights pending an outcome in arbitration. To the extent " +
                        "permitted by law, you agree that you will not bring, join or participate in any class action lawsuit as to any " +
                        "claim, dispute or controversy that you may have against " +
                        "Company" + " and its employees, officers, directors, members, representatives " +
                        "and assigns. You agree to the entry of injunctive relief to stop such a lawsuit or to remove you as a participant " +
                        "in the suit. You agree to pay the attorney\'s fees and court costs that Company incurs in seeking such relief. " +
                        "This provision preventing you from bringing, joining or participating in class action lawsuits: " +
                        "(a) does not constitute a waiver of any of your rights and remedies to pursue a claim individually and " +
                        "not as a class action in binding arbitration as provided above; and (b) is an independent agreement.\n" +
                        "Equitable Relief\n" +
                        "You agree that any breach or threatened breach of these Terms and Conditions or any unauthorized or unlawful " +
                        "use of the Services would result in irreparable injury to Company for which monetary damages would be inadequate. " +
                        "In such event, Company shall have the right, in addition to other remedies available to it at law and in equity, " +
                        "to immediate injunctive relief without the need to post a bond. Nothing contained in these Terms and Conditions " +
                        "shall be construed to limit any legal or equitable remedies available to Company.\n" +
                        "Entire Agreement\n" +
                        "These Terms and Conditions, the Privacy Policy, and all other applicable operating rules, policies, price schedules, " +
                        "and other supplemental terms and conditions or documents that may be published or agreed upon by you from time to time, " +
                        "which are expressly incorporated herein by reference, shall constitute the entire and only agreement between you and " +
                        "Company with respect to your use of the Services. This agreement supersedes all prior or contemporaneous agreements, " +
                        "representations, warranties, and understandings with respect to your use of the Services and the content contained therein.\n" +
                        "To the extent that any information or material that appears on or is posted to the Services, or otherwise is made available by " +
                        "Company, contains any representation, term, or condition that is in conflict or inconsistent with these Terms and " +
                        "Conditions, these Terms and Conditions shall take precedence unless the new representation, term, or condition is " +
                        "contained in a signed writing by a duly appointed officer of Company.\n" +
                        "Force Majeure\n" +
                        "Other than for payment obligations, neither party will be liable for, or be considered to be in breach of, " +
                        "these Terms and Conditions on account of either party\'s delay or failure to perform as required under these " +
                        "Terms and Conditions as a result of any causes or conditions that " + "(a) are beyond the party\'s reasonable " +
                        "control (including, but not limited to, acts of God, including storms and other natural occurrences; fires; " +
                        "explosions; telecommunications, Internet, or other network failures; results of vandalism or computer hacking; " +
                        "national emergencies, insurrections, acts of terrorism, riots, wars, strikes, or other labor difficulties; " +
                        "and (b) the party is unable to overcome through the exercise of commercially reasonable diligence (a \"Force Majeure Event\")" + ". " +
                        "If any such Force Majeure Event occurs, the affected party will give the other party notice and will use commercially reasonable " +
                        "efforts to minimize the impact of any such event.\n" +
                        "Severability\n" +
                        "If any provision of these Terms and Conditions is held invalid or unenforceable by any applicable court " +
                        "decision, that provision shall be changed and interpreted so as to best accomplish the objectives of the " +
                        "invalid or unenforceable provision within the limits of applicable law or the applicable court decision, and " +
                        "the remaining provisions of these Terms and Conditions shall remain in full force and effect.\n" +
                        "Waiver\n" +
                        "Company\'s failure to enforce a breach of or insist upon strict adherence to any provision of these Terms and Conditions " +
                        "shall not operate as or be construed to be a waiver of Company\'s right to enforce breaches of or insist upon strict " +
                        "adherence to such provision or any other provision of these Terms and Conditions. Any waiver of a provision of these " +
                        "Terms and Conditions must be contained in a signed writing by a duly appointed officer of Company.\n" +
                        "Misconduct\n" +
                        "Company reserves the rights to restrict, suspend, or terminate your Account or access to the Services if we determine," +
                        " in our sole and absolute discretion, that you have violated these Terms and Conditions.\n" +
                        "Transferability\n" +
                        "These Terms and Conditions will be binding on, inure to the benefit of and be enforceable by Company\'s successors and " +
                        "assigns. You are not permitted to transfer, assign, or delegate any rights or obligations pursuant to these Terms and " +
                        "Conditions unless contained in a signed writing by a duly appointed officer of Company, and Company reserves the right to " +
                        "immediately terminate your use of the Services if you attempt to do so.\n" +
                        "Your Relationship with Company\n" +
                        "Nothing in these Terms and Conditions creates any partnership, joint venture, agency, franchise, sales representative, or " +
                        "employment relationship between Company and you or any other party. You have no authority to make or accept any offers or " +
                        "representations on behalf of Company.\n" +
                        "Notices\n" +
                        "Company may provide legal and other notices to you, in Company\'s sole discretion, by (a) posting such notices or links " +
                        "to such notices on the Services, or (b) sending a notice by e-mail, postal mail, overnight courier, or facsimile " +
                        "to any contact address or number that you have provided to Company. If you wish to provide notice to Company, " +
                        "you shall send such notice, postage prepaid by U.S. registered or certified mail or by international or domestic " +
                        "overnight courier, to: 100 Example Street, Exampletown, ST 00000. Notices you send by e-mail or facsimile, with or without " +
                        "electronic confirmation, will not be deemed to be valid unless actual receipt is confirmed in a signed writing by " +
                        "a duly appointed officer of Company.").replace("\n", "<br>")));

                // The closing contact paragraph uses the same click setup and the same shared
                // movement-method object as the three other text views.
                tvContactUsTc.setClickable(true);
                // As with the other views, this movement method acts only on spans that
                // Html.fromHtml actually creates in the text set on the next line.
                tvContactUsTc.setMovementMethod(LinkMovementMethod.getInstance());

                tvContactUsTc.setText(Html.fromHtml("Our \"Contact Us\" page contains information that allows you to contact us " +
                        "directly with any questions or comments that you may have. We endeavor to review and reply promptly to each " +
                        "comment sent to us. If you have any questions about these Terms and Conditions or the practices " +
                        "of Company, or if you would like to register a complaint, notify Company of a dispute, notify Company of inaccurate " +
                        "or misleading information, please feel free to contact us at" + "\u00a0support@examplenet.example, " + "or at:\n"));

                // A new anonymous listener is attached to the newly found button on each
                // onCreateView call, replacing any listener on an earlier button. It holds the
                // fragment implicitly, so the getFragmentManager call inside onClick uses the
                // manager the fragment is attached to at the moment of the tap.
                ivBack.setOnClickListener(new View.OnClickListener() {
                    // The listener fires only for taps on this button, not for the text views,
                    // whose touches go to their movement methods.
                    @Override
                    public void onClick(View v) {
                        // popBackStack is asynchronous. It queues a pop of the top back-stack
                        // entry on this fragment's manager and returns at once, so code added
                        // after it still runs while this screen is showing. If the stack is empty,
                        // nothing is popped and the screen stays. The entry removed is whichever
                        // transaction is on top, so the screen closes only if it was added with
                        // addToBackStack as the latest entry.
                        getFragmentManager().popBackStack();
                    }
                });
                // The framework receives this root view and attaches it to the container it passed
                // in. Returning null here instead would leave the fragment without any user
                // interface.
                return view;

            }

            /**
             * This runs each time the fragment leaves the foreground. That includes another screen
             * covering it, the app going to the background, and the removal started by the back
             * button's pop.
             */
            @Override
            public void onPause() {
                // The super call is required. The support Fragment throws SuperNotCalledException
                // if onPause does not reach the base class, and placing it first keeps the
                // base-class pause handling ahead of this class's own step.
                super.onPause();
                // This static call takes no arguments, so it can act only on state held by
                // UserInterface itself, not on anything owned by this fragment. Because it runs on
                // every pause, it happens whenever the user moves away from this screen, whether
                // by the back button or otherwise.
                UserInterface.dismissSnack();
            }

        }
    }
}
