package hp.scoopfs;

public interface ConstPal {
    final Pal pal = null;
    final String petname = "";
    final String nickname = "";
    final String misc = "";
    final boolean autoSend = false;
    final boolean autoRecv = false;
    final boolean isDeleted = false;
}
