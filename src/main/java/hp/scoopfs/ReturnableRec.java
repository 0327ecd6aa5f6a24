/*
 * Serializable record wrapping a single value. The deserializer constructor and its name
 * annotation let ref_send rebuild it from the content field.
 */
package hp.scoopfs;

import java.io.Serializable;

import org.ref_send.Record;
import org.ref_send.deserializer;
import org.ref_send.name;

public class ReturnableRec<T> implements Serializable, Record {
	private static final long serialVersionUID = 1L;
	public final T content;
	@deserializer
	public ReturnableRec(@name("content") T content) {
		this.content = content;
	}
}
