package util

import com.typesafe.config.{Config, ConfigFactory}
import util.configurations.QualifiedConfigurations._

/**
 * The application's configuration (application.conf over reference.conf, system properties over both).
 */
object Configurations {

  private def config: Config = ConfigFactory.load()

  /**
   * Set by "qualified-play-mode" (prod, stage, dev or test); dev when unset.
   */
  def qualifiedPlayMode: QualifiedPlayMode = {
    val prefix = config.getString("qualified-play-mode")
    qualifiedPlayModes.find(_.prefix == prefix)
      .getOrElse(throw new IllegalArgumentException(s"Unknown qualified-play-mode: $prefix"))
  }

  private def qualified(key: String): String = s"${qualifiedPlayMode.prefix}.$key"

  /**
   * The path that holds a value for the key: the one prefixed with the qualified Play mode, else the bare key.
   */
  def findBooleanPathOpt(key: String): Option[String] = Seq(qualified(key), key).find(config.hasPath)

  def getBooleanOpt(key: String): Option[Boolean] = {
    val path = qualified(key)
    if (config.hasPath(path)) Some(config.getBoolean(path)) else None
  }

  def getConfig(key: String): String = config.getString(key)
}
