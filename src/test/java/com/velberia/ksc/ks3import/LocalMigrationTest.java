/*
 * Each test builds a task folder through TaskRun, writes source files and runs the migration
 * program as a separate process with one operation: start, stat, an export, clean or stop. It then
 * checks what the process printed and which objects it left under ks3/dstbucket. Output is read
 * from the out-<operation>.txt file, so tests that kill or stop a running task poll that file
 * while the process is still alive. OptionsTest reuses the helpers bytes and assertSameBytes.
 */
package com.velberia.ksc.ks3import;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/** start, stat, exports, clean and stop on a local folder, run as a user runs them. */
public class LocalMigrationTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Random is seeded with the length, so the same n always yields the same content. A call with
     * another length gives a file of another size, which lets a test rewrite a source file with
     * changed data.
     */
    static byte[] bytes(int n) {
        byte[] b = new byte[n];
        new Random(n).nextBytes(b);
        return b;
    }

    static void assertSameBytes(File expected, File actual) throws Exception {
        assertTrue(actual + " missing", actual.isFile());
        // Reads both files whole into memory and compares them; the files compared in these tests
        // reach about 30 MB.
        assertArrayEquals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath()));
    }

    @Test
    public void startMigratesTheFolderAndASecondStartSkipsIt() throws Exception {
        TaskRun run = TaskRun.local(tmp.getRoot(), "backup/");
        File one = run.file("one.txt", "hello".getBytes());
        File two = run.file("a/b/two.bin", bytes(300000));
        // 6 MiB plus 5 bytes is 6291461 bytes. That is above the singleFileSize of 5242880 that
        // TaskRun sets, so the file goes up in parts of 5242880: one full part and a second part
        // of 1048581 bytes.
        File big = run.file("a/big.bin", bytes(6 * 1024 * 1024 + 5));

        String out = run.run("start");
        assertTrue(out, out.contains("task exited..."));
        assertTrue(out, out.contains("KEY = backup/a/b/two.bin upload ok"));
        assertSameBytes(one, run.dst("backup/one.txt"));
        assertSameBytes(two, run.dst("backup/a/b/two.bin"));
        assertSameBytes(big, run.dst("backup/a/big.bin"));
        // above singleFileSize: two parts of partSize
        assertTrue(out, out.contains("【PARTS_OK】:backup/a/big.bin partSeq:2"));

        // The second start finds every key already recorded in the task's local database and skips
        // it, so no "upload ok" line may appear.
        out = run.run("start");
        assertTrue(out, out.contains("KEY = backup/a/big.bin 【local.db  exists uploaded】"));
        assertFalse(out, out.contains("upload ok"));
    }

    @Test
    public void aFileChangedAfterItsMigrationIsUploadedAgain() throws Exception {
        TaskRun run = TaskRun.local(tmp.getRoot(), "");
        run.file("a.txt", bytes(10));
        run.run("start");
        // The rewrite changes the size from 10 to 20 bytes, and the second start must notice this
        // and overwrite the migrated object.
        File a = run.file("a.txt", bytes(20));
        run.run("start");
        assertSameBytes(a, run.dst("a.txt"));
    }

    @Test
    public void aKilledMultipartUploadGoesOnWithItsUploadedParts() throws Exception {
        TaskRun run = TaskRun.local(tmp.getRoot(), "");
        // 30,000,000 bytes in parts of 5242880 makes five full parts (26214400 bytes) and a sixth
        // part of 3785600 bytes.
        File big = run.file("big.bin", bytes(30 * 1000 * 1000));
        // Throttling keeps the upload slow enough that it can be killed partway through.
        run.set("maxNetThroughput", "1024");
        Process task = run.start("start");
        // six parts, three at a time: killed once the first three are stored
        long until = System.currentTimeMillis() + 120000;
        // Splitting on the marker gives one more piece than there are markers while text follows
        // the last one. The loop therefore waits for three stored parts or for two minutes,
        // whichever comes first.
        while (run.output("start").split("【PARTS_OK】").length < 4 && System.currentTimeMillis() < until) {
            Thread.sleep(100);
        }
        // destroyForcibly ends the process without letting it record anything more, as a crash
        // would.
        task.destroyForcibly().waitFor();
        // set appends to the existing task.conf, where the later line wins, so the resumed run is
        // unthrottled.
        String out = run.set("maxNetThroughput", "0").run("start");
        // The second run stores exactly three parts, so the three parts kept from the killed run
        // are not sent again.
        assertEquals(out, 4, out.split("【PARTS_OK】").length);
        assertSameBytes(big, run.dst("big.bin"));
    }

    @Test
    public void aMultipartUploadCompletedBeforeTheKillIsOk() throws Exception {
        TaskRun run = TaskRun.local(tmp.getRoot(), "");
        // 12,000,000 bytes makes three parts: two of 5242880 bytes and one of 1514240 bytes.
        File big = run.file("big.bin", bytes(12 * 1000 * 1000));
        run.set("maxNetThroughput", "1024").set("skipDstExistFile", "2");
        Process task = run.start("start");
        long until = System.currentTimeMillis() + 120000;
        // Waits only for the first stored part, so the kill comes while the multipart upload is
        // still open.
        while (!run.output("start").contains("【PARTS_OK】") && System.currentTimeMillis() < until) {
            Thread.sleep(100);
        }
        task.destroyForcibly().waitFor();
        // An open multipart upload is kept under ks3/.uploads.
        assertTrue(run.output("start"), new File(run.ks3, ".uploads").isDirectory());
        // the upload was completed (its id is gone from the store) before the task could note it
        Files.copy(big.toPath(), run.dst("big.bin").toPath());
        // The paths are sorted in reverse, so each directory's entries are deleted before the
        // directory itself; File.delete does not remove a non-empty directory.
        Files.walk(new File(run.ks3, ".uploads").toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        String out = run.set("maxNetThroughput", "0").run("start");
        // The resumed start must find the object already complete and report the key as uploaded,
        // without sending any part.
        assertTrue(out, out.contains("KEY = big.bin upload ok"));
        // nothing is uploaded again
        assertFalse(out, out.contains("【PARTS_OK】"));
    }

    @Test
    public void filtersLeaveFilesOut() throws Exception {
        TaskRun run = TaskRun.local(tmp.getRoot(), "");
        run.file("keep.jpg", bytes(10));
        run.file("skip.txt", bytes(10));
        run.file("old/skip.jpg", bytes(10));
        // fileNameInclude keeps only .jpg names, and fileNameExclude drops any path containing
        // /old/. That removes old/skip.jpg even though it ends in .jpg.
        run.set("filterEnable", "true").set("fileNameInclude", ".jpg").set("fileNameExclude", "/old/");
        run.run("start");
        assertTrue(run.dst("keep.jpg").isFile());
        assertFalse(run.dst("skip.txt").exists());
        assertFalse(run.dst("old/skip.jpg").exists());
    }

    @Test
    public void aFileThatCannotBeUploadedLandsInTheFailTable() throws Exception {
        TaskRun run = TaskRun.local(tmp.getRoot(), "");
        run.file("ok.txt", bytes(10));
        run.file("a/bad.txt", bytes(10));
        // the stand-in cannot keep a key below an object: a/bad.txt fails
        Files.write(run.dst("a").toPath(), bytes(3));
        run.run("start");
        // Each export takes an output file name, which is resolved against the run folder; read
        // then finds the file there.
        run.run("export_fail_list", "fail.txt");
        run.run("export_ok_list", "ok.txt");
        // Each failed record is written with filepath= followed by the absolute source path.
        assertTrue(run.read("fail.txt").contains("filepath=" + run.src.getAbsolutePath() + "/a/bad.txt"));
        assertFalse(run.read("fail.txt").contains("ok.txt"));
        assertTrue(run.read("ok.txt").contains("ok.txt"));
        assertFalse(run.read("ok.txt").contains("bad.txt"));
    }

    @Test
    public void aMistakeInTheTaskFileStartsNothing() throws Exception {
        TaskRun run = TaskRun.local(tmp.getRoot(), "");
        run.file("a.txt", bytes(10));
        // Each set adds a line, so the settings pile up. dstBucket goes back to dstbucket before
        // the relative srcPrefix is tried, so that start fails only on the srcPrefix.
        assertTrue(run.set("dstBucket", "").run("start").contains("[ERROR] dstBucket is blank!"));
        assertTrue(run.set("dstBucket", "nobucket").run("start").contains("bucket=nobucket not exists"));
        assertTrue(run.set("dstBucket", "dstbucket").set("srcPrefix", "src/").run("start")
                .contains("[ERROR] srcPrefix must with absolutePath !"));
        // A start that is refused must leave no .db file in the run folder and must migrate
        // nothing.
        String[] left = tmp.getRoot().list((d, name) -> name.endsWith(".db"));
        assertEquals(0, left.length);
        assertFalse(run.dst("a.txt").exists());
    }

    @Test
    public void statExportsAndCleanReadTheTaskDatabase() throws Exception {
        TaskRun run = TaskRun.local(tmp.getRoot(), "");
        run.file("a.txt", bytes(10));
        run.file("b.txt", bytes(20));
        run.run("start");

        // stat reads the task database after the run has ended; two files of 10 and 20 bytes give
        // okSize=30.
        String stat = run.run("stat");
        assertTrue(stat, stat.contains("Task Is Running:false"));
        assertTrue(stat, stat.contains("Task Scan Finished:true"));
        assertTrue(stat, stat.contains("okNum=2, okSize=30, failNum=0"));

        run.run("export_ok_list", "ok.txt");
        run.run("export_fail_list", "fail.txt");
        run.run("export_uploadId_list", "uid.txt");
        assertTrue(run.read("ok.txt").contains("record count = 2"));
        assertTrue(run.read("fail.txt").contains("record count = 0"));
        assertTrue(run.read("uid.txt").contains("record count = 0"));
        String usage = run.run("export_ok_list");
        // Without a file name the command has three arguments (-c, task.conf and export_ok_list)
        // where four are required, so the program prints its usage.
        assertTrue(usage, usage.contains("[Fail] params num error, expectNum=4, actualNum=3"));
        assertTrue(usage, usage.contains("[Usage]"));
        String toFolder = run.run("export_ok_list", "src");
        // Naming the existing src folder as the output must fail with a plain message.
        assertTrue(toFolder, toFolder.contains("init file=src failed") && !toFolder.contains("IllegalMonitorStateException"));

        // The running-task check rests on the .filelock file in the run folder. Holding an
        // exclusive lock on it from the test makes clean treat the task as running.
        File lock = tmp.getRoot().listFiles((d, name) -> name.endsWith(".filelock"))[0];
        try (FileChannel channel = new RandomAccessFile(lock, "rw").getChannel(); FileLock held = channel.lock()) {
            assertTrue(run.run("clean").contains("[Reason] task is running, clean operation is not permitted"));
        }
        // After the try block releases the lock, clean succeeds and removes the task's .db files.
        assertTrue(run.run("clean").contains("[OK] clean success"));
        assertEquals(0, tmp.getRoot().list((d, name) -> name.endsWith(".db")).length);
    }

    @Test
    public void stopAndSigtermEndARunningTaskAndStartGoesOn() throws Exception {
        TaskRun run = TaskRun.local(tmp.getRoot(), "");
        for (int i = 0; i < 30; i++) {
            run.file("f" + i + ".bin", bytes(100000));
        }
        run.set("maxNetThroughput", "200");
        // The same scenario runs twice: once ended by the stop operation and once by
        // Process.destroy, which on Unix sends SIGTERM.
        for (String how : new String[]{"stop", "SIGTERM"}) {
            Process task = run.start("start");
            long until = System.currentTimeMillis() + 60000;
            // Waits for at least one finished upload, so the task is ended partway through.
            while (!run.output("start").contains("upload ok") && System.currentTimeMillis() < until) {
                Thread.sleep(200);
            }
            if ("stop".equals(how)) {
                assertTrue(run.run("stop").contains("please wait for task to exit"));
            } else {
                task.destroy();
            }
            assertTrue(how + " did not end the task", task.waitFor(30, TimeUnit.SECONDS));
            assertTrue(run.output("start"), run.output("start").contains("task exited..."));
            // The 30 source files sit directly under src, so counting the entries directly under
            // dstbucket counts the migrated objects.
            int migrated = run.dst("").list().length;
            assertTrue(how + " migrated " + migrated, migrated < 30);
        }
        // the next start goes on with what the stopped ones left
        run.set("maxNetThroughput", "0").run("start");
        // The last start must bring the count up to all 30 files.
        assertEquals(30, run.dst("").list().length);
    }
}
