package com.drabeza.faster.sdk.remoteconfigv2.data.api.model.response;

import com.squareup.moshi.JsonClass;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

@JsonClass(generateAdapter = true)
public final class SchemaDataResponse {

    public final Map<String, Map<String, Object>> data;
    public final String fetchedAt;

    public SchemaDataResponse(Map<String, ? extends Map<String, ? extends Object>> map, String str) {
        // Only data is checked for null; fetchedAt may be null. The unchecked cast lets the
        // variance-bounded map be stored as the concrete map type without copying.
        Intrinsics.checkNotNullParameter(map, "data");
        this.data = (Map<String, Map<String, Object>>) (Map) map;
        this.fetchedAt = str;
    }

    public final Map<String, Map<String, Object>> getData() {
        return this.data;
    }

    public final String getFetchedAt() {
        return this.fetchedAt;
    }
}
