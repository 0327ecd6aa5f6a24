/*
 * Declares a remote send of the file at a path, answered with an error-string promise.
 */
package hp.scoopfs;

import hp.fred.ServerMgr;

import java.io.Serializable;

import org.ref_send.promise.Promise;

public interface FileSender {
	public Promise<String> send(Serializable acceptor,
			String sourceFileName,boolean deleteOnFinish,ServerMgr svrMgr);
}
