/*
 * Interface for getting an entity's bytes eventually, as a promise.
 */
package hp.fred;

import org.cyberex.array.ByteArray;
import org.ref_send.promise.Promise;

public interface EntityGetter {
    public Promise<ByteArray> getEntity();
}
