/*
 * Mail listener that appends every arriving message to a list supplied by the caller; the list is
 * held by reference, so the caller sees the archive grow.
 */
package hp.scoopfs;

import java.io.Serializable;
import java.util.List;

import org.ref_send.promise.Eventual;
import org.ref_send.promise.Promise;

public class MailArchiverX implements MailListener, Serializable {
	private static final long serialVersionUID = 1L;
	private Pal toWhomToListen;
	private List<ReceivedMessage> archive;
	private MailArchiverX(Pal xtoWhomToListen, List<ReceivedMessage> xarchive){
		toWhomToListen = xtoWhomToListen;
		archive = xarchive;
	}
	public static MailListener make(Pal xtoWhomToListen, List<ReceivedMessage>xarchive){
		return new MailArchiverX(xtoWhomToListen, xarchive);
	}
	@Override
	public Void messageArrived(ReceivedMessage xmessage) {
		archive.add(xmessage);
		return null;
	}
	@Override
	public Promise<String> postHelp() {
		// The help text is a fixed name returned as an already-resolved promise.
		return Eventual.ref("MailArchiver");
	}

}
