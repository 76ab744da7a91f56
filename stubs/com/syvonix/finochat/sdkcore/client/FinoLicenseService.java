// Stand-in for the vendor's licence service, which no registry serves. It refuses every licence
// check and knows no licensed SDK keys. Its content ciphers do real work: SM4 (the "SM" methods)
// and AES, both ECB with PKCS#7 padding and Base64 text, under this stand-in's own content key.
// A text that does not decode gives an empty string.
package com.syvonix.finochat.sdkcore.client;

import android.util.Base64;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class FinoLicenseService {

    private static final byte[] CONTENT_KEY = "applet-sdk-local".getBytes(StandardCharsets.UTF_8);

    FinoLicenseService() {
    }

    /** The licence server can't be reached from this stand-in: no licence is ever valid. */
    public boolean isLicenseValid() {
        return false;
    }

    public Map<String, String> getSDKKey() {
        return new HashMap<>();
    }

    public Map<String, String> getSDKKeyBySMx() {
        return new HashMap<>();
    }

    public String encodeSMContent(String content, int length) {
        return encode(new SM4Engine(), content, length);
    }

    public String decodeSMContent(String content, int length) {
        return decode(new SM4Engine(), content, length);
    }

    public String decodeKey(String content, int length) {
        return decode(AESEngine.newInstance(), content, length);
    }

    public String decodeKeyBySMx(String content, int length) {
        return decode(new SM4Engine(), content, length);
    }

    private static String encode(BlockCipher engine, String content, int length) {
        byte[] plain = content.substring(0, length).getBytes(StandardCharsets.UTF_8);
        byte[] out = process(engine, true, plain);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    private static String decode(BlockCipher engine, String content, int length) {
        try {
            byte[] cipherText = Base64.decode(content.substring(0, length), Base64.NO_WRAP);
            return new String(process(engine, false, cipherText), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    private static byte[] process(BlockCipher engine, boolean encrypt, byte[] input) {
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(engine, new PKCS7Padding());
        cipher.init(encrypt, new KeyParameter(CONTENT_KEY));
        byte[] out = new byte[cipher.getOutputSize(input.length)];
        int n = cipher.processBytes(input, 0, input.length, out, 0);
        try {
            n += cipher.doFinal(out, n);
        } catch (org.bouncycastle.crypto.InvalidCipherTextException e) {
            throw new IllegalArgumentException(e);
        }
        byte[] result = new byte[n];
        System.arraycopy(out, 0, result, 0, n);
        return result;
    }
}
