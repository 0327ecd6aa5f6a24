/*
 * Interface for the pal registry: introducing and adding pals, looking them up by receive facet,
 * send target or petname, deleting them, and listing or exporting constant views of them.
 */
package hp.scoopfs;

import org.cyberex.array.ConstArray;
import org.ref_send.promise.Promise;
import org.ref_send.promise.Resolver;

public interface PalsMgr {

	public Void introducePendingPal(
			Recipient recipient,
			Recipient sendTarget_);

	public Void addPendingPal(Pal newPal, Resolver<Recipient> okResolver);
	public Void addPal(Pal pet);
	public Pal getPalFromReceiveFacet(Recipient incoming);
	public Pal getPalFromSendTarget(Recipient incoming);
	public Promise<String> deletePal(Pal petToDelete);
	public Pal getPalFromPetname(String selectedPetName);
	public ConstArray<ConstPal> getConstPals();
	public ConstArray<ConstPal> postConstPals();
	public Promise<String> postHelp();
	public void exportPals();
}
