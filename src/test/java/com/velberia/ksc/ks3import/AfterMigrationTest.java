/*
 * End-to-end tests that run the tool's subcommands through TaskRun, with the source and the
 * destination in a temporary folder. They assert on console output, on destination files and on
 * the counters printed by stat. Most tests begin with migrated(); the others build their own
 * source tree. The report test also starts the FakeClouds Java program with only its notify
 * service, and reads that service's log to see what the tool sent.
 */
package com.velberia.ksc.ks3import;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static com.velberia.ksc.ks3import.LocalMigrationTest.bytes;
import static org.junit.Assert.*;

/**
 * retry, check, export_check_result, update and export_report_file after a local migration in
 * which a/x.txt failed (a plain object "a" stands where its folder would be).
 */
public class AfterMigrationTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Leaves three objects migrated and one failed. Each later subcommand in these tests works on
     * that state.
     */
    private TaskRun migrated() throws Exception {
        TaskRun run = TaskRun.local(tmp.getRoot(), "");
        run.file("one.txt", bytes(5));
        run.file("two.txt", bytes(10));
        run.file("three.txt", bytes(6));
        run.file("a/x.txt", bytes(3));
        // Written before start, so the destination already holds a plain file where a/x.txt needs
        // a folder.
        Files.write(run.dst("a").toPath(), bytes(7));
        run.run("start");
        // The three ok sizes add up to 5 + 10 + 6 = 21 bytes, and a/x.txt is the one failure.
        assertTrue(run.run("stat").contains("okNum=3, okSize=21, failNum=1"));
        return run;
    }

    @Test
    public void checkFindsAMissingAChangedAndAnEqualObject() throws Exception {
        TaskRun run = migrated();
        // A 4-byte file replaces the 10-byte copy, which check reports as dst_file_changed.
        Files.write(run.dst("two.txt").toPath(), bytes(4));
        assertTrue(run.dst("three.txt").delete());

        String out = run.run("check");
        assertTrue(out, out.contains("one.txt, checkResult=EQUAL"));
        assertTrue(out, out.contains("two.txt, checkResult=NOT_EQUAL, reason=dst_file_changed"));
        assertTrue(out, out.contains("three.txt, checkResult=NOT_EQUAL, reason=dst_not_exists"));
        assertTrue(out, out.contains("a/x.txt, checkResult=NOT_EQUAL, reason=dst_not_exists"));
        // the changed and the missing one move to the fail table, for a retry
        assertTrue(run.run("stat").contains("okNum=1, okSize=5, failNum=3"));

        // export_check_result writes the three NOT_EQUAL records of the earlier check into
        // check.txt. Called without a file name, it refuses: it expects four parameters and gets
        // three.
        run.run("export_check_result", "check.txt");
        String check = run.read("check.txt");
        assertTrue(check, check.contains("objectKey=two.txt, errMsg=dst_file_changed"));
        assertTrue(check, check.contains("record count = 3"));
        assertTrue(run.run("export_check_result").contains("[Fail] params num error, expectNum=4, actualNum=3"));
    }

    @Test
    public void aFailedFileAbove2GiBIsCountedWithItsWholeSize() throws Exception {
        TaskRun run = TaskRun.local(tmp.getRoot(), "").set("skipDstExistFile", "3");
        try (java.io.RandomAccessFile big = new java.io.RandomAccessFile(new File(run.src, "big.bin"), "rw")) {
            // setLength makes a sparse file of 3 << 30 = 3221225472 bytes without writing data,
            // above the largest value an int can hold.
            big.setLength(3L << 30);
        }
        // A 1-byte destination copy makes check report big.bin as changed, which moves it to the
        // fail table.
        Files.write(run.dst("big.bin").toPath(), bytes(1));
        run.run("start");
        assertTrue(run.run("check").contains("big.bin, checkResult=NOT_EQUAL, reason=dst_file_changed"));
        // the start takes the fail table's total size, then the file leaves the fail table again
        run.run("start");
        String stat = run.run("stat");
        // okSize holds the full 3221225472 bytes, so the size was carried as a long, and the fail
        // table ends empty.
        assertTrue(stat, stat.contains("okNum=1, okSize=3221225472, failNum=0, failSize=0"));
    }

    @Test
    public void retryMigratesTheFailedFilesAgain() throws Exception {
        TaskRun run = TaskRun.local(tmp.getRoot(), "");
        run.file("ok.txt", bytes(10));
        // Six 100000-byte files under a/. They all fail while the destination file a stands where
        // the folder a/ must go.
        for (int i = 0; i < 6; i++) {
            run.file("a/f" + i + ".bin", bytes(100000));
        }
        Files.write(run.dst("a").toPath(), bytes(7));
        run.run("start");
        assertTrue(run.run("stat").contains("okNum=1, okSize=10, failNum=6"));

        // Removing the blocking file lets the retry create the folder a/.
        assertTrue(run.dst("a").delete());
        // slower than the first commit of the progress (3 s), which must not end the pass
        run.set("maxNetThroughput", "100");
        String out = run.run("retry");
        assertTrue(out, out.contains("finish to scan objects from last task failed files | counts = 6"));
        assertEquals(6, run.dst("a").list().length);
        // The ok size is 10 + 6 × 100000 = 600010.
        assertTrue(run.run("stat").contains("okNum=7, okSize=600010, failNum=0, failSize=0"));
    }

    @Test
    public void updateUploadsChangedAndNewFilesAndDeletesRemovedOnes() throws Exception {
        TaskRun run = migrated();
        // one.txt grows from 5 to 8 bytes, and its mtime moves 5 s later, so update sees it as
        // changed.
        File one = run.file("one.txt", bytes(8));
        assertTrue(one.setLastModified(one.lastModified() + 5000));
        // three.txt now exists only in the destination, so update deletes it there and from the ok
        // list.
        assertTrue(new File(run.src, "three.txt").delete());
        run.file("new.txt", bytes(2));

        String out = run.run("update");
        assertTrue(out, out.contains("two.txt already uploaded"));
        assertTrue(out, out.contains("one.txt upload ok"));
        assertTrue(out, out.contains("new.txt upload ok"));
        // a/x.txt still fails because the file a is still in the destination.
        assertTrue(out, out.contains("a/x.txt upload failed"));
        assertTrue(out, out.contains("three.txt delete ok"));
        LocalMigrationTest.assertSameBytes(one, run.dst("one.txt"));
        assertTrue(run.dst("new.txt").isFile());
        assertFalse(run.dst("three.txt").exists());
        run.run("export_ok_list", "ok.txt");
        assertFalse(run.read("ok.txt").contains("three.txt"));
    }

    @Test
    public void aStoppedUpdateDeletesNoObjectItDidNotSee() throws Exception {
        TaskRun run = TaskRun.local(tmp.getRoot(), "");
        for (int i = 0; i < 20; i++) {
            run.file("f" + i, bytes(100000));
        }
        run.run("start");
        for (int i = 0; i < 20; i++) {
            run.file("f" + i, bytes(100001));
        }
        // Throughput is capped so that the update of twenty 100001-byte files is still running
        // when stop arrives.
        Process task = run.set("maxNetThroughput", "50").start("update");
        long until = System.currentTimeMillis() + 60000;
        // Waits up to 60 s for the first "upload ok" line before sending stop.
        while (!run.output("update").contains("upload ok") && System.currentTimeMillis() < until) {
            Thread.sleep(200);
        }
        run.run("stop");
        assertTrue(task.waitFor(60, java.util.concurrent.TimeUnit.SECONDS));
        // All twenty objects are still in the destination: the stopped update deleted none of the
        // objects it had not reached.
        assertEquals(run.output("update"), 20, run.dst("").list().length);
    }

    @Test
    public void exportReportFileUploadsTheListsAndThePdfAndSendsTheReport() throws Exception {
        TaskRun run = migrated();
        int port;
        // Binding port 0 gets a free port from the OS; the socket is closed again so that the
        // notify server can take the port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        File log = new File(tmp.getRoot(), "notify.log");
        // The base port is chosen so that the notify service listens on port, the port the report
        // URL below points at.
        Process clouds = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                new File("stubs/fakeclouds/FakeClouds.java").getAbsolutePath(), tmp.newFolder("clouds").getPath(),
                "--base-port", String.valueOf(port - 7), "--only", "notify", "--notify-log", log.getPath())
                .redirectErrorStream(true).start();
        try {
            BufferedReader lines = new BufferedReader(new InputStreamReader(clouds.getInputStream()));
            // Blocks on the server's output until it reports that notify is listening.
            for (String line = lines.readLine(); !line.contains("notify listening"); line = lines.readLine()) {
            }
            run.set("onlineTaskReportUrl", "http://127.0.0.1:" + port + "/report").set("taskId", "t1");
            String out = run.run("export_report_file", "report");
            assertTrue(out, out.contains("[OK] export success"));
        } finally {
            clouds.destroy();
        }
        File dir = run.dst("ks3_dts_import_report");
        // Three objects: the completed list, the error list and the PDF.
        assertEquals(3, dir.list().length);
        assertTrue(read(dir, "_completed_list.txt").contains("one.txt"));
        assertTrue(read(dir, "_error_list.txt").contains("a/x.txt"));
        assertTrue(read(dir, ".pdf").startsWith("%PDF"));
        String pdf = dir.list((d, n) -> n.endsWith(".pdf"))[0];
        // The store keeps an object's metadata under .meta/<bucket>/<key>.properties; the PDF's
        // file must record a PublicRead ACL.
        assertTrue(read(new File(run.ks3, ".meta/dstbucket/ks3_dts_import_report"), ".pdf.properties")
                .contains("acl=PublicRead"));
        // The notify log holds the method and path separated by a tab, followed by the JSON body.
        // The body must name the PDF's key and status 4.
        String sent = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(sent, sent.contains("PUT\t/report"));
        assertTrue(sent, sent.contains("\"objectKey\":\"ks3_dts_import_report/" + pdf + "\""));
        assertTrue(sent, sent.contains("\"status\":4"));
    }

    @Test
    public void exportReportFileFailsWhenTheStoreCannotWrite() throws Exception {
        TaskRun run = migrated();
        // the store's temp folder is a file, so every put fails on the client side
        new File(run.ks3, ".tmp").delete();
        assertTrue(new File(run.ks3, ".tmp").createNewFile());
        String out = run.run("export_report_file", "report");
        assertTrue(out, out.contains("[ERROR] failed to export"));
    }

    /**
     * Expects exactly one file in dir whose name ends with suffix, and returns its contents
     * decoded as UTF-8.
     */
    static String read(File dir, String suffix) throws Exception {
        File[] found = dir.listFiles((d, n) -> n.endsWith(suffix));
        assertEquals(1, found.length);
        return new String(Files.readAllBytes(found[0].toPath()), StandardCharsets.UTF_8);
    }
}
