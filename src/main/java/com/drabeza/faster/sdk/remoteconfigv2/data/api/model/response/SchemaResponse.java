/*
 * Holds one schema's key/value settings together with the experiment, variant, condition and
 * allocation details it was served with, as a Moshi JSON model that is also Serializable. Ten of
 * the twelve fields are final; only schemaName and fetchedAt can change after construction,
 * through their setters. equals, hashCode and toString each cover all twelve fields in the same
 * order, so two instances are equal only when every field matches, nulls included.
 */
package com.drabeza.faster.sdk.remoteconfigv2.data.api.model.response;

import com.squareup.moshi.JsonClass;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

@JsonClass(generateAdapter = true)
public final class SchemaResponse implements Serializable {
    public final String allocationType;
    public final String allocationUnit;
    public final String conditionId;
    public final String conditionName;
    /**
     * Not final: setFetchedAt can overwrite it after construction, and because equals and hashCode
     * read it, doing so changes both results.
     */
    public String fetchedAt;
    public final String experimentId;
    public final String experimentName;
    /**
     * Not final, like fetchedAt, and also part of equals and hashCode, so renaming an instance
     * changes its identity in hash-based collections.
     */
    public String schemaName;
    /**
     * Values are typed Object, so callers must check or cast each entry themselves; the map is the
     * same instance passed to the constructor.
     */
    public final Map<String, Object> schemaValues;
    public final String updatedAt;
    public final String variantId;
    public final String variantName;

    /**
     * There are no null checks, so any argument may be null. Parameter order differs from field
     * order: schemaName comes first and fetchedAt last, so positional callers must follow this
     * signature.
     */
    public SchemaResponse(String schemaName, Map<String, ? extends Object> schemaValues, String conditionId, String conditionName, String variantId, String variantName, String experimentId, String experimentName, String allocationUnit, String allocationType, String updatedAt, String fetchedAt) {
        this.schemaName = schemaName;
        // The unchecked cast only widens the wildcard type; no copy is made, so later changes to
        // the caller's map are visible here.
        this.schemaValues = (Map<String, Object>) schemaValues;
        this.conditionId = conditionId;
        this.conditionName = conditionName;
        this.variantId = variantId;
        this.variantName = variantName;
        this.experimentId = experimentId;
        this.experimentName = experimentName;
        this.allocationUnit = allocationUnit;
        this.allocationType = allocationType;
        this.updatedAt = updatedAt;
        this.fetchedAt = fetchedAt;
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

    /**
     * Changing this while the object is a key in a HashMap or element of a HashSet leaves it under
     * its old hash bucket.
     */
    public final void setFetchedAt(String fetchedAt) {
        this.fetchedAt = fetchedAt;
    }

    public final void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    @Override
    public String toString() {
        return "SchemaResponse(schemaName=" + this.schemaName + ", schemaValues=" + this.schemaValues + ", conditionId=" + this.conditionId + ", conditionName=" + this.conditionName + ", variantId=" + this.variantId + ", variantName=" + this.variantName + ", experimentId=" + this.experimentId + ", experimentName=" + this.experimentName + ", allocationUnit=" + this.allocationUnit + ", allocationType=" + this.allocationType + ", updatedAt=" + this.updatedAt + ", fetchedAt=" + this.fetchedAt + ")";
    }

    @Override
    public int hashCode() {
        // Objects.hashCode turns null into 0, so an instance with every field null hashes to 0;
        // each later field is folded in as 31 * result + hash.
        int result = Objects.hashCode(this.schemaName);
        result = 31 * result + Objects.hashCode(this.schemaValues);
        result = 31 * result + Objects.hashCode(this.conditionId);
        result = 31 * result + Objects.hashCode(this.conditionName);
        result = 31 * result + Objects.hashCode(this.variantId);
        result = 31 * result + Objects.hashCode(this.variantName);
        result = 31 * result + Objects.hashCode(this.experimentId);
        result = 31 * result + Objects.hashCode(this.experimentName);
        result = 31 * result + Objects.hashCode(this.allocationUnit);
        result = 31 * result + Objects.hashCode(this.allocationType);
        result = 31 * result + Objects.hashCode(this.updatedAt);
        result = 31 * result + Objects.hashCode(this.fetchedAt);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false here without a separate
        // check.
        if (!(obj instanceof SchemaResponse)) {
            return false;
        }
        SchemaResponse schemaResponse = (SchemaResponse) obj;
        // Objects.equals treats two nulls as equal, and schemaValues is compared with Map.equals,
        // so maps with the same entries match even if they are different instances.
        return Objects.equals(this.schemaName, schemaResponse.schemaName) && Objects.equals(this.schemaValues, schemaResponse.schemaValues) && Objects.equals(this.conditionId, schemaResponse.conditionId) && Objects.equals(this.conditionName, schemaResponse.conditionName) && Objects.equals(this.variantId, schemaResponse.variantId) && Objects.equals(this.variantName, schemaResponse.variantName) && Objects.equals(this.experimentId, schemaResponse.experimentId) && Objects.equals(this.experimentName, schemaResponse.experimentName) && Objects.equals(this.allocationUnit, schemaResponse.allocationUnit) && Objects.equals(this.allocationType, schemaResponse.allocationType) && Objects.equals(this.updatedAt, schemaResponse.updatedAt) && Objects.equals(this.fetchedAt, schemaResponse.fetchedAt);
    }
}
