/*
 * Mirrors each assigned log level into LogHelper's settings; the initial ALL is stored without
 * running the setter.
 */
package app.logging

import java.util.logging.Level
import common.LogHelper

class LogSettings {
  var level: Level = Level.ALL
    set(value) {
      field = value
      LogHelper.log.settings().setLevel(value)
    }
}
