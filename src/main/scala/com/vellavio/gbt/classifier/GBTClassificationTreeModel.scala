package com.vellavio.gbt.classifier

import com.vellavio.model.tree.{Node, ClassificationTreeModel, SummationEnsembleTreeModel}

case class GBTEnsembleModel(
    trees: Array[ClassificationTreeModel[Node]],
    treeWeights: Array[Double]) extends SummationEnsembleTreeModel[Node] {

  def getConfidenceFromPrediction(margin: Double): Double = {
    // Logistic of twice the margin: margin 0 gives 0.5, margin 1 gives about 0.881.
    1.0 / (1.0 + math.exp(-2.0 * margin))
  }

  /**
    * @param features The features of one row.
    * @param expectedIndex Must be 0 or 1. Corresponds to the class labels
    *                      for the binary classification.
    * @return deviance for each tree for the given row.
    */
  def getDevianceForEachTree(features: Array[Any],
                             expectedIndex: Int): Array[Double] = {
    val allPredictions = super.getPredictions(features)
    Range(0, trees.length).map { i =>
      val m = scoreOnPredictions(allPredictions, i)
      val probability = getConfidenceFromPrediction(m)
      - (expectedIndex * math.log(probability) + (1.0 - expectedIndex) * math.log(1.0 - probability))
    }.toArray
  }

  override def scoreConfidences(features: Array[Any]): Array[Double] = {
    val m = super.weightedTreePrediction(features)
    val firstProbability = getConfidenceFromPrediction(m)
    // Entry 1 is that probability and entry 0 its complement, so the two always sum to 1.
    Array(1 - firstProbability, firstProbability)
  }
}
