// Stand-in for the web-key host's org.ref_send API (see README, stubs/).
package org.ref_send.promise;

import java.io.Serializable;

/** A spawned vat: its top object and the receiver that ends it. */
public final class Vat<T> implements Serializable {
    private static final long serialVersionUID = 1L;
    public final T top;
    public final Receiver<?> destruct;

    Vat(T top, Receiver<?> destruct) {
        this.top = top;
        this.destruct = destruct;
    }
}
