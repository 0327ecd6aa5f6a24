/*
 * Acts as the user's mailbox: it keeps the inbox, archive and shared-file lists behind resolved
 * promises, builds a receive facet for each pal, and sends plain mail, file attachments and synced
 * files to pals. Each receive facet resolves its pal and, unless that pal is deleted, passes
 * incoming messages to its listeners. The mailbox seeds those listeners with a simple listener and
 * two archivers, one over the inbox list and one over the archive list. Outgoing mail is split by
 * disassembleAndSend into a header send and, for an attachment, an accept send and a file
 * transfer, each chained on the previous reply with eventual.when. Remote sends go through
 * svrMgrInsidePromise, which setFred resolves, so sends made earlier wait on that promise.
 */
package hp.scoopfs;

import hp.fred.FireWindow;
import hp.fred.FredRegister;
import hp.fred.IntRec;
import hp.fred.ServerMgr;
import hp.fred.ServerMgrX;
import hp.polling.Guarantee;
import hp.polling.PollUser;
import hp.polling.Pollable;
import hp.polling.PollerSpawnerX;
import hp.polling.PollerX;
import hp.scoopfs.mailer.Mailer;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.cyberex.array.ByteArray;
import org.cyberex.array.ConstArray;
import org.ref_send.promise.Channel;
import org.ref_send.promise.Do;
import org.ref_send.promise.Eventual;
import org.ref_send.promise.Promise;
import org.ref_send.promise.Resolver;

/**
 * The mailbox is its own PollUser and Pollable: makeFilePoller passes this in both roles to the
 * child poller, and pollingFinished reports the flag that killPoller sets.
 */
public class MailboxX implements Mailbox, Serializable, PollUser, Pollable {
	private static final long serialVersionUID = 1L;
	/**
	 * Shared by every UpdateStorer built in saveSyncAttachment and sendSyncedFileMessage, so all
	 * shares use one update-bytes manager.
	 */
	private UpdateBytesMgr updateBytesMgr = UpdateBytesMgrX.make();
	
	/**
	 * Each list sits in an already resolved promise. Methods reach the list with Eventual.near and
	 * change it in place, so the archivers, UpdateStorers and summary methods all work on the same
	 * list objects.
	 */
	private Promise<ArrayList<ReceivedMessage>> inbox = Eventual.ref(new ArrayList<ReceivedMessage>());
	private Promise<ArrayList<ReceivedMessage>> archive = Eventual.ref(new ArrayList<ReceivedMessage>());
	private Promise<ArrayList<SharedFile>> sharedFiles = Eventual.ref(new ArrayList<SharedFile>());
	
	/**
	 * Returned by both the mailbox's getNickname and every receive facet's getNickname, so pals
	 * see the current value after setNickname. It also prefixes the file-dialog prompts.
	 */
	private String nickname = "No Nickname assigned";
	/**
	 * Stays null until makeFredUrl reads the file fred.url.
	 */
	private Promise<String> fredUrl;
	private PalsMgr palsMgr;
	/**
	 * The user's own pal. Its receive facet and its send target are the same facet, so mail sent
	 * to me comes back through that facet. archiveSentMail also records sent mail with me as the
	 * sender.
	 */
	private Pal me;
	private final Eventual eventual;
	private UIModel ui_;
	private FileSender fileSender_;
	private FileTools fileTools = new FileTools();
	private boolean filesPollingFinished = false;

	/**
	 * svrMgrChan is resolved only by setFred. svrMgrInsidePromise is a cast of its promise, so
	 * calls made through it before then wait on the promise rather than failing.
	 */
	public Channel<ServerMgr> svrMgrChan;
	public ServerMgr svrMgrInsidePromise;
	/**
	 * Set in setFred. Until then makeNetPoller only logs, getSvrMgr returns null, and FileWatcherX
	 * and WhenAcceptorResolvedSender are given null.
	 */
	public ServerMgr rawSvrMgr = null;

	FileMarker lastDir = null;//remembers the last directory opened in the file picker

	Mailer mailNotifier = null;//used to mail notifications to the notification address
	/**
	 * Read by MailNotifierX at send time as the destination for notification mail.
	 */
	String notificationAddress = null;
 
	MailNotifier localNotifier = null;//forwards notifications to mailNotifier
	
	private MailboxX(Eventual eventual) {//instances are made through make
		this.eventual = eventual;
		
		archive = Eventual.ref(new ArrayList<ReceivedMessage>());
		palsMgr = PalsMgrX.make(eventual);
		
		// The receive facet must exist before its pal, so it gets a deferred pal promise that is
		// resolved with me once me has been built.
		Channel<Pal> mePalForReceiverPair = eventual.defer();
		// Must be created before makeReceiveFacet_ runs, because the ReceiveFacetX constructor
		// registers itself through svrMgrInsidePromise.
		svrMgrChan = eventual.defer();
		svrMgrInsidePromise = Eventual.cast(ServerMgr.class, svrMgrChan.promise);

		Recipient selfFacet = makeReceiveFacet_(mePalForReceiverPair.promise);
		me = PalX.make(Eventual.ref("Me"), selfFacet, selfFacet, this, eventual);
		palsMgr.addPal(me);
		me.setPetname("Me");
		addBasicListenersToReceiveFacet(selfFacet, me);
		
		// selfFacet is an eventual reference, so the addListener calls above are queued to a later
		// turn. They run after this line resolves the facet's pal promise, when
		// toWhomIListenCommuter.call() yields me.
		mePalForReceiverPair.resolver.apply(me);
		ui_ = Main.makeUIModel(eventual);
		fileSender_ = Main.makeFileSenderModel(eventual);
		makeFilePoller();
		makeFredUrl();
	}
	
