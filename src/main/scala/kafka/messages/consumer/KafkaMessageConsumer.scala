/*
 * Reads string records from a Kafka topic through an Akka Streams source, groups them into batches
 * by count or elapsed time, and passes each batch to the subclass's processBatch. Offsets for a
 * batch are committed only after that batch's future succeeds. startConsumer first blocks until a
 * ZooKeeper lookup confirms that the topic exists, then runs the stream and keeps its Control.
 * stopConsumer uses that Control to shut the stream down, then stops the receiver actor, so it
 * does nothing useful before start. The companion object defines single-record and batch variants,
 * both of which ask the receiver actor, and injectable factories for each.
 */
package kafka.messages.consumer

import akka.actor.{ActorRef, ActorSystem, Props}
import akka.kafka.ConsumerMessage.CommittableOffsetBatch
import akka.kafka.scaladsl.Consumer
import akka.kafka.scaladsl.Consumer.Control
import akka.kafka.{ConsumerSettings, Subscriptions}
import akka.pattern.{ask, gracefulStop}
import akka.stream.ActorMaterializer
import akka.stream.scaladsl.{Keep, RunnableGraph, Sink}
import akka.util.Timeout
import com.google.inject.{Inject, Singleton}
import kafka.messages.KafkaObjects.VersionedTopic
import kafka.messages.properties.ConsumerActorParams
import kafka.utils.ZkUtils
import org.apache.kafka.common.serialization.StringDeserializer
import org.slf4j.LoggerFactory

import scala.concurrent.duration.{Duration, FiniteDuration}
import scala.concurrent.{Await, ExecutionContext, Future, blocking}
import scala.language.postfixOps

abstract class KafkaMessageConsumer(listener: MessageConsumerListener with RetryPolicy)(implicit val ec: ExecutionContext, actorSystem: ActorSystem) extends MessageConsumer {
  import scala.concurrent.duration._

  val logger = LoggerFactory.getLogger(getClass)

  implicit private val actorMaterializer = ActorMaterializer.create(actorSystem)

  private val consumerActorParams = ConsumerActorParams(listener.listenerConfig)

  /**
   * actorOf with an explicit name throws if a sibling actor already has that name, so two
   * consumers built from the same listener config in one system collide here.
   */
  protected val messageReceiverActor: ActorRef = actorSystem.actorOf(Props(new KafkaMessageReceiverActor(listener)), consumerActorParams.actorName)

  /**
   * Stays None until startConsumer runs the stream; stopConsumer reads it.
   */
  private var consumerControl: Option[Control] = None

  protected def batchSize: Int

  protected def batchTimeoutDuration: FiniteDuration

  protected def processBatch(batch: Seq[String]): Future[Unit]

  def consumerStream: RunnableGraph[Control] = {
    val consumerSettings = ConsumerSettings(actorSystem, new StringDeserializer, new StringDeserializer)
      .withBootstrapServers(consumerActorParams.bootstrapServers)
      .withGroupId(consumerActorParams.consumerGroup)

    // groupedWithin emits a batch when it reaches batchSize or when the timeout passes, whichever
    // comes first. For example, with a size of 100 and a timeout of 5 seconds, 30 records arriving
    // in 5 seconds become one batch of 30. mapAsync(1) keeps only one batch in flight, so offsets
    // are committed in order.
    Consumer
      .committableSource(consumerSettings, Subscriptions.topics(consumerActorParams.versionedTopic.translated))
      .groupedWithin(batchSize, batchTimeoutDuration)
      .mapAsync(1) { batch =>
        // A failure in processBatch skips the commit. The recover step logs the error and
        // completes the element, so the stream goes on to the next batch. Keep.left exposes the
        // source's Control as the materialized value.
        processBatch(batch.map(_.record.value()))
          .map(_ => batch.map(_.committableOffset).foldLeft(CommittableOffsetBatch.empty)(_ updated _))
          .flatMap(_.commitScaladsl().map(_ => ()))
          .recover {
            case x => logger.error(s"[KafkaMessageConsumer] Kafka Recovery: $x")
          }
      }
      .toMat(Sink.ignore)(Keep.left)
  }

  override def startConsumer()(implicit ec: ExecutionContext): Future[Unit] = {
    // Blocks the caller with no time limit. If the lookup throws, Await rethrows the error here,
    // before the stream is started.
    Await.result(ensureTopicAvailability(listener.listenerConfig.versionedTopic), Duration.Inf)

    consumerControl = Some(consumerStream.run())

    // The stream is already running by now, so an already-completed future is returned.
    Future.successful(())
  }

