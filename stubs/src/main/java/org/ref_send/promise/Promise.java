// Stand-in for the web-key host's org.ref_send API (see README, stubs/).
package org.ref_send.promise;

/** An eventual value: call() gives it once fulfilled, throws the reason once rejected, throws before. */
public interface Promise<T> {
    T call() throws Exception;
}
