/*
 * Wraps the family tree nodes for a sync; the constructor stores the caller's list itself, not a
 * copy.
 */
package com.melsavio.memories.data.remote.model;

import java.util.List;

public class FamilySyncRequest {
    public List<RemoteFamilyMember> nodos;

    public FamilySyncRequest(List<RemoteFamilyMember> nodos) {
        this.nodos = nodos;
    }
}
