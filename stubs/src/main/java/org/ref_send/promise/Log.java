// Stand-in for the web-key host's org.ref_send API (see README, stubs/): the vat's trace, discarded here.
package org.ref_send.promise;

import java.io.Serializable;

public class Log implements Serializable {
    private static final long serialVersionUID = 1L;

    public void comment(String text) {
    }
}
