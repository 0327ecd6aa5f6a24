/*
 * Sends one fixed test email through MailerX when run from the command line.
 */
package hp.scoopfs.mailer;

public class Tester {

	public static void main(String[] args) {
		Mailer mailer = MailerX.make();
		mailer.send("tester@mailhost.example", "test javamail", "this is only a test");
	}

}
