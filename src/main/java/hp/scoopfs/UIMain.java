package hp.scoopfs;

import javax.swing.JFileChooser;

public class UIMain {
    /**
     * Opens a save dialog when the first argument is saveAs, else an open dialog, and prints the
     * chosen absolute path alone. Nothing is printed if the user cancels.
     */
    public static void main(String[] args) {
        JFileChooser chooser = new JFileChooser();
        String path = "";
        int returnVal;
        if (args[0].equals("saveAs")) {
            returnVal = chooser.showSaveDialog(null);
        } else {
            returnVal = chooser.showOpenDialog(null);
        }
        if(returnVal == JFileChooser.APPROVE_OPTION) {
            System.out.println(chooser.getSelectedFile().getAbsolutePath());
        }
    }
}
