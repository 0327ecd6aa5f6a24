/*
 * Directory interface that maps target objects to the forwarders reaching them, with registration,
 * lookup through a resolver, and move notification.
 */
package hp.fred;

import org.ref_send.promise.Promise;
import org.ref_send.promise.Resolver;

public interface FredDirectory {
    public Promise<String> forwarderIsMoving(FredForwarder forwarder, FredForwarder target);
    public Promise<String> objectLocation(FireWindow obj, Resolver<FredForwarder> r);
    public Promise<String> registerObj(FireWindow obj, FireWindow objRef, FredForwarder forwarder);
}
