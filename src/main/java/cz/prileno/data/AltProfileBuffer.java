package cz.prileno.data;

import java.util.Arrays;

/**
 * Altitude profile buffer. We need to get optimal number samples per 1 km to have good picture.
 *
 */
public class AltProfileBuffer {

	/**
	 * One sample every 1000/50 = 20 m; append(dist, a1) and setStartingDistance convert metres to
	 * sample indexes with this rate.
	 */
	public static final int SAMPLES_PER_KM = 50; // number of samples per km (20 m step if intersample = constant)
	private double startingDistance = 0; // distance of the first buffered sample from the starting point
	private int start = 0;
	private int end = -1;   // absolute sample indexes
	private int startInt = 0;
	/**
	 * start/end count samples since the profile origin and keep growing, while startInt/endInt
	 * wrap inside the array; getBufferSize relies on end-start+1 never exceeding buffer.length.
	 */
	private int endInt = -1;  // indexes in the buffer (always >= 0)
	private final double[] buffer;

	/**
	 * Constructor
	 * @param bufferLen
	 */
	public AltProfileBuffer(int bufferLen) {
		this.buffer = new double[bufferLen];
	}

	public void clear() {
		startingDistance = 0.0;
		start = 0;
		end = -1;
		startInt = 0;
		endInt = -1;
		Arrays.fill(buffer, 0);
	}


	public void append(double a1) {

		// When full, the oldest sample is dropped and the profile origin moves forward by one 20 m
		// step before the new value overwrites that slot.
		if (isBufferFull()) {
			start++;
			startInt = (startInt + 1) % buffer.length;
			startingDistance = startingDistance + 1000.0 / SAMPLES_PER_KM; // increment distance from beginning
		}

		end++;
		endInt = (endInt+1) % buffer.length; // values up to buffer length-1
		buffer[endInt] = a1;
	}


	/**
	 * Add 1 or more altitudes into the buffer; missing samples between the last
	 * stored altitude and the new one are linearly interpolated.
	 * @param dist
	 * @param a1
	 */
	public void append(double dist, double a1) {

		int n = (end); // last added element (or -1)

		// Example: dist 1030 m gives (int)51.5 = 51 target index; with end 48, d = 3, so two
		// interpolated samples plus a1 are added. A negative d adds only a1.
		int d = (int)((dist/1000.0 * SAMPLES_PER_KM)) - n;  // number of elements needed

		if (d == 0) {
			return;
		}

		// add d-1 points:
		if (n > 0) {
			if (d>1) {
				double start = buffer[endInt];
				for (int i=0; i<d-1; i++) {
					// Fractions run 0, 1/d, ..., (d-2)/d, so the first added sample repeats the
					// last stored altitude.
					append(start + (a1-start) * (i/(double)d));
				}
			}
		}

		append(a1);

	}

	/**
	 * Gets element at index. Index 0 is first element in the profile
	 * @param i
	 */
	public double get(int i) throws Exception {
		// Index is relative to the oldest buffered sample, not an absolute sample index.
		if (i < 0 || i >= getBufferSize()) {
			throw new Exception("Index out of range");
		}

		int k = (startInt + i) % buffer.length;
		return buffer[k];
	}


	// setters and getters ...

	public void setStartingDistance(double sd) {
		this.startingDistance = sd;
		int L = getBufferSize();
		// Shifts absolute indexes by the distance in samples; 1 km moves start by 50.
		start = (int)(start + sd/1000.0 * SAMPLES_PER_KM);
		end = start + L - 1;
	}

	public double getMinAlt() {
		double min = 9999;
		try {
			for (int i=0; i<getBufferSize(); i++) {
				// Zero entries are skipped as unset; with no nonzero sample the result stays 9999.
				if (get(i) < min && get(i) != 0) {
					min = get(i);
				}
			}
		} catch (Exception e) {
		}
		return min;
	}

	public double getMaxAlt() {
		double max = -9999;
		try {
			for (int i=0; i<getBufferSize(); i++) {
				if (get(i) > max) {
					max = get(i);
				}
			}

		}catch (Exception e) {
		}
		return max;
	}

	public int getBufferLength() {
		return buffer.length;
	}

	public float getBufferSizeKm() {
		// Integer division happens before widening to float, so a 120-sample buffer reports 2, not
		// 2.4.
		return getBufferLength() / SAMPLES_PER_KM;
	}

	public boolean isBufferFull() {
		return getBufferSize() >= buffer.length;
	}

	public int getBufferSize() {
		return (end-start+1);
	}

	public double getStartingDistance() {
		return startingDistance;
	}

	public double getStartingDistanceKm(){
		return startingDistance/1000;
	}
}
