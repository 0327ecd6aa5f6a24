// Stand-in for the web-key host's org.ref_send API (see README, stubs/).
package org.ref_send.promise;

/** Settles a promise; only the first apply or reject counts. */
public interface Resolver<T> {
    void apply(T value);
    void reject(Exception reason);
}
