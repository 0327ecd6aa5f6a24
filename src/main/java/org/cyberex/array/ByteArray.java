/*
 * Wraps a byte[] as an immutable ConstArray of boxed Bytes. array boxes each byte into a new
 * Byte[], and toByteArray unboxes them into a fresh byte[], so neither side shares its storage
 * with the caller.
 */
package org.cyberex.array;

import org.cyberex.Powerless;

/**
 * Immutable array of bytes.
 */
public class ByteArray extends ConstArray<Byte> implements Powerless {
    private static final long serialVersionUID = 1L;

    private ByteArray(Byte[] boxed) {
        super(boxed);
    }

    /** Copies the given bytes. */
    public static ByteArray array(byte[] bytes) {
        Byte[] boxed = new Byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) boxed[i] = bytes[i];
        return new ByteArray(boxed);
    }

    /** A copy of the bytes. */
    public byte[] toByteArray() {
        byte[] bytes = new byte[length()];
        for (int i = 0; i < bytes.length; i++) bytes[i] = get(i);
        return bytes;
    }
}
