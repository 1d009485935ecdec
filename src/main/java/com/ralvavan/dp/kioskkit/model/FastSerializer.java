/*
 * Converts objects to bytes with standard Java serialization and back. On null input or any
 * failure it returns null instead of throwing, so callers treat null as no value.
 */
package com.ralvavan.dp.kioskkit.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Turns the serializable lists and maps that the models keep in BLOB columns into bytes and back.
 */
public final class FastSerializer {

    private FastSerializer() {
    }

    public static byte[] toByteArray(Object object) {
        if (object == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            // Closing flushes the stream's buffered data into the byte array before that array is
            // read.
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return bytes.toByteArray();
    }

    public static Object fromByteArray(byte[] bytes) {
        // Null or empty bytes give null, which the model getters turn into an empty list or map.
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
            Object object = in.readObject();
            in.close();
            return object;
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
