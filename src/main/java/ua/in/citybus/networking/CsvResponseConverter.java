/*
 * Turns a comma-separated text response body into one object or a list of objects by reflection.
 * The constructor works out from the target type whether a list is expected and which item class
 * to build. convert reads the whole body and checks that it has at least two headers. parseRows
 * then splits it into lines and commas, pairs each header with the row's value and hands that map
 * to fillObject. fillObject sets the declared field of the same name according to its type.
 * Headers come from the first line unless column names were passed in.
 */
package ua.in.citybus.networking;

import retrofit2.Converter;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class CsvResponseConverter<T> implements Converter<okhttp3.ResponseBody, T> {
    /**
     * SimpleDateFormat keeps state while parsing, so fillObject parses with a clone and never with
     * this shared instance.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    private Class<T> itemType;
    private boolean isList;
    private final String[] columnNames;

    public CsvResponseConverter(Type type, String[] columnNames) {
        this.columnNames = columnNames;
        // A plain Class means a single item. A parameterized type is accepted only if an ArrayList
        // is an instance of its raw type, so List<Stop> gives item type Stop. A Map<K, V> fails
        // that check and throws, as does any other kind of Type.
        if (type instanceof Class) {
            // not a list
            itemType = (Class) type;
            isList = false;
        } else if (type instanceof ParameterizedType) {
            ParameterizedType pType = (ParameterizedType) type;
            Class<T> rawType = (Class<T>) pType.getRawType();
            isList = rawType != null && rawType.isInstance(new ArrayList<T>());
            if (isList) {
                itemType = (Class) pType.getActualTypeArguments()[0];
            } else {
                throw new ConverterException(type.getClass() + "is not list.");
            }
        } else {
            throw new ConverterException(type.getClass() + "is not parsable.");
        }
    }

    @Override
    public T convert(okhttp3.ResponseBody value) throws java.io.IOException {
        // string() reads the entire body into memory, so the body is closed only after parsing.
        String content = value.string();
        T data = null;
        // When there are fewer than two headers, data stays null and convert returns null.
        if (isParsable(content))
            data = parseRows(content);
        value.close();
        return data;
    }

    private T parseRows(String content) {
        List<T> data = new ArrayList<>();
        String[] rows = content.split("\n");
        String[] headers;
        int offset;
        if (columnNames == null) {
            headers = rows[0].split(",");
            offset = 1;
        } else {
            headers = columnNames;
            offset = 0;
        }
        for (int i = offset; i < rows.length; i++) {
            int len = headers.length;
            Map<String, String> map = new HashMap<>();
            String[] vals = rows[i].split(",");
            // A row with fewer values than headers is skipped, and extra values are ignored.
            // String.split drops trailing empty strings, so with five headers the row
            // "bus,3,a,120," yields only four values and is skipped.
            if (vals.length < len)
                continue;
            for (int j = 0; j < len; j++) {
                map.put(headers[j], vals[j]);
            }
            T item = fillObject(map);
            if (item != null)
                data.add(item);
        }
        // For a single-item target this is the first converted row, or null when no row converted.
        return isList ? (T) data : data.isEmpty() ? null : data.get(0);
    }

    private T fillObject(Map<String, String> map) {
        try {
            // newInstance needs an accessible no-arg constructor. Any exception here or while
            // setting fields is printed and null is returned, so parseRows drops that row.
            T newObject = itemType.newInstance();
            try {
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    // Every double quote is removed from the value, wherever it appears in the
                    // string.
                    String value = entry.getValue().replace("\"", "");
                    // getDeclaredField finds only fields declared on the item class itself. A
                    // header with no such field throws and loses the whole row.
                    Field field = itemType.getDeclaredField(entry.getKey());
                    boolean preAccessSetting = field.isAccessible();
                    field.setAccessible(true);
                    // Empty values become 0 for long and int, but make the other number types and
                    // Date throw, which drops the row. A char is set only for a one-character
                    // value. An unsupported type prints a message and leaves the field at its
                    // default.
                    Class<?> declareType = field.getType();
                    // @formatter:off
                    if (declareType == String.class) field.set(newObject, value);
                    else if (declareType == Date.class) field.set(newObject, ((SimpleDateFormat) DATE_FORMAT.clone()).parse(value));
                    else if (declareType == boolean.class || declareType == Boolean.class) field.set(newObject, Boolean.parseBoolean(value));
                    else if (declareType == byte.class || declareType == Byte.class) field.set(newObject, Byte.parseByte(value));
                    else if (declareType == char.class || declareType == Character.class) { if (value.length() == 1) field.set(newObject, value.charAt(0)); }
                    else if (declareType == double.class || declareType == Double.class) field.set(newObject, Double.parseDouble(value));
                    else if (declareType == float.class || declareType == Float.class) field.set(newObject, Float.parseFloat(value));
                    else if (declareType == long.class || declareType == Long.class) field.set(newObject, (value.length() == 0) ? 0L : Long.parseLong(value));
                    else if (declareType == int.class || declareType == Integer.class) field.set(newObject, (value.length() == 0) ? 0 : Integer.parseInt(value));
                    else if (declareType == short.class || declareType == Short.class) field.set(newObject, Short.parseShort(value));
                    else System.out.println(String.format("%s Can't parse this Converter.", declareType.getSimpleName()));
                    // @formatter:on
                    field.setAccessible(preAccessSetting);
                }
                return newObject;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * With column names only their count matters; otherwise the first line must contain at least
     * one comma to give two headers.
     */
    private boolean isParsable(String value) {
        String[] rows = value.split("\n");
        if (rows.length < 1)
            return false;
        String[] headers = columnNames == null ? rows[0].split(",") : columnNames;
        return headers.length >= 2;
    }
}
