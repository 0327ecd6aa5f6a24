/*
 * A settable value cell that can also hand out a read-only Getter.
 */
package hp.polling;

public interface Slot<T> {
	public T get();
	public void set(T val);
	public Getter<T> getGetter();
}
