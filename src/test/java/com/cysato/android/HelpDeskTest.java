/*
 * Tests the help desk against a ChatServer seeded with two articles before each test.
 * ChatSupportActivity searches the articles and shows a chat menu item depending on operator
 * presence. ChatActivity shows one article and starts CysatoCore with that article as context.
 * Articles are checked through the screen title and through the HTML loaded into ArticleView.
 */
package com.cysato.android;

import static co.quadano.Harness.find;
import static co.quadano.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.chat.ChatServer;

/** The help desk: ChatSupportActivity's search and ChatActivity's articles, against the replacement. */
@RunWith(RobolectricTestRunner.class)
public class HelpDeskTest {

    private static final String APP = "shareg-support";

    @Before
    public void setUp() throws Exception {
        ChatServer.start();
        // The two articles use distinct words, so a search for "data plan" matches only a1.
        ChatServer.addArticle(APP, "a1", "Sharing your data plan", "<p>Turn on sharing to share your data plan.</p>");
        ChatServer.addArticle(APP, "a2", "Paying by card", "<p>Cards are charged per session.</p>");
    }

    @After
    public void tearDown() throws Exception {
        ChatServer.stop();
    }

    /**
     * Both screens read the app id from ChatSupportActivity.KEY_APPID.
     */
    private static Intent intent(Class<? extends Activity> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra(ChatSupportActivity.KEY_APPID, APP);
    }

    @Test
    public void searchesAndOpensAnArticle() {
        ChatSupportActivity support = Robolectric.buildActivity(ChatSupportActivity.class, intent(ChatSupportActivity.class)).setup().get();
        ListView results = support.findViewById(android.R.id.list);
        find(results.getRootView(), EditText.class, null).setText("data plan");
        // Search results come from the server, hence waitFor; a single row means only a1 matched.
        waitFor(() -> results.getAdapter().getCount() == 1);
        assertEquals("Sharing your data plan", find(results.getAdapter().getView(0, null, results), TextView.class, null).getText().toString());

        results.performItemClick(null, 0, 0);
        Intent article = shadowOf(support).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), article.getComponent().getClassName());
        ChatActivity reading = Robolectric.buildActivity(ChatActivity.class, article).setup().get();
        assertEquals("Sharing your data plan", reading.getTitle().toString());
        assertTrue(shadowOf(find(reading.getWindow().getDecorView(), ArticleView.class, null))
                .getLastLoadDataWithBaseURL().data.contains("Turn on sharing"));
        // Menu id 2 is the chat entry here and on ChatSupportActivity, as chatItemShown relies on.
        shadowOf(reading).clickMenuItem(2); // "Chat"
        Intent chat = shadowOf(reading).getNextStartedActivity();
        assertEquals(CysatoCore.class.getName(), chat.getComponent().getClassName());
        // The article id is carried in KEY_CONTEXT.
        assertEquals("a1", chat.getStringExtra(ChatActivity.KEY_CONTEXT));
    }

    @Test
    public void readsAnArticleById() {
        ChatActivity reading = Robolectric.buildActivity(ChatActivity.class,
                intent(ChatActivity.class).putExtra(ChatActivity.KEY_ARTICLEID, "a2")).setup().get();
        // Opened by id, the title is set only once the article has been fetched, hence waitFor.
        waitFor(() -> "Paying by card".equals(reading.getTitle().toString()));
        assertTrue(shadowOf(find(reading.getWindow().getDecorView(), ArticleView.class, null))
                .getLastLoadDataWithBaseURL().data.contains("Cards are charged"));
    }

    @Test
    public void offersTheChatOnlyWhileAnOperatorIsOnline() {
        // Only the sales app id has an operator online, while the default support id has none.
        ChatServer.setOperatorOnline("shareg-sales", true);
        Intent check = intent(ChatSupportActivity.class).putExtra(ChatSupportActivity.KEY_CHECK_FOR_OPERATOR, true);
        ChatSupportActivity away = Robolectric.buildActivity(ChatSupportActivity.class, check).setup().get();
        // A copy of the check intent, with KEY_APPID replaced by the sales id.
        ChatSupportActivity here = Robolectric.buildActivity(ChatSupportActivity.class,
                new Intent(check).putExtra(ChatSupportActivity.KEY_APPID, "shareg-sales")).setup().get();
        waitFor(() -> chatItemShown(here)); // the other screen asked first
        // With the sales screen's item visible, the support screen's item must still be hidden.
        assertFalse(chatItemShown(away));
    }

    /**
     * True only when the options menu exists and item 2 is visible, so a menu not yet created
     * counts as not shown.
     */
    private static boolean chatItemShown(Activity activity) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        return menu != null && menu.findItem(2).isVisible();
    }
}
