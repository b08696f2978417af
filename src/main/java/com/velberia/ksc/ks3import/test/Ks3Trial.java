/*
 * Exercises a KS3 client by hand. It pages through keys under a prefix, reads an object's metadata
 * with a HEAD request, and fetches whole or ranged objects to print their last-modified time, MD5
 * and ETag. The constructor builds the single client that every method uses, and main runs only
 * the HEAD check.
 */
package com.velberia.ksc.ks3import.test;

import com.ksyun.ks3.dto.GetObjectResult;
import com.ksyun.ks3.dto.HeadObjectResult;
import com.ksyun.ks3.dto.Ks3Object;
import com.ksyun.ks3.dto.Ks3ObjectSummary;
import com.ksyun.ks3.dto.ObjectListing;
import com.ksyun.ks3.exception.Ks3ClientException;
import com.ksyun.ks3.exception.Ks3ServiceException;
import com.ksyun.ks3.http.HttpClientConfig;
import com.ksyun.ks3.service.Ks3Client;
import com.ksyun.ks3.service.Ks3ClientConfig;
import com.ksyun.ks3.service.request.GetObjectRequest;
import com.ksyun.ks3.service.request.HeadObjectRequest;
import com.ksyun.ks3.service.request.ListObjectsRequest;
import com.ksyun.ks3.utils.StringUtils;

import java.util.List;

import org.apache.commons.io.IOUtils;

public class Ks3Trial {
	
	private Ks3Client ks3Client = null;
	
	public Ks3Trial() {
		//ks3  
		String domain = "kss.ksyun.com";
		String ak = "";
		String sk = "";
		
		Ks3ClientConfig ks3ClientConfig = new Ks3ClientConfig();
		ks3ClientConfig.setEndpoint(domain);
		// Plain HTTP is used, and path-style access puts the bucket name in the request path
		// rather than in the host name.
		ks3ClientConfig.setProtocol(Ks3ClientConfig.PROTOCOL.http);
		ks3ClientConfig.setPathStyleAccess(true);
		HttpClientConfig httpConfig = new HttpClientConfig();
		// Both timeouts are in milliseconds: 30 * 1000 = 30000, that is 30 seconds to connect and
		// 30 seconds of socket inactivity.
		httpConfig.setConnectionTimeOut(30*1000);
		httpConfig.setSocketTimeOut(30*1000);
		ks3ClientConfig.setHttpClientConfig(httpConfig);
		
		ks3Client = new Ks3Client(ak, sk, ks3ClientConfig);
	}
	
	public void testList(){
		String srcBucket = "c-bucket1";
		String prefix = "c_dir10";
		ObjectListing list = null;
		
		ListObjectsRequest request = new ListObjectsRequest(srcBucket);
		// The prefix is normalised to end with "/", so "c_dir10" lists only keys under "c_dir10/".
		if (!StringUtils.isBlank(prefix)) {
			if (prefix.endsWith("/")) {
				request.setPrefix(prefix);
			} else {
				request.setPrefix(prefix + "/");
			}			
		}		
		
		while(true) {
			// A failed page ends the trial after printing the error, as a null listing does.
			try {
				list = ks3Client.listObjects(request);
			} catch (Ks3ServiceException e) {
				e.printStackTrace();
				return;
			} catch (Ks3ClientException e) {
				e.printStackTrace();
				return;
			}
			
			if (list == null) {
				System.out.println("[PRODUCER] list object return null");				 
				return;				
			} else {
				
				List<Ks3ObjectSummary> objList = list.getObjectSummaries();
				for (Ks3ObjectSummary obj : objList) {
					System.out.println(obj.toString());
				}
				
				// When the listing is truncated, the next marker is carried into the same request
				// object, so the loop continues from where the page ended; an untruncated page
				// ends the loop.
				if (list.isTruncated()) {
					request.setMarker(list.getNextMarker());
				} else {
					break;
				}
				
			} // end else
			
		}// end while				
		System.out.println("[PRODUCER] scan object finished");
	}
	
	public void testHead() {
		String srcBucket = "migrate-trial-3";
		String key = "local_to_ks3_dir/xaa";
		
		try {
			//HeadObjectRequest
			HeadObjectRequest e = new HeadObjectRequest(srcBucket, key);
			
			// The HEAD request returns metadata without the body; a client exception is printed
			// and the method returns normally.
			HeadObjectResult result = ks3Client.headObject(e);
			System.out.println(result.toString());
			
			System.out.println("before output metadata =================");
			System.out.println(result.getObjectMetadata().toString());
			System.out.println("after output metadata =================");
			System.out.println(result.getObjectMetadata().getContentMD5());
			System.out.println("after head =================");
			
		} catch (Ks3ClientException e) {
			e.printStackTrace();
		}	
		
	}
	
	public void testDownload() {
		String srcBucket = "migrate-trial-5";
		String key = "bos_to_ks3_dir/file1";
		
		try {
			GetObjectResult getObjectResult = ks3Client.getObject(srcBucket, key);
			
			Ks3Object ks3Object = getObjectResult.getObject();
			
			// Only metadata is printed; the object content stream is closed unread.
			System.out.println(ks3Object.getObjectMetadata().getLastModified() + ", " + ks3Object.getObjectMetadata().getContentMD5() + ", " + ks3Object.getObjectMetadata().getETag());
			IOUtils.closeQuietly(ks3Object.getObjectContent());
			
			System.out.println("after download =================");
			
		} catch (Ks3ClientException e) {
			e.printStackTrace();
		}	
		
	}
	
/**
 * Same as testDownload, but limited by setRange to the byte span from 0 to 20, so only a small
 * part of the object is requested.
 */
public void testDownloadRange() {
		
		String srcBucket = "c-bucket1";
		String key = "c_dir10/00025549b7a76c00029ecbc2bf657174fe8ae65ddad36f";
		
		GetObjectRequest request = new GetObjectRequest(srcBucket, key);
		request.setRange(0L, 20L);
		
		try {
			GetObjectResult getObjectResult = ks3Client.getObject(request);
			
			Ks3Object ks3Object = getObjectResult.getObject();
			
			System.out.println(ks3Object.getObjectMetadata().getLastModified() + ", " + ks3Object.getObjectMetadata().getContentMD5() + ", " + ks3Object.getObjectMetadata().getETag());
			// The content stream is closed unread, so only the metadata of the ranged response is
			// used.
			IOUtils.closeQuietly(ks3Object.getObjectContent());
			
		} catch (Ks3ClientException e) {
			e.printStackTrace();
		}	
		
	}
	
	/**
	 * Only the HEAD check runs here; the other test methods must be called explicitly to exercise
	 * them.
	 */
	public static void main(String[] args) {
		Ks3Trial ks3Trial = new Ks3Trial();
		
		ks3Trial.testHead();
	}
}
