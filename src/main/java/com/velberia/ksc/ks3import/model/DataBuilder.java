package com.velberia.ksc.ks3import.model;

import com.aliyun.oss.model.OSSObject;
import com.amazonaws.services.s3.model.S3Object;
import com.baidubce.services.bos.model.BosObject;
import com.qcloud.cos.model.COSObject;
import com.ksyun.ks3.dto.Ks3Object;
import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.blob.CloudBlockBlob;
import com.velberia.ksc.ks3import.utils.LocalUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataBuilder {
	static Logger logger = LoggerFactory.getLogger(DataBuilder.class);
	
	/**
	 * Returns null when the file is missing, so callers must check before use.
	 */
	public static Data buildLocalData(File file){
		if(file == null || file.exists() == false){
			return null;
		}
		Data data = new Data();
		data.setFile(file);
		
		data.setMeta(ObjectMetadataBuilder.build(file));
		
		return data;
	}

	/**
	 * Same as the single-argument form, but the metadata also carries the MD5 of the byte range
	 * start to end when one can be computed.
	 */
	public static Data buildLocalData(File file, long start, long end){
		if(file == null || file.exists() == false){
			return null;
		}
		Data data = new Data();
		data.setFile(file);
		
		data.setMeta(ObjectMetadataBuilder.build(file, start, end));
		
		return data;
	}
	
	/**
	 * The returned Data owns the open object stream; the caller must call close on it.
	 */
	public static Data buildAwsS3Data(S3Object s3Object){
		Data data = new Data();
		data.setContent(s3Object.getObjectContent());
		data.setMeta(ObjectMetadataBuilder.build(s3Object.getObjectMetadata()));
		return data;
	}

	public static Data buildKs3Data(Ks3Object ks3Object) {
		Data data = new Data();
		data.setContent(ks3Object.getObjectContent());
		data.setMeta(ObjectMetadataBuilder.build(ks3Object.getObjectMetadata()));
		return data;
	}
	
	public static Data buildOssData(OSSObject ossObject){
		Data data = new Data();
		data.setContent(ossObject.getObjectContent());
		data.setMeta(ObjectMetadataBuilder.build(ossObject.getObjectMetadata()));
		return data;
	}
	
	public static Data buildCosData(COSObject cosObject){
		Data data = new Data();
		data.setContent(cosObject.getObjectContent());
		data.setMeta(ObjectMetadataBuilder.build(cosObject.getObjectMetadata()));
		return data;
	}

	public static Data buildBosData(BosObject bosObject){
		Data data = new Data();
		data.setContent(bosObject.getObjectContent());
		data.setMeta(ObjectMetadataBuilder.build(bosObject.getObjectMetadata()));
		return data;
	}

    /**
     * Returns null when the response headers are empty or the status line is not 2xx; the stream
     * is already open then and is closed here.
     */
    public static Data buildQiNiuData(URLConnection conn) throws IOException {
        Data data = new Data();

        InputStream contentStream = conn.getInputStream();

        data.setContent(contentStream);
        data.setMeta(ObjectMetadataBuilder.build(conn.getHeaderFields()));
        if (data.getMeta() == null) {
            contentStream.close();
            return null;
        }
        return data;
    }

    /**
     * A plain URL source is read the same way as a Qiniu download.
     */
    public static Data buildUrlData(URLConnection conn) throws IOException {
        return buildQiNiuData(conn);
    }

    /**
     * The blob has been downloaded to its temp file; the content is read from there.
     */
    public static Data buildAzureData(CloudBlockBlob blob) throws StorageException, IOException {
        Data data = new Data();
        data.setFile(new File(LocalUtils.getTempFileName(blob.getName())));
        data.setContent(new FileInputStream(data.getFile()));
        data.setMeta(ObjectMetadataBuilder.build(blob));
        return data;
    }

    /**
     * The range file holds only the bytes of one part, with their Content-MD5. Closing the Data
     * removes the file, so a later upload of the key neither resumes from it nor finds it full.
     */
    public static Data buildAzureRangeData(File file) throws IOException {
        Data data = buildLocalData(file, 0, file.length());
        FileInputStream content = new FileInputStream(file);
        data.setContent(content);
        data.setCloser(() -> {
            content.close();
            file.delete();
        });
        return data;
    }
}
