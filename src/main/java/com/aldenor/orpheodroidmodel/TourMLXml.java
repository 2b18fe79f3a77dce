package com.aldenor.orpheodroidmodel;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import java.io.File;
import java.io.InputStream;

/**
 * Reads and writes the TourML-shaped documents (Tour, Application) and the other persisted model
 * objects. Elements that the model does not map are skipped when reading.
 */
public final class TourMLXml {

    private static final Serializer SERIALIZER = new Persister();

    private TourMLXml() {
    }

    public static <T> T read(Class<T> type, InputStream in) throws Exception {
        return SERIALIZER.read(type, in, false);
    }

    public static <T> T read(Class<T> type, File file) throws Exception {
        return SERIALIZER.read(type, file, false);
    }

    public static void write(Object document, File file) throws Exception {
        SERIALIZER.write(document, file);
    }
}
