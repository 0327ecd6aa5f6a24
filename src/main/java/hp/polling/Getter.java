/*
 * A read-only view that returns a current value of type T on request.
 */
package hp.polling;

public interface Getter<T> {
	public T getVal();
}
