package com.landero.banking.simba.activity.hid.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Response model class for Fingerprint data.
 * Contains response data when app verify biometric data
 *
 */

public class AppFingerprintResponse implements Parcelable {

    /**
     * The Remaining tries.
     */
    private int RemainingTries = -1;

    /**
     * The Is finger print enabled.
     */
    private boolean isFingerPrintEnabled;

    /**
     * The Failed message.
     */
    private String failedMessage;
    /**
     * The Sdk error code.
     */
    private int sdkErrorCode = 0;

    /**
     * The operationFailedState cause.
     */
    private OperationFailedState operationFailedState = OperationFailedState.DEFAULT;
    /**
     * The Success.
     */
    private boolean success = false;

    /**
     * Instantiates a new App fingerprint response.
     */
    public AppFingerprintResponse() {
    }

    /**
     * Instantiates a new App fingerprint response from a parcel.
     *
     * @param parcel the parcel
     */
    public AppFingerprintResponse(Parcel parcel) {
        // The read order must match writeToParcel exactly: tries, enabled flag, message, SDK code,
        // success, failed state. A new field goes at the same position in both.
        this.RemainingTries = parcel.readInt();
        // Booleans travel as ints (1 or 0), and any nonzero value reads as true.
        this.isFingerPrintEnabled = parcel.readInt() != 0;
        this.failedMessage = parcel.readString();
        this.sdkErrorCode = parcel.readInt();
        this.success = parcel.readInt() != 0;
        // A null state written to the parcel comes back null, not DEFAULT.
        this.operationFailedState = (OperationFailedState) parcel.readSerializable();
    }

    /**
     * The Creator.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public Object createFromParcel(Parcel parcel) {
            // Parcel calls this to rebuild an instance. The raw Creator returns Object, so callers
            // must cast.
            return new AppFingerprintResponse(parcel);
        }

        @Override
        public Object[] newArray(int i) {
            // Returns an array of i empty (null) slots.
            return new AppFingerprintResponse[i];
        }
    };

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.RemainingTries);
        dest.writeInt(this.isFingerPrintEnabled ? 1 : 0);
        dest.writeString(this.failedMessage);
        dest.writeInt(this.sdkErrorCode);
        dest.writeInt(this.success ? 1 : 0);
        // The enum is serialized by constant name, so renaming a constant breaks reading a value
        // written under the old name.
        dest.writeSerializable(this.operationFailedState);
    }

    /**
     * Check if last operation is success.
     *
     * @return boolean boolean flag
     */
    public boolean isSuccess() {
        // False until set or read from a parcel.
        return success;
    }

    /**
     * Set success.
     *
     * @param success the success
     */
    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * Gets failed message.
     *
     * @return string failed message
     */
    public String getFailedMessage() {
        return failedMessage;
    }

    /**
     * Sets failed message.
     *
     * @param failedMessage the failed message
     */
    public void setFailedMessage(String failedMessage) {
        this.failedMessage = failedMessage;
    }

    /**
     * Gets sdk error code.
     *
     * @return int sdk error code
     */
    public int getSdkErrorCode() {
        // 0 until set or read from a parcel.
        return sdkErrorCode;
    }

    /**
     * Sets sdk error code.
     *
     * @param sdkErrorCode the sdk error code
     */
    public void setSdkErrorCode(int sdkErrorCode) {
        this.sdkErrorCode = sdkErrorCode;
    }

    /**
     * Enum defining AppFingerprintResponse possible cause
     */
    public enum OperationFailedState {

        /**
         * Default state.
         */
        DEFAULT,

        /**
         * Error invalid password format.
         */
        ERROR_INVALID_FORMAT_PASSWORD,

        /**
         * Fingerprint in progress.
         */
        FINGERPRINT_IN_PROGRESS,

        /**
         * Error password needed.
         */
        ERROR_PASSWORD_REQUIRED,

        /**
         * Error password expired.
         */
        ERROR_PASSWORD_EXPIRED,

        /**
         * Error maximum challenge length exceeded.
         */
        ERROR_MAX_CHALLENGE_LENGTH,

        /**
         * Error incorrect password.
         */
        ERROR_AUTHENTICATION_INCORRECT_PASSWORD,

        /**
         * Error password locked.
         */
        ERROR_AUTHENTICATION_PASSWORD_LOCKED,

        /**
         * Error remaining tries.
         */
        ERROR_AUTHENTICATION_REMAINING_TRIES,

        /**
         * Error invalid challenge format.
         */
        ERROR_INVALID_FORMAT_CHALLENGE,

        /**
         * Error transaction expired.
         */
        ERROR_TRANSACTION_EXPIRED,

        /**
         * Error remote.
         */
        ERROR_REMOTE,

        /**
         * Error password not yet updatable.
         */
        ERROR_PASSWORD_NOT_YET_UPDATABLE,

        /**
         * Error invalid password reuse.
         */
        ERROR_INVALID_PASSWORD_ALREADY_USED,

        /**
         * Error invalid password reuse (singular).
         */
        ERROR_INVALID_PASSWORD_ALREADY_USED_SINGULAR,

        /**
         * Error fingerprint not enrolled.
         */
        ERROR_FINGERPRINT_NOT_ENROLLED,

        /**
         * Error authentication failed.
         */
        ERROR_AUTHENTICATION,

        /**
         * Error biometric device not supported.
         */
        ERROR_UNSUPPORTED_DEVICE,

        /**
         * Error missing notification identifier.
         */
        PUSH_ID_IS_EMPTY,

        /**
         * Error Google Play Services obsolete.
         */
        ERROR_GOOGLE_PLAY_SERVICES_OBSOLETE,

        /**
         * Error bad URL.
         */
        ERROR_BAD_URL,

        /**
         * Error bad invite user code.
         */
        ERROR_BAD_INVITE_USER_CODE,

        /**
         * Error unsupported operation.
         */
        ERROR_UNSUPPORTED_OPERATION,

        /**
         * Error password cancelled.
         */
        ERROR_PASSWORD_CANCELLED,

        /**
         * Error device serial number required.
         */
        ERROR_SERIAL_NUMBER_REQUIRED,

        /**
         * Error credentials expired.
         */
        ERROR_CREDENTIALS_EXPIRED
    }

    /**
     * Gets operation failed state.
     *
     * @return OperationFailedState operation failed state
     */
    public OperationFailedState getFailedCause() {
        // DEFAULT for a new instance. It can be null after unparcelling if null was written.
        return operationFailedState;
    }

    /**
     * Sets failed cause.
     *
     * @param operationFailedState the operation failed state
     */
    public void setFailedCause(OperationFailedState operationFailedState) {
        this.operationFailedState = operationFailedState;
    }

    /**
     * Returns server error remaining tries
     *
     * @return Remaining tries
     */
    public int getRemainingTries() {
        // -1 until setRemainingTries is called or a parcel supplies a value, so -1 and 0 mean
        // different things.
        return RemainingTries;
    }

    /**
     * Sets server error remaining tries
     *
     * @param remainingTries the remaining tries
     */
    public void setRemainingTries(int remainingTries) {
        this.RemainingTries = remainingTries;
    }

    /**
     * Sets whether fingerprint is enabled.
     *
     * @param isEnabled flag
     */
    public void setFingerprintEnabled(boolean isEnabled) {
        this.isFingerPrintEnabled = isEnabled;
    }

    /**
     * Check if is finger print enabled.
     *
     * @return Fingerprint enabled status
     */
    public boolean isFingerPrintEnabled() {
        // False unless set or read as nonzero from a parcel.
        return isFingerPrintEnabled;
    }
}
