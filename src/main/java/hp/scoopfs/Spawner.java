/*
 * Declares one operation that creates a Vat under a given ID from a class and an argument list.
 */
package hp.scoopfs;

import org.ref_send.promise.Vat;

public interface Spawner<T> {
    Vat<T> spawn(String vatID, Class<?> type, Object... args);
}
