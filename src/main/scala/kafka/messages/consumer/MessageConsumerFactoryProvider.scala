/*
 * Guice provider base that turns a consumer configuration into a factory. KafkaConsumerConfig
 * yields KafkaConsumerImplFactory, and a batch config yields KafkaBatchConsumerImplFactory
 * carrying that config. The lazy get builds it once per provider.
 */
package kafka.messages.consumer

import akka.actor.ActorSystem
import com.google.inject.Provider
import kafka.messages.consumer.KafkaMessageConsumer._

import scala.concurrent.ExecutionContext

trait MessageConsumerFactoryProvider extends Provider[MessageConsumerFactory] {
  def actorSystem: ActorSystem
  def executionContext: ExecutionContext
  def consumerConfig: ConsumerConfig

  override lazy val get = {

    consumerConfig match {
      case KafkaConsumerConfig => new KafkaConsumerImplFactory(actorSystem, executionContext)
      case batchConfig: BatchConsumerConfig => new KafkaBatchConsumerImplFactory(actorSystem, executionContext, batchConfig)
    }
  }

}
