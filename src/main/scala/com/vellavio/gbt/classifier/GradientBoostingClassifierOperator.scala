/*
 * Trains a Spark gradient-boosted tree classifier and hands it to the platform as a portable tree
 * model. At placement the GUI node gives the dialog to the common helper, with log loss as the
 * only and default deviance choice. It also builds the Spark job configuration from the chosen
 * values. The Spark job drops rows with nulls in the chosen columns, optionally repartitions,
 * splits off held-out rows and fits the pipeline. It then converts the Spark model and, if
 * deviance is asked for, returns the model that the deviance table picks. Tables and messages are
 * collected along the way.
 */
package com.vellavio.gbt.classifier

import com.vellavio.gbt.classifier.GradientBoostingCommon._
import com.vellavio.plugin.core.OperatorParameters
import com.vellavio.plugin.core.datasource.OperatorDataSourceManager
import com.vellavio.plugin.core.dialog.OperatorDialog
import com.vellavio.plugin.core.io.{ColumnDef, OperatorSchemaManager, TabularDataset}
import com.vellavio.plugin.core.spark.SparkJobConfiguration
import com.vellavio.plugin.core.utils.HdfsParameterUtils
import org.apache.spark.ml.classification.GBTClassifier
import org.apache.spark.ml.tree.GBTClassifierFactory
import org.apache.spark.sql.DataFrame

import scala.collection.mutable.ArrayBuffer

/**
 * The part of the operator that the platform calls while the flow is edited.
 */
class GradientBoostingClassifierGUINode {

  /**
   * isRegression = false and the single log-loss option are what set this operator apart when the
   * shared helper builds the dialog inputs whose ids the job reads.
   */
  def onPlacement(operatorDialog: OperatorDialog,
                  operatorDataSourceManager: OperatorDataSourceManager,
                  operatorSchemaManager: OperatorSchemaManager): Unit = {
    onGUINodePlacement(operatorDialog, operatorDataSourceManager, operatorSchemaManager,
      Seq(logLossLabel), logLossLabel, isRegression = false)
  }

  /**
   * The test expects 500 trees to give AutoTunerOptions(1.5, 40.0) and 10 trees to give (1.5,
   * 4.0), with spark.driver.maxResultSize set to "0".
   */
  def getSparkJobConfiguration(parameters: OperatorParameters, input: TabularDataset): SparkJobConfiguration =
    getGBSparkJobConfig(parameters, input)
}

/**
 * What the Spark job hands back to the platform: the model, the tables by name and the messages.
 */
case class GradientBoostingClassifierOutput(model: GradientBoostingClassifierModel,
                                            tables: Map[String, Seq[Seq[String]]],
                                            messages: Seq[String])

/**
 * The part of the operator that the platform runs on Spark.
 */
class GradientBoostingClassifierSparkJob {

  /**
   * Tests read the variable importance table from the output through this key.
   */
  val variableImportanceTableKey = "variableImportanceTable"

