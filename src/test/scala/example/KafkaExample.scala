// Example, not library code: the shortest Play application that uses the library. Run it as the README says,
// against the local ZooKeeper and Kafka broker, with the topic v1.orders created.
package example

import java.util.concurrent.CountDownLatch

import com.google.inject.{Inject, Injector, Key, TypeLiteral}
import kafka.messages.KafkaObjects.VersionedTopic
import kafka.messages.consumer._
import kafka.messages.producer.MessageProducer
import play.api.inject.bind
import play.api.inject.guice.GuiceApplicationBuilder

import scala.concurrent.duration._
import scala.concurrent.{Await, ExecutionContext, Future}

object KafkaExample extends App {

  val values = Seq("order-1", "order-2", "order-3")
  val received = new CountDownLatch(values.size)

  class OrdersListener @Inject()(messageConsumerFactory: MessageConsumerFactory)
    extends AutoStartMessageConsumerListener(messageConsumerFactory) with NoRetries {

    override val listenerConfig = MessageConsumerListenerConfig(VersionedTopic("orders", Some(1)), "example", "example-1")

    override def onRetriesExhausted(): Unit = ()

    override def onMessageReceived(message: Any)(implicit ec: ExecutionContext): Future[Either[MessageProcessingFailed, MessageProcessingSuccessful]] = {
      println(s"Received: $message")
      received.countDown()
      Future.successful(Right(Completed))
    }
  }

  // Play loads KafkaEnabledModule from the library's reference.conf; the application binds the consumer factory.
  val app = new GuiceApplicationBuilder()
    .configure("akka.kafka.consumer.kafka-clients.auto.offset.reset" -> "earliest")
    .overrides(bind[MessageConsumerFactory].toProvider[MessageBatchConsumerFactoryProvider])
    .build()
  implicit val ec: ExecutionContext = app.injector.instanceOf[ExecutionContext]

  val listener = app.injector.instanceOf[OrdersListener]
  Await.result(listener.onStart(), 1.minute)

  val producer = app.injector.instanceOf[Injector].getInstance(Key.get(new TypeLiteral[MessageProducer[String, String]]() {}))
  values.foreach(value => Await.result(producer.send(VersionedTopic("orders", Some(1)), value, value), 1.minute))

  received.await()
  Await.result(listener.onStop(), 1.minute)
  Await.result(app.stop(), 1.minute)
}
