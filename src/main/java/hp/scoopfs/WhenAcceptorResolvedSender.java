/*
 * Promise callback that sends the stored file once an acceptor record resolves. It passes the
 * acceptor the record carries to FileSender, together with the delete-after-send flag and server
 * manager. A rejected promise is only logged.
 */
package hp.scoopfs;

import hp.fred.ServerMgr;

import java.io.File;
import java.io.Serializable;

import org.ref_send.promise.Do;

public class WhenAcceptorResolvedSender extends Do<Serializable, Void> implements Serializable {
	private static final long serialVersionUID = 1L;
	FileSender sender_;
	File file;
	boolean deleteWhenDone;
	ServerMgr svrMgr;

	public WhenAcceptorResolvedSender(FileSender sender_, File file, boolean deleteWhenDone, ServerMgr svrMgr) {
		this.sender_ = sender_;
		this.file = file;
		this.deleteWhenDone = deleteWhenDone;
		this.svrMgr = svrMgr;
	}

	@Override
	public Void fulfill(Serializable acceptorRec) throws Exception {
		Log.println("whenacceptorresolved fulfilled");

		// The resolved value must be a ReturnableRec; any other type throws ClassCastException out
		// of fulfill.
		ReturnableRec rec = (ReturnableRec) acceptorRec;
		Serializable acceptor = (Serializable) rec.content;

		sender_.send(acceptor, file.getAbsolutePath(), deleteWhenDone, svrMgr);

		return null;
	}

	@Override
	public Void reject(Exception reason) {
		Log.println("whenacceptorresolved rejected: " + reason);

		return null;
	}

}
