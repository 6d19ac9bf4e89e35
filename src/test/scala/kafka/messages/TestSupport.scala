/*
 * Helpers that the Kafka specs share. configure feeds settings through system properties.
 * captureLogs and logged record and render log events. producerOf fetches the producer by its full
 * generic type. RecordingListener queues whatever it receives and answers from a script.
 */
package kafka.messages

import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}
import java.util.concurrent.atomic.AtomicInteger

import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.read.ListAppender
import com.google.inject.{Injector, Key, TypeLiteral}
import com.typesafe.config.ConfigFactory
import kafka.messages.KafkaObjects.VersionedTopic
import kafka.messages.consumer._
import kafka.messages.producer.MessageProducer
import org.slf4j.{Logger, LoggerFactory}
import play.api.Application

import scala.collection.JavaConverters._
import scala.concurrent.duration._
import scala.concurrent.{ExecutionContext, Future}

object TestSupport {

  /**
   * A thunk that gives onMessageReceived's result. A thunk that throws makes onMessageReceived
   * itself throw.
   */
  type Answer = () => Future[Either[MessageProcessingFailed, MessageProcessingSuccessful]]

  /**
   * Sets a suite's settings before anything reads the configuration; each suite runs in a JVM of its own.
   */
  def configure(settings: (String, String)*): Unit = {
    // System properties override application.conf and reference.conf in ConfigFactory.load.
    settings.foreach { case (key, value) => System.setProperty(key, value) }
    // Without this, ConfigFactory.load would keep returning the cached configuration from before
    // the new properties were set.
    ConfigFactory.invalidateCaches()
  }

  def captureLogs(loggerName: String = Logger.ROOT_LOGGER_NAME): ListAppender[ILoggingEvent] = {
    val appender = new ListAppender[ILoggingEvent]
    appender.start()
    // The cast assumes SLF4J is backed by logback. The appender also receives events from loggers
    // under the named one.
    LoggerFactory.getLogger(loggerName).asInstanceOf[ch.qos.logback.classic.Logger].addAppender(appender)
    appender
  }

  def logged(appender: ListAppender[ILoggingEvent]): Seq[String] =
    // Each entry reads "LEVEL message", such as "WARN ...". The specs match on that prefix with
    // startsWith and takeWhile.
    appender.list.asScala.toList.map(event => s"${event.getLevel} ${event.getFormattedMessage}")

  def producerOf(app: Application): MessageProducer[String, String] =
    // The TypeLiteral subclass keeps the String type arguments in the Guice key, which a plain
    // class lookup would lose.
    app.injector.instanceOf[Injector].getInstance(Key.get(new TypeLiteral[MessageProducer[String, String]]() {}))

  /**
   * Records what it receives and answers with the given answers in turn, then with success.
   */
  abstract class RecordingListener(factory: MessageConsumerFactory, topicName: String, answers: Seq[Answer] = Nil)
    extends AutoStartMessageConsumerListener(factory) {

    /**
     * Deliveries are put on the queue by the consumer side and polled by the test thread through
     * next.
     */
    val received = new LinkedBlockingQueue[Any]
    val retriesExhausted = new AtomicInteger
    /**
     * A single iterator shared across all messages, so answers are used up across redeliveries and
     * later values alike.
     */
    private val remainingAnswers = answers.iterator

    /**
     * Version 1 makes the topic "v1.<topicName>". The group is named after the topic.
     */
    override val listenerConfig = MessageConsumerListenerConfig(VersionedTopic(topicName, Some(1)), s"$topicName-group", "test")

    /**
     * A short retry delay keeps the retry tests quick.
     */
    override def retryAfter: FiniteDuration = 100.millis

    override def onRetriesExhausted(): Unit = retriesExhausted.incrementAndGet()

    override def onMessageReceived(message: Any)(implicit ec: ExecutionContext): Future[Either[MessageProcessingFailed, MessageProcessingSuccessful]] = {
      received.put(message)
      // next() takes the thunk and the second () runs it.
      if (remainingAnswers.hasNext) remainingAnswers.next()() else Future.successful(Right(Completed))
    }

    /**
     * poll gives null when nothing arrives in time; the specs use that to show nothing more was
     * delivered.
     */
    def next(seconds: Long = 30): Any = received.poll(seconds, TimeUnit.SECONDS)
  }
}
