/*
 * Binds MessageProducer[String, String] in Guice to KafkaProducerImpl, DisabledKafkaProducerImpl
 * or MockKafkaProducerImpl, chosen from configuration and the qualified Play mode. The companion
 * object reads the listener and producer flags once, on first initialisation, and configure() only
 * consults those cached values and logs warnings. Each branch also eagerly binds
 * KafkaMessageProducerBindingCheck, so the chosen producer is built at injector startup.
 */
package kafka.messages.modules

import com.google.inject.{AbstractModule, Inject, TypeLiteral}
import kafka.messages.producer.{DisabledKafkaProducerImpl, KafkaProducerImpl, MessageProducer, MockKafkaProducerImpl}
import org.slf4j.LoggerFactory
import util.Configurations
import util.configurations.QualifiedConfigurations

/**
 * Play [[com.google.inject.Module]] that enables Kafka components from configuration.
 */
class KafkaEnabledModule extends AbstractModule {
  override def configure() {
    // Listeners are only warned about here; this module makes no listener binding.
    if (!KafkaEnabledModule.listenersEnabled) {
      KafkaEnabledModule.warnOnListenersDisabled()
    }
    val kafkaMessageProducerBuilder = bind(new TypeLiteral[MessageProducer[String, String]]() {})
    // The producersEnabled guard is tried first, so a true flag selects KafkaProducerImpl in every
    // mode; only when it is false does the mode choose, e.g. false in Stage gives
    // DisabledKafkaProducerImpl plus the severe warning.
    Configurations.qualifiedPlayMode match {
      case _ if KafkaEnabledModule.producersEnabled =>
        kafkaMessageProducerBuilder.to(new TypeLiteral[KafkaProducerImpl[String, String]]() {}).asEagerSingleton()
        bind(classOf[KafkaEnabledModule.KafkaMessageProducerBindingCheck]).asEagerSingleton()
      case QualifiedConfigurations.ProdEnvironment | QualifiedConfigurations.StageEnvironment =>
        KafkaEnabledModule.warnSevereOnProducersDisabled()
        kafkaMessageProducerBuilder.to(new TypeLiteral[DisabledKafkaProducerImpl[String, String]]() {}).asEagerSingleton()
        bind(classOf[KafkaEnabledModule.KafkaMessageProducerBindingCheck]).asEagerSingleton()
      case QualifiedConfigurations.DevEnvironment | QualifiedConfigurations.TestEnvironment =>
        KafkaEnabledModule.warnOnProducersDisabled()
        kafkaMessageProducerBuilder.to(new TypeLiteral[MockKafkaProducerImpl[String, String]]() {}).asEagerSingleton()
        bind(classOf[KafkaEnabledModule.KafkaMessageProducerBindingCheck]).asEagerSingleton()
    }
  }
}

object KafkaEnabledModule {
  val logger = LoggerFactory.getLogger(getClass)

  /**
   * Yields "kafka.listeners.enabled" and "kafka.producers.enabled"; declared before the flags
   * below because object vals initialise in order.
   */
  val (listenersEnabledConfigKey, producersEnabledConfigKey) = {
    def key(kind: String): String = s"kafka.$kind.enabled"
    (key("listeners"), key("producers"))
  }

  def warnOnListenersDisabled() {
    logger.warn(s"AutoStartMessageConsumerListener is disabled. Enable by setting $listenersEnabledConfigKey to true.")
  }

  def warnSevereOnProducersDisabled() {
    logger.warn(s"[SEVERE] Kafka producers have been disabled by setting $producersEnabledConfigKey. ALL PRODUCED MESSAGES WILL THROW AN EXCEPTION.")
  }

  def warnOnProducersDisabled() {
    logger.warn(s"Using MockKafkaProducerImpl. Enable by setting $producersEnabledConfigKey to true.")
  }

  /**
   * Throws when findBooleanPathOpt returns the bare key itself; otherwise returns the configured
   * Boolean, or true when none is set.
   */
  private def isEnabled(configKey: String): Boolean = {
    Configurations.findBooleanPathOpt(configKey) match {
      case Some(`configKey`) => throw new RuntimeException(s"The $configKey is a risky configuration and should not be used as a bare configuration; prefix with qualified Play mode (and if possible also environment).")
      case _ =>
    }
    Configurations.getBooleanOpt(configKey).getOrElse {
      Configurations.qualifiedPlayMode match {
        case QualifiedConfigurations.ProdEnvironment | QualifiedConfigurations.StageEnvironment => true
        case QualifiedConfigurations.DevEnvironment | QualifiedConfigurations.TestEnvironment => true
      }
    }
  }

  /**
   * Computed on first access to this object, so a bare-key error surfaces when configure() first
   * runs.
   */
  val listenersEnabled: Boolean = isEnabled(listenersEnabledConfigKey)

  val producersEnabled: Boolean = isEnabled(producersEnabledConfigKey)

  // Eagerly instantiated so the MessageProducer binding is resolved at startup.
  private class KafkaMessageProducerBindingCheck @Inject()(messageProducer: MessageProducer[String, String])
}
