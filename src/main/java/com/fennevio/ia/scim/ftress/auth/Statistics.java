/*
 * Authenticator usage statistics, attached by Authenticator.setStatistics, holding counters, last
 * success and failure channels and dates, and a usage limit, all as plain String getter and setter
 * pairs with no parsing or checks.
 */
package com.fennevio.ia.scim.ftress.auth;

public class Statistics {

		/**
		 * Every field is a String and stays null until set, so counts and dates are kept exactly
		 * as supplied; a caller needing a number must parse it, for example Integer.parseInt on
		 * challengeCount, and handle null or non-numeric text itself.
		 */
		private String challengeCount;
		private String consecutiveFailed;
		private String consecutiveSuccess;
		private String lastSuccessfulChannel;
		/**
		 * Dates are stored as given with no format enforced, so comparing or ordering
		 * lastSuccessfulDate against lastUnsuccessfulDate is left to the caller.
		 */
		private String lastSuccessfulDate;
		private String lastUnsuccessfulChannel;
		private String lastUnsuccessfulDate;
		private String maximumNumberOfUsages;
		private String totalFailed;
		private String totalSuccess;
		public String getChallengeCount() {
			return challengeCount;
		}
		public void setChallengeCount(String challengeCount) {
			this.challengeCount = challengeCount;
		}
		public String getConsecutiveFailed() {
			return consecutiveFailed;
		}
		public void setConsecutiveFailed(String consecutiveFailed) {
			this.consecutiveFailed = consecutiveFailed;
		}
		public String getConsecutiveSuccess() {
			return consecutiveSuccess;
		}
		public void setConsecutiveSuccess(String consecutiveSuccess) {
			this.consecutiveSuccess = consecutiveSuccess;
		}
		public String getLastSuccessfulChannel() {
			return lastSuccessfulChannel;
		}
		public void setLastSuccessfulChannel(String lastSuccessfulChannel) {
			this.lastSuccessfulChannel = lastSuccessfulChannel;
		}
		public String getLastSuccessfulDate() {
			return lastSuccessfulDate;
		}
		public void setLastSuccessfulDate(String lastSuccessfulDate) {
			this.lastSuccessfulDate = lastSuccessfulDate;
		}
		public String getLastUnsuccessfulChannel() {
			return lastUnsuccessfulChannel;
		}
		public void setLastUnsuccessfulChannel(String lastUnsuccessfulChannel) {
			this.lastUnsuccessfulChannel = lastUnsuccessfulChannel;
		}
		public String getLastUnsuccessfulDate() {
			return lastUnsuccessfulDate;
		}
		public void setLastUnsuccessfulDate(String lastUnsuccessfulDate) {
			this.lastUnsuccessfulDate = lastUnsuccessfulDate;
		}
		public String getMaximumNumberOfUsages() {
			return maximumNumberOfUsages;
		}
		public void setMaximumNumberOfUsages(String maximumNumberOfUsages) {
			this.maximumNumberOfUsages = maximumNumberOfUsages;
		}
		public String getTotalFailed() {
			return totalFailed;
		}
		public void setTotalFailed(String totalFailed) {
			this.totalFailed = totalFailed;
		}
		public String getTotalSuccess() {
			return totalSuccess;
		}
		public void setTotalSuccess(String totalSuccess) {
			this.totalSuccess = totalSuccess;
		}
		
	}
