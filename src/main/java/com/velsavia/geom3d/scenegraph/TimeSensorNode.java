/*
 * Clock sensor driven by repeated tick calls. Once enabled and started, it reports cycleTime at
 * the start of each cycle and fraction_changed as the part of the current cycle that has passed.
 * While active it locks startTime, stopTime and cycleInterval and works from private copies of
 * them. It unlocks them when it deactivates at a cycle end, either after stopTime or, without
 * loop, at the first cycle end, and also when it is disabled. formatTime is a standalone helper
 * that prints a time value.
 */
package com.velsavia.geom3d.scenegraph;

import java.math.BigDecimal;

public class TimeSensorNode extends SensorNode {
	@Override
	public String getName() {
		return "TimeSensor";
	}

	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}

	/**
	 * Whole values print with ".0"; otherwise the plain decimal form of the fraction is appended.
	 * E.g. 12.25 gives "12.25".
	 */
	public static String formatTime(final double t) {
		final double t2 = t - (long) t;
		if (t2 == 0) {
			return ((long) t) + ".0";
		}
		final String t2s = BigDecimal.valueOf(Math.abs(t2)).stripTrailingZeros().toPlainString();
		// The sign is added separately because (long) t is 0 between −1 and 0. E.g. −0.5 gives "-"
		// + 0 + ".5".
		if (t2s.startsWith("0.")) {
			return (t < 0 ? "-" : "") + Math.abs((long) t) + t2s.substring(1);
		}
		return ((long) t) + "+" + t2;
	}

	@Override
    public void tick(final double now) {
		if (enabled.getValue()) {
			if (!isActive.getValue()) {
				// Waits for startTime, unless loop is set and stopTime is not after startTime, in
				// which case it starts at once.
				if (stopTime.getValue() > startTime.getValue() || !loop.getValue()) {
					if (now < startTime.getValue()) {
						return;
					}
				}
				// A non-looping run does not restart while startTime still equals the value used
				// by the last activation.
				if (startValue == startTime.getValue() && !loop.getValue()) {
					return;
				}
				isActive.setValue(true);
				isActive.setTimestamp(now);
				cycleStarting = true;
				// These snapshots are used for the rest of the run, while the fields themselves
				// stay locked.
				stopValue = stopTime.getValue();
				startValue = startTime.getValue();
				cycleLength = cycleInterval.getValue();
				lastTick = now;
				startTime.lock();
				stopTime.lock();
				cycleInterval.lock();
			}
			if (cycleStarting) {
				cycleTime.setValue(now);
				cycleTime.setTimestamp(now);
				cycleStarting = false;
			}
			// Once more than a cycle has passed since lastTick, a new cycle is flagged and
			// lastTick is moved to the latest cycle boundary counted from startValue, which skips
			// any missed cycles.
			if (now - lastTick > cycleLength) {
				cycleStarting = true;
				// E.g. start 10, cycle 2 and now 15.5 give nCycles 2 and lastTick 14.
				final int nCycles = (int) ((now - startValue) / cycleLength);
				lastTick = startValue + nCycles * cycleLength;
			}
			// The fraction is the remainder of the elapsed cycles. E.g. start 10, cycle 2 and now
			// 15.5 give 2.75, then 0.75.
			double fraction = (now - startValue) / cycleLength;
			fraction = fraction - (long) fraction;
			// Reports 1.0 instead of 0 exactly on a boundary after the start, and when a
			// non-looping run's cycle has just ended.
			if ((fraction == 0.0 && now > startValue) || (cycleStarting && !loop.getValue())) {
				fraction = 1.0;
			}
			fraction_changed.setValue((float) fraction);
			fraction_changed.setTimestamp(now);
			// Only the timestamp of time changes here, not its value.
			time.setTimestamp(now);
			// At a cycle end the run stops if loop is off, or if now has reached stopTime and
			// stopTime is after startValue. The locks are then released so the fields can change
			// again.
			if (cycleStarting) {
				if ((now >= stopValue && stopValue > startValue) || !loop.getValue()) {
					isActive.setValue(false);
					isActive.setTimestamp(now);
					startTime.unlock();
					stopTime.unlock();
					cycleInterval.unlock();
				}
			}
		} else {
			if (isActive.getValue()) {
				isActive.setValue(false);
				isActive.setTimestamp(now);
				startTime.unlock();
				stopTime.unlock();
				cycleInterval.unlock();
			}
		}
	}

	public SFTimeValue cycleInterval;

	public SFBool enabled, loop;

	public SFTimeValue startTime;

	public SFTimeValue stopTime;

	public SFTimeValue cycleTime;

	public SFFloat fraction_changed;

	public SFBool isActive;

	public SFTimeValue time;

	/**
	 * True until the first tick of a cycle has set cycleTime, and set again at each cycle end.
	 */
	private boolean cycleStarting = true;

	private double cycleLength, startValue, stopValue;

	/**
	 * Start of the current cycle; reset on activation and at each cycle boundary.
	 */
	private double lastTick = -1.0;

	TimeSensorNode() {
		addField("cycleInterval", cycleInterval = new SFTimeValue(1.0), 7);
		addField("enabled", enabled = new SFBool(true), 7);
		addField("loop", loop = new SFBool(false), 7);
		addField("startTime", startTime = new SFTimeValue(0.0), 7);
		addField("stopTime", stopTime = new SFTimeValue(0.0), 7);
		addField("cycleTime", cycleTime = new SFTimeValue(0.0), 4);
		addField("fraction_changed", fraction_changed = new SFFloat(0.0f), 4);
		addField("isActive", isActive = new SFBool(false), 4);
		addField("time", time = new SFTimeValue(0.0), 4);
	}
}
