// Stand-in for the platform's serialization library: holds one value (the split of a tree node).
package com.vellavio.common.serialization.json

class TypeWrapper[+T](val value: T) extends Serializable
