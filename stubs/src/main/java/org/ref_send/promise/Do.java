// Stand-in for the web-key host's org.ref_send API (see README, stubs/).
package org.ref_send.promise;

/** A when-block: fulfill gets the value, reject the reason (rethrown unless overridden). */
public abstract class Do<P, R> {
    public abstract R fulfill(P value) throws Exception;

    public R reject(Exception reason) throws Exception {
        throw reason;
    }
}
