/*
 * Logs each arriving message with the sender's petname and subject, noting whether attachment ids
 * are present. postHelp is delegated to Main.help.
 */
package hp.scoopfs;

import java.io.Serializable;

import org.ref_send.promise.Promise;

class SimpleMessageListenerX implements MailListener, Serializable {
    private static final long serialVersionUID = 1L;

    private Pal pal;

    private SimpleMessageListenerX(Pal pal) {
        this.pal = pal;
    }

    public static MailListener make(Pal pal) {
        return new SimpleMessageListenerX(pal);
    }

    public Void messageArrived(ReceivedMessage message) {
        ReceivedMail mail = message.getReceivedMail();
        Log.println("got message from " + pal.getPetname()+
                    ": " + mail.getSubject());
        // A null id list means no attachments; an empty list still logs "has attachment".
        if (mail.getAttachmentIds() != null) {
            Log.println("has attachment");
        }
        return null;
    }

    public Promise<String> postHelp() {
        return Main.help(this);
    }
}
