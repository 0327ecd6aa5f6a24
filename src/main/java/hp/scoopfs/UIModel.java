/*
 * Asks the user to pick a file path, delivering the chosen path through the given resolver.
 */
package hp.scoopfs;

import org.ref_send.promise.Resolver;

public interface UIModel {
    public void resolveChosenFile(int saveOrOpen, String title, Resolver<String>res);
    public void blockForChosenFile(int saveOrOpen, String title, Resolver<String>res);
}
