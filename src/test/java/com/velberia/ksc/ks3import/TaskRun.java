package com.velberia.ksc.ks3import;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the program as a user does, in a process of its own (it ends with System.exit), in a
 * folder that holds the task file, a source folder and the KS3 stand-in's root.
 */
public class TaskRun {

    public final File dir;
    public final File src;
    public final File ks3;
    private final List<String> conf = new ArrayList<>();
    private final List<String> jvmArgs = new ArrayList<>();

    public TaskRun(File dir) {
        this.dir = dir;
        this.src = new File(dir, "src");
        this.ks3 = new File(dir, "ks3");
        new File(ks3, "dstbucket").mkdirs();
        src.mkdirs();
        conf.addAll(Arrays.asList("dstAccessKey=ak", "dstSecretKey=sk", "dstDomain=ks3.example.com",
                "dstBucket=dstbucket", "threadsNum=2", "singleFileSize=5242880", "partSize=5242880",
                "cannedAcl=private", "storageType=STANDARD", "retryCount=0", "reloadEnable=false"));
    }

    /** A local-folder task reading src/ into dstPrefix. */
    public static TaskRun local(File dir, String dstPrefix) throws IOException {
        TaskRun run = new TaskRun(dir);
        run.set("srcType", "local").set("srcPrefix", run.src.getAbsolutePath() + "/").set("dstPrefix", dstPrefix);
        return run;
    }

    /**
     * Sets a task-file key by adding a line: a later line wins, as the program reads the file,
     * and what the program itself appended to the file stays.
     */
    public TaskRun set(String key, String value) throws IOException {
        conf.add(key + "=" + value);
        if (confFile().exists()) {
            Files.write(confFile().toPath(), Arrays.asList(key + "=" + value), StandardCharsets.UTF_8, StandardOpenOption.APPEND);
        }
        return this;
    }

    private File confFile() {
        return new File(dir, "task.conf");
    }

    public TaskRun jvm(String arg) {
        jvmArgs.add(arg);
        return this;
    }

    public File file(String relPath, byte[] data) throws IOException {
        File f = new File(src, relPath);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return f;
    }

    public File dst(String key) {
        return new File(ks3, "dstbucket/" + key);
    }

    public Process start(String... args) throws IOException {
        if (!confFile().exists()) {
            Files.write(confFile().toPath(), conf, StandardCharsets.UTF_8);
        }
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "-Dks3.stub.root=" + ks3.getAbsolutePath()));
        cmd.addAll(jvmArgs);
        cmd.addAll(Arrays.asList("com.velberia.ksc.ks3import.entry.Entry", "-c", "task.conf"));
        cmd.addAll(Arrays.asList(args));
        return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
                .redirectOutput(new File(dir, "out-" + args[0] + ".txt")).start();
    }

    /** Runs one operation to its end and returns what it printed. */
    public String run(String... args) throws Exception {
        Process p = start(args);
        if (!p.waitFor(300, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new AssertionError("did not end: " + Arrays.toString(args) + "\n" + output(args[0]));
        }
        return output(args[0]);
    }

    /** What the last run of this operation printed so far. */
    public String output(String op) throws IOException {
        return read("out-" + op + ".txt");
    }

    public String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }
}
