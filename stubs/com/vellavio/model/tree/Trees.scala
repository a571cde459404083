// Stand-in for the platform's portable tree model library. A tree walks from its root with Spark's
// rule: a numeric value <= threshold goes left, a categorical value among the categories goes left,
// else right. A null value stops the walk at that node, whose own value is then the tree's answer.
package com.vellavio.model.tree

import com.vellavio.common.serialization.json.TypeWrapper

import scala.annotation.tailrec

trait Split extends Serializable {
  /** The child that the row leads to, or None where the walk stops at this node. */
  def next(features: Array[Any]): Option[Node]
}

class EmptySplit extends Split {
  override def next(features: Array[Any]): Option[Node] = None
}

case class NumericSplit(left: Node, right: Node, featureIndex: Int, threshold: Double) extends Split {
  override def next(features: Array[Any]): Option[Node] = Option(features(featureIndex)).map(value =>
    if (value.asInstanceOf[Number].doubleValue <= threshold) left else right)
}

case class CategoricalSplit(left: Node, right: Node, featureIndex: Int, categories: Array[String]) extends Split {
  override def next(features: Array[Any]): Option[Node] = Option(features(featureIndex)).map(value =>
    if (categories.contains(value.toString)) left else right)
}

case class Node(values: Array[Double], split: TypeWrapper[Split]) {
  @tailrec final def predict(features: Array[Any]): Double = split.value.next(features) match {
    case Some(child) => child.predict(features)
    case None => values(0)
  }
}

class ClassificationTreeModel[N <: Node](val root: N) extends Serializable {
  def predict(features: Array[Any]): Double = root.predict(features)
}

trait SummationEnsembleTreeModel[N <: Node] extends Serializable {
  def trees: Array[ClassificationTreeModel[N]]

  def treeWeights: Array[Double]

  /** Each tree's value for the row. */
  def getPredictions(features: Array[Any]): Array[Double] = trees.map(_.predict(features))

  /** The weighted sum of the predictions of trees 0 to i. */
  def scoreOnPredictions(predictions: Array[Double], i: Int): Double =
    (0 to i).map(j => treeWeights(j) * predictions(j)).sum

  def weightedTreePrediction(features: Array[Any]): Double =
    scoreOnPredictions(getPredictions(features), trees.length - 1)

  def scoreConfidences(features: Array[Any]): Array[Double]
}
