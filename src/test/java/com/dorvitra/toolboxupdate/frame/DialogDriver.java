/*
 * Runs the application's main in this same JVM, waits until its UpdateDialog is showing, and
 * prints the dialog's size and whether it sits in the middle of the screen. The first argument can
 * then pick one scripted action, and its result is printed as a second line. Events go onto the
 * system event queue from this main thread, and the driver reads the window only after the event
 * thread has handled them. The printed lines are what UpdateDialogTest reads from the child's
 * output.
 */
package com.dorvitra.toolboxupdate.frame;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.function.Predicate;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Starts the program through UpdateDialog.main, then acts on its dialog as a user would and prints
 * what it saw: "drag" drags the blue bar by (10,2), "no" asks to close and answers No.
 */
public class DialogDriver {

    public static void main(String[] args) throws Exception {
        // MouseEvent's class setup takes the AWT lock; done later, it can deadlock with the toolkit
        // thread, which holds that lock while it waits for the same setup on the first mouse crossing.
        Class.forName(MouseEvent.class.getName());
        UpdateDialog.main(args);
        // The wait polls without end, so a dialog that never appears is bounded only by the
        // caller's timeout.
        Window dialog = await(w -> w instanceof UpdateDialog);
        Rectangle b = dialog.getBounds();
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // Integer division matches exact centring: on a 1920x1080 screen a 400x150 dialog must sit
        // at (760,465), and any other spot prints " at " with the location.
        boolean centred = b.x == (screen.width - b.width) / 2 && b.y == (screen.height - b.height) / 2;
        System.out.println("shown " + b.width + "x" + b.height + (centred ? " centred" : " at " + b.getLocation()));
        String job = args.length == 0 ? "" : args[0];
        if (job.equals("drag")) {
            // The press at (300,10) and the drag to (310,12) are 10 across and 2 down apart, so a
            // window that follows the pointer prints "moved 10,2".
            post(new MouseEvent(dialog, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 300, 10, 1, false, MouseEvent.BUTTON1));
            post(new MouseEvent(dialog, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, 310, 12, 1, false, MouseEvent.BUTTON1));
            // The empty task runs only after the two mouse events queued before it, so getX and
            // getY below see the move.
            EventQueue.invokeAndWait(() -> { });
            System.out.println("moved " + (dialog.getX() - b.x) + "," + (dialog.getY() - b.y));
        } else if (job.equals("no")) {
            post(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
            // The question is the showing JDialog whose content pane holds a JOptionPane first,
            // which is how JOptionPane's own dialogs are built.
            Window question = await(w -> w instanceof JDialog && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane);
            JOptionPane pane = (JOptionPane) ((JDialog) question).getContentPane().getComponent(0);
            // Setting the value on the event thread closes the option pane's dialog and makes its
            // show call return NO_OPTION.
            EventQueue.invokeAndWait(() -> pane.setValue(JOptionPane.NO_OPTION));
            System.out.println("answered no");
        }
    }

    private static void post(AWTEvent event) {
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(event);
    }

    private static Window await(Predicate<Window> wanted) throws InterruptedException {
        while (true) {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && wanted.test(w)) {
                    return w;
                }
            }
            Thread.sleep(20);
        }
    }
}
