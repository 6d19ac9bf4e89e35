/*
 * Declares the consumer lifecycle, with start and stop as futures, and the factory that wraps a
 * retry-aware listener in a consumer. Without an explicit binding, Guice uses
 * KafkaBatchConsumerImplFactory.
 */
package kafka.messages.consumer

import com.google.inject.ImplementedBy
import kafka.messages.consumer.KafkaMessageConsumer._

import scala.concurrent.{ExecutionContext, Future}

trait MessageConsumer {

  def startConsumer()(implicit ec: ExecutionContext): Future[Unit]

  def stopConsumer()(implicit ec: ExecutionContext): Future[Unit]

}

@ImplementedBy(classOf[KafkaBatchConsumerImplFactory])
trait MessageConsumerFactory {
  def create(messageConsumerListener: MessageConsumerListener with RetryPolicy): MessageConsumer
}
