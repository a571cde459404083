// Stand-in for the analytics platform that loads this plug-in. It does the platform's part and no
// more: it places the operator, checks the given values through the dialog, starts a local Spark with
// the operator's configuration, runs the operator's Spark job on a CSV, prints what the job returns
// and scores the CSV's first rows with the returned model.
// Usage: LocalPlatform <csv> <dependent column> <independent columns, comma-separated> [id=value ...]
package com.vellavio.platform

import com.vellavio.gbt.classifier.GradientBoostingCommon._
import com.vellavio.gbt.classifier.{GradientBoostingClassifierGUINode, GradientBoostingClassifierSparkJob}
import com.vellavio.plugin.core.datasource.OperatorDataSourceManager
import com.vellavio.plugin.core.dialog.OperatorDialog
import com.vellavio.plugin.core.io.{OperatorSchemaManager, TabularDataset}
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.functions.col

object LocalPlatform {

  def main(args: Array[String]): Unit = {
    val Array(csvPath, dependentColumn, independentColumns, settings @ _*) = args
    val guiNode = new GradientBoostingClassifierGUINode
    val dialog = new OperatorDialog
    guiNode.onPlacement(dialog, new OperatorDataSourceManager, new OperatorSchemaManager)
    println("Dialog:")
    dialog.inputs.foreach(input => println(s"  ${input.id}: ${input.label} [${input.bounds}], default '${input.default}'"))

    val given = Map(dependentColumnParamId -> dependentColumn, independentColumnsParamId -> independentColumns) ++
      settings.map { setting => val Array(id, value) = setting.split("=", 2); id -> value }
    val checked = try dialog.parameters(given) catch {
      case e: IllegalArgumentException => System.err.println(e.getMessage); sys.exit(1)
    }
    val variables = Map("@default_tempdir" -> System.getProperty("java.io.tmpdir"),
      "@user_name" -> System.getProperty("user.name"), "@flow_name" -> "local_flow")
    val checkpointDir = variables.foldLeft(checked.getStringValue(checkpointDirParamId)) {
      case (dir, (variable, value)) => dir.replace(variable, value)
    }
    val parameters = checked.copy(values = checked.values.updated(checkpointDirParamId, checkpointDir))

    val config = guiNode.getSparkJobConfiguration(parameters, TabularDataset(csvPath))
    val sparkConf = config.userDefinedParameters ++ config.additionalParameters
    println(s"\nSpark configuration: $sparkConf, ${config.autoTunerOptions}")
    val builder = SparkSession.builder().master("local[*]").appName("LocalPlatform")
    sparkConf.foreach { case (key, value) => builder.config(key, value) }
    val spark = builder.getOrCreate()
    val data = spark.read.option("header", "true").option("inferSchema", "true").csv(csvPath)

    val output = new GradientBoostingClassifierSparkJob().onExecution(parameters, data)
    output.tables.foreach { case (name, rows) => println(s"\n$name:"); rows.foreach(row => println("  " + row.mkString("\t"))) }
    println()
    output.messages.foreach(println)

    val transformer = output.model.transformer
    println(s"\nScored rows: values -> label (confidences of ${transformer.classLabels.mkString(", ")})")
    data.select(output.model.inputFeatures.map(c => col(c.columnName)): _*).take(10).foreach { row =>
      val values = row.toSeq
      println(s"  ${values.mkString(", ")} -> ${transformer.score(values).getOrElse("not scored")} " +
        s"(${transformer.scoreConfidences(values).mkString(", ")})")
    }
    spark.stop()
  }
}
