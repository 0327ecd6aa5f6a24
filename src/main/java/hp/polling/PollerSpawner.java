/*
 * A Spawner whose spawned vats have a Poller as their top object.
 */
package hp.polling;

import hp.scoopfs.Spawner;

public interface PollerSpawner extends Spawner<Poller> {

}
