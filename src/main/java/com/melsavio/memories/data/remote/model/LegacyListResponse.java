/*
 * Wraps a list of legacy entries under one field; the list is null if never set.
 */
package com.melsavio.memories.data.remote.model;

import java.util.List;

public class LegacyListResponse {
    public List<RemoteLegacy> legacies;
}
