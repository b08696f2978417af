/*
 * Builds a KS3 client for the kss.ksyun.com endpoint and sends a HEAD request for one object key
 * in one bucket. It then prints the returned metadata and its content length.
 */
package com.velberia.ksc.ks3import.test;

import com.ksyun.ks3.dto.HeadObjectResult;
import com.ksyun.ks3.dto.ObjectMetadata;
import com.ksyun.ks3.service.Ks3Client;
import com.ksyun.ks3.service.Ks3ClientConfig;
import com.ksyun.ks3.service.request.HeadObjectRequest;

public class Ks3UtilsTest {
    public static void main(String[] args) {
        String accessKey =   "";
        String secretKey =   "";
        Ks3ClientConfig ks3ClientConfig = new Ks3ClientConfig();
        ks3ClientConfig.setEndpoint("kss.ksyun.com");
        Ks3Client ks3Client=new Ks3Client(accessKey, secretKey,ks3ClientConfig);
        HeadObjectRequest request = new HeadObjectRequest("migrate-trial-2", "c_dir2/10/00025a15ef7101a978127a3613e8da74302f5942b90abe");
        // A HEAD request returns only the object's metadata, so no object body is transferred.
        HeadObjectResult result = ks3Client.headObject(request);
        ObjectMetadata metadata = result.getObjectMetadata();
        System.out.println(metadata.toString());
        System.out.println(metadata.getContentLength());
    }
}
