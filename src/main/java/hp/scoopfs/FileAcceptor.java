/*
 * FireWindow that takes file data chunk by chunk and can log its progress.
 */
package hp.scoopfs;

import hp.fred.FireWindow;

import org.cyberex.array.ByteArray;
import org.ref_send.promise.Promise;

public interface FileAcceptor extends FireWindow {
    Promise<String> accept(ByteArray data);         
    void log();
}
