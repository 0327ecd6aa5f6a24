/*
 * Logs the eventual value of a string promise, or its rejection reason, once the promise settles.
 */
package hp.scoopfs;

import java.io.IOException;
import java.io.ObjectInputStream;

import org.ref_send.promise.Do;
import org.ref_send.promise.Eventual;
import org.ref_send.promise.Promise;

public class WhenPrint {
	private Eventual eventual;

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
	}

	WhenPrint(Eventual eventual) {
		this.eventual = eventual;
	}

	public Promise<Void> whenPrint(Promise<String> prom) {
		eventual.when(prom, new Do<String, Void>() {
			@Override
			public Void fulfill(String message) {
				Log.println("message: " + message);
				return null;
			}

			@Override
			public Void reject(Exception reason) {
				Log.println("message broken, reason: " + reason);
				return null;
			}
		});

		// Returns an already-resolved null promise at once, not one that waits for the log line.
		return Eventual.ref(null);
	}
}
