/*
 * Exercises small UI and utility pieces one at a time inside a started app: the calendar day grid,
 * a tinted bitmap drawable, the chat bot list, the lockable view pager, the device data-usage
 * store and the text helpers for dates and server errors. Each test builds its component directly
 * against the activity from startApp and checks it through views, adapters or return values. Two
 * tests flip static flags, MyViewpager.haveScroll and Constants.isChines, and set them back at the
 * end so later tests see the defaults.
 */
package co.quadano.sdk.utils;

import static co.quadano.Harness.idle;
import static co.quadano.Harness.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTrafficStats;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import co.quadano.sdk.R;
import co.quadano.sdk.ShareGApplication;
import co.quadano.sdk.adapters.ChatMessageAdapter;
import co.quadano.sdk.pojo.ChatMessage;
import co.quadano.sdk.pojo.DataUsageObject;
import co.quadano.sdk.ui.components.TintedBitmapDrawable;
import co.quadano.sdk.ui.fragments.CalendarView;
import co.quadano.sdk.ui.fragments.ChatBot;
import co.quadano.shellnetapplication.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class SmallComponentsTest {

    @Test
    public void calendarDayPickerOutlinesAndReportsTheTappedDay() {
        MainActivity activity = startApp();
        CalendarView calendar = new CalendarView(activity, Robolectric.buildAttributeSet().build());
        GridView grid = calendar.findViewById(R.id.calendar_grid);
        // The grid holds 31 day cells. Clicking position 14 reports day 15, so the handler
        // receives the position plus one.
        assertEquals(31, grid.getAdapter().getCount());
        int[] picked = new int[1];
        calendar.setEventHandler(date -> picked[0] = date);
        grid.performItemClick(null, 14, 14);
        assertEquals(15, picked[0]);
        // After updateCalendar(15), only the chosen cell at position 14 loses its plain
        // ColorDrawable background, while its neighbour at 13 keeps one. The outline is told apart
        // by that type alone.
        calendar.updateCalendar(15);
        assertEquals("15", ((TextView) grid.getAdapter().getView(14, null, grid)).getText().toString());
        assertFalse(grid.getAdapter().getView(14, null, grid).getBackground() instanceof ColorDrawable);
        assertTrue(grid.getAdapter().getView(13, null, grid).getBackground() instanceof ColorDrawable);
    }

    @Test
    public void tintedBitmapDrawsWithTheLatestTint() {
        MainActivity activity = startApp();
        // The tint 0x80FF8000 has alpha 0x80 and colour 0xFF8000. Drawing splits it into the
        // paint's alpha and a LightingColorFilter multiply, which is compared here without its
        // alpha byte.
        TintedBitmapDrawable drawable = new TintedBitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), 0x80FF8000);
        Canvas canvas = new Canvas(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        drawable.draw(canvas);
        assertEquals(0xFF8000, ((LightingColorFilter) drawable.getPaint().getColorFilter()).getColorMultiply() & 0xFFFFFF);
        assertEquals(0x80, drawable.getPaint().getAlpha());
        // A new tint takes effect on the next draw: 0xFF00FF00 gives a multiply of 0x00FF00 and
        // full alpha 0xFF.
        drawable.setTint(0xFF00FF00);
        drawable.draw(canvas);
        assertEquals(0x00FF00, ((LightingColorFilter) drawable.getPaint().getColorFilter()).getColorMultiply() & 0xFFFFFF);
        assertEquals(0xFF, drawable.getPaint().getAlpha());
    }

    @Test
    public void chatBotListsTheMessagesAndATappedSuggestion() {
        MainActivity activity = startApp();
        ChatBot chatBot = new ChatBot();
        ((ShareGApplication) activity.getApplication()).getChildFragmentManager().a()
                .b(R.id.shareg_main_container, chatBot).h();
        // Idling runs the queued main-looper work so the fragment has its ListView before a
        // message is added.
        idle();
        chatBot.addNewItem("Hello");
        ListView list = (ListView) chatBot.getView();
        assertEquals("Hello", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.text)).getText().toString());
        // A separate adapter holding one message with flags false, false, true is given the chat
        // bot. Clicking its message view adds that text to the bot's own list as a second entry
        // marked as mine.
        ChatMessageAdapter suggestions = new ChatMessageAdapter(activity, new ArrayList<>(Collections.singletonList(
                new ChatMessage("How do I share?", false, false, true))), chatBot);
        suggestions.getView(0, null, list).findViewById(R.id.chatMessageView).performClick();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("How do I share?", ((ChatMessage) list.getAdapter().getItem(1)).getContent());
        assertTrue(((ChatMessage) list.getAdapter().getItem(1)).isMine());
    }

    @Test
    public void myViewpagerIgnoresSwipesWhileLocked() {
        MyViewpager pager = new MyViewpager(startApp());
        pager.setClickable(true);
        // haveScroll is a static read by every pager. While it is true a down event is consumed;
        // while it is false both onTouchEvent and onInterceptTouchEvent return false. It is reset
        // to true at the end for other tests.
        MyViewpager.haveScroll = true;
        MotionEvent down = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0);
        assertTrue(pager.onTouchEvent(down));
        MyViewpager.haveScroll = false;
        assertFalse(pager.onTouchEvent(down));
        assertFalse(pager.onInterceptTouchEvent(down));
        MyViewpager.haveScroll = true;
    }

    @Test
    public void deviceUsageIsRecordedUpdatedCountedAndCleared() {
        MainActivity activity = startApp();
        DeviceDataUsageStore store = new DeviceDataUsageStore(activity);
        // TrafficStats totals of 1000 received and 500 sent make the first record start at rx
        // 1000, with a total end of 1000 + 500 = 1500.
        ShadowTrafficStats.setTotalRxBytes(1000);
        ShadowTrafficStats.setTotalTxBytes(500);
        DataUsageObject first = store.insertDataUsage(new TrafficSnapshotUsage(activity));
        assertEquals(1000, first.getRxBytesStart(), 0);
        assertEquals(1500, first.getTotalBytesEnd(), 0);
        assertEquals(1, store.getDataCount());

        // Only rx moves, to 3000, and 200 is stored as user-entered carrier usage. The store
        // updates its single row: rx end 3000, total end 3500, and carrier figures plus 200 (3200
        // and 3700). The user-input flag is then cleared.
        ShadowTrafficStats.setTotalRxBytes(3000);
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("mycarrier_consumed", "200")
                .putBoolean("mycarrier_consumed_userinput", true).commit();
        DataUsageObject later = store.insertDataUsage(new TrafficSnapshotUsage(activity));
        assertEquals(1, store.getDataCount());
        assertEquals(1000, later.getRxBytesStart(), 0);
        assertEquals(3000, later.getRxBytesEnd(), 0);
        assertEquals(3500, later.getTotalBytesEnd(), 0);
        assertEquals(3200, later.getCarrierRxBytesEnd(), 0);
        assertEquals(3700, later.getCarrierTotalBytesEnd(), 0);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("mycarrier_consumed_userinput", true));

        // After clearData the count is 0 and getDataUsage returns null.
        store.clearData();
        assertEquals(0, store.getDataCount());
        assertNull(store.getDataUsage());
        store.close();
    }

    @Test
    public void dateAndErrorTextsAsTheScreensShowThem() {
        long now = System.currentTimeMillis();
        // Durations read as the largest whole unit, rounded down: 47 hours is 1 day, 2 h 1 min is
        // 2 hours, 90 s is 1 minute, 65 days is 2 months, and 400 days is 1 year.
        assertEquals("1 day", UserInterface.convertToHumanReadable(now - 47 * 3600000L));
        assertEquals("2 hours", UserInterface.convertToHumanReadable(now - 2 * 3600000L - 60000));
        assertEquals("1 minute", UserInterface.convertToHumanReadable(now - 90000));
        assertEquals("2 months", UserInterface.convertToHumanReadable(now - 65 * 86400000L));
        assertEquals("1 year", UserInterface.convertToHumanReadable(now - 400 * 86400000L));
        // API timestamps use the yyyy-MM-dd'T'HH:mm:ss.SSS'Z' form. A string in another form gives
        // an empty result instead of throwing.
        assertEquals("Mar 2017", UserInterface.getDateString("2017-03-15T12:00:00.000Z"));
        assertEquals("Mar 15, 2017", UserInterface.parseDateWithYear("2017-03-15T12:00:00.000Z"));
        assertEquals("", UserInterface.getDateString("15/03/2017"));
        SimpleDateFormat api = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // A time 36 hours ahead counts as 1 day, and unparseable text gives -1. round(2.345, 2) is
        // expected to give 2.35.
        assertEquals(1, UserInterface.getNoOfDaysFromToday(api.format(new Date(now + 36 * 3600000L))));
        assertEquals(-1, UserInterface.getNoOfDaysFromToday("never"));
        assertEquals(2.35, UserInterface.round(2.345, 2), 0);

        // The message comes from a JSON body's message field when present. Otherwise a fixed text
        // is chosen by status: 401 with plain text, 0, 204 and -1 each have their own.
        assertEquals("Unknown token", new ServerError(401, "{\"message\":\"Unknown token\"}").getResponseMessage());
        assertEquals("Sorry, that was unauthorized", new ServerError(401, "Unauthorized").getResponseMessage());
        assertEquals("Sorry, no Internet connectivity", new ServerError(0).getResponseMessage());
        assertEquals("Sorry, No data found", new ServerError(204, "").getResponseMessage());
        assertEquals("Some error occurred.", new ServerError(-1).getResponseMessage());
        // isChines switches these helpers to Chinese texts. The finally block resets it even when
        // an assertion fails.
        Constants.isChines = true;
        try {
            assertEquals("2天", UserInterface.convertToHumanReadable(now - 50 * 3600000L));
            assertEquals("请求超时", new ServerError(1).getResponseMessage());
        } finally {
            Constants.isChines = false;
        }
    }
}
