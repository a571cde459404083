// Stand-in for the platform SDK: the data source manager that the platform hands to a GUI node.
package com.vellavio.plugin.core.datasource

class OperatorDataSourceManager
