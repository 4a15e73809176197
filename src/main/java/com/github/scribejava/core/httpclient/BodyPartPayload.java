/*
 * Holds one body part of a multipart request: a map of header names to values and the raw payload
 * bytes. The string-based constructors build that map through createHeadersMap and delegate to the
 * map constructor, so every instance keeps its headers in one map, which the deprecated getters
 * read by header name.
 */
package com.github.scribejava.core.httpclient;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@Deprecated
public class BodyPartPayload {

    private final Map<String, String> headers;
    private final byte[] payload;

    /**
     * Stores the given map and array references as they are, so later changes by the caller show
     * through getHeaders and getPayload.
     */
    public BodyPartPayload(Map<String, String> headers, byte[] payload) {
        this.headers = headers;
        this.payload = payload;
    }

    public BodyPartPayload(String contentDisposition, String contentType, byte[] payload) {
        this(createHeadersMap(contentDisposition, contentType), payload);
    }

    public BodyPartPayload(String contentDisposition, byte[] payload) {
        // A null content type makes createHeadersMap add only Content-Disposition, or return the
        // empty map if that is null too.
        this(contentDisposition, null, payload);
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     *
     * @deprecated use {@link #getHeaders() } instead
     * @return content disposition header or null
     */
    @Deprecated
    public String getContentDisposition() {
        // Returns null when the header was not given, since the map then has no such key.
        return headers.get("Content-Disposition");
    }

    /**
     *
     * @deprecated use {@link #getHeaders() } instead
     * @return content type header or null
     */
    @Deprecated
    public String getContentType() {
        return headers.get("Content-Type");
    }

    public byte[] getPayload() {
        return payload;
    }

    /**
     * Skips null arguments. When both are null it returns Collections.emptyMap(), which rejects
     * put, so callers must not add headers to that map; e.g. ("form-data", null) gives a one-entry
     * map.
     */
    private static Map<String, String> createHeadersMap(String contentDisposition, String contentType) {
        if (contentDisposition == null && contentType == null) {
            return Collections.emptyMap();
        }

        final Map<String, String> res = new HashMap<>();

        if (contentDisposition != null) {
            res.put("Content-Disposition", contentDisposition);
        }

        if (contentType != null) {
            res.put("Content-Type", contentType);
        }

        return res;
    }

}
