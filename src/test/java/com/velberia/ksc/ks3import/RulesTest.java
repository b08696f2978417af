/*
 * Tests that run in-process, with no separate program, calling the task-file loader, the linear
 * retry policy, the file filter, the de-duplicating queue and the destination key builder
 * directly.
 */
package com.velberia.ksc.ks3import;

import com.velberia.ksc.ks3import.config.TaskConfig;
import com.velberia.ksc.ks3import.filter.FileFilter;
import com.velberia.ksc.ks3import.model.FileMeta;
import com.velberia.ksc.ks3import.policy.LinearRetryPolicy;
import com.velberia.ksc.ks3import.uploader.Ks3Uploader;
import com.velberia.ksc.ks3import.utils.AntiDuplicateLinkedBlockingQueue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/** The rules the jobs rest on: the task file, retry delays, filters, de-duplication, keys. */
public class RulesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void taskFileLaterLineWinsAndValuesTakeTheirTypes() throws Exception {
        File conf = tmp.newFile("task.conf");
        // The file repeats onlineMarker and leaves seek empty, and loading must not fail on
        // either.
        Files.write(conf.toPath(), Arrays.asList("srcType=local", "threadsNum=4", "seek=", "partSize=7340032",
                "isPause=true", "useSrcAcl=true", "onlineMarker=a", "onlineMarker=b"), StandardCharsets.UTF_8);
        TaskConfig config = TaskConfig.loadConf(conf.getPath());
        assertEquals("local", config.getSrcType());
        assertEquals(4, config.getThreadsNum());
        assertEquals(7340032L, config.getPartSize());
        assertTrue(config.isPause());
        assertTrue(config.isUseSrcAcl());
        // The later onlineMarker line wins.
        assertEquals("b", config.getOnlineMarker());
        assertEquals(conf.getPath(), config.getFilePath());
        // The loader keeps the file's path and its modification time.
        assertEquals(conf.lastModified(), config.getLastModifyTime());
    }

    @Test
    public void retryDelayGrowsLinearlyUpToTheCap() {
        // The delay is the attempt number times 2000, capped at 1800000. Attempt 3 gives 6000, and
        // attempt 5000 would give 10,000,000, which is cut to 1,800,000.
        LinearRetryPolicy policy = new LinearRetryPolicy(2000, 1800000);
        assertEquals(0, policy.getDelay(0));
        assertEquals(2000, policy.getDelay(1));
        assertEquals(6000, policy.getDelay(3));
        assertEquals(1800000, policy.getDelay(5000));
    }

    @Test
    public void filtersKeepIncludedNamesInTheTimeRange() throws Exception {
        TaskConfig config = new TaskConfig();
        config.setFilterEnable(true);
        // Include takes a comma-separated list of names, and exclude matches tmp/ anywhere in the
        // path.
        config.setFileNameInclude(".jpg,.png");
        config.setFileNameExclude("tmp/");
        // The start and end of the range are separated by #.
        config.setModifyTimeRange("2020-01-01 00:00:00#2021-01-01 00:00:00");
        FileFilter filter = new FileFilter(config);
        long inRange = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2020-06-01 00:00:00").getTime();
        assertTrue(filter.filter(new FileMeta("/d/a.jpg", 1L, "", inRange)));
        assertFalse(filter.filter(new FileMeta("/d/a.txt", 1L, "", inRange)));
        assertFalse(filter.filter(new FileMeta("/d/tmp/a.png", 1L, "", inRange)));
        // 366 days after June 1 2020 is June 2 2021, which is past the end of the range.
        assertFalse(filter.filter(new FileMeta("/d/a.png", 1L, "", inRange + 366L * 24 * 3600 * 1000)));
        // A fresh TaskConfig lets any file pass.
        assertTrue(new FileFilter(new TaskConfig()).filter(new FileMeta("/d/a.txt", 1L, "", 0L)));
    }

    @Test
    public void queueTakesAPathOnceUntilItIsReleased() throws Exception {
        AntiDuplicateLinkedBlockingQueue<FileMeta> queue = new AntiDuplicateLinkedBlockingQueue<FileMeta>(10);
        FileMeta meta = new FileMeta("/d/a", 1L, "", 0L);
        assertTrue(queue.offer(meta, 1, TimeUnit.SECONDS));
        // An element with the same path is accepted but not added: offer returns true and the size
        // stays 1.
        assertTrue(queue.offer(new FileMeta("/d/a", 1L, "", 0L), 1, TimeUnit.SECONDS));
        assertEquals(1, queue.size());
        assertSame(meta, queue.poll(1, TimeUnit.SECONDS));
        // After poll the path is still held, so offering it again returns true without adding it.
        assertTrue(queue.offer(meta, 1, TimeUnit.SECONDS));
        assertEquals(0, queue.size());
        // remove releases the path, and after that the same element is queued again.
        queue.remove(meta);
        assertTrue(queue.offer(meta, 1, TimeUnit.SECONDS));
        assertEquals(1, queue.size());
    }

    @Test
    public void anOfferRefusedByAFullQueueCanBeMadeAgain() throws Exception {
        AntiDuplicateLinkedBlockingQueue<FileMeta> queue = new AntiDuplicateLinkedBlockingQueue<FileMeta>(1);
        FileMeta a = new FileMeta("/d/a", 1L, "", 0L);
        FileMeta b = new FileMeta("/d/b", 1L, "", 0L);
        assertTrue(queue.offer(a, 1, TimeUnit.SECONDS));
        // With the single slot full, every form of offer refuses b.
        assertFalse(queue.offer("b", b));
        assertFalse(queue.offer("c", b, 10, TimeUnit.MILLISECONDS));
        assertFalse(queue.offer(b, 10, TimeUnit.MILLISECONDS));
        assertSame(a, queue.poll(1, TimeUnit.SECONDS));
        // After a poll, every form accepts the same b, so a refused offer leaves no hold on its
        // path. Each b is polled before the next form is tried.
        assertTrue(queue.offer("b", b));
        assertSame(b, queue.poll(1, TimeUnit.SECONDS));
        assertTrue(queue.offer("c", b, 10, TimeUnit.MILLISECONDS));
        assertSame(b, queue.poll(1, TimeUnit.SECONDS));
        assertTrue(queue.offer(b, 10, TimeUnit.MILLISECONDS));
        assertSame(b, queue.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void destinationKeyIsThePathBelowTheSourcePrefixUnderTheDestinationPrefix() {
        // The source prefix /a/b/ is stripped, leaving c/d. Doubled slashes in the destination
        // prefix are collapsed, and its leading slash is dropped.
        assertEquals("d1/d2/c/d", Ks3Uploader.makeDstPath("/a/b/c/d", "local", "/a/b/", "/d1//d2/"));
        // A source prefix without a trailing slash still strips a/b/.
        assertEquals("c/d", Ks3Uploader.makeDstPath("a/b/c/d", "ks3", "a/b", ""));
        // a/b/c/d does not start with b, so the whole path is kept under x/.
        assertEquals("x/a/b/c/d", Ks3Uploader.makeDstPath("a/b/c/d", "ks3", "b", "x/"));
        // A prefix equal to the whole path leaves the last name, and a null destination prefix
        // adds nothing.
        assertEquals("d", Ks3Uploader.makeDstPath("/a/b/c/d", "local", "/a/b/c/d", null));
        // For url sources the key is the URL path without its scheme and host; the srcPrefix, a
        // list file, plays no part.
        assertEquals("files/p.jpg", Ks3Uploader.makeDstPath("http://127.0.0.1:8080/files/p.jpg", "url", "/lists/urls.txt", ""));
        try {
            // A destination prefix made only of separators is rejected with
            // IllegalArgumentException.
            Ks3Uploader.makeDstPath("a/b", "ks3", "", "//");
            fail("a destination prefix of separators only is refused");
        } catch (IllegalArgumentException expected) {
        }
    }
}
