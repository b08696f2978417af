/*
 * Creates one client per storage service and keeps it for the whole process. Each getter returns
 * the stored static instance if there is one; otherwise it builds it from the TaskConfig of that
 * first call, and configs passed in later calls are ignored. Source clients read the src domain,
 * keys and HTTPS flag; only getDstKs3Client uses the dst settings. Pool sizes come from
 * getMaxConnections, so the thread count times the part-upload pool size can be served at once.
 * shutDownClient closes the client that matches the task's source type.
 */
package com.velberia.ksc.ks3import.utils;

import com.aliyun.oss.ClientConfiguration;
import com.aliyun.oss.OSSClient;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.baidubce.Protocol;
import com.baidubce.auth.DefaultBceCredentials;
import com.baidubce.services.bos.BosClient;
import com.baidubce.services.bos.BosClientConfiguration;
import com.velberia.ksc.ks3import.config.TaskConfig;
import com.velberia.ksc.ks3import.constants.TaskType;
import com.ksyun.ks3.http.HttpClientConfig;
import com.ksyun.ks3.service.Ks3Client;
import com.ksyun.ks3.service.Ks3ClientConfig;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.qcloud.cos.COSClient;
import com.qcloud.cos.ClientConfig;
import com.qcloud.cos.auth.BasicCOSCredentials;
import com.qcloud.cos.auth.COSCredentials;
import com.qcloud.cos.http.HttpProtocol;
import com.qcloud.cos.region.Region;
import com.qiniu.storage.BucketManager;
import com.qiniu.storage.Configuration;
import com.qiniu.util.Auth;

import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.text.MessageFormat;

import main.java.com.UpYun;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 客户端管理器
 */
public class DataSourceUtils {

    private static final Logger log = LoggerFactory.getLogger(DataSourceUtils.class);

    private static Ks3Client ks3Client = null;//源ks3client

    private static Ks3Client dstKs3Client = null;//目标ks3client

    private static OSSClient ossClient = null;//ossclient

    private static BosClient bosClient = null;//bosclient

    private static COSClient cosClient = null;//cosClient

    private static BucketManager qiNiuBucketManager = null;//七牛

    private static Auth qiNiuAuth = null;//七牛 Auth

    private static AmazonS3Client amazonS3Client = null;//s3Client

    private static CloudBlobClient blobClient = null;//azureClient

    private static CloudBlobContainer container = null;

    private static UpYun upYun = null;//UpYun

    /**
     * Uses plain HTTP with virtual-host style addressing and 60 s connect and socket timeouts; the
     * version string is appended to the default user agent.
     */
    public static Ks3Client getKs3Client(TaskConfig taskConfig) {
        if (null != ks3Client) {
            return ks3Client;
        }
        Ks3ClientConfig config = new Ks3ClientConfig();
        config.setEndpoint(taskConfig.getSrcDomain());

        config.setProtocol(Ks3ClientConfig.PROTOCOL.http);
        config.setPathStyleAccess(false);

        HttpClientConfig httpClientConfig = new HttpClientConfig();
        httpClientConfig.setConnectionTimeOut(60 * 1000);
        httpClientConfig.setSocketTimeOut(60 * 1000);

        httpClientConfig.setMaxConnections(getMaxConnections(taskConfig, httpClientConfig.getMaxConnections()));
        httpClientConfig.setUserAgent(httpClientConfig.getUserAgent() + " " + Ks3VersionInfoUtils.getVersion());
        config.setHttpClientConfig(httpClientConfig);

        ks3Client = new Ks3Client(taskConfig.getSrcAccessKey(), taskConfig.getSrcSecretKey(), config);
        return ks3Client;
    }

