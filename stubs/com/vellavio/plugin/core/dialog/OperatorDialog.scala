// Stand-in for the platform SDK's operator dialog: it records each input with its label, default
// and bounds or options, and refuses a value given for it that they do not allow.
package com.vellavio.plugin.core.dialog

import com.vellavio.plugin.core.OperatorParameters

import scala.collection.mutable.ArrayBuffer
import scala.util.Try

sealed trait ColumnFilter

object ColumnFilter {
  case class All() extends ColumnFilter
}

class SparkParameter(val name: String, val label: String, val defaultValue: String, userSpecified: Boolean, overridden: Boolean)

case class DialogInput(id: String, label: String, default: String, bounds: String, sparkParameter: Boolean = false)
                      (val accepts: String => Boolean)

class OperatorDialog {
  val inputs: ArrayBuffer[DialogInput] = ArrayBuffer()

  def addInput(input: DialogInput): Unit = inputs += input

  def addTabularDatasetColumnDropdownBox(id: String, label: String, filter: ColumnFilter, selectionGroupId: String): Unit =
    addInput(DialogInput(id, label, "", "a column")(_.nonEmpty))

  def addTabularDatasetColumnCheckboxes(id: String, label: String, filter: ColumnFilter, selectionGroupId: String): Unit =
    addInput(DialogInput(id, label, "", "columns, comma-separated")(_.nonEmpty))

  def addIntegerBox(id: String, label: String, min: Int, max: Int, default: Int): Unit =
    addInput(DialogInput(id, label, default.toString, s"$min to $max")(v =>
      Try(v.toInt).toOption.exists(i => min <= i && i <= max)))

  def addDoubleBox(id: String, label: String, min: Double, max: Double,
                   inclusiveMin: Boolean, inclusiveMax: Boolean, default: Double): Unit =
    addInput(DialogInput(id, label, default.toString,
      (if (inclusiveMin) "[" else "(") + s"$min, $max" + (if (inclusiveMax) "]" else ")"))(v =>
      Try(v.toDouble).toOption.exists(d =>
        (if (inclusiveMin) d >= min else d > min) && (if (inclusiveMax) d <= max else d < max))))

  def addRadioButtons(id: String, label: String, options: Seq[String], default: String): Unit =
    addInput(DialogInput(id, label, default, options.mkString(" | "))(options.contains))

  def addHdfsDirectorySelector(id: String, label: String, default: String): Unit =
    addInput(DialogInput(id, label, default, "a directory")(_.nonEmpty))

  /** The given values, each checked against its input, and the defaults of the inputs given none. */
  def parameters(given: Map[String, String]): OperatorParameters = {
    given.foreach { case (id, value) =>
      val input = inputs.find(_.id == id).getOrElse(throw new IllegalArgumentException(s"The dialog has no input '$id'."))
      if (!input.accepts(value))
        throw new IllegalArgumentException(s"${input.label} ($id) refuses '$value': it takes ${input.bounds}.")
    }
    OperatorParameters(inputs.map(i => i.id -> given.getOrElse(i.id, i.default)).toMap,
      inputs.filter(_.sparkParameter).map(_.id).toSet)
  }
}
