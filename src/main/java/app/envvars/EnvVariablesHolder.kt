/*
 * Holds a ConfigRepository reference exposed through its public repository property.
 */
package app.envvars

import app.config2.ConfigRepository

class EnvVariablesHolder(val repository: ConfigRepository)
