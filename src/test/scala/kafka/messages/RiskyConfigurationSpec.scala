/*
 * Sets kafka.producers.enabled as a bare key, with no mode prefix, and checks that building the
 * application fails with the risky configuration message.
 */
package kafka.messages

import kafka.messages.TestSupport._
import org.junit.runner.RunWith
import org.scalatest.FunSuite
import org.scalatest.junit.JUnitRunner
import play.api.inject.guice.GuiceApplicationBuilder

/**
 * A flag set as the bare key, without the qualified Play mode's prefix.
 */
@RunWith(classOf[JUnitRunner])
class RiskyConfigurationSpec extends FunSuite {

  configure("kafka.producers.enabled" -> "true")

  test("a flag set as the bare key stops startup with the risky configuration error") {
    val failure = intercept[Throwable](new GuiceApplicationBuilder().build())
    // The injector may wrap the error, so the whole cause chain is walked until getCause gives
    // null, and a match at any level counts.
    val causes = Iterator.iterate[Throwable](failure)(_.getCause).takeWhile(_ != null)
    assert(causes.exists(_.getMessage == "The kafka.producers.enabled is a risky configuration and should not be used as a bare configuration; prefix with qualified Play mode (and if possible also environment)."))
  }
}
