package com.velberia.ksc.ks3import.api.domain;

import lombok.Data;

import java.util.Date;

/**
 * Lombok generates getters, setters, equals/hashCode, toString and a no-arg constructor.
 */
@Data
public class Report {
    private String id;

    /**
     * Boxed, so null means no status was set; the Lombok equals and hashCode compare it with the
     * other fields.
     */
    private Date reportCreateTime;

    private String totalFileUrl;

    private String okFileUrl;

    private String failFileUrl;

    private String taskId;

    private Integer status;

    private String failReason;

    private String reportDownloadUrl;

    private String userId;

    private String objectKey;
}
