/*
 * FireWindow that accepts an attachment by size, id and updater, returning a ReturnableRec of
 * FileAcceptor.
 */
package hp.scoopfs;

import hp.fred.FireWindow;

public interface AttachmentAcceptor extends FireWindow {
    ReturnableRec<FileAcceptor> accept(long size, String id, FileUpdaterFacet updater);
}
