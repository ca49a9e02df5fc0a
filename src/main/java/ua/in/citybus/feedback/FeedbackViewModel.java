package ua.in.citybus.feedback;

import android.os.Build;
import android.text.TextUtils;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.q;

import c.a.h_2;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;

import g.a0;
import g.c0;
import g.u;

import j.m;
import j.s.c_2;
import j.s.e_2;
import j.s.f_2;
import j.s.o;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.networking.ApiClient;
import ua.in.citybus.util.AppSettings;
import ua.in.citybus.util.MapUtils;
import ua.in.citybus.util.RefreshableLiveData;

public class FeedbackViewModel extends ViewModel {

    private static class FeedbackResponse {
        @b.b.d.x.a_2
        boolean done;

        @b.b.d.x.a_2
        List<String> messages;
    }

    private interface FeedbackApi {
        @f_2("ajax.php?file=captcha")
        h_2<m<String>> fetchCaptcha();

        @e_2
        @o("ajax.php?file=feedback")
        h_2<m<FeedbackResponse>> sendFeedback(
                @c_2("name") String name,
                @c_2("email") String email,
                @c_2("text") String text,
                @c_2("app") String appName,
                @c_2("city") long cityId,
                @c_2("captcha") String captcha,
                @c_2("token") String deviceToken,
                @c_2("v") int appVersionCode,
                @c_2("sdk") int sdkVersion,
                @c_2("dpi") int appDpi,
                @c_2("res") String appResolution,
                @c_2("brand") String appBrand,
                @c_2("model") String appModel,
                @c_2("db") long cityDbVersion,
                @c_2("mc") String appMapCameraString,
                @c_2("r") String selectedRoutes
        );

    }

    /**
     * The outcome states reuse HTTP status numbers: 200 success, 400 validation, 500 error. The
     * two pre-send states are 0 and 1.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_REQUESTED = 1;
    public static final int STATE_SUCCESS = 200;
    public static final int STATE_ERROR = 500;
    public static final int STATE_VALIDATION_ERROR = 400;

    q<String> captcha = new q<>();
    q<String> emailError = new q<>();
    q<String> nameError = new q<>();
    q<String> textError = new q<>();

    public RefreshableLiveData<Integer> state = new RefreshableLiveData<>(STATE_IDLE);
    public q<String> toastMessage = new q<>();

    private String cookie;
    private final FeedbackApi api;
    private c.a.p.a_2 disposables = new c.a.p.a_2();
    private String deviceToken = AppSettings.getToken();

    public FeedbackViewModel() {
        api = new ApiClient("https://transit.example/")
                .createServiceWith(FeedbackApi.class, chain ->
                        interceptWithCookie(chain));

        // The captcha is requested once per view model, before any feedback can be sent. Its
        // cookie is captured by interceptWithCookie and sent with the later feedback post.
        disposables.b(
                api.fetchCaptcha()
                        .R(c.a.v.a_2.b())
                        .F(c.a.o.c.a_2.a())
                        .K(errors ->
                                errors.k(5, TimeUnit.SECONDS)
                                        .F(c.a.o.c.a_2.a()))
                        .N(this::onCaptchaLoaded)
        );

        // A token is requested only when none is stored. sendFeedback reads
        // AppSettings.getToken(), so a token stored before sending is used.
        if (TextUtils.isEmpty(deviceToken)) {
            FirebaseInstanceId.b()
                    .c()
                    .g(this::onTokenReceived);
        }
    }

    // Sends the stored session cookie and keeps the latest one returned by the server.
    private c0 interceptWithCookie(u.a_2 chain) throws IOException {
        a0 request = chain.e();

        // With no stored cookie the request goes out unchanged.
        a0 newRequest = cookie == null ? request : request.g()
                .c("Cookie", cookie)
                .e(request.f(), request.a()).b();

        c0 response = chain.c(newRequest);

        String newCookie = response.y().a("Set-Cookie");
        // A response without Set-Cookie keeps the previous cookie.
        if (newCookie != null) {
            cookie = newCookie;
        }

        return response;
    }

    @Override
    protected void onCleared() {
        disposables.d();
        super.onCleared();
    }

    private void onCaptchaLoaded(m<String> response) {
        // When this check fails captcha is never set, so the activity keeps send disabled.
        if (response.e()) {
            captcha.m(response.a());
        }

    }

    private void onTokenReceived(com.google.firebase.iid.a_2 resultToken) {
        deviceToken = resultToken.a();
        AppSettings.setToken(deviceToken);
    }

    /**
     * Any transport or parsing failure ends in STATE_ERROR, which the activity shows as a generic
     * error toast.
     */
    private void onSendError(Throwable error) {
        state.m(STATE_ERROR);
    }

    private void onSendStarted(c.a.p.b_2 disposable) {
        state.m(STATE_REQUESTED);
    }

    private void onFeedbackResponse(String name, m<FeedbackResponse> response) {
        // Success needs a body with done set to true. Only then is the name saved for prefilling.
        if (response.e() && response.a() != null && response.a().done) {
            FirebaseAnalytics.getInstance(CityBusApplication.getInstance()).a("feedback", null);
            AppSettings.setUserName(name);
            state.m(STATE_SUCCESS);
        } else {
            state.m(STATE_VALIDATION_ERROR);
            if (response.a() != null && response.a().messages != null) {
                // The server messages are joined with newlines into one toast, for example ["Bad
                // captcha","Too short"] becomes "Bad captcha\nToo short".
                toastMessage.m(TextUtils.join("\n", response.a().messages));
            }
        }
    }

    void sendFeedback(String name, String email, String text) {

        // Density is converted to dpi by multiplying by 160, for example 2.75 becomes 440. The
        // selected routes are read from a city-scoped key, and "" is sent when none are stored.
        disposables.b(api.sendFeedback(
                name, email, text,
                "mariupol", AppSettings.getCityId(),
                captcha.d(),
                AppSettings.getToken(),
                2332,
                Build.VERSION.SDK_INT,
                (int) (MapUtils.getDisplayDensity(null) * 160),
                MapUtils.getScreenResolution(),
                Build.MANUFACTURER,
                Build.MODEL,
                AppSettings.getCityDbVersion(),
                AppSettings.getMapCameraString(),
                AppSettings.getPreferences().getString(AppSettings.getCityScopedKey("_routes_ids_selected"), "")
                )
                .R(c.a.v.a_2.b())
                .F(c.a.o.c.a_2.a())
                .q(this::onSendStarted)
                .O(response -> onFeedbackResponse(name, response), this::onSendError)
        );
    }
}
