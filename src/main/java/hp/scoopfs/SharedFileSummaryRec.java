/*
 * Snapshots a SharedFile into final fields when it is constructed: its canonical path, originator
 * petname, last update time, marker, misc text and change flags. It also records each watcher's
 * petname along with its sending and accepting flags. The three per-watcher arrays share indexes,
 * so index i describes the same watcher in each. Lookup failures become text in the strings
 * instead of being thrown.
 */
package hp.scoopfs;

import java.io.Serializable;
import java.util.List;

import org.cyberex.array.ConstArray;
import org.ref_send.Record;
import org.ref_send.deserializer;
import org.ref_send.name;
import org.ref_send.promise.Eventual;
import org.ref_send.promise.Promise;

/** A record checkpointing the state of the local box's sharing. */
public class SharedFileSummaryRec implements Record, Serializable {
	private static final long serialVersionUID = 1L;
	public final String filePath;
	public final String originatorPetname;
	public final ConstArray<String> sharerPetnames;
	public final ConstArray<Boolean> acceptingUpdates, sendingUpdates;
	public final long timeLastUpdate;


	public final SharedFile sharedFile;
	public final FileMarker fileMarker;
	public final boolean hasUncommittedChanges;
	public final boolean hasPendingUpdates;
	public final String misc;
	@deserializer
	public SharedFileSummaryRec(@name("sharedFile") SharedFile sharedFile, Eventual eventual) {
		this.sharedFile = sharedFile;
		String temp = "";
		try{
			temp =sharedFile.getFile().getCanonicalPath();
		} catch (Exception pathErr) {
			// On a path error the exception text is stored in filePath, so filePath is never null.
			temp = pathErr.toString();
		}
		filePath = temp;
		temp="";
		try {
			Pal palFar = sharedFile.getFromWhomReceived();
			Pal pal = Eventual.near(palFar);
			temp = pal.getPetname().call();
		} catch (Exception err) {
			// temp is still empty here, so originatorPetname becomes just the error text.
			temp+=err;
		}
		originatorPetname=temp;
		timeLastUpdate = sharedFile.getTimeLastUpdate();
		fileMarker = sharedFile.getFileMarker();
		misc = sharedFile.getMisc();
		hasUncommittedChanges = sharedFile.getHasUncommittedChanges();
		hasPendingUpdates = sharedFile.getHasPendingUpdates();
		
		// Array sizes come from this single list read, so all three arrays have equal length.
		List<FileWatcher> watchers = sharedFile.getFileWatcher_s();
		String [] tempSharer_s = new String[watchers.size()];
		Boolean [] tempSendings = new Boolean[watchers.size()];
		Boolean [] tempAcceptings = new Boolean[watchers.size()];
		// Each watcher is made near before it is read. A petname failure puts a placeholder in
		// that slot, but its two flags are still recorded.
		for (int i=0; i<tempSharer_s.length; i++) {
			FileWatcher next = Eventual.near(watchers.get(i));
			tempSendings[i] = next.getIsSendingUpdates();
			tempAcceptings[i] = next.getIsAcceptingUpdates();
			try {
					Promise<String> nameVow = next.getPal().getPetname();
					tempSharer_s[i]= nameVow.call();
			} catch (Exception err) {
				tempSharer_s[i]="No Petname assigned";
			}
		}
		sharerPetnames = ConstArray.array(tempSharer_s);
		acceptingUpdates = ConstArray.array(tempAcceptings);
		sendingUpdates = ConstArray.array(tempSendings);
	}
}
