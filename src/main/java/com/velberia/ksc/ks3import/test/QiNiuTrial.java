/*
 * Hand-run trials of the Qiniu SDK. A signing key built from the access and secret keys is shared
 * by a listing client, a stat client and the download URL signer. testList pages through a bucket
 * one item at a time. testHead prints one file's size, hash and put time. testDownload fetches a
 * file through a signed URL into a growable buffer and writes it to disk. main runs the head and
 * download trials.
 */
package com.velberia.ksc.ks3import.test;

import com.velberia.ksc.ks3import.model.FileMeta;
import com.velberia.ksc.ks3import.utils.FileUtils;
import com.qiniu.api.auth.AuthException;
import com.qiniu.api.auth.digest.Mac;
import com.qiniu.api.rs.Entry;
import com.qiniu.api.rs.GetPolicy;
import com.qiniu.api.rs.RSClient;
import com.qiniu.api.rs.URLUtils;
import com.qiniu.api.rsf.ListItem;
import com.qiniu.api.rsf.ListPrefixRet;
import com.qiniu.api.rsf.RSFClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;

import org.apache.commons.codec.EncoderException;

public class QiNiuTrial {
    String ak = "";
    String sk = "";
    /**
     * Field initialisers run in declaration order, so the key exists before both clients are
     * constructed from it.
     */
    Mac mac = new Mac(ak, sk);
    RSFClient qiniuClient = new RSFClient(mac);
    RSClient rsClient = new RSClient(mac);

    /**
     * Each call asks for one item and passes the marker returned by the previous call. The items
     * of a call are printed before its ok() result is checked, so the final call's items are also
     * shown.
     */
    public void testList() {
        int maxKeys = 1;
        String marker = "";
        String keyPrefix = null;        //本演示不使用前缀

        ListPrefixRet ret = null;
        while (true) {
            ret = qiniuClient.listPrifix("qiniuwangyun2", keyPrefix, marker, 1);
            marker = ret.marker;
            for (ListItem item : ret.results) {
                FileMeta fileMeta = new FileMeta(item.key, item.fsize, item.hash, item.putTime);
                System.out.println(fileMeta.toString());
            }

            if (!ret.ok()) {
                // no more items
                System.out.println("[PRODUCER] scan object finished");
                return;
            } else {
                System.out.println("continue....");
            }
        }
    }

    public void testHead()
    {
        // Fetches stat information for one key without downloading the file body.
        Entry statRet = rsClient.stat("qiniuwangyun2", "qwezs.jpg");
        System.out.println("size=" + statRet.getFsize());
        System.out.println("hash=" + statRet.getHash());
        System.out.println("putTime=" + statRet.getPutTime());
    }

    /**
     * Builds the base URL for the domain and key, then signs it with GetPolicy. It opens a
     * connection with 30-second connect and read timeouts and reads the body in 1024-byte chunks.
     * The bytes actually read are written to a local file.
     */
    public void testDownload() throws EncoderException, AuthException, IOException {
        String baseUrl = URLUtils.makeBaseUrl("bucket-cdn.example", "qwezs.jpg");
        GetPolicy getPolicy = new GetPolicy();
        String downloadUrl = getPolicy.makeRequest(baseUrl, mac);
        System.out.println("downloadUrl=" + downloadUrl);

        URL url = new URL(downloadUrl);
        URLConnection conn = url.openConnection();
        System.out.println("after open conn");
        // The timeouts are set before getInputStream, which is where URLConnection actually
        // connects, so they apply to this request.
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(30000);
        InputStream ios = conn.getInputStream();
        System.out.println("after get input stream");

        // A 1 MiB buffer to start with, doubled whenever a larger download needs more room.
        byte[] content = new byte[1024 * 1024];

        byte[] tmp = new byte[1024];
        int ret = -1;
        int offset = 0;
        int readlen = 0;
        try {
            while ((ret = ios.read(tmp, 0, 1024)) != -1) {
                readlen += ret;
                // A chunk is at most 1024 bytes and the buffer is at least 1 MiB, so one doubling
                // always makes room. For example, offset 1048000 plus 1024 exceeds 1048576, so the
                // buffer grows to 2 MiB before the copy.
                if (offset + ret > content.length) {
                    content = Arrays.copyOf(content, content.length * 2);
                }
                System.arraycopy(tmp, 0, content, offset, ret);
                offset += ret;
            }

            // An empty body prints a failure and writes nothing. Otherwise only the first readlen
            // bytes are copied out, so the unused tail of the buffer is not written.
            if (readlen <= 0) {
                System.out.println("read failed");
            } else {
                byte[] accontent = new byte[readlen];
                System.arraycopy(content, 0, accontent, 0, readlen);
                FileUtils.writeBinaryFile("E:/qiniufile4", accontent);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                ios.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * testList is not called here; the head runs first, then the download.
     */
    public static void main(String[] args) throws AuthException, EncoderException, IOException {
        QiNiuTrial qiNiuTrial = new QiNiuTrial();
        qiNiuTrial.testHead();
        qiNiuTrial.testDownload();
    }
}
