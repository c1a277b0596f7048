package com.sybetia.dalusi.util;

/**
 * The Alipay SDK's answer, "resultStatus={9000};memo={...};result={...}". resultStatus "9000"
 * means paid, "8000" still being confirmed, anything else failed.
 */
public class PayResult {

    private static final String KEY_RESULT_STATUS = "resultStatus={";

    private String resultStatus;

    public PayResult(String rawResult) {
        if (rawResult == null) {
            return;
        }
        int start = rawResult.indexOf(KEY_RESULT_STATUS);
        if (start < 0) {
            return;
        }
        start += KEY_RESULT_STATUS.length();
        int end = rawResult.indexOf('}', start);
        if (end > 0) {
            resultStatus = rawResult.substring(start, end);
        }
    }

    /**
     * Null when the answer holds no status.
     */
    public String getResultStatus() {
        return resultStatus;
    }
}
