/*
 * Robolectric tests of the feedback screen, each run against a local API server started on a fresh
 * copy of the server data. startServer copies the data folder and starts the server before each
 * test, and stopServer stops it afterwards and removes any Rx computation-scheduler handler a test
 * installed. The helpers drive the screen: openWithCaptcha waits until sending is possible, fill
 * types the three fields and presses send, and received reads back what the server wrote into the
 * data folder. Tests can then check both what the screen shows and what actually reached the
 * server.
 */
package ua.in.citybus.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ua.in.citybus.TestSupport.waitFor;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import stubs.server.ApiServer;
import ua.in.citybus.TestSupport;
import ua.in.citybus.mariupol.R;
import ua.in.citybus.util.AppSettings;

/**
 * Feedback (issue 10) against the feedback endpoints of the API server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    /**
     * Per-test copy of the server data; the server appends received feedback to feedback.jsonl
     * inside it, which received() reads.
     */
    private File data;
    /**
     * The wrong-captcha test restarts and finally nulls this, so stopServer checks for null before
     * stopping it.
     */
    private ApiServer server;

    @Before
    public void startServer() throws Exception {
        data = TestSupport.copyServerData();
        server = TestSupport.startServer(data);
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
        // Clears the handler that formChecksShowTheirMessagesAndSendNothing installs, so later
        // tests get the real computation scheduler again.
        RxJavaPlugins.setComputationSchedulerHandler(null);
    }

    private static FeedbackActivity openWithCaptcha() {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // Send only becomes enabled once the screen has its captcha from the server, so this wait
        // is what makes the form usable; by then the connecting view must be hidden.
        waitFor(() -> activity.findViewById(R.id.send).isEnabled(), 20);
        assertEquals(View.GONE, activity.findViewById(R.id.connecting).getVisibility());
        return activity;
    }

    private static void fill(FeedbackActivity activity, String name, String email, String text) {
        ((EditText) activity.findViewById(R.id.name)).setText(name);
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.text)).setText(text);
        activity.findViewById(R.id.send).performClick();
        // Drains the main looper so the click's validation and any error messages are applied
        // before the caller asserts on them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static CharSequence error(FeedbackActivity activity, int id) {
        return ((EditText) activity.findViewById(id)).getError();
    }

    private String received() throws Exception {
        File file = new File(data, "feedback.jsonl");
        // An empty string means nothing arrived, because the file only exists once the server has
        // stored some feedback.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    @Test
    public void pickedAccountAndFormAreSentAndTheDoneViewShown() throws Exception {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // On start the activity launches an account picker for a result; the test answers it with
        // an account name as the picker would.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "ann@example.org"));
        assertEquals("ann@example.org", ((EditText) activity.findViewById(R.id.email)).getText().toString());
        waitFor(() -> activity.findViewById(R.id.send).isEnabled(), 20);

        fill(activity, "Ann", "ann@example.org", "Route 3 is late");
        waitFor(() -> activity.findViewById(R.id.done).getVisibility() == View.VISIBLE, 20);
        assertEquals(View.GONE, activity.findViewById(R.id.form).getVisibility());
        String sent = received();
        // The stored line is the request's JSON, so name, text and the done flag are matched as
        // JSON fragments.
        assertTrue(sent, sent.contains("\"name\":\"Ann\"") && sent.contains("\"text\":\"Route 3 is late\"")
                && sent.contains("\"done\":true"));

        // A successful send keeps the name in settings, and a fresh screen pre-fills the name
        // field from it.
        assertEquals("Ann", AppSettings.getUserName());
        FeedbackActivity again = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        assertEquals("Ann", ((EditText) again.findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void formChecksShowTheirMessagesAndSendNothing() throws Exception {
        // The fields' 1 s debounce, which clears an error once its field is filled, waits here on
        // a scheduler that never runs, so a slow machine can't clear an error before it is read.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> new TestScheduler());
        FeedbackActivity activity = openWithCaptcha();
        String required = activity.getString(R.string.feedback_required);
        // Each fill re-sends, and each case leaves exactly one field wrong, so each assertion
        // names the field whose check failed: empty name, empty email, malformed email, then text
        // of spaces only, which counts as empty.
        fill(activity, "", "bad", "");
        assertEquals(required, error(activity, R.id.name).toString());
        fill(activity, "Ann", "", "");
        assertEquals(required, error(activity, R.id.email).toString());
        fill(activity, "Ann", "ann@", "");
        assertEquals(activity.getString(R.string.feedback_incorrect_email), error(activity, R.id.email).toString());
        fill(activity, "Ann", "ann@example.org", "   ");
        assertEquals(required, error(activity, R.id.text).toString());
        // No invalid form reached the server, and the form was never replaced by the done view.
        assertEquals("", received());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.form).getVisibility());
    }

    @Test
    public void wrongCaptchaShowsTheServerMessagesAndNoServerTheError() throws Exception {
        FeedbackActivity activity = openWithCaptcha();
        // A restarted server has forgotten the session and its captcha.
        server.stop();
        server = TestSupport.startServer(data);
        fill(activity, "Ann", "ann@example.org", "Hello");
        // The server's own message for the lost captcha is shown as a toast, and the form stays
        // for another try.
        waitFor(() -> "Wrong captcha".equals(ShadowToast.getTextOfLatestToast()), 20);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.form).getVisibility());

        server.stop();
        // Nulled so stopServer does not stop it a second time; the next send then fails to connect
        // and the screen falls back to its generic error string.
        server = null;
        fill(activity, "Ann", "ann@example.org", "Hello");
        waitFor(() -> activity.getString(R.string.feedback_error).equals(ShadowToast.getTextOfLatestToast()), 20);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.form).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.done).getVisibility());
    }
}
