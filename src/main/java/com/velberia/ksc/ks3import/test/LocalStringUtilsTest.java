/*
 * Prints LocalStringUtils results for sample inputs: collapsing repeated separators, stripping
 * separators from both ends, a percentage of two Long values, and the system encoding.
 */
package com.velberia.ksc.ks3import.test;

import com.velberia.ksc.ks3import.utils.LocalStringUtils;

import java.io.IOException;

public class LocalStringUtilsTest {
    public static void main(String[] args) throws IOException {
        String srcStr = "a/b";
        // The inputs move from no repeats, to single and multiple runs of separators, to runs with
        // separators at both ends.
        String res = LocalStringUtils.removeRepeatSeperator(srcStr);
        System.out.println("src=" + srcStr + ", res=" + res);

        srcStr = "a//b";
        res = LocalStringUtils.removeRepeatSeperator(srcStr);
        System.out.println("src=" + srcStr + ", res=" + res);

        srcStr = "a///b//c///d";
        res = LocalStringUtils.removeRepeatSeperator(srcStr);
        System.out.println("src=" + srcStr + ", res=" + res);

        srcStr = "/a///b//c///d/";
        res = LocalStringUtils.removeRepeatSeperator(srcStr);
        System.out.println("src=" + srcStr + ", res=" + res);

        // Switches to removeHeadAndTailSeperator on an input with three-separator runs at both
        // ends and in the middle.
        srcStr = "///a///b//c///d///";
        res = LocalStringUtils.removeHeadAndTailSeperator(srcStr);
        System.out.println("src=" + srcStr + ", res=" + res);

        Long x = 1213L;
        Long total = 234523L;
        System.out.println(LocalStringUtils.getPercent(x, total));

        String encode = LocalStringUtils.getSystemEncode();
        System.out.println("system encoding:" + encode);

    }
}
