/*
 * Shared setup for the gradient-boosted tree operators: it holds the string ids that parameters
 * are stored under, builds the configuration dialog, and turns chosen values into settings.
 * onGUINodePlacement registers each control under one of these ids, and getComputeDeviance and
 * getGBSparkJobConfig later read values back by the same ids. Because of this, renaming an id
 * string changes which stored value gets read. Dialog labels are looked up in paramIdToLabelMap,
 * so both must agree.
 */
package com.vellavio.gbt.classifier

import com.vellavio.plugin.core.OperatorParameters
import com.vellavio.plugin.core.datasource.OperatorDataSourceManager
import com.vellavio.plugin.core.dialog.{ColumnFilter, OperatorDialog, SparkParameter}
import com.vellavio.plugin.core.io.{OperatorSchemaManager, TabularDataset}
import com.vellavio.plugin.core.spark.{AutoTunerOptions, SparkJobConfiguration}
import com.vellavio.plugin.core.utils.{HdfsParameterUtils, SparkParameterUtils}

object GradientBoostingCommon {

  val independentColumnsParamId = "independentColumns"
  val dependentColumnParamId = "dependentColumn"
  val lossFunctionParamId = "lossFunction"
  val numTreesParamId = "numTrees"
  val maxTreeDepthParamId = "maxTreeDepth"
  /**
   * From here on several id strings differ from their val names (for example "minSplitSize",
   * "baggingRate"). The string, not the val name, is the key the dialog stores and reads.
   */
  val minInstancesPerNodeParamId = "minSplitSize"
  val subSamplingRateParamId = "baggingRate"
  val stepSizeParamId = "shrinkage"
  val fracTrainingParamId = "fracTraining"
  val calDevianceParamId = "useOptNumTrees"
  val fineTuneTerminalNodes = "fineTuneTerminalNodes"
  val discMaxNumBins = "discMaxNumBins"
  val discMaxNumSamples = "discMaxNumSamples"
  val repartitionData = "repartitionRDD"
  val numPartitionsId = "numPartitions"
  val minInfoGain = "maxInfo"
  val checkpointDirParamId = "checkpointDir"

  val logLossLabel = "Logistic"
  /**
   * Indexed with apply in onGUINodePlacement, so an id used there without an entry here throws
   * NoSuchElementException when the dialog is built.
   */
  val paramIdToLabelMap = Map(
    numTreesParamId -> "Number of Trees",
    maxTreeDepthParamId -> "Maximum Tree Depth",
    minInstancesPerNodeParamId -> "Minimum Observations per Node",
    subSamplingRateParamId -> "Sampling Percentage per Tree",
    stepSizeParamId -> "Shrinkage",
    fracTrainingParamId -> "Fraction of Data for Training",
    calDevianceParamId -> "Select Model with Minimum Deviance (slower)",
    discMaxNumBins -> "Maximum Number of Bins",
    minInfoGain -> "Minimum Information Gain for Split"
  )

  object yesNo {
    val YES = "Yes"
    val NO = "No"
    val yesNoOptions = Seq(YES, NO)
  }

  val devianceTableKey = "devianceTable"

  /**
   * Adds the controls in a fixed order: columns, core tree settings with defaults (100 trees,
   * depth 4, 10 per node, 0.5 sampling, 0.01 shrinkage, 0.8 training fraction), then advanced
   * settings and the Spark options.
   */
  def onGUINodePlacement(operatorDialog: OperatorDialog,
                         operatorDataSourceManager: OperatorDataSourceManager,
                         operatorSchemaManager: OperatorSchemaManager,
                         availableLossFunctions: Seq[String],
                         defaultLossFunction: String,
                         isRegression: Boolean): Unit = {
    operatorDialog.addTabularDatasetColumnDropdownBox(dependentColumnParamId, "Dependent Column",
      ColumnFilter.All(), "main")

    operatorDialog.addTabularDatasetColumnCheckboxes(independentColumnsParamId, "Independent Columns",
      ColumnFilter.All(), "main")

    operatorDialog.addIntegerBox(numTreesParamId,
      paramIdToLabelMap(numTreesParamId), 1, Int.MaxValue, 100)
    operatorDialog.addIntegerBox(maxTreeDepthParamId,
      paramIdToLabelMap(maxTreeDepthParamId), 1, Int.MaxValue, 4)
    operatorDialog.addIntegerBox(minInstancesPerNodeParamId,
      paramIdToLabelMap(minInstancesPerNodeParamId), 2, Int.MaxValue, 10)
    operatorDialog.addDoubleBox(subSamplingRateParamId,
      paramIdToLabelMap(subSamplingRateParamId), 0.0, 1.0, false, true, 0.5)
    operatorDialog.addDoubleBox(stepSizeParamId,
      paramIdToLabelMap(stepSizeParamId), 0.0, Double.MaxValue, false, true, 0.01)
    operatorDialog.addDoubleBox(fracTrainingParamId,
      paramIdToLabelMap(fracTrainingParamId), 0.0, 1.0, false, true, 0.8)
    operatorDialog.addRadioButtons(calDevianceParamId,
      paramIdToLabelMap(calDevianceParamId), yesNo.yesNoOptions, yesNo.YES)

    // Advanced tuning parameters
    operatorDialog.addIntegerBox(discMaxNumBins,
      paramIdToLabelMap(discMaxNumBins), 2, 65536, 256)
    operatorDialog.addDoubleBox(minInfoGain,
      paramIdToLabelMap(minInfoGain), 0, 1.0, true, true, 0.0)
    // The default path is built from @-prefixed placeholders and is passed to the dialog as is.
    operatorDialog.addHdfsDirectorySelector(checkpointDirParamId,
      "Spark Checkpoint Directory", "@default_tempdir/alpine_runtime/@user_name/@flow_name")

    HdfsParameterUtils.addNullDataReportParameter(operatorDialog)
    // Adds repartition (default "No") and partition count (default empty) as extra Spark options
    // alongside the standard ones.
    SparkParameterUtils.addStandardSparkOptions(operatorDialog,
      List(new SparkParameter(repartitionData, "Repartition Data", "No", false, false),
        new SparkParameter(numPartitionsId, "Number of Partitions", "", false, false)
      ))
  }

  def getComputeDeviance(operatorParameters: OperatorParameters): Boolean = {
    // Only an exact, case-sensitive "Yes" gives true. "No" or any other string gives false.
    operatorParameters.getStringValue(calDevianceParamId).equals(yesNo.YES)
  }

  def getGBSparkJobConfig(parameters: OperatorParameters,
                          input: TabularDataset): SparkJobConfiguration = {
    // The tree count is read only to scale the auto-tuner factor below.
    val numberOfTrees: Int = parameters.getIntValue(numTreesParamId)

    val params = parameters.getAdvancedSparkParameters()
    // The second factor is max(numTrees / 50.0, 1.0) * 4. For example, 100 trees gives 2.0 * 4 =
    // 8, and 20 trees gives 0.4, raised to 1.0, so 4.
    val config: SparkJobConfiguration = new SparkJobConfiguration(
      params, true, AutoTunerOptions(1.5, math.max(numberOfTrees / 50.0, 1.0) * 4))
    config.additionalParameters += ("alpine.spark.show.stage.progress" -> "false")
    // In Spark a limit of "0" means driver result size is unlimited.
    config.additionalParameters += ("spark.driver.maxResultSize" -> "0")
    config
  }
}
