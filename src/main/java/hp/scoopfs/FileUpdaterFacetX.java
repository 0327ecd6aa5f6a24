/*
 * Receives file updates from a remote peer for a FileWatcher and its SharedFile, and registers
 * itself with ServerMgr on construction; remote calls arrive through doit by method name. Each
 * startUpdate creates a holder file and a FileAcceptor, and appends an UpdateEntry to the
 * inProgress queue. When an acceptor reports through fileAccepted, its entry is marked ready, and
 * ready entries are applied to the SharedFile only from the head of the queue, keeping start
 * order. If more than five ready entries wait behind unready ones, the unready front entries are
 * logged and dropped so the backlog can drain. Revocation by the owning watcher makes startUpdate
 * return null and makes fileAccepted, revokedAtFarEnd and initializeReverseUpdater do nothing.
 */
package hp.scoopfs;

import hp.fred.IntRec;
import hp.fred.ServerMgr;

import java.io.File;
import java.io.Serializable;

import org.cyberex.array.ByteArray;
import org.cyberex.array.ConstArray;
import org.ref_send.promise.Eventual;
import org.ref_send.promise.Promise;

public class FileUpdaterFacetX implements FileUpdaterFacet, Serializable,FileAcceptorListener {
	private static final long serialVersionUID = 1L;
	//serializable remote facet for file updater
	private FileWatcher watcher;
	private SharedFile sharedFile_;
	/**
	 * Queue of updates in start order, held as a resolved promise and unwrapped with Eventual.near
	 * whenever it is read or replaced.
	 */
	Promise<ConstArray<UpdateEntry>> inProgress = Eventual.ref(ConstArray.array(new UpdateEntry[0]));
	private boolean isRevoked = false;
	private Eventual __;
	private ServerMgr svrMgr;
	private FileUpdaterFacetX(FileWatcher watcher,SharedFile file,ServerMgr svrMgr,Eventual eventual){
		this.watcher=watcher;
		this.sharedFile_=file;
		this.__ = eventual;
		this.svrMgr = svrMgr;
		svrMgr.registerObj(this, __.__(this), "fileUpdaterFacetX");
	}
	public static FileUpdaterFacet make(FileWatcher watcher,SharedFile file,ServerMgr svrMgr,Eventual eventual){
		return new FileUpdaterFacetX(watcher,file,svrMgr,eventual);
	}
	/**
	 * isReady becomes true once the acceptor reports the holder complete; only then may the entry
	 * be applied.
	 */
	class UpdateEntry implements Serializable{
		private static final long serialVersionUID = 1L;
		ByteArray hash;
		FileAcceptor acceptor;
		File holder;
		Boolean isReady;
		UpdateEntry(ByteArray hash,FileAcceptor acceptor,File holder){
			this.hash=hash; //baseHash upon which file was amended
			this.acceptor=acceptor;
			this.holder=holder;
			isReady=false;
		}
	}
	public ReturnableRec<FileAcceptor> startUpdate(long fileSize, ByteArray baseHash) {
		if(!acceptingUpdates()){
			return null;  //important: I may be revoked but receiving an update!
		}
		Log.println("FileUpdaterFacetX starting startupdate");
		// Each update gets its own new holder file from the SharedFile, which is handed to the
		// acceptor along with the expected size.
		File holder = Eventual.near(sharedFile_).newFile();
		Log.println("FileUpdaterFacetX got holder");
		FileAcceptor acceptor = FileAcceptorX.make(fileSize,holder, this,svrMgr,__);
		Log.println("FileUpdaterFacetX made acceptor");
		inProgress = Eventual.ref(Eventual.near(inProgress).with(new UpdateEntry(baseHash,acceptor,holder)));
		Log.println("FileUpdaterFacetX doing startupdate, returning acceptor");
		return new ReturnableRec<FileAcceptor>(acceptor);
	}

