package com.company.product.direct.util.serialization;

import com.google.gson.TypeAdapterFactory;

/**
 * A Gson type adapter factory that an action names in its annotation; made with its
 * no-argument constructor.
 */
public interface RuntimeTypeAdaptor extends TypeAdapterFactory {
}
