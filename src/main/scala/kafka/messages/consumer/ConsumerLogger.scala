/*
 * Provides the package-private logger named for failed Kafka messages.
 */
package kafka.messages.consumer

import org.slf4j.LoggerFactory

object ConsumerLogger {
  private[consumer] val failedMessagesLogger = LoggerFactory.getLogger("kafka-failed-messages")
}
