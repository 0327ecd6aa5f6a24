/*
 * Starts an in-memory GreenMail SMTP server on a free port, points the JVM-wide mail.smtp.port
 * property at it and runs Tester.main. It then waits up to 30 seconds for one message and checks
 * its subject and first To address. After the server is stopped the property still names that
 * port, so the final send has nowhere to go, and the test passes only if that failure does not
 * throw.
 */
package hp.scoopfs.mailer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

/** J15: Tester sends through MailerX to the SMTP server that the settings name. */
class MailerTest {

    @Test
    void testerSendsItsMailThroughTheConfiguredServer() throws Exception {
        GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        smtp.start();
        try {
            System.setProperty("mail.smtp.port", "" + smtp.getSmtp().getPort());
            Tester.main(new String[0]);
            assertTrue(smtp.waitForIncomingEmail(30000, 1));
            MimeMessage mail = smtp.getReceivedMessages()[0];
            assertEquals("test javamail", mail.getSubject());
            assertEquals("tester@mailhost.example", mail.getRecipients(Message.RecipientType.TO)[0].toString());
        } finally {
            smtp.stop();
        }
        // With no server there, the failure is only logged.
        MailerX.make().send("tester@mailhost.example", "lost", "no server");
    }
}
