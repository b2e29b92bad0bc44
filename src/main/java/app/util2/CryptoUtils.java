/*
 * Encrypts and decrypts bytes and strings with AES under a key made by hashing a fixed string with
 * SHA-256, and reads a stored password that may be kept encrypted in SharedPreferences.
 * encryptString and decryptString wrap encrypt and decrypt with Base64. encrypt uses CBC with
 * PKCS5 padding and a random leading block, and decrypt takes the first 16 bytes as its IV. A
 * shared CipherHolder, created on first use, also builds a pair of CFB ciphers. Key and IV sit in
 * static fields that each operation overwrites, so all callers share them.
 */
package app.util2;

import android.content.SharedPreferences;
import android.util.Base64;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class CryptoUtils {

    /**
     * The CipherHolder constructor builds its IvParameterSpec from this array before createCipher
     * replaces it with a new 16-byte array.
     */
    private static byte[] iv = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Replaced with fresh random bytes on each encrypt call and used as the plaintext's leading
     * block.
     */
    private static byte[] randomIv = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Each constructor, encrypt and decrypt call derives this again in two steps: first the raw
     * UTF-8 bytes, then their SHA-256 digest.
     */
    private static byte[] key;
    private static CipherHolder cipherHolder;

    static byte[] getIv() {
        return iv;
    }

    static byte[] getRandomIv() {
        return randomIv;
    }

    static byte[] getKey() {
        return key;
    }

    static void setIv(byte[] iv) {
        CryptoUtils.iv = iv;
    }

    static void setRandomIv(byte[] randomIv) {
        CryptoUtils.randomIv = randomIv;
    }

    static void setKey(byte[] key) {
        CryptoUtils.key = key;
    }

    public static class CipherHolder {
        private Cipher encryptCipher;
        private Cipher decryptCipher;

        /**
         * Any failure is logged to Crashlytics and swallowed, which leaves both cipher fields
         * null; the getters then return null.
         */
        public CipherHolder() {
            try {
                IvParameterSpec ivParameterSpec = new IvParameterSpec(getIv());
                String strKey = "<ENCRYPTION_KEY>";
                setKey(strKey.getBytes(StandardCharsets.UTF_8));

                MessageDigest sha = MessageDigest.getInstance("SHA-256");
                sha.update(getKey());
                // SHA-256 yields 32 bytes, so SecretKeySpec gets an AES-256 key whatever the
                // length of the string.
                setKey(sha.digest());

                SecretKeySpec secretKeySpec = new SecretKeySpec(getKey(), "AES");
                encryptCipher = createCipher();
                encryptCipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);

                decryptCipher = createCipher();
                decryptCipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        public byte[] decrypt(byte[] encrypted) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
            String strKey = "<ENCRYPTION_KEY>";
            setKey(strKey.getBytes(StandardCharsets.UTF_8));

            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(getKey());
            setKey(sha.digest());

            // For output from encrypt, these 16 bytes are the ciphertext of the random block, so
            // the rest decrypts to exactly the original data. Input shorter than 16 bytes makes
            // copyOfRange throw.
            byte[] iv = Arrays.copyOfRange(encrypted, 0, 16);
            byte[] message = Arrays.copyOfRange(encrypted, 16, encrypted.length);

            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            SecretKeySpec secretKeySpec = new SecretKeySpec(getKey(), "AES");
            Cipher decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            decryptCipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);

            // doFinal strips the PKCS5 padding; a wrong key or damaged input usually raises
            // BadPaddingException.
            return decryptCipher.doFinal(message);

        }

        public String decryptString(String data) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
            byte[] encrypted = Base64.decode(data, Base64.DEFAULT);
            byte[] decrypted = decrypt(encrypted);
            // Decodes with the platform default charset, the same one encryptString uses through
            // getBytes().
            String decryptedString = new String(decrypted);
            return decryptedString;
        }


        public byte[] encrypt(byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

            // Initializing keys
            String strKey = "<ENCRYPTION_KEY>";
            setKey(strKey.getBytes(StandardCharsets.UTF_8));

            // SHA
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(getKey());
            setKey(sha.digest());

            new IvParameterSpec(getRandomIv());

            SecretKeySpec secretKeySpec = new SecretKeySpec(getKey(), "AES");
            Cipher decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecureRandom randomSecureRandom = new SecureRandom();
            setRandomIv(new byte[16]);
            randomSecureRandom.nextBytes(getRandomIv());
            // Given only a SecureRandom, the CBC cipher makes its own random IV, which is not
            // written to the output; the prepended block is what lets decrypt recover the data
            // without it.
            decryptCipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, randomSecureRandom);

            // A random first block is prepended; decrypt() uses its ciphertext as the IV
            byte[] xx = new byte[data.length + getRandomIv().length];
            // For example, 5 bytes of data become a 21-byte plaintext, which padding turns into 32
            // bytes of ciphertext.
            System.arraycopy(getRandomIv(), 0, xx, 0, getRandomIv().length);
            System.arraycopy(data, 0, xx, getRandomIv().length, data.length);

            byte[] encrypted = decryptCipher.doFinal(xx);
            return encrypted;
        }

        public String encryptString(String data) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
            byte[] encrypted = encrypt(data.getBytes());
            String encryptedString = Base64.encodeToString(encrypted, Base64.DEFAULT);
            return encryptedString;
        }

        public Cipher getDecryptCipher() {
            return decryptCipher;
        }

        public Cipher getEncryptCipher() {
            return encryptCipher;
        }

        public Cipher createCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
            // CFB with no padding keeps the ciphertext the same length as the plaintext.
            Cipher cipher = Cipher.getInstance("AES/CFB/NoPadding");
            setIv(new byte[16]);
            return cipher;
        }

    }

    public static synchronized Cipher getDecryptCipher() {
        return getCipherHolder().getDecryptCipher();
    }

    public static synchronized Cipher getEncryptCipher() {
        return getCipherHolder().getEncryptCipher();
    }

    /**
     * Creating the holder under the class lock means concurrent first calls still share one
     * instance.
     */
    public static synchronized CipherHolder getCipherHolder() {
        if (cipherHolder == null) {
            cipherHolder = new CipherHolder();
        }
        return cipherHolder;
    }

    public static synchronized String getStoredPassword(SharedPreferences sharedPreferences) {
        // When no password is stored, the literal "empty" comes back. If useHashPassword is on, it
        // first goes through decryption, and a failure there returns it unchanged.
        String pass = sharedPreferences.getString("password", "empty");
        return decodeIfHashed(sharedPreferences, pass);
    }

    public static synchronized String decodeIfHashed(SharedPreferences sharedPreferences, String encoded) {
        try {
            // The value is treated as encryptString output only when useHashPassword is true.
            if (sharedPreferences.getBoolean("useHashPassword", false)) {
                return getCipherHolder().decryptString(encoded);
            } else {
                return encoded;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return encoded;
        }
    }

}
