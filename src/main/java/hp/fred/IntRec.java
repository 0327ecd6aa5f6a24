/*
 * Serializable record wrapping a single Integer, whose deserializer constructor names its one
 * field val.
 */
package hp.fred;

import java.io.Serializable;

import org.ref_send.Record;

public class IntRec implements Serializable, Record {
    private static final long serialVersionUID = 1L;
    public final Integer val;

    @org.ref_send.deserializer
    public IntRec(@org.ref_send.name("val") Integer val) {
        this.val = val;
    }
}
