/*
 * Callback told which acceptor produced which completed file.
 */
package hp.scoopfs;

import java.io.File;

public interface FileAcceptorListener {
    void fileAccepted(FileAcceptor fileAcceptor, File file);
}
