/*
 * Shows a screen of long legal text as a support-library Fragment. getInstance creates a new
 * mInstance, whose onCreateView inflates a layout, looks up eight TextViews and one back
 * ImageView, and returns the view at once. The text is filled in later by a Runnable posted to a
 * main-thread Handler. For each TextView that Runnable turns on link handling, parses a hard-coded
 * string with Html.fromHtml and sets the result; only two of the strings first have their newlines
 * turned into <br> tags. The same Runnable then makes the back image pop the fragment back stack.
 * The only shared state is the static array in Singleton, which starts null, and onPause ends each
 * pause with a call to UserInterface.dismissSnack.
 */
package co.quadano.sdk.ui.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.quadano.sdk.R;
import co.quadano.sdk.pojo.PaymentMethodResponse;
import co.quadano.sdk.utils.UserInterface;

/**
 * Its constructor is private, so code outside this class can never create an instance; callers go
 * through the static getInstance, and all the screen behaviour lives in the nested
 * Singleton.mInstance fragment.
 */
public class TermsAndConditionsAndPrivacyPolicy {

 private final String TAG="Examplecorp Terms and Conditions";

 /**
  * Each call builds and returns a new mInstance; nothing is cached, so two calls give two separate
  * fragments, and each builds its own view and posts its own Runnable. The declared return type is
  * the support Fragment, so callers add it with a support FragmentManager transaction and never
  * see the concrete class.
  */
 public static Fragment getInstance() {
  // Uses the public no-argument constructor. That is the same constructor the framework calls by
  // reflection when it re-creates the fragment after a configuration change or a process restart,
  // so no arguments Bundle is attached here and onCreateView reads none.
  return new Singleton.mInstance();
 }

 /**
  * Private and empty, so only code inside this class could construct the outer type. The fragment
  * is created through the nested class, so this constructor plays no part in showing the screen.
  */
 private TermsAndConditionsAndPrivacyPolicy() {
 }

 /**
  * A public static nested class, so it needs no outer instance. It holds the shared static field
  * below and encloses the fragment class, and it declares no instance fields of its own.
  */
 public static class Singleton {

     /**
      * Static, so one array is shared by every mInstance and by any code that can reach Singleton,
      * for as long as the class stays loaded. It starts as null, so any reader must handle null as
      * well as an array of length zero before indexing it.
      */
     public static PaymentMethodResponse[] paymentResponseObject = null;

     /**
      * The fragment itself. It is static, so it holds no hidden reference to an enclosing object,
      * and it is public with a public empty constructor. The FragmentManager needs both to
      * instantiate it by class name when it restores saved state. Being final, it cannot be
      * subclassed.
      */
     public static final class mInstance extends Fragment {
         private final String TAG="Examplecorp Terms and Conditions UserInterface";
         /**
          * One TextView per block of legal text. They are assigned only in onCreateView, so they
          * are null until the first view is created. Nothing here clears them, so after the view
          * is destroyed they still point at the old views until onCreateView runs again. The
          * posted Runnable reads these fields when it runs, not when it is posted.
          */
         public TextView tvScope,tvScope1,tvTandC,tvContactUsTc,tvPrivacyPolicy,tvMarketingOutput,tvChildrenPp,tvContactsPp;
         /**
          * The back control. Its click listener is attached inside the posted Runnable, not in
          * onCreateView, so a tap that lands before that Runnable runs does nothing.
          */
         private ImageView ivBack;

         /**
          * Kept public and empty because the framework re-creates this fragment through it. Any
          * setup data must therefore come through lifecycle methods or an arguments Bundle, never
          * through constructor parameters.
          */
         public mInstance() {
         }

         /**
          * Adds nothing to the base class and ignores savedInstanceState. Every piece of screen
          * state is rebuilt in onCreateView from constants, so there is nothing to restore.
          */
         @Override
         public void onCreate(Bundle savedInstanceState) {
             // The base call is mandatory: the support Fragment checks that onCreate reached it
             // and throws SuperNotCalledException otherwise.
             super.onCreate(savedInstanceState);
         }

         @Nullable
         @Override
         public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
             // Inflates with a null root, so the view is not attached here and the root element's
             // layout_ attributes are not turned into LayoutParams for a parent. The
             // FragmentManager adds the returned view to the container itself. The container
             // argument is not passed on.
             View view = inflater.inflate(R.layout.terms_conditions_pp, null);
             // Each findViewById result is cast without a check. If an id is missing from this
             // layout, the field becomes null, and the failure appears later as a
             // NullPointerException inside the posted Runnable. If the id belongs to a view of
             // another type, the cast throws ClassCastException right here.
             tvScope = (TextView) view.findViewById(R.id.tv_scope);
             // tvScope1 is looked up after tvScope but gets the multi-section terms body (text3),
             // not more of the scope paragraph. Where the two appear on screen is set by the
             // layout, not by the order of these lookups.
             tvScope1 = (TextView) view.findViewById(R.id.tv_scope1);
             // tvTandC is looked up third but is the first view the Runnable fills, with the
             // opening paragraph.
             tvTandC = (TextView) view.findViewById(R.id.tv_tandc);
             // This view holds the contact block of the terms part (text4). It is separate from
             // tvContactsPp below, which reads tv_contacts_pp for the privacy part; swapping the
             // two ids would swap those texts.
             tvContactUsTc = (TextView) view.findViewById(R.id.tv_contactus);
             // tvPrivacyPolicy receives text5, one of the two strings whose newlines become <br>
             // tags before parsing.
             tvPrivacyPolicy = (TextView) view.findViewById(R.id.tv_privacypolicy);
             // tvMarketingOutput receives text6, the opt-out, links and international transfer
             // sections, parsed without the newline replacement.
             tvMarketingOutput = (TextView) view.findViewById(R.id.tv_marketingoutput);
             // tvChildrenPp receives text7, which covers the children's privacy and state
             // privacy-rights sections.
             tvChildrenPp = (TextView) view.findViewById(R.id.tv_children);
             // tvContactsPp receives text8, the shortest string, and it is the last TextView the
             // Runnable fills.
             tvContactsPp = (TextView) view.findViewById(R.id.tv_contacts_pp);
             // Looked up as an ImageView. Only its click listener is used, so any ImageView
             // subclass with this id also works.
             ivBack=(ImageView)view.findViewById(R.id.b_back);

