package com.vellavio.gbt.classifier

import org.apache.spark.sql.{DataFrame, SparkSession}

import scala.util.Random

/** One local Spark for all tests, and rows whose label depends on a numeric and a string feature. */
object TestData {
  lazy val spark: SparkSession = SparkSession.builder().master("local[2]").appName("tests")
    .config("spark.ui.enabled", "false").config("spark.sql.shuffle.partitions", "2").getOrCreate()

  def rows(n: Int): DataFrame = {
    val random = new Random(7)
    val data = (1 to n).map { _ =>
      val x = random.nextDouble() * 10
      val color = Seq("red", "green", "blue")(random.nextInt(3))
      val yes = ((x > 5) != (color == "red")) ^ (random.nextDouble() < 0.1)
      (x, color, if (yes) "yes" else "no")
    }
    spark.createDataFrame(data).toDF("x", "color", "label")
  }
}
