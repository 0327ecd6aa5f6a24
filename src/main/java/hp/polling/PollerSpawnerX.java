/*
 * Spawns poller vats by passing the label, the maker class and the constructor arguments straight
 * to the Eventual given at make.
 */
package hp.polling;

import java.io.Serializable;

import org.ref_send.promise.Eventual;
import org.ref_send.promise.Vat;

public class PollerSpawnerX implements PollerSpawner, Serializable {
	private static final long serialVersionUID = 1L;
	private Eventual __;
	
	private PollerSpawnerX(Eventual __ ) {
		this.__ = __;
	}
	
	public static PollerSpawner make(Eventual __ ) {
		return new PollerSpawnerX(__);
	}


	public Vat<Poller> spawn(String label,
			Class<?> maker, Object... optional) {
		return __.spawn(label, maker, optional);
	}

}
