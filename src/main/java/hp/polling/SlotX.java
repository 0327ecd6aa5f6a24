/*
 * Stores one value; set replaces it, and the Getter reads whatever value is current.
 */
package hp.polling;

import java.io.Serializable;

public class SlotX<T> implements Serializable, Slot<T> {
	private T val;
	private Getter<T> getter;
	
	public SlotX(T val) {
		this.val = val;
	}
	
	public T get() {
		return val;
	}

	public Getter<T> getGetter() {
		// Created on the first request and reused afterwards, so every caller shares one Getter.
		if (getter == null) getter = new GetterX();
		return getter;
	}

	public void set(T val) {
		this.val = val;
	}

	class GetterX implements Serializable, Getter {
		private static final long serialVersionUID = 1L;

		public T getVal() {
			return val;
		}
	}

}
