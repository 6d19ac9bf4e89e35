/*
 * Checks, with no broker, that dev mode with producers set false under the "dev." prefix gets the
 * mock producer, which logs each message and completes at once. A second test checks how
 * PropertyLoader merges the bundled producer and consumer properties with custom files named in
 * configuration. All settings go in as system properties through configure, and logs are captured
 * before the build.
 */
package kafka.messages

import java.nio.file.Files

import kafka.messages.KafkaObjects.VersionedTopic
import kafka.messages.TestSupport._
import kafka.messages.producer.MockKafkaProducerImpl
import kafka.messages.properties.PropertyLoader
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner
import org.scalatest.{BeforeAndAfterAll, FunSuite}
import play.api.inject.guice.GuiceApplicationBuilder

import scala.concurrent.duration._
import scala.concurrent.{Await, ExecutionContext}

/**
 * Dev mode (the default) with producers disabled under its prefix; no broker.
 */
@RunWith(classOf[JUnitRunner])
class MockProducerSpec extends FunSuite with BeforeAndAfterAll {

  // Prefixed with "dev." because that is the mode in effect when qualified-play-mode is left
  // unset.
  configure("dev.kafka.producers.enabled" -> "false")
  val logs = captureLogs()
  val app = new GuiceApplicationBuilder().build()
  implicit val ec: ExecutionContext = app.injector.instanceOf[ExecutionContext]

  override def afterAll(): Unit = Await.result(app.stop(), 1.minute)

  test("producers disabled in dev: the mock producer logs key and value and gives the topic's metadata at once") {
    val producer = producerOf(app)
    assert(producer.isInstanceOf[MockKafkaProducerImpl[_, _]])
    // The metadata's topic is the versioned name "v2.orders", even though nothing is sent.
    val metadata = Await.result(producer.send(VersionedTopic("orders", Some(2)), "k1", "order-1"), 5.seconds)
    assert(metadata.topic == "v2.orders")
    assert(logged(logs).exists(_.endsWith("Message | Key: k1 | Value: order-1")))
  }

  test("properties: the bundled file, then the custom file's keys over it; a missing custom file is logged") {
    val customFile = Files.createTempFile("kafka_producer", ".properties")
    Files.write(customFile, "bootstrap.servers=broker:9093\n".getBytes)
    // configure resets the config cache, so the PropertyLoader calls below read these two new
    // paths.
    configure("kafka-producer-properties" -> customFile.toString, "kafka-consumer-properties" -> "missing.properties")

    val producer = PropertyLoader.producer
    // The custom file's bootstrap.servers replaces the bundled one. value.serializer, which the
    // custom file lacks, still comes from the bundled file.
    assert(producer.getProperty("bootstrap.servers") == "broker:9093")
    assert(producer.getProperty("value.serializer") == "org.apache.kafka.common.serialization.StringSerializer")
    val consumer = PropertyLoader.consumer
    // The custom consumer file is missing, so the consumer keeps the bundled values unchanged.
    assert(consumer.getProperty("bootstrap.servers") == "localhost:9092" && consumer.getProperty("zkConnect") == "localhost:2181")
    assert(logged(logs).contains("INFO Custom kafka consumer config file does not exist at location: missing.properties"))
  }
}
