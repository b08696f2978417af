/*
 * Hand-run trials of the OSS client. The constructor creates one client for the Shanghai endpoint,
 * and each test method uses it for one call pattern: a paged listing, a metadata head, a full
 * download written to a local file, or a ranged get. main runs only the full download and calls
 * destroy in a finally block so the client is shut down even when the trial throws.
 */
package com.velberia.ksc.ks3import.test;

import com.aliyun.oss.ClientException;
import com.aliyun.oss.OSSClient;
import com.aliyun.oss.OSSException;
import com.aliyun.oss.model.GetObjectRequest;
import com.aliyun.oss.model.ListObjectsRequest;
import com.aliyun.oss.model.OSSObject;
import com.aliyun.oss.model.OSSObjectSummary;
import com.aliyun.oss.model.ObjectListing;
import com.aliyun.oss.model.ObjectMetadata;
import com.velberia.ksc.ks3import.utils.FileUtils;
import com.ksyun.ks3.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class OssTrial {
    /**
     * Created once per instance in the constructor and shared by every test method; destroy shuts
     * it down.
     */
    private OSSClient ossClient = null;
    String ak ="";
    String sk = "";
    String domain = "oss-cn-shanghai.aliyuncs.com";
    public OssTrial()
    {
        ossClient  = new OSSClient(domain, ak, sk);
    }

    public void destroy() {
        ossClient.shutdown();
    }

    /**
     * Pages through a bucket listing, printing each key and its last-modified time. After a
     * truncated page, the request's marker is set to that page's next marker. The loop ends when a
     * page is not truncated.
     */
    public void testList()
    {
        String bucket = "img-jianhuang";
        String key = "0test6_image.png1";
        int maxKeys = 1;
        ObjectListing objectListing = null;
        ListObjectsRequest listObjectsRequest = new ListObjectsRequest(bucket);
        String prefix = "";
        // The prefix is empty here, so no prefix is set. When one is given, a trailing separator
        // is ensured, so "img" becomes "img/" and only keys under that directory are listed.
        if ( !StringUtils.isBlank(prefix))
        {
            if (prefix.endsWith("/"))
            {
                listObjectsRequest.setPrefix(prefix);
            }
            else
            {
                listObjectsRequest.setPrefix(prefix + "/");
            }
        }
        // One key per page makes every object cost its own request, which exercises the marker
        // paging.
        listObjectsRequest.setMaxKeys(maxKeys);

        while (true)
        {
            try {
                objectListing = ossClient.listObjects(listObjectsRequest);
            } catch (OSSException e) {
                e.printStackTrace();
                // Any OSS or client error ends the trial after printing it, as a null listing does.
                return;
            } catch (ClientException e) {
                e.printStackTrace();
                return;
            }
            if (objectListing == null)
            {
                System.out.println("[PRODUCER] list object return null");
                return;
            }
            List<OSSObjectSummary> sums = objectListing.getObjectSummaries();
            for (OSSObjectSummary obj : sums)
            {
                System.out.println(obj.getKey() + ", " + obj.getLastModified());
            }

            if (!objectListing.isTruncated())
            {
                break;
            }
            else
            {
                // Reuses the same request object, so only the marker changes between pages.
                listObjectsRequest.setMarker(objectListing.getNextMarker());
            }
        }
        System.out.println("[PRODUCER] scan object finished");
    }

    public void testHead()
    {
        String bucket = "img-jianhuang";
        String key = "0test6_image.png";
        try {
            ObjectMetadata objectMeta = ossClient.getObjectMetadata(bucket, key);
            System.out.println("key=" + key + ", " + objectMeta.getLastModified() + ", " + objectMeta.getContentMD5() + ", " + objectMeta.getETag());
        } catch (ClientException e) {
            e.printStackTrace();
        } catch (OSSException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole object into an array sized from its content length, copying 1024-byte chunks
     * at the running offset. The file is written only when the bytes read add up to that length.
     */
    public void testGetObject()
    {
        String bucket = "img-jianhuang";
        String key = "IMG_0651.PNG";
        OSSObject ossObject = ossClient.getObject(bucket, key);
        ObjectMetadata objectMeta = ossObject.getObjectMetadata();
        System.out.println(objectMeta.getLastModified() + ", " + objectMeta.getContentMD5() + ", " + objectMeta.getETag());
        InputStream ios = ossObject.getObjectContent();
        byte[] content = new byte[(int)objectMeta.getContentLength()];

        byte[] tmp = new byte[1024];
        int ret = -1;
        int offset = 0;
        int readlen = 0;
        try {
            System.out.println("content len=" + objectMeta.getContentLength());
            while ((ret = ios.read(tmp, 0, 1024)) != -1) {
                readlen += ret;
                System.arraycopy(tmp, 0, content, offset, ret);
                offset += ret;
            }

            // For a 3000-byte object the reads return 1024, 1024 and 952, so readlen is 3000 and
            // the file is written; a stream that ends early leaves readlen short and nothing is
            // written.
            if (readlen != objectMeta.getContentLength()) {
                System.out.println("read failed, ret=" + readlen);
            } else {
                FileUtils.writeBinaryFile("E:/ossfile2", content);
            }



        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            // Closes the object stream whether the read succeeded or threw.
            try {
                ios.close();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    public void testGetObjectRange()
    {
        String bucket = "img-jianhuang";
        String key = "0test6_image.png";

        GetObjectRequest getObjectRequest = new GetObjectRequest(bucket, key);
        // Requests bytes 0 to 10 inclusive, that is 11 bytes; only metadata is printed and the
        // stream is closed unread.
        getObjectRequest.setRange(0, 10);
        OSSObject ossObject = ossClient.getObject(getObjectRequest);
        ObjectMetadata objectMeta = ossObject.getObjectMetadata();
        System.out.println(objectMeta.getLastModified() + ", " + objectMeta.getContentMD5() + ", " + objectMeta.getETag());
        // Closing the object releases its stream without reading the body; closeQuietly ignores
        // any error from the close.
        IOUtils.closeQuietly(ossObject);

    }


    /**
     * Only testGetObject runs; the finally block shuts the client down even if the download
     * throws.
     */
    public static void main(String[] args) {
        OssTrial ossTrial = new OssTrial();
        try {
            ossTrial.testGetObject();
        } finally {
            ossTrial.destroy();

        }
    }
}
