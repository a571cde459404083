// Stand-in for the platform's scoring library: turns a row's confidences into the predicted label.
package com.vellavio.transformer

trait ClassificationTransformer extends Serializable {
  type Row = Seq[Any]

  def classLabels: Seq[String]

  def allowNullValues: Boolean = false

  def scoreConfidences(row: Row): Array[Double]

  /** The platform's scoring: the label with the highest confidence; None for a row with a null that is not allowed. */
  def score(row: Row): Option[String] =
    if (!allowNullValues && row.contains(null)) None
    else Some(classLabels(scoreConfidences(row).zipWithIndex.maxBy(_._1)._2))
}
