/*
 * Holds a legacy entry to send; the constructor's four string parameters go in type, title,
 * date_from, date_to order.
 */
package com.melsavio.memories.data.remote.model;

public class LegacyRequest {
    public String type;
    public String title;
    public String date_from;
    public String date_to;

    /**
     * All four parameters are strings, so a swapped pair of dates compiles without complaint.
     */
    public LegacyRequest(String type, String title, String date_from, String date_to) {
        this.type      = type;
        this.title     = title;
        this.date_from = date_from;
        this.date_to   = date_to;
    }
}
