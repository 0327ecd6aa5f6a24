/*
 * Desktop share tool run with a server URL and a file path. It shows an AWT window listing pal
 * names from pals.lst under a note box. On Share, it posts a JSON array of pal, path, title and
 * note to the server, then exits. startSend must run first, because it sets the urlPath and
 * filePath that send uses; send is reached only from the Act button listener. Closing the window
 * also ends the process.
 */
package hp.scoopfs.sender;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Frame;
import java.awt.List;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class SendScoop {
	String urlPath;
	String filePath;

	public static void main(String[] args) {
		SendScoop sendScoop = new SendScoop();
		// Expects two arguments, the URL and then the file path; with fewer, it throws
		// ArrayIndexOutOfBoundsException.
		sendScoop.startSend(args[0], args[1]);
	}

	
	/**
	 * Wraps text as a JSON string literal; a null input becomes the text null, since
	 * String.valueOf gives that.
	 */
	private String enquote(String txt) {
		// escape characters that would break the JSON string literal
		String escaped = String.valueOf(txt).replace("\\", "\\\\").replace("\"", "\\\"")
				.replace("\n", "\\n").replace("\r", "\\r");
		return "\"" + escaped + "\"";
	}
	
	public void startSend(String urlString, String path) {
		// Turns the fragment marker into the s query parameter and appends p=quickSend; for
		// example, base#abc becomes base?s=abc&p=quickSend.
		urlPath = urlString.replace("#", "?s=") + "&p=quickSend";
		filePath = path.replace('\\', '/');
		System.out.println("sendscoop url: " + urlPath);
		byte[] buffer;
		Frame win = new Frame("SCoopFS: share " + new File(path).getName());
		win.addWindowListener(new Closer());
		win.setBounds(200, 240, 350, 300);
		List palsBox = new List();
		// read pals from file
		try {
			File data = new File("pals.lst");
			String pals;
			buffer = null;
			// When pals.lst is absent, buffer stays null, so the String constructor below throws
			// and the catch reports the failure without showing the window.
			if (data.exists()) {
				FileInputStream stream = new FileInputStream(data);
				int size = stream.available();
				buffer = new byte[size];
				stream.read(buffer);
				stream.close();
			}
			pals = new String(buffer);
			// Newlines and plus signs both separate pal names; for a+b followed by a newline and
			// c, the list gets a, b and c.
			String[] palArray = pals.replace('\n', '+').split("[+]");
			for (String each : palArray) {
				palsBox.add(each);
			}
			TextArea reason = new TextArea("Quick explanation");
			reason.setRows(4);
			Button sendButton = new Button("Share");
			sendButton.addActionListener(new Act(win, reason, palsBox));
			win.setLayout(new BorderLayout());
			win.add(palsBox, BorderLayout.CENTER);
			win.add(reason, BorderLayout.NORTH);
			win.add(sendButton, BorderLayout.SOUTH);
			win.setVisible(true);
		} catch (Exception err) {
			System.out.println("sendscoop startsend pals.lst failed: " + err);
			return;
		}
	}

	public void send(String pal, String reason) {
		try {
			URL postTarget = new URL(urlPath);
			URLConnection urlConn = postTarget.openConnection();
			urlConn.setDoInput(true);
			urlConn.setDoOutput(true);
			urlConn.setUseCaches(false);
			// the request body is a JSON array
			urlConn.setRequestProperty("Content-Type", "application/jsonrequest");
			// writeBytes keeps only the low byte of each char of the body.
			DataOutputStream printout = new DataOutputStream(urlConn.getOutputStream());
			String content = "[" + enquote(pal) + "," + enquote(filePath) + "," + enquote("Sharing " + filePath) + ","
					+ enquote(reason) + "]";
			System.out.println("sendscoop sneds: " + content);
			printout.writeBytes(content);
			printout.flush();
			printout.close();
			// getInputStream sends the request and waits for the response, and one byte of it is
			// read before the process exits.
			InputStream in = urlConn.getInputStream();
			in.read();

		} catch (IOException prob) {
			System.out.println("io exception" + prob);
		}
		// Exits whether or not the post succeeded.
		System.exit(0);
	}

	class Closer implements WindowListener {
		public void windowActivated(WindowEvent event) {
		}

		public void windowClosed(WindowEvent event) {
			System.exit(0);
		}

		public void windowClosing(WindowEvent event) {
			System.exit(0);
		}

		public void windowDeactivated(WindowEvent event) {
		}

		public void windowDeiconified(WindowEvent event) {
		}

		public void windowIconified(WindowEvent event) {
		}

		public void windowOpened(WindowEvent event) {
		}
	}

	class Act implements ActionListener {
		Frame win;
		TextArea reasonBox;
		List palsBox;

		Act(Frame win, TextArea reasonBox, List palsBox) {
			this.win = win;
			this.reasonBox = reasonBox;
			this.palsBox = palsBox;
			win.setVisible(true);
		}

		public void actionPerformed(ActionEvent e) {
			String reason = reasonBox.getText();
			String pal = palsBox.getSelectedItem();
			// Without a selected pal, nothing is sent and the note box is overwritten with a
			// prompt.
			if (pal != null)
				SendScoop.this.send(pal, reason);
			else
				reasonBox.setText("You must select a pal");
		}
	}

}
