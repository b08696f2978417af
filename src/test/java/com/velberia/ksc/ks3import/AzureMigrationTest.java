/*
 * Starts one Azurite blob server for the whole class, seeds containers with the Azure storage SDK,
 * and runs start with srcType=azure through TaskRun. Each test checks the destination bytes and
 * the console output. The server listens on a free loopback port, and the test learns that it is
 * ready by polling its log file. A hosts file written once maps the account's blob host name to
 * loopback. Each run's JVM gets that file, so the tool reaches the account by name while the test
 * client uses path-style URLs.
 */
package com.velberia.ksc.ks3import;

import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.velberia.ksc.ks3import.utils.LocalUtils;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/** start with srcType=azure against Azurite (installed by .ci/run into .azurite/), run as a user runs it. */
public class AzureMigrationTest {

    /** Azurite's published key of its dev account devstoreaccount1. */
    static final String KEY = "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==";

    /**
     * Class-wide folder that holds Azurite's data, its log and the hosts file; tmp is new for each
     * test.
     */
    @ClassRule
    public static TemporaryFolder store = new TemporaryFolder();
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static Process azurite;
    static int port;
    static CloudBlobClient client;
    static File hosts;

    @BeforeClass
    public static void startAzurite() throws Exception {
        File bin = new File(".azurite/node_modules/.bin/azurite-blob").getAbsoluteFile();
        // The binary must already be installed and executable; otherwise the whole class fails
        // with the install command in the message.
        assertTrue(bin + " missing: npm install --no-save --prefix .azurite azurite@3.35.0", bin.canExecute());
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        File log = store.newFile("azurite.log");
        azurite = new ProcessBuilder(bin.getPath(), "--blobHost", "127.0.0.1", "--blobPort", "" + port,
                "--location", store.newFolder("data").getPath(), "--loose", "--disableTelemetry")
                .redirectErrorStream(true).redirectOutput(log).start();
        // Polls the log every 100 ms, up to 600 times (about 60 s), until Azurite reports that it
        // listens. It fails at once if the process has ended.
        for (int i = 0; i < 600 && !new String(Files.readAllBytes(log.toPath())).contains("successfully listens"); i++) {
            assertTrue("azurite ended: " + new String(Files.readAllBytes(log.toPath())), azurite.isAlive());
            Thread.sleep(100);
        }
        // The test seeds blobs path-style on 127.0.0.1; the program reaches the same account by name.
        client = CloudStorageAccount.parse("DefaultEndpointsProtocol=http;AccountName=devstoreaccount1;AccountKey=" + KEY
                + ";BlobEndpoint=http://127.0.0.1:" + port + "/devstoreaccount1").createCloudBlobClient();
        hosts = store.newFile("hosts");
        // Maps the local host name and the account's virtual blob host to 127.0.0.1. The tool's
        // JVM reads this file through jdk.net.hosts.file.
        Files.write(hosts.toPath(), Arrays.asList("127.0.0.1 localhost " + InetAddress.getLocalHost().getHostName(),
                "127.0.0.1 devstoreaccount1.blob.azure.test"));
    }

    @AfterClass
    public static void stopAzurite() throws Exception {
        if (azurite != null) {
            azurite.destroy();
            // Waits at most 10 s for the server to exit.
            azurite.waitFor(10, TimeUnit.SECONDS);
        }
    }

    /**
     * Creates the container if needed, uploads n generated bytes as a block blob and returns those
     * bytes for comparison.
     */
    static byte[] put(String container, String key, int n) throws Exception {
        CloudBlobContainer c = client.getContainerReference(container);
        c.createIfNotExists();
        byte[] b = LocalMigrationTest.bytes(n);
        c.getBlockBlobReference(key).uploadFromByteArray(b, 0, n);
        return b;
    }

    TaskRun azure() throws Exception {
        TaskRun run = new TaskRun(tmp.getRoot());
        run.set("srcType", "azure").set("srcAccessKey", "devstoreaccount1").set("srcSecretKey", KEY)
                .set("srcDomain", "azure.test:" + port).set("useHttps", "false").set("srcPrefix", "dir/")
                .jvm("-Djdk.net.hosts.file=" + hosts).jvm("-Djava.io.tmpdir=" + tmp.newFolder("jvmtmp"));
        return run;
    }

    static void assertBytes(byte[] expected, File actual) throws Exception {
        assertTrue(actual + " missing", actual.isFile());
        assertArrayEquals(expected, Files.readAllBytes(actual.toPath()));
    }

