/*
 * Stores one pal's names, facets and switches, and reports most values as already-resolved
 * promises. It keeps a promise to its mailbox, so changing the petname re-exports the pal list.
 * Switching auto-send or auto-receive on asks the mailbox to flush that pal's sends or receives.
 */
package hp.scoopfs;

import java.io.Serializable;

import org.ref_send.promise.Eventual;
import org.ref_send.promise.Promise;

public class PalX implements Pal, Serializable {
	private static final long serialVersionUID = 1L;
	private Promise<String> nickname;
	private String petname = "no petname yet assigned";
	private String misc =	"";
	private Recipient receiveFacet;
	private Recipient sendTarget_;
	private boolean autoSend = true;
	private boolean autoRecv = true;
	private boolean isDeleted = false;
	private Promise<Mailbox> mailboxCommuter;

	private PalX(
			Promise<String> xnickname, 
			Recipient xreceivefacet, 
			Recipient xsendtarget,
			Mailbox xmailbox,
			Eventual e){ // private so only make can create it
		nickname  = xnickname;
		receiveFacet =  xreceivefacet;
		// The send target is kept as an eventual reference, so calls on it are queued rather than
		// made inline.
		sendTarget_ = e.__(xsendtarget);
		mailboxCommuter = Eventual.ref(xmailbox);
	}

	public static Pal make(
			Promise<String> xnickname, 
			Recipient xreceivefacet, 
			Recipient xsendtarget,
			Mailbox xmailbox,
			Eventual e){
		return new PalX(xnickname, xreceivefacet, xsendtarget, xmailbox, e);
	}

	public Promise<Boolean> getAutoSend() {
		return Eventual.ref(autoSend);
	}

	public Promise<Boolean> getAutoRecv() {
		return Eventual.ref(autoRecv);
	}

	public Promise<String> getMisc() {
		return Eventual.ref(misc);
	}


	public Promise<String> getNickname(){
		try {
			// The nickname promise is read with call(); until it resolves, or if it was rejected,
			// a fixed notice string is returned.
			return Eventual.ref(nickname.call());
		} catch (Exception e) {
			return Eventual.ref("Nickname not yet acquired");
		}
	}

	public Promise<String> getPetname() {
		return Eventual.ref(petname);
	}

	public Recipient getReceiveFacet() {
		return receiveFacet;
	}

	public Recipient getSendTarget() {
		return sendTarget_;
	}

	public Promise<String> postHelp(){
		return Main.help(this);
	}

	public void setPetname(String newName){
		petname = newName;
		Eventual.near(mailboxCommuter).getPalsMgr().exportPals();
	}

	public void setMisc(String xmisc) {
		misc = xmisc;
	}


	public boolean isDeleted(){
		return isDeleted;
	}

	public void setDeleted(){
		isDeleted = true;
	}

	public void setUndeleted(){
		isDeleted = false;
	}

	public void setAutoRecv(boolean xvalue) {
		autoRecv = xvalue;
		// Only switching on triggers a flush; switching off changes the flag alone.
		if (xvalue) {
			Eventual.near(mailboxCommuter).flushRecvs(this);
		}
	}

	public void setAutoSend(boolean xvalue) {
		autoSend = xvalue;
		if (xvalue) {
			Eventual.near(mailboxCommuter).flushSends(this);
		}
	}


}
