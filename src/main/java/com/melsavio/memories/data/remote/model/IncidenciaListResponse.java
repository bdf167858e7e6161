/*
 * Wraps a list of incidents under one data field; the list is null if never set.
 */
package com.melsavio.memories.data.remote.model;

import java.util.List;

public class IncidenciaListResponse {
    public List<RemoteIncidencia> data;
}
