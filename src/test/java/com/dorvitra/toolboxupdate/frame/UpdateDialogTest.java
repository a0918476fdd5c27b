package com.dorvitra.toolboxupdate.frame;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the program as its users do: in its own JVM, in an application folder holding the run.exe stand-in. */
public class UpdateDialogTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by start and killed in stop, so a child that hangs does not outlive its test.
     */
    private Process process;

    @After
    public void stop() {
        if (process != null) {
            process.destroyForcibly();
        }
    }

    /** The application folder with the run.exe stand-in and the given files: path, contents, path, contents... */
    private Path folder(String... files) throws Exception {
        Path folder = tmp.getRoot().toPath();
        // COPY_ATTRIBUTES also copies the file's permissions, so the copy stays as runnable as the
        // source.
        Files.copy(Paths.get("stubs/run.exe"), folder.resolve("run.exe"), StandardCopyOption.COPY_ATTRIBUTES);
        // The arguments come in pairs: folder("a.txt", "old a") writes "old a" into a.txt. An odd
        // count fails at files[i + 1].
        for (int i = 0; i < files.length; i += 2) {
            // For a top-level file, the parent is the folder itself, and createDirectories accepts
            // a folder that already exists.
            Files.createDirectories(folder.resolve(files[i]).getParent());
            Files.writeString(folder.resolve(files[i]), files[i + 1]);
        }
        return folder;
    }

    /** A named pipe in update/: the update waits on it until the pipe is opened for writing. */
    private File pipe(Path folder) throws Exception {
        File pipe = folder.resolve("update/pipe").toFile();
        pipe.getParentFile().mkdirs();
        // Needs the mkfifo command. Any nonzero exit fails the test here.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        return pipe;
    }

    private BufferedReader start(Path folder, Class<?> main, String... args) throws Exception {
        // The child uses the same Java installation as the test. Both class folders are made
        // absolute here, because the child's working directory is the temporary folder.
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                new File("target/classes").getAbsolutePath() + File.pathSeparator + new File("target/test-classes").getAbsolutePath(), main.getName()));
        command.addAll(List.of(args));
        // The child's stderr goes to the test's own output. Its stdout is piped to the returned
        // reader.
        process = new ProcessBuilder(command).directory(folder.toFile()).redirectError(Redirect.INHERIT).start();
        return new BufferedReader(new InputStreamReader(process.getInputStream(), UTF_8));
    }

    private void assertEndsByItselfAndStartsRunExe(Path folder) throws Exception {
        assertTrue("the program did not end by itself", process.waitFor(30, SECONDS));
        assertEquals(0, process.exitValue());
        Path log = folder.resolve("run.log");
        // Polls for up to 100 × 100 ms = 10 s, because run.exe may write its log after the program
        // itself has ended.
        for (int i = 0; i < 100 && !Files.exists(log); i++) {
            Thread.sleep(100);
        }
        assertTrue("run.exe was not started", Files.exists(log));
    }

    @Test(timeout = 60000)
    public void startShowsTheCentredDialogThenEndsAndStartsRunExe() throws Exception {
        Path folder = folder();
        BufferedReader output = start(folder, DialogDriver.class);
        assertEndsByItselfAndStartsRunExe(folder);
        // The line can be read after the exit because it stays in the pipe until it is read.
        assertEquals("shown 400x150 centred", output.readLine());
    }

    @Test(timeout = 60000)
    public void updateMovesEveryFileIntoTheFolderAndEmptiesUpdate() throws Exception {
        // Covers a file that replaces an old one, a nested folder, and an autoupdate folder. All
        // must leave update empty.
        Path folder = folder("a.txt", "old a", "update/a.txt", "new a", "update/sub/b.txt", "new b", "update/autoupdate/c.txt", "new c");
        start(folder, UpdateDialog.class);
        assertEndsByItselfAndStartsRunExe(folder);
        assertEquals("new a", Files.readString(folder.resolve("a.txt")));
        assertEquals("new b", Files.readString(folder.resolve("sub/b.txt")));
        assertEquals("new c", Files.readString(folder.resolve("autoupdate/c.txt")));
        assertArrayEquals(new String[0], folder.resolve("update").toFile().list());
    }

    @Test(timeout = 60000)
    public void aFileThatCannotBeCopiedStaysInUpdate() throws Exception {
        // Here "sub" is a file in the folder, so update/sub/b.txt has no folder to go into. The
        // program must still end normally.
        Path folder = folder("sub", "a file where the update has a folder", "update/sub/b.txt", "new b");
        start(folder, UpdateDialog.class);
        assertEndsByItselfAndStartsRunExe(folder);
        assertEquals("new b", Files.readString(folder.resolve("update/sub/b.txt")));
    }

    @Test(timeout = 60000)
    public void draggingTheBlueBarMovesTheWindowByTheSameDistance() throws Exception {
        Path folder = folder();
        // Nobody ever writes to the pipe, so the update stays open while the drag is tried. stop
        // then kills the child.
        pipe(folder);
        BufferedReader output = start(folder, DialogDriver.class, "drag");
        assertEquals("shown 400x150 centred", output.readLine());
        assertEquals("moved 10,2", output.readLine());
    }

    @Test(timeout = 60000)
    public void answeringNoToTheCloseQuestionKeepsTheUpdateRunning() throws Exception {
        Path folder = folder();
        File pipe = pipe(folder);
        BufferedReader output = start(folder, DialogDriver.class, "no");
        assertEquals("shown 400x150 centred", output.readLine());
        assertEquals("answered no", output.readLine());
        // Still running after 2 s is taken to mean that No kept the update going.
        assertFalse("the program ended on No", process.waitFor(2, SECONDS));
        // Opening the pipe for writing and closing it releases the waiting update, which then has
        // to end as usual.
        new FileOutputStream(pipe).close();
        assertEndsByItselfAndStartsRunExe(folder);
    }
}
