package com.vellavio.gbt.classifier

import org.apache.spark.ml.classification.{GBTClassificationModel, GBTClassifier}
import org.apache.spark.ml.feature.{IndexToString, StringIndexer, VectorAssembler}
import org.apache.spark.ml.{Pipeline, PipelineModel}
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{DataFrame, Row}

/**
  * Gradient-Boosted Trees (GBTs) model pipeline for classification,
  * with both continuous and categorical features.
  * @param independentColumns The names of the features columns.
  * @param dependentColumn The name of the label column.
  * @param cleanDataFrame The data to be trained on. Used here to create the pipeline.
  */
class GBTModelPipeLine(independentColumns: Array[String],
                       dependentColumn: String,
                       cleanDataFrame: DataFrame) {

  val schema = cleanDataFrame.schema

  //TODO change this so it checks for integer/double?
  val categoricalFeatColNames = independentColumns.filter(n =>
    !schema(n).dataType.isInstanceOf[org.apache.spark.sql.types.NumericType])

  val stringIndexers = categoricalFeatColNames.map { colName =>
    new StringIndexer()
      .setInputCol(colName)
      .setOutputCol(colName + "Indexed")
      .fit(cleanDataFrame)
  }

  //use the new indexed column names
  private val allIndexedFeatColNames = independentColumns.map(name =>
    if (categoricalFeatColNames.contains(name)) {
      // This suffix must match the output column set on the categorical StringIndexers.
      name + "Indexed"
    }
    else {
      name
    }
  )

  // Converts X column values to one column with all values for a row in a vector.
  val vectorAssembler = new VectorAssembler()
    .setInputCols(allIndexedFeatColNames)
    .setOutputCol(GBTColumnAlias.inputVectorColName)

  // Index labels, adding metadata to the label column.
  // Fit on whole dataset to include all labels in index.
  val labelIndexer = new StringIndexer()
    .setInputCol(dependentColumn)
    .setOutputCol(GBTColumnAlias.indexLabelName)
    .fit(cleanDataFrame)

  /**
   * Uses labelIndexer's label order, so prediction index k maps back to labels(k).
   */
  val labelConverter = new IndexToString()
    .setInputCol(GBTColumnAlias.predictionColName)
    .setOutputCol(GBTColumnAlias.predictionLabelColName)
    .setLabels(labelIndexer.labels)

  val labels = labelIndexer.labels

  def createFullPipeline(gbtModel: GBTClassifier): Pipeline = {
    new Pipeline().setStages(
      stringIndexers ++ Array(labelIndexer, vectorAssembler, gbtModel, labelConverter))
  }

  def getTrainedModelFromPipeline(trainedModel: PipelineModel): GBTClassificationModel = {
    // Stages run as the string indexers, then labelIndexer, vectorAssembler and the GBT, so the
    // GBT sits at stringIndexers.length + 2; with 2 categorical columns that is stage 4.
    // Reordering createFullPipeline breaks this cast.
    trainedModel.stages(stringIndexers.length + 2).asInstanceOf[GBTClassificationModel]
  }

  /**
   * Keys are positions in the assembled feature vector. Every indexer's output column is an
   * assembler input, so indexOf never returns -1 here.
   */
  def createCategoricalColumnsMap(): Map[Int, Array[String]] = {
    val cols = vectorAssembler.getInputCols
    stringIndexers.map(indexer =>
      (cols.indexOf(indexer.getOutputCol), indexer.labels)
    ).toMap
  }

  def getPredictions(trainedModel: PipelineModel,
                     testData: DataFrame): RDD[(Double, Double)] = {
    val predictions = trainedModel.transform(testData)
    // A row whose two values are not both Double throws a MatchError.
    predictions.select(GBTColumnAlias.predictionColName, GBTColumnAlias.indexLabelName)
      .rdd.map { case Row(prediction: Double, label: Double) => (prediction, label) }
  }

  /**
   * The header row comes first. Rows then run from least to most important. Index i is read as
   * independentColumns(i).
   */
  def makeVariableImportanceTable(importanceVector: Array[Double]): Seq[Seq[String]] ={
    Seq("Variable Name", "Variable Importance") ::
      importanceVector.zipWithIndex
        .sortBy{case (importance, index) => importance}
        .map{case (importance, index) => Seq(independentColumns(index), importance.toString)}.toList
  }

  /**
    * Compute the average deviance for each iteration (tree) when applying
    * the existing GBT model to a different set of test data.
    * This avoids having to retrain the model with each iteration and can
    * give a sense for the optimal number of trees to use in the model
    * so as not to overfit.
    *
    * @param testData   New data set to use in computing average deviance.
    * @param model      Existing trained GBT model.
    * @return           The average deviance for each iteration (tree) in array.
    */
  //TODO: reject the use of categorical variables with more than 32 categories
  def computeAggregatedDeviance(testData: DataFrame, model: GBTEnsembleModel): Array[Double] = {
    val broadcastModel = testData.sqlContext.sparkContext.broadcast(model)
    // Copying labels to a local keeps the closure from capturing this pipeline and its DataFrame.
    val l = labels
    val zero = DevianceAggregator.zero(model.trees.size)
    // Rows have the label first, then the features in independentColumns order.
    val selectedData = testData.select(dependentColumn, independentColumns: _*)
    val aggregatedDeviance = selectedData.rdd.treeAggregate(zero)(
      DevianceAggregator.additionOp(broadcastModel.value, l), DevianceAggregator.mergeOp()
    )
    DevianceAggregator.getAverage(aggregatedDeviance)
  }

  /**
    * Create table of deviances for different numbers of trees.
    * @param trainDeviance Average training deviance for each iteration.
    * @param testDeviance  Average test deviance for each iteration.
    * @param model         GBT Ensemble model.
    * @return              Also return optimal model and message indicating
    *                      the optimal number of trees.
    */
  def createDevianceTable(trainDeviance: Array[Double],
                          testDeviance: Array[Double],
                          model: GBTEnsembleModel): (GBTEnsembleModel, String, Seq[Seq[String]]) = {
    // Row i describes the model with i + 1 trees. testDeviance must be at least as long as
    // trainDeviance.
    val devianceTable = Seq("Number of Trees", "Training Deviance", "Test Deviance") ::
      trainDeviance.indices.map(i =>
        Seq((i + 1).toString, trainDeviance(i).toString, testDeviance(i).toString)).toList
    val (newModel, msg) = createOptimalModelFromDeviance(model, testDeviance)
    (newModel, msg, devianceTable)
  }

  /**
    * Create table of training deviances for different numbers of trees
    * when there is no test data for cross-validation.
    * @param trainDeviance  Average training deviance for each iteration.
    * @param model          GBT Ensemble model.
    */
  def createDevianceTable(trainDeviance: Array[Double],
                          model: GBTEnsembleModel): (GBTEnsembleModel, String, Seq[Seq[String]]) = {
    val devianceTable = Seq("Number of Trees", "Training Deviance") ::
      trainDeviance.indices.map(i =>
        Seq((i + 1).toString, trainDeviance(i).toString)).toList
    // With no test data, the tree count is chosen on training deviance.
    val (newModel, msg) = createOptimalModelFromDeviance(model, trainDeviance)
    (newModel, msg, devianceTable)
  }

  /**
    * Return a new model of optimal size, if applicable,
    * and a message about whether the whole model was used or
    * just the subset of the trees that resulted in the lowest deviance.
    *
    * @param model        Trained GBT ensemble model.
    * @param deviances    Vector of average deviances for each iteration.
    * @return             The optimal model and model size message.
    */
  def createOptimalModelFromDeviance(model: GBTEnsembleModel,
                                     deviances: Array[Double]): (GBTEnsembleModel, String) = {
    val numTrees = model.trees.length
    // Throws on an empty array. Ties keep the first minimum, so the fewest trees win. For
    // deviances [0.5, 0.3, 0.4], i = 1 and bestSize = 2.
    val (deviance, i) = deviances.zipWithIndex.minBy(_._1)
    val bestSize = i + 1
    if (bestSize < numTrees) {
      // Trees and their weights are cut to the same length so they stay paired.
      val newModel = new GBTEnsembleModel(model.trees.slice(0, bestSize),
        model.treeWeights.slice(0, bestSize))
      (newModel, s"The minimum deviance $deviance was achieved after training $bestSize" +
        s" trees. Subsequent trees will not be included in the model.")
    } else {
      (model, s"The minimum deviance was achieved after training all $numTrees trees.")
    }
  }

}

object GBTColumnAlias {
  val indexLabelName = "indexedLabel"
  val predictionColName = "prediction"
  val predictionLabelColName = "predictedLabel"
  val inputVectorColName = "inputVector"
}
