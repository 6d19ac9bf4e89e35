/*
 * Checks, with no broker, that in stage mode with both Kafka flags set false under the "stage."
 * prefix the injector binds the disabled producer and listeners start no consumer. The settings go
 * into system properties and logging is captured before the application is built, so the build
 * reads the flags and its startup warning is recorded. Both tests share the one application, which
 * is stopped after all of them.
 */
package kafka.messages

import akka.actor.ActorNotFound
import kafka.messages.KafkaObjects.VersionedTopic
import kafka.messages.TestSupport._
import kafka.messages.consumer.KafkaMessageConsumer.KafkaConsumerImplFactory
import kafka.messages.consumer.NoRetries
import kafka.messages.producer.DisabledKafkaProducerImpl
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner
import org.scalatest.{BeforeAndAfterAll, FunSuite}
import play.api.inject.guice.GuiceApplicationBuilder

import scala.concurrent.duration._
import scala.concurrent.{Await, ExecutionContext}

/**
 * Stage mode with producers and listeners disabled under the mode's prefix; no broker.
 */
@RunWith(classOf[JUnitRunner])
class DisabledKafkaSpec extends FunSuite with BeforeAndAfterAll {

  configure(
    "qualified-play-mode" -> "stage",
    "stage.kafka.producers.enabled" -> "false",
    "stage.kafka.listeners.enabled" -> "false")
  /**
   * Attached before the build below; the producer warning checked in the first test is written
   * while the application starts.
   */
  val logs = captureLogs()
  val app = new GuiceApplicationBuilder().build()
  implicit val ec: ExecutionContext = app.injector.instanceOf[ExecutionContext]

  override def afterAll(): Unit = Await.result(app.stop(), 1.minute)

  test("producers disabled in stage: the disabled producer is bound, warned of at startup, and every send fails") {
    assert(logged(logs).contains("WARN [SEVERE] Kafka producers have been disabled by setting kafka.producers.enabled. ALL PRODUCED MESSAGES WILL THROW AN EXCEPTION."))
    val producer = producerOf(app)
    assert(producer.isInstanceOf[DisabledKafkaProducerImpl[_, _]])
    // The disabled producer's failure message carries the key and the value, which is how the
    // assertion below can find "k1" and "order-1".
    val failure = intercept[Exception](Await.result(producer.send(VersionedTopic("orders", Some(2)), "k1", "order-1"), 1.minute))
    assert(failure.getMessage.contains("Message | Key: k1 | Value: order-1"))
  }

  test("listeners disabled: onStart and onStop create and stop nothing and warn with the key") {
    val listener = new RecordingListener(app.injector.instanceOf[KafkaConsumerImplFactory], "orders") with NoRetries
    // Clears the startup warnings, so that only the listener's own warnings are counted below.
    logs.list.clear()
    Await.result(listener.onStart(), 5.seconds)
    // "/user/v1.orders" is where a receiver actor for topic "orders" at version 1 would sit, so
    // ActorNotFound shows that onStart started no consumer.
    intercept[ActorNotFound](Await.result(app.actorSystem.actorSelection("/user/v1.orders").resolveOne(5.seconds), 1.minute))
    Await.result(listener.onStop(), 5.seconds)
    val warning = "WARN AutoStartMessageConsumerListener is disabled. Enable by setting kafka.listeners.enabled to true."
    // Exactly two warnings with the same text: one from onStart and one from onStop.
    assert(logged(logs).filter(_.startsWith("WARN")) == Seq(warning, warning))
  }
}
