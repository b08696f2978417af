/*
 * Reads the tool's version once from a Maven pom.properties resource on the classpath and caches
 * it, so getVersion returns a string such as ks3import/<version>. After initialization the version
 * part is never null: a missing file, a load error or a blank value all end in unknown-version.
 */
package com.velberia.ksc.ks3import.utils;

import com.ksyun.ks3.utils.StringUtils;

import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.LogFactory;

public class Ks3VersionInfoUtils {
    private static final String PRODUCT_NAME = "ks3import";
    private static final String VERSION_INFO_FILE = "META-INF/maven/com.velberia.ks3/command-line-tool/pom.properties";
    private static String version = null;

    public static String getVersion() {
        // Not synchronized, so concurrent first calls may each load the resource and assign the
        // result.
        if(version == null) {
            initializeVersion();
        }
        return PRODUCT_NAME + "/" + version;
    }

    private static void initializeVersion() {
        InputStream inputStream = Ks3VersionInfoUtils.class.getClassLoader().getResourceAsStream(VERSION_INFO_FILE);
        Properties versionInfoProperties = new Properties();

        try {
            if(inputStream == null) {
                // A missing resource is thrown into the same catch as a load failure, so both end
                // in the fallback below.
                throw new IllegalArgumentException(VERSION_INFO_FILE + " not found on classpath");
            } else {
                versionInfoProperties.load(inputStream);
                version = versionInfoProperties.getProperty("version");
            }
        } catch (Exception e) {
            LogFactory.getLog(Ks3VersionInfoUtils.class).error("Unable to load version information for the running SDK: ", e);
        } finally {
            IOUtils.closeQuietly(inputStream);
        }

        if(StringUtils.isBlank(version)) {
            version = "unknown-version";
        }

    }
}
