/*
 * Keeps a sliding window of the last numberOfFrames angles in radians and returns their circular
 * mean. The mean comes from summing the stored sines and cosines and taking atan2, so values near
 * +π and -π average near π instead of 0. update writes into a ring buffer, overwriting the oldest
 * slot once it is full, and recomputes the mean right away. With the extended filter on and at
 * least three samples, the third farthest from that mean is dropped and the mean is recomputed.
 */
package com.zaldelio.spyglass;

public class AverageAngle {
    private int mNumberOfFrames;
    private int mCurrentIndex;
    private double[] mValues;
    private double[] mValuesCos;
    private double[] mValuesSin;
    private double[] mValuesDiff;
    private int[] mValuesSortedIndexes;

    private boolean mIsFull = false;
    /**
     * NaN until the first update.
     */
    private double mAverageValue = Double.NaN;
    public boolean mExtendedFilter = false;

    /**
     * numberOfFrames must be at least 1, since the first update writes slot 0.
     */
    public AverageAngle(int numberOfFrames) {
        init(numberOfFrames, false);
    }

    public AverageAngle(int numberOfFrames, boolean extendedFilter) {
        init(numberOfFrames, extendedFilter);
    }

    private void init(int numberOfFrames, boolean extendedFilter) {
        mExtendedFilter = extendedFilter;
        mNumberOfFrames = numberOfFrames;
        mCurrentIndex = 0;
        mValues = new double[numberOfFrames];
        mValuesCos = new double[numberOfFrames];
        mValuesSin = new double[numberOfFrames];

        mValuesDiff = new double[numberOfFrames];
        mValuesSortedIndexes = new int[numberOfFrames];
    }

    public AverageAngle update(double value) {
        mValues[mCurrentIndex] = value;
        mValuesSin[mCurrentIndex] = Math.sin(value);
        mValuesCos[mCurrentIndex] = Math.cos(value);
        mCurrentIndex++;
        if (mCurrentIndex == mNumberOfFrames) {
            mCurrentIndex = 0;
            mIsFull = true;
        }
        updateAverageValue();
        return this;
    }

    public double getAverage() {
        return mAverageValue;
    }

    private void updateAverageValue() {
        int numberOfSamples = mIsFull ? mNumberOfFrames : mCurrentIndex;
        // A lone sample is returned as stored; when numberOfFrames is 1, slot 0 always holds the
        // latest value.
        if (numberOfSamples == 1) {
            mAverageValue = mValues[0];
            return;
        }
        double sumSin = 0;
        double sumCos = 0;

        for (int i = 0; i < numberOfSamples; i++) {
            sumSin += mValuesSin[i];
            sumCos += mValuesCos[i];
        }
  
        mAverageValue = Math.atan2(sumSin, sumCos);

        if (mExtendedFilter && numberOfSamples >= 3) {
            int sorted = 0;
            // Insertion sort of slot indexes by distance from the mean; the strict comparison
            // keeps equal distances in slot order.
            for (int i = 0; i < numberOfSamples; i++) {
                mValuesDiff[i] = Globals.Distance(mValues[i], mAverageValue);

                boolean inserted = false;

                for (int k = 0; k < sorted; k++) {
                    if (mValuesDiff[i] < mValuesDiff[mValuesSortedIndexes[k]]) {
                        System.arraycopy(mValuesSortedIndexes, k, mValuesSortedIndexes, k+1, sorted - k);
                        mValuesSortedIndexes[k] = i;
                        inserted = true;
                        break;
                    }
                }

                if (!inserted) {
                    mValuesSortedIndexes[sorted] = i;
                }
                sorted++;
            }
            // Keeps the closest n - n/3 samples: 3 keep 2, 9 keep 6, 10 keep 7.
            int indexMedian = numberOfSamples - numberOfSamples / 3;
            sumSin  = 0;
            sumCos  = 0;
            for(int i=0; i<indexMedian; i++){
                sumSin += mValuesSin[mValuesSortedIndexes[i]];
                sumCos += mValuesCos[mValuesSortedIndexes[i]];
            }
            mAverageValue = Math.atan2(sumSin, sumCos);
        }
    }
}
