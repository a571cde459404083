// Stand-in for the platform's model library: a model that scores one row at a time.
package com.vellavio.model

import com.vellavio.transformer.ClassificationTransformer

trait ClassificationRowModel extends Serializable {
  def transformer: ClassificationTransformer

  def identifier: String

  /** The classes that the platform puts on its path to load and score the model. */
  def classesForLoading: Set[Class[_]] = Set(getClass, transformer.getClass)
}
