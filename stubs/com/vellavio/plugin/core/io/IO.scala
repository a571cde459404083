// Stand-in for the platform SDK's input and output types.
package com.vellavio.plugin.core.io

/** The schema manager that the platform hands to a GUI node. */
class OperatorSchemaManager

/** The input that the platform knows before Spark starts: its path. */
case class TabularDataset(path: String)

case class ColumnDef(columnName: String, columnType: String)
