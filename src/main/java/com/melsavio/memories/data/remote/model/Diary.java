/*
 * Holds one diary entry returned for a user, with its emotion, timestamps and image strings.
 */
package com.melsavio.memories.data.remote.model;

import java.util.List;

public class Diary {
    public int id;
    public int user_id;
    public String content;
    public String emocion;
    public String created_at;
    public String updated_at;
    public List<String> images;
}
