/*
 * Runs producer and consumers end to end against an embedded ZooKeeper and Kafka broker, which is
 * started in the constructor before the application is built. The "earliest" offset reset lets a
 * listener that starts after values were sent still read them. The batch config is overridden to 2
 * values or 500 ms so that batching can be observed. Each test uses its own topic and consumer
 * group, so their messages never mix. The helpers send values, block on futures and look up
 * receiver actors.
 */
package kafka.messages

import akka.actor.ActorNotFound
import kafka.messages.KafkaObjects.VersionedTopic
import kafka.messages.TestSupport._
import kafka.messages.consumer.KafkaMessageConsumer._
import kafka.messages.consumer._
import kafka.messages.producer.KafkaProducerImpl
import net.manub.embeddedkafka.{EmbeddedKafka, EmbeddedKafkaConfig}
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner
import org.scalatest.{BeforeAndAfterAll, FunSuite}
import play.api.inject.bind
import play.api.inject.guice.GuiceApplicationBuilder

import scala.concurrent.duration._
import scala.concurrent.{Await, ExecutionContext, Future}

/**
 * Producers and listeners enabled (the flags are unset), against an embedded ZooKeeper and Kafka broker on the
 * bundled properties' ports.
 */
@RunWith(classOf[JUnitRunner])
class KafkaMessagingSpec extends FunSuite with BeforeAndAfterAll {

  /**
   * These ports match the bundled consumer properties (localhost:9092 and localhost:2181), so the
   * application needs no port settings of its own.
   */
  implicit val kafkaConfig: EmbeddedKafkaConfig = EmbeddedKafkaConfig(kafkaPort = 9092, zooKeeperPort = 2181)
  EmbeddedKafka.start()

  val app = new GuiceApplicationBuilder()
    .configure("akka.kafka.consumer.kafka-clients.auto.offset.reset" -> "earliest")
    .overrides(bind[BatchConsumerConfig].toInstance(BatchConsumerConfig(2, 500.millis)))
    .build()
  implicit val ec: ExecutionContext = app.injector.instanceOf[ExecutionContext]
  /**
   * Lazy, so the producer is first fetched from the injector inside a test.
   */
  lazy val producer = producerOf(app)
  lazy val singleFactory = app.injector.instanceOf[KafkaConsumerImplFactory]

  override def afterAll(): Unit = {
    Await.result(app.stop(), 1.minute)
    EmbeddedKafka.stop()
  }

  def await[T](future: Future[T]): T = Await.result(future, 1.minute)

  def send(topicName: String, values: String*): Unit =
    // Each value is sent as both key and value to version 1 of the topic. Waiting on each send
    // keeps the records in argument order.
    values.foreach(value => await(producer.send(VersionedTopic(topicName, Some(1)), value, value)))

  /**
   * Receiver actors are named "v1." plus the topic under "/user". Returns false when nothing
   * resolves within 5 seconds.
   */
  def receiverActorExists(topicName: String): Boolean =
    try { await(app.actorSystem.actorSelection(s"/user/v1.$topicName").resolveOne(5.seconds)); true }
    catch { case _: ActorNotFound => false }

  test("send puts the record on the versioned topic and gives its metadata; a refused send fails the future") {
    assert(producer.isInstanceOf[KafkaProducerImpl[_, _]])
    val metadata = await(producer.send(VersionedTopic("orders", Some(2)), "k1", "order-1"))
    // Version 2 of "orders" names the topic "v2.orders". The offset is 0 because this is the first
    // record on that new topic.
    assert(metadata.topic == "v2.orders" && metadata.offset == 0)
    // With no version, the topic name stays bare.
    assert(await(producer.send(VersionedTopic("orders", None), "k2", "order-2")).topic == "orders")

    EmbeddedKafka.createCustomTopic("small", Map("max.message.bytes" -> "100"))
    // The 1000-byte value is over the topic's 100-byte max.message.bytes, so the broker refuses
    // it. Await.ready is used so the Failure can be checked without it being thrown.
    assert(Await.ready(producer.send(VersionedTopic("small", None), "k3", "x" * 1000), 1.minute).value.get.isFailure)
  }

  test("one message at a time: each value reaches the listener and is committed; a second onStart starts nothing") {
    EmbeddedKafka.createCustomTopic("v1.single")
    // The provider's factory handles one message at a time; the last test shows it is a
    // KafkaConsumerImplFactory.
    val factory = app.injector.instanceOf[MessageBatchConsumerFactoryProvider].get
    val listener = new RecordingListener(factory, "single") with NoRetries
    await(listener.onStart())
    await(listener.onStart()) // a second consumer would fail on its receiver actor's name
    send("single", "m1", "m2")
    // m2 is processed only once m1's offset is committed.
    assert(listener.next() == "m1" && listener.next() == "m2")

    await(listener.onStop())
    // onStop has stopped the receiver actor, so the next onStart can create one under the same
    // name.
    assert(!receiverActorExists("single"))

    await(listener.onStart())
    send("single", "m3")
    // Accepts m2 as well, because m2 is delivered again when its offset was not committed before
    // onStop.
    assert(Set[Any]("m2", "m3").contains(listener.next()))
    await(listener.onStop())
  }

