package kafka.messages.producer

import com.google.inject.Singleton
import kafka.messages.KafkaObjects.VersionedTopic
import kafka.messages.modules.KafkaEnabledModule
import kafka.messages.properties.PropertyLoader
import org.apache.kafka.clients.producer.internals.{FutureRecordMetadata, ProduceRequestResult}
import org.apache.kafka.clients.producer.{KafkaProducer, ProducerRecord, RecordMetadata}
import org.apache.kafka.common.TopicPartition
import org.slf4j.LoggerFactory

import scala.concurrent.{ExecutionContext, Future, blocking}

trait MessageProducer[K, V] {

  def send(topic: VersionedTopic, key: K, value: V)
          (implicit executionContext: ExecutionContext): Future[RecordMetadata]
}

@Singleton
class KafkaProducerImpl[K, V] extends MessageProducer[K, V] {

  /**
   * Properties are read once here, so one KafkaProducer per instance is shared by every send call.
   */
  private[messages] val producer: KafkaProducer[K, V] = new KafkaProducer(
    PropertyLoader.producer
  )

  /**
   * Sends the message and waits for the broker's acknowledgement.
   *
   * @param topic:  The Kafka Topic to send the message to
   * @param key:    The message key
   * @param value:  The message value
   */
  override final def send(topic: VersionedTopic, key: K, value: V)
                         (implicit ec: ExecutionContext): Future[RecordMetadata] =
    Future {
      // Kafka producer is blocking so wrap with "blocking" to allow Scala to manage Thread Pool
      blocking {
        val producerRecord = new ProducerRecord(topic.translated, key, value)
        // The get waits for the broker acknowledgement, so a send failure comes back as a failed
        // Future rather than being thrown to the caller.
        producer.send(producerRecord).get // blocking
      }
    }
}

@Singleton
private[messages] class DisabledKafkaProducerImpl[K, V] extends MessageProducer[K, V] {

  override def send(topic: VersionedTopic, key: K, value: V)
                   (implicit ec: ExecutionContext): Future[RecordMetadata] =
    Future {
      // Throwing inside the Future makes the caller get a failed Future, not an exception. The key
      // and value are put in the message so the dropped record can be seen.
      throw new Exception(
        s"[SEVERE] Kafka producers have been disabled by setting ${KafkaEnabledModule.producersEnabledConfigKey}. " +
          s"Message | Key: $key | Value: $value"
      )
    }
}

@Singleton
private[messages] class MockKafkaProducerImpl[K, V] extends MessageProducer[K, V] {

  val logger = LoggerFactory.getLogger(this.getClass)

  override def send(topic: VersionedTopic, key: K, value: V)
                   (implicit ec: ExecutionContext): Future[RecordMetadata] = {
    // Unlike the disabled producer, this one only logs and does not fail.
    logger.info(s"Kafka producers have been disabled by setting " +
      s"${KafkaEnabledModule.producersEnabledConfigKey}. Message | Key: $key | Value: $value")
    val topicPartition = new TopicPartition(topic.translated, -1)
    Future {
      // The result is completed before its metadata is read, so get returns at once.
      blocking {
        val produceRequestResult = new ProduceRequestResult(topicPartition)
        produceRequestResult.set(-1L, -1L, null)
        produceRequestResult.done()
        new FutureRecordMetadata(produceRequestResult, -1L, -1L, -1L, -1, -1)
          .get
      }
    }
  }
}