  override def stopConsumer()(implicit ec: ExecutionContext): Future[Unit] = {
    consumerControl match {
      case Some(control) => control
        .shutdown()
        .flatMap{ _ =>
          // The receiver actor is stopped only after the Kafka source has shut down, so no new
          // batch can be asked of it afterwards.
          gracefulStop(messageReceiverActor, 1000 seconds)
            .map(_ => ())
        }
      // Nothing to shut down. The error is logged and the call still succeeds.
      case None =>
        logger.error(s"[KafkaMessageConsumer] Stop called before, starting the consumer for  ${consumerActorParams.versionedTopic.translated} ")
        Future.successful(())
    }
  }

  // Exits the process when the topic is not present in the cluster.
  private final def ensureTopicAvailability(topic: VersionedTopic)(implicit ec: ExecutionContext): Future[Unit] = {
    import ZkUtils.createZkClientAndConnection
    case class TopicNotFound(s: String) extends Exception(s)

    Future {
      blocking {
        val (zkClient, zkConnection) = createZkClientAndConnection(consumerActorParams.zkConnect, 30000, 30000)
        val zkUtils = new ZkUtils(zkClient, zkConnection, true)

        // The finally clause closes the ZooKeeper connection even when getAllTopics throws. In
        // that case the Future fails rather than exiting.
        val availableTopicList = try zkUtils.getAllTopics() finally zkUtils.close()
        if (!availableTopicList.contains(topic.translated)) {
          logger.error(s"Cannot start a kafka consumer since topic ${topic.translated} does not exists in kafka cluster.", TopicNotFound(s"Could not find topic ${topic.translated}"))
          System.exit(1)
        }
      }
    }
  }
}

object KafkaMessageConsumer{
  import scala.concurrent.duration._
  /**
   * The implicit ask timeout used by both variants. A reply slower than this fails the ask, and
   * the batch is then logged without being committed.
   */
  implicit val msgProcessingTimeout = Timeout(30 days)

  trait ConsumerConfig
  case class BatchConsumerConfig(batchSize: Int, batchTimeOut: FiniteDuration) extends ConsumerConfig
  case object KafkaConsumerConfig extends ConsumerConfig

  case class SingleMessageKafkaConsumer(listener: MessageConsumerListener with RetryPolicy, actorSystem: ActorSystem, executionContext: ExecutionContext)
    extends KafkaMessageConsumer(listener)(executionContext, actorSystem) {

    /**
     * With a size of 1, every record forms its own batch.
     */
    override protected def batchSize: Int = 1

    override protected def batchTimeoutDuration: FiniteDuration = 50 milliseconds

    override def processBatch(batch: Seq[String]): Future[Unit] = {
      // mapTo[Unit] fails the future, so no commit happens, when the actor's reply is not Unit.
      assert(batch.size == 1, "[KafkaMessageConsumer] SingleMessageConsumer can accept batches of size 1")
      (messageReceiverActor ? batch.head)
        .mapTo[Unit]
    }
  }

  case class BatchMessageKafkaConsumer(listener: MessageConsumerListener with RetryPolicy, actorSystem: ActorSystem, executionContext: ExecutionContext, batchConsumerConfig: BatchConsumerConfig)
    extends KafkaMessageConsumer(listener)(executionContext, actorSystem) {

    override protected def batchSize: Int = batchConsumerConfig.batchSize

    override protected def batchTimeoutDuration: FiniteDuration = batchConsumerConfig.batchTimeOut

    override def processBatch(batch: Seq[String]): Future[Unit] =
      (messageReceiverActor ? batch)
        .mapTo[Unit]

  }

  @Singleton
  class KafkaConsumerImplFactory @Inject()(actorSystem: ActorSystem, executionContext: ExecutionContext) extends MessageConsumerFactory {
    /**
     * Each call builds a new consumer, and with it a new named receiver actor.
     */
    override def create(messageConsumerListener: MessageConsumerListener with RetryPolicy): MessageConsumer = {
      SingleMessageKafkaConsumer(messageConsumerListener, actorSystem, executionContext)
    }
  }

  @Singleton
  class KafkaBatchConsumerImplFactory @Inject()(actorSystem: ActorSystem, executionContext: ExecutionContext, batchConsumerConfig: BatchConsumerConfig) extends MessageConsumerFactory {
    override def create(messageConsumerListener: MessageConsumerListener with RetryPolicy): MessageConsumer = {
      BatchMessageKafkaConsumer(messageConsumerListener, actorSystem, executionContext, batchConsumerConfig)
    }
  }
}
