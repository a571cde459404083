/*
 * Wraps a gradient-boosted tree ensemble as a row model for binary classification and pairs it
 * with a transformer that scores rows. The model holds the ensemble, class labels and column
 * definitions, and builds its transformer from itself. The transformer hands each row's values, in
 * row order, to the ensemble and returns its confidences.
 */
package com.vellavio.gbt.classifier

import com.vellavio.model.ClassificationRowModel
import com.vellavio.model.tree.{CategoricalSplit, NumericSplit}
import com.vellavio.plugin.core.io.ColumnDef
import com.vellavio.transformer.ClassificationTransformer

/**
  * A ClassificationRowModel predicts a categorical dependent variable
  * using a row of data.
  */
case class GradientBoostingClassifierModel(ensembleTreeModel: GBTEnsembleModel,
                                    classLabels: Seq[String],
                                    inputFeatures: Seq[ColumnDef],
                                    dependentFeature: ColumnDef,
                                    override val identifier: String = ""
                                   ) extends ClassificationRowModel {

  override def transformer: GradientBoostingClassifierTransformer = {
    GradientBoostingClassifierTransformer(this)
  }

  /**
   * Adds breeze, BLAS, the two split types and json4s classes to the inherited set; calling this
   * runs BLAS.getInstance() and constructs a Dcopy.
   */
  override def classesForLoading: Set[Class[_]] = super.classesForLoading ++
    Seq(
      breeze.linalg.DenseVector.getClass,
      com.github.fommil.netlib.BLAS.getInstance().getClass,
      CategoricalSplit.getClass,
      NumericSplit.getClass,
      org.json4s.Formats.getClass,
      org.json4s.JsonAST.getClass,
      (new org.netlib.blas.Dcopy).getClass
    )

}

case class GradientBoostingClassifierTransformer(model: GradientBoostingClassifierModel) extends ClassificationTransformer {

  override def classLabels: Seq[String] = model.classLabels

  /**
   * Null cells are permitted, so row values reach the ensemble unfiltered.
   */
  override def allowNullValues = true

  /**
   * The ensemble returns two entries: the second is the logistic of twice the weighted tree
   * margin, the first its complement, so a margin of 0 gives [0.5, 0.5].
   */
  override def scoreConfidences(row: Row): Array[Double] = {
    val features: Array[Any] = row.toArray
    model.ensembleTreeModel.scoreConfidences(features)
  }

}
