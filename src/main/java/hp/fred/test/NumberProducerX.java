/*
 * Counts up from 10 and returns each new value as an already resolved promise: get gives a plain
 * Integer, and doit gives an IntRec for the "get" message.
 */
package hp.fred.test;

import hp.fred.FireWindow;
import hp.fred.IntRec;

import java.io.Serializable;

import org.cyberex.array.ByteArray;
import org.cyberex.array.ConstArray;
import org.ref_send.promise.Eventual;
import org.ref_send.promise.Promise;

public class NumberProducerX implements NumberProducer, FireWindow, Serializable {
	private static final long serialVersionUID = 1L;
	int state = 10;
	private NumberProducerX() {  }
	public static FireWindow make() {
		return new NumberProducerX();
	}

	public Promise<Integer> get() {
		state++;
		return Eventual.ref(state);
	}

	public Promise<Serializable> doit(String message,
			ConstArray<Serializable> args) {
		if (message.equals("get") ) {
			state++;
			return Eventual.ref( new IntRec(state) );
		}
		// Any message other than "get" returns null instead of a promise.
		return null;
	}

	public Promise doEntity(ByteArray array) {
		return null;
	}

}
