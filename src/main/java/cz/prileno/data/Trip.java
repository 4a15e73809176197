/*
 * Accumulates one trip's distance, altitude range, top speed, break time and a fixed-width
 * altitude profile, and formats them in metric or imperial units as the preferences choose.
 * Callers update the public fields, and the getters only read them. Elapsed time runs from
 * mStartTime to the current clock. clear() resets the counters and the profile and restarts the
 * clock, but keeps mCenter.
 */
package cz.prileno.data;

import cz.prileno.utils.FormatUtils;
import cz.prileno.utils.PreferenceHelper;

import java.util.Date;
import java.util.Locale;

public class Trip {
	
	private static final int ALT_PROFILE_WIDTH = 400;
	
	public double mOdometer = 0;
	/**
	 * The values 9999 and -9999 mean no altitude has been recorded yet, and the getters then show
	 * 0.
	 */
	public double mMinAlt = 9999;
	public double mMaxAlt = -9999;
	/**
	 * This value is in m/s, because the getter multiplies it by 3.6 to get km/h.
	 */
	public double mMaxSpeed = 0;
	/**
	 * Break values are in seconds; getBreakTimeN divides their sum by 3600.
	 */
	public double mBreakTime = 0;
	public double mBreakTmp = 0;
	public GeoPoint mCenter = new GeoPoint();
	public AltProfileBuffer altProfile = new AltProfileBuffer(ALT_PROFILE_WIDTH);
	public long mStartTime = (new Date()).getTime();
	public long mPrevSessDuration = 0;
	
	public void clear() {
		mOdometer = 0;
		mMinAlt = 9999;
		mMaxAlt = -9999;
		mMaxSpeed = 0;
		mBreakTime = 0;
		mBreakTmp = 0;
		altProfile.clear();
		mStartTime = (new Date()).getTime();
		mPrevSessDuration = 0;
	}
	
	public String getOdometer() {
		return FormatUtils.formatDistance((float)mOdometer);
	}
	
	public String getMinAlt() {
		// For example, 500 m shown in imperial units becomes 1640 ft.
		double alt = mMinAlt == 9999 ? 0 : mMinAlt;
		if (PreferenceHelper.getInstance().getUnits().equals("metric"))
			return String.format("%.0f", alt) + " m";
		else
			return String.format("%.0f", alt * 3.2808399) + " ft";
	}
	
	public String getMaxAlt() {
		double alt = mMaxAlt == -9999 ? 0 : mMaxAlt;
		if (PreferenceHelper.getInstance().getUnits().equals("metric"))
			return String.format("%.0f", alt) + " m";
		else
			return String.format("%.0f", alt * 3.2808399) + " ft";
	}
	
	public String getMaxSpeed() {
		if (PreferenceHelper.getInstance().getUnits().equals("metric"))
			return String.format("%.1f", mMaxSpeed * 3.6) + " km/h";
		else
			return String.format("%.1f", mMaxSpeed * 3.6 * 0.621371192) + " mph";
	}

	public String getAvgSpeed() {
		if (PreferenceHelper.getInstance().getUnits().equals("metric"))
			return String.format("%.1f", mOdometer / 1000 / getDurationN()) + " km/h";
		else
			return String.format("%.1f", mOdometer / 1000 / getDurationN() * 0.621371192) + " mph";
	}

	public String getAvgSpeedNetto() {
		if (PreferenceHelper.getInstance().getUnits().equals("metric"))
			return String.format("%.1f", mOdometer / 1000 / (getDurationN() - getBreakTimeN())) + " km/h";
		else
			return String.format("%.1f", mOdometer / 1000 / (getDurationN() - getBreakTimeN())
					* 0.621371192) + " mph";
	}

	public String getDuration() {
		// Splits decimal hours into whole hours, minutes and seconds. For example, 2.5 h becomes
		// "02:30:00".
		double duration = getDurationN();
		int h = (int) duration;
		duration -= h;
		int m = (int) (duration * 60);
		duration -= m / 60.0;
		int s = (int) (duration * 3600);
		return String.format(Locale.US, "%02d:%02d:%02d", h, m, s);
	}

	public double getDurationN() {
		return ((new Date()).getTime() - mStartTime) / 3600000.0;
	}
	
	public String getBreakTime() {
		double duration = getBreakTimeN();
		int h = (int) duration;
		duration -= h;
		int m = (int) (duration * 60);
		duration -= m / 60.0;
		int s = (int) (duration * 3600);
		return String.format(Locale.US, "%02d:%02d:%02d", h, m, s);
	}

	public String getDurationNetto() {
		double duration = getDurationN() - getBreakTimeN();
		int h = (int) duration;
		duration -= h;
		int m = (int) (duration * 60);
		duration -= m / 60.0;
		int s = (int) (duration * 3600);
		return String.format(Locale.US, "%02d:%02d:%02d", h, m, s);
	}

	public void addAltProfilePoint(double distance, double altitude) {
		altProfile.append(distance, altitude);
	}
	
	public void addAltProfilePointInit(double distance, double altitude) {
		// Once the buffer is full, further points are dropped instead of appended.
		if (!altProfile.isBufferFull()) 
			altProfile.append(distance, altitude);
	}

	/**
	 * Copies the entries into a new buffer in reverse index order. If an entry cannot be copied,
	 * it is skipped.
	 */
	public void adjustAltProfile() {
		
		AltProfileBuffer nbuff = new AltProfileBuffer(ALT_PROFILE_WIDTH);
		for (int i = altProfile.getBufferSize() - 1; i >= 0; i--) {
			try { nbuff.append(altProfile.get(i)); }
			catch (Exception e) { e.printStackTrace(); }
		}
		if (altProfile.isBufferFull())
			nbuff.setStartingDistance(mOdometer - nbuff.getBufferSizeKm() * 1000);
		altProfile = nbuff;
		
	}

	public double getBreakTimeN() {
		return (mBreakTime + mBreakTmp) / 3600.0;
	}

}
