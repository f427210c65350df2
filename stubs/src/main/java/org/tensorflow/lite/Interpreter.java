// Stand-in for TensorFlow Lite's Interpreter: no TensorFlow Lite build runs on a Linux JVM on both
// x86_64 and arm64. The model buffer holds little-endian float32 rows of 4, one row per class: a
// weight for the mean of each of the three input channel planes, then a bias. run() scores each
// class from the means of its input and writes the softmax of the scores.
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public final class Interpreter implements AutoCloseable {
    private static final int[] INPUT_SHAPE = {1, 3, 384, 384};

    private final float[][] rows;

    public Interpreter(ByteBuffer model, Options options) {
        FloatBuffer weights = model.duplicate().order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
        rows = new float[weights.remaining() / 4][4];
        for (float[] row : rows) {
            weights.get(row);
        }
    }

    /**
     * The index is ignored and the shape is fixed; TensorFlow Lite reads each shape from the model
     * and rejects a bad index.
     */
    public Tensor getInputTensor(int index) {
        return new Tensor(INPUT_SHAPE);
    }

    public Tensor getOutputTensor(int index) {
        return new Tensor(new int[] {1, rows.length});
    }

    public void run(Object input, Object output) {
        FloatBuffer pixels = ((ByteBuffer) input).duplicate().rewind().order(ByteOrder.nativeOrder()).asFloatBuffer();
        int plane = pixels.remaining() / 3;
        double[] means = new double[3];
        for (int i = 0; i < 3 * plane; i++) {
            means[i / plane] += pixels.get(i) / (double) plane;
        }

        double[] scores = new double[rows.length];
        double max = Double.NEGATIVE_INFINITY;
        for (int c = 0; c < rows.length; c++) {
            scores[c] = rows[c][3] + rows[c][0] * means[0] + rows[c][1] * means[1] + rows[c][2] * means[2];
            max = Math.max(max, scores[c]);
        }
        double sum = 0;
        for (int c = 0; c < scores.length; c++) {
            scores[c] = Math.exp(scores[c] - max);
            sum += scores[c];
        }

        FloatBuffer out = ((ByteBuffer) output).duplicate().rewind().order(ByteOrder.nativeOrder()).asFloatBuffer();
        for (double score : scores) {
            out.put((float) (score / sum));
        }
    }

    @Override
    public void close() {}

    public static class Options {
        /**
         * The thread count is ignored.
         */
        public Options setNumThreads(int numThreads) {
            return this;
        }
    }
}
