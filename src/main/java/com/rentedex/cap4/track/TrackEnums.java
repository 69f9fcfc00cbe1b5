/*
 * Defines the two states a tracking config can be in. Each has an integer key that is stored on
 * config rows, a code text, and a display label.
 */
package com.rentedex.cap4.track;

public class TrackEnums {

	/**
	 * 跟踪记录的状态
	 *
	 */
	public static enum TrackStatus {
		STOP_Track(2, "stop_track", "停止跟踪"), IN_TRACKING(1, "in_tracking", "正在跟踪");

		private int key;
		private String text;
		private String i18nText;

		private TrackStatus(int key, String text, String i18nText) {
			this.key = key;
			this.text = text;
			this.i18nText = i18nText;
		}

		public int getKey() {
			return key;
		}

		public String getText() {
			return text;
		}

		public String getI18nText() {
			return i18nText;
		}

		/**
		 * Scans both constants for a matching key, so any key other than 1 or 2 returns null and
		 * callers must check for that.
		 */
		public static TrackStatus getStatusByKey(int key) {
			for (TrackStatus s : TrackStatus.values()) {
				if (s.getKey() == key) {
					return s;
				}
			}
			return null;
		}
	}
}