    @Test
    public void startMigratesOneContainerUnderThePrefix() throws Exception {
        byte[] a = put("single", "dir/a.txt", 5);
        byte[] b = put("single", "dir/sub/b.bin", 300000);
        // 6 * 1024 * 1024 + 5 = 6291461 bytes.
        byte[] big = put("single", "dir/big.bin", 6 * 1024 * 1024 + 5);
        put("single", "other.txt", 7);
        // The srcPrefix dir/ is replaced by the dstPrefix bak/: dir/sub/b.bin lands at
        // bak/sub/b.bin.
        TaskRun run = azure().set("srcBucket", "single").set("dstPrefix", "bak/");

        String out = run.run("start");
        assertTrue(out, out.contains("task exited..."));
        assertBytes(a, run.dst("bak/a.txt"));
        assertBytes(b, run.dst("bak/sub/b.bin"));
        assertBytes(big, run.dst("bak/big.bin"));
        // above singleFileSize: two ranged reads, two parts
        assertTrue(out, out.contains("【PARTS_OK】:bak/big.bin partSeq:2"));
        // other.txt lies outside the dir/ prefix and must not be migrated.
        assertFalse(run.dst("bak/other.txt").exists());
        // the parts' range files are removed, so a later upload of the key does not resume from them
        assertArrayEquals(new String[0], new File(tmp.getRoot(), "jvmtmp").list());
    }

    @Test
    public void completeTempFilesOfAKilledRunAreUploaded() throws Exception {
        byte[] a = put("leftover", "dir/a.txt", 5);
        byte[] big = put("leftover", "dir/big.bin", 6 * 1024 * 1024 + 5);
        TaskRun run = azure().set("srcBucket", "leftover");
        // a killed run had fetched the whole small blob and the whole second range of the big one
        File jvmtmp = new File(tmp.getRoot(), "jvmtmp");
        // The names are built by LocalUtils.getTempFileName: from the key alone for a whole
        // object, from key_start_end for a range.
        Files.write(new File(jvmtmp, new File(LocalUtils.getTempFileName("dir/a.txt")).getName()).toPath(), a);
        // The second range runs from 5242880 (5 MiB) to 6291461, the blob's length, so this file
        // holds the blob's last 1048581 bytes.
        Files.write(new File(jvmtmp, new File(LocalUtils.getTempFileName("dir/big.bin_5242880_6291461")).getName()).toPath(),
                Arrays.copyOfRange(big, 5242880, big.length));

        String out = run.run("start");
        // Both keys succeed, and the destination bytes equal the blobs, so the leftover temp files
        // went into the upload.
        assertTrue(out, out.contains("[Fail:0 / Success:2 / Total:2,"));
        assertBytes(a, run.dst("a.txt"));
        assertBytes(big, run.dst("big.bin"));
    }

    /**
     * skip-multi matches the include word "multi" but also the exclude word "skip", so only
     * multi-one and multi-two are chosen.
     */
    byte[][] multiContainers() throws Exception {
        put("skip-multi", "dir/s.txt", 3);
        return new byte[][] {put("multi-one", "dir/a.txt", 5), put("multi-two", "dir/x/c.txt", 11)};
    }

    @Test
    public void copyModeMigratesEachChosenContainerToItsOwnBucket() throws Exception {
        byte[][] data = multiContainers();
        // COPY with an empty dstBucket puts each container into a bucket of the same name at the
        // store's root, with dir/ removed from each key.
        TaskRun run = azure().set("multiMode", "COPY").set("dstBucket", "")
                .set("multiInclude", "multi").set("multiExclude", "skip");

        String out = run.run("start");
        assertTrue(out, out.contains("task exited..."));
        assertBytes(data[0], new File(run.ks3, "multi-one/a.txt"));
        assertBytes(data[1], new File(run.ks3, "multi-two/x/c.txt"));
        assertFalse(new File(run.ks3, "skip-multi").exists());
        // single was seeded by another test on the same class-wide Azurite, and must not appear
        // either.
        assertFalse(new File(run.ks3, "single").exists());
    }

    @Test
    public void levelModePutsEachChosenContainerInAFolder() throws Exception {
        byte[][] data = multiContainers();
        // LEVEL turns each chosen container into a folder under bak/ in the one destination
        // bucket.
        TaskRun run = azure().set("multiMode", "LEVEL").set("dstPrefix", "bak/")
                .set("multiInclude", "multi").set("multiExclude", "skip");

        String out = run.run("start");
        assertTrue(out, out.contains("task exited..."));
        assertBytes(data[0], run.dst("bak/multi-one/a.txt"));
        assertBytes(data[1], run.dst("bak/multi-two/x/c.txt"));
        assertFalse(run.dst("bak/skip-multi").exists());
        assertFalse(run.dst("bak/single").exists());
    }
}
