package it.norrezo.android.ticketappy;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import app.support.AppHelper;
import com.squareup.moshi.Moshi;
import it.norrezo.android.appengine.library.common.PrefsHelper;
import it.norrezo.android.appengine.library.common.SessionData;
import it.norrezo.android.ticketappy.model.City;
import it.norrezo.android.ticketappy.model.api.Config;
import it.norrezo.android.ticketappy.model.api.Login;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.BackendRule;

/**
 * Plays the browser for the app's WebViews, which load no page and run no JavaScript under
 * Robolectric: fetches from the backend stand-in the page a WebView was given and answers the
 * app's scripts with what that page holds. Also leaves the app as its login and home leave it
 * (token and device headers, SD_LoggedUser, SD_Config, the chosen city), and runs it until what a
 * test waits for holds.
 */
public final class Browser {
    static final String BASE = "http://localhost:8090/";
    static final City SGM = new City("2", "SGM", "SGM", "sgm", 1);

    private Browser() {
    }

    /** logs in on a device as the login screen does (the account Browser.loggedIn adds) */
    static Login login(String device) throws IOException {
        return new Moshi.Builder().build().adapter(Login.class).fromJson(send("POST", BASE + "appyservices/login",
                Map.of("XAO-DEVICE-ID", device), "email", "ada@example.com", "password", "secret"));
    }

    /** a user logged in on the app's device in that city, as the login screen leaves it (its token stored) */
    static Login loggedIn(BackendRule backend, Application app, City city) throws IOException {
        backend.state().addUser("Ada", "Rossi", "ada@example.com", "secret");
        Login login = login(AppHelper.INSTANCE.getDeviceId(app));
        PrefsHelper.INSTANCE.write(app, "user_data", "LOGIN_TOKEN", login.getToken());
        AppHelper.INSTANCE.setCurrentCity(app, city);
        return login;
    }

    /** Browser.loggedIn, and the session as the home leaves it */
    static void logIn(BackendRule backend, Application app, City city) throws IOException {
        Login login = loggedIn(backend, app, city);
        String device = AppHelper.INSTANCE.getDeviceId(app);
        AppHelper.INSTANCE.getHeaders().put("XAO-TOKEN", login.getToken());
        AppHelper.INSTANCE.getHeaders().put("XAO-DEVICE-ID", device);
        SessionData.INSTANCE.set("SD_LoggedUser", login.getUser(), false);
        SessionData.INSTANCE.set("SD_Config", new Moshi.Builder().build().adapter(Config.class).fromJson(
                send("POST", BASE + "ticketappy/getConfig", AppHelper.INSTANCE.getHeaders(), "device_id", device)), false);
    }

    /** the page the WebView was last told to load, fetched with the headers it was given */
    static String page(WebView view) throws IOException {
        return send("GET", shadowOf(view).getLastLoadedUrl(), shadowOf(view).getLastAdditionalHttpHeaders());
    }

    /** the address of the page send() got last, after the redirects it followed */
    static String lastUrl;

    static String send(String method, String url, Map<String, String> headers, String... form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
        connection.setRequestMethod(method);
        if (headers != null) headers.forEach(connection::setRequestProperty);
        if (form.length > 0) {
            StringJoiner body = new StringJoiner("&");
            for (int i = 0; i < form.length; i += 2) {
                body.add(URLEncoder.encode(form[i], StandardCharsets.UTF_8) + "=" + URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
            }
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        lastUrl = connection.getURL().toString();
        return new String(status < 400 ? connection.getInputStream().readAllBytes()
                : connection.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    static boolean has(String html, String id) {
        return html.contains("id=\"" + id + "\"");
    }

    /** the value attribute of the element with that id */
    static String value(String html, String id) {
        Matcher m = Pattern.compile("id=\"" + id + "\"[^>]*value=\"([^\"]*)\"|value=\"([^\"]*)\"[^>]*id=\"" + id + "\"").matcher(html);
        return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : null;
    }

    /** the innerHTML of the element with that id, or of the first element with that name attribute's value */
    static String inner(String html, String id) {
        Matcher m = Pattern.compile("id=\"" + id + "\"[^>]*>(.*?)</").matcher(html);
        return m.find() ? m.group(1) : null;
    }

    static String json(String text) {
        return text == null ? "null" : "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** hands the script the WebView evaluated last its result, JSON-encoded as evaluateJavascript does */
    @SuppressWarnings("unchecked")
    static void answer(WebView view, String json) {
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue(json);
    }

    /** the texts the user sees in that view and its children */
    static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.isShown()) texts.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(shownTexts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** the next activity the activity starts, once it has started one */
    static Intent nextStarted(Activity activity) throws InterruptedException {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * runs the main looper until the condition holds (network replies arrive from OkHttp's
     * threads), its clock going on as the time passes: the app does some things a while after
     * (e.g. the home draws the passes 500 ms after they arrive)
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long deadline = System.currentTimeMillis() + 60_000; ; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < deadline);
        }
    }
}
