package com.company.product.direct.util;

import com.company.product.direct.util.serialization.RuntimeTypeAdaptor;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.springframework.util.DigestUtils;

public class ExtDirectUtils {

    /**
     * The adaptors are asked each time Gson looks a type up, so adaptors added to the list after
     * the Gson was made are used too.
     */
    public static Gson createGson(final List<RuntimeTypeAdaptor> adaptors) {
        return new GsonBuilder().registerTypeAdapterFactory(new TypeAdapterFactory() {
            @Override
            public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
                // The first adaptor that returns a non-null adapter wins, so list order decides
                // between adaptors claiming the same type.
                for (RuntimeTypeAdaptor adaptor : adaptors) {
                    TypeAdapter<T> typeAdapter = adaptor.create(gson, type);
                    if (typeAdapter != null) {
                        return typeAdapter;
                    }
                }
                // Null lets Gson try its later factories, including the File serializer below and
                // its built-in adapters.
                return null;
            }
        })
                // java.io is closed to reflection: a file in a result is written as the name its multipart part carries.
                .registerTypeHierarchyAdapter(File.class, (JsonSerializer<File>) (file, type, context) -> new JsonPrimitive(file.getName()))
                .create();
    }

    /**
     * @return lowercase hex MD5 of the text's UTF-8 bytes
     */
    public static String md5(String text) {
        // A null text throws NullPointerException. Example: md5("abc") gives
        // 900150983cd24fb0d6963f7d28e17f72.
        return DigestUtils.md5DigestAsHex(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns null for a throwable without a message; callers needing text must supply their own.
     */
    public static String getDescription(Throwable throwable) {
        return throwable.getMessage();
    }
}
