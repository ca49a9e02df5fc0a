/*
 * Keeps the feedback screen's state across activity recreation and talks to the feedback server
 * through a Retrofit interface. On creation it fetches a captcha, retrying five seconds after each
 * error, and publishes it. An OkHttp interceptor passes the last Set-Cookie value on with later
 * requests. sendFeedback posts the form with device and app details and maps the outcome onto
 * state: REQUESTED on subscribe, SUCCESS when the server reports done, VALIDATION_ERROR with
 * server messages as a toast when it does not, and ERROR when the request fails. When no device
 * token is stored, a Firebase instance ID is requested and saved.
 */
package ua.in.citybus.feedback;

import android.os.Build;
import android.text.TextUtils;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.annotations.Expose;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import okhttp3.Interceptor;
import okhttp3.Request;

import retrofit2.Response;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.networking.ApiClient;
import ua.in.citybus.util.AppConfig;
import ua.in.citybus.util.AppSettings;
import ua.in.citybus.util.MapUtils;
import ua.in.citybus.util.RefreshableLiveData;

public class FeedbackViewModel extends ViewModel {

    /**
     * done set to true means the feedback was accepted; when it is not, messages are joined into a
     * toast.
     */
    private static class FeedbackResponse {
        @Expose
        boolean done;

        @Expose
        List<String> messages;
    }

    private interface FeedbackApi {
        @GET("ajax.php?file=captcha")
        Observable<Response<String>> fetchCaptcha();

        @FormUrlEncoded
        @POST("ajax.php?file=feedback")
        Observable<Response<FeedbackResponse>> sendFeedback(
                @Field("name") String name,
                @Field("email") String email,
                @Field("text") String text,
                @Field("app") String appName,
                @Field("city") long cityId,
                @Field("captcha") String captcha,
                @Field("token") String deviceToken,
                @Field("v") int appVersionCode,
                @Field("sdk") int sdkVersion,
                @Field("dpi") int appDpi,
                @Field("res") String appResolution,
                @Field("brand") String appBrand,
                @Field("model") String appModel,
                @Field("db") long cityDbVersion,
                @Field("mc") String appMapCameraString,
                @Field("r") String selectedRoutes
        );

    }

    /**
     * VALIDATION_ERROR is set for any unsuccessful or not-done response, not only for HTTP 400;
     * the codes are set by this class's callbacks and are not read from the response.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_REQUESTED = 1;
    public static final int STATE_SUCCESS = 200;
    public static final int STATE_ERROR = 500;
    public static final int STATE_VALIDATION_ERROR = 400;

    /**
     * Stays null until the first successful fetch, and the activity uses that null to keep send
     * disabled.
     */
    MutableLiveData<String> captcha = new MutableLiveData<>();
    MutableLiveData<String> emailError = new MutableLiveData<>();
    MutableLiveData<String> nameError = new MutableLiveData<>();
    MutableLiveData<String> textError = new MutableLiveData<>();

    public RefreshableLiveData<Integer> state = new RefreshableLiveData<>(STATE_IDLE);
    public MutableLiveData<String> toastMessage = new MutableLiveData<>();

    /**
     * Holds the whole raw Set-Cookie value from the last response that had one. It is read and
     * written inside the interceptor on OkHttp threads.
     */
    private String cookie;
    private final FeedbackApi api;
    private CompositeDisposable disposables = new CompositeDisposable();
    private String deviceToken = AppSettings.getToken();

    public FeedbackViewModel() {
        api = new ApiClient(AppConfig.getFeedbackUrl())
                .createServiceWith(FeedbackApi.class, chain ->
                        interceptWithCookie(chain));

        // Only thrown errors are retried, every five seconds and without limit. An unsuccessful
        // HTTP response arrives as a normal Response and is not retried, so the captcha stays
        // null.
        disposables.add(
                api.fetchCaptcha()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .retryWhen(errors ->
                                errors.delay(5, TimeUnit.SECONDS)
                                        .observeOn(AndroidSchedulers.mainThread()))
                        .subscribe(this::onCaptchaLoaded)
        );

        if (TextUtils.isEmpty(deviceToken)) {
            FirebaseInstanceId.getInstance()
                    .getInstanceId()
                    .addOnSuccessListener(this::onTokenReceived);
        }
    }

    // Sends the stored session cookie and keeps the latest one returned by the server.
    private okhttp3.Response interceptWithCookie(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();

        // A Cookie header is added only once a cookie is held; the rebuild keeps the original
        // method and body.
        Request newRequest = cookie == null ? request : request.newBuilder()
                .header("Cookie", cookie)
                .method(request.method(), request.body()).build();

        okhttp3.Response response = chain.proceed(newRequest);

        // Headers.get returns the last Set-Cookie header when there are several.
        String newCookie = response.headers().get("Set-Cookie");
        if (newCookie != null) {
            cookie = newCookie;
        }

        return response;
    }

    @Override
    protected void onCleared() {
        // Cancels the captcha retry loop and any send still in flight.
        disposables.dispose();
        super.onCleared();
    }

    private void onCaptchaLoaded(Response<String> response) {
        if (response.isSuccessful()) {
            // A successful response with a null body sets null, which leaves send disabled.
            captcha.setValue(response.body());
        }

    }

    private void onTokenReceived(InstanceIdResult resultToken) {
        deviceToken = resultToken.getToken();
        // Saving the token lets the next sendFeedback read it from AppSettings.
        AppSettings.setToken(deviceToken);
    }

    private void onSendError(Throwable error) {
        state.setValue(STATE_ERROR);
    }

    private void onSendStarted(Disposable disposable) {
        // doOnSubscribe runs on the subscribing thread, and sendFeedback is called from the
        // activity's main thread, so setValue is allowed here.
        state.setValue(STATE_REQUESTED);
    }

    private void onFeedbackResponse(String name, Response<FeedbackResponse> response) {
        // All three conditions must hold: an HTTP 200 with done set to false still becomes
        // VALIDATION_ERROR.
        if (response.isSuccessful() && response.body() != null && response.body().done) {
            FirebaseAnalytics.getInstance(CityBusApplication.getInstance()).logEvent("feedback", null);
            // The saved name prefills the form the next time the screen opens.
            AppSettings.setUserName(name);
            state.setValue(STATE_SUCCESS);
        } else {
            state.setValue(STATE_VALIDATION_ERROR);
            // Messages are joined with newlines into one toast; when the body is null, only the
            // state changes.
            if (response.body() != null && response.body().messages != null) {
                toastMessage.setValue(TextUtils.join("\n", response.body().messages));
            }
        }
    }

    void sendFeedback(String name, String email, String text) {

        // The captcha and token are read when this is called, and the token may be empty if
        // Firebase has not answered yet. dpi is density times 160, so a density of 2.0 sends 320.
        // The route selection is read from a city-scoped preference and defaults to "". A failed
        // request reaches onSendError and sets ERROR.
        disposables.add(api.sendFeedback(
                name, email, text,
                "mariupol", AppSettings.getCityId(),
                captcha.getValue(),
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
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(this::onSendStarted)
                .subscribe(response -> onFeedbackResponse(name, response), this::onSendError)
        );
    }
}
