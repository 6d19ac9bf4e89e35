/*
 * Builds Kafka client settings by loading a bundled classpath properties file and then overlaying
 * an optional file whose path comes from configuration. ConsumerActorParams combines a listener
 * config with freshly loaded consumer settings to derive connection values and an actor name.
 */
package kafka.messages.properties

import java.io.{FileInputStream, FileNotFoundException}
import java.util.Properties

import kafka.messages.KafkaObjects._
import kafka.messages.consumer.MessageConsumerListenerConfig
import org.slf4j.LoggerFactory
import util.Configurations

import scala.io.Source

object PropertyLoader {

  val logger = LoggerFactory.getLogger(getClass)

  /**
   * Each call rereads both sources and returns a new Properties; a missing custom file is only
   * logged, while other IO errors propagate.
   */
  def producer: Properties = {
    val property = new Properties
    val bundled = Source.fromURL(getClass.getResource("/kafka_producer.properties"))
    try property.load(bundled.reader()) finally bundled.close()

    val customConfigLocation = Configurations.getConfig("kafka-producer-properties")
    try {
      val custom = new FileInputStream(customConfigLocation)
      // Loaded after the bundled file, so any key it repeats replaces the bundled value.
      try property.load(custom) finally custom.close()
    } catch {
      case fnfe: FileNotFoundException => logger.info("Custom kafka producer config file does not exist at location: " + customConfigLocation)
    }

    property
  }

  def consumer: Properties = {
    val property: Properties = new Properties
    val bundled = Source.fromURL(getClass.getResource("/kafka_consumer.properties"))
    try property.load(bundled.reader()) finally bundled.close()

    val customConfigLocation = Configurations.getConfig("kafka-consumer-properties")
    try {
      val custom = new FileInputStream(customConfigLocation)
      try property.load(custom) finally custom.close()
    } catch {
      case fnfe: FileNotFoundException => logger.info("Custom kafka consumer config file does not exist at location: " + customConfigLocation)
    }

    property
  }
}

case class ConsumerActorParams(
                                config: MessageConsumerListenerConfig
                              ) {

  /**
   * Loaded eagerly once per instance, even though the fields that read it are lazy.
   */
  private val consumerProperty = PropertyLoader.consumer

  lazy val consumerGroup: String = config.consumerGroup
  lazy val groupInstanceId: String = config.instanceId
  lazy val bootstrapServers: String = consumerProperty getProperty "bootstrap.servers"
  lazy val zkConnect: String = consumerProperty getProperty "zkConnect"
  /**
   * For version "2" and topic "orders" this gives "v2.orders"; with no version it gives
   * "v.orders".
   */
  lazy val actorName: String = s"v${versionedTopic.versionOpt.getOrElse("")}.${versionedTopic.topicName}"
  lazy val versionedTopic: VersionedTopic = config.versionedTopic
}
