// Stand-in for the outside library com.bygf.swing.dialog (no registry serves it): only the members UpdateDialog calls.
package com.bygf.swing.dialog;

import java.awt.Component;
import java.awt.Window;

import javax.swing.JOptionPane;

public class DialogUtils {

    /** Places the window in the middle of the screen. */
    public static void CenterDialog(Window window) {
        window.setLocationRelativeTo(null);
    }

    /** Asks the question with yes and no; true only for yes. */
    public static boolean ShowConfirm(Component parent, String message) {
        return JOptionPane.showConfirmDialog(parent, message, null, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
    }
}
