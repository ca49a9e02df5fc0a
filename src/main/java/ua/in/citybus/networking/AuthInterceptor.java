/*
 * Signs each outgoing request with three headers: a fixed app name, a timestamp computed from the
 * request URL, and a hash of the full URL joined to that timestamp with "&".
 */
package ua.in.citybus.networking;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import ua.in.citybus.util.MapUtils;

public class AuthInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Request.Builder requestBuilder = request.newBuilder();

        final String timestamp = String.valueOf(MapUtils.getTimestamp(request.url()
                .url()));

        final String computedHash = MapUtils.computeHash(request.url()
                .url() + "&" + timestamp);

        requestBuilder.header("App", "mariupol");
        requestBuilder.header("Timestamp", timestamp);
        requestBuilder.header("Hash", computedHash);
        // Method and body are copied unchanged, so only the headers differ from the original
        // request.
        requestBuilder.method(request.method(), request.body());
        return chain.proceed(requestBuilder.build());
    }
}
