/*
 * A serializable implementation of UpdateStatus that holds no state.
 */
package hp.scoopfs;

import java.io.Serializable;

public class UpdateStatusX implements UpdateStatus, Serializable {

    private static final long serialVersionUID = 1L;

}
