package configmap

import com.drabeza.faster.sdk.remoteconfig.data.response.model.ConfigResponse
import entity.ConfigEntity
import storage.ConfigStorable

class ConfigMapper {

    /**
     * Falls back to the project id when the stored control group is blank.
     */
    private fun ConfigStorable.firstNonBlank(): String? {
        // A blank control group, including an empty one, yields projectId instead.
        return if (affectedControlGroup.isNotBlank()) affectedControlGroup else projectId
    }

    /**
     * The value is stored as its string form, so storableToEntity has to parse it back.
     */
    fun toStorable(config: ConfigResponse) =
        ConfigStorable(
            id = config.id,
            environmentId = config.environmentId,
            projectId = config.projectId,
            affectedControlGroup = config.affectedControlGroup,
            release = config.release,
            enabled = config.enabled,
            entityName = config.entityName,
            name = config.name,
            value = config.value?.toString()
        )

    /**
     * The control group is copied unchanged here, without the blank fallback that storableToEntity
     * applies.
     */
    fun toEntity(config: ConfigResponse) =
        ConfigEntity(
            id = config.id,
            environmentId = config.environmentId,
            projectId = config.projectId,
            controlGroup = config.affectedControlGroup,
            release = config.release,
            enabled = config.enabled,
            entityName = config.entityName,
            name = config.name,
            value = config.value
        )

    /**
     * Reverses toStorable, except that a blank control group becomes the project id.
     */
    fun storableToEntity(configStorable: ConfigStorable) =
        ConfigEntity(
            id = configStorable.id,
            environmentId = configStorable.environmentId,
            projectId = configStorable.projectId,
            controlGroup = configStorable.firstNonBlank(),
            release = configStorable.release,
            enabled = configStorable.enabled,
            name = configStorable.name,
            entityName = configStorable.entityName,
            value = configStorable.value?.toDouble()
        )
}