             // new Handler() with no arguments binds to the Looper of the calling thread.
             // onCreateView runs on the main thread, so the Runnable is queued on the main looper
             // and runs there after onCreateView has returned and the current message has
             // finished. All the HTML parsing below still happens on the main thread, only later.
             // The anonymous Runnable keeps a reference to this fragment, and it still runs if the
             // view is torn down before the queue reaches it.
             new Handler().post(new Runnable() {
                 // Runs once for each onCreateView call. For each of the eight TextViews it
                 // repeats the same three steps in order: make the view clickable, give it the
                 // link movement method, then set the parsed text. The back listener is attached
                 // last, so an exception in any earlier step leaves the back image with no
                 // listener.
                 public void run() {
                     // Paired with the movement method on the next line. Both are in place before
                     // setText, so the parsed text lands in a view that already handles touches on
                     // its spans.
                     tvTandC.setClickable(true);
                     // LinkMovementMethod.getInstance returns one shared instance, used by every
                     // TextView in this Runnable. It acts on ClickableSpan ranges, such as the
                     // URLSpan that Html.fromHtml makes from an <a href> tag, and it also lets the
                     // text scroll by touch and keys. An address written as plain text gets no
                     // span from fromHtml.
                     tvTandC.setMovementMethod(LinkMovementMethod.getInstance());
                     // Opening paragraph of the terms, shown in tvTandC. The "&nbsp;" here is an
                     // HTML entity, so it only becomes a space because the string goes through
                     // Html.fromHtml below.
                     String text = "Thank you for downloading Acmelink mobile application, and/or for visiting the website located at&nbsp;www.acmelink.example and/or for using any of our services that links to and utilizes this Terms and Conditions and Privacy Policy (all platforms collectively referred to as the \"Services\"). The Services are property of Examplecorp, Inc. (\"Company,\" \"we,\" \"our,\" or \"us\") that makes available Services to users.";
                     // Html.fromHtml parses the string as HTML. The "&nbsp;" entity becomes a
                     // non-breaking space, which keeps "at" on the same line as the address after
                     // it. Any "\n" in the source is treated as ordinary whitespace, not as a line
                     // break. The same rules apply to every other fromHtml call in this Runnable.
                     tvTandC.setText(Html.fromHtml(text));

                     // Same setup as tvTandC. setClickable and setMovementMethod are per-view
                     // settings, so each TextView needs its own calls; the shared
                     // LinkMovementMethod keeps no state tied to one view.
                     tvScope.setClickable(true);
                     // A non-null movement method also makes the TextView focusable, so a keyboard
                     // or D-pad can move through the text and scroll it.
                     tvScope.setMovementMethod(LinkMovementMethod.getInstance());
                     // Scope paragraph for tvScope. It contains two "&nbsp;" entities, each before
                     // a site address. It has no "\n" separators, so it renders as one paragraph.
                     String text2 = "These Terms and Conditions apply to you when you: access, view, download, or otherwise use any page on the Services other than the home page located at&nbsp;http://www.acmelink.example. By engaging in these actions, you acknowledge and agree that you (a) have read, understand, and agree to be bound by these Terms and Conditions in their entirety; (b) consent to the use of electronic signatures, contracts, orders, and other records, and to the electronic delivery of notices, policies, and records of transactions initiated or completed through the Services or through any other interactions with Company; and (c) waive any rights or requirements under any statutes, regulations, rules, ordinances, or other laws in any jurisdiction which require (i) an original signature, (ii) delivery or retention of non-electronic records, or (iii) payments or the granting of credits in ways other than through electronic means. The Services are available only to individuals that are at least thirteen (13) years of age and that can enter into legally binding contracts under applicable law. If you are under thirteen (13) years of age or do not agree to these Terms and Conditions in their entirety, do not access, view, download, or otherwise use any page on the Services other than the home page located at&nbsp;www.acmelink.example.";
                     // Replaces any text tvScope had from the layout. The "&nbsp;" entities are
                     // decoded here.
                     tvScope.setText(Html.fromHtml(text2));

                     // tvScope1 receives text3, the multi-section terms body. It is parsed in a
                     // single fromHtml call on the main thread, so the time this Runnable takes
                     // grows with the length of that string.
                     tvScope1.setClickable(true);
                     tvScope1.setMovementMethod(LinkMovementMethod.getInstance());
                     // This single string holds many sections: headings followed by paragraphs,
                     // joined with "\n". Each newline is turned into a <br> tag before parsing, so
                     // headings and paragraphs render on separate lines in tvScope1. Straight
                     // quotes are escaped for Java. Curly apostrophes inside the text are passed
                     // through unchanged.
                     String text3 = "The Company Privacy Policy (\"Privacy Policy\") is part of these Terms and Conditions and is incorporated herein by this reference. By accepting these Terms and Conditions you agree to the collection and use of your information by the Services as described in the Privacy Policy. Click www.acmelink.example/privacypolicy&nbsp;to view the Privacy Policy.\n" +
                             "Modifications to These Terms and Conditions\n" +
                             "Company may modify these Terms and Conditions, in whole or in part, from time to time in its sole discretion, effective immediately upon posting modified Terms and Conditions to the Services; provided, however, that: any modification to the Dispute Resolution section shall not apply to any disputes initiated prior to the applicable modification. Unless explicitly stated otherwise, any future offer(s) made available to you on the Services that augment(s) or otherwise enhance(s) the current features of the Services shall be subject to these Terms and Conditions.\n" +
                             "Restrictions on Your Use of the Services and Information Obtained from Company\n" +
                             "As a condition to access the Services, and without limiting the generality of the foregoing, you agree that, unless otherwise expressly authorized by these Terms and Conditions or in writing by Company, you will not:\n" +
                             "Use the Services: (a) in violation of any applicable foreign or domestic laws, statutes, rules, regulations, or judicial decrees; or (b) to infringe upon the legal or proprietary rights of any third parties (including, but not limited to, copyright, patent, trademark, trade secret, and other intellectual property rights; publicity rights; and privacy rights); Distribute, transmit in any way to any other computer, website, or other medium, or otherwise provide any Services, or other material posted to or made available by or through the Services, in any way to any third party. You must treat such material as confidential information, and take all reasonable steps to ensure that such material is stored in a secure manner; Provide or submit any information or data to Company that you are not authorized to provide, submit, or conduct; Directly or indirectly reproduce, create, compile, or incorporate any part of the Services into any database, collection, compilation, directory, or information retrieval system, electronic or otherwise; Use, copy, reproduce, record, retransmit, emulate, clone, sell, rent, lease, decompile, disassemble, reverse engineer, broadcast, distribute, publish, upload, post, publicly display, perform, digitize, compile, or translate any part of the Services, or other material posted to or made available by or through the Services for any commercial purpose or for any purpose that is competitive, in Company's sole discretion, to Company; Access the Services through any automated or manual process for the purpose of monitoring the Services’ performance, functionality, or availability for any commercial purpose; Access, retrieve any data from, or otherwise perform any other activities on or through the Services using any type of software or other automated process (e.g., scripts, robots, scrapers, crawlers, or spiders);Create any \"derivative works\" by altering any aspect of the Services,; Use the Services in conjunction with any other third-party content; Use any device, software, or routine to interfere or attempt to interfere with the proper working of the Services, or to bypass, disable, or block any portion of the Services, associated software, or any Company server or computer system or mobile system; Take any action that, as determined in Company's sole discretion, imposes an unreasonable or disproportionately large load on the Services infrastructure; Forge any instructions coming from your computer or otherwise obfuscate the name or location of your computer or IP address in order to disguise the origin of any communication you transmit to or through the Services; Publish a link to a Company web page other than Company's home page (known as \"deep-linking\");Cover or otherwise obfuscate any advertisement located on Company; or Simulate the appearance or function of Company on another website, such as through \"framing\" or \"mirroring.\"\n" +
                             "Our Obligations\n" +
                             "We allow you to access the Services as it may be available at any given time and have no other obligations, except as expressly stated in these Terms and Conditions. You are solely responsible for your use of the Services and any information you obtain from the Services. Company reserves the right, but undertakes no obligation, to:\n" +
                             "Monitor, review, or otherwise police your or others' use of the Services, or the associated information made available during the application process (\"Registration Data\"); Moderate any dispute between you and any other third party; Verify the identity of any person using the Services.\n" +
                             "Proprietary Rights\n" +
                             "The proprietary rights to all Services, including, without limitation, and any rights in the design, selection, arrangement, compilation, and coordination of such Services, are owned by or licensed to Company and are protected under applicable laws (including, but not limited to, copyright, trademark, and other intellectual property laws). Except as expressly provided in these Terms and Conditions or with Company's express written consent, you are not granted any rights or licenses to use any patents, copyrights, trade secrets, rights of publicity, or trademarks of Company or with respect to any of the Services. The \"Company\" name and logo are trademarks of Company. All custom graphics, icons and service names are trademarks of Company. All other trademarks are the property of their respective owners.\n" +
                             "Company reserves any and all rights not explicitly granted in these Terms and Conditions. By using the Services, you do not acquire any ownership rights to the Services, or any other information obtained from the Services.\n" +
                             "Your Grant of License\n" +
                             "You grant to Company, subject to the Privacy Policy, an irrevocable, perpetual, royalty-free, worldwide, unlimited, assignable, sub-licensable, fully-paid-up license to copy, distribute, publish, prepare derivative works of, commercialize, retain, analyze, and otherwise use, in any way now known or in the future discovered and without any obligation to notify, identify, or compensate you or anyone else, any information, ideas, concepts, comments, feedback, registration Data, and other materials that you submit, directly or indirectly, to Company through the Services. By submitting such information or materials to us, you represent and warrant that your submission and Company's use of your submission do not and will not breach any agreement, violate any law, or infringe any right of any third party (including, but not limited to, privacy and intellectual property rights), and that the information you submit is accurate. Company does not solicit ideas, concepts, or other materials from you regarding improvement of the Services or services provided through the Services and you acknowledge that you are responsible for, and bear all risk as to the use or distribution of, any such ideas, concepts, or materials.\n" +
                             "Service Requirements and Conditions\n" +
                             "1. Account Phone number and Password\n" +
                             "You may be required to register for a unique account using your phone number and password or obtain a password prior to obtaining access to Services. You acknowledge and agree that (a) you are responsible for maintaining the security and confidentiality of your phone number and password, (b) you will not use any other party's phone number and password, (c) you will not permit others to access your phone number and password, and (d) you will not sell, trade, or otherwise share your phone number and password with any other person. If you violate any of these provisions, you agree that you are responsible for any actions that occur whether or not taken by you.\n" +
                             "2. Term and Termination\n" +
                             "Company reserves the right, in its sole discretion, to restrict, suspend, or terminate your access to the Services, with or without cause. You may, in your sole discretion, terminate your use of the Services upon forty-eight (48) business hours' prior written notice to Company.\n" +
                             "Upon any expiration, termination, restriction, or suspension of your access or participation in the Services:\n" +
                             "Any and all licenses and rights granted to you in connection with these Terms and Conditions shall immediately cease and terminate; Any and all confidential or proprietary information of Company that is in your possession or control must be immediately returned or destroyed. If requested by Company, you or an authorized agent will certify in a signed writing that all such confidential and proprietary information has been returned or destroyed; and\n" +
                             "Obligations that, by their nature, would survive any such termination or expiration shall survive any such termination or expiration.\n" +
                             "Indemnification\n" +
                             "You agree to indemnify and hold Company, its parents, subsidiaries, affiliates, joint ventures, and third-party service providers, and each of their respective members, officers, directors, employees, agents, shareholders, co-branders, licensors, suppliers, contractors, attorneys, and other partners, harmless from and against any and all liabilities, claims, expenses (including reasonable attorneys' fees), damages, suits, costs, demands, and judgments made by any third party, arising from or related to: (a) your use of the Services; or (b) your failure to comply with these Terms and Conditions including, but not limited to, your violation of any laws or any rights of another individual or entity. The provisions of this paragraph are for the benefit of Company, its parents, subsidiaries, affiliates, joint ventures, and third-party service providers, and each of their respective officers, directors, members, employees, agents, shareholders, co-branders, licensors, suppliers, contractors, attorneys, and other partners. Each of these individuals and entities shall have the right to assert and enforce these provisions directly against you on his, her, or its own behalf.\n" +
                             "Disclaimer of Warranties\n" +
                             "THE SERVICES, ANY INFORMATION CONTAINED THEREIN, AND ANY OTHER COMPANY PRODUCTS OR SERVICES, ARE PROVIDED TO YOU ON AN \"AS IS\" AND \"AS AVAILABLE\" BASIS AND ALL WARRANTIES, EXPRESS AND IMPLIED, ARE DISCLAIMED TO THE FULLEST EXTENT PERMISSIBLE PURSUANT TO APPLICABLE LAW (INCLUDING, BUT NOT LIMITED TO, THE DISCLAIMER OF ANY WARRANTIES OF MERCHANTABILITY, NON-INFRINGEMENT OF INTELLECTUAL PROPERTY, AND FITNESS FOR A PARTICULAR PURPOSE). DO NOT RELY ON THE SERVICES, ANY INFORMATION PROVIDED THEREIN, OR ITS CONTINUATION. IN PARTICULAR, BUT NOT AS A LIMITATION THEREOF, COMPANY AND ITS PARENTS, SUBSIDIARIES AND AFFILIATES MAKE NO REPRESENTATION OR WARRANTY THAT THE SERVICES, ANY INFORMATION CONTAINED THEREIN, OR ANY OTHER COMPANY PRODUCTS OR SERVICES: (a) WILL ACHIEVE ANY PURPOSE FOR WHICH YOU INTENDED TO USE COMPANY; (b) WILL BE UNINTERRUPTED, TIMELY, SECURE, AND ERROR-FREE (INCLUDING, BUT NOT LIMITED TO, DUE TO SYSTEM OR NETWORK FAILURES, UPDATES, DISTURBANCES RELATED TO INTERNET SERVICE PROVIDERS, MAINTENANCE, OR MALICIOUS ATTACKS), OR THAT DEFECTS OR ERRORS WILL BE CORRECTED; (c) WILL BE FREE OF VIRUSES OR OTHER HARMFUL COMPONENTS; (d) WILL EMPLOY SECURITY METHODS THAT GUARANTEE THAT YOU WILL NOT EXPERIENCE INTERFERENCE WITH YOUR USE OR ENJOYMENT OF THE SERVICES, OR THAT GUARANTEE THAT YOUR RIGHTS WILL NOT BE INFRINGED; OR (e) WILL BE 100% ACCURATE, COMPLETE, AND UP-TO-DATE. THE SERVICES, ANY INFORMATION CONTAINED THEREIN, AND ANY OTHER COMPANY PRODUCTS OR SERVICES MAY CONTAIN BUGS, ERRORS, PROBLEMS, OR OTHER LIMITATIONS. COMPANY AND ITS PARENTS, SUBSIDIARIES AND AFFILIATES WILL NOT BE LIABLE FOR THE AVAILABILITY OF THE UNDERLYING INTERNET CONNECTION YOU USE TO ACCESS THE SERVICES. NO ADVICE OR INFORMATION, WHETHER ORAL OR WRITTEN, OBTAINED BY YOU FROM COMPANY, THIRD-PARTY PROVIDERS, OR OTHERWISE THROUGH OR FROM THE SERVICES, SHALL CREATE ANY WARRANTY NOT EXPRESSLY STATED IN THESE TERMS AND CONDITIONS. YOUR USE OF THE SERVICES IS AT YOUR SOLE RISK, AND COMPANY DOES NOT REPRESENT OR WARRANT THAT YOUR USE OF THE SERVICES WILL NOT INFRINGE THE RIGHTS OF THIRD PARTIES.\n" +
                             "Limitation of Liability\n" +
                             "YOU EXPRESSLY UNDERSTAND AND AGREE THAT COMPANY AND ITS PARENTS, SUBSIDIARIES, AFFILIATES, JOINT VENTURES, AND THIRD-PARTY SERVICE PROVIDERS, AND EACH OF THEIR RESPECTIVE MEMBERS, OFFICERS, DIRECTORS, EMPLOYEES, AGENTS, SHAREHOLDERS, CO-BRANDERS, LICENSORS, SUPPLIERS, CONTRACTORS, ATTORNEYS, AND OTHER PARTNERS, SHALL NOT BE LIABLE TO YOU OR ANY THIRD PARTY FOR ANY DIRECT, INDIRECT, PUNITIVE, INCIDENTAL, SPECIAL, CONSEQUENTIAL, OR EXEMPLARY DAMAGES INCLUDING, BUT NOT LIMITED TO, DAMAGES FOR LOSS OF PROFITS, GOODWILL, USE, DATA, OR OTHER INTANGIBLE LOSSES (EVEN IF COMPANY HAS BEEN ADVISED OF THE POSSIBILITY OF SUCH DAMAGES), TO THE FULLEST EXTENT PERMITTED BY LAW, ARISING FROM OR RELATED TO: (a) THE USE OF OR THE INABILITY TO USE THE SERVICES, ANY INFORMATION CONTAINED THEREIN, OR ANY OTHER COMPANY PRODUCTS OR SERVICES; (b) THE COST OF PROCUREMENT OF SUBSTITUTE GOODS OR SERVICES RESULTING FROM YOUR PURCHASE OF OR OBTAINING ANY COMPANY PRODUCTS, SERVICES, CONTENT, OR OTHER DATA THROUGH THE SERVICES; (c) THE UNAUTHORIZED ACCESS TO, OR ALTERATION OF, YOUR REGISTRATION DATA OR ANY OTHER INFORMATION ABOUT YOU MAINTAINED BY COMPANY; AND (d) ANY OTHER DISPUTE RELATING TO THE SERVICES, ANY INFORMATION CONTAINED THEREIN, OR ANY OTHER COMPANY PRODUCTS OR SERVICES. THIS LIMITATION APPLIES TO ALL STATUTORY AND COMMON-LAW CAUSES OF ACTION INCLUDING, BUT NOT LIMITED TO, BREACH OF CONTRACT, BREACH OF WARRANTY, NEGLIGENCE, STRICT LIABILITY, MISREPRESENTATION, AND ANY AND ALL OTHER TORTS.\n" +
                             "YOU HEREBY RELEASE COMPANY AND ITS PARENTS, SUBSIDIARIES, AFFILIATES, JOINT VENTURES, AND THIRD-PARTY SERVICE PROVIDERS, AND EACH OF THEIR RESPECTIVE MEMBERS, OFFICERS, DIRECTORS, EMPLOYEES, AGENTS, SHAREHOLDERS, CO-BRANDERS, LICENSORS, SUPPLIERS, CONTRACTORS, ATTORNEYS, AND OTHER PARTNERS, FROM ANY AND ALL OBLIGATIONS, LIABILITIES, AND CLAIMS IN EXCESS OF THE LIMITATIONS STATED HEREIN. IF APPLICABLE LAW DOES NOT PERMIT SUCH LIMITATION, THE MAXIMUM LIABILITY TO YOU UNDER ANY AND ALL CIRCUMSTANCES WILL BE FIVE HUNDRED DOLLARS ($500.00). NO ACTION, REGARDLESS OF FORM, ARISING OUT OF YOUR USE OF THE SERVICES, ANY INFORMATION CONTAINED THEREIN, OR ANY OTHER COMPANY PRODUCT OR SERVICE MAY BE BROUGHT BY YOU OR COMPANY MORE THAN ONE (1) YEAR FOLLOWING THE EVENT WHICH GAVE RISE TO THE CAUSE OF ACTION. THE LIMITATION OF LIABILITY SET FORTH IN THIS SECTION IS A FUNDAMENTAL ELEMENT OF THE BASIS OF THE BARGAIN BETWEEN YOU AND COMPANY. ACCESS TO THE SERVICES WOULD NOT BE PROVIDED TO YOU WITHOUT SUCH LIMITATION. IN THE EVENT SOME JURISDICTIONS DO NOT ALLOW THE EXCLUSION OR LIMITATION OF DAMAGES TO THE EXTENT INDICATED ABOVE, OUR LIABILITY IN SUCH JURISDICTIONS SHALL BE LIMITED TO THE EXTENT PERMITTED BY LAW.\n" +
                             "Links to Third Party Websites and Advertisers\n" +
                             "The Services may contain links to other websites on the Internet that are owned and operated by third parties. In some instances, these websites are co-branded and the third parties are entitled to use Company's name and logo on their websites. Company does not control the information, products, or services available on or through these third party websites. The inclusion on the Services of a third-party link does not imply endorsement by Company of the applicable website or any association with the website's operators. Because Company has no control over such websites, you agree that Company is not responsible or liable for the availability or the operation of such websites, for any material located on or available through such websites, or for the data practices of such websites, which shall be subject to those websites' policies and terms. If you click on any third-party advertisements on the Services, participate in any promotions offered by such advertisers, or purchase any goods or services from such advertisers, any terms, conditions, warranties, or representations associated with such dealings or promotions are solely between you and the applicable advertiser or other third party, and you agree that Company shall not be responsible or liable, directly or indirectly, for any loss or damage you suffer through your dealings with or based on your reliance on any material made available by such advertisers.\n" +
                             "Dispute Resolution\n" +
                             "The Agreement shall be treated as though they were executed and performed in San Jose, California and shall be governed by and construed in accordance with the laws of the State of California (without regard to conflict of law principles). Should a dispute arise concerning the Agreement or the breach of it by any party hereto, the parties agree to submit their dispute for resolution by arbitration before the American Arbitration Association in the State of California in accordance with the then current Commercial Arbitration Rules of the American Arbitration Association. Any award rendered shall be final and conclusive to the parties and a judgment thereon may be entered in any court of competent jurisdiction. Nothing herein shall be construed to preclude any party from seeking injunctive relief in order to protect its rights pending an outcome in arbitration. To the extent permitted by law, you agree that you will not bring, join or participate in any class action lawsuit as to any claim, dispute or controversy that you may have against Company and its employees, officers, directors, members, representatives and assigns. You agree to the entry of injunctive relief to stop such a lawsuit or to remove you as a participant in the suit. You agree to pay the attorney's fees and court costs that Company incurs in seeking such relief. This provision preventing you from bringing, joining or participating in class action lawsuits: (a) does not constitute a waiver of any of your rights and remedies to pursue a claim individually and not as a class action in binding arbitration as provided above; and (b) is an independent agreement.\n" +
                             "Equitable Relief\n" +
                             "You agree that any breach or threatened breach of these Terms and Conditions or any unauthorized or unlawful use of the Services would result in irreparable injury to Company for which monetary damages would be inadequate. In such event, Company shall have the right, in addition to other remedies available to it at law and in equity, to immediate injunctive relief without the need to post a bond. Nothing contained in these Terms and Conditions shall be construed to limit any legal or equitable remedies available to Company.\n" +
                             "Entire Agreement\n" +
                             "These Terms and Conditions, the Privacy Policy, and all other applicable operating rules, policies, price schedules, and other supplemental terms and conditions or documents that may be published or agreed upon by you from time to time, which are expressly incorporated herein by reference, shall constitute the entire and only agreement between you and Company with respect to your use of the Services. This agreement supersedes all prior or contemporaneous agreements, representations, warranties, and understandings with respect to your use of the Services and the content contained therein.\n" +
                             "To the extent that any information or material that appears on or is posted to the Services, or otherwise is made available by Company, contains any representation, term, or condition that is in conflict or inconsistent with these Terms and Conditions, these Terms and Conditions shall take precedence unless the new representation, term, or condition is contained in a signed writing by a duly appointed officer of Company.\n" +
                             "Force Majeure\n" +
                             "Other than for payment obligations, neither party will be liable for, or be considered to be in breach of, these Terms and Conditions on account of either party's delay or failure to perform as required under these Terms and Conditions as a result of any causes or conditions that (a) are beyond the party's reasonable control (including, but not limited to, acts of God, including storms and other natural occurrences; fires; explosions; telecommunications, Internet, or other network failures; results of vandalism or computer hacking; national emergencies, insurrections, acts of terrorism, riots, wars, strikes, or other labor difficulties; and (b) the party is unable to overcome through the exercise of commercially reasonable diligence (a \"Force Majeure Event\"). If any such Force Majeure Event occurs, the affected party will give the other party notice and will use commercially reasonable efforts to minimize the impact of any such event.\n" +
                             "Severability\n" +
                             "If any provision of these Terms and Conditions is held invalid or unenforceable by any applicable court decision, that provision shall be changed and interpreted so as to best accomplish the objectives of the invalid or unenforceable provision within the limits of applicable law or the applicable court decision, and the remaining provisions of these Terms and Conditions shall remain in full force and effect.\n" +
                             "Waiver\n" +
                             "Company's failure to enforce a breach of or insist upon strict adherence to any provision of these Terms and Conditions shall not operate as or be construed to be a waiver of Company's right to enforce breaches of or insist upon strict adherence to such provision or any other provision of these Terms and Conditions. Any waiver of a provision of these Terms and Conditions must be contained in a signed writing by a duly appointed officer of Company.\n" +
                             "Misconduct\n" +
                             "Company reserves the rights to restrict, suspend, or terminate your Account or access to the Services if we determine, in our sole and absolute discretion, that you have violated these Terms and Conditions.\n" +
                             "Transferability\n" +
                             "These Terms and Conditions will be binding on, inure to the benefit of and be enforceable by Company's successors and assigns. You are not permitted to transfer, assign, or delegate any rights or obligations pursuant to these Terms and Conditions unless contained in a signed writing by a duly appointed officer of Company, and Company reserves the right to immediately terminate your use of the Services if you attempt to do so.\n" +
                             "Your Relationship with Company\n" +
                             "Nothing in these Terms and Conditions creates any partnership, joint venture, agency, franchise, sales representative, or employment relationship between Company and you or any other party. You have no authority to make or accept any offers or representations on behalf of Company.\n" +
                             "Notices\n" +
                             "Company may provide legal and other notices to you, in Company's sole discretion, by (a) posting such notices or links to such notices on the Services, or (b) sending a notice by e-mail, postal mail, overnight courier, or facsimile to any contact address or number that you have provided to Company. If you wish to provide notice to Company, you shall send such notice, postage prepaid by U.S. registered or certified mail or by international or domestic overnight courier, to: 100 Example Avenue, Springfield, CA 90000. Notices you send by e-mail or facsimile, with or without electronic confirmation, will not be deemed to be valid unless actual receipt is confirmed in a signed writing by a duly appointed officer of Company.";
                     // The replace has to come before fromHtml. The HTML parser treats newlines as
                     // whitespace and collapses them, so once it returns, the line structure is
                     // lost. For example, the heading Waiver followed by a newline and the
                     // paragraph becomes Waiver<br> followed by the paragraph, so Waiver renders
                     // alone on its line with the paragraph below it. text3 does not end with a
                     // newline, so no empty trailing line is added.
                     tvScope1.setText(Html.fromHtml(text3.replace("\n", "<br>")));

                     // Contact block of the terms part, filled from text4 below using the same
                     // clickable and movement-method setup as the views above.
                     tvContactUsTc.setClickable(true);
                     tvContactUsTc.setMovementMethod(LinkMovementMethod.getInstance());
                     // text4 goes to fromHtml without the newline-to-<br> step used for text3 and
                     // text5. Its line breaks therefore collapse into single spaces, and the
                     // company name and postal lines run on after the e-mail address as one
                     // wrapped paragraph. A line that ends in a comma and a space before its
                     // newline also collapses to one space. Its only entity is the &nbsp; before
                     // the e-mail address.
                     String text4 = "Our \"Contact Us\" page contains information that allows you to contact us directly with any questions or comments that you may have. We endeavor to review and reply promptly to each comment sent to us. If you have any questions about these Terms and Conditions or the practices of Company, or if you would like to register a complaint, notify Company of a dispute, notify Company of inaccurate or misleading information, please feel free to contact us at&nbsp;support@acmelink.example, or at:\n" +
                             "Examplecorp, Inc.\n" +
                             "100 Example Avenue, \n" +
                             "Springfield, CA 90000.\n" +
                             "These Terms and Conditions were last updated on March 16, 2017.";
                     // fromHtml makes link spans only from <a href> tags, and text4 has none, so
                     // the e-mail address stays ordinary text in the resulting Spanned.
                     tvContactUsTc.setText(Html.fromHtml(text4));

                     // Privacy policy body, filled from text5, which gets the same newline-to-<br>
                     // treatment as text3.
                     tvPrivacyPolicy.setClickable(true);
                     tvPrivacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());
                     // Privacy policy body for tvPrivacyPolicy, made of many headed sections
                     // joined with "\n". Like text3, those newlines become <br> tags before it is
                     // parsed as HTML. The "&" in "Terms & Conditions" is not escaped as an entity.
                     // Html.fromHtml keeps a bare ampersand as literal text.
                     String text5 = "Thank you for downloading Acmelink mobile application, and/or for visiting the website located at&nbsp;www.acmelink.example and/or for using any of our services that links to and utilizes this Privacy Policy and Terms & Conditions (all platforms collectively referred to as the \"Services\"). The Services are property of Examplecorp, Inc. (\"Company,\" \"we,\" \"our,\" or \"us\") that enables end-user (\"Visitors\") to use the Services hereunder. This Privacy Policy describes the ways in which Company collects, uses, and discloses information about you when you access and/or utilize the Services. By accessing, viewing, downloading, or otherwise using the Services, you consent to the collection, use, and disclosure of your information as set forth in this Privacy Policy, now and as amended or modified by us.\n" +
                             "Information Collected by Company\n" +
                             "When you sign up for or use our Services we may ask you to provide certain information. For example, we may ask you to provide personally identifying information - information that personally identifies you or can be used to directly contact you - such as your name, e-mail address or phone number. If you contact us, we may keep a record of your communication and contact information.\n" +
                             "When you use the Services, you choose to route all of your mobile data traffic through, or to, Company's servers. As a result, we receive information regarding you, your online activities, and your device or browser when you use the Services. For example, we may receive:\n" +
                             "Information about your device, including the type of device, its operating system, the mobile carrier or network, MSISDN, IP address, GPS or other general location information, and device identifiers. When you utilize any Services, you may permit us to access data on or about your device, including permissions obtained through our Services. Information about your mobile applications and data usage, including the applications installed on your device, your use of those applications, the websites you visit, and the amount of data you use. Log information and other data from your device, such as webpage addresses and data fields. We may receive the content of your communications and other mobile data transactions when your mobile data is transferred through our server. We may also receive geo-location information when you access location-based services on a device that uses one of our Services. While we may receive this data as part of the provision of the Services, we do not log or otherwise collect the content of those communications unless we tell you about it in this Privacy Policy or with your permission.\n" +
                             "Information You Submit to Company\n" +
                             "We collect information that you provide when you use the Services or when you contact us with a question, comment, or request. This can include, but is not limited to, your: (a) e-mail address; (b) full name; (c) company name; (d) date of birth; (e) password; (f) mailing address; (g) credit card information and (h) phone number.\n" +
                             "Information Collected Automatically About Your Usage of the Services\n" +
                             "When you utilize the Services, we or our third-party service providers may use a \"Cookie\" - a small, text-only file that we save to your hard drive - or similar technologies to automatically collect and store non-personally-identifiable information about your usage of the Services such as your IP address, your browser type, the links and items you click on, ad impressions on your web browser, and the web pages you visit. Cookies enhance your experience at the Services, and are in many instances necessary for the provision the Services. For example, we use Cookies to store your password so you do not have to enter it more than once, and to recognize you if you return to the Services using the same web browser.\n" +
                             "If you do not want the Services to collect this information through Cookies, you may set your web browser to reject Cookies from the Services, or to inform you when a Cookie has been sent to your computer and provide you with the opportunity to refuse that Cookie. Each web browser is different, so please check your browser's \"Help\" menu to learn how to change your Cookie preferences. Please be advised that where you disable or reject Cookies, you may not be able to use the Services or experience the full functionality of the Services.\n" +
                             "When you use Services, we also may collect your mobile device's unique identification number and Mobile Station International Subscriber Directory Number (mobile phone number). We may collect any precise geo-location information from you or your mobile device.\n" +
                             "Use of Information Collected by Company\n" +
                             "We use the information that we collect from you for a number of purposes, including: to provide you with products, Services, or information you request; to develop new Services; to process, or in connection with, any payments or transactions that you authorize; to send you Service-related communications; analyze how you use the Services; to respond to your inquiries; to deliver marketing communications or promotional materials that may be of interest to you, subject to other terms of this Privacy Policy; to generate and analyze statistics about your use of the Services (e.g., to determine the demographics of our Visitors); for internal business purposes (e.g., to analyze and manage our business, to allow us to better tailor the Services to our Visitors' needs); to customize your experience on the Services; and to detect and protect against fraud, infringement, or other violations of our Terms of Service.\n" +
                             "We also may aggregate, anonymize, or merge any of the information we collect through the Services or elsewhere for these purposes, except as expressly stated otherwise in this Privacy Policy.\n" +
                             "Sharing of Information Collected by the Services\n" +
                             "We may share the information we collect from you with third parties, affiliates and service providers who work on our behalf including, but not limited to: e-mail service providers to send out e-mails on our behalf; sales partners to sell you our Services; data partners to process data on our behalf; and marketing partners who may market our products to you on our behalf and provide analysis of such marketing efforts. These third party and service providers will have access to your information as needed to perform their functions on our behalf but we do not permit them to use your information for other purposes. These businesses and third parties may include, but are not limited to: (a) providers of direct marketing services and applications, including lookup and reference, data enhancement, suppression, and validation vendors; (b) e-mail marketers; (c) telemarketers (where permitted by applicable law); (d) text-message-based marketers (where permitted by applicable law); (e) direct marketers; and (f) online advertising networks. While Company strongly encourages these third parties to adopt responsible approaches to online marketing, Company is not responsible for their information practices, which are governed by their respective privacy policies, which may differ from this Privacy Policy; to any acquiring entity in connection with any sale, merger, consolidation, change in control, transfer of substantial assets, reorganization, or liquidation of Company; to respond to a subpoena, court order, or legal process served on us or otherwise to comply with the law; when we believe that disclosure is necessary to protect the rights of Company, its parents, subsidiaries, affiliates, joint ventures, or third-party service providers, and each of their respective members, officers, directors, employees, agents, shareholders, co-branders, content licensors, suppliers, contractors, attorneys, and other partners, such as to enforce or apply this Privacy Policy, the Terms and Conditions, and other applicable Company agreements and policies; and to protect the rights, property, or safety of you or others (e.g., by exchanging information with other companies and organizations for fraud protection purposes, by providing information to law enforcement where we believe the Services is being or has been used to commit unlawful acts).\n" +
                             "We do not share precise geo-location information (such as collected from your mobile device) with third parties unless you expressly consent to such sharing.\n" +
                             "In addition, we may share aggregate reports comprised of the demographic, usage, and/or other characteristics of our Visitors as a group, which will never identify you personally, with third parties.\n" +
                             "Push Notifications\n" +
                             "Push notifications are the messages or notifications that mobile apps send to your mobile device. We send push notifications to your mobile device through services such as Apple's Push Notification Service for iOS devices and Google's Cloud Messaging for Android devices. Both services are standard features of these mobile device operating systems. The privacy policy of the service provider manages access, use and disclosure of your personal data that results from your use of these services.\n" +
                             "Data Retention\n" +
                             "We will retain the information that we have collected about you indefinitely.\n" +
                             "Changes to Our Privacy Policy\n" +
                             "Company may amend or modify this Privacy Policy, in whole or in part, from time to time in its sole discretion, effective immediately upon prominently posting a link to those changes on our Services’ homepage or directly communicating them to you. If we make material changes to this Privacy Policy, we will notify you here or by means of a notice on our home page. Your continued use of or access to the Services after any posted amendment or modification to this Privacy Policy or receipt of Privacy Policy change notification e-mail constitutes an affirmative acknowledgment and acceptance by you of the amended or modified Privacy Policy.\n" +
                             "Security\n" +
                             "We endeavor to keep all information that we collect from or about you protected both online and off-line. Unfortunately, no data security system or transmission over the Internet is guaranteed to be 100% secure. As a result, while we strive to protect your personal information, we cannot ensure or warrant the security of any information that you transmit to us, and you do so at your own risk.\n" +
                             "Marketing Opt-out\n" +
                             "Where you receive marketing e-mails sent by us or one of our third-party advertisers, you may unsubscribe from receiving such marketing e-mails at any time by following the instructions contained at the end of the e-mail. We may maintain separate e-mail lists for different purposes, so you may need to unsubscribe from multiple lists. However, even where you unsubscribe from all of our and our third-party advertisers' lists, you may receive marketing e-mails in the future if you opt in to a different e-mail marketing program, although you can always unsubscribe from such programs as well by following the instructions contained at the end of the any e-mail you receive.";
                     // String.replace here is the CharSequence overload. It matches the text
                     // literally, not as a regular expression, and it replaces every occurrence,
                     // so each section break in text5 becomes exactly one <br>. Two newlines in a
                     // row would give two <br> tags and an empty line; text5 has no such pair, so
                     // sections are never separated by a blank line.
                     tvPrivacyPolicy.setText(Html.fromHtml(text5.replace("\n", "<br>")));

                     // Marketing opt-out, links and international transfer block, filled from
                     // text6 below.
                     tvMarketingOutput.setClickable(true);
                     tvMarketingOutput.setMovementMethod(LinkMovementMethod.getInstance());
                     // Marketing opt-out, links and international transfer sections. The "&nbsp;"
                     // ties "visiting" to the address that follows, so the two never wrap apart.
                     String text6 = "You also may, at any time, notify Company that you do not wish to have Company disclose your information to third parties for the purposes of sending you marketing offers and promotions by visiting&nbsp;www.acmelink.example/privacypolicy.\n" +
                             "Information sent on behalf of third-party advertisers is prepared several days in advance, so you may continue to receive e-mail from us or our third-party advertisers for up to ten (10) days after submitting an unsubscribe request as detailed above.\n" +
                             "Links\n" +
                             "The Services may contain links to other websites on the Internet that are owned and operated by third parties. In some instances, these websites are co-branded and the third parties are entitled to use Company's name and logo on their websites. Please be aware that Company is not responsible for the data practices of such websites, which shall be subject to those websites' privacy policies. We encourage you to be aware when you leave the Services and to read the privacy policy of each and every website that you link to from the Services. This Privacy Policy applies solely to information collected by the Services.\n" +
                             "International Transfers\n" +
                             "We may store and process your information through third-party or affiliate hosting services in the United States, European Economic Area (\"EEA\"), and other international jurisdictions. As a result, we may transfer your information, including personally identifying information, to a jurisdiction with different data protection laws than your jurisdiction. By using the Services, you explicitly and unambiguously consent to the transfer of your information internationally, including but not limited to the United States, for the purposes described in this Privacy Policy.";
                     // text6 is parsed without the newline replacement. Its headings, Links and
                     // International Transfers, therefore flow inline, each separated from the
                     // sentences around it by a single space instead of a line break.
                     tvMarketingOutput.setText(Html.fromHtml(text6));

                     // Children's privacy and state privacy-rights block, filled from text7 below.
                     tvChildrenPp.setClickable(true);
                     tvChildrenPp.setMovementMethod(LinkMovementMethod.getInstance());
                     // Children's privacy and California rights sections. The "&nbsp;" keeps the
                     // e-mail address on the same line as "at". The "\n" between sections becomes
                     // a space in the rendered text.
                     String text7 = "Company is very sensitive to the issue of children's privacy. The Services, as well as its products and services, are not developed for or directed at children. Visitors under thirteen (13) years of age are not eligible to use the Services and we do not knowingly solicit or collect personal information from any Visitor that we actually know is under the age of thirteen (13). Company encourages parents and guardians to spend time online with their children and to participate and monitor the interactive activities of their children. If you believe that your child has provided Company with any personally identifiable information without your consent, please e-mail us at&nbsp;support@acmelink.example.\n" +
                             "Your California Privacy Rights\n" +
                             "California law permits residents of California to request certain details about what personal information a company shares with third parties for the third parties' direct marketing purposes. Company does not share your personal information with third parties for the third parties' own and independent direct marketing purposes unless we receive your permission. If you have questions about our sharing practices or your rights under California law, please write us at Examplecorp, Inc., 100 Example Avenue, Springfield, CA 90000.";
                     // Only text3 and text5 go through the replace step. This call and the ones
                     // for text, text2, text4, text6 and text8 parse the raw string, so any
                     // newline in those strings renders as a space.
                     tvChildrenPp.setText(Html.fromHtml(text7));

                     // Privacy contact line, filled from text8. It is the last of the eight
                     // TextViews set up in this Runnable.
                     tvContactsPp.setClickable(true);
                     tvContactsPp.setMovementMethod(LinkMovementMethod.getInstance());
                     // text8 has no HTML entity and no newline, so fromHtml changes nothing
                     // visible apart from collapsing whitespace. The e-mail address in it is plain
                     // text and gets no link span.
                     String text8 = "If you have any questions about this Privacy Policy, the Services, or your dealings with the Services, please feel free to contact us at support@acmelink.example or at:";
                     // After this call all eight TextViews hold their final text. Nothing else in
                     // the class sets them again until a later onCreateView posts another
                     // Runnable.
                     tvContactsPp.setText(Html.fromHtml(text8));

                     // Attached inside the Runnable, not in onCreateView, so the listener exists
                     // only once every text block above has been parsed and set.
                     ivBack.setOnClickListener(new View.OnClickListener() {
                         // The click arrives on the main thread, so the fragment-manager call
                         // below also runs on the main thread, as fragment transactions require.
                         @Override
                         public void onClick(View v) {
                             // getFragmentManager returns the manager this fragment was added
                             // with. popBackStack is asynchronous: it queues the pop and returns
                             // at once, and it undoes only a transaction that was added with
                             // addToBackStack, so with an empty back stack the tap does nothing.
                             // If the fragment is already detached when tapped, getFragmentManager
                             // returns null and this line throws NullPointerException.
                             getFragmentManager().popBackStack();
                         }
                     });
                 }
             });
             // Returned before the posted Runnable runs, so the TextViews show whatever the layout
             // defines until the main looper reaches that Runnable.
             return view;
         }

         /**
          * Runs every time the fragment leaves the foreground, including when the back image pops
          * it off the stack and when the whole activity pauses.
          */
         @Override
         public void onPause() {
             // The base call comes first and is required; the support Fragment throws
             // SuperNotCalledException if onPause does not reach it.
             super.onPause();
             // Called with no check on this fragment's state, so UserInterface.dismissSnack runs
             // on every pause, whatever caused it.
             UserInterface.dismissSnack();
         }
     }
 }

}
