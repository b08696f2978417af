/*
 * Encrypts and decrypts files through a native library loaded with JNA. The static block picks a
 * library resource for the running operating system, copies it from the classpath into a lib
 * folder under the working directory, and binds it to GO_TRANSFORMER. encrypt and decrypt each
 * place three path strings in native memory and call the matching native function. They read back
 * the returned UTF-8 string, then free the argument buffers and hand the returned string back to
 * the library to release. Both methods need the static block to have loaded the library first.
 */
package com.velberia.ksc.ks3import.utils;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthServer {
    private static final Logger log = LoggerFactory.getLogger(AuthServer.class);
    /**
     * Folder under user.dir that receives the copied library; the resource paths below begin with
     * the same "lib/" prefix, so the copy lands inside it.
     */
    private final static String lBar = "lib";
    /**
     * Bound once by the static block; encrypt and decrypt call through this instance.
     */
    public static GoTransformer GO_TRANSFORMER;

    /**
     * JNA maps each method to the exported native function of the same name, and every argument is
     * the address of a NUL-terminated string.
     */
    public interface GoTransformer extends Library {
        Pointer Encrypter(Pointer keyFile, Pointer srcFile, Pointer dstFile);

        Pointer Decrypter(Pointer keyFile, Pointer srcFile, Pointer dstFile);

        // Frees a string returned by Encrypter or Decrypter
        void freePoint(Pointer cString);
    }

    public static String encrypt(String keyPath, String srcPath, String enDir) {
        // Each buffer holds the UTF-8 byte length plus one byte for the terminator; for example
        // "a/é" is 4 bytes, so 5 are allocated.
        final Pointer p1 = new Memory(keyPath.getBytes(StandardCharsets.UTF_8).length + 1);
        final Pointer p2 = new Memory(srcPath.getBytes(StandardCharsets.UTF_8).length + 1);
        final Pointer p3 = new Memory(enDir.getBytes(StandardCharsets.UTF_8).length + 1);

        p1.setString(0, keyPath);
        p2.setString(0, srcPath);
        p3.setString(0, enDir);

        Pointer result = null;
        try {
            result = GO_TRANSFORMER.Encrypter(p1, p2, p3);
            // The native function returns a string, which is read here as UTF-8 before the finally
            // block releases it.
            return result.getString(0, "utf8");
        } finally {
            // The three buffers are freed whether or not the native call throws; setting a native
            // value to 0 afterwards keeps p1 and p2 from pointing at released memory.
            Native.free(Pointer.nativeValue(p1));
            Native.free(Pointer.nativeValue(p2));
            freeJna(p3);
            Pointer.nativeValue(p1, 0);
            Pointer.nativeValue(p2, 0);
            // result stays null if Encrypter throws, so only a string that the library actually
            // returned is passed back to freePoint.
            if (result != null) {
                GO_TRANSFORMER.freePoint(result);
            }
        }
    }

    /**
     * Same steps as encrypt, but calls Decrypter with the output path as the third argument.
     */
    public static String decrypt(String keyPath, String srcPath, String outPath) {

        final Pointer p1 = new Memory(keyPath.getBytes(StandardCharsets.UTF_8).length + 1);
        final Pointer p2 = new Memory(srcPath.getBytes(StandardCharsets.UTF_8).length + 1);
        final Pointer p3 = new Memory(outPath.getBytes(StandardCharsets.UTF_8).length + 1);

        p1.setString(0, keyPath);
        p2.setString(0, srcPath);
        p3.setString(0, outPath);

        Pointer result = null;
        try {
            result = GO_TRANSFORMER.Decrypter(p1, p2, p3);
            return result.getString(0, "utf8");
        } finally {
            Native.free(Pointer.nativeValue(p1));
            Native.free(Pointer.nativeValue(p2));
            freeJna(p3);
            Pointer.nativeValue(p1, 0);
            Pointer.nativeValue(p2, 0);
            if (result != null) {
                GO_TRANSFORMER.freePoint(result);
            }

        }
    }

    /**
     * Frees one buffer and clears its native value: the same two steps that encrypt and decrypt
     * apply inline to p1 and p2.
     */
    private static void freeJna(Pointer pointer){
        Native.free(Pointer.nativeValue(pointer));
        Pointer.nativeValue(pointer, 0);
    }

    static {
        //load library by absolute path
        String os = System.getProperty("os.name").toLowerCase();
        String getPath = null;
        String resourePath = null;
        // The OS name is lower-cased first, so for example "Mac OS X" matches "mac". On an OS that
        // matches none of the three, the resource path becomes a message text that names no
        // library.
        if (os.contains("mac")) {
            resourePath = "lib/aes_darwin-amd64.dylib";
            String headerPath = "/lib/aes_linux-amd64.h";
        } else if (os.contains("windows")) {
            resourePath = "lib/aes_windows-amd64.dll";
            String headerPath = "/lib/aes_linux-amd64.h";

        } else if (os.contains("linux")) {
            resourePath = "lib/aes_linux-amd64.so";
            String headerPath = "/lib/aes_linux-amd64.h";
        } else {
            resourePath = "Load AesLib getPath Error";
            System.out.println("File Not Exis");
        }

        // ClassLoader resource paths are resolved from the classpath root, which is why these
        // paths have no leading slash.
        InputStream inputStream = AuthServer.class.getClassLoader().getResourceAsStream(resourePath);
        File projectFile = null;
        try {
            projectFile = inputStreamToFile(inputStream, resourePath);
        } catch (Exception e) {
            log.error(e.getMessage());
        }
        // getPath is set only when the copied file exists; it becomes the absolute path given to
        // Native.loadLibrary.
        if (projectFile.exists()) {
            getPath = projectFile.getAbsolutePath();
            log.info("create session with projectFile,path:{}", projectFile.getAbsolutePath());
        } else {
            log.info("create session with projectFile key file not exist");
        }
        System.getProperty("user.dir");
        GO_TRANSFORMER = (GoTransformer) Native.loadLibrary(getPath, GoTransformer.class);
    }

    /**
     * The target is user.dir + "/" + name; on Linux, for example, it is
     * <user.dir>/lib/aes_linux-amd64.so.
     */
    static File inputStreamToFile(InputStream ins, String name) {
        File dir = new File(System.getProperty("user.dir") + "/" + lBar);
        if (!dir.exists()) {
            dir.mkdir();
        }

        // An existing file is reused as is; a copy that fails is deleted below, so a later run
        // copies the library again.
        File file = new File(System.getProperty("user.dir") + "/" + name);
        if (file.exists()) {
            return file;
        }

        try {
            OutputStream os = new FileOutputStream(file);
            int bytesRead = 0;
            int bufferSize = 8192;
            byte[] buffer = new byte[bufferSize];
            // The stream is copied in 8 KB blocks until read returns -1 at its end.
            while ((bytesRead = ins.read(buffer, 0, bufferSize)) != -1) {
                os.write(buffer, 0, bytesRead);
            }
            os.flush();
            os.close();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            file.delete();
        }

        return file;
    }

}
