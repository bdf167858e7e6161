/*
 * Holds the text and emotion of a diary entry to send; the constructor takes them in that order.
 */
package com.melsavio.memories.data.remote.model;

public class DiaryRequest {
    public String content;
    public String emocion;

    public DiaryRequest(String content, String emocion) {
        this.content = content;
        this.emocion = emocion;
    }
}
