/*
 * Gets a file path from the user by starting a separate Java process on ui.jar and waiting for it
 * to exit. The last line it printed becomes the path. resolveChosenFile makes blockForChosenFile
 * an eventual call on this object, so the blocking wait runs in a later turn instead of inside the
 * caller. The resolver is applied even when the process fails, with an empty string in that case.
 */
package hp.scoopfs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Serializable;

import org.ref_send.promise.Eventual;
import org.ref_send.promise.Resolver;

public class UIModelX implements UIModel, Serializable {
    private static final long serialVersionUID = 1L;

    private final Eventual __;

    private UIModelX(Eventual eventual) {
        this.__ = eventual;
    }

    public static UIModel make(Eventual eventual) {
        return new UIModelX(eventual);
    }

    public void blockForChosenFile(int saveOrOpen,
                                   String title,
                                   final Resolver<String> res) {
        String dialogType = "saveAs";
        // A saveOrOpen of 4096 selects the open dialog; any other value selects saveAs.
        if (saveOrOpen == 4096) {
            dialogType = "open";
        } 
        Runtime runner = Runtime.getRuntime();
        String path = "";
        try {
            Process proc = runner.exec(new String[] {"java", "-jar", "ui.jar",
                                                     dialogType, title});
            // Waits for the child to exit before reading, so the whole output is available.
            proc.waitFor();
            BufferedReader pathReader =
                new BufferedReader(new InputStreamReader(proc.getInputStream()));
            // Keeps the last line that is ready. If the user cancels and nothing is printed, the
            // path stays "".
            while (pathReader.ready()) {
                path = pathReader.readLine();
            }
            pathReader.close();
            proc.getOutputStream().close();
            proc.getErrorStream().close();
        } catch (Exception err) {
            Log.println("getchosenfilefailed: "+err);
        }
        Log.println("user chosen path: "+path);
        // Always applied, with "" standing for no choice or a failure.
        res.apply(path);
    }

    public void resolveChosenFile(int saveOrOpen,
                                  String title,
                                  final Resolver<String> res) {
        UIModel model = __.__(this);
        model.blockForChosenFile(saveOrOpen, title, res);
    }
}
