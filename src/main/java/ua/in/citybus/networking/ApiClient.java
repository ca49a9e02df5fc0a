/*
 * Builds Retrofit service proxies from one Retrofit builder and one OkHttp builder, both set up in
 * the constructor and shared by every call. Gson converts JSON, maps camelCase fields to
 * snake_case keys and writes nulls, and calls come back as RxJava 2 types. Each createService call
 * builds a new OkHttpClient from the shared builder. Changes made before that call, such as base
 * URL, converter or interceptors, apply to services created afterwards.
 */
package ua.in.citybus.networking;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import java.util.concurrent.TimeUnit;

public class ApiClient {

    private Retrofit.Builder retrofitBuilder;
    private OkHttpClient.Builder httpClientBuilder;
    private String baseUrl;

    /**
     * Connect and write timeouts are 25 seconds each; the read timeout stays at OkHttp's default.
     */
    public ApiClient(String baseUrl) {
        final GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.serializeNulls();
        gsonBuilder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
        retrofitBuilder = new Retrofit.Builder()
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                        .addConverterFactory(GsonConverterFactory.create(gsonBuilder.create()));
        httpClientBuilder = new OkHttpClient.Builder()
                .connectTimeout(25000, TimeUnit.MILLISECONDS)
                .writeTimeout(25000, TimeUnit.MILLISECONDS);
        this.baseUrl = baseUrl;
        retrofitBuilder.baseUrl(baseUrl);
    }

    public void setConverterFactory(Converter.Factory converterFactory) {
        // Clearing first makes the given factory the only converter, replacing the Gson one.
        retrofitBuilder.converterFactories().clear();
        retrofitBuilder.addConverterFactory(converterFactory);
    }

    public <S> S createService(Class<S> serviceClass) {
        return createServiceWith(serviceClass, new AuthInterceptor());
    }

    public <S> S createServiceWith(Class<S> serviceClass, Interceptor interceptor) {
        // The interceptor is added to the shared builder, so it stays on every client built after
        // this call; null instead removes all interceptors added so far.
        if (interceptor != null) {
            httpClientBuilder.addInterceptor(interceptor);
        } else {
            httpClientBuilder.interceptors().clear();
        }
        OkHttpClient client = httpClientBuilder.build();
        Retrofit retrofit = retrofitBuilder.client(client).build();
        return retrofit.create(serviceClass);
    }

    String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Only the Retrofit builder changes, so services created earlier keep the old URL.
     */
    void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        retrofitBuilder.baseUrl(baseUrl);
    }
}
