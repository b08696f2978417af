/*
 * Exercises a BOS client by hand against a fixed bucket. It can create a bucket, read object
 * metadata, upload a local file, list keys under a prefix page by page, and download whole or
 * ranged objects while counting their bytes. The constructor builds the one client that every
 * method shares, and destroy shuts it down, so destroy must follow the last call. main runs only
 * the metadata check, inside try/finally so the client is shut down even if the check throws.
 */
package com.velberia.ksc.ks3import.test;

import com.baidubce.BceClientException;
import com.baidubce.BceServiceException;
import com.baidubce.auth.DefaultBceCredentials;
import com.baidubce.services.bos.BosClient;
import com.baidubce.services.bos.BosClientConfiguration;
import com.baidubce.services.bos.model.BosObject;
import com.baidubce.services.bos.model.BosObjectSummary;
import com.baidubce.services.bos.model.GetObjectRequest;
import com.baidubce.services.bos.model.ListObjectsRequest;
import com.baidubce.services.bos.model.ListObjectsResponse;
import com.baidubce.services.bos.model.ObjectMetadata;
import com.baidubce.services.bos.model.PutObjectResponse;
import com.ksyun.ks3.utils.StringUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class BosTrial {
	
	/**
	 * Set once in the constructor and shared by every test method until destroy is called.
	 */
	private BosClient bosClient = null;
	
	public BosTrial() {
		//bos  
		String ak = "";
		String sk = "";
		String domain = "http://bj.bcebos.com";
		
		// Credentials and endpoint go into one configuration, and the client is built from it.
		BosClientConfiguration bosConfig = new BosClientConfiguration();
		bosConfig.setCredentials(new DefaultBceCredentials(ak, sk));
		bosConfig.setEndpoint(domain);		
		bosClient = new BosClient(bosConfig);
	}
	
	public void testCreateBucket() {		
		bosClient.createBucket("bos-bucket1");			
	}
	
	public void testHeadObject() {
		String bucketName = "bos-bucket1";
		String objectKey = "bos_dir/file2";

		try {			
			ObjectMetadata objectMetadata = bosClient.getObjectMetadata(bucketName, objectKey);
			
			System.out.println(objectMetadata.toString());		
			System.out.println(objectMetadata.getETag());
		} catch (BceServiceException e) {
			// Service errors are reported by HTTP status code only; other failures propagate to
			// the caller.
			System.out.println("errorcode=" + e.getStatusCode());
		}		
	}
	
	
	
	public void destroy() {
		bosClient.shutdown();
	}
	
	public void testUpload() throws FileNotFoundException {
		String bucketName = "bos-bucket1";
		String objectKey = "bos_dir/file2";
		// The stream is passed to putObject and closed here, whether the upload succeeds or throws.
		InputStream inputStream = new FileInputStream("E:/bookmarks_16_3_10.html");
		try {
			PutObjectResponse putObjectResponseFromInputStream = 
					bosClient.putObject(bucketName, objectKey, inputStream);
			System.out.println(putObjectResponseFromInputStream.getETag());		
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
	}
	
	public void testList() {
		int maxKeys = 1000;
		String bucketName = "bos-bucket1";
		String prefix = "bos_dir";
		ListObjectsResponse listObjectsResponse = null;
		
		ListObjectsRequest listObjectsRequest = new ListObjectsRequest(bucketName);
		// The prefix is made to end with "/", so "bos_dir" becomes "bos_dir/" and keys such as
		// "bos_dir2/x" are not listed.
		if (!StringUtils.isBlank(prefix)) {
			if (prefix.endsWith("/")) {
				listObjectsRequest.setPrefix(prefix);
			} else {
				listObjectsRequest.setPrefix(prefix + "/");
			}			
		}
		// Each page holds at most 1000 keys.
		listObjectsRequest.setMaxKeys(maxKeys);
		while (true) {
			listObjectsResponse = bosClient.listObjects(listObjectsRequest);
			if (listObjectsResponse == null) {
				System.out.println("[PRODUCER] list object return null");
				return;
			} else {				
				for (BosObjectSummary obj : listObjectsResponse.getContents()) {
					System.out.println(obj.toString());
				}
								
				// A truncated page sets the marker so the next request resumes after the last key
				// returned. A null response returns early without printing the finished line.
				if (listObjectsResponse.isTruncated()) {
					listObjectsRequest.setMarker(listObjectsResponse.getNextMarker());
				} else {
					break;
				}
			}				
		} // end while
		
		System.out.println("[PRODUCER] scan object finished");
	}
	
	public void testGetObject() throws IOException {
		String bucketName = "bos-bucket1";
		String key = "bos_dir/file1";
		
		BosObject obj = bosClient.getObject(bucketName, key);
		InputStream bosIn = obj.getObjectContent();
		
		byte[] buffer = new byte[1024];
		int count = 0;
		int sum = 0;
		// The loop adds up the bytes read until read returns -1 at the end of the stream, so sum
		// is the size downloaded.
		count = bosIn.read(buffer);
		while (count > 0) {
			sum += count;			
			count = bosIn.read(buffer);
		}
		bosIn.close();
		
		System.out.println("count=" + sum);
		
		ObjectMetadata metadata = obj.getObjectMetadata();

		System.out.println(metadata.toString());
		
	}
	
	public void testGetObjectRange() throws IOException {
		String bucketName = "bos-bucket1";
		String key = "bos_dir/file1";
		try {
			GetObjectRequest getObjectRequest = new GetObjectRequest(bucketName,key);
			
			// Only the byte span from 0 to 2 * 1024 = 2048 is requested, so sum reflects that span
			// rather than the whole object.
			getObjectRequest.setRange(0l, 2 * 1024l);						
			BosObject obj = bosClient.getObject(getObjectRequest);
			InputStream bosIn = obj.getObjectContent();
			
			byte[] buffer = new byte[1024];
			int count = 0;
			int sum = 0;
			// Unlike testGetObject, this method closes the stream in finally, even if a read
			// fails.
			try {
				count = bosIn.read(buffer);
				while (count > 0) {
					sum += count;			
					count = bosIn.read(buffer);
				}
			} finally {
				bosIn.close();
			}
			
			System.out.println("count=" + sum);
			
			ObjectMetadata metadata = obj.getObjectMetadata();

			System.out.println(metadata.toString());
		} catch (BceClientException e) {
			e.printStackTrace();
		}
	
	}
	
	public static void main(String[] args) throws IOException {
		BosTrial bosTrial = new BosTrial();
		try {
			bosTrial.testHeadObject();
		} finally {
			bosTrial.destroy();
		}
	}
}
