/*
 * An immutable record of four values, whose @deserializer constructor with @name parameters lets
 * ref_send rebuild it from the fields v1 to v4.
 */
package hp.polling;

import java.io.Serializable;

import org.ref_send.Record;
import org.ref_send.deserializer;
import org.ref_send.name;

public class TupleRec<T1, T2, T3, T4> implements Serializable, Record {
	private static final long serialVersionUID = 1L;
	
	public final T1 v1;
	public final T2 v2;
	public final T3 v3;
	public final T4 v4;
	
	@deserializer
	public TupleRec( @name("v1") T1 v1, @name("v2") T2 v2, @name("v3") T3 v3, @name("v4") T4 v4 ) {
		this.v1 = v1;
		this.v2 = v2;
		this.v3 = v3;
		this.v4 = v4;
	}

}
