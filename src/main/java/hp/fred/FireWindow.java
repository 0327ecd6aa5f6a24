/*
 * Eventual target interface: doit sends a named message with arguments, doEntity delivers a
 * byte-array entity, and both return a promised answer.
 */
package hp.fred;

import java.io.Serializable;

import org.cyberex.array.ByteArray;
import org.cyberex.array.ConstArray;
import org.ref_send.promise.Promise;

public interface FireWindow {
    public Promise<Serializable> doit(String message, ConstArray<Serializable> args);
    public Promise<Serializable> doEntity(ByteArray entity);
}
