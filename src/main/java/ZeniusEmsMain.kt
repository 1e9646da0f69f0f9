/*
 * Runs the module once: launcher loads configuration and mapping from a shared InitProvider,
 * passes both to a ZeniusManager, executes it, and logs start and end around that run.
 */
import manager.ZeniusManager

import org.slf4j.Logger
import org.slf4j.LoggerFactory

import provider.InitProvider

import vo.config.ConfigVO
import vo.mapping.MappingVO

class ZeniusEmsMain {
    companion object {
        val initProvider: InitProvider = InitProvider()
    }

    private val logger: Logger = LoggerFactory.getLogger(javaClass)
    /**
     * Both are lateinit and are set only inside launcher, before the manager is built.
     */
    private lateinit var config: ConfigVO
    private lateinit var mapping: MappingVO

    fun launcher() {
        this.logger.info("Zenius EMS Module Start")
        this.config = initProvider.getConfiguration()
        this.mapping = initProvider.getMapping()

        val manager = ZeniusManager(this.config, this.mapping)
        manager.executeManager()
        this.logger.info("Zenius EMS Module End")
    }
}

fun main() = ZeniusEmsMain().launcher()
