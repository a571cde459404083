// Stand-in for the platform SDK's helpers that add the common inputs to an operator dialog.
package com.vellavio.plugin.core.utils

import com.vellavio.plugin.core.dialog.{DialogInput, OperatorDialog, SparkParameter}

object HdfsParameterUtils {
  val nullDataReportParamId = "nullDataReport"
  val countNullRows = "Count"

  def addNullDataReportParameter(dialog: OperatorDialog): Unit =
    dialog.addRadioButtons(nullDataReportParamId, "Report Rows Removed for Null Data", Seq("None", countNullRows), "None")
}

object SparkParameterUtils {
  /** Adds the given options as advanced Spark parameters. */
  def addStandardSparkOptions(dialog: OperatorDialog, parameters: List[SparkParameter]): Unit =
    parameters.foreach(p => dialog.addInput(DialogInput(p.name, p.label, p.defaultValue, "any text", sparkParameter = true)(_ => true)))
}
