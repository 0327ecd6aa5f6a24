/*
 * Callback interface that takes one entity as a byte array on each accept call.
 */
package hp.fred;

import org.cyberex.array.ByteArray;

public interface EntitiesAcceptor {
    public void accept(ByteArray entity);
}
