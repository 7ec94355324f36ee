/*
 * Drives the widget through the host's side in Robolectric: each test saves an account, places the
 * widget with createWidget and then reads the drawn views back with getViewFor. The records the
 * widget fetches come from Station.keep, which writes the line the UDP server returns for that
 * account, so each test states the station's data before placing. setUp returns CWWBackService's
 * static timer state to a fresh start, and ticks happen only where a test calls Station.tick or
 * buildUpdate.
 */
package es.valbeza.cwwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.DatagramSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The widget as its host joins it: the configure screen, the widget placed and removed, the
 * background service, and each fetch from the station's data server (its stand-in,
 * stubs/zeroconf) drawn on the widget.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest
{
    /**
     * Light 3 makes this a day record. Its text in SUNNY_TEXT cuts 21.6 to 21 and -3.7 to -3,
     * dropping the decimals rather than rounding.
     */
    static final String SUNNY = Station.record("21.6", "55", "-3.7", 1, 2, 3, 3);
    static final String SUNNY_TEXT = "Amb: 21\u00baC\nD.P.:-3\u00baC\n55% RH";

    Context context;
    ShadowAppWidgetManager host;

    @Before
    public void setUp() throws Exception
    {
        // Without this reset, a timer or counter left by an earlier test could redraw widgets or
        // skip a fetch, making results depend on test order.
        Station.resetService();
        context = RuntimeEnvironment.getApplication();
        host = shadowOf(AppWidgetManager.getInstance(context));
    }

    int place(String account)
    {
        // The account is saved before createWidget because placing the widget runs an update right
        // away, and that update uses whatever account is saved at that moment.
        GenericUtility.setStringToSharedPrefsForKey("account", account, context);
        return host.createWidget(CWWidgetProvider.class, R.layout.widget_word);
    }

    /** Places the widget while local port 22222 is held, as by another program: no reply. */
    int placeWithoutReply(String account) throws Exception
    {
        // The socket closes when place returns, so later updates in the same test can get replies
        // again.
        try (DatagramSocket held = new DatagramSocket(22222))
        {
            return place(account);
        }
    }

    Activity configure(int widgetId)
    {
        // Without this extra, the configure screen finishes at once, as
        // withoutWidgetIdItFinishesAtOnce shows.
        Intent intent = new Intent(context, CWWidgetConfigure.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        return Robolectric.buildActivity(CWWidgetConfigure.class, intent).setup().get();
    }

    static String text(View widget, int id)
    {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    boolean showsBackground(View widget, int drawable)
    {
        // Compares pixels against the decoded resource, because the shown drawable is never the
        // same object as a freshly decoded one.
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) widget.findViewById(R.id.widg_backimg)).getDrawable();
        return shown.getBitmap().sameAs(BitmapFactory.decodeResource(context.getResources(), drawable));
    }

    // configure

    @Test
    public void okSavesTheAccountAndTheWidgetShowsItsRecord() throws Exception
    {
        Station.keep("typed", SUNNY);
        // Placing with an empty account fetches nothing, so whatever the widget shows afterwards
        // comes from pressing OK.
        int id = place("");
        // Saved after placing, so the check below shows the input field is filled from the
        // preferences when the screen opens.
        GenericUtility.setStringToSharedPrefsForKey("account", "saved", context);

        Activity screen = configure(id);
        EditText field = screen.findViewById(R.id.accinput);
        assertEquals("saved", field.getText().toString());
        field.setText("typed");
        screen.findViewById(R.id.okbutton).performClick();

        assertEquals("typed", GenericUtility.getStringFromSharedPrefsForKey("account", context));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(id, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(screen.isFinishing());
        // Pressing OK both saves "typed" and updates the widget with that account's record.
        assertEquals(SUNNY_TEXT, text(host.getViewFor(id), R.id.widg_text));
    }

    @Test
    public void cancelLeavesResultCancelled()
    {
        Activity screen = configure(place(""));
        screen.findViewById(R.id.cancelbutton).performClick();

        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withoutWidgetIdItFinishesAtOnce()
    {
        Activity screen = Robolectric.buildActivity(CWWidgetConfigure.class).setup().get();

        assertTrue(screen.isFinishing());
    }

    // fetch and draw

    @Test
    public void dayRecordIsDrawn() throws Exception
    {
        Station.keep("sunny", SUNNY);

        View widget = host.getViewFor(place("sunny"));

        assertTrue(text(widget, R.id.widg_title).matches(".*updated at \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(SUNNY_TEXT, text(widget, R.id.widg_text));
        assertTrue(showsBackground(widget, R.drawable.fondodia600));
        assertEquals(Color.BLACK, ((TextView) widget.findViewById(R.id.widg_text)).getCurrentTextColor());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_word).getVisibility());
        assertEquals(View.INVISIBLE, widget.findViewById(R.id.widget_message).getVisibility());
    }

    @Test
    public void nightRecordDrawsTheNightBackgroundWithWhiteText() throws Exception
    {
        // Light 0 marks a night record.
        Station.keep("starry", Station.record("4.2", "80", "1.0", 0, 0, 0, 0));

        View widget = host.getViewFor(place("starry"));

        assertTrue(showsBackground(widget, R.drawable.fondonoche600));
        assertEquals(Color.WHITE, ((TextView) widget.findViewById(R.id.widg_text)).getCurrentTextColor());
        assertEquals(Color.WHITE, ((TextView) widget.findViewById(R.id.widg_title)).getCurrentTextColor());
    }

    @Test
    public void accountWithoutDataShowsTheServersAnswer()
    {
        // No record is kept for this account, so the server answers "nodata", and the widget turns
        // that into a message shown in the message layout.
        View widget = host.getViewFor(place("unknown"));

        assertEquals("No data in server for unknown", text(widget, R.id.widg_textra));
        assertEquals(View.INVISIBLE, widget.findViewById(R.id.widget_word).getVisibility());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_message).getVisibility());
    }

    @Test
    public void noReplyLeavesTheWidgetAndTheNextUpdateAsksAgain() throws Exception
    {
        Station.keep("late", SUNNY);
        View widget = host.getViewFor(placeWithoutReply("late"));
        // The first fetch got no reply, so the text is left as it was.
        assertEquals("", text(widget, R.id.widg_text));

        // The port is free again here, so this update asks once more and draws the record.
        CWWBackService.buildUpdate();

        assertEquals(SUNNY_TEXT, text(widget, R.id.widg_text));
    }

    @Test
    public void replyThatDoesNotParseLeavesTheWidget() throws Exception
    {
        // The line is too short for the fixed columns buildUpdate reads, so the widget is not
        // redrawn and stays empty.
        Station.keep("garbled", "2026-12-17 12:00 21.6 C");

        View widget = host.getViewFor(place("garbled"));

        assertEquals("", text(widget, R.id.widg_title));
        assertEquals("", text(widget, R.id.widg_text));
    }

    @Test
    public void updateRightAfterAGoodOneAsksNothing() throws Exception
    {
        Station.keep("steady", SUNNY);
        View widget = host.getViewFor(place("steady"));
        // The record changes on the server, but the update right after a good fetch sends no
        // query, so the old text remains.
        Station.keep("steady", Station.record("30.0", "20", "5.0", 1, 1, 1, 2));

        CWWBackService.buildUpdate();

        assertEquals(SUNNY_TEXT, text(widget, R.id.widg_text));
    }

    @Test
    public void emptyAccountAsksNothing()
    {
        View widget = host.getViewFor(place(""));

        assertEquals("", text(widget, R.id.widg_textra));
        assertEquals("", text(widget, R.id.widg_text));
    }

    // place and remove

    @Test
    public void removedWidgetStopsDrawingAndPlacingItAgainDrawsAgain() throws Exception
    {
        Station.keep("removed", SUNNY);
        // Placed without a reply so the widget starts empty; any text after the tick below could
        // then only come from a fetch made after removal.
        int id = placeWithoutReply("removed");
        host.getAppWidgetProviderFor(id).onReceive(context,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));

        Station.tick();
        assertEquals("", text(host.getViewFor(id), R.id.widg_text));

        // Placing it again starts updates once more, and the record is drawn.
        assertEquals(SUNNY_TEXT, text(host.getViewFor(place("removed")), R.id.widg_text));
    }

    // the background service

    @Test
    public void placingAWidgetStartsTheServiceWhoseWorkerKeepsTheTimerUntilInterrupted() throws Exception
    {
        place("");
        Intent work = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(new ComponentName(context, CWWBackService.class), work.getComponent());

        CWWBackService service = Robolectric.buildService(CWWBackService.class, work).create().get();
        // Clears the flag that resetService sets, before the worker handles the intent.
        Station.field("init").set(null, false);
        // onHandleIntent keeps running while it holds the timer, so it runs on its own thread and
        // the test does not block.
        Thread worker = new Thread(() -> service.onHandleIntent(work));
        worker.start();
        // Waits up to 500 × 10 ms, about 5 s, for the worker to create the timer.
        for (int i = 0; i < 500 && Station.field("timer").get(null) == null; i++)
        {
            Thread.sleep(10);
        }
        assertNotNull(Station.field("timer").get(null));
        assertTrue(worker.isAlive());

        // Interrupting the worker is what makes onHandleIntent return, and the thread ends within
        // the 5 s join.
        worker.interrupt();
        worker.join(5000);
        assertFalse(worker.isAlive());
    }
}
