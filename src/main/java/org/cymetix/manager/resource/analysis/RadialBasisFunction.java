/*
 * Fits a two-dimensional radial basis warp that carries each source point onto its paired
 * destination point, then evaluates that warp at arbitrary points. The constructor builds pairwise
 * source distances with the norm function and, when epsilon is NaN, derives it from them. It then
 * turns them into kernel values and solves the bordered system [K P; Pᵀ 0] once for X and once for
 * Y. The options object is written to and kept, so transform evaluates the kernel with the same
 * epsilon used during fitting.
 */
package org.cymetix.manager.resource.analysis;

import java.awt.geom.Point2D;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;

public class RadialBasisFunction {
    private ThinPlateSpline.KernelFunction kernelFunction;
    private ThinPlateSpline.NormFunction normFunction;
    private RealMatrix[] weightsMatrices;
    private double[][] rbfWeights;
    private double[][] affineWeights;
    private ThinPlateSpline.Options options;
    private List<Point2D.Double> sourcePoints;
    private List<Point2D.Double> destinationPoints;

    /**
     * Initializes a new Radial Basis Function with the given source and destination points,
     * kernel and norm functions, and options.
     *
     * @param sourcePoints The source points.
     * @param destinationPoints The destination points.
     * @param kernelFunction The kernel function.
     * @param normFunction The norm function.
     * @param options The options to use.
     */
    public RadialBasisFunction(List<Point2D.Double> sourcePoints, List<Point2D.Double> destinationPoints, ThinPlateSpline.KernelFunction kernelFunction, ThinPlateSpline.NormFunction normFunction, ThinPlateSpline.Options options) {

        this.sourcePoints = sourcePoints;
        this.destinationPoints = destinationPoints;
        this.kernelFunction = kernelFunction;
        this.normFunction = normFunction;

        var count = sourcePoints.size();

        // Three zero targets fill the constraint rows of the right-hand side, forcing the RBF
        // weights to sum to zero and to be orthogonal to the X and Y coordinates.
        var destinationPoints3 = List.of(new Point2D.Double(0, 0), new Point2D.Double(0, 0), new Point2D.Double(0, 0));

        var y1xMatrix = MatrixUtils.createColumnRealMatrix(
            Stream.concat(destinationPoints.stream(), destinationPoints3.stream())
                .mapToDouble(Point2D.Double::getX)
                .toArray()
        );
        var y1yMatrix = MatrixUtils.createColumnRealMatrix(
            Stream.concat(destinationPoints.stream(), destinationPoints3.stream())
                .mapToDouble(Point2D.Double::getY)
                .toArray()
        );

        var y1 = new RealMatrix[] { y1xMatrix, y1yMatrix };

        var K = new double[count][count];

        // K first holds raw distances, because epsilon must be derived from them before the kernel
        // overwrites each entry in place; each task writes only its own row.
        IntStream.range(0, count).parallel().forEach(i -> {
            var p = sourcePoints.get(i);
            for (var j = 0; j < count; j++) {
                K[i][j] = normFunction.compute(p, sourcePoints.get(j));
            }
        });

        // Without a given epsilon, use the mean distance between distinct source points.
        if (Double.isNaN(options.epsilon)) {
            // Averages only the off-diagonal entries, so for 3 points the row sums are divided by
            // 9 - 3 = 6 ordered pairs.
            options.epsilon = IntStream.range(0, count).parallel().mapToDouble(i -> {
                double r = 0;
                for (int j = 0; j < count; j++) {
                    if (i != j) {
                        r += K[i][j];
                    }
                }
                return r;
            }).sum() / (count * count - count);
        }

        this.options = options;

        IntStream.range(0, count).parallel().forEach(i -> {
            var r = K[i];
            for (int j = 0; j < count; j++) {
                r[j] = kernelFunction.compute(r[j], options);
            }
        });

        var KMatrix = MatrixUtils.createRealMatrix(K);

        // Each row is [1, x, y], the affine basis that the last three weights multiply.
        var pMatrix = MatrixUtils.createRealMatrix(count, 3);

        for (int i = 0; i < count; i++) {
            var p = sourcePoints.get(i);
            pMatrix.setRow(i, new double[] { 1, p.getX(), p.getY() });
        }

        // The lower-right 3x3 block is left at zero, completing the standard bordered
        // interpolation system of size count + 3.
        var KAndPMatrix = MatrixUtils.createRealMatrix(count + 3, count + 3);

        KAndPMatrix.setSubMatrix(KMatrix.getData(), 0, 0);
        KAndPMatrix.setSubMatrix(pMatrix.getData(), 0, count);
        KAndPMatrix.setSubMatrix(pMatrix.transpose().getData(), count, 0);

        // Apache Commons throws when the matrix is singular, for example when two source points
        // coincide and produce identical rows.
        var KAndPInverse = MatrixUtils.inverse(KAndPMatrix);

        weightsMatrices = new RealMatrix[] { KAndPInverse.multiply(y1[0]), KAndPInverse.multiply(y1[1]) };

        rbfWeights = new double[2][count];
        affineWeights = new double[2][3];

        for (int i = 0; i < 2; i++) {
            // The first count solution entries are the per-point kernel weights, and the last
            // three are the constant, X and Y affine coefficients.
            rbfWeights[i] = Arrays.copyOfRange(weightsMatrices[i].getColumn(0), 0, count);
            affineWeights[i] = Arrays.copyOfRange(weightsMatrices[i].getColumn(0), count, count + 3);
        }
    }

    /**
     * Transforms the given source point into a new destination point.
     *
     * @param sourcePoint The source point.
     * @param resultPoint The result point.
     * @return The transformed destination point.
     */
    public Point2D.Double transform(Point2D.Double sourcePoint, Point2D.Double resultPoint) {
        if (rbfWeights == null || affineWeights == null) {
            throw new java.lang.IllegalStateException("Weights not computed");
        }

        // Distances use the same norm function as fitting, in the order of sourcePoints, so index
        // j lines up with rbfWeights[i][j].
        var newDistances = sourcePoints.stream().mapToDouble(p -> normFunction.compute(sourcePoint, p)).toArray();

        var result = new double[2];

        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < newDistances.length; j++) {
                result[i] += kernelFunction.compute(newDistances[j], options) * rbfWeights[i][j];
            }
            // Adds the affine part a0 + a1·x + a2·y after the kernel sum; resultPoint is
            // overwritten and returned, so callers may reuse one instance.
            result[i] += affineWeights[i][0] + affineWeights[i][1] * sourcePoint.getX() + affineWeights[i][2] * sourcePoint.getY();
        }

        resultPoint.x = result[0];
        resultPoint.y = result[1];

        return resultPoint;
    }

}