	/**
	 * Unlike the source client, this one does not call getMaxConnections, so it keeps the
	 * library's default pool size; domain mode comes from the config.
	 */
	public static Ks3Client getDstKs3Client(TaskConfig taskConfig) {
		if (null != dstKs3Client) {
			return dstKs3Client;
		}
		Ks3ClientConfig config = new Ks3ClientConfig();
		config.setEndpoint(taskConfig.getDstDomain());
		config.setDomainMode(taskConfig.isDstDomainMode());
		config.setProtocol(Ks3ClientConfig.PROTOCOL.http);
		config.setPathStyleAccess(false);

		HttpClientConfig httpClientConfig = new HttpClientConfig();
		httpClientConfig.setConnectionTimeOut(60 * 1000);
		httpClientConfig.setSocketTimeOut(60 * 1000);

		httpClientConfig.setUserAgent(httpClientConfig.getUserAgent() + " " + Ks3VersionInfoUtils.getVersion());
		config.setHttpClientConfig(httpClientConfig);
		dstKs3Client = new Ks3Client(taskConfig.getDstAccessKey(), taskConfig.getDstSecretKey(), config);
		return dstKs3Client;
	}

    public static OSSClient getOssClient(TaskConfig taskConfig) {
        if (null != ossClient) {
            return ossClient;
        }
        ossClient = new OSSClient(taskConfig.getSrcDomain(), taskConfig.getSrcAccessKey(), taskConfig.getSrcSecretKey());
        // The pool size is set on the configuration object taken from the client that was just
        // constructed.
        ClientConfiguration ossConfig = ossClient.getClientConfiguration();
        ossConfig.setMaxConnections(getMaxConnections(taskConfig, ossConfig.getMaxConnections()));
        return ossClient;

    }

    public static COSClient getCosClient(TaskConfig taskConfig) {
        if (null != cosClient) {
            return cosClient;
        }
        // The region name is taken from srcDomain, so for this source type that field holds a
        // region rather than a host.
        ClientConfig clientConfig = new ClientConfig(new Region(taskConfig.getSrcDomain()));
        COSCredentials cred = new BasicCOSCredentials(taskConfig.getSrcAccessKey(), taskConfig.getSrcSecretKey());
        clientConfig.setHttpProtocol(taskConfig.isUseHttps()?HttpProtocol.https:HttpProtocol.http);
        clientConfig.setMaxConnectionsCount(getMaxConnections(taskConfig, clientConfig.getMaxConnectionsCount()));
        cosClient = new COSClient(cred, clientConfig);
        return cosClient;
    }

    public static BosClient getBosClient(TaskConfig taskConfig) {
        if (null != bosClient) {
            return bosClient;
        }
        BosClientConfiguration config = new BosClientConfiguration();
        config.setCredentials(
                new DefaultBceCredentials(taskConfig.getSrcAccessKey(), taskConfig.getSrcSecretKey()));
        config.setEndpoint(taskConfig.getSrcDomain());
        config.setConnectionTimeoutInMillis(60 * 1000);
        config.setSocketTimeoutInMillis(60 * 1000);
        config.setProtocol(taskConfig.isUseHttps()?Protocol.HTTPS:Protocol.HTTP);
        config.setMaxConnections(getMaxConnections(taskConfig, config.getMaxConnections()));
        bosClient = new BosClient(config);
        return bosClient;
    }

    public static BucketManager getQiNiuBucketManager(TaskConfig taskConfig) {
        if (null != qiNiuBucketManager) {
            return qiNiuBucketManager;
        }
        //设置域名信息
        Configuration c = new Configuration(com.qiniu.storage.Region.region0());
        if (taskConfig.isUseHttps()) {
            c.useHttpsDomains = true;
        } else {
            c.useHttpsDomains = false;
        }
        // For this client the computed connection count is applied to the idle-connection limit of
        // the pool.
        c.connectionPoolMaxIdleCount = getMaxConnections(taskConfig, c.connectionPoolMaxIdleCount);

        qiNiuBucketManager = new BucketManager(getAuth(taskConfig), c);
        return qiNiuBucketManager;

    }

    public static Auth getAuth(TaskConfig taskConfig) {
        if (null != qiNiuAuth) {
            return qiNiuAuth;
        }
        // 设置需要操作的账号的AK和SK
        qiNiuAuth = Auth.create(taskConfig.getSrcAccessKey(), taskConfig.getSrcSecretKey());
        return qiNiuAuth;

    }

