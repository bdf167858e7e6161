/*
 * Wraps a single incident under one data field; it is null if never set.
 */
package com.melsavio.memories.data.remote.model;

public class IncidenciaResponse {
    public RemoteIncidencia data;
}
