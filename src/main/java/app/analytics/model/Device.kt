package app.analytics.model

import com.drabeza.faster.sdk.analytics.model.DeviceData
import java.util.UUID

/**
 * Representa os dados de um dispositivo
 */
data class Device(
    /**
     * Identificador único do dispositivo
     */
    val id: UUID,

    /**
     * Plataforma onde o aplicativo está sendo executado
     */
    val platform: String,

    /**
     * Sistema operacional
     */
    val system: String,

    /**
     * Versão do sistema operacional
     */
    val systemVersion: String,

    /**
     * O nome do fabricante do dispositivo
     */
    val manufacturer: String?,

    /**
     * O nome do produto que foi definido pelo fabricante
     */
    val deviceModel: String?,

    /**
     * Versão do aplicativo
     */
    val appVersion: String,

    /**
     * Número do build do aplicativo
     */
    val buildNumber: String?,

    /**
     * Versão do SDK
     */
    val sdkVersion: String?,

    /**
     * Identificador do vendedor
     */
    val vendorId: String?,

    /**
     * Identificador de publicidade
     */
    val advertisingId: String?,

    /**
     * Token do serviço de push notification
     */
    val pushToken: String?,

    /**
     * Identificador do serviço Cloud
     */
    val cloudId: String?,

    /**
     * O nome da operadora de celular que o dispositivo está conectado
     */
    val carrierId: String?,

    /**
     * Nome do fuso horário
     */
    val timezone: String,

    /**
     * Idioma definido no dispositivo
     */
    val language: String,

    /**
     * Indica que o dispositivo é novo, isso é, não tinha uma instalação anterior
     */
    val isNewInstall: Boolean,

    /**
     * Propriedades customizadas
     */
    val properties: Map<String, Any>
) {

    /**
     * Builds a Device from DeviceData by copying every field one to one. The id and isNewInstall
     * are taken as separate arguments because they are not read from data. When a field is added
     * to DeviceData, it must be mapped here too, or it will be silently left out. The nullable
     * fields stay null when data leaves them unset. The properties map is passed by reference, so
     * changes made to it later through data are visible through this Device.
     */
    constructor(
        id: UUID,
        data: DeviceData,
        isNewInstall: Boolean
    ) : this(
        id = id,
        platform = data.platform,
        system = data.system,
        systemVersion = data.systemVersion,
        manufacturer = data.manufacturer,
        deviceModel = data.deviceModel,
        appVersion = data.appVersion,
        buildNumber = data.buildNumber,
        sdkVersion = data.sdkVersion,
        vendorId = data.vendorId,
        advertisingId = data.advertisingId,
        pushToken = data.pushToken,
        cloudId = data.cloudId,
        carrierId = data.carrierId,
        timezone = data.timezone,
        language = data.language,
        isNewInstall = isNewInstall,
        properties = data.properties
    )
}
