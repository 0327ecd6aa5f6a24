/*
 * Watches one shared file for one pal and pushes each new version of it to that pal's far updater.
 * make refuses to build a second watcher for a pal already watching the file. The constructor
 * builds a local updater, casts a deferred channel's promise to the far updater, registers with
 * the shared file and hashes the current file. fileChanged passes to fileCommitted only when
 * sending is on and the pal has auto-send. fileCommitted snapshots the file, asks the far updater
 * to start an update once initializeSendToUpdater resolves the channel, then sends the snapshot
 * when that request is answered; revoke tears all of this down.
 */
package hp.scoopfs;

import hp.fred.IntRec;
import hp.fred.ServerMgr;

import java.io.File;
import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

import org.cyberex.array.ByteArray;
import org.cyberex.array.ConstArray;
import org.ref_send.promise.Channel;
import org.ref_send.promise.Do;
import org.ref_send.promise.Eventual;
import org.ref_send.promise.Promise;
import org.ref_send.promise.Resolver;

public class FileWatcherX implements FileWatcher, Serializable {
	private static final long serialVersionUID = 1L;
	private FileUpdaterFacet localFileUpdater_;
	private Promise<FileUpdaterFacet> localFileUpdater;
	private FileUpdaterFacet toWhatToSendUpdates_;

	/**
	 * Runs when the far updater promise resolves: it sends startUpdate with the size and previous
	 * hash and wires the reply to resolver so the file send can follow; a rejected updater is only
	 * logged.
	 */
	class SendUpdateWhenUpdater extends Do<FileUpdaterFacet,Void> implements Serializable {
		private static final long serialVersionUID = 1L;
		final Serializable[] args;
		final Resolver<Serializable> resolver;
		SendUpdateWhenUpdater(Serializable[] xargs, Resolver<Serializable> xresolver){
			args = xargs;
			resolver = xresolver;
		}
		public Void fulfill(FileUpdaterFacet localupdater) throws Exception{
			svrMgr.send(localupdater, "startUpdate", ConstArray.array(args), resolver);
			return null;
		}
		public Void reject(Exception e){
			Log.println("sendupdatewhenupdater failed:" + e);
			return null;
		}
	}

	private long dateOfRevocation = 0;
	private SharedFile sharedFile;
	private boolean isSendingUpdates = true;
	private boolean isAcceptingUpdates = true;
	private Pal forWhomIWatch;
	private Channel<FileUpdaterFacet> sendToChannel;
	/**
	 * Hash of the last version sent or accepted; fileCommitted sends only when a new hash differs
	 * from it, and updateAccepted replaces it.
	 */
	private byte[] hashLastSend;
	private FileSender fileSender_;
	private Eventual __;
	private ServerMgr svrMgr;
	private boolean isRevoked = false;

	private FileWatcherX( // only called from make
			SharedFile xsharedfile,
			Pal xforwhomIWatch,
			FileSender xfilesender_,
			ServerMgr xsvrmgr,
			Eventual e){
		sharedFile = xsharedfile;
		svrMgr = xsvrmgr;
		forWhomIWatch = xforwhomIWatch;
		// The local updater is built around this watcher and held as an already-resolved promise.
		localFileUpdater = Eventual.ref(FileUpdaterFacetX.make(this, xsharedfile, xsvrmgr, e));
		sendToChannel = e.defer();
		// updates go to the far updater once initializeSendToUpdater resolves the channel
		toWhatToSendUpdates_ = Eventual.cast(FileUpdaterFacet.class, sendToChannel.promise);
		// Registers an eventual reference to this watcher, so the shared file's calls on it are
		// queued rather than made inline.
		xsharedfile.addWatcher(e.__(this));
		fileSender_ = xfilesender_;
		hashLastSend = FileTools.hashFile(xsharedfile.getFile());
		__ = e;
		
	}



	public static FileWatcher make( // mk watchr for shared file, pal
			SharedFile sharedFile,
			Pal forwhom,
			FileSender xfilesender_,
			ServerMgr xsvrmgr,
			Eventual e){ 
		// Each existing watcher is resolved locally with Eventual.near to compare pals; a match
		// returns null, so callers must handle a null result.
		List<FileWatcher> willBeWatchers = sharedFile.getFileWatcher_s();
		Iterator i = willBeWatchers.iterator();
		while(i.hasNext()){
			FileWatcher watcher = (FileWatcher)i.next();
			if (Eventual.near(watcher).getPal().equals(forwhom)){
				Log.println("Attempt to share file twice with same pal");
				return null;
			}
		}
		return new FileWatcherX(sharedFile, forwhom, xfilesender_, xsvrmgr, e); 
	}

