// Stand-in for the web-key host's org.ref_send API (see README, stubs/).
package org.ref_send.promise;

public interface Receiver<T> {
    void apply(T value);
}