	/**
	 * Loads the URL only once. While fredUrl is null it wraps fred.url, relative to the working
	 * directory, in a FileMarker and keeps the promise of its text. Later calls, including those
	 * from getFredUrl, reuse that promise.
	 */
	private void makeFredUrl() {
		if (fredUrl==null) {
			FileMarker urlFile = FileMarkerX.make(new File("fred.url"), true);
			fredUrl = urlFile.getString();
		}
	}

	/**
	 * The only way to build a mailbox, since the constructor is private. The result is typed as
	 * the Mailbox interface.
	 */
	public static Mailbox make(Eventual eventual) {
		return new MailboxX(eventual);
	}

	//currently does nothing
	private void upgrade() {
	}
	
	/**
	 * Handed to each UpdateStorer. A revocation received for a share calls unshare with that share
	 * and the revoking pal, which drops the pal's watcher and its pending update messages.
	 */
	private class HandleShareRevocationX implements HandleShareRevocation, Serializable {
		private static final long serialVersionUID = 1L;

		HandleShareRevocationX(){}
		
		public void revoked(ReceivedRevocation revocation) {
			unshare(revocation.getShare(), revocation.getRevoker());
		}
		
	}
	
	/**
	 * One instance exists per pal, bound to a promise of that pal. It is registered with the
	 * server manager as "receivefacetx" so that remote messages reach it through doit.
	 */
	private class ReceiveFacetX implements Recipient, Serializable {
		private static final long serialVersionUID = 1L;
		
		/**
		 * Holds eventual references made by eventual.__, so the messageArrived calls in receive
		 * are queued rather than run inline.
		 */
		List<MailListener> listener_s = new ArrayList<MailListener>();

		Promise<Pal> toWhomIListenCommuter;
		
		/**
		 * Created for each incoming header that announces attachments. The sender calls accept
		 * with the size, id and updater. When the FileAcceptor reports the finished file,
		 * fileAccepted rebuilds the message with its attachment and delivers it through receive.
		 */
		private class ReceiveWithAttachments implements AttachmentAcceptor, Serializable, FileAcceptorListener{
			private static final long serialVersionUID = 1L;
			String subject; 
			String body;
			int numAttachments;
			int attachmentsAcceptancesInitiated = 0;
			String id = "";
			FileUpdaterFacet updater = null;
			
			ReceiveWithAttachments(String subject, String body, int numAttachments) {
				this.subject = subject;
				this.body = body;
				this.numAttachments = numAttachments;
				// Registration lets the sender's remote accept message reach this object through
				// doit.
				svrMgrInsidePromise.registerObj(this, eventual.__(this), "receiveWithAttachments/attachmentacceptor");
			}

			/**
			 * The first call records the id and updater, makes a FileAcceptor that writes into a
			 * new file from fileTools and reports back to this object, and returns that acceptor
			 * wrapped in a ReturnableRec. Any later call returns null.
			 */
			public ReturnableRec<FileAcceptor> accept(long fileSize, String id, FileUpdaterFacet updater) {
				if (attachmentsAcceptancesInitiated == 1) {
					return null;//currently only one attachment is accepted
				}
				this.id = id;
				this.updater = updater;
				FileAcceptor fileAcceptor = FileAcceptorX.make(fileSize, fileTools.newFile(), this, svrMgrInsidePromise, eventual);
				attachmentsAcceptancesInitiated++;
				return new ReturnableRec<FileAcceptor>(fileAcceptor);
			}

			/**
			 * The rebuilt message has no recipients. Listeners see it only once the acceptor has
			 * called back with the file, never at header time.
			 */
			public void fileAccepted(FileAcceptor fileAcceptor, File file) {
				Attachment attachment = Attachment.make(id, file, updater);
				MailMessageRec message = MailMessageRec.make(subject, body, (Recipient []) null, attachment);
				receive( message );
			}

			/**
			 * Remote form of accept. args arrive in the order disassembleAndSend builds them: an
			 * IntRec size, a String id and the updater. If casting the updater to an eventual
			 * FileUpdaterFacet throws, the near object is used instead. Any other message gets
			 * null.
			 */
			public Promise<Serializable> doit(String message, ConstArray<Serializable> args) {
				Log.println("attachment acceptor/ receivewithattachments in doit", eventual);
				if (message.equals("accept")) {
					IntRec fileSize = (IntRec) args.get(0);
					String id = (String) args.get(1);
					Promise<FileUpdaterFacet> pupdater = Eventual.ref(args.get(2));
					FileUpdaterFacet updater;
					try {
					updater = Eventual.cast(FileUpdaterFacet.class, pupdater);
					}
					catch(Exception err) {
						updater = Eventual.near(pupdater);
					}
					
					return Eventual.ref(accept(fileSize.val, id, updater));
				}
				return null;
			}

			public Promise<Serializable> doEntity(ByteArray byteArray) {
				return null;
			}
			
		}
		
		ReceiveFacetX(Promise<Pal> toWhomIListen){
			toWhomIListenCommuter = toWhomIListen;
			svrMgrInsidePromise.registerObj(this, eventual.__(this), "receivefacetx");
		}
		
