// Stand-in for the platform SDK's operator parameters: the values given to the dialog's inputs,
// with the defaults of the inputs that were given none.
package com.vellavio.plugin.core

case class OperatorParameters(values: Map[String, String], sparkParameterIds: Set[String]) {
  def getStringValue(id: String): String = values(id)

  def getIntValue(id: String): Int = values(id).toInt

  def getDoubleValue(id: String): Double = values(id).toDouble

  /** The columns chosen in a column checkbox input, given comma-separated. */
  def getTabularDatasetSelectedColumnNames(id: String): Array[String] =
    values(id).split(",").map(_.trim).filter(_.nonEmpty)

  def getAdvancedSparkParameters(): Map[String, String] = values.filter { case (id, _) => sparkParameterIds(id) }
}
