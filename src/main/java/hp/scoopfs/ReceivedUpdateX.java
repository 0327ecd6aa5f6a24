package hp.scoopfs;

import java.io.File;
import java.io.Serializable;

import org.ref_send.promise.Eventual;
import org.ref_send.promise.Promise;

public class ReceivedUpdateX implements ReceivedUpdate, Serializable {
	private static final long serialVersionUID = 1L;
	private File target;
	UpdateBytesMgr updateBytesMgr;
	private boolean hasBeenUsed;
	private SharedFile sharedFile_;
	private Pal updater_;
	private byte[] updateBaseHash, updateHash;
	File holder;
	/** Make one and it sets its own chaining pointer. */
	private ReceivedUpdateX(SharedFile sharedFile_,	Pal updater_, File holder, byte [] updateBaseHash, UpdateBytesMgr updateBytesMgr) {
		this.sharedFile_ = sharedFile_;
		// The target file is fixed here, while getTargetPath asks the shared file again on each
		// call.
		target = Eventual.near(sharedFile_).getFile();
		this.updater_ = updater_;
		this.updateBytesMgr = updateBytesMgr;
		hasBeenUsed = false;
		this.updateBaseHash = updateBaseHash;
		updateHash = FileTools.hashFile(holder);
		this.holder = holder;
		//chain up the updates: if an unused update from the same updater
		// is what this one is based on, take over its base hash
		ReceivedUpdate pred = updateBytesMgr.grabUpdate(getTargetPath(), updater_); //absolute path
		// Take an unused predecessor that went from A to B, with this update going from B to C.
		// The base becomes A, the version the local file still holds, so hasEditConflict compares
		// against A.
		if (pred != null) {
			if (FileTools.hashesMatch(pred.getUpdateHash(), this.updateBaseHash)) {
				if (!pred.hasBeenUsed()) {
					this.updateBaseHash  = pred.getUpdateBaseHash();
					System.out.print("chaining unused updates in receivedupdatex");
					
				}
			}
		}
		// This is keyed by the same absolute path and updater used for grabUpdate, and stored
		// after chaining.
		updateBytesMgr.storeUpdate(getTargetPath(), updater_, this);
		
	}
	

	public static ReceivedUpdate make(SharedFile sharedFile_,  Pal updater_, File holder, byte [] updateBaseHash, UpdateBytesMgr updateBytesMgr) {
		return new ReceivedUpdateX(sharedFile_, updater_,  holder, updateBaseHash, updateBytesMgr);
	}

	private String getTargetPath() {
		return Eventual.near(sharedFile_).getFile().getAbsolutePath();
	}
	public byte[] getUpdateHash() {
		return updateHash;
	}

	public byte[] getUpdateBaseHash() {
		return updateBaseHash;
	}
	
	/** This will be the target file */
	public Promise<String> getUpdateFileTargetPath() {
		// Gives an empty string if the canonical path cannot be resolved.
		try {
			return Eventual.ref(target.getCanonicalPath());
		} catch (Exception err) {
			Log.println("receivedupdateerr in path: "+err);
			return Eventual.ref("");
		}
	} 
	
	public File getDataHolder() {
		return holder;
	}

	public Boolean hasBeenUsed() {
		return (hasBeenUsed );
	}

	
	public Boolean hasEditConflict() {
		// A used update never reports a conflict. Otherwise the base hash must equal the hash
		// cached at the last update; the file on disk is not rehashed.
		if (hasBeenUsed ) {
			return false;
		}
		byte [] cachedCurrentHash = Eventual.near(sharedFile_).getHashLastUpdate();
		if ( FileTools.hashesMatch(updateBaseHash, cachedCurrentHash) ){
			return false;
		}
		return true;
	}
	/* Copy the existing file into a recovery dir, easily undone...will take up
	 * 	disk space though unless a cleanup routine is run */
	private void maintainRecovery(File target) {
		// The path is relative, so the directory sits under the working directory. Backups are
		// named by bare file name, so a later backup of any file with the same name replaces the
		// earlier one.
		String recoveryPath = "scoopfsRecovery";
		File recoverDir = new File(recoveryPath);
		if( !recoverDir.exists()) {
			recoverDir.mkdir();
		}
		//don't copy zero length files over
		if (target.length() > 0) {
			File backup = new File(recoverDir, target.getName());
			FileTools.copy(target, backup);
		} else {
			Log.println("maintain recovery got 0 length file: "+target.getAbsolutePath());
		}
	}
	public Promise<String> update() {
		String result ="";
		if(hasBeenUsed) {
			result = "hasBeenUsed";
		} else {
			// maintain the undo type functionality for sharing operations
			maintainRecovery(target);
			File data = getDataHolder();
			// Empty data counts as a cancel. It is marked used without touching the target and
			// returns an empty string.
			if (data.length() == 0) {
				Log.println("update() is zero length, cancel for "+target.getAbsolutePath());
				hasBeenUsed = true;
			} else {				
				result = FileTools.copy(data, target);
				// eg "" from update, or whatever is wrong in result
				if (result.length() == 0) {
					hasBeenUsed = true;
					Eventual.near(sharedFile_).localFileHasBeenUpdated(Eventual.near(updater_));
				}
			}
		}
		
		return Eventual.ref(result);
	}
	public Promise<String> saveTo(FileMarker alternateFile) {
		Promise<String> result = Eventual.ref("");
			if (hasBeenUsed) {
				result = Eventual.ref("hasBeenUsed");
			} else{
				FileMarker updateFile = FileMarkerX.make(getDataHolder(), true);
				result = updateFile.copyto(alternateFile);
				// Success marks it used, but unlike update the shared file is not notified.
				if (Eventual.near(result).length()==0) {
					hasBeenUsed = true;
				}
			} 
			
		return result;
	}
	public Promise<String> swapOldOutTo(FileMarker oldVersionFile) {
		FileMarker targetMarker = FileMarkerX.make(target, true);
		// The current target is copied out first, and update runs only if that copy returned
		// empty. Any exception from resolving the promise becomes the result text.
		Promise<String> errp= targetMarker.copyto(oldVersionFile);
		try {
			String err = errp.call();
			if (err.length()>0) {
				return Eventual.ref(err);
			} else {
				return update();
			}
		} catch (Exception exn) {
			return Eventual.ref(exn.toString());
		}
	}
	

}
