/*
 * A modal, undecorated Swing dialog that applies a pending update: it copies every file under the
 * relative update directory onto the same relative path beneath the working directory, then exits
 * the JVM. The constructor builds the UI, registers a shutdown hook and starts a background
 * thread; after a one-second pause, that thread runs update, which walks the tree through copy and
 * copyFile. Copied sources and the update subdirectories are marked for deletion at exit. Exiting
 * then also fires the hook, which launches run.exe from the working directory.
 */
package com.dorvitra.toolboxupdate.frame;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

public class UpdateDialog extends JDialog {

    /**
     * @param parent 父窗口
     */
    public UpdateDialog(java.awt.Frame parent) {
        super(parent, true);
        initComponents();

        // 添加JVM退出挂钩
        Runtime.getRuntime().addShutdownHook(new ShutDownThread());

        // Work runs off the event thread so the modal dialog can show and paint; System.exit at
        // the end is what fires the hook and the deleteOnExit marks.
        new Thread() {
            @Override
            public void run() {
                try {
                    sleep(1000);
                } catch (InterruptedException ex) {
                    Logger.getLogger(UpdateDialog.class.getName()).log(Level.SEVERE, null, ex);
                }

                update();
                System.exit(0);
            }
        }.start();

        com.bygf.swing.dialog.DialogUtils.CenterDialog(this);
    }