		/**
		 * The pal promise must resolve to a pal that is not deleted. Otherwise the exception is
		 * logged and the listener is not added.
		 */
		public void addListener(MailListener listener_) {
			try {
				Pal pal = toWhomIListenCommuter.call();
				if (pal.isDeleted()) {
					throw new Exception(pal.getPetname() + " has been deleted.");
				}
				listener_s.add(eventual.__(listener_));
			} catch (Exception err) {
				Log.println("receivefacet has no pal " + err, eventual);
			}
		}

		public Promise<String> getNickname() {
			return Eventual.ref(nickname);
		}

		/**
		 * Wraps the record with the resolved pal as sender and calls every listener. If a local
		 * notifier is set, it then sends a notification naming the pal's petname. If the pal is
		 * deleted or unresolved, the message is dropped and only logged.
		 */
		private void receive(MailMessageRec messageRec) {
			ReceivedMail mail = ReceivedMailX.make(messageRec );
			try {
				Pal pal = toWhomIListenCommuter.call();
				if (pal.isDeleted()) {
					throw new Exception(pal.getPetname() + " has been deleted.");
				}
				ReceivedMessage message = ReceivedMessageX.make(mail, null,null, pal);
				for (MailListener listener_: listener_s) {
					listener_.messageArrived(message);
				}
				if (localNotifier != null) {
					localNotifier.send("Mail from " + pal.getPetname().call(), "A SCoopFS notification.");
				}
			} catch (Exception err) {
				err.printStackTrace();
				Log.println("receivefacet has no pal " + err, eventual);
			}
		}

		/**
		 * With zero attachments the message is delivered at once and null is returned. Otherwise a
		 * ReceiveWithAttachments is returned for the sender to call accept on, and delivery waits
		 * for the file. A deleted or unresolved pal gives null in every case.
		 */
		public ReturnableRec<AttachmentAcceptor> receiveMailMessageHeader(String subject, String body, int numAttachments) {
			try {
				Pal pal = toWhomIListenCommuter.call();
				if (pal.isDeleted()) {
					throw new Exception(pal.getPetname() + " has been deleted.");
				}
				if (numAttachments == 0) {
					MailMessageRec message = new MailMessageRec(subject, body, (Attachment) null);
					receive( message );
					return null;
				}
				ReceiveWithAttachments receiver = new ReceiveWithAttachments(subject, body, numAttachments);
				return new ReturnableRec<AttachmentAcceptor>(receiver);
			} catch (Exception err) {
				Log.println("receivefacet has no pal " + err, eventual);
				return null;
			}
		}
		
		/**
		 * Passes this facet's eventual reference and the introduced target to
		 * palsMgr.introducePendingPal. The answer is always true.
		 */
		public Promise<Boolean> receiveIntro(Recipient sendTargetUnvalidated_) {
			palsMgr.introducePendingPal(eventual.__(this), sendTargetUnvalidated_);
			
			return Eventual.ref(true);
		}

		public void removeListener(MailListener listener_) {
			listener_s.remove(eventual.__(listener_));
		}

		public Promise<String> postHelp() {
			return Main.help(this);
		}

		@Override
		public Promise<Serializable> doit(String message, ConstArray<Serializable> args) {
			Log.println("whoa, got doit in receivefacetx" +  message, eventual);
			if (message.equals("getNickname")) {
				return Eventual.ref(this.getNickname());
			}
			if (message.equals("receiveMailMessageHeader")) {
				String subject = (String) args.get(0);
				String body = (String) args.get(1);
				int numAttachments = ((IntRec)args.get(2)).val;
				Serializable reply = this.receiveMailMessageHeader(subject, body, numAttachments);
				if (reply == null) {
					return null;
				} else {
					return Eventual.ref(reply);
				}
			}
			if (message.equals("receiveIntro")) {
				Promise<Recipient> ptarg = Eventual.ref(args.get(0));
				Recipient sendTargetUnvalidated = Eventual.cast(Recipient.class, ptarg);
				this.receiveIntro(sendTargetUnvalidated);
				return null;
			}
			
			Log.println("receivefacetx doit received bad msg " + message, eventual);
			return null;
		}

		@Override
		public Promise<Serializable> doEntity(ByteArray byteArray) {
			return null;
		}
	}

	/**
	 * Every facet gets three listeners: a simple listener, a MailArchiverX over the inbox list and
	 * a MailArchiverX over the archive list, all attributed to the given pal.
	 */
	private void addBasicListenersToReceiveFacet(Recipient receiver_, Pal senderToThisFacet) {
		upgrade();
		MailListener simple = SimpleMessageListenerX.make(senderToThisFacet);
		receiver_.addListener(simple);
		
		receiver_.addListener(MailArchiverX.make(senderToThisFacet, Eventual.near(inbox)));
		receiver_.addListener(MailArchiverX.make(senderToThisFacet, Eventual.near(archive)));
	}

