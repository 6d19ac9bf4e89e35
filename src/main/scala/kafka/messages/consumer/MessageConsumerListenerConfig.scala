package kafka.messages.consumer

import kafka.messages.KafkaObjects.VersionedTopic

/**
 * Settings for a <code>MessageConsumerListener</code> containing all the required information to subscribe to a single topic.
 * @param versionedTopic name of versioned topic to subscribe to
 * @param consumerGroup name of consumer group to join
 * @param instanceId unique ID for this consumer instance within consumer group (e.g. host name)
 */
case class MessageConsumerListenerConfig(versionedTopic: VersionedTopic, consumerGroup: String, instanceId: String)
