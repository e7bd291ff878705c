package com.drabeza.faster.sdk.remoteconfigv2.data.database

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import app.logging.FasterLogger
import com.drabeza.faster.sdk.remoteconfigv2.data.database.dao.ConfigDao
import com.drabeza.faster.sdk.remoteconfigv2.data.database.dao.SettingsDao

abstract class RemoteConfigDatabase : RoomDatabase() {
  abstract fun configDao(): ConfigDao
  abstract fun settingsDao(): SettingsDao

  companion object {
    /**
     * Shared across callers; only assigned inside the synchronized getDatabase, so two threads
     * cannot build two databases.
     */
    internal var instance: RemoteConfigDatabase? = null

    @Synchronized
    fun getDatabase(context: Context): RemoteConfigDatabase {

      try {
        // a junção de instancia?:run{}
        // significa executar o run apenas se o retorno das instancia for null
        return instance ?: run {
          // Create database here
          val builder = Room.databaseBuilder(
              context.applicationContext,
              RemoteConfigDatabase::class.java, "remote-config-v2db"
          )

          // Wipes and rebuilds instead of migrating if no Migration object.
          // caso haja alguma mudança de versao ele remover o banco e criar um novo
          builder.fallbackToDestructiveMigration()
          // A schema upgrade or downgrade without a Migration drops all stored config instead of
          // crashing on open.
          builder.fallbackToDestructiveMigrationOnDowngrade()

          // The application context is used so the singleton does not hold an Activity alive.
          builder.build() // chamada final para constuir o objeto
              .also { instance = it } // se a execução chegou aqui significa que a instancia era null e atribuimos ela na variavel instance
        }
      } catch (throwable: Throwable) {
        //caso aconteça falha ele registra porem mantem o comportamento intacto
        FasterLogger.logError("falha na criacao do banco de dados", throwable)
        // Rethrown after logging so callers still see the original failure.
        throw throwable
      }

    }
  }
}
