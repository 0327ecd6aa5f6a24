/*
 * Copies a Pal's current values into final fields at construction by calling each getter
 * synchronously, so the record stays fixed even if the pal changes later.
 */
package hp.scoopfs;

import java.io.Serializable;

import org.ref_send.Record;
import org.ref_send.deserializer;
import org.ref_send.name;

public class ConstPalX implements ConstPal, Record, Serializable {
    private static final long serialVersionUID = 1L;
    public final String petname;
    public final String nickname;
    public final Pal pal;
    public final String misc;
    public final boolean autoSend;
    public final boolean autoRecv;
    public final boolean isDeleted;

    @deserializer
    ConstPalX(@name("pal") Pal pal) {
        String tmpPetname = "";
        String tmpNickname = "";
        String tmpMisc = "";
        boolean tmpAutoSend = false;
        boolean tmpAutoRecv = false;
        boolean tmpDeleted = false;
        try {
            tmpPetname = pal.getPetname().call();
            tmpNickname = pal.getNickname().call();
            tmpMisc = pal.getMisc().call();
            tmpAutoSend = pal.getAutoSend().call();
            tmpAutoRecv = pal.getAutoRecv().call();
            tmpDeleted = pal.isDeleted();
        } catch (Exception err) {
            err.printStackTrace();
            return;
        } finally {
            petname = tmpPetname;
            nickname = tmpNickname;
            misc = tmpMisc;
            this.pal = pal;
            autoSend = tmpAutoSend;
            autoRecv = tmpAutoRecv;
            isDeleted = tmpDeleted;
        }
    }

    public static ConstPal make(Pal pal) {
        return new ConstPalX(pal);
    }
}
