/*
 * Gson factory that teaches Gson to read Bundle fields from JSON objects. When Gson asks for an
 * adapter, create answers only for Bundle and wraps Gson's own JsonElement adapter. It reads the
 * whole value as a tree and hands objects to toBundle, which copies the primitive entries with
 * types chosen from their JSON form.
 */
package ua.in.citybus.utils;

import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Map;

/**
 * Reads a JSON object into a Bundle: strings with putString, booleans with putBoolean, whole
 * numbers with putInt (putLong past the int range), other numbers with putDouble. Other values
 * are left out. Bundles are only read, never written.
 */
public class BundleTypeAdapterFactory implements TypeAdapterFactory {

    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        // Returning null lets Gson try its other factories for every type except Bundle.
        if (type.getRawType() != Bundle.class) {
            return null;
        }
        // The JsonElement adapter is taken once per create call and reused for every read.
        final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
        return (TypeAdapter<T>) new TypeAdapter<Bundle>() {
            @Override
            public void write(JsonWriter out, Bundle value) {
                throw new UnsupportedOperationException("Bundles are only read");
            }

            @Override
            public Bundle read(JsonReader in) throws IOException {
                JsonElement element = elementAdapter.read(in);
                // JSON null, arrays and primitives at the top give a null Bundle instead of an
                // error.
                return element.isJsonObject() ? toBundle(element.getAsJsonObject()) : null;
            }
        };
    }

    private static Bundle toBundle(JsonObject object) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            // Nested objects, arrays and JSON null are not primitives and are skipped, so no
            // nested Bundles are built.
            if (!entry.getValue().isJsonPrimitive()) {
                continue;
            }
            String key = entry.getKey();
            JsonPrimitive value = entry.getValue().getAsJsonPrimitive();
            // Booleans and strings are tested before numbers, so a quoted "5" stays a String.
            if (value.isBoolean()) {
                bundle.putBoolean(key, value.getAsBoolean());
            } else if (value.isString()) {
                bundle.putString(key, value.getAsString());
            } else if (value.getAsString().matches("-?\\d+")) {
                long number = value.getAsLong();
                // The round trip through int keeps a value only if it fits, for example 2147483648
                // turns into -2147483648, differs, and is stored with putLong.
                if (number == (int) number) {
                    bundle.putInt(key, (int) number);
                } else {
                    bundle.putLong(key, number);
                }
            } else {
                bundle.putDouble(key, value.getAsDouble());
            }
        }
        return bundle;
    }
}
