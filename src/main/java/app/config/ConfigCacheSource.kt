/*
 * A ConfigSource that keeps an event sender, JSON parser, used-config info and cache as public
 * constructor properties.
 */
package app.config

import config.events.ConfigEventSender
import json.JsonParser
import usedconfig.UsedConfigInfo
import cache.ConfigCache

class ConfigCacheSource(
    val eventSender: ConfigEventSender,
    val moshiConverter: JsonParser,
    val usedConfigInfo: UsedConfigInfo,
    val cache: ConfigCache
) : ConfigSource
