/*
 * Callback told which acceptor accepted which Attachment.
 */
package hp.scoopfs;

public interface AttachmentAcceptorListener {
    void attachmentAccepted(AttachmentAcceptor attachmentAcceptor, Attachment attachment);
}
