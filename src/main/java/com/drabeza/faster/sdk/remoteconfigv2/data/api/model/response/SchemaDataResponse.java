package com.drabeza.faster.sdk.remoteconfigv2.data.api.model.response;

import com.squareup.moshi.JsonClass;

import java.util.Map;
import java.util.Objects;

@JsonClass(generateAdapter = true)
public final class SchemaDataResponse {

    public final Map<String, Map<String, Object>> data;
    public final String fetchedAt;

    public SchemaDataResponse(Map<String, ? extends Map<String, ? extends Object>> data, String fetchedAt) {
        // Only data is checked for null; fetchedAt may be null. The unchecked cast lets the
        // variance-bounded map be stored as the concrete map type without copying.
        Objects.requireNonNull(data, "data");
        this.data = (Map<String, Map<String, Object>>) (Map) data;
        this.fetchedAt = fetchedAt;
    }

    public final Map<String, Map<String, Object>> getData() {
        return this.data;
    }

    public final String getFetchedAt() {
        return this.fetchedAt;
    }
}