	/**
	 * Completes an introduction from this side. A new facet is sent to the target as receiveIntro.
	 * Then the pal is built from the target's nickname, the facet and the target, registered,
	 * bound to the facet's pal promise and given the basic listeners. Finally the forwarder is
	 * pinged.
	 */
	public Pal addPalFromSendTarget(Recipient sendTargetUnvalidated_) {
		final Recipient sendTarget_ = sendTargetUnvalidated_;
		Channel<Pal> promisedPalPair = eventual.defer();
		
		Recipient receiver_ = makeReceiveFacet_(promisedPalPair.promise);

		Serializable[] args = new Serializable[1];
		args[0] = (Serializable) receiver_;
		// A null resolver means no answer to receiveIntro is awaited.
		svrMgrInsidePromise.send(sendTarget_, "receiveIntro", ConstArray.array(args), null);

		Pal pal = PalX.make(sendTarget_.getNickname(), receiver_, sendTarget_, this, eventual);
		palsMgr.addPal(pal);
		promisedPalPair.resolver.apply(pal);
		addBasicListenersToReceiveFacet(receiver_, pal);
		
		pingWeb();

		return pal;
	}
	
	/**
	 * Keeps a copy of outgoing mail in the archive only, never the inbox, with me as the sender.
	 */
	private void archiveSentMail(MailMessageRec mailRec){
		ReceivedMail receivedMail = ReceivedMailX.make(mailRec);
		ReceivedMessage receivedMessage = ReceivedMessageX.make(receivedMail,  null, null, me);
		Eventual.near(archive).add(receivedMessage);
	}

	/**
	 * Turns a path chosen in the file dialog into a FileMarkerSummary for the caller's promise. An
	 * empty path is treated as no choice and rejects with "no file chosen"; a failed dialog passes
	 * its reason on.
	 */
	private class HandleAskForFileReturn extends Do<String,Void> implements Serializable {
		private static final long serialVersionUID = 1L;
		private Resolver<FileMarkerSummary> resolver;
		private HandleAskForFileReturn (Resolver<FileMarkerSummary> resolver) {
			this.resolver = resolver;
		}
		public Void fulfill(String path) {
			Log.println("dialogPath: " + path, eventual);
			if (path.length()> 0) {
				File file = new File(path);
				FileMarker marker = FileMarkerX.make(file, false);
				resolver.apply(FileMarkerSummary.make(marker, false));
			} else {
				resolver.reject(new Exception("no file chosen"));
			}
			return null;
		}
		public Void reject(Exception reason) {
			Log.println("no file chosen, reason: " + reason, eventual);
			reason.printStackTrace();
			resolver.reject(reason);
			return null;
		}
		
	}

	/**
	 * Relays the outcome of the forwarder ping, true, false or a failure, to the resolver that
	 * pingWeb returned a promise for.
	 */
	class HandleForwarderPing extends Do<Boolean, Void> implements Serializable {
		private static final long serialVersionUID = 1L;
		private Resolver<Boolean> pingResolver;

		HandleForwarderPing(Resolver<Boolean> resolver) {
			pingResolver = resolver;
		}

		@Override
		public Void fulfill(Boolean b) {
			Log.println("mailbox received pingweb answer", eventual);
			pingResolver.apply(b);
			return null;
		}

		@Override
		public Void reject(Exception err) {
			Log.println("mailbox pingweb failed:" + err, eventual);
			pingResolver.reject(err);
			return null;
		}
	}

	//sends msg to the resolved target once it is live
	class WhenFireWindowTargetLive extends Do<FireWindow, Void> implements Serializable {
		private static final long serialVersionUID = 1L;
		String msg;
		ConstArray<Serializable> args;
		ByteArray byteArray;
		/**
		 * Gets the target's reply. A null resolver, as disassembleAndSend passes for mail without
		 * attachments, means the reply is not collected.
		 */
		Resolver<Serializable> resolver;

		WhenFireWindowTargetLive(String msg, ConstArray<Serializable> args, ByteArray byteArray, Resolver<Serializable> resolver) {
			this.msg = msg;
			this.args = args;
			this.byteArray = byteArray;
			this.resolver = resolver;
		}

		@Override
		public Void fulfill(FireWindow innerSendTarget) throws Exception {
			Log.println("when firewindow target live sending: " + msg, eventual);
			if (byteArray == null) {
				svrMgrInsidePromise.send(innerSendTarget, msg, args, resolver);
			} else {
				Log.println("disaster, whensendtargetlive in mailboxx trying to send entity", eventual);
			}
			return null;
		}

		@Override
		public Void reject(Exception reason) {
			Log.println("when send target live reject: " + reason, eventual);
			reason.printStackTrace();
			return null;
		}
	}

	//sends msg to the target carried in a resolved ReturnableRec
	class WhenReturnableTargetLive extends Do<Serializable, Void> implements Serializable {
		private static final long serialVersionUID = 1L;
		String msg;
		ConstArray<Serializable> args;
		ByteArray byteArray;
		Resolver<Serializable> resolver;

		WhenReturnableTargetLive(String msg, ConstArray<Serializable> args, ByteArray byteArray, Resolver<Serializable> resolver) {
			this.msg = msg;
			this.args = args;
			this.byteArray = byteArray;
			this.resolver = resolver;
		}

		@Override
		public Void fulfill(Serializable innerSendTargetRec) throws Exception {
			Log.println("when returnable target live sending: " + msg, eventual);
			ReturnableRec<?> rec = (ReturnableRec<?>) innerSendTargetRec;
			FireWindow innerSendTarget = (FireWindow) rec.content;
			Log.println("no class cast exceptions in whenReturnableTargetLive");
			if (byteArray == null) {
				svrMgrInsidePromise.send(innerSendTarget, msg, args, resolver);
			} else {
				Log.println("disaster, whensendtargetlive in mailboxx trying to send entity", eventual);
			}
			return null;
		}

