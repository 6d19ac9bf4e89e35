/*
 * Actor that passes each message to a listener and logs each failure. It retries by rescheduling
 * the same message to itself after retryAfter, keeping the original sender. Retry state and the
 * consecutive failure count carry across messages and reset on success. On success the concrete
 * actor replies to the sender; when retries are used up it replies with Status.Failure, failing an
 * ask.
 */
package kafka.messages.consumer

import akka.actor.{Actor, ActorRef, Cancellable, Status}

import scala.concurrent.ExecutionContext.Implicits.global
import scala.util.{Failure, Success, Try}

sealed trait MessageReceiverActor extends Actor {

  protected def sendSuccessfulMessage(currentSender: ActorRef): Unit
  protected def messageConsumerListener: MessageConsumerListener with RetryPolicy

  // mutable state:
  private var retriesRemaining: Option[Int] = None // None: first try failed. Some(x): x retries remaining
  private var failureCount: Int = 0 // number of consecutive failures

  override def receive: Receive = {
    case message =>
      // Captured here because sender() is only valid while this message is handled, and the
      // delayed resend and future callbacks run later.
      val currentSender = sender()
      def tellWithDelay(): Cancellable = {
        context.system.scheduler.scheduleOnce(messageConsumerListener.retryAfter) {
          self.tell(message, currentSender)
        }
      }

      // With retryCount 2: the first failure sets Some(2) and resends at Some(1), the second
      // resends at Some(0), the third calls onRetriesExhausted, resets to None and fails the ask.
      def forwardToSelf = retriesRemaining match {
        case None => tellWithDelay()
        case Some(0) =>
          retriesRemaining = None // reset
          messageConsumerListener.onRetriesExhausted()
          currentSender ! Status.Failure(new Exception(s"Retries exhausted for MESSAGE: $message"))
        case Some(remaining) =>
          retriesRemaining = Some(remaining - 1)
          tellWithDelay()
      }

      def onFailure(reason: Throwable): Unit = {
        failureCount += 1
        val errorMessage = s"""
             |Application failed on kafka TOPIC: ${messageConsumerListener.listenerConfig.versionedTopic.translated}
             |while processing MESSAGE: $message
             |due to ERROR: ${reason.getMessage}
             |after RETRYING: $failureCount times.""".stripMargin
        // Logs warnings until the consecutive count passes errorThreshold; with a threshold of 3,
        // the fourth failure in a row is logged as an error.
        if (failureCount <= messageConsumerListener.errorThreshold) {
          ConsumerLogger.failedMessagesLogger.warn(errorMessage, reason)
        } else {
          ConsumerLogger.failedMessagesLogger.error(errorMessage, reason)
        }

        messageConsumerListener match {
          case _: NoRetries =>
            messageConsumerListener.onRetriesExhausted()
            currentSender ! Status.Failure(reason)
          case _: InfiniteRetries =>
            // Keeping None means forwardToSelf always reschedules, so the message is retried
            // indefinitely.
            retriesRemaining = None
            forwardToSelf
          case retryN: FixedRetryCount =>
            // Set only on the first failure of a run, so later failures count down the existing
            // budget.
            if (retriesRemaining.isEmpty) retriesRemaining = Some(retryN.retryCount)
            forwardToSelf
          case _ => ()
        }
      }
      Try {
        messageConsumerListener.consumerLogger.info(s"Consumer Received Message: $message")
        // Wrapped in Try so that a synchronous throw from the listener takes the same path as a
        // failed future.
        messageConsumerListener.onMessageReceived(message)
      } match {
        case Failure(f) => onFailure(f)
        case Success(future) =>
          future.onComplete {
            case Failure(f) => onFailure(f)
            // A Left is wrapped as an exception so that logging and retries treat it like a thrown
            // error.
            case Success(Left(failure: MessageProcessingFailed)) => onFailure(ApplicationLevelFailure(failure))
            case Success(Right(_: MessageProcessingSuccessful)) =>
              failureCount = 0 // reset for next success
              retriesRemaining = None
              sendSuccessfulMessage(currentSender)
          }
      }
  }

  /**
   * Uses the failure's throwable as the cause when present, otherwise null, so the log carries its
   * stack trace.
   */
  private case class ApplicationLevelFailure(underlying: MessageProcessingFailed)
    extends Exception(s"Kafka message failed due to $underlying", underlying.throwableOpt.orNull)

}

class KafkaMessageReceiverActor(protected override val messageConsumerListener: MessageConsumerListener with RetryPolicy)
  extends MessageReceiverActor {

  /**
   * Replies with Unit, which completes the asker's future successfully.
   */
  override protected def sendSuccessfulMessage(currentSender: ActorRef): Unit = currentSender ! (())
}
