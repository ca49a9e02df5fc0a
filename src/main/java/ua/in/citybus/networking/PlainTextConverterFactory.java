package ua.in.citybus.networking;

import g.v;

import j.e_2;
import j.n;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

/**
 * Request bodies are handled only for String values. Every response is parsed as comma-separated
 * rows with the fixed column names.
 */
public final class PlainTextConverterFactory extends e_2.a_2 {
    private static final v TEXT_TYPE = v.c("text/plain; charset=UTF-8");
    private final String[] columnNames;

    private PlainTextConverterFactory(String[] columnNames) {
        this.columnNames = columnNames;
    }

    public static PlainTextConverterFactory forColumns(String[] columnNames) {
        return new PlainTextConverterFactory(columnNames);
    }

    @Override
    public e_2<?, g.b0> a(Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations, n retrofit) {
        // Only String gets a request converter here; any other type returns null.
        if (type == String.class) {
            return new e_2<String, g.b0>() {
                @Override
                public g.b0 a(String value) {
                    return g.b0.c(TEXT_TYPE, String.valueOf(value));
                }
            };
        }
        return null;
    }

    @Override
    public e_2<g.d0, ?> b(Type type, Annotation[] annotations, n retrofit) {
        // If the target type is neither a plain class nor a list, construction throws. The error
        // is printed and null is returned.
        try {
            return new CsvResponseConverter<>(type, columnNames);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
