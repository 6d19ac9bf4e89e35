/*
 * Builds a topic name prefixed by an optional version, e.g. Some(2) with "orders" gives
 * "v2.orders".
 */
package kafka.messages

object KafkaObjects {

  case class VersionedTopic(
    topicName: String,
    versionOpt: Option[Int]) {

    lazy val translated = {
      val versionPrefix = versionOpt match {
        case Some(version) => s"v$version."
        case None => ""
      }
      s"$versionPrefix$topicName"
    }
  }

}
