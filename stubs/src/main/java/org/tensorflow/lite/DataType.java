// Stand-in for TensorFlow Lite's DataType: the Interpreter stand-in works in float32 only.
package org.tensorflow.lite;

/**
 * TensorFlow Lite's has more types.
 */
public enum DataType {
    FLOAT32
}