    // 将update下的所有目录结构移动
    private void copy(File path) {
        // listFiles returns null when the path is missing or is not a directory, so an absent
        // update folder copies nothing and the thread goes straight to exit.
        File[] files = path.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // The directory is only marked here, before its contents, so that the JVM, which
                // deletes in the reverse order of marking, removes it after them at exit.
                file.deleteOnExit();
                copy(file);
            } else {
                // 去掉路径中的 update\ 前缀，得到目标位置
                File desFile = new File(file.getPath().substring(("update" + File.separator).length()));

                // 先要存在父文件夹的情况，会抛出异常的。
                if (desFile.exists()) {
                    desFile.delete();
                }

                try {
                    // getAbsoluteFile is needed because a bare name such as a.txt has a null
                    // relative parent; the absolute form yields the working directory, so mkdirs
                    // can create any missing folders.
                    File parentPath = desFile.getAbsoluteFile().getParentFile();
                    parentPath.mkdirs();
                    desFile.createNewFile();
                } catch (IOException ex) {
                    Logger.getLogger(UpdateDialog.class.getName()).log(Level.SEVERE, null, ex);
                }

                // Shows the name of the file being written, for example a.jar, next to the label
                // reading "正在更新：".
                fileNameLabel.setText(desFile.getName());
                // The source is removed at exit only once it was copied; otherwise it stays in update.
                if (copyFile(file, desFile)) {
                    file.deleteOnExit();
                }
            }
        }
    }

    /**
     * Returns true only when both streams open and transferTo does not throw; the
     * try-with-resources closes both streams either way.
     */
    private boolean copyFile(File srcFile, File desFile) {
        try (FileInputStream fis = new FileInputStream(srcFile);
                FileOutputStream fos = new FileOutputStream(desFile)) {
            FileChannel in = fis.getChannel();
            FileChannel out = fos.getChannel();
            // A failure while copying is logged and returns false, and the loop moves on to the next file.
            in.transferTo(0, in.size(), out);
            return true;
        } catch (Exception ex) {
            Logger.getLogger(UpdateDialog.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
    }

    private void update() {
        // Relative, so it resolves against the JVM's working directory, the same base that the
        // stripped destination paths use.
        File rootPath = new File("update" + File.separator);
        copy(rootPath);
    }

    /**
     * 初始化组件
     */
    private void initComponents() {
        parentPanel = new JPanel();
        titleLabel = new JLabel();
        dragLabel = new JLabel();
        fileNameLabel = new JLabel();
        jLabel1 = new JLabel();
        jScrollPane1 = new JScrollPane();
        jTextArea1 = new JTextArea();

        // The window can then only close through formWindowClosing, which asks for confirmation
        // first.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("版本更新");
        setAlwaysOnTop(true);
        setIconImage(null);
        // With no native title bar, dragLabel serves as the title strip and the move handle.
        setUndecorated(true);
        setResizable(false);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        parentPanel.setBackground(new Color(255, 255, 255));
        parentPanel.setBorder(BorderFactory.createLineBorder(new Color(204, 204, 204)));
        // A null layout means every child needs the explicit setBounds calls below.
        parentPanel.setLayout(null);

        titleLabel.setFont(new Font("微软雅黑", Font.BOLD, 12)); // NOI18N
        titleLabel.setForeground(new Color(235, 235, 235));
        titleLabel.setText("晨光商家助手自动升级");
        // titleLabel is added before dragLabel, and Swing paints components added earlier on top,
        // so the title text stays visible over the blue strip.
        parentPanel.add(titleLabel);
        titleLabel.setBounds(10, 5, 170, 17);

        dragLabel.setBackground(new Color(69, 111, 187));
        dragLabel.setOpaque(true);
        dragLabel.addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseDragged(MouseEvent evt) {
                dragLabelMouseDragged(evt);
            }
        });
        dragLabel.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent evt) {
                dragLabelMousePressed(evt);
            }
        });
        parentPanel.add(dragLabel);
        dragLabel.setBounds(1, 1, 398, 25);

        fileNameLabel.setText(" ");
        parentPanel.add(fileNameLabel);
        fileNameLabel.setBounds(80, 40, 310, 15);

        jLabel1.setText("正在更新：");
        parentPanel.add(jLabel1);
        jLabel1.setBounds(10, 40, 70, 15);

        jScrollPane1.setBorder(null);

        jTextArea1.setColumns(20);
        jTextArea1.setFont(new Font("微软雅黑", Font.PLAIN, 18)); // NOI18N
        jTextArea1.setLineWrap(true);
        jTextArea1.setRows(2);
        jTextArea1.setText("更新过程中请不要关闭程序，否者将造成不可恢复的错误！");
        jTextArea1.setBorder(null);
        jScrollPane1.setViewportView(jTextArea1);

        parentPanel.add(jScrollPane1);
        jScrollPane1.setBounds(10, 70, 380, 70);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(parentPanel, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE));
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(parentPanel, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE));

        pack();
    }

    private void formWindowClosing(WindowEvent evt) {
        // If the confirmation is declined, the dialog stays open and the update thread keeps
        // running.
        if (!com.bygf.swing.dialog.DialogUtils.ShowConfirm(this, "尚未更新完成，此时退出可能造成不可逆的错误！")) {
            return;
        }
        System.exit(0);
    }

    // 用于窗体的拖动
    int dragX, dragY;

    /**
     * Event coordinates are relative to the label, which moves with the dialog. Example: pressed
     * at (50,10) and dragged to (60,12), the window shifts by (10,2).
     */
    private void dragLabelMouseDragged(MouseEvent evt) {
        int xCha = evt.getX() - dragX;
        int yCha = evt.getY() - dragY;
        setLocation(getX() + xCha, getY() + yCha);
    }

    private void dragLabelMousePressed(MouseEvent evt) {
        // Remembers the grab point inside the label, so the window moves by offsets from it
        // instead of jumping to the cursor.
        dragX = evt.getX();
        dragY = evt.getY();
    }

    public static void main(String args[]) {
        try {
            // Picks the look and feel named Windows when one is installed; if none matches, or
            // setting it throws, the default stays.
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Windows".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                // A fresh, never-shown JFrame serves only as the owner of the modal dialog.
                UpdateDialog dialog = new UpdateDialog(new JFrame());
                dialog.setVisible(true);
            }
        });
    }

    /**
     * 关闭窗体后会运行的线程
     */
    class ShutDownThread extends Thread {

        /**
         * Runs as a JVM shutdown hook, so it fires on both System.exit paths, after the copy or
         * after a confirmed close; an exec failure is only printed.
         */
        public void run() {
            try {
                // 运行run.exe，此时根目录下具有正确的版本
                Runtime.getRuntime().exec(new String[]{System.getProperty("user.dir") + File.separator + "run.exe"});
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
    /**
     * These fields are assigned in initComponents, so they are only usable after the constructor's
     * first call.
     */
    private JLabel dragLabel;
    private JLabel fileNameLabel;
    private JLabel jLabel1;
    private JScrollPane jScrollPane1;
    private JTextArea jTextArea1;
    private JPanel parentPanel;
    private JLabel titleLabel;
}
