/*
 * A marker type that declares no operations.
 */
package hp.scoopfs;

public interface UpdateStatus {

}
