package hp.scoopfs;

import java.io.File;

/**
 * Keeps received update files until they are applied, keyed by target path and sender.
 */
public interface UpdateBytesMgr {
    /**
     * Targeted at a local file from the given sender.
     */
    void storeUpdate(String targetPath, Pal sender, ReceivedUpdate updateUndetached);
    ReceivedUpdate grabUpdate(String targetPath, Pal sender);
    /**
     * Files can be moved so their targets have to be updated too.
     */
    void moveTarget(String oldTargetPath, String newTargetPath);

    File newFile();
}