    public static AmazonS3Client getAmazonS3Client(TaskConfig taskConfig) {
        if (null != amazonS3Client) {
            return amazonS3Client;
        }

        com.amazonaws.ClientConfiguration s3ClientConfig = new com.amazonaws.ClientConfiguration();
        s3ClientConfig.setProtocol(taskConfig.isUseHttps()? com.amazonaws.Protocol.HTTPS:com.amazonaws.Protocol.HTTP);
        s3ClientConfig.setConnectionTimeout(60 * 1000);
        s3ClientConfig.setSocketTimeout(60 * 1000);

        s3ClientConfig.setMaxConnections(getMaxConnections(taskConfig, s3ClientConfig.getMaxConnections()));

        AWSCredentials awsCredentials = new BasicAWSCredentials(taskConfig.getSrcAccessKey(), taskConfig.getSrcSecretKey());

        amazonS3Client = new AmazonS3Client(awsCredentials, s3ClientConfig);

        // The endpoint is set after construction, replacing the client's default endpoint with
        // srcDomain.
        amazonS3Client.setEndpoint(taskConfig.getSrcDomain());
        return amazonS3Client;
    }

    public static CloudBlobClient getAzureClient(TaskConfig taskConfig) {
        if (null != blobClient) {
            return blobClient;
        }
        try {
            // The access key fills AccountName, the secret key fills AccountKey and srcDomain
            // fills EndpointSuffix. With HTTPS the string begins
            // "DefaultEndpointsProtocol=https;AccountName=".
            String storageConnectionString =
                    "DefaultEndpointsProtocol={0};AccountName={1};AccountKey={2};EndpointSuffix={3}";
            // Retrieve storage account from connection-string.
            String ACCOUNT_NAME = taskConfig.getSrcAccessKey();
            String ACCOUNT_KEY = taskConfig.getSrcSecretKey();
            String END_POINT = taskConfig.getSrcDomain();
            String PROTOCOL = taskConfig.isUseHttps()?"https":"http";
            CloudStorageAccount storageAccount = null;

            storageAccount = CloudStorageAccount.parse(MessageFormat.format(storageConnectionString, PROTOCOL, ACCOUNT_NAME, ACCOUNT_KEY, END_POINT));

            blobClient = storageAccount.createCloudBlobClient();
        } catch (URISyntaxException | InvalidKeyException e) {
            // On a parse or key error, the error is logged and null is returned. blobClient stays
            // null, so the next call tries again.
            log.error(e.getMessage(), e);
        }

        return blobClient;
    }

    public static UpYun getUpYun(TaskConfig taskConfig) {
        if (null != upYun) {
            return upYun;
        }

        // 创建一个对象
        upYun = new UpYun(taskConfig.getSrcBucket(), taskConfig.getSrcAccessKey(), taskConfig.getSrcSecretKey());
        // The bucket and keys are given to the constructor, and srcDomain becomes the API domain.
        upYun.setApiDomain(taskConfig.getSrcDomain());
        return upYun;
    }

    /**
     * 关闭oss/bos/cos客户端,释放资源
     */
    public static void shutDownClient(TaskConfig taskConfig) {
        // Only the OSS, BOS and COS source types are handled, each matched case-insensitively by
        // enum name; the matching getter must have created that client first. Other types do
        // nothing.
        if (TaskType.OSS.name().equalsIgnoreCase(taskConfig.getSrcType())) {
            log.info("shut down ossClient");
            ossClient.shutdown();
        } else if (TaskType.BOS.name().equalsIgnoreCase(taskConfig.getSrcType())) {
            log.info("shut down bosClient");
            bosClient.shutdown();
        } else if (TaskType.COS.name().equalsIgnoreCase(taskConfig.getSrcType())) {
            log.info("shut down cosClient");
            cosClient.shutdown();
        }
    }

	/**
	 * 为了分片上传分配足够的连接数,默认使用参数值
	 *
	 * @param taskConfig
	 * @param defaultMaxConnections
	 */
	private static int getMaxConnections(TaskConfig taskConfig, int defaultMaxConnections) {
		// Returns the larger of threads times part pool size plus one and the library default.
		// With 10 threads and a pool of 5, that is 51, which beats a default of 50 but not a
		// default of 100.
		return Math.max((taskConfig.getThreadsNum() * taskConfig.getUploadPartPoolSize() + 1), defaultMaxConnections);
	}

}
