/*
 * Plain mutable holder for one call recording's data: each private field has a getter that returns
 * it and a setter that stores the argument as given, with no checks, conversion or copying. Unset
 * fields keep Java defaults, 0 for numbers and null for strings, so a fresh record has id 0. Every
 * field is a primitive or a String and none is transient, so Java serialization writes all of
 * them, audioSource included.
 */
package com.bradador.call_autocallrecorder.model;

import java.io.Serializable;

/**
 * One row of call_table; the members carry the column names CallDatabaseHelper uses.
 */
public class CallRecord implements Serializable {
    /**
     * Stays 0 until setId is called; nothing here assigns or checks it.
     */
    private long id;
    private String name;
    private String phone;
    /** Column importent: 1 marks a favourite record. */
    private int important;
    /**
     * createdAt, createTime and timeInMilis are separate fields; setting one never updates the
     * others, so callers keep them consistent.
     */
    private String createdAt;
    /** Path of the recording file. */
    private String link;
    private int phoneState;
    private int exclude;
    /**
     * fileName and fileSize are stored apart from link; nothing here reads the file to fill them
     * in.
     */
    private String fileName;
    private long fileSize;
    /** 0 incoming, 1 outgoing. */
    private int callType;
    private String createTime;
    private long timeInMilis;
    /** "1" when the contact has a photo, "0" when not. */
    private String avatar;
    /** The duration text shown in the list. */
    private String duration;
    /** Not stored in the table. */
    private int audioSource;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getImportant() {
        return important;
    }

    public void setImportant(int important) {
        // Any int is stored as given; nothing limits it to 0 or 1.
        this.important = important;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public int getPhoneState() {
        return phoneState;
    }

    public void setPhoneState(int phoneState) {
        this.phoneState = phoneState;
    }

    public int getExclude() {
        return exclude;
    }

    public void setExclude(int exclude) {
        this.exclude = exclude;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public int getCallType() {
        return callType;
    }

    public void setCallType(int callType) {
        // Stored as given; values other than 0 and 1 are not rejected.
        this.callType = callType;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public long getTimeInMilis() {
        return timeInMilis;
    }

    public void setTimeInMilis(long timeInMilis) {
        this.timeInMilis = timeInMilis;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public int getAudioSource() {
        return audioSource;
    }

    public void setAudioSource(int audioSource) {
        this.audioSource = audioSource;
    }
}
