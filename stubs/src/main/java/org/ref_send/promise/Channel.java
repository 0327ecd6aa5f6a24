// Stand-in for the web-key host's org.ref_send API (see README, stubs/).
package org.ref_send.promise;

import java.io.Serializable;

public final class Channel<T> implements Serializable {
    private static final long serialVersionUID = 1L;
    public final Promise<T> promise;
    public final Resolver<T> resolver;

    Channel(Promise<T> promise, Resolver<T> resolver) {
        this.promise = promise;
        this.resolver = resolver;
    }
}
