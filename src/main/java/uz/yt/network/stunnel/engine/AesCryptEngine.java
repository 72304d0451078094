/*
 * Encrypts and decrypts whole messages with AES-GCM, laid out as nonce, ciphertext, then tag. Each
 * call makes its own Cipher and keeps nothing between calls, and SecureRandom may be shared across
 * threads, so one engine can serve every channel. Because the key is a hash, a key file of any
 * length works, such as the three-byte key in the tests.
 */
package uz.yt.network.stunnel.engine;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import uz.yt.network.stunnel.exception.EngineException;

/**
 * AES/GCM with a 256-bit key, the SHA-256 of the key file's bytes. Each ciphertext starts with
 * its own random 12-byte nonce.
 */
public class AesCryptEngine implements CryptEngine {

    /**
     * GCM works as a stream mode, so the ciphertext is exactly as long as the plaintext and no
     * padding is needed.
     */
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";

    private static final int NONCE_SIZE = 12;

    /**
     * A 16-byte tag is 128 bits; GCMParameterSpec takes the length in bits, hence TAG_SIZE * 8.
     */
    private static final int TAG_SIZE = 16;

    private static final SecureRandom RANDOM = new SecureRandom();

    private final SecretKeySpec key;

    /**
     * SHA-256 always yields 32 bytes, giving AES-256; the catch is reached only if the platform
     * lacks SHA-256.
     */
    public AesCryptEngine(byte[] keyFile) {
        try {
            key = new SecretKeySpec(
                MessageDigest.getInstance("SHA-256").digest(keyFile), "AES");
        }
        catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public byte[] encrypt(byte[] plainData) {
        byte[] nonce = new byte[NONCE_SIZE];
        // A fresh nonce per message matters because reusing a nonce with the same GCM key breaks
        // its confidentiality and integrity.
        RANDOM.nextBytes(nonce);

        // Example: a 10-byte plaintext gives 12 + 10 + 16 = 38 bytes.
        byte[] encrypted = new byte[NONCE_SIZE + plainData.length + TAG_SIZE];
        System.arraycopy(nonce, 0, encrypted, 0, NONCE_SIZE);

        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_SIZE * 8, nonce));
            // doFinal writes the ciphertext followed by the tag from offset 12, filling the array
            // exactly.
            cipher.doFinal(plainData, 0, plainData.length, encrypted, NONCE_SIZE);
        }
        catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        return encrypted;
    }

    @Override
    public byte[] decrypt(byte[] cipherData) throws EngineException {
        // 28 bytes is the smallest valid input: a nonce and a tag around an empty plaintext.
        if (cipherData.length < NONCE_SIZE + TAG_SIZE) {
            throw new EngineException("Encrypted data is too short");
        }

        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key,
                new GCMParameterSpec(TAG_SIZE * 8, cipherData, 0, NONCE_SIZE));
            // The tag is checked here, so a wrong key or any altered byte throws
            // AEADBadTagException, a GeneralSecurityException reported as EngineException.
            return cipher.doFinal(cipherData, NONCE_SIZE, cipherData.length - NONCE_SIZE);
        }
        catch (GeneralSecurityException e) {
            throw new EngineException("Encrypted data cannot be decrypted", e);
        }
    }
}
