/*
 * Runs start for a URL-list source and for each cloud source type against one FakeClouds process
 * that serves the same folder tree for every protocol. Class setup writes two source buckets and a
 * hosts file that sends some services' host names to loopback addresses. It then waits until the
 * server has reported its listeners. Each test builds a TaskRun through cloud() or by hand.
 * assertMigrates then compares every migrated key byte for byte with its source file.
 */
package com.velberia.ksc.ks3import;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static com.velberia.ksc.ks3import.LocalMigrationTest.assertSameBytes;
import static com.velberia.ksc.ks3import.LocalMigrationTest.bytes;
import static org.junit.Assert.*;

/** start from a URL list and from each cloud source type, against the FakeClouds stand-in server. */
public class CloudSourcesTest {

    @ClassRule
    public static TemporaryFolder clouds = new TemporaryFolder();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Keys relative to the dir/ prefix. The same list drives writeSource and the byte comparison.
     */
    static final String[] KEYS = {"a.txt", "sub/b.bin", "big.bin"};
    /**
     * Fixed mtime in milliseconds, which the qiniu test reads back from the ok list.
     */
    static final long MTIME = 1500000000000L;
    static File root, hosts;
    static Process fakeClouds;

    /** dir/a.txt, dir/sub/b.bin and dir/big.bin (above singleFileSize) in the bucket folder. */
    static void writeSource(File bucket) throws Exception {
        int[] sizes = {20, 300000, 6 * 1024 * 1024 + 5};
        for (int i = 0; i < KEYS.length; i++) {
            File f = new File(bucket, "dir/" + KEYS[i]);
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), bytes(sizes[i]));
            Files.setLastModifiedTime(f.toPath(), FileTime.fromMillis(MTIME));
        }
    }

    @BeforeClass
    public static void startFakeClouds() throws Exception {
        root = clouds.newFolder("root");
        writeSource(new File(root, "srcbucket"));
        // the marker object "dir/" of a console-made folder: the folder, not a file to migrate
        new File(root, "srcbucket/dir/.dirmarker").createNewFile();
        // an OSS folder without a marker
        writeSource(new File(root, "plain"));
        hosts = clouds.newFile("hosts");
        Files.write(hosts.toPath(), Arrays.asList("127.0.0.1 localhost " + InetAddress.getLocalHost().getHostName(),
                "127.0.0.2 srcbucket.cos.ap-test.myqcloud.com", "127.0.0.3 srcbucket.bos.test nobucket.bos.test",
                "127.0.0.4 rs.qbox.me rsf.qbox.me uc.qiniuapi.com uc.qbox.me kodo-config.qiniuapi.com"
                        + " api.qiniuapi.com rs.qiniu.com api.qiniu.com"));
        File log = clouds.newFile("fakeclouds.txt");
        fakeClouds = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                new File("stubs/fakeclouds/FakeClouds.java").getAbsolutePath(), root.getPath(), "--skip", "notify")
                .redirectErrorStream(true).redirectOutput(log).start();
        long until = System.currentTimeMillis() + 60000;
        String out = "";
        // With limit -1, split keeps the trailing empty piece, so n "listening on" lines give n +
        // 1 pieces. The loop exits once at least eight lines are present, re-reading the log every
        // 200 ms for up to 60 s.
        while (out.split("listening on", -1).length <= 8) {
            assertTrue("FakeClouds did not start:\n" + out, fakeClouds.isAlive() && System.currentTimeMillis() < until);
            Thread.sleep(200);
            out = new String(Files.readAllBytes(log.toPath()));
        }
    }

    @AfterClass
    public static void stopFakeClouds() {
        if (fakeClouds != null) {
            fakeClouds.destroyForcibly();
        }
    }

    /**
     * Settings shared by the cloud sources: fixed keys ak and sk, srcPrefix dir/, plain HTTP, and
     * the hosts file for the JVM.
     */
    TaskRun cloud(String type, String domain, String bucket) throws Exception {
        return new TaskRun(tmp.getRoot()).set("srcType", type).set("srcDomain", domain).set("srcBucket", bucket)
                .set("srcAccessKey", "ak").set("srcSecretKey", "sk").set("srcPrefix", "dir/").set("useHttps", "false")
                .jvm("-Djdk.net.hosts.file=" + hosts);
    }

    /** start migrates the three files and nothing else, the big one in two parts. */
    static void assertMigrates(TaskRun run, File srcDir, String dstPrefix) throws Exception {
        String out = run.run("start");
        assertTrue(out, out.contains("[Fail:0 / Success:3 / Total:3,"));
        assertTrue(out, out.contains("【PARTS_OK】:" + dstPrefix + "big.bin partSeq:2"));
        for (String key : KEYS) {
            assertSameBytes(new File(srcDir, key), run.dst(dstPrefix + key));
        }
    }

    @Test
    public void urlList() throws Exception {
        TaskRun run = new TaskRun(tmp.getRoot());
        File list = tmp.newFile("urls.txt");
        StringBuilder urls = new StringBuilder();
        for (String key : KEYS) {
            // Every URL goes through the server's path-style endpoint, with the bucket in the
            // path.
            urls.append("http://127.0.0.1:18086/srcbucket/dir/").append(key).append('\n');
        }
        Files.write(list.toPath(), urls.toString().getBytes());
        run.set("srcType", "url").set("srcPrefix", list.getAbsolutePath());
        // From a URL list, the destination key keeps the URL path, bucket and dir/ included, hence
        // the expected prefix srcbucket/dir/.
        assertMigrates(run, new File(root, "srcbucket/dir"), "srcbucket/dir/");
    }

    @Test
    public void linesWithoutSchemeFailAlsoAfterUploadedOnes() throws Exception {
        TaskRun run = new TaskRun(tmp.getRoot());
        File list = tmp.newFile("urls.txt");
        StringBuilder urls = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            // Ten lines with a scheme, made distinct by the i query, alternate with ten copies
            // that have no scheme.
            urls.append("http://127.0.0.1:18086/srcbucket/dir/a.txt?i=" + i + "\n127.0.0.1:18086/srcbucket/dir/a.txt?i=" + i + "\n");
        }
        Files.write(list.toPath(), urls.toString().getBytes());
        run.set("srcType", "url").set("srcPrefix", list.getAbsolutePath()).run("start");
        String stat = run.run("stat");
        // The ten good lines migrate 10 × 20 bytes = 200. The ten lines without a scheme fail,
        // including those that follow uploaded lines.
        assertTrue(stat, stat.contains("okNum=10, okSize=200, failNum=10"));
    }

    @Test
    public void ks3() throws Exception {
        TaskRun run = cloud("ks3", "ks3.example.com", "srcbucket");
        // The source tree is also written into the run's own store, run.ks3, for the ks3 source
        // type.
        writeSource(new File(run.ks3, "srcbucket"));
        assertMigrates(run, new File(root, "srcbucket/dir"), "");
    }

    @Test
    public void ossWithoutAFolderMarker() throws Exception {
        assertMigrates(cloud("oss", "127.0.0.1:18081", "plain"), new File(root, "plain/dir"), "");
    }

    @Test
    public void aws() throws Exception {
        assertMigrates(cloud("aws", "127.0.0.1:18082", "srcbucket"), new File(root, "srcbucket/dir"), "");
    }

    @Test
    public void cos() throws Exception {
        // For cos and bos the domain is a region or a service suffix that the hosts file resolves
        // to a loopback address, not a host and port.
        assertMigrates(cloud("cos", "ap-test", "srcbucket"), new File(root, "srcbucket/dir"), "");
    }

    @Test
    public void bos() throws Exception {
        assertMigrates(cloud("bos", "bos.test", "srcbucket"), new File(root, "srcbucket/dir"), "");
    }

    @Test
    public void qiniuKeepsTheTimesInMilliseconds() throws Exception {
        TaskRun run = cloud("qiniu", "127.0.0.1:18084", "srcbucket");
        assertMigrates(run, new File(root, "srcbucket/dir"), "");
        run.run("export_ok_list", "ok.txt");
        // fileSize=20 is a.txt; its recorded time must equal MTIME exactly, in milliseconds.
        assertTrue(run.read("ok.txt"), run.read("ok.txt").contains("fileSize=20, lastModifiedTime=" + MTIME + ","));
    }

    @Test
    public void upyun() throws Exception {
        assertMigrates(cloud("upyun", "127.0.0.1:18085", "srcbucket"), new File(root, "srcbucket/dir"), "");
    }

    @Test
    public void aWrongSrcBucketIsRefused() throws Exception {
        // bos and upyun are each pointed at the bucket nobucket and must fail the client check.
        for (String[] type : new String[][]{{"bos", "bos.test"}, {"upyun", "127.0.0.1:18085"}}) {
            String out = cloud(type[0], type[1], "nobucket").run("start");
            assertTrue(out, out.contains("srcBucket not exists or AK/SK is wrong"));
            assertTrue(out, out.contains("[ERROR] checkClient false"));
        }
    }
}
