// Stand-in for the platform SDK's Spark job configuration, with which the platform starts Spark.
package com.vellavio.plugin.core.spark

import scala.collection.mutable

case class AutoTunerOptions(driverMemoryFactor: Double, executorMemoryFactor: Double)

class SparkJobConfiguration(val userDefinedParameters: Map[String, String],
                            val autoTuneMemory: Boolean,
                            val autoTunerOptions: AutoTunerOptions) {
  val additionalParameters: mutable.Map[String, String] = mutable.Map()
}