	public void initializeReverseUpdater(FileUpdaterFacet fileupdater) {
		if(!isRevoked){
			watcher.initializeSendToUpdater(fileupdater);
		}
		
	}
	int numReady(ConstArray<UpdateEntry> array){
		int num = 0;
		for(UpdateEntry entry : array){
			if(entry.isReady){
				num++;
			}
		}
		return num;
	}
	/**
	 * Applies entries from the head only while the head is ready, so a ready entry behind an
	 * unready one waits; e.g. ready flags [true,false,true] apply the first and leave
	 * [false,true].
	 */
	ConstArray<UpdateEntry> doReadyUpdates(ConstArray<UpdateEntry> array){
		while(array.length()>0 && array.get(0).isReady){
			UpdateEntry entry = array.get(0);
			array = array.without(0);
			sharedFile_.updateReceivedForLocalFile(entry.holder,entry.hash.toByteArray(),watcher);

		}
		return array;
	}
	public void fileAccepted(FileAcceptor acceptor, File holder){
		if(isRevoked){
			return;
		}
		ConstArray<UpdateEntry> nearProgress = Eventual.near(inProgress);
		boolean nomatch = true;
		for(UpdateEntry entry : nearProgress){
			// Every entry with an equal acceptor is marked, not just the first.
			if(entry.acceptor.equals(acceptor)){
				entry.isReady=true;
				nomatch=false;
				Log.println("fileupdaterfacet fileaccepted acceptor match");
			}
		}
		if(nomatch){
			Log.println("!!! filer updater facet no match on fileAccepted");
			Log.println("!!! notice this grievous error!");
			Log.println("!!! notice this grievous error!");
			Log.println("!!! notice this grievous error!");
		}
		nearProgress = doReadyUpdates(nearProgress);
		// With more than five ready entries waiting, unready head entries are logged and discarded
		// until a ready one leads, then the backlog is applied; e.g. [false,false,true×6] drops
		// two and applies six.
		if(numReady(nearProgress) >5){
			Log.println(nearProgress.length() + " ready updates backed up: " + " Gruesome recovery underway");
			Log.println("Now logging the front-end unready updates:");
			while(!nearProgress.get(0).isReady){
				nearProgress.get(0).acceptor.log();
				nearProgress = nearProgress.without(0);
			}
			nearProgress = doReadyUpdates(nearProgress);
			
		}
		
		// The trimmed queue is written back only here, so the early revoked return leaves
		// inProgress unchanged.
		inProgress = Eventual.ref(nearProgress);
	}
	public void revokedAtFarEnd() {
		if(isRevoked){
			return;
		}
		sharedFile_.revokedAtFarEnd(watcher);
	}
	public void revoke(FileWatcher revoker) {
		// Only the watcher this facet was made for can revoke it; any other revoker is ignored.
		if(revoker.equals(watcher)){
			sharedFile_ = null;
			revoker=null;
			isRevoked=true;
		}
		
	}

	/**
	 * Dispatches serialized remote calls by name; four names are handled, and anything else is
	 * logged and answered with null.
	 */
	public Promise<Serializable> doit(String methodName,ConstArray<Serializable> args){
		Log.println("FileUpdaterFacetX doit got doit: " + methodName);
		if(methodName.equals("startUpdate")){//serialize dispatch
			Log.println("FileUpdaterFacetX doit matched startUpdate");
			long fileSize = ((IntRec) args.get(0)).val.intValue();
			Log.println("FileUpdaterFacetX doit got filesize: " + fileSize);
			// The base hash arrives as a ConstArray of Numbers, each narrowed to a byte to rebuild
			// the ByteArray.
			ConstArray constArgs = (ConstArray) args.get(1);
			Log.println("FileUpdaterFacetX doit got constargs");
			Number[] bbytes = new Number[0];
			try{
				bbytes = (Number[]) constArgs.toArray(new Number[0]);
			}catch(Exception err){
				Log.println("fileupdaterfacetx doit  startupdate err: " + err);
				err.printStackTrace();
				throw new RuntimeException(err);
			}
			
			Log.println("FileUpdaterFacetX doit got Bytes");
			byte[] bytes = new byte[bbytes.length];
			for(int i=0;i< bbytes.length;i++){
				bytes[i] = bbytes[i].byteValue();
			}
			Log.println("FileUpdaterFacetX doit converted Bytes to bytes");
			ByteArray baseHash = ByteArray.array(bytes);
			Log.println("FileUpdaterFacetX doit made basehash");
			// The ReturnableRec, or null when updates are refused, becomes the promised answer.
			Promise<Serializable> answer = Eventual.ref(startUpdate(fileSize,baseHash)); 
			Log.println("FileUpdaterFacetX doit made answer");
			return answer;
		}else if (methodName.equals("initializeReverseUpdater")){
			Promise<FileUpdaterFacet> pfacet = Eventual.ref(args.get(0));
			FileUpdaterFacet facet = Eventual.cast(FileUpdaterFacet.class, pfacet);
			initializeReverseUpdater(facet);
			return null;
		}else if(methodName.equals("revokedAtFarEnd")){
			revokedAtFarEnd();
			return null;
		}else if(methodName.equals("notAcceptingUpdates")){
			notAcceptingUpdates();
			return null;
		}else{
			Log.println("fileupdaterfacetx bad msg: "+methodName);
			return null;
		}
		
	}
	/**
	 * Entity blocks are not used by this facet and get a null answer.
	 */
	public Promise<Serializable> doEntity(ByteArray entity){
		return null;
	}
	private boolean acceptingUpdates(){
		// Updates are refused once revoked, or while the watcher is not accepting updates.
		if(isRevoked || !watcher.getIsAcceptingUpdates()){
			return false;
		}else {
			return true;
		}
	}
	/**
	 * The peer's refusal is recorded on the watcher by turning off its sending flag.
	 */
	public void notAcceptingUpdates(){
		watcher.setIsSendingUpdates(false);
		
	}
}
