package com.galbevel.RCTestTool.BluetoothLeService;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * One AES-128 block (ECB, no padding) over the 16 payload bytes of a 0x21 frame. The key number
 * selects the key: it is mixed into the last byte of BASE_KEY. BASE_KEY is a placeholder, not the
 * ride control's key, which these files do not hold.
 */
public class AES {
    private static final byte[] BASE_KEY = {
            0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07,
            0x08, 0x09, 0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F};

    public byte[] AES_Encode(byte key_num, byte[] data) {
        return run(Cipher.ENCRYPT_MODE, key_num, data);
    }

    public byte[] AES_Decode(byte key_num, byte[] data) {
        return run(Cipher.DECRYPT_MODE, key_num, data);
    }

    private static byte[] run(int mode, byte key_num, byte[] data) {
        byte[] key = BASE_KEY.clone();
        key[15] ^= key_num;
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data, 0, 16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
