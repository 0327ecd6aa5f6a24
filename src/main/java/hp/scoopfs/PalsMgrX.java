package hp.scoopfs;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import org.cyberex.array.ConstArray;
import org.ref_send.promise.Eventual;
import org.ref_send.promise.Promise;
import org.ref_send.promise.Resolver;

/** Internal class to store data about our pals */
public class PalsMgrX implements PalsMgr, Serializable {
	/**
	 * PalsMgrX keeps its pals list inside a promise and unwraps it with Eventual.near on each use.
	 */
	private static final long serialVersionUID = 1L;
	private final Eventual __;
	/** This is the main datastore for pals, near references to pals */
	Promise<ArrayList<Pal>> pals = Eventual.ref(new ArrayList<Pal>());
	/** When receiving a pending pal, we store the public receiver as key,
	 * an array of the key in this array, and then the value of the key in
	 * another array, pendingPalsResolverPairs.  When the "introduction" to this pending 
	 * recipient occurs, they can pass along their facet to be stored in pal. */
	ConstArray <Recipient> pendingPalsRecipients= ConstArray.array();
	/**
	 * This must stay index-aligned with pendingPalsRecipients, so every add or remove changes both
	 * arrays together.
	 */
	ConstArray <PalResolverPair> pendingPalsResolverPairs = ConstArray.array();
	
	/** Looks for the (public) recipent among pending pals, returns index if found,
	 * -1 otherwise */
	private int findPendingPal(Recipient r) {
		// This is a linear scan by equals. The first match wins, and addPendingPal keeps keys
		// unique, so there is at most one.
		for (int i=0; i<pendingPalsRecipients.length(); i++) {
			if (pendingPalsRecipients.get(i).equals(r)) {
				return i;
			}
		}
		return -1;
	}
	
	/** Looks for the (public) recipent among pending pals, returns true if found */
	private boolean containsPendingPair(Recipient r) {
		
		if (findPendingPal(r)>=0) {
			return true;
		}
		return false;
	}
	
	/**
	 * The recipient must already be pending. With no match the index is -1, which is outside the
	 * array.
	 */
	private PalResolverPair getPendingPair(Recipient r) {
		int i = findPendingPal(r);

		return pendingPalsResolverPairs.get(i);
	}
	
	/**
	 * This does nothing when the recipient is not pending. ConstArray does not change in place, so
	 * both fields are reassigned.
	 */
	private void deletePendingPal(Recipient r) {
		int i = findPendingPal(r);
		if (i < 0) {
			return;
		}
		pendingPalsRecipients = pendingPalsRecipients.without(i);
		pendingPalsResolverPairs = pendingPalsResolverPairs.without(i);
		
	}
	
	/** If we already have a pending recipient with receiveFacet equal to the
	 * passed in, it is replaced */
	private void addPendingPal(Recipient r, PalResolverPair p) {
		// Deleting first keeps one entry per key. The new pair goes to the end of both arrays.
		if (findPendingPal(r) >=0) {
			deletePendingPal(r);
		}
		pendingPalsRecipients = pendingPalsRecipients.with(r);
		pendingPalsResolverPairs = pendingPalsResolverPairs.with(p);
	}
	
	private static class PalResolverPair implements Serializable {
		private static final long serialVersionUID = 1L;
		private Pal pal;
		private Resolver<Recipient> sendTargetResolver;
		public PalResolverPair (Pal pal, Resolver<Recipient> sendTargetResolver) {
			this.pal = pal;
			this.sendTargetResolver = sendTargetResolver;
		}
		Pal getPal() {
			return pal;
		}
		Resolver<Recipient> getTargetResolver() {
			return sendTargetResolver;
		}
	}
	
	private PalsMgrX (Eventual eventual) {
		__ = eventual;
	}
	
	public static PalsMgr make(Eventual eventual) {
		return new PalsMgrX(eventual);
	}

	/**
	 * There is no duplicate check, so adding the same pal twice lists it twice. Every change
	 * rewrites pals.lst.
	 */
	public Void addPal(Pal pal) {
		ArrayList<Pal> pals = Eventual.near(this.pals);
		pals.add(pal);
		exportPals();
		return null;
	}

