/*
 * Holds one legacy entry returned from the remote side, with its date range, status and
 * timestamps.
 */
package com.melsavio.memories.data.remote.model;

public class RemoteLegacy {
    public long id;
    public String type;
    public String title;
    public String date_from;
    public String date_to;
    public String status;
    public String created_at;
    public String updated_at;
}