  def onExecution(parameters: OperatorParameters, input: DataFrame): GradientBoostingClassifierOutput = {
    val messages = ArrayBuffer[String]()
    val dependentColumn = parameters.getStringValue(dependentColumnParamId)
    val independentColumns = parameters.getTabularDatasetSelectedColumnNames(independentColumnsParamId)

    // Only the dependent and the selected independent columns are checked for nulls, so a null
    // elsewhere keeps its row; the operator test adds one row with a null x and expects "1 rows
    // with null values were removed.".
    val nonNullData = input.na.drop(dependentColumn +: independentColumns)
    // Two extra Spark counts run only when the report option is Count.
    if (parameters.getStringValue(HdfsParameterUtils.nullDataReportParamId) == HdfsParameterUtils.countNullRows) {
      messages += s"${input.count() - nonNullData.count()} rows with null values were removed."
    }
    val sparkParameters = parameters.getAdvancedSparkParameters()
    // An absent repartition setting gives None, so the data is left as is; when it is YES,
    // numPartitionsId must parse as an Int or toInt throws.
    val cleanData = if (sparkParameters.get(repartitionData).contains(yesNo.YES)) {
      nonNullData.repartition(sparkParameters(numPartitionsId).toInt)
    } else {
      nonNullData
    }
    // The checkpoint directory is set on the shared SparkContext before fitting, and the path is
    // used exactly as given.
    input.sparkSession.sparkContext.setCheckpointDir(parameters.getStringValue(checkpointDirParamId))

    val fracTraining = parameters.getDoubleValue(fracTrainingParamId)
    // The split has no seed, so a fraction of 0.7 gives about, not exactly, 70% training rows, and
    // it changes from run to run; at 1.0 all rows train, and there is no accuracy message and no
    // held-out deviance.
    val (trainingData, testData) = if (fracTraining < 1.0) {
      val Array(training, test) = cleanData.randomSplit(Array(fracTraining, 1.0 - fracTraining))
      (training, Some(test))
    } else {
      (cleanData, None)
    }

    // The pipeline is built on all cleaned rows, not only the training split.
    val pipeline = new GBTModelPipeLine(independentColumns, dependentColumn, cleanData)
    // The label and features column names must match the columns that the pipeline's stages write;
    // setMaxIter is the number of trees.
    val gbt = new GBTClassifier()
      .setLabelCol(GBTColumnAlias.indexLabelName)
      .setFeaturesCol(GBTColumnAlias.inputVectorColName)
      .setMaxIter(parameters.getIntValue(numTreesParamId))
      .setMaxDepth(parameters.getIntValue(maxTreeDepthParamId))
      .setMinInstancesPerNode(parameters.getIntValue(minInstancesPerNodeParamId))
      .setSubsamplingRate(parameters.getDoubleValue(subSamplingRateParamId))
      .setStepSize(parameters.getDoubleValue(stepSizeParamId))
      .setMaxBins(parameters.getIntValue(discMaxNumBins))
      .setMinInfoGain(parameters.getDoubleValue(minInfoGain))
      .setLossType("logistic")
    // Only the training split is fitted; the GBT stage is then taken out of the fitted pipeline.
    val trainedPipeline = pipeline.createFullPipeline(gbt).fit(trainingData)
    val sparkModel = pipeline.getTrainedModelFromPipeline(trainedPipeline)
    // The factory needs the categorical columns map, so that splits on string columns such as
    // color convert to category splits.
    val factory = new GBTClassifierFactory(pipeline.createCategoricalColumnsMap())
    val fullModel = factory.createDecisionTreeModel(sparkModel)
    // This is a var because the deviance table may be added below.
    var tables = Map(variableImportanceTableKey ->
      pipeline.makeVariableImportanceTable(factory.getVariableImportance(sparkModel)))

    // getComputeDeviance is case-sensitive: "Yes" turns it on and "yes" does not. The returned
    // model then has as many trees as the row of the deviance table with the smallest third
    // column, and the message names that count.
    val model = if (getComputeDeviance(parameters)) {
      val trainDeviance = pipeline.computeAggregatedDeviance(trainingData, fullModel)
      val (optimalModel, message, devianceTable) = testData match {
        case Some(test) =>
          pipeline.createDevianceTable(trainDeviance, pipeline.computeAggregatedDeviance(test, fullModel), fullModel)
        case None => pipeline.createDevianceTable(trainDeviance, fullModel)
      }
      messages += message
      tables += devianceTableKey -> devianceTable
      optimalModel
    } else {
      fullModel
    }

    // Accuracy comes from the fitted Spark pipeline with all its trees, not from the possibly
    // trimmed model; an empty held-out split gives a NaN mean.
    testData.foreach { test =>
      val predictions = pipeline.getPredictions(trainedPipeline, test)
      val accuracy = predictions.map { case (prediction, label) => if (prediction == label) 1.0 else 0.0 }.mean()
      messages += s"Accuracy on the held-out data: $accuracy"
    }

    // The type is taken from the original input schema, for example "double" or "string"; a name
    // missing from the input makes the schema lookup throw.
    def columnDef(name: String) = ColumnDef(name, input.schema(name).dataType.simpleString)
    // pipeline.labels fixes the order of the class labels that the confidences refer to.
    GradientBoostingClassifierOutput(
      GradientBoostingClassifierModel(model, pipeline.labels, independentColumns.map(columnDef), columnDef(dependentColumn)),
      tables, messages)
  }
}
