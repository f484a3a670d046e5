package com.bradador.call_autocallrecorder.model;

import java.util.ArrayList;

/**
 * The call records of one date group.
 */
public class ContactRecords {
    /** The group's date, "dd MM yyyy". */
    private String createdAt;
    private ArrayList<CallRecord> records = new ArrayList<>();

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public ArrayList<CallRecord> getRecords() {
        return records;
    }
}