		@Override
		public Void reject(Exception reason) {
			Log.println("when send target live reject: " + reason, eventual);
			reason.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Uses two channels. The UI resolves the path channel, and HandleAskForFileReturn turns that
	 * path into the promised summary. The caller's promise therefore rejects on an empty path or a
	 * failed dialog.
	 */
	public Promise<FileMarkerSummary> askForOpenFile(String explanation) {
		
		Channel<String> pathPair = eventual.defer();
		ui_.resolveChosenFile(4096, nickname + "Mailbox  requests open file for: " + explanation, pathPair.resolver);//open-file mode
		Log.println("requested path", eventual);
		Channel<FileMarkerSummary> filePair = eventual.defer();
		Log.println("made channel", eventual);
		eventual.when(pathPair.promise, new HandleAskForFileReturn(filePair.resolver));
		return filePair.promise;
	}

	/**
	 * Same flow as askForOpenFile, with the dialog in save mode.
	 */
	public Promise<FileMarkerSummary> askForSaveFile(String explanation) {
		
		Channel<String> pathPair = eventual.defer();
		ui_.resolveChosenFile(8192, nickname + "Mailbox  requests saveAs file for: " + explanation, pathPair.resolver);//save-file mode
		Log.println("requested path", eventual);
		Channel<FileMarkerSummary> filePair = eventual.defer();
		Log.println("made channel", eventual);
		eventual.when(pathPair.promise, new HandleAskForFileReturn(filePair.resolver));
		return filePair.promise;
	}

	/**
	 * Asks each share to look for local changes, and always answers with an empty string. getSyncs
	 * is the call that reports whether this one is needed.
	 */
	public Promise<String> checkSyncs() {
		Log.println("checksyncs invoked", eventual);
		ArrayList<SharedFile> files = Eventual.near(sharedFiles);
		for (SharedFile next : files) {
			next.checkForLocalChanges();
		}
		return Eventual.ref("");
	}

	/**
	 * An attachment is sent in three chained steps. First, receiveMailMessageHeader goes out with
	 * count 1, and its reply, the remote acceptor in a ReturnableRec, resolves answerChan. Next,
	 * accept goes out with the holder file's length, id and updater, and its reply resolves
	 * fileAcceptorChan. Last, WhenAcceptorResolvedSender takes over with fileSender_ and the
	 * holder file. Without an attachment only the header is sent.
	 */
	private void disassembleAndSend(final Recipient sendTarget, MailMessageRec message) {
		int numAttachments = 0;
		// Any non-null attachments value counts as exactly one attachment.
		if (message.attachments != null) {
			numAttachments = 1;
		}
		Serializable[] args = new Serializable[3];
		args[0] = message.subject;
		args[1] = message.body;
		args[2] = new IntRec(numAttachments);
		Channel<Serializable> answerChan = eventual.defer();
		Resolver<Serializable> attachmentAcceptorResolverRec = null;
		if (numAttachments > 0) {
			attachmentAcceptorResolverRec = answerChan.resolver;
		}
		WhenFireWindowTargetLive whenLive = new WhenFireWindowTargetLive("receiveMailMessageHeader", ConstArray.array(args), null, attachmentAcceptorResolverRec);

		// Waits for the recipient reference to resolve before sending the header.
		eventual.when(sendTarget, whenLive);
		if (numAttachments > 0) {
			
			Log.println("attachment about to be processed", eventual);
			Promise<Serializable> attachmentAcceptorRec = answerChan.promise;
			IntRec length = new IntRec((int)message.attachments.holder.length());
			Channel<Serializable> fileAcceptorChan = eventual.defer();
			Serializable[] fileaccArgs = new Serializable[3];
			fileaccArgs[0] = length;
			fileaccArgs[1] = message.attachments.id;
			fileaccArgs[2] = (Serializable) message.attachments.updater;
			WhenReturnableTargetLive attachAcceptLive = new WhenReturnableTargetLive("accept", ConstArray.array(fileaccArgs), null, fileAcceptorChan.resolver);
			eventual.when(attachmentAcceptorRec, attachAcceptLive);
			
			eventual.when(fileAcceptorChan.promise, new WhenAcceptorResolvedSender(fileSender_, message.attachments.holder, false, rawSvrMgr));
		}
	}

	/**
	 * Asks every shared file to flush its pending sends to the given pal.
	 */
	public void flushSends(Pal pal) {
		for (SharedFile share : Eventual.near(sharedFiles)) {
			share.flushSend(pal);
		}
	}

	/**
	 * Applies every inbox message that carries a received update from the given pal. Messages
	 * without an update, or from other pals, are skipped.
	 */
	public void flushRecvs(Pal pal) {
		for (ReceivedMessage message : Eventual.near(inbox)) {
			if ((message.getReceivedUpdate() != null) && (message.getSender().equals(pal))) {
				message.getReceivedUpdate().update();
			}
		}
	}

	public ConstArray<MessageSummaryRec> getArchiveSummaries() {
		upgrade();
		return getMessageSummaries(Eventual.near(archive));
	}

	public ConstArray<MessageSummaryRec> getInboxSummaries() {
		return getMessageSummaries(Eventual.near(inbox));
	}

	/**
	 * True when getSyncs returns non-empty text. For example, one share with local changes gives
	 * "must invoke checkSyncs", so true; no changes give "", so false.
	 */
	public Promise<Boolean> getIsReady() {
		return Eventual.ref(Eventual.near(getSyncs()).length() != 0);
	}

	private ConstArray<MessageSummaryRec> getMessageSummaries(List<ReceivedMessage> listInQuestion) {//will produce a faulty list if an item is removed while iterating
		// Builds a snapshot array, one summary per message, each with the sender's nickname and
		// petname read as near values.
		MessageSummaryRec [] holder = new MessageSummaryRec[listInQuestion.size()];
		for (int next = 0; next < listInQuestion.size(); next++) {
			ReceivedMessage nextMessage = Eventual.near(listInQuestion.get(next));
			Pal sender = Eventual.near(nextMessage.getSender());
			holder[next] = MessageSummaryRec.make(nextMessage, Eventual.near(sender.getNickname()), Eventual.near(sender.getPetname()));
		}
		return ConstArray.<MessageSummaryRec>array(holder);
	}

	public Promise<String> getNickname() {
		return Eventual.ref(nickname);
	}
	
	public PalsMgr getPalsMgr() {
		return palsMgr;
	}

	/**
	 * call() fetches the value at once. If it is not available, the exception goes to the caller.
	 */
	public Serializable getResolved(Serializable prom) throws Exception {
		return (Serializable)Eventual.ref(prom).call();
	}
	
	public FileMarkerSummary getResolvedMarker(Promise<FileMarkerSummary> prom) throws Exception {
		try {
			return prom.call();
		}
		catch (Exception err) {
			// Logs the failure before rethrowing it to the caller.
			Log.println("cast marker failed:" + err, eventual);
			throw err;
		}
	}

	/**
	 * Builds a new summary array from the shared-file list at call time.
	 */
	public ConstArray<SharedFileSummaryRec> getSharedFileSummaries() {
		ArrayList<SharedFile> files = Eventual.near(sharedFiles);
		SharedFileSummaryRec[] summaries = new SharedFileSummaryRec[files.size()];
		for (int i=0; i < files.size(); i++) {
			summaries[i] = new SharedFileSummaryRec(files.get(i), eventual);
		}
		return ConstArray.array(summaries);
	}
	
	public ServerMgr getSvrMgr() {
		return rawSvrMgr;
	}

	/**
	 * Returns "must invoke checkSyncs" as soon as one share reports local changes, and "" when
	 * none do, including when there are no shares.
	 */
	public Promise<String> getSyncs() {
		ArrayList<SharedFile> files = Eventual.near(sharedFiles);
		for (SharedFile next : files) {
			if (next.getLocalChanges()) {
				return Eventual.ref("must invoke checkSyncs");
			}
		}
		return Eventual.ref("");
	}

	public FileMarkerSummary tempFileMarkerFromPath(String path) {
		FileMarker file = FileMarkerX.make(new File(path), false);
		return file.getSummary();
	}

	public void makeFilePoller() {//polls every three minutes
		PollerX.createChildPoller( 180000, this, this, eventual);
	}
	
	/**
	 * Works only after setFred has set rawSvrMgr; before that it just logs.
	 */
	public void makeNetPoller() {
		if (rawSvrMgr == null) {
			Log.println("makepoller, null raw svrmgr", eventual);
		} else {
			Log.println("making net poller", eventual);
			rawSvrMgr.makePoller();
		}
	}

	/**
	 * Callers get an eventual reference, not the facet itself, so every call on a facet is queued
	 * to a later turn.
	 */
	private Recipient makeReceiveFacet_(Promise<Pal> toWhomToListen) {
		Recipient immediateReceiver = new ReceiveFacetX(toWhomToListen);
		return eventual.__(immediateReceiver);
	}

	/**
	 * Starts an introduction from this side. A pending pal with the given petname is built around
	 * a new facet and a send target that is still an unresolved promise. palsMgr keeps the
	 * resolver for that target, and receiveIntro on this facet later passes the introduced target
	 * to palsMgr.introducePendingPal. Returns null if the petname is already taken.
	 */
	public Recipient makeReceiveFacetForNewPet_(String petname) {
		if (palsMgr.getPalFromPetname(petname) != null) {
			return null;
		}
		Channel<Recipient> sendTargetPromisePair = eventual.defer();
		Channel<Pal> palPromisedToReceiverPair = eventual.defer();
		Recipient receiver_ = makeReceiveFacet_(palPromisedToReceiverPair.promise);
		Recipient unresolvedSendTarget_ = Eventual.cast(Recipient.class, sendTargetPromisePair.promise);
		Pal pendingPal = PalX.make(unresolvedSendTarget_.getNickname(), receiver_, unresolvedSendTarget_, this, eventual);
		pendingPal.setPetname(petname);
		palsMgr.addPendingPal(pendingPal, sendTargetPromisePair.resolver);
		palPromisedToReceiverPair.resolver.apply(pendingPal);
		addBasicListenersToReceiveFacet(receiver_, pendingPal);
		pingWeb();
		return receiver_;
	}

	/**
	 * Guarantee.ensure wraps the forwarder's ping promise, and HandleForwarderPing copies the
	 * outcome into the returned promise.
	 */
	public Promise<Boolean> pingWeb() {
		Log.println("mailbox about to pingweb", eventual);
		Channel<Boolean> pingPair = eventual.defer();
		HandleForwarderPing pingHandler = new HandleForwarderPing(pingPair.resolver);
		Promise<Boolean> pingP = svrMgrInsidePromise.pingForwarder();
		eventual.when(Guarantee.ensure(pingP, eventual), pingHandler);
		return pingPair.promise;
	}

	public Promise<String> postHelp() {
		System.out.println("into mailbox posthelp");
		return Main.help(this);
	}

	public ConstArray<MessageSummaryRec> postInboxSummaries() {
		Log.println("into post inbox summaries", eventual);
		return getInboxSummaries();
	}

	/**
	 * Removes only the first equal message. Returning right after the removal keeps the for-each
	 * iterator from advancing over the changed list.
	 */
	public void removeFromInbox(ReceivedMessage message) {
		ArrayList<ReceivedMessage> nearInbox = Eventual.near(inbox);
		for (ReceivedMessage next : nearInbox) {
			if (next.equals(message)) {
				nearInbox.remove(next);
				return;
			}
		}
	}

	/**
	 * If the chosen path is already shared, the save is refused with a message string. Otherwise
	 * the received holder file is copied to the chosen file, and a SharedFile owned by the sender
	 * and its FileWatcher are created and linked both ways: the watcher sends to the sender's
	 * updater, and that updater is sent initializeReverseUpdater with this watcher's local
	 * updater.
	 */
	public Promise<String> saveSyncAttachment(ReceivedMessage attachmentSource, String attachmentID, FileMarker fileMarker) {
		upgrade();
		ArrayList<SharedFile> nearFiles = Eventual.near(sharedFiles);
		String newSharePath = fileMarker.getSummary().filepath;
		for (SharedFile next : nearFiles) {
			String nextPath = next.getFile().getAbsolutePath();
			if (nextPath.equals(newSharePath)) {
				Log.println("save rejected, file already shared", eventual);
				return Eventual.ref("Save Rejected, File Already Shared");
			}
		}
		Pal fromWhomReceived = attachmentSource.getSender();
		ReceivedMail mail = attachmentSource.getReceivedMail();
		File dataHolder = mail.getAttachmentDataHolder();
		FileMarker temp = FileMarkerX.make(dataHolder, true);
		temp.copyto(fileMarker);
		UpdateStorer storer = UpdateStorerX.make(Eventual.near(inbox), Eventual.near(archive), updateBytesMgr, new HandleShareRevocationX());
		SharedFile newShare = SharedFileX.make(fromWhomReceived, ((FileMarkerX)fileMarker).getFile(), storer, localNotifier, eventual);
		nearFiles.add(newShare);

		// Wraps the same list object that was just changed, so other holders of the list stay in
		// step.
		this.sharedFiles = Eventual.ref(nearFiles);
		FileWatcher watcher = FileWatcherX.make(newShare, fromWhomReceived, fileSender_, rawSvrMgr, eventual);
		FileUpdaterFacet updater = mail.getFileUpdaterFacets()[0];//assumes the mail carries exactly one updater facet
		watcher.initializeSendToUpdater(updater);
		
		Serializable[] args = new Serializable[1];
		args[0] = (Serializable) watcher.getLocalFileUpdater_();
		svrMgrInsidePromise.send(updater, "initializeReverseUpdater", ConstArray.array(args), null);
		
		// When the attachment came from me, the updater is also given the reverse updater
		// directly, besides the remote send above.
		if (watcher.getPal().equals(me)) {
			updater.initializeReverseUpdater(watcher.getLocalFileUpdater_());
		}

		return Eventual.ref("");
	}

	/**
	 * The archive copy is made right away, whatever the later outcome of delivery.
	 */
	public void sendMessage(Pal pal, String subject, String body, Attachment attachments) {
		MailMessageRec message = MailMessageRec.make(subject, body, new Recipient[]{pal.getSendTarget()}, attachments);
		disassembleAndSend(pal.getSendTarget(), message);
		archiveSentMail(message);
	}

	/**
	 * If the attachment cannot be made from the path, the failure is logged and nothing is sent or
	 * archived.
	 */
	public void sendFileMessage(Pal pal, String subject, String body, String filepath) {
		File f = new File(filepath);
		Attachment attach;
			try {
				attach = Attachment.makeFileAttachment(f);
				MailMessageRec message = MailMessageRec.make(subject, body, new Recipient[]{pal.getSendTarget()}, attach);
				disassembleAndSend(pal.getSendTarget(), message);
				archiveSentMail(message);
			}
			catch (Exception err) {
				Log.println("SendFileMessage failed: " + err, eventual);
			}
	}

	/**
	 * Reuses the share whose absolute path equals filepath, or creates one owned by me. A null
	 * watcher is reported as already shared with that pal. Otherwise the watcher's update
	 * directions are set, and its local updater travels inside the attachment, so the receiver can
	 * feed updates back to it.
	 */
	public Promise<String> sendSyncedFileMessage(Pal pal, String subject, String body, String filepath, boolean sendUpdates, boolean acceptUpdates) {
		upgrade();
		ArrayList<SharedFile> nearFiles = Eventual.near(sharedFiles);
		SharedFile share = null;
		for (SharedFile next : nearFiles) {
			if (next.getFile().getAbsolutePath().equals(filepath)) {
				share = next;
				break;

			}
		}
		if (share == null) {
			
			UpdateStorer storer = UpdateStorerX.make(Eventual.near(inbox), Eventual.near(archive), updateBytesMgr, new HandleShareRevocationX());
			share = SharedFileX.make(me, new File(filepath), storer, this.localNotifier, eventual);
			nearFiles.add(share);
		}
		
		FileWatcher watcher = FileWatcherX.make(share, pal, fileSender_, rawSvrMgr, eventual);
		if (watcher == null) {
			return Eventual.ref("already shared with that pal");
		}
		watcher.setIsSendingUpdates(sendUpdates);
		watcher.setIsAcceptingUpdates(acceptUpdates);
		FileUpdaterFacet updater = watcher.getLocalFileUpdater_();
		Attachment attachment = Attachment.makeSyncFileAttachment(share.getFile(), updater);
				
		MailMessageRec message = MailMessageRec.make(subject, body, new Recipient[]{pal.getSendTarget()}, attachment);
		disassembleAndSend(pal.getSendTarget(), message);
		archiveSentMail(message);
		return Eventual.ref("");
	}

	@Override
	public void setNickname(String name) {
		nickname = name;
	}

	/**
	 * Removes the pal from the share, drops the share once it has no watchers left, then deletes
	 * inbox messages that are updates from that pal aimed at this share's path. The explicit
	 * iterator lets i.remove delete entries during the loop.
	 */
	public void unshare(SharedFile share, Pal pal) {
		share.unshare(pal);
		if (share.getFileWatcher_s().size() == 0) {
			Eventual.near(sharedFiles).remove(share);
		}
		for (Iterator<ReceivedMessage> i = Eventual.near(inbox).iterator(); i.hasNext(); ) {
			ReceivedMessage next = i.next();
			if ((next.getReceivedUpdate() != null) && (next.getSender().equals(pal))) {
				if (next.getReceivedUpdate().getUpdateFileTargetPath().equals(share.getFile().getAbsolutePath())) {
					i.remove();
				}
			}
		}
	}

	public Promise<Boolean> pollingFinished() {
		return Eventual.ref(filesPollingFinished);
	}

	/**
	 * Each call starts a sync check and always answers true.
	 */
	public Promise<Boolean> serviceReady() {
		checkSyncs();//starts a sync check
		return Eventual.ref(true);
	}

	public void killPoller() {
		filesPollingFinished = true;
	}

	/**
	 * Only a call made while rawSvrMgr is null takes effect. It spawns a ServerMgrX, initializes
	 * it with the register and a poller spawner, keeps it raw, and resolves svrMgrChan so that
	 * waiting sends through svrMgrInsidePromise go ahead. Later calls only log.
	 */
	public void setFred(FredRegister fred) {

		if (rawSvrMgr == null) {
			ServerMgr theSvrMgr = (ServerMgr)eventual.spawn(null, ServerMgrX.class).top;
			theSvrMgr.init(fred, PollerSpawnerX.make(eventual));
			rawSvrMgr = theSvrMgr;
			svrMgrChan.resolver.apply(theSvrMgr);
		} else {
			Log.println("mailboxx setfred failed: already set", eventual);
		}
	}

	/**
	 * The first call falls back to the user's home directory.
	 */
	public FileMarkerSummary grabLastDir() {
		if (lastDir == null) {
			lastDir = grabHomeDir().fileMarker;
		}
		return lastDir.getSummary();
	}

	/**
	 * Stores a directory as given; for a file, its parent directory is stored.
	 */
	public void setLastDir(FileMarker f) {
		if (f.getSummary().isDir) {
			lastDir = f;
		} else {
			lastDir = f.grabParent().fileMarker;
		}
	}
	
	/**
	 * Looks the pal up by petname and shares the file with updates sent and accepted in both
	 * directions. The returned status promise is discarded.
	 */
	public void quickSend(String palname, String path, String subject, String body)  {
		Log.println("quicksend mailboxx entered", eventual);
		Pal pal = palsMgr.getPalFromPetname(palname);
		sendSyncedFileMessage(pal, subject, body, path, true, true);

	}

	public FileMarkerSummary grabHomeDir() {
		return FileMarkerX.make(new File(System.getProperty("user.home")), false).getSummary();
	}

	/**
	 * While no mailer is set, the call makes a new local notifier and hands it to every existing
	 * share. Shares created later get it through SharedFileX.make. Once a mailer is set, calls
	 * only replace it, and MailNotifierX reads it at send time.
	 */
	public void setMailNotifier(Mailer mailer) {
		if (mailNotifier == null) {
			localNotifier = new MailNotifierX();
			localNotifier = eventual.__(localNotifier);
			ArrayList<SharedFile> shares = Eventual.near(sharedFiles);
			for (SharedFile next : shares) {
				next.setNotifier(localNotifier);
			}
		}
		mailNotifier = mailer;
	}

	public void setNotificationAddress(String address) {
		this.notificationAddress = address;
	}

	public ConstPal getMe() {
		// Hands out a ConstPal built from me instead of the Pal itself.
		return ConstPalX.make(me);
	}

	class MailNotifierX implements MailNotifier, Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * Reads the mailer and address at send time; without a mailer the notification is dropped.
		 */
		public void send(String subject, String msg) {
			if (mailNotifier != null) {
				mailNotifier.send(notificationAddress, subject, msg);
			}
		}
	}

	/**
	 * Loads the URL promise first if it has not been loaded yet.
	 */
	public Promise<String> getFredUrl() {
		makeFredUrl();
		return fredUrl;
	}
}
