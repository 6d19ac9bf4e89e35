package util.configurations

object QualifiedConfigurations {

  /**
   * A Play mode qualified by the environment it runs in; its settings are keyed under the prefix.
   */
  sealed abstract class QualifiedPlayMode(val prefix: String)

  case object ProdEnvironment extends QualifiedPlayMode("prod")
  case object StageEnvironment extends QualifiedPlayMode("stage")
  case object DevEnvironment extends QualifiedPlayMode("dev")
  case object TestEnvironment extends QualifiedPlayMode("test")

  val qualifiedPlayModes: Seq[QualifiedPlayMode] = Seq(ProdEnvironment, StageEnvironment, DevEnvironment, TestEnvironment)
}
