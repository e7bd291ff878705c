package app.envvars

import envrepository.EnvVariablesRepository

/**
 * Only exposes the repository it was built with.
 */
class EnvVariablesHolder(val repository: EnvVariablesRepository)
