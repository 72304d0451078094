/*
 * Byte-array transform contract: encrypt declares no checked exception, while decrypt may throw
 * EngineException.
 */
package uz.yt.network.stunnel.engine;

import uz.yt.network.stunnel.exception.EngineException;

public interface CryptEngine {

    public byte[] encrypt(byte[] plainData);

    public byte[] decrypt(byte[] cipherData) throws EngineException;


}
