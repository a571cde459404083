/*
 * Drives the operator as the platform would: it places the GUI node to fill a dialog and builds
 * checked parameters through it. It then runs the Spark job on generated rows plus one row with a
 * null and checks the tables, messages and model that come back. It also checks that the dialog
 * refuses values out of bounds and which Spark configuration and deviance choice the parameters
 * produce.
 */
package com.vellavio.gbt.classifier

import com.vellavio.gbt.classifier.GradientBoostingCommon._
import com.vellavio.plugin.core.OperatorParameters
import com.vellavio.plugin.core.datasource.OperatorDataSourceManager
import com.vellavio.plugin.core.dialog.OperatorDialog
import com.vellavio.plugin.core.io.{OperatorSchemaManager, TabularDataset}
import com.vellavio.plugin.core.spark.AutoTunerOptions
import com.vellavio.plugin.core.utils.HdfsParameterUtils
import org.apache.spark.sql.functions.lit
import org.junit.Assert._
import org.junit.Test

import scala.util.Try

class GradientBoostingClassifierOperatorTest {
  val guiNode = new GradientBoostingClassifierGUINode
  val dialog = new OperatorDialog
  // Placement runs in the constructor; JUnit makes a new instance for each test, so each test gets
  // a fresh dialog.
  guiNode.onPlacement(dialog, new OperatorDataSourceManager, new OperatorSchemaManager)

  @Test def trainsThroughTheDialog(): Unit = {
    val rows = TestData.rows(200)
    // The copied first row gets a null x, so exactly one row must be removed.
    val data = rows.union(rows.limit(1).withColumn("x", lit(null).cast("double")))
    val parameters = dialog.parameters(Map(dependentColumnParamId -> "label", independentColumnsParamId -> "x, color",
      numTreesParamId -> "10", stepSizeParamId -> "1.0", maxTreeDepthParamId -> "6", minInstancesPerNodeParamId -> "2",
      fracTrainingParamId -> "0.7", HdfsParameterUtils.nullDataReportParamId -> HdfsParameterUtils.countNullRows,
      checkpointDirParamId -> System.getProperty("java.io.tmpdir"), repartitionData -> "Yes", numPartitionsId -> "3"))
    val job = new GradientBoostingClassifierSparkJob
    val output = job.onExecution(parameters, data)

    // tail drops the header, leaving one row per tree. Column 0 is the tree count, and the row
    // with the lowest column 2 gives the number of trees that the model keeps.
    val devianceRows = output.tables(devianceTableKey).tail
    assertEquals(10, devianceRows.length)
    val kept = devianceRows.minBy(_(2).toDouble).head.toInt
    assertTrue(kept < 10)
    assertEquals(kept, output.model.ensembleTreeModel.trees.length)
    assertTrue(output.messages.toString, output.messages.exists(_.contains(s"after training $kept trees.")))
    assertEquals(Set("x", "color"), output.tables(job.variableImportanceTableKey).tail.map(_.head).toSet)
    assertTrue(output.messages.contains("1 rows with null values were removed."))
    val accuracy = "Accuracy on the held-out data: "
    // Labels follow x and color with 10% random flips, so accuracy on the about 30% held-out rows
    // should beat 0.5.
    assertTrue(output.messages.exists(m => m.startsWith(accuracy) && m.stripPrefix(accuracy).toDouble > 0.5))
  }

  @Test def dialogRefusesValuesOutOfBounds(): Unit = {
    Seq(numTreesParamId -> "0", subSamplingRateParamId -> "0.0", fracTrainingParamId -> "1.5",
      calDevianceParamId -> "yes", discMaxNumBins -> "1", "noSuchInput" -> "1").foreach { value =>
      assertTrue(value.toString, Try(dialog.parameters(Map(value))).isFailure)
    }
    // A minimum information gain of 0.0 is accepted, so that bound is inclusive.
    assertEquals(0.0, dialog.parameters(Map(minInfoGain -> "0.0")).getDoubleValue(minInfoGain), 0)
  }

  @Test def sparkJobConfigurationAndDevianceChoice(): Unit = {
    val config = guiNode.getSparkJobConfiguration(
      dialog.parameters(Map(numTreesParamId -> "500", repartitionData -> "Yes")), TabularDataset("rows.csv"))
    assertEquals(AutoTunerOptions(1.5, 40.0), config.autoTunerOptions)
    assertEquals(Some("0"), config.additionalParameters.get("spark.driver.maxResultSize"))
    assertEquals(Some("Yes"), config.userDefinedParameters.get(repartitionData))
    assertEquals(AutoTunerOptions(1.5, 4.0), guiNode.getSparkJobConfiguration(
      dialog.parameters(Map(numTreesParamId -> "10")), TabularDataset("rows.csv")).autoTunerOptions)

    // The deviance choice matches "Yes" exactly, so lower case turns it off.
    assertTrue(getComputeDeviance(OperatorParameters(Map(calDevianceParamId -> "Yes"), Set())))
    assertFalse(getComputeDeviance(OperatorParameters(Map(calDevianceParamId -> "yes"), Set())))
  }
}
