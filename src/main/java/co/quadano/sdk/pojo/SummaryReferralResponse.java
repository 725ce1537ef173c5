package co.quadano.sdk.pojo;

/**
 * The "referral" of "me/profile". Nothing reads its fields.
 */
public class SummaryReferralResponse {
}
