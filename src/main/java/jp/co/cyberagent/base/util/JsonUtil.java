package jp.co.cyberagent.base.util;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Type;

/**
 * JSON conversion on Gson. Field names are used as they are (the DTOs' public fields are the wire
 * names); every parse failure comes out as IOException.
 */
public final class JsonUtil {
    private static final Gson GSON = new Gson();

    private JsonUtil() {
        //no instantiation.
    }

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    public static <T> T toObject(String json, Class<T> clazz) throws IOException {
        return toObject(json, (Type) clazz);
    }

    public static <T> T toObject(String json, Type type) throws IOException {
        if (json == null) {
            return null;
        }
        try {
            return GSON.fromJson(json, type);
        } catch (RuntimeException e) {
            throw new IOException(e);
        }
    }

    public static <T> T toObject(Reader reader, Class<T> clazz) throws IOException {
        try {
            return GSON.fromJson(reader, clazz);
        } catch (RuntimeException e) {
            throw new IOException(e);
        }
    }
}
