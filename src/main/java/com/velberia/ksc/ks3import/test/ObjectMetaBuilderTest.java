/*
 * Builds KS3 object metadata for the first 1024 bytes of a local file and again for the whole
 * file, printing each Content-MD5 so the range and full-file digests can be compared.
 */
package com.velberia.ksc.ks3import.test;

import com.velberia.ksc.ks3import.model.ObjectMetadataBuilder;
import com.ksyun.ks3.dto.ObjectMetadata;

import java.io.File;

public class ObjectMetaBuilderTest {
    public static void main(String[] args) {
        File file = new File("E:/rbtree_trial.c");
        System.out.println("file len=" + file.length());

        ObjectMetadata meta = ObjectMetadataBuilder.build(file, 0, 1024);
        System.out.println(meta.getContentMD5());

        meta = ObjectMetadataBuilder.build(file, 0, file.length());
        System.out.println(meta.getContentMD5());
    }

}
