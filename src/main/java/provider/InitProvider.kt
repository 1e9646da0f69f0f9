/*
 * Loads the program's start-up settings. getConfiguration reads the configuration file as YAML and
 * converts its "connections" and "options" sections into typed objects. It then replaces each
 * connection's username and password with their decrypted form. getMapping parses the mapping file
 * directly into a MappingVO. File lookup, YAML parsing and decryption come from the inherited
 * UtilProvider methods, and both entry points share one Jackson mapper. A missing file surfaces as
 * FileNotFoundException, and a section that cannot be converted surfaces as
 * ExceptionInInitializerError.
 */
package provider

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import com.fasterxml.jackson.module.kotlin.KotlinModule
import constants.Constants
import java.util.LinkedHashMap
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import vo.config.ConfigVO
import vo.config.ConnectionVO
import vo.config.OptionsVO
import vo.mapping.MappingVO

class InitProvider : UtilProvider() {
    private val logger: Logger = LoggerFactory.getLogger(this.javaClass)

    /**
     * The registered modules let Jackson build Kotlin classes through their constructors and read
     * java.time values.
     */
    private val mapper: ObjectMapper = ObjectMapper().registerModules(KotlinModule(), JavaTimeModule()).apply {
        /**
         * 역직렬화 하는 동안 알수없는 속성을 무시합니다.
         */
        disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
    }

    fun getConfiguration(): ConfigVO {
        logger.info("Get [ConfigVO]")
        val ymlMap = this.getYmlFileToMap(this.getReadFile(Constants.CONFIG_FILE))
        val configVO = ConfigVO(
            connections = this.getConnections(ymlMap),
            options = this.getOptions(ymlMap)
        )
        // Decryption runs after conversion, so the username and password stored in the file must
        // already be encrypted text that getDecrypt accepts.
        val decryptConfigVO = this.decryptorConfigVO(configVO)

        if (logger.isDebugEnabled) {
            decryptConfigVO.connections.forEach {
                logger.debug("Connection: $it")
            }

            logger.debug("Options: ${decryptConfigVO.options}")
        }
        return decryptConfigVO
    }

    fun getMapping(): MappingVO {
        logger.info("Get [MappingVO]")
        // This mapper has no YAML factory, so the mapping file is parsed as JSON.
        val mapping = mapper.readValue(
            this.getReadFile(Constants.MAPPING_FILE),
            object : TypeReference<MappingVO>() {}
        )

        if (logger.isDebugEnabled) {
            logger.debug(mapping.toString())
        }
        return mapping
    }

    private fun decryptorConfigVO(configVO: ConfigVO): ConfigVO {
        // Mutates the existing ConnectionVO objects in place and returns the same ConfigVO
        // instance it received.
        configVO.connections.forEach {
            it.username = getDecrypt(it.username)
            it.password = getDecrypt(it.password)
        }
        return configVO
    }

    private fun getConnections(ymlMap: LinkedHashMap<String, Any>): List<ConnectionVO> {
        logger.debug("Converter Map[connections]")
        val connections = mutableListOf<ConnectionVO>()

        try {
            connections.addAll(
                mapper.convertValue(
                    ymlMap["connections"],
                    ConnectionListTypeReference()
                )
            )
        } catch (e: Exception) {
            // Any conversion failure is rethrown with the message only, and the original exception
            // is not attached as its cause.
            logger.error(Constants.ERROR.FAILED_GET_CONNECTION.msg)
            throw ExceptionInInitializerError(Constants.ERROR.FAILED_GET_CONNECTION.msg)
        }
        return connections
    }

    private fun getOptions(ymlMap: LinkedHashMap<String, Any>): OptionsVO {
        return try {
            mapper.convertValue(
                ymlMap["options"],
                OptionsTypeReference()
            )

        } catch (e: Exception) {
            logger.error(Constants.ERROR.FAILED_GET_OPTIONS.msg)
            throw ExceptionInInitializerError(Constants.ERROR.FAILED_GET_OPTIONS.msg)
        }
    }
}
