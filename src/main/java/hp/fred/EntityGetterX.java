/*
 * Holds one byte array and hands it out as an already-resolved promise, so a message communication
 * can carry its entity inside a getter. make is the only way to build one, and each getEntity call
 * logs and returns a reference to the same array.
 */
package hp.fred;

import hp.scoopfs.Log;

import java.io.Serializable;

import org.cyberex.array.ByteArray;
import org.ref_send.promise.Eventual;
import org.ref_send.promise.Promise;

class EntityGetterX implements EntityGetter, Serializable {
    /* serializable facet handing out a held entity */

    private static final long serialVersionUID = 1L;
    private ByteArray entity;

    private EntityGetterX(ByteArray entity) {
	this.entity = entity;
    }

    public static EntityGetter make(ByteArray entity) {
	return new EntityGetterX(entity);
    }

    public Promise<ByteArray> getEntity() {
	Log.println("entity being gotten for comm");
	return Eventual.ref(entity);
    }	
}
