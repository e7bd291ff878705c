/*
 * Implements ConfigRepository by receiving each collaborator through its constructor: remote
 * config service, database service, HTTP request factory, mapper, JSON parser, dispatchers,
 * throttler, context cache, used-config info and event sender. The config cache is the one
 * collaborator not passed in directly; it is taken from the settings object.
 */
package app.config

import app.remoteconfig2.RemoteConfigSettings
import configmap.ConfigMapper
import config.events.ConfigEventSender
import configsdb.ConfigsDbService
import coroutines.ContextCache
import coroutines.CoroutineThrottler
import http.HttpRequestFactory
import json.JsonParser
import dispatchers.DispatcherProvider
import remoteconfig.RemoteConfigService
import usedconfig.UsedConfigInfo

class ConfigRepositoryImpl(
    val settings: RemoteConfigSettings,
    val remoteConfigService: RemoteConfigService,
    val moshiConverter: JsonParser,
    val configStorableMapper: ConfigMapper,
    val dispatchers: DispatcherProvider,
    val usedConfigInfo: UsedConfigInfo,
    val eventSender: ConfigEventSender,
    val configsDbService: ConfigsDbService,
    val requestHttpFactory: HttpRequestFactory,
    val coroutineThrottler: CoroutineThrottler,
    val contextCache: ContextCache
) :
    ConfigRepository {
    /**
     * Read from settings once, during construction, so this field keeps that instance even if
     * settings later returns another cache.
     */
    val cache = settings.configCache
}
