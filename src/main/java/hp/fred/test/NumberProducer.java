/*
 * Declares a source whose get returns an eventual Integer.
 */
package hp.fred.test;

import org.ref_send.promise.Promise;

public interface
	NumberProducer {
	public
		Promise<Integer>
			get();
}
