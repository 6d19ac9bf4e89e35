/*
 * Runs a message consumer for a listener: onStart asks the factory for a consumer bound to this
 * listener and starts it, and onStop stops it and forgets it so a later onStart builds a new one.
 * Both calls only log a warning and return a completed Future when KafkaEnabledModule reports
 * listeners disabled. Every listener must also mix in a RetryPolicy, chosen from the retry traits
 * here, and reports each message as a success or one of the failure cases below.
 */
package kafka.messages.consumer

import org.slf4j.{LoggerFactory, Logger}
import scala.concurrent.{Future, ExecutionContext}
import scala.concurrent.duration.FiniteDuration

import kafka.messages.modules.KafkaEnabledModule

abstract class AutoStartMessageConsumerListener(messageConsumerFactory: MessageConsumerFactory)
  extends MessageConsumerListener with RetryPolicy {

  private var messageConsumer: Option[MessageConsumer] = None
  val logger: Logger = LoggerFactory.getLogger(getClass)

  final def onStart()(implicit ec: ExecutionContext) = skipIfDisabled {
    logger.info(s"Starting AutoStartMessageConsumerListener for ${listenerConfig.versionedTopic.translated}")
    // A second onStart while a consumer exists returns an already completed Future instead of
    // creating another.
    if (messageConsumer.isEmpty) {
      val newMessageConsumer = messageConsumerFactory.create(this)
      messageConsumer = Some(newMessageConsumer)
      newMessageConsumer.startConsumer()
    } else Future.successful(Unit)
  }

  final def onStop()(implicit ec: ExecutionContext) = skipIfDisabled {
    messageConsumer
      .map(_.stopConsumer())
      .getOrElse(Future.successful(Unit))
      .map { _ => messageConsumer = None }
  }

  /**
   * By-name parameter, so the action is never run while listeners are disabled.
   */
  private def skipIfDisabled(action: => Future[Any]) =
    if (KafkaEnabledModule.listenersEnabled) {
      action
    } else {
      KafkaEnabledModule.warnOnListenersDisabled()
      Future.successful(Unit)
    }

}

trait MessageConsumerListener { this: RetryPolicy =>

  def listenerConfig: MessageConsumerListenerConfig

  def streams: Int = 1

  @inline def consumerLogger: Logger = LoggerFactory.getLogger(getClass)

  def onMessageReceived(message: Any)(implicit ec: ExecutionContext): Future[Either[MessageProcessingFailed, MessageProcessingSuccessful]]

}

sealed trait RetryPolicy {

  def onRetriesExhausted(): Unit

  def errorThreshold: Int = 0

  def retryAfter: FiniteDuration

}

trait NoRetries extends RetryPolicy {

  /**
   * Throws, so code using NoRetries must never ask for a retry delay.
   */
  override def retryAfter: FiniteDuration = throw new IllegalStateException

}

trait InfiniteRetries extends RetryPolicy {

  override def onRetriesExhausted() { throw new IllegalStateException }

}

trait FixedRetryCount extends RetryPolicy {

  def retryCount: Int

}

sealed trait MessageProcessingSuccessful

case object Completed extends MessageProcessingSuccessful

sealed trait MessageProcessingFailed {
  def throwableOpt: Option[Throwable]
}

case object Overflow extends MessageProcessingFailed {
  override def throwableOpt: Option[Throwable] = None
}

case object ServiceNotAvailable extends MessageProcessingFailed {
  override def throwableOpt: Option[Throwable] = None
}

case object MessageNotRecognized extends MessageProcessingFailed {
  override def throwableOpt: Option[Throwable] = None
}

case class FailedToProcess(msg: String, throwableOpt: Option[Throwable]) extends MessageProcessingFailed {
  def this(msg: String) = this(msg, None)
}

object FailedToProcess {
  def apply(msg: String) = new FailedToProcess(msg)
}
