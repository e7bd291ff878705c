package com.drabeza.faster.sdk.remoteconfigv2.data.api.model.response;

import com.squareup.moshi.JsonClass;

import java.io.Serializable;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

@JsonClass(generateAdapter = true)
public final class SchemaResponse implements Serializable {
    public final String allocationType;
    public final String allocationUnit;
    public final String conditionId;
    public final String conditionName;
    /**
     * fetchedAt and schemaName are the only mutable fields, so equals and hashCode can change
     * after the object is put in a hash-based collection.
     */
    public String fetchedAt;
    public final String experimentId;
    public final String experimentName;
    public String schemaName;
    public final Map<String, Object> schemaValues;
    public final String updatedAt;
    public final String variantId;
    public final String variantName;

    /**
     * Argument order differs from field declaration order: schemaName and schemaValues come first,
     * then the ids and names, then allocation and timestamps. Reordering breaks positional
     * callers.
     */
    public SchemaResponse(String str, Map<String, ? extends Object> map, String str2, String str3, String str4, String str5, String str6, String str7, String str8, String str9, String str10, String str11) {
        this.schemaName = str;
        // No null check: schemaValues may be null, and hashCode and equals treat a null map as
        // equal only to another null map.
        this.schemaValues = (Map<String, Object>) map;
        this.conditionId = str2;
        this.conditionName = str3;
        this.variantId = str4;
        this.variantName = str5;
        this.experimentId = str6;
        this.experimentName = str7;
        this.allocationUnit = str8;
        this.allocationType = str9;
        this.updatedAt = str10;
        this.fetchedAt = str11;
    }

    public final String getAllocationType() {
        return this.allocationType;
    }

    public final String getAllocationUnit() {
        return this.allocationUnit;
    }

    public final String getConditionId() {
        return this.conditionId;
    }

    public final String getConditionName() {
        return this.conditionName;
    }

    public final String getExperimentId() {
        return this.experimentId;
    }

    public final String getExperimentName() {
        return this.experimentName;
    }

    public final String getFetchedAt() {
        return this.fetchedAt;
    }

    public final String getSchemaName() {
        return this.schemaName;
    }

    public final Map<String, Object> getSchemaValues() {
        return this.schemaValues;
    }

    public final String getUpdatedAt() {
        return this.updatedAt;
    }

    public final String getVariantId() {
        return this.variantId;
    }

    public final String getVariantName() {
        return this.variantName;
    }

    public final void setFetchedAt(String str) {
        this.fetchedAt = str;
    }

    public final void setSchemaName(String str) {
        this.schemaName = str;
    }

    @Override
    public String toString() {
        return "SchemaResponse(schemaName=" + this.schemaName + ", schemaValues=" + this.schemaValues + ", conditionId=" + this.conditionId + ", conditionName=" + this.conditionName + ", variantId=" + this.variantId + ", variantName=" + this.variantName + ", experimentId=" + this.experimentId + ", experimentName=" + this.experimentName + ", allocationUnit=" + this.allocationUnit + ", allocationType=" + this.allocationType + ", updatedAt=" + this.updatedAt + ", fetchedAt=" + this.fetchedAt + ")";
    }

    @Override
    public int hashCode() {
        // Combines every field in constructor order with the usual multiply-by-31 scheme, null
        // counting as 0. With only schemaName "a" set and the other eleven fields null, the result
        // is 97 times 31 to the eleventh power, wrapped to int.
        String str = this.schemaName;
        int i = 0;
        int hashCode = (str != null ? str.hashCode() : 0) * 31;
        Map<String, Object> map = this.schemaValues;
        int hashCode2 = (hashCode + (map != null ? map.hashCode() : 0)) * 31;
        String str2 = this.conditionId;
        int hashCode3 = (hashCode2 + (str2 != null ? str2.hashCode() : 0)) * 31;
        String str3 = this.conditionName;
        int hashCode4 = (hashCode3 + (str3 != null ? str3.hashCode() : 0)) * 31;
        String str4 = this.variantId;
        int hashCode5 = (hashCode4 + (str4 != null ? str4.hashCode() : 0)) * 31;
        String str5 = this.variantName;
        int hashCode6 = (hashCode5 + (str5 != null ? str5.hashCode() : 0)) * 31;
        String str6 = this.experimentId;
        int hashCode7 = (hashCode6 + (str6 != null ? str6.hashCode() : 0)) * 31;
        String str7 = this.experimentName;
        int hashCode8 = (hashCode7 + (str7 != null ? str7.hashCode() : 0)) * 31;
        String str8 = this.allocationUnit;
        int hashCode9 = (hashCode8 + (str8 != null ? str8.hashCode() : 0)) * 31;
        String str9 = this.allocationType;
        int hashCode10 = (hashCode9 + (str9 != null ? str9.hashCode() : 0)) * 31;
        String str10 = this.updatedAt;
        int hashCode11 = (hashCode10 + (str10 != null ? str10.hashCode() : 0)) * 31;
        String str11 = this.fetchedAt;
        if (str11 != null) {
            i = str11.hashCode();
        }
        return hashCode11 + i;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SchemaResponse)) {
            return false;
        }
        SchemaResponse schemaResponse = (SchemaResponse) obj;
        // Compares the same twelve fields as hashCode, null-safely, so equal objects always share
        // a hash code. Adding a field means updating both.
        return Intrinsics.areEqual(this.schemaName, schemaResponse.schemaName) && Intrinsics.areEqual(this.schemaValues, schemaResponse.schemaValues) && Intrinsics.areEqual(this.conditionId, schemaResponse.conditionId) && Intrinsics.areEqual(this.conditionName, schemaResponse.conditionName) && Intrinsics.areEqual(this.variantId, schemaResponse.variantId) && Intrinsics.areEqual(this.variantName, schemaResponse.variantName) && Intrinsics.areEqual(this.experimentId, schemaResponse.experimentId) && Intrinsics.areEqual(this.experimentName, schemaResponse.experimentName) && Intrinsics.areEqual(this.allocationUnit, schemaResponse.allocationUnit) && Intrinsics.areEqual(this.allocationType, schemaResponse.allocationType) && Intrinsics.areEqual(this.updatedAt, schemaResponse.updatedAt) && Intrinsics.areEqual(this.fetchedAt, schemaResponse.fetchedAt);
    }
}
