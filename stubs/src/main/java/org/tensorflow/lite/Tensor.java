// Stand-in for TensorFlow Lite's Tensor: the shape and type of one of the Interpreter stand-in's
// tensors.
package org.tensorflow.lite;

public final class Tensor {
    private final int[] shape;

    Tensor(int[] shape) {
        this.shape = shape.clone();
    }

    public int[] shape() {
        return shape.clone();
    }

    /**
     * Always FLOAT32 in this stub, unlike TensorFlow Lite, which reports each tensor's own type.
     */
    public DataType dataType() {
        return DataType.FLOAT32;
    }
}
