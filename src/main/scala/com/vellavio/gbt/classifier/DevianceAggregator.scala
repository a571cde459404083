package com.vellavio.gbt.classifier

import org.apache.spark.sql.Row

//Methods are organized in such a way that this class can be used as an aggregator to compute the average
//deviance of each tree.
//Index 0 of the accumulator holds the row count; the remaining slots hold the summed deviance of each tree.
object DevianceAggregator extends Serializable{

  def getCount(sumOfDeviance: Array[Double]): Double = sumOfDeviance(0)

  def updateCount(sumOfDeviance: Array[Double]): Unit = sumOfDeviance.update(0, sumOfDeviance(0) + 1.0)

  def zero(numTrees: Int): Array[Double] = {
    Array.fill[Double](numTrees + 1)(0.0)
  }

  def additionOp(model: GBTEnsembleModel, labels: Array[String]): (Array[Double], Row) => Array[Double] = {
    (acc: Array[Double], x: Row) => {
      updateCount(acc)
      // Column 0 is the label; the remaining columns are passed to the model as the row's values.
      val rowValues: Array[Any] = x.toSeq.tail.toArray
      val label: String = x(0).toString

      //get error for all trees at once
      val labelIndex = if(labels(0) == label) 0 else 1
      val deviance = model.getDevianceForEachTree(rowValues, labelIndex)
      var i = 1
      while (i < acc.length) {
        // Offset by one because slot 0 holds the count.
        acc.update(i, acc(i) + deviance(i - 1))
        i += 1
      }
      acc
    }
  }

  def mergeOp(): (Array[Double], Array[Double]) => Array[Double] = (acc1: Array[Double], acc2: Array[Double]) => {
    var i = 0
    while (i < acc1.length) {
      // Slot 0 is summed too, so the counts combine.
      acc1.update(i, acc1(i) + acc2(i))
      i += 1
    }
    acc1
  }

  def getAverage(summedDeviances: Array[Double]): Array[Double] = {
    val n: Double = getCount(summedDeviances)
    // For example, [4, 2, 6] gives [0.5, 1.5]; with no rows each slot is 0/0 = NaN.
    summedDeviances.slice(1,summedDeviances.length).map((d: Double) => d / n)
  }
}
