/*
 * Converts a trained Spark gradient-boosted classification model into a different tree
 * representation, and also returns its feature importances. Each tree is rebuilt recursively from
 * its root: leaves become nodes with an empty split, and internal nodes carry a numeric or
 * categorical split. The rebuilt trees are then paired with the original tree weights. Categorical
 * splits hold level indices, which are turned into names through categoricalValuesMap.
 */
package org.apache.spark.ml.tree

import com.vellavio.gbt.classifier.GBTEnsembleModel
import com.vellavio.model.tree.{ClassificationTreeModel, EmptySplit, NumericSplit}
import org.apache.spark.ml.classification.GBTClassificationModel
import org.apache.spark.mllib.tree.configuration.FeatureType
import com.vellavio.common.serialization.json.TypeWrapper

/**
 * @param categoricalValuesMap A map specifying the levels of the categorical features in the dataset.
 *                             For example, if column 3 has 4 possible values, and column 8 has 2 possible values,
 *                             then the map should be {3: ["val1", "val2", "val3", "val4"], 8: ["val1", "val2"]}
 */
class GBTClassifierFactory(val categoricalValuesMap: Map[Int, Array[String]]) {

  def createDecisionTreeModel(model: GBTClassificationModel): GBTEnsembleModel = {
    // Order is kept, so newTrees(i) still matches treeWeights(i).
    val newTrees = model.trees.map(getAlpineNodeMap)
    new GBTEnsembleModel(newTrees, model.treeWeights)
  }

  def getAlpineNodeMap(tree: DecisionTreeModel): ClassificationTreeModel[com.vellavio.model.tree.Node] = {
    val rootNode = convertToAlpineNode(tree.rootNode)
    new ClassificationTreeModel[com.vellavio.model.tree.Node](rootNode)
  }

  def convertToAlpineNode(node: Node): com.vellavio.model.tree.Node = {
    node match{
      case leaf: LeafNode =>
        new com.vellavio.model.tree.Node(Array(leaf.prediction), new TypeWrapper(new EmptySplit))
      case _ =>
        // Every node that is not a leaf is cast to InternalNode, so any other node kind would
        // throw a ClassCastException.
        val internalNode = node.asInstanceOf[InternalNode]
        val leftNode = convertToAlpineNode(internalNode.leftChild)
        val rightNode = convertToAlpineNode(internalNode.rightChild)

        val s = internalNode.split.toOld
        val split = if(s.featureType == FeatureType.Categorical){
          // Throws NoSuchElementException if a categorical feature used in a split has no entry in
          // the map.
          val categoryNames: Array[String] = categoricalValuesMap(s.feature)
          // Category indices are mapped to their level names.
          val categoriesAsString: Array[String] = s.categories.map{x =>
            // Categories are stored as doubles, so 2.0 rounds to index 2 and yields the third
            // level name; an index past the array's end throws.
            val i: Int = x.round.toInt
            categoryNames(i)
          }.toArray
          new com.vellavio.model.tree.CategoricalSplit(leftNode, rightNode, featureIndex = s.feature, categories = categoriesAsString)
        }else{
          new NumericSplit(leftNode, rightNode, featureIndex = s.feature, threshold = s.threshold)
        }

        // Internal nodes also keep their own prediction alongside the split.
        new com.vellavio.model.tree.Node(Array(internalNode.prediction), new TypeWrapper(split))
    }
  }

  def getVariableImportance(model: GBTClassificationModel): Array[Double] = {
    // Returns one importance per feature index, from 0 to numFeatures minus 1.
    TreeEnsembleModel.featureImportances(model.trees, model.numFeatures).toArray
  }

}
