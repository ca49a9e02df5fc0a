/*
 * Retrofit converter factory that sends String request bodies as UTF-8 plain text. It turns every
 * response body into objects through CsvResponseConverter, using the configured column names.
 */
package ua.in.citybus.networking;

import okhttp3.MediaType;

import retrofit2.Converter;
import retrofit2.Retrofit;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

public final class PlainTextConverterFactory extends Converter.Factory {
    private static final MediaType TEXT_TYPE = MediaType.get("text/plain; charset=UTF-8");
    private final String[] columnNames;

    private PlainTextConverterFactory(String[] columnNames) {
        this.columnNames = columnNames;
    }

    /**
     * With null column names, the header row is read from the first line of each response.
     */
    public static PlainTextConverterFactory forColumns(String[] columnNames) {
        return new PlainTextConverterFactory(columnNames);
    }

    @Override
    public Converter<?, okhttp3.RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
        // Other types return null, so Retrofit asks the next factory.
        if (type == String.class) {
            return new Converter<String, okhttp3.RequestBody>() {
                @Override
                public okhttp3.RequestBody convert(String value) {
                    // String.valueOf turns a null value into the text "null".
                    return okhttp3.RequestBody.create(TEXT_TYPE, String.valueOf(value));
                }
            };
        }
        return null;
    }

    @Override
    public Converter<okhttp3.ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // A type CsvResponseConverter rejects is printed, and null is returned so Retrofit can try
        // any later factory.
        try {
            return new CsvResponseConverter<>(type, columnNames);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
