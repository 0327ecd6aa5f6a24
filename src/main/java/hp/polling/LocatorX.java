/*
 * Holds one mutable location and exposes it through two inner objects, a Getter that reads it and
 * a Receiver that overwrites it. Read access and write access can therefore be handed out
 * separately.
 */
package hp.polling;

import java.io.Serializable;

import org.ref_send.promise.Receiver;

public class LocatorX<T> implements Serializable, Locator<T> {
	private static final long serialVersionUID = 1L;
	private T serviceLocation;
	private Getter<T> getter;
	private Receiver<T> setter;
	
	private LocatorX(Serializable initialLocation) {
		// An unchecked cast, so the initial value is stored as T without any type check.
		this.serviceLocation = (T) initialLocation;
		getter = new GetterX();
		setter = new ReceiverX();
	}

	public static Locator make(Serializable initialLocation) {
		return new LocatorX(initialLocation);
	}

	class GetterX implements Serializable, Getter<T> {
		private static final long serialVersionUID = 1L;

		public T getVal() {
			return serviceLocation;
		}
	}

	class ReceiverX implements Serializable, Receiver<T> {
		private static final long serialVersionUID = 1L;

		public void apply(T value) {
			serviceLocation = value;
		}
	}
	
	public Getter<T> getFinder() {
		return getter;
	}

	public Receiver<T> getMover() {
		return setter;
	}

}
