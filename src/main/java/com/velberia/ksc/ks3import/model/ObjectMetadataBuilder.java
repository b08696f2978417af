/*
 * Converts each source's metadata into a KS3 ObjectMetadata for upload. The sources are local
 * files, Upyun listing entries, BOS, OSS, KS3, S3, Qiniu, Azure blobs, COS and raw HTTP response
 * headers. Each overload copies the length, last-modified time, content headers, ETag and user
 * metadata that its source exposes, and skips null values so those fields stay unset. Content
 * types go through modifyContentType, which upper-cases the charset value. Only the header-map
 * overload can return null, for empty headers or a non-2xx status line, so its callers must check.
 */
package com.velberia.ksc.ks3import.model;

import com.velberia.ksc.ks3import.utils.DateUtils;
import com.velberia.ksc.ks3import.utils.FileUtils;
import com.velberia.ksc.ks3import.utils.UpYunUtils;
import com.ksyun.ks3.dto.ObjectMetadata;
import com.ksyun.ks3.http.HttpHeaders;
import com.ksyun.ks3.utils.StringUtils;
import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.blob.BlobProperties;
import com.microsoft.azure.storage.blob.CloudBlockBlob;
import com.qiniu.storage.model.FileInfo;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObjectMetadataBuilder {
	static Logger logger = LoggerFactory.getLogger(ObjectMetadataBuilder.class);
	
	/**
	 * File.length() and lastModified() return 0 for a missing file, giving zero length and an
	 * epoch time.
	 */
	public static ObjectMetadata build(File file){
		ObjectMetadata meta = new ObjectMetadata();
		meta.setContentLength(file.length());
		meta.setLastModified(new Date(file.lastModified()));
		return meta;
	}

    /**
     * Only the size and last-modified time come from the listing entry, read through UpYunUtils;
     * no content headers are set.
     */
    public static ObjectMetadata buildUpyun(String filePath, Map<String, String> fileInfo) {
        ObjectMetadata meta = new ObjectMetadata();
        meta.setContentLength(UpYunUtils.getSize(fileInfo));

        meta.setLastModified(new Date(UpYunUtils.getLastModifyTime(fileInfo)));
        return meta;
    }

	/**
	 * The content length is the whole file's length whatever the range; only the MD5 covers start
	 * to end. A blank MD5 result leaves ContentMD5 unset.
	 */
	public static ObjectMetadata build(File file, long start, long end){
		ObjectMetadata meta = new ObjectMetadata();
		meta.setContentLength(file.length());
		meta.setLastModified(new Date(file.lastModified()));
		
		String md5Base64 = FileUtils.getFileMd5WithRange(file, start, end);
		if(!StringUtils.isBlank(md5Base64)){
			meta.setContentMD5(md5Base64);
		}
		
		return meta;
	}
	
	/**
	 * Cache-Control is not copied here. The user-metadata map is read without a null check, so the
	 * BOS object must supply one.
	 */
	public static ObjectMetadata build(com.baidubce.services.bos.model.ObjectMetadata bosMeta){
		ObjectMetadata meta = new ObjectMetadata();
		if(bosMeta.getContentMd5() != null){
			meta.setContentMD5(bosMeta.getContentMd5());
		}
		meta.setContentLength(bosMeta.getContentLength());
		if(bosMeta.getLastModified() != null){
			meta.setLastModified(bosMeta.getLastModified());
		}
		if(bosMeta.getContentType() != null){
			meta.setContentType(modifyContentType(bosMeta.getContentType()));
		}
		if(bosMeta.getContentEncoding() != null){
			meta.setContentEncoding(bosMeta.getContentEncoding());
		}
		if(bosMeta.getContentDisposition() != null){
			meta.setContentDisposition(bosMeta.getContentDisposition());
		}
		if(bosMeta.getETag() != null){
			// The ETag goes in as a plain header keyed by the HttpHeaders.ETag enum name.
			meta.setHeader(HttpHeaders.ETag.name(), bosMeta.getETag());
		}
		
		Map<String, String> map = bosMeta.getUserMetadata();
		Set<String> keySet = map.keySet();
		for(String key : keySet){
			String value = map.get(key);
			meta.setUserMeta(key, value);
		}
		return meta;
	}

    /**
     * Keeps everything up to and including "charset=" and upper-cases the rest, so "text/html;
     * charset=utf-8" becomes "text/html; charset=UTF-8". Any parameters after the charset are
     * upper-cased as well. The search is case-sensitive, so "Charset=" is left alone, and types
     * without a charset come back unchanged.
     */
    private static String modifyContentType(String contentType) {
        String realConentType = contentType;
        if (contentType.indexOf("charset=") != -1) {
			realConentType = contentType.substring( 0 , contentType.indexOf("charset=") + "charset=".length() )
					+ contentType.substring(contentType.indexOf("charset=") + "charset=".length()).toUpperCase();
            logger.info("ContentType contains charset, transfer to uppercase {}" , realConentType);
        }
        return realConentType;
    }

    /**
     * Cache-Control is copied here too. User-metadata keys that carry the OSS user-metadata prefix
     * lose it, so x-oss-meta-owner becomes owner; other keys are copied as they are.
     */
    public static ObjectMetadata build(com.aliyun.oss.model.ObjectMetadata ossMeta){
		ObjectMetadata meta = new ObjectMetadata();
		if(ossMeta.getContentMD5() != null){
			meta.setContentMD5(ossMeta.getContentMD5());
		}
		meta.setContentLength(ossMeta.getContentLength());
		if(ossMeta.getLastModified() != null){
			meta.setLastModified(ossMeta.getLastModified());
		}
		if(ossMeta.getContentType() != null){
			meta.setContentType(modifyContentType(ossMeta.getContentType()));
		}
		if(ossMeta.getContentEncoding() != null){
			meta.setContentEncoding(ossMeta.getContentEncoding());
		}
		if(ossMeta.getContentDisposition() != null){
			meta.setContentDisposition(ossMeta.getContentDisposition());
		}
		if(ossMeta.getETag() != null){
			meta.setHeader(HttpHeaders.ETag.name(), ossMeta.getETag());
		}
		if(ossMeta.getCacheControl() != null){
			meta.setCacheControl(ossMeta.getCacheControl());
		}
		Map<String, String> map = ossMeta.getUserMetadata();
		Set<String> keySet = map.keySet();
		for(String key : keySet){
			if(key.startsWith(com.aliyun.oss.internal.OSSHeaders.OSS_USER_METADATA_PREFIX)){
				meta.setUserMeta(key.substring(com.aliyun.oss.internal.OSSHeaders.OSS_USER_METADATA_PREFIX.length()), map.get(key));
			}else{
				meta.setUserMeta(key, map.get(key));
			}
		}
		return meta;
	}
	
	/**
	 * A straight field-by-field copy, with user metadata read through getAllUserMeta.
	 */
	public static ObjectMetadata build(com.ksyun.ks3.dto.ObjectMetadata ks3Meta) {
		ObjectMetadata meta = new ObjectMetadata();
		if(ks3Meta.getContentMD5() != null){
			meta.setContentMD5(ks3Meta.getContentMD5());
		}
		meta.setContentLength(ks3Meta.getContentLength());
		if(ks3Meta.getLastModified() != null){
			meta.setLastModified(ks3Meta.getLastModified());
		}
		if(ks3Meta.getContentType() != null){
			meta.setContentType(modifyContentType(ks3Meta.getContentType()));
		}
		if(ks3Meta.getContentEncoding() != null){
			meta.setContentEncoding(ks3Meta.getContentEncoding());
		}
		if(ks3Meta.getContentDisposition() != null){
			meta.setContentDisposition(ks3Meta.getContentDisposition());
		}
		if(ks3Meta.getETag() != null){
			meta.setHeader(HttpHeaders.ETag.name(), ks3Meta.getETag());
		}
		if(ks3Meta.getCacheControl() != null){
			meta.setCacheControl(ks3Meta.getCacheControl());
		}
		Map<String, String> map = ks3Meta.getAllUserMeta();
		Set<String> keySet = map.keySet();
		for(String key : keySet){
			meta.setUserMeta(key, map.get(key));
		}
		return meta;
	}
	
	/**
	 * Same mapping as the KS3 overload, with user metadata from getUserMetadata.
	 */
	public static ObjectMetadata build(com.amazonaws.services.s3.model.ObjectMetadata awsMeta) {
		ObjectMetadata meta = new ObjectMetadata();
		if(awsMeta.getContentMD5() != null){
			meta.setContentMD5(awsMeta.getContentMD5());
		}
		meta.setContentLength(awsMeta.getContentLength());
		if(awsMeta.getLastModified() != null){
			meta.setLastModified(awsMeta.getLastModified());
		}
		if(awsMeta.getContentType() != null){
			meta.setContentType(modifyContentType(awsMeta.getContentType()));
		}
		if(awsMeta.getContentEncoding() != null){
			meta.setContentEncoding(awsMeta.getContentEncoding());
		}
		if(awsMeta.getContentDisposition() != null){
			meta.setContentDisposition(awsMeta.getContentDisposition());
		}
		if(awsMeta.getETag() != null){
			meta.setHeader(HttpHeaders.ETag.name(), awsMeta.getETag());
		}
		if(awsMeta.getCacheControl() != null){
			meta.setCacheControl(awsMeta.getCacheControl());
		}
		Map<String, String> map = awsMeta.getUserMetadata();
		Set<String> keySet = map.keySet();
		for(String key : keySet){
			meta.setUserMeta(key, map.get(key));
		}
		return meta;
	}


	/**
	 * Qiniu's putTime counts 100 ns units.
	 */
	public static ObjectMetadata build(FileInfo fileInfo) {
		ObjectMetadata meta = new ObjectMetadata();
		meta.setContentLength(fileInfo.fsize);
		// Dividing by 10000 turns 100 ns units into milliseconds, so 15000000000000000 becomes
		// 1500000000000.
		meta.setLastModified(new Date(fileInfo.putTime / 10000));
		if(fileInfo.mimeType != null){
			meta.setContentType(modifyContentType(fileInfo.mimeType));
		}
		if(fileInfo.hash != null){
			// Qiniu's file hash is passed on as the ETag header.
			meta.setHeader(HttpHeaders.ETag.name(), fileInfo.hash);
		}
		return meta;
	}

	public static ObjectMetadata build(CloudBlockBlob blob) throws StorageException {
		// This calls the service to refresh properties and metadata before they are read, and
		// throws StorageException if that call fails.
		blob.downloadAttributes();
		BlobProperties properties = blob.getProperties();
		ObjectMetadata meta = new ObjectMetadata();
		meta.setContentLength(properties.getLength());
		meta.setLastModified(properties.getLastModified());
		if(properties.getContentType() != null){
			meta.setContentType(modifyContentType(properties.getContentType()));
		}
		if(properties.getContentMD5() != null){
			meta.setContentMD5(properties.getContentMD5());
		}
		if(properties.getContentEncoding() != null){
			meta.setContentEncoding(properties.getContentEncoding());
		}
		if(properties.getContentDisposition() != null){
			meta.setContentDisposition(properties.getContentDisposition());
		}
		if(properties.getCacheControl() != null){
			meta.setCacheControl(properties.getCacheControl());
		}
		for(Map.Entry<String, String> entry : blob.getMetadata().entrySet()){
			meta.setUserMeta(entry.getKey(), entry.getValue());
		}
		return meta;
	}

	/**
	 * COS user metadata comes without its x-cos-meta- prefix, as the KS3 metadata takes it.
	 */
	public static ObjectMetadata build(com.qcloud.cos.model.ObjectMetadata cosMeta) {
		// Only length, last-modified time, content type, ETag and user metadata are copied; MD5,
		// encoding, disposition and cache-control are not.
		ObjectMetadata meta = new ObjectMetadata();
		meta.setContentLength(cosMeta.getContentLength());
		if(cosMeta.getLastModified() != null){
			meta.setLastModified(cosMeta.getLastModified());
		}
		if(cosMeta.getContentType() != null){
			meta.setContentType(modifyContentType(cosMeta.getContentType()));
		}
		if(cosMeta.getETag() != null){
			meta.setHeader(HttpHeaders.ETag.name(), cosMeta.getETag());
		}
		for(Map.Entry<String, String> entry : cosMeta.getUserMetadata().entrySet()){
			meta.setUserMeta(entry.getKey(), entry.getValue());
		}
		return meta;
	}

    /**
     * Expects a map like URLConnection.getHeaderFields(), where the null key holds the status
     * line.
     */
    public static ObjectMetadata build(Map<String, List<String>> headers) {
        if (headers.isEmpty()) {
            logger.error("headers is empty");
            return null;
        }
        // With no status line present the check is skipped and the headers are parsed anyway.
        if(headers.containsKey(null) && !headers.get(null).isEmpty()) {
            String statusLine = headers.get(null).get(0);
            // "HTTP/1.1 200 OK" matches; "HTTP/1.1 404 Not Found" fails, and the method returns
            // null.
            if(!statusLine.matches("HTTP/\\d.\\d 2\\d\\d .*")) {
                logger.error("http request failed, " + headers.get(null).get(0));
                return null;
            }
        }
        ObjectMetadata meta = new ObjectMetadata();

        // Long.valueOf throws NumberFormatException on a non-numeric value, and it is not caught
        // here. Without this header the length stays unset.
        if (headers.containsKey("Content-Length") && !headers.get("Content-Length").isEmpty()) {
            meta.setContentLength(Long.valueOf(headers.get("Content-Length").get(0)));
        }

        if (headers.containsKey("Content-Type") && !headers.get("Content-Type").isEmpty()) {
            String contentType = headers.get("Content-Type").get(0);
            meta.setContentType(modifyContentType(contentType));
        }

        if (headers.containsKey("Content-Encoding") && !headers.get("Content-Encoding").isEmpty()) {
            meta.setContentEncoding(headers.get("Content-Encoding").get(0));
        }

        if (headers.containsKey("Content-Disposition") && !headers.get("Content-Disposition").isEmpty()) {
            meta.setContentDisposition(headers.get("Content-Disposition").get(0));
        }

        if (headers.containsKey("Content-Language") && !headers.get("Content-Language").isEmpty()) {
            meta.setHeader("Content-Language", headers.get("Content-Language").get(0));
        }

        if (headers.containsKey("ETag")) {
            meta.setHeader(HttpHeaders.ETag.name(), headers.get("ETag").get(0));
        }

        if (headers.containsKey("Cache-Control") && !headers.get("Cache-Control").isEmpty()) {
            meta.setCacheControl(headers.get("Cache-Control").get(0));
        }

        if (headers.containsKey("Expires") && !headers.get("Expires").isEmpty()) {
            meta.setHeader(HttpHeaders.Expires.name(), headers.get("Expires").get(0));
        }

        // The value is parsed as an RFC 822 date. On failure the error is only logged,
        // last-modified stays unset and the rest of the metadata is still returned.
        if (headers.containsKey("Last-Modified") && !headers.get("Last-Modified").isEmpty()) {
            try {
                Date lastModified = DateUtils.parseRfc822Date(headers.get("Last-Modified").get(0));
                meta.setLastModified(lastModified);
            } catch (Exception e) {
                logger.error("Unknow date format:" + headers.get("Last-Modified").get(0));
            }
        }
        return meta;
    }
}
