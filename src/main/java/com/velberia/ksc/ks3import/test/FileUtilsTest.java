/*
 * Manual check run from main. It reports whether a fixed local file exists and is a regular file,
 * prints the result of deleting it, then prints the encoding FileUtils.getFileEncode reports for a
 * config file.
 */
package com.velberia.ksc.ks3import.test;

import com.velberia.ksc.ks3import.utils.FileUtils;

import java.io.File;

public class FileUtilsTest {
	public static void main(String[] args) {
		File file = new File("e:/localfile2");
		System.out.println("exist=" + file.exists() + ", isFile=" + file.isFile());
		System.out.println("del=" + file.delete());
		
		String filePath = "E:\\ks3_import_trial\\task1.conf";
		
		System.out.println("file=" + filePath + ", encode=" + FileUtils.getFileEncode(filePath));
	}
}
