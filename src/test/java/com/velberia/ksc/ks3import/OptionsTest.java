/*
 * Each test sets start options in a TaskRun task file and checks their effect through a full
 * start. The options cover incremental passes, retries, the big-file queue, encryption, rate
 * limits by time of day, reload and pause with a list file, ACL and storage class, and
 * notifications. Objects are checked in the ks3/dstbucket folder, and their ACL and storage class
 * in the properties the program writes under ks3/.meta. Starts that run for a long time are
 * launched with TaskRun.start and watched through waitFor, which polls their output.
 */
package com.velberia.ksc.ks3import;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static com.velberia.ksc.ks3import.LocalMigrationTest.assertSameBytes;
import static com.velberia.ksc.ks3import.LocalMigrationTest.bytes;
import static org.junit.Assert.*;

/** The start options, each through the start path. */
public class OptionsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Polls the start output every 200 ms. The deadline is checked before each sleep, so after two
     * minutes the failure message carries all the output seen so far.
     */
    static void waitFor(TaskRun run, String text) throws Exception {
        long until = System.currentTimeMillis() + 120000;
        while (!run.output("start").contains(text)) {
            assertTrue("no '" + text + "' in\n" + run.output("start"), System.currentTimeMillis() < until);
            Thread.sleep(200);
        }
    }

    /**
     * Reads the properties the program keeps for one object of dstbucket, such as acl and
     * storageClass.
     */
    static Properties meta(TaskRun run, String key) throws Exception {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(new File(run.ks3, ".meta/dstbucket/" + key + ".properties"))) {
            props.load(in);
        }
        return props;
    }

    /** A task reading the bucket srcbucket of the KS3 stand-in itself. */
    static TaskRun ks3Source(File dir) throws Exception {
        // The constructor already creates ks3/dstbucket; a srcbucket folder beside it makes the
        // source bucket exist.
        TaskRun run = new TaskRun(dir);
        new File(run.ks3, "srcbucket").mkdirs();
        return run.set("srcType", "ks3").set("srcAccessKey", "ak").set("srcSecretKey", "sk")
                .set("srcDomain", "ks3.example.com").set("srcBucket", "srcbucket");
    }

    @Test
    public void incrementalPassesMigrateNewObjectsFromTheLastKey() throws Exception {
        TaskRun run = ks3Source(tmp.getRoot());
        Files.write(new File(run.ks3, "srcbucket/k1").toPath(), bytes(10));
        Files.write(new File(run.ks3, "srcbucket/k2").toPath(), bytes(20));
        // Asks for two passes, separated by the given interval.
        run.set("incrementalMode", "true").set("incrementalModeInterval", "60").set("incrementalModeCount", "2");
        Process task = run.start("start");
        waitFor(run, "KEY = k2 upload ok");
        // k3 appears only after the first pass has migrated k2, so only the second pass can find
        // it.
        Files.write(new File(run.ks3, "srcbucket/k3").toPath(), bytes(30));
        // The 300-second wait must cover both passes and the interval between them.
        assertTrue(task.waitFor(300, TimeUnit.SECONDS));
        String out = run.output("start");
        assertTrue(out, out.contains("KEY = k3 upload ok"));
        // A skip line for k1 would mean the second pass listed from the start of the bucket
        // instead of after the last migrated key.
        assertFalse("the second pass listed from the start again\n" + out, out.contains("KEY = k1 【"));
        assertArrayEquals(bytes(30), Files.readAllBytes(run.dst("k3").toPath()));
    }

    @Test
    public void failedFilesAreRetriedAfterThePass() throws Exception {
        TaskRun run = TaskRun.local(tmp.getRoot(), "");
        File file = run.file("a/x.txt", bytes(10));
        File blocker = run.dst("a");
        // A one-byte file at key a blocks any key below a/, so the first attempt at a/x.txt fails.
        Files.write(blocker.toPath(), bytes(1));
        // Allows one retry; TaskRun's default retryCount is 0.
        run.set("retryCount", "1");
        Process task = run.start("start");
        waitFor(run, "upload failed");
        // Removing the blocker once the failure is logged lets the retry after the pass succeed.
        blocker.delete();
        assertTrue(task.waitFor(300, TimeUnit.SECONDS));
        assertSameBytes(file, run.dst("a/x.txt"));
        // The retried file counts as ok, and the fail count is back to zero.
        assertTrue(run.run("stat").contains("okNum=1, okSize=10, failNum=0"));
    }

    @Test
    public void bigFilesGoThroughTheBigFileQueue() throws Exception {
        TaskRun run = TaskRun.local(tmp.getRoot(), "");
        run.file("small.bin", bytes(10));
        try (java.io.RandomAccessFile huge = new java.io.RandomAccessFile(new File(run.src, "huge.bin"), "rw")) {
            // setLength makes a 1 GiB file without writing its bytes, so the test does not have to
            // generate that much data.
            huge.setLength(1024L * 1024 * 1024);
        }
        // bigQueueFileSize equals the file's length of 1073741824 bytes. The assertion below
        // requires a file of exactly that size to go through the big-file consumer, while
        // small.bin goes through the ordinary consumer.
        run.set("enableBigQueue", "true").set("bigQueueFileSize", "1073741824").set("partSize", "209715200");
        String out = run.run("start");
        assertTrue(out, out.contains(",BFConsumer:2 + QueueSize:0] file=" + run.src.getAbsolutePath() + "/huge.bin KEY = huge.bin upload ok"));
        assertTrue(out, out.contains(",Consumer:") && out.contains("KEY = small.bin upload ok"));
        // Only the length is compared, because the content is whatever setLength left.
        assertEquals(1024L * 1024 * 1024, run.dst("huge.bin").length());
    }

    @Test
    public void objectsAreStoredEncryptedWithTheKeyFile() throws Exception {
        TaskRun run = TaskRun.local(tmp.getRoot(), "");
        File small = run.file("small.bin", bytes(1000));
        File big = run.file("big.bin", bytes(6 * 1024 * 1024 + 7));
        // A 16-byte key, as AES-128 needs.
        byte[] key = Arrays.copyOf(bytes(16), 16);
        Files.write(new File(run.dir, "aes.key").toPath(), key);
        // keyPath is absolute, so it does not depend on the program's working folder.
        run.set("encryptMode", "true").set("keyPath", new File(run.dir, "aes.key").getAbsolutePath());
        run.run("start");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        for (File f : new File[]{small, big}) {
            byte[] stored = Files.readAllBytes(run.dst(f.getName()).toPath());
            assertFalse(Arrays.equals(Files.readAllBytes(f.toPath()), stored));
            // Each stored object, the multipart one included, must decrypt in a single doFinal
            // call to the whole source file. This means the parts of big.bin form one continuous
            // ciphertext.
            assertArrayEquals(Files.readAllBytes(f.toPath()), cipher.doFinal(stored));
        }
    }

    @Test
    public void uploadsKeepToTheRateOfTheCurrentTimeRange() throws Exception {
        // Two tasks in separate folders hold identical files; the unthrottled one gives the
        // baseline time.
        TaskRun free = TaskRun.local(tmp.newFolder(), "");
        TaskRun slow = TaskRun.local(tmp.newFolder(), "");
        for (int i = 0; i < 5; i++) {
            free.file("f" + i, bytes(500000));
            slow.file("f" + i, bytes(500000));
        }
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // The first range runs from one hour before the current hour to two hours after it,
        // wrapping at midnight: at hour 0 it is 23:00-2:00, and at hour 22 it is 21:00-0:00. Its
        // rate of 200 therefore applies now. The second range, 0:00-0:00, pairs with the rate 0.
        slow.set("maxNetThroughputRange", "200#0")
                .set("maxNetThroughputTimeRange", ((hour + 23) % 24) + ":00-" + ((hour + 2) % 24) + ":00#0:00-0:00");
        long t0 = System.nanoTime();
        free.run("start");
        long t1 = System.nanoTime();
        slow.run("start");
        long t2 = System.nanoTime();
        assertTrue(slow.dst("f4").isFile());
        // The throttled run must take more than twice as long as the free run.
        assertTrue("throttled " + (t2 - t1) / 1000000 + " ms, free " + (t1 - t0) / 1000000 + " ms", t2 - t1 > 2 * (t1 - t0));
    }

    @Test
    public void anEditedTaskFileIsReloadedAndAPausedListResumesFromItsSeek() throws Exception {
        TaskRun run = TaskRun.local(tmp.getRoot(), "");
        StringBuilder list = new StringBuilder();
        // more lines than the queue holds, so the scan waits for the throttled uploads
        for (int i = 0; i < 1200; i++) {
            list.append(run.file("f" + i, bytes(100)).getAbsolutePath()).append('\n');
        }
        File listFile = new File(run.dir, "list.txt");
        Files.write(listFile.toPath(), list.toString().getBytes(StandardCharsets.UTF_8));
        // With useList set, srcPrefix names the list file. reloadEnable lets the running program
        // pick up edits to task.conf, and a rate of 1 keeps the run slow.
        run.set("useList", "true").set("srcPrefix", listFile.getAbsolutePath()).set("reloadEnable", "true")
                .set("maxNetThroughput", "1");
        Process task = run.start("start");
        waitFor(run, "upload ok");
        // task.conf exists by now, so set appends these lines to it and the running task picks
        // them up on its next reload.
        run.set("isPause", "true").set("maxNetThroughput", "0");
        // Pausing must end the process within two minutes.
        assertTrue(task.waitFor(120, TimeUnit.SECONDS));
        String out = run.output("start");
        assertTrue(out, out.contains("reload ok") && out.contains("The Scanner queue pauses"));
        // The paused run records its position in the list as a seek= line in task.conf.
        assertTrue(run.read("task.conf").contains("seek="));
        // A file listed by absolute path is stored under that path without its leading slash. The
        // last listed file must not have been reached before the pause.
        File last = run.dst(run.src.getAbsolutePath().substring(1) + "/f1199");
        assertFalse(last.exists());

        run.set("isPause", "false").set("reloadEnable", "false");
        out = run.run("start");
        // The resumed run reads the list from the saved seek.
        assertTrue(out, out.contains("[Scanner] Start Read Line by "));
        // what the paused run had queued was uploaded then: the resumed list misses no file
        for (int i = 0; i < 1200; i++) {
            // Every file must be stored, including those that were already queued when the pause
            // came.
            assertSameBytes(new File(run.src, "f" + i), run.dst(run.src.getAbsolutePath().substring(1) + "/f" + i));
        }
    }

    @Test
    public void objectsGetTheAclAndStorageClassAskedFor() throws Exception {
        TaskRun run = TaskRun.local(tmp.getRoot(), "");
        run.file("a.txt", bytes(10));
        run.set("cannedAcl", "publicRead").set("storageType", "STANDARD_IA");
        run.run("start");
        // The option value publicRead is stored as PublicRead.
        assertEquals("PublicRead", meta(run, "a.txt").getProperty("acl"));
        assertEquals("STANDARD_IA", meta(run, "a.txt").getProperty("storageClass"));
        // COLD is refused as a storage type.
        assertTrue(run.set("storageType", "COLD").run("start").contains("[ERROR] storageType is error!"));

        TaskRun src = ks3Source(tmp.newFolder());
        com.ksyun.ks3.service.Ks3Client client = new com.ksyun.ks3.service.Ks3Client("ak", "sk", new com.ksyun.ks3.service.Ks3ClientConfig());
        // Points the Ks3Client in this JVM at the second task's ks3 folder, the same property
        // TaskRun.start passes to the program.
        System.setProperty("ks3.stub.root", src.ks3.getAbsolutePath());
        com.ksyun.ks3.service.request.PutObjectRequest put = new com.ksyun.ks3.service.request.PutObjectRequest("srcbucket", "pub.txt", run.file("pub.txt", bytes(5)));
        put.setCannedAcl(com.ksyun.ks3.dto.CannedAccessControlList.PublicRead);
        client.putObject(put);
        // priv.txt is written as a plain file, so it has no stored ACL of its own.
        Files.write(new File(src.ks3, "srcbucket/priv.txt").toPath(), bytes(5));
        // With useSrcAcl, pub.txt keeps its PublicRead ACL. priv.txt, which has no ACL of its own,
        // ends up Private, matching cannedAcl.
        src.set("useSrcAcl", "true").set("cannedAcl", "private").run("start");
        assertEquals("PublicRead", meta(src, "pub.txt").getProperty("acl"));
        assertEquals("Private", meta(src, "priv.txt").getProperty("acl"));
    }

    @Test
    public void notificationsReachTheirReceivers() throws Exception {
        File log = new File(tmp.getRoot(), "notifications.log");
        // Starts a separate Java program from stubs/fakeclouds/FakeClouds.java, limited to its
        // notify part and logging the requests it receives to notifications.log.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/fakeclouds/FakeClouds.java",
                tmp.newFolder("clouds").getPath(), "--only", "notify", "--base-port", "28080", "--notify-log", log.getPath())
                .redirectErrorStream(true).start();
        try {
            // readLine blocks until the server prints its first line, which must say it is
            // listening before the task starts.
            assertTrue(new java.io.BufferedReader(new java.io.InputStreamReader(server.getInputStream())).readLine().contains("listening"));
            TaskRun run = TaskRun.local(tmp.newFolder(), "");
            run.file("a.txt", bytes(10));
            run.set("remindMessageEnable", "true").set("remindMessageUrl", "http://127.0.0.1:28087/lark")
                    .set("onlineTaskProgressUrl", "http://127.0.0.1:28087/progress");
            run.run("start");
            String got = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
            // A limit of -1 keeps trailing pieces, so more than two pieces means at least two
            // POSTs to /lark with an interactive message.
            assertTrue(got, got.split("POST\t/lark\t\\{\"msg_type\":\"interactive\"", -1).length > 2);
            // The progress endpoint must receive a body with finishNum 1 and status 3.
            assertTrue(got, got.contains("POST\t/progress\t") && got.contains("\"finishNum\":1,") && got.contains("\"status\":3}"));
            // The same status is also written to the migrate_progress file in the run folder.
            assertTrue(run.read("migrate_progress").contains("\"status\":3"));
        } finally {
            // Stops the server even when an assertion has failed.
            server.destroy();
        }
    }
}
