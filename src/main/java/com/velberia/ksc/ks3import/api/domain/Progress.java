/*
 * Holds one task's progress: its id, file count, total size and report download link, all as
 * strings.
 */
package com.velberia.ksc.ks3import.api.domain;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class Progress {
    private String id;

    private String totalNum;

    private String totalSize;

    private String reportDownloadUrl;
}
