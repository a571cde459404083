/*
 * Checks the pipeline helpers and the converted ensemble against Spark on 200 generated rows,
 * sharing one lazily fitted model with 5 trees of depth 3. Scores must match Spark's
 * probabilities, predictions and indexed labels; deviance must be the mean log loss per tree
 * count; pruning and the importance table are checked with fixed inputs.
 */
package com.vellavio.gbt.classifier

import com.vellavio.plugin.core.io.ColumnDef
import org.apache.spark.ml.classification.GBTClassifier
import org.apache.spark.ml.linalg.Vector
import org.apache.spark.ml.tree.GBTClassifierFactory
import org.apache.spark.sql.Row
import org.junit.Assert._
import org.junit.Test

class GBTClassificationPipelineTest {
  import GBTClassificationPipelineTest._

  /**
   * " in {" in the debug string shows at least one categorical split, so the conversion of color
   * is exercised.
   */
  @Test def convertedModelScoresRowsAsSpark(): Unit = {
    assertTrue(sparkModel.toDebugString.contains(" in {"))
    val model = GradientBoostingClassifierModel(ensemble, pipeline.labels,
      Seq(ColumnDef("x", "double"), ColumnDef("color", "string")), ColumnDef("label", "string"))
    val scored = fitted.transform(data).select("x", "color", "label", "probability").collect()
    scored.zip(pipeline.getPredictions(fitted, data).collect()).foreach {
      // Spark's prediction is the index of the highest confidence, and labelIndex is the label's
      // position in pipeline.labels.
      case (Row(x, color, label, probability: Vector), (prediction, labelIndex)) =>
        val confidences = model.transformer.scoreConfidences(Seq(x, color))
        assertArrayEquals(probability.toArray, confidences, 1e-9)
        assertEquals(confidences.indexOf(confidences.max).toDouble, prediction, 0)
        assertEquals(pipeline.labels.indexOf(label).toDouble, labelIndex, 0)
    }
    // score gives None for a row with a null unless the transformer allows nulls, so this asserts
    // that the model's transformer does.
    assertTrue(model.transformer.score(Seq(null, "red")).isDefined)
    assertTrue(model.classesForLoading.contains(classOf[org.netlib.blas.Dcopy]))
  }

  @Test def devianceAndPruning(): Unit = {
    // This is the per-row log loss of the true class; deviance has one entry per tree, and its
    // last entry is the mean of these over all rows.
    val logLoss = fitted.transform(data).select(GBTColumnAlias.indexLabelName, "probability").collect()
      .map { case Row(label: Double, probability: Vector) => -math.log(probability(label.toInt)) }
    val deviance = pipeline.computeAggregatedDeviance(data, ensemble)
    assertEquals(numTrees, deviance.length)
    assertEquals(logLoss.sum / logLoss.length, deviance.last, 1e-9)

    // In [0.5, 0.3, 0.4, 0.3, 0.35] the lowest value, 0.3, is first reached after 2 trees, and the
    // later tie is not taken; a falling series keeps all 5 trees and returns the same object.
    val (pruned, message) = pipeline.createOptimalModelFromDeviance(ensemble, Array(0.5, 0.3, 0.4, 0.3, 0.35))
    assertEquals(2, pruned.trees.length)
    assertEquals(2, pruned.treeWeights.length)
    assertTrue(message, message.contains("after training 2 trees"))
    val (whole, wholeMessage) = pipeline.createOptimalModelFromDeviance(ensemble, Array(0.5, 0.4, 0.3, 0.2, 0.1))
    assertSame(ensemble, whole)
    assertTrue(wholeMessage, wholeMessage.contains("all 5 trees"))
  }

  @Test def variableImportanceTable(): Unit = {
    // The input gives x 0.75 and color 0.25, yet the table lists color first.
    assertEquals(1.0, factory.getVariableImportance(sparkModel).sum, 1e-9)
    assertEquals(Seq(Seq("Variable Name", "Variable Importance"), Seq("color", "0.25"), Seq("x", "0.75")),
      pipeline.makeVariableImportanceTable(Array(0.75, 0.25)))
  }
}

/**
 * The lazy vals delay Spark work until first use and share one fit across the tests.
 */
object GBTClassificationPipelineTest {
  val numTrees = 5
  lazy val data = TestData.rows(200)
  lazy val pipeline = new GBTModelPipeLine(Array("x", "color"), "label", data)
  lazy val fitted = pipeline.createFullPipeline(new GBTClassifier().setMaxIter(numTrees).setMaxDepth(3)
    .setLabelCol(GBTColumnAlias.indexLabelName).setFeaturesCol(GBTColumnAlias.inputVectorColName)).fit(data)
  lazy val sparkModel = pipeline.getTrainedModelFromPipeline(fitted)
  lazy val factory = new GBTClassifierFactory(pipeline.createCategoricalColumnsMap())
  lazy val ensemble = factory.createDecisionTreeModel(sparkModel)
}
