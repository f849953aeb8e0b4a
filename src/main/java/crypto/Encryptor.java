package crypto;

/** Something that turns plain bytes into bytes only its counterpart can read. */
public interface Encryptor {
    /** Null when the data can't be encrypted. */
    byte[] encrypt(byte[] data);
}
