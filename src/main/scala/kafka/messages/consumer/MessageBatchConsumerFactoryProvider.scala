/*
 * Guice singleton provider that supplies the injected actor system and execution context and
 * selects KafkaConsumerConfig, so the inherited get builds a KafkaConsumerImplFactory.
 */
package kafka.messages.consumer

import akka.actor.ActorSystem
import com.google.inject.{Inject, Singleton}

import scala.concurrent.ExecutionContext

@Singleton
class MessageBatchConsumerFactoryProvider @Inject() (
                                              override val actorSystem: ActorSystem,
                                              override val executionContext: ExecutionContext) extends MessageConsumerFactoryProvider {
  override def consumerConfig = KafkaMessageConsumer.KafkaConsumerConfig
}
