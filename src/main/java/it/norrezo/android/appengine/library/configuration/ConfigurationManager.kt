/*
 * Loads the app configuration from a JSON asset chosen by environment, optionally decrypts it, and
 * keeps the parsed result in model for the rest of the app. init resolves the environment, then
 * stores the encryption flag and the context, then loads the model. That order matters because
 * loadConfiguration reads the flag and the context. A separate helper encrypts the clear-text
 * asset into a temporary cache file.
 */
package it.norrezo.android.appengine.library.configuration

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import android.content.Context
import android.util.Log

import it.norrezo.android.appengine.library.common.AESEncyption
import it.norrezo.android.appengine.library.common.App

import java.io.File
import java.io.IOException

object ConfigurationManager {
    /**
     * Reading this before init throws; isModelInitialized lets callers check first.
     */
    lateinit var model: ConfigurationModel
    lateinit var environmentManager: EnvironmentManager
    /**
     * When this is null, loading falls back to App.getAppContext().
     */
    var appContext: Context? = null
    private var useEncryptedConfig : Boolean = false

    fun init(useEncryption: Boolean, environment: String, context: Context? = null) {
        environmentManager = EnvironmentManager(environment)
        useEncryptedConfig = useEncryption
        appContext = context

        // Runs last, once the flag and the context that loadConfiguration reads are set.
        model = loadConfiguration(environmentManager.currentEnvironment)
    }

    private fun loadConfiguration(environment: EnvironmentManager.AppEnvironment): ConfigurationModel {
        val appContext = this.appContext ?: App.getAppContext()
        val jsonConfig = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
        val adapter: JsonAdapter<ConfigurationModel> = jsonConfig.adapter(ConfigurationModel::class.java)

        // True when encryption is off; it selects the clear-text asset name.
        val isEncrypted = useEncryptedConfig.not()
        // For STAGE, encryption off gives "configuration.stage.clear.json" and encryption on gives
        // "configuration.stage.json".
        val path = "configuration.${environment.name.lowercase()}.${if (isEncrypted) "clear." else ""}json"
        // The elvis throw covers a missing context; a missing asset makes AssetManager.open throw
        // an IOException instead.
        val jsonString = appContext?.assets?.open(path)?.bufferedReader()
            .use { it?.readText() } ?: throw IllegalArgumentException("Error: Configuration file not found/broken")

        if (useEncryptedConfig) {
            // The whole asset text is decrypted before Moshi parses it.
            val encryptedJsonString = AESEncyption.decrypt(jsonString) ?: throw IllegalArgumentException("Error: Configuration file could not be decrypted")
            return adapter.fromJson(encryptedJsonString) ?: throw IllegalArgumentException("Error: Configuration file not found/broken")
        } else {
            return adapter.fromJson(jsonString) ?: throw IllegalArgumentException("Error: Configuration file not found/broken")
        }
    }

    @Throws(IOException::class)
    fun encryptConfigurationFile(environment: EnvironmentManager.AppEnvironment) {
        val appContext = this.appContext ?: App.getAppContext()
        val jsonConfig = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
        jsonConfig.adapter(ConfigurationModel::class.java)

        // Always reads the clear-text variant, whatever the encryption flag is.
        val path = "configuration.${environment.name.lowercase()}.clear.json"
        val jsonString = appContext?.assets?.open(path)?.bufferedReader()
            .use { it?.readText() } ?: throw IllegalArgumentException("Error: Configuration file not found/broken")

        val encryptedJsonString = AESEncyption.encrypt(jsonString)
        // createTempFile adds a random part to the name, so each call writes a new file, whose
        // path is logged.
        val file = File.createTempFile("configuration.prod", "json", appContext!!.cacheDir)

        file.writeBytes(encryptedJsonString!!.toByteArray())
        Log.d("ConfigurationManager", "File saved at: ${file.absolutePath}")
    }

    fun isModelInitialized() = this::model.isInitialized
}