  test("batches: the default factory hands the listener at most batchSize values, cut after batchTimeOut") {
    EmbeddedKafka.createCustomTopic("v1.batches")
    // Sent before the listener starts; the earliest reset still hands all three to it.
    send("batches", "b1", "b2", "b3")
    val listener = new RecordingListener(app.injector.instanceOf[MessageConsumerFactory], "batches") with NoRetries
    await(listener.onStart())
    // With BatchConsumerConfig(2, 500 ms), b1 and b2 fill one batch of 2. b3 is handed over alone
    // once the 500 ms timeout passes.
    assert(Seq(listener.next(), listener.next()) == Seq(Seq("b1", "b2"), Seq("b3")))
    await(listener.onStop())
  }

  /**
   * Three ways to fail: a throw from the handler, a failed future and a Left. Each listener uses
   * up one answer per delivery, in order.
   */
  val failures: Seq[Answer] = Seq(
    () => throw new RuntimeException("thrown"),
    () => Future.failed(new RuntimeException("failed future")),
    () => Future.successful(Left(ServiceNotAvailable)))

  test("a thrown exception, a failed future and a Left are retried forever, logged warn up to errorThreshold then error") {
    val failedLogs = captureLogs("kafka-failed-messages")
    EmbeddedKafka.createCustomTopic("v1.infinite")
    val listener = new RecordingListener(singleFactory, "infinite", failures) with InfiniteRetries {
      override def errorThreshold: Int = 2
    }
    await(listener.onStart())
    send("infinite", "r1", "r2")
    // r1 gets the three failing answers and then the default success, so it arrives four times. r2
    // succeeds at once.
    assert((1 to 5).map(_ => listener.next()) == Seq("r1", "r1", "r1", "r1", "r2"))
    // With errorThreshold 2, the first two failures log WARN and the third logs ERROR.
    assert(logged(failedLogs).map(_.takeWhile(_ != ' ')) == Seq("WARN", "WARN", "ERROR"))
    assert(logged(failedLogs).forall(_.contains("TOPIC: v1.infinite")))
  }

  test("NoRetries exhausts at once; FixedRetryCount after retryCount more deliveries; later messages still arrive") {
    EmbeddedKafka.createCustomTopic("v1.noretries")
    EmbeddedKafka.createCustomTopic("v1.fixed")
    val success: Answer = () => Future.successful(Right(Completed))
    val noRetries = new RecordingListener(singleFactory, "noretries", failures) with NoRetries
    // Answers run fail, success, fail, fail, fail. r1 fails and then succeeds on its retry. r2
    // fails on its delivery and on both retries, so it is exhausted. r3 gets the default success.
    val fixed = new RecordingListener(singleFactory, "fixed", failures.head +: success +: failures) with FixedRetryCount {
      override def retryCount: Int = 2
    }
    await(noRetries.onStart())
    await(fixed.onStart())
    send("noretries", "r1", "r2")
    send("fixed", "r1", "r2", "r3")

    // Each value fails once and is exhausted at once, with no redelivery. The null shows nothing
    // more arrived within 2 seconds.
    assert(noRetries.next() == "r1" && noRetries.next() == "r2" && noRetries.next(2) == null)
    assert(noRetries.retriesExhausted.get == 2)
    // r1 succeeds on its retry, so r2 again gets its full retryCount.
    assert((1 to 6).map(_ => fixed.next()) == Seq("r1", "r1", "r2", "r2", "r2", "r3") && fixed.next(2) == null)
    assert(fixed.retriesExhausted.get == 1)
  }

  test("a factory provider builds the factory its consumerConfig names, once") {
    val singleProvider = app.injector.instanceOf[MessageBatchConsumerFactoryProvider]
    // `eq` on two get calls shows that the same factory instance is returned each time.
    assert(singleProvider.get.isInstanceOf[KafkaConsumerImplFactory] && (singleProvider.get eq singleProvider.get))
    // A provider whose consumerConfig is a BatchConsumerConfig yields the batch factory.
    val batchProvider = new MessageConsumerFactoryProvider {
      override def actorSystem = app.actorSystem
      override def executionContext = ec
      override def consumerConfig = BatchConsumerConfig(10, 1.second)
    }
    assert(batchProvider.get.isInstanceOf[KafkaBatchConsumerImplFactory])
  }
}
