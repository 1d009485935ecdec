package com.ralvavan.utils.crypto;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reading of encrypted issue files. The encryption of issue content is the publisher's own and is not part of this
 * program: no decoder is written, and asking for one fails with an IOException.
 */
public class AESUtils {

    /**
     * @throws IOException always: encrypted issue content is not supported
     */
    public static InputStream decryptFile(String path, int offset, long size, byte[] key) throws IOException {
        throw new IOException("Encrypted issue content is not supported: " + path);
    }
}
