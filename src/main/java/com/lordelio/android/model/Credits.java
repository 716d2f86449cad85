/*
 * Static fields keep the SMS and voice lists for the whole process, so any screen reads what a
 * setter last stored. The getters return null until a setter has run.
 */
package com.lordelio.android.model;

import java.io.Serializable;
import java.util.List;

/**
 * The credits last received from the server, per telco.
 */
public class Credits {

	private static List<CreditsPerTelco> smsCredits;
	private static List<CreditsPerTelco> voiceCredits;

	public static List<CreditsPerTelco> getSMSCredits() {
		return smsCredits;
	}

	public static void setSmsCredits(List<CreditsPerTelco> credits) {
		smsCredits = credits;
	}

	public static List<CreditsPerTelco> getVoiceCredits() {
		return voiceCredits;
	}

	public static void setVoiceCredits(List<CreditsPerTelco> credits) {
		voiceCredits = credits;
	}

	/**
	 * One telco's count, marked with TYPE_SMS or TYPE_VOICE; being Serializable, lists of these
	 * can be put in an Intent or Bundle.
	 */
	public static class CreditsPerTelco implements Serializable {

		private static final long serialVersionUID = 1L;

		public static final int TYPE_SMS = 0;
		public static final int TYPE_VOICE = 1;

		private String name;
		private String id;
		private int value;
		private int type;

		public CreditsPerTelco(String name, String id, int value, int type) {
			this.name = name;
			this.id = id;
			this.value = value;
			this.type = type;
		}

		public String getName() {
			return name;
		}

		public int getValue() {
			return value;
		}

		public int getType() {
			return type;
		}
	}
}
