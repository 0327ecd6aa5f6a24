/*
 * Spawns separate vats for the UI model, the file sender, mailboxes and the register, and returns
 * each vat's top object. The constructor creates one UI model and one file sender per Main.
 * makeMailbox also gives each new mailbox its nickname and a fresh mailer.
 */
package hp.scoopfs;

import hp.fred.FredRegister;
import hp.fred.FredRegisterX;
import hp.scoopfs.mailer.MailerX;

import java.io.Serializable;

import org.ref_send.promise.Eventual;
import org.ref_send.promise.Promise;
import org.ref_send.promise.Vat;

public class Main implements Serializable {
	private static final long serialVersionUID = 1L;
	private static int uicount = 0;

	private UIModel ui_ = null;
	private FileSender fileSender_ = null;

	/**
	 * Shared help text: the object's class name plus a newline, as a resolved promise; PalX uses
	 * it too.
	 */
	public static Promise<String> help(Object o){
		return Eventual.ref(o.getClass().toString()+"\n");
	}

	private Main(Eventual xe){  
		super();
		__ = xe;
		if (ui_ == null){
			ui_ = makeUIModel(xe);
		}
		if (fileSender_ == null){
			fileSender_  = makeFileSenderModel(xe);
		}
	}


	private int mboxCount = 0;
	private Eventual __ = null;

	public static Promise<Main> make(Eventual e){
		return Eventual.ref(new Main(e));
	}

	public Promise<String> postHelp(){
		Log.println("main: posthelp requested");
		return help(this);
	}

	public static UIModel makeUIModel(Eventual xe){
		// uicount is static, so it counts UI models made by every Main in this JVM, not only by
		// this instance.
		uicount++;
		Vat<UIModel> uiVat = xe.spawn(null, UIModelX.class);
		return uiVat.top;
	}

	public static FileSender makeFileSenderModel(Eventual xe){
		Vat<FileSender> senderVat = xe.spawn(null, FileSenderX.class);
		return senderVat.top;
	}


	public Mailbox makeMailbox(String xnickname){
		mboxCount++;
		MailboxX.class.getName();
		Mailbox result = null;
		Vat<Mailbox> mboxVat = __.spawn(null, MailboxX.class);
		result = mboxVat.top;
		Log.println("made box");
		result.setNickname(xnickname);
		result.setMailNotifier(MailerX.make());
		return result;
	}



	public FredRegister makeFred() {
		System.out.println("making fred");
		Vat<FredRegister> fredvat = __.spawn(null, FredRegisterX.class);
		return fredvat.top;
	}

}