	public Void addPendingPal(Pal pendingPal, Resolver<Recipient> sendTargetResolver) {
		ArrayList<Pal> pals = Eventual.near(this.pals);
		Recipient receiveFacet = __.__(pendingPal.getReceiveFacet());
		// The pending pal joins the main list at once, so lookups find it before its introduction
		// arrives. A repeat for a known facet changes nothing but still re-exports.
		if (!containsPendingPair(receiveFacet)) {
			addPendingPal(receiveFacet, new PalResolverPair(pendingPal, sendTargetResolver));
			pals.add(pendingPal);
		}
		exportPals();
		return null;
	}
	
	public Pal getPalFromPetname(String nameNoRef) {
		ArrayList<Pal> pals = Eventual.near(this.pals);
		// getPetname returns a promise, so the plain name is wrapped to compare promise with
		// promise.
		Promise<String> name = Eventual.ref(nameNoRef);
		
		for (Pal next: pals) {
			if (next.getPetname().equals(name)) {
				return next;
			}
		}
		return null;
	}
	
	public Pal getPalFromReceiveFacet(Recipient receiveFacet) {
		ArrayList<Pal> pals = Eventual.near(this.pals);
		
		
		for (Pal next: pals) {
			if (next.getReceiveFacet().equals(receiveFacet)) {
				return next;
			}
		}
		return null;
	}
	
	public Pal getPalFromSendTarget(Recipient sendTarget) {
		ArrayList<Pal> pals = Eventual.near(this.pals);
		
		
		for (Pal next: pals) {
			if (next.getSendTarget().equals(sendTarget)) {
				return next;
			}
		}
		return null;
	}

	public Void introducePendingPal(Recipient recipient, Recipient sendTarget_) {
		Log.println("introduce pendingpal: found?");
		
		// Keys are stored as __.__(facet) in addPendingPal, so the lookup applies the same call
		// before comparing.
		Recipient recipient_ = __.__(recipient);
		if (containsPendingPair(recipient_)) {
			Log.println("yes, found");
			PalResolverPair pendingPal = getPendingPair(recipient_);
			// The stored resolver receives the send target and the entry is dropped, so a second
			// introduction for the same recipient logs not found.
			pendingPal.getTargetResolver().apply(sendTarget_);
			deletePendingPal(recipient_);
		} else {
			Log.println("not found");
		}
		
		return null;
	}

	public Promise<String> postHelp() {
		return Eventual.ref("PalsMgrX");
	}

	public ConstArray<ConstPal> getConstPals() {
		// Deleted pals are included here; only exportPals filters them out.
		ArrayList<Pal> pals = Eventual.near(this.pals);
		ConstPal [] baseArray = new ConstPal[pals.size()];
		for(int i = 0; i < pals.size(); i++) { 
			Pal next = pals.get(i);
			baseArray[i] = ConstPalX.make(next);
		}
		return ConstArray.array(baseArray);
	}

	public ConstArray<ConstPal> postConstPals() {
		return getConstPals();
	}

	public Promise<String> deletePal(Pal pal) {
		// Deleting only flags the pal. It stays in the list and undeletePal can restore it. Both
		// return an empty string.
		pal.setDeleted();
		exportPals();
		return Eventual.ref("");
	}

	public Promise<String> undeletePal(Pal pal) {
		pal.setUndeleted();
		exportPals();
		return Eventual.ref("");
	}
	
	/** Writes the petnames of all non-deleted pals to pals.lst, one per line */
	public void exportPals() {
		// The whole file is rewritten on each call. With no live pals it becomes empty.
		FileMarker palFile = FileMarkerX.make(new File("pals.lst"), false);
		String list = "";
		for (Pal pal : Eventual.near(pals)) {
			// A petname that fails to resolve is logged and skipped, so the other pals are still
			// written.
			try {
				
				if (!pal.isDeleted()) {
					list += pal.getPetname().call()+"\n";
				}
			} catch (Exception err) {
				Log.println("palsmgr: bad petname cast in exportpals "+err);
			}
		}
		palFile.setString(list);
	}

	
}