	public void fileChanged(File data, byte[] hash){
		if (isSendingUpdates){
			if (Eventual.near(forWhomIWatch.getAutoSend())){ // send now
				fileCommitted(data, hash);
			}
		}
	}

	public void fileCommitted(File data, byte[] hash){

		if (!isSendingUpdates) return;
		// Content whose hash equals the last one sent produces no traffic at all.
		if (!FileTools.hashesMatch(hash,hashLastSend)){
			// snapshot the file so that the copy sent is the committed state
			File temp = sharedFile.newFile();
			FileTools.copy(data, temp);
			// first send size and previous hash
			Serializable[] args = {new IntRec((int)temp.length()),ByteArray.array(hashLastSend)};
			// make acceptor for resolver on startup chain
			Channel<Serializable> acceptorChan = __.defer();
			// once the far updater is known, ask it to start the update
			__.when(toWhatToSendUpdates_, new SendUpdateWhenUpdater(args, acceptorChan.resolver));
			// when the acceptor is resolved, send the snapshot through the file sender
			__.when(acceptorChan.promise, new WhenAcceptorResolvedSender(fileSender_, temp, true, svrMgr));
			// The hash advances as soon as the send is queued, before the far side accepts;
			// updateAccepted may later overwrite it with the hash the far side reports.
			hashLastSend = hash;
		}
	}


	@Override
	public long getDateOfRevocation() {
		return 0;
	}

	/**
	 * Returns the direct field only when the promise field is null and the direct one is set;
	 * otherwise resolves the promise locally with Eventual.near.
	 */
	public FileUpdaterFacet getLocalFileUpdater_() {
		if (localFileUpdater==null && localFileUpdater_!=null){
			return localFileUpdater_;
		} else {
			return Eventual.near(localFileUpdater);
		}
	}

	public boolean getIsAcceptingUpdates() {
		return isAcceptingUpdates;
	}

	public boolean getIsSendingUpdates() {
		return isSendingUpdates;
	}

	public Pal getPal() {
		return forWhomIWatch;
	}

	public void  setDateOfRevocation(long xdate){
		dateOfRevocation = xdate;
	}

	public void setIsAcceptingUpdates(boolean xval){
		isAcceptingUpdates = xval;
	}

	public void setIsSendingUpdates(boolean xval){
		isSendingUpdates = xval;
	}


	/**
	 * Resolving the channel releases every when queued by fileCommitted against
	 * toWhatToSendUpdates_; if accepting is off, the far updater is told at once.
	 */
	@Override
	public void initializeSendToUpdater( FileUpdaterFacet xfileupdaterfacet_) {
		sendToChannel.resolver.apply(xfileupdaterfacet_);
		if (! isAcceptingUpdates){ // tell updater i am not taking updates
			svrMgr.send(xfileupdaterfacet_, "notAcceptingUpdates", null, null);
		}
	}


	/**
	 * The far side is told before the references are nulled, and the local updater is revoked
	 * through getLocalFileUpdater_ before its fields are cleared, since that getter reads them;
	 * afterwards fileCommitted returns at once because isSendingUpdates is false.
	 */
	@Override
	public void revoke() {
		isRevoked = true;
		toWhatToSendUpdates_.revokedAtFarEnd();// tell the other side the share is revoked
		forWhomIWatch = null;
		sendToChannel = null;
		fileSender_ = null;
		toWhatToSendUpdates_ = null;
		isSendingUpdates = false;
		isAcceptingUpdates = false;
		sharedFile = null;
		getLocalFileUpdater_().revoke(this);
		localFileUpdater = null;
		localFileUpdater_ = null;
	}


	/**
	 * Adopts the hash reported by the far side so the next commit is compared against what it now
	 * holds.
	 */
	@Override
	public void updateAccepted(byte[] xnewhashlastsend) {
		hashLastSend = xnewhashlastsend;
	}

}
