/*
 * Shared helpers inherited by InitProvider and also created on demand for stack-trace logging.
 * They cover file lookup, YAML-to-map parsing, stack-trace formatting, random ids, and Jasypt
 * password-based encryption and decryption. The methods are independent and keep no state apart
 * from the logger, so instances can be created freely.
 */
package provider

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import constants.Constants
import java.io.File
import java.io.FileNotFoundException
import java.util.LinkedHashMap
import java.util.UUID
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor
import org.slf4j.Logger
import org.slf4j.LoggerFactory

open class UtilProvider {
    private val logger: Logger = LoggerFactory.getLogger(this.javaClass)

    fun getUUID(): String {
        // Removing the hyphens leaves 32 hexadecimal characters.
        return UUID.randomUUID().toString().replace("-", "")
    }

    fun printStackTraceToString(throwable: Throwable): String? {
        val sb = StringBuffer()
        try {
            // Follows the printStackTrace layout of a header line and one tab-indented "at" line
            // per frame, but leaves out causes and suppressed exceptions.
            sb.append(throwable.toString())
            sb.append("\n")
            for (stackTraceElement in throwable.stackTrace) {
                sb.append("\tat ")
                sb.append(stackTraceElement.toString())
                sb.append("\n")
            }
        } catch (ex: Exception) {
            return throwable.toString()
        }
        return sb.toString()
    }

    fun getReadFile(fileName: String): File {
        logger.debug("Read [$fileName] file")
        val file = File(fileName)

        // 지정된 파일이 없다면 예외 발생
        return if (file.exists()) {
            file
        } else {
            logger.error(Constants.ERROR.CONFIG_FILE_NOT_FOUND.msg)
            throw FileNotFoundException(Constants.ERROR.CONFIG_FILE_NOT_FOUND.msg)
        }
    }

    fun getYmlFileToMap(configFile: File): LinkedHashMap<String, Any> {
        logger.debug("Converter [${configFile.name}] file to Map")
        // A new YAML mapper is built on each call; the result is the file's top-level keys mapped
        // to their parsed values.
        val ymlMapper: ObjectMapper = ObjectMapper(YAMLFactory()).apply {
            this.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
        }

        return ymlMapper.readValue(configFile, YmlMapTypeReference())
    }

    fun getDecrypt(encryptStr: String): String {
        // A new encryptor is configured on every call with the algorithm and key from Constants.
        // getEncrypt uses the same pair, so its output is what this method accepts. Jasypt throws
        // when the input was not produced with that pair.
        val encryptor = StandardPBEStringEncryptor()

        encryptor.apply {
            this.setAlgorithm(Constants.Encryptor.ALGORITHM.value)
            this.setPassword(Constants.Encryptor.KEY.value)
        }

        return encryptor.decrypt(encryptStr)
    }

    fun getEncrypt(str: String): String {
        val encryptor = StandardPBEStringEncryptor()
        encryptor.apply {
            this.setAlgorithm(Constants.Encryptor.ALGORITHM.value)
            this.setPassword(Constants.Encryptor.KEY.value)
        }

        // With Jasypt's default random salt, encrypting the same text twice yields different
        // strings, and both decrypt back to it.
        return encryptor.encrypt(str)
    }
}
